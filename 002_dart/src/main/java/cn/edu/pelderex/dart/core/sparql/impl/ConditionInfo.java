/*
 * Turns one binary comparison into a SQL condition string. Each operand is either literal SQL text
 * or a variable name that var2DbModel resolves to a relation column alias, which a temp table
 * mapping may redirect. If either operand can't be placed, the whole condition becomes the
 * always-true "(1 = 1)".
 */
package cn.edu.pelderex.dart.core.sparql.impl;

import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.resregistry.model.IDbModel;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.sparql.AliasKey;
import cn.edu.pelderex.dart.core.sparql.IConditionInfo;
import cn.edu.pelderex.dart.core.sparql.SqlContext;

import java.util.Map;

public class ConditionInfo implements IConditionInfo {
	String left;
	String right;
	boolean isLeftVar;
	boolean isRightVar;
	String op;

	Map<IValueNode, AliasKey> var2DbModel;

	public ConditionInfo(String left, boolean isLeftVar, String right,
			boolean isRightVar, String op, Map<IValueNode, AliasKey> var2DbModel) {
		this.left = left;
		this.right = right;
		this.isLeftVar = isLeftVar;
		this.isRightVar = isRightVar;
		this.op = op;
		this.var2DbModel = var2DbModel;
	}


	public String generateSQL(SqlContext sqlContext) {
		return generateSQL(sqlContext, null);
	}

	/**
	 * Returns false when the operand can't be written. A variable must map to a relation column
	 * whose relation alias sqlContext already has mapped. With a temp table mapping, the column
	 * must also be mapped, and the temp table's alias is written instead. For example, column NAME
	 * under alias t0 gives "t0.NAME". The key is a new VarNode built from the name, so the lookup
	 * only hits if that equals the stored key.
	 */
	private boolean appendOperand(String str, boolean isVar, StringBuilder sb,
			SqlContext sqlContext, Map<AliasKey, AliasKey> tempTables) {
		if (isVar) {
			AliasKey ak = var2DbModel.get(new VarNode(str));
			IDbModel dm = ak.getDbModel();
			if (dm instanceof IRelationColumn) {// 当var对应的是关系的列时

				AliasKey r_ak = ak.getFather();
				AliasKey tempr_ak = null;
				if (tempTables != null) {// 有临时表映射时, 条件对应的关系列必须被临时表映射
					ak = tempTables.get(ak);
					if (ak == null) {// 没有映射到临时表,应忽略此条件
						return false;
					}
					tempr_ak = ak.getFather();
				} else {
					tempr_ak = r_ak;
				}

				// 此时如果所需关系已经被映射到了一个表中则输出"alias" + "." + "columname", 如果没有则
				// 忽略该条件
				if (sqlContext.isAliasMapped(r_ak)) {
					IRelationColumn rc = (IRelationColumn) ak.getDbModel();
					sb.append(tempr_ak.getAlias()).append(".").append(
							rc.getColumnName());
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			sb.append(str);
			return true;
		}
	}

	public String generateSQL(SqlContext sqlContext,
			Map<AliasKey, AliasKey> tempTables) {
		StringBuilder sb = new StringBuilder();
		boolean isInDbRes = appendOperand(left, isLeftVar, sb,
				sqlContext, tempTables);
		sb.append(" ").append(op).append(" ");
		// Short-circuit: once the left operand fails, the right one is skipped and the partly
		// built text is discarded for "(1 = 1)", which leaves an AND of conditions unchanged.
		isInDbRes = isInDbRes
				&& appendOperand(right, isRightVar, sb, sqlContext,
						tempTables);

		return isInDbRes ? sb.toString() : "(1 = 1)";
	}
}
