/*
 * Maps table URIs to TableInfo objects for one schema URI; adding a URI again replaces the earlier
 * table.
 */
package cn.edu.pelderex.dart.registry.datatype;

import java.util.HashMap;

public class SchemaInfo {
	private HashMap<String, TableInfo> tableSet;
	private String schemaUri;

	public SchemaInfo(String schemaUri) {
		this.tableSet = new HashMap<String, TableInfo>();
		this.schemaUri = schemaUri;
	}

	public void addTable(String tableUri, TableInfo newTable) {
		this.tableSet.put(tableUri, newTable);
	}

	public TableInfo getTable(String tableUri) {
		return this.tableSet.get(tableUri);
	}
}
