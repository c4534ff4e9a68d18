package cn.edu.pelderex.dart.core.resregistry.metadata;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * 定义对不同的数据库SQL类型的处理,
 * 提供获取/设置原始数据库的对应属性的方法:
 * setObject(),getObject()
 *
 */
public interface IDbResSqlTypeHandler {
	
	
	/**
	 * 对于实际DB的一个Column按其SqlType转换成String,对于byte[],将其转换为String
	 * @param sqlType
	 * @param obj
	 * @return
	 */
	String getAsString(int sqlType ,Object obj) ;
	
	/**
	 * 按SqlType读取数据,离线时不支持二进制数据,返回提示字符串;在线时返回Blob
	 * @param rs
	 * @param colName
	 * @param sqlType
	 * @param columnSize
	 * @param offline
	 * @return
	 */
	Object getObject(ResultSet rs,String colName,int sqlType,long columnSize,boolean offline);
	/**
	 * Same as the column-name form, but the column is picked by its position in the result set.
	 */
	Object getObject(ResultSet rs,int index,int sqlType,long columnSize,boolean offline);
	
	/**
	 * 按SqlType将数据设置到PreparedStatement中,其余类型按原值设置
	 * @param preStmt
	 * @param index
	 * @param sqlType
	 * @param columnSize
	 * @param data
	 */
	void setObject(PreparedStatement preStmt,int index,int sqlType,long columnSize,Object data);
	
	
	/**
	 * 对定义在Unified DB当中的原始类型映射到具体数据库的类型以创建
	 * 
	 * @param sqlType
	 * @return
	 */
	String getCreateString(int sqlType,long columnSize);
	
	
	/**
	 * 根据原始DB的某个原始类型得到统一的类型，相当于对不同实际类型聚簇归位，一个ProSqlType可能对应多个Basic SqlType
	 * @param srcSqlType
	 * @param srcColumnSize
	 * @return
	 */
	int getPropSqlType(int srcSqlType,long srcColumnSize);
	
	/**
	 * Pairs with getPropSqlType, giving the column size that belongs with the unified type.
	 */
	long getPropColumnSize(int srcSqlType,long srcColumnSize);
	
}
