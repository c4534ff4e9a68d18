/*
 * Runs SPARQL SELECT queries end to end against the tcmct database and compares the rows they
 * return. setup loads the registries once through TotalTest.setup before any test runs. rows adds
 * the ns prefix, builds the activity, executes it, and joins each row's requested variables with
 * spaces. sorted orders the rows where the SQL fixes no order. The last test compares the pool's
 * active count before and after a registry read and a failing fetch.
 */
package cn.edu.pelderex.dart.query;

import static org.testng.Assert.assertEquals;

import cn.edu.pelderex.ccnt.dart.test.TotalTest;
import cn.edu.pelderex.dart.query.result.QueryData;
import cn.edu.pelderex.dart.query.result.QueryResult;
import cn.edu.pelderex.dart.registry.impl.ResRegistry;
import cn.edu.pelderex.dart.util.GlobalTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * SPARQL queries over tcmct (001_pelderex/sql/tcmct.sql) with the registries TotalTest reads, and
 * the pooled connections that queries and registries take.
 */
public class DartSparqlQueryTest {

	@BeforeClass
	public void setup() {
		TotalTest.setup();
	}

	/** Each row as its values, in the given order, joined by spaces. */
	private static List<String> rows(String where, String... vars) {
		DartSparqlQuery dsq = new DartSparqlQuery("PREFIX ns: <http://ccnt.cn/mt#> " + where);
		// The activity is generated before executeQuery, the order every query in this class
		// follows.
		dsq.generateActivity();
		QueryResult qr = dsq.executeQuery();
		List<String> rows = new ArrayList<String>();
		while (qr.next()) {
			String row = "";
			for (String var : vars)
				row += (row.isEmpty() ? "" : " ") + qr.getObject(var);
			rows.add(row);
		}
		return rows;
	}

	private static List<String> sorted(List<String> rows) {
		Collections.sort(rows);
		return rows;
	}

	@Test
	public void literalObjectsAndLogicalFiltersKeepTheirConditions() {
		assertEquals(rows("SELECT ?p WHERE { ?x ns:concept \"大黄\" . ?x ns:parent ?y . ?y ns:concept ?p }", "p"),
				Arrays.asList("泻下药"));
		String aliases = "SELECT ?n WHERE { ?x ns:hasAlias ?a . ?a ns:name ?n . ?x ns:concept ?c ";
		assertEquals(rows(aliases + "FILTER(?n = \"将军\" && ?c = \"大黄\") }", "n"), Arrays.asList("将军"));
		// The two aliases come back in no fixed order, so they are sorted before comparing.
		assertEquals(sorted(rows(aliases + "FILTER(?n = \"将军\" || ?n = \"川军\") }", "n")), Arrays.asList("将军", "川军"));
	}

	@Test
	public void joinsOfSeparatePatternsAllReachTheSql() {
		// the last triple joins the set of x and a to the set of y and z
		assertEquals(sorted(rows("SELECT ?n ?g WHERE { ?x ns:hasAlias ?a . ?y ns:parent ?z . ?x ns:parent ?y . "
				+ "?a ns:name ?n . ?z ns:concept ?g }", "n", "g")), Arrays.asList("大黄 中药", "将军 中药", "川军 中药"));
		// two sets that nothing joins are both listed in FROM
		assertEquals(rows("SELECT ?n ?g WHERE { ?x ns:hasAlias ?a . ?a ns:name ?n . ?y ns:parent ?z . ?z ns:concept ?g }",
				"n", "g").size(), 6);
	}

	@Test
	public void distinctAndOrderByKeepEveryColumn() {
		String pairs = "?x ns:concept ?c . ?x ns:hasAlias ?a . ?a ns:name ?n }";
		assertEquals(sorted(rows("SELECT DISTINCT ?c ?n WHERE { " + pairs, "c", "n")),
				Arrays.asList("大黄 大黄", "大黄 将军", "大黄 川军"));
		assertEquals(rows("SELECT ?c ?p WHERE { ?x ns:concept ?c . ?x ns:parent ?y . ?y ns:concept ?p } ORDER BY ?c ?p", "c", "p"),
				Arrays.asList("大黄 泻下药", "泻下药 中药"));
	}

	@Test
	public void failedQueriesAndRegistryReadsReturnTheirConnections() {
		// The count taken first is the baseline. The registry read and the failed fetch must each
		// give their connection back and leave it unchanged.
		int active = GlobalTool.dataSource.getNumActive();
		new ResRegistry().read("DartCore/etc/mt.resreg");
		QueryData qd = new QueryData();
		// The SQL selects a column the test expects TCM not to have, so the fetch fails and the
		// result below has no rows.
		qd.createNewFetchThread("select NOCOLUMN from tcmct.TCM", new QName("http://ccnt.cn/mt", "tcmct"));
		qd.startFetch();
		assertEquals(new QueryResult(qd).next(), false);
		assertEquals(GlobalTool.dataSource.getNumActive(), active);
	}
}
