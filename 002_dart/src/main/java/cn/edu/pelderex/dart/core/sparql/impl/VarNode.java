package cn.edu.pelderex.dart.core.sparql.impl;

import cn.edu.pelderex.dart.core.query.IValueNode;

import java.sql.Types;

/**
 * The value node of a SPARQL variable: two VarNodes of the same variable name are equal, so a
 * VarNode made from a name finds the entry that another one put under it.
 */
public class VarNode implements IValueNode {
	private String varName;
	// The default sql type
	private int defaultSqlType = Types.VARCHAR;

	public VarNode(String varName) {
		this.varName = varName;
	}

	public int getDefaultSqlType() {
		return defaultSqlType;
	}

	public void setDefaultSqlType(int t) {
		this.defaultSqlType = t;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VarNode))
			return false;
		// Only the name counts; the SQL type is left out, so two nodes of one variable are equal
		// whatever their types, and hashCode agrees.
		return varName.equals(((VarNode) obj).varName);
	}

	@Override
	public int hashCode() {
		return varName.hashCode();
	}

	@Override
	public String toString() {
		return varName;
	}
}
