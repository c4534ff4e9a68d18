/*
 * Drops the table in the helper's temp database that is named for a query result, if that table
 * exists. setParm must run first: given an IQueryResult, it asks the helper to create the local
 * relation and to name its temp table, and until then checkExecutable keeps the activity from
 * running. Database errors are logged rather than thrown, so the activity reports success even
 * when the drop fails.
 */
package cn.edu.pelderex.dart.core.engine.activity;

import cn.edu.pelderex.dart.core.exceptions.DartCoreActivityCreateException;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.impl.JdbcDbRes;
import cn.edu.pelderex.dart.core.resregistry.tempdb.ITempDbResHelper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Drop the temp table of the query result passed in as parm, if it exists.
 */
public class RemoveExistTableActivity extends AbstractActivity {
	private static final Log log = LogFactory.getLog(RemoveExistTableActivity.class);

	/**
	 * The constructor narrows this from the helper's temp database; close sets it to null, after
	 * which checkExecutable refuses to run.
	 */
	JdbcDbRes dbRes = null;

	String tableName = null;
	ITempDbResHelper helper = null;
	IQueryResult isqr = null;
	/**
	 * Only a helper whose temp database is a JdbcDbRes is supported.
	 * 
	 * @param helper
	 * @throws DartCoreActivityCreateException
	 */
	public RemoveExistTableActivity(ITempDbResHelper helper) throws DartCoreActivityCreateException {

		// A temp database of any other type is rejected here, at construction, not at run time.
		IDbRes dbRes = helper.getTempDbRes();
		if (dbRes instanceof JdbcDbRes) {
			this.dbRes = (JdbcDbRes) dbRes;
		} else {
			throw new DartCoreActivityCreateException(dbRes.getUnifiedID()
					+ " is not supported by SqlBatchActivity");
		}
		this.helper = helper;
		
	}

	private void removeExistTable(String tableName) throws SQLException {
		if (log.isDebugEnabled())
			log.debug("Enter removeExistTable");
		if (tableName == null)
			return;
		// The connection goes back to the factory in the finally block below.
		final Connection conn = dbRes.getConnFactory().retrieveConnection();
		ResultSet rs = null;
		try {
			DatabaseMetaData dbmd = conn.getMetaData();
			// JDBC treats tableName as a search pattern, so '_' and '%' in it match any single
			// character and any sequence.
			rs = dbmd.getTables(null, null, tableName, null);
			if (rs.next()) {
				if (log.isDebugEnabled()) {
					log.debug("Table: " + tableName + " is already exist.");
					log.debug("Try to drop the table.");
				}
				try {
					Statement stmt = conn.createStatement();
					stmt.execute("drop table " + tableName);
				} catch (SQLException e) {
					log.warn("Drop Table " + tableName + " Error.", e);
				}

			} else if (log.isDebugEnabled())
				log.debug("TableName: " + tableName + " is usable.");
		} catch (SQLException e) {
			if (log.isDebugEnabled())
				log.debug("Query temp table Error, assert table: " + tableName
						+ " is already existed.");
			// If the metadata lookup fails, the table is assumed to exist and is dropped anyway; a
			// failing drop is only logged.
			try {
				Statement stmt = conn.createStatement();
				stmt.execute("drop table " + tableName);
			} catch (SQLException e2) {
				log.warn("Drop Table " + tableName + " Error.", e2);
			}
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
				if (log.isDebugEnabled())
					log.debug("Close ResultSet Error." + tableName);
			}
			// The connection is returned on every path out of the try, including after a logged
			// drop error.
			dbRes.getConnFactory().returnConnection(conn);
		}
	}

	@Override
	protected Object execActivity() {
		if (log.isDebugEnabled())
			log.debug("Exec RemoveExistTableActivity Activity: " + tableName);
		try {
			removeExistTable(tableName);
		} catch (SQLException e) {
			log.warn("Remove Exist Table " + tableName + " Error.", e);
		}
		// Set even when the removal threw, so a missing table or one that cannot be dropped does
		// not stop a series.
		setThisSuccessful(true);
		// Returning the query result lets the next activity in a SeriesActivity receive it as its
		// parm.
		return isqr;
	}

	public String getDescription(int tabSize) {
		StringBuilder tab = new StringBuilder();
		for (int i = 0; i < tabSize; i++)
			tab.append("\t");
		StringBuilder desc = new StringBuilder(tab);
		desc.append("<-- RemoveExistTableActivity -->:\n").append(tab).append("\tat ")
				.append(dbRes.getUnifiedID()).append("\n").append(tab)
				.append("\twith Table Name: ").append(tableName).append("\n");

		return desc.toString();
	}

	@Override
	public void close() {
		if (isClosed())
			return;

		dbRes = null;

		super.close();

	}

	// The activity is executable when it has a dbRes, a table name and a
	// query result.
	@Override
	protected void checkExecutable() {
		if (dbRes == null || tableName == null || isqr==null) {
			this.setExecutable(false);
			return;
		}
		super.checkExecutable();
	}

	@Override
	public synchronized void setParm(Object parm) {
		if(parm instanceof IQueryResult){
			this.isqr = (IQueryResult)parm;
			this.helper.createLocalRelation(isqr);
			tableName=helper.getTempTableName(isqr);
		}
		super.setParm(parm);
	}
}
