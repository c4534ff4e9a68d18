/*
 * Holds an ontology property URI that can serve as a join key, plus the ontology URIs it concerns;
 * equality and hashing use only the property URI, so the concerned set does not affect whether two
 * instances match.
 */
package cn.edu.pelderex.dart.core.semanticregistry.impl;

import cn.edu.pelderex.dart.core.semanticregistry.IJoinKeyProp;

import java.util.HashSet;

public class JoinKeyProp implements IJoinKeyProp {
	
	String propURI;
	HashSet<String> concernedOntology = new HashSet<String>();
	
	@Override
	public HashSet<String> getConcernedOntology() {
		// Returns the live set, so callers' changes alter this object.
		return concernedOntology;
	}
	
	@Override
	public void addConcernedOntology(String concernedOntologyURI) {
		this.concernedOntology.add(concernedOntologyURI);
	}
	
	@Override
	public String getPropURI() {
		return propURI;
	}
	
	@Override
	public void setPropURI(String propURI) {
		this.propURI = propURI;
	}
	
	@Override
	public int hashCode() {
		// setPropURI must run first, since a null URI throws here.
		return propURI.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Only JoinKeyProp instances can match, not other IJoinKeyProp types.
		if (obj instanceof JoinKeyProp) {
			IJoinKeyProp kp = (IJoinKeyProp) obj;
			return (propURI.equals(kp.getPropURI()));
		}
		return false;
	}
}
