/*
 * Presents several child query results as one result, as for a SQL UNION: init merges the
 * children's columns by value node into temporary names TCOL_UN_0, TCOL_UN_1 and so on, adds any
 * pooled value nodes, and records one SQL type and size per column. next walks the children in
 * array order, with resultCursor marking the active child, and getDataItem maps that child's
 * current row onto the merged columns. Counting, positioning and closing are passed on to every
 * child. The metadata object is built once and reads this instance's shared maps and arrays, and
 * the renaming setters only log an error.
 */
package cn.edu.pelderex.dart.core.query.sqlplan.result.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreResourceReleaseException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreResultInvalidException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreUnionResultNotMatchException;
import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResultMetaData;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResultPageManager;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IResultDataItem;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.utils.DartCoreSettings;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * UNION操作数据返回结果集。注意： 这个类会将字段名统一，但是字段的类型有可能不是每个Union子集中的结果。
 * 这个类不提供更改数据字段名称和更改字段的映射的功能。
 * 
 */
public class UnionQueryResult extends CheckValidQueryResult implements
		IQueryResult {

	private static final Log log = LogFactory
			.getLog(UnionQueryResult.class);
	private static final Log infoLog = LogFactory.getLog("DartCoreInfoLogger");
	// ///////////////////////////////////////////////////////////////////////////
	// // private property & method
	/** 常量 临时列名前缀 */
	private static String TEMP_UNION_COLUMN_NAME_PREFIX = "TCOL_UN_";

	/** Union查询结果原始数据 */
	private IQueryResult[] unionSqlQueryResults;

	/** 结果页管理类 */
	private IQueryResultPageManager qrPageManager = null;

	/** 结果元数据 */
	private IQueryResultMetaData qrMetaData = null;

	/** 记录List<IQueryResult> 当前序号 */
	private int resultCursor = 0;

	/** 字段名-字段值节点映射 */
	private Map<String, IValueNode> columnName2ValueNode = new HashMap<String, IValueNode>();

	/** 字段值节点-字段名映射 */
	private Map<IValueNode, String> valueNode2ColumnName = new HashMap<IValueNode, String>();

	/** 字段数 */
	private int columnCount = 0;

	/** 字段定义类型 */
	Integer[] sqlTypes;

	/** 字段定义长度 */
	Long[] columnSizes;
	
	/**
	 * Value nodes to expose as columns even when no child returns them; a null passed to the
	 * constructor becomes an empty set, so init can always iterate it.
	 */
	Set<IValueNode> poolVNs = null;

	// ///////////////////////////////////////////////////////////////////////////
	// // public property & method
	/**
	 * 构造方法
	 * 
	 * @param unionSqlQueryResults
	 * @throws SQLException
	 * @throws DartCoreUnionResultNotMatchException
	 * @throws DartCoreResultInvalidException
	 */
	public UnionQueryResult(IQueryResult[] unionSqlQueryResults, Set<IValueNode> poolVNs)
			throws SQLException, DartCoreUnionResultNotMatchException,
			DartCoreResultInvalidException {
		this.unionSqlQueryResults = unionSqlQueryResults;
		if(poolVNs!=null){
			this.poolVNs = poolVNs;
		}else{
			this.poolVNs = Collections.emptySet();
		}
		// 初始化映射结构 和查询数据结构 字段值节点和字段名
		init();
	}

	/**
	 * 初始化映射结构 和字段类型
	 * 
	 * @throws DartCoreResultInvalidException
	 */
	private void init() throws DartCoreResultInvalidException {
		// With no children, columnCount stays 0 and sqlTypes and columnSizes stay null.
		if(this.unionSqlQueryResults.length<=0){
			return;
		}
		// 构建字段映射结构
		int unionRsColumnIndex = 0;
		// vnSeq lists the child value nodes in column order, so a repeated node can be found again
		// by position when its type and size are merged.
		List<IValueNode> vnSeq = new ArrayList<IValueNode>();
		List<Integer> sqlTypesL = new ArrayList<Integer>();
		List<Long> columnSizesL = new ArrayList<Long>();
		for (IQueryResult unionItemRS : unionSqlQueryResults) {
			IQueryResultMetaData uiMetaData = unionItemRS.getMetaData();
			for (int j = 1; j <= uiMetaData.getColumnCount(); j++) {
				IValueNode vn = uiMetaData.getValueNode(j);
				int orgSqlType = uiMetaData.getSqlType(j);
				long orgColSize = uiMetaData.getColumnSize(j);
				// A value node seen for the first time takes the next free index: children with
				// nodes (X, Y) and (Y, Z) give X as TCOL_UN_0, Y as TCOL_UN_1 and Z as TCOL_UN_2.
				if (!valueNode2ColumnName.containsKey(vn)) {
					columnName2ValueNode.put(
							generateTempColumnNameByIndex(unionRsColumnIndex),
							vn);
					valueNode2ColumnName.put(vn,
							generateTempColumnNameByIndex(unionRsColumnIndex));
					vnSeq.add(unionRsColumnIndex, vn);
					sqlTypesL.add(unionRsColumnIndex, orgSqlType);
					columnSizesL.add(unionRsColumnIndex, orgColSize);
					unionRsColumnIndex++;
				}else{
					int index = vnSeq.indexOf(vn);
					// If children disagree on the SQL type of a shared node, the column takes the
					// node's default SQL type instead of either child's type.
					if(sqlTypesL.get(index)!=orgSqlType){
						sqlTypesL.set(index, vn.getDefaultSqlType());
					}
					// Keeps the largest size seen for a shared column, so the values of every child
					// fit: sizes 50 then 20, or 20 then 50, end at 50.
					if(columnSizesL.get(index).intValue()<orgColSize){
						columnSizesL.set(index, orgColSize);
					}
				}
			}
		}
		//添加不在MappingInstance中的字段VN
		for(IValueNode vn:this.poolVNs){
			if(!valueNode2ColumnName.containsKey(vn)){
				columnName2ValueNode.put(
						generateTempColumnNameByIndex(unionRsColumnIndex),
						vn);
				valueNode2ColumnName.put(vn,
						generateTempColumnNameByIndex(unionRsColumnIndex));
				sqlTypesL.add(unionRsColumnIndex, Types.VARCHAR);
				columnSizesL.add(unionRsColumnIndex, DartCoreSettings.getInstance().getLocalRelationTempColumnSize());
				unionRsColumnIndex++;
			}
		}
		// columnCount is the number of distinct child nodes plus the pool nodes added after them.
		this.columnCount = unionRsColumnIndex;
		// 根据返回的信息，SqlType， columnSize定义新的结果集
		sqlTypes = sqlTypesL.toArray(new Integer[this.columnCount]);
		columnSizes = columnSizesL.toArray(new Long[this.columnCount]);
	}

	/**
	 * 根据字段顺序获取字段名
	 * 
	 * @param index
	 *            字段顺序
	 * @return 字段名
	 */
	private String generateTempColumnNameByIndex(int index) {
		return TEMP_UNION_COLUMN_NAME_PREFIX + index;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws DartCoreResultInvalidException
	 */
	public boolean next() throws DartCoreResultInvalidException {
		if (resultCursor >= unionSqlQueryResults.length) {
			return false;
		}
		boolean hasNext = unionSqlQueryResults[resultCursor].next();
		// When the active child is exhausted, the cursor moves to the next child, rewinds it and
		// tries again, so empty children are skipped; once past the last child, resultCursor stays
		// at the array length.
		while (!hasNext) {
			resultCursor++;
			if (resultCursor >= unionSqlQueryResults.length) {
				return false;
			}
			unionSqlQueryResults[resultCursor].beforeFirst();
			hasNext = unionSqlQueryResults[resultCursor].next();
		}
		return hasNext;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws DartCoreResultInvalidException
	 */
	public IResultDataItem getDataItem() throws DartCoreResultInvalidException {
		// Rebuilds the row of the child under the cursor under the temporary union names: each
		// union column takes the child's value of its value node, or "" if the child lacks it.
		IQueryResult item = unionSqlQueryResults[resultCursor];
		IQueryResultMetaData itemMeta = item.getMetaData();
		IResultDataItem itemData = item.getDataItem();
		IResultDataItem dataItem = new ResultDataItem();
		for (int i = 0; i < columnCount; i++) {
			String colName = generateTempColumnNameByIndex(i);
			IValueNode vn = columnName2ValueNode.get(colName);
			dataItem.add(colName, itemMeta.containsValueNode(vn)
					? itemData.getData(itemMeta.getColumnName(vn)) : "");
		}
		return dataItem;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws DartCoreResultInvalidException
	 */
	public void beforeFirst() throws DartCoreResultInvalidException {
		// Every child is rewound, not just the active one, so the next call to next starts again
		// from the first child's first row.
		resultCursor = 0;
		for (int i = 0; i < unionSqlQueryResults.length; i++) {
			unionSqlQueryResults[i].beforeFirst();
		}
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * @throws DartCoreResourceReleaseException
	 */
	public void close() throws DartCoreResourceReleaseException {
		log.debug("Close union ResultSet.");
		List<Throwable> exceps = new ArrayList<Throwable>();
		// Each child is closed even if an earlier one fails; the failures are collected and thrown
		// together as one exception.
		for (int i = 0; i < unionSqlQueryResults.length; i++) {
			try {
				unionSqlQueryResults[i].close();
			} catch (DartCoreResourceReleaseException e) {
				exceps.add(e);

			}
		}
		if (exceps.size() > 0) {
			throw new DartCoreResourceReleaseException(
					"Close UnionQueryResult Error.", exceps);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	public void setDataSources(IRelation[] dss) {
		// Nothing is stored; this result's data sources come from the children through
		// getMetaData.
		log.error("Union Result Not support setDataSources(IRelation[] dss)");
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws DartCoreResultInvalidException
	 */
	public int getDataItemCount() throws DartCoreResultInvalidException {
		// The total is the sum of the children's counts, and duplicate rows across children are
		// not removed.
		int count = 0;
		for (IQueryResult rs : unionSqlQueryResults) {
			count += rs.getDataItemCount();
		}
		return count;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Union中的每个结果集的对应项总成起来，组成一个完整的结果集，index就是在这个完整的结果集中的位置。
	 * 
	 * @throws DartCoreResultInvalidException
	 */
	public boolean absolute(int cursor)
			throws DartCoreResultInvalidException {
		// cursor is counted across the children in order: with counts 3 and 5, cursor 5 exceeds 3,
		// becomes 2 and places the second child on its second row. A cursor beyond the total
		// returns false and leaves resultCursor unchanged.
		int index = cursor;
		for (int i = 0; i < unionSqlQueryResults.length; i++) {
				if (index <= unionSqlQueryResults[i].getDataItemCount()) {
					resultCursor = i;
					unionSqlQueryResults[i].absolute(index);
					return true;
				}
				index -= unionSqlQueryResults[i].getDataItemCount();
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws DartCoreResultInvalidException
	 */
	public IQueryResultPageManager getQueryResultPageManager()
			throws DartCoreResultInvalidException {
		// Created on the first request and reused after that; it pages over this union result.
		if (qrPageManager == null) {
			qrPageManager = new QueryResultPageManager(this);
		}
		return qrPageManager;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * 获得结果集对应的结果结构
	 * 
	 * @throws DartCoreResultInvalidException
	 */
	public IQueryResultMetaData getMetaData() throws DartCoreResultInvalidException {
		// Built once, lazily; the anonymous class reads this instance's fields directly instead of
		// copying them.
		if (qrMetaData == null) {
			qrMetaData = new IQueryResultMetaData() {

				public int getColumnCount() {
					return columnCount;
				}

				public String[] getColumnNames() {
					return columnName2ValueNode.keySet().toArray(
							new String[UnionQueryResult.this.columnCount]);
				}

				public IValueNode getValueNode(String columnName) {
					return columnName2ValueNode.get(columnName);
				}

				public void logResultStruct() {
					infoLog.info("Print ResultSet Structure");
					Iterator<String> iter = columnName2ValueNode.keySet().iterator();
					while (iter.hasNext()) {
						String columnName = iter.next();
						infoLog.info(columnName + " -> " + this.getValueNode(columnName));
					}
				}

				public String getColumnName(IValueNode vn)
						throws DartCoreResultInvalidException {
					return valueNode2ColumnName.get(vn);
				}

				public int getSqlType(int index) {
					// index is 1-based as in JDBC, while the arrays are 0-based.
					return UnionQueryResult.this.sqlTypes[index - 1];
				}

				public long getColumnSize(int index) {
					return UnionQueryResult.this.columnSizes[index - 1];
				}

				public String getColumnName(int index)
						throws DartCoreResultInvalidException {
					// index从1开始，临时列名从0开始编号
					return generateTempColumnNameByIndex(index - 1);
				}

				public IValueNode getValueNode(int index)
						throws DartCoreResultInvalidException {
					return this.getValueNode(this.getColumnName(index));
				}

				public boolean containsColumn(String columnName) {
					return columnName2ValueNode.containsKey(columnName);
				}

				public boolean containsValueNode(IValueNode vn) {
					return valueNode2ColumnName.containsKey(vn);
				}

				public IRelation[] getDataSources() {
					// Only children with at least one row contribute relations. The set drops
					// duplicates across children, and a child whose count or metadata throws is
					// skipped without an error.
					HashSet<IRelation> dataSources = new HashSet<IRelation>();
					for (int i = 0; i < unionSqlQueryResults.length; i++) {
						try {
							if (unionSqlQueryResults[i].getDataItemCount() > 0) {
								for (IRelation r : unionSqlQueryResults[i]
										.getMetaData().getDataSources()) {
									dataSources.add(r);
								}
							}
						} catch (DartCoreResultInvalidException e) {
						}
					}
					return dataSources.toArray(new IRelation[dataSources.size()]);
				}
			};
		}
		return qrMetaData;
	}

	String name = null;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * 不支持
	 * 
	 * @param selectName2ValueNode
	 * @throws DartCoreResultInvalidException
	 */
	public void setSelectName2ValueNode(Map<String, IValueNode> selectName2ValueNode)
			throws DartCoreResultInvalidException {
		log.error("Union Result Not support setSelectName2ValueNode(HashMap)");
	}
	
	public void setValueNode2SelectName(Map<IValueNode, String> valueNode2SelectName)
			throws DartCoreResultInvalidException {
		log.error("Union Result Not support setValueNode2SelectName(HashMap)");
	}

	/**
	 * 获取Union各子结果集
	 * 
	 * @return Union查询结果原始数据
	 */
	public IQueryResult[] getUnionSqlQueryResults() {
		// Returns the internal array itself, so changes to it affect this result.
		return unionSqlQueryResults;
	}

}
