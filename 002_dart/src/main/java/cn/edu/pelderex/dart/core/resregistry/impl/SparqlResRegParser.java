/*
 * Reads a UTF-8 XML registry store with Commons Configuration and feeds what it finds into an
 * ISparqlResRegistry. parseStore first registers each dbResInfo entry as a JDBC resource and only
 * then turns relation entries into views. The order matters because each view finds its base
 * relation through the registry by URI, which needs the resources already added. The class keeps
 * no state of its own, so every result lives in the registry passed in.
 */
package cn.edu.pelderex.dart.core.resregistry.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.resregistry.ISparqlResRegistry;
import cn.edu.pelderex.dart.core.resregistry.model.IDbModel;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.impl.JdbcDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.impl.ViewConstraint;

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

/**
 * <p>Title: SparqlResRegParser</p>
 * <p>功能描述: DbResRegStore的解析类,只提供一个解析静态方法,把解析出的资源加入Registry
 * <pre>
 * 暂时没有考虑解析中含有存在的资源项,如可能已经有TempDb()了
 * </pre>
 */

public class SparqlResRegParser {
	private static final Log log = LogFactory.getLog(SparqlResRegParser.class) ;

	/**
	 * Load errors reach the caller; SparqlResRegistry.parseFile logs them and moves on to the next
	 * file.
	 */
	public static void parseStore(ISparqlResRegistry resReg, File file) throws ConfigurationException, FileNotFoundException{
		XMLConfiguration store = new XMLConfiguration() ;
		store.load(new FileInputStream(file), "UTF-8") ;
		
		extractDbRes(resReg, store) ;
		extractView(resReg,store);
	}
	
	private static void extractView(ISparqlResRegistry resReg,
			XMLConfiguration store) {
		
		// getMaxIndex gives -1 when no relation element exists, so resCount is 0 and the loop does
		// nothing; with three relation elements it gives 2 and resCount is 3.
		int resCount = store.getMaxIndex("relation") + 1;
		for(int index = 0 ; index < resCount; index++){
			String prefix = "relation(" + index + ")" ;
			String id = store.getString(prefix + "[@id]");
			String baseUri = store.getString(prefix + ".base-uri");  
			String cons = prefix + ".constraint";
			//解析出每个relation的约束条件，如果有的话
			if(store.getMaxIndex(cons) < 0){
				// A relation without a constraint is skipped; later relations are still read.
				continue ;
			}else{
				//视图对象
				ViewConstraint vc = new ViewConstraint(); 
				//解析约束列，最少一列
				int columnCount = store.getMaxIndex(cons + ".column") + 1;
				// Each column's text is the column name and its refid attribute is the referenced
				// id; the two are added to the constraint as one pair.
				for(int i = 0; i < columnCount; i++){
					String column = store.getString(cons + ".column("+ i +")");
					String ref = store.getString(cons + ".column("+ i +")[@refid]");
					vc.addColumnRef(ref, column);
				}
				String condition = store.getString(cons + ".condition");
				vc.setCondition(condition);
				// The base-uri is resolved through the registry, so extractDbRes must already have
				// run; an unknown URI gives null, which also fails the instanceof test and raises
				// the runtime exception.
				IDbModel dm = resReg.getDbModelByUri(baseUri);
				if(!(dm instanceof IRelation)){
					throw new DartCoreRuntimeException(new StringBuilder()
						.append("Init ResRegistry error: ").append(dm)
						.append(" is not a IRelation!").toString());
				}
				IRelation base = (IRelation)dm;
				//创建视图对象
				base.createView(id, vc);
			}
		}
		
	}
	private static void extractDbRes(ISparqlResRegistry resReg,
			XMLConfiguration store) {
		// Each dbResInfo becomes a QName built from its namespace and localpart, plus include and
		// exclude lists of table-name filters.
		int resCount = store.getMaxIndex("dbResInfo") + 1 ;
		
		for(int i = 0; i < resCount; i++) {
			String prefix = "dbResInfo(" + i + ")" ;
			
			String ns = store.getString(prefix + ".dbResQname.namespace") ;
			String lp = store.getString(prefix + ".dbResQname.localpart") ;
			QName dbQName = new QName(ns, lp) ;
			if(log.isDebugEnabled()) {
				log.debug(new StringBuilder().append("Find Db Resource: ").append(dbQName).toString()) ;
			}
			
			String includeFilterPrefix = prefix + ".tableNameFilter.include" ;
			List<String> includeFilters = new ArrayList<String>() ;
			for(int j = 0; j <= store.getMaxIndex(includeFilterPrefix); j++) {
				includeFilters.add(store.getString(includeFilterPrefix + "(" + j + ")")) ;
			}
			
			// Regex filters are appended after the include filters in the same list, so JdbcDbRes
			// receives a single include list that holds both kinds.
			String regexFilterPrefix = prefix + ".tableNameFilter.regex" ;
			for(int j = 0; j <= store.getMaxIndex(regexFilterPrefix); j++) {
				includeFilters.add(store.getString(regexFilterPrefix + "(" + j + ")")) ; // .regex(?)中的值放在include中
			}
			
			String excludeFilterPrefix = prefix + ".tableNameFilter.exclude" ;
			List<String> excludeFilters = new ArrayList<String>() ;
			for(int j = 0; j <= store.getMaxIndex(excludeFilterPrefix); j++) {
				excludeFilters.add(store.getString(excludeFilterPrefix + "(" + j + ")")) ;
			}
			
			// A value of 0 means exactly one localDbResType element; when it is absent or
			// repeated, this branch is skipped.
			if(store.getMaxIndex(prefix + ".localDbResType") == 0) {
				//Local Db Res
				String dbType = store.getString(prefix + ".localDbResType[@dbType]") ;
				
				// tempDbSchema stays null when the attribute is absent, and
				// SparqlResRegistry.addDbRes then records no temp space for this resource.
				String tempDbSchema = null;
				if(store.containsKey(prefix + ".localDbResType[@tempTableSpace]")) {
					tempDbSchema = store.getString(prefix + ".localDbResType[@tempTableSpace]") ;
				}

				String jdbcUrl = store.getString(prefix + ".localDbResType.jdbcUrl") ;
				String jdbcDriver = store.getString(prefix + ".localDbResType.jdbcDriver") ;
				String jdbcUser = store.getString(prefix + ".localDbResType.jdbcUser") ;
				String jdbcPwd = store.getString(prefix + ".localDbResType.jdbcPwd") ;
				
				//加载Db中的基本结构
				IDbRes dbRes = new JdbcDbRes(dbQName, dbType, jdbcDriver, jdbcUrl, jdbcUser, jdbcPwd, includeFilters, excludeFilters) ;
				resReg.addDbRes(dbQName, dbRes, tempDbSchema) ;
			} else if(store.getMaxIndex(prefix + ".serviceDbResType") == 0) {
				//Service Db Res 暂时不处理
			}
		}
	}
	
	

}
