/*
 * Describes one database column: its database QName, table name, column name and JDBC type code,
 * with URI strings built through ResQName.
 */
package cn.edu.pelderex.dart.registry.datatype;

import javax.xml.namespace.QName;

public class ColumnInfo {
	private QName databaseUri;
	private String tableName;
	private String columnName;
	private int colType;

	public ColumnInfo(QName databaseUri, String tableName, String columnName,
			int colType) {
		this.databaseUri = databaseUri;
		this.tableName = tableName;
		this.columnName = columnName;
		this.colType = colType;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * URIs are rebuilt on each call from the stored table name, which ResQName splits on dots,
	 * keeping the second segment.
	 */
	public String getTableUri() {
		ResQName res_qn = new ResQName(databaseUri, tableName);
		return res_qn.getTableUri();
	}

	public String getColumnUri() {
		ResQName res_qn = new ResQName(databaseUri, tableName, columnName);
		return res_qn.getColumnUri();
	}
}
