// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: a FILTER or ORDER BY expression; toString() gives SPARQL syntax.
package com.hp.hpl.jena.query.expr;

import com.hp.hpl.jena.query.core.Constraint;

public interface Expr extends Constraint {
	default boolean isVariable() {
		return false;
	}

	/** The variable name without '?', or null for anything but a variable. */
	default String getVarName() {
		return null;
	}

	void visit(ExprVisitor v);
}
