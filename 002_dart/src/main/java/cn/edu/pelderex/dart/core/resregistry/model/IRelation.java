package cn.edu.pelderex.dart.core.resregistry.model;

import cn.edu.pelderex.dart.core.resregistry.model.impl.ViewConstraint;
import cn.edu.pelderex.dart.core.semanticregistry.IRelation2Ontology;

import com.hp.hpl.jena.rdf.model.Resource;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

/** 
 * <p/>
 * <b>Description:</b> This interface is used to
 * present a resource in the resource registry that
 * permits access and information extraction of relational data sources. 
 * A resource represents a source of data, and is directly queryable. 
 * Example data types include relations (sets of tuples, e.g. data 
 * sources in a relational database or the result of a query to an XML data source), 
 * XML (tree-structured data sources) and Text (a potentially very large, mostly 
 * unstructured, text dataset). 
 * Access to resources is mediated by a protocol-specific wrapper.
 *
 */
public interface IRelation extends IDbModel{


    /**
     * create a view of this relation, named tablename@id,
     * in the same relationspace
     * @param id
     * @param cons
     * @return
     * IRelation
     */
    public IRelation createView(String id, ViewConstraint cons);

    /**
     * is this relation a view?
     * a view have a view name
     * @return
     * boolean
     */
    public boolean isView();


    /**
     * return view's constriant
     * @return
     * ViewConstraint
     */

    public ViewConstraint getConsraint();

    /**
     * set view constraint
     * @param cons
     * void
     */
    public void setConsraint(ViewConstraint cons);

    /**
     * Get the QName of its including database qn://ip/dbrres.name
     * @return
     */
    QName getDBResourceID();

    
    /**
     * Add column name for the primary key
     * @param columnName
     */
    void addPrimaryKey(String columnName);
    
    /**
     * Get all primary key columns
     * @return A set whose elements are the primary key column names
     */
    Set<String> getPrimaryKeys();
    

    
    
    /**
     * The set passed in is stored as is, not copied, so later changes by the caller show through
     * getFKeys.
     */
    void setFKeys(HashSet<String> hs);
    /**
     * Returns the stored set itself; callers that modify it change this relation's foreign keys.
     */
    HashSet getFKeys();

    /**
     * Like setFKeys, the caller's set becomes the relation's own set.
     */
    void setPFKeys(HashSet<String> hs);
    /**
     * Returns the live stored set, with no copy.
     */
    HashSet getPFKeys();
    
    /**
     * Add a column
     * @param rc
     */
    void addColumn(IRelationColumn rc);
    
    /**
     * Add columns
     * @param rcs
     */
    void addColumns(IRelationColumn[] rcs);

    /**
     * Get the column by its name
     * @param columnName The column's name
     * @return
     */
    IRelationColumn getColumn(String columnName);
    

    /**
     * Get all columns in the table
     * @return
     */
    IRelationColumn[] getColumns();
    
    /**
     * Get its table name
     * @return
     */
    String getRelationName();
    
    /**
     * Set the relationspace for the relation.
     * if the relationspace is a null relation,
     * the view name can be store at the table name 
     * for example: tablenameA@view1
     * @param rs
     */
    void setRelationSpace(IRelationSpace rs);
    /**
     * Get the relation space
     * @return
     */
    IRelationSpace getRelationSpace();
    
    
    /**
     * Get Relational to Ontology Mapping of current relation,
     * @return
     */
    public IRelation2Ontology getR2O();
    /**
     * Set a relational2ontology model to current relation
     */
    public void setR2O(IRelation2Ontology r2m);
    /**
     * Get the instance spaces mapped to the given ontology class
     * @param ontoClass
     * @return
     */
    public String[] getInstanceSpaceByOnto(Resource ontoClass);  
    
}
