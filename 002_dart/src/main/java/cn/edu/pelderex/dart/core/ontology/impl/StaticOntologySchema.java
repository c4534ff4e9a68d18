/*
 * Loads an ontology schema from a directory of ".rdfs" files, found on the filesystem or else on
 * the classpath. Each file's model is added under its file name, then the parent initialization
 * runs.
 */
package cn.edu.pelderex.dart.core.ontology.impl;

import cn.edu.pelderex.dart.core.utils.ModelImporter;

import com.hp.hpl.jena.rdf.model.Model;

import java.io.File;
import java.io.FileFilter;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StaticOntologySchema extends OntologySchema{
	private static final Log log = LogFactory.getLog(StaticOntologySchema.class);
	
	private String storePath;
	
	public StaticOntologySchema(String storePath) {
		this.storePath = storePath;
	}


	@Override
	public synchronized void init() {
		// With a null or empty path nothing is cleared and super.init() is not called.
		if (storePath != null && storePath.length() != 0) {
			clear();
			File f = new File(storePath);
			if (!f.exists()) {// Cannot get from current path
				// If neither the filesystem nor the classpath has the path, the method returns
				// after clear() without calling super.init().
				URL storeUrl = StaticOntologySchema.class.getClassLoader().getResource(storePath);
				if(storeUrl==null){
					log.info("Persistent Ontology not found!");
					return;					
				}
				try {
					f = new File(storeUrl.toURI());
				} catch (URISyntaxException e) {
					// On failure, f remains the missing file, so the not-found branch below runs.
					log.error("Get ontology from classpath error.",e);
				}
			}
			if (f.exists()) {
						File[] inputs = f.listFiles(new FileFilter(){

							public boolean accept(File pathname) {
								return pathname.getName().endsWith(".rdfs");
							}
							
						});
						// listFiles returns null when f is not a readable directory, which also
						// skips super.init().
						if (inputs == null) {
							log.info("Persistent Ontology not found!");
							return;
						}
						for (int j = 0; j < inputs.length; j++) {
							Model view = ModelImporter.getFromRdfsFile(inputs[j].getPath());
							addOnto(view, inputs[j].getName());
							view.close();
						}
			} else
				log.info("Persistent Ontology not found!");
			
			super.init();
		} 
	}

}
