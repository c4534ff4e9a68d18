// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: parses with Jena 5.
package com.hp.hpl.jena.query;

public class QueryFactory {
	public static Query create(String queryString) {
		return new Query(org.apache.jena.query.QueryFactory.create(queryString));
	}
}
