// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: regex(text, pattern [, flags]).
package com.hp.hpl.jena.query.expr;

import java.util.List;

public class E_Regex extends ExprNodeFunction {
	public E_Regex(List<Expr> args) {
		super("regex", args);
	}

	public Expr getPattern() {
		return getArg(2);
	}
}
