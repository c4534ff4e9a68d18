// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: a binary operator (=, !=, <, &&, +, ...).
package com.hp.hpl.jena.query.expr;

public class ExprNode2 implements Expr {
	private final String opSymbol;
	private final String opName;
	private final Expr left;
	private final Expr right;

	public ExprNode2(String opSymbol, String opName, Expr left, Expr right) {
		this.opSymbol = opSymbol;
		this.opName = opName;
		this.left = left;
		this.right = right;
	}

	public Expr getLeft() {
		return left;
	}

	public Expr getRight() {
		return right;
	}

	/** The SPARQL operator, e.g. "=". */
	public String getOpSymbol() {
		return opSymbol;
	}

	/** The function-style name, e.g. "eq". */
	public String getOpName() {
		return opName;
	}

	@Override
	public void visit(ExprVisitor v) {
		v.visit(this);
	}

	@Override
	public String toString() {
		return "( " + left + " " + opSymbol + " " + right + " )";
	}
}
