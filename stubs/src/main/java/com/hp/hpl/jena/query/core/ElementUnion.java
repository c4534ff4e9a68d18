// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: a UNION, one ElementGroup per branch.
package com.hp.hpl.jena.query.core;

import java.util.List;

public class ElementUnion extends Element {
	private final List<Element> elements;

	public ElementUnion(List<Element> elements) {
		this.elements = elements;
	}

	public List<Element> getElements() {
		return elements;
	}

	@Override
	public void visit(ElementVisitor v) {
		v.visit(this);
	}
}
