/*
 * Sets up the SPARQL resource and semantic registries, stores them in the shared SPARQL settings
 * bean, and then runs a named-graph SELECT over the semantic registry's data source, logging each
 * solution variable by variable. setup must run before staticSemreg, which reads the registry back
 * from the settings and casts it to SparqlSemRegistry to reach its data source.
 */
package cn.edu.pelderex.dart.core.sparql.testng.semregistry;

import cn.edu.pelderex.dart.core.resregistry.ISparqlResRegistry;
import cn.edu.pelderex.dart.core.resregistry.impl.SparqlResRegistry;
import cn.edu.pelderex.dart.core.semregistry.ISparqlSemRegistry;
import cn.edu.pelderex.dart.core.semregistry.impl.SparqlSemRegistry;
import cn.edu.pelderex.dart.core.utils.SparqlCoreSettings;

import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.testng.annotations.Configuration;
import org.testng.annotations.Test;

public class SparqlSemRegTest {
	private static final Log log = LogFactory.getLog(SparqlSemRegTest.class);
	
	/**
	 * TestNG runs this before the tests of the enclosing test element, so both registries are
	 * initialised and stored before staticSemreg asks for them.
	 */
	@Configuration(beforeTest = true)
	public void setup() {
		SparqlCoreSettings cs = SparqlCoreSettings.getInstance();
		
		// The resource registry is built and initialised first, then the semantic registry; both
		// are written into the object returned by getInstance, which is the "SparqlSettings" bean
		// of the shared Spring context.
		ISparqlResRegistry resreg = new SparqlResRegistry("etc/DartCore/store/resregistry");
		resreg.init();
		cs.setSparqlResReg(resreg);
	
		/**
		 * You should provide 
		 *  1. a namespace for this registry, which is the prefix of all URIs.
		 *  2. a directory for this registry to store the data files.
		 */
		ISparqlSemRegistry semreg = new SparqlSemRegistry("http://semreg.example/test/", "etc/DartCore/store/semregistry");
		semreg.init();
		cs.setSparqlSemReg(semreg);
	}
	
	@SuppressWarnings("deprecation")
	@Test(groups={"semreg"}, enabled=true)
	public void staticSemreg() {
		// The getter initialises the registry if it is not yet inited; the cast throws
		// ClassCastException if the settings hold a different ISparqlSemRegistry implementation.
		SparqlSemRegistry semreg = (SparqlSemRegistry) SparqlCoreSettings.getInstance().getSparqlSemReg();
		
		// Only ?a1 and ?a2 occur in the triple patterns, and the triples are matched inside the
		// named graph ?src nested within ?is.
		String queryString = "PREFIX test: <http://semreg.example/test#>\n" +
							"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
							"SELECT ?a1 ?a2 ?b1 ?b2 ?c1 \n" +
							"\t\t\t\tWHERE {\n" +
							"\t\t\t\tGRAPH ?is {\n" +
							"\t\t\t\t\t\t\tGRAPH ?src {\n" +
							"\t\t\t\t\t\t\t\t?a test:a2b ?b. \n" +
							"\t\t\t\t\t\t\t\t?a test:a1 ?a1. \n" +
							"\t\t\t\t\t\t\t\t?a test:a2 ?a2. \n" +
							"\t\t\t\t\t\t\t}\n" +
							"\t\t\t\t\t\t  }\n" +
							"\t\t\t\t\t\t}\n";
		
		
		// The query runs against the registry's dataset, so the GRAPH clauses match its named
		// graphs rather than a default model.
		QueryExecution qexec = QueryExecutionFactory.create(queryString, semreg.getDataSource());
		
		// The finally block closes the execution even when execSelect or the iteration throws.
		try {
			ResultSet rs = qexec.execSelect();
			
			// getRowNumber counts rows consumed so far, so before the loop it logs 0 rather than
			// the total.
			log.info("Row Num: "+rs.getRowNumber());
			
			while(rs.hasNext()) {
				QuerySolution rb = rs.nextSolution();
				
				log.info("-- Solution --");
				
				// varNames lists only the variables bound in this solution, so projected variables
				// with no binding are not logged.
				Iterator<String> varIter = rb.varNames();
				while(varIter.hasNext()) {
					String varName = varIter.next();
					log.info(varName+": " + rb.get(varName));
				}
			}
		} finally {
			qexec.close();
		}
	}
}
