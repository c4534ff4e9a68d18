/*
 * Leaf node of the model tree representing one named column of a relation. The column registers
 * itself with its relation at construction. Its identity, equality and hash all come from the
 * unified ID built from that relation and the column name.
 */
package cn.edu.pelderex.dart.core.resregistry.model.impl;

import cn.edu.pelderex.dart.core.resregistry.model.IDbModel;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.utils.UnifiedID;

import com.hp.hpl.jena.rdf.model.Resource;

public class RelationColumn implements IRelationColumn {
	
	/**
	 * Transient, so it is null after default deserialization until setBaseRelation is called.
	 * getUnifiedID, equals and hashCode all depend on it.
	 */
	transient IRelation baseRelation;
	final String columnName;
	/**
	 * Default size until setSize is called.
	 */
	int size = 200;
	String javaTypeName;
	int sqlType;

	public RelationColumn(IRelation base, String name){
		baseRelation = base;
		columnName = name;
		// The new column adds itself to its relation here, so base must not be null.
		base.addColumn(this);
	}
	
	public final IRelation getBaseRelation() {
		return baseRelation;
	}

	public void setBaseRelation(IRelation r) {
		baseRelation = r;
	}
	
	public final String getColumnName() {
		return columnName;
	}
	
	public String toString() {
		return getUnifiedID();
	}

	public String[] getInstanceSpacesByOnto(Resource onto) {
		return getBaseRelation().getR2O().getInstanceSpaceByOnto(onto);
	}
	
	public String getUnifiedID() {
		// Recomputed on every call, so changing the base relation changes this column's ID,
		// equality and hash.
		return UnifiedID.getTableColumnUnifiedID(baseRelation, columnName);
	}
	
	public boolean equals(Object obj) {
		if(!(obj instanceof IRelationColumn))
			return false;
		IRelationColumn rc = (IRelationColumn)obj;
		// Compares unified IDs, so two columns with the same relation and name are equal even if
		// they are different IRelationColumn implementations.
		return getUnifiedID().equals(rc.getUnifiedID());
	}
	
	public int hashCode() {
		// Uses the same unified ID as equals, which keeps the two consistent.
		return getUnifiedID().hashCode();
	}
	
	public IDbModel getChild(String id) {
		return null;
	}
	/**
	 * A column is a leaf: it has no children, and its father is the base relation.
	 */
	public IDbModel[] getChilds() {
		return new IDbModel[0];
	}
	public IDbModel getFather() {
		return getBaseRelation();
	}

	public String getJavaTypeName() {
		return javaTypeName;
	}

	public void setJavaTypeName(String javaTypeName) {
		this.javaTypeName = javaTypeName;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getSqlType() {
		return sqlType;
	}

	public void setSqlType(int sqlType) {
		this.sqlType = sqlType;
	}
}
