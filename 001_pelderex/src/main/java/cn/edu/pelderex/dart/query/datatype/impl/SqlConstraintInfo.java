/*
 * Holds one SQL WHERE condition: a left operand, an integer operator code and a right operand.
 * Either operand may be an alias key or a plain value. An instance is filled either through its
 * setters, as the generator does for literal equality, or by handing a parsed constraint
 * expression to the where-clause generator. That generator writes the operands and operator into
 * this object.
 */
package cn.edu.pelderex.dart.query.datatype.impl;

import cn.edu.pelderex.dart.query.QueryInfo;
import cn.edu.pelderex.dart.query.util.SqlWhereGenerator;
import cn.edu.pelderex.dart.util.StaticGlobalPara;

import com.hp.hpl.jena.query.core.Constraint;
import com.hp.hpl.jena.query.expr.Expr;

import java.util.Map;

public class SqlConstraintInfo  {
	private Constraint constr;
	private QueryInfo queryInfo;
	private Map<String, AliasKey>	var2DBInstance;
	private Object leftOperand;
	private Object rightOperand;
	private int operType;
	
	public SqlConstraintInfo() {
	}
	
	public SqlConstraintInfo(Object leftOpr, int operType, String rightOpr) {
		this.leftOperand = leftOpr;
		this.operType = operType;
		this.rightOperand = rightOpr;
	}
	
	/**
	 * Passes the arguments to the where generator together with this object, which the generator
	 * fills in. None of the arguments is kept in a field here.
	 */
	public SqlConstraintInfo(Constraint constr, QueryInfo qi, Map<String, AliasKey>	var2DBInstance) {
		SqlWhereGenerator.generate(qi.getContext(), (Expr)constr, var2DBInstance, this);
	}

	public void setLeftOperand(Object leftOpr) {
		this.leftOperand = leftOpr;
	}

	public void setRightOperand(Object rightOpr) {
		this.rightOperand = rightOpr;
	}

	public void setOp(int op) {
		this.operType = op;
	}
	
	/**
	 * @return the leftOperand
	 */
	public Object getLeftOperand() {
		return leftOperand;
	}
	
	/**
	 * @return the rightOperand
	 */
	public Object getRightOperand() {
		return rightOperand;
	}
	
	/**
	 * @return the operType
	 */
	public int getOperType() {
		return operType;
	}
	
	public void setVar2DBInstance(Map<String, AliasKey> var2DBInstance){
		this.var2DBInstance = var2DBInstance;
	}

	
	public Constraint getConstraint() {
		return this.constr;
	}
	
	@Override
	public String toString() {
		String content = "";
		// An alias-key operand prints without its variable name, and any other operand prints
		// through its own toString. For example, left column p.name, EQUAL and right value 5 print
		// as 'p.name =  5', with two spaces after the operator.
		content += this.leftOperand instanceof AliasKey ? ((AliasKey)this.leftOperand).toStringWithoutAlias() : this.leftOperand;
		content += " ";
		content += this.operConverse(this.operType)+" ";
		content += " ";
		content += this.rightOperand instanceof AliasKey ? ((AliasKey)this.rightOperand).toStringWithoutAlias() : this.rightOperand;
		// the two conditions of an and/or are bracketed, so the operator binds them alone
		return this.operType == StaticGlobalPara.AND || this.operType == StaticGlobalPara.OR ? "(" + content + ")" : content;
	}

	/**
	 * Codes other than EQUAL, REGEX, AND and OR print as an empty operator.
	 */
	private String operConverse(int operType) {
		String operStr = "";
		if (operType == StaticGlobalPara.EQUAL) {
			operStr = "=";
		} else if (operType == StaticGlobalPara.REGEX) {
			operStr = "like";
		} else if (operType == StaticGlobalPara.AND) {
			operStr = "and";
		} else if (operType == StaticGlobalPara.OR) {
			operStr = "or";
		}
		return operStr;
	}
}
