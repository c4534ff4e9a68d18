/*
 * Gives callers the per-database-type handlers. Metadata extractors come from the map passed to
 * the constructor. Connection factories, temp-database helpers and SQL type handlers are taken
 * from the shared DartCoreSettings instance on each call.
 */
package cn.edu.pelderex.dart.core.resregistry.model.impl;

import cn.edu.pelderex.dart.core.resregistry.connection.IConnectionFactory;
import cn.edu.pelderex.dart.core.resregistry.metadata.IDbResSqlTypeHandler;
import cn.edu.pelderex.dart.core.resregistry.metadata.IMetaDataExtractor;
import cn.edu.pelderex.dart.core.resregistry.model.IDbResUtil;
import cn.edu.pelderex.dart.core.resregistry.tempdb.ITempDbResHelper;
import cn.edu.pelderex.dart.core.utils.DartCoreSettings;

import java.util.Map;

/** 
 * A util that can provide respond handlers, 
 * which are specifically responded to specific database resource types.
 **/
public class DbResUtilImpl implements IDbResUtil {
	
	public DbResUtilImpl(Map<String, IMetaDataExtractor> metaDataExtMap) {
		this.metaDataExtMap = metaDataExtMap;
	}
	  
	Map<String, IMetaDataExtractor> metaDataExtMap;

	public IMetaDataExtractor getMetaDataExtractor(String dbType) {
		// An unknown type falls back to the "UnknownJDBC" entry, so that entry should be in the
		// map. A type whose key maps to null returns null rather than the fallback.
		if(metaDataExtMap.containsKey(dbType))
			return metaDataExtMap.get(dbType);
		return metaDataExtMap.get("UnknownJDBC");
	}

	public IConnectionFactory getConnectionFactory(String dbType) {
		// Nothing is cached here; each call asks the settings singleton again.
		return DartCoreSettings.getInstance().getConnectionFactory(dbType);
	}

	public ITempDbResHelper getTempDbResHelper(String dbType) {
		return DartCoreSettings.getInstance().getTempDbResHelper(dbType);
	}
	
	public IDbResSqlTypeHandler getDbResSqlTypeHandler(String dbType) {
		return DartCoreSettings.getInstance().getSqlTypeHandler(dbType);
	}
}
