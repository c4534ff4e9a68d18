/*
 * Runs SPARQL queries end to end over the darttest1 and darttest2 databases, most tests once on
 * each engine through the engines data provider. setup builds the databases and loads the
 * registries before any test. rows() is the common path: it executes a DartSparqlQuery and
 * collects each result row as the chosen variables' values joined by "|". It then checks the row
 * count against the result's own count, closes and releases, and sorts so that assertions do not
 * depend on row order. The last two tests change shared state, the darttest1 temp space in the
 * registry or a table name, and restore it in finally blocks.
 */
package cn.edu.pelderex.dart.core.sparql;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.expectThrows;

import cn.edu.pelderex.dart.core.engine.IEngine;
import cn.edu.pelderex.dart.core.engine.engine.MultithreadEngine;
import cn.edu.pelderex.dart.core.engine.engine.SinglethreadEngine;
import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResultMetaData;
import cn.edu.pelderex.dart.core.query.sqlplan.result.impl.NullQueryResult;
import cn.edu.pelderex.dart.core.resregistry.impl.SparqlResRegistry;
import cn.edu.pelderex.dart.core.sparql.impl.VarNode;
import cn.edu.pelderex.dart.core.sparql.testng.SparqlQueryTest;
import cn.edu.pelderex.dart.core.sparql.testng.TestDatabases;
import cn.edu.pelderex.dart.core.utils.SparqlCoreSettings;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

/**
 * SPARQL queries over DartCore-SPARQL/etc (run from 002_dart/run/sparql) on both engines.
 */
public class DartSparqlQueryTest {
	/**
	 * Prepended to every query so that ex: and xsd: names resolve.
	 */
	private static final String EX = "PREFIX ex: <http://ontology.example/test#> PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ";
	/**
	 * Counts darttest1 tables whose names begin with "tt"; the cross-database test expects this to
	 * return to zero once its queries are released.
	 */
	private static final String TEMP_TABLES =
			"select count(*) from information_schema.tables where table_schema = 'darttest1' and table_name like 'tt%'";

	@BeforeClass
	public void setup() throws Exception {
		// buildDartTest is synchronized and guarded by a flag, so the two databases are rebuilt
		// only once per JVM even when other test classes call it too.
		TestDatabases.buildDartTest();
		// the registries of DartCore-SPARQL/etc, as SparqlQueryTest.main sets them
		new SparqlQueryTest().setup();
	}

	@DataProvider
	public Object[][] engines() {
		// One row per engine, so each test using this provider runs twice.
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
		// The count the result reports must equal the rows actually iterated.
		assertEquals(r.getDataItemCount(), rows.size());
		r.close();
		// Releasing after close lets the engine free what it holds for this query, which the
		// cross-database test checks through the temp tables.
		dsq.release(engine);
		// Sorting fixes the order, so tests can compare get(0) or the whole list's toString.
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
		// a typed literal is compared as an SQL string
		assertEquals(rows(EX + "SELECT DISTINCT ?n WHERE { ?s ex:name ?n . ?s ex:age ?a . FILTER (?a = \"21\"^^xsd:int) }", engine, "n").toString(), "[Mike]");
	}

	@Test(dataProvider = "engines")
	public void literalConstantInATriple(IEngine engine) throws Exception {
		assertEquals(rows(EX + "SELECT DISTINCT ?a WHERE { ?s ex:name \"Mike\" . ?s ex:age ?a }", engine, "a").toString(), "[21]");
		// a triple with a constant subject maps nothing and is passed over
		assertEquals(rows(EX + "SELECT DISTINCT ?n WHERE { ?s ex:name ?n . OPTIONAL { <http://example.org/x> ex:age ?a } }", engine, "n").toString(),
				"[Anna, Joe, Mike, mary]");
	}

	@Test(dataProvider = "engines")
	public void oneTableWithoutPrimaryKey(IEngine engine) throws Exception {
		assertEquals(rows(EX + "SELECT DISTINCT ?n ?a WHERE { ?s ex:name ?n . ?s ex:age ?a }", engine, "n", "a").toString(),
				"[Anna|23, Joe|25, Mike|21, mary|22]");
		// the view student@young keeps the students under 23
		assertEquals(rows(EX + "SELECT DISTINCT ?n WHERE { ?s ex:youngName ?n }", engine, "n").toString(), "[Mike, mary]");
	}

	@Test(dataProvider = "engines")
	public void joinAcrossDatabasesThenRelease(IEngine engine) throws Exception {
		// Left open so each assertion can append a filter, more triples, or the closing brace
		// followed by ORDER BY and LIMIT.
		String sameName = EX + "SELECT DISTINCT ?n ?a WHERE { ?s ex:name ?n . ?s ex:sameNameAs ?s1 . ?s1 ex:studentAge ?a ";
		assertEquals(rows(sameName + "}", engine, "n", "a").toString(), "[Anna|25, Joe|23, Mike|24]");
		// Of Anna, Joe and Mike only Joe contains a lowercase "o".
		assertEquals(rows(sameName + "FILTER regex(?n, 'o') }", engine, "n", "a").toString(), "[Joe|23]");
		// order and limit apply to the joined rows
		assertEquals(rows(sameName + "} ORDER BY ?a LIMIT 1", engine, "n", "a").toString(), "[Joe|23]");
		// conditions on ?a hold only once both databases are joined
		assertEquals(rows(sameName + "FILTER (!(?a = 25)) }", engine, "n", "a").toString(), "[Joe|23, Mike|24]");
		// ?a + 1 = 24 keeps only age 23, which is Joe's.
		assertEquals(rows(sameName + "FILTER (?a + 1 = 24) }", engine, "n", "a").toString(), "[Joe|23]");
		// ?b is the age from darttest1 and ?a the one from darttest2: Anna has 23 < 25 and Mike 21
		// < 24, while Joe's ?b is not below 23, so he drops out.
		assertEquals(rows(sameName + ". ?s ex:age ?b FILTER (?b < ?a) }", engine, "n", "a").toString(), "[Anna|25, Mike|24]");
		// the last triple joins the courses of darttest1 to those of darttest2
		List<String> courses = rows(EX + "SELECT DISTINCT ?t ?t1 WHERE { ?s ex:takes ?c . ?c ex:title ?t . ?s1 ex:chooses ?c1 . "
				+ "?c1 ex:courseName ?t1 . ?s ex:sameNameAs ?s1 }", engine, "t", "t1");
		// 15 distinct title pairs, the first after sorting being the pair checked below.
		assertEquals(courses.size(), 15);
		assertEquals(courses.get(0), "Artificial Intelligence|Computing Theory");
		// two unconnected joins, one in each database
		List<String> pairs = rows(EX + "SELECT DISTINCT ?n ?t1 WHERE { ?s ex:name ?n . ?s ex:takes ?c . ?s1 ex:chooses ?c1 . "
				+ "?c1 ex:courseName ?t1 }", engine, "n", "t1");
		// Nothing links ?s to ?s1, so every name is paired with every chosen course name, which
		// here gives 12 pairs.
		assertEquals(pairs.size(), 12);
		assertEquals(pairs.get(0), "Anna|Computing Theory");
		// the multithread engine drops the temp tables in its own threads
		for (int i = 0; i < 50 && TestDatabases.queryInt(TEMP_TABLES) > 0; i++)
			Thread.sleep(100);
		// The drops may lag behind release, so up to about five seconds of polling (50 times 100
		// ms) comes first. After that, no tt table may remain.
		assertEquals(TestDatabases.queryInt(TEMP_TABLES), 0);
	}

	@Test
	public void conceptOfSparqlQueryTest() throws Exception {
		// Runs only on the single-thread engine, over the mt ontology, with a regex on non-ASCII
		// text.
		assertEquals(rows("PREFIX ns: <http://ontology.example/mt#> SELECT distinct ?concept WHERE { ?y ns:concept ?concept. "
				+ "Filter( regex(?concept,'清朝')). }", SinglethreadEngine.getInstance(), "concept").toString(), "[清朝, 清朝医家]");
	}

	/** A query on one database runs without a temp space; a join across two cannot. */
	@Test
	public void withoutTempSpace() throws Exception {
		// The cast is needed for addDbRes, which this test uses to swap the temp space of
		// darttest1.
		SparqlResRegistry reg = (SparqlResRegistry) SparqlCoreSettings.getInstance().getSparqlResReg();
		QName darttest1 = new QName("http://dart.example/db/", "darttest1");
		// a temp space that does not exist
		reg.addDbRes(darttest1, reg.getDbRes(darttest1), "nosuchspace");
		try {
			// This query stays inside darttest1, so it needs no temp space and gives the same
			// three rows as in joinsWithinOneDatabase.
			assertEquals(rows(EX + "SELECT ?n ?t WHERE { ?s ex:studentName ?n . ?s ex:chooses ?c . ?c ex:courseName ?t }",
					SinglethreadEngine.getInstance(), "n", "t").toString(), "[Anna|Operating System, Joe|Computing Theory, Mike|Discrete Mathematics]");
			// The sameNameAs join spans both databases and needs a temp space; with one that does
			// not exist the query must fail with DartCoreRuntimeException.
			expectThrows(DartCoreRuntimeException.class, () -> rows(EX + "SELECT ?n ?a WHERE { ?s ex:name ?n . ?s ex:sameNameAs ?s1 . ?s1 ex:studentAge ?a }",
					SinglethreadEngine.getInstance(), "n", "a"));
		} finally {
			// Runs in finally so that later tests do not run with the missing temp space, even
			// when an assertion above failed.
			reg.addDbRes(darttest1, reg.getDbRes(darttest1), "null");
		}
	}

	/** A failing SQL must still release the caller waiting on the multithread engine. */
	@Test(timeOut = 10000)
	public void failedQueryReturnsOnMultithreadEngine() throws Exception {
		Connection conn = TestDatabases.connect();
		try {
			// With course renamed, the SQL generated for the takes/title query fails on a table
			// that does not exist.
			conn.createStatement().execute("RENAME TABLE darttest1.course TO darttest1.course_away");
			DartSparqlQuery dsq = new DartSparqlQuery(EX + "SELECT ?n ?t WHERE { ?s ex:name ?n . ?s ex:takes ?c . ?c ex:title ?t }");
			// The failure must come back as the NullQueryResult singleton; if the caller were
			// never released, the 10-second timeOut would fail the test.
			assertSame(dsq.execQueryActivity(MultithreadEngine.getInstance()), NullQueryResult.getInstance());
		} finally {
			// Restored even when the assertion fails, since the other tests query course.
			conn.createStatement().execute("RENAME TABLE darttest1.course_away TO darttest1.course");
			conn.close();
		}
	}
}
