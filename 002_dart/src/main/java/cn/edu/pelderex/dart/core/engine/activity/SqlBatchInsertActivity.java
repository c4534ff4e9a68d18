/*
 * Copies every row of a query result into the temporary database, using an insert statement that
 * the temp-database helper builds for that result. The source result arrives as the activity's
 * parameter. checkExecutable takes it from parm, asks the helper for the prepared SQL and stores
 * both, so it has to run before execActivity. execActivity then binds rows column by column and
 * sends them in batches of insertBatchSize. At the end it closes the statement, returns the
 * connection and closes the source result, whether or not the copy succeeded.
 */
package cn.edu.pelderex.dart.core.engine.activity;

import cn.edu.pelderex.dart.core.exceptions.DartCoreActivityCreateException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreActivityPerformException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreResourceReleaseException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreResultInvalidException;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResultMetaData;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IResultDataItem;
import cn.edu.pelderex.dart.core.resregistry.metadata.IDbResSqlTypeHandler;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.impl.JdbcDbRes;
import cn.edu.pelderex.dart.core.resregistry.tempdb.ITempDbResHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqlBatchInsertActivity extends AbstractActivity
{
	private static final Log log = LogFactory.getLog(SqlBatchInsertActivity.class);

	/**
	 * Default batch size, replaced in the constructor by the helper's value.
	 */
	int insertBatchSize = 50;
	
	JdbcDbRes dbRes = null;
	
	String prepareSql = null;
	
	IQueryResult resultToInsert = null;
	
	ITempDbResHelper helper = null;

	public SqlBatchInsertActivity(ITempDbResHelper helper) throws DartCoreActivityCreateException
	{
		IDbRes tempDbRes = helper.getTempDbRes();
		if (tempDbRes instanceof JdbcDbRes)
		{
			dbRes = (JdbcDbRes) tempDbRes;
			insertBatchSize = helper.getInsertBatchSize();
			this.helper = helper;
		}
		else
		{
			throw new DartCoreActivityCreateException(tempDbRes.getUnifiedID() + " is not supported by SqlBatchActivity");
		}
	}


	@Override
	protected Object execActivity() throws DartCoreActivityPerformException
	{
		
		if (log.isDebugEnabled())
		{
			log.debug("Exec Sql Batch Insert Activity.");
			log.debug("Prepare Statement is: " + prepareSql);
		}

		Connection conn = null;
		PreparedStatement preStmt = null;

		IDbResSqlTypeHandler sqlTypeHandler = dbRes.getSqlTypeHandler();
				
		try
		{	
			conn = dbRes.getConnFactory().retrieveConnection(); //创建连接
			preStmt = conn.prepareStatement(prepareSql); //创建一个PreparedStatement
			IQueryResultMetaData metaData = resultToInsert.getMetaData();
			// Column positions are 1-based here, matching both the metadata and the prepared
			// statement's parameter indexes.
			int columnCount = metaData.getColumnCount();
			
			boolean resultEnd = false;
			
			// Each pass adds up to insertBatchSize rows and executes them. With a size of 50 and
			// 120 rows the passes send 50, 50 and 20 rows; the third pass reaches the end at count
			// 20, executes, and stops the outer loop. With exactly 100 rows a third pass runs with
			// count 0.
			while (!resultEnd)
			{
			
				int count;
				
				for (count=0;count<insertBatchSize;count++)
				{
					
					if (!resultToInsert.next())
					{
						resultEnd = true;
						break;
					}
					
					IResultDataItem dataItem = resultToInsert.getDataItem();
					
					Object[] data = new Object[columnCount];
					
					for (int i=1;i<=columnCount;i++)
					{
						
						String columnName = metaData.getColumnName(i);
						
						// Values are looked up by column name, so the data item must expose the
						// same names the metadata reports.
						Object s = dataItem.getData(columnName);
						
						data[i-1] = s;
						
					}
					
					for (int i=0;i<data.length;i++)
					{
						// Null values are bound as VARCHAR nulls whatever the column's real type.
						if (data[i] == null)
						{
							preStmt.setNull(i+1, java.sql.Types.VARCHAR);
						}
						else
						{
							// Non-null values go through the resource's type handler with the
							// column's SQL type and size, so conversion rules live in the handler.
							sqlTypeHandler.setObject(preStmt, i+1, metaData.getSqlType(i+1),metaData.getColumnSize(i+1), data[i]);
						}
					}
							
					preStmt.addBatch();
				}
				
				if (log.isDebugEnabled())
				{
					log.debug("insert " + count + " rows.");
				}
				
				preStmt.executeBatch();
								
				// Clearing keeps the rows of one batch from being sent again with the next.
				preStmt.clearBatch();
			}

			setThisSuccessful(true);
			
			// Rows are written as a side effect, and there is no result value.
			return null;
			
		}
		catch (SQLException e)
		{
			throw new DartCoreActivityPerformException("Activity: " + this.getDescription(), e);
		}
		catch (DartCoreResultInvalidException e)
		{
			throw new DartCoreActivityPerformException("Activity: " + this.getDescription(), e);
		}
		finally
		{
			if (preStmt != null)
			{ 
				try
				{
					preStmt.close();
				}
				catch (SQLException e)
				{
					log.warn("Close prepareStatement error in Activity: " + this.getDescription(), e);
				}
			}
			if (conn != null)
			{
				dbRes.getConnFactory().returnConnection(conn);
			}
			// The source result is consumed and closed here even after a failure; a close error is
			// only logged.
			if (resultToInsert != null)
			{
				try
				{
					resultToInsert.close();
				}
				catch (DartCoreResourceReleaseException e)
				{
					log.warn("Close Temp Query Result Error.", e);
				}
			}
		}
	}


	@Override
	protected void checkExecutable()
	{
		// The activity is not executable if the batch size is zero or less, if the resource or
		// helper is missing, or if the parameter is not an IQueryResult.
		if (insertBatchSize > 0 && dbRes != null && helper != null && parm != null)
		{
			if (parm instanceof IQueryResult)
			{
				resultToInsert = (IQueryResult) parm;
				prepareSql = helper.getPrepareStmt(resultToInsert); //由helper生成插入用的预编译语句
				super.checkExecutable();
			}
			else
			{
				this.setExecutable(false);
			}
		}
		else
		{
			this.setExecutable(false);
		}
	}

	@Override
	public String getDescription(int tabSize)
	{
		StringBuilder tab = new StringBuilder();
		for (int i=0;i<tabSize;i++)
		{
			tab.append("\t");
		}
		
		return tab + "<-- SqlBatchInsertActivity -->:\n" + tab + "\twith Prepare Statement : " + prepareSql;
	}

}
