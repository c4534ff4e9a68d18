// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: one triple of a basic graph pattern.
package com.hp.hpl.jena.query.core;

import com.hp.hpl.jena.graph.Triple;

public class ElementTriplePattern extends Element {
	private final Triple triple;

	public ElementTriplePattern(Triple triple) {
		this.triple = triple;
	}

	public Triple getTriple() {
		return triple;
	}

	@Override
	public void visit(ElementVisitor v) {
		v.visit(this);
	}
}
