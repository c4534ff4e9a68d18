/*
 * Describes one property of an ontology class and derives its kind from the object resource. The
 * value-node marker makes it a value property, and the unknown-node marker or a null object makes
 * it neither kind. Any other resource makes it an instance property, and any max cardinality other
 * than 1 makes it multi-valued.
 */
package cn.edu.pelderex.dart.core.ontology.model.impl;

import cn.edu.pelderex.dart.core.DartCoreConstants;
import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.ontology.model.IOntoProp;

import com.hp.hpl.jena.rdf.model.Resource;

import java.sql.Types;

public class OntoProperty implements IOntoProp {

	Resource prop;

	boolean isKeyProp = false;
	/**
	 * Defaults to 1, meaning single-valued; OntologySchema overrides it with Integer.MAX_VALUE
	 * when no cardinality is declared.
	 */
	int maxCardinality = 1;
	Resource object = null;
	int defaultSqlType = Types.VARCHAR;

	/**
	 * Throws for every property that is not a value property, including one whose object was never
	 * set.
	 */
	@Override
	public int getDefaultSqlType() {
		if (this.isValueNodeProp()) {
			return this.defaultSqlType;
		} else {
			throw new DartCoreRuntimeException(
					"No default sql type for non-ValueProp: "
							+ this.prop.getURI());
		}
	}

	public void setDefaultSqlType(int defaultSqlType) {
		this.defaultSqlType = defaultSqlType;
	}

	@Override
	public Resource getResource() {
		return prop;
	}

	@Override
	public void setResource(Resource prop) {
		this.prop = prop;
	}

	@Override
	public boolean isKeyProp() {
		return isKeyProp;
	}

	@Override
	public void setKeyProp(boolean isKeyProp) {
		this.isKeyProp = isKeyProp;
	}

	public Resource getObject() {
		return object;
	}

	public void setObject(Resource object) {
		this.object = object;
	}

	/**
	 * False when object is null, so an unset property is not a value property.
	 */
	public boolean isValueNodeProp() {
		if (object != null) {
			return object.equals(DartCoreConstants.RDF_DART_VALUE_NODE);
		}
		return false;
	}

	@Override
	public boolean isInstanceProp() {
		if (object != null) {
			boolean notVN = !object
					.equals(DartCoreConstants.RDF_DART_VALUE_NODE);
			boolean notUN = !object
					.equals(DartCoreConstants.RDF_DART_UNKNOWN_NODE);

			if (notVN && notUN) {
				return true;
			}
		}
		return false;
	}

	public boolean isMultipleProp() {
		// Cardinalities 0, 5 and Integer.MAX_VALUE all count as multiple; only exactly 1 does not.
		if (maxCardinality != 1) {
			return true;
		}
		return false;
	}

	@Override
	public void setMaxCardinality(int maxCardinality) {
		this.maxCardinality = maxCardinality;

	}
	
	@Override
	public int getMaxCardinality(){
		return this.maxCardinality;
	}

}
