/*
 * Holds one result row as two parallel lists, column names and values. The two-list constructor
 * checks that they are the same length, and add() appends to both together so they stay aligned.
 * Values can be read by column name or by 1-based position.
 */
package cn.edu.pelderex.dart.core.query.sqlplan.result.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IResultDataItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResultDataItem implements IResultDataItem {
    private static final Log log = LogFactory.getLog(ResultDataItem.class);
    private static final Log infoLog = LogFactory.getLog("DartCoreInfoLogger");

    private List<String> columnNames;
    private List<Object> data;

    public ResultDataItem() {
        columnNames = new ArrayList<String>();
        data = new ArrayList<Object>();
    }

    public ResultDataItem(List<String> columnNames, List<Object> data) {
        if (columnNames.size() != data.size()) {
            throw new DartCoreRuntimeException("Column number and data number not match!");
        }

        // The given lists are stored themselves, not copied, so changes made later through the
        // caller's references show in this item.
        this.columnNames = columnNames;
        this.data = data;
    }

    @Override
    public void add(String columnName, Object data) {
        columnNames.add(columnName);
        this.data.add(data);
    }

    @Override
    public Object getData(String columnName) {
        if (columnNames.contains(columnName)) {
            // With a repeated column name, indexOf finds the first occurrence, so a later value
            // under the same name cannot be reached by name.
            return data.get(columnNames.indexOf(columnName));
        } else {
            log.error("No such Column: " + columnName);
            // A missing column returns an empty string, not null, after logging.
            return "";
        }        
    }
    
    @Override
    public void logDataItem() {
        StringBuilder structure = new StringBuilder("Stru: ");
        StringBuilder sb = new StringBuilder("Item: ");
        for (int i = 0; i < columnNames.size(); i++) {
            structure.append(columnNames.get(i)).append("\t");
            sb.append("[").append(data.get(i)).append("]\t");
        }
        infoLog.info(structure.toString());
        infoLog.info(sb.toString());
    }

    @Override
    public Object getData(int index) {
        // index begins from 1
        if (index >= 1 && index <= data.size()) {
            // Positions start at 1: index 1 reads data.get(0), while 0 or size()+1 takes the error
            // branch.
            return data.get(index - 1);
        } else {
            log.error("The index is illegal: " + index);
            return "";
        }
    }
}
