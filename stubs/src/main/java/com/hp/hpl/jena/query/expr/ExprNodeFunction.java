// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: a function call (regex, bound, str, IN, <iri>(...), ...).
package com.hp.hpl.jena.query.expr;

import java.util.List;

public class ExprNodeFunction implements Expr {
	private final String name;
	private final List<Expr> args;

	/**
	 * @param name the SPARQL function name, "<iri>" for an extension function, "in" or "notin" for IN lists
	 */
	public ExprNodeFunction(String name, List<Expr> args) {
		this.name = name;
		this.args = args;
	}

	/** Counts from 1. */
	public Expr getArg(int i) {
		return args.get(i - 1);
	}

	@Override
	public void visit(ExprVisitor v) {
		v.visit(this);
	}

	@Override
	public String toString() {
		if (name.equals("in") || name.equals("notin"))
			return "( " + args.get(0) + (name.equals("in") ? " IN " : " NOT IN ")
					+ join(args.subList(1, args.size())) + " )";
		return name + join(args);
	}

	private static String join(List<Expr> exprs) {
		StringBuilder sb = new StringBuilder("(");
		for (Expr e : exprs)
			sb.append(sb.length() > 1 ? ", " : "").append(e);
		return sb.append(")").toString();
	}
}
