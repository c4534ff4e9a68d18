// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: a { ... } group, elements in textual order.
package com.hp.hpl.jena.query.core;

import java.util.List;

public class ElementGroup extends Element {
	private final List<Element> elements;

	public ElementGroup(List<Element> elements) {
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
