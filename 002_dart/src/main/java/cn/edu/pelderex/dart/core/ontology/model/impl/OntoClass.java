/*
 * Represents one RDFS class node: its own properties keyed by URI, its superclass and subclass
 * links, and its category. addProp sorts each property at insertion into key, multiple and value,
 * instance or unknown-node sets. The collection getters recurse through all superclasses and merge
 * their results with the local set into a new HashSet. The links are filled in by OntologySchema,
 * which keeps them free of cycles, so the recursion always ends.
 */
package cn.edu.pelderex.dart.core.ontology.model.impl;

import cn.edu.pelderex.dart.core.ontology.model.IOntoClass;
import cn.edu.pelderex.dart.core.ontology.model.IOntoProp;

import com.hp.hpl.jena.rdf.model.Resource;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class OntoClass implements IOntoClass {

	Resource clazz;
	String category;
	Set<IOntoClass> superOntos = new HashSet<IOntoClass>();
	Set<IOntoClass> subOntos = new HashSet<IOntoClass>();
	/**
	 * Keyed by property URI in sorted order; adding a second property with the same URI replaces
	 * the map entry.
	 */
	SortedMap<String, IOntoProp> props = new TreeMap<String, IOntoProp>();
	Set<IOntoProp> keyProps = new HashSet<IOntoProp>();
	Set<IOntoProp> multipleProps = new HashSet<IOntoProp>();
	Set<IOntoProp> valueNodeProps = new HashSet<IOntoProp>();
	Set<IOntoProp> instanceProps = new HashSet<IOntoProp>();
	Set<IOntoProp> unknownNodeProps = new HashSet<IOntoProp>();

	/**
	 * Returns a fresh set each call, so callers may change it; a property shared with a superclass
	 * appears once when it is the same object.
	 */
	public Collection<IOntoProp> getProps() {
		Set<IOntoProp> p = new HashSet<IOntoProp>();
		for (IOntoClass superOnto : superOntos) {
			p.addAll(superOnto.getProps());
		}

		p.addAll(props.values());

		return p;
	}

	/**
	 * Ancestors are checked before the local map, and matching is by URI string, not by Resource
	 * identity.
	 */
	public boolean containsProp(Resource propRes) {
		for (IOntoClass superOnto : superOntos) {
			if (superOnto.containsProp(propRes)) {
				return true;
			}
		}

		return props.containsKey(propRes.getURI());
	}

	@Override
	public Resource getResource() {
		return clazz;
	}

	@Override
	public void setResource(Resource res) {
		this.clazz = res;
	}

	@Override
	public void addSuperOnto(IOntoClass superOnto) {
		this.superOntos.add(superOnto);
	}

	@Override
	public boolean isRootOnto() {
		return !hasSuperOntos();
	}

	@Override
	public Set<IOntoClass> getSuperOntos() {
		// Returns the live set, so changes made through it affect this class.
		return this.superOntos;
	}

	@Override
	public void addSubOnto(IOntoClass subOnto) {
		this.subOntos.add(subOnto);
	}

	@Override
	public Set<IOntoClass> getSubOntos() {
		return subOntos;
	}

	@Override
	public void addProp(Resource propRes, IOntoProp prop) {
		this.props.put(propRes.getURI(), prop);

		if (prop.isKeyProp()) {
			this.keyProps.add(prop);
		}

		if (prop.isMultipleProp()) {
			this.multipleProps.add(prop);
		}

		// The value check runs first, so each property lands in exactly one of the three kind
		// sets.
		if (prop.isValueNodeProp()) {
			this.valueNodeProps.add(prop);
		} else if (prop.isInstanceProp()) {
			this.instanceProps.add(prop);
		} else {
			this.unknownNodeProps.add(prop);
		}
	}

	@Override
	public Collection<IOntoProp> getKeyProps() {
		Set<IOntoProp> p = new HashSet<IOntoProp>();
		for (IOntoClass superOnto : superOntos) {
			p.addAll(superOnto.getKeyProps());
		}

		p.addAll(keyProps);
		return p;
	}

	@Override
	public Collection<IOntoProp> getMultipleProps() {
		Set<IOntoProp> p = new HashSet<IOntoProp>();
		for (IOntoClass superOnto : superOntos) {
			p.addAll(superOnto.getMultipleProps());
		}

		p.addAll(multipleProps);
		return p;
	}

	@Override
	public Collection<IOntoProp> getValueNodeProps() {
		Set<IOntoProp> p = new HashSet<IOntoProp>();
		for (IOntoClass superOnto : superOntos) {
			p.addAll(superOnto.getValueNodeProps());
		}

		p.addAll(valueNodeProps);
		return p;
	}

	@Override
	public Collection<IOntoProp> getInstanceProps() {
		Set<IOntoProp> p = new HashSet<IOntoProp>();
		for (IOntoClass superOnto : superOntos) {
			p.addAll(superOnto.getInstanceProps());
		}

		p.addAll(instanceProps);
		return p;
	}

	@Override // 获取Prop的顺序是优先从父类中获取
	public IOntoProp getProp(Resource propRes) {
		IOntoProp ontoProp = null;
		// Superclasses are visited in HashSet order, so when two ancestors both define a URI,
		// which one is returned is not fixed; an ancestor's definition always wins over the local
		// one.
		for (IOntoClass superOnto : superOntos) {
			if (superOnto.containsProp(propRes)) {
				ontoProp = superOnto.getProp(propRes);
				if (null != ontoProp) {
					return ontoProp;
				}
			}
		}

		if (props.containsKey(propRes.getURI())) {
			return props.get(propRes.getURI());
		} else {
			return null;
		}
	}
	@Override
	public boolean hasSuperOntos() {
		return !this.superOntos.isEmpty();
	}
	
	@Override
	public boolean hasSubOntos() {
		return !this.subOntos.isEmpty();
	}

	@Override
	public void setCategory(String cata) {
		this.category = cata;
	}

	@Override
	public String getCategory() {
		return this.category;
	}

}
