/*
 * Builds, for each query result, the SQL needed to copy it into a temporary table on a JDBC
 * resource: one CREATE TABLE statement and one parameterized INSERT, stored together in a
 * TempTableInfo keyed by the result. No SQL is executed here; callers fetch the strings through
 * getCreateSqls, getPrepareStmt and getTempTableName. Column types come from the temp resource's
 * type handler, so setTempDbRes must run before createLocalRelation, and each getter needs
 * createLocalRelation to have run for the same result first. The insert batch size is only held
 * here for callers to read.
 */
package cn.edu.pelderex.dart.core.sparql.sql;

import cn.edu.pelderex.dart.core.exceptions.DartCoreResultInvalidException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResultMetaData;
import cn.edu.pelderex.dart.core.resregistry.metadata.IDbResSqlTypeHandler;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.resregistry.model.impl.JdbcDbRes;
import cn.edu.pelderex.dart.core.resregistry.tempdb.ITempDbResHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleJDBCTempDbResHelper4Sparql implements ITempDbResHelper {
	
	private static final Log log = LogFactory.getLog(SimpleJDBCTempDbResHelper4Sparql.class);
	
	/**
	 * Starts at 50; held atomically so the setter and getter need no lock.
	 */
	AtomicInteger insertBatchSize = new AtomicInteger(50);
	/**
	 * Keyed by the query result; an entry is added only after both SQL strings were built without
	 * error.
	 */
	Map<IQueryResult, TempTableInfo> localRelations = new ConcurrentHashMap<IQueryResult, TempTableInfo>();
	
	QName dbResQName;
	JdbcDbRes dbRes;
	
	Map<IValueNode, Queue<IRelationColumn>> valueNode2RelationColumn = new ConcurrentHashMap<IValueNode, Queue<IRelationColumn>>();

	@Override
	public String[] getCreateSqls(IQueryResult isqr) {
		return localRelations.get(isqr).getCreateSqls();
	}

	@Override
	public String getPrepareStmt(IQueryResult isqr) {
		return localRelations.get(isqr).getPrepareStmt();
	}
	
	@Override
	public String getTempTableName(IQueryResult isqr) {
		return localRelations.get(isqr).getTableName();
	}
	
	////////////////////////////////////////
	
	class TempTableInfo {
		List<String> createSqls = new ArrayList<String>();
		String prepareStmt;
		String tableName;
		IRelation relation;

		public String[] getCreateSqls() {
			// Returns a fresh array, so callers cannot change the stored list through it.
			return createSqls.toArray(new String[createSqls.size()]);
		}

		public void addCreateSql(String createSqls) {
			this.createSqls.add(createSqls);
		}

		public String getPrepareStmt() {
			return prepareStmt;
		}

		public void setPrepareStmt(String prepareStmt) {
			this.prepareStmt = prepareStmt;
		}

		public String getTableName() {
			return tableName;
		}

		public void setTableName(String tableName) {
			this.tableName = tableName;
		}
	}
	
	@Override
	public void createLocalRelation(IQueryResult isqr) {
		TempTableInfo info = new TempTableInfo();
		// The put comes last, so a failure in either step leaves no entry for this result.
		try {
			createTable(isqr, info);
			insertRecords(isqr, info);
			localRelations.put(isqr, info);
		} catch (DartCoreResultInvalidException e) {
			// Both checked exceptions are wrapped in the same unchecked exception, so callers need
			// not declare them.
			throw new DartCoreRuntimeException("Create Temp Table Error.", e);
		} catch (SQLException e) {
			throw new DartCoreRuntimeException("Create Temp Table Error.", e);
		}
	}

	private void createTable(IQueryResult isqr, TempTableInfo info) throws DartCoreResultInvalidException, SQLException {
		IQueryResultMetaData metaData = isqr.getMetaData();
		int columnCount = metaData.getColumnCount();
		
		// The result's own name becomes the table name, and insertRecords later reads it back from
		// info.
		String tempTable = isqr.getName();
		info.setTableName(tempTable);
		
		StringBuilder createSql = new StringBuilder("create table ");
		createSql.append(tempTable).append(" ( ");
		
		IDbResSqlTypeHandler sqlTypeHandler = dbRes.getSqlTypeHandler();
		StringBuilder tableColumns = new StringBuilder();
		// Assumes at least one column: the loop stops one short so the last column can be written
		// after it without a trailing comma. Metadata indexes start at 1, hence i+1.
		for( int i = 0; i < columnCount - 1; i ++ ) {
			String tempColumnName = metaData.getColumnName(i+1);
			tableColumns.append(tempColumnName + ",");
			int sqlType = metaData.getSqlType( i+1 );
			long colSize = metaData.getColumnSize( i+1 );
			String createStr = sqlTypeHandler.getCreateString( sqlType, colSize );
			createSql.append(tempColumnName).append(" ").append(createStr).append(", ");
		}
		String tempColumnName = metaData.getColumnName(columnCount);
		tableColumns.append(tempColumnName);
		int sqlType = metaData.getSqlType( columnCount );
		long colSize = metaData.getColumnSize( columnCount );
		String createStr = sqlTypeHandler.getCreateString( sqlType, colSize );
		// With columns a and b this yields "create table T ( a <typeA>, b <typeB>)", where each
		// type string comes from the handler's getCreateString.
		createSql.append(tempColumnName).append(" ").append(createStr).append(")");

		if( log.isDebugEnabled() ) {
			log.debug(createSql.toString());
		}
		
		info.addCreateSql(createSql.toString());
	}

	private void insertRecords(IQueryResult isqr, TempTableInfo info) 
			throws SQLException, DartCoreResultInvalidException {
		IQueryResultMetaData metaData = isqr.getMetaData();
		int columnCount = metaData.getColumnCount();
		
		StringBuilder insertPart = new StringBuilder("insert into ").append(info.getTableName()).append(" (");
		StringBuilder valuesPart = new StringBuilder(" values (");
		// Builds the column list and one "?" per column in step, so the placeholder count always
		// equals the column count.
		for( int i = 0; i < columnCount - 1; i ++ ) {
			String col = metaData.getColumnName(i + 1);
			insertPart.append(col).append(", ");
			valuesPart.append("?, ");
		}
		String col = metaData.getColumnName(columnCount);
		insertPart.append(col).append(") ");
		valuesPart.append("?)");
		
		insertPart.append(valuesPart);
		if( log.isDebugEnabled() ) {
			log.debug(insertPart.toString());
		}
		// For columns a and b the stored text is "insert into T (a, b)  values (?, ?)"; the
		// statement is only recorded, not run.
		info.setPrepareStmt(insertPart.toString());
	}
	
	@Override
	public synchronized IRelationColumn[] getTempColumns(IValueNode vn) {
		Queue<IRelationColumn> rcs = valueNode2RelationColumn.get(vn);
		if( rcs == null ) {
			// A node with no mapping yields an empty array, never null.
			return new IRelationColumn[0];
		}
		return rcs.toArray(new IRelationColumn[rcs.size()]);
	}

	@Override
	public synchronized String[] getTempTableNames() {
		List<String> names = new ArrayList<String>();
		// Collects the names of every table built so far; a ConcurrentHashMap iteration may or may
		// not show tables added during the loop.
		for( TempTableInfo info : localRelations.values() ) {
			names.add(info.getTableName());
		}
		return names.toArray(new String[names.size()]);
	}

	@Override
	public synchronized void setTempDbRes(IDbRes dbRes) {
		if( dbRes instanceof JdbcDbRes ) {
			// Only a JdbcDbRes is stored; any other resource leaves the field as it was, and the
			// QName below is read from whatever dbRes then holds.
			this.dbRes= (JdbcDbRes) dbRes;
		}
		this.dbResQName = this.dbRes.getDbResQName();
	}

	@Override
	public IDbRes getTempDbRes() {
		return dbRes;
	}

	@Override
	public int getInsertBatchSize() {
		return insertBatchSize.get();
	}

	public void setInsertBatchSize(int insertBatchSize) {
		this.insertBatchSize.set(insertBatchSize);
	}
}
