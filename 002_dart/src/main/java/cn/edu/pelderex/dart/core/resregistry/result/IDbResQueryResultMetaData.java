/*
 * Describes each column of a query result by index: its name, Java type name, SQL type code and
 * name, and size.
 */
package cn.edu.pelderex.dart.core.resregistry.result;

public interface IDbResQueryResultMetaData
{
	public int getColumnCount();
	public String getColumnName(int index);
	public String getJavaType(int index);
	public int getSqlType(int index);
	public String getSqlTypeName(int index);
	public int getColumnSize(int index);
}
