/*
 * Runs one SQL query against one database on its own thread and hands the results to a shared
 * QueryData. run borrows a connection for the database QName from the runtime resource registry,
 * executes the prepared query and passes the result set to setResult. The finally block always
 * closes the connection and calls oneActEnd, so a reader waiting in exist is released even when
 * the query fails. Errors are printed together with the query text and are not rethrown.
 */
package cn.edu.pelderex.dart.query.result;

import cn.edu.pelderex.dart.util.GlobalTool;
import cn.edu.pelderex.dart.util.RunTimeGlobalPara;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.namespace.QName;

public class QueryFetchThread extends Thread {
    private String query;
    private QName dbUri;
    private QueryData queryDataCache;

    public QueryFetchThread(String query, QName dbUri, QueryData queryDataCache) {
        this.query = query;
        this.dbUri = dbUri;
        this.queryDataCache = queryDataCache;
    }

    @Override
    public void run() {
        Connection con = null;
        try {
            con = this.getConnection(dbUri);
            con.createStatement();

            // get query handle and fetch record
            int count = 0;
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            // setResult reads the entire result set before the connection is closed in finally, so
            // all rows are copied out while they are still readable.
            queryDataCache.setResult(rs, dbUri);
        } catch (Exception ex) {
            GlobalTool.PrintMessage("wrong sql will be " + query);
            ex.printStackTrace();
        } finally {
            // Closing the connection releases its statements and result set too, on every path.
            returnConnection(con);
            // Runs even after a failure; without it the running-thread count would never reach
            // zero and exist could wait forever.
            this.queryDataCache.oneActEnd(); //结束线程
        }
    }

    public Connection getConnection(QName databaseUri) throws SQLException {
        return RunTimeGlobalPara.getResRegistry().getConnection(databaseUri);
    }

    /**
     * Opens a JDBC connection directly from a fixed driver, URL and credentials and returns null
     * if this fails; run uses the QName overload instead.
     */
    public Connection getConnection() {
        String className = "oracle.jdbc.driver.OracleDriver";
        String jdbcUrl = "jdbc:oracle:thin:@10.214.33.111:1521:TCM";
        String user = "dbuser";
        String pwd = "<password>";

        Connection conn = null;
        try {
            Class.forName(className);
            conn = DriverManager.getConnection(jdbcUrl, user, pwd);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return conn;
    }

    /**
     * Errors from closing are ignored.
     */
    private void returnConnection(Connection conn) {
        try {
            if (conn != null)
                conn.close();
        } catch (SQLException e) {
            e.toString();
        }
    }
}
