/*
 * Exposes the dart-core SELECT query writer in this package. It passes the writer and the element,
 * expression and template formatters straight to the parent constructor and adds no behaviour of
 * its own.
 */
package cn.edu.pelderex.dart.query.util;

import com.hp.hpl.jena.query.serializer.FormatterElement;
import com.hp.hpl.jena.query.serializer.FormatterExpr;
import com.hp.hpl.jena.query.serializer.FormatterTemplate;
import com.hp.hpl.jena.query.util.IndentedWriter;

/**
 * The SELECT query writer of dart-core, under the name SparqlQueryParser extends.
 */
public class QuerySerializer extends cn.edu.pelderex.dart.core.sparql.arqextend.QuerySerializer {

	public QuerySerializer(IndentedWriter iwriter,
			FormatterElement formatterElement, FormatterExpr formatterExpr,
			FormatterTemplate formatterTemplate) {
		super(iwriter, formatterElement, formatterExpr, formatterTemplate);
	}
}
