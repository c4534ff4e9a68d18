/*
 * Writes the query pattern for SemregQueryGenerator while recording facts into a shared QueryInfo.
 * A query block becomes a GRAPH block over a freshly generated graph variable, and filters are
 * recorded in the QueryInfo instead of being printed. Each triple is printed with its variables
 * noted as mentioned and, when its object is not a variable, with that object replaced by a
 * generated variable. Generated names come from one counter per instance and skip names already in
 * use.
 */
package cn.edu.pelderex.dart.core.sparql.arqextend;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.core.Constraint;
import com.hp.hpl.jena.query.core.Element;
import com.hp.hpl.jena.query.core.ElementBlock;
import com.hp.hpl.jena.query.core.ElementFilter;
import com.hp.hpl.jena.query.core.ElementGroup;
import com.hp.hpl.jena.query.serializer.FmtElementARQ;
import com.hp.hpl.jena.query.serializer.SerializationContext;
import com.hp.hpl.jena.query.util.IndentedWriter;

import java.util.List;

public class SemregQueryPatternGenerator extends FmtElementARQ {

	/**
	 * Both this field and the superclass get the same writer from the constructor.
	 */
	IndentedWriter out;
	SerializationContext context;

	QueryInfo queryInfo;

	public SemregQueryPatternGenerator(IndentedWriter out, QueryInfo qi) {
		super(out, qi.getContext());
		this.out = out;
		this.context = qi.getContext();
		this.queryInfo = qi;
	}

	@Override
	public void visit(ElementBlock el) {
		// Block variables are recorded before any name is generated, so generated names avoid
		// them.
		queryInfo.addAllVarMentioned(el.varsMentioned());
		// do output the pattern element
		if (el.getPatternElement() != null) {
			out.print("{");
			out.incIndent(2);
			out.newline();
			// The graph variable is generated before any triple, so it takes the lowest free
			// index, e.g. dartVar0 unless the query already uses that name.
			out.print("GRAPH ?" + generateVar(null));
			out.newline();
			out.incIndent(2);
			visitAsGroup(el.getPatternElement());
			out.decIndent(2);
			out.newline();
			out.decIndent(2);
			out.print("}");
		}
	}

	/**
	 * Only non-group elements get extra braces, since a group prints its own.
	 */
	private void visitAsGroup(Element el) {
		boolean isGroup = (el instanceof ElementGroup);

		if (!isGroup) {
			out.print("{ ");
			out.incIndent(2);
		}

		el.visit(this);

		if (!isGroup) {
			out.print(" }");
			out.decIndent(2);
		}
	}

	@Override
	public void visit(ElementFilter el) {
		Constraint c = el.getConstraint();
		// Only recorded; the filter's text is not printed into the rewritten pattern.
		queryInfo.addConstraint(c);
	}

	public static String VAR_PREFIX = "dartVar";
	private int gene_var_index = 0;

	/**
	 * Tries dartVar0, dartVar1 and so on, skipping the graph variable name, names already
	 * generated and names mentioned in the query; e.g. if the query uses ?dartVar0 the graph
	 * variable becomes dartVar1. The counter never goes back, so each name is generated once per
	 * instance.
	 */
	private String generateVar(Node originalNode) {
		String newVarName = null;
		do {
			newVarName = VAR_PREFIX + gene_var_index;
			gene_var_index++;
		} while (newVarName.equals(queryInfo.getDartGraphVarName())
				|| queryInfo.isNewVarMapped(newVarName)
				|| queryInfo.isVarMentioned(newVarName));

		// A null node names the graph var; otherwise the new var replaces the node.
		if (originalNode == null)
			queryInfo.setDartGraphVarName(newVarName);
		else
			queryInfo.addVarMapping(newVarName, originalNode);
		return newVarName;
	}

	@Override
	protected void formatTriples(List triples) {
		for (Object triple : triples)
			translateTriple((Triple) triple);
	}

	protected void translateTriple(Triple tp) {
		Node subject = tp.getSubject();
		Node predicate = tp.getPredicate();
		Node object = tp.getObject();
		// Variables in all three positions are recorded so generate can list them in the rewritten
		// SELECT.
		if (subject.isVariable()) {
			String varName = subject.getName();
			queryInfo.addVarMentioned(varName);
		}
		if (predicate.isVariable()) {
			String varName = predicate.getName();
			queryInfo.addVarMentioned(varName);
		}
		if (object.isVariable()) {
			String varName = object.getName();
			queryInfo.addVarMentioned(varName);
		}
		assert !subject.isLiteral() : "Literal subject? Are you kidding? May be my bug...";
		if (!subject.isVariable()) {
			isResultUri(subject);
		}

		out.print(slotToString(context, subject));
		out.print(" ");
		out.print(slotToString(context, predicate));
		out.print(" ");

		// With the two helpers below, every non-variable object is replaced: a triple ?s p "Bob"
		// prints as ?s p ?dartVar1 and records dartVar1 as standing for the "Bob" node. Only the
		// printed object changes; tp keeps its original object.
		if (isUserDefinedOnto(predicate)) {
			if (isResultUri(object) || object.isVariable()) {
				// Do nothing.
			} else {
				String newVarName = generateVar(tp.getObject());
				object = Node.createVariable(newVarName);
			}
		}
		out.print(slotToString(context, object));
		out.print(" .");
		out.println();
	}

	// Every predicate is currently treated as user defined.
	private boolean isUserDefinedOnto(Node node) {
		return true;
	}

	// No node is currently treated as a result URI.
	private boolean isResultUri(Node node) {
		return false;
	}
}
