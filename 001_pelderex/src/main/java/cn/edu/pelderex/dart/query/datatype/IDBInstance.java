/*
 * Gives tables and columns one shared view of their table name, table URI and database.
 */
package cn.edu.pelderex.dart.query.datatype;

import javax.xml.namespace.QName;

public interface IDBInstance {
	public String getTableName();
	public String getTableUri();
	public QName getDatabaseURI();
}
