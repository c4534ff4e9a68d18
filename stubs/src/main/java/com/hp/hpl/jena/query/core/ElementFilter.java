// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: a FILTER.
package com.hp.hpl.jena.query.core;

public class ElementFilter extends Element {
	private final Constraint constraint;

	public ElementFilter(Constraint constraint) {
		this.constraint = constraint;
	}

	public Constraint getConstraint() {
		return constraint;
	}

	@Override
	public void visit(ElementVisitor v) {
		v.visit(this);
	}
}
