/*
 * Builds dot-joined string identifiers for database resources, table spaces, tables and columns,
 * with each level appending a name to its parent's id. For example, QName "{ns}db" gives "{ns}db",
 * table "t" gives "{ns}db.t", and column "c" gives "{ns}db.t.c".
 */
package cn.edu.pelderex.dart.core.utils;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationSpace;

import javax.xml.namespace.QName;

public class UnifiedID {
	private static final String spliter = ".";
	
	public static String getDbResUnifiedID(QName dbResourceID) {
		// A null QName is rejected here, and the table and column builders inherit this check
		// because they call this method.
		if(dbResourceID == null)
			throw new DartCoreRuntimeException("Build db resource unified id error.");
		
		// QName.toString yields "{namespaceURI}localPart", or just the local part when the
		// namespace is empty.
		return dbResourceID.toString();
	}
	
	public static String getTableSpaceUnifiedID(QName dbResourceID, String tableSchema) {
		// Every table space id ends in the same fixed suffix "NULL_RELATION_SPACE" after the
		// resource id.
		return getDbResUnifiedID(dbResourceID) + spliter + "NULL_RELATION_SPACE";
	}
	
	/**
	 * Generate a UnifiedID for a table space
	 */
	public static String getTableSpaceUnifiedID(IDbRes dbres, String tableSchema) {
		return dbres.getUnifiedID() + spliter + "NULL_RELATION_SPACE";
	}
	
	
	/**
	 * Generate a UnifiedID for a table
	 */
	public static String getTableUnifiedID(QName dbResourceID, String tableSchema, String tableName) {
		if(tableName == null)
			throw new DartCoreRuntimeException("Build table unified id error.");
		
		return getDbResUnifiedID(dbResourceID) + spliter + tableName;
	}
	
	/**
	 * Generate a UnifiedID for a table
	 */
	public static String getTableUnifiedID(IRelationSpace rs, String tableName) {
		// For a null relation space, the table id is built on the database resource's id, skipping
		// the space's own id, which gives the same shape as the QName overload.
		if(rs.isNull())
			return rs.getDbRes().getUnifiedID() + spliter + tableName;
		
		return rs.getUnifiedID() + spliter + tableName;
	}
	
	

	/**
	 * Generate a UnifiedID for a table column
	 */
	public static String getTableColumnUnifiedID(QName dbResourceID, String tableSchema, String tableName, String columnName) {
		if(columnName == null)
			throw new DartCoreRuntimeException("Build table column unified id error.");
		
		return getTableUnifiedID(dbResourceID, tableSchema, tableName) + spliter + columnName;
	}
	
	
	/**
	 * Generate a UnifiedID for a table column
	 */
	public static String getTableColumnUnifiedID(IRelation r, String columnName) {
		// Unlike the QName overload, this one has no null check, so a null columnName is appended
		// as the text "null".
		return r.getUnifiedID() + spliter + columnName;
	}
}
