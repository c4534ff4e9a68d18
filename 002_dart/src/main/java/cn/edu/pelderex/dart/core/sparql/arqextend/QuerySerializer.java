/*
 * Writes a parsed SELECT query back as SPARQL text as an ARQ QueryVisitor: the query's visit call
 * invokes these methods, and each appends its clause to the shared IndentedWriter. Prefixes come
 * first, then SELECT with DISTINCT and either * or the result variables. WHERE follows with the
 * pattern written by the element formatter, then ORDER BY, LIMIT and OFFSET when the query has
 * them. finishVisit flushes the writer. Only out is printed to here; the pattern and the sort
 * expressions are written by the formatters.
 */
package cn.edu.pelderex.dart.core.sparql.arqextend;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryVisitor;
import com.hp.hpl.jena.query.SortCondition;
import com.hp.hpl.jena.query.serializer.FormatterElement;
import com.hp.hpl.jena.query.serializer.FormatterExpr;
import com.hp.hpl.jena.query.serializer.FormatterTemplate;
import com.hp.hpl.jena.query.util.IndentedWriter;

import java.util.Map;

/**
 * Writes a SELECT query as SPARQL text: PREFIX lines, the result form, the WHERE pattern through
 * the element formatter, then ORDER BY, LIMIT and OFFSET. Subclasses rewrite the result form.
 */
public class QuerySerializer implements QueryVisitor {

	protected IndentedWriter out;
	FormatterElement fmtElement;
	FormatterExpr fmtExpr;
	FormatterTemplate fmtTemplate;

	public QuerySerializer(IndentedWriter iwriter,
			FormatterElement formatterElement, FormatterExpr formatterExpr,
			FormatterTemplate formatterTemplate) {
		this.out = iwriter;
		this.fmtElement = formatterElement;
		this.fmtExpr = formatterExpr;
		this.fmtTemplate = formatterTemplate;
	}

	@Override
	public void startVisit(Query query) {
	}

	/**
	 * The element formatter writes prefixed names from the same mapping, so every prefix is declared.
	 */
	@Override
	public void visitPrologue(Query query) {
		for (Object o : query.getPrefixMapping().getNsPrefixMap().entrySet()) {
			Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
			out.print("PREFIX " + e.getKey() + ": <" + e.getValue() + ">");
			out.newline();
		}
	}

	@Override
	public void visitSelectResultForm(Query query) {
		out.print("SELECT ");
		if (query.isDistinct())
			out.print("DISTINCT ");
		if (query.isQueryResultStar())
			out.print("*");
		else
			for (String var : query.getResultVars())
				out.print("?" + var + " ");
		out.newline();
	}

	@Override
	public void visitQueryPattern(Query query) {
		out.print("WHERE");
		out.newline();
		query.getQueryBlock().visit(fmtElement);
		out.newline();
	}

	@Override
	public void visitOrderBy(Query query) {
		if (!query.hasOrderBy())
			return;
		out.print("ORDER BY");
		for (SortCondition sc : query.getOrderBy()) {
			// Any direction other than descending, including the default, is written as ASC; ORDER
			// BY ?c ?p becomes ORDER BY ASC(?c) ASC(?p).
			out.print(sc.getDirection() == SortCondition.ORDER_DESCENDING ? " DESC(" : " ASC(");
			fmtExpr.format(sc.getExpression());
			out.print(")");
		}
		out.newline();
	}

	@Override
	public void visitLimit(Query query) {
		if (query.hasLimit()) {
			out.print("LIMIT " + query.getLimit());
			out.newline();
		}
	}

	@Override
	public void visitOffset(Query query) {
		if (query.hasOffset()) {
			out.print("OFFSET " + query.getOffset());
			out.newline();
		}
	}

	@Override
	public void finishVisit(Query query) {
		// Flushing after the last clause makes all buffered text reach the writer's destination.
		out.flush();
	}
}
