/*
 * Defines the contract for a plan that turns part of a query into executable activities, describes
 * itself for logging, and reports which tables of which database resources it reads. Activities
 * come back as an ActivityPair of a main activity and a release activity. Shared constants give an
 * empty activity pair, a SQL expression that is always true, and three optimization levels.
 */
package cn.edu.pelderex.dart.core.query.sqlplan;

import cn.edu.pelderex.dart.core.engine.IActivity;
import cn.edu.pelderex.dart.core.engine.activity.EmptyActivity;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;

import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public interface ISqlPlan {

	/**
	 * Both slots hold EmptyActivity.getInstance(), for plans that have nothing to run.
	 */
	public static final ActivityPair EMPTY_ACT_PAIR = new ActivityPair(EmptyActivity.getInstance(),
			EmptyActivity.getInstance());

	public static final String TRUE_EXPR = "(1 = 1)";
	public static final int OPTIMIZATION_HIGH = 3;
	public static final int OPTIMIZATION_MIDDLE = 2;
	public static final int OPTIMIZATION_LOW = 1;

	public ActivityPair generateActivities();

	public void logPlan();

	public String getDescription();
	/**
	 * Keys are database resource names; values are the relations read from each.
	 */
	public Map<QName, Set<IRelation>> getQueriedTables();

	/**
	 * Fields are public and mutable; a slot may be null, as SqlAtomic leaves the release activity
	 * unset.
	 */
	public static class ActivityPair {

		public IActivity mainAct;
		public IActivity releaseAct;

		public ActivityPair(IActivity mainAct, IActivity releaseAct) {
			this.mainAct = mainAct;
			this.releaseAct = releaseAct;
		}
	}

}
