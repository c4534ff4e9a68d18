// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: writes a pattern tree as SPARQL; subclasses change how triples and elements come out.
package com.hp.hpl.jena.query.serializer;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Constants;
import com.hp.hpl.jena.query.core.Element;
import com.hp.hpl.jena.query.core.ElementBlock;
import com.hp.hpl.jena.query.core.ElementExtension;
import com.hp.hpl.jena.query.core.ElementFilter;
import com.hp.hpl.jena.query.core.ElementGroup;
import com.hp.hpl.jena.query.core.ElementNamedGraph;
import com.hp.hpl.jena.query.core.ElementOptional;
import com.hp.hpl.jena.query.core.ElementTriplePattern;
import com.hp.hpl.jena.query.core.ElementUnion;
import com.hp.hpl.jena.query.core.ElementUnsaid;
import com.hp.hpl.jena.query.expr.Expr;
import com.hp.hpl.jena.query.expr.NodeValue;
import com.hp.hpl.jena.query.util.IndentedWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FmtElementARQ implements FormatterElement {
	private final IndentedWriter out;
	private final SerializationContext context;

	public FmtElementARQ(IndentedWriter out, SerializationContext context) {
		this.out = out;
		this.context = context;
	}

	@Override
	public void visit(ElementBlock el) {
		if (el.getPatternElement() != null)
			el.getPatternElement().visit(this);
	}

	/** Each run of consecutive triples goes to formatTriples as one list. */
	@Override
	public void visit(ElementGroup el) {
		out.print("{");
		out.incIndent(2);
		out.newline();
		List<Triple> triples = new ArrayList<Triple>();
		for (Element e : el.getElements()) {
			if (e instanceof ElementTriplePattern) {
				triples.add(((ElementTriplePattern) e).getTriple());
			} else {
				if (!triples.isEmpty())
					formatTriples(triples);
				triples = new ArrayList<Triple>();
				e.visit(this);
				out.newline();
			}
		}
		if (!triples.isEmpty())
			formatTriples(triples);
		out.decIndent(2);
		out.print("}");
	}

	@Override
	public void visit(ElementTriplePattern el) {
		formatTriples(Collections.singletonList(el.getTriple()));
	}

	@Override
	public void visit(ElementOptional el) {
		out.print("OPTIONAL ");
		el.getElement().visit(this);
	}

	@Override
	public void visit(ElementUnion el) {
		for (int i = 0; i < el.getElements().size(); i++) {
			if (i > 0) {
				out.newline();
				out.print("UNION");
				out.newline();
			}
			el.getElements().get(i).visit(this);
		}
	}

	@Override
	public void visit(ElementNamedGraph el) {
		out.print("GRAPH " + slotToString(context, el.getGraphNameNode()) + " ");
		el.getElement().visit(this);
	}

	@Override
	public void visit(ElementFilter el) {
		out.print("FILTER ( ");
		new FmtExprARQ(out, context).format((Expr) el.getConstraint());
		out.print(" )");
	}

	@Override
	public void visit(ElementUnsaid el) {
		throw new UnsupportedOperationException("ElementUnsaid");
	}

	@Override
	public void visit(ElementExtension el) {
		throw new UnsupportedOperationException("ElementExtension");
	}

	/** Writes each triple as "s p o ." on its own line. */
	protected void formatTriples(List triples) {
		for (Object o : triples) {
			Triple t = (Triple) o;
			out.print(slotToString(context, t.getSubject()) + " " + slotToString(context, t.getPredicate())
					+ " " + slotToString(context, t.getObject()) + " .");
			out.newline();
		}
	}

	/** A variable as ?name (an anonymous one as a blank node label), anything else as NodeValue writes it. */
	protected String slotToString(SerializationContext cxt, Node node) {
		if (!node.isVariable())
			return new NodeValue(node).asQuotedString(cxt);
		if (node.getName().startsWith(Constants.anonVarMarker))
			return cxt.getBNodeMap().asString(node);
		return "?" + node.getName();
	}
}
