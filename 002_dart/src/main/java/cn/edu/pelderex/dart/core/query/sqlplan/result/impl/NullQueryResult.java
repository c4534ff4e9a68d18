/*
 * Stands in for a query that produced nothing. One shared instance is created when the class
 * loads, and callers reach it through getInstance(). Its cursor methods move nowhere, its row
 * count is 0, and its data items and metadata are empty, so a normal read loop over it ends at
 * once because next() and absolute() return false. The page manager and metadata objects are built
 * on first request and then kept in fields, so every holder of the shared instance gets the same
 * two objects. The setters for names, maps and data sources ignore their arguments.
 */
package cn.edu.pelderex.dart.core.query.sqlplan.result.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreResourceReleaseException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreResultInvalidException;
import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.query.ValueNode;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResultMetaData;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResultPageManager;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IResultDataItem;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NullQueryResult implements IQueryResult {
    private static final Log log = LogFactory.getLog(NullQueryResult.class);

    /**
     * Both fields start null and are filled on first use by the getters below. Because the
     * instance is shared, the objects created then stay for as long as the class is loaded.
     */
    private IQueryResultPageManager qrPageManager = null;
    private IQueryResultMetaData qrMetaData = null;

    private static NullQueryResult instance = new NullQueryResult();

    /**
     * Private so that getInstance() only ever hands out the instance created at class load.
     */
    private NullQueryResult() {
    }

    public static NullQueryResult getInstance() {
        return instance;
    }

    @Override
    public void beforeFirst() throws DartCoreResultInvalidException {
    }

    @Override
    public boolean absolute(int cursor) throws DartCoreResultInvalidException {
        // No row exists, so every cursor position fails.
        return false;
    }

    @Override
    public boolean next() throws DartCoreResultInvalidException {
        return false;
    }

    @Override
    public IResultDataItem getDataItem() throws DartCoreResultInvalidException {
        // Returns a fresh empty item on each call. Asking it for any column name or index logs an
        // error and returns an empty string rather than throwing.
        return new ResultDataItem();
    }

    @Override
    public int getDataItemCount() throws DartCoreResultInvalidException {
        return 0;
    }

    @Override
    public void close() throws DartCoreResourceReleaseException {
    }

    @Override
    public IQueryResultPageManager getQueryResultPageManager()
            throws DartCoreResultInvalidException {
        if (qrPageManager == null) {
            // The page manager is built over this empty result and then reused by every later
            // call.
            qrPageManager  = new QueryResultPageManager(this);
        }
        return qrPageManager;
    }

    @Override
    public IQueryResultMetaData getMetaData() throws DartCoreResultInvalidException {
        if (qrMetaData == null) {
            // Anonymous metadata that describes zero columns: lookups return false, 0, null or
            // empty arrays. Only logResultStruct() has an effect, which is a single log line.
            qrMetaData = new IQueryResultMetaData() {
                @Override
                public boolean containsColumn(String columnName) {
                    return false;
                }

                @Override
                public boolean containsValueNode(IValueNode vn) {
                    return false;
                }

                @Override
                public int getColumnCount() throws DartCoreResultInvalidException {
                    return 0;
                }

                @Override
                public String[] getColumnNames() throws DartCoreResultInvalidException {
                    return new String[0];
                }

                @Override
                public String getColumnName(int index)
                    throws DartCoreResultInvalidException {
                    return null;
                }

                @Override
                public String getColumnName(IValueNode vn)
                    throws DartCoreResultInvalidException {
                    return null;
                }

                @Override
                public ValueNode getValueNode(int index) throws DartCoreResultInvalidException {
                    return null;
                }

                @Override
                public IValueNode getValueNode(String columnName) throws DartCoreResultInvalidException {
                    return null;
                }

                @Override
                public void logResultStruct() throws DartCoreResultInvalidException {
                    log.info("Print NullResultSet Structure");
                }

                @Override
                public int getSqlType(int index) {
                    return 0;
                }

                @Override
                public long getColumnSize(int index) {
                    return 0;
                }

		@Override
		public IRelation[] getDataSources() {
		    return new IRelation[0];
		}
            };
        }
        return qrMetaData;
    }

    @Override
    public void setSelectName2ValueNode(Map<String, IValueNode> selectName2ValueNode)
            throws DartCoreResultInvalidException {
    }

    @Override
    public void setValueNode2SelectName(Map<IValueNode, String> valueNode2SelectName)
            throws DartCoreResultInvalidException {
    }

    @Override
    public String getName() {
        // A fixed name that setName() below leaves unchanged, so every holder of the instance
        // reports the same name.
        return "NULL_QUERY_RESULT";
    }

    @Override
    public void setName(String name) {
    }

    @Override
    public void setDataSources(IRelation[] dss) {
    }
}
