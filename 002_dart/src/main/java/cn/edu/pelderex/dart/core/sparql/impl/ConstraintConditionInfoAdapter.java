/*
 * Wraps a Jena query constraint as a condition info so it can be rendered as SQL in the same way
 * as ConditionInfo. Expression constraints are written by SqlWhereGenerator into a buffer, using
 * the query's context, the variable mapping, the optional temp table mapping and dbType. Any other
 * constraint yields "(1 = 1)".
 */
package cn.edu.pelderex.dart.core.sparql.impl;

import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.sparql.AliasKey;
import cn.edu.pelderex.dart.core.sparql.IConditionInfo;
import cn.edu.pelderex.dart.core.sparql.SqlContext;
import cn.edu.pelderex.dart.core.sparql.arqextend.QueryInfo;
import cn.edu.pelderex.dart.core.sparql.arqextend.SqlWhereGenerator;

import com.hp.hpl.jena.query.core.Constraint;
import com.hp.hpl.jena.query.expr.Expr;
import com.hp.hpl.jena.query.util.IndentedLineBuffer;

import java.util.Map;

public class ConstraintConditionInfoAdapter implements IConditionInfo {
	public static IConditionInfo adapt(Constraint c, QueryInfo qi,
			Map<IValueNode, AliasKey> var2DbModel) {
		return new ConstraintConditionInfoAdapter(c, qi, var2DbModel);
	}

	Constraint c = null;
	QueryInfo queryInfo = null;
	Map<IValueNode, AliasKey> var2DbModel = null;
	/**
	 * Passed to SqlWhereGenerator as is, so it stays null unless setDbType is called before
	 * generateSQL.
	 */
	String dbType = null;

	private ConstraintConditionInfoAdapter(Constraint c, QueryInfo qi,
			Map<IValueNode, AliasKey> var2DbModel) {
		this.c = c;
		this.queryInfo = qi;
		this.var2DbModel = var2DbModel;
	}

	public String generateSQL(SqlContext sqlContext) {
		return generateSQL(sqlContext, null);
	}

	/**
	 * 表达式约束交给SqlWhereGenerator生成sql条件, 其他约束返回恒真条件"(1 = 1)".
	 */
	public String generateSQL(SqlContext sqlContext,
			Map<AliasKey, AliasKey> tempTables) {
		if (c instanceof Expr) {
			Expr expr = (Expr) c;
			// A fresh buffer on each call, so repeated calls never carry over text from a previous
			// rendering.
			IndentedLineBuffer buff = new IndentedLineBuffer();
			SqlWhereGenerator
					.generate(buff.getIndentedWriter(), queryInfo
							.getContext(), sqlContext, expr, var2DbModel,
							tempTables, dbType);
			return buff.toString();
		} else {
			return "(1 = 1)";
		}
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}
}
