/*
 * Connects to one database over JDBC and caches its table and column metadata. The constructor
 * stores the settings and filters, then calls init, so building an instance reads metadata at
 * once. init wraps extractMetaData, which walks the schemas, keeps each table whose "schema.table"
 * name passes the regex filters and passes it to addColumns. Tables are stored under upper-cased
 * "SCHEMA.TABLE" keys, which getTable expects.
 */
package cn.edu.pelderex.dart.registry.datatype;

import cn.edu.pelderex.dart.registry.context.ResRegContext;
import cn.edu.pelderex.dart.util.GlobalTool;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;

public class DatabaseInfo {
	private QName databaseURI;
	private HashMap<String, TableInfo> tableSet;
	private String jdbcDriver;
	private String jdbcUrl;
	private String jdbcUser;
	private String jdbcPwd;
	private String databaseType;

	/**
	 * Regular expressions, lower-cased and matched against the whole lower-cased "schema.table"
	 * name; both lists must be non-null.
	 */
	private List<String> includeFilters;
	private List<String> excludeFilters;

	public DatabaseInfo(QName databaseURI, String databaseType,
			String jdbcDriver, String jdbcUrl, String jdbcUser,
			String jdbcPwd, List<String> includeFilters,
			List<String> excludeFilters) throws SQLException {
		// All fields are set before init runs, because init reads the JDBC settings, the filters
		// and the database URI.
		tableSet = new HashMap<String, TableInfo>();
		this.databaseURI = databaseURI;
		this.databaseType = databaseType;
		this.jdbcDriver = jdbcDriver;
		this.jdbcUrl = jdbcUrl;
		this.jdbcUser = jdbcUser;
		this.jdbcPwd = jdbcPwd;
		this.includeFilters = includeFilters;
		this.excludeFilters = excludeFilters;
		init();
	}

	public QName getDatabaseURI(){
		return databaseURI;
	}
	
	public void init() throws SQLException {
		// The connection is closed once the metadata is read, or fails to be.
		Connection conn = getConnection();
		try {
			ResRegContext resContext = new ResRegContext();
			resContext.setDatabaseUri(databaseURI);
			extractMetaData(conn, resContext);
		} finally {
			conn.close();
		}
	}

	public Connection getConnection() throws SQLException {
		return GlobalTool.retrieveConnection(jdbcDriver,
				jdbcUrl, jdbcUser, jdbcPwd);
	}

	public void setDatabaseType(String databaseType) {
		this.databaseType = databaseType;
	}

	/**
	 * Adding again under the same key replaces the earlier table.
	 */
	public void addTable(String fullTableName, TableInfo newTable) {

		this.tableSet.put(fullTableName, newTable);
	}

	public TableInfo getTable(String fullTableName) {
		return this.tableSet.get(fullTableName);
	}

	public void extractMetaData(Connection conn, ResRegContext resContext)
			throws SQLException {
		TableInfo tableobj = null;

		DatabaseMetaData metaData = conn.getMetaData();
		ResultSet schemas = metaData.getSchemas();
		// The connection's catalog is passed to every getTables and getColumns call.
		String catalog = conn.getCatalog();

		// Each schema is scanned separately and its tables are keyed as "schema.table", so tables
		// with the same name in different schemas do not collide. MySQL lists no schemas: its
		// database, the catalog, is then the one schema.
		boolean noSchemas = !schemas.next();
		// The do-while runs once even when no schema row exists, using the catalog as the schema.
		// Otherwise the first schema is the row already reached by the next() call above.
		do {
			String schemaName = noSchemas ? catalog : schemas.getString(1);
			ResultSet tables = metaData.getTables(catalog,
					schemaName, "%", null);
			while (tables.next()) {
				tables.getString("TABLE_CAT");
				tables.getString("TABLE_SCHEM");
				String tableName = tables.getString("TABLE_NAME");
				tables.getString("TABLE_TYPE");
				// Schema "public" and table "orders" give "public.orders" for the filters and the
				// key "PUBLIC.ORDERS".
				String tableFullName = schemaName + "." + tableName;
				if (isTableNameQualified(tableFullName)) {
					GlobalTool
							.PrintMessage(tableName + " is found");
					tableobj = new TableInfo(resContext.getDatabaseUri(),
							schemaName, tableName);
					this.addColumns(metaData, catalog, schemaName, tableobj,
							resContext);
					this.addTable(tableFullName.toUpperCase(), tableobj);
				}
			}
		} while (!noSchemas && schemas.next());
	}

	public void addColumns(DatabaseMetaData metadata, String catalog,
			String schemaName, TableInfo tableobj, ResRegContext resContext)
			throws SQLException {
		ResultSet columns = null;
		try {
			String tableName = tableobj.getTableName();
			// Columns are requested by the plain table name within the given catalog and schema;
			// the null pattern selects all columns.
			columns = metadata.getColumns(catalog, schemaName, tableName, null);

			while (columns.next()) {
				GlobalTool.PrintMessage("Extracting Column MetaData");
				String colName = columns.getString("COLUMN_NAME");
				GlobalTool.PrintMessage("columnName " + colName);
				int colType = columns.getInt("DATA_TYPE");
				columns.getString("TYPE_NAME");
				columns.getInt("COLUMN_SIZE");
				ColumnInfo n_column = new ColumnInfo(resContext.getDatabaseUri(),
						tableName, colName, colType);
				// Columns are keyed by their plain column name, upper-cased as ResRegistry looks them up.
				tableobj.addColumn(colName.toUpperCase(), n_column);
			}
		} finally {
			// A failure to close is logged and swallowed, so it cannot hide an exception thrown
			// from the loop.
			if (columns != null)
				try {
					columns.close();
				} catch (SQLException e) {
					GlobalTool.PrintMessage("Close columns error");
				}
		}
	}

	/**
	 * True if the table name matches no exclude filter and at least one
	 * include filter.
	 */
	private boolean isTableNameQualified(String tableName) {
		boolean result = false;
		// With exclude ".*tmp.*" and include "public\..*", "PUBLIC.ORDERS" becomes
		// "public.orders", escapes the exclude and matches the include, giving true;
		// String.matches needs the whole name to match, and an empty include list makes every
		// table false.
		tableName = tableName.toLowerCase();
		for (String filter : this.excludeFilters) {
			filter = filter.toLowerCase();
			// Return result immediately if we have any negative match
			if (tableName.matches(filter)) {
				return false;
			}
		}
		for (String filter : this.includeFilters) {
			filter = filter.toLowerCase();
			if (tableName.matches(filter)) {
				result = true;
				break;
			}
		}

		return result;
	}
}
