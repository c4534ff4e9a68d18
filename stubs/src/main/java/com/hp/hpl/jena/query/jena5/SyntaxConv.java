// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: turns a Jena 5 query pattern into the ARQ 1.x tree.
package com.hp.hpl.jena.query.jena5;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Constants;
import com.hp.hpl.jena.query.core.Element;
import com.hp.hpl.jena.query.core.ElementBlock;
import com.hp.hpl.jena.query.core.ElementFilter;
import com.hp.hpl.jena.query.core.ElementGroup;
import com.hp.hpl.jena.query.core.ElementNamedGraph;
import com.hp.hpl.jena.query.core.ElementOptional;
import com.hp.hpl.jena.query.core.ElementTriplePattern;
import com.hp.hpl.jena.query.core.ElementUnion;
import com.hp.hpl.jena.query.expr.E_Regex;
import com.hp.hpl.jena.query.expr.Expr;
import com.hp.hpl.jena.query.expr.ExprNode1;
import com.hp.hpl.jena.query.expr.ExprNode2;
import com.hp.hpl.jena.query.expr.ExprNodeFunction;
import com.hp.hpl.jena.query.expr.NodeValue;
import com.hp.hpl.jena.query.expr.NodeVar;
import com.hp.hpl.jena.query.expr.nodevalue.NodeValueString;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.jena.sparql.core.TriplePath;
import org.apache.jena.sparql.expr.E_Function;
import org.apache.jena.sparql.expr.ExprFunction;
import org.apache.jena.sparql.expr.ExprFunctionOp;
import org.apache.jena.sparql.expr.ExprVar;
import org.apache.jena.sparql.syntax.ElementPathBlock;
import org.apache.jena.sparql.syntax.ElementTriplesBlock;

/**
 * ElementBlock only at the top, one ElementTriplePattern per triple, OPTIONAL, UNION branch and GRAPH
 * bodies as ElementGroup. Elements and expressions with no ARQ 1.x class are refused.
 */
public class SyntaxConv {

	public static ElementBlock block(org.apache.jena.query.Query query) {
		Set<String> vars = new LinkedHashSet<String>();
		org.apache.jena.sparql.syntax.Element pattern = query.getQueryPattern();
		return new ElementBlock(pattern == null ? null : group(pattern, vars), vars);
	}

	private static ElementGroup group(org.apache.jena.sparql.syntax.Element el, Set<String> vars) {
		List<Element> elements = new ArrayList<Element>();
		if (el instanceof org.apache.jena.sparql.syntax.ElementGroup g) {
			for (org.apache.jena.sparql.syntax.Element e : g.getElements())
				add(e, elements, vars);
		} else {
			add(el, elements, vars);
		}
		return new ElementGroup(elements);
	}

	private static void add(org.apache.jena.sparql.syntax.Element el, List<Element> elements, Set<String> vars) {
		if (el instanceof ElementPathBlock b) {
			for (TriplePath tp : b.getPattern()) {
				if (!tp.isTriple())
					throw new UnsupportedOperationException("ARQ 1.x has no property paths: " + tp);
				elements.add(triple(tp.asTriple(), vars));
			}
		} else if (el instanceof ElementTriplesBlock b) {
			for (org.apache.jena.graph.Triple t : b.getPattern())
				elements.add(triple(t, vars));
		} else if (el instanceof org.apache.jena.sparql.syntax.ElementFilter f) {
			elements.add(new ElementFilter(expr(f.getExpr())));
		} else if (el instanceof org.apache.jena.sparql.syntax.ElementOptional o) {
			elements.add(new ElementOptional(group(o.getOptionalElement(), vars)));
		} else if (el instanceof org.apache.jena.sparql.syntax.ElementUnion u) {
			List<Element> branches = new ArrayList<Element>();
			for (org.apache.jena.sparql.syntax.Element e : u.getElements())
				branches.add(group(e, vars));
			elements.add(new ElementUnion(branches));
		} else if (el instanceof org.apache.jena.sparql.syntax.ElementNamedGraph g) {
			Node name = node(g.getGraphNameNode(), vars);
			elements.add(new ElementNamedGraph(name, group(g.getElement(), vars)));
		} else if (el instanceof org.apache.jena.sparql.syntax.ElementGroup) {
			elements.add(group(el, vars));
		} else {
			throw new UnsupportedOperationException("ARQ 1.x has no element for: " + el);
		}
	}

	private static ElementTriplePattern triple(org.apache.jena.graph.Triple t, Set<String> vars) {
		return new ElementTriplePattern(new Triple(node(t.getSubject(), vars), node(t.getPredicate(), vars),
				node(t.getObject(), vars)));
	}

	/** Records the names of non-anonymous variables in vars. */
	private static Node node(org.apache.jena.graph.Node n, Set<String> vars) {
		Node old = NodeConv.toOld(n);
		if (old.isVariable() && !old.getName().startsWith(Constants.anonVarMarker))
			vars.add(old.getName());
		return old;
	}

	/**
	 * Operators (a symbol such as "=" or "!") give ExprNode2 or ExprNode1, regex gives E_Regex and
	 * other calls give ExprNodeFunction.
	 */
	public static Expr expr(org.apache.jena.sparql.expr.Expr e) {
		if (e instanceof ExprVar v)
			return new NodeVar(v.getVarName());
		if (e instanceof org.apache.jena.sparql.expr.NodeValue nv) {
			Node node = NodeConv.toOld(nv.asNode());
			NodeValue value = new NodeValue(node);
			return value.isString() ? new NodeValueString(node) : value;
		}
		if (!(e instanceof ExprFunction) || e instanceof ExprFunctionOp)
			throw new UnsupportedOperationException("ARQ 1.x has no expression for: " + e);
		ExprFunction f = (ExprFunction) e;
		List<Expr> args = new ArrayList<Expr>();
		for (org.apache.jena.sparql.expr.Expr arg : f.getArgs())
			args.add(expr(arg));
		String symbol = f.getOpName();
		String name = f.getFunctionSymbol().getSymbol();
		if (symbol != null && args.size() == 2)
			return new ExprNode2(symbol, name, args.get(0), args.get(1));
		if (symbol != null && args.size() == 1)
			return new ExprNode1(symbol, args.get(0));
		if (e instanceof org.apache.jena.sparql.expr.E_Regex)
			return new E_Regex(args);
		if (e instanceof E_Function call)
			name = "<" + call.getFunctionIRI() + ">";
		return new ExprNodeFunction(name, args);
	}
}
