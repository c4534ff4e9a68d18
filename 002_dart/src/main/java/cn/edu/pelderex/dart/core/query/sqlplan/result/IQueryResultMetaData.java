/*
 * Describes the columns of a query result, mapping between a column's position, its label and its
 * bound IValueNode, and giving each column's SQL type, size and source relations.
 */
package cn.edu.pelderex.dart.core.query.sqlplan.result;

import cn.edu.pelderex.dart.core.exceptions.DartCoreResultInvalidException;
import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;

public interface IQueryResultMetaData {
	/**
	 * Neither contains check declares DartCoreResultInvalidException, so either can test a label
	 * or node before calling a getter that does.
	 */
	boolean containsColumn(String label);

	boolean containsValueNode(IValueNode valueNode);

	int getColumnCount() throws DartCoreResultInvalidException;

	String[] getColumnNames() throws DartCoreResultInvalidException;

	String getColumnName(int i) throws DartCoreResultInvalidException;

	String getColumnName(IValueNode valueNode)
			throws DartCoreResultInvalidException;

	IValueNode getValueNode(int i) throws DartCoreResultInvalidException;

	IValueNode getValueNode(String label) throws DartCoreResultInvalidException;

	void logResultStruct() throws DartCoreResultInvalidException;

	int getSqlType(int columnIndex);

	long getColumnSize(int columnIndex);

	IRelation[] getDataSources();

}
