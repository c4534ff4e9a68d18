/*
 * Describes a column by its name and the alias key of the table it belongs to. The table name,
 * table URI and database are all read through that table key. toString prints the table's variable
 * name, a dot, then the column name; for example, table variable p and column name give p.name.
 */
package cn.edu.pelderex.dart.query.datatype.impl;

import cn.edu.pelderex.dart.query.datatype.IDBInstance;
import cn.edu.pelderex.dart.registry.datatype.ResQName;

import javax.xml.namespace.QName;

public class SqlColumnInfo implements IDBInstance {
	private String columnName;
	private AliasKey belongedTable;

	public SqlColumnInfo(String columnName, AliasKey belongedTable){
		this.columnName = columnName;
		this.belongedTable = belongedTable;
	}

	public String getColumnName(){
		return this.columnName;
	}
	/**
	 * Builds the column URI from the owning table's database and table name plus this column's
	 * name.
	 */
	public String getColumnUri(){
		QName databaseUri = this.belongedTable.getDatabaseURI();
		String tableName = this.belongedTable.getTableName();
		ResQName res_qn= new ResQName(databaseUri, tableName, this.columnName);
		return res_qn.getColumnUri();
	}
	
	public String getTableName() {
		return this.belongedTable.getTableName();
	}
	public String getTableUri() {
		return this.belongedTable.getTableUri();
	}
	
	public QName getDatabaseURI() {
		return this.belongedTable.getDatabaseURI();
	}
	public AliasKey getBelongedTable(){
		return this.belongedTable;
	}
	public void setBelongedTable(AliasKey belongedTable) {
		this.belongedTable = belongedTable;
	}

	
	@Override
	public String toString(){
		String content = "";
		content += this.belongedTable.getVarName() + "." + this.columnName;
		return content;
	}
}
