/*
 * Combines the results of parallel child activities into one UnionQueryResult over a shared set of
 * value nodes. formResult keeps the children's IQueryResult results in the order of acts, skips
 * any other result, and hands them with poolVNs to the union result. Checked errors from building
 * the union are rethrown as DartCoreRuntimeException, since formResult declares none.
 */
package cn.edu.pelderex.dart.core.engine.activity;

import cn.edu.pelderex.dart.core.engine.IActivity;
import cn.edu.pelderex.dart.core.exceptions.DartCoreResultInvalidException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreUnionResultNotMatchException;
import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.query.sqlplan.ISqlPlan;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.query.sqlplan.result.impl.UnionQueryResult;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SqlUnionQueryActivity extends ParallelActivity
{
	
	ISqlPlan plan = null;

	Set<IValueNode> poolVNs = null;

	/**
	 * The no-argument form leaves plan and poolVNs null.
	 */
	public SqlUnionQueryActivity()
	{
		
	}
	
	public SqlUnionQueryActivity(ISqlPlan plan, Set<IValueNode> poolVNs)
	{
		this.plan = plan;
		this.poolVNs = poolVNs;
	}
	
	
	@Override
	protected Object formResult()
	{
		List<IQueryResult> unionResult = new ArrayList<IQueryResult>();
		for (IActivity act : acts)
		{
			Object rs = act.getResult();
			// A child with a null or non-query result is dropped without notice, so the union may
			// have fewer parts than there are children.
			if (rs instanceof IQueryResult)
			{
				IQueryResult qr = (IQueryResult)rs;
				unionResult.add(qr);
				
			}
		}
		try
		{
			return new UnionQueryResult(unionResult.toArray(new IQueryResult[unionResult.size()]),poolVNs);
		}
		catch (DartCoreResultInvalidException e)
		{
			throw new DartCoreRuntimeException("Execute SqlUnion Error.",e);
		}
		catch (SQLException e)
		{
			throw new DartCoreRuntimeException("Execute SqlUnion Error.",e);
		}
		catch (DartCoreUnionResultNotMatchException e)
		{
			throw new DartCoreRuntimeException("Execute SqlUnion Error.",e);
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
		
		// Child descriptions from the parent are indented one tab deeper than this header.
		return tab + "<-- SqlUnionQueryActivity -->:\n" + tab + "\twith:\n" + super.getDescription(tabSize+1);
	}
	

}
