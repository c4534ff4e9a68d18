/*
 * Builds the standard query model from the configured ontology schema, turns it into a semantic
 * query and executes it on a new single-thread engine. It logs the row count, prints the result as
 * RDF through the RDF wrapper, and prints it as text through the result-set wrapper starting at
 * row 1. Whatever happens while printing, it then closes the result, releases the query on that
 * engine and shuts the engine down, in that order.
 */
package cn.edu.pelderex.dart.core.ontology.client;

import cn.edu.pelderex.dart.core.engine.IEngine;
import cn.edu.pelderex.dart.core.engine.engine.SinglethreadEngine;
import cn.edu.pelderex.dart.core.query.SemanticQuery;
import cn.edu.pelderex.dart.core.query.SemanticQueryFactory;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.utils.DartCoreSettings;
import cn.edu.pelderex.dart.core.utils.ModelToString;
import cn.edu.pelderex.dart.core.wrapper.SemanticWrapperType;
import cn.edu.pelderex.dart.core.wrapper.impl.QueryResultSetWrapper;

import com.hp.hpl.jena.rdf.model.Model;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the standard query of the configured ontology as a semantic query, then prints the RDF
 * result and the first page of rows.
 */
public class StandardQueryRunner {
	private static final Log log = LogFactory.getLog(StandardQueryRunner.class);

	public static void main(String [] args) throws Exception {
		Model query = StandardQueryFormer.formStandardQuery(DartCoreSettings.getInstance().getDartOntoSchema());
		SemanticQuery sq = SemanticQueryFactory.createQuery(query, "http://haha/keys#", null);
		IEngine engine = new SinglethreadEngine();
		IQueryResult result = sq.execQueryActivity(engine);
		try {
			log.info("Rows: " + result.getDataItemCount());
			System.out.println(ModelToString.getResultAsString(
					(Model) sq.getWrapper(SemanticWrapperType.RdfWrapper).wrapperResult(result), ""));
			System.out.println(((QueryResultSetWrapper) sq.getWrapper(SemanticWrapperType.QueryResultSetWrapper))
					.wrapperResult(result, 1));
		} finally {
			result.close();
			// drops the temp tables of a join across databases
			sq.release(engine);
			engine.shutdown();
		}
	}
}
