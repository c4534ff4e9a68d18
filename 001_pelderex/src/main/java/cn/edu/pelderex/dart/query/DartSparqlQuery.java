/*
 * Answers a SPARQL query by first running a rewritten form of it against the semantic registry's
 * schema data, turning each schema solution into a map from query variables to table and column
 * aliases, then building SQL plans for each such solution. Every generated SQL string is handed to
 * a shared QueryData together with a database URI, so a fetch thread can be created for it. The
 * solution list on QueryInfo is filled by schemaQuery and read back later in the same
 * generateActivity call. generateActivity must run before executeQuery, because it creates the
 * QueryData that executeQuery starts.
 */
package cn.edu.pelderex.dart.query;

import cn.edu.pelderex.dart.query.datatype.impl.AliasKey;
import cn.edu.pelderex.dart.query.datatype.impl.SparqlSolution;
import cn.edu.pelderex.dart.query.datatype.impl.SqlColumnInfo;
import cn.edu.pelderex.dart.query.datatype.impl.SqlTableInfo;
import cn.edu.pelderex.dart.query.result.QueryData;
import cn.edu.pelderex.dart.query.result.QueryResult;
import cn.edu.pelderex.dart.query.util.SparqlQueryParser;
import cn.edu.pelderex.dart.registry.datatype.ColumnInfo;
import cn.edu.pelderex.dart.registry.datatype.TableInfo;
import cn.edu.pelderex.dart.registry.impl.ResRegistry;
import cn.edu.pelderex.dart.registry.impl.SemRegistry;
import cn.edu.pelderex.dart.util.GlobalTool;
import cn.edu.pelderex.dart.util.RunTimeGlobalPara;
import cn.edu.pelderex.dart.util.TypeConverterFactory;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.core.ElementBlock;
import com.hp.hpl.jena.rdf.model.RDFNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public class DartSparqlQuery {

	private Query query; //target query
	/**
	 * Created by generateActivity and shared with the QueryResult returned from executeQuery; null
	 * until generateActivity runs.
	 */
	private QueryData queryData;
	
	public DartSparqlQuery(String queryString) {
		query = QueryFactory.create(queryString);
	}
	
	
	public void generateActivity(){
		
		GlobalTool.PrintMessage("[sparql query] "+query);
		// generate query info
		QueryInfo queryInfo = SparqlQueryParser.generate(query);
		
		// pre-run query against the schema, dropping non-db-schema bindings
		Query rewritedQuery = schemaQuery(queryInfo);
		
		// The block comes from the rewritten query, not the original one, and is reused for every
		// solution's plan generation.
		ElementBlock eb = rewritedQuery.getQueryBlock();
		
		// iterate solution and get activity
		QueryData qd = new QueryData();
		this.queryData = qd;
		GlobalTool.PrintMessage("Solution Count: "+queryInfo.getSolutionSet().size());
		// Each schema solution yields its own set of SQL plans; with zero solutions no fetch
		// thread is created.
		for (SparqlSolution sparql_sol: queryInfo.getSolutionSet()) {
			SqlInfoGenerator sg = new SqlInfoGenerator(sparql_sol, queryInfo);
			
			String message = sparql_sol.toString();
			GlobalTool.PrintMessage(message);
			
			sg.generate(eb);
			Set<SqlInOneDbRes> sqlPlanSet = sg.getSqlPlanSet();
			for (SqlInOneDbRes sqlPlan : sqlPlanSet) {
				GlobalTool.PrintMessage(sqlPlan.generateSql());
				String sql = sqlPlan.generateSql();
				// Keeps whichever URI the set yields last; for a plan whose bound tables and
				// columns all come from one database, this is that database.
				QName dbUri = null;
				for(QName qn : sqlPlan.getDbURISet()) {
				    dbUri = qn;
				}
				qd.createNewFetchThread(sql, dbUri);
			}
		}
		// Result-shaping settings are copied after all fetch threads are registered but before
		// startFetch, which only executeQuery calls.
		qd.setOptionalVars(queryInfo.varInOptional());
		qd.setVarList(queryInfo.getVarList());
		qd.setIsDistinct(queryInfo.isDistinct);
		
	}
	
	// pre-run query against the schema, dropping non-db-schema bindings
	private Query schemaQuery(QueryInfo queryInfo){
		
		Query dbQuery = QueryFactory.create(queryInfo.getRewritedQuery());
		SemRegistry semreg = RunTimeGlobalPara.getSemRegistry();
		QueryExecution qexec = QueryExecutionFactory.create(dbQuery,semreg.getDataSource());
		try {
			
			ResultSet  rs  = qexec.execSelect();

		
		    // Declared outside the solution loop, so a solution without the graph variable reuses
		    // the graph name seen in an earlier one.
		    String graphName = null;
			while (rs.hasNext()) {
	           
				Map<String, AliasKey> var2DBInstance = new HashMap<String, AliasKey>();
				Map<String, AliasKey> TabName2DBInst = new HashMap<String, AliasKey>();
				List<ColumnInfo> ColumnSet = new ArrayList<ColumnInfo>();
				List<String> varSet = new ArrayList<String>();
				QuerySolution rb = rs.nextSolution();
				String varName;
				
				GlobalTool.PrintMessage("-- Solution --");

				Iterator<String> varIter = rb.varNames();

				while(varIter.hasNext()) {

					varName = varIter.next();
					GlobalTool.PrintMessage(varName+": "+rb.get(varName));
					// The graph variable names a graph, not a database object, so it is recorded
					// separately and left out of the variable map.
					if(varName.equals(queryInfo.getDartGraphVarName())){
						graphName = rb.get(varName).toString();
						continue;
					}
					Object dm = getDBInstance(rb.get(varName));
					if(dm==null){
						GlobalTool.PrintMessage("Solution to "+varName+" is not a DbModel or is not in ResRegistry.");
					    continue;
					}

					// Tables are keyed by table name so that columns can find their owning table's
					// alias in the second pass.
					if(dm instanceof TableInfo){
						SqlTableInfo sql_ti = TypeConverterFactory.asSqlTableInfo((TableInfo)dm);
						AliasKey tab_ak = new AliasKey(varName, sql_ti);
						String tableName = ((TableInfo)dm).getTableName();
						TabName2DBInst.put(tableName, tab_ak);
						var2DBInstance.put(varName, tab_ak);
					}else if(dm instanceof ColumnInfo){
						ColumnSet.add((ColumnInfo)dm);
						varSet.add(varName);
					}
					
				}

				// columns are resolved after all tables of this solution are known
				int count = 0;
				for(ColumnInfo col:ColumnSet){
					
					// varSet and ColumnSet were filled in step, so the counter pairs each column
					// with its variable; e.g. the second column found takes the second variable
					// name.
					varName = varSet.get(count++);
					// Looks up by the column's table name, which yields null if no table of that
					// name was bound in this solution.
					AliasKey tab_ak = TabName2DBInst.get(col.getTableName());
					SqlColumnInfo sql_ci = TypeConverterFactory.asSqlColumnInfo(col, tab_ak);
					AliasKey col_ak = new AliasKey(varName, sql_ci);
					col.getColumnName();
					var2DBInstance.put(varName, col_ak);
				}
				
				queryInfo.addSolution(new SparqlSolution(var2DBInstance,graphName));

	        }
			
			return dbQuery;
			
		} finally { qexec.close(); }
		
	}
	
	
	
	/**
	 * Starts the fetch threads queued by generateActivity and wraps the shared QueryData as the
	 * result.
	 */
	public QueryResult executeQuery(){
	    queryData.startFetch();
	    return new QueryResult(queryData);
	}
	
	/**
	 * Returns null for an unbound variable; otherwise it returns whatever ResRegistry maps the
	 * node's URI to, which the caller sorts into TableInfo, ColumnInfo or neither.
	 */
	private Object getDBInstance(RDFNode node){

		String uri = node==null?null:node.asNode().getURI();
		if(uri!=null){
			
			ResRegistry resreg = RunTimeGlobalPara.getResRegistry();
			return resreg.getDBInstance(uri);
			
		}
		return null;
	}

}
