/*
 * Runs one SQL query and a matching count query on a JDBC database resource and returns the rows
 * as an IQueryResult. The constructor accepts only a JdbcDbRes. The two select-name maps arrive
 * later through their setters, and checkExecutable refuses to run until they, the resource, the
 * SQL and the result class are all set. execActivity reads the count and stores it on the row
 * result. It then wraps that result together with the maps and the plan's source relations.
 */
package cn.edu.pelderex.dart.core.engine.activity;

import cn.edu.pelderex.dart.core.exceptions.DartCoreActivityCreateException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreActivityPerformException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.query.sqlplan.ISqlPlan;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.query.sqlplan.result.impl.ResultSetQueryResult;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.impl.JdbcDbRes;
import cn.edu.pelderex.dart.core.resregistry.result.IDbResQueryResult;
import cn.edu.pelderex.dart.core.resregistry.result.impl.PagedJdbcDbResQueryResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqlAtomicQueryActivity extends AbstractActivity
{
	private static final Log log = LogFactory.getLog(SqlAtomicQueryActivity.class);
	
	ISqlPlan plan = null;
	
	IDbRes dbRes = null;
	
	String sql = null;
	
	String countSql = null;
	
	Class resultClass = null;
	
	IQueryResult isqr = null;

	private HashMap<String, IValueNode> selectName2ValueNode = null;

	private HashMap<IValueNode, String> valueNode2SelectName = null;

	/**
	 * Rejects any resource that is not a JdbcDbRes when the activity is created, rather than when
	 * it runs.
	 */
	@SuppressWarnings("unchecked")
    public SqlAtomicQueryActivity(ISqlPlan plan, IDbRes dbRes, String sql, String countSql,
	        Class resultClass) throws DartCoreActivityCreateException
	{
		if (dbRes instanceof JdbcDbRes)
		{
			this.dbRes = (JdbcDbRes) dbRes;
			this.plan = plan;
			this.sql = sql;
			this.countSql = countSql;
			this.resultClass = resultClass;
		}
		else
		{
			throw new DartCoreActivityCreateException(dbRes.getUnifiedID() + " is not supported by SqlAtomicQueryActivity");
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Object execActivity() throws DartCoreActivityPerformException
	{
		if (log.isDebugEnabled())
			log.debug("Exec SqlAtomic Query: " + sql);

		try
		{
			// The row query's result type is chosen by resultClass, while the count query is
			// always read through PagedJdbcDbResQueryResult.
			IDbResQueryResult result = dbRes.execQuery(sql, resultClass);

			IDbResQueryResult countqr = dbRes.execQuery(countSql, PagedJdbcDbResQueryResult.class);
			if (countqr.next())
			{
				// The count is the first column of the first row, parsed from its string form. A
				// non-numeric value throws NumberFormatException, which the catch below wraps like
				// any other failure.
				int count = Integer.valueOf(countqr.getString(1));
				
				result.setRowCount(count);
				
				IQueryResult isqr = new ResultSetQueryResult(result, dbRes.getSqlTypeHandler());
				
				isqr.setSelectName2ValueNode(selectName2ValueNode);
				
				isqr.setValueNode2SelectName(valueNode2SelectName);
				
				// Gathers every relation the plan queried into one set, so a table listed under
				// several keys appears once; for example, values {A,B} and {B,C} give data sources
				// A, B and C.
				Set<IRelation> relations = new HashSet<IRelation>();
				
				for (Set<IRelation> sr : plan.getQueriedTables().values())
				{
					relations.addAll(sr);
				}
				
				isqr.setDataSources(relations.toArray(new IRelation[relations.size()]));
				setThisSuccessful(true);
				return isqr;
			}
			else
			{
				// An empty count result fails the whole activity.
				throw new DartCoreRuntimeException("Execute SqlAtomic Error. Can't get Result Row Count.");
			}
			
		}
		catch (Exception e)
		{
			// Every exception, including the runtime one thrown above, leaves as a
			// DartCoreActivityPerformException carrying this activity's description.
			throw new DartCoreActivityPerformException("Activity: " + this.getDescription(), e);
		}
	}

	@Override
	public String getDescription(int tabSize)
	{
		return "<-- SqlAtomicQueryActivity -->:\n" + "\tat " + dbRes.getUnifiedID()
		        + "\n" + "\twith sql: " + sql + "\n";
	}

	@Override
	public void close()
	{
		// Closing twice does nothing more: an already closed activity returns early and does not
		// call super.close again.
		if (isClosed())
			return;
		dbRes = null;
		sql = null;
		resultClass = null;
		selectName2ValueNode = null;
		valueNode2SelectName = null;
		super.close();
	}

	@Override
	protected void checkExecutable()
	{
		// Because close clears these fields, this check fails for a closed activity, and the
		// parent checks are then skipped.
		if ((dbRes == null) || (sql == null) || (resultClass == null)
		        || (selectName2ValueNode == null) || (valueNode2SelectName == null))
		{
			this.setExecutable(false);
		}
		else
		{
			super.checkExecutable();
		}
	}

	public void setSelectName2ValueNode(HashMap<String, IValueNode> selectName2ValueNode)
	{
		this.selectName2ValueNode = selectName2ValueNode;
	}

	public void setValueNode2SelectName(HashMap<IValueNode, String> valueNode2SelectName)
	{
		this.valueNode2SelectName = valueNode2SelectName;
	}

}
