/*
 * Checks two pieces of the SQL plan. The first test edits the standard query so that one value
 * node serves both a student's id and a course's id, then expects no rows, which shows the shared
 * node became an equality. The second builds a union with one atomic item per darttest1 table and
 * checks that its queried tables list both. It then adds an item for a database the registry does
 * not hold and expects activity generation to throw.
 */
package cn.edu.pelderex.dart.core.query.sqlplan.impl;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import cn.edu.pelderex.dart.core.DartCoreConstants;
import cn.edu.pelderex.dart.core.engine.IEngine;
import cn.edu.pelderex.dart.core.engine.engine.SinglethreadEngine;
import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.ontology.client.StandardQueryFormer;
import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.query.SemanticQuery;
import cn.edu.pelderex.dart.core.query.SemanticQueryFactory;
import cn.edu.pelderex.dart.core.query.ValueNode;
import cn.edu.pelderex.dart.core.query.sqlplan.JoinType;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.result.impl.PagedJdbcDbResQueryResult;
import cn.edu.pelderex.dart.core.sparql.testng.TestDatabases;
import cn.edu.pelderex.dart.core.utils.DartCoreSettings;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

import java.util.Collections;

import javax.xml.namespace.QName;

import org.testng.annotations.Test;

/**
 * The SQL plans of the semantic path over the store of 002_dart/run/semantic, its working
 * directory.
 */
public class SqlPlanTest {
	private static final String S = "http://dart.example/school#";

	/** One value node for a student's id and a course's id asks for rows where the two are equal. */
	@Test
	public void valueNodeSharedByTwoColumnsIsAnEquality() throws Exception {
		TestDatabases.buildDartTest();
		Model q = StandardQueryFormer.formStandardQuery(DartCoreSettings.getInstance().getDartOntoSchema());
		Resource teacher = q.listSubjectsWithProperty(DartCoreConstants.RDF_TYPE, q.createResource(S + "Teacher")).nextResource();
		q.removeAll(teacher, null, null);
		// Dropping the teacher and every link to it keeps the query within darttest1.
		q.removeAll(null, null, teacher);
		Property studentId = q.createProperty(S + "studentId");
		Resource student = q.listSubjectsWithProperty(studentId).nextResource();
		// The student's own id node is removed and then its link; the node is reached through that
		// link, so the order matters.
		q.removeAll(student.getProperty(studentId).getResource(), null, null);
		q.removeAll(student, studentId, null);
		// The student's id now points at the courseId value node, taken from the query's single
		// Course instance.
		student.addProperty(studentId, q.listObjectsOfProperty(q.createProperty(S + "courseId")).nextNode());

		SemanticQuery sq = SemanticQueryFactory.createQuery(q, "http://haha/keys#", null);
		IEngine engine = new SinglethreadEngine();
		IQueryResult r = sq.execQueryActivity(engine);
		try {
			// no student of darttest1 has the id of a course he takes
			assertEquals(r.getDataItemCount(), 0);
		} finally {
			r.close();
			sq.release(engine);
		}
	}

	/** A union keeps every item: the tables of each, and an item that cannot be run fails it. */
	@Test
	public void unionKeepsEveryItem() throws Exception {
		TestDatabases.buildDartTest();
		QName db = new QName("http://dart.example/db/", "darttest1");
		IRelation[] tables = DartCoreSettings.getInstance().getDartResRegistry().getDbRes(db).getRelationSpaces()[0].getRelations();
		SqlUnion union = new SqlUnion(Collections.<IValueNode> emptySet());
		for (IRelation table : tables) {
			SqlAtomic item = new SqlAtomic(db, JoinType.Inner, PagedJdbcDbResQueryResult.class);
			// Each item selects its table's first column, bound to a fresh blank value node.
			item.addColumn(table.getColumns()[0], new ValueNode(ModelFactory.createDefaultModel().createResource()), true);
			union.addUnionItem(item);
		}
		assertEquals(tables.length, 2);
		// getQueriedTables groups tables by database; both tables appear under darttest1.
		assertEquals(union.getQueriedTables().get(db).size(), 2);

		union.addUnionItem(new SqlAtomic(new QName("http://dart.example/db/", "nosuchdb"), JoinType.Inner, PagedJdbcDbResQueryResult.class));
		// Generating activities for the union fails on the item for a database the registry does
		// not hold, and the whole call throws.
		expectThrows(DartCoreRuntimeException.class, () -> union.generateActivities());
	}
}
