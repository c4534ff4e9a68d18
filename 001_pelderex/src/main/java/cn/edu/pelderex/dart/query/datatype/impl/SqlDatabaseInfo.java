/*
 * Wraps a registry database description and exposes its database QName. That name is read from the
 * wrapped object, not from the local field.
 */
package cn.edu.pelderex.dart.query.datatype.impl;

import cn.edu.pelderex.dart.registry.datatype.DatabaseInfo;

import java.util.HashMap;

import javax.xml.namespace.QName;

public class SqlDatabaseInfo {
	private QName databaseURI;
	private HashMap<String, SqlTableInfo> tableSet = new HashMap<String, SqlTableInfo>();
	private String jdbcDriver;
	private String jdbcUrl;
	private String jdbcUser;
	private String jdbcPwd;
	private String databaseType;	
	private DatabaseInfo db_info;
	
	/**
	 * The wrapped description must be non-null before getDatabaseURI is called.
	 */
	public SqlDatabaseInfo(DatabaseInfo db_info) {
		this.db_info = db_info;
	}
	
	/**
	 * @return the databaseURI
	 */
	public QName getDatabaseURI() {
		return this.db_info.getDatabaseURI();
	}	
}
