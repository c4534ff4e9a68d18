/*
 * Builds in-memory relations, each bound to a relation space of a registered database resource,
 * from either a flat Properties set or a table registration record. Both paths resolve the
 * resource through the shared DartCoreSettings registry, wrap it in a new RelationSpace for the
 * schema, and then attach one RelationColumn per column name.
 */
package cn.edu.pelderex.dart.core.resregistry.model;

import cn.edu.pelderex.dart.core.resregistry.model.impl.Relation;
import cn.edu.pelderex.dart.core.resregistry.model.impl.RelationColumn;
import cn.edu.pelderex.dart.core.resregistry.model.impl.RelationSpace;
import cn.edu.pelderex.dart.core.semanticregistry.model.OntoPropInfo;
import cn.edu.pelderex.dart.core.semanticregistry.model.OntologyInfo;
import cn.edu.pelderex.dart.core.semanticregistry.model.TableRegisterInfo;
import cn.edu.pelderex.dart.core.utils.DartCoreSettings;

import java.util.HashSet;
import java.util.Properties;

import javax.xml.namespace.QName;

/**
 * a util for build logical relations .
 * @see IRelation
 */
public class RelationBuilder {
	/**
	 * Keys read by the Properties overload of buildRelation; "columns" holds a comma-separated
	 * list of column names.
	 */
	public final static String dbNamespace = "dbNamespace";
	public final static String dbLocalpart = "dbLocalpart";
	public final static String tableSchema = "tableSchema";
	public final static String tablename = "tablename";
	public final static String columns = "columns";
	
	/**
	 * Build a relation dynamically.
	 * @param props, the properties related to IRelation elements
	 * @return a built relation object.
	 * @see IRelation
	 */
	public static IRelation buildRelation(Properties props){
		// The namespace and local part together form the QName under which the resource was
		// registered.
		QName dbResQName = new QName(props.getProperty(dbNamespace), props.getProperty(dbLocalpart));
		IDbRes dbres = DartCoreSettings.getInstance().getDartResRegistry().getDbRes(dbResQName);
		IRelationSpace rs = new RelationSpace(dbres, props.getProperty(tableSchema));
		IRelation r = new Relation(rs, props.getProperty(tablename));
		// The columns property must be present, because getProperty returns null otherwise and
		// split then throws. Names are not trimmed, so "id,name,age" gives three columns but "id,
		// name" gives " name" with a leading space.
		String[] columnNames = props.getProperty(columns).split(",");
		for(int i = 0; i < columnNames.length; i++){
			r.addColumn(new RelationColumn(r, columnNames[i]));
		}
		return r;
	}
	
	/**
	 * Build a relation from table registration information.
	 * @param tableRegInfo
	 * @return
	 */
	public static IRelation buildRelation(TableRegisterInfo tableRegInfo){
		// Tracks names already added, because several ontology properties may map to the same
		// column.
		HashSet<String> columnNames = new HashSet<String>();
		IDbRes dbres = DartCoreSettings.getInstance().getDartResRegistry().getDbRes(tableRegInfo.getDBResourceID());
		IRelationSpace rs = new RelationSpace(dbres, tableRegInfo.getTableSchema());
		Relation r = new Relation(rs, tableRegInfo.getTableName());
		OntologyInfo[] ontoInfos = tableRegInfo.getOntologies();
		// For example, ontology A mapping id and name plus ontology B mapping id and email yields
		// the columns id, name and email, in first-seen order.
		for(int i = 0; i < ontoInfos.length; i++){
			OntoPropInfo[] ontoPropInfos = ontoInfos[i].getOntoProps();
			for(int j = 0; j < ontoPropInfos.length; j++){
				if(!columnNames.contains(ontoPropInfos[j].getColumnName())){
					columnNames.add(ontoPropInfos[j].getColumnName());
					r.addColumn(new RelationColumn(r, ontoPropInfos[j].getColumnName()));
				}
			}
		}
		return r;
	}
}
