package cn.edu.pelderex.dart.core.sparql.arqextend;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.resregistry.model.IDbModel;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.sparql.AliasKey;
import cn.edu.pelderex.dart.core.sparql.SqlContext;
import cn.edu.pelderex.dart.core.sparql.impl.VarNode;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Constants;
import com.hp.hpl.jena.query.expr.E_Regex;
import com.hp.hpl.jena.query.expr.Expr;
import com.hp.hpl.jena.query.expr.ExprNode1;
import com.hp.hpl.jena.query.expr.ExprNode2;
import com.hp.hpl.jena.query.expr.ExprNodeFunction;
import com.hp.hpl.jena.query.expr.ExprVisitor;
import com.hp.hpl.jena.query.expr.NodeValue;
import com.hp.hpl.jena.query.expr.NodeVar;
import com.hp.hpl.jena.query.serializer.SerializationContext;
import com.hp.hpl.jena.query.util.IndentedLineBuffer;
import com.hp.hpl.jena.query.util.IndentedWriter;

import java.util.Map;

/**
 * Writes a SPARQL filter expression as an SQL condition.
 */
public class SqlWhereGenerator implements ExprVisitor {
	SqlContext sqlContext;
	IndentedWriter out;
	SerializationContext context;
	Map<IValueNode, AliasKey> var2DbModel;
	// maps an alias to its counterpart in a join temp table
	Map<AliasKey,AliasKey> tempTables;
	String dbType;
	
	// when set, variables are collected for later resolution instead of printed
	boolean varMustBeResolved = false;

	private SqlWhereGenerator(IndentedWriter writer, SerializationContext cxt, SqlContext sqlContext, 
			Map<IValueNode, AliasKey> var2DbModel, Map<AliasKey,AliasKey> tempTables, String dbType) {
		this.sqlContext = sqlContext;
		out = writer;
		context = cxt;
		this.var2DbModel = var2DbModel;	
		this.tempTables = tempTables;
		this.dbType = dbType;
		if (context == null)
			context = new SerializationContext(null, null, null);
	}

	/**
	 * Builds a fresh visitor per expression, so the resolve flag never leaks between calls.
	 */
	public static void generate(IndentedWriter out, SerializationContext cxt, SqlContext sqlContext,
			Expr expr, Map<IValueNode, AliasKey> var2DbModel, Map<AliasKey,AliasKey> tempTables, String dbType) {
		ExprVisitor visitor = new SqlWhereGenerator(out, cxt, sqlContext, var2DbModel, tempTables, dbType);
		visitor.startVisit();
		expr.visit(visitor);
		visitor.finishVisit();
	}

	@Override
	public void startVisit() {
	}

	/**
	 * Returns "" for a non-variable, "alias.column" for a column variable whose father relation is
	 * mapped in the SqlContext, and null otherwise; null means the term cannot be written yet.
	 */
	private String getAlias(Expr expr) {
		if (expr.isVariable()) {
			String var = expr.getVarName();
			AliasKey ak = this.var2DbModel.get(new VarNode(var));
			// Throws NullPointerException if the variable is not in var2DbModel.
			IDbModel dm = ak.getDbModel();
			
			if (dm instanceof IRelationColumn){
				
				AliasKey r_ak = ak.getFather();
				AliasKey tempr_ak; 
				if(this.tempTables != null){//the process of aggregating
					ak = this.tempTables.get(ak);
					if(ak == null) return null;
					else    tempr_ak = ak.getFather();
				}
				else  tempr_ak=r_ak;
				
				// The check uses the original father alias while the printed alias comes from the
				// temp table's father when aggregating.
				if (this.sqlContext.isAliasMapped(r_ak)) {
					IRelationColumn rc = (IRelationColumn) ak.getDbModel();
					return tempr_ak.getAlias() + "." + rc.getColumnName();
				}
			}
			return null;
		} else
			return "";
	}

	@Override
	public void visit(ExprNode1 expr) {
		Expr child = expr.getExpr();
		if (isResolvable(child)) {
			out.print("( ");
			out.print(expr.getOpSymbol());
			out.print(" ");
			child.visit(this);
			out.print(" )");
		} else {
			printPlaceholder(child);
		}
	}

	/**
	 * True when every column the expression names can be written in this context. A negation of,
	 * or arithmetic on, an expression holding a placeholder would turn the always-true placeholder
	 * into a false condition.
	 */
	private boolean isResolvable(Expr expr) {
		if (expr instanceof ExprNode1)
			return isResolvable(((ExprNode1) expr).getExpr());
		if (expr instanceof ExprNode2)
			return isResolvable(((ExprNode2) expr).getLeft()) && isResolvable(((ExprNode2) expr).getRight());
		if (expr instanceof E_Regex)
			return isResolvable(((E_Regex) expr).getArg(1));
		return getAlias(expr) != null;
	}

	/**
	 * An always-true placeholder keeps the surrounding SQL valid; the variables of the operands are
	 * sent to SqlContext to be resolved later, and what the operands would print is set aside.
	 */
	private void printPlaceholder(Expr... operands) {
		out.print("(1 = 1)");
		IndentedWriter writer = out;
		boolean resolving = varMustBeResolved;
		out = new IndentedLineBuffer().getIndentedWriter();
		varMustBeResolved = true;
		for (Expr operand : operands)
			operand.visit(this);
		varMustBeResolved = resolving;
		out = writer;
	}

	@Override
	public void visit(ExprNode2 expr) {
		Expr child_l = expr.getLeft();
		Expr child_r = expr.getRight();

		// Both sides must resolve; one unresolvable operand, or one holding an unresolvable
		// column, turns the whole comparison into the placeholder.
		if (!isResolvable(child_l) || !isResolvable(child_r)) {
			printPlaceholder(child_l, child_r);
		} else {
			out.print("( ");
			child_l.visit(this);
			out.print(" ");
			out.print(expr.getOpSymbol());
			out.print(" ");
			child_r.visit(this);
			out.print(" )");
		}
	}

	/**
	 * deal with "A regexp B" occurrence
	 */
	@Override
	public void visit(ExprNodeFunction func) {
		if(func instanceof E_Regex){
			E_Regex regex = (E_Regex) func;
			StringBuilder sb = new StringBuilder();
			// Only the first argument is treated as the matched column, through getAlias.
			Expr name = regex.getArg(1);
			// A column outside this context gives the placeholder, as in visit(ExprNode2).
			if (this.getAlias(name) == null) {
				printPlaceholder(name);
				return;
			}
			Object patternArg = regex.getPattern();
			String pattern;
			if (patternArg instanceof NodeValue && ((NodeValue) patternArg).isString())
				pattern = ((NodeValue) patternArg).getString();
			else
				pattern = String.valueOf(patternArg);
			// Only MySQL and Oracle have a regex form; any other dbType, or a null one, throws.
			if(dbType.equalsIgnoreCase("mysql"))
				sb.append("(").append(this.getAlias(name)).append(" ").append("REGEXP").append(" ").append(toSqlString(pattern, true)).append(")");
			else if(dbType.equalsIgnoreCase("oracle"))
				sb.append("(").append("REGEXP_LIKE(").
					append(this.getAlias(name)).append(","). append(toSqlString(pattern, false)).append("))");
			else
				throw new DartCoreRuntimeException("No regex condition for database type " + dbType);
			out.print(sb.toString());
		}
	}

	/**
	 * Writes a string as a single-quoted SQL string literal.
	 */
	static String toSqlString(String value, boolean escapeBackslash) {
		StringBuilder sb = new StringBuilder("'");
		for (char c : value.toCharArray()) {
			if (c == '\'')
				sb.append("''");
			else if (c == '\\' && escapeBackslash)
				sb.append("\\\\");
			else
				sb.append(c);
		}
		return sb.append('\'').toString();
	}

	@Override
	public void visit(NodeValue nv) {
		// Constants are printed only when not collecting variables, so a placeholder gets no stray
		// literal after it. A quoted literal is written as an SQL string of its lexical form, without
		// its language or datatype; numbers and booleans stay bare.
		if (varMustBeResolved == false) {
			String s = nv.asQuotedString(context);
			out.print(s.startsWith("\"") ? toSqlString(nv.getString(), "mysql".equalsIgnoreCase(dbType)) : s);
		}
	}

	@Override
	public void visit(NodeVar nv) {
		String s = nv.getVarName();
		if (varMustBeResolved) {
			sqlContext.addVarToResolve(s);
			return;
		} else {
			// Anonymous variables are printed through the serialization context's blank node
			// labels instead of a column alias.
			if (nv.getVarName().startsWith(Constants.anonVarMarker)) {
				Node v = Node.createVariable(s);
				out.print(context.getBNodeMap().asString(v));
			} else {
				out.print(getAlias(nv));
			}
		}
	}

	@Override
	public void finishVisit() {
		out.flush();
	}

}
