/*
 * Builds a template query model from an ontology schema. For each ontology class it creates an
 * instance variable typed with that class. It then recursively links variables for the objects of
 * the class's instance properties and adds one selected value node per value property. Variable
 * URIs are numbered from two static counters that are never reset, so numbers keep growing across
 * calls. main prints the model built for the configured schema.
 */
package cn.edu.pelderex.dart.core.ontology.client;

import cn.edu.pelderex.dart.core.DartCoreConstants;
import cn.edu.pelderex.dart.core.ontology.IOntologySchema;
import cn.edu.pelderex.dart.core.utils.DartCoreSettings;
import cn.edu.pelderex.dart.core.utils.ModelToString;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;

import java.util.Collection;

public class StandardQueryFormer {
	public static Model formStandardQuery(IOntologySchema ontoSchema){
		Model query = ModelFactory.createDefaultModel();
		Collection<Resource> ontos = ontoSchema.getOntoClasses();
		
		String var_prefix = "http://haha/vars#";
		for(Resource onto : ontos){
			Resource newType = query.createResource(onto.getURI());
			createInsVar(ontoSchema, query, var_prefix, newType);
		}
		return query;
	}
	
	/**
	 * Shared by all calls; each created variable takes the next number.
	 */
	private static int index_vn = 0;
	private static int index_ins = 0;
	private static Resource createValueNode(Model m, String prefix){
		Resource vn = m.createResource(prefix+"?var_vn_"+(index_vn++));
		vn.addProperty(DartCoreConstants.RDF_TYPE, DartCoreConstants.RDF_DART_VALUE_NODE);
		// Flags every value node as selected.
		vn.addProperty(DartCoreConstants.RDF_DART_VALUE_NODE_IS_SELECTED, true);
		return vn;
	}
	
	private static Resource createInsVar(IOntologySchema ontoSchema,
			Model query, String prefix, Resource ontoType) {
		// The counter advances here even when an existing variable is returned below, so numbering
		// can skip values.
		Resource newOnto = query.createResource(prefix + "?var_ins_"+(index_ins++));

		// reuse an existing variable of this type, if there is one
		if (query.contains(null, DartCoreConstants.RDF_TYPE, ontoType)) {
			ResIterator resIter = query.listSubjectsWithProperty(DartCoreConstants.RDF_TYPE,
					ontoType);
			// get resource
			if (resIter.hasNext()) {
				return resIter.nextResource();
			}
		}
		newOnto.addProperty(DartCoreConstants.RDF_TYPE, ontoType);

		// recursively create instance variables
		for (Resource insRes : ontoSchema.getInstancePropsByOnto(ontoType)) {
			Property prop = query.createProperty(insRes.toString());
			// Looks up the class of the property's object; the recursive call then creates or
			// reuses that class's variable.
			Resource objType = ontoSchema.getObjByInstanceProp(ontoType, prop);
			Resource obj = createInsVar(ontoSchema, query, prefix, objType);
			newOnto.addProperty(prop, obj);
		}

		// create value variables
		for (Resource vnRes : ontoSchema.getValuePropsByOnto(ontoType)) {
			Property prop = query.createProperty(vnRes.toString());
			Resource obj = createValueNode(query, prefix);
			newOnto.addProperty(prop, obj);
		}

		return newOnto;
	}
	
	public static void main(String [] args){
		System.out.println(ModelToString.getResultAsString(
				formStandardQuery(DartCoreSettings.getInstance().getDartOntoSchema()), ""));
	}
}
