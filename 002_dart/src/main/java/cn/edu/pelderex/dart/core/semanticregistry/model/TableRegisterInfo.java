/*
 * Records how one database table is registered: resource QName, schema, table name, full-index
 * flag, attached ontologies keyed by ontology URI, and a separate map from ontology URI to
 * Constraint. The resource ID, schema and table name are passed to UnifiedID to build the space
 * and table identifiers, and toString returns the table identifier. The ontology map and the
 * constraint map are filled independently, so an ontology may have no constraint and a constraint
 * may name a URI with no ontology.
 */
package cn.edu.pelderex.dart.core.semanticregistry.model;

import cn.edu.pelderex.dart.core.utils.UnifiedID;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableRegisterInfo {
	private static final Log log = LogFactory.getLog(TableRegisterInfo.class);

	QName dbResourceID = new QName("");
	String tableSchema = "";
	String tableName = "";
	boolean inFullIndex = true;
	Map<String, OntologyInfo> ontologies = new HashMap<String, OntologyInfo>(); // ontologyURI ->
																												// OntologyInfo

	Map<String/* ontoURI */, Constraint/*constr */> onto2Constraint = new HashMap<String, Constraint>();

	public String getTableName() {
		return tableName;
	}

	public void setTableName( String tableName ) {
		this.tableName = tableName;
	}

	public QName getDBResourceID() {
		return dbResourceID;
	}

	public void setDBResourceID( QName resourceID ) {
		this.dbResourceID = resourceID;
	}

	public String getTableSchema() {
		return tableSchema;
	}

	public void setTableSchema( String tableSchema ) {
		this.tableSchema = tableSchema;
	}

	/**
	 * The key is the URI held by the OntologyInfo at the time it is added, so adding another one
	 * with the same URI replaces the earlier entry.
	 */
	public void addOntology( OntologyInfo info ) {
		ontologies.put( info.getOntologyURI(), info );
	}

	public OntologyInfo[] getOntologies() {
		Collection<OntologyInfo> c = ontologies.values();
		return c.toArray( new OntologyInfo[c.size()] );
	}

	public OntologyInfo getOntology( String ontoURI ) {
		return ontologies.get( ontoURI );
	}

	public boolean containsOnto( String ontoURI ) {
		return ontologies.containsKey( ontoURI );
	}

	@Override
	public String toString() {
		return getRelationUnifiedID();
	}

	public String getRelationSpaceUnifiedID() {
		return UnifiedID.getTableSpaceUnifiedID( dbResourceID, tableSchema );
	}

	public String getRelationUnifiedID() {
		return UnifiedID.getTableUnifiedID( dbResourceID, tableSchema, tableName );
	}

	public boolean isInFullIndex() {
		return inFullIndex;
	}

	public void setInFullIndex(boolean inFullIndex) {
		this.inFullIndex = inFullIndex;
	}

	/**
	 * A second call with the same URI overwrites the earlier constraint.
	 */
	public void putConstraint(String ontoURI, Constraint constraint) {
		onto2Constraint.put( ontoURI, constraint );
	}
	
	/**
	 * Returns null when no constraint was put for this URI.
	 */
	public Constraint getConstraint( String ontoURI ){
		return onto2Constraint.get( ontoURI );
	}

}
