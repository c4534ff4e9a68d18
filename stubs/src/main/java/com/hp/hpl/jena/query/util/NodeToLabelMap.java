// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: stable blank node labels for nodes.
package com.hp.hpl.jena.query.util;

import com.hp.hpl.jena.graph.Node;

import java.util.HashMap;
import java.util.Map;

public class NodeToLabelMap {
	private final Map<Node, String> labels = new HashMap<Node, String>();

	public String asString(Node node) {
		String label = labels.get(node);
		if (label == null) {
			label = "_:b" + labels.size();
			labels.put(node, label);
		}
		return label;
	}
}
