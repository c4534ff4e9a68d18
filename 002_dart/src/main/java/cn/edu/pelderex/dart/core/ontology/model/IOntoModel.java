package cn.edu.pelderex.dart.core.ontology.model;

import com.hp.hpl.jena.rdf.model.Resource;

/**
 * Interface is Public.  Abstraction of Common Properties
 * 
 */
public interface IOntoModel
{

	/**
	 * The Jena resource that identifies this ontology element.
	 */
	public Resource getResource();

	public void setResource(Resource name);

}
