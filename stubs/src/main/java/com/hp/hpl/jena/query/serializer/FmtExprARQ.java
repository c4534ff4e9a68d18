// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: writes an expression in SPARQL infix syntax.
package com.hp.hpl.jena.query.serializer;

import com.hp.hpl.jena.query.expr.Expr;
import com.hp.hpl.jena.query.util.IndentedWriter;

public class FmtExprARQ implements FormatterExpr {
	private final IndentedWriter out;

	/**
	 * The context is ignored, so constants come out with full <IRI>s; ARQ's formatter writes them
	 * with the context's prefixes.
	 */
	public FmtExprARQ(IndentedWriter out, SerializationContext cxt) {
		this.out = out;
	}

	@Override
	public void format(Expr expr) {
		out.print(expr.toString());
	}
}
