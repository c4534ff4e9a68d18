// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: one run of a query.
package com.hp.hpl.jena.query;

public interface QueryExecution {
	ResultSet execSelect();

	void close();
}
