package cn.edu.pelderex.dart.core.query;

import cn.edu.pelderex.dart.core.query.sqlplan.ISqlPlan;
import cn.edu.pelderex.dart.core.query.sqlplan.JoinType;
import cn.edu.pelderex.dart.core.query.sqlplan.impl.SqlAtomic;
import cn.edu.pelderex.dart.core.query.sqlplan.impl.SqlJoin;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.resregistry.result.impl.RSHoldingJdbcDbResQueryResult;
import cn.edu.pelderex.dart.core.semanticregistry.model.Constraint;

import com.hp.hpl.jena.rdf.model.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("all")
public class InstanceSpace {
	private static final Log log = LogFactory.getLog(InstanceSpace.class);

	String spaceName;

	HashSet<Resource> viewOntos = new HashSet<Resource>();

	public InstanceSpace(String spaceName) {
		super();
		this.spaceName = spaceName;
	}

	public String toString() {
		return spaceName;
	}

	/**
	 * get the dart tag of the instance space, current implement not include
	 * additional info
	 * 
	 * @param instanceSpaceName
	 * @return
	 */
	public static String getInstanceSpaceName(String instanceSpaceName) {
		// Identity mapping: the name handed in is the key used for the instance space map, so
		// lookups by raw name and by this result always agree.
		return instanceSpaceName;
	}

	/**
	 * use the ValueNode id be the key, check conflict and avoid repeat
	 * ValueNode
	 */
	private HashMap<Resource, ValueNode> valueNodes = new HashMap<Resource, ValueNode>();

	/**
	 * Add a value node to the Instance Space.
	 * 
	 * @param r
	 *            the id of the value node (resource of the node). We do not
	 *            reuse ValueNode object directly.
	 * @param vn
	 *            the ValueNode object.
	 * @return result of add. conflict will cause false.
	 */
	public boolean addValueNode(Resource r, ValueNode vn) {
		// check for ValueNode conflict
		if (valueNodes.containsKey(r)) {
			// The first ValueNode registered for a resource wins; a later one for the same
			// resource is dropped and the caller sees false.
			return false;
		} else {
			valueNodes.put(r, vn);
			return true;
		}
	}

	public void logAbstractQueryPlan() {
		log.info("InstanceSpace: " + spaceName);
		Collection vns = valueNodes.values();
		Iterator iter = vns.iterator();
		while (iter.hasNext()) {
			ValueNode vn = (ValueNode) iter.next();
			vn.logAbstractQueryPlan();
		}
	}

	/**
	 * filter a set of IRelationColumn only hold in the current InstanceSpace
	 * 
	 * @param rcs
	 * @return
	 */
	private IRelationColumn[] instanceSpaceFilter(IRelationColumn[] rcs) {
		// Keeps the input order of rcs; each column is added at most once because the labelled
		// break leaves both loops on the first match.
		List<IRelationColumn> rcsList = new ArrayList<IRelationColumn>();
		for (int i = 0; i < rcs.length; i++) {
			Iterator iter = viewOntos.iterator();
			All: while (iter.hasNext()) {
				Resource viewOnto = (Resource) iter.next();
				// A column belongs here if any view ontology of this space lists this space's name
				// among the column's instance spaces for that ontology.
				String[] iss = rcs[i].getInstanceSpacesByOnto(viewOnto);
				for (int j = 0; j < iss.length; j++) {
					if (iss[j].equals(this.spaceName)) {
						rcsList.add(rcs[i]);
						break All;
					}
				}
			}
		}
		return rcsList.toArray(new IRelationColumn[rcsList.size()]);
	}

	/**
	 * Generate the join plan of this instance space.
	 * 
	 * @param joinType 
	 * @param valueNodeWithOP all ValueNodes which have an operator, they all
	 *            have to be mapped by this instance space
	 * @return the join plan, or null if some ValueNode with operator is not
	 *         mapped here
	 */
	public ISqlPlan generateSqlPlan(JoinType joinType,
			Collection<ValueNode> valueNodeWithOP) {

		// for each ValueNode in the instance space, select the related
		// instance space columns from all its mapping relation columns

		Collection<ValueNode> vns = valueNodes.values();
		Map<QName, SqlAtomic> atomicSqls = new HashMap<QName, SqlAtomic>();
		Iterator iter = vns.iterator();
		while (iter.hasNext()) {
			ValueNode vn = (ValueNode) iter.next();
			IRelationColumn[] rcs = instanceSpaceFilter(vn.getRelationColumns());

			// not only the selected case, for the non-selected case, only if
			// the column at one RS need multi ValueNode, then these ValueNodes
			// will be selected.
			boolean needSelect = vn.isSelected();

			// A non-selected node is still selected when its filtered columns span more than one
			// DB resource, e.g. columns on resources A and B, so the join across resources can
			// compare them.
			if (rcs.length > 0) {
				QName dbRes = rcs[0].getBaseRelation().getDBResourceID();
				// The loop stops as soon as needSelect is true, so an already selected node skips
				// the scan.
				for (int i = 0; i < rcs.length && !needSelect; i++) {
					if (!dbRes.equals(rcs[i].getBaseRelation()
							.getDBResourceID())) {
						needSelect = true;
						break;
					}
				}
			}
			// One SqlAtomic per DB resource: all columns from the same resource, across every
			// ValueNode, are gathered into a single atomic query.
			for (int i = 0; i < rcs.length; i++) {
				QName dbRes = rcs[i].getBaseRelation()
						.getDBResourceID();
				if (atomicSqls.containsKey(dbRes)) {
					SqlAtomic sqlAtomic = atomicSqls.get(dbRes);
					sqlAtomic.addColumn(rcs[i], vn, needSelect);
				} else {
					SqlAtomic sqlAtomic = new SqlAtomic(dbRes, joinType,
							RSHoldingJdbcDbResQueryResult.class);
					sqlAtomic.addColumn(rcs[i], vn, needSelect);
					atomicSqls.put(dbRes, sqlAtomic);
				}
			}

		}

		// The join sees every ValueNode of this space, including those whose columns were all
		// filtered out.
		SqlJoin sqlJoin = new SqlJoin(null, valueNodes, joinType);

		// for check all ValueNodes(which has operator) are mapped by the
		// current instance space
		HashSet<IValueNode> valueNodeWithOPMapped = new HashSet<IValueNode>();

		for (SqlAtomic sqlAtomic : atomicSqls.values()) {
			// Every constraint of the space is passed to each atomic query; which relations each
			// applies to is left to SqlAtomic.
			sqlAtomic.addAllConstraint(this.rel2cons);
			sqlJoin.addJoinItems(sqlAtomic);
			Set<IValueNode> usedVns = sqlAtomic.getUsedValueNodes();
			for (IValueNode vn : valueNodeWithOP) {
				if (usedVns.contains(vn)) {
					// Collected in a set so a node used by several atomic queries counts once.
					valueNodeWithOPMapped.add(vn);
				}
			}
		}

		// Comparing sizes works because valueNodeWithOPMapped only holds members of
		// valueNodeWithOP; equal sizes mean every operator node is mapped here. An empty
		// collection always passes.
		if (valueNodeWithOP.size() == valueNodeWithOPMapped.size()) {
			return sqlJoin;
		} else {
			return null;
		}
	}

	public String getSpaceName() {
		return spaceName;
	}

	public void setSpaceName(String spaceName) {
		this.spaceName = spaceName;
	}

	/**
	 * the instances in this instance space will be used in the views.
	 * 
	 * @param viewOnto
	 */
	public void addViewOnto(Resource viewOnto) {
		viewOntos.add(viewOnto);
	}

	Map<IRelation, Constraint> rel2cons = new HashMap<IRelation, Constraint>();

	public void addConstraint(IRelation relation, Constraint constraint) {
		// Only the first constraint for a relation is kept; later ones for the same relation are
		// ignored.
		if (!rel2cons.containsKey(relation))
			rel2cons.put(relation, constraint);
	}
}
