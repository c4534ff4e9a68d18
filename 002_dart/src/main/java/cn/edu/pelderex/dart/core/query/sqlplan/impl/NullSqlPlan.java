/*
 * Stands in for a plan that queries nothing, so callers can keep one code path without null
 * checks. Activity generation returns the shared empty pair, the table map is empty, and logging
 * prints a fixed banner. preQuery and release do nothing, and executeQuery returns null.
 */
package cn.edu.pelderex.dart.core.query.sqlplan.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreResourceReleaseException;
import cn.edu.pelderex.dart.core.query.sqlplan.ISqlPlan;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A null implementation of ISQLPlan. This class is a Singleton.
 */
public class NullSqlPlan implements ISqlPlan {
	private static final Log log = LogFactory.getLog(NullSqlPlan.class);
	/**
	 * Created eagerly when the class loads; the private constructor makes this the only instance.
	 */
	private static NullSqlPlan instance = new NullSqlPlan();

	private NullSqlPlan() {
	}

	public static NullSqlPlan getInstance() {
		return NullSqlPlan.instance;
	}

	public ActivityPair generateActivities() {
		return EMPTY_ACT_PAIR;
	}

	public void logPlan() {
		log.info(this.getDescription());
	}

	public String getDescription() {
		return "\n              ===== Null Sql Plan =====\n";
	}

	/**
	 * The map is immutable, so callers must not add entries to it.
	 */
	public Map<QName, Set<IRelation>> getQueriedTables() {
		return Collections.emptyMap();
	}

	public void preQuery(int optimization) {
	}

	/**
	 * Callers must handle the null result, since there is no result set.
	 */
	public IQueryResult executeQuery() {
		return null;
	}

	public void release() throws DartCoreResourceReleaseException {
	}
}
