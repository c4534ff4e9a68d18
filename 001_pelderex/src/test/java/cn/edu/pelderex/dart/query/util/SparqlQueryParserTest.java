/*
 * Checks how SparqlQueryParser.generate rewrites a query. The rewritten text is parsed again with
 * ARQ, and its first element must be a named graph named by the generated dartVar variable. Inside
 * it two triple patterns remain, and the literal object has become a variable. The regex filter is
 * returned on its own among the constraints.
 */
package cn.edu.pelderex.dart.query.util;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import cn.edu.pelderex.dart.query.QueryInfo;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.core.ElementGroup;
import com.hp.hpl.jena.query.core.ElementNamedGraph;
import com.hp.hpl.jena.query.core.ElementTriplePattern;
import com.hp.hpl.jena.query.expr.E_Regex;

import org.testng.annotations.Test;

public class SparqlQueryParserTest {

	@Test
	public void patternMovesIntoGraphAndFilterIsKept() {
		QueryInfo qi = SparqlQueryParser.generate(QueryFactory.create(
				"PREFIX ns: <http://ontology.example/mt#> SELECT DISTINCT ?c WHERE "
						+ "{ ?y ns:concept ?c . ?y ns:name \"x\" . FILTER regex(?c, 'a') }"));

		assertTrue(qi.getDartGraphVarName().matches("dartVar[0-9]+"));
		ElementGroup top = (ElementGroup) QueryFactory.create(qi.getRewritedQuery()).getQueryBlock()
				.getPatternElement();
		ElementNamedGraph graph = (ElementNamedGraph) top.getElements().get(0);
		assertEquals(graph.getGraphNameNode(), Node.createVariable(qi.getDartGraphVarName()));

		// the filter is taken out of the pattern and kept aside
		ElementGroup body = (ElementGroup) graph.getElement();
		assertEquals(body.getElements().size(), 2);
		// This is the pattern that had the literal "x" as its object; after rewriting, the object
		// is a variable.
		assertTrue(((ElementTriplePattern) body.getElements().get(1)).getTriple().getObject().isVariable());
		assertEquals(qi.getConstraints().size(), 1);
		assertTrue(qi.getConstraints().get(0) instanceof E_Regex);
	}
}
