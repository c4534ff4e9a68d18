/*
 * Describes a table by its database QName and table name. Its URI is built from both parts, and
 * parse sets both parts back from such a URI.
 */
package cn.edu.pelderex.dart.query.datatype.impl;

import cn.edu.pelderex.dart.query.datatype.IDBInstance;
import cn.edu.pelderex.dart.registry.datatype.ResQName;

import javax.xml.namespace.QName;

public class SqlTableInfo implements IDBInstance{
	private QName databaseUri;
	private String tableName;
	
	public SqlTableInfo() {
		
	}
	
	public SqlTableInfo(QName databaseUri, String tableName) {
		this.databaseUri = databaseUri;
		this.tableName = tableName;
	}
	
	public String getTableName(){
		return this.tableName;
	}
	
	public String getTableUri() {
		ResQName res_qn = new ResQName(this.databaseUri, this.tableName);
		return res_qn.getTableUri();
	}
	public QName getDatabaseURI(){
		return this.databaseUri;
	}
	/**
	 * Overwrites both fields from the parsed URI, so it can fill an instance made with the empty
	 * constructor.
	 */
	public void parse(String tableUri) {
		ResQName res_qn = new ResQName();
		res_qn.parse(tableUri);
		this.databaseUri = res_qn.getDataBaseName();
		this.tableName = res_qn.getTableName();
	}
	
	/**
	 * Prints only the table name; AliasKey appends the variable as the alias.
	 */
	@Override
	public String toString(){
		String content = "";
		content += this.tableName ;
		return content;
	}
}
