package cn.edu.pelderex.dart.core.semregistry.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.sparql.AliasKey;
import cn.edu.pelderex.dart.core.sparql.IJoinInfo;
import cn.edu.pelderex.dart.core.sparql.JoinType;
import cn.edu.pelderex.dart.core.sparql.impl.JoinInfo;
import cn.edu.pelderex.dart.core.sparql.impl.RelationJoinInfoAdapter;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Join {
	/**
	 * normal means the side is a relation or a nested join; subject and object mean the side is
	 * the caller's subject or object alias.
	 */
	public static enum ChildType {normal, subject, object};

	private static final Log log = LogFactory.getLog(Join.class);
	
	/**
	 * A column used by the condition, plus the id of the side relation whose alias it is attached
	 * to.
	 */
	private class RefColumn {
		public String father;
		public IRelationColumn rc;
		public RefColumn(String father, IRelationColumn rc) {
			this.father = father;
			this.rc = rc;
		}
	}
	
	String id;
	Join leftj, rightj;
	IRelation leftr, rightr;
	ChildType leftt = ChildType.normal;
	ChildType rightt = ChildType.normal;
	
	/**
	 * Keyed by the placeholder id used in the condition.
	 */
	Map<String, RefColumn> refs = new HashMap<String, RefColumn>();
	String condition;
	
	private String rightrID;
	private String leftrID;
	
	public Join(String name) {
		this.id = name;
	}
	
	public void addRef(String id, String fatherID, IRelationColumn rc) {
		this.refs.put(id, new RefColumn(fatherID, rc));
	}
	

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public Join getLeft() {
		return leftj;
	}

	/**
	 * Setting a nested join clears the relation for that side, and setLeftr clears the nested
	 * join, so a side holds at most one of them.
	 */
	public void setLeft(Join left) {
		this.leftj = left;
		this.leftr = null;
	}

	public IRelation getLeftr() {
		return leftr;
	}

	public void setLeftr(String id, IRelation leftr) {
		this.leftrID = id;
		this.leftr = leftr;
		this.leftj = null;
	}

	public Join getRight() {
		return rightj;
	}

	public void setRight(Join right) {
		this.rightj = right;
		this.rightr = null;
	}

	public IRelation getRightr() {
		return rightr;
	}

	public void setRightr(String id, IRelation rightr) {
		this.rightrID = id;
		this.rightr = rightr;
		this.rightj = null;
	}

	public String getId() {
		return id;
	}


	/**
	 * Starts the counter at 0 with a fresh id map that the whole tree shares.
	 */
	public IJoinInfo asJoinInfo(AliasKey subAK, AliasKey objAK, String varPrefix) {
		Map<String, AliasKey> relIDs = new HashMap<String, AliasKey>();
		return asJoinInfo(subAK, objAK, relIDs, varPrefix, 0).ji;
	}
	
	
	private class RS {
		public IJoinInfo ji;
		public int varIndex;
	}
	
	/**
	 * Refs are aliased only after both sides, so every father id they name must already be in
	 * relIDs from this join or a nested one. For example, with prefix v and two relation sides
	 * plus one ref, the aliases are v_0, v_1 and v_2.
	 */
	protected RS asJoinInfo(AliasKey subAK, AliasKey objAK, Map<String, AliasKey> relIDs, String varPrefix, int varIndex) {
		RS rs = sideInfo(subAK, objAK, leftr, leftj, leftt, leftrID, relIDs, varPrefix, varIndex);
		IJoinInfo left_ji = rs.ji;
		rs = sideInfo(subAK, objAK, rightr, rightj, rightt, rightrID, relIDs, varPrefix, rs.varIndex);
		IJoinInfo right_ji = rs.ji;
		varIndex = rs.varIndex;
		
		Map<String, AliasKey> ref2Relation = new HashMap<String, AliasKey>();
		// HashMap key order, not insertion order, decides which ref gets which alias number.
		for(String id : refs.keySet()) {
			RefColumn refCol = refs.get(id);
			String alias = new StringBuilder(String.valueOf(varPrefix)).append("_").append(varIndex++).toString();
			AliasKey ak = new AliasKey(refCol.rc, alias, alias);
			AliasKey father = relIDs.get(refCol.father);
			ak.setFather(father);
			father.addChild(ak);
			ref2Relation.put(id, ak);
		}
		
		rs = new RS();
		rs.ji = new JoinInfo(JoinType.INNER,
				left_ji, right_ji, 
				condition, 
				ref2Relation);
		rs.varIndex = varIndex;
		return rs;
	}

	/**
	 * A relation takes precedence, then a nested join; only a side with neither is resolved from
	 * its ChildType. The returned varIndex is the counter after this side.
	 */
	private RS sideInfo(AliasKey subAK, AliasKey objAK, IRelation rel, Join join,
			ChildType ct, String relID, Map<String, AliasKey> relIDs, String varPrefix, int varIndex) {
		IJoinInfo joinInfo;
		if(rel != null) {
			assert (ct == ChildType.normal);
			String alias = new StringBuilder(String.valueOf(varPrefix)).append("_").append(varIndex++).toString();
			AliasKey ak = new AliasKey(rel, alias, alias);
			relIDs.put(relID, ak);
			joinInfo = RelationJoinInfoAdapter.adapt(ak);
		} else if(join != null) {
			// The nested join consumes indexes and returns the advanced counter, which the right
			// side then continues from.
			return join.asJoinInfo(subAK, objAK, relIDs, varPrefix, varIndex);
		} else {
			// Subject and object sides reuse the caller's aliases and consume no index, but are
			// still registered under their id so refs can attach to them.
			if(ct == ChildType.subject) {
				joinInfo = RelationJoinInfoAdapter.adapt(subAK);
				relIDs.put(relID, subAK);
			} else if(ct == ChildType.object){
				joinInfo = RelationJoinInfoAdapter.adapt(objAK);
				relIDs.put(relID, objAK);
			} else {
				// neither a relation, a sub join nor a subject/object side
				log.error("Left of join is null!");
				throw new DartCoreRuntimeException("Left of join is null!");
			}
		}
		RS rs = new RS();
		rs.ji = joinInfo;
		rs.varIndex = varIndex;
		return rs;
	}

	public ChildType getLeftType() {
		return leftt;
	}

	public void setLeftType(ChildType leftt) {
		this.leftt = leftt;
	}

	public ChildType getRightType() {
		return rightt;
	}

	public void setRightType(ChildType rightt) {
		this.rightt = rightt;
	}

	public String getLeftrID() {
		return leftrID;
	}

	public String getRightrID() {
		return rightrID;
	}

	public void setLeftrID(String leftrID) {
		this.leftrID = leftrID;
	}

	public void setRightrID(String rightrID) {
		this.rightrID = rightrID;
	}
	
	
}
