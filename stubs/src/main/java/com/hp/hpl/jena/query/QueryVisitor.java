// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: the steps Query.visit walks a SELECT query through, in textual order.
package com.hp.hpl.jena.query;

public interface QueryVisitor {
	void startVisit(Query query);

	void visitPrologue(Query query);

	void visitSelectResultForm(Query query);

	void visitQueryPattern(Query query);

	void visitOrderBy(Query query);

	void visitLimit(Query query);

	void visitOffset(Query query);

	void finishVisit(Query query);
}
