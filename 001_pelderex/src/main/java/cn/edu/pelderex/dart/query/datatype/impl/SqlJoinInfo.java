/*
 * Builds a binary tree of inner joins. Each leaf holds one table alias key, and each inner node
 * joins a left and a right subtree on a condition. Setting a child also sets that child's parent
 * link. toString renders the nested FROM expression; for example, leaves 'person p' and 'dept d'
 * with condition p.dep=d.id give ' (person p inner join dept d on p.dep=d.id) '.
 */
package cn.edu.pelderex.dart.query.datatype.impl;

public class SqlJoinInfo {
	private boolean isLeafNode = false;
	private AliasKey nodeValue;
	private SqlJoinInfo leftNode;
	private SqlJoinInfo rightNode;
	private SqlJoinInfo parentNode;
	private SqlJoinConditionInfo joinCondition;
	private SqlJoinInfo nextSibling;
	
	public SqlJoinInfo(){
	}
	
	public SqlJoinInfo(AliasKey nodeValue) {
		this.nodeValue = nodeValue;
		this.isLeafNode = true;
	}
	
	public boolean isLeafNode() {
		return this.isLeafNode;
	}
	
	public void setLeftNode(SqlJoinInfo ln) {
		this.leftNode = ln;
		ln.setParent(this);
	}
	
	public void setRightNode(SqlJoinInfo rn) {
		this.rightNode = rn;
		rn.setParent(this);
	}
	
	public void setParent(SqlJoinInfo pn) {
		this.parentNode = pn;
	}
	
	public void setCondition(SqlJoinConditionInfo joinCon) {
		this.joinCondition = joinCon;
	}
	
	public SqlJoinInfo getParent() {
		return this.parentNode;
	}
	
	public SqlJoinInfo getLeftNode() {
		return this.leftNode;
	}
	
	public SqlJoinInfo getRightNode() {
		return this.rightNode;
	}
	
	/**
	 * Searches depth-first, left subtree first, for the leaf whose key matches and returns null if
	 * none does. Every inner node reached needs both children set.
	 */
	public SqlJoinInfo searchNode(AliasKey ak) {
		if (this.isLeafNode) {
			if (this.nodeValue.equals(ak))
				return this;
			else return null;
		}else{
			SqlJoinInfo lrs = this.leftNode.searchNode(ak);
			if (lrs == null)
				lrs = this.rightNode.searchNode(ak);
			return lrs;
		}
	}
	@Override
	public String toString() {
		String content = "";
		if (this.isLeafNode) {
			content += this.nodeValue;
		} else {
			content += " (";
			content += this.leftNode;
			content += " ";
			content += "inner join ";
			content += this.rightNode;
			content += " ";
			content += "on ";
			content += this.joinCondition;
			content += ") ";
		}
		return content;
	}
}
