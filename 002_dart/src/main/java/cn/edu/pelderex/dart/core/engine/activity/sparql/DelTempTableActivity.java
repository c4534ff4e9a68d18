/*
 * Drops temporary tables as one SQL batch, then unregisters each dropped table from the relation
 * space it was added with. Callers queue tables through addTempTableName, which adds a "drop
 * table" statement to the inherited batch and records the table against its space; direct addSql
 * is refused.
 */
package cn.edu.pelderex.dart.core.engine.activity.sparql;

import cn.edu.pelderex.dart.core.engine.activity.SqlBatchActivity;
import cn.edu.pelderex.dart.core.exceptions.DartCoreActivityCreateException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreActivityPerformException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationSpace;
import cn.edu.pelderex.dart.core.utils.UnifiedID;

import java.util.HashMap;
import java.util.Map;

public class DelTempTableActivity extends SqlBatchActivity{
	
	/**
	 * Keyed by the table's unified ID; the value is the relation space the table is removed from
	 * once the drops have run.
	 */
	Map<String, IRelationSpace> tables = new HashMap<String, IRelationSpace>();
	
	public DelTempTableActivity(IDbRes dbRes)throws DartCoreActivityCreateException{
		super(dbRes);
	}
	
	@Override
	public void addSql(String sql){
		// Throws on every direct call, so each queued drop always has a matching registry entry.
		throw new DartCoreRuntimeException("Use addTempTableName instead!!");
	}
	
	public void addTempTableName(IRelationSpace tempRs, String tempTable){
		String tempTableUri = UnifiedID.getTableUnifiedID(tempRs, tempTable);
		tables.put(tempTableUri, tempRs);
		
		super.addSql("drop table "+tempTable);
	}
	
	@Override
	protected Object execActivity()throws DartCoreActivityPerformException{
		Object obj = super.execActivity();
		
		// remove the dropped temp tables from their relation spaces
		for(String table: tables.keySet()){
			IRelationSpace rs = tables.get(table);
			// Reached only after the batch returns normally; if super.execActivity throws, no
			// table is unregistered.
			rs.removeRelation(table);
		}
		
		return obj;
	}
}
