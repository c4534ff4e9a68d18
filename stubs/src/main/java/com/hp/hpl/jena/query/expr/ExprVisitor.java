// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: visitor over expressions.
package com.hp.hpl.jena.query.expr;

public interface ExprVisitor {
	void startVisit();

	void visit(ExprNode1 expr);

	void visit(ExprNode2 expr);

	void visit(ExprNodeFunction func);

	void visit(NodeValue nv);

	void visit(NodeVar nv);

	void finishVisit();
}
