/*
 * Adapts a database-level query result to the query result interface. The constructor reads the
 * column names once, cursor calls are forwarded to the wrapped result, and getDataItem() copies
 * the current row into a ResultDataItem. Callers position the cursor with next(), absolute() or
 * beforeFirst() before reading a row. The select-name and value-node maps, the data sources and
 * the name are stored as given and read later by the metadata view, which is built once. close()
 * releases the wrapped result and calls invalid(), which changes the state that checkValid() in
 * the other methods inspects.
 */
package cn.edu.pelderex.dart.core.query.sqlplan.result.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreDBResourceNotFoundException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreResourceReleaseException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreResultInvalidException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreServiceRegNotFoundException;
import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResultMetaData;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResultPageManager;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IResultDataItem;
import cn.edu.pelderex.dart.core.resregistry.metadata.IDbResSqlTypeHandler;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.result.IDbResQueryResult;
import cn.edu.pelderex.dart.core.resregistry.result.IDbResQueryResultMetaData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResultSetQueryResult extends CheckValidQueryResult implements IQueryResult {

    private static final Log log = LogFactory.getLog(ResultSetQueryResult.class);
    private static final Log infoLog = LogFactory.getLog("DartCoreInfoLogger");
    /**
     * Set once in init() from the database metadata. getDataItem() and the metadata view rely on
     * it equalling columnNames.size().
     */
    private int columnCount;
    private List<String> columnNames = new ArrayList<String>();
    /**
     * Both maps start null and stay null until their setters run. The metadata lookups treat null
     * as no mapping and return null or false.
     */
    private Map<String, IValueNode> selectName2ValueNode;
    private Map<IValueNode, String> valueNode2SelectName;
    private IDbResQueryResult dbResQR;
    private IDbResQueryResultMetaData dbResQRMetaData;

    private IQueryResultPageManager qrPageManager = null;
    private IQueryResultMetaData metaData = null;
    private IDbResSqlTypeHandler sqlTypeHandler;

    private IRelation[] dataSources = null;

    public ResultSetQueryResult(IDbResQueryResult dbResQR,
            IDbResSqlTypeHandler sqlTypeHandler)
            throws SQLException, DartCoreDBResourceNotFoundException,
            DartCoreServiceRegNotFoundException {
        this.dbResQR = dbResQR;
        this.sqlTypeHandler = sqlTypeHandler;
        init();
    }

    private void init() throws SQLException,
            DartCoreDBResourceNotFoundException,
            DartCoreServiceRegNotFoundException {
        // Column names are copied up front for positions 1 to columnCount, so columnNames.get(0)
        // holds the name of database column 1.
        dbResQRMetaData = dbResQR.getMetaData();
        columnCount = dbResQRMetaData.getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
            columnNames.add(dbResQRMetaData.getColumnName(i));
        }
        
        // Called last, after the column data that every accessor needs is in place.
        valid();
    }

    @Override
    public boolean next() throws DartCoreResultInvalidException {
        checkValid();
        return dbResQR.next();
    }

    @Override
    public IResultDataItem getDataItem() throws DartCoreResultInvalidException {
        checkValid();
        // Each call builds a new item from the row under the cursor, so it must follow a
        // successful next() or absolute(). For a row with columns A and B, it adds A with its
        // value and then B with its value.
        IResultDataItem dataItem = new ResultDataItem();

        for (int i = 1; i <= columnCount; i++) {
            String columnName = columnNames.get(i - 1);
            Object data = dbResQR.getObject(i);
            dataItem.add(columnName, data);
        }

        return dataItem;
    }
    
    @Override
    public void setSelectName2ValueNode(Map<String, IValueNode> selectName2ValueNode) 
    	throws DartCoreResultInvalidException {
        checkValid();
        this.selectName2ValueNode = selectName2ValueNode;
    }

    @Override
    public void beforeFirst() throws DartCoreResultInvalidException {
        checkValid();
        dbResQR.beforeFirst();
    }

    @Override
    public void close() throws DartCoreResourceReleaseException {
        // invalid() runs first, and dbResQR is set to null after closing, so a second close()
        // skips the release step.
        invalid();
        if (dbResQR != null) {
            dbResQR.close();
            if (log.isDebugEnabled()) {
                log.debug("ResultSet closed.");
            }
            dbResQR = null;
        }
    }

    @Override
    public void setValueNode2SelectName(Map<IValueNode, String> valueNode2SelectName)
            throws DartCoreResultInvalidException {
        checkValid();
        this.valueNode2SelectName = valueNode2SelectName;
    }

    @Override
    public boolean absolute(int cursor) throws DartCoreResultInvalidException {
        checkValid();
        return dbResQR.absolute(cursor);
    }

    @Override
    public IQueryResultPageManager getQueryResultPageManager() throws DartCoreResultInvalidException {
        checkValid();
        if (qrPageManager == null) {
            qrPageManager  = new QueryResultPageManager(this);
        }
        return qrPageManager;
    }

    @Override
    public int getDataItemCount() throws DartCoreResultInvalidException {
        checkValid();
        return dbResQR.getRowCount();
    }

    @Override
    public IQueryResultMetaData getMetaData()
            throws DartCoreResultInvalidException {
        // The anonymous view reads the outer fields on every call, so maps and data sources set
        // after getMetaData() are still seen. getMetaData() itself does not call checkValid(), but
        // most of the view's methods do.
        if (metaData == null) {
            metaData = new IQueryResultMetaData() {

                @Override
                public void logResultStruct() throws DartCoreResultInvalidException {
                    checkValid();
                    infoLog.info("Print ResultSet Structure");
                    for (Iterator<String> iter = columnNames.iterator(); iter
                            .hasNext();) {
                        String cn = iter.next();
                        // Each column name is looked up in the select-name map, so entries print
                        // as null until setSelectName2ValueNode() has run.
                        infoLog.info(cn + " -> " + getValueNode(cn));
                    }
                }

                @Override
                public IValueNode getValueNode(String columnName)
                        throws DartCoreResultInvalidException {
                    checkValid();
                    if (selectName2ValueNode == null) {
                        return null;
                    }
                    return selectName2ValueNode.get(columnName);
                }

                @Override
                public String[] getColumnNames()
                        throws DartCoreResultInvalidException {
                    checkValid();
                    return columnNames.toArray(new String[columnNames.size()]);
                }

                @Override
                public int getColumnCount()
                        throws DartCoreResultInvalidException {
                    checkValid();
                    return columnCount;
                }

                @Override
                public String getColumnName(int index)
                        throws DartCoreResultInvalidException {
                    checkValid();
                    // The index is 1-based like the database's: getColumnName(1) returns
                    // columnNames.get(0). An index of 0, or one past columnCount, makes List.get
                    // throw IndexOutOfBoundsException.
                    return columnNames.get(index - 1);
                }

                @Override
                public String getColumnName(IValueNode vn) throws DartCoreResultInvalidException {
                    checkValid();
                    if (valueNode2SelectName == null) {
                        return null;
                    }
                    return valueNode2SelectName.get(vn);
                }

                // Unlike most view methods, getSqlType and getColumnSize skip checkValid() and
                // pass the index straight to the database metadata. Each result is derived from
                // both the database type and the column size.
                @Override
                public int getSqlType(int index) {
                    // map the database sql type through the type handler
                    return sqlTypeHandler.getPropSqlType(dbResQRMetaData.getSqlType(index),
                            dbResQRMetaData.getColumnSize(index));
                }

                @Override
                public long getColumnSize(int index) {
                    // map the database column size through the type handler
                    return sqlTypeHandler.getPropColumnSize(dbResQRMetaData.getSqlType(index),
                            dbResQRMetaData.getColumnSize(index));
                }

                @Override
                public IValueNode getValueNode(int index)
                        throws DartCoreResultInvalidException {
                    // Resolves the name first: position 2 gives the second column's name, which is
                    // then looked up in the select-name map. It returns null when no map is set or
                    // the name is absent.
                    return getValueNode(getColumnName(index));
                }

                @Override
                public boolean containsColumn(String columnName) {
                    // Checks the select-name map, not columnNames, so a column read from the
                    // database still reports false until a map containing it is set.
                    return selectName2ValueNode != null && selectName2ValueNode.containsKey(columnName);
                }

                @Override
                public boolean containsValueNode(IValueNode vn) {
                    return valueNode2SelectName != null && valueNode2SelectName.containsKey(vn);
                }

		@Override
		public IRelation[] getDataSources() {
		    // An empty array stands in for unset data sources, so callers need not test for null.
		    return dataSources == null ? new IRelation[0] : dataSources;
		}
            };
        }
        return metaData;
    }

    @Override
    public void setDataSources(IRelation[] dss) {
        this.dataSources = dss;
    }

    /**
     * Package-visible and null until setName() is called, so getName() can return null.
     */
    String name  = null;
    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
