package cn.edu.pelderex.dart.core.resregistry.model;

import java.io.Serializable;

/**
 * All elements of DartRes, such as JDBCRes, Relation, RelationColumn,
 * are extend from IDbModel. 
 * @see DartRes
 *
 */
public interface IDbModel extends Serializable {
	/**
	 * Unified id is a unique identifier for elements of DartRes.
	 * It could be used in processing the static results of DartRes.
	 * @see DartRes
	 * @return unified id.
	 */
	public String getUnifiedID();
	/**
	 * Get child instance of DartRes element.
	 * @param id
	 * @return
	 */
	public IDbModel getChild(String id);
	
	/**
	 * Get all childs of DartRes element.
	 * @return
	 */
	public IDbModel[] getChilds();
	
	/**
	 * Get father instance of the DartRes element.
	 * @return the father instance. return null if the element is root.
	 */
	public IDbModel getFather();
}
