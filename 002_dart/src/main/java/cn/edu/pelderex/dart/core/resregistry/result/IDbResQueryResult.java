/*
 * Declares a row cursor over a query result, read by column index, whose row count the caller can
 * set and whose close may throw DartCoreResourceReleaseException.
 */
package cn.edu.pelderex.dart.core.resregistry.result;

import cn.edu.pelderex.dart.core.exceptions.DartCoreResourceReleaseException;

public interface IDbResQueryResult{
	public IDbResQueryResultMetaData getMetaData();
	public boolean next();
	public String getString(int index);
	public Object getObject(int index);
	public void beforeFirst();
	public boolean absolute(int cursor);
	public int getRowCount();
	public void setRowCount(int rowCount);
	public void close() throws DartCoreResourceReleaseException;
}
