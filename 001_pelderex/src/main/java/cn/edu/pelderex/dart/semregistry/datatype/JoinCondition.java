/*
 * Holds one join predicate: left and right column operands plus an operator string, stored by the
 * constructor and read back through plain getters.
 */
package cn.edu.pelderex.dart.semregistry.datatype;

public class JoinCondition {
	JColumnInfo leftOperand;
	JColumnInfo rightOperand;
	String operType;

	public JoinCondition(JColumnInfo leftOper, JColumnInfo rightOper,
			String operType) {
		this.leftOperand = leftOper;
		this.rightOperand = rightOper;
		this.operType = operType;
	}

	public JColumnInfo getLeftOperand() {
		return leftOperand;
	}

	public JColumnInfo getRightOperand() {
		return rightOperand;
	}

	public String getOperType() {
		return operType;
	}
}
