/*
 * Stands for a query result with no columns and no rows: next and absolute always return false,
 * the row count is 0, and beforeFirst, close and setRowCount do nothing.
 */
package cn.edu.pelderex.dart.core.resregistry.result.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreResourceReleaseException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.resregistry.result.IDbResQueryResult;
import cn.edu.pelderex.dart.core.resregistry.result.IDbResQueryResultMetaData;

public class NullDbResQueryResult implements IDbResQueryResult{

	
	public IDbResQueryResultMetaData getMetaData(){
		return new IDbResQueryResultMetaData(){

			public int getColumnCount() {
				return 0;
			}

			public String getColumnName(int index) {
				// With no columns, every index is rejected here, while the other metadata methods
				// return an empty string or zero for any index.
				throw new DartCoreRuntimeException("The column index "+index + " is illegal!");
			}

			public String getJavaType(int index) {
				return "";
			}

			public int getSqlType(int index) {
				return 0;
			}

			public int getColumnSize(int index) {
				return 0;
			}

			public String getSqlTypeName(int index) {
				return "";
			}
			
		};
	}
	
	public boolean next(){
		return false;
	}
	
	public Object getObject(int index){
		throw new DartCoreRuntimeException("The column index "+index+" is illegal!");		
	}
	
	/**
	 * getObject always throws, so toString is never reached.
	 */
	public String getString(int index) {
		return getObject(index).toString();
	}

	public void beforeFirst(){
	}
	
	public void close() throws DartCoreResourceReleaseException {
	}
	public boolean absolute(int cursor) {
		return false;
	}

	public int getRowCount() {
		return 0;
	}
	public void setRowCount(int rowCount) {
		
	}
}
