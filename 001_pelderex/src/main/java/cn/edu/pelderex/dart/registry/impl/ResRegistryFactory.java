/*
 * Reads an XML resource-registry file with Commons Configuration and registers one DatabaseInfo on
 * the given ResRegistry for each dbResInfo element. For each entry it builds the QName from
 * namespace and localpart, collects the table-name filters, reads the JDBC settings and constructs
 * the DatabaseInfo. Load errors and missing files are printed and swallowed. When the DatabaseInfo
 * constructor throws SQLException for an entry, that entry is reported and skipped, and later
 * entries still load.
 */
package cn.edu.pelderex.dart.registry.impl;

import cn.edu.pelderex.dart.registry.datatype.DatabaseInfo;
import cn.edu.pelderex.dart.util.GlobalTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;

public class ResRegistryFactory {

    public static void parse(String file, ResRegistry resReg) {
        File f = new File(file);
        parse(f, resReg);
    }

    public static void parse(File file, ResRegistry resReg) {
        try {
            XMLConfiguration store = new XMLConfiguration();
            store.load(new FileInputStream(file), "UTF-8");
            extractDbRes(resReg, store);
        } catch (ConfigurationException ex) {
            ex.printStackTrace();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    private static void extractDbRes(ResRegistry resReg, XMLConfiguration store) {
        // getMaxIndex returns -1 when the key is absent, so a file without dbResInfo gives a count
        // of 0; with three entries the maximum index is 2 and the count is 3.
        int resCount = store.getMaxIndex("dbResInfo") + 1;

        for (int i = 0; i < resCount; i++) {
            // "dbResInfo(0)" addresses the first element; nested elements are joined with dots and
            // attributes are written as [@name].
            String prefix = "dbResInfo(" + i + ")";
            String ns = store.getString(prefix
                    + ".dbResQname.namespace");
            String lp = store.getString(prefix
                    + ".dbResQname.localpart");
            QName dbQName = new QName(ns, lp);

            String includeFilterPrefix = prefix + ".tableNameFilter.include";
            List<String> includeFilters = new ArrayList<String>();
            // The loop runs from 0 to getMaxIndex inclusive, so it does nothing when the element
            // is absent.
            for (int j = 0; j <= store.getMaxIndex(includeFilterPrefix); j++) {
                includeFilters.add(store.getString(includeFilterPrefix + "(" + j + ")"));
            }

            String regexFilterPrefix = prefix + ".tableNameFilter.regex";
            // Regex filters are appended to the same list as the plain include names, after them,
            // so DatabaseInfo receives both kinds mixed in one list.
            for (int j = 0; j <= store.getMaxIndex(regexFilterPrefix); j++) {
                includeFilters.add(store.getString(regexFilterPrefix + "(" + j + ")"));
            }

            String excludeFilterPrefix = prefix + ".tableNameFilter.exclude";
            List<String> excludeFilters = new ArrayList<String>();
            for (int j = 0; j <= store.getMaxIndex(excludeFilterPrefix); j++) {
                excludeFilters.add(store.getString(excludeFilterPrefix + "(" + j + ")"));
            }

            // dbType is an attribute on localDbResType, while the JDBC settings are its child
            // elements; getString returns null for any that are missing.
            String dbType = store.getString(prefix
                    + ".localDbResType[@dbType]");

            String jdbcUrl = store.getString(prefix
                    + ".localDbResType.jdbcUrl");
            String jdbcDriver = store.getString(prefix
                    + ".localDbResType.jdbcDriver");
            String jdbcUser = store.getString(prefix
                    + ".localDbResType.jdbcUser");
            String jdbcPwd = store.getString(prefix
                    + ".localDbResType.jdbcPwd");
            try {
                DatabaseInfo dbRes = new DatabaseInfo(dbQName, dbType, jdbcDriver, jdbcUrl, jdbcUser, jdbcPwd, includeFilters, excludeFilters);
                resReg.addDatabase(dbQName, dbRes);
            } catch (SQLException ex) {
                // Only the JDBC URL is reported, and the loop moves on to the next entry.
                GlobalTool.PrintMessage("database:" + jdbcUrl + " connect failed");
            }
        }
    }
}
