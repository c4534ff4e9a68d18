/*
 * Finds and swaps nodes in trees of IJoinInfo linked by father, left child and right child
 * references. searchRelation walks a tree depth first, left before right, to find the
 * RelationJoinInfoAdapter leaf that covers an alias, and mergeJoinInfo puts a new node in that
 * leaf's place under its father. needMerge works on the joinSets map, which ties a JoinSet of
 * aliases to its join info, and swaps in new info when the stored relation already covers the
 * alias.
 */
package cn.edu.pelderex.dart.core.sparql.arqextend;

import cn.edu.pelderex.dart.core.sparql.AliasKey;
import cn.edu.pelderex.dart.core.sparql.IJoinInfo;
import cn.edu.pelderex.dart.core.sparql.impl.RelationJoinInfoAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JoinMerger {

	/**
	 * JoinSet keeps Object's identity equality and hash code, so joinSets finds an entry only with
	 * the same JoinSet object.
	 */
	class JoinSet {
		// implemented to merge join info

		Set<AliasKey> joins = new HashSet<AliasKey>();

		public boolean contains(AliasKey subject) {
			return joins.contains(subject);
		}

		public void add(AliasKey subject) {
			joins.add(subject);
		}

		public void addAll(JoinSet objSet) {
			this.joins.addAll(objSet.joins);
		}

	}

	public Map<JoinSet, IJoinInfo> joinSets = new HashMap<JoinSet, IJoinInfo>();

	/**
	 * Returns false only after replacing the stored entry, telling the caller no merge is needed;
	 * a missing entry, a non-relation entry or an alias the relation does not contain gives true.
	 */
	public boolean needMerge(JoinSet toMerge, IJoinInfo tobeMerged,
			AliasKey rel) {
		IJoinInfo joinInfo = joinSets.get(toMerge);
		if (joinInfo != null && joinInfo instanceof RelationJoinInfoAdapter) {
			if (joinInfo.getRelatedRelation().contains(rel)) {
				// do renew
				joinSets.put(toMerge, tobeMerged);
				return false;
			}
		}
		return true;
	}

	/**
	 * Relation leaves match by identity or isDuplicate; other nodes recurse, and the left
	 * subtree's hit wins, so when both subtrees cover the alias the left leaf is returned.
	 */
	public IJoinInfo searchRelation(IJoinInfo ji, AliasKey rel) {
		if (ji == null)
			return null;

		if (ji instanceof RelationJoinInfoAdapter) {
			for (AliasKey ak : ji.getRelatedRelation())
				if (ak == rel || ak.isDuplicate(rel))
					return ji;
			return null;
		} else {
			IJoinInfo lrs = searchRelation(ji.getLeftChild(), rel);
			if (lrs == null) {
				return searchRelation(ji.getRightChild(), rel);
			} else
				return lrs;
		}
	}

	/**
	 * A node with no father is a root and cannot be swapped, so false is returned.
	 */
	private boolean replaceChild(IJoinInfo newChild, IJoinInfo tobeReplaced) {
		IJoinInfo father = tobeReplaced.getFather();
		if (father == null) {
			return false;
		}
		if (isLeftOfFather(tobeReplaced)) {
			father.setLeftChild(newChild);
			return true;
		} else if (isRightOfFather(tobeReplaced)) {
			father.setRightChild(newChild);
			return true;
		}
		return true;
	}

	private boolean isLeftOfFather(IJoinInfo child) {
		assert (child != null);
		IJoinInfo father = child.getFather();
		if (father == null)
			return false;
		else {
			if (child == father.getLeftChild())
				return true;
			else if (child == father.getRightChild())
				return false;
			else {
				return false;
			}
		}
	}

	private boolean isRightOfFather(IJoinInfo child) {
		assert (child != null);
		IJoinInfo father = child.getFather();
		if (father == null)
			return false;
		else {
			if (child == father.getRightChild())
				return true;
			else if (child == father.getLeftChild())
				return false;
			else
				return false;
		}
	}

	/**
	 * Returns false for a null tree, for an alias no leaf covers, or when the covering leaf is the
	 * root.
	 */
	public boolean mergeJoinInfo(IJoinInfo newJoinInfo, IJoinInfo joinInfo,
			AliasKey rel) {
		if (joinInfo == null)
			return false;

		IJoinInfo ji = searchRelation(joinInfo, rel);
		if (ji != null) {
			return replaceChild(newJoinInfo, ji);
		}
		return false;
	}

}
