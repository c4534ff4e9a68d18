/*
 * Runs one SPARQL query end to end and prints what it returns. setup initializes a resource
 * registry and a semantic registry and stores both in the shared SparqlCoreSettings instance.
 * sparql then executes a DartSparqlQuery on the single-threaded engine, logs its timing and result
 * structure, and releases the engine in finally. Rows are printed only for union results, each row
 * followed by its source tables and their bare column names.
 */
package cn.edu.pelderex.dart.core.sparql.testng;

import cn.edu.pelderex.dart.core.engine.IEngine;
import cn.edu.pelderex.dart.core.engine.engine.SinglethreadEngine;
import cn.edu.pelderex.dart.core.exceptions.DartCoreException;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.query.sqlplan.result.impl.ResultSetQueryResult;
import cn.edu.pelderex.dart.core.query.sqlplan.result.impl.UnionQueryResult;
import cn.edu.pelderex.dart.core.resregistry.ISparqlResRegistry;
import cn.edu.pelderex.dart.core.resregistry.impl.SparqlResRegistry;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.semregistry.ISparqlSemRegistry;
import cn.edu.pelderex.dart.core.semregistry.impl.SparqlSemRegistry;
import cn.edu.pelderex.dart.core.sparql.DartSparqlQuery;
import cn.edu.pelderex.dart.core.utils.SparqlCoreSettings;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.testng.annotations.Configuration;
import org.testng.annotations.Test;

public class SparqlQueryTest{
    private static final Log log = LogFactory.getLog(SparqlQueryTest.class);
         
	
	/**
	 * Runs before the tests so the registries are in place when a test calls sparql; main calls it
	 * by hand for the same reason.
	 */
	@Configuration(beforeTest = true)
	public void setup() {
		SparqlCoreSettings cs = SparqlCoreSettings.getInstance();
		// 每个独立的Core要有自己的ResReg
		ISparqlResRegistry resreg = new SparqlResRegistry("DartCore-SPARQL/etc");
		resreg.init();
		cs.setSparqlResReg(resreg);
		
		// 每个独立的Core要有自己的SemReg
		ISparqlSemRegistry semreg = new SparqlSemRegistry("http://dart.example/test/",
				"DartCore-SPARQL/etc");
		semreg.init();
		cs.setSparqlSemReg(semreg);
	}

	protected void sparql(String queryString){
    	log.info("The original query string is:");
    	log.info(queryString);
        DartSparqlQuery dsq = new DartSparqlQuery(queryString);
        IEngine engine = SinglethreadEngine.getInstance();

        try {
			long queryStart=System.currentTimeMillis();
            IQueryResult sqrs = dsq.execQueryActivity(engine);
            long queryEnd=System.currentTimeMillis();
            log.info("Query start at: "+queryStart+
            		" and end at: "+queryEnd);
            // Elapsed milliseconds are cast to double before dividing, so 1250 ms logs as 1.25
            // rather than 1.
            log.info("Query using "+((double)(queryEnd-queryStart)/1000)+
            		" second.");
            if(log.isDebugEnabled()){
            	log.debug("@@ Print query result -- ");
            }
            sqrs.getMetaData().logResultStruct();
            
            // Only a UnionQueryResult has its rows printed; other result types get just
            // logResultStruct. Each union member is cast to ResultSetQueryResult, so members must
            // be of that type.
            if(sqrs instanceof UnionQueryResult){
            	for(int k=0;k<((UnionQueryResult)sqrs).getUnionSqlQueryResults().length;k++)
            	{
            	ResultSetQueryResult tempResult=
            		(ResultSetQueryResult)((UnionQueryResult)sqrs).getUnionSqlQueryResults()[k];
            	while(tempResult.next()){
                   //查询结果
                   tempResult.getDataItem().logDataItem();
                   //表名
                   IRelation[] relations = tempResult.getMetaData().getDataSources();
                   // Sources come from the sub-result's metadata, so the same table and column
                   // listing repeats after every row.
                   for(int i=0;i<relations.length;i++){
                	    System.out.println("表来源为:"+relations[i].toString());
                	//每个表的所有列名
                	    IRelationColumn[] columns = relations[i].getColumns();
                	    System.out.print("该表的所有列名有:");
                	    for(int j=0;j<columns.length;j++){
                	    	
                	    	String columnName=columns[j].toString();
                	    	// Keeps the text after the last dot, so 'student.name' prints as
                	    	// 'name'; with no dot, -1 + 1 = 0 and the whole name prints.
                	    	int start = columnName.lastIndexOf(".");
                	    	System.out.print(columnName.substring(start+1)+"\t");
                	    }
                	    System.out.print("\n");
                   }
            	}
               }
            }
        } catch (DartCoreException e) {
			// Query errors are logged rather than rethrown, so the caller sees no failure.
			log.error("Exec Dart Sparql Query Error!", e);
		} finally {
			dsq.release(engine);
		}
	}

	
	
	/**
	 * enabled = false makes TestNG skip this method; main runs it directly after setup.
	 */
	@Test(groups = "sparql", enabled = false)
	public void sparqlTest34() {
		
		String word="清朝";
		
		String queryString = "PREFIX ns: <http://ontology.example/mt#> "+
								"SELECT distinct ?concept "+
	               				"WHERE { "+
	               				        "?y ns:concept ?concept.     "+
					               		"Filter( regex(?concept,'"+word+"'))."+
					               		"  }";
	              
		sparql(queryString);
	       
	}
    
	public static void main(String args[]){
		SparqlQueryTest sqt=new SparqlQueryTest();
		sqt.setup();
		sqt.sparqlTest34();
	}
}
