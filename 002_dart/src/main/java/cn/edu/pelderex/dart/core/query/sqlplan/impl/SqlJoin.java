package cn.edu.pelderex.dart.core.query.sqlplan.impl;

import cn.edu.pelderex.dart.core.engine.IActivity;
import cn.edu.pelderex.dart.core.engine.activity.ParallelActivity;
import cn.edu.pelderex.dart.core.engine.activity.RemoveExistTableActivity;
import cn.edu.pelderex.dart.core.engine.activity.SeriesActivity;
import cn.edu.pelderex.dart.core.engine.activity.SqlAtomicQueryActivity;
import cn.edu.pelderex.dart.core.engine.activity.SqlBatchActivity;
import cn.edu.pelderex.dart.core.engine.activity.SqlBatchInsertActivity;
import cn.edu.pelderex.dart.core.engine.activity.SqlCreateTempTableActivity;
import cn.edu.pelderex.dart.core.engine.activity.SqlJoinQueryActivity;
import cn.edu.pelderex.dart.core.exceptions.DartCoreActivityCreateException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreDBResourceNotFoundException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.query.ValueNode;
import cn.edu.pelderex.dart.core.query.sqlplan.ISqlPlan;
import cn.edu.pelderex.dart.core.query.sqlplan.JoinType;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.tempdb.ITempDbResHelper;
import cn.edu.pelderex.dart.core.utils.DartCoreSettings;

import com.hp.hpl.jena.rdf.model.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 含JOIN的查询计划，含有多个AtomicPlan，且之间存在一个JoinCondition， 进一步组织的子结构，可能为AtomicPlan，不可能为SquenceUnionPlan
 */

public class SqlJoin implements ISqlPlan {
	private static final Log log = LogFactory.getLog(SqlJoin.class);
	List<ISqlPlan> joinItems = new ArrayList<>();
	ITempDbResHelper helper = null;
	SqlAtomic localSqlAtomic;
	QName defaultDbRes = null;
	HashMap<Resource, ValueNode> valueNodes = null;
	private JoinType joinType;

	/**
	 * 
	 * @param valueNodes
	 *            the valueNodes in the Join
	 * @see #SqlJoin(QName, HashMap, JoinType)
	 * */
	public SqlJoin(HashMap<Resource, ValueNode> valueNodes) {
		// Leaves the temp database and join type unset, so getTempDbRes picks a temp database at
		// activity-generation time and SqlJoinQueryActivity receives a null join type.
		this(null, valueNodes, null);
	}

	/**
	 * 
	 * @param defaultDbRes
	 *            the QName of temp database resource
	 * @param valueNodes
	 *            the valueNodes in the Join
	 * @see ValueNode
	 * */
	public SqlJoin(QName defaultDbRes, HashMap<Resource, ValueNode> valueNodes,
			JoinType joinType) {
		this.defaultDbRes = defaultDbRes;
		this.valueNodes = valueNodes;
		this.joinType = joinType;
	}

	/**
	 * 
	 * This method is to add the sub plan(such as AtomQuery) of this join to its
	 * <code>joinItems</code>.
	 * 
	 * @param item
	 *            the part of the query plan to be added.
	 * 
	 */
	public void addJoinItems(ISqlPlan item) {
		joinItems.add(item);
	}

	@Override
	public void logPlan() {
		log.info(getDescription());
	}

	@Override
	public String getDescription() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n    ===== Sql Join Start =====");
		for (ISqlPlan plan : joinItems) {
			sb.append(plan.getDescription());
		}
		sb.append("    ===== Sql Join End =====\n");
		return sb.toString();
	}

	/**
	 * get the table from resource which should be queried
	 * 
	 * @return {@code Map<QName, Set<IRelation>>} contained the resource name with
	 *         query
	 */
	@Override
	public Map<QName, Set<IRelation>> getQueriedTables() {
		HashMap<QName, Set<IRelation>> dbres2tables = new HashMap<QName, Set<IRelation>>();

		for (ISqlPlan atoPlan : joinItems) {
			// the table sets of items on the same resource are merged into a new set
			for (Map.Entry<QName, Set<IRelation>> e : atoPlan.getQueriedTables().entrySet()) {
				if (!dbres2tables.containsKey(e.getKey()))
					dbres2tables.put(e.getKey(), new HashSet<IRelation>());
				dbres2tables.get(e.getKey()).addAll(e.getValue());
			}
		}
		return dbres2tables;
	}

	private IDbRes getTempDbRes() throws DartCoreDBResourceNotFoundException {
		if (this.defaultDbRes == null) {
			try {
				// The chosen temp database is cached in defaultDbRes, so later calls on this plan
				// reuse it instead of choosing again.
				this.defaultDbRes = DartCoreSettings.getInstance()
						.getDartResRegistry().chooseTempDb();
			} catch (Exception e) {
				log.error("Can't find a tempdb resource, check ResCatalog.", e);
				throw new DartCoreDBResourceNotFoundException(new QName("any#",
						"tempdb"), e);
			}
		}
		IDbRes dbRes = DartCoreSettings.getInstance().getDartResRegistry()
				.getDbRes(defaultDbRes);
		if (dbRes == null) {
			log.error("Cant' find the temp db resource: " + this.defaultDbRes
					+ ", maybe not registered!");
			throw new DartCoreDBResourceNotFoundException(this.defaultDbRes);
		}
		return dbRes;
	}

	/**
	 * Sets the helper field, which the temp-table activities and the drop statements below depend
	 * on.
	 */
	public void initTempDbResHelper() throws DartCoreDBResourceNotFoundException {
		IDbRes dbRes = getTempDbRes();
		this.helper = DartCoreSettings.getInstance().getTempDbResHelper(
				dbRes.getDbType());
		this.helper.setTempDbRes(dbRes);
	}

	@Override
	public ActivityPair generateActivities() {
		// 如果只有一个单独的子查询的话，生成对应的activity就可以了
		if (joinItems.size() == 1) {
			// With a single item no temp tables are built; the child's own activity pair is
			// returned unchanged.
			return joinItems.get(0).generateActivities();
		} else {
			// --JOIN_QUERY

			/*
			 * 1、将a,b,c建立在临时数据库中；
			 * 
			 * 2、对于tempdb中的表进行联合查询；
			 */
			ParallelActivity p_act = new ParallelActivity();
			ParallelActivity release_act = new ParallelActivity();
			try {
				// Must run before the loop, because each activity built below is handed
				// this.helper.
				initTempDbResHelper();
				ActivityPair actPair;
				for (ISqlPlan plan : joinItems) {
					actPair = plan.generateActivities();
					// Only atomic query results are copied into the temp database; other main
					// activities are left out of p_act, though their release activities are still
					// collected.
					if (actPair.mainAct instanceof SqlAtomicQueryActivity) {
						// 并行执行的是查询plan
						SeriesActivity s_act = new SeriesActivity();
						// 查询plan
						s_act.appendActivity(actPair.mainAct);
						// 把存在的临时表删除
						RemoveExistTableActivity removeAct = new RemoveExistTableActivity(
								this.helper);
						s_act.appendActivity(removeAct);
						// 在临时表库中建立这张表
						SqlCreateTempTableActivity creatAct = new SqlCreateTempTableActivity(
								this.helper);
						s_act.appendActivity(creatAct);
						// 写入临时表库
						SqlBatchInsertActivity insertAct = new SqlBatchInsertActivity(
								this.helper);
						s_act.appendActivity(insertAct);

						// The per-item series run in parallel with each other, and the join query
						// runs only after all of them finish.
						p_act.addActivity(s_act);
					}
					if (actPair.releaseAct != null) {
						release_act.addActivity(actPair.releaseAct);
					}
				}
			} catch (Exception e) {
				throw new DartCoreRuntimeException(
						"Genarate SqlJoin Activities Error.", e);
			}
			// 对于临时数据库里面的表进行查询
			Collection<ValueNode> vns = this.valueNodes.values();
			IActivity tempdbQueryAct = new SqlJoinQueryActivity(this, vns,
					this.helper, this.joinType);

			SeriesActivity rsAct = new SeriesActivity();
			rsAct.appendActivity(p_act);
			rsAct.appendActivity(tempdbQueryAct);

			// add clear temp table activity; the temp tables exist only once the query has run,
			// so their names are taken when the release is performed, before the batch checks that
			// it has statements
			try {
				SqlBatchActivity delAct = new SqlBatchActivity(
						this.helper.getTempDbRes()) {
					@Override
					protected void checkExecutable() {
						for (String tempTable : helper.getTempTableNames()) {
							addSql("drop table " + tempTable);
						}
						super.checkExecutable();
					}
				};
				release_act.addActivity(delAct);
			} catch (DartCoreActivityCreateException rse) {
				log.error("TempDb Resource Release Activity Create Error.",
						rse);
			}
			// The release slot is null when nothing needs releasing, so callers must check it
			// before using it.
			return new ActivityPair(rsAct,
					release_act.getActivityCount() == 0 ? null : release_act);
		}
	}
}
