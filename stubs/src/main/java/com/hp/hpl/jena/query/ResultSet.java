// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: the solutions of a SELECT.
package com.hp.hpl.jena.query;

public interface ResultSet {
	boolean hasNext();

	QuerySolution nextSolution();

	/** Solutions read so far. */
	int getRowNumber();
}
