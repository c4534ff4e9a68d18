/*
 * Builds, for each query result, the SQL that creates a temporary table on the configured JDBC
 * resource and the parameterized insert statement for that table, and keeps both in a per-result
 * record. setTempDbRes must run first, because the table names and column types come from that
 * resource. createLocalRelation fills the record and also indexes the new table's columns by the
 * value node each result column carries. getTempColumns can then map a value node to every temp
 * column that holds it. The getters keyed by a query result work only after createLocalRelation
 * has stored that result.
 */
package cn.edu.pelderex.dart.core.resregistry.tempdb.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreResultInvalidException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResultMetaData;
import cn.edu.pelderex.dart.core.query.sqlplan.util.DartLocalTableNameGenerator;
import cn.edu.pelderex.dart.core.resregistry.metadata.IDbResSqlTypeHandler;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.resregistry.model.RelationBuilder;
import cn.edu.pelderex.dart.core.resregistry.model.impl.JdbcDbRes;
import cn.edu.pelderex.dart.core.resregistry.tempdb.ITempDbResHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleJDBCTempDbResHelper implements ITempDbResHelper{
	private static final Log log = LogFactory.getLog(SimpleJDBCTempDbResHelper.class);
	private static final String TEMP_COLUMN_NAME_PREFIX="TCOL_LR_";
	/**
	 * Default of 50 rows per insert batch, changed only through setInsertBatchSize.
	 */
	AtomicInteger insertBatchSize=new AtomicInteger(50);
	/**
	 * Keyed by query result; an entry appears only after both createTable and insertRecords
	 * succeed.
	 */
	Map<IQueryResult,TempTableInfo> localRelations=new ConcurrentHashMap<IQueryResult,TempTableInfo>();
	/**
	 * Both are set by setTempDbRes and needed by createTable for the table name and the column
	 * type strings.
	 */
	QName dbResQName; JdbcDbRes dbRes;
	/**
	 * Each value node maps to the columns that hold it across all temp tables, in creation order;
	 * a node seen in two results gets two columns.
	 */
	Map<IValueNode,Queue<IRelationColumn>> valueNode2RelationColumn=new ConcurrentHashMap<IValueNode, Queue<IRelationColumn>>();
	/**
	 * Counter passed to the table name generator; getAndIncrement gives each createTable call a
	 * distinct value, e.g. 0 then 1.
	 */
	private AtomicInteger tempTableCount=new AtomicInteger(0);

	@Override
	public String[] getCreateSqls(IQueryResult isqr) {
		// Throws NullPointerException if createLocalRelation has not yet stored this result; the
		// same holds for the two getters below.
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
	
	/**
	 * Per-result record holding the create statements, insert statement, table name and relation
	 * of one temp table.
	 */
	class TempTableInfo{
		List<String> createSqls=new ArrayList<String>();
		String prepareStmt,tableName;
		IRelation relation;
		public String[] getCreateSqls(){
			// Returns a new array, so callers cannot add to the internal list.
			return createSqls.toArray(new String[createSqls.size()]);
		}
		public void addCreateSql(String createSql){
			this.createSqls.add(createSql);
		}
		public String getPrepareStmt() {
			return prepareStmt;
		}
		public void setPrepareStmt(String prepareStmt) {
			this.prepareStmt = prepareStmt;
		}
		public IRelation getRelation() {
			return relation;
		}
		public void setRelation(IRelation relation) {
			this.relation = relation;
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
		TempTableInfo info=new TempTableInfo();
		try {
			// Order matters: createTable sets the table name that insertRecords uses to build the
			// insert statement.
			createTable(isqr,info);
			insertRecords(isqr,info);
			// Stored last, so a failure in either step leaves no entry for this result.
			localRelations.put(isqr,info);
		} catch (DartCoreResultInvalidException e) {
			throw new DartCoreRuntimeException("Create Temp Table Error.",e);
		} catch (SQLException e) {
			throw new DartCoreRuntimeException("Create Temp Table Error.",e);
		}
	}

	/**
	 * E.g. 3 gives TCOL_LR_3; columns are numbered from 1, like the result metadata.
	 */
	private String generateTempColumnNameByIndex(int i){
		return new StringBuilder(TEMP_COLUMN_NAME_PREFIX).append(i).toString();
	}
	private void createTable(IQueryResult isqr,TempTableInfo info) throws DartCoreResultInvalidException, SQLException{
		IQueryResultMetaData metaData =isqr.getMetaData();
		int columnCount=metaData.getColumnCount();
		String tempTable=DartLocalTableNameGenerator.getNewTableName(dbResQName, this, tempTableCount.getAndIncrement());
		// These properties describe the new table to RelationBuilder: database QName, table name
		// and, added after the loop, the comma-separated column list.
		Properties props=new Properties();
		props.setProperty(RelationBuilder.dbNamespace, dbResQName.getNamespaceURI());
		props.setProperty(RelationBuilder.dbLocalpart, dbResQName.getLocalPart());
		props.setProperty(RelationBuilder.tablename, tempTable);
		info.setTableName(tempTable);
		StringBuilder createSql=new StringBuilder("create table ");
		createSql.append(tempTable)
		.append(" ( ");
		IDbResSqlTypeHandler sqlTypeHandler=dbRes.getSqlTypeHandler();
		StringBuilder tableColumns=new StringBuilder();
		// Columns 1 to n-1 each end in a comma, and the last one is appended after the loop so the
		// statement closes with ')'. For two columns the SQL is 'create table T ( TCOL_LR_1 a,
		// TCOL_LR_2 b)' and the column list is 'TCOL_LR_1,TCOL_LR_2', where a and b are the
		// handler's type strings.
		for(int i=1;i<columnCount;i++){
			String tempColumnName=generateTempColumnNameByIndex(i);
			tableColumns.append(new StringBuilder(tempColumnName).append(",").toString());
			int sqlType= isqr.getMetaData().getSqlType(i);
			long colSize=isqr.getMetaData().getColumnSize(i);
			// The resource's type handler turns the JDBC type and size into the column type text.
			String createStr=sqlTypeHandler.getCreateString(sqlType, colSize);
			createSql.append(tempColumnName).append(" ").append(createStr).append(", ");
			
		}
		String tempColumnName=generateTempColumnNameByIndex(columnCount);
		tableColumns.append(tempColumnName);
		int sqlType= isqr.getMetaData().getSqlType(columnCount);
		long colSize=isqr.getMetaData().getColumnSize(columnCount);
		String createStr=sqlTypeHandler.getCreateString(sqlType, colSize);
		createSql.append(tempColumnName).append(" ").append(createStr).append(")");
		props.setProperty(RelationBuilder.columns,tableColumns.toString());
		if (log.isDebugEnabled()) log.debug(createSql.toString());
		info.addCreateSql(createSql.toString());
		// The relation's columns are looked up below by the same generated names.
		IRelation r=RelationBuilder.buildRelation(props);
		// The contains-then-put on the map is not atomic by itself, so it runs under the instance
		// lock that getTempColumns also takes.
		synchronized (this) {
			for(int i=1;i<=columnCount;i++){
				IValueNode vn=metaData.getValueNode(i);
				IRelationColumn rc=r.getColumn(generateTempColumnNameByIndex(i));
				if (valueNode2RelationColumn.containsKey(vn)) {
					Queue<IRelationColumn> rcs=valueNode2RelationColumn.get(vn);
					rcs.add(rc);
				}else {
					Queue<IRelationColumn> rcs=new ConcurrentLinkedQueue<IRelationColumn>();
					rcs.add(rc);
					valueNode2RelationColumn.put(vn, rcs);
				}
			}
		}
		info.setRelation(r);
	}
	
	/**
	 * Only builds the parameterized insert statement and writes no rows here. For three columns it
	 * yields 'insert into T (TCOL_LR_1, TCOL_LR_2, TCOL_LR_3)  values (?, ?, ?)'.
	 */
	private void insertRecords(IQueryResult isqr,TempTableInfo info) throws SQLException, DartCoreResultInvalidException {
		//Batch Insert
		IQueryResultMetaData metaData=isqr.getMetaData();
		int columnCount=metaData.getColumnCount();
		StringBuilder insertPart=new StringBuilder("insert into ").append(info.getTableName()).append(" (");
		StringBuilder valuesPart=new StringBuilder(" values (");
		for (int i=1;i<columnCount;i++) {
			String col=generateTempColumnNameByIndex(i);
			insertPart.append(col).append(", ");
			valuesPart.append("?, ");
		}
		String col=generateTempColumnNameByIndex(columnCount);
		insertPart.append(col).append(") ");
		valuesPart.append("?)");
		insertPart.append(valuesPart);
		if (log.isDebugEnabled()) log.debug(insertPart.toString());
		info.setPrepareStmt(insertPart.toString());
	}
	@Override
	public synchronized IRelationColumn[] getTempColumns(IValueNode vn) {
		Queue<IRelationColumn> rcs=valueNode2RelationColumn.get(vn);
		if (rcs==null) return new IRelationColumn[]{};
		return rcs.toArray(new IRelationColumn[rcs.size()]);
	}
	@Override
	public synchronized String[] getTempTableNames() {
		List<String> names=new ArrayList<String>();
		for(TempTableInfo info:localRelations.values()){
			names.add(info.getTableName());
		}
		return names.toArray(new String[names.size()]);
	}
	@Override
	public synchronized void setTempDbRes(IDbRes dbRes) {
		if (dbRes instanceof JdbcDbRes){
			this.dbRes=(JdbcDbRes)dbRes;
		}
		dbResQName=this.dbRes.getDbResQName();
	}
	@Override
	public IDbRes getTempDbRes() {
		return dbRes;
	}
	@Override
	public int getInsertBatchSize() {
		return insertBatchSize.get();
	}
	/**
	 * Not part of ITempDbResHelper, so callers need this concrete type to change the value.
	 */
	public void setInsertBatchSize(int insertBatchSize) {
		this.insertBatchSize.set(insertBatchSize);
	}
}
