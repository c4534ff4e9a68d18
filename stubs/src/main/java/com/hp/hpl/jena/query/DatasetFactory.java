// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: makes an empty DataSource.
package com.hp.hpl.jena.query;

import com.hp.hpl.jena.rdf.model.Model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatasetFactory {
	public static DataSource create() {
		return new DataSource() {
			private final Map<String, Model> models = new LinkedHashMap<String, Model>();

			public Iterator<String> listNames() {
				return new ArrayList<String>(models.keySet()).iterator();
			}

			public Model getNamedModel(String name) {
				return models.get(name);
			}

			public boolean containsNamedModel(String name) {
				return models.containsKey(name);
			}

			public void addNamedModel(String name, Model model) {
				models.put(name, model);
			}

			public void removeNamedModel(String name) {
				models.remove(name);
			}

			public void replaceNamedModel(String name, Model model) {
				models.put(name, model);
			}
		};
	}
}
