// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: a parsed Jena 5 query, seen through the ARQ 1.x accessors.
package com.hp.hpl.jena.query;

import com.hp.hpl.jena.query.core.ElementBlock;
import com.hp.hpl.jena.query.jena5.SyntaxConv;
import com.hp.hpl.jena.shared.PrefixMapping;

import java.util.ArrayList;
import java.util.List;

public class Query {
	final org.apache.jena.query.Query query;
	private ElementBlock queryBlock;

	Query(org.apache.jena.query.Query query) {
		this.query = query;
	}

	/** For SELECT * these are the pattern's variables. */
	public List<String> getResultVars() {
		return query.getResultVars();
	}

	public boolean isQueryResultStar() {
		return query.isQueryResultStar();
	}

	public boolean isDistinct() {
		return query.isDistinct();
	}

	public boolean hasOrderBy() {
		return query.hasOrderBy();
	}

	public List<SortCondition> getOrderBy() {
		List<SortCondition> conditions = new ArrayList<SortCondition>();
		for (org.apache.jena.query.SortCondition sc : query.getOrderBy())
			conditions.add(new SortCondition(SyntaxConv.expr(sc.getExpression()), sc.getDirection()));
		return conditions;
	}

	public boolean hasLimit() {
		return query.hasLimit();
	}

	public long getLimit() {
		return query.getLimit();
	}

	public boolean hasOffset() {
		return query.hasOffset();
	}

	public long getOffset() {
		return query.getOffset();
	}

	/** A copy of the query's prefixes in an old-Jena mapping. */
	public PrefixMapping getPrefixMapping() {
		// Changes to this copy do not reach the query, unlike ARQ, whose mapping is the query's
		// own.
		return PrefixMapping.Factory.create().setNsPrefixes(query.getPrefixMapping().getNsPrefixMap());
	}

	/** Converted from the Jena 5 pattern once, then shared. */
	public ElementBlock getQueryBlock() {
		if (queryBlock == null)
			queryBlock = SyntaxConv.block(query);
		return queryBlock;
	}

	/** Only SELECT queries can be visited. */
	public void visit(QueryVisitor visitor) {
		if (!query.isSelectType())
			throw new UnsupportedOperationException("Only SELECT queries can be visited");
		visitor.startVisit(this);
		visitor.visitPrologue(this);
		visitor.visitSelectResultForm(this);
		visitor.visitQueryPattern(this);
		visitor.visitOrderBy(this);
		visitor.visitLimit(this);
		visitor.visitOffset(this);
		visitor.finishVisit(this);
	}

	@Override
	public String toString() {
		return query.toString();
	}
}
