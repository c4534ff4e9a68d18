/*
 * Binds one relation to the ontology registration held in a TableRegisterInfo and answers lookups
 * between ontology classes, their properties and the relation's columns. Both constructors
 * register the new object back on the relation through setR2O. The two-argument constructor also
 * imports the info at once. importR2OMapping keeps the info and rebuilds a map from each ontology
 * URI to its main flag, plus whether any ontology is main. Lookups return an empty array or null
 * when the info, the relation or an argument is missing, or when the ontology or property is not
 * registered.
 */
package cn.edu.pelderex.dart.core.semanticregistry.impl;

import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.semanticregistry.IRelation2Ontology;
import cn.edu.pelderex.dart.core.semanticregistry.model.Constraint;
import cn.edu.pelderex.dart.core.semanticregistry.model.OntoPropInfo;
import cn.edu.pelderex.dart.core.semanticregistry.model.OntologyInfo;
import cn.edu.pelderex.dart.core.semanticregistry.model.TableRegisterInfo;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

import java.util.HashMap;
import java.util.Map;

public class Relation2Ontology implements IRelation2Ontology {

	private IRelation relation = null;
	private TableRegisterInfo tableRegisterInfo = null;
	/**
	 * Starts true, but importR2OMapping resets it to false before scanning. With the one-argument
	 * constructor and no import, it stays true while onto2isMain is empty.
	 */
	private boolean hasMainOnto = true;
	/**
	 * Keyed by ontology URI; a later entry with the same URI overwrites the earlier flag.
	 */
	private Map<String, Boolean> onto2isMain = new HashMap<String, Boolean>();
	
	public Relation2Ontology(IRelation r)
	{
		this.relation = r;
		this.relation.setR2O(this);
	}
	
	public Relation2Ontology(IRelation r, TableRegisterInfo infos)
	{
		this.relation = r;
		this.relation.setR2O(this);
		importR2OMapping(infos);
	}
	/**
	 * Replaces any earlier mapping as a whole: the flag and map are cleared first, so a reimport
	 * keeps no ontologies from the previous info.
	 */
	public synchronized void importR2OMapping(TableRegisterInfo info)
	{
		this.tableRegisterInfo = info;
		
		//init mainOntology info
		OntologyInfo[] ontoInfos = tableRegisterInfo.getOntologies();
		hasMainOnto = false;
		onto2isMain.clear();
		
		for(OntologyInfo ontoInfo : ontoInfos)
		{
			boolean isMain = ontoInfo.isMainOnto();
			onto2isMain.put(ontoInfo.getOntologyURI(), isMain);
			
			// Ends true if at least one ontology is marked main; flags {false, true, false} give
			// true.
			if(!hasMainOnto && isMain) hasMainOnto = true;
		}
	}
	public String[] getInstanceSpaceByOnto(Resource ontoClass) {
		String[] emptyReturn = {};
		if(ontoClass == null || tableRegisterInfo == null || relation == null)
		{
			return emptyReturn;
		}
		if(!tableRegisterInfo.containsOnto(ontoClass.getURI()))
		{
			return emptyReturn;
		}
		// getOntology is null-checked even after containsOnto succeeded, so a registered URI with
		// no stored info still yields the empty array.
		OntologyInfo ontoinfo = tableRegisterInfo.getOntology(ontoClass.getURI());
		if(ontoinfo == null)
		{
			return emptyReturn;
		}
		return ontoinfo.getInstanceSpace();
	}

	public IRelationColumn getColumnByOntoProp(Resource ontoClass,
			Property prop) {
		if(ontoClass == null || prop == null || tableRegisterInfo == null || relation == null)
		{
			return null;
		}
		if(!tableRegisterInfo.containsOnto(ontoClass.getURI()))
		{
			return null;
		}
		OntologyInfo ontoinfo = tableRegisterInfo.getOntology(ontoClass.getURI());
		if(ontoinfo == null)
		{
			return null;
		}
		// The property is resolved by its URI inside that one ontology's registration. The
		// relation column is then looked up by the column name it maps to.
		OntoPropInfo ontoPropInfo = ontoinfo.getOntoProp(prop.getURI());
		if(ontoPropInfo == null)
		{
			return null;
		}
		return relation.getColumn(ontoPropInfo.getColumnName());
	}

	public String getOntoUriByColName(String columnName) {
		if(tableRegisterInfo == null || relation == null)
		{
			return null;
		}
		// Scans ontologies and then their properties in the info's order and returns the URI held
		// by the first property entry whose column name matches.
		for(OntologyInfo ontoinfo:tableRegisterInfo.getOntologies())
		{
			for(OntoPropInfo ontoPropInfo : ontoinfo.getOntoProps())
			{
				if(columnName.equals(ontoPropInfo.getColumnName()))
				{
					return ontoPropInfo.getOntologyURI();
				}
			}
		}
		return null;
	}
	public IRelation getRelation() {

		return relation;
	}
	public String[] getOntologyURIs() {
		// Keys come from a HashMap, so the order of the returned URIs is unspecified.
		return onto2isMain.keySet().toArray(new String[onto2isMain.size()]);
	}
	public boolean isMainOnto(String ontologURI) {
		
		// URIs not in the map report false instead of unboxing a null.
		if(onto2isMain.containsKey(ontologURI))
			return onto2isMain.get(ontologURI);
		else 
			return false;
	}
	public boolean hasMainOnto() {
		return hasMainOnto;
	}
	
	public boolean isInFullIndex(){
		return this.tableRegisterInfo.isInFullIndex();
		
	}
	
	public Constraint getConstraint(String ontologURI){
		return this.tableRegisterInfo.getConstraint(ontologURI);
	}
}
