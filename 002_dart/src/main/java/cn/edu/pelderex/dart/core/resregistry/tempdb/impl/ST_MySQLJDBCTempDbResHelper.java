/*
 * Copies rows of an IQueryResult into temporary MySQL tables through JDBC and remembers, for each
 * ValueNode, which temp columns hold its values. setTempDbRes must be called first, since it
 * supplies the database name used for table naming and the connection factory. createLocalRelation
 * builds a table with one varchar column per result column, inserts the remaining rows in batches
 * and records the table as an IRelation, and getTempColumns answers lookups from the recorded
 * mapping. One connection is borrowed on first need and reused by every statement until release
 * drops the recorded tables and returns it.
 */
package cn.edu.pelderex.dart.core.resregistry.tempdb.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreResourceReleaseException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreResultInvalidException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.query.ValueNode;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResultMetaData;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IResultDataItem;
import cn.edu.pelderex.dart.core.query.sqlplan.util.DartLocalTableNameGenerator;
import cn.edu.pelderex.dart.core.resregistry.connection.IConnectionFactory;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.resregistry.model.RelationBuilder;
import cn.edu.pelderex.dart.core.resregistry.model.impl.JdbcDbRes;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 使用mysql+jdbc时的temp db helper
 * 
 */
public class ST_MySQLJDBCTempDbResHelper {
	private static final Log log = LogFactory.getLog(ST_MySQLJDBCTempDbResHelper.class);
	/**
	 * Temp columns are named by position: TCOL_LR_0, TCOL_LR_1, and so on.
	 */
	private static final String TEMP_COLUMN_NAME_PREFIX = "TCOL_LR_";

	/**
	 * Rows per JDBC batch; for example 120 rows go in as batches of 50, 50 and 20.
	 */
	int insertBatchSize = 50;

	/**
	 * Length of every temp varchar column, whatever the source column's type.
	 */
	int tempColumnSize = 100;

	/**
	 * Every table created so far, in creation order; release drops each one.
	 */
	List<IRelation> localRelations = new ArrayList<IRelation>();

	IConnectionFactory connFactory = null;
	/**
	 * Shared by exec, isTableAlreadyExist and insertRecords, each of which borrows it when it is
	 * null; release returns it and resets it to null.
	 */
	Connection conn = null;

	QName dbResQName;
	JdbcDbRes dbRes;

	/**
	 * A ValueNode that appears in several result columns, or in several temp tables, collects all
	 * of its columns in one list.
	 */
	HashMap<ValueNode, List<IRelationColumn>> valueNode2RelationColumn = new HashMap<ValueNode, List<IRelationColumn>>();

	/**
	 * Raised before each name is generated, so successive tables ask the generator for distinct
	 * numbers, starting from 1.
	 */
	private int tempTableCount = 0;

	/**
	 * Consumes isqr from its current cursor position to the end; the checked errors from creating
	 * or filling the table become DartCoreRuntimeException.
	 */
	public void createLocalRelation(IQueryResult isqr) {
		try {
			String tableName = createTable(isqr);
			insertRecords(isqr, tableName);
		} catch (DartCoreResultInvalidException e) {
			throw new DartCoreRuntimeException("Create Temp Table Error.", e);
		} catch (SQLException e) {
			throw new DartCoreRuntimeException("Create Temp Table Error.", e);
		}
	}

	private String generateTempColumnNameByIndex(int i) {
		return TEMP_COLUMN_NAME_PREFIX + i;
	}

	private String createTable(IQueryResult isqr) throws DartCoreResultInvalidException, SQLException {
		tempTableCount++;
		IQueryResultMetaData metaData = isqr.getMetaData();
		int columnCount = metaData.getColumnCount();

		String tempTable = DartLocalTableNameGenerator.getNewTableName(dbResQName, this, tempTableCount);

		// 构造create table sql,根据resultMetaData
		Properties props = new Properties();
		// These properties tell RelationBuilder the owning database's QName parts, the table name
		// and the column list.
		props.setProperty(RelationBuilder.dbNamespace, dbResQName.getNamespaceURI());
		props.setProperty(RelationBuilder.dbLocalpart, dbResQName.getLocalPart());
		props.setProperty(RelationBuilder.tablename, tempTable);
		// A leftover table with the same name is dropped first; if that drop fails the error is
		// ignored and the create still runs.
		if (isTableAlreadyExist(tempTable)) {
			try {
				dropTable(tempTable);
			} catch (SQLException e) {
				// do nothing
			}
		}
		StringBuffer createSql = new StringBuffer("create table ");
		createSql.append(tempTable).append(" ( ");
		StringBuffer tableColumns = new StringBuffer();
		String tempColumnName = null;
		// The last column is appended after the loop so it gets no trailing comma; with 3 columns
		// and size 100 the SQL is "create table T ( TCOL_LR_0 varchar(100), TCOL_LR_1
		// varchar(100), TCOL_LR_2 varchar(100))" and the column list is
		// "TCOL_LR_0,TCOL_LR_1,TCOL_LR_2".
		for (int i = 0; i < columnCount - 1; i++) {
			tempColumnName = generateTempColumnNameByIndex(i);
			tableColumns.append(tempColumnName + ",");
			createSql.append(tempColumnName).append(" varchar(").append(tempColumnSize).append("), ");
		}
		tempColumnName = generateTempColumnNameByIndex(columnCount - 1);
		tableColumns.append(tempColumnName);
		createSql.append(tempColumnName).append(" varchar(").append(tempColumnSize).append("))");

		props.setProperty(RelationBuilder.columns, tableColumns.toString());

		if (log.isDebugEnabled()) {
			log.debug(createSql.toString());
		}

		exec(createSql.toString());

		IRelation r = RelationBuilder.buildRelation(props);

		// 建立ValueNode和RelationColumn的对应关系
		for (int i = 0; i < columnCount; i++) {
			ValueNode vn = (ValueNode) metaData.getValueNode(i);
			IRelationColumn rc = r.getColumn(generateTempColumnNameByIndex(i));
			if (valueNode2RelationColumn.containsKey(vn)) {
				List<IRelationColumn> rcs = valueNode2RelationColumn.get(vn);
				rcs.add(rc);
			} else {
				List<IRelationColumn> rcs = new ArrayList<IRelationColumn>();
				rcs.add(rc);
				valueNode2RelationColumn.put(vn, rcs);
			}
		}

		// The table is recorded only after its create statement succeeded, so release drops only
		// tables that were made.
		localRelations.add(r);

		return tempTable;
	}

	private void insertRecords(IQueryResult isqr, String tableName) throws SQLException, DartCoreResultInvalidException {
		if (conn == null)
			conn = connFactory.retrieveConnection();
		PreparedStatement preStmt = null;
		IQueryResultMetaData metaData = isqr.getMetaData();
		int columnCount = metaData.getColumnCount();

		try {

			// 进行insert
			StringBuilder insertPart = new StringBuilder("insert into ").append(tableName).append(" (");
			// Same column order as createTable, with one placeholder per column, e.g. "insert into
			// T (TCOL_LR_0, TCOL_LR_1)  values (?, ?)".
			StringBuilder valuesPart = new StringBuilder(" values (");
			String col = null;
			for (int i = 0; i < columnCount - 1; i++) {
				col = generateTempColumnNameByIndex(i);
				insertPart.append(col).append(", ");
				valuesPart.append("?, ");
			}
			col = generateTempColumnNameByIndex(columnCount - 1);
			insertPart.append(col).append(") ");
			valuesPart.append("?)");
			insertPart.append(valuesPart);
			if (log.isDebugEnabled()) {
				log.debug(insertPart.toString());
			}

			preStmt = conn.prepareStatement(insertPart.toString());
			boolean resultEnd = false;
			// Each round adds up to insertBatchSize rows and then executes the batch, including a
			// batch cut short by the end of the result; 100 rows with size 50 give rounds of 50,
			// 50 and 0.
			while (!resultEnd) {
				int count = 0;
				for (; count < insertBatchSize; count++) {
					if (!isqr.next()) {
						resultEnd = true;
						break;
					}
					IResultDataItem dataItem = isqr.getDataItem();

					Object[] data = new Object[columnCount];
					for (int i = 0; i < columnCount; i++) {
						data[i] = dataItem.getData(i);
					}
					for (int i = 0; i < data.length; i++) {
						// Nulls are bound as VARCHAR because every temp column is varchar; other
						// values go through setObject and the driver converts them.
						if (data[i] == null) {
							preStmt.setNull(i + 1, Types.VARCHAR);
						} else {
							preStmt.setObject(i + 1, data[i]);
						}
					}
					preStmt.addBatch();
				}
				if (log.isDebugEnabled())
					log.debug("insert " + count + " rows.");
				preStmt.executeBatch();
				// Cleared after executing so the next round starts from an empty batch.
				preStmt.clearBatch();
			}
		} catch (SQLException e) {
			throw e;
		} catch (DartCoreResultInvalidException e) {
			throw e;
		} finally {
			// A failure to close is only logged so it cannot replace an exception already in
			// flight; the connection stays open for later reuse.
			if (preStmt != null) {
				try {
					preStmt.close();
				} catch (SQLException e) {
					log.warn("Close PrepareStatement Error.", e);
				}
			}
		}
	}

	public IRelationColumn[] getTempColumns(ValueNode vn) {
		// A ValueNode with no temp column gets an empty array, never null.
		List<IRelationColumn> rcs = valueNode2RelationColumn.get(vn);
		if (rcs == null) {
			return new IRelationColumn[0];
		}
		return rcs.toArray(new IRelationColumn[rcs.size()]);
	}

	public void release() throws DartCoreResourceReleaseException {
		log.debug("Release localRelationResource.");
		// Failures are collected so one failed drop does not stop the other drops or the
		// connection return; they are thrown together at the end.
		List<Throwable> exceps = new ArrayList<Throwable>();
		for (IRelation r : localRelations) {
			try {
				dropTable(r.getRelationName());
			} catch (SQLException e) {
				exceps.add(e);
			}
		}
		if (connFactory != null && conn != null) {
			// 归还数据库链接
			connFactory.returnConnection(conn);
			conn = null;
		}
		if (exceps.size() > 0) {
			throw new DartCoreResourceReleaseException("Release temp table in TempDbRes Error.", exceps);
		}
	}

	private void dropTable(String tableName) throws SQLException {
		// A null name is a no-op.
		if (tableName == null)
			return;
		try {
			exec("drop table " + tableName);
			if (log.isDebugEnabled())
				log.debug("Droped table " + tableName);
		} catch (SQLException e) {
			log.warn("Drop table " + tableName + " error", e);
			throw e;
		}
	}

	private boolean isTableAlreadyExist(String tableName) throws SQLException {
		if (log.isDebugEnabled())
			log.debug("Enter isTableAlreadyExist");
		if (tableName == null)
			return false;
		if (conn == null)
			conn = connFactory.retrieveConnection();
		ResultSet rs = null;
		try {
			DatabaseMetaData dbmd = conn.getMetaData();
			// Any row returned for this name means the table counts as existing.
			rs = dbmd.getTables(null, null, tableName, null);
			if (rs.next()) {
				if (log.isDebugEnabled())
					log.debug("Table: " + tableName + " is already exist.");
				return true;
			}
			if (log.isDebugEnabled())
				log.debug("TableName: " + tableName + " is usable.");
			return false;
		} catch (SQLException e) {
			if (log.isDebugEnabled()) {
				log.debug("Query temp table Error, assert table: " + tableName + " is already existed.");
			}
			// A metadata error is treated as "exists", so createTable tries to drop the table
			// before creating it.
			return true;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					if (log.isDebugEnabled())
						log.debug("Close ResultSet Error." + tableName);
				}
			}
		}
	}

	/**
	 * Borrows the shared connection if needed and closes the statement after every call, even when
	 * execute throws.
	 */
	private void exec(String sql) throws SQLException {
		if (conn == null)
			conn = connFactory.retrieveConnection();
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			stmt.execute(sql);
		} catch (SQLException e) {
			throw e;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	public void setTempDbRes(IDbRes dbRes) {
		// Only a JdbcDbRes is stored; the QName and connection factory are then read from the
		// stored field.
		if (dbRes instanceof JdbcDbRes) {
			this.dbRes = (JdbcDbRes) dbRes;
		}
		dbResQName = this.dbRes.getDbResQName();
		connFactory = this.dbRes.getConnFactory();
	}

	public IDbRes getTempDbRes() {
		return dbRes;
	}

	public int getInsertBatchSize() {
		return insertBatchSize;
	}

	public void setInsertBatchSize(int insertBatchSize) {
		this.insertBatchSize = insertBatchSize;
	}

	public int getTempColumnSize() {
		return tempColumnSize;
	}

	public void setTempColumnSize(int tempColumnSize) {
		this.tempColumnSize = tempColumnSize;
	}

}
