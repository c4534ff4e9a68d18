/*
 * Builds a QueryInfo from a parsed ARQ query and produces a rewritten query string. generate
 * copies the result variables, order-by expressions, distinct flag and limit, then serializes the
 * query again with this class. The overridden select clause prints a placeholder tag, and
 * SparqlQueryPatternGenerator writes the WHERE part while recording mentioned variables, filters,
 * new variable mappings and the graph variable in the same QueryInfo. Finally the placeholder is
 * replaced with those mentioned and mapped variables plus the graph variable, or with * when there
 * are none.
 */
package cn.edu.pelderex.dart.query.util;

import cn.edu.pelderex.dart.query.QueryInfo;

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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 工具类，生成query info，并改写查询的select部分
 *
 */
public class SparqlQueryParser extends QuerySerializer{

	/**
	 * Package-private constructor; generate creates the instance that visits the query.
	 */
	SparqlQueryParser(
			IndentedWriter iwriter,
			FormatterElement formatterElement,
			FormatterExpr formatterExpr,
			FormatterTemplate formatterTemplate) {
		super(iwriter, formatterElement, formatterExpr, formatterTemplate);
	}

	public static QueryInfo generate(Query query){
		QueryInfo qi = new QueryInfo();
		
		// add result vars
		List<String> varList = new ArrayList<String>();
		for(Object var : query.getResultVars()){
			varList.add((String)var);
			qi.addVarInSelect((String)var);
		}
		qi.setVarList(varList);
		
		// has order by
		if(query.hasOrderBy()){
			qi.hasOrderBy = true;
			for(Object var : query.getOrderBy()){
				SortCondition sc = (SortCondition)var;
				// Stores the text of the whole sort expression, which can be more than a bare
				// variable name.
				qi.addVarInOrderBy(sc.getExpression().toString());
			}
		}
		
		// distinct
		if(query.isDistinct()){
			qi.isDistinct = true;
		}
		
		if(query.hasLimit()){
			qi.hasLimit = true;
			qi.setLimitNum(query.getLimit());
		}
		
		// rewrited query, change query's select portion
		IndentedLineBuffer buff = new IndentedLineBuffer();
		
		// The context must be set on qi before the pattern generator is built, because its
		// constructor reads qi.getContext().
		SerializationContext cxt = new SerializationContext(query, query.getPrefixMapping(), null);
		// set context
		qi.setContext(cxt);
		FormatterTemplate fmtTemplate =
            new FmtTemplateARQ(buff.getIndentedWriter(), cxt);
        FormatterExpr fmtExpr =
            new FmtExprARQ(buff.getIndentedWriter(), cxt);
		
        SparqlQueryPatternGenerator sqpg = new SparqlQueryPatternGenerator(buff.getIndentedWriter(), qi);
		SparqlQueryParser sqp = new SparqlQueryParser(buff.getIndentedWriter(), sqpg, fmtExpr, fmtTemplate);
		// Visiting writes the rewritten query into buff and fills qi with the variables and
		// constraints met in the pattern.
		query.visit(sqp);
		
		String newQuery = buff.toString();
		// replace select
		Set<String> vars = new LinkedHashSet<String>();
		Iterator<String> varIter = qi.varMentionedIterator();
		while(varIter.hasNext()){
			vars.add(varIter.next());
		}
		vars.addAll(qi.newVarsMapped());
		StringBuilder sb = new StringBuilder(" ");
		if(!vars.isEmpty()){
			for(String var : vars){
				sb.append("?").append(var).append(" ");
			}
			// add graph variable
			sb.append("?").append(qi.getDartGraphVarName()).append(" ");
		}else{
			// With no variables the projection becomes *, and the graph variable is not added.
			sb.append(" * ");
		}
		
		// Only the first occurrence is replaced, which is the tag printed by
		// visitSelectResultForm.
		qi.setRewritedQuery(newQuery.replaceFirst(VAR_TEMP_TAG, sb.toString()));
		return qi;
	}
	// template for variables
	public static String VAR_TEMP_TAG = "#DART_VAR_TAG#";
	@Override
	public void visitSelectResultForm(Query query){
		// Prints SELECT, optionally DISTINCT, and then the placeholder in place of the original
		// projection.
		out.print("SELECT ");
        if ( query.isDistinct() )
        out.print("DISTINCT ") ;
        out.print(" ");
		out.print(VAR_TEMP_TAG);
        out.newline();
	}
}
