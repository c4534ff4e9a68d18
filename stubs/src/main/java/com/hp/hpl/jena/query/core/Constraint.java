// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: what a FILTER holds (always an Expr).
package com.hp.hpl.jena.query.core;

public interface Constraint {
}
