/*
 * Reads a UTF-8 XML registry file into an array of TableRegisterInfo, one per table element, in
 * document order. Each table carries its ontologies, and each ontology carries its ontoProp
 * entries. Each element list is counted with getMaxIndex + 1, which is -1 + 1 = 0 when the key is
 * absent, so missing lists simply produce no entries. An ontology's optional constraint is not
 * stored on the ontology but on the table, keyed by the ontology URI.
 */
package cn.edu.pelderex.dart.core.semanticregistry.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegInfoImporter {
	private static final Log log = LogFactory.getLog(RegInfoImporter.class);

	/**
	 * Returns an empty array when the file has no table element.
	 */
	public static TableRegisterInfo[] extractTableRegisterInfo(File file)
			throws ConfigurationException, FileNotFoundException {
		XMLConfiguration store = new XMLConfiguration();
		store.load(new FileInputStream(file), "UTF-8");
		int tableCount = store.getMaxIndex("table") + 1;
		List<TableRegisterInfo> tableInfos = new ArrayList<TableRegisterInfo>();
		for (int i = 0; i < tableCount; i++) {
			tableInfos.add(extraceTableInfo(store, i));
		}
		return tableInfos.toArray(new TableRegisterInfo[tableInfos.size()]);
	}

	/**
	 * Builds one table's info from the keys under "table(i)".
	 */
	private static TableRegisterInfo extraceTableInfo(XMLConfiguration store,
			int tableIndex) {
		String prefix = new StringBuilder("table(").append(tableIndex).append(
				")").toString();

		TableRegisterInfo registerInfo = new TableRegisterInfo();

		// QName dbQName
		String ns = store.getString(new StringBuilder(prefix).append(
				".dbNamespace").toString());
		String lp = store.getString(new StringBuilder(prefix).append(
				".dbLocalpart").toString());
		QName dbQName = new QName(ns, lp);
		registerInfo.setDBResourceID(dbQName);

		// String tableSchema
		String tableSchema = "";
		// tableSchema is optional. It ends up as the empty string when absent or when the stored
		// value is null.
		if (store.containsKey(new StringBuilder(prefix).append(".tableSchema")
				.toString())) {
			tableSchema = store.getString(new StringBuilder(prefix).append(
					".tableSchema").toString());
		}
		registerInfo.setTableSchema(tableSchema == null ? "" : tableSchema);

		// String tableName
		String tableName = store.getString(new StringBuilder(prefix).append(
				".tableName").toString());
		// tableName is read without a presence check and may be null.
		registerInfo.setTableName(tableName);

		// boolean inFullIndex
		if (store.containsKey(new StringBuilder(prefix).append(
				"[@inFullIndex]").toString())) {
			registerInfo.setInFullIndex(store.getBoolean(new StringBuilder(
					prefix).append("[@inFullIndex]").toString()));
		} else {
			// A table without the inFullIndex attribute is included in the full index.
			registerInfo.setInFullIndex(true); // default is true
		}

		// ontologyies
		int ontologyCount = store.getMaxIndex(new StringBuilder(prefix).append(
				".ontologies.ontology").toString()) + 1;
		for (int j = 0; j < ontologyCount; j++) {
			// The table info is passed down so the ontology's constraint can be attached to the
			// table rather than to the ontology.
			registerInfo.addOntology(extractOntologyInfo(store, tableIndex, j, registerInfo));
		}
		return registerInfo;
	}

	/**
	 * Reads one ontology under "table(i).ontologies.ontology(j)", including its instance spaces,
	 * optional constraint and ontoProp list.
	 */
	private static OntologyInfo extractOntologyInfo(XMLConfiguration store,
			int tableIndex, int ontoIndex, TableRegisterInfo tRegInfo) {
		String prefix = new StringBuilder("table(").append(tableIndex).append(
				").ontologies.ontology(").append(ontoIndex).append(")")
				.toString();
		OntologyInfo ontoInfo = new OntologyInfo();
		
		// ontologyURI
		String uri = store.getString(new StringBuilder(prefix).append(
				".ontologyURI").toString());
		ontoInfo.setOntologyURI(uri);

		// ontologyDESC
		String desc = store.getString(new StringBuilder(prefix).append(
				".ontologyDESC").toString());
		ontoInfo.setOntologyDESC(desc);
		
		// set isMainOnto
		boolean isMainOnto = store.getBoolean(new StringBuilder(prefix)
				.append("[@isMainOnto]").toString(), true);
		// isMainOnto falls back to true when the attribute is missing.
		ontoInfo.setMainOnto(isMainOnto);
		// set instanceSpaces
		String[] instanceSpaces = store.getStringArray(new StringBuilder(prefix).append(".instanceSpace").toString());
		// getStringArray returns every instanceSpace value; none are added when the element is
		// absent.
		for(String s : instanceSpaces) {
			ontoInfo.addInstanceSpace(s);
		}
		// set constraint
		Constraint constraint = extractConstraint(store, prefix);
		// Only ontologies that actually have a constraint element register one.
		if(constraint != null)
			tRegInfo.putConstraint(ontoInfo.getOntologyURI(), constraint);
		
		// onto props
		int ontoPropCount = store.getMaxIndex(new StringBuilder(prefix).append(
				".ontoProps.ontoProp").toString()) + 1;
		for (int i = 0; i < ontoPropCount; i++) {
			ontoInfo.addOntoProp(extractOntoPropInfo(store, tableIndex, ontoIndex, i));
		}
		return ontoInfo;
	}
	
	/**
	 * Returns null when there is no constraint element under the ontology. Otherwise each
	 * column(i) element maps its refid attribute to its text: for example, a column with refid a
	 * and text AGE maps a to AGE.
	 */
	private static Constraint extractConstraint(XMLConfiguration store, String prefix) {
		prefix = new StringBuilder(prefix).append(".constraint").toString();
		if(store.getMaxIndex(prefix) < 0) return null;
		Constraint c = new Constraint();
		int columnCount = store.getMaxIndex(new StringBuilder(prefix).append(".column").toString()) + 1;
		for(int i = 0; i < columnCount; i++) {
			String column = store.getString(new StringBuilder(prefix).append(".column(").append(i).append(")").toString());
			String ref = store.getString(new StringBuilder(prefix).append(".column(").append(i).append(")[@refid]").toString());
			c.addColumnRef(ref, column);
		}
		
		String condition = store.getString(new StringBuilder(prefix).append(".condition").toString());
		// A constraint with no condition element keeps a null condition, which Constraint.asString
		// renders as always true.
		c.setCondition(condition);
		
		return c;
	}

	/**
	 * Builds the full key path from the three indexes, since only indexes, not the ontology
	 * prefix, are passed in.
	 */
	private static OntoPropInfo extractOntoPropInfo(XMLConfiguration store, int tableIndex, int ontoIndex, int ontoPropIndex) {
		String prefix = new StringBuilder("table(").append(tableIndex).append(").ontologies.ontology(").append(ontoIndex)
						.append(").ontoProps.ontoProp(").append(ontoPropIndex).append(")").toString();
		OntoPropInfo propInfo = new OntoPropInfo();

		// columnName
		String cn = store.getString(prefix + ".tableColumn[@name]");
		// The column name comes from the name attribute of tableColumn, not from its text.
		propInfo.setColumnName(cn);

		// ontologyURI
		String uri = store.getString(new StringBuilder(prefix).append(".ontologyURI").toString());
		propInfo.setOntologyURI(uri);

		// ontologyDESC
		String desc = store.getString(new StringBuilder(prefix).append(".ontologyDESC").toString());
		propInfo.setOntologyDESC(desc);
		
		// constraintExpress
		String constr = store.getString(new StringBuilder(prefix).append(".constraintExpress").toString());
		// The constraint expression is stored as raw text and is null when absent.
		propInfo.setConstraintExpress(constr);
		return propInfo;
	}

}
