// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: a unary operator (!, unary - and +).
package com.hp.hpl.jena.query.expr;

public class ExprNode1 implements Expr {
	private final String opSymbol;
	private final Expr expr;

	public ExprNode1(String opSymbol, Expr expr) {
		this.opSymbol = opSymbol;
		this.expr = expr;
	}

	public Expr getExpr() {
		return expr;
	}

	/** The SPARQL operator, e.g. "!". */
	public String getOpSymbol() {
		return opSymbol;
	}

	@Override
	public void visit(ExprVisitor v) {
		v.visit(this);
	}

	@Override
	public String toString() {
		return "( " + opSymbol + " " + expr + " )";
	}
}
