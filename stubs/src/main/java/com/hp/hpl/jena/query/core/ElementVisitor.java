// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: visitor over the pattern tree.
package com.hp.hpl.jena.query.core;

public interface ElementVisitor {
	void visit(ElementExtension el);

	void visit(ElementTriplePattern el);

	void visit(ElementBlock el);

	void visit(ElementFilter el);

	void visit(ElementUnion el);

	void visit(ElementGroup el);

	void visit(ElementOptional el);

	void visit(ElementNamedGraph el);

	void visit(ElementUnsaid el);
}
