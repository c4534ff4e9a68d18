/*
 * Holds the core's pluggable components and tuning values as the "DartCoreSettings" bean of a
 * Spring context that is built on first use and then shared. The registry and ontology getters
 * initialise their object on first access, while database-specific helpers are looked up by a bean
 * name built from the database type, with a fallback bean when that name is undefined.
 */
package cn.edu.pelderex.dart.core.utils;

import cn.edu.pelderex.dart.core.DartCoreConstants;
import cn.edu.pelderex.dart.core.engine.IEngine;
import cn.edu.pelderex.dart.core.ontology.IOntologySchema;
import cn.edu.pelderex.dart.core.resregistry.IDartResRegistry;
import cn.edu.pelderex.dart.core.resregistry.connection.IConnectionFactory;
import cn.edu.pelderex.dart.core.resregistry.metadata.IDbResSqlTypeHandler;
import cn.edu.pelderex.dart.core.resregistry.model.IDbResUtil;
import cn.edu.pelderex.dart.core.resregistry.tempdb.ITempDbResHelper;
import cn.edu.pelderex.dart.core.semanticregistry.IDartSemanticRegistry;
import cn.edu.pelderex.dart.core.wrapper.ISemanticWrapper;
import cn.edu.pelderex.dart.core.wrapper.SemanticWrapperType;

import java.io.File;
import java.util.Map;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class DartCoreSettings {
	/**
	 * One context is shared by every caller, including SparqlCoreSettings.getInstance, and it is
	 * created on the first getCtx call.
	 */
	private static ApplicationContext ctx = null;
	public static ApplicationContext getCtx() {
		if(ctx == null) {
			// The config path is first tried as a file relative to the working directory; if no
			// such file exists, the same string is used as a classpath location.
			File f = new File(DartCoreConstants.SPRING_CONFIGFILE);
			if(f.exists()) {
				ctx = new FileSystemXmlApplicationContext(DartCoreConstants.SPRING_CONFIGFILE);
			} else {
				ctx = new ClassPathXmlApplicationContext(DartCoreConstants.SPRING_CONFIGFILE);
			}
		}
		return ctx;
	}
	
	public static DartCoreSettings getInstance() {
		// Each call asks the context for the bean, so whether callers share one settings object
		// depends on that bean's scope in the config.
		return (DartCoreSettings) getCtx().getBean("DartCoreSettings");
	}
	
	
	/**
	 * These fields are filled only through setters; until then they are null, and the getters that
	 * call isInited on them throw NullPointerException.
	 */
	IEngine engine = null;
	IDartResRegistry dartResRegistry = null;
	IDartSemanticRegistry dartSemanticRegistry = null;
	IOntologySchema dartOntoSchema = null;
	ISemanticWrapper semanticWrapper = null;
	IDbResUtil dbResUtil = null;
	
	// where to store the temporary files
	String storePath = "etc/DartCore/store/";
	
	// when insert the DartRelation into Local DB engine, use these settings
	int localRelationInsertBatchSize = 1; // the number of records inserted to local db engine every time!
	long localRelationTempColumnSize = 100L; // the length of char columns (varchar)
	
	
	/**
	 * getSemanticWrapper looks up wrapperType.name(), so keys must equal the SemanticWrapperType
	 * constant names exactly; a missing key yields null from a standard map.
	 */
	Map<String, ISemanticWrapper> semanticWrapperType;
	
	// the max number of records loaded into memory in query execution
	int queryResultBufferSize = 2000; 
	// the number of records displayed in a query result page
	int queryResultPageSize = 100;
	
	/**
	 * Stored and returned as given, with no check against a set of allowed values.
	 */
	String joinType;
	
	public String getJoinType() {
		return joinType;
	}
	
	public void setJoinType(String joinType) {
		this.joinType = joinType;
	}
	
	
	
	public IDartResRegistry getDartResRegistry() {
		// The registry is initialised on first access, so callers receive an inited registry
		// without calling init themselves; the semantic registry and ontology schema getters below
		// follow the same pattern.
		if(!dartResRegistry.isInited()) {
			dartResRegistry.init();
		}
		
		return dartResRegistry;
	}
	
	public void setDartResRegistry(IDartResRegistry dartResRegistry) {
		this.dartResRegistry = dartResRegistry;
	}
	
	public ISemanticWrapper getSemanticWrapper(SemanticWrapperType wrapperType) {
		return semanticWrapperType.get(wrapperType.name());
	}
	
	public String getStorePath() {
		return storePath;
	}
	
	public void setStorePath(String storePath) {
		this.storePath = storePath;
	}
	
	public int getLocalRelationInsertBatchSize() {
		return localRelationInsertBatchSize;
	}
	
	public void setLocalRelationInsertBatchSize(int localRelationInsertBatchSize) {
		this.localRelationInsertBatchSize = localRelationInsertBatchSize;
	}
	
	public long getLocalRelationTempColumnSize() {
		return localRelationTempColumnSize;
	}
	
	public void setLocalRelationTempColumnSize(long localRelationTempColumnSize) {
		this.localRelationTempColumnSize = localRelationTempColumnSize;
	}

	public int getQueryResultBufferSize() {
		return queryResultBufferSize;
	}

	public void setQueryResultBufferSize(int queryResultBufferSize) {
		this.queryResultBufferSize = queryResultBufferSize;
	}

	public IDartSemanticRegistry getDartSemanticRegistry() {
		if(!dartSemanticRegistry.isInited()) {
			dartSemanticRegistry.init();
		}
		
		return dartSemanticRegistry;
	}

	public void setDartSemanticRegistry(IDartSemanticRegistry dartSemanticRegistry) {
		this.dartSemanticRegistry = dartSemanticRegistry;
	}

	public IOntologySchema getDartOntoSchema() {
		if(!dartOntoSchema.isInited()) {
			dartOntoSchema.init();
		}
		
		return dartOntoSchema;
	}

	public void setDartOntoSchema(IOntologySchema dartOntoSchema) {
		this.dartOntoSchema = dartOntoSchema;
	}

	public IDbResUtil getDbResUtil() {
		return dbResUtil;
	}

	public void setDbResUtil(IDbResUtil dbResUtil) {
		this.dbResUtil = dbResUtil;
	}
	
	public ITempDbResHelper getTempDbResHelper(String dbType) {
		try {
			// The bean name is dbType plus "TempDbResHelper", so dbType "X" looks up
			// "XTempDbResHelper". An undefined name falls back to "UnknownJDBCTempDbResHelper",
			// and if that bean is missing too, the exception propagates.
			return (ITempDbResHelper) getCtx().getBean(dbType+"TempDbResHelper");
		} catch (NoSuchBeanDefinitionException nsbde) {
			return (ITempDbResHelper) getCtx().getBean("UnknownJDBCTempDbResHelper");
		}
	}
	
	public IConnectionFactory getConnectionFactory(String dbType) {
		try {
			// Same lookup rule as getTempDbResHelper: dbType "X" gives "XConnectionFactory", with
			// "UnknownJDBCConnectionFactory" as the fallback.
			return (IConnectionFactory) getCtx().getBean(dbType+"ConnectionFactory");
		} catch (NoSuchBeanDefinitionException nsbde) {
			return (IConnectionFactory) getCtx().getBean("UnknownJDBCConnectionFactory");
		}
	}

	public Map<String, ISemanticWrapper> getSemanticWrapperType() {
		return semanticWrapperType;
	}

	public void setSemanticWrapperType(Map<String, ISemanticWrapper> semanticWrapperType) {
		this.semanticWrapperType = semanticWrapperType;
	}

	public int getQueryResultPageSize() {
		return queryResultPageSize;
	}

	public void setQueryResultPageSize(int queryResultPageSize) {
		this.queryResultPageSize = queryResultPageSize;
	}
	
	public IDbResSqlTypeHandler getSqlTypeHandler(String dbType) {
		try {
			// dbType "X" gives "XSqlTypeHandler"; an undefined name falls back to
			// "UnknownSqlTypeHandler".
			return (IDbResSqlTypeHandler) getCtx().getBean(dbType+"SqlTypeHandler");
		} catch (NoSuchBeanDefinitionException e) {
			return (IDbResSqlTypeHandler) getCtx().getBean("UnknownSqlTypeHandler");
		}
	}

	public IEngine getEngine() {
		return engine;
	}

	public void setEngine(IEngine engine) {
		this.engine = engine;
	}
}
