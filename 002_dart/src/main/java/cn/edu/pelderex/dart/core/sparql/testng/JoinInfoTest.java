/*
 * Exercises SQL generation for join trees over relations registered in mock JDBC database
 * resources. Each test builds relations and columns, wraps them in AliasKey objects wired as
 * father/child and as brothers, adapts relation aliases into IJoinInfo leaves, and nests those in
 * INNER JoinInfo nodes. Each join condition carries ###name### placeholders whose names are the
 * keys of the map passed with it. The tree is asked for a set of SqlContext once per resource that
 * holds the test's relations, and each set must be non-empty. Most tests then hand those sets to
 * doJoin, which maps aliases onto temporary tables and asks the same tree for one final
 * SqlContext; the SQL text itself is only logged, never asserted.
 */
package cn.edu.pelderex.dart.core.sparql.testng;

import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationSpace;
import cn.edu.pelderex.dart.core.resregistry.model.impl.Relation;
import cn.edu.pelderex.dart.core.resregistry.model.impl.RelationColumn;
import cn.edu.pelderex.dart.core.resregistry.model.impl.RelationSpace;
import cn.edu.pelderex.dart.core.sparql.AliasKey;
import cn.edu.pelderex.dart.core.sparql.IJoinInfo;
import cn.edu.pelderex.dart.core.sparql.JoinType;
import cn.edu.pelderex.dart.core.sparql.SqlContext;
import cn.edu.pelderex.dart.core.sparql.impl.JoinInfo;
import cn.edu.pelderex.dart.core.sparql.impl.RelationJoinInfoAdapter;
import cn.edu.pelderex.dart.core.sparql.mock.MockJdbcDbRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.testng.Assert;
import org.testng.annotations.Test;

public class JoinInfoTest {
	/**
	 * All generated SQL goes to this log; since no test inspects the text, reading this output is
	 * the only way to see what each tree produced.
	 */
	private static final Log log = LogFactory.getLog(JoinInfoTest.class);

	/**
	 * Simulates the final step of a split query: every SqlContext produced per resource is treated
	 * as if its result had been stored in its own temporary table, and the whole tree is then
	 * rendered once more against those tables. Callers pass the sets in resource order, and that
	 * order decides which contexts get the lower table numbers. The method has no assertions, so
	 * it fails a test only by throwing.
	 */
	private void doJoin(IJoinInfo top, List<Set<SqlContext>> scses) {
		// The temporary tables live in their own mock resource and relation space, apart from the
		// resources that hold the real relations.
		IDbRes tempDbRes = new MockJdbcDbRes(new QName(
				"http://dart.pelderex.edu.cn/core/test/", "tempdbres"));
		IRelationSpace tempRs = new RelationSpace(tempDbRes,
				"NULL_RELATION_SPACE");

		// mock temp tables, one per generated SQL context
		Map<AliasKey, AliasKey> tempTables = new HashMap<AliasKey, AliasKey>();
		// The counter starts at 1 and is not reset between sets, so table names stay unique across
		// all sets: a first set of two contexts yields tempTable1 and tempTable2, and a following
		// set of one context yields tempTable3.
		int i = 1;
		for (Set<SqlContext> scs : scses) {
			for (SqlContext sc : scs) {
				// The relation name and both alias names are numbered with the same i, so context
				// i maps to tempTable i, whose alias names are both v_tr i.
				AliasKey ak_tr = new AliasKey(new Relation(tempRs,
						"tempTable" + i), "v_tr" + i, "v_tr" + i);
				log.info(sc.getStringBuilder() + " : " + ak_tr);
				// Every alias the context reports as mapped points at the one temp alias built for
				// that context. If a later context reports an alias equal under AliasKey's equals,
				// HashMap.put replaces the entry, so the later context's temp table wins.
				for (AliasKey ak : sc.getMappedAliases()) {
					tempTables.put(ak, ak_tr);
				}
				i++;
			}
		}

		// This overload takes the alias-to-temp-table map and returns a single SqlContext, not a
		// set as the per-resource overload does.
		SqlContext sc = top.generateSQLFrom(new SqlContext(), tempTables);
		log.info(sc.getStringBuilder());
	}

	/**
	 * Smallest case: two relations in one resource joined once on their name columns, rendered
	 * against that single resource; doJoin is not called.
	 */
	@Test(groups = { "JoinInfoTest" }, enabled = true)
	public void simpleTest() {
		log.info("----- simpleTest -----");
		QName dbResQName = new QName("http://dart.pelderex.edu.cn/core/test/",
				"dbres1");
		IDbRes dbRes = new MockJdbcDbRes(dbResQName);
		IRelationSpace rs = new RelationSpace(dbRes,
				"NULL_RELATION_SPACE");

		IRelation r1 = new Relation(rs, "relation1");
		IRelationColumn rc1 = new RelationColumn(r1, "name");
		IRelation r2 = new Relation(rs, "relation2");
		IRelationColumn rc2 = new RelationColumn(r2, "name");

		// The keys here must be the names written between ### markers in the condition given to
		// JoinInfo, here rc1 and rc2.
		Map<String, AliasKey> ref2Rel = new HashMap<String, AliasKey>();

		AliasKey ak_rc1 = new AliasKey(rc1, "v_rc1", "v_rc1");
		AliasKey ak_rc2 = new AliasKey(rc2, "v_rc2", "v_rc2");
		ref2Rel.put("rc1", ak_rc1);
		ref2Rel.put("rc2", ak_rc2);

		AliasKey ak_r1 = new AliasKey(r1, "v_r1", "v_r1");
		AliasKey ak_r2 = new AliasKey(r2, "v_r2", "v_r2");

		// Each column alias is linked both ways: the relation alias lists it as a child, and the
		// column alias names the relation alias as its father.
		ak_r1.addChild(ak_rc1);
		ak_rc1.setFather(ak_r1);
		ak_r2.addChild(ak_rc2);
		ak_rc2.setFather(ak_r2);

		// Brother links are added in both directions, so each relation alias lists the other.
		ak_r1.addBrother(ak_r2);
		ak_r2.addBrother(ak_r1);

		// adapt wraps a relation alias as a leaf of the join tree; JoinInfo nodes combine two such
		// inputs.
		IJoinInfo left = RelationJoinInfoAdapter.adapt(ak_r1);
		IJoinInfo right = RelationJoinInfoAdapter.adapt(ak_r2);
		IJoinInfo ji = new JoinInfo(JoinType.INNER, left, right,
				" ###rc1### = ###rc2### ", ref2Rel);

		// Both relations sit in dbRes, so one call covers the whole tree.
		Set<SqlContext> scs = ji.generateSQLFrom(new SqlContext(), dbRes);
		Assert.assertFalse(scs.isEmpty());
		for (SqlContext sc : scs) {
			log.info(sc.getStringBuilder());
		}
		log.info("----- simpleTest end -----");
	}

	@Test(groups = { "JoinInfoTest" }, enabled = true)
	public void twoDbResTest() {
		log.info("----- twoDbResTest -----");
		QName dbResQName1 = new QName("http://dart.pelderex.edu.cn/core/test/",
				"dbres1");
		IDbRes dbRes1 = new MockJdbcDbRes(dbResQName1);
		IRelationSpace rs1 = new RelationSpace(dbRes1,
				"NULL_RELATION_SPACE");

		IRelation r1 = new Relation(rs1, "relation1");
		IRelationColumn rc1 = new RelationColumn(r1, "name");

		QName dbResQName2 = new QName("http://dart.pelderex.edu.cn/core/test/",
				"dbres2");
		IDbRes dbRes2 = new MockJdbcDbRes(dbResQName2);
		IRelationSpace rs2 = new RelationSpace(dbRes2,
				"NULL_RELATION_SPACE");
		IRelation r2 = new Relation(rs2, "relation2");
		IRelationColumn rc2 = new RelationColumn(r2, "name");

		Map<String, AliasKey> ref2Rel = new HashMap<String, AliasKey>();

		AliasKey ak_rc1 = new AliasKey(rc1, "v_rc1", "v_rc1");
		AliasKey ak_rc2 = new AliasKey(rc2, "v_rc2", "v_rc2");
		ref2Rel.put("rc1", ak_rc1);
		ref2Rel.put("rc2", ak_rc2);

		AliasKey ak_r1 = new AliasKey(r1, "v_r1", "v_r1");
		AliasKey ak_r2 = new AliasKey(r2, "v_r2", "v_r2");

		ak_r1.addChild(ak_rc1);
		ak_rc1.setFather(ak_r1);
		ak_r2.addChild(ak_rc2);
		ak_rc2.setFather(ak_r2);

		ak_r1.addBrother(ak_r2);
		ak_r2.addBrother(ak_r1);

		IJoinInfo left = RelationJoinInfoAdapter.adapt(ak_r1);
		IJoinInfo right = RelationJoinInfoAdapter.adapt(ak_r2);
		IJoinInfo ji = new JoinInfo(JoinType.INNER, left, right,
				" ###rc1### = ###rc2### ", ref2Rel);

		IJoinInfo top = ji;
		// Each call starts from its own new SqlContext.
		Set<SqlContext> scs1 = top.generateSQLFrom(new SqlContext(), dbRes1);
		Assert.assertFalse(scs1.isEmpty());
		Set<SqlContext> scs2 = top.generateSQLFrom(new SqlContext(), dbRes2);
		Assert.assertFalse(scs2.isEmpty());

		List<Set<SqlContext>> scses = new ArrayList<Set<SqlContext>>();
		scses.add(scs1);
		scses.add(scs2);
		// scs1 comes first in the list, so contexts produced for dbRes1 get the lower temp table
		// numbers.
		doJoin(top, scses);
		log.info("----- twoDbResTest end -----");
	}

	@Test(groups = { "JoinInfoTest" }, enabled = true)
	public void multiTableTest1() {
		log.info("----- multiTableTest1 -----");
		QName dbResQName1 = new QName("http://dart.pelderex.edu.cn/core/test/",
				"dbres1");
		IDbRes dbRes1 = new MockJdbcDbRes(dbResQName1);
		IRelationSpace rs1 = new RelationSpace(dbRes1,
				"NULL_RELATION_SPACE");

		IRelation r1 = new Relation(rs1, "relation1");
		IRelation r12 = new Relation(rs1, "relation12");

		IRelationColumn rc1 = new RelationColumn(r1, "name");
		IRelationColumn rc12_name = new RelationColumn(r12, "name");
		IRelationColumn rc12_id = new RelationColumn(r12, "id");

		QName dbResQName2 = new QName("http://dart.pelderex.edu.cn/core/test/",
				"dbres2");
		IDbRes dbRes2 = new MockJdbcDbRes(dbResQName2);
		IRelationSpace rs2 = new RelationSpace(dbRes2,
				"NULL_RELATION_SPACE");
		IRelation r2 = new Relation(rs2, "relation2");
		IRelationColumn rc2 = new RelationColumn(r2, "id");

		AliasKey ak_rc1 = new AliasKey(rc1, "v_rc1", "v_rc1");
		AliasKey ak_rc2 = new AliasKey(rc2, "v_rc2", "v_rc2");
		AliasKey ak_rc12_name = new AliasKey(rc12_name, "v_rc12_name",
				"v_rc12_name");
		AliasKey ak_rc12_id = new AliasKey(rc12_id, "v_rc12_id", "v_rc12_id");

		// One placeholder map per join; each holds just the two names used in that join's
		// condition.
		Map<String, AliasKey> ref2Rel1 = new HashMap<String, AliasKey>();
		ref2Rel1.put("rc1", ak_rc1);
		ref2Rel1.put("rc12_name", ak_rc12_name);

		Map<String, AliasKey> ref2Rel2 = new HashMap<String, AliasKey>();
		ref2Rel2.put("rc12_id", ak_rc12_id);
		ref2Rel2.put("rc2", ak_rc2);

		AliasKey ak_r1 = new AliasKey(r1, "v_r1", "v_r1");
		AliasKey ak_r2 = new AliasKey(r2, "v_r2", "v_r2");
		AliasKey ak_r12 = new AliasKey(r12, "v_r12", "v_r12");

		ak_r1.addChild(ak_rc1);
		ak_rc1.setFather(ak_r1);
		ak_r2.addChild(ak_rc2);
		ak_rc2.setFather(ak_r2);
		ak_rc12_id.setFather(ak_r12);
		ak_rc12_name.setFather(ak_r12);
		ak_r12.addChild(ak_rc12_id);
		ak_r12.addChild(ak_rc12_name);

		// Brother links are set only between relations that share a join condition, r1 with r12
		// and r2 with r12; r1 and r2 are not brothers.
		ak_r1.addBrother(ak_r12);
		ak_r2.addBrother(ak_r12);

		ak_r12.addBrother(ak_r1);
		ak_r12.addBrother(ak_r2);

		IJoinInfo left = RelationJoinInfoAdapter.adapt(ak_r1);
		IJoinInfo right = RelationJoinInfoAdapter.adapt(ak_r2);
		IJoinInfo middle = RelationJoinInfoAdapter.adapt(ak_r12);
		IJoinInfo ji1 = new JoinInfo(JoinType.INNER, left, middle,
				" ###rc1### = ###rc12_name###", ref2Rel1);
		// ji1 is the left input here, so the first join is nested inside the second.
		IJoinInfo ji2 = new JoinInfo(JoinType.INNER, ji1, right,
				" ###rc12_id### = ###rc2###", ref2Rel2);

		IJoinInfo top = ji2;
		Set<SqlContext> scs1 = top.generateSQLFrom(new SqlContext(), dbRes1);
		Assert.assertFalse(scs1.isEmpty());
		Set<SqlContext> scs2 = top.generateSQLFrom(new SqlContext(), dbRes2);
		Assert.assertFalse(scs2.isEmpty());

		List<Set<SqlContext>> scses = new ArrayList<Set<SqlContext>>();
		scses.add(scs1);
		scses.add(scs2);
		doJoin(top, scses);
		log.info("----- multiTableTest1 end -----");
	}

	@Test(groups = { "JoinInfoTest" }, enabled = true)
	public void multiTableTest2() {
		log.info("----- multiTableTest2 -----");
		QName dbResQName1 = new QName("http://dart.pelderex.edu.cn/core/test/",
				"dbres1");
		IDbRes dbRes1 = new MockJdbcDbRes(dbResQName1);
		IRelationSpace rs1 = new RelationSpace(dbRes1,
				"NULL_RELATION_SPACE");

		IRelation r1 = new Relation(rs1, "relation1");
		IRelation r2 = new Relation(rs1, "relation2");
		IRelationColumn rc1 = new RelationColumn(r1, "name");
		IRelationColumn rc2 = new RelationColumn(r2, "id");

		QName dbResQName2 = new QName("http://dart.pelderex.edu.cn/core/test/",
				"dbres2");
		IDbRes dbRes2 = new MockJdbcDbRes(dbResQName2);
		IRelationSpace rs2 = new RelationSpace(dbRes2,
				"NULL_RELATION_SPACE");
		IRelation r12 = new Relation(rs2, "relation12");
		IRelationColumn rc12_name = new RelationColumn(r12, "name");
		IRelationColumn rc12_id = new RelationColumn(r12, "id");

		AliasKey ak_rc1 = new AliasKey(rc1, "v_rc1", "v_rc1");
		AliasKey ak_rc2 = new AliasKey(rc2, "v_rc2", "v_rc2");
		AliasKey ak_rc12_name = new AliasKey(rc12_name, "v_rc12_name",
				"v_rc12_name");
		AliasKey ak_rc12_id = new AliasKey(rc12_id, "v_rc12_id", "v_rc12_id");

		Map<String, AliasKey> ref2Rel1 = new HashMap<String, AliasKey>();
		ref2Rel1.put("rc1", ak_rc1);
		ref2Rel1.put("rc12_name", ak_rc12_name);

		Map<String, AliasKey> ref2Rel2 = new HashMap<String, AliasKey>();
		ref2Rel2.put("rc12_id", ak_rc12_id);
		ref2Rel2.put("rc2", ak_rc2);

		AliasKey ak_r1 = new AliasKey(r1, "v_r1", "v_r1");
		AliasKey ak_r2 = new AliasKey(r2, "v_r2", "v_r2");
		AliasKey ak_r12 = new AliasKey(r12, "v_r12", "v_r12");

		ak_r1.addChild(ak_rc1);
		ak_rc1.setFather(ak_r1);
		ak_r2.addChild(ak_rc2);
		ak_rc2.setFather(ak_r2);
		ak_rc12_id.setFather(ak_r12);
		ak_rc12_name.setFather(ak_r12);
		ak_r12.addChild(ak_rc12_id);
		ak_r12.addChild(ak_rc12_name);

		ak_r1.addBrother(ak_r12);
		ak_r2.addBrother(ak_r12);

		ak_r12.addBrother(ak_r1);
		ak_r12.addBrother(ak_r2);

		IJoinInfo left = RelationJoinInfoAdapter.adapt(ak_r1);
		IJoinInfo right = RelationJoinInfoAdapter.adapt(ak_r2);
		IJoinInfo middle = RelationJoinInfoAdapter.adapt(ak_r12);
		IJoinInfo ji1 = new JoinInfo(JoinType.INNER, left, middle,
				" ###rc1### = ###rc12_name### ", ref2Rel1);
		IJoinInfo ji2 = new JoinInfo(JoinType.INNER, ji1, right,
				" ###rc12_id### = ###rc2###", ref2Rel2);

		IJoinInfo top = ji2;
		Set<SqlContext> scs1 = top.generateSQLFrom(new SqlContext(), dbRes1);
		Assert.assertFalse(scs1.isEmpty());
		Set<SqlContext> scs2 = top.generateSQLFrom(new SqlContext(), dbRes2);
		Assert.assertFalse(scs2.isEmpty());

		List<Set<SqlContext>> scses = new ArrayList<Set<SqlContext>>();
		scses.add(scs1);
		scses.add(scs2);
		doJoin(top, scses);
		log.info("----- multiTableTest2 end -----");
	}

	@Test(groups = { "JoinInfoTest" }, enabled = true)
	public void multiTableTest3() {
		log.info("----- multiTableTest3 -----");
		QName dbResQName1 = new QName("http://dart.pelderex.edu.cn/core/test/",
				"dbres1");
		IDbRes dbRes1 = new MockJdbcDbRes(dbResQName1);
		IRelationSpace rs1 = new RelationSpace(dbRes1,
				"NULL_RELATION_SPACE");

		IRelation r1 = new Relation(rs1, "relation1");
		IRelationColumn rc1_name = new RelationColumn(r1, "name");
		IRelationColumn rc1_id = new RelationColumn(r1, "id");

		QName dbResQName2 = new QName("http://dart.pelderex.edu.cn/core/test/",
				"dbres2");
		IDbRes dbRes2 = new MockJdbcDbRes(dbResQName2);
		IRelationSpace rs2 = new RelationSpace(dbRes2,
				"NULL_RELATION_SPACE");
		IRelation r12 = new Relation(rs2, "relation12");
		IRelationColumn rc12_name = new RelationColumn(r12, "name");
		IRelationColumn rc12_id = new RelationColumn(r12, "id");

		AliasKey ak_rc1_name = new AliasKey(rc1_name, "v_rc1_name",
				"v_rc1_name");
		AliasKey ak_rc1_id = new AliasKey(rc1_id, "v_rc1_id", "v_rc1_id");
		AliasKey ak_rc12_name = new AliasKey(rc12_name, "v_rc12_name",
				"v_rc12_name");
		AliasKey ak_rc12_id = new AliasKey(rc12_id, "v_rc12_id", "v_rc12_id");

		AliasKey ak_r1 = new AliasKey(r1, "v_r1", "v_r1");
		// Same IRelation object as ak_r1 but a different alias name, giving the tree two distinct
		// references to one table.
		AliasKey ak_r1_d = new AliasKey(r1, "v_r1_d", "v_r1_d");
		AliasKey ak_r12 = new AliasKey(r12, "v_r12", "v_r12");

		ak_r1.addChild(ak_rc1_name);
		ak_rc1_name.setFather(ak_r1);
		ak_r1_d.addChild(ak_rc1_id);
		ak_rc1_id.setFather(ak_r1_d);
		ak_r12.addChild(ak_rc12_id);
		ak_rc12_id.setFather(ak_r12);
		ak_r12.addChild(ak_rc12_name);
		ak_rc12_name.setFather(ak_r12);

		ak_r1.addBrother(ak_r12);
		ak_r12.addBrother(ak_r1);

		// The second alias is a brother only of ak_r12, matching the one join it takes part in.
		ak_r1_d.addBrother(ak_r12);
		ak_r12.addBrother(ak_r1_d);

		IJoinInfo left = RelationJoinInfoAdapter.adapt(ak_r1);
		IJoinInfo middle = RelationJoinInfoAdapter.adapt(ak_r12);
		IJoinInfo right = RelationJoinInfoAdapter.adapt(ak_r1_d);

		Map<String, AliasKey> ref2Rel1 = new HashMap<String, AliasKey>();
		ref2Rel1.put("rc1_name", ak_rc1_name);
		ref2Rel1.put("rc12_name", ak_rc12_name);
		Map<String, AliasKey> ref2Rel2 = new HashMap<String, AliasKey>();
		ref2Rel2.put("rc12_id", ak_rc12_id);
		ref2Rel2.put("rc1_id", ak_rc1_id);

		IJoinInfo ji1 = new JoinInfo(JoinType.INNER, left, middle,
				" ###rc1_name### = ###rc12_name### ", ref2Rel1);
		IJoinInfo ji2 = new JoinInfo(JoinType.INNER, ji1, right,
				" ###rc12_id### = ###rc1_id###", ref2Rel2);

		IJoinInfo top = ji2;
		Set<SqlContext> scs1 = top.generateSQLFrom(new SqlContext(), dbRes1);
		Assert.assertFalse(scs1.isEmpty());
		Set<SqlContext> scs2 = top.generateSQLFrom(new SqlContext(), dbRes2);
		Assert.assertFalse(scs2.isEmpty());

		List<Set<SqlContext>> scses = new ArrayList<Set<SqlContext>>();
		scses.add(scs1);
		scses.add(scs2);
		doJoin(top, scses);

		log.info("----- multiTableTest3 end -----");
	}

	@Test(groups = { "JoinInfoTest" }, enabled = true)
	public void multiTableTest4() {
		log.info("multiTableTest4");
		QName dbResQName1 = new QName("http://dart.pelderex.edu.cn/core/test/",
				"dbres1");
		IDbRes dbRes1 = new MockJdbcDbRes(dbResQName1);
		IRelationSpace rs1 = new RelationSpace(dbRes1,
				"NULL_RELATION_SPACE");

		IRelation r1 = new Relation(rs1, "relation1");
		IRelationColumn rc1_name = new RelationColumn(r1, "name");
		IRelationColumn rc1_id = new RelationColumn(r1, "id");

		QName dbResQName2 = new QName("http://dart.pelderex.edu.cn/core/test/",
				"dbres2");
		IDbRes dbRes2 = new MockJdbcDbRes(dbResQName2);
		IRelationSpace rs2 = new RelationSpace(dbRes2,
				"NULL_RELATION_SPACE");
		IRelation r12 = new Relation(rs2, "relation12");
		IRelationColumn rc12_name = new RelationColumn(r12, "name");
		IRelationColumn rc12_id = new RelationColumn(r12, "id");

		AliasKey ak_rc1_name = new AliasKey(rc1_name, "v_rc1_name",
				"v_rc1_name");
		AliasKey ak_rc1_id = new AliasKey(rc1_id, "v_rc1_id", "v_rc1_id");
		AliasKey ak_rc1_id_d = new AliasKey(rc1_id, "v_rc1_id", "v_rc1_id");
		AliasKey ak_rc12_name = new AliasKey(rc12_name, "v_rc12_name",
				"v_rc12_name");
		AliasKey ak_rc12_id = new AliasKey(rc12_id, "v_rc12_id", "v_rc12_id");

		AliasKey ak_r1 = new AliasKey(r1, "v_r1", "v_r1");
		// A second alias of the same relation needs its own var name, as in multiTableTest3.
		AliasKey ak_r1_d = new AliasKey(r1, "v_r1_d", "v_r1_d");
		AliasKey ak_r12 = new AliasKey(r12, "v_r12", "v_r12");

		ak_r1.addChild(ak_rc1_name);
		ak_rc1_name.setFather(ak_r1);
		ak_rc1_id.setFather(ak_r1);
		ak_r1_d.addChild(ak_rc1_id_d);
		ak_rc1_id_d.setFather(ak_rc1_id_d);
		ak_r12.addChild(ak_rc12_id);
		ak_rc12_id.setFather(ak_r12);
		ak_r12.addChild(ak_rc12_name);
		ak_rc12_name.setFather(ak_r12);

		ak_r1.addBrother(ak_r12);
		ak_r12.addBrother(ak_r1);

		ak_r1_d.addBrother(ak_r12);
		ak_r12.addBrother(ak_r1_d);

		IJoinInfo left = RelationJoinInfoAdapter.adapt(ak_r1);
		IJoinInfo middle = RelationJoinInfoAdapter.adapt(ak_r12);
		IJoinInfo right = RelationJoinInfoAdapter.adapt(ak_r1_d);

		Map<String, AliasKey> ref2Rel1 = new HashMap<String, AliasKey>();
		ref2Rel1.put("rc1_name", ak_rc1_name);
		ref2Rel1.put("rc12_name", ak_rc12_name);
		Map<String, AliasKey> ref2Rel2 = new HashMap<String, AliasKey>();
		ref2Rel2.put("rc12_id", ak_rc12_id);
		ref2Rel2.put("rc1_id", ak_rc1_id);

		IJoinInfo ji1 = new JoinInfo(JoinType.INNER, left, middle,
				" ###rc1_name### = ###rc12_name### ", ref2Rel1);
		IJoinInfo ji2 = new JoinInfo(JoinType.INNER, ji1, right,
				" ###rc12_id### = ###rc1_id###", ref2Rel2);

		IJoinInfo top = ji2;
		Set<SqlContext> scs1 = top.generateSQLFrom(new SqlContext(), dbRes1);
		Assert.assertFalse(scs1.isEmpty());
		Set<SqlContext> scs2 = top.generateSQLFrom(new SqlContext(), dbRes2);
		Assert.assertFalse(scs2.isEmpty());

		List<Set<SqlContext>> scses = new ArrayList<Set<SqlContext>>();
		scses.add(scs1);
		scses.add(scs2);
		doJoin(top, scses);

		log.info("----- multiTableTest4 end -----");
	}

	@Test(groups = { "JoinInfoTest" }, enabled = true)
	public void multiTableTest5() {
		log.info("----- multiTableTest5 -----");
		QName dbResQName1 = new QName("http://dart.pelderex.edu.cn/core/test/",
				"dbres1");
		IDbRes dbRes1 = new MockJdbcDbRes(dbResQName1);
		IRelationSpace rs1 = new RelationSpace(dbRes1,
				"NULL_RELATION_SPACE");

		IRelation r1 = new Relation(rs1, "relation1");
		IRelationColumn rc1_name = new RelationColumn(r1, "name");
		IRelationColumn rc1_id = new RelationColumn(r1, "id");

		IRelation r3 = new Relation(rs1, "relation3");
		IRelationColumn rc3_name = new RelationColumn(r3, "name");
		IRelationColumn rc3_id = new RelationColumn(r3, "id");

		QName dbResQName2 = new QName("http://dart.pelderex.edu.cn/core/test/",
				"dbres2");
		IDbRes dbRes2 = new MockJdbcDbRes(dbResQName2);
		IRelationSpace rs2 = new RelationSpace(dbRes2,
				"NULL_RELATION_SPACE");
		IRelation r2 = new Relation(rs2, "relation2");
		IRelationColumn rc2_name = new RelationColumn(r2, "name");
		IRelationColumn rc2_id = new RelationColumn(r2, "id");

		AliasKey ak_rc1_name = new AliasKey(rc1_name, "v_rc1_name",
				"v_rc1_name");
		AliasKey ak_rc1_id = new AliasKey(rc1_id, "v_rc1_id", "v_rc1_id");
		AliasKey ak_rc2_name = new AliasKey(rc2_name, "v_rc2_name",
				"v_rc2_name");
		AliasKey ak_rc2_id = new AliasKey(rc2_id, "v_rc2_id", "v_rc2_id");
		AliasKey ak_rc3_name = new AliasKey(rc3_name, "v_rc3_name",
				"v_rc3_name");
		AliasKey ak_rc3_id = new AliasKey(rc3_id, "v_rc3_id", "v_rc3_id");

		AliasKey ak_r1 = new AliasKey(r1, "v_r1", "v_r1");
		AliasKey ak_r2 = new AliasKey(r2, "v_r2", "v_r2");
		AliasKey ak_r3 = new AliasKey(r3, "v_r3", "v_r3");

		ak_r1.addChild(ak_rc1_name);
		ak_r1.addChild(ak_rc1_id);
		ak_rc1_name.setFather(ak_r1);
		ak_rc1_id.setFather(ak_r1);

		ak_r2.addChild(ak_rc2_name);
		ak_r2.addChild(ak_rc2_id);
		ak_rc2_name.setFather(ak_r2);
		ak_rc2_id.setFather(ak_r2);

		ak_r3.addChild(ak_rc3_name);
		ak_r3.addChild(ak_rc3_id);
		ak_rc3_name.setFather(ak_r3);
		ak_rc3_id.setFather(ak_r3);

		IJoinInfo jr1 = RelationJoinInfoAdapter.adapt(ak_r1);
		IJoinInfo jr2 = RelationJoinInfoAdapter.adapt(ak_r2);
		IJoinInfo jr3 = RelationJoinInfoAdapter.adapt(ak_r3);
		// Second adapter over ak_r1; jr1 and jr4 stand for the same alias in different subtrees.
		IJoinInfo jr4 = RelationJoinInfoAdapter.adapt(ak_r1);

		Map<String, AliasKey> ref2Rel1 = new HashMap<String, AliasKey>();
		ref2Rel1.put("rc1_name", ak_rc1_name);
		ref2Rel1.put("rc3_name", ak_rc3_name);
		Map<String, AliasKey> ref2Rel2 = new HashMap<String, AliasKey>();
		ref2Rel2.put("rc2_id", ak_rc2_id);
		ref2Rel2.put("rc1_id", ak_rc1_id);
		// ak_rc1_id appears in both ref2Rel2 and ref2Rel3, so the top condition and the lower join
		// ji2 refer to the same column alias.
		Map<String, AliasKey> ref2Rel3 = new HashMap<String, AliasKey>();
		ref2Rel3.put("rc3_id", ak_rc3_id);
		ref2Rel3.put("rc1_id", ak_rc1_id);

		IJoinInfo ji1 = new JoinInfo(JoinType.INNER, jr1, jr3,
				" ###rc1_name### = ###rc3_name### ", ref2Rel1);
		IJoinInfo ji2 = new JoinInfo(JoinType.INNER, jr2, jr4,
				" ###rc2_id### = ###rc1_id###", ref2Rel2);
		// Both inputs of ji3 are joins, not relation leaves.
		IJoinInfo ji3 = new JoinInfo(JoinType.INNER, ji1, ji2,
				" ###rc3_id### = ###rc1_id###", ref2Rel3);

		IJoinInfo top = ji3;
		Set<SqlContext> scs1 = top.generateSQLFrom(new SqlContext(), dbRes1);
		Assert.assertFalse(scs1.isEmpty());
		Set<SqlContext> scs2 = top.generateSQLFrom(new SqlContext(), dbRes2);
		Assert.assertFalse(scs2.isEmpty());

		List<Set<SqlContext>> scses = new ArrayList<Set<SqlContext>>();
		scses.add(scs1);
		scses.add(scs2);
		doJoin(top, scses);
		log.info("----- multiTableTest5 end -----");
	}

	@Test(groups = { "JoinInfoTest" }, enabled = true)
	public void dupTableTest() {
		log.info("----- dupTableTest -----");
		QName dbResQName1 = new QName("http://dart.pelderex.edu.cn/core/test/",
				"dbres1");
		IDbRes dbRes1 = new MockJdbcDbRes(dbResQName1);
		IRelationSpace rs1 = new RelationSpace(dbRes1,
				"NULL_RELATION_SPACE");

		IRelation r1 = new Relation(rs1, "relation1");
		IRelationColumn rc1_name = new RelationColumn(r1, "name");
		IRelationColumn rc1_id = new RelationColumn(r1, "id");

		IRelation r3 = new Relation(rs1, "relation3");
		IRelationColumn rc3_name = new RelationColumn(r3, "name");
		IRelationColumn rc3_id = new RelationColumn(r3, "id");

		IRelation r2 = new Relation(rs1, "relation2");
		IRelationColumn rc2_name = new RelationColumn(r2, "name");
		IRelationColumn rc2_id = new RelationColumn(r2, "id");

		AliasKey ak_rc1_name = new AliasKey(rc1_name, "v_rc1_name",
				"v_rc1_name");
		AliasKey ak_rc1_id = new AliasKey(rc1_id, "v_rc1_id", "v_rc1_id");
		AliasKey ak_rc2_name = new AliasKey(rc2_name, "v_rc2_name",
				"v_rc2_name");
		AliasKey ak_rc2_id = new AliasKey(rc2_id, "v_rc2_id", "v_rc2_id");
		AliasKey ak_rc3_name = new AliasKey(rc3_name, "v_rc3_name",
				"v_rc3_name");
		AliasKey ak_rc3_id = new AliasKey(rc3_id, "v_rc3_id", "v_rc3_id");

		AliasKey ak_r1 = new AliasKey(r1, "v_r1", "v_r1");
		AliasKey ak_r2 = new AliasKey(r2, "v_r2", "v_r2");
		AliasKey ak_r3 = new AliasKey(r3, "v_r3", "v_r3");

		ak_r1.addChild(ak_rc1_name);
		ak_r1.addChild(ak_rc1_id);
		ak_rc1_name.setFather(ak_r1);
		ak_rc1_id.setFather(ak_r1);

		ak_r2.addChild(ak_rc2_name);
		ak_r2.addChild(ak_rc2_id);
		ak_rc2_name.setFather(ak_r2);
		ak_rc2_id.setFather(ak_r2);

		ak_r3.addChild(ak_rc3_name);
		ak_r3.addChild(ak_rc3_id);
		ak_rc3_name.setFather(ak_r3);
		ak_rc3_id.setFather(ak_r3);

		IJoinInfo jr1 = RelationJoinInfoAdapter.adapt(ak_r1);
		IJoinInfo jr2 = RelationJoinInfoAdapter.adapt(ak_r2);
		IJoinInfo jr3 = RelationJoinInfoAdapter.adapt(ak_r3);
		IJoinInfo jr4 = RelationJoinInfoAdapter.adapt(ak_r1);

		Map<String, AliasKey> ref2Rel1 = new HashMap<String, AliasKey>();
		ref2Rel1.put("rc1_name", ak_rc1_name);
		ref2Rel1.put("rc3_name", ak_rc3_name);
		Map<String, AliasKey> ref2Rel2 = new HashMap<String, AliasKey>();
		ref2Rel2.put("rc2_id", ak_rc2_id);
		ref2Rel2.put("rc1_id", ak_rc1_id);
		Map<String, AliasKey> ref2Rel3 = new HashMap<String, AliasKey>();
		ref2Rel3.put("rc3_id", ak_rc3_id);
		ref2Rel3.put("rc2_id", ak_rc2_id);

		IJoinInfo ji1 = new JoinInfo(JoinType.INNER, jr1, jr3,
				" ###rc1_name### = ###rc3_name### ", ref2Rel1);
		IJoinInfo ji2 = new JoinInfo(JoinType.INNER, jr2, jr4,
				" ###rc2_id### = ###rc1_id###", ref2Rel2);
		IJoinInfo ji3 = new JoinInfo(JoinType.INNER, ji1, ji2,
				" ###rc3_id### = ###rc2_id###", ref2Rel3);

		IJoinInfo merged = ji3;
		// All three relations share dbRes1, so this single call covers the whole tree.
		Set<SqlContext> scs1 = merged.generateSQLFrom(new SqlContext(), dbRes1);
		Assert.assertFalse(scs1.isEmpty());
		for (SqlContext sc : scs1) {
			log.info(sc.getStringBuilder());
		}

		// mock temp tables
		IDbRes tempDbRes = new MockJdbcDbRes(new QName(
				"http://dart.pelderex.edu.cn/core/test/", "tempdbres"));
		IRelationSpace tempRs = new RelationSpace(tempDbRes,
				"NULL_RELATION_SPACE");
		// Keys are the relation aliases themselves: ak_r1 and ak_r3 both map to the tempTable1
		// alias, and ak_r2 maps to tempTable2.
		Map<AliasKey, AliasKey> tempTables = new HashMap<AliasKey, AliasKey>();
		AliasKey ak_tr1 = new AliasKey(new Relation(tempRs, "tempTable1"),
				"v_tr1", "v_tr1");
		AliasKey ak_tr2 = new AliasKey(new Relation(tempRs, "tempTable2"),
				"v_tr2", "v_tr2");
		tempTables.put(ak_r1, ak_tr1);
		tempTables.put(ak_r2, ak_tr2);
		tempTables.put(ak_r3, ak_tr1);

		log.info("----- dupTableTest end -----");
	}

}
