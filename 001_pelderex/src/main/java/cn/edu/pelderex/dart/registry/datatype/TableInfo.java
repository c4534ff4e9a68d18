/*
 * Describes one database table by QName, schema and table name, with its columns held under
 * whatever key the caller supplies.
 */
package cn.edu.pelderex.dart.registry.datatype;

import java.util.HashMap;

import javax.xml.namespace.QName;

public class TableInfo {
	private QName databaseUri;
	private String tableName;
	private String schemaName;
	private HashMap<String, ColumnInfo> columnSet;

	public TableInfo(QName databaseUri, String schemaName, String tableName) {
		this.databaseUri = databaseUri;
		this.schemaName = schemaName;
		this.tableName = tableName;
		this.columnSet = new HashMap<String, ColumnInfo>();
	}

	public void addColumn(String columnName, ColumnInfo n_column) {
		this.columnSet.put(columnName, n_column);
	}

	public ColumnInfo getColumn(String columnName) {
		return this.columnSet.get(columnName);
	}

	public String getTableName() {
		return this.tableName;
	}

	public String getFullTableName() {
		return this.schemaName + "." + this.tableName;
	}

	public String getTableUri() {
		// Passes "schema.table" so that ResQName keeps the table part: schema "PUBLIC" and table
		// "ORDERS" under {ns}db give "{ns}db.ORDERS".
		ResQName res_qn = new ResQName(databaseUri, getFullTableName());
		return res_qn.getTableUri();
	}
}
