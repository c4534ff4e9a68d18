package cn.edu.pelderex.dart.core.utils;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.File;

/**
 * To read jena models from files.
 * 
 */
public class ModelImporter {

	/**
	 * Reads an RDF/XML file into a new model.
	 */
	public static Model getFromRdfsFile(String path) {
		Model model = ModelFactory.createDefaultModel();
		// The file URI is also the base, so relative references resolve against the file. A
		// relative path is resolved against the working directory.
		model.read(new File(path).toURI().toString(), "RDF/XML");
		return model;
	}
}
