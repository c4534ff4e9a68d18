package cn.edu.pelderex.dart.core.semanticregistry;

import java.util.HashSet;

/**
 * Indicates an Ontology property that can be used as RDB table JoinKey.
 */
public interface IJoinKeyProp {
	
	/**
	 * Returns the live set held by the implementation, so callers adding to it change this key
	 * property.
	 */
	public HashSet<String> getConcernedOntology();
	
	public void addConcernedOntology(String onto);
	
	public String getPropURI();
	
	public void setPropURI(String propURI);
	
}
