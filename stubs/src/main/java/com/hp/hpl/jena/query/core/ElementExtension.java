// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: never built from Jena 5; only a type of ElementVisitor.
package com.hp.hpl.jena.query.core;

public class ElementExtension extends Element {
	@Override
	public void visit(ElementVisitor v) {
		v.visit(this);
	}
}
