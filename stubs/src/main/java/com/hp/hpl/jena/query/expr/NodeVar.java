// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: a variable.
package com.hp.hpl.jena.query.expr;

public class NodeVar implements Expr {
	private final String varName;

	public NodeVar(String varName) {
		this.varName = varName;
	}

	@Override
	public boolean isVariable() {
		return true;
	}

	@Override
	public String getVarName() {
		return varName;
	}

	@Override
	public void visit(ExprVisitor v) {
		v.visit(this);
	}

	@Override
	public String toString() {
		return "?" + varName;
	}
}
