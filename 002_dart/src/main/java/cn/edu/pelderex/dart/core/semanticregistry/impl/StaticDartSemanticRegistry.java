/*
 * Loads semantic registration files from the directory at storePath, looking on disk first and
 * then on the classpath. Each table entry becomes a Relation2Ontology bound to a relation resolved
 * through the DB resource registry. These entries are indexed by relation ID and by ontology URI.
 * init also derives join key properties: when the same property URI appears under the same
 * instance space name more than once, it records, per ontology, an IJoinKeyProp listing the
 * ontologies that share an instance space. The maps are null until clear or init runs, so lookups
 * need init first. Query methods build their arrays from sets, so duplicate entries collapse.
 */
package cn.edu.pelderex.dart.core.semanticregistry.impl;

import cn.edu.pelderex.dart.core.resregistry.IDartResRegistry;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationSpace;
import cn.edu.pelderex.dart.core.semanticregistry.IDartSemanticRegistry;
import cn.edu.pelderex.dart.core.semanticregistry.IJoinKeyProp;
import cn.edu.pelderex.dart.core.semanticregistry.IRelation2Ontology;
import cn.edu.pelderex.dart.core.semanticregistry.model.OntoPropInfo;
import cn.edu.pelderex.dart.core.semanticregistry.model.OntologyInfo;
import cn.edu.pelderex.dart.core.semanticregistry.model.RegInfoImporter;
import cn.edu.pelderex.dart.core.semanticregistry.model.TableRegisterInfo;
import cn.edu.pelderex.dart.core.utils.DartCoreSettings;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StaticDartSemanticRegistry implements IDartSemanticRegistry {
	private static final Log log = LogFactory.getLog(StaticDartSemanticRegistry.class);

	/**
	 * Set true only after a full init pass. clear resets it, and every early return from init
	 * leaves it false.
	 */
	protected boolean inited = false;	
	
	/**
	 * Relation unified ID to its entry; a later entry with the same ID replaces the earlier one.
	 */
	private HashMap<String, IRelation2Ontology> relation2RegEntry = null;
	/**
	 * Ontology URI to every entry that registers that ontology.
	 */
	private HashMap<String,Set<IRelation2Ontology>> ontology2RegEntrys = null;
	/**
	 * Ontology URI, then property URI, to the join key property built for it.
	 */
	private HashMap<String, Map<String, IJoinKeyProp>> ontology2KeyOntoProp = null;
	private String storePath;
	
	public StaticDartSemanticRegistry(String storePath) {
		this.storePath = storePath;
		
	}

	public void clear() {
		relation2RegEntry = new HashMap<String, IRelation2Ontology>();
		ontology2RegEntrys = new HashMap<String, Set<IRelation2Ontology>>();
		ontology2KeyOntoProp = new HashMap<String, Map<String,IJoinKeyProp>>();
		inited = false;
	}
	public synchronized void init() {

		// This returns before clear, so the maps keep their previous contents, which are null if
		// the registry was never initialised.
		if(this.storePath == null || storePath.length() == 0)
		{
			return;
		}
		clear();
		
		TableRegisterInfo[] tableInfos = null;

		File f = new File(storePath);
		// The filesystem path is tried first; a classpath resource is resolved only when nothing
		// exists at that path.
		if (!f.exists()) {
			URL storeUrl = StaticDartSemanticRegistry.class.getClassLoader()
					.getResource(storePath);
			if (storeUrl == null) {
				log.info("Persistent Semantic Reg not found!");
				return;
			}

			try {
				// If toURI fails, the error is logged and f stays the non-existent path, so
				// listFiles returns null and the check below ends init.
				f = new File(storeUrl.toURI());
				
			} catch (URISyntaxException e) {
				log
						.error("Get Semantic Reg from classpath error.",
								e);
			}
		}

		// Only direct children named .xml or .semreg are read. listFiles returns null when f is
		// not a directory.
		File[] inputs = f
				.listFiles(new FileFilter() {

					public boolean accept(File pathname) {
						return (pathname.getName().endsWith(
								".xml") || pathname.getName().endsWith(".semreg"));
					}
				});
		
		if(inputs == null) {
			log.info("Persistent Semantic Reg not found!");
			return;
		}
		
		// Maps an "instanceSpace.propURI" key to the ontology array of the first table that
		// registered it. A second table with the same key triggers join key creation.
		HashMap<String,OntologyInfo[]> registiedOntoProps = new HashMap<String, OntologyInfo[]>();
		
		for (int fileIndex = 0; fileIndex < inputs.length; fileIndex++) {
			try {
				// A file that fails with these two exceptions is logged and skipped, and the
				// remaining files still load.
				tableInfos = RegInfoImporter.extractTableRegisterInfo(inputs[fileIndex]);
			} catch (ConfigurationException e) {
				log.error("Import registry info error",e); 	
				continue;
			} catch (FileNotFoundException e) {
				log.error("Import registry info error",e); 	
				continue;
			}
			

			for (int infoIndex = 0; infoIndex < tableInfos.length; infoIndex++) {
				// A duplicate is only warned about. If the relation resolves, the put below
				// overwrites the earlier entry, so the later file wins.
				if (relation2RegEntry.containsKey(tableInfos[infoIndex]
						.getRelationUnifiedID())) {
					log.warn("The table ["
							+ tableInfos[infoIndex].getRelationUnifiedID()+ "] has duplicated semantic registry info.");
					log.warn("Using info in file "+ inputs[fileIndex].getPath());
						
				}
				
				// get Rel
				IDartResRegistry resReg = DartCoreSettings.getInstance().getDartResRegistry();
				// A missing resource registry aborts the whole init with partly filled maps and
				// inited still false.
				if (resReg == null) {
					log.error("Dart DB Resource Registry is not available!!");
					return;
				}

				IDbRes dbRes = resReg.getDbRes(tableInfos[infoIndex]
						.getDBResourceID());
				// A missing DB resource, relation space or relation skips only this table entry.
				if (dbRes == null) {
					log.error("The Db Resource "
									+ tableInfos[infoIndex].getDBResourceID()
									+ " is not available!!");
				} else {
					IRelationSpace rs = dbRes
							.getRelationSpace(tableInfos[infoIndex]
									.getRelationSpaceUnifiedID());
					if (rs == null) {
						log.error("The Relation Space "
										+ tableInfos[infoIndex]
												.getRelationSpaceUnifiedID()
										+ " is not available!!");
					} else {
						IRelation r = rs.getRelation(tableInfos[infoIndex]
								.getRelationUnifiedID());
						if (r != null) {

							IRelation2Ontology r2o = new Relation2Ontology(r,
									tableInfos[infoIndex]);

							relation2RegEntry.put(tableInfos[infoIndex]
									.getRelationUnifiedID(), r2o);

							OntologyInfo[] ontos = tableInfos[infoIndex]
									.getOntologies();

							for (OntologyInfo onto : ontos) {
								String ontoURI = onto.getOntologyURI();
								
								if (ontology2RegEntrys.containsKey(ontoURI)) {
									ontology2RegEntrys.get(ontoURI).add(r2o);
								} else {
									Set<IRelation2Ontology> r2oSet = new HashSet<IRelation2Ontology>();
									r2oSet.add(r2o);
									ontology2RegEntrys.put(ontoURI,
											r2oSet);
								}
								
								for(OntoPropInfo ontoProp: onto.getOntoProps()){
									String ontoPropURI = ontoProp.getOntologyURI();
									for (String instanceSpaceName : onto
											.getInstanceSpace()) {
										// For instance space "s1" and property URI "p" the key is
										// "s1.p".
										String keyPropKey = instanceSpaceName + "." + ontoPropURI;
										
										// On a repeat key, the join key for this property under
										// ontoURI is created or extended. It collects concerned
										// ontologies from this table's ontologies and from the
										// first registering table's. Only ontologies that share an
										// instance space with onto are added.
										if(registiedOntoProps.containsKey(keyPropKey))
										{//match one prop
											//only add new keyprop if ontoProp is not exist
											Map<String, IJoinKeyProp> keyPropMap2;
											if(ontology2KeyOntoProp.containsKey(ontoURI)){
												keyPropMap2 = ontology2KeyOntoProp.get(ontoURI);
												createKeyProp(ontos, onto,keyPropMap2, ontoPropURI);
												createKeyProp(registiedOntoProps.get(keyPropKey), onto, keyPropMap2, ontoPropURI);
											}
											else{
												Map<String, IJoinKeyProp> keyPropMap = new HashMap<String, IJoinKeyProp>();
												createKeyProp(ontos, onto, keyPropMap, ontoPropURI);
												createKeyProp(registiedOntoProps.get(keyPropKey), onto, keyPropMap, ontoPropURI);
												ontology2KeyOntoProp.put(ontoURI, keyPropMap);	
											}	
										}
										else
											registiedOntoProps.put(keyPropKey, ontos);
									}
									
								}
								
							}

						} else {
							log.error("The Relation "
											+ tableInfos[infoIndex]
													.getRelationUnifiedID()
											+ " is not available!!");
						}
					}
				}
			}
		}
		inited = true;
		
	}

	public synchronized boolean isInited() {
		return inited;
	}

	/**
	 * Reuses the key property already stored for ontoPropURI, or creates and stores a new
	 * JoinKeyProp with that URI. In both cases every ontology in ontos related to onto is added as
	 * concerned. onto counts as related to itself when it has any instance space.
	 */
	private void createKeyProp(OntologyInfo[] ontos, OntologyInfo onto, Map<String, IJoinKeyProp> keyPropSet, String ontoPropURI){
		IJoinKeyProp kp = null;
		if(keyPropSet.containsKey(ontoPropURI)){
			kp = keyPropSet.get(ontoPropURI);
			for(OntologyInfo onto2: ontos){ 
				if(isRelated(onto,onto2))
					kp.addConcernedOntology(onto2.getOntologyURI());
			}
		}
		else{
			kp = new JoinKeyProp();
			kp.setPropURI(ontoPropURI);
			for(OntologyInfo onto2: ontos)
				if(isRelated(onto,onto2))
					kp.addConcernedOntology(onto2.getOntologyURI());

			keyPropSet.put(ontoPropURI, kp);
				
		}
		if(log.isDebugEnabled()){
			log.debug("Concerned Ontology for KeyProp " + kp.getPropURI() +" : ");
			for(String concernedOntology: kp.getConcernedOntology()){
				log.debug(concernedOntology);
			}
		}
		
	}
	
	/**
	 * True when the two instance-space arrays share any equal name; spaces {a, b} and {b} give
	 * true. An empty array on either side gives false.
	 */
	private boolean isRelated(OntologyInfo onto1, OntologyInfo onto2){
		String[] instanceSpace1 = onto1.getInstanceSpace();
		String[] instanceSpace2 = onto2.getInstanceSpace();
		for(String is1: instanceSpace1){
			for(String is2: instanceSpace2){
				if(is1.equals(is2)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The requested URIs are deduplicated first. With onlyMainOnto, an entry that has a main
	 * ontology is kept only when this URI is main in it. An entry with no main ontology is kept
	 * only if more than one of its ontology URIs was requested. For a request {A, B}, an entry
	 * registering A, B and C counts 2 and is kept; one registering only A counts 1 and is dropped.
	 */
	public IRelation2Ontology[] getSemRegByOntologyURIs(String[] ontologyURIs, boolean onlyMainOnto) {
		
		Set<IRelation2Ontology> ans = new HashSet<IRelation2Ontology>();
		Set<String> ontologyURISet = new HashSet<String>();
		
		for(String uri: ontologyURIs)
			ontologyURISet.add(uri);
		
		for (String uri : ontologyURISet) {
			Set<IRelation2Ontology> r2os = ontology2RegEntrys.get(uri);
			if(r2os == null)
			{
				continue;
			}
			if(onlyMainOnto)
			{
				for(IRelation2Ontology r2o: r2os)
				{
					if(r2o.hasMainOnto())
					{
						if(r2o.isMainOnto(uri))
							ans.add(r2o);
					}
					else
					{	
						int usefulCount = 0;
						for(String containedURI:r2o.getOntologyURIs())
						{
							if(ontologyURISet.contains(containedURI))
								usefulCount += 1;
						}
						
						if(usefulCount > 1)
						{
							ans.add(r2o);
						}
					}
				}
			}
			else
			{
				ans.addAll(r2os);
			}
			
		}
		return ans.toArray(new IRelation2Ontology[ans.size()]);
	}

	/**
	 * IDs with no entry are skipped, and repeated IDs yield one entry.
	 */
	public IRelation2Ontology[] getSemRegByRelationIDs(String[] ids) {
		Set<IRelation2Ontology> ans = new HashSet<IRelation2Ontology>();
		
		for (String id : ids) {
			if (relation2RegEntry.containsKey(id)) {
				ans.add(relation2RegEntry.get(id));
			}
		}
		
		return ans.toArray(new IRelation2Ontology[ans.size()]);
	}

	public IRelation2Ontology[] getAllSemReg() {
		
		return relation2RegEntry.values().toArray(new IRelation2Ontology[relation2RegEntry.size()]);
	}

	public synchronized void addSemReg(IRelation2Ontology r2o) {
		
		// Stores the entry by its relation's unified ID, replacing any existing one. The ontology
		// index and join key maps are not updated.
		relation2RegEntry.put(r2o.getRelation().getUnifiedID(), r2o);	
				
	}
	
	
	public IJoinKeyProp[] getJoinKeyPropsByOntologyURI(String ontologyURI) {
		// An ontology with no join keys gives an empty array.
		Map<String, IJoinKeyProp> keyMap = ontology2KeyOntoProp.get(ontologyURI);
		if(keyMap == null)
			return new JoinKeyProp[0];
		else
			return keyMap.values().toArray(new JoinKeyProp[keyMap.size()]);
	}

}
