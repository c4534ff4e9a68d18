/*
 * Creates temporary tables for a query result by running the helper's create statements through
 * the inherited SQL batch. Setting an IQueryResult parameter stores that result and appends the
 * helper's create SQL for it. Execution is refused until such a result is present, and
 * execActivity returns that same result rather than the batch counts.
 */
package cn.edu.pelderex.dart.core.engine.activity;

import cn.edu.pelderex.dart.core.exceptions.DartCoreActivityCreateException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreActivityPerformException;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.resregistry.tempdb.ITempDbResHelper;

public class SqlCreateTempTableActivity extends SqlBatchActivity
{
	
	IQueryResult resultToCreate = null;
	
	ITempDbResHelper tempdbHelper = null;

	private void setResultToCreate(IQueryResult resultToCreate)
	{
		this.resultToCreate = resultToCreate;

		// Each call appends to the inherited list, and statements added for an earlier result stay
		// in it.
		for (String sql : tempdbHelper.getCreateSqls(resultToCreate))//获取创建临时表的语句
		{
			addSql(sql);
		}
	}


	public SqlCreateTempTableActivity(ITempDbResHelper helper) throws DartCoreActivityCreateException
	{
		super(helper.getTempDbRes());
		this.tempdbHelper = helper;
	}

	@Override
	protected Object execActivity() throws DartCoreActivityPerformException
	{
		//如果没有需要创建的临时表，返回错误;
		if (resultToCreate == null)
			throw new DartCoreActivityPerformException("Activity: " + this.getDescription() + "Can't create temp table from null result");
		//创建临时表
		super.execActivity(); //回到SqlBatchActivity的execActivity方法；
		
		// The input result is passed on, and the batch update counts are discarded.
		return resultToCreate; 
	}

	@Override
	protected void checkExecutable() //如果IQueryResult类型参数中没有要创建的临时表的话，那么改为不可执行
	{
		if (resultToCreate == null)
		{
			this.setExecutable(false);
		}
		else
		{
			// The parent still checks that the helper produced at least one statement.
			super.checkExecutable();
		}
	}

	@Override
	public synchronized void setParm(Object parm)
	{
		// Parameters of any other type are stored by the parent but add no statements.
		if (parm instanceof IQueryResult)
		{ //如果当前的参数类型是IQueryResult，结果集类型，那么调用方法setResultToCreate();
			setResultToCreate((IQueryResult) parm);
		}
		super.setParm(parm); //活动请求或活动处理所需的结果，自我更新
	}

	@Override
	public String getDescription(int tabSize) //格式化输出
	{
		StringBuilder tab = new StringBuilder();
		for (int i = 0; i < tabSize; i++)
		{
			tab.append("\t");
		}

		// The batch description is nested one tab deeper than this header.
		return tab + "<-- SqlCreateTempTableActivity -->:\n" + tab + "\twith\n" + super.getDescription(tabSize + 1);
	}

}
