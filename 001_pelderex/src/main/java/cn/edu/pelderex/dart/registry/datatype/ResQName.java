/*
 * Builds and parses URI strings of the form "{namespace}local.table[.column]". The constructors
 * store a database QName and a table name and derive partTableName, the second dot-separated
 * segment of the table name. getTableUri and getColumnUri append partTableName after the QName's
 * text.
 */
package cn.edu.pelderex.dart.registry.datatype;

import javax.xml.namespace.QName;

public class ResQName {
	private QName databaseUri;
	private String partTableName;
	private String tableName;
	private String columnName;

	public ResQName() {
	}

	public ResQName(QName dataBaseUri, String tableName) {
		this.databaseUri = dataBaseUri;
		this.tableName = tableName;
		this.generatePartTableName();
	}

	public ResQName(QName dataBaseUri, String tableName, String columnName) {
		this.databaseUri = dataBaseUri;
		this.tableName = tableName;
		this.columnName = columnName;
		this.generatePartTableName();
	}

	/**
	 * The QName {ns}db with table name "PUBLIC.ORDERS" gives "{ns}db.ORDERS".
	 */
	public String getTableUri() {
		String content = "";
		content += this.databaseUri.toString();
		content += ".";
		content += this.partTableName;
		return content;
	}

	public String getColumnUri() {
		String content = "";
		content += this.databaseUri.toString();
		content += ".";
		content += this.partTableName;
		content += ".";
		content += this.columnName;
		return content;
	}

	/**
	 * "{ns}db.S" gives QName {ns}db, tableName "db.S" (read from just after '}'), partTableName
	 * "S", and returns 1. "{ns}db.S.T" also sets column "T" and returns 2. A null string or one
	 * without '}' returns 0, and the namespace is read from index 1.
	 */
	public int parse(String uri) {
		if (uri == null)
			return 0;

		int qns = uri.indexOf('}');
		if (qns < 0)
			return 0;

		int qlp = uri.indexOf('.', qns);
		if (qlp < 0)
			qlp = uri.length();
		this.databaseUri = new QName(uri.substring(1, qns), uri.substring(
				qns + 1, qlp));

		int start = qns + 1;
		int end = uri.indexOf('.', qlp + 1);

		if (start > end) {
			this.tableName = uri.substring(start);
			this.generatePartTableName();
			return 1;
		}

		this.tableName = uri.substring(start, end);
		this.generatePartTableName();
		start = end + 1;

		this.columnName = uri.substring(start);

		return 2;
	}

	public QName getDataBaseName() {
		return this.databaseUri;
	}

	public String getTableName() {
		return this.tableName;
	}

	public String getColumnName() {
		return this.columnName;
	}

	@Override
	public String toString() {
		String content = "";
		if (this.databaseUri == null)
			return null;

		content += this.databaseUri;
		content += "." + this.tableName;
		if (this.columnName != null) {
			content += "." + this.columnName;
		}
		return content;
	}

	public void generatePartTableName() {
		// The table name must contain a dot.
		String[] strs = tableName.split("[.]");
		partTableName = strs[1];
	}
}
