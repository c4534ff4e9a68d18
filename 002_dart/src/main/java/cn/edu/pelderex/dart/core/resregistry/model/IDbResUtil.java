package cn.edu.pelderex.dart.core.resregistry.model;

import cn.edu.pelderex.dart.core.resregistry.connection.IConnectionFactory;
import cn.edu.pelderex.dart.core.resregistry.metadata.IDbResSqlTypeHandler;
import cn.edu.pelderex.dart.core.resregistry.metadata.IMetaDataExtractor;
import cn.edu.pelderex.dart.core.resregistry.tempdb.ITempDbResHelper;

/** 
 * A util that can provide respond handlers, 
 * which are specifically responded to specific database resource types.
  **/
public interface IDbResUtil {
	
	/**
	 * In DbResUtilImpl an unregistered dbType falls back to the extractor stored under
	 * "UnknownJDBC".
	 */
	public IMetaDataExtractor getMetaDataExtractor(String dbType);
	/**
	 * The connection factory, temp-db helper and SQL type handler are all looked up in
	 * DartCoreSettings by the same dbType.
	 */
	public IConnectionFactory getConnectionFactory(String dbType);
	public ITempDbResHelper getTempDbResHelper(String dbType);
	public IDbResSqlTypeHandler getDbResSqlTypeHandler(String dbType);
}
