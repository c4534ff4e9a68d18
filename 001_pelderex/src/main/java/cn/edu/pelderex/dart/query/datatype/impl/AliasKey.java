/*
 * Pairs a query variable name with the database table or column it maps to, and can mark the
 * variable as optional. The table URI, table name and database getters pass through to that
 * instance, so the instance must be set first. The no-argument constructor leaves it null.
 */
package cn.edu.pelderex.dart.query.datatype.impl;

import cn.edu.pelderex.dart.query.datatype.IDBInstance;

import javax.xml.namespace.QName;

public class AliasKey {
	private String varName;
	private IDBInstance DBInstance;
	private boolean isOptional = false;
	
	public AliasKey(){
	}
	
	public AliasKey(String varName, IDBInstance DBInst) {
		this.varName = varName;
		this.DBInstance = DBInst;
	}
	
	public String getVarName() {
		return this.varName;
	}
	
	public IDBInstance getDBInstance() {
		return this.DBInstance;
	}
	
	public String getTableUri() {
		return this.DBInstance.getTableUri();
	}
	
	public String getTableName() {
		return this.DBInstance.getTableName();
	}
	
	public QName getDatabaseURI() {
		return this.DBInstance.getDatabaseURI();
	}
	
	/**
	 * Prints only the instance; for example, a column prints as alias.column with no trailing
	 * variable.
	 */
	public String toStringWithoutAlias(){
		String content = "";
		content += this.DBInstance.toString();
		return content;
	}
	public void setOptional() {
		this.isOptional = true;
	}
	
	public boolean isOptional() {
		return this.isOptional;
	}
	
	/**
	 * True only when the key is marked optional and also has no database instance.
	 */
	public boolean isNull() {
		boolean result = false;
		if(this.isOptional == true && this.DBInstance == null)
			result = true;
		return result;
	}
	
	/**
	 * Prints the instance, a space, then the variable name. For example, table person with
	 * variable p prints as 'person p', which is the form a FROM entry takes.
	 */
	@Override
	public String toString(){
		String content = "";
		content += this.DBInstance.toString();
		content += " ";
		content += (this.varName != null) ? this.varName : "";
		return content;
	}
	
	public boolean equals(AliasKey ak) {
		boolean result = false;
		if (ak.getVarName() == this.varName) 
			result = true;
		return result;
	}
}
