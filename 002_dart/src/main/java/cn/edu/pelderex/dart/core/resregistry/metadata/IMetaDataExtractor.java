/*
 * Declares extraction of a database's metadata over an open connection into relation spaces keyed
 * by string.
 */
package cn.edu.pelderex.dart.core.resregistry.metadata;

import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationSpace;

import java.sql.Connection;
import java.util.Map;

public interface IMetaDataExtractor {

	Map<String,IRelationSpace> extractMetaData(Connection conn, IDbRes dbRes);
}
