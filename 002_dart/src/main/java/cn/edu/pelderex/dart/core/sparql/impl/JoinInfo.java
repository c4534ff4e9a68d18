/*
 * Builds SQL FROM text from a binary tree of joins whose leaves, such as RelationJoinInfoAdapter,
 * wrap single relation aliases. Each join keeps its conditions as strings with ###ref###
 * placeholders, which are resolved to alias.column once aliases are mapped. The first
 * generateSQLFrom call runs analyze, which records whether the subtree touches exactly one dbRes.
 * One mode returns, per dbRes, the fragments that database can run, joining children only when the
 * whole subtree lives there. The other mode writes one FROM clause over temp tables. Parent links
 * and levels are kept in step by the child setters.
 */
package cn.edu.pelderex.dart.core.sparql.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.resregistry.model.IDbModel;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.sparql.AliasKey;
import cn.edu.pelderex.dart.core.sparql.IJoinCondition;
import cn.edu.pelderex.dart.core.sparql.IJoinInfo;
import cn.edu.pelderex.dart.core.sparql.JoinType;
import cn.edu.pelderex.dart.core.sparql.SqlContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JoinInfo implements IJoinInfo {
	private static final Log log = LogFactory.getLog(JoinInfo.class);
	JoinType joinType = JoinType.INNER;
	IJoinInfo father = null;
	IJoinInfo leftChild = null;
	IJoinInfo rightChild = null;
	int level = 0;
	/**
	 * Relation column keys referenced by this node's join conditions. They are attached to
	 * fragments that leave the join unresolved, as columns the later join will need.
	 */
	Set<AliasKey> conditionRC  = new HashSet<AliasKey>();
	List<IJoinCondition> extraCond = new ArrayList<IJoinCondition>();
	/**
	 * Parses the placeholders once at construction and fails fast on an unknown ref or a ref to a
	 * whole relation. Column refs are added to the conditionRC of the JoinInfo that created the
	 * condition.
	 */
	public class JoinCondition implements IJoinCondition {

		String condition = null;
		Map<String, AliasKey> ref2RelCol = new HashMap<String, AliasKey>();

		public JoinCondition(String condition, Map<String, AliasKey> ref2RelCol) {
			this.condition = condition;
			if (ref2RelCol != null) {
				this.ref2RelCol.putAll(ref2RelCol);
			}

			String cond = new String(condition);
			int start = cond.indexOf("###");
			int end = cond.indexOf("###", start + 1);
			// Example: "###a### = ###b###" gives start 0 and end 4, so ref "a", then start 10 and
			// end 14, so ref "b". The next start is -1, which ends the loop.
			while (start != -1 && end != -1) {
				String ref = cond
						.substring(start + "###".length(),
								end);
				AliasKey ak = ref2RelCol.get(ref);
				if (ak == null) {
					throw new DartCoreRuntimeException("Ref(" + ref
							+ ") not found in join condition:" + condition);
				} else {
					IDbModel dbModel = ak.getDbModel();
					if (dbModel instanceof IRelationColumn) {
						conditionRC.add(ak);
						if(log.isDebugEnabled()){
							log.debug("Find Column " + ak + " in Join Condition.");	
						}						
					} else if (dbModel instanceof IRelation) {
						throw new DartCoreRuntimeException("Ref(" + ref + ") in ("
								+ condition + ") must ref to a relation column!");
					}
				}

				start = cond.indexOf("###", end + 1);
				end = cond.indexOf("###", start + 1);
			}
		}

		public String getCondition() {
			return condition;
		}

		public Map<String, AliasKey> getRefMap() {
			return ref2RelCol;
		}
	}
	
	public void addJoinCondition(List<IJoinCondition> jcs)
	{
		extraCond.addAll(jcs);
	}
	public JoinInfo(JoinType jt, IJoinInfo leftChild,
			IJoinInfo rightChild, String condition,
			Map<String, AliasKey> ref2RelCol) {
		this.joinType = jt;
		setLeftChild(leftChild);
		setRightChild(rightChild);
		extraCond.add(new JoinCondition(condition, ref2RelCol));
	}

	public JoinInfo(JoinType jt, IJoinInfo leftChild,
			IJoinInfo rightChild, List<IJoinCondition> jc) {
		this.joinType = jt;
		setLeftChild(leftChild);
		setRightChild(rightChild);
		extraCond.addAll(jc);
	}

	public List<IJoinCondition> getJoinConditions() {
		return extraCond;
	}

	/**
	 * Returns whether a previous child was replaced. The new child gets this node as father and a
	 * level one deeper, and setLevel pushes that depth down its whole subtree.
	 */
	public boolean setLeftChild(IJoinInfo ji) {
		boolean b = this.leftChild != null;
		this.leftChild = ji;
		this.leftChild.setFather(this);
		this.leftChild.setLevel(getLevel() + 1);
		return b;
	}

	public boolean setRightChild(IJoinInfo ji) {
		boolean b = this.rightChild != null;
		this.rightChild = ji;
		this.rightChild.setFather(this);
		this.rightChild.setLevel(getLevel() + 1);
		return b;
	}

	public IJoinInfo getLeftChild() {
		return leftChild;
	}

	public IJoinInfo getRightChild() {
		return rightChild;
	}
	
	/**
	 * 生成dbRes中可执行的from子句; 能在同一个dbres中join的部分合并为一个join语句,
	 * 其余部分各自返回并记录所需的join条件列.
	 */
	public Set<SqlContext> generateSQLFrom(SqlContext sc, final IDbRes dbRes) {
		// Lazy analysis sets isInOneDbRes before it is read below.
		if (!analyzed) {
			analyze(new HashSet<IDbRes>());
		}
			Set<SqlContext> sqlContexts_l = leftChild.generateSQLFrom(sc.copyAlias(), dbRes);
			// The left subtree has nothing in dbRes, so the right subtree's fragments are returned
			// alone, prefixed with sc's text and marked as needing this join's columns.
			if(sqlContexts_l.isEmpty()){
				Set<SqlContext> sqlContexts_r = rightChild.generateSQLFrom(sc.copyAlias(), dbRes);
				for(SqlContext  sc_r : sqlContexts_r){
					sc_r.setStringBuilder(new StringBuilder(sc.getStringBuilder()).append(sc_r.getStringBuilder() ) );
					sc_r.addJoinConditionNeeded(conditionRC);
				}
				return sqlContexts_r;
			}
			boolean allAvailable = false;
			// Merging is allowed only when this subtree spans one dbRes and that dbRes is the one
			// being generated for.
			if(this.isInOneDbRes){//当前的join在同一个dbres中
				allAvailable = isInDbReses(Collections.singleton(dbRes));
			}
			Set<SqlContext> scs = new HashSet<SqlContext>();
			for(SqlContext sc_l : sqlContexts_l){
				SqlContext sc_right = sc.copyAlias();
				// The right side starts from sc and also sees the left fragment's aliases as
				// unmapped, so the two sides' aliases can be told apart.
				sc_right.addAllAliasAsUnmapped(sc_l);
				Set<SqlContext> sqlContexts_r = rightChild.generateSQLFrom(sc_right, dbRes);
				// The right subtree has no part here, so the left fragment stands alone and
				// records the join columns still needed.
				if(sqlContexts_r.isEmpty()){//不能和同一个dbres 里面其他relation做join
					sc_l.setStringBuilder(new StringBuilder(sc.getStringBuilder()).append(sc_l.getStringBuilder() ) );
					sc_l.addJoinConditionNeeded(conditionRC);
					scs.add(sc_l);
					continue;
				}
				for(SqlContext sc_r : sqlContexts_r){
					if(allAvailable){
						SqlContext new_sc = new SqlContext();
						new_sc.addAlias(sc_l.getMappedAliases());
						new_sc.addAlias(sc_r.getMappedAliases());
						new_sc.addUnmappedAlias(sc_l.getUnmappedAliases());
						new_sc.addUnmappedAlias(sc_r.getUnmappedAliases());
						String replaced = null;
						// Conditions are chained as "c1 and (c2) ", for example "a.x = b.y and
						// (a.z = b.w) ". The condition text is resolved against the merged
						// context's mapped aliases.
						for(IJoinCondition jc : extraCond){
							 String extra = replaceRef(jc, new_sc.getMappedAliases(), null);
							 assert extra != null :"Join conditions can't be resolved!(join in multiple dbreses)" ;
							 if(replaced == null){
								 replaced = extra;
							 }else{
								 replaced = replaced + " and (" + extra +") ";
							 }
						}
						assert replaced != null :"Join conditions can't be resolved!(join in multiple dbreses)" ;
						// Produces "( L INNER join R on cond ) ", using the enum's text for the
						// join type.
						new_sc.getStringBuilder().append(" ( ").append(sc_l.getStringBuilder()).append(" ").append(joinType).append(
							" join ").append(sc_r.getStringBuilder()).append(" on ").append(replaced).append(" ) " );
						new_sc.setStringBuilder(new StringBuilder(sc.getStringBuilder()).append(new_sc.getStringBuilder() ) );
						new_sc.copyViewConstraint(sc_l);
						new_sc.copyViewConstraint(sc_r);
						scs.add(new_sc);
					}else{
						// Both sides can't be joined in dbRes, so each fragment is returned
						// separately with the join columns it still needs.
						sc_l.setStringBuilder(new StringBuilder(sc.getStringBuilder()).append(sc_l.getStringBuilder() ) );
						sc_l.addJoinConditionNeeded(conditionRC);
						scs.add(sc_l);
						sc_r.setStringBuilder(new StringBuilder(sc.getStringBuilder()).append(sc_r.getStringBuilder() ) );
						sc_r.addJoinConditionNeeded(conditionRC);
						scs.add(sc_r);
					}
				}
			}
			return scs;
		}


	/**
	 * Temp table mode always returns one context. The mapped and unmapped aliases of both sides
	 * are merged into it whichever branch runs.
	 */
	public SqlContext generateSQLFrom(SqlContext sc, Map<AliasKey, AliasKey> tempTables) {
		if (!analyzed) {
			analyze(new HashSet<IDbRes>());
		}
		SqlContext sc_l = leftChild.generateSQLFrom(sc.copyAlias(), tempTables);
		SqlContext sc_right = sc.copyAlias();
		sc_right.addAllAliasAsUnmapped(sc_l);
		SqlContext sc_r = rightChild.generateSQLFrom(sc_right, tempTables);
		SqlContext new_sc = new SqlContext();
		new_sc.addAlias(sc_l.getMappedAliases());
		new_sc.addAlias(sc_r.getMappedAliases());
		new_sc.addUnmappedAlias(sc_l.getUnmappedAliases());
		new_sc.addUnmappedAlias(sc_r.getUnmappedAliases());
		// Only a join spanning several dbReses gets join text of its own here.
		if(!isInOneDbRes){//跨多个dbres时拼接join语句
			String replaced = null;
			for(IJoinCondition jc : extraCond){
				 String extra = replaceRef(jc, new_sc.getMappedAliases(), tempTables);
				 assert extra != null :"Join conditions can't be resolved!(join in multiple dbreses)" ;
				 if(replaced == null){
					 replaced = extra;
				 }else{
					 replaced = replaced + " and (" + extra +") ";
				 }
			}
			assert replaced != null :"Join conditions can't be resolved!(join in multiple dbreses)" ;
			new_sc.setStringBuilder(new StringBuilder(sc.getStringBuilder()) );
			new_sc.getStringBuilder().append(" ( ").append(sc_l.getStringBuilder()).append(" ").append(
			joinType).append(" join ").append(sc_r.getStringBuilder()).append(" on ").append(replaced).append(" ) " );
			
		}else{//在同一个dbres中, 只使用左侧结果
			// The right subtree's text is not emitted; only its aliases reach new_sc.
			new_sc.setStringBuilder(new StringBuilder(sc.getStringBuilder()).append( sc_l.getStringBuilder()) );
		}
		return new_sc;
	}
	
	/**
	 * Replaces each ###ref### with alias.column, taking the temp table's column when tempTables
	 * maps it. It returns null as soon as a referenced relation has no alias yet. After each
	 * replaceAll it scans again from the beginning, because every occurrence of that ref has
	 * already been replaced.
	 */
	private String replaceRef(IJoinCondition jc, Set<AliasKey> aliases, Map<AliasKey, AliasKey> tempTables){
		String cond = new String(jc.getCondition());
		int start = cond.indexOf("###");
		int end = cond.indexOf("###", start + 1);
		while (start != -1 && end != -1) {
			String ref = cond.substring(
					start + "###".length(), end);
			AliasKey ak_rc = jc.getRefMap().get(ref);
			AliasKey ak_r = null;
			if (ak_rc.getDbModel() instanceof IRelationColumn) {
				if(tempTables != null && tempTables.get(ak_rc) != null){
					ak_rc = tempTables.get(ak_rc);
				}
				ak_r = ak_rc.getFather();
				IRelationColumn rc = (IRelationColumn) ak_rc.getDbModel();
				String alias = ak_r.getAlias();
				if(alias == null){
					return null;
				}
				cond = cond.replaceAll("###" + ref
						+ "###", alias + "."
						+ rc.getColumnName());
				start = cond.indexOf("###");
				end = cond.indexOf("###", start + 1);
			} else {
				assert false;
			}
		}
		return cond;
	}
	/**
	 * Collects the relation alias keys of all leaves in order, then maps each relation to the
	 * dbRes of its relation space.
	 */
	public Set<IDbRes> getRelatedDbRes() {
		Set<AliasKey> rels = new LinkedHashSet<AliasKey>();
		fillWithRelations(rels);
		Set<IDbRes> dbReses = new HashSet<IDbRes>();
		for (AliasKey r : rels) {
			dbReses.add(((IRelation) r.getDbModel()).getRelationSpace()
					.getDbRes());
		}
		return dbReses;
	}

	public Set<AliasKey> getRelatedRelation() {
		Set<AliasKey> rels = new LinkedHashSet<AliasKey>();
		fillWithRelations(rels);
		return rels;
	}

	public void fillWithRelations(Set<AliasKey> rels) {
		leftChild.fillWithRelations(rels);
		rightChild.fillWithRelations(rels);
	}
	
	public void fillWithLeafChilds(Set<IJoinInfo> childs){
		IJoinInfo child = this.getLeftChild();
		if(child == null){
			childs.add(this);
		}else{
			assert false : "Leaf child ought to be RelationJoinInfoAdapter.";
		}		
		child = this.getRightChild();
		if(child == null){
			childs.add(this);
		}else{
			assert false : "Leaf child ought to be RelationJoinInfoAdapter.";
		}		
	}

	public IJoinInfo getFather() {
		return father;
	}

	public void setFather(IJoinInfo father) {
		this.father = father;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
		if (leftChild != null) {
			leftChild.setLevel(level + 1);
		}
		if (rightChild != null) {
			rightChild.setLevel(level + 1);
		}
	}

	public JoinType getJoinType() {
		return this.joinType;
	}
	
	boolean analyzed = false;
	boolean isInOneDbRes = false;
	/**
	 * Gathers the distinct dbReses of both children. isInOneDbRes is true when there is exactly
	 * one. The union is also added to the caller's set, so the parent can make the same decision.
	 */
	public void analyze(Set<IDbRes> dbReses){
		Set<IDbRes> drsl = new HashSet<IDbRes>();
		Set<IDbRes> drsr = new HashSet<IDbRes>();
		if(leftChild != null){
			leftChild.analyze(drsl);
		}
		if(rightChild != null){
			rightChild.analyze(drsr);
		}
		drsl.addAll(drsr);		
		isInOneDbRes = 1 == drsl.size(); 		
		dbReses.addAll(drsl);
		analyzed = true;
	}
	
	/**
	 * True only when every leaf's dbRes is in the given set.
	 */
	public boolean isInDbReses(Set<IDbRes> dbReses){
		boolean lrs = true;
		boolean rrs = true;
		if(leftChild != null){
			lrs = leftChild.isInDbReses(dbReses);
		}
		if(rightChild != null){
			rrs = rrs && rightChild.isInDbReses(dbReses);
		}
		if(lrs && rrs){
			return true;
		}else{
			return false;
		}
	}
}
