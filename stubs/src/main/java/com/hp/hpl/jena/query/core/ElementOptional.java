// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: an OPTIONAL, whose body is an ElementGroup.
package com.hp.hpl.jena.query.core;

public class ElementOptional extends Element {
	private final Element element;

	public ElementOptional(Element element) {
		this.element = element;
	}

	public Element getElement() {
		return element;
	}

	@Override
	public void visit(ElementVisitor v) {
		v.visit(this);
	}
}
