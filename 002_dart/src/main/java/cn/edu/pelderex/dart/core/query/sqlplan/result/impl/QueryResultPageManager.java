/*
 * Splits an IQueryResult into pages by moving its cursor with absolute() to a start index and
 * copying items forward with next() until the page is full or the rows run out.
 */
package cn.edu.pelderex.dart.core.query.sqlplan.result.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreResultInvalidException;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResultPageManager;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IResultDataItem;
import cn.edu.pelderex.dart.core.utils.DartCoreSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QueryResultPageManager implements IQueryResultPageManager {
	IQueryResult qr;

	public QueryResultPageManager(IQueryResult iQueryResult) {
		qr = iQueryResult;
	}

	public List<IResultDataItem> getPage(int fromIndex, int pageSize) throws DartCoreResultInvalidException{
		// If absolute() reports that no row exists at fromIndex, the method returns an empty list.
		if(qr.absolute(fromIndex)) {
			List<IResultDataItem> rs = new ArrayList<IResultDataItem>(pageSize);
			
			int count = 0;
			// The do-while copies the current row before checking the count, so a pageSize of zero
			// or less still returns one item. With pageSize 3, next() runs before the count test,
			// so after the third copy the cursor has already moved one row past it.
			do{
				rs.add(qr.getDataItem());
				count ++;
			} while(qr.next() && count < pageSize);
			
			return rs;
		} else
			return Collections.emptyList();
	}
	
	public List<IResultDataItem> getPage(int fromIndex) throws DartCoreResultInvalidException{
		// The page size comes from the shared DartCoreSettings singleton.
		return getPage(fromIndex, getDefaultPageSize());
	}
	
	public int getDefaultPageSize() {
		return DartCoreSettings.getInstance().getQueryResultPageSize();
	}

}
