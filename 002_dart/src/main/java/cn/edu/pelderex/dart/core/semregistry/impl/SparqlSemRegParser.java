/*
 * Parses a UTF-8 XML semantic registry into a new Jena model and registers joins with the given
 * registry. All join elements are parsed first into a map by id, because table properties later
 * refer to them by joinref. Each table becomes a resource, and each ontoProp becomes one statement
 * from that table. A column-based property points to a "tableURI.column" resource. A table-based
 * property points to another table's URI, and its join is handed to the registry. Relation and
 * column URIs are resolved through the resource registry in SparqlCoreSettings, which must already
 * be available.
 */
package cn.edu.pelderex.dart.core.semregistry.impl;

import cn.edu.pelderex.dart.core.resregistry.model.IDbModel;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.semregistry.ISparqlSemRegistry;
import cn.edu.pelderex.dart.core.utils.SparqlCoreSettings;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;

public class SparqlSemRegParser {

	
	/**
	 * The model is returned; the joins reach semReg only as a side effect of table parsing.
	 */
	public static Model parseStore(ISparqlSemRegistry semReg, File file) throws ConfigurationException, FileNotFoundException {
		Model model = ModelFactory.createDefaultModel();
		XMLConfiguration store = new XMLConfiguration();
		store.load(new FileInputStream(file), "UTF-8");

		Map<String, Join> joins = new HashMap<String, Join>();
		int joinCount = store.getMaxIndex("join") + 1;
		for(int i = 0; i < joinCount; i++) {
			Join ji = extractJoinInfo(store, new StringBuilder("join(").append(i).append(")").toString());
			// A later join with the same id replaces the earlier one in the map.
			joins.put(ji.getId(), ji);
		}
		
		int tableCount = store.getMaxIndex("table") + 1;
		for (int i = 0; i < tableCount; i++) {
			extractTableInfo(store, i, model, joins, semReg);
		}
		
		return model;
	}

	/**
	 * Recursive. A side counts as a nested join only when it has a join with constraint.condition;
	 * otherwise its text is read as "subject", "object" (any case), or a relation URI.
	 */
	private static Join extractJoinInfo(XMLConfiguration store, String prefix) {
		String id = store.getString(new StringBuilder(prefix).append("[@id]").toString());
		
		Join ji = new Join(id);
		
		// sub join at left
		if(store.containsKey(new StringBuilder(prefix)
				.append(".left.join.constraint.condition").toString())) {
			ji.setLeft(extractJoinInfo(store, new StringBuilder(prefix).append(".left.join").toString()));
		} else {
			// relational model as the left
			String left_uri = store.getString(new StringBuilder(prefix).append(".left").toString());
			String relid = store.getString(new StringBuilder(prefix).append(".left[@id]").toString());
			// The side id is kept even for subject and object sides so that ref columns can name
			// them as father.
			ji.setLeftrID(relid);
			
			if("subject".equalsIgnoreCase(left_uri)) {
				// sub-side of enclosing join
				ji.setLeftType(Join.ChildType.subject);
			} else if("object".equalsIgnoreCase(left_uri)) {
				// obj-side of enclosing join
				ji.setLeftType(Join.ChildType.object);
			} else {
				// IdbModel
				ji.setLeftr(relid, (IRelation)getDbModel(left_uri));
			}
		}
		
		// sub join at right
		if(store.containsKey(new StringBuilder(prefix)
				.append(".right.join.constraint.condition").toString())) {
			ji.setRight(extractJoinInfo(store, new StringBuilder(prefix).append(".right.join").toString()));
		} else {
			// relational model as the right
			String right_uri = store.getString(new StringBuilder(prefix).append(".right").toString());
			String relid = store.getString(new StringBuilder(prefix).append(".right[@id]").toString());
			ji.setRightrID(relid);
			if("subject".equalsIgnoreCase(right_uri)) {
				// sub-side of enclosing join
				ji.setRightType(Join.ChildType.subject);
			} else if("object".equalsIgnoreCase(right_uri)) {
				// obj-side of enclosing join
				ji.setRightType(Join.ChildType.object);
			} else {
				// IdbModel
				ji.setRightr(relid, (IRelation)getDbModel(right_uri));
			}
		}
		
		// Each constraint column gives a placeholder refid, the father side id it attaches to,
		// and, as its text, a column URI that is resolved to a registered column.
		int refCount = store.getMaxIndex(new StringBuilder(prefix).append(".constraint.column").toString()) + 1;
		for(int i = 0; i < refCount; i++) {
			String refid = store.getString(new StringBuilder(prefix).append(".constraint.column(").append(i).append(")[@refid]").toString());
			String father = store.getString(new StringBuilder(prefix).append(".constraint.column(").append(i).append(")[@father]").toString());
			String column = store.getString(new StringBuilder(prefix).append(".constraint.column(").append(i).append(")").toString());
			ji.addRef(refid, father, (IRelationColumn)getDbModel(column));
		}
		
		String condition = store.getString(new StringBuilder(prefix).append(".constraint.condition").toString());

		ji.setCondition(condition);
		
		return ji;
	}

	/**
	 * The callers cast the result, so a URI naming a different kind of model throws
	 * ClassCastException there.
	 */
	private static IDbModel getDbModel(String uri) {
		return SparqlCoreSettings.getInstance().getSparqlResReg().getDbModelByUri(uri);
	}

	private static void extractTableInfo(XMLConfiguration store, int tableIndex, Model model, 
			Map<String, Join> joins, ISparqlSemRegistry semReg) {
		String prefix = new StringBuilder("table(").append(tableIndex).append(
				")").toString();
		String uri = store.getString(new StringBuilder(prefix).append(".uri").toString());
		// The table resource's URI is also the base for column object URIs.
		Resource table = model.createResource(uri);
		
		int ontologyCount = store.getMaxIndex(new StringBuilder(prefix).append(".ontologies.ontology").toString()) + 1;
		for (int j = 0; j < ontologyCount; j++) {
			extractOntologyInfo(store, new StringBuilder(prefix).append(".ontologies.ontology(").append(j).append(")").toString(), 
					model, table, joins, semReg);
		}
		
	}

	private static void extractOntologyInfo(XMLConfiguration store,
			String prefix, Model model, Resource table, Map<String, Join> joins, ISparqlSemRegistry semReg) {
		int ontoPropCount = store.getMaxIndex(new StringBuilder(prefix).append(
				".ontoProps.ontoProp").toString()) + 1;
		for (int i = 0; i < ontoPropCount; i++) {
			extractOntoPropInfo(store, new StringBuilder(prefix).append(".ontoProps.ontoProp(")
					.append(i).append(")").toString(),
					model, table, joins, semReg);
		}
	}

	/**
	 * An ontoProp with a column element maps to a column of this table; otherwise it maps to
	 * another table through the join named by joinref.
	 */
	private static void extractOntoPropInfo(XMLConfiguration store,
			String prefix, Model model, Resource table, Map<String, Join> joins, ISparqlSemRegistry semReg) {
		String prop_uri = store.getString(new StringBuilder(prefix).append(
				".ontologyURI").toString());
		Property prop = model.createProperty(prop_uri);
		
		String obj_uri = null;
		if(store.containsKey(new StringBuilder(prefix).append(
				".column").toString())) {
			String column = store.getString(new StringBuilder(prefix).append(".column").toString());
			// For example, table URI T and column NAME give the object URI "T.NAME".
			obj_uri = new StringBuilder(String.valueOf(table.getURI())).append(".").append(column).toString();
		} else {
			obj_uri = store.getString(new StringBuilder(prefix).append(".table").toString());
			String joinref = store.getString(new StringBuilder(prefix).append(".joinref").toString());
			// For an id not read from any join element, joins.get returns null, and that null is
			// what addJoin receives.
			Join join = joins.get(joinref);
			
			semReg.addJoin(table.getURI(), prop.getURI(), obj_uri, join);
		}
		// Both forms add exactly one statement from the table to the object resource.
		table.addProperty(prop, model.createResource(obj_uri));
	}

}
