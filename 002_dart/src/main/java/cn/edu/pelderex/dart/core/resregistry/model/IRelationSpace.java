package cn.edu.pelderex.dart.core.resregistry.model;

/*****************************************************
 * <p/>
 * <b>Description:</b> A resource space is a collection
 * of tables into a logical unit. Tables in the same 
 * space are likely to be maintained by a single DBMS
 * one that control interaction between table in the
 * space.
 ****************************************************/
public interface  IRelationSpace extends IDbModel{

	/**
	 * A relation space with a null name or this name is treated as the null space, and isNull
	 * reports true for it.
	 */
	public static final String NULL_RELATION_SPACE_NAME = "NULL_RELATION_SPACE"; 
	
	/**
	 * Set the dbresource of current relationspace
	 * @param dbRes
	 */
	public void setDbRes(IDbRes dbRes);

	/**
	 * Get the database resource which contains current relationspace
	 * @return
	 */
	public IDbRes getDbRes();
	
	/**
	 * Get relationspace name
	 * @return
	 */
	public String getRelationSpaceName();
	
	/**
	 * add the relation to this database
	 * @param r
	 */
	public void addRelation(IRelation r);
	
	/**
	 * Judge whether the relation exists by unified id
	 * @param id
	 * @return
	 */
	public boolean containsRelation(String id);
	
	/**
	 * Remove a relation from current Db
	 * @param id
	 */
	public void removeRelation(String id);
	
	/**
	 * get one relation from the db resource
	 * @param id
	 * @return
	 */
	public IRelation getRelation(String id);
	
	/**
	 * Get all relations in this dbres! 
	 * @return
	 */
	public IRelation[] getRelations();
	
	/**
	 * get the relations'number of the related database
	 * @return
	 */
	public int getRelationCount();
	
	/**
	 * is this relationspace is null?
	 * @return
	 * boolean
	 */
	public boolean isNull();

}
