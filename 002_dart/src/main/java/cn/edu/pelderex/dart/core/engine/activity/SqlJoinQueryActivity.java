/*
 * Joins intermediate results that already sit in the temporary database by building a SqlAtomic
 * plan over it and running that plan's main activity. For each value node the helper supplies the
 * temporary columns that hold it. Each column is added with the node and its selected flag under
 * the configured join type. The query result that comes back is labelled with the relations of the
 * original plan, so callers see the source tables rather than the temporary ones.
 */
package cn.edu.pelderex.dart.core.engine.activity;

import cn.edu.pelderex.dart.core.engine.IActivity;
import cn.edu.pelderex.dart.core.exceptions.DartCoreActivityPerformException;
import cn.edu.pelderex.dart.core.query.ValueNode;
import cn.edu.pelderex.dart.core.query.sqlplan.ISqlPlan;
import cn.edu.pelderex.dart.core.query.sqlplan.JoinType;
import cn.edu.pelderex.dart.core.query.sqlplan.impl.SqlAtomic;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.resregistry.result.impl.PagedJdbcDbResQueryResult;
import cn.edu.pelderex.dart.core.resregistry.tempdb.ITempDbResHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqlJoinQueryActivity extends AbstractActivity
{

    private static final Log log = LogFactory.getLog(SqlJoinQueryActivity.class);

    private ITempDbResHelper helper;

    Collection<ValueNode> vns;
    
    JoinType joinType;

    ISqlPlan plan;
    
    public SqlJoinQueryActivity(ISqlPlan plan,Collection<ValueNode> vns, ITempDbResHelper helper, JoinType joinType)
    {
        this.plan = plan;
    	this.helper = helper;
        this.vns = vns;
        this.joinType = joinType;
    }

    /**
     * Rows are read back through PagedJdbcDbResQueryResult, and columns are added in the iteration
     * order of vns.
     */
    private SqlAtomic createSqlAtomic() //在临时库上创建SqlAtomic的实例,对传入的ValueNode的集合进行处理
    {
        SqlAtomic localSqlAtomic = 
        		new SqlAtomic(helper.getTempDbRes().getDbResQName(), 
        					  joinType,
        					  PagedJdbcDbResQueryResult.class);
        Iterator<ValueNode> iter = vns.iterator();
        while (iter.hasNext())
        {
            ValueNode vn = iter.next();
            
            if (log.isDebugEnabled())
            	log.debug("Add ValueNode: " + vn.toString());
            
            // One value node may map to several temporary columns, and each of them is added with
            // the same node and selected flag.
            IRelationColumn[] rcs = helper.getTempColumns(vn);
            
            for (int i=0;i<rcs.length;i++)
            {
            	localSqlAtomic.addColumn(rcs[i],vn,vn.isSelected());
            	
            	if (log.isDebugEnabled())
            		log.debug("with Column: " + rcs[i].getUnifiedID());
            }
        }
        
        if (log.isDebugEnabled())
        {
        	log.debug("Doing Join:");
        	localSqlAtomic.logPlan();
        }
        
        return localSqlAtomic;
    }

    @Override
	protected Object execActivity() throws DartCoreActivityPerformException
	{
    	SqlAtomic sqlAtomic = createSqlAtomic();
		
    	// Only mainAct is run here, with this activity's engine, and its result is read right
    	// after perform returns.
    	IActivity act = sqlAtomic.generateActivities().mainAct;
    	
    	act.perform(engine);
    	
    	Object rs = act.getResult();
    	
		if (rs != null && rs instanceof IQueryResult)
		{
			IQueryResult qs = (IQueryResult)rs;

			Set<IRelation> relations = new HashSet<IRelation>();
			
			// Data sources come from the outer plan's queried tables, merged into a set so a table
			// listed under several keys appears once.
			for (Set<IRelation> sr : plan.getQueriedTables().values())
			{
				relations.addAll(sr);
			}
			
			qs.setDataSources(relations.toArray(new IRelation[relations.size()]));
			
			setThisSuccessful(true);
			
			return rs;
		}
		else
		{
			// Any result that is not an IQueryResult counts as a failure of the join.
			setThisSuccessful(false);
			throw new DartCoreActivityPerformException("SqlJoin Query Result Error.");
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
		
		return tab.append("<-- Sql Join Query Activity -->").toString();
	}

}
