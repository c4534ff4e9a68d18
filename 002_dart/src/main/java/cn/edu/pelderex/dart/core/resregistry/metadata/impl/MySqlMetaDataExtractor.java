/*
 * Reads table metadata for a MySQL connection and groups the tables it keeps into relation spaces
 * keyed by unified ID. extractMetaData first registers the empty-name relation space, then lists
 * every table in the connection's current catalog. It drops tables that the exclude filter matches
 * or the include filter rejects. Each kept table becomes a Relation inside the relation space for
 * its schema, and its columns come from addColumns. The result set is closed on every exit path,
 * and a SQLException reaches the caller as a DartCoreRuntimeException.
 */
package cn.edu.pelderex.dart.core.resregistry.metadata.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.resregistry.metadata.IMetaDataExtractor;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationSpace;
import cn.edu.pelderex.dart.core.resregistry.model.impl.Relation;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MySqlMetaDataExtractor extends SimpleJDBCMetaDataExtractor
		implements IMetaDataExtractor {
	private static final Log logger = LogFactory
			.getLog(MySqlMetaDataExtractor.class);

	@Override
	public Map<String, IRelationSpace> extractMetaData(Connection conn,
			IDbRes dbRes) {
		// 创建一个空RelationSpace，提供RelationSpace为空的属性
		createRelationSpace(dbRes, IRelationSpace.NULL_RELATION_SPACE_NAME);
		// One entry per unified ID: if two tables yield relation spaces with the same ID, the
		// later put replaces the earlier map entry.
		Map<String, IRelationSpace> relationSpaces = new HashMap<String, IRelationSpace>();
		// The include filter is built from dbRes.getIncludeFilters() and the exclude filter from
		// dbRes.getExcludeFilters(); both are tested against the bare table name only.
		TableNameFilter in_filter = new TableNameFilter(
				dbRes.getIncludeFilters(), true);
		TableNameFilter ex_filter = new TableNameFilter(
				dbRes.getExcludeFilters(), false);
		// Kept outside the try so the finally block can close it.
		ResultSet tables = null;
		try {
			DatabaseMetaData metadata = conn.getMetaData();
			if (logger.isDebugEnabled()) {
				logger.debug("Extracted Database MetaData");
				logger.debug(new StringBuilder().append("Driver Name:")
						.append(metadata.getDriverName()).toString());
				logger.debug(new StringBuilder().append("Driver Version:")
						.append(metadata.getDriverVersion()).toString());
				logger.debug(new StringBuilder().append("User Name:")
						.append(metadata.getUserName()).toString());
				logger.debug(new StringBuilder().append("URL:")
						.append(metadata.getURL()).toString());
			}

			// The current catalog limits getTables to this database; the null name, schema and
			// type patterns list every table in it.
			String catalog = conn.getCatalog();
			// MySql支持catalog查询,而不支持TABLE_SCHEMA(读取catalog的namespace地址冲突)
			tables = metadata.getTables(catalog, null, null, null);

			while (tables.next()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Extracting Table MetaData");
				}
				tables.getString("TABLE_CAT");
				String tableSchema = tables.getString("TABLE_SCHEM");
				String tableName = tables.getString("TABLE_NAME");
				tables.getString("TABLE_TYPE");

				// The exclude filter wins: a table matched by both filters is skipped.
				if (ex_filter.matches(tableName)
						|| (!in_filter.matches(tableName))) {
					if (logger.isDebugEnabled()) {
						logger.debug(new StringBuilder()
								.append("Table: ").append(tableName)
								.append(" is filted!").toString());
					}
					continue;
				}
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder().append("Table Name: ")
							.append(tableName).append(" find!").toString());
					logger.debug(new StringBuilder().append("Table Schema: ")
							.append(tableSchema).append(" find!").toString());
					logger.debug("Extracting Table MetaData");
				}
				// The schema column from getTables names the relation space, which is why spaces
				// group tables by schema.
				IRelationSpace rs = createRelationSpace(dbRes, tableSchema);
				IRelation r = new Relation(rs, tableName);
				rs.addRelation(r);
				// The columns are looked up by catalog and table name with a null schema pattern,
				// matching how the tables were listed.
				addColumns(metadata, catalog, null, tableName, r);
				relationSpaces.put(rs.getUnifiedID(), rs);
			}

			return relationSpaces;
		} catch (SQLException e) {
			// A driver failure while listing tables or columns stops the whole extraction, and no
			// partial map is returned.
			throw new DartCoreRuntimeException("Extract MetaData Error.", e);
		} finally {
			// Runs on return and on exception, so the cursor is released either way; a close
			// failure is only logged and does not hide the result.
			if (tables != null)
				try {
					tables.close();
				} catch (SQLException e) {
					logger.warn("Close ResultSet error.", e);
				}
		}
	}
}
