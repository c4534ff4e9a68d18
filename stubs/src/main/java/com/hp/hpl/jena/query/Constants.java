// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: constants.
package com.hp.hpl.jena.query;

public class Constants {
	/** Jena 5 turns query blank nodes into variables named ?0, ?1, ..., whose names start with this. */
	public static final String anonVarMarker = "?";
}
