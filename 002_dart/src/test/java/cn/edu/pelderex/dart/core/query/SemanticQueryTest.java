/*
 * Drives the semantic query path end to end on the school test databases, from the standard query
 * model through SQL execution to the two result wrappers. Each query test rebuilds the databases,
 * runs on a new single-thread engine, and in a finally block closes the result and releases the
 * query. darttest1Query strips the teacher and its value nodes so only one database answers. The
 * full standard query joins across both databases and creates temp tables that release drops. The
 * helpers read the RDF result: value follows a property to its value node's stored value, and
 * links renders each instance link as two such values.
 */
package cn.edu.pelderex.dart.core.query;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import cn.edu.pelderex.dart.core.DartCoreConstants;
import cn.edu.pelderex.dart.core.engine.IEngine;
import cn.edu.pelderex.dart.core.engine.engine.SinglethreadEngine;
import cn.edu.pelderex.dart.core.ontology.client.StandardQueryFormer;
import cn.edu.pelderex.dart.core.ontology.impl.OntologySchema;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.query.util.Judges;
import cn.edu.pelderex.dart.core.sparql.testng.TestDatabases;
import cn.edu.pelderex.dart.core.utils.DartCoreSettings;
import cn.edu.pelderex.dart.core.utils.ModelImporter;
import cn.edu.pelderex.dart.core.wrapper.SemanticWrapperType;
import cn.edu.pelderex.dart.core.wrapper.impl.QueryResultSetWrapper;
import cn.edu.pelderex.dart.core.wrapper.impl.SemanticWrapper;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.testng.annotations.Test;

/**
 * The semantic query path over the store of 002_dart/run/semantic, its working directory: the
 * ontology has Course (takenBy Student, taughtBy Teacher); course and student live in darttest1,
 * teacher in darttest2.
 */
public class SemanticQueryTest {
	private static final String S = "http://dart.example/school#";
	/**
	 * Counts tables named like temp_table across all schemas. In LIKE the underscore matches any
	 * one character, and % matches the rest.
	 */
	private static final String TEMP_TABLES =
			"select count(*) from information_schema.tables where table_name like 'temp_table%'";

	@Test
	public void standardQueryHasAVariablePerClassAndASelectedValueNodePerValueProperty() {
		Model q = standardQuery();
		Resource course = instanceOf(q, "Course");
		assertTrue(Judges.isVar(course));
		assertEquals(course.getProperty(q.createProperty(S + "takenBy")).getResource(), instanceOf(q, "Student"));
		assertEquals(course.getProperty(q.createProperty(S + "taughtBy")).getResource(), instanceOf(q, "Teacher"));
		Set<String> props = new TreeSet<String>();
		for (StmtIterator it = q.listStatements(); it.hasNext();) {
			Statement s = it.nextStatement();
			// Only statements whose object is a value-node resource are counted; their predicates'
			// local names must be exactly the six id and name properties.
			if (s.getObject().isResource() && Judges.isValueNode(s.getResource())) {
				props.add(s.getPredicate().getLocalName());
				assertTrue(Judges.isVar(s.getResource()));
				assertTrue(s.getResource().getProperty(DartCoreConstants.RDF_DART_VALUE_NODE_IS_SELECTED).getBoolean());
			}
		}
		assertEquals(props.toString(), "[courseId, courseName, studentId, studentName, teacherId, teacherName]");
		// Six value-node subjects for six properties means each property has its own node and none
		// is shared.
		assertEquals(q.listSubjectsWithProperty(DartCoreConstants.RDF_TYPE, DartCoreConstants.RDF_DART_VALUE_NODE).toList().size(), 6);
	}

	@Test
	public void queryWithinOneDatabaseJoinsCourseAndStudent() throws Exception {
		TestDatabases.buildDartTest();
		SemanticQuery sq = SemanticQueryFactory.createQuery(darttest1Query(), "http://haha/keys#", null);
		IEngine engine = new SinglethreadEngine();
		IQueryResult r = sq.execQueryActivity(engine);
		try {
			// The course–student join in darttest1 gives 21 rows.
			assertEquals(r.getDataItemCount(), 21);
			Model rdf = (Model) sq.getWrapper(SemanticWrapperType.RdfWrapper).wrapperResult(r);
			// students and courses are merged by their key, one link per row
			assertEquals(values(rdf, "Student", "studentName"), "[Anna, Joe, Mike, mary]");
			// TreeSet sorts the ids as strings, so 10, 11 and 12 come before 4.
			assertEquals(values(rdf, "Course", "courseId"), "[10, 11, 12, 4, 5, 6, 7, 8, 9]");
			Set<String> takenBy = links(rdf, "takenBy", "courseName", "studentName");
			// The set of course–student pairs has as many entries as the result has rows.
			assertEquals(takenBy.size(), 21);
			assertTrue(takenBy.contains("Using Z-mary"));
			assertTrue(takenBy.contains("The theory of computation-Anna"));

			QueryResultSetWrapper text = (QueryResultSetWrapper) sq.getWrapper(SemanticWrapperType.QueryResultSetWrapper);
			String page = text.wrapperResult(r, 1);
			assertTrue(page.contains("dataItemCount=\"21\""));
			assertEquals(count(page, "<Row "), 21);
			// the ids carry the ontology's default SQL type, INTEGER
			assertEquals(count(page, "<ValueNode defaultSqlType=\"4\">"), 2);
			// 12 is java.sql.Types.VARCHAR, the type of the two name value nodes.
			assertEquals(count(page, "<ValueNode defaultSqlType=\"12\">"), 2);
			// a page starts at a row number
			assertEquals(count(text.wrapperResult(r, 20), "<Row "), 2);
		} finally {
			r.close();
			sq.release(engine);
		}
	}

	@Test
	public void queryAcrossTwoDatabasesJoinsTeacherToCourse() throws Exception {
		TestDatabases.buildDartTest();
		SemanticQuery sq = SemanticQueryFactory.createQuery(standardQuery(), "http://haha/keys#", null);
		IEngine engine = new SinglethreadEngine();
		IQueryResult r = sq.execQueryActivity(engine);
		try {
			// The cross-database join leaves five rows; the links below list its three
			// course–teacher pairs and five course–student pairs.
			assertEquals(r.getDataItemCount(), 5);
			Model rdf = (Model) sq.getWrapper(SemanticWrapperType.RdfWrapper).wrapperResult(r);
			assertEquals(links(rdf, "taughtBy", "courseName", "teacherName").toString(),
					"[Distributed Database System-Steve, The kernel of Linux-Lucy, Using Z-Cristina]");
			assertEquals(links(rdf, "takenBy", "courseId", "studentName").toString(),
					"[10-Joe, 10-mary, 11-Joe, 11-mary, 12-mary]");

			String page = ((QueryResultSetWrapper) sq.getWrapper(SemanticWrapperType.QueryResultSetWrapper)).wrapperResult(r, 1);
			assertEquals(count(page, "<Row "), 5);
			assertEquals(count(page, "\"Cristina\""), 1);
			// The page writes one row per line, so the line naming Cristina must also name her
			// course; this shows teacher and course were matched row by row.
			for (String row : page.split("\n")) {
				if (row.contains("\"Cristina\"")) {
					assertTrue(row.contains("\"Using Z\""), row);
				}
			}
		} finally {
			r.close();
			sq.release(engine);
		}
	}

	@Test
	public void releaseDropsTheTempTablesOfAJoinAcrossDatabases() throws Exception {
		TestDatabases.buildDartTest();
		// The baseline may include temp tables left by other work, so the checks below are
		// relative to it.
		int before = TestDatabases.queryInt(TEMP_TABLES);
		SemanticQuery sq = SemanticQueryFactory.createQuery(standardQuery(), "http://haha/keys#", null);
		IEngine engine = new SinglethreadEngine();
		// The result is closed at once; the temp tables stay until release.
		sq.execQueryActivity(engine).close();
		// one table per database the join reads
		assertEquals(TestDatabases.queryInt(TEMP_TABLES), before + 2);
		sq.release(engine);
		// Release brings the count back exactly to the baseline.
		assertEquals(TestDatabases.queryInt(TEMP_TABLES), before);
	}

	@Test
	public void rdfWrapperFollowsLinksBetweenInstances() throws Exception {
		TestDatabases.buildDartTest();
		// the school ontology where a student takes courses and who takes a course is part of its key
		Model rdfs = ModelImporter.getFromRdfsFile("etc/DartCore/store/school.rdfs");
		rdfs.getResource(S + "takes").addProperty(DartCoreConstants.RDFS_DOMAIN, rdfs.getResource(S + "Student"))
				.addProperty(DartCoreConstants.RDFS_RANGE, rdfs.getResource(S + "Course"));
		rdfs.getResource(S + "takenBy").addProperty(DartCoreConstants.RDFS_COMMENT, "isKey=true");
		// The extended schema goes into its own OntologySchema that only the RDF wrapper receives;
		// the query is still built from the query model.
		OntologySchema onto = new OntologySchema();
		onto.addOnto(rdfs, null);
		Model q = darttest1Query();
		// Gives the student a takes link to the course, so the wrapper has that link to follow.
		instanceOf(q, "Student").addProperty(q.createProperty(S + "takes"), instanceOf(q, "Course"));
		SemanticQuery sq = SemanticQueryFactory.createQuery(q, "http://haha/keys#", null);
		IEngine engine = new SinglethreadEngine();
		IQueryResult r = sq.execQueryActivity(engine);
		try {
			SemanticWrapper wrapper = (SemanticWrapper) sq.getWrapper(SemanticWrapperType.RdfWrapper);
			// The schema is set before wrapperResult so that the wrapper uses the extended
			// ontology.
			wrapper.setOntoSchema(onto);
			Model rdf = wrapper.wrapperResult(r);
			Set<String> takes = links(rdf, "takes", "studentName", "courseName");
			// One takes link per row, 21 as with takenBy in the darttest1 query.
			assertEquals(takes.size(), 21);
			assertTrue(takes.contains("mary-Using Z"));
			// one course per student who takes it
			assertEquals(rdf.listSubjectsWithProperty(DartCoreConstants.RDF_TYPE, rdf.createResource(S + "Course")).toList().size(), 21);
		} finally {
			r.close();
			sq.release(engine);
		}
	}

	@Test
	public void subClassCycleIsIndexed() {
		Model rdfs = ModelFactory.createDefaultModel();
		Resource a = rdfs.createResource(S + "A").addProperty(DartCoreConstants.RDF_TYPE, DartCoreConstants.RDFS_CLASS);
		Resource b = rdfs.createResource(S + "B").addProperty(DartCoreConstants.RDF_TYPE, DartCoreConstants.RDFS_CLASS);
		a.addProperty(DartCoreConstants.RDFS_SUBCLASSOF, a).addProperty(DartCoreConstants.RDFS_SUBCLASSOF, b);
		b.addProperty(DartCoreConstants.RDFS_SUBCLASSOF, a);
		rdfs.createResource(S + "p").addProperty(DartCoreConstants.RDFS_DOMAIN, b)
				.addProperty(DartCoreConstants.RDFS_RANGE, DartCoreConstants.RDF_DART_VALUE_NODE);
		OntologySchema onto = new OntologySchema();
		onto.addOnto(rdfs, null);
		// Two classes despite the cycle. p, with domain B and range the value-node type, is B's
		// only value property.
		assertEquals(onto.getOntoClasses().size(), 2);
		assertEquals(onto.getValuePropsByOnto(b).toString(), "[" + S + "p]");
	}

	private static Model standardQuery() {
		return StandardQueryFormer.formStandardQuery(DartCoreSettings.getInstance().getDartOntoSchema());
	}

	/** The standard query without its teacher, so only darttest1 answers. */
	private static Model darttest1Query() {
		Model q = standardQuery();
		Resource teacher = instanceOf(q, "Teacher");
		for (String p : new String[] { "teacherId", "teacherName" }) {
			// Each teacher value node is removed as a subject first, while the teacher's links to
			// it can still be read through getProperty.
			q.removeAll(teacher.getProperty(q.createProperty(S + p)).getResource(), null, null);
		}
		q.removeAll(teacher, null, null);
		// After the teacher's own statements go, every statement pointing at it, such as the
		// course's taughtBy link, is removed too.
		q.removeAll(null, null, teacher);
		return q;
	}

	private static Resource instanceOf(Model m, String cls) {
		List<?> rs = m.listSubjectsWithProperty(DartCoreConstants.RDF_TYPE, m.createResource(S + cls)).toList();
		// Exactly one instance of the class is expected; the class name serves as the assertion
		// message.
		assertEquals(rs.size(), 1, cls);
		return (Resource) rs.get(0);
	}

	/** The value that the value node of prop holds for r. */
	private static String value(Resource r, String prop) {
		return r.getProperty(r.getModel().createProperty(S + prop)).getResource()
				.getProperty(DartCoreConstants.RDF_DART_VALUE_NODE_VALUE).getString();
	}

	private static String values(Model m, String cls, String prop) {
		Set<String> vs = new TreeSet<String>();
		for (ResIterator it = m.listSubjectsWithProperty(DartCoreConstants.RDF_TYPE, m.createResource(S + cls)); it.hasNext();) {
			vs.add(value(it.nextResource(), prop));
		}
		return vs.toString();
	}

	/** Every link of the instance property as "subject's value-object's value". */
	private static Set<String> links(Model m, String link, String subjectProp, String objectProp) {
		Set<String> ls = new TreeSet<String>();
		for (StmtIterator it = m.listStatements(null, m.createProperty(S + link), (Resource) null); it.hasNext();) {
			Statement s = it.nextStatement();
			// The link's object is read the same way; a takenBy from the course Using Z to the
			// student mary gives "Using Z-mary".
			ls.add(value(s.getSubject(), subjectProp) + "-" + value(s.getResource(), objectProp));
		}
		return ls;
	}

	private static int count(String text, String part) {
		// A limit of -1 keeps trailing empty parts, so n occurrences give n+1 parts; "a<Row b<Row
		// " splits into "a", "b" and "", so the count is 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}
}
