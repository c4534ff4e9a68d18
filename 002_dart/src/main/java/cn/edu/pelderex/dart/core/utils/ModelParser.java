/*
 * Collects the distinct URIs that subjects in a Jena model name as their rdf:type, leaving out the
 * DART value-node type. Each subject found by listSubjectsWithProperty contributes one type
 * statement; objects that are literals are logged and skipped.
 */
package cn.edu.pelderex.dart.core.utils;

import cn.edu.pelderex.dart.core.DartCoreConstants;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceRequiredException;
import com.hp.hpl.jena.rdf.model.Statement;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * To parse result.
 * 
 */
public class ModelParser {

	private static final Log log = LogFactory.getLog(ModelParser.class);

	/**
	 * To parse out ontology urls from given model.
	 * 
	 * @param model
	 *            the model.
	 * @return ontology urls.
	 */
	public static String[] parseOntoURI(Model model) {
		// A set keeps each URI once even when many subjects share a type; the returned array has
		// no defined order.
		Set<String> ontoURIs = new HashSet<String>();

		String valueNodeUri = DartCoreConstants.RDF_DART_VALUE_NODE.getURI();

		ResIterator resIter = model.listSubjectsWithProperty(DartCoreConstants.RDF_TYPE);
		while (resIter.hasNext()) {
			Resource r = resIter.nextResource();
			// If a subject has several rdf:type statements, getProperty returns only one of them,
			// so the others are not considered here.
			Statement s = r.getProperty(DartCoreConstants.RDF_TYPE);

			try {
				// getResource throws ResourceRequiredException when the object is a literal, which
				// is caught below so the loop continues with the next subject.
				String uri = s.getResource().getURI();
				if (valueNodeUri.equals(uri)) {
					continue;
				}

				ontoURIs.add(uri);
			} catch (ResourceRequiredException e) {
				log.warn("Get resource Error, maybe not a resource.", e);
			}
		}

		return ontoURIs.toArray(new String[ontoURIs.size()]);
	}
}
