/*
 * Declares the operations of a helper that turns a query result into a temporary table on a temp
 * database resource. It then reports that table's name, its create statements, its insert
 * statement, the columns for each value node and the insert batch size.
 */
package cn.edu.pelderex.dart.core.resregistry.tempdb;

import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;

public interface ITempDbResHelper {
	public String getTempTableName(IQueryResult iqr);
	public String[] getCreateSqls(IQueryResult iqr);
	public int getInsertBatchSize();
	public String getPrepareStmt(IQueryResult iqr);
	public String[] getTempTableNames();
	public void createLocalRelation(IQueryResult iqr);
	public IRelationColumn[] getTempColumns(IValueNode vn);
	public void setTempDbRes(IDbRes idb);
	public IDbRes getTempDbRes();
}
