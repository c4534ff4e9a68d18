/*
 * Base class for database resources that sits at the root of the model tree. It keeps relation
 * spaces in a map keyed by unified ID. It exposes those spaces as its children and has no father.
 * Query execution, database type and the SQL type handler are left to subclasses.
 */
package cn.edu.pelderex.dart.core.resregistry.model.impl;

import cn.edu.pelderex.dart.core.resregistry.model.IDbModel;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationSpace;
import cn.edu.pelderex.dart.core.utils.UnifiedID;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/** 
 * Represent a loical data resource editable, querable, mappable in Dart2.
 * It is the root interface of DartRes.
 */
public abstract class BaseDbRes implements IDbRes {
	QName dbResQName;
    /**
     * Keyed by each space's unified ID, so a later space with the same ID replaces the earlier
     * one.
     */
    Map<String, IRelationSpace> relationSpaces = new HashMap<String, IRelationSpace>();
    Collection<String> includeFilters = null;
    Collection<String> excludeFilters = null;
    
    public BaseDbRes(QName res) {
    	dbResQName = res;
    }
	
	public QName getDbResQName(){
		return dbResQName;
	}
	
	public String getUnifiedID() {
		return UnifiedID.getDbResUnifiedID(dbResQName);
	}

	public void addRelationSpace(IRelationSpace rs) {
		relationSpaces.put(rs.getUnifiedID(), rs);
	}

	public IDbModel getChild(String id) {
		return getRelationSpace(id);
	}

	public IDbModel[] getChilds() {
		return getRelationSpaces();
	}
	
	/**
	 * Resources are the roots of the tree.
	 */
	public IDbModel getFather() {
		return null;
	}

	public IRelationSpace getRelationSpace(String tableSpaceID) {
		// A null ID returns null directly instead of being looked up.
		if(tableSpaceID != null) {
			return relationSpaces.get(tableSpaceID);
		}
		return null;
	}

	public IRelationSpace[] getRelationSpaces() {
		// The array order follows HashMap iteration, which is not insertion order.
		return relationSpaces.values().toArray(new IRelationSpace[relationSpaces.size()]);
	}
	
	/**
	 * Both filter getters return an empty array rather than null when no filters are set.
	 */
	public String[] getIncludeFilters() {
		if(includeFilters != null)
			return includeFilters.toArray(new String[includeFilters.size()]);
		else
			return new String[0];
	}

	public String[] getExcludeFilters() {
		if(excludeFilters != null)
			return excludeFilters.toArray(new String[excludeFilters.size()]);
		else
			return new String[0];
	}
}
