// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: a simple string literal.
package com.hp.hpl.jena.query.expr.nodevalue;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.expr.NodeValue;

public class NodeValueString extends NodeValue {
	public NodeValueString(Node node) {
		super(node);
	}
}
