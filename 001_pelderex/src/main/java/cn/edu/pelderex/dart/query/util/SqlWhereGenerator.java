/*
 * Translates a Jena filter expression tree into SQL WHERE text on an IndentedWriter and records
 * its shape in a SqlConstraintInfo. The static generate builds a visitor, calls startVisit, lets
 * the expression walk it, then calls finishVisit, which flushes the writer. Variables become
 * database operands through the var2DBInstance map. Binary nodes do most of the work. A logical
 * and/or node recurses through generate with a fresh SqlConstraintInfo for each side but shares
 * the same writer, so the nested output lands inline.
 */
package cn.edu.pelderex.dart.query.util;

import cn.edu.pelderex.dart.query.datatype.impl.AliasKey;
import cn.edu.pelderex.dart.query.datatype.impl.SqlConstraintInfo;
import cn.edu.pelderex.dart.util.GlobalTool;
import cn.edu.pelderex.dart.util.StaticGlobalPara;
import cn.edu.pelderex.dart.util.TypeConverterFactory;

import com.hp.hpl.jena.query.expr.E_Regex;
import com.hp.hpl.jena.query.expr.Expr;
import com.hp.hpl.jena.query.expr.ExprNode1;
import com.hp.hpl.jena.query.expr.ExprNode2;
import com.hp.hpl.jena.query.expr.ExprNodeFunction;
import com.hp.hpl.jena.query.expr.ExprVisitor;
import com.hp.hpl.jena.query.expr.NodeValue;
import com.hp.hpl.jena.query.expr.NodeVar;
import com.hp.hpl.jena.query.expr.nodevalue.NodeValueString;
import com.hp.hpl.jena.query.serializer.SerializationContext;
import com.hp.hpl.jena.query.util.IndentedLineBuffer;
import com.hp.hpl.jena.query.util.IndentedWriter;

import java.util.Map;

public class SqlWhereGenerator implements ExprVisitor {
    private IndentedWriter out;
    private SerializationContext context;
	/**
	 * Keyed by variable name; the value is the AliasKey that stands for that variable in SQL.
	 */
	private Map<String, AliasKey> var2DBInstance;
	/**
	 * Receives the operands and operator of the node this visitor was started on; nested and/or
	 * sides get their own instances.
	 */
	private SqlConstraintInfo sql_ci;
	/**
	 * While true, visit(NodeValue) prints nothing; it is set only around the child visits of an
	 * unresolved binary node.
	 */
	boolean varMustBeResolved=false;

    private SqlWhereGenerator(IndentedWriter writer,
                              SerializationContext cxt,
                              Map<String, AliasKey> var2DBInstance,
                              SqlConstraintInfo sql_ci)
    {
        this.out = writer ;
        this.context = cxt ;
		this.var2DBInstance = var2DBInstance;
		this.sql_ci = sql_ci;
        // A null context is replaced by a default one, so visit(NodeValue) can always quote
        // literals.
        if ( context == null)
            context = new SerializationContext(null, null, null) ;
    }

    public static void generate(IndentedWriter out, SerializationContext cxt, Expr expr,
			Map<String, AliasKey> var2DbModel, SqlConstraintInfo sql_ci) {
        ExprVisitor visitor = new SqlWhereGenerator(out, cxt, var2DbModel, sql_ci);
        visitor.startVisit();
        expr.visit(visitor);
        visitor.finishVisit();
    }

    /**
     * Writes into a fresh IndentedLineBuffer made here, so the caller gets the result only through
     * sql_ci.
     */
    public static void generate(SerializationContext cxt, Expr expr,
                                Map<String, AliasKey> var2DbModel,
                                SqlConstraintInfo sql_ci)
    {
        IndentedLineBuffer buff  = new IndentedLineBuffer();
        generate(buff.getIndentedWriter(), cxt, expr, var2DbModel, sql_ci);
    }

    public void startVisit() {}

	/**
	 * var=>alias.attr
	 * if expr is a var
	 */
	private Object getAlias(Expr expr) {
		// A string literal yields its toString text; anything else is looked up by variable name,
		// and a name missing from the map yields null, which visit(ExprNode2) treats as
		// unresolved.
		if (expr instanceof NodeValueString) {
			return expr.toString();
		} else {
			String varName = expr.getVarName();
			return var2DBInstance.get(varName);
		}
	}

    public void visit(ExprNode1 expr) {
        GlobalTool.PrintMessage("in vist(ExprNode1 expr)");
    }

	/**
	 * Records a binary constraint in sql_ci and prints it once both operands resolve.
	 */
    public void visit(ExprNode2 expr) {
        Expr child_l = expr.getLeft();
        Expr child_r = expr.getRight();

        Object left_obj = getAlias(child_l);
        Object right_obj = getAlias(child_r);
		// The operator code is derived from the operator name and compared against the
		// StaticGlobalPara constants below.
		int oper = TypeConverterFactory.asOperType(expr.getOpName());
		sql_ci.setLeftOperand(left_obj);
		sql_ci.setRightOperand(right_obj);
		sql_ci.setOp(oper);

		// A logical and/or records each side as a condition of its own. Otherwise, if either side
		// is not resolved, nothing is printed for this node; the children are visited with
		// printing of literals suppressed, and the flag is cleared afterwards.
		if (oper == StaticGlobalPara.AND || oper == StaticGlobalPara.OR) {
			SqlConstraintInfo left_ci = new SqlConstraintInfo(), right_ci = new SqlConstraintInfo();
			// Output shape is "( " + left + " " + symbol + " " + right + " )", with each side
			// written by its own nested generate call.
			out.print("( ");
			generate(out, context, child_l, var2DBInstance, left_ci);
			out.print(" " + expr.getOpSymbol() + " ");
			generate(out, context, child_r, var2DBInstance, right_ci);
			out.print(" )");
			// Replaces the aliases set above, so the caller sees a tree of SqlConstraintInfo for
			// and/or nodes.
			sql_ci.setLeftOperand(left_ci);
			sql_ci.setRightOperand(right_ci);
		} else if (sql_ci.getLeftOperand() == null || sql_ci.getRightOperand() == null) {
			varMustBeResolved=true;
			child_l.visit(this);
			child_r.visit(this);
			varMustBeResolved=false;
		} else {
			// Both sides resolved: a mapped variable compared with a string literal prints as "( "
			// + left text + " " + symbol + " " + right text + " )", using each operand's toString.
			out.print("( ");
			out.print(sql_ci.getLeftOperand().toString());
			out.print(" ");
			out.print(expr.getOpSymbol());
			out.print(" ");
			out.print(sql_ci.getRightOperand().toString());
			out.print(" )");
		}
    }

    public void visit(ExprNodeFunction func) {
        GlobalTool.PrintMessage("in vist(ExprNodeFunction func)");
		// Only regex calls are handled; other functions are just logged.
		if(func instanceof E_Regex) {
			E_Regex regex = (E_Regex)func;
			// The variable name is argument 1's text with every '?' removed, to match the
			// var2DBInstance keys.
			String varName = regex.getArg(1).toString().replace("?", "");
			String pattern = regex.getPattern().toString();
			AliasKey var_ak = var2DBInstance.get(varName);
			sql_ci.setLeftOperand(var_ak);
			sql_ci.setRightOperand(pattern);
			// Nothing is printed for a regex; it is only recorded in sql_ci.
			sql_ci.setOp(StaticGlobalPara.REGEX);
		}
    }

    public void visit(NodeValue nv) {
		if(!varMustBeResolved) {
			out.print(nv.asQuotedString(context));
		}
    }

    public void visit(NodeVar nv) {
		GlobalTool.PrintMessage("in visit(NodeVar nv)");
    }

    public void finishVisit() {
        // Runs at the end of every generate call, nested ones included.
        out.flush() ;
    }
}
