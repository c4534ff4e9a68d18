/*
 * Groups the relations of one named space in a database resource, keyed by each relation's unified
 * ID, and registers itself with that resource when built. A null or reserved name makes it the
 * resource's null space, reported by isNull.
 */
package cn.edu.pelderex.dart.core.resregistry.model.impl;

import cn.edu.pelderex.dart.core.resregistry.model.IDbModel;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationSpace;
import cn.edu.pelderex.dart.core.utils.UnifiedID;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to present the relation
 * space in the database
 *
 */
public class RelationSpace implements IRelationSpace {

    private static final long serialVersionUID = -8251980936170618738L;

    transient IDbRes dbRes;

    final String spaceName;

    boolean isNull = true;

    Map<String, IRelation> relations = new HashMap<String, IRelation>();

    public RelationSpace(IDbRes dbRes, String spaceName) {
        this.dbRes = dbRes;
        // Passing null or NULL_RELATION_SPACE_NAME both give the null space, so isNull is true
        // exactly when the stored name is the reserved one.
        if (spaceName != null && !spaceName.equals(NULL_RELATION_SPACE_NAME)) {
            this.spaceName = spaceName;
            this.isNull = false;
        } else {
            this.spaceName = NULL_RELATION_SPACE_NAME;
            this.isNull = true;
        }
        // Registration comes after spaceName and isNull are fixed, so the resource receives a
        // fully built space.
        dbRes.addRelationSpace(this);
    }

    public IDbRes getDbRes() {
        return dbRes;
    }

    public IRelation[] getRelations() {
        return relations.values().toArray(new IRelation[relations.size()]);
    }

    public String getUnifiedID() {
        return UnifiedID.getTableSpaceUnifiedID(dbRes, spaceName);
    }

    public IDbModel getChild(String id) {
        return getRelation(id);
    }

    public IDbModel[] getChilds() {
        return getRelations();
    }

    public IDbModel getFather() {
        return getDbRes();
    }

    public boolean isNull() {
        return this.isNull;
    }

    public void addRelation(IRelation r) {
        // A relation whose ID is already present replaces the earlier one, so getRelationCount
        // counts distinct IDs, not calls.
        relations.put(r.getUnifiedID(), r);
        System.out.println("The Relationkey is:" + r.getUnifiedID());
    }

    public IRelation getRelation(String id) {
        return relations.get(id);
    }

    public String getRelationSpaceName() {
        return spaceName;
    }

    public int getRelationCount() {
        return relations.size();
    }

    public void setDbRes(IDbRes dbRes) {
        this.dbRes = dbRes;
    }

    public boolean containsRelation(String id) {
        return relations.containsKey(id);
    }

    public void removeRelation(String id) {
        relations.remove(id);
    }
}
