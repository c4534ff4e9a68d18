/*
 * Serves a fixed, in-memory catalogue of database models. The constructor fills a private map with
 * two MySQL resources, each holding one relation space, their relations and those relations'
 * columns. The map is keyed by each model's unified ID. Lookups by URI read only that map. A
 * separate temporary resource and relation space are built from field initializers and handed out
 * by chooseTempDbSpace. They are never entered in the map, so a URI lookup does not return them.
 */
package cn.edu.pelderex.dart.core.sparql.mock;

import cn.edu.pelderex.dart.core.resregistry.ISparqlResRegistry;
import cn.edu.pelderex.dart.core.resregistry.impl.StaticDartResRegistry;
import cn.edu.pelderex.dart.core.resregistry.model.IDbModel;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationSpace;
import cn.edu.pelderex.dart.core.resregistry.model.impl.Relation;
import cn.edu.pelderex.dart.core.resregistry.model.impl.RelationColumn;
import cn.edu.pelderex.dart.core.resregistry.model.impl.RelationSpace;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MockResRegistry extends StaticDartResRegistry implements
		ISparqlResRegistry {
	private static final Log log = LogFactory.getLog(MockResRegistry.class);

	/**
	 * Holds every model init creates, keyed by getUnifiedID(); only init writes to it, and a later
	 * put with an equal ID replaces the earlier entry.
	 */
	private Map<String, IDbModel> resreg = new HashMap<String, IDbModel>();

	public MockResRegistry() {
		super("");
		// Instance field initializers, including resreg and the temporary space, have run by the
		// time super returns, so init can fill the map here.
		init();

	}

	/**
	 * Builds the hierarchy top-down: each relation space, relation and column is created from its
	 * parent, so a parent must exist before its children. Each model is logged just after it is
	 * stored.
	 */
	public void init() {
		QName dbResQName1 = new QName("http://registry.example/core/test/",
				"dbres1");

		// First resource, pointing at the darttest database; it carries relations a, ab, c,
		// peopleTable1 and penTable1.
		IDbRes dbRes1 = new MockJdbcDbRes(dbResQName1, "MySQL",
				"com.mysql.jdbc.Driver",
				"jdbc:mysql://localhost:3306/darttest", "root", "<password>");
		resreg.put(dbRes1.getUnifiedID(), dbRes1);
		log.info("IDbModel " + dbRes1.getUnifiedID() + " created!");

		// Each resource gets exactly one relation space, named NULL_RELATION_SPACE, from which all
		// of its relations hang.
		IRelationSpace rs1 = new RelationSpace(dbRes1,
				"NULL_RELATION_SPACE");
		resreg.put(rs1.getUnifiedID(), rs1);
		log.info("IDbModel " + rs1.getUnifiedID() + " created!");

		// The variable rc is reused for every column, which is safe because each column is stored
		// in the map as soon as it is made.
		IRelation a = new Relation(rs1, "a");
		resreg.put(a.getUnifiedID(), a);
		log.info("IDbModel " + a.getUnifiedID() + " created!");

		IRelationColumn rc = new RelationColumn(a, "id");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");

		rc = new RelationColumn(a, "a1");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");

		rc = new RelationColumn(a, "a2");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");

		IRelation ab = new Relation(rs1, "ab");
		resreg.put(ab.getUnifiedID(), ab);
		log.info("IDbModel " + ab.getUnifiedID() + " created!");

		rc = new RelationColumn(ab, "id");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");
		rc = new RelationColumn(ab, "aid");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");
		rc = new RelationColumn(ab, "bid");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");

		IRelation c = new Relation(rs1, "c");
		resreg.put(c.getUnifiedID(), c);
		log.info("IDbModel " + c.getUnifiedID() + " created!");

		rc = new RelationColumn(c, "id");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");
		rc = new RelationColumn(c, "c1");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");
		rc = new RelationColumn(c, "c2");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");

		// Columns such as friendID and penID recur in peopleTable2 under the second resource. Both
		// sets stay in the map only if their unified IDs differ, since equal keys overwrite.
		IRelation r1 = new Relation(rs1, "peopleTable1");
		resreg.put(r1.getUnifiedID(), r1);
		log.info("IDbModel " + r1.getUnifiedID() + " created!");

		rc = new RelationColumn(r1, "colMale1");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");
		rc = new RelationColumn(r1, "colName1");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");
		rc = new RelationColumn(r1, "friendID");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");
		rc = new RelationColumn(r1, "ID");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");
		rc = new RelationColumn(r1, "penID");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");

		IRelation r2 = new Relation(rs1, "penTable1");
		resreg.put(r2.getUnifiedID(), r2);
		log.info("IDbModel " + r2.getUnifiedID() + " created!");

		rc = new RelationColumn(r2, "type");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");
		rc = new RelationColumn(r2, "vender");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");
		rc = new RelationColumn(r2, "ID");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");

		// Second resource, on the sparqldb database, with its own relation space and relations b,
		// peopleTable2 and penTable2.
		QName dbResQName2 = new QName("http://registry.example/core/test/",
				"dbres2");

		IDbRes dbRes2 = new MockJdbcDbRes(dbResQName2, "MySQL",
				"com.mysql.jdbc.Driver",
				"jdbc:mysql://localhost:3306/sparqldb", "root", "<password>");
		resreg.put(dbRes2.getUnifiedID(), dbRes2);
		log.info("IDbModel " + dbRes2.getUnifiedID() + " created!");

		IRelationSpace rs2 = new RelationSpace(dbRes2,
				"NULL_RELATION_SPACE");
		resreg.put(rs2.getUnifiedID(), rs2);
		log.info("IDbModel " + rs2.getUnifiedID() + " created!");

		IRelation b = new Relation(rs2, "b");
		resreg.put(b.getUnifiedID(), b);
		log.info("IDbModel " + b.getUnifiedID() + " created!");

		rc = new RelationColumn(b, "id");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");
		rc = new RelationColumn(b, "b1");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");
		rc = new RelationColumn(b, "b2");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");
		rc = new RelationColumn(b, "cid");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");

		IRelation r3 = new Relation(rs2, "peopleTable2");
		resreg.put(r3.getUnifiedID(), r3);
		log.info("IDbModel " + r3.getUnifiedID() + " created!");

		rc = new RelationColumn(r3, "colMale2");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");
		rc = new RelationColumn(r3, "colName2");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");
		rc = new RelationColumn(r3, "friendID");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");
		rc = new RelationColumn(r3, "ID");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");
		rc = new RelationColumn(r3, "penID");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");

		IRelation r4 = new Relation(rs2, "penTable2");
		resreg.put(r4.getUnifiedID(), r4);
		log.info("IDbModel " + r4.getUnifiedID() + " created!");

		rc = new RelationColumn(r4, "type");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");
		rc = new RelationColumn(r4, "vender");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");
		rc = new RelationColumn(r4, "ID");
		resreg.put(rc.getUnifiedID(), rc);
		log.info("IDbModel " + rc.getUnifiedID() + " created!");

	}

	/**
	 * Plain map lookup that returns null for a URI init never stored. This includes the temporary
	 * resource and its relation space.
	 */
	public IDbModel getDbModelByUri(String uri) {

		return resreg.get(uri);
	}

	public void addDbRes(QName dbresQName, IDbRes dbRes, String tempTableSpace) {

	}

	/**
	 * Temporary resource, created as the object is constructed before the constructor body runs.
	 * It uses the darttest URL of the first resource but its own QName, tempdb.
	 */
	IDbRes tempdb = new MockJdbcDbRes(new QName(
			"http://registry.example/core/test/", "tempdb"), "MySQL",
			"com.mysql.jdbc.Driver",
			"jdbc:mysql://localhost:3306/darttest", "root", "<password>");
	/**
	 * The temporary space hangs from tempdb; neither of them is put into resreg.
	 */
	IRelationSpace tempRs = new RelationSpace(tempdb,
			"NULL_RELATION_SPACE");

	/**
	 * Always returns the same relation space instance, built once per registry.
	 */
	public IRelationSpace chooseTempDbSpace() {
		return tempRs;
	}

}
