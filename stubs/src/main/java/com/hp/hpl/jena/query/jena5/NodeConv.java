// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: converts nodes between old Jena and Jena 5.
package com.hp.hpl.jena.query.jena5;

import com.hp.hpl.jena.datatypes.TypeMapper;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.rdf.model.AnonId;

import org.apache.jena.graph.NodeFactory;

public class NodeConv {
	private static final String XSD_STRING = "http://www.w3.org/2001/XMLSchema#string";

	/** Variables keep their names (anonymous ones start with '?'); xsd:string becomes a plain literal. */
	public static Node toOld(org.apache.jena.graph.Node n) {
		if (n.isVariable())
			return Node.createVariable(n.getName());
		if (n.isURI())
			return Node.createURI(n.getURI());
		if (n.isBlank())
			return Node.createAnon(new AnonId(n.getBlankNodeLabel()));
		String lex = n.getLiteralLexicalForm();
		if (!n.getLiteralLanguage().isEmpty())
			return Node.createLiteral(lex, n.getLiteralLanguage(), false);
		if (n.getLiteralDatatypeURI().equals(XSD_STRING))
			return Node.createLiteral(lex);
		return Node.createLiteral(lex, "", TypeMapper.getInstance().getSafeTypeByName(n.getLiteralDatatypeURI()));
	}

	/** For a triple of an old-Jena model: URIs, blank nodes and literals. */
	public static org.apache.jena.graph.Node toNew(Node n) {
		if (n.isURI())
			return NodeFactory.createURI(n.getURI());
		if (n.isBlank())
			return NodeFactory.createBlankNode(n.getBlankNodeLabel());
		String lex = n.getLiteralLexicalForm();
		String lang = n.getLiteralLanguage();
		if (lang != null && !lang.isEmpty())
			return NodeFactory.createLiteralLang(lex, lang);
		if (n.getLiteralDatatypeURI() == null)
			return NodeFactory.createLiteralString(lex);
		return NodeFactory.createLiteralDT(lex,
				org.apache.jena.datatypes.TypeMapper.getInstance().getSafeTypeByName(n.getLiteralDatatypeURI()));
	}
}
