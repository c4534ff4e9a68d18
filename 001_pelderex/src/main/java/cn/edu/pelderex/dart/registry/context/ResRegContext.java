/*
 * Holds a database QName and table name while metadata is read; DatabaseInfo.init sets only the
 * database URI.
 */
package cn.edu.pelderex.dart.registry.context;

import javax.xml.namespace.QName;

public class ResRegContext {
	private QName databaseUri;
	private String tableName;

	public void setDatabaseUri(QName databaseUri) {
		this.databaseUri = databaseUri;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public QName getDatabaseUri() {
		return this.databaseUri;
	}

	public String getTableName() {
		return this.tableName;
	}
}
