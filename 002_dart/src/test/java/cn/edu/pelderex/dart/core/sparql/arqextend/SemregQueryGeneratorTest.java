/*
 * Checks how SemregQueryGenerator rewrites a query. It wraps the pattern in a GRAPH block over a
 * generated variable. It replaces the literal object with a new variable that is recorded in the
 * QueryInfo and added to the result variables. It takes the FILTER out into the constraints list.
 * The rewritten string is parsed again so that its structure can be inspected.
 */
package cn.edu.pelderex.dart.core.sparql.arqextend;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.core.ElementGroup;
import com.hp.hpl.jena.query.core.ElementNamedGraph;
import com.hp.hpl.jena.query.core.ElementTriplePattern;
import com.hp.hpl.jena.query.expr.E_Regex;

import org.testng.annotations.Test;

public class SemregQueryGeneratorTest {

	@Test
	public void patternMovesIntoGraphAndLiteralBecomesVariable() {
		QueryInfo qi = SemregQueryGenerator.generate(QueryFactory.create(
				"PREFIX ns: <http://ontology.example/mt#> SELECT DISTINCT ?c WHERE "
						+ "{ ?y ns:concept ?c . ?y ns:name \"x\" . FILTER regex(?c, 'a') }"));
		Query rewrited = QueryFactory.create(qi.getRewritedQuery());

		// The graph variable is "dartVar" followed by digits, so the test reads its name from the
		// QueryInfo rather than fixing it.
		assertTrue(qi.getDartGraphVarName().matches("dartVar[0-9]+"));
		ElementGroup top = (ElementGroup) rewrited.getQueryBlock().getPatternElement();
		ElementNamedGraph graph = (ElementNamedGraph) top.getElements().get(0);
		assertEquals(graph.getGraphNameNode(), Node.createVariable(qi.getDartGraphVarName()));

		// the filter is taken out of the pattern and kept aside
		ElementGroup body = (ElementGroup) graph.getElement();
		// Only the two triple patterns remain inside the graph.
		assertEquals(body.getElements().size(), 2);
		Triple name = ((ElementTriplePattern) body.getElements().get(1)).getTriple();
		// The variable that replaced "x" maps back to that literal.
		assertEquals(qi.getFromVarMapping(name.getObject().getName()), Node.createLiteral("x"));
		assertTrue(rewrited.getResultVars().contains(name.getObject().getName()));
		assertEquals(qi.getConstraints().size(), 1);
		assertTrue(qi.getConstraints().get(0) instanceof E_Regex);
	}
}
