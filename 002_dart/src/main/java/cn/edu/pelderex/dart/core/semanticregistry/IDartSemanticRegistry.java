package cn.edu.pelderex.dart.core.semanticregistry;

/**
 * This interface defines the semantic registry for relations, it mainly has the
 * following responsibilities:
 * <ul>
 * <li>Create mapping between ontologies and Relations (RDB)</li>
 * <li>Retrieve registry info for specified condition/ontology/relation.</li>
 * <li>Update/Create/Delete registry info for specified relation</li>
 * </ul>
 * 
 * 
 */
public interface IDartSemanticRegistry {

	/**
	 * Remove all relation registry info.
	 */
	public void clear();

	/**
	 * Initialize the Semantic Registry, currently all relation to Ontology
	 * mapping info is stored in a special xml or xmls in a Dart configured
	 * directory. The Semantic Registry will load all files under that path as
	 * the mapping data store.<br/>
	 * The files can be named in whatever proper name, but data maintenance of
	 * files are to responsibility of the user. The implementation is also not
	 * responsible for conflicts in mapping data.
	 */
	public void init();

	/**
	 * Whether the Semantic Registry is initialized.
	 */
	public boolean isInited();

	/**
	 * Returns all relation-columns which can binding to the given ontology
	 * concepts. If user want to retrieve all instances of a given ontology
	 * class, and the user knows that the instances of the class is stored in a
	 * table, this method can help to retrieve info about the binding data
	 * sources, so that the further process can be performed.
	 * 
	 * @param ontologyURIs
	 *            The ontology concepts to look for binding relations.
	 * @param onlyMainOnto
	 *            whether only consider those relation-columns which is main
	 *            binding to the given onto or not, if false, all binding
	 *            relation-columns are returned.
	 * @return Array of IRelation2Ontology which indicates the binding relations.
	 * 
	 * @see IRelation2Ontology
	 * @see IRelationColumn
	 */
	public IRelation2Ontology[] getSemRegByOntologyURIs(String[] ontologyURIs,
			boolean onlyMainOnto);

	/**
	 * Returns the semantic registry info for the given relations. This method
	 * is useful in the case that user want to know whether a relation has
	 * binding relationship with ontology and want to get the binding
	 * information.
	 * 
	 * @param ids
	 *            The ids of relations to query.
	 * @return Array of IRElation2Ontology. (Can be empty if there no mapping
	 *         info for input relations.)
	 * @see IRelation2Ontology
	 * @see IRelationColumn
	 * 
	 */
	public IRelation2Ontology[] getSemRegByRelationIDs(String[] ids);

	/**
	 * @return all relation registry entries registered in dart.
	 */
	public IRelation2Ontology[] getAllSemReg();

	/**
	 * Returns all join key properties for the given ontology.
	 * 
	 * @param ontologyURI
	 *            The given ontology class.
	 * @return Empty array if none found, otherwise containing all join key
	 *         properties.
	 */
	public IJoinKeyProp[] getJoinKeyPropsByOntologyURI(String ontologyURI);

	/**
	 * Manually add a new ontology binding for relation. <br/>
	 * <b>Use with caution</b>: if given relation2ontology has relation whose id
	 * does not exist in the relation registry, then it will break the
	 * invariance between semantic registry and relation registry, this is the
	 * Dart Core's duty to prevent this issue.
	 * 
	 * 
	 * @param r2o
	 *            new relation2ontology binding info.
	 */
	public void addSemReg(IRelation2Ontology r2o);

}
