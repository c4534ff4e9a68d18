/*
 * Renders a query result as an XML-like string. The string holds a header with the result name and
 * data item count, and a metadata block giving each column's name, SQL type and the default SQL
 * type of its value node. In the two-argument form it also holds one page of rows taken from the
 * result's page manager. The one-argument wrapperResult stores the result and its page manager in
 * fields that wrapperDataItem and the two-argument form read afterwards, so it must run first; the
 * two-argument form calls it itself. Column names and cell text are escaped through
 * replaceSpecialCharacters.
 */
package cn.edu.pelderex.dart.core.wrapper.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreResultInvalidException;
import cn.edu.pelderex.dart.core.ontology.IOntologySchema;
import cn.edu.pelderex.dart.core.query.ValueNode;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResultMetaData;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResultPageManager;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IResultDataItem;
import cn.edu.pelderex.dart.core.wrapper.ISemanticWrapper;

import com.hp.hpl.jena.rdf.model.Model;

import java.util.HashMap;
import java.util.List;

/**
 * FileName: QueryResultSetWrapper.java Description: Wrapper for DART Query
 * Result
 */
public class QueryResultSetWrapper implements ISemanticWrapper {
	private IOntologySchema ontoSchema;
	private Model query;
	private HashMap valueNodes;

	private IQueryResult sqr;
	private IQueryResultPageManager qrm;

	/**
	 * Returns null for a null result. Otherwise the returned text leaves the QueryResult element
	 * open; the two-argument form appends the row block and the closing tag.
	 */
	public String wrapperResult(IQueryResult sqr)
			throws DartCoreResultInvalidException {
		if (sqr == null)
			return null;
		this.sqr = sqr;
		// Kept in a field because wrapperResult(sqr, fromIndex) asks it for a page after this
		// method returns.
		this.qrm = sqr.getQueryResultPageManager();

		StringBuffer sb = new StringBuffer();
		sb.append("<QueryResult name=\"");
		sb.append(sqr.getName());
		sb.append("\"\n");
		sb.append("dataItemCount=\"");
		sb.append(sqr.getDataItemCount());
		sb.append("\">");

		// Wrapper Metadata
		sb.append("<QueryResultMetaData columnCount=\"");
		sb.append(sqr.getMetaData().getColumnCount());
		sb.append("\">\n");
		sb.append(wrapperMetaData(sqr.getMetaData()));
		sb.append("</QueryResultMetaData>\n");

		return sb.toString();
	}

	/**
	 * fromIndex is passed unchanged to the page manager's getPage, so that method decides which
	 * rows it selects.
	 */
	public String wrapperResult(IQueryResult sqr, int fromIndex)
			throws DartCoreResultInvalidException {
		String result = wrapperResult(sqr);

		// Wrapper Data Item
		StringBuffer sb = new StringBuffer();
		sb.append("<DataItem>\n");
		sb.append(wrapperDataItem(qrm.getPage(fromIndex)));
		sb.append("</DataItem>\n");
		sb.append("</QueryResult>");

		// The header and the rows are joined only here, giving one string that both opens and
		// closes QueryResult.
		return result + sb.toString();
	}

	private String wrapperDataItem(List<IResultDataItem> ldi)
			throws DartCoreResultInvalidException {
		StringBuffer sb = new StringBuffer();
		int dataItemCount = 0;
		// Every row writes exactly as many cells as the metadata reports columns.
		int columnCount = sqr.getMetaData().getColumnCount();

		for (IResultDataItem di : ldi) {
			sb.append("<Row id=\"");
			// Row ids start again at 0 for each call, so they are positions within the page, not
			// within the whole result.
			sb.append(dataItemCount++);
			sb.append("\">");
			// Cells are written from the last column down. With 3 columns the order is index 2, 1,
			// 0, reading getData(3), getData(2), getData(1).
			int colCur = columnCount;
			while (colCur-- > 0) {
				sb.append("<Column index=\"");
				sb.append(colCur);
				sb.append("\" Value=\"");
				// A null cell value makes toString throw here. The data item counts its columns
				// from 1.
				sb.append(replaceSpecialCharacters(di.getData(colCur + 1).toString()));
				sb.append("\"/>");
			}
			sb.append("</Row>\n");
		}

		return sb.toString();
	}

	private String wrapperMetaData(IQueryResultMetaData mta)
			throws DartCoreResultInvalidException {
		StringBuffer sb = new StringBuffer();
		int ct = mta.getColumnCount();

		// Counts down from columnCount-1 to 0, so metadata columns appear in reverse order,
		// matching the row columns; the metadata counts its columns from 1.
		while (ct-- > 0) {
			mta.getValueNode(ct + 1);

			sb.append("<Column index=\"");
			sb.append(ct);
			sb.append("\"\n name=\"");
			sb.append(replaceSpecialCharacters(mta.getColumnName(ct + 1)));
			sb.append("\"\n sqlType=\"");
			sb.append(mta.getSqlType(ct + 1));

			sb.append("\">\n");
			// Wrapper ValueNodes
			sb.append("<ValueNode defaultSqlType=\"");
			sb.append(mta.getValueNode(ct + 1).getDefaultSqlType());
			sb.append("\">");
			sb.append("</ValueNode>\n");
			sb.append("</Column>");
		}
		return sb.toString();
	}

	private String wrapperValueNode(ValueNode valueNode) {
		StringBuffer sb = new StringBuffer();

		sb.append("\">");
		return sb.toString();
	}

	public void setOntoSchema(IOntologySchema ontoSchema) {
		this.ontoSchema = ontoSchema;
	}

	public void setQuery(Model query) {
		this.query = query;
	}

	public void setValueNodes(HashMap valueNodes) {
		this.valueNodes = valueNodes;
	}

	/**
	 * The ampersand is replaced first so that the & in entities added by the later replacements is
	 * not escaped again. For example, a<b becomes a&lt;b, not a&amp;lt;b.
	 */
	private String replaceSpecialCharacters(String input) {
		input = input.replaceAll("&", "&amp;");
		input = input.replaceAll(">", "&gt;");
		input = input.replaceAll("<", "&lt;");
		input = input.replaceAll("\"", "&quot;");
		input = input.replaceAll("'", "&apos;");
		return input;
	}
}
