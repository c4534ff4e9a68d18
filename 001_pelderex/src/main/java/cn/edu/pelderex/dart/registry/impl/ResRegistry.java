/*
 * Keeps a registry of database descriptions keyed by QName, filled by passing files to
 * ResRegistryFactory, which parses them and calls back addDatabase for each entry. Lookups by
 * string URI go through ResQName, which splits the URI into database, table and column parts; the
 * code then walks from the DatabaseInfo down to the table and column. Connections come from the
 * matching DatabaseInfo. Adding a database under a QName that is already present replaces the
 * earlier entry.
 */
package cn.edu.pelderex.dart.registry.impl;

import cn.edu.pelderex.dart.registry.datatype.ColumnInfo;
import cn.edu.pelderex.dart.registry.datatype.DatabaseInfo;
import cn.edu.pelderex.dart.registry.datatype.ResQName;
import cn.edu.pelderex.dart.registry.datatype.TableInfo;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Set;

import javax.xml.namespace.QName;

public class ResRegistry {
    // key: database qname; value: the database info
    private HashMap<QName, DatabaseInfo> dbSet;

    public ResRegistry() {
        dbSet = new HashMap<QName, DatabaseInfo>();
    }

    public void addDatabase(QName dbUri, DatabaseInfo dbInfo) {
        dbSet.put(dbUri, dbInfo);
    }

    /**
     * Returns the map's live key view, so removing a key from the returned set also drops that
     * registration.
     */
    public Set<QName> showImportedDB() {
        return dbSet.keySet();
    }

    public void removeImportedDB(QName uri) {
        dbSet.remove(uri);
    }

    /**
     * Looks up a database URI in QName form, "{namespace}localpart".
     */
    public DatabaseInfo getDatabase(String dbUri) {
        // A string without braces becomes a QName with an empty namespace, so it only matches
        // databases registered without one.
        return dbSet.get(QName.valueOf(dbUri));
    }

    public void read(String file) {
        ResRegistryFactory.parse(file, this);
    }

    public void readDir(String directory) {
        // Matches names ending in ".resreg"; "[.]" is a literal dot. listFiles returns null unless
        // the path is a readable directory, so the directory must exist.
        String regex = ".*[.]resreg";
        File dir = new File(directory);
        for (File file : dir.listFiles()) {
            if (file.getName().matches(regex)) {
                ResRegistryFactory.parse(file, this);
            }
        }
    }

    public void remove(QName dbUri) {
        dbSet.remove(dbUri);
    }

    /**
     * Returns a TableInfo for uri type 1, a ColumnInfo for type 2, and null for any other type,
     * such as 0 for a uri without a namespace.
     */
    public Object getDBInstance(String uri) {
        ResQName res_qn = new ResQName();
        DatabaseInfo db = null;
        TableInfo tb = null;
        ColumnInfo col = null;
        int uriType = res_qn.parse(uri);
        // 1 denotes a table uri, 2 a column uri
        switch (uriType) {
            case 1:
                // The database part must be registered, because the returned DatabaseInfo is used
                // without a check; table and column names are upper-cased before lookup, so
                // "orders" is looked up as "ORDERS".
                db = dbSet.get(res_qn.getDataBaseName());
                tb = db.getTable(res_qn.getTableName().toUpperCase());
                return tb;
            case 2:
                db = dbSet.get(res_qn.getDataBaseName());
                tb = db.getTable(res_qn.getTableName().toUpperCase());
                col = tb.getColumn(res_qn.getColumnName().toUpperCase());
                return col;
            case 0:
            default:
                return null;
        }
    }

    public Connection getConnection(String uri) throws SQLException {
        ResQName res_qn = new ResQName();
        // The parse result is ignored: only the database part of the URI is used, whatever kind of
        // URI it is.
        res_qn.parse(uri);
        return getConnection(res_qn.getDataBaseName());
    }

    public Connection getConnection(QName qn) throws SQLException {
        // The QName must be registered; an unknown name makes get return null before getConnection
        // is called.
        return dbSet.get(qn).getConnection();
    }
}
