// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: one ORDER BY key.
package com.hp.hpl.jena.query;

import com.hp.hpl.jena.query.expr.Expr;

public class SortCondition {
	public static final int ORDER_DESCENDING = org.apache.jena.query.Query.ORDER_DESCENDING;

	private final Expr expression;
	private final int direction;

	public SortCondition(Expr expression, int direction) {
		this.expression = expression;
		this.direction = direction;
	}

	public Expr getExpression() {
		return expression;
	}

	public int getDirection() {
		return direction;
	}
}
