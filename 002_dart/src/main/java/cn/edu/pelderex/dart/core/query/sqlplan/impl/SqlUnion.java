package cn.edu.pelderex.dart.core.query.sqlplan.impl;

import cn.edu.pelderex.dart.core.engine.activity.ParallelActivity;
import cn.edu.pelderex.dart.core.engine.activity.SqlUnionQueryActivity;
import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.query.sqlplan.ISqlPlan;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 包含UNION的查询计划，含有多个AllJoinPlan，且之间存在一个UnionCondition， 进一步组织的子结构，只可能为AllJoinPlan，不可能为SetPlan。
 */
public class SqlUnion implements ISqlPlan {
	private static final Log log = LogFactory.getLog(SqlUnion.class);
	List<ISqlPlan> unionItems = new ArrayList<ISqlPlan>();
	/** all valuenodes for get meta data for each data source, in SqlSelector */
	Set<IValueNode> poolValueNodes = null;

	/**
	 * @param poolVNs
	 *            required for select variable meta data in sqlSet
	 */
	public SqlUnion(Set<IValueNode> poolVNs) {
		this.poolValueNodes = poolVNs;
	}

	/**
	 * add the union item to <code>unionItems</code>.
	 * 
	 * @param item
	 *            the part of set plan to be appended.
	 */
	public void addUnionItem(ISqlPlan item) {
		unionItems.add(item);
	}

	/**
	 * True once at least one item has been added.
	 */
	public boolean hasUnionItem() {
		if (unionItems.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void logPlan() {
		log.info(getDescription());
	}

	@Override
	public String getDescription() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n  ===== Sql Union Start =====");
		for (ISqlPlan plan : unionItems) {
			sb.append(plan.getDescription());
		}
		sb.append("  ===== Sql Union End =====\n");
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

		for (ISqlPlan atoPlan : unionItems) {
			// the table sets of items on the same resource are merged into a new set
			for (Map.Entry<QName, Set<IRelation>> e : atoPlan.getQueriedTables().entrySet()) {
				if (!dbres2tables.containsKey(e.getKey()))
					dbres2tables.put(e.getKey(), new HashSet<IRelation>());
				dbres2tables.get(e.getKey()).addAll(e.getValue());
			}
		}
		return dbres2tables;
	}

	@Override
	public ActivityPair generateActivities() {
		// An empty item list also falls to the else branch and gives a union activity with no
		// children.
		if (unionItems.size() == 1) {// 如果只有一个单独的子查询的话
			return unionItems.get(0).generateActivities();
		} else {
			// --UNION_QUERY
			Iterator<ISqlPlan> iter = unionItems.iterator();
			// The union activity is itself the parallel container, so every item's main activity
			// runs as one of its children.
			ParallelActivity p_act = new SqlUnionQueryActivity(this,
					this.poolValueNodes);
			ParallelActivity release_act = new ParallelActivity();

			while (iter.hasNext()) {
				ISqlPlan plan = iter.next();
				try {
					ActivityPair actPair = plan.generateActivities();
					p_act.addActivity(actPair.mainAct);
					if (actPair.releaseAct != null)
						release_act.addActivity(actPair.releaseAct);
				} catch (DartCoreRuntimeException e) {
					// 子Plan生成Act时报异常则整个UNION失败，缺少该子Plan的结果是不完整的
					log.warn("ISqlPlan error in Genarate Activity: "
							+ plan.getDescription());
					throw e;
				}
			}
			// The release slot is null when no item had a release activity.
			return new ActivityPair(p_act, release_act.getActivityCount() == 0 ? null
					: release_act);
		}
	}

}
