/*
 * Collects SQL statements and executes them together as one JDBC batch on a connection borrowed
 * from the resource's connection factory. Statements are appended with addSql before execution,
 * and checkExecutable refuses to run with an empty list. execActivity stores the driver's
 * per-statement update counts in batchResult and returns them. getResultState later turns those
 * counts, combined with the dependency outcome, into a result state.
 */
package cn.edu.pelderex.dart.core.engine.activity;

import cn.edu.pelderex.dart.core.engine.ActivityResultState;
import cn.edu.pelderex.dart.core.exceptions.DartCoreActivityCreateException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreActivityPerformException;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.impl.JdbcDbRes;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqlBatchActivity extends AbstractActivity
{
	private static final Log log = LogFactory.getLog(SqlBatchActivity.class);
	
	JdbcDbRes dbRes = null;

	List<String> sqls = new ArrayList<String>();

	int[] batchResult = null;

	public SqlBatchActivity(IDbRes dbRes) throws DartCoreActivityCreateException
	{
		if (dbRes instanceof JdbcDbRes)
		{
			this.dbRes = (JdbcDbRes) dbRes;
		}
		else
		{
			throw new DartCoreActivityCreateException(dbRes.getUnifiedID() + " is not supported by SqlBatchActivity");
		}

	}

	public void addSql(String sql)
	{
		sqls.add(sql);
	}

	@Override
	protected Object execActivity() throws DartCoreActivityPerformException
	{
		if (log.isDebugEnabled())
		{ //进行调试
			log.debug("Exec Sql Batch Activity:");
			for (String sql : sqls)
			{
				log.debug(sql);
			}
		}
		// Both handles start null so the finally block can tell how far setup got before a
		// failure.
		Connection conn = null;
		Statement stmt = null;
		try
		{
			conn = dbRes.getConnFactory().retrieveConnection(); //建立数据库连接
			stmt = conn.createStatement(); //创建一个Statement
			for (String sql : sqls)
			{ //依次向Statement中添加SQL语句
				stmt.addBatch(sql);
			}
			// Statements run in the order they were added, and the returned array holds one update
			// count per statement in that order.
			batchResult = stmt.executeBatch(); //批量执行
			setThisSuccessful(true);
			return batchResult;
		}
		catch (SQLException e)
		{
			throw new DartCoreActivityPerformException("Activity: " + this.getDescription(), e);
		}
		finally
		{
			// The statement is closed before the connection is returned. A close failure is only
			// logged, so it cannot replace the returned counts or the exception already thrown.
			if (stmt != null)
			{ //准备好Statement所占用的资源进行释放
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
					log.warn("Close Statement error in Activity: " + this.getDescription(), e);
				}
			}
			if (conn != null)
			{ //连接也不再使用，释放资源
				// The connection goes back to the factory instead of being closed.
				dbRes.getConnFactory().returnConnection(conn);
			}
		}
	}

	@Override
	public String getDescription(int tabSize) //打印
	{
		StringBuilder tab = new StringBuilder();
		// Every line is prefixed with tabSize tabs; with tabSize 1 the header lines start with one
		// tab plus their own, and each SQL line starts with two tabs.
		for (int i = 0; i < tabSize; i++)
		{
			tab.append("\t");
		}
		StringBuilder sb = new StringBuilder(tab);
		sb.append("<-- SqlBatchActivity -->:\n").append(tab).append("\tat ").append(dbRes.getUnifiedID()).append("\n").append(tab).append("\twith sqls:\n");
		for (String sql : sqls)
		{
			sb.append(tab).append("\t").append(sql).append("\n");
		}
		return sb.toString();
	}

	@Override
	public void close()
	{
		if (isClosed())
			return;
		dbRes = null;
		// Emptying the list also makes checkExecutable fail after close.
		sqls.clear();
		super.close();
	} 

	@Override
	public ActivityResultState getResultState()
	{
		// Reads batchResult, so it assumes execActivity has already run. Example: counts [1,
		// EXECUTE_FAILED] give partiallySuccess from the first entry, and the second entry clears
		// allTotalSuccess. Counts that are all EXECUTE_FAILED stay notSuccess, and counts that are
		// all zero or above, or SUCCESS_NO_INFO, give totallySuccess.
		ActivityResultState state = ActivityResultState.notSuccess;

		boolean allTotalSuccess = true;
		for (int rs : batchResult)
		{
			if (rs != Statement.EXECUTE_FAILED)
			{
				state = ActivityResultState.partiallySuccess;
			}
			if (rs < 0 && rs != Statement.SUCCESS_NO_INFO)
			{
				allTotalSuccess = false;
			}
		}
		
		// An empty batchResult never clears the flag, so it also ends as totallySuccess.
		if (allTotalSuccess)
		{
			state = ActivityResultState.totallySuccess;
		}
		
		boolean dependencySuccess = getDependencySuccess();
		
		if (state == ActivityResultState.notSuccess)
		{
			return ActivityResultState.notSuccess;
		}
		else if (state == ActivityResultState.partiallySuccess)
		{
			return ActivityResultState.partiallySuccess;
		}
		else if (state == ActivityResultState.totallySuccess)
		{
			// Only a fully successful batch is downgraded when a dependency failed; partial
			// results are reported as partial regardless.
			if (dependencySuccess)
			{
				return ActivityResultState.totallySuccess;
			}
			else
			{
				return ActivityResultState.successWithDependencyProblems;
			}
		}
		else
		{
			return null;
		}
		
	}

	@Override
	protected void checkExecutable()
	{
		if ((dbRes == null) || (sqls.isEmpty()))
		{
			this.setExecutable(false);
		}
		else
		{
			super.checkExecutable();
		}
	}

}
