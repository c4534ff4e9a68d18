package cn.edu.pelderex.dart.core.resregistry.model;

import com.hp.hpl.jena.rdf.model.Resource;

/**
 * Represent a relation column in DartRes.
 * It will be contained by IRelation.
 * @see IRelation
 */
public interface IRelationColumn extends IDbModel {
	/**
	 * Returns the owning relation. Its unified id is part of this column's unified id.
	 */
	public IRelation getBaseRelation();
	public void setBaseRelation(IRelation baseRelation);
	public String getColumnName();
	public String[] getInstanceSpacesByOnto(Resource onto);
	public String getJavaTypeName();
	public void setJavaTypeName(String javaTypeName);
	/**
	 * RelationColumn starts at 200 until a size is set.
	 */
	public int getSize();
	public void setSize(int size);
	public int getSqlType();
	public void setSqlType(int sqlType);
}
