// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: prefixes and blank node labels used when writing SPARQL.
package com.hp.hpl.jena.query.serializer;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.util.NodeToLabelMap;
import com.hp.hpl.jena.shared.PrefixMapping;

public class SerializationContext {
	private final PrefixMapping prefixMapping;
	private final NodeToLabelMap bNodeMap;

	/** Null arguments give an empty mapping and a fresh label map; the query is not used. */
	public SerializationContext(Query query, PrefixMapping prefixMapping, NodeToLabelMap bNodeMap) {
		this.prefixMapping = prefixMapping != null ? prefixMapping : PrefixMapping.Factory.create();
		this.bNodeMap = bNodeMap != null ? bNodeMap : new NodeToLabelMap();
	}

	public PrefixMapping getPrefixMapping() {
		return prefixMapping;
	}

	public NodeToLabelMap getBNodeMap() {
		return bNodeMap;
	}
}
