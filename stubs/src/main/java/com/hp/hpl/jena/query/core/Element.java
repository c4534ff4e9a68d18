// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: a node of the query pattern tree.
package com.hp.hpl.jena.query.core;

public abstract class Element {
	public abstract void visit(ElementVisitor v);
}
