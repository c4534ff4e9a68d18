/*
 * Plans one SQL query whose joins span several database resources. addFromInfo records each
 * resource the joins touch; generateActivities then makes one SqlInOneDbRes child per resource,
 * all sharing the same temp relation space, alias generator and temp-table map. With one child,
 * that child's activities are the whole plan; otherwise the children run in parallel, then this
 * plan's own query joins their temp tables, and release work, including dropping the temp tables,
 * runs in parallel afterwards. The protected overrides write FROM, SELECT, ORDER BY and WHERE text
 * against the temp-table columns found through tempTables.
 */
package cn.edu.pelderex.dart.core.sparql.sql;

import cn.edu.pelderex.dart.core.engine.activity.ParallelActivity;
import cn.edu.pelderex.dart.core.engine.activity.SeriesActivity;
import cn.edu.pelderex.dart.core.engine.activity.sparql.DelTempTableActivity;
import cn.edu.pelderex.dart.core.exceptions.DartCoreActivityCreateException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.query.sqlplan.ISqlPlan;
import cn.edu.pelderex.dart.core.resregistry.model.IDbModel;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationSpace;
import cn.edu.pelderex.dart.core.sparql.AliasKey;
import cn.edu.pelderex.dart.core.sparql.IConditionInfo;
import cn.edu.pelderex.dart.core.sparql.IJoinInfo;
import cn.edu.pelderex.dart.core.sparql.SqlContext;
import cn.edu.pelderex.dart.core.sparql.impl.ConstraintConditionInfoAdapter;
import cn.edu.pelderex.dart.core.sparql.impl.VarNode;
import cn.edu.pelderex.dart.core.utils.SparqlCoreSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqlInMultiDbRes extends SqlInOneDbRes {
	private static final Log log = LogFactory.getLog(SqlInMultiDbRes.class);

	public SqlInMultiDbRes() {
		// Sets the inherited flag to false; generateActivities decides per child whether a temp
		// database is used.
		super.needTempDb = false;
	}
	//======================================
	// Fields:
	//======================================
	// Gather Information:
	Set<IDbRes> relatedDbRes = new LinkedHashSet<IDbRes>();
	
	/**
	 * Filled by generateActivities, one plan per related resource in the set's order.
	 */
	List<ISqlPlan> childs = new ArrayList<ISqlPlan>();
	
	//======================================
	// Public Methods:
	//======================================
	
	public void addFromInfo(IJoinInfo ji) {
		// The LinkedHashSet keeps first-seen order and drops duplicates; that order fixes each
		// child's index and its "tempCol" suffix.
		relatedDbRes.addAll(ji.getRelatedDbRes());
		super.addFromInfo(ji);
	}
	
	public ActivityPair generateActivities() {
		Set<ActivityPair> actPairs = new HashSet<ActivityPair>();
		
		// 1. 分配临时空间
		tempRs = SparqlCoreSettings.getInstance().getSparqlResReg().chooseTempDbSpace();
		// chooseTempDbSpace may return no space.
		if( tempRs == null ) {
			// A query on one resource needs no temp database; its result table is then named in
			// that resource's own null space.
			if( relatedDbRes.size() > 1 ) {
				log.error("Join between multiple datasource, but temp database is not available!");
				throw new DartCoreRuntimeException("Can't find temp database!");
			}
			// Picks the null relation space of the single resource; if it has several, the last
			// one found wins.
			for( IRelationSpace rs : relatedDbRes.iterator().next().getRelationSpaces() )
				if( rs.isNull() ) tempRs = rs;
		}
		// This plan's own query targets the database of the chosen space.
		super.dbRes = tempRs.getDbRes();
		
		// 2. 初始化
		super.tempTables = new HashMap<AliasKey, AliasKey>();
		// Both the map and the generator are passed into every child, so aliases the children
		// record are the ones this plan's own SQL looks up later.
		super.akGenarator = new TempAliasKeyGenarator(tempRs);
		
		// 3. 查看需要几个临时表
		boolean needTempDb = relatedDbRes.size() > 1;
		int i = 0;
		for( IDbRes dbRes : relatedDbRes ) {
			// Children get suffixes in resource order, e.g. the second resource gets "tempCol1".
			// Every child receives the same froms, selects and wheres.
			SqlInOneDbRes sqlPlan = new SqlInOneDbRes(dbRes, needTempDb, tempRs, tempTables, akGenarator, "tempCol" + ( i ++));
			childs .add(sqlPlan);
			sqlPlan.setFroms(super.froms);
			sqlPlan.setSelects(super.selects);
			sqlPlan.setWheres(super.wheres);
			// With a temp database, order and limit apply to the joined rows, not to each part.
			if( super.hasOrderBy && !needTempDb ) {
				sqlPlan.setHasOrderBy(true);
				sqlPlan.SetOrderBys(super.OrderBys);
			} 
			if( super.hasLimit && !needTempDb ) {
				sqlPlan.hasLimit = true;
				sqlPlan.setLimitNum(super.limitNum);
			}
			// Distinct is passed on in both cases, unlike order and limit.
			sqlPlan.setDistinct(super.IsDistinct);
			sqlPlan.setVar2DbModel(super.var2DbModel);
			
			actPairs.add(sqlPlan.generateActivities());
		}

		// 4. 生成活动，合并
		if( actPairs.size() == 1 ) {
			ActivityPair actPair = actPairs.iterator().next();
			if( log.isDebugEnabled() ) {
				log.debug("\n===== Solution Binding =====");
				for (AliasKey ak : tempTables.keySet()) {
					log.debug(ak.getVarName() + " => " + ak.getAlias());
				}
				log.debug("");
			}
			return actPair;
		} else {
			
			// Builds this plan's own query against the temp database, using the dbRes and
			// tempTables set above.
			ActivityPair actPair = super.generateActivities();

			ParallelActivity p_act = new ParallelActivity();
			ParallelActivity release_act = new ParallelActivity();
			for( ActivityPair ap : actPairs ) {
				p_act.addActivity(ap.mainAct);
				if( ap.releaseAct != null ) {
					release_act.addActivity(ap.releaseAct);
				}
			}
			
			// The series puts the join after the parallel block, so it starts only once every
			// child has finished.
			SeriesActivity rsAct = new SeriesActivity();
			rsAct.appendActivity(p_act);
			rsAct.appendActivity(actPair.mainAct);
			
			if( log.isDebugEnabled() ) {
				log.debug("\n===== Solution Binding =====");
				for (AliasKey ak : tempTables.values()) {
					log.debug(ak.getVarName() + " => " + ak.getAlias());
				}
				log.debug("");
			}
			
			if( actPair.releaseAct != null ) {
				release_act.addActivity(actPair.releaseAct);
			}
			// Gathers the temp table names of every child; this local list hides the tempTables
			// field.
			List<String> tempTables = new ArrayList<String>();
			for( ISqlPlan child : childs ) {
				tempTables.addAll(((SqlInOneDbRes) child).tempTableNames);
			}
			try {
				if( !tempTables.isEmpty() ) {
					// A delete activity is added only when some temp table exists; if creating it
					// fails, the error is logged and the release runs without it.
					DelTempTableActivity delAct = new DelTempTableActivity(helper.getTempDbRes());
					for( String tempTable : tempTables ) {
						delAct.addTempTableName(tempRs, tempTable);
					}
					release_act.addActivity(delAct);
				}
			} catch (DartCoreActivityCreateException e) {
				log.error("TempDb Resource Release Activity Create Error.", e);
			}
			// The main activity is the series; the release activity holds every child's release,
			// this plan's release and the delete.
			return new ActivityPair(rsAct, release_act);
		}
	}
	
	public String getDescription() {
		// Only the start and end banners are written.
		StringBuilder sb = new StringBuilder("\n\t\t===== [Sparql] Sql Join Start =====\n");
		
		sb.append("\n\t\t===== [Sparql] Sql Join End =====\n");
		return sb.toString();
	}
	
	@Override
	public Map<QName, Set<IRelation>> getQueriedTables() {
		Map<QName, Set<IRelation>> map = new HashMap<QName, Set<IRelation>>();
		for( ISqlPlan plan : childs ) {
			// If two children report the same QName, the later child's set replaces the earlier
			// one.
			map.putAll(plan.getQueriedTables());
		}
		return map;
	}
	
	//======================================
	// Protected Methods:
	//======================================
	protected Set<SqlContext> generateFromPart(Set<SqlContext> sqlContexts) {
		SqlContext sqlContext = null;
		for (IJoinInfo src : froms) {
			// Exactly one context is expected, and the first one is taken before the first
			// fragment is appended.
			assert 1 == sqlContexts.size();
			if (sqlContext == null)
				sqlContext = sqlContexts.iterator().next();
			// Each join info appends to the context it is given and returns the context the next
			// one builds on.
			sqlContext = src.generateSQLFrom(sqlContext, tempTables);
			sqlContext.getStringBuilder().append(", ");
		}
		StringBuilder everySb = sqlContext.getStringBuilder();
		// Drops only the last comma: "A a, B b, " becomes "A a, B b ", keeping the trailing space.
		everySb.deleteCharAt( everySb.lastIndexOf(",") );
		return Collections.singleton(sqlContext);
	}

	protected boolean extraceSelect(SqlContext sc, AliasKey ak_tr, StringBuilder newSb, AliasKey ak) {
		// Unmapped keys, keys whose model is not a column, and keys whose father alias the context
		// has not mapped all return false.
		AliasKey mappedAk = tempTables.get(ak);
		if( mappedAk == null ) {
			return false;
		}
		AliasKey tempr_ak = mappedAk.getFather();
		IDbModel dm = mappedAk.getDbModel();
		if( dm instanceof IRelationColumn 
				&& sc.isAliasMapped(ak.getFather())){ 
			IRelationColumn rc = (IRelationColumn) dm;
			// With father alias t0, column c and mapped alias v this writes "t0.c v, ".
			newSb.append(tempr_ak.getAlias()).append(".").append(rc.getColumnName())
			.append(" ").append(mappedAk.getAlias()).append(", ");
			
			IValueNode vn = new VarNode(mappedAk.getVarName());
			// Both maps are updated, so the output column can be found by variable and the
			// variable by column name.
			super.valueNode2colName.put(vn, mappedAk.getAlias());
			super.colName2valueNode.put(mappedAk.getAlias(), vn);
			return true;
		}
		return false;
	}

	/**
	 * As extraceSelect, the column of ak in its temp table, but only "alias.column, " is written.
	 */
	protected boolean extraceOrderBy(SqlContext sc, AliasKey ak_tr, StringBuilder newSb, AliasKey ak) {
		AliasKey mappedAk = tempTables.get(ak);
		if( mappedAk == null || !(mappedAk.getDbModel() instanceof IRelationColumn)
				|| !sc.isAliasMapped(ak.getFather()) ) {
			return false;
		}
		// With father alias t0 and column c this writes "t0.c, ", with no output alias.
		newSb.append(mappedAk.getFather().getAlias()).append(".")
		.append(((IRelationColumn) mappedAk.getDbModel()).getColumnName()).append(", ");
		return true;
	}

	protected String extractWhere(IConditionInfo ci, SqlContext sc) {
		if( ci instanceof ConstraintConditionInfoAdapter )
			((ConstraintConditionInfoAdapter)ci).setDbType(dbRes.getDbType());
		return ci.generateSQL(sc, tempTables);
	}
}
