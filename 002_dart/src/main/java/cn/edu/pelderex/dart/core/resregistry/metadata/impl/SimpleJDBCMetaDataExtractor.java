/*
 * Reads a JDBC connection's metadata into the registry model: a relation space for each schema, a
 * relation for each table that passes the resource's include and exclude regex filters, and, for
 * each relation, its columns, primary keys and foreign keys in both directions. extractMetaData
 * walks schemas and then tables, and hands each kept table to addColumns, which fills the relation
 * from four further metadata queries. Relation spaces come from createRelationSpace, which caches
 * them in an instance map keyed by the unified ID of resource and schema, so one extractor returns
 * the same space object across calls. Any SQLException is rethrown as DartCoreRuntimeException
 * once the open result sets are closed.
 */
package cn.edu.pelderex.dart.core.resregistry.metadata.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.resregistry.metadata.IMetaDataExtractor;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationSpace;
import cn.edu.pelderex.dart.core.resregistry.model.impl.Relation;
import cn.edu.pelderex.dart.core.resregistry.model.impl.RelationColumn;
import cn.edu.pelderex.dart.core.resregistry.model.impl.RelationSpace;
import cn.edu.pelderex.dart.core.utils.UnifiedID;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleJDBCMetaDataExtractor implements IMetaDataExtractor {
	
	private static final Log logger = LogFactory
	.getLog(SimpleJDBCMetaDataExtractor.class);
	
	/**
	 * Returns the spaces keyed by each space's own unified ID. A schema whose tables are all
	 * filtered out still puts an empty space in the map. The connection is left open.
	 */
	public Map<String, IRelationSpace> extractMetaData(Connection conn, IDbRes dbRes) {
		Map<String, IRelationSpace> relationSpaces = new HashMap<String, IRelationSpace>();
		// A null or empty include list keeps every table, while a null or empty exclude list
		// excludes none, because matches then returns the flag passed here.
		TableNameFilter in_filter = new TableNameFilter(dbRes.getIncludeFilters(), true);
		TableNameFilter ex_filter = new TableNameFilter(dbRes.getExcludeFilters(), false);
		ResultSet schemas = null;
		ResultSet tables = null;
		try {
			DatabaseMetaData metadata = conn.getMetaData();
			if (logger.isDebugEnabled()) {
				logger.debug("Extracted Database MetaData");
				logger.debug("Driver Name:" + metadata.getDriverName());
				logger.debug("Driver Version:" + metadata.getDriverVersion());
				logger.debug("User Name:" + metadata.getUserName());
				logger.debug("URL:" + metadata.getURL());
			}
			// The connection's current catalog narrows the table and key lookups. If the driver
			// returns null, the catalog is not used to narrow the search.
			String catalog = conn.getCatalog();
			schemas = metadata.getSchemas();
			while (schemas.next()) {
				String schemaName = schemas.getString(1);
				if (logger.isDebugEnabled()) {
					logger.debug("Schema: " + schemaName);
				}
				IRelationSpace rs = createRelationSpace(dbRes, schemaName);
				// The "%" pattern and the null type array ask for every table of any type in this
				// schema, so views and other kinds are filtered only by name below.
				tables = metadata.getTables(catalog,
						schemas.getString(1), "%", null);
				while (tables.next()) {
					tables.getString("TABLE_CAT");
					tables.getString("TABLE_SCHEM");
					String tableName = tables.getString("TABLE_NAME");
					tables.getString("TABLE_TYPE");
					//每次搜索到一个表时进行过滤
					if(!ex_filter.matches(schemaName+"."+tableName) && in_filter.matches(schemaName+"."+tableName)){
					if (logger.isDebugEnabled()) {
						logger.debug("Table Name: " + tableName + " find!");
						logger.debug("Extracting Table MetaData");
					}
					IRelation r = new Relation(rs,tableName);
					rs.addRelation(r);

					addColumns(metadata,catalog,schemaName,tableName,r);
					}
					else{
						if (logger.isDebugEnabled()) {
							logger.debug("Table: " + tableName + " is filted!");
						}
					}
					
				}
				// Closed and cleared for each schema, so the next getTables starts fresh and the
				// finally block only closes a set left open by an exception.
				tables.close();
				tables = null;
				relationSpaces.put(rs.getUnifiedID(), rs);
			}
			return relationSpaces;
		} catch (SQLException e) {
			// Exceptions from addColumns are already runtime exceptions, so they pass through
			// uncaught here, but the finally block still runs.
			throw new DartCoreRuntimeException("Extract MetaData Error.", e);
		} finally {
			if (tables != null)
				try {
					tables.close();
				} catch (SQLException e) {
					logger.warn("Close ResultSet error.", e);
				}
			if (schemas != null)
				try {
					schemas.close();
				} catch (SQLException e) {
					logger.warn("Close ResultSet error.", e);
				}
		}
	}
	
	/**
	 * Lives as long as the extractor and is not reset per extractMetaData call, so one instance
	 * used for several resources keeps collecting spaces.
	 */
	Map<String,IRelationSpace> relationSpaceCache=new HashMap<String,IRelationSpace>();
	/**
	 * On a cache hit the existing space is returned, so tables found under a repeated key go into
	 * that same space object.
	 */
	protected IRelationSpace createRelationSpace(IDbRes dbRes,String spaceName){
		String key=UnifiedID.getTableSpaceUnifiedID(dbRes, spaceName);
		System.out.println("RelationSpace Key is:"+key);
		if(relationSpaceCache.containsKey(key)){
			return relationSpaceCache.get(key);
		}else{
			spaceName=null;
		IRelationSpace newrs=new RelationSpace(dbRes,spaceName);
		relationSpaceCache.put(key, newrs);
		return newrs;
		}
	}
	/**
	 * Fills r from four metadata queries on one table, in this order: exported keys, imported
	 * keys, primary keys, then columns. A failure becomes DartCoreRuntimeException, and every
	 * result set that was opened is closed.
	 */
	protected void addColumns(DatabaseMetaData metadata,String catalog,String schemaName,String tableName,IRelation r) throws SQLException{

		ResultSet columns = null;
		ResultSet primaryKeys = null;
		ResultSet foreignKeys=null;
		ResultSet pforeignKeys=null;
		HashSet<String> fkeys=new HashSet<String>();
		HashSet<String> pfkeys=new HashSet<String>();
		try {

			foreignKeys = metadata.getExportedKeys(catalog, schemaName, tableName);
		while (foreignKeys.next()) {
				// Exported keys are other tables' references to this one. Positions 7, 4 and 8 are
				// FKTABLE_NAME, PKCOLUMN_NAME and FKCOLUMN_NAME, so a reference from
				// ORDERS.CUST_ID to this table's ID gives "ORDERS,ID,CUST_ID". A composite key
				// yields one entry per column pair.
				String fkey=foreignKeys.getString(7)+","+foreignKeys.getString(4)+","+
				foreignKeys.getString(8);
				fkeys.add(fkey);
		}
			pforeignKeys=metadata.getImportedKeys(catalog, schemaName, tableName);
		while(pforeignKeys.next()){
			// Imported keys are this table's own references to others. Positions 3, 4 and 8 are
			// PKTABLE_NAME, PKCOLUMN_NAME and FKCOLUMN_NAME, so on ORDERS the same reference gives
			// "CUSTOMER,ID,CUST_ID". The set drops repeated rows.
			String pfkey=pforeignKeys.getString(3)+","+pforeignKeys.getString(4)+","+
			pforeignKeys.getString(8);
			pfkeys.add(pfkey);
		}
		r.setFKeys(fkeys);
		r.setPFKeys(pfkeys);
		primaryKeys = metadata.getPrimaryKeys(catalog,
		      schemaName, tableName);
		// Collected before the column scan so that each column can be tested by name as it is
		// read.
		HashSet<String> pkeys = new HashSet<String>();
		while (primaryKeys.next()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Extracting PrimaryKey MetaData");
			}
			String keyColName = primaryKeys.getString("COLUMN_NAME");
			if (logger.isDebugEnabled()) {
				logger.debug("PrimaryKey Name: " + keyColName);
			}
			pkeys.add(keyColName);

		}
			// A null column pattern returns every column of the table.
			columns = metadata.getColumns(catalog, schemaName,
					tableName, null);
			while (columns.next()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Extracting Column MetaData");
				}
				String colName = columns.getString("COLUMN_NAME");
				int sqlType = columns.getInt("DATA_TYPE");
				// TYPE_NAME is the database's own type name, stored as the driver gives it.
				String javaTypeName = columns.getString("TYPE_NAME");
				// getInt yields 0 when the driver reports COLUMN_SIZE as SQL NULL.
				int colSize = columns.getInt("COLUMN_SIZE");
				if (logger.isDebugEnabled()) {
					logger.debug("Column Name: " + colName);
				}
				IRelationColumn rc = new RelationColumn(r,colName);
				rc.setSize(colSize);
				rc.setJavaTypeName(javaTypeName);
				rc.setSqlType(sqlType);
				r.addColumn(rc);
				// Primary keys are added in the order getColumns returns the columns, not in their
				// key sequence.
				if(pkeys.contains(colName)){
					r.addPrimaryKey(colName);
				}
			}
		} catch (SQLException e) {
			throw new DartCoreRuntimeException("Extract MetaData Error.", e);
		} finally {
			if (columns != null)
				try {
					columns.close();
				} catch (SQLException e) {
					logger.warn("Close ResultSet error.", e);
				}
			if (primaryKeys != null)
				try {
					primaryKeys.close();
				} catch (SQLException e) {
					logger.warn("Close ResultSet error.", e);
				}
			if (foreignKeys != null)
				try {
					foreignKeys.close();
				} catch (SQLException e) {
					logger.warn("Close ResultSet error.", e);
				}
			if (pforeignKeys != null)
				try {
					pforeignKeys.close();
				} catch (SQLException e) {
					logger.warn("Close ResultSet error.", e);
				}
		}
	}

}
