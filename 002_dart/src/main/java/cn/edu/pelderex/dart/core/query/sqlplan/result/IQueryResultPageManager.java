/*
 * Declares paged retrieval of result data items, by page number with an optional page size.
 */
package cn.edu.pelderex.dart.core.query.sqlplan.result;

import cn.edu.pelderex.dart.core.exceptions.DartCoreResultInvalidException;

import java.util.List;

public interface IQueryResultPageManager {

	/**
	 * Callers must handle the checked DartCoreResultInvalidException.
	 */
	List<IResultDataItem> getPage(int pageNo, int pageSize) throws DartCoreResultInvalidException;

	List<IResultDataItem> getPage(int pageNo) throws DartCoreResultInvalidException;

	int getDefaultPageSize();

}
