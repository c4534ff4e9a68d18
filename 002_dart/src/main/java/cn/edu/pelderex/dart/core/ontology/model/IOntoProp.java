package cn.edu.pelderex.dart.core.ontology.model;

import com.hp.hpl.jena.rdf.model.Resource;

/**
 * Interface is Public.
 * 
 */
public interface IOntoProp extends IOntoModel
{

	public boolean isKeyProp();

	public void setKeyProp(boolean key);

	/**
	 * The node type this property points to. It decides whether the property is a value node, an
	 * instance or neither.
	 */
	public Resource getObject();

	public void setObject(Resource obj);
	
	/**
	 * Return true if a ValueNode;
	 * @return
	 */
	public boolean isValueNodeProp();
	
	/***
	 * Return true if property is InstanceNode
	 */
	public boolean isInstanceProp();
	
	public void setDefaultSqlType(int defaultSqlType);

	public int getDefaultSqlType();
	
	/**
	 * True when the maximum cardinality is anything other than exactly one.
	 */
	public boolean isMultipleProp();
	
	public void setMaxCardinality(int maxcard);
	
	public int getMaxCardinality();
}
