package cn.edu.pelderex.dart.core.resregistry.model;

import cn.edu.pelderex.dart.core.resregistry.metadata.IDbResSqlTypeHandler;
import cn.edu.pelderex.dart.core.resregistry.result.IDbResQueryResult;

import javax.xml.namespace.QName;

/** 
 * Represent a loical data resource editable, querable, mappable in Dart2.
 * It is the root interface of DartRes. All information described in DartRes 
 * doesn't contain the real data.
 */
public interface IDbRes extends IDbModel{
	/**
	 * execute query on the data resource.
	 * @param query
	 * @return the query result.
	 * @see IDbResQueryResult
	 */
	public IDbResQueryResult execQuery(String query, Class resultType);
	
	/**
	 * @return get the database type described in DartRes.
	 */
	public String getDbType();
	
	/**
	 * Each resource registered in Dart has a QName.  This method
	 * gives you this QName
	 * the physical data resource.
	 */
	public QName getDbResQName();
	
	/**
	 * Add a relation space to database resource.
	 * @param relationSpace
	 */
	public void addRelationSpace(IRelationSpace relationSpace);

	/**
	 * Get a table space from database resource according unified id.
	 * @param relationSpaceUnifiedID
	 * @return table space
	 * @see IRelationSpace
	 */
	public IRelationSpace getRelationSpace(String relationSpaceUnifiedID);	
	
	/**
	 * @return an array of table spaces existing in this database resource.
	 * @see IRelationSpace
	 */
	public IRelationSpace[] getRelationSpaces();
	
	/**
	 * Patterns selecting which objects of the resource are included. BaseDbRes returns an empty
	 * array, never null, when none were given.
	 */
	public String[] getIncludeFilters();
	
	/**
	 * Patterns for objects to leave out. BaseDbRes returns an empty array, never null, when none
	 * were given.
	 */
	public String[] getExcludeFilters();
	
	/**
	 * @return DbResSqlTypeHandler
	 * @see IDbResSqlTypeHandler
	 */
	public IDbResSqlTypeHandler getSqlTypeHandler();
}
