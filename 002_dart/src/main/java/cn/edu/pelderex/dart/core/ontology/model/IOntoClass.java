package cn.edu.pelderex.dart.core.ontology.model;

import com.hp.hpl.jena.rdf.model.Resource;

import java.util.Collection;
import java.util.Set;

/**
 * Interface is Public. Ontology class holding its properties and its super and sub classes.
 * 
 */
public interface IOntoClass extends IOntoModel
{
	/**
	 * Adds a property of this ontology class.
	 * 
	 * @param propRes
	 * @param prop
	 */
	public void addProp(Resource propRes, IOntoProp prop);
	
	/**
	 * Declares a parent class. Property lookups in the implementation also search every class
	 * added here.
	 */
	public void addSuperOnto(IOntoClass superOnto);

	public void addSubOnto(IOntoClass subOnto);
	
	public boolean isRootOnto();

	public boolean hasSuperOntos();

	public boolean hasSubOntos();

	/**
	 * The implementation returns its live set, so changes made through it alter the hierarchy.
	 */
	public Set<IOntoClass> getSuperOntos();

	public Set<IOntoClass> getSubOntos();
	
	/**
	 * Includes properties inherited from super classes, not only ones added through addProp.
	 */
	public boolean containsProp(Resource propRes);

	public IOntoProp getProp(Resource propRes);

	public Collection<IOntoProp> getProps();

	/**
	 * Key properties of this class together with all inherited ones.
	 */
	public Collection<IOntoProp> getKeyProps();

	public Collection<IOntoProp> getMultipleProps();

	public Collection<IOntoProp> getValueNodeProps();
	
	public Collection<IOntoProp> getInstanceProps();
	
	/**
	 * Set the category of the ontology
	 * @param cata
	 */
	public void setCategory(String cata);
	
	/**
	 * Retrieve the category
	 * @return
	 */
	public String getCategory();
	
}
