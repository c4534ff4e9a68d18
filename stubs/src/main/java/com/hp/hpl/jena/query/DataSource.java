// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: named old-Jena models that queries run over.
package com.hp.hpl.jena.query;

import com.hp.hpl.jena.rdf.model.Model;

import java.util.Iterator;

public interface DataSource {
	/** Iterates over a copy, so models may be removed meanwhile. */
	Iterator<String> listNames();

	Model getNamedModel(String name);

	boolean containsNamedModel(String name);

	void addNamedModel(String name, Model model);

	void removeNamedModel(String name);

	void replaceNamedModel(String name, Model model);
}
