// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: a constant (IRI or literal) holding an old-Jena Node.
package com.hp.hpl.jena.query.expr;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.serializer.SerializationContext;
import com.hp.hpl.jena.shared.PrefixMapping;

import java.util.Map;

public class NodeValue implements Expr {
	private static final String XSD = "http://www.w3.org/2001/XMLSchema#";

	private final Node node;

	public NodeValue(Node node) {
		this.node = node;
	}

	/** A literal with neither language nor datatype (xsd:string comes in as such). */
	public boolean isString() {
		return node.isLiteral() && node.getLiteralDatatypeURI() == null
				&& (node.getLiteralLanguage() == null || node.getLiteralLanguage().isEmpty());
	}

	/** The lexical form, unquoted. */
	public String getString() {
		return node.getLiteralLexicalForm();
	}

	/**
	 * SPARQL term syntax: IRIs as prefixed names when the context's mapping allows, numbers and
	 * booleans bare, other literals quoted with their language or datatype.
	 */
	public String asQuotedString(SerializationContext cxt) {
		if (node.isURI())
			return iri(cxt.getPrefixMapping(), node.getURI());
		if (node.isBlank())
			return cxt.getBNodeMap().asString(node);
		String lex = node.getLiteralLexicalForm();
		String dt = node.getLiteralDatatypeURI();
		if (dt == null) {
			String lang = node.getLiteralLanguage();
			return quote(lex) + (lang == null || lang.isEmpty() ? "" : "@" + lang);
		}
		if (isBare(dt, lex))
			return lex;
		return quote(lex) + "^^" + iri(cxt.getPrefixMapping(), dt);
	}

	private static boolean isBare(String dt, String lex) {
		if (dt.equals(XSD + "integer"))
			return lex.matches("[+-]?[0-9]+");
		if (dt.equals(XSD + "decimal"))
			return lex.matches("[+-]?[0-9]*\\.[0-9]+");
		if (dt.equals(XSD + "double"))
			return lex.matches("[+-]?([0-9]+\\.?[0-9]*|\\.[0-9]+)[eE][+-]?[0-9]+");
		return dt.equals(XSD + "boolean") && lex.matches("true|false");
	}

	private static String iri(PrefixMapping pm, String uri) {
		for (Object o : pm.getNsPrefixMap().entrySet()) {
			Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
			String ns = (String) e.getValue();
			if (uri.startsWith(ns) && uri.substring(ns.length()).matches("(\\w([\\w.-]*[\\w-])?)?"))
				return e.getKey() + ":" + uri.substring(ns.length());
		}
		return "<" + uri + ">";
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default: sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	@Override
	public void visit(ExprVisitor v) {
		v.visit(this);
	}

	@Override
	public String toString() {
		return asQuotedString(new SerializationContext(null, null, null));
	}
}
