package cn.edu.pelderex.dart.core.semanticregistry;

import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.semanticregistry.model.Constraint;
import cn.edu.pelderex.dart.core.semanticregistry.model.TableRegisterInfo;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

/**
 * 
 * This class indicates relation to ontology binding info.
 * 
 * 
 */
public interface IRelation2Ontology {
	/**
	 * import the binding info defined in another TableRegisterInfo instance
	 * 
	 * @param info
	 */
	public void importR2OMapping(TableRegisterInfo info);

	/**
	 * find the relation column that is binding to the given ontology concept
	 * 
	 * @param ontoClass
	 *            the ontology concept
	 * @param prop
	 *            ontology property
	 * @return the column if the property is natural binding to the concept,
	 *         else null.
	 * @see IRelationColumn
	 */
	public IRelationColumn getColumnByOntoProp(Resource ontoClass, Property prop);

	/**
	 * find the ontology property that binds to the given relation column. Note:
	 * this method will NOT check whether ontoProp exists in the given ontology
	 * or not
	 * 
	 * @param columnName
	 * @return the ontology property name (full uri)
	 */
	public String getOntoUriByColName(String columnName);

	/**
	 * Returns the instance spaces for the given ontology uri
	 * 
	 * @param ontoClass
	 * @return array of instance spaces, empty if none found
	 */
	public String[] getInstanceSpaceByOnto(Resource ontoClass);

	/**
	 * get the relation bound by this registry entry.
	 */
	public IRelation getRelation();

	/**
	 * Returns all the Ontology uris related to current Relation
	 * 
	 * @return Array of ontology uri
	 */
	public String[] getOntologyURIs();

	/**
	 * Whether the given ontology is the main ontology in this Relation. A
	 * relation mentioned in <code>onlyMainOntology</code> branches of
	 * IDartSemanticRegistry methods can return IRelation2Ontology instances
	 * iff the its mainOntology is what they want.
	 * 
	 * @param ontoURI
	 */
	public boolean isMainOnto(String ontoURI);

	/**
	 * if the relation is in full index or not.
	 */
	public boolean isInFullIndex();

	/**
	 * Whether there is a main ontology in the relation.
	 * 
	 * @return true - there is a main ontology, else return false
	 */
	public boolean hasMainOnto();

	/**
	 * Returns the constraint recorded for the given ontology in the bound table registry info.
	 */
	public Constraint getConstraint(String ontoURI);
}
