/*
 * Describes one ontology attached to a table: its URI, description, main-ontology flag, list of
 * instance namespaces, and property mappings keyed by each OntoPropInfo's ontology URI. The
 * collection getters copy into new arrays, so changing a returned array leaves the stored list and
 * map untouched.
 */
package cn.edu.pelderex.dart.core.semanticregistry.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class OntologyInfo {
	String ontologyURI;
	String ontologyDESC;
	/**
	 * Defaults to true, so an ontology counts as main until setMainOnto(false) is called.
	 */
	boolean isMainOnto = true;
	List<String> instanceSpaces; // namespaces of instances of the ontology
	HashMap<String, OntoPropInfo> ontoProps; // ontologyURI -> OntoPropInfo

	public OntologyInfo() {
		instanceSpaces = new ArrayList<String>();
		ontoProps = new HashMap<String, OntoPropInfo>();
	}

	public String[] getInstanceSpace() {
		return instanceSpaces.toArray(new String[instanceSpaces.size()]);
	}

	public void addInstanceSpace(String instanceSpace) {
		instanceSpaces.add(instanceSpace);
	}

	public String getOntologyDESC() {
		return ontologyDESC;
	}

	public void setOntologyDESC(String ontologyDESC) {
		this.ontologyDESC = ontologyDESC;
	}

	public String getOntologyURI() {
		return ontologyURI;
	}

	public void setOntologyURI(String ontologyURI) {
		this.ontologyURI = ontologyURI;
	}

	/**
	 * The key is the URI the property holds when added, so a later property with the same URI
	 * replaces the earlier one, and changing the URI afterwards leaves the entry under its old
	 * key.
	 */
	public void addOntoProp(OntoPropInfo info) {
		ontoProps.put(info.getOntologyURI(), info);
	}

	/**
	 * Array order follows HashMap iteration and does not match insertion order.
	 */
	public OntoPropInfo[] getOntoProps() {
		Collection<OntoPropInfo> c = ontoProps.values();
		return c.toArray(new OntoPropInfo[c.size()]);
	}

	public OntoPropInfo getOntoProp(String ontoURI) {
		return ontoProps.get(ontoURI);
	}

	public boolean containsOntoProp(String ontoURI) {
		return ontoProps.containsKey(ontoURI);
	}

	public boolean isMainOnto() {
		return isMainOnto;
	}

	public void setMainOnto(boolean isMainOnto) {
		this.isMainOnto = isMainOnto;
	}

}
