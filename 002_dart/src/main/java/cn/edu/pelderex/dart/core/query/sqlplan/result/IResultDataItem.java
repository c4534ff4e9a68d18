/*
 * Declares a result item holding keyed values, readable by key or index.
 */
package cn.edu.pelderex.dart.core.query.sqlplan.result;

public interface IResultDataItem {

	void add(String key, Object value);

	Object getData(String key);

	Object getData(int index);

    void logDataItem();
}
