package cn.edu.pelderex.dart.query.util;

import cn.edu.pelderex.dart.query.datatype.impl.AliasKey;
import cn.edu.pelderex.dart.query.datatype.impl.SqlJoinInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 该类负责从SqlJoinInfo结构中合并JoinSet
 *
 */
public class JoinMerger {
	
	// join set abstract class
	// join set refers to join vars included
	// AliasKey is variable name with occurence timestamp
	// sample:
	// w.form = r.gid: w.form#0, r.gid#0
	public class JoinSet{
		/**
		 * JoinSet has no equals or hashCode, so map lookups by JoinSet go by identity.
		 */
		Set<AliasKey> joins = new HashSet<AliasKey>();
		
		public boolean contains(AliasKey var_ak){
			return this.joins.contains(var_ak);
		}
		
		public void add(AliasKey var_ak){
			this.joins.add(var_ak);
		}
		
		public void addAll(JoinSet objSet){
			this.joins.addAll(objSet.joins);
		}
		
		@Override
		public JoinSet clone(){
			JoinSet clonedJoinSet = new JoinSet();
			for(AliasKey ak : this.joins){
				clonedJoinSet.add(ak);
			}
			return clonedJoinSet;
		}
	}
	
	// join sets stored in object
	// SqlJoinInfo is the root condition to check if on variable exists
	public Map<JoinSet, SqlJoinInfo> joinSets = new HashMap<JoinSet, SqlJoinInfo>();
	
	/**
	 * Returns false and rebinds the set to tobeMerged only if toMerge is already a key; an unknown
	 * set always needs merging. rel is unused.
	 */
	public boolean needMerge(JoinSet toMerge, SqlJoinInfo tobeMerged, AliasKey rel){
		SqlJoinInfo joinInfo = this.joinSets.get(toMerge);
		// if not exists, must be merged
		if(joinInfo != null){
			// refresh joinset/sqljoininfo pair
			this.joinSets.put(toMerge, tobeMerged);
			return false;
		}
		
		return true;
	}
	
	// replace child
	// return: true, replaced joininfo node
	// 		   false, no parent node
	private boolean replaceChild(SqlJoinInfo newChild, SqlJoinInfo tobeReplaced){
		SqlJoinInfo father = tobeReplaced.getParent();
		if(father == null){
			return false;
		}
		
		// find left
		if(this.isLeftOfFather(tobeReplaced)){
			// newChild's parent link is not updated here.
			father.setLeftNode(newChild);
		}
		// find right
		else if(this.isRightOfFather(tobeReplaced)){
			// If the node is in neither slot, nothing is replaced, yet true is still returned.
			father.setRightNode(newChild);
		}
		
		return true;
	}
	
	private boolean isLeftOfFather(SqlJoinInfo child){
		assert child != null;
		SqlJoinInfo father = child.getParent();
		if(father == null){
			return false;
		}
		
		if(child == father.getLeftNode()){
			return true;
		}else if(child == father.getRightNode()){
			return false;
		}
		return false;
	}
	
	private boolean isRightOfFather(SqlJoinInfo child){
		assert child != null;
		SqlJoinInfo father = child.getParent();
		if(father == null){
			return false;
		}
		
		if(child == father.getRightNode()){
			return true;
		}else if(child == father.getLeftNode()){
			return false;
		}
		return false;
	}
	
	// replace @param rel with newJoinInfo
	public boolean mergeJoinInfo(SqlJoinInfo newJoinInfo, SqlJoinInfo joinInfo, AliasKey rel){
		// Finds the node keyed by rel in the joinInfo tree and puts newJoinInfo in its place; this
		// fails at the root, since the root has no parent.
		if(joinInfo == null){
			return false;
		}
		// search
		SqlJoinInfo ji = joinInfo.searchNode(rel);
		if(ji != null){
			// reset
			return this.replaceChild(newJoinInfo, ji);
		}
		
		return false;
	}
	
	// get and set
	private void setJoinSets(Map<JoinSet, SqlJoinInfo> joinSets){
		this.joinSets = joinSets;
	}
	
	@Override
	public JoinMerger clone(){
		JoinMerger clonedJoinMerger = new JoinMerger();
		// iterate joinset
		Map<JoinSet, SqlJoinInfo> clonedJoinSets = new HashMap<JoinSet, SqlJoinInfo>();
		for(JoinSet joinSet : this.joinSets.keySet()){
			SqlJoinInfo sql_ji = this.joinSets.get(joinSet);
			// join info is shared, only the join set is copied
			JoinSet clonedJS = joinSet.clone();
			clonedJoinSets.put(clonedJS, sql_ji);
		}
		clonedJoinMerger.setJoinSets(clonedJoinSets);
		return clonedJoinMerger;
	}
}
