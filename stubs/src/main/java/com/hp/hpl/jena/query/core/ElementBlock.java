// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: the top of a query pattern, built once per query.
package com.hp.hpl.jena.query.core;

import java.util.Set;

public class ElementBlock extends Element {
	private final Element patternElement;
	private final Set<String> varsMentioned;

	/**
	 * @param varsMentioned names (no '?') of the non-anonymous variables in triples and GRAPH names
	 */
	public ElementBlock(Element patternElement, Set<String> varsMentioned) {
		this.patternElement = patternElement;
		this.varsMentioned = varsMentioned;
	}

	public Element getPatternElement() {
		return patternElement;
	}

	public Set<String> varsMentioned() {
		return varsMentioned;
	}

	@Override
	public void visit(ElementVisitor v) {
		v.visit(this);
	}
}
