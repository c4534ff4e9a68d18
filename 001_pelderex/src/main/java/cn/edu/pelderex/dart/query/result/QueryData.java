/*
 * Gathers rows from several fetch threads into one in-memory list and lets a reader walk that list
 * while rows are still arriving. Threads are registered with createNewFetchThread, started
 * together by startFetch, and each one appends its rows through setResult and reports completion
 * through oneActEnd. The reader asks exist for a row index, which waits until that row is present
 * or no fetch thread is still running. Every method that touches the row list or the thread count
 * is synchronized on this object, which is also the monitor used for wait and notify. Rows with a
 * null in a non-optional column are dropped, and in distinct mode repeated rows are skipped.
 */
package cn.edu.pelderex.dart.query.result;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public class QueryData extends Thread {
    // set operator
    private HashSet<String> pKeySet = new HashSet<String>();

    // distinct flag
    private boolean isDistinct;

    // record number
    private int currentRecordNum;

    // variables in select part
    private List<String> varInSelect = new ArrayList<String>();

    // variables from optional joins
    private Set<String> varInOptional = new HashSet<String>();

    // register prefetch data
    private List<ResultDataItem> RecordSet = new ArrayList<ResultDataItem>();

    // data fetch thread
    private List<QueryFetchThread> acts = new ArrayList<QueryFetchThread>();
    /**
     * Number of fetch threads not yet finished; exist keeps waiting only while this is above zero.
     */
    private int actsCount;



    /**
     * Threads must all be registered before this call, because threads added later are neither
     * started nor counted. A thread that ends at once still cannot decrement the count before it
     * is set, since oneActEnd needs the lock this method holds.
     */
    public synchronized void startFetch() {
        for (QueryFetchThread act : acts)
            act.start();
        actsCount = acts.size();
    }

    public synchronized void oneActEnd() {
        actsCount--;
        // Wakes a reader blocked in exist so it re-checks whether rows can still arrive; notify
        // wakes only one waiting thread.
        notify();
    }

    public synchronized void showResult(int pageNum, int pageSize) {
        if (pageNum * pageSize > this.currentRecordNum) {
            return;
        }
    }

    // set optional vars
    public void setOptionalVars(Set<String> optionalVars) {
        // The set is kept by reference, so later changes by the caller affect which null columns
        // are tolerated.
        this.varInOptional = optionalVars;
    }

    // register query vars(from sparql)
    public void setVarList(List<String> varList) {
        this.varInSelect = varList;
    }

    // produce query result
    public synchronized void setResult(ResultSet rs, QName DBUri) {
        // The lock is held until the whole result set has been read, so different fetch threads
        // append one after another. A reader woken by notify cannot continue until this call
        // returns.
        try {
            while (rs.next()) {
                // assume that it is valid
                boolean isValidRecord = true;

                // set row
                ResultDataItem Record = new ResultDataItem();
                // set column
                ResultSetMetaData metaData = rs.getMetaData();
                // Column numbering in JDBC starts at 1, so the loop runs from 1 to the column
                // count inclusive.
                int columnCount = metaData.getColumnCount();
                for (int i = 1; i <= columnCount; i++) {
                    // set db uri
                    Record.setDBUri(DBUri);

                    String varName = metaData.getColumnName(i);

                    // null weeding out, except for optional vars
                    Object data = rs.getObject(i);
                    // For example, if column NAME is null and NAME is not an optional variable,
                    // the row is marked invalid and its remaining columns are not read.
                    if (data == null && !varInOptional.contains(varName)) {
                        isValidRecord = false;
                        break;
                    }

                    // set mapping(oracle colname, sparql column)
                    Record.add(varName, rs.getObject(i));
                }

                // if it is distinct mode: the key is the whole row, taken only from valid rows
                if (isDistinct && isValidRecord && !pKeySet.add(Record.toMap().toString()))
                    continue;

                // isValidRecord?
                if (isValidRecord)
                    RecordSet.add(Record);
                // Counts every row that was not skipped as a duplicate, including rows dropped for
                // nulls.
                currentRecordNum += 1;
                notify();
            }
        } catch (Exception ex) {
            // An error while reading stops this result set; rows already added stay in the list.
            ex.printStackTrace();
        }
    }

    // get query result
    // get element by index
    public synchronized String getString(int cursor, int index) {
        // The position is resolved through the select-variable order, so index 0 reads the first
        // SPARQL result variable.
        String var = varInSelect.get(index);
        return getString(cursor, var);
    }

    public synchronized Object getObject(int cursor, int index) {
        String var = varInSelect.get(index);
        return getObject(cursor, var);
    }

    // get element by varName
    public synchronized String getString(int cursor, String var) {
        // get cursor item
        String data = RecordSet.get(cursor).getString(var);
        // A missing or null value comes back as an empty string, so through this method a null
        // optional value looks like "". A non-String value fails in the row's cast.
        if (data == null) {
            data = "";
        }
        return data;
    }

    public synchronized Object getObject(int cursor, String var) {
        return RecordSet.get(cursor).getObject(var);
    }

    public synchronized boolean exist(int index) {
        boolean result = false;
        // The condition is checked again after every wakeup. The method returns false only once
        // every counted thread has ended and the index is still past the list. If startFetch was
        // never called, the count is zero and it returns at once.
        while (index >= RecordSet.size() && actsCount > 0) {
            try {
                wait();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        if (index < RecordSet.size()) {
            result = true;
        }

        return result;
    }

    public void setIsDistinct(boolean isDistinct) {
        this.isDistinct = isDistinct;
    }

    // create new fetch thread
    public QueryFetchThread createNewFetchThread(String sql, QName dbUri) {
        // The thread gets this object as its cache, so it reports rows and completion back here.
        QueryFetchThread query_ft = new QueryFetchThread(sql, dbUri, this);
        this.acts.add(query_ft);

        return query_ft;
    }

    private PrintStream setPrintStream(String fileName) {
        // If the file cannot be opened, standard output is returned instead.
        PrintStream pout = System.out;
        try {
            pout = new PrintStream(new FileOutputStream(fileName));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return pout;
    }

    public String getDBName(int cursor) {
        // Gives only the local part of the QName of the database the row came from.
        return this.RecordSet.get(cursor).getDBUri().getLocalPart();
    }

    public QName getDBUri(int cursor) {
        return this.RecordSet.get(cursor).getDBUri();
    }
}
