/*
 * Holds the ON condition of a join between two columns. It prints as left column, equals sign,
 * right column with no spaces, for example p.id=d.owner.
 */
package cn.edu.pelderex.dart.query.datatype.impl;

public class SqlJoinConditionInfo {
	private SqlColumnInfo leftCol;
	private SqlColumnInfo rightCol;
	private String operType;
	
	public SqlJoinConditionInfo(SqlColumnInfo leftCol, SqlColumnInfo rightCol, String operType) {
		this.leftCol = leftCol;
		this.rightCol = rightCol;
		this.operType = operType;
	}
	
	@Override
	public String toString() {
		String content = "";
		// Always renders with equals, whatever operator was given.
		String operType = "=";
		content = this.leftCol + operType + this.rightCol;
		return content;
	}
}
