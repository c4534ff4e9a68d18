// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: writes expressions as SPARQL.
package com.hp.hpl.jena.query.serializer;

import com.hp.hpl.jena.query.expr.Expr;

public interface FormatterExpr {
	void format(Expr expr);
}
