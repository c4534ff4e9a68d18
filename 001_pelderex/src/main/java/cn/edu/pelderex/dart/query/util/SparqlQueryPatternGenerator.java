/*
 * Serializes the WHERE pattern of a SPARQL query in rewritten form while filling a QueryInfo. Each
 * block's pattern is wrapped in a GRAPH clause on a fresh variable, which becomes the query's
 * graph variable. Every variable met is recorded, and FILTER constraints are stored in QueryInfo
 * instead of being printed. Each triple whose object is a constant gets a fresh variable in that
 * position, and literal objects are also mapped back from the new variable to their value. Fresh
 * names are dartVar followed by a counter, skipping any name already used by the query or taken as
 * the graph variable.
 */
package cn.edu.pelderex.dart.query.util;

import cn.edu.pelderex.dart.query.QueryInfo;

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

/**
 * 用于生成sparql的where字句数据
 *
 */
public class SparqlQueryPatternGenerator extends FmtElementARQ{
	/**
	 * Kept so the overridden visits write to the same writer and use the same context as the
	 * superclass.
	 */
	IndentedWriter out;
	SerializationContext context;

	QueryInfo queryInfo;

	public SparqlQueryPatternGenerator(IndentedWriter out, QueryInfo qi){
		super(out, qi.getContext());

		this.out = out;
		this.context = qi.getContext();
		this.queryInfo = qi;
	}

	/**
	 * Mentioned variables are recorded before generateVar runs, so the graph variable cannot reuse
	 * a user variable name. The output has the form { GRAPH ?dartVar0 { ... } }.
	 */
	public void visit(ElementBlock el){
		this.queryInfo.addAllVarMentioned(el.varsMentioned());
		if(el.getPatternElement()!=null){
			// add graph
			out.print("{");
			out.incIndent(2);
			out.newline();
			out.print("GRAPH ?" + generateVar(null));
			out.newline();
			out.incIndent(2);
			// add each el
			visitAsGroup(el.getPatternElement()) ;
			out.decIndent(2);
			out.newline();
			out.decIndent(2);
			out.print("}");
		}
	}
	
	/**
	 * An element that is not a group is wrapped in braces, so GRAPH is always followed by a braced
	 * group.
	 */
	private void visitAsGroup(Element el){
        boolean isGroup = (el instanceof ElementGroup) ;

        if ( ! isGroup )
        {
            out.print("{ ") ;
            out.incIndent(2);
        }

        el.visit(this) ;

        if ( ! isGroup )
        {
            out.print(" }") ;
            out.decIndent(2);
        }
    }

	public void visit(ElementFilter el){
		Constraint c = el.getConstraint() ;
		// Only the constraint is recorded; nothing is printed, so the rewritten text contains no
		// FILTER.
		this.queryInfo.addConstraint(c);
	}
	
	// generate var
	public static String VAR_PREFIX = "dartVar";
	/**
	 * A per-instance counter that also advances past skipped names. For example, if the query uses
	 * dartVar0, the first call returns dartVar1 and leaves the counter at 2.
	 */
	private int gene_var_index = 0;
	
	private String generateVar(Node originalNode){
		String newVarName = null;
		while(true){
			// create varname
			newVarName = VAR_PREFIX + gene_var_index;

			gene_var_index++;
			// duplicated
			if(newVarName.equals(this.queryInfo.getDartGraphVarName()) || this.queryInfo.isVarMentioned(newVarName)){
				continue;
			}
			
			break;
		}
		
		// real graph name; a literal is kept for the condition its new variable stands for
		if(originalNode == null){
			this.queryInfo.setDartGraphVarName(newVarName);
		}else if(originalNode.isLiteral()){
			this.queryInfo.addVarMapping(newVarName, originalNode);
		}
		
		return newVarName;
	}

	/**
	 * Overridden so that every triple goes through translateTriple instead of the default
	 * formatting.
	 */
	protected void formatTriples(List triples){
		for(Object triple : triples){
			translateTriple((Triple) triple);
		}
	}
	
	protected void translateTriple(Triple tp){

		Node subject = tp.getSubject();
		Node predicate = tp.getPredicate();
		Node object = tp.getObject();
		
		// add to var to queryInfo
		if(subject.isVariable()){
			String varName = subject.getName();
			this.queryInfo.addVarMentioned(varName);
		}
		if(predicate.isVariable()){
			String varName = predicate.getName();
			this.queryInfo.addVarMentioned(varName);
		}
		if(object.isVariable()){
			String varName = object.getName();
			this.queryInfo.addVarMentioned(varName);
		}

		assert !  subject.isLiteral() : "Literal subject? Are you kidding? May be my bug...";

		if(!subject.isVariable() && isResultUri(subject)){
		}
		
		out.print(slotToString(context, subject));
		out.print(" ") ;
		out.print(slotToString(context, predicate)) ;
		out.print(" ") ;
		
		// replace constant objects of user defined predicates with fresh variables
		if(isUserDefinedOnto(predicate) && !isResultUri(object)){
			if(!object.isVariable()){
				String newVarName = generateVar(tp.getObject());
				object = Node.createVariable(newVarName);
			}
		}
		
		out.print(slotToString(context, object)) ;
		out.print(" .") ;
		out.println() ;
	}
	
	private boolean isUserDefinedOnto(Node node){
		return true;
	}
	
	private boolean isResultUri(Node node){
		return false;
	}

}
