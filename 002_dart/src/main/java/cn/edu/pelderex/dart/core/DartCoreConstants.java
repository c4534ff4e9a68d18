/*
 * Holds the shared RDF vocabulary for the DART core: aliases of standard RDF and RDFS terms,
 * properties in the DART core namespace that describe value nodes and their comparison operators,
 * and a few plain string constants. The comparison properties are also the keys of OPERATOR_MAP,
 * which getOperator reads to turn a comparison property into its SQL operator text. All members
 * are static and are set during class initialisation in textual order, so the map is filled only
 * after the properties it uses exist.
 */
package cn.edu.pelderex.dart.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.util.HashMap;

public class DartCoreConstants {
	/**
	 * Used only as a factory for the DART properties below; this class never adds statements to
	 * it.
	 */
	private static final Model DEFAULT_MODEL = ModelFactory.createDefaultModel();

	public static final Property RDF_TYPE = RDF.type;

	public static final Resource RDF_PROPERTY = RDF.Property;
	// --------------------RDFS domain ontology------------------------- //
	public static final Property RDFS_DOMAIN = RDFS.domain;
	public static final Property RDFS_RANGE = RDFS.range;
	public static final Property RDFS_COMMENT = RDFS.comment;
	public static final Resource RDFS_RESOURCE = RDFS.Resource;
	public static final Resource RDFS_Literal = RDFS.Literal;
	public static final Resource RDFS_CLASS = RDFS.Class;
	public static final Property RDFS_SUBCLASSOF = RDFS.subClassOf;

	// --------------------DART2 domain ontology------------------------- //

	/**
	 * The dart_unknown_node property .
	 */
	public static final Property RDF_DART_UNKNOWN_NODE = DEFAULT_MODEL.createProperty(
			"http://dart.pelderex.edu.cn/dartcore/v2#", "UnknownNode");
	/**
	 * The dart ValueNode property.
	 */
	public static final Property RDF_DART_VALUE_NODE = DEFAULT_MODEL.createProperty(
			"http://dart.pelderex.edu.cn/dartcore/v2#", "ValueNode");
	/**
	 * The property RDF_DART_VALUE_NODE_VALUE
	 */
	public static final Property RDF_DART_VALUE_NODE_VALUE = DEFAULT_MODEL.createProperty(
			"http://dart.pelderex.edu.cn/dartcore/v2#", "value");
	/**
	 * The property indicating whether the value node is selected or not.
	 */
	public static final Property RDF_DART_VALUE_NODE_IS_SELECTED = DEFAULT_MODEL.createProperty(
			"http://dart.pelderex.edu.cn/dartcore/v2#", "isSelected");
	
	/**
	 * Names the type of a value node's value; it has no entry in OPERATOR_MAP.
	 */
	public static final Property RDF_DART_VALUE_NODE_VALUETYPE = DEFAULT_MODEL.createProperty(
			"http://dart.pelderex.edu.cn/dartcore/v2#", "valueType");
	/**
	 * The property is biggerThan.
	 */
	public static final Property RDF_DART_VALUE_NODE_BIGGERTHAN = DEFAULT_MODEL.createProperty(
			"http://dart.pelderex.edu.cn/dartcore/v2#", "biggerThan");
	/**
	 * The property is biggerOrEqual.
	 */
	public static final Property RDF_DART_VALUE_NODE_BIGGER_OR_EQUAL = DEFAULT_MODEL.createProperty(
			"http://dart.pelderex.edu.cn/dartcore/v2#", "biggerOrEqual");

	/**
	 * The property is LessThan.
	 */
	public static final Property RDF_DART_VALUE_NODE_LESSTHAN = DEFAULT_MODEL.createProperty(
			"http://dart.pelderex.edu.cn/dartcore/v2#", "lessThan");

	/**
	 * Mapped to "<=" in OPERATOR_MAP below.
	 */
	public static final Property RDF_DART_VALUE_NODE_LESS_OR_EQUAL = DEFAULT_MODEL.createProperty(
			"http://dart.pelderex.edu.cn/dartcore/v2#", "lessOrEqual");

	/**
	 * The property is equalTo.
	 */
	public static final Property RDF_DART_VALUE_NODE_EQUALTO = DEFAULT_MODEL.createProperty(
			"http://dart.pelderex.edu.cn/dartcore/v2#", "equalTo");
	/**
	 * The property is like.
	 */
	public static final Property RDF_DART_VALUE_NODE_LIKE = DEFAULT_MODEL.createProperty(
			"http://dart.pelderex.edu.cn/dartcore/v2#", "like");

	/**
	 * The static block below fills it with the six comparison properties; value, valueType,
	 * isSelected and the node properties have no entry. Jena resources compare by URI, so a
	 * property made by another model with the same namespace and local name finds the same entry.
	 */
	public static final HashMap<Property, String> OPERATOR_MAP = new HashMap<Property, String>();

	static {
		// Static initialisers run in textual order, so this block must come after the property
		// fields and OPERATOR_MAP; placed earlier, the map and its keys would still be null.
		OPERATOR_MAP.put(RDF_DART_VALUE_NODE_BIGGERTHAN, ">");
		OPERATOR_MAP.put(RDF_DART_VALUE_NODE_EQUALTO, "=");
		OPERATOR_MAP.put(RDF_DART_VALUE_NODE_LESSTHAN, "<");
		OPERATOR_MAP.put(RDF_DART_VALUE_NODE_BIGGER_OR_EQUAL, ">=");
		OPERATOR_MAP.put(RDF_DART_VALUE_NODE_LESS_OR_EQUAL, "<=");
		OPERATOR_MAP.put(RDF_DART_VALUE_NODE_LIKE, "like");
	}

	/**
	 * Get the String of Hashmap from Property.
	 * 
	 * @param prop
	 *            The property for searching the operator.
	 * @return The operator String for sql.
	 */
	public static String getOperator(Property prop) {
		// Returns null for a property without an entry. For example,
		// getOperator(RDF_DART_VALUE_NODE_VALUE) gives null, while
		// getOperator(RDF_DART_VALUE_NODE_LIKE) gives "like".
		return OPERATOR_MAP.get(prop);
	}

	// --------------------Protege OWL Expression-----------------------------------------------

	public static final Property RDF_DART_MAX_CARDINALITY = DEFAULT_MODEL.createProperty(
			"http://protege.stanford.edu/system#", "maxCardinality");

	// --------------------DartCore constants-----------------------------------------------
	public static final String VAR_NAMESPACE_POSTFIX = "?";

	public static final String IS_KEY_VALUE_NODE = "isKey";

	public static final String DEFAULT_SQL_TYPE = "defaultSqlType";

	public static final String SPRING_CONFIGFILE = "springconfig/applicationContext.xml";

	public static final String NULL_DATA = "";

	public static final String DART_CORE_INFO_LOG = "DartCoreInfoLogger";

}
