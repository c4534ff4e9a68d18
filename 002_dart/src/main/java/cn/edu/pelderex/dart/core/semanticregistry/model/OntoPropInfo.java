/*
 * Holds one mapping between a table column and an ontology property as four strings: column name,
 * property URI, description and constraint expression. Each field starts as the empty string
 * rather than null, and setters store whatever they are given.
 */
package cn.edu.pelderex.dart.core.semanticregistry.model;

public class OntoPropInfo {
	String columnName = "";
	String ontologyURI = "";
	String ontologyDESC = "";
	String constraintExpress = "";

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getConstraintExpress() {
		return constraintExpress;
	}

	public void setConstraintExpress(String constraintExpress) {
		this.constraintExpress = constraintExpress;
	}

	public String getOntologyDESC() {
		return ontologyDESC;
	}

	public void setOntologyDESC(String ontologyDESC) {
		this.ontologyDESC = ontologyDESC;
	}

	public String getOntologyURI() {
		return ontologyURI;
	}

	public void setOntologyURI(String ontologyURI) {
		this.ontologyURI = ontologyURI;
	}
}
