package cn.edu.pelderex.dart.core.query.sqlplan.result;

import cn.edu.pelderex.dart.core.exceptions.DartCoreResourceReleaseException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreResultInvalidException;
import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;

import java.util.Map;

/**
 * <p>
 * <code>IQueryResult</code> represents the results of queries.
 * <p>
 */

public interface IQueryResult {

	/**
	 * Sets the name of the current cursor. Name can't be null.
	 * 
	 * @param name
	 *            the cursor name.
	 */
	void setName(String name);

	/**
	 * Gets the name of the current cursor.
	 * 
	 * @return the current cursor name, or null if there is no cursor.
	 */
	String getName();

	/**
	 * Before get data item.
	 * 
	 * @throws DartCoreResultInvalidException
	 *             - if the result is invalid
	 */
	void beforeFirst() throws DartCoreResultInvalidException;

	/**
	 * Get one data in the cursor by its ordinal
	 * 
	 * @param row
	 *            is indexed from 1.
	 * @return true if success or false otherwise
	 * @throws DartCoreResultInvalidException
	 *             - if the result is invalid
	 */
	boolean absolute(int row) throws DartCoreResultInvalidException;

	/**
	 * Get the next data in the cursor.
	 * 
	 * @return true if success or false otherwise
	 * @throws DartCoreResultInvalidException
	 *             - if the result is invalid
	 */
	boolean next() throws DartCoreResultInvalidException;

	/**
	 * Get the current data.
	 * 
	 * @return {@code IResultDataItem} instance
	 * @throws DartCoreResultInvalidException
	 *             - if the result is invalid
	 */
	IResultDataItem getDataItem() throws DartCoreResultInvalidException;

	/**
	 * Get the size of the cursor.
	 * 
	 * @return the size of cursor
	 * @throws DartCoreResultInvalidException
	 *             - if the result is invalid
	 */
	int getDataItemCount() throws DartCoreResultInvalidException;

	/**
	 * Close the cursor.
	 * 
	 * @throws DartCoreResourceReleaseException
	 *             if the resources can't be released
	 */
	void close() throws DartCoreResourceReleaseException;

	/**
	 * Get the pagination instance.
	 * 
	 * @return {@code IQueryResultPageManager} instance
	 * @throws DartCoreResultInvalidException
	 *             - if the result is invalid
	 */
	IQueryResultPageManager getQueryResultPageManager()
			throws DartCoreResultInvalidException;

	/**
	 * Get the metadata of the cursor.
	 * 
	 * @return the metadata instance
	 * @throws DartCoreResultInvalidException
	 *             - if the result is invalid
	 */
	IQueryResultMetaData getMetaData() throws DartCoreResultInvalidException;

	/**
	 * Set map from {@code SelectProjects}'s alias to {@code IValueNode}
	 * instance.
	 * 
	 * @param selectName2ValueNode
	 *            the mapping from {@code SelectProjects}'s alias to
	 *            {@code IValueNode} instance.
	 * @throws DartCoreResultInvalidException
	 *             - if the result is invalid
	 */

	void setSelectName2ValueNode(Map<String, IValueNode> selectName2ValueNode)
			throws DartCoreResultInvalidException;

	/**
	 * Set the map from {@code IValueNode} to the {@code SelectProjects}'s
	 * alias.
	 * 
	 * @param valueNode2SelectName
	 *            the mapping from {@code IValueNode} to the
	 *            {@code SelectProjects}'s alias.
	 */
	void setValueNode2SelectName(Map<IValueNode, String> valueNode2SelectName)
			throws DartCoreResultInvalidException;

	/**
	 * @param dataSources
	 *            the dataSources used by the query result
	 */
	void setDataSources(IRelation[] dataSources);
}
