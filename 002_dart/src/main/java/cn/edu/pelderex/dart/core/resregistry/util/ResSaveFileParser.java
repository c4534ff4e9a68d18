/*
 * Reads a UTF-8 XML store of database resources and registers each one with the given registry.
 * Every dbResInfo entry yields a QName plus include and exclude lists of table name filters. A
 * JDBC entry also yields a JdbcDbRes, registered as either a temp or a regular resource depending
 * on its canBeTempDb attribute.
 */
package cn.edu.pelderex.dart.core.resregistry.util;

import cn.edu.pelderex.dart.core.resregistry.IDartResRegistry;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.impl.JdbcDbRes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResSaveFileParser {
	private static final Log log=LogFactory.getLog(ResSaveFileParser.class);
	public static void parseStore(IDartResRegistry resReg,File file) throws ConfigurationException, FileNotFoundException {
		XMLConfiguration store=new XMLConfiguration();
		store.load(new FileInputStream(file), "UTF-8");
		// getMaxIndex returns -1 when the key is absent, so a store without dbResInfo gives a
		// count of 0 and registers nothing; the same holds for the filter loops below.
		int resCount=store.getMaxIndex("dbResInfo")+1;
		for (int i=0;i<resCount;i++) {
			// Commons Configuration key syntax: e.g. dbResInfo(1).dbResQname.namespace addresses
			// the second entry's namespace.
			String prefix=new StringBuilder("dbResInfo(").append(i).append(")").toString();
			String ns=store.getString(new StringBuilder(prefix).append(".dbResQname.namespace").toString());
			String lp=store.getString(new StringBuilder(prefix).append(".dbResQname.localpart").toString());
			QName dbQName=new QName(ns,lp);
			if (log.isDebugEnabled()) log.debug(new StringBuilder("Find Db Resource: ").append(dbQName).toString());
			//Find include table filters
			String includeFilterPrefix=new StringBuilder(prefix).append(".tableNameFilter.include").toString();
			List<String> includeFilters=new ArrayList<String>();
			for (int j=0;j<=store.getMaxIndex(includeFilterPrefix);j++) {
				includeFilters.add(store.getString(new StringBuilder(includeFilterPrefix).append("(").append(j).append(")").toString()));
			}
			String regexFilterPrefix=new StringBuilder(prefix).append(".tableNameFilter.regex").toString();
			// Regex filters go into the same list as include filters, after them, so JdbcDbRes
			// receives no separate regex list.
			for (int j=0;j<=store.getMaxIndex(regexFilterPrefix);j++) {
				includeFilters.add(store.getString(new StringBuilder(regexFilterPrefix).append("(").append(j).append(")").toString()));
			}
			//Find exclude table filters
			String excludeFilterPrefix=new StringBuilder(prefix).append(".tableNameFilter.exclude").toString();
			List<String> excludeFilters=new ArrayList<String>();
			for (int j=0;j<=store.getMaxIndex(excludeFilterPrefix);j++) {
				excludeFilters.add(store.getString(new StringBuilder(excludeFilterPrefix).append("(").append(j).append(")").toString()));
			}
			
			// A max index of 0 means exactly one localDbResType element; an entry with several of
			// them falls through to the service check.
			if (store.getMaxIndex(new StringBuilder(prefix).append(".localDbResType").toString())==0) { //JDBC Db
				String dbType=store.getString(new StringBuilder(prefix).append(".localDbResType[@dbType]").toString());
				boolean isTempDB=false;
				// canBeTempDb defaults to false when the attribute is missing.
				if (store.containsKey(new StringBuilder(prefix).append(".localDbResType[@canBeTempDb]").toString()))
					isTempDB=store.getBoolean(new StringBuilder(prefix).append(".localDbResType[@canBeTempDb]").toString());
				String jdbcUrl=store.getString(new StringBuilder(prefix).append(".localDbResType.jdbcUrl").toString());
				String jdbcDriver=store.getString(new StringBuilder(prefix).append(".localDbResType.jdbcDriver").toString());
				String jdbcUser=store.getString(new StringBuilder(prefix).append(".localDbResType.jdbcUser").toString());
				String jdbcPwd=store.getString(new StringBuilder(prefix).append(".localDbResType.jdbcPwd").toString());
				IDbRes dbRes=new JdbcDbRes(dbQName, dbType, jdbcDriver, jdbcUrl, jdbcUser, jdbcPwd, includeFilters, excludeFilters);
				// Temp-capable resources go to the temp registry instead of the regular one, never
				// to both.
				if (isTempDB)
					resReg.addTempDbRes(dbQName, dbRes);
				else
					resReg.addDbRes(dbQName, dbRes);
			} else if (store.getMaxIndex(new StringBuilder(prefix).append(".serviceDbResType").toString())==0) {
				// The service type is read but its value is discarded, so service entries register
				// nothing.
				store.getString(new StringBuilder(prefix).append(".serviceDbResType[@serviceType]").toString());
			}
		}
	}
}
