/*
 * Models one table or view inside a relation space, with its columns, primary keys, key sets, an
 * optional view constraint and an optional relation-to-ontology mapping. Identity comes from a
 * UnifiedID built from the owning space and the table name. That ID keys the relation in its space
 * and drives equals, hashCode and toString, and the column map is keyed by per-column IDs in the
 * same way. A view is another Relation whose name carries an '@' suffix; createView builds it and
 * registers it in the same space.
 */
package cn.edu.pelderex.dart.core.resregistry.model.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.resregistry.model.IDbModel;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationSpace;
import cn.edu.pelderex.dart.core.semanticregistry.IRelation2Ontology;
import cn.edu.pelderex.dart.core.utils.UnifiedID;

import com.hp.hpl.jena.rdf.model.Resource;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * This class represent an table resource
 * In this table Resource,there are many columns
 * and also many primary keys
 */
public class Relation implements IRelation {

    private static final long serialVersionUID = -2524296977706609206L;

    /**
     * Not serialized, like r2m. getUnifiedID, getDBResourceID and getFather all need it set.
     */
    transient IRelationSpace relationSpace;

    final String tableName;

    /**
     * Keyed by each column's unified ID, not its plain name. Adding a column whose ID is already
     * present replaces the earlier entry.
     */
    HashMap<String, IRelationColumn> columns = new HashMap<String, IRelationColumn>();

    transient IRelation2Ontology r2m;

    Set<String> primaryKeys = new HashSet<String>();

    ViewConstraint cons;

    public void setConsraint(ViewConstraint cons) {
        this.cons = cons;
    }

    public ViewConstraint getConsraint() {
        return cons;
    }

    HashSet<String> fkeys = new HashSet<String>();
    HashSet<String> pfkeys = new HashSet<String>();

    public void setFKeys(HashSet<String> hs) {
        this.fkeys = hs;
    }

    public void setPFKeys(HashSet<String> hs) {
        this.pfkeys = hs;
    }

    public HashSet getFKeys() {
        return this.fkeys;
    }

    public HashSet getPFKeys() {
        return this.pfkeys;
    }

    /**
     * Constructor
     *
     * @param rs        Its relation space
     * @param tablename Table name
     */
    public Relation(IRelationSpace rs, String tablename) {
        // Both fields are assigned before registering, because addRelation asks this object for
        // its unified ID, which reads them.
        relationSpace = rs;
        tableName = tablename;
        rs.addRelation(this);
    }

    public QName getDBResourceID() {
        return relationSpace.getDbRes().getDbResQName();
    }

    public void addPrimaryKey(String columnName) {
        primaryKeys.add(columnName);
    }

    /**
     * Returns the live set, so a caller that changes it changes this relation's primary keys.
     */
    public Set<String> getPrimaryKeys() {
        return primaryKeys;
    }

    public void addColumn(IRelationColumn rc) {
        if (rc != null) columns.put(rc.getUnifiedID(), rc);
    }

    public void addColumns(IRelationColumn[] rcs) {
        for (int i = 0; i < rcs.length; i++) {
            if (rcs[i] != null) columns.put(rcs[i].getUnifiedID(), rcs[i]);
        }
    }

    public IRelationColumn getColumn(String columnName) {
        // Converts the plain name into the column's unified ID for the lookup. getChild, by
        // contrast, expects the unified ID itself.
        if (columnName != null) return columns.get(UnifiedID.getTableColumnUnifiedID(this, columnName));
        else return null;
    }

    public IRelationColumn[] getColumns() {
        Collection<IRelationColumn> c = columns.values();
        return c.toArray(new IRelationColumn[c.size()]);
    }

    public String getRelationName() {
        return tableName;
    }

    public IRelationSpace getRelationSpace() {
        return relationSpace;
    }

    public IRelation2Ontology getR2O() {
        return this.r2m;
    }

    public void setR2O(IRelation2Ontology r2m) {
        this.r2m = r2m;
    }

    public String[] getInstanceSpaceByOnto(Resource ontoClass) {
        // setR2O must have been called first; the mapping object does the actual lookup.
        return this.getR2O().getInstanceSpaceByOnto(ontoClass);
    }

    public String getUnifiedID() {
        // Requires a relation space whose database resource has a QName. Otherwise building the ID
        // fails with DartCoreRuntimeException.
        if (this.getDBResourceID() != null && this.tableName != null) {
            return UnifiedID.getTableUnifiedID(relationSpace, tableName);
        } else throw new DartCoreRuntimeException("Build relation unified id error.");
    }

    public IDbModel getFather() {
        return getRelationSpace();
    }

    public IDbModel getChild(String id) {
        return columns.get(id);
    }

    public IDbModel[] getChilds() {
        return getColumns();
    }

    @Override
    public String toString() {
    	return getUnifiedID();
    }

    @Override		
	public boolean equals(Object obj) {
    	// Two relations are equal when their unified IDs match, even if they are different objects
    	// or implementations. hashCode follows the same ID.
    	if (!(obj instanceof IRelation))
    		return false;
    	IRelation r = (IRelation) obj;
    	return this.getUnifiedID().equals(r.getUnifiedID());
	}

    
	@Override
	public int hashCode() {
		
		return this.getUnifiedID().hashCode();
	}

	public void setRelationSpace(IRelationSpace rs) {
    	this.relationSpace = rs;
    }
	
	@Override
	public IRelation createView(String id, ViewConstraint cons) {
		// For table orders and id v1 the view is named orders@v1. The constructor already adds it
		// to the same relation space.
		IRelation view = new Relation(this.getRelationSpace(), this.getRelationName()+"@"+id);
		for (IRelationColumn rc : this.getColumns()) {
			// Columns are recreated by name with the view as owner, so their unified IDs belong to
			// the view. Only columns, primary keys and the constraint are carried over.
			view.addColumn(new RelationColumn(view, rc.getColumnName()));
		}
		for (String pk : this.getPrimaryKeys()) {
			view.addPrimaryKey(pk);
		}
		view.setConsraint(cons);
		return view;
	}

	@Override
	public boolean isView() {
		// Any '@' in the name marks a view, which matches the names createView produces.
		if(this.tableName.indexOf('@')==-1)
			return false;
		return true;
	}
	
}
