// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: a GRAPH, whose body is an ElementGroup.
package com.hp.hpl.jena.query.core;

import com.hp.hpl.jena.graph.Node;

public class ElementNamedGraph extends Element {
	private final Node graphNameNode;
	private final Element element;

	public ElementNamedGraph(Node graphNameNode, Element element) {
		this.graphNameNode = graphNameNode;
		this.element = element;
	}

	public Node getGraphNameNode() {
		return graphNameNode;
	}

	public Element getElement() {
		return element;
	}

	@Override
	public void visit(ElementVisitor v) {
		v.visit(this);
	}
}
