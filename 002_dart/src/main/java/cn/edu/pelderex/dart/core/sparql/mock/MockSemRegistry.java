/*
 * Answers join lookups from a fixed set of test predicates and table models instead of stored
 * registrations. getJoinInfo asks create for a new join tree whose end leaves are SubjectJoinInfo
 * and ObjectJoinInfo placeholders around test table models. Then replace walks that tree and swaps
 * each placeholder for an adapter around the caller's subject or object AliasKey. During each
 * swap, replaceChild re-points the column references in the join conditions of every ancestor to
 * keys under the caller's table key, renaming any key it moves. addJoin, init and clear keep no
 * state, so each call builds its tree from scratch.
 */
package cn.edu.pelderex.dart.core.sparql.mock;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.resregistry.ISparqlResRegistry;
import cn.edu.pelderex.dart.core.resregistry.model.IDbModel;
import cn.edu.pelderex.dart.core.semregistry.ISparqlSemRegistry;
import cn.edu.pelderex.dart.core.semregistry.impl.Join;
import cn.edu.pelderex.dart.core.sparql.AliasKey;
import cn.edu.pelderex.dart.core.sparql.IJoinCondition;
import cn.edu.pelderex.dart.core.sparql.IJoinInfo;
import cn.edu.pelderex.dart.core.sparql.JoinType;
import cn.edu.pelderex.dart.core.sparql.impl.JoinInfo;
import cn.edu.pelderex.dart.core.sparql.impl.RelationJoinInfoAdapter;
import cn.edu.pelderex.dart.core.utils.SparqlCoreSettings;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.DataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MockSemRegistry implements ISparqlSemRegistry {

	/**
	 * Does nothing: the only joins served are the ones written into create, so anything passed
	 * here is dropped.
	 */
	@Override
	public void addJoin(String subjectID, String predicate, String objectID,
			Join obj) {
	}

	@Override
	public void init() {

	}

	@Override
	public void clear() {
	}

	/**
	 * No data source backs this registry, so callers get null.
	 */
	@Override
	public DataSource getDataSource() {
		return null;
	}

	/**
	 * Returns a join tree for the subject, predicate and object, with aliases built from
	 * varPrefix, or throws when create has no entry for that combination. Only the predicate's URI
	 * is matched, so the predicate must be a URI node.
	 */
	@Override
	public IJoinInfo getJoinInfo(AliasKey subject, Node joinPred,
			AliasKey object, String varPrefix) {
		IJoinInfo ji = create(subject, joinPred.getURI(), object, varPrefix);
		// A null here means no branch in create matched the predicate URI, or, for friend and
		// have, the pair of table models.
		if (ji == null)
			throw new DartCoreRuntimeException(
					"JoinInfo not registered:\nSubject: "
							+ subject.getDbModel().getUnifiedID()
							+ "\nPredicate: " + joinPred + "\nObject: "
							+ object.getDbModel().getUnifiedID());
		else
			replace(ji, subject, object, varPrefix, 0);
		// The counter that replace returns is dropped. Both create and replace restart alias
		// numbering at 0 on every call.
		return ji;
	}

	/**
	 * Builds a new join tree for a known predicate URI from test table and column models fetched
	 * by fixed URIs, and returns null when nothing matches. Each column key is linked to its table
	 * key in both directions (setFather and addChild), because replaceChild later finds columns
	 * through getFather. Join conditions name columns with ###ref### markers, and each marker is a
	 * key in the ref map passed to JoinInfo.
	 */
	private IJoinInfo create(AliasKey subject, String uri, AliasKey object, String varPrefix) {
		// resource fake
		ISparqlResRegistry resreg = SparqlCoreSettings.getInstance()
				.getSparqlResReg();
		// This is only checked when assertions are enabled. Otherwise a missing registry fails
		// with a NullPointerException on the first lookup.
		assert resreg != null : "Init MockResRegistry first!!";
		// Aliases made in this method use the double-underscore form: with prefix v, the first
		// four are v__0, v__1, v__2 and v__3.
		int m_varIndex = 0;
		// a2b ignores the caller's models and builds a chain of three tables. Table a joins link
		// table ab on a.id = ab.aid, and that result joins b on b.id = ab.bid.
		if ("http://dart.pelderex.edu.cn/test#a2b".equals(uri)) {
			IDbModel dm = resreg
					.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres1.a@v1");
			AliasKey ak1 = new AliasKey(dm);
			IJoinInfo left = SubjectJoinInfo.adapt(ak1);

			dm = resreg
					.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres1.ab");
			AliasKey ak2 = new AliasKey(dm);
			// The link table is a plain RelationJoinInfoAdapter, not a placeholder, so replace
			// only renames its alias and never swaps it out.
			IJoinInfo middle = RelationJoinInfoAdapter.adapt(ak2);

			dm = resreg
					.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres2.b");
			AliasKey ak3 = new AliasKey(dm);
			IJoinInfo right = ObjectJoinInfo.adapt(ak3);

			Map<String, AliasKey> ref2Relation = new HashMap<String, AliasKey>();

			String alias = generateCreateAlias(varPrefix, m_varIndex++);
			AliasKey aid = new AliasKey(
					resreg.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres1.a@v1.id"),
					alias, alias);
			aid.setFather(ak1);
			ak1.addChild(aid);
			
			alias = generateCreateAlias(varPrefix, m_varIndex++);
			AliasKey aid2 = new AliasKey(
					resreg.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres1.ab.aid"),
					alias, alias);
			aid2.setFather(ak2);
			ak2.addChild(aid2);
			
			ref2Relation.put("aID", aid);
			ref2Relation.put("aID2", aid2);
			IJoinInfo ji1 = new JoinInfo(JoinType.INNER, left, middle,
					" ###aID### = ###aID2### ", ref2Relation);

			// A new map is used here so that later puts cannot reach the map already given to ji1.
			ref2Relation = new HashMap<String, AliasKey>();
			
			alias = generateCreateAlias(varPrefix, m_varIndex++);
			AliasKey bid = new AliasKey(
					resreg.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres2.b.id"),
					alias, alias);
			bid.setFather(ak3);
			ak3.addChild(bid);
			
			alias = generateCreateAlias(varPrefix, m_varIndex++);
			AliasKey bid2 = new AliasKey(
					resreg.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres1.ab.bid"),
					alias, alias);
			bid2.setFather(ak2);
			ak2.addChild(bid2);
			
			ref2Relation.put("bID", bid);
			ref2Relation.put("bID2", bid2);
			// ji1 becomes the left child of the outer join, which makes the tree two levels deep.
			// This branch uses alias indices 0 to 3.
			return new JoinInfo(JoinType.INNER, ji1, right,
					" ###bID### = ###bID2### ", ref2Relation);
		} else if ("http://dart.pelderex.edu.cn/test#b2c".equals(uri)) {
			// b2c also ignores the caller's models. It joins b to c directly on b.cid = c.id and
			// uses two aliases, __0 and __1.
			IDbModel dm = resreg
					.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres2.b");
			AliasKey ak1 = new AliasKey(dm);
			IJoinInfo left = SubjectJoinInfo.adapt(ak1);

			dm = resreg
					.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres1.c");
			AliasKey ak2 = new AliasKey(dm);
			IJoinInfo right = ObjectJoinInfo.adapt(ak2);

			Map<String, AliasKey> ref2Relation = new HashMap<String, AliasKey>();
			
			String alias = generateCreateAlias(varPrefix, m_varIndex++);
			AliasKey cid = new AliasKey(
					resreg.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres2.b.cid"),
					alias, alias);
			cid.setFather(ak1);
			ak1.addChild(cid);
			
			alias = generateCreateAlias(varPrefix, m_varIndex++);
			AliasKey cid2 = new AliasKey(
					resreg.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres1.c.id"),
					alias, alias);
			cid2.setFather(ak2);
			ak2.addChild(cid2);
			
			ref2Relation.put("cID", cid);
			ref2Relation.put("cID2", cid2);

			return new JoinInfo(JoinType.INNER, left, right,
					" ###cID### = ###cID2### ", ref2Relation);
		} else if ("http://dart.pelderex.edu.cn/test#friend".equals(uri)
				&& subject.getDbModel() == resreg
						.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres1.peopleTable1")
				&& object.getDbModel() == resreg
						.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres1.peopleTable1")) {
			// friend on peopleTable1 is a self-join with two separate table keys for the same
			// model, so friendID and ID hang off different parents. Branches are chosen by
			// comparing models with ==, so this relies on the registry returning the same instance
			// for a given URI. Column keys here get no alias when created; replace sets one only
			// if it moves them.
			IDbModel dm = resreg
					.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres1.peopleTable1");
			AliasKey ak1 = new AliasKey(dm);
			IJoinInfo left = SubjectJoinInfo.adapt(ak1);

			AliasKey ak2 = new AliasKey(dm);
			IJoinInfo right = ObjectJoinInfo.adapt(ak2);

			Map<String, AliasKey> ref2Relation = new HashMap<String, AliasKey>();
			AliasKey friendID = new AliasKey(
					resreg.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres1.peopleTable1.friendID"));
			friendID.setFather(ak1);
			ak1.addChild(friendID);
			
			AliasKey id = new AliasKey(
					resreg.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres1.peopleTable1.ID"));
			id.setFather(ak2);
			ak2.addChild(id);
			
			ref2Relation.put("friendID", friendID);
			ref2Relation.put("ID", id);

			return new JoinInfo(JoinType.INNER, left, right, " ###friendID### = ###ID### ",
					ref2Relation);
		} else if ("http://dart.pelderex.edu.cn/test#friend".equals(uri)
				&& subject.getDbModel() == resreg
						.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres2.peopleTable2")
				&& object.getDbModel() == resreg
						.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres2.peopleTable2")) {
			// This is the same self-join for the peopleTable2 model.
			IDbModel dm = resreg
					.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres2.peopleTable2");
			AliasKey ak1 = new AliasKey(dm);
			IJoinInfo left = SubjectJoinInfo.adapt(ak1);

			AliasKey ak2 = new AliasKey(dm);
			IJoinInfo right = ObjectJoinInfo.adapt(ak2);

			Map<String, AliasKey> ref2Relation = new HashMap<String, AliasKey>();
			AliasKey friendID = new AliasKey(
					resreg.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres2.peopleTable2.friendID"));
			friendID.setFather(ak1);
			ak1.addChild(friendID);
			
			AliasKey id = new AliasKey(
					resreg.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres2.peopleTable2.ID"));
			id.setFather(ak2);
			ak2.addChild(id);
			
			ref2Relation.put("friendID", friendID);
			ref2Relation.put("ID", id);

			return new JoinInfo(JoinType.INNER, left, right, " ###friendID### = ###ID### ",
					ref2Relation);
		} else if ("http://dart.pelderex.edu.cn/test#have".equals(uri)
				&& subject.getDbModel() == resreg
						.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres1.peopleTable1")
				&& object.getDbModel() == resreg
						.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres1.penTable1")) {
			// have links people to pens on peopleTable1.penID = penTable1.ID. The object's model
			// decides which pen table is used.
			IDbModel dm = resreg
					.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres1.peopleTable1");
			AliasKey ak1 = new AliasKey(dm);
			IJoinInfo left = SubjectJoinInfo.adapt(ak1);
			
			dm = resreg.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres1.penTable1");
			AliasKey ak2 = new AliasKey(dm);
			IJoinInfo right = ObjectJoinInfo.adapt(ak2);

			Map<String, AliasKey> ref2Relation = new HashMap<String, AliasKey>();
			AliasKey penID = new AliasKey(
					resreg.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres1.peopleTable1.penID"));
			penID.setFather(ak1);
			ak1.addChild(penID);
			
			AliasKey id = new AliasKey(resreg.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres1.penTable1.ID"));
			id.setFather(ak2);
			ak2.addChild(id);
			
			ref2Relation.put("penID", penID);
			ref2Relation.put("ID", id);

			return new JoinInfo(JoinType.INNER, left, right, " ###penID### = ###ID### ",
					ref2Relation);
		} else if ("http://dart.pelderex.edu.cn/test#have".equals(uri)
				&& subject.getDbModel() == resreg
						.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres1.peopleTable1")
				&& object.getDbModel() == resreg
						.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres2.penTable2")) {
			// People come from peopleTable1 and pens from penTable2, across the two test
			// resources.
			IDbModel dm = resreg
					.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres1.peopleTable1");
			AliasKey ak1 = new AliasKey(dm);
			IJoinInfo left = SubjectJoinInfo.adapt(ak1);
			
			dm = resreg.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres2.penTable2");
			AliasKey ak2 = new AliasKey(dm);
			IJoinInfo right = ObjectJoinInfo.adapt(ak2);

			Map<String, AliasKey> ref2Relation = new HashMap<String, AliasKey>();
			AliasKey penID = new AliasKey(
					resreg.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres1.peopleTable1.penID"));
			penID.setFather(ak1);
			ak1.addChild(penID);
			
			AliasKey id = new AliasKey(resreg.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres2.penTable2.ID"));
			id.setFather(ak2);
			ak2.addChild(id);
			
			ref2Relation.put("penID", penID);
			ref2Relation.put("ID", id);

			return new JoinInfo(JoinType.INNER, left, right, " ###penID### = ###ID### ",
					ref2Relation);
		} else if ("http://dart.pelderex.edu.cn/test#have".equals(uri)
				&& subject.getDbModel() == resreg
						.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres2.peopleTable2")
				&& object.getDbModel() == resreg
						.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres2.penTable2")) {
			// Both sides come from the second resource's tables.
			IDbModel dm = resreg
					.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres2.peopleTable2");
			AliasKey ak1 = new AliasKey(dm);
			IJoinInfo left = SubjectJoinInfo.adapt(ak1);
			
			dm = resreg.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres2.penTable2");
			AliasKey ak2 = new AliasKey(dm);
			IJoinInfo right = ObjectJoinInfo.adapt(ak2);

			Map<String, AliasKey> ref2Relation = new HashMap<String, AliasKey>();
			AliasKey penID = new AliasKey(
					resreg.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres2.peopleTable2.penID"));
			penID.setFather(ak1);
			ak1.addChild(penID);
			
			AliasKey id = new AliasKey(resreg.getDbModelByUri("{http://dart.pelderex.edu.cn/core/test/}dbres2.penTable2.ID"));
			id.setFather(ak2);
			ak2.addChild(id);
			
			ref2Relation.put("penID", penID);
			ref2Relation.put("ID", id);

			return new JoinInfo(JoinType.INNER, left, right, " ###penID### = ###ID### ",
					ref2Relation);
		}
		// This is reached for any other URI, and for friend or have with an unlisted model pair,
		// e.g. friend from peopleTable1 to peopleTable2.
		return null;
	}

	/**
	 * Walks the tree depth-first, left before right, passing the alias counter along and returning
	 * its next value. The two subclass checks must come before the RelationJoinInfoAdapter check:
	 * both placeholders extend it, so otherwise they would only be renamed instead of swapped for
	 * the caller's keys.
	 */
	private int replace(IJoinInfo ji, AliasKey subject, AliasKey object, String varPrefix, int m_varIndex) {
		if (ji instanceof SubjectJoinInfo) {
			RelationJoinInfoAdapter rj = RelationJoinInfoAdapter.adapt(subject);
			SubjectJoinInfo sj = (SubjectJoinInfo) ji;
			m_varIndex = replaceChild(rj, sj, varPrefix, m_varIndex);
		} else if (ji instanceof ObjectJoinInfo) {
			RelationJoinInfoAdapter rj = RelationJoinInfoAdapter.adapt(object);
			ObjectJoinInfo oj = (ObjectJoinInfo) ji;
			m_varIndex = replaceChild(rj, oj, varPrefix, m_varIndex);
		} else if (ji instanceof RelationJoinInfoAdapter) {
			// Inner relation tables such as ab in a2b keep their node but get a single-underscore
			// alias, e.g. v_1 if one alias was already used.
			AliasKey m_ak = ((RelationJoinInfoAdapter)ji).getAliasKey();
			String alias = generateReplaceAlias(varPrefix, m_varIndex++);
			m_ak.setVarName(alias);
			m_ak.setAlias(alias);
		} else {
			// Any other node is treated as an inner join, and both children are visited; the
			// counter coming back from the left child feeds the right.
			m_varIndex = replace(ji.getLeftChild(), subject, object, varPrefix, m_varIndex);
			m_varIndex = replace(ji.getRightChild(), subject, object, varPrefix, m_varIndex);
		}
		return m_varIndex;
	}

	/**
	 * This uses a single underscore where generateCreateAlias uses two, so for one prefix a
	 * renamed key never matches a name made in create (v_0 versus v__0).
	 */
	private String generateReplaceAlias(String varPrefix, int m_var_index) {
		return varPrefix + "_" + m_var_index;
	}

	private String generateCreateAlias(String varPrefix, int m_var_index) {
		return varPrefix + "__" + m_var_index;
	}

	/**
	 * Puts newChild into tobeReplaced's slot under its parent. It then climbs from that parent to
	 * the root and fixes every condition reference whose key belongs to the replaced table key. A
	 * reference is pointed at newChild's existing key for the same column model if there is one;
	 * otherwise the old column key is renamed and moved under newChild's key. The counter advances
	 * once for each moved key.
	 */
	private int replaceChild(RelationJoinInfoAdapter newChild, RelationJoinInfoAdapter tobeReplaced,
			String varPrefix, int m_varIndex) {
		// The caller's key must be for the same table model as the placeholder, because columns
		// are then looked up by model.
		assert newChild.getAliasKey().getDbModel() == tobeReplaced.getAliasKey().getDbModel();
		IJoinInfo father = tobeReplaced.getFather();
		// A placeholder with no parent has no slot and no conditions to rewrite.
		if (father == null)
			return m_varIndex;
		// If tobeReplaced is neither child, the slot is left unchanged, but the conditions are
		// still rewritten below.
		if (isLeftOfFather(tobeReplaced)) {
			father.setLeftChild(newChild);
		} else if (isRightOfFather(tobeReplaced)) {
			father.setRightChild(newChild);
		}
		// Conditions on any ancestor may refer to the replaced table, so every ancestor up to the
		// root is scanned, not only the immediate parent.
		do {
			List<IJoinCondition> jcs = father.getJoinConditions();
			for (IJoinCondition jc : jcs) {
				for (String ref : jc.getRefMap().keySet()) {
					AliasKey rc_ak = jc.getRefMap().get(ref);
					// The match is by identity with the placeholder's key, so only column keys
					// created under that placeholder are rewired.
					if (rc_ak.getFather() == tobeReplaced.getAliasKey()) {
						AliasKey newr_ak = newChild.getAliasKey();
						AliasKey newrc_ak = newr_ak.getChild(rc_ak
								.getDbModel());
						if (newrc_ak == null) {
							String alias = generateReplaceAlias(varPrefix, m_varIndex++);
							rc_ak.setVarName(alias);
							rc_ak.setAlias(alias);
							rc_ak.setFather(newr_ak);
							newr_ak.addChild(rc_ak);
						} else {
							// The reference now uses the column key the caller's table key already
							// owns, along with whatever alias that key has.
							jc.getRefMap().put(ref, newrc_ak);
						}
					}
				}
			}
			father = father.getFather();
		} while (father != null);

		return m_varIndex;
	}

	/**
	 * Compares by identity. Returns false for a root node and for a node that is not one of its
	 * parent's children.
	 */
	private boolean isLeftOfFather(IJoinInfo child) {
		assert child != null;
		IJoinInfo father = child.getFather();
		if (father == null)
			return false;
		if (child == father.getLeftChild()) {
			return true;
		} else if (child == father.getRightChild()) {
			return false;
		} else
			return false;
	}

	/**
	 * Mirrors isLeftOfFather for the right slot.
	 */
	private boolean isRightOfFather(IJoinInfo child) {
		assert child != null;
		IJoinInfo father = child.getFather();
		if (father == null)
			return false;
		if (child == father.getRightChild()) {
			return true;
		} else if (child == father.getLeftChild()) {
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Always false, since init records nothing.
	 */
	@Override
	public boolean isInited() {
		return false;
	}

}
