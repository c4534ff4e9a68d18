/*
 * Builds a single SQL select and a matching count query against one database resource, from
 * relation columns bound to SPARQL value nodes, and wraps them in a query activity. Callers feed
 * columns through addColumn, which records select aliases, constant filters, FROM relations and
 * join groups. addAllConstraint then adds constraints for relations already queried, so it must
 * follow the addColumn calls. getSqlStrings turns the collected sets into text and also adds
 * operators between value nodes each time it runs; both getDescription and generateActivities go
 * through it. Relations that share a value node are chained into one join expression, and separate
 * groups are listed comma-separated in the FROM part.
 */
package cn.edu.pelderex.dart.core.query.sqlplan.impl;

import cn.edu.pelderex.dart.core.engine.activity.SqlAtomicQueryActivity;
import cn.edu.pelderex.dart.core.exceptions.DartCoreActivityCreateException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreDBResourceNotFoundException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.query.ValueNode;
import cn.edu.pelderex.dart.core.query.sqlplan.ISqlPlan;
import cn.edu.pelderex.dart.core.query.sqlplan.JoinType;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationSpace;
import cn.edu.pelderex.dart.core.resregistry.result.impl.PagedJdbcDbResQueryResult;
import cn.edu.pelderex.dart.core.semanticregistry.model.Constraint;
import cn.edu.pelderex.dart.core.utils.DartCoreSettings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqlAtomic implements ISqlPlan {

	/**
	 * One equality join between two relations, stored with the relation whose name sorts lower as
	 * head, so a pair given in either order is stored the same way. compareTo looks only at
	 * relation names, so two items on the same relation pair but on different columns compare
	 * equal, and a TreeSet keeps only the first.
	 */
	class JoinItem implements Comparable<JoinItem> {
		String head_rel;
		String tail_rel;
		String head_col;
		String tail_col;

		JoinItem(String relation1, String column1, String relation2, String column2) {
			init(relation1, column1, relation2, column2);
		}

		/**
		 * Each relation name is taken from its column's full name by cutting off the last dotted
		 * part.
		 */
		JoinItem(String column1, String column2) {
			String rel1 = getRFullNameByRcFullName(column1);
			String rel2 = getRFullNameByRcFullName(column2);
			init(rel1, column1, rel2, column2);
		}

		/**
		 * Example: ("S.B", "S.B.id", "S.A", "S.A.bid") compares positive, so S.A and S.A.bid
		 * become the head and S.B and S.B.id the tail.
		 */
		private void init(String relation1, String column1, String relation2, String column2) {
			int com = relation1.compareTo(relation2);
			if (com < 0) {
				this.head_rel = relation1;
				this.head_col = column1;
				this.tail_rel = relation2;
				this.tail_col = column2;
			} else if (com > 0) {
				this.head_rel = relation2;
				this.head_col = column2;
				this.tail_rel = relation1;
				this.tail_col = column1;
			}
		}

		public int compareTo(JoinItem ji) {
			int head_com = this.head_rel.compareTo(ji.head_rel);
			if (head_com != 0) {
				return head_com;
			} else {
				return this.tail_rel.compareTo(ji.tail_rel);
			}
		}
	}

	private static final Log log = LogFactory.getLog(SqlAtomic.class);

	private static final String SPLITER = ".";

	private static final String TEMP_COLUMN_PREFIX = "TCOL_ATO_";

	Class resultType;

	private static final Map<JoinType, String> JOIN_PREFIX_MAP = new HashMap<JoinType, String>();

	/**
	 * Used when the configured join type name is not a valid JoinType.
	 */
	JoinType joinType = JoinType.LeftOuter;

	QName dbres;

	/**
	 * Holds "column as alias" entries; being a HashSet, the order of the select list is not fixed,
	 * and results are matched back through the aliases.
	 */
	Set<String> selectSet = new HashSet<String>();

	/**
	 * Maps each relation in fromSet to its join group; relations in one group share the same
	 * JoinSet object.
	 */
	HashMap<String, JoinSet> rFullName2JoinSet = new HashMap<String, JoinSet>();

	/**
	 * Full names of relations already placed in the FROM part.
	 */
	Set<String> fromSet = new HashSet<String>();

	/**
	 * Conditions joined with "and". Being a set keeps them unique, which matters because
	 * addOpsBetweenValueNodes adds its conditions again on every getSqlStrings call.
	 */
	Set<String> whereSet = new HashSet<String>();

	// select name used in sql to value node
	HashMap<String, IValueNode> selectName2ValueNode = new HashMap<String, IValueNode>();

	// value node to selectname used in sql
	HashMap<IValueNode, String> valueNode2SelectName = new HashMap<IValueNode, String>();

	// value node to the column name used in sql
	HashMap<IValueNode, String> valueNodes2RcFullName = new HashMap<IValueNode, String>();

	// relations queried by this plan
	Set<IRelation> dataSources = new HashSet<IRelation>();

	public SqlAtomic(QName dbres) {
		this(dbres, PagedJdbcDbResQueryResult.class);
	}

	public SqlAtomic(QName dbres, Class resultType) {
		this(dbres, null, resultType);
	}

	/**
	 * A null joinType reads the name from the settings; an illegal name is only logged, and the
	 * LeftOuter default stays.
	 */
	public SqlAtomic(QName dbres, JoinType joinType, Class resultType) {

		this.dbres = dbres;
		this.resultType = resultType;
		if (joinType == null) {
			String jt = DartCoreSettings.getInstance().getJoinType();
			try {
				this.joinType = JoinType.valueOf(jt);
			} catch (IllegalArgumentException e) {
				log.error("The joinType in config file is illegal!");

			}
		} else {
			this.joinType = joinType;
		}
	}

	/**
	 * Per-plan counter, so aliases run TCOL_ATO_0, TCOL_ATO_1 and so on and are unique within one
	 * plan.
	 */
	int tempColumnIndex = 0;

	private String generateTempColumnName() {
		return new StringBuilder(TEMP_COLUMN_PREFIX).append(tempColumnIndex++).toString();
	}

	public void addColumn(IRelationColumn rc, ValueNode vn, boolean isInSelectList) {
		IRelation r = rc.getBaseRelation();
		dataSources.add(r);
		IRelationSpace rs = r.getRelationSpace();
		String rFullName;

		// With no space the full name is the bare relation name, otherwise "space.relation". For
		// example, space S, relation T and column c give "S.T" and "S.T.c".
		if (rs.isNull()) {
			rFullName = r.getRelationName();
		} else {
			rFullName = new StringBuilder(String.valueOf(rs.getRelationSpaceName())).append(SqlAtomic.SPLITER)
					.append(r.getRelationName()).toString();
		}
		String rcFullName = new StringBuilder(String.valueOf(rFullName)).append(SPLITER).append(rc.getColumnName())
				.toString();

		// Only the first selected column of a value node gets an alias and a select entry. Later
		// columns reuse that alias, so each node appears once in the select list.
		if (isInSelectList) {
			String tempCol;
			if (!valueNode2SelectName.containsKey(vn)) {
				tempCol = generateTempColumnName();
				selectSet.add(new StringBuilder(String.valueOf(rcFullName)).append(" as ").append(tempCol).toString());
				valueNode2SelectName.put(vn, tempCol);
			} else {
				tempCol = valueNode2SelectName.get(vn);
			}
			selectName2ValueNode.put(tempCol, vn);
		}

		// Constant expressions are applied to every column added for the node. For example, an
		// expression "> 30" on S.T.age adds "S.T.age > 30".
		String[] wheres = vn.getOpsWithConstant();

		for (int i = 0; i < wheres.length; i++) {
			whereSet.add(new StringBuilder(String.valueOf(rcFullName)).append(" ").append(wheres[i]).toString());
		}

		// A node seen before is linked to the first column recorded for it, by a join or by an
		// equality.
		if (valueNodes2RcFullName.containsKey(vn)) {
			String tempRcFullName = valueNodes2RcFullName.get(vn);
			String tempRFullName = getRFullNameByRcFullName(tempRcFullName);
			if (rFullName2JoinSet.containsKey(tempRFullName)) {
				// When the relation is already in FROM, it lies either in another join group,
				// which is then merged, or in the same group.
				if (fromSet.contains(rFullName)) {
					JoinSet js1 = rFullName2JoinSet.get(tempRFullName);
					JoinSet js2 = rFullName2JoinSet.get(rFullName);
					// The join item goes into js1, js2's items and relations are copied over, and
					// every relation of js2 is pointed at js1, so all map entries for the group
					// share one object. The return skips the equality below, since the ON clause
					// already states it.
					if (js1 != js2) {
						js1.add(new JoinItem(rFullName, rcFullName, tempRFullName, tempRcFullName));
						js1.addAll(js2);
						for (String relation : js2.containedRelations) {
							rFullName2JoinSet.put(relation, js1);
						}
						return;
					}
					// relations already joined, or two columns of one table: the shared value node
					// becomes an equality in the where part
					if (!rcFullName.equals(tempRcFullName)) {
						whereSet.add(new StringBuilder(rcFullName).append(" = ").append(tempRcFullName).toString());
					}
				} else {
					// A new relation joins the first column's group on these two columns. For
					// example, S.T.id and S.U.tid give "S.T LEFT OUTER JOIN S.U ON S.T.id =
					// S.U.tid".
					fromSet.add(rFullName);
					JoinSet js = this.rFullName2JoinSet.get(tempRFullName);
					js.add(new JoinItem(rFullName, rcFullName, tempRFullName, tempRcFullName));
					rFullName2JoinSet.put(rFullName, js);
				}
			}
		} else {
			// The first column of a node becomes its reference column, and a relation not yet in
			// FROM starts its own join group.
			valueNodes2RcFullName.put(vn, rcFullName);
			if (!fromSet.contains(rFullName)) {
				fromSet.add(rFullName);
				JoinSet js = new JoinSet(rFullName);
				rFullName2JoinSet.put(rFullName, js);
			}
		}
	}

	/**
	 * A group of relations connected by join items. createRelationName is the relation that
	 * founded the group, and it is printed alone when the group has no items.
	 */
	class JoinSet {
		String createRelationName;
		SortedSet<JoinItem> joinItems = new TreeSet<JoinItem>();
		Set<String> containedRelations = new HashSet<String>();

		JoinSet(String createRName) {
			this.createRelationName = createRName;
			containedRelations.add(createRelationName);
		}

		public void add(JoinItem ji) {
			joinItems.add(ji);
			containedRelations.add(ji.head_rel);
			containedRelations.add(ji.tail_rel);
		}

		public void addAll(JoinSet js) {
			this.joinItems.addAll(js.joinItems);
			this.containedRelations.addAll(js.containedRelations);
		}

		/**
		 * Starts from the lowest-sorting item, then keeps scanning the remaining items and appends
		 * any item with exactly one relation already placed, naming the new relation after JOIN.
		 * For example, items (A,B) and (B,C) give "A ... JOIN B ON ... JOIN C ON ...".
		 */
		public String getJoinString(JoinType joinType) {
			if (joinItems.isEmpty()) {
				return this.createRelationName;
			} else {
				SortedSet<JoinItem> joinItemsToAdd = new TreeSet<JoinItem>(this.joinItems);
				String jPrefix = SqlAtomic.JOIN_PREFIX_MAP.get(joinType);
				HashSet<String> usedRelation = new HashSet<String>();
				JoinItem joinItem = joinItemsToAdd.first();

				StringBuilder sb = new StringBuilder(joinItem.head_rel);
				sb.append(new StringBuilder(" ").append(jPrefix).append(" JOIN ").toString()).append(joinItem.tail_rel)
						.append(" ON ").append(joinItem.head_col).append(" = ").append(joinItem.tail_col);
				usedRelation.add(joinItem.head_rel);
				usedRelation.add(joinItem.tail_rel);
				joinItemsToAdd.remove(joinItem);

				while (!joinItemsToAdd.isEmpty()) {
					// The loop walks a copy, because items are removed from joinItemsToAdd during
					// the pass.
					Set<JoinItem> joinItemsToAdd_Dup = new HashSet<JoinItem>(joinItemsToAdd);
					for (JoinItem ji : joinItemsToAdd_Dup) {
						boolean headUsed = usedRelation.contains(ji.head_rel);
						boolean tailUsed = usedRelation.contains(ji.tail_rel);
						if (headUsed && !tailUsed) {
							sb.append(new StringBuilder(" ").append(jPrefix).append(" JOIN ").toString())
									.append(ji.tail_rel).append(" ON ").append(ji.head_col).append(" = ")
									.append(ji.tail_col);
							usedRelation.add(ji.tail_rel);
							joinItemsToAdd.remove(ji);
						} else if (!headUsed && tailUsed) {
							sb.append(new StringBuilder(" ").append(jPrefix).append(" JOIN ").toString())
									.append(ji.head_rel).append(" ON ").append(ji.head_col).append(" = ")
									.append(ji.tail_col);
							usedRelation.add(ji.head_rel);
							joinItemsToAdd.remove(ji);
						}
					}
				}

				return sb.toString();
			}
		}
	}

	/**
	 * Cuts at the last dot, so "S.T.c" gives "S.T"; this relies on column names that contain no
	 * dot.
	 */
	private String getRFullNameByRcFullName(String rcFullName) {
		int index = rcFullName.lastIndexOf(SPLITER);
		return rcFullName.substring(0, index);
	}

	/**
	 * Each operator toward a node that also has a column becomes "column op otherColumn".
	 * Operators toward nodes without a column are dropped. The cast holds because addColumn only
	 * stores ValueNode keys.
	 */
	private void addOpsBetweenValueNodes() {
		Set<IValueNode> vns = valueNodes2RcFullName.keySet();
		for (Iterator<IValueNode> iter = vns.iterator(); iter.hasNext();) {
			ValueNode vn = (ValueNode) iter.next();
			IValueNode[] cvns = vn.getConcernedValueNode();
			for (int i = 0; i < cvns.length; i++) {
				String[] ops = vn.getOpsWithValueNode(cvns[i]);
				for (int j = 0; j < ops.length; j++) {
					if (valueNodes2RcFullName.containsKey(cvns[i])) {
						whereSet.add(new StringBuilder(String.valueOf(valueNodes2RcFullName.get(vn))).append(" ")
								.append(ops[j]).append(" ").append(valueNodes2RcFullName.get(cvns[i])).toString());
					}
				}
			}
		}
	}

	class SqlStrings {
		String queryString;
		String countString;

		SqlStrings(String query, String count) {
			this.queryString = query;
			this.countString = count;
		}
	}

	/**
	 * Produces text such as "select S.T.a as TCOL_ATO_0  from S.T LEFT OUTER JOIN S.U ON ... where
	 * S.T.a > 30 ".
	 */
	private SqlStrings getSqlStrings(JoinType jt) {
		addOpsBetweenValueNodes();
		if (!selectSet.isEmpty() && !fromSet.isEmpty()) {
			StringBuilder selectSb = new StringBuilder("select ");
			StringBuilder from_whereSb = new StringBuilder(" from ");
			Iterator<String> iter = selectSet.iterator();
			while (iter.hasNext()) {
				selectSb.append(new StringBuilder(String.valueOf(iter.next())).append(" ").toString());
				if (iter.hasNext()) {
					selectSb.append(",");
				}

			}
			// The map has one entry per relation but shares JoinSet objects, so this set keeps
			// each group once, by identity. Separate groups are joined by commas.
			HashSet<JoinSet> hs = new HashSet<JoinSet>();
			for (JoinSet js : rFullName2JoinSet.values()) {
				hs.add(js);
			}
			Iterator<JoinSet> iter1 = hs.iterator();
			while (iter1.hasNext()) {
				JoinSet js = iter1.next();
				from_whereSb.append(js.getJoinString(jt));
				if (iter1.hasNext()) {
					from_whereSb.append(",");
				}
			}
			if (!whereSet.isEmpty()) {
				from_whereSb.append(" where ");
				Iterator<String> iter2 = whereSet.iterator();
				while (iter2.hasNext()) {
					from_whereSb.append(new StringBuilder(" ").append(iter2.next()).append(" ").toString());
					if (iter2.hasNext()) {
						from_whereSb.append("and ");
					}
				}
				// Constraints form one parenthesized conjunction: after "c1 and c2 and " is
				// appended, the last "and" is deleted and the parenthesis is closed.
				if (!cons.isEmpty()) {
					from_whereSb.append(" and (");
				}
				for(String c:cons){
					from_whereSb.append(c).append(" and ");
				}
				if (!cons.isEmpty()) {
					int start = from_whereSb.lastIndexOf("and");
					from_whereSb.delete(start, start + 3);
					from_whereSb.append(" ) ");
				}
			} else {
				// With no where conditions, the constraints open the where part themselves.
				if (!cons.isEmpty()) {
					from_whereSb.append(" where (");
				}
				for(String c:cons){
					from_whereSb.append(c).append(" and ");
				}
				if (!cons.isEmpty()) {
					int start = from_whereSb.lastIndexOf("and");
					from_whereSb.delete(start, start + 3);
					from_whereSb.append(" ) ");
				}
			}
			// The count query reuses the same from and where text, so it counts exactly the rows
			// the main query returns.
			return new SqlStrings(selectSb.append(from_whereSb).toString(), new StringBuilder(
					"select count(*) as rowCount ").append(from_whereSb.toString()).toString());
		} else {
			// With nothing selected or no relation, both strings are null.
			return new SqlStrings(null, null);
		}
	}

	public void logPlan() {
		log.info(this.getDescription());
	}

	/**
	 * This builds the SQL through getSqlStrings, so it also adds the value-node operators to
	 * whereSet.
	 */
	public String getDescription() {
		StringBuilder sb = new StringBuilder("\n          ===== Sql Atomic Start =====\n");
		sb.append(getSqlStrings(joinType).queryString);
		sb.append("\n          ===== Sql Atomic End =====\n");
		return sb.toString();
	}

	public Map<QName, Set<IRelation>> getQueriedTables() {
		Map<QName, Set<IRelation>> dbres2tables = new HashMap<QName, Set<IRelation>>();
		// The map holds the plan's own dataSources set, so later addColumn calls show through it.
		dbres2tables.put(dbres, dataSources);
		return dbres2tables;
	}

	@Override
	public ActivityPair generateActivities() {
		SqlAtomicQueryActivity act = null;
		try {
			SqlStrings sqls = getSqlStrings(joinType);
			act = new SqlAtomicQueryActivity(this, this.getDbRes(dbres), sqls.queryString, sqls.countString, PagedJdbcDbResQueryResult.class);
			act.setSelectName2ValueNode(selectName2ValueNode);
			act.setValueNode2SelectName(valueNode2SelectName);
		} catch (DartCoreActivityCreateException e1) {
			throw new DartCoreRuntimeException("Genarate SqlAtomic Activity Error.", e1);
		} catch (DartCoreDBResourceNotFoundException e1) {
			throw new DartCoreRuntimeException("Genarate SqlAtomic Activity Error.", e1);
		}
		return new ActivityPair(act, null);
	}

	public QName getDbres() {
		return dbres;
	}

	public HashMap<String, IValueNode> getSelectName2ValueNode() {
		return selectName2ValueNode;
	}

	public HashMap<IValueNode, String> getValueNode2SelectName() {
		return valueNode2SelectName;
	}

	/**
	 * Returns the live key view, which grows as addColumn records new nodes.
	 */
	public Set<IValueNode> getUsedValueNodes() {
		return valueNodes2RcFullName.keySet();
	}

	static {
		// These keywords are placed before " JOIN " by getJoinString.
		JOIN_PREFIX_MAP.put(JoinType.Inner, "INNER");
		JOIN_PREFIX_MAP.put(JoinType.FullOuter, "FULL OUTER");
		JOIN_PREFIX_MAP.put(JoinType.LeftOuter, "LEFT OUTER");
		JOIN_PREFIX_MAP.put(JoinType.RightOuter, "RIGHT OUTER");
	}

	public Class getResultType() {
		return resultType;
	}

	public void setResultType(Class resultType) {
		this.resultType = resultType;
	}

	/**
	 * Looks the name up in the resource registry from the settings; an unregistered name is logged
	 * and raised as a checked exception.
	 */
	private IDbRes getDbRes(QName dbres) throws DartCoreDBResourceNotFoundException {
		IDbRes dbRes = DartCoreSettings.getInstance().getDartResRegistry().getDbRes(dbres);
		if (dbRes == null) {
			log.error("Can't find the database resource, not registered!");
			throw new DartCoreDBResourceNotFoundException(dbres);
		}
		return dbRes;
	}
	/**
	 * Rendered constraint texts that getSqlStrings adds to the where part.
	 */
	Set<String> cons = new HashSet();
	/**
	 * Only relations already recorded by addColumn are kept, so this must run after the columns
	 * are added and before the SQL is generated.
	 */
	public void addAllConstraint(Map<IRelation, Constraint> rel2cons) {
		for(IRelation rel:rel2cons.keySet()){
			if(dataSources.contains(rel))
				cons.add(rel2cons.get(rel).asString(rel));
		}
	}

}
