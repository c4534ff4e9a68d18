package cn.edu.pelderex.dart.query.datatype.impl;

/**
 * Equality condition between two columns of a join.
 */
public class SqlJoinConditionInfo {
	private SqlColumnInfo leftCol;
	private SqlColumnInfo rightCol;
	private String operand;
	
	public SqlJoinConditionInfo(SqlColumnInfo leftCol, SqlColumnInfo rightCol, String operand) {
		this.leftCol = leftCol;
		this.rightCol = rightCol;
		this.operand = operand;
	}
	
	@Override
	public String toString() {
		String content = "";
		// Always renders with equals, whatever operand was given.
		String operand = "=";
		content = this.leftCol + operand + this.rightCol;
		return content;
	}
}
