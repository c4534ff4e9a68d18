/*
 * Exercises JdbcDbRes over darttest1. It covers moving through paged and unpaged results, column
 * sizes of a union, connections returned after failed queries, loading registry stores, and
 * writing view constraints as SQL. darttest1 rebuilds the test databases and opens a resource of
 * the given database type with credentials from the dart.jdbc system properties, so every test
 * starts from the same rows. The database type chooses the connection handling, with UnknownJDBC
 * taking the pooled path.
 */
package cn.edu.pelderex.dart.core.resregistry;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.query.ValueNode;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.query.sqlplan.result.impl.ResultSetQueryResult;
import cn.edu.pelderex.dart.core.query.sqlplan.result.impl.UnionQueryResult;
import cn.edu.pelderex.dart.core.resregistry.impl.SparqlResRegistry;
import cn.edu.pelderex.dart.core.resregistry.impl.StaticDartResRegistry;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.impl.JdbcDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.impl.Relation;
import cn.edu.pelderex.dart.core.resregistry.model.impl.RelationColumn;
import cn.edu.pelderex.dart.core.resregistry.model.impl.RelationSpace;
import cn.edu.pelderex.dart.core.resregistry.model.impl.ViewConstraint;
import cn.edu.pelderex.dart.core.resregistry.result.IDbResQueryResult;
import cn.edu.pelderex.dart.core.resregistry.result.impl.NoPageJdbcDbResQueryResult;
import cn.edu.pelderex.dart.core.resregistry.result.impl.PagedJdbcDbResQueryResult;
import cn.edu.pelderex.dart.core.resregistry.result.impl.RSHoldingJdbcDbResQueryResult;
import cn.edu.pelderex.dart.core.semanticregistry.model.Constraint;
import cn.edu.pelderex.dart.core.semregistry.impl.SparqlSemRegistry;
import cn.edu.pelderex.dart.core.sparql.AliasKey;
import cn.edu.pelderex.dart.core.sparql.testng.TestDatabases;
import cn.edu.pelderex.dart.core.utils.DartCoreSettings;

import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.testng.annotations.Test;

/**
 * A database resource over darttest1, its results, views and registries; run from
 * 002_dart/run/sparql, whose settings map MySQL to MySqlMetaDataExtractor and UnknownJDBC to a
 * DBCP pool.
 */
public class JdbcDbResTest {
	private static final String NS = "http://dart.example/db/";
	private static final String URL =
			"jdbc:mysql://127.0.0.1:3306/darttest1?useUnicode=true&characterEncoding=UTF-8&useOldAliasMetadataBehavior=true";

	private static JdbcDbRes darttest1(String dbType, List<String> include) throws Exception {
		TestDatabases.buildDartTest();
		// The include list comes third from last and the exclude list last; an include entry of
		// "[" makes construction fail.
		return new JdbcDbRes(new QName(NS, "darttest1"), dbType, "com.mysql.jdbc.Driver", URL,
				System.getProperty("dart.jdbc.user"), System.getProperty("dart.jdbc.password"),
				include, Collections.<String>emptyList());
	}

	@Test
	public void resultsMoveToRowsNumberedFromOne() throws Exception {
		JdbcDbRes res = darttest1("MySQL", Collections.<String>emptyList());
		// a later block, then back to the first row
		int size = DartCoreSettings.getInstance().getQueryResultBufferSize();
		IDbResQueryResult paged = res.execQuery("select seq from seq_1_to_" + (size + 1), PagedJdbcDbResQueryResult.class);
		assertTrue(paged.absolute(size + 1));
		// beforeFirst followed by next must go back to the first block, giving row 1 with value
		// "1".
		paged.beforeFirst();
		assertTrue(paged.next());
		assertEquals(paged.getString(1), "1");

		IDbResQueryResult noPage = res.execQuery("select name from course order by id", NoPageJdbcDbResQueryResult.class);
		// Rows are numbered from 1; with the courses ordered by id, row 12 holds Using Z and row 1
		// the first course.
		assertTrue(noPage.absolute(12));
		assertEquals(noPage.getString(1), "Using Z");
		assertTrue(noPage.absolute(1));
		assertEquals(noPage.getString(1), "Discrete Mathematics");
	}

	@Test
	public void unionColumnIsAsWideAsItsWidestPart() throws Exception {
		JdbcDbRes res = darttest1("MySQL", Collections.<String>emptyList());
		IValueNode vn = new ValueNode(ModelFactory.createDefaultModel().createResource("http://x/vars#?name"));
		// One part casts name to char(20) and the other returns the plain column; the union's
		// column must report the size of the plain part.
		String[] sqls = { "select cast(name as char(20)) as c from course", "select name as c from course" };
		IQueryResult[] parts = new IQueryResult[sqls.length];
		for (int i = 0; i < sqls.length; i++) {
			parts[i] = new ResultSetQueryResult(res.execQuery(sqls[i], PagedJdbcDbResQueryResult.class), res.getSqlTypeHandler());
			// Both parts bind the select name c to the same value node vn, so the union lines the
			// two parts up by it.
			parts[i].setSelectName2ValueNode(Collections.singletonMap("c", vn));
			parts[i].setValueNode2SelectName(Collections.singletonMap(vn, "c"));
		}
		assertEquals(new UnionQueryResult(parts, null).getMetaData().getColumnSize(1), parts[1].getMetaData().getColumnSize(1));
	}

	@Test(timeOut = 60000)
	public void failedQueryReturnsItsConnection() throws Exception {
		// more failures than the pool holds connections
		JdbcDbRes pooled = darttest1("UnknownJDBC", Collections.<String>emptyList());
		for (int i = 0; i < 10; i++) {
			try {
				// Each failing query must raise DartCoreRuntimeException; fail() fires if it
				// succeeds instead.
				pooled.execQuery("select nothing from nowhere", RSHoldingJdbcDbResQueryResult.class);
				fail();
			} catch (DartCoreRuntimeException e) {
			}
		}
		// The working query needs a connection after all the failures; the 60-second timeOut
		// bounds the test if none comes back.
		pooled.execQuery("select 1", RSHoldingJdbcDbResQueryResult.class).close();
	}

	@Test
	public void registriesLoadWhatTheirStoresHold() throws Exception {
		try {
			// An include entry of "[" is rejected, so darttest1 must throw.
			darttest1("MySQL", Arrays.asList("["));
			fail();
		} catch (DartCoreRuntimeException e) {
		}

		// a store found inside a jar on the classpath
		new StaticDartResRegistry("org/testng").init();
		// Both registries must init over that classpath location without throwing.
		new SparqlSemRegistry("http://x/", "org/testng").init();

		// a relation without a constraint before one with a constraint
		File dir = Files.createTempDirectory("resreg").toFile();
		File f = new File(dir, "views.resreg");
		// base names the student table as {namespace}database.table.
		String base = "<base-uri>{" + NS + "}darttest1.student</base-uri>";
		// The & in the URL is escaped as &amp; and the < in the condition as &lt;, so the store is
		// valid XML.
		Files.write(f.toPath(), ("<dbResStore><dbResInfo><dbResQname><namespace>" + NS + "</namespace><localpart>darttest1</localpart></dbResQname>"
				+ "<localDbResType dbType=\"MySQL\"><jdbcDriver>com.mysql.jdbc.Driver</jdbcDriver><jdbcUrl>" + URL.replace("&", "&amp;")
				+ "</jdbcUrl><jdbcUser>" + System.getProperty("dart.jdbc.user") + "</jdbcUser><jdbcPwd>" + System.getProperty("dart.jdbc.password")
				+ "</jdbcPwd></localDbResType></dbResInfo>"
				+ "<relation id=\"all\">" + base + "</relation>"
				+ "<relation id=\"young\">" + base + "<constraint><column refid=\"a\">age</column><condition>###a### &lt; 22</condition></constraint></relation>"
				+ "</dbResStore>").getBytes(StandardCharsets.UTF_8));
		try {
			SparqlResRegistry reg = new SparqlResRegistry(dir.getPath());
			reg.init();
			// A relation with a constraint is registered under table@id, here student@young.
			assertNotNull(reg.getDbModelByUri("{" + NS + "}darttest1.student@young"));
		} finally {
			// The file is deleted before its directory, because only an empty directory can be
			// deleted.
			f.delete();
			dir.delete();
		}
	}

	@Test
	public void constraintsNameEveryReferencedColumn() throws Exception {
		IRelation goods = new Relation(new RelationSpace(darttest1("MySQL", Collections.<String>emptyList()), null), "goods");
		new RelationColumn(goods, "age");
		new RelationColumn(goods, "price$");

		ViewConstraint vc = new ViewConstraint();
		vc.addColumnRef("student_age", "age");
		vc.addColumnRef("fee", "price$");
		vc.setCondition("###student_age###=###fee###");
		// Each ###ref### is replaced by the column it names, qualified by the alias:
		// ###student_age### becomes g.age and ###fee### becomes g.price$.
		assertEquals(vc.asString(new AliasKey(goods, "?g", "g")), "g.age=g.price$");

		Constraint c = new Constraint();
		c.addColumnRef("fee", "price$");
		c.setCondition("###fee### > 0");
		// With no alias, the table name qualifies the column, and the dollar sign of price$ comes
		// through unchanged.
		assertEquals(c.asString(goods), "goods.price$ > 0");
	}
}
