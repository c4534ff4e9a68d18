/*
 * Builds an in-memory index of RDFS classes and their properties from Jena models, then answers
 * schema lookups against it. addOnto scans a model for subjects typed rdfs:Class, and
 * createOntoClass turns each into an OntoClass. It creates every superclass first and links the
 * pair both ways, then attaches each property whose rdfs:domain is that class. A property's key
 * flag and default SQL type are read from its rdfs:comment in Properties format, its max
 * cardinality from a dart cardinality statement, and its object from rdfs:range. All loads and
 * queries share the one ontoClasses map; lookups for an unknown class return empty collections,
 * and most class/property checks throw DartCoreRuntimeException.
 */
package cn.edu.pelderex.dart.core.ontology.impl;

import cn.edu.pelderex.dart.core.DartCoreConstants;
import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.ontology.IOntologySchema;
import cn.edu.pelderex.dart.core.ontology.model.IOntoClass;
import cn.edu.pelderex.dart.core.ontology.model.IOntoModel;
import cn.edu.pelderex.dart.core.ontology.model.IOntoProp;
import cn.edu.pelderex.dart.core.ontology.model.impl.OntoClass;
import cn.edu.pelderex.dart.core.ontology.model.impl.OntoProperty;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OntologySchema implements IOntologySchema {

	/**
	 * Category stored on each class when addOnto gets a null or empty category.
	 */
	public static String DEFAULT_CATA = "Default";
	private static final Log log = LogFactory.getLog(OntologySchema.class);
	/**
	 * Only init sets this and only isInited reads it; no other method here consults it.
	 */
	protected boolean inited = false;

	// ontoClasses存放该本体中包含的所有的onto类。
	private HashMap<Resource, IOntoClass> ontoClasses = new HashMap<Resource, IOntoClass>();

	// Classes whose superclasses are being created, so a subClassOf cycle is not followed again.
	private Set<Resource> creatingClasses = new HashSet<Resource>();

	/**
	 * Can be called once per model; each call adds to the same map. A class already indexed by an
	 * earlier call is returned as is, so it keeps its first category and gets no properties from
	 * the later model.
	 */
	public synchronized void addOnto(Model rdfs, String category) {

		if (category == null || category.equals("")) {
			this.initIndex(rdfs, DEFAULT_CATA);
		} else {
			this.initIndex(rdfs, category);
		}

	}

	/**
	 * Classes that are never typed rdfs:Class themselves still get indexed when some scanned class
	 * names them through rdfs:subClassOf.
	 */
	private void initIndex(Model rdfs, String category) {

		// 获得rdfs文档中所有特性为本体类的主体
		ResIterator resIter = rdfs.listSubjectsWithProperty(
				DartCoreConstants.RDF_TYPE, DartCoreConstants.RDFS_CLASS);

		while (resIter.hasNext()) {
			Resource r = resIter.nextResource();
			createOntoClass(r, rdfs, category);
		}

		resIter.close();
	}

	/**
	 * Returns false for rdfs:Resource, so no class ever gets it as a super onto, and for a class
	 * still being created, so the edge closing a subClassOf cycle is not linked. An already
	 * indexed class returns true without being rebuilt, which also stops repeated work when
	 * several classes share a superclass.
	 */
	private boolean createOntoClass(Resource r, Model rdfs, String catagory) {
		// The top node rdfs:Resource is not created as an onto class.
		if (r.equals(DartCoreConstants.RDFS_RESOURCE) || creatingClasses.contains(r)) {
			return false;
		}

		if (this.ontoClasses.containsKey(r)) {
			return true;
		}

		if (log.isDebugEnabled()) {
			log.debug("Create Onto " + r);
		}
		// 创建本体类
		IOntoClass ontoClass = new OntoClass();
		ontoClass.setResource(r);
		ontoClass.setCategory(catagory);

		// Superclasses are created first so the lookup in addSuperOnto finds them in the map. The
		// class itself is put into the map only after this, and meanwhile counts as being created.
		creatingClasses.add(r);
		if (r.hasProperty(DartCoreConstants.RDFS_SUBCLASSOF)) {
			// Cycle trace: with A subClassOf B and B subClassOf A, creating A marks A, recurses
			// into B, and B's lookup of A returns false. B is stored with no superclass, and A
			// then gets B as its superclass, so the hierarchy stays acyclic.
			addSuperOnto(r, ontoClass, rdfs, catagory);
		}
		creatingClasses.remove(r);

		// 获取本体类下所关联的属性
		addOntoProperty(r, ontoClass, rdfs);

		this.ontoClasses.put(r, ontoClass);
		return true;
	}

	// add superclass
	private void addSuperOnto(Resource r, IOntoClass ontoClass, Model rdfs,
			String catagory) {

		StmtIterator stmtIterSuperClass = r
				.listProperties(DartCoreConstants.RDFS_SUBCLASSOF);

		while (stmtIterSuperClass.hasNext()) {
			Statement stmt = stmtIterSuperClass.nextStatement();
			Resource superClass = stmt.getResource();
			// A false result means the superclass is rdfs:Resource or a class closing a cycle, so
			// no link is made in either direction.
			if (createOntoClass(superClass, rdfs, catagory)) {
				IOntoClass superOnto = this.ontoClasses.get(superClass);
				// 确定叶子本体类
				ontoClass.addSuperOnto(superOnto);
				// 确定非叶子本体类
				superOnto.addSubOnto(ontoClass);
			}
		}

		stmtIterSuperClass.close();
	}

	// 获取本体类下所关联的属性
	private void addOntoProperty(Resource classRes, IOntoClass ontoClass,
			Model rdfs) {
		// Properties are found by their rdfs:domain; a property with two domains gets a separate
		// OntoProperty in each class.
		ResIterator resIter = rdfs.listSubjectsWithProperty(
				DartCoreConstants.RDFS_DOMAIN, classRes);

		while (resIter.hasNext()) {
			Resource propRes = resIter.nextResource();

			IOntoProp ontoProp = new OntoProperty();

			ontoProp.setResource(propRes);

			CommentInfo cInfo = this.checkComment(propRes);

			ontoProp.setKeyProp(cInfo.isKey);

			ontoProp.setDefaultSqlType(cInfo.defaultSqlType);

			// With no cardinality statement this yields Integer.MAX_VALUE, and OntoProperty treats
			// any value other than 1 as multiple, so such a property counts as multi-valued.
			ontoProp.setMaxCardinality(this.getMaxCardinality(propRes));

			// Only one rdfs:range statement is read. Without one, the unknown-node marker is
			// stored, which makes the property neither a value property nor an instance property.
			Statement s = propRes.getProperty(DartCoreConstants.RDFS_RANGE);

			if (s != null) {
				ontoProp.setObject(s.getResource());
			} else {
				ontoProp.setObject(DartCoreConstants.RDF_DART_UNKNOWN_NODE);
			}

			ontoClass.addProp(propRes, ontoProp);
		}

		resIter.close();
	}

	private int getMaxCardinality(Resource propRes) {
		if (propRes.hasProperty(DartCoreConstants.RDF_DART_MAX_CARDINALITY)) {
			Statement s = propRes
					.getProperty(DartCoreConstants.RDF_DART_MAX_CARDINALITY);
			return s.getInt();
		} else {
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * Defaults used when the comment is absent or lacks a key: not a key property, VARCHAR type.
	 */
	class CommentInfo {
		boolean isKey = false;
		int defaultSqlType = Types.VARCHAR;
	}

	/**
	 * The comment text is parsed as java.util.Properties lines such as name=value. Failures are
	 * logged and the defaults are kept, so a bad comment never stops indexing.
	 */
	private CommentInfo checkComment(Resource propRes) {
		CommentInfo cInfo = new CommentInfo();
		Statement s = propRes.getProperty(DartCoreConstants.RDFS_COMMENT);
		if (s != null) {
			Properties p = new Properties();
			ByteArrayInputStream bais = new ByteArrayInputStream(
					s.getString().getBytes());

			try {
				p.load(bais);

				// Only the text "true", in any case, sets the key flag; any other value leaves it
				// false.
				if (p.containsKey(DartCoreConstants.IS_KEY_VALUE_NODE)
						&& "true".equalsIgnoreCase(p.getProperty(DartCoreConstants.IS_KEY_VALUE_NODE))) {
					cInfo.isKey = true;
				}

				if (p.containsKey(DartCoreConstants.DEFAULT_SQL_TYPE)) {
					String typeName = p.getProperty(DartCoreConstants.DEFAULT_SQL_TYPE);
					try {
						// The type name is upper-cased and looked up as a java.sql.Types constant
						// by reflection, so "integer" resolves to Types.INTEGER. An unknown name
						// raises NoSuchFieldException, which is logged, and VARCHAR is kept.
						Field field = Types.class.getField(typeName
								.toUpperCase());
						cInfo.defaultSqlType = field.getInt(null);
					} catch (SecurityException e) {
						log.error("The defaultSqlType in comment is illegal!");
					} catch (NoSuchFieldException e) {
						log.error("The defaultSqlType in comment is illegal!");
					} catch (IllegalArgumentException e) {
						log.error("The defaultSqlType in comment is illegal!");
					} catch (IllegalAccessException e) {
						log.error("The defaultSqlType in comment is illegal!");
					}
				}
			} catch (IOException e) {
				log.error("Load comment of resource " + propRes + " error", e);
			}
		}

		return cInfo;
	}

	/**
	 * Builds a new list of the models' resources in the input's iteration order.
	 */
	private Collection<Resource> trans2Resources(
			Collection<? extends IOntoModel> ontoModels) {
		List<Resource> res = new ArrayList<Resource>();

		for (IOntoModel m : ontoModels) {
			res.add(m.getResource());
		}

		return res;
	}

	/**
	 * Empties the index, but the inited flag is left as it is.
	 */
	public void clear() {
		this.ontoClasses.clear();

	}

	/**
	 * The result includes properties inherited from every superclass, because OntoClass merges
	 * them.
	 */
	public Collection<Resource> getValuePropsByOnto(Resource ontoClass) {
		if (this.ontoClasses.containsKey(ontoClass)) {
			IOntoClass onto = this.ontoClasses.get(ontoClass);

			return this.trans2Resources(onto.getValueNodeProps());
		} else {
			return Collections.emptyList();
		}
	}

	public Collection<Resource> getInstancePropsByOnto(Resource ontoClass) {
		if (this.ontoClasses.containsKey(ontoClass)) {
			IOntoClass onto = this.ontoClasses.get(ontoClass);

			return this.trans2Resources(onto.getInstanceProps());
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Gives the range resource of an instance property, searching the class and its superclasses.
	 * Because only value properties are rejected, an unknown-node property returns the unknown
	 * marker instead of throwing. It throws for an unknown class or an undefined property.
	 */
	public Resource getObjByInstanceProp(Resource ontoClass, Resource prop) {
		if (this.ontoClasses.containsKey(ontoClass)) {
			IOntoClass onto = this.ontoClasses.get(ontoClass);
			if (onto.containsProp(prop)) {
				IOntoProp ontoProp = onto.getProp(prop);

				if (!ontoProp.isValueNodeProp()) {
					return ontoProp.getObject();
				}
			}
		}

		throw new DartCoreRuntimeException(
				"The ontology prop is not valid: " + ontoClass.getURI() + "->"
						+ prop.getURI());
	}

	/**
	 * Returns own and inherited property resources in no fixed order, or an empty list for an
	 * unknown class.
	 */
	public Collection<Resource> getPropsByOnto(Resource ontoClass) {
		if (this.ontoClasses.containsKey(ontoClass)) {
			return this.trans2Resources(this.ontoClasses.get(ontoClass)
					.getProps());
		}

		return Collections.emptyList();
	}

	public boolean containsOntoClass(Resource ontoClass) {
		return this.ontoClasses.containsKey(ontoClass);
	}

	/**
	 * The key set is a view backed by the map, so later addOnto or clear calls change what callers
	 * see.
	 */
	public Collection<Resource> getOntoClasses() {
		return this.ontoClasses.keySet();
	}

	/**
	 * Throws for an unknown class or for a property neither the class nor any superclass defines.
	 */
	public boolean isKeyValueProp(Resource ontoClass, Resource prop) {
		if (this.ontoClasses.containsKey(ontoClass)) {
			IOntoClass onto = this.ontoClasses.get(ontoClass);
			if (onto.containsProp(prop)) {
				return onto.getProp(prop).isKeyProp();
			}
		}

		throw new DartCoreRuntimeException(
				"The ontology prop is not valid: " + ontoClass.getURI() + "->"
						+ prop.getURI());
	}

	/**
	 * Throws unless the property is a value property, so instance and unknown-node properties are
	 * rejected.
	 */
	public int getValuePropDefaultSqlType(Resource ontoClass, Resource prop) {
		if (this.ontoClasses.containsKey(ontoClass)) {
			IOntoClass onto = this.ontoClasses.get(ontoClass);
			if (onto.containsProp(prop)) {
				IOntoProp ontoProp = onto.getProp(prop);

				if (ontoProp.isValueNodeProp()) {
					return ontoProp.getDefaultSqlType();
				}
			}
		}

		throw new DartCoreRuntimeException(
				"The ontology prop is not valid: " + ontoClass.getURI() + "->"
						+ prop.getURI());
	}

	/**
	 * Unlike the checks above, an undefined property of a known class gives false; only an unknown
	 * class throws.
	 */
	public boolean isMultipleProp(Resource ontoClass, Resource prop) {
		if (this.ontoClasses.containsKey(ontoClass)) {
			IOntoClass onto = this.ontoClasses.get(ontoClass);
			if (onto.containsProp(prop)) {
				return onto.getProp(prop).isMultipleProp();
			} else {
				// 未定义的属性视为非多值属性
				return false;
			}
		}

		throw new DartCoreRuntimeException(
				"The ontology prop is not valid: " + ontoClass.getURI() + "->"
						+ prop.getURI());
	}

	/**
	 * For each class, logs the class and then its own and inherited properties.
	 */
	public void logSchema() {
		Iterator<Resource> iter = this.getOntoClasses().iterator();
		while (iter.hasNext()) {

			log.info("Classes: ");
			Resource r = iter.next();
			log.info(r);

			log.info("Properties: ");
			Iterator<Resource> iter2 = this.getPropsByOnto(r).iterator();
			while (iter2.hasNext()) {
				log.info(iter2.next());
			}
		}
	}

	@Override
	public IOntoClass getOntoClass(Resource ontoRes) {
		// Returns null, rather than throwing, when the class is not indexed.
		if (this.ontoClasses.containsKey(ontoRes)) {
			return this.ontoClasses.get(ontoRes);
		}
		return null;
	}

	@Override
	public Collection<IOntoClass> getAllOntoClasses() {
		return this.ontoClasses.values();
	}

	@Override
	public boolean containsOntoClass(IOntoClass ontoClass) {
		return this.ontoClasses.containsKey(ontoClass.getResource());
	}

	@Override
	public Collection<IOntoProp> getValuePropsModelByOnto(Resource ontoClass) {
		if (this.ontoClasses.containsKey(ontoClass)) {
			IOntoClass onto = this.ontoClasses.get(ontoClass);

			return onto.getValueNodeProps();
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public Collection<IOntoProp> getInstancePropsModelByOnto(Resource ontoClass) {
		if (this.ontoClasses.containsKey(ontoClass)) {
			IOntoClass onto = this.ontoClasses.get(ontoClass);

			return onto.getInstanceProps();
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public Collection<IOntoProp> getPropsModelByOnto(Resource ontoClass) {
		if (this.ontoClasses.containsKey(ontoClass)) {

			return this.ontoClasses.get(ontoClass).getProps();
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Only sets the flag; no index is built here.
	 */
	public synchronized void init() {
		inited = true;
	}

	public synchronized boolean isInited() {
		return inited;
	}
}
