/*
 * Runs one SQL query and a companion count query against a JDBC database resource, and wraps the
 * rows as a named query result. The constructor rejects any resource that is not a JdbcDbRes. Both
 * column-name maps must be set through their setters before execution, since checkExecutable marks
 * the activity not executable while either is null. execActivity sets the row count from the count
 * query and attaches both maps. It also attaches every relation the plan queried as data sources
 * and names the result with the temp table name.
 */
package cn.edu.pelderex.dart.core.engine.activity.sparql;

import cn.edu.pelderex.dart.core.engine.activity.AbstractActivity;
import cn.edu.pelderex.dart.core.exceptions.DartCoreActivityCreateException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreActivityPerformException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.query.sqlplan.ISqlPlan;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.query.sqlplan.result.impl.ResultSetQueryResult;
import cn.edu.pelderex.dart.core.resregistry.metadata.impl.OracleSqlTypeHandler;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.impl.JdbcDbRes;
import cn.edu.pelderex.dart.core.resregistry.result.IDbResQueryResult;
import cn.edu.pelderex.dart.core.resregistry.result.impl.PagedJdbcDbResQueryResult;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqlAtomicQueryActivity extends AbstractActivity{
	private static final Log log = LogFactory.getLog(SqlAtomicQueryActivity.class);
	
	/**
	 * Used only as the name given to the returned result.
	 */
	String tempTableName;
	
	ISqlPlan plan = null;
	IDbRes dbRes = null;
	String sql = null;
	String countSql = null;
	Class resultClass = null;
	IQueryResult isqr = null;
	private Map<String, IValueNode> selectName2ValueNode = null; 
	private Map<IValueNode, String> valueNode2SelectName =  null;
	
	public SqlAtomicQueryActivity(ISqlPlan plan, IDbRes dbRes, String sql, String countSql, Class resultClass, String tempTableName) 
	throws DartCoreActivityCreateException{
		if(dbRes instanceof JdbcDbRes){
			this.dbRes = (JdbcDbRes)dbRes;
		}
		else{
			throw new DartCoreActivityCreateException(dbRes.getUnifiedID()+" is not supported by SqlAtomicQueryActivity");
		}
		this.plan = plan;
		this.sql = sql;
		this.countSql = countSql;
		this.resultClass = resultClass;
		this.tempTableName = tempTableName;
}
	
	protected Object execActivity()throws DartCoreActivityPerformException{
		if(log.isDebugEnabled()){
			log.debug("Exec SqlAtomic Query: "+sql);
			log.debug("===== var to column name ===");
			for(IValueNode var : valueNode2SelectName.keySet()){
				log.debug(var+" => "+valueNode2SelectName.get(var));
			}
		}
		
		try{
			if(dbRes.getSqlTypeHandler() instanceof OracleSqlTypeHandler){
				// With the Oracle type handler, every double quote in both statements becomes a
				// single quote before execution, so "x" is sent as 'x'.
				sql = sql.replace('"', '\'');
				countSql = countSql.replace('"', '\'');
			}
			IDbResQueryResult result = dbRes.execQuery(sql, resultClass);
			// The count query is always read as a PagedJdbcDbResQueryResult, whatever resultClass
			// is. The first column of its first row is parsed as an int, and a non-numeric value
			// throws here.
			IDbResQueryResult countqr = dbRes.execQuery(countSql, PagedJdbcDbResQueryResult.class);
			if(countqr.next()){
				int count = Integer.valueOf(countqr.getString(1));
				result.setRowCount(count);
				
				IQueryResult isqr = new ResultSetQueryResult(result, dbRes.getSqlTypeHandler());
				
				isqr.setSelectName2ValueNode(selectName2ValueNode);
				isqr.setValueNode2SelectName(valueNode2SelectName);
				
				// A set collapses relations listed under several keys of getQueriedTables, so each
				// data source appears once.
				Set<IRelation> relations = new HashSet<IRelation>();
				for(Set<IRelation> sr : plan.getQueriedTables().values()){
					relations.addAll(sr);
				}
				isqr.setDataSources(relations.toArray(new IRelation[relations.size()]));
				isqr.setName(tempTableName);
			
				setThisSuccessful(true);
				return isqr;
			}
			else{
				// A count query with no row leaves the total unknown; this exception is wrapped by
				// the catch below like any other failure.
				throw new DartCoreRuntimeException("Execute SqlAtomic Error. Can't get Result Row Count.");
			}
		}
		catch (Exception e) {
			// Every failure in the block, including parse and missing-count errors, surfaces as a
			// perform exception carrying the activity description.
			throw new DartCoreActivityPerformException("Activity: "+getDescription(), e);
		}
	}
	
	/**
	 * Prefixes each line with tabSize tabs; for example, tabSize 2 yields "\t\t<--
	 * SqlAtomicQueryActivity start -->" and then two deeper-indented lines.
	 */
	public String getDescription(int tabSize){
		StringBuilder tab = new StringBuilder(); 
		for(int i=0; i<tabSize; i++){
			tab.append("\t");
		}
		return tab+"<-- SqlAtomicQueryActivity start -->\n"
		+tab+"\tat "+dbRes.getUnifiedID()+"\n"
		+tab+"\twith sql: "+sql+"\n";
	}
	
	public void close(){
		// A repeated close returns early and leaves the state unchanged.
		if(isClosed()) return;
		
		dbRes = null;
		sql = null;
		resultClass = null;
		selectName2ValueNode = null; 
		valueNode2SelectName =  null;
		super.close();
	}

	protected void checkExecutable(){
		// If any of these five fields is null, the activity is marked not executable without
		// consulting the superclass check.
		if(dbRes==null||sql==null||resultClass==null||selectName2ValueNode==null||valueNode2SelectName==null){
			setExecutable(false);
		}
		else{
			super.checkExecutable();
		}
	}

	public void setSelectName2ValueNode(Map<String, IValueNode> selectName2ValueNode) {
		this.selectName2ValueNode = selectName2ValueNode;
	}


	public void setValueNode2SelectName(Map<IValueNode, String> valueNode2SelectName) {
		this.valueNode2SelectName = valueNode2SelectName;
	}
}
