// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: one solution of a SELECT.
package com.hp.hpl.jena.query;

import com.hp.hpl.jena.rdf.model.RDFNode;

import java.util.Iterator;

public interface QuerySolution {
	/** The bound variables only. */
	Iterator<String> varNames();

	RDFNode get(String varName);
}
