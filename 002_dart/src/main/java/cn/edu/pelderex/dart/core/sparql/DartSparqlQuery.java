/*
 * Runs a SPARQL query by first rewriting it into a query over the semantic registry. That query
 * runs against the registry's DataSource to learn which DbModel each variable stands for. One SQL
 * plan is then built per instance space. execQueryActivity hands the main activity to the engine,
 * waits for it on a multithreaded engine and returns its result. The same call stores the release
 * activity, so release() has an effect only after execQueryActivity has run.
 */
package cn.edu.pelderex.dart.core.sparql;

import cn.edu.pelderex.dart.core.engine.IActivity;
import cn.edu.pelderex.dart.core.engine.IEngine;
import cn.edu.pelderex.dart.core.engine.activity.ParallelActivity;
import cn.edu.pelderex.dart.core.engine.activity.SqlUnionQueryActivity;
import cn.edu.pelderex.dart.core.exceptions.DartCoreDBResourceNotFoundException;
import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.query.sqlplan.ISqlPlan;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.query.sqlplan.result.impl.NullQueryResult;
import cn.edu.pelderex.dart.core.resregistry.model.IDbModel;
import cn.edu.pelderex.dart.core.semregistry.ISparqlSemRegistry;
import cn.edu.pelderex.dart.core.sparql.arqextend.QueryInfo;
import cn.edu.pelderex.dart.core.sparql.arqextend.SemregQueryGenerator;
import cn.edu.pelderex.dart.core.sparql.arqextend.SqlInfoGenerator;
import cn.edu.pelderex.dart.core.sparql.impl.VarNode;
import cn.edu.pelderex.dart.core.utils.SparqlCoreSettings;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.core.ElementBlock;
import com.hp.hpl.jena.rdf.model.RDFNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DartSparqlQuery {
	private static final Log log = LogFactory.getLog(DartSparqlQuery.class);
	
	Query query;
	/**
	 * Gathered by generateActivity from the plans' release activities; stays null when no plan has
	 * one.
	 */
	private IActivity releaseActivity;

	/**
	 * Parses the SPARQL text once; every later call works on this parsed query.
	 */
	public DartSparqlQuery(String queryString) {
		super();
		this.query = QueryFactory.create(queryString);
	}
	
	public IQueryResult execQueryActivity(IEngine engine) throws DartCoreDBResourceNotFoundException {
		IActivity act = generateActivity();
		if (act == null) {
			log.error("The Activity is null, Query Execute Error!");
			return null;
		}

		// A two-party barrier: the caller blocks in await until the activity, which holds the same
		// barrier, also reaches it.
		if (engine.isMultiThread()) {
			CyclicBarrier barrier = new CyclicBarrier(2);
			act.setBarrier(barrier);
			engine.performActivity(act);
			
			try {
				barrier.await();
				if (log.isDebugEnabled()) {
					log.debug("\nDart Sparql Query Finished in Multi Thread Engine.");
				}
			} catch (InterruptedException ex) {
				// An interrupted or broken wait is only logged; the result is read below all the
				// same.
				log.error("Barrier wait Error.", ex);
			} catch (BrokenBarrierException ex) {
				log.error("Barrier wait Error.", ex);
			}
		} else {
			engine.performActivity(act);
			if (log.isDebugEnabled()) {
				log.debug("\nDart Sparql Query Finished in Single Thread Engine.");
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("The Activity is:\n" + act.getDescription());
		}

		// Anything other than an IQueryResult, null included, becomes the shared NullQueryResult.
		Object obj = act.getResult();
		if (obj != null && obj instanceof IQueryResult) {
			return (IQueryResult)obj;
		}
		log.error("The Result Format is not IQueryResult, Query Execute Error!");
		return NullQueryResult.getInstance();
	}

	public void release(IEngine engine) {
	    if (releaseActivity != null)
	        engine.performActivity(releaseActivity);
	    if (log.isDebugEnabled()) {
	            log.debug("Release SparqlQuery Resource.");
	    }
	}

	protected IActivity generateActivity() {
	    
	    if (log.isDebugEnabled())
	        log.debug("start analyze...");
	    
	    // 1. query the Database Schema and get database free sparql query
	    QueryInfo queryInfo = SemregQueryGenerator.generate(query);
        if (log.isDebugEnabled())
            log.debug("The Database Schema Query is: \n" + queryInfo.getRewritedQuery());

        // 2. rewrite the free query
        Query rewritedQuery = schemaQuery(queryInfo);
        // SQL plans are built from the block of the rewritten schema query, not from the user's
        // original query.
        ElementBlock eb = rewritedQuery.getQueryBlock();

        // 3. generate activity for each instance space
        ParallelActivity p_act = new SqlUnionQueryActivity();
        ParallelActivity release_act = new ParallelActivity();
        // Each instance space adds its main activity to the SqlUnionQueryActivity and any release
        // activity to the parallel one.
        Iterator<String> isIter = queryInfo.instanceSpaces();
        while (isIter.hasNext()) {
            String instanceSpace = isIter.next();
            if (log.isDebugEnabled())
                log.debug("Genarate sql plan for instance space: " + instanceSpace);
            SqlInfoGenerator sg = new SqlInfoGenerator(instanceSpace, queryInfo);
            ISqlPlan sqlPlan = sg.generate(eb);
            ISqlPlan.ActivityPair actPair = sqlPlan.generateActivities();
            p_act.addActivity(actPair.mainAct);
            if (actPair.releaseAct != null)
                release_act.addActivity(actPair.releaseAct);
        }
        releaseActivity = (release_act.getActivityCount() == 0 ? null : release_act);
        
        return p_act;
	}
	
    /**
     * Runs the rewritten query against the semantic registry. For each solution it stores a
     * variable-to-AliasKey map under the graph name plus a running counter. Example: three
     * solutions binding the graph variable to g, g and h are stored as g0, g1 and h2, because the
     * counter is never reset per graph. Returns the parsed rewritten query, not the solutions.
     */
    private Query schemaQuery(QueryInfo queryInfo) {
        Query dbQuery = QueryFactory.create(queryInfo.getRewritedQuery());
        ISparqlSemRegistry semreg = SparqlCoreSettings.getInstance().getSparqlSemReg();
        QueryExecution qexec = QueryExecutionFactory.create(dbQuery, semreg.getDataSource());
        try {
            ResultSet rs = qexec.execSelect();
            
            int i = 0;
            // Carried across solutions: a solution that does not bind the graph variable reuses
            // the previous name, or null before any.
            String isName = null;
            if (log.isDebugEnabled())
                log.debug("------ Log Solutions -------");
            while (rs.hasNext()) {
                QuerySolution rb = rs.nextSolution();
                if (log.isDebugEnabled())
                    log.debug("-- Solution --");
                
                Map<IValueNode, AliasKey> var2DbModel = new HashMap<IValueNode, AliasKey>();
                for (Iterator<String> varIter = rb.varNames(); varIter.hasNext(); ) {
                    String varName = varIter.next();
                    if (log.isDebugEnabled())
                        log.debug(varName + ": " + rb.get(varName));
                    if (varName.equals(queryInfo.getDartGraphVarName()) ) {
                        isName = rb.get(varName).toString();
                    } else {
                        // Each variable bound to a registered DbModel gets an AliasKey whose
                        // variable name and alias are both the variable's name.
                        IDbModel dm = getDbModel(varName, rb.get(varName));
                        if (dm != null)
                            var2DbModel.put(new VarNode(varName), new AliasKey(dm, varName, varName));
                        else if (log.isDebugEnabled())
                            log.debug("Solution to " + varName + " is not a DbModel or is not in ResRegistry.");
                    }
                }
                queryInfo.addVar2DbModel(isName + (i++), var2DbModel);
            }
        } finally {
        // Closed in finally so the execution is released even if reading the results throws.
        qexec.close();
        }
        if (log.isDebugEnabled())
            log.debug("------ Log Solutions End -------");
        
        return dbQuery;
    }
    
    private IDbModel getDbModel(String varName, RDFNode node) {
        // Null, blank node and literal bindings give no URI and so no DbModel; a URI is looked up
        // in the resource registry.
        String uri = node == null || !node.asNode().isURI() ? null : node.asNode().getURI();
        if (uri != null) 
            return SparqlCoreSettings.getInstance().getSparqlResReg().getDbModelByUri(uri);
        return null;
        
    }
    
}
