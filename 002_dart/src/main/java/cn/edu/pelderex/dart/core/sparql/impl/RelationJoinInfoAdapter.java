/*
 * Leaf of the join tree, wrapping the alias key of a single relation. It writes that alias into
 * the FROM text, reports its relation's dbRes for analysis and ignores child operations. In
 * per-dbRes mode it writes itself only when its relation belongs to the requested dbRes. In temp
 * table mode it always writes itself, under the temp table's text when one is mapped.
 */
package cn.edu.pelderex.dart.core.sparql.impl;

import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.sparql.AliasKey;
import cn.edu.pelderex.dart.core.sparql.IJoinCondition;
import cn.edu.pelderex.dart.core.sparql.IJoinInfo;
import cn.edu.pelderex.dart.core.sparql.JoinType;
import cn.edu.pelderex.dart.core.sparql.SqlContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelationJoinInfoAdapter implements IJoinInfo {
	public static RelationJoinInfoAdapter adapt(AliasKey ak) {
		return new RelationJoinInfoAdapter(ak);
	}

	IRelation relation = null;
	AliasKey aliasKey = null;

	public AliasKey getAliasKey() {
		return aliasKey;
	}

	protected RelationJoinInfoAdapter(AliasKey ak) {
		this.aliasKey = ak;
		assert (ak.getDbModel() instanceof IRelation);
		relation = (IRelation) ak.getDbModel();
	}



	/**
	 * dbRes is compared by reference against the relation space's dbRes. The returned set is a
	 * singleton or empty set from Collections.
	 */
	public Set<SqlContext> generateSQLFrom(SqlContext sc, IDbRes dbRes) {
		assert this.relation != null : "Relatin not defined!";
		if (dbRes == relation.getRelationSpace().getDbRes()) {
			// When the context already uses this alias, a duplicate is written. The duplicate then
			// replaces this leaf's aliasKey for all later calls.
			if(sc.isAliasUsed(aliasKey)){
				AliasKey  newak = this.aliasKey.duplicate();
				sc.getStringBuilder().append(newak.asString());
				sc.addAlias(newak);
				aliasKey = newak;
			}else{
				sc.getStringBuilder().append(aliasKey.asString());
				sc.addAlias(aliasKey);				
			}
			// The relation's view constraint, if any, goes into the same context so that it is
			// applied with this fragment.
			String c = aliasKey.viewConstraint();
			if(c != null)
			{
				sc.addViewConstraint(c);
			}
			return Collections.singleton(sc);
		} else {
			return Collections.emptySet();
		}
	}


	public SqlContext generateSQLFrom(SqlContext sc, Map<AliasKey, AliasKey> tempTables) {
		assert this.relation != null : "Relatin not defined!";
		assert tempTables != null : "Temp table mapping is null!";
		// Relations without a temp table keep their own alias text.
		AliasKey tempRel = tempTables.get(aliasKey);
		if(tempRel == null){
			tempRel = aliasKey;
		}
		sc.getStringBuilder().append(tempRel.asString());
		// The original aliasKey is registered, not the temp one. Conditions look up mappings by
		// original keys and then redirect them through tempTables.
		sc.addAlias(aliasKey);
		return sc;
	}

	public Set<IDbRes> getRelatedDbRes() {
		assert this.relation != null : "Relatin not defined!";
		return Collections.singleton(relation.getRelationSpace().getDbRes());
	}

	public void fillWithRelations(Set<AliasKey> rels) {
		assert this.aliasKey != null : "Relatin not defined!";
		rels.add(aliasKey);
	}

	/**
	 * A leaf has no children, so both setters ignore the argument and report that nothing was
	 * replaced.
	 */
	public boolean setLeftChild(IJoinInfo ji) {
		return false;
	}

	public boolean setRightChild(IJoinInfo ji) {
		return false;
	}

	public IJoinInfo getLeftChild() {
		return null;
	}

	public IJoinInfo getRightChild() {
		return null;
	}

	public Set<AliasKey> getRelatedRelation() {
		return Collections.singleton(aliasKey);
	}
	
	public void fillWithLeafChilds(Set<IJoinInfo> childs){
		childs.add(this);
	}

	IJoinInfo father = null;

	public void setFather(IJoinInfo father) {
		this.father = father;
	}
	
	public IJoinInfo getFather() {
		return this.father;
	}
	
	int level = 0;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public List<IJoinCondition> getJoinConditions() {
		return Collections.emptyList();
	}

	public JoinType getJoinType() {
		return null;
	}

	public void addJoinCondition(List<IJoinCondition> jcs) {

	}
	
	/**
	 * Membership test for this relation's dbRes; JoinInfo combines these results up the tree.
	 */
	public boolean isInDbReses(Set<IDbRes> dbReses){
		return dbReses.contains(relation.getRelationSpace().getDbRes());
	}

	public void analyze(Set<IDbRes> dbReses) {
		dbReses.add(relation.getRelationSpace().getDbRes());		
	}
}
