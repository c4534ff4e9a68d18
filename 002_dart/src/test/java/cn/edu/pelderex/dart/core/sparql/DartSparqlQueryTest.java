package cn.edu.pelderex.dart.core.sparql;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertSame;

import cn.edu.pelderex.dart.core.engine.IEngine;
import cn.edu.pelderex.dart.core.engine.engine.MultithreadEngine;
import cn.edu.pelderex.dart.core.engine.engine.SinglethreadEngine;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResultMetaData;
import cn.edu.pelderex.dart.core.query.sqlplan.result.impl.NullQueryResult;
import cn.edu.pelderex.dart.core.sparql.impl.VarNode;
import cn.edu.pelderex.dart.core.sparql.testng.SparqlQueryTest;
import cn.edu.pelderex.dart.core.sparql.testng.TestDatabases;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

/**
 * SPARQL queries over DartCore-SPARQL/etc (run from 002_dart/run/sparql) on both engines.
 */
public class DartSparqlQueryTest {
	private static final String EX = "PREFIX ex: <http://ontology.example/test#> ";
	private static final String TEMP_TABLES =
			"select count(*) from information_schema.tables where table_schema = 'darttest1' and table_name like 'tt%'";

	@BeforeClass
	public void setup() throws Exception {
		TestDatabases.buildDartTest();
		// the registries of DartCore-SPARQL/etc, as SparqlQueryTest.main sets them
		new SparqlQueryTest().setup();
	}

	@DataProvider
	public Object[][] engines() {
		return new Object[][] { { SinglethreadEngine.getInstance() }, { MultithreadEngine.getInstance() } };
	}

	/** The sorted rows, each the values of vars joined by "|", read under the result's own column names. */
	private List<String> rows(String query, IEngine engine, String... vars) throws Exception {
		DartSparqlQuery dsq = new DartSparqlQuery(query);
		IQueryResult r = dsq.execQueryActivity(engine);
		IQueryResultMetaData md = r.getMetaData();
		List<String> rows = new ArrayList<String>();
		while (r.next()) {
			StringBuilder sb = new StringBuilder();
			for (String var : vars)
				sb.append(sb.length() == 0 ? "" : "|").append(r.getDataItem().getData(md.getColumnName(new VarNode(var))));
			rows.add(sb.toString());
		}
		assertEquals(r.getDataItemCount(), rows.size());
		r.close();
		dsq.release(engine);
		Collections.sort(rows);
		return rows;
	}

	@Test(dataProvider = "engines")
	public void joinsWithinOneDatabase(IEngine engine) throws Exception {
		List<String> takes = rows(EX + "SELECT ?n ?t WHERE { ?s ex:name ?n . ?s ex:takes ?c . ?c ex:title ?t }", engine, "n", "t");
		assertEquals(takes.size(), 21);
		assertEquals(takes.get(0), "Anna|Artificial Intelligence");
		// through the link table choose
		assertEquals(rows(EX + "SELECT ?n ?t WHERE { ?s ex:studentName ?n . ?s ex:chooses ?c . ?c ex:courseName ?t }", engine, "n", "t").toString(),
				"[Anna|Operating System, Joe|Computing Theory, Mike|Discrete Mathematics]");
	}

	@Test(dataProvider = "engines")
	public void filtersWithRegexAndEquals(IEngine engine) throws Exception {
		assertEquals(rows(EX + "SELECT ?n ?t WHERE { ?s ex:name ?n . ?s ex:takes ?c . ?c ex:title ?t . "
				+ "FILTER regex(?t, 'Data') . FILTER (?n = \"Mike\") }", engine, "n", "t").toString(), "[Mike|Data Mining]");
	}

	@Test(dataProvider = "engines")
	public void literalConstantInATriple(IEngine engine) throws Exception {
		assertEquals(rows(EX + "SELECT DISTINCT ?a WHERE { ?s ex:name \"Mike\" . ?s ex:age ?a }", engine, "a").toString(), "[21]");
	}

	@Test(dataProvider = "engines")
	public void oneTableWithoutPrimaryKey(IEngine engine) throws Exception {
		assertEquals(rows(EX + "SELECT DISTINCT ?n ?a WHERE { ?s ex:name ?n . ?s ex:age ?a }", engine, "n", "a").toString(),
				"[Anna|23, Joe|25, Mike|21, mary|22]");
	}

	@Test(dataProvider = "engines")
	public void joinAcrossDatabasesThenRelease(IEngine engine) throws Exception {
		String sameName = EX + "SELECT DISTINCT ?n ?a WHERE { ?s ex:name ?n . ?s ex:sameNameAs ?s1 . ?s1 ex:studentAge ?a ";
		assertEquals(rows(sameName + "}", engine, "n", "a").toString(), "[Anna|25, Joe|23, Mike|24]");
		assertEquals(rows(sameName + "FILTER regex(?n, 'o') }", engine, "n", "a").toString(), "[Joe|23]");
		// the multithread engine drops the temp tables in its own threads
		for (int i = 0; i < 50 && TestDatabases.queryInt(TEMP_TABLES) > 0; i++)
			Thread.sleep(100);
		assertEquals(TestDatabases.queryInt(TEMP_TABLES), 0);
	}

	@Test
	public void conceptOfSparqlQueryTest() throws Exception {
		assertEquals(rows("PREFIX ns: <http://ontology.example/mt#> SELECT distinct ?concept WHERE { ?y ns:concept ?concept. "
				+ "Filter( regex(?concept,'清朝')). }", SinglethreadEngine.getInstance(), "concept").toString(), "[清朝, 清朝医家]");
	}

	/** A failing SQL must still release the caller waiting on the multithread engine. */
	@Test(timeOut = 10000)
	public void failedQueryReturnsOnMultithreadEngine() throws Exception {
		Connection conn = TestDatabases.connect();
		try {
			conn.createStatement().execute("RENAME TABLE darttest1.course TO darttest1.course_away");
			DartSparqlQuery dsq = new DartSparqlQuery(EX + "SELECT ?n ?t WHERE { ?s ex:name ?n . ?s ex:takes ?c . ?c ex:title ?t }");
			assertSame(dsq.execQueryActivity(MultithreadEngine.getInstance()), NullQueryResult.getInstance());
		} finally {
			conn.createStatement().execute("RENAME TABLE darttest1.course_away TO darttest1.course");
			conn.close();
		}
	}
}
