/*
 * Wraps a DbModel, a relation or a column, with its SPARQL variable and SQL alias, and renders it
 * as FROM-clause text or a qualified column. duplicate() makes copies under new aliases, all
 * linked to one another. isDuplicate and getAlias(Set) use these links to find whichever copy a
 * set of aliases holds. A column key reaches its table alias through father, so father must be set
 * before the column key is rendered.
 */
package cn.edu.pelderex.dart.core.sparql;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.resregistry.model.IDbModel;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.resregistry.model.IRuntimeDbModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * alias of table in the sql statements.
 * table may include the relations in the whole query, which are used in the curr sql query
 */
public class AliasKey implements IRuntimeDbModel {
	private static final Log log = LogFactory.getLog(AliasKey.class);
	
	IDbModel dbModel;
	String varName;
	String alias;
	/**
	 * Every other copy made from the same original, kept symmetric by duplicate().
	 */
	List<AliasKey> duplicates;
	AliasKey father;
	Set<AliasKey> childs;
	Set<AliasKey> brothers;
	
	public AliasKey(IDbModel dbModel) {
        this.duplicates = new ArrayList<AliasKey>();
        this.childs = new HashSet<AliasKey>();
        this.brothers = new HashSet<AliasKey>();
	    this.dbModel = dbModel;
	    this.varName = null;
	    this.alias = null;
	}
	
	/**
	 * @param dbModel
	 * @param varName not be null
	 * @param alias not be null
	 */
	public AliasKey(IDbModel dbModel, String varName, String alias) {
        this.duplicates = new ArrayList<AliasKey>();
        this.childs = new HashSet<AliasKey>();
        this.brothers = new HashSet<AliasKey>();
	    this.dbModel = dbModel;
        this.varName = varName;
        this.alias = alias;
	}

	/**
	 * Suffixes the alias with the current duplicate count and links the copy both ways with this
	 * key and each existing duplicate. Example: alias "a" with no duplicates yields "a_0"; a
	 * second call yields "a_1", linked to "a" and "a_0".
	 */
	public AliasKey duplicate () {
	    AliasKey ak = new AliasKey(dbModel, varName, alias + "_" + duplicates.size());
	    for(AliasKey dups:duplicates) {
	        dups.addDuplicate(ak);
	        ak.addDuplicate(dups);
	    }
	    this.addDuplicate(ak);
	    ak.addDuplicate(this);
	    return ak;
	}
	
	public boolean isDuplicate(AliasKey ak) {
	    // Both tests must agree: the same DbModel instance with the same variable name, and
	    // identity or membership in duplicates. This key's varName must be non-null.
	    boolean rs1 = ak.getDbModel() == getDbModel() && getVarName().equals(ak.getVarName());
	    
	    boolean rs2 = ak == this || duplicates.contains(ak);
	    assert rs1 == rs2 : "Don't create different AliasKey with same DbModel and VarName" 
	            + this + " vs " + ak;
	    // A disagreement throws here even when assertions are disabled.
	    if (rs1 != rs2) {
	        String msg = "Different AliasKey with same DbModel and VarName: " + this + " vs " + ak;
	        log.error(msg);
	        throw new DartCoreRuntimeException(msg);
	    }
	    return rs2;
	}

    public List<AliasKey> getDuplicates() {
        return duplicates;
    }

    public void addDuplicate(AliasKey ak) {
        this.duplicates.add(ak);
    }

    public IDbModel getDbModel() {
        return dbModel;
    }
    public void setDbModel(IDbModel dbModel) {
        this.dbModel = dbModel;
    }
    public String getVarName() {
        return varName;
    }
    public void setVarName(String varName) {
        this.varName = varName;
    }
    
    public void addChild(AliasKey ak) {
        childs.add(ak);
    }
    public void addBrother(AliasKey ak) {
        brothers.add(ak);
    }
    
    /**
     * Matches by DbModel identity; among several matches, whichever the HashSet yields first wins.
     */
    public AliasKey getChild(IDbModel dbModel) {
        for(AliasKey ak:childs) {
            if (ak.getDbModel() == dbModel)
                return ak;
        }
        return null;
    }
    public Set<AliasKey> getChilds() {
        return childs;
    }
    public Set<AliasKey> getBrothers() {
        return brothers;
    }
    
    public AliasKey getFather() {
        return father;
    }
    public void setFather(AliasKey father) {
        this.father = father;
    }

    /**
     * Returns the key's own alias if the set holds it. Otherwise it returns the alias of the first
     * duplicate in the set's iteration order. Returns null if neither is found.
     */
    public String getAlias(Set<AliasKey> aliases) {
        if (aliases.contains(this))
            return getAlias();
            
        for(AliasKey ak:aliases) {
            if (isDuplicate(ak))
                return ak.getAlias();
        }
        return null;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
	
    /**
     * convert the relation to string in sql statement
     */
    public String asString() {
        if (dbModel instanceof IRelation) {
            IRelation r = (IRelation)dbModel;
            String rt = r.getRelationSpace().isNull() ? "" : r.getRelationSpace().getRelationSpaceName() + ".";
            String rname = r.getRelationName();
            // Drops everything from '@' on, so "orders@db" with space "s" and alias "a0" renders
            // "s.orders a0"; an '@' at index 0 is kept.
            int index = rname.indexOf('@');
            if (index > 0)
                rname = rname.substring(0, index);
                
            return rt + rname + " " + getAlias();
        } else if (dbModel instanceof IRelationColumn) {
            IRelationColumn r = (IRelationColumn)dbModel;
            return getFather().getAlias() + "." + r.getColumnName();
        }
        // Any other model type renders as an empty string, which toString then returns too.
        log.error("What DbModel is it?" + this.dbModel);
        return "";
    }
    
    /**
     * Renders a view relation's constraint against this key, or returns null for anything else.
     */
    public String viewConstraint() {
        if (dbModel instanceof IRelation) {
            IRelation r = (IRelation)dbModel;
            if (r.isView()) {
                return r.getConsraint().asString(this);
            }
        }
        return null;
    }

    public String toString() {
        return asString();
    }    
}
