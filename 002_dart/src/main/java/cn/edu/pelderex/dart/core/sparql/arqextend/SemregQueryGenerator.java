/*
 * Rewrites a parsed SPARQL query through Jena ARQ's serializer and records facts about it in a
 * QueryInfo. generate first copies result variables, order-by expressions, distinct and limit into
 * the QueryInfo, then serializes the query with a SemregQueryPatternGenerator as element
 * formatter, which wraps the pattern in a GRAPH block and swaps triple objects for generated
 * variables. visitSelectResultForm writes VAR_TEMP_TAG in place of the variable list, and generate
 * afterwards replaces that tag with the variables gathered during serialization.
 */
package cn.edu.pelderex.dart.core.sparql.arqextend;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.SortCondition;
import com.hp.hpl.jena.query.serializer.FmtExprARQ;
import com.hp.hpl.jena.query.serializer.FmtTemplateARQ;
import com.hp.hpl.jena.query.serializer.FormatterElement;
import com.hp.hpl.jena.query.serializer.FormatterExpr;
import com.hp.hpl.jena.query.serializer.FormatterTemplate;
import com.hp.hpl.jena.query.serializer.SerializationContext;
import com.hp.hpl.jena.query.util.IndentedLineBuffer;
import com.hp.hpl.jena.query.util.IndentedWriter;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class SemregQueryGenerator extends QuerySerializer {

	SemregQueryGenerator(IndentedWriter iwriter,
			FormatterElement formatterElement, FormatterExpr formatterExpr,
			FormatterTemplate formatterTemplate) {
		super(iwriter, formatterElement, formatterExpr, formatterTemplate);
	}

	public static QueryInfo generate(Query query) {
		QueryInfo qi = new QueryInfo();

		// Store vars of select.
		for (String var : query.getResultVars()) {
			qi.addVarInSelect(var);
		}

		// Store order by information
		if (query.hasOrderBy()) {
			qi.setHasOrderBy(true);
			for (SortCondition sc : query.getOrderBy()) {
				qi.addVarInOrderBy(sc.getExpression().toString());
			}
		}

		// Store distinct information
		if (query.isDistinct())
			qi.setDistinct(true);

		// Store limit
		if (query.hasLimit()) {
			qi.setHasLimit(true);
			qi.setLimitNum(query.getLimit());
		}

		// Store query pattern information.
		IndentedLineBuffer buff = new IndentedLineBuffer();
		// The context goes into qi before the pattern generator is built, because that constructor
		// reads qi.getContext().
		SerializationContext cxt = new SerializationContext(query,
				query.getPrefixMapping(), null);
		qi.setContext(cxt);

		FormatterTemplate fmtTemplate = new FmtTemplateARQ(
				buff.getIndentedWriter(), cxt);
		FormatterExpr fmtExpr = new FmtExprARQ(buff.getIndentedWriter(), cxt);

		SemregQueryPatternGenerator sqpg = new SemregQueryPatternGenerator(
				buff.getIndentedWriter(), qi);
		SemregQueryGenerator sqg = new SemregQueryGenerator(
				buff.getIndentedWriter(), sqpg, fmtExpr, fmtTemplate);
		query.visit(sqg);

		String newQuery = buff.toString();
		// DO replace the select clause

		Set<String> vars = new LinkedHashSet<String>();
		vars.addAll(qi.newVarsMapped());
		Iterator<String> varIter = qi.varMentionedIterator();
		while (varIter.hasNext())
			vars.add(varIter.next());

		StringBuilder sb = new StringBuilder(" ");
		if (!vars.isEmpty()) {
			for (String var : vars)
				sb.append("?").append(var).append(" ");
			sb.append("?").append(qi.getDartGraphVarName()).append(" ");
		} else {
			// With no variables at all the tag becomes *, and the graph variable is not added.
			sb.append(" * ");
		}
		// Only the first occurrence of the tag is replaced.
		qi.setRewritedQuery(newQuery.replaceFirst(VAR_TEMP_TAG, sb.toString()));

		return qi;
	}

	public static String VAR_TEMP_TAG = "#DART_VAR_TAG#";

	/**
	 * The variable list is left as a placeholder for generate to fill, while DISTINCT is still
	 * written here.
	 */
	@Override
	public void visitSelectResultForm(Query query) {
		out.print("SELECT ");
		if (query.isDistinct())
			out.print("DISTINCT ");
		out.print(" ");
		out.print(VAR_TEMP_TAG);
		out.newline();
	}

}
