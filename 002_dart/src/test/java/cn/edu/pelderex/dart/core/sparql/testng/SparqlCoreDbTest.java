/*
 * Exercises the database setup programs. The first test builds darttest1 and darttest2 through
 * buildDartTest and counts some of their tables. It then runs DBTest, parses the tuto.resreg
 * registry and reads the student table through its single database resource. The second test runs
 * CreateTestData on freshly recreated dartdb and dartdb1 and counts the tables and rows it leaves.
 */
package cn.edu.pelderex.dart.core.sparql.testng;

import static org.testng.Assert.assertEquals;

import cn.edu.pelderex.dart.core.resregistry.impl.SparqlResRegParser;
import cn.edu.pelderex.dart.core.resregistry.impl.SparqlResRegistry;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.result.IDbResQueryResult;
import cn.edu.pelderex.dart.core.resregistry.result.impl.PagedJdbcDbResQueryResult;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.testng.annotations.Test;

/**
 * The database starts of the SPARQL core, run from its working directory 002_dart/run/sparql.
 */
public class SparqlCoreDbTest {

	@Test
	public void createDBThenDBTestReadsStudents() throws Exception {
		TestDatabases.buildDartTest();
		// friend is built in both databases, the rest in one each
		assertEquals(TestDatabases.queryInt("select count(*) from darttest1.friend"), 4);
		assertEquals(TestDatabases.queryInt("select count(*) from darttest2.friend"), 4);
		assertEquals(TestDatabases.queryInt("select count(*) from darttest2.choose"), 3);

		DBTest.main(new String[0]);

		// Both the registry folder and the .resreg file are relative paths, so the test fails when
		// run from another working directory.
		SparqlResRegistry reg = new SparqlResRegistry("DartCore-SPARQL/etc");
		SparqlResRegParser.parseStore(reg, new File("DartCore-SPARQL/etc/tuto.resreg"));
		IDbRes[] res = reg.getAllDbRes();
		assertEquals(res.length, 1);
		IDbResQueryResult r = res[0].execQuery("select * from student", PagedJdbcDbResQueryResult.class);
		Set<String> names = new TreeSet<String>();
		int rows = 0;
		while (r.next()) {
			rows++;
			// Column 3 holds the name; the TreeSet collapses the 21 rows to four distinct names,
			// sorted with capitals ahead of "mary".
			names.add(r.getString(3));
		}
		r.close();
		assertEquals(rows, 21);
		assertEquals(names.toString(), "[Anna, Joe, Mike, mary]");
	}

	@Test
	public void createTestDataLeavesItsTables() throws Exception {
		// Recreating first gives CreateTestData empty databases, so the counts of 568 tables and
		// 10 H0 rows are exact.
		TestDatabases.recreate("dartdb", "dartdb1");
		CreateTestData.main(new String[0]);
		for (String db : new String[] { "dartdb", "dartdb1" }) {
			assertEquals(TestDatabases.queryInt("select count(*) from information_schema.tables where table_schema = '" + db + "'"), 568);
			assertEquals(TestDatabases.queryInt("select count(*) from " + db + ".H0"), 10);
		}
	}
}
