/*
 * Builds temporary table names from a fixed prefix, the given object's hash code, an underscore
 * and the index.
 */
package cn.edu.pelderex.dart.core.query.sqlplan.util;

import javax.xml.namespace.QName;

public class DartLocalTableNameGenerator {
	public static final String TEMP_TABLE_PREFIX = "temp_table_";

	public static String getNewTableName(QName dbres, Object obj, int index) {
		return TEMP_TABLE_PREFIX + obj.hashCode() + "_" + index;
	}
}
