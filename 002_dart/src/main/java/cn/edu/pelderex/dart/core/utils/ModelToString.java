/*
 * Serializes a Jena model to a string, either in the model's default writer format or as
 * abbreviated RDF/XML indented by four spaces, with an optional xml:base.
 */
package cn.edu.pelderex.dart.core.utils;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * To transfer jena model to string.
 * 
 */
public class ModelToString {

	private static final Log log = LogFactory.getLog(ModelToString.class);

	public static String getResultAsNormalString(Model result) {
		StringWriter sw = new StringWriter();
		// Model.write with no language argument uses RDF/XML.
		result.write(sw);
		String s = sw.toString();

		try {
			sw.close();
		} catch (IOException e) {
			log.error("StringWriter close error.", e);
		}

		return s;
	}

	public static String getResultAsString(Model result, String baseUrl) {

		RDFWriter writer = result.getWriter("RDF/XML-ABBREV");

		writer.setProperty("tab", "4");

		String base = baseUrl;

		// A null or empty baseUrl sets no xmlbase property and passes a null base to write, so no
		// base is applied and no URIs are written relative to a base.
		if (baseUrl != null && !"".equals(baseUrl))
			writer.setProperty("xmlbase", baseUrl);
		else
			base = null;

		StringWriter sw = new StringWriter();
		writer.write(result, sw, base);

		String s = sw.toString();

		try {
			sw.close();
		} catch (IOException e) {
			log.error("StringWriter close error.", e);
		}

		return s;
	}

}
