/*
 * Converts semantic-registry join trees and registry metadata into the SQL query data types.
 * asSqlJoinInfo walks a JoinInfo tree recursively, turning each table leaf into an aliased
 * SqlJoinInfo node and each JoinCondition into a SqlJoinConditionInfo whose columns point at those
 * aliases. Subtree aliases come from GlobalTool's shared counter, and leaf aliases are remembered
 * in a static map shared by every call, so one conversion can affect the next. The other helpers
 * map single columns, tables, operator names and variable names.
 */
package cn.edu.pelderex.dart.util;

import cn.edu.pelderex.dart.query.datatype.impl.AliasKey;
import cn.edu.pelderex.dart.query.datatype.impl.SqlColumnInfo;
import cn.edu.pelderex.dart.query.datatype.impl.SqlJoinConditionInfo;
import cn.edu.pelderex.dart.query.datatype.impl.SqlJoinInfo;
import cn.edu.pelderex.dart.query.datatype.impl.SqlTableInfo;
import cn.edu.pelderex.dart.registry.datatype.ColumnInfo;
import cn.edu.pelderex.dart.registry.datatype.TableInfo;
import cn.edu.pelderex.dart.semregistry.datatype.JColumnInfo;
import cn.edu.pelderex.dart.semregistry.datatype.JoinCondition;
import cn.edu.pelderex.dart.semregistry.datatype.JoinInfo;

import java.util.HashMap;
import java.util.Map;

public class TypeConverterFactory {
	
	/**
	 * Table name to alias, filled by asSqlJoinInfo's table leaves and read by getAliasKey; nothing
	 * here clears it, so a later table with the same name overwrites the earlier alias.
	 */
	private static Map<String, AliasKey> tableName2Var = 
		new HashMap<String, AliasKey>();
	
	private static Map<String, AliasKey> tableName2VarForDup =
		new HashMap<String, AliasKey>();
	
	public static SqlJoinInfo asSqlJoinInfo(String leftVar, String rightVar, 
			JoinInfo ji) {
		SqlJoinInfo sql_ji = new SqlJoinInfo();
		Object leftObject = ji.getLeftObj();
		Object rightObject = ji.getRightObj();
		JoinCondition joinCon = ji.getJoinCondition();
		
		// leftObject & rightObject is a table, and it equals to each other
		// construct alias key for them and their parents
		if( (leftObject instanceof String) && (rightObject instanceof String) 
				&& leftObject.equals(rightObject)   ) {
			// Self-join: both sides name one table, so one map entry could not tell the two
			// aliases apart; condition columns bind straight to the new keys, e.g. table T with
			// vars a and b gives a.col op b.col.
			SqlTableInfo leftTable = new SqlTableInfo();
			SqlTableInfo rightTable = new SqlTableInfo();
			leftTable.parse((String)leftObject);
			rightTable.parse((String)rightObject);
			AliasKey left_ak = new AliasKey(leftVar, leftTable); 
			AliasKey right_ak = new AliasKey(rightVar, rightTable);
			
			sql_ji.setLeftNode(new SqlJoinInfo(left_ak));
			sql_ji.setRightNode(new SqlJoinInfo(right_ak));
			
			// construct join condition info
			JColumnInfo joinConLeftColumn =
				joinCon.getLeftOperand();
			JColumnInfo joinConRightColumn =
				joinCon.getRightOperand();
			
			SqlColumnInfo sql_jcLc = new SqlColumnInfo(joinConLeftColumn.getColumnName(),
					left_ak);
			SqlColumnInfo sql_jcRc = new SqlColumnInfo(
					joinConRightColumn.getColumnName(), 
					right_ak);
			
			SqlJoinConditionInfo sql_joinCon = new SqlJoinConditionInfo(
					sql_jcLc, sql_jcRc, joinCon.getOperType());
			sql_ji.setCondition(sql_joinCon);
			return sql_ji;
		}
		
		// set leftNode. recursively find if they are joinInfo type
		if (leftObject instanceof JoinInfo) {
			// The subtree keeps the caller's leftVar and gets a fresh right alias such as
			// "my_var_0", so the leftmost leaf of the tree always carries leftVar.
			String tVarName = GlobalTool.generateTempRelVarName();
			sql_ji.setLeftNode(asSqlJoinInfo(leftVar, tVarName, (JoinInfo) leftObject));
		} else {
			SqlTableInfo leftTable = new SqlTableInfo();
			leftTable.parse((String)leftObject);
			AliasKey leftAK = new AliasKey(leftVar, leftTable);
			// Registered so the condition below, and conditions in enclosing calls, can find this
			// leaf's alias by table name.
			tableName2Var.put(leftTable.getTableName(), leftAK);
			sql_ji.setLeftNode(new SqlJoinInfo(leftAK));
		}
		
		// set rightNode. recursively find if they are joinInfo type
		if (rightObject instanceof JoinInfo) {
			String tVarName = GlobalTool.generateTempRelVarName();
			// Mirror of the left case: the fresh name becomes the subtree's left alias and
			// rightVar passes down to its rightmost leaf.
			sql_ji.setRightNode(asSqlJoinInfo( tVarName, rightVar, (JoinInfo) rightObject));
		} else{
			SqlTableInfo rightTable = new SqlTableInfo();
			rightTable.parse((String)rightObject);
			AliasKey rightAK = new AliasKey(rightVar, rightTable);
			tableName2Var.put(rightTable.getTableName(), rightAK);
			sql_ji.setRightNode(new SqlJoinInfo(rightAK));
		}
		
		// construct join condition info
		JColumnInfo joinConLeftColumn =
			joinCon.getLeftOperand();
		JColumnInfo joinConRightColumn =
			joinCon.getRightOperand();
		
		// Columns resolve through the shared map, which also holds leaves registered inside nested
		// subtrees; a table name never registered yields a null alias key.
		AliasKey leftColAttTable = getAliasKey(
				joinConLeftColumn.getTableName());
		
		AliasKey rightColAttTable = getAliasKey(
				joinConRightColumn.getTableName());
		
		SqlColumnInfo sql_jcLc = new SqlColumnInfo(joinConLeftColumn.getColumnName(),
				leftColAttTable);
		SqlColumnInfo sql_jcRc = new SqlColumnInfo(
				joinConRightColumn.getColumnName(), 
				rightColAttTable);
		
		SqlJoinConditionInfo sql_joinCon = new SqlJoinConditionInfo(
				sql_jcLc, sql_jcRc, joinCon.getOperType());
		sql_ji.setCondition(sql_joinCon);
		return sql_ji;
	}
	
	private static AliasKey getAliasKey(String tableName) {
		return tableName2Var.get(tableName);
	}
	
	
	public static SqlColumnInfo asSqlColumnInfo(ColumnInfo colInfo, AliasKey
			table_ak) {
		return new SqlColumnInfo(colInfo.getColumnName(), table_ak);
	}
	
	public static SqlTableInfo asSqlTableInfo(TableInfo tableInfo) {
		// Only parses the table uri; unlike join leaves, no alias is attached or registered.
		SqlTableInfo sql_tb = new SqlTableInfo();
		sql_tb.parse(tableInfo.getTableUri());
		return sql_tb;
	}
	
	/**
	 * Anything other than "eq", "regex", "and" or "or", including an unknown operator, becomes
	 * EQUAL; a null oper throws.
	 */
	public static int  asOperType(String oper) {
		if ( oper.equals("eq"))  
			return StaticGlobalPara.EQUAL;
		else if ( oper.equals("regex"))
			return StaticGlobalPara.REGEX;
		else if ( oper.equals("and"))
			return StaticGlobalPara.AND;
		else if ( oper.equals("or"))
			return StaticGlobalPara.OR;
		
		return	StaticGlobalPara.EQUAL;
	}
	
	/**
	 * For example "x" becomes "X"; a null var throws.
	 */
	public static String asStandardVar(String var) {
		return var.toUpperCase();
	}
}
