package cn.edu.pelderex.dart.core.query;

import cn.edu.pelderex.dart.core.DartCoreConstants;
import cn.edu.pelderex.dart.core.engine.IActivity;
import cn.edu.pelderex.dart.core.engine.IEngine;
import cn.edu.pelderex.dart.core.exceptions.DartCoreDBResourceNotFoundException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreException;
import cn.edu.pelderex.dart.core.ontology.IOntologySchema;
import cn.edu.pelderex.dart.core.ontology.model.IOntoClass;
import cn.edu.pelderex.dart.core.query.sqlplan.ISqlPlan;
import cn.edu.pelderex.dart.core.query.sqlplan.JoinType;
import cn.edu.pelderex.dart.core.query.sqlplan.impl.NullSqlPlan;
import cn.edu.pelderex.dart.core.query.sqlplan.impl.SqlUnion;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.query.sqlplan.result.impl.NullQueryResult;
import cn.edu.pelderex.dart.core.query.util.Judges;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.semanticregistry.IRelation2Ontology;
import cn.edu.pelderex.dart.core.semanticregistry.model.Constraint;
import cn.edu.pelderex.dart.core.utils.DartCoreSettings;
import cn.edu.pelderex.dart.core.wrapper.ISemanticWrapper;
import cn.edu.pelderex.dart.core.wrapper.SemanticWrapperType;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceRequiredException;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Semantic Query, contains one or more views.
 * 
 * 
 */
public class SemanticQuery {
	private static final Log log = LogFactory.getLog(SemanticQuery.class);

	/**
	 * The Query in RDF format
	 */
	private Model query;

	/**
	 * The GroundTruth
	 */
	private IOntologySchema ontoSchema;

	/**
	 * The Relation to Ontology Mapping
	 */
	private IRelation2Ontology[] reg;

	/**
	 * the value nodes in the query, without property node. The key is the
	 * value node resource
	 */
	private HashMap<Resource, ValueNode> valueNodes;

	/**
	 * all the value nodes which actually be used by the corresponding view
	 */
	private Set<ValueNode> usedValueNodes;

	/**
	 * The Activity releases Engine's Resources, if not null should be call by
	 * engine immediate.
	 */
	private IActivity releaseActivity;

	/**
	 * whether value nodes without any column mapping are ignored when
	 * generating the query plan
	 */
	boolean ignoreNoMappingValueNodes = false;

	ISqlPlan queryPlan = null;

	/**
	 * Constructor. Outside should configure the GroundTruth
	 * 
	 * @param query
	 *            the query itself in RDF
	 * @param ontoSchema
	 *            the GroundTruth instance
	 * @param r2os
	 *            the Relation to Ontology Mapping
	 */
	public SemanticQuery(Model query, IOntologySchema ontoSchema,
			IRelation2Ontology[] r2os) {

		valueNodes = new HashMap<Resource, ValueNode>();
		usedValueNodes = new HashSet<ValueNode>();

		this.query = query;
		this.ontoSchema = ontoSchema;
		this.reg = r2os;
	}

	private boolean searchView(IRelation2Ontology r2o) {
		boolean rs = false;
		Iterator iter = ontoSchema.getOntoClasses().iterator();
		// search the view
		while (iter.hasNext()) {
			Resource viewOntoClass = (Resource) iter.next();

			// A view class applies only if some subject in the query is typed with it; otherwise
			// it adds nothing and rs stays false for it.
			if (query.contains(null, DartCoreConstants.RDF_TYPE, viewOntoClass)) {

				Collection viewPreds = ontoSchema
						.getValuePropsByOnto(viewOntoClass);
				// search the query entity by the view's entity
				ResIterator resIter = query.listSubjectsWithProperty(
						DartCoreConstants.RDF_TYPE, viewOntoClass);
				while (resIter.hasNext()) {
					Resource queryOntoClass = resIter.nextResource();
					if (log.isDebugEnabled()) {
						log.debug("Query: " + queryOntoClass + " -- View: "
								+ viewOntoClass);
					}
					// search the property of the query entity
					List<InstanceSpace> usefulInstanceSpaces = new ArrayList<InstanceSpace>();

					StmtIterator stmtIter = queryOntoClass.listProperties();
					while (stmtIter.hasNext()) {
						// each property
						Statement s = stmtIter.nextStatement();
						// Only predicates that are value properties of the view class are
						// followed; other statements of the query entity are skipped.
						if (viewPreds.contains(s.getPredicate())) {
							if (log.isDebugEnabled()) {
								log.debug(" Useful Stmt: " + s);
							}
							try {
								IOntoClass viewOnto = ontoSchema
										.getOntoClass(viewOntoClass);
								// search for columns mapped by views, mapped
								// column info and related instance space info
								// will write into global env.
								if (!searchOntoHierarchy(r2o, viewOnto,
										usefulInstanceSpaces, s)) {
									if (log.isDebugEnabled()) {
										log
												.debug(" No Column Mapped for the Stmt");
									}
									// If not mapped, still need to build the
									// ValueNode of the rdf query clause.
									buildValueNode(s.getResource());
								}
							} catch (DartCoreException e) {
								if (log.isDebugEnabled()) {
									log.debug(" No Column Mapped for the Stmt",
											e);
								}
							}
						}
					}
					// Jena iterators are closed explicitly to release what they hold.
					stmtIter.close();
				}
				resIter.close();

				// True means at least one view class matched a query subject, even if no column
				// was mapped.
				rs = true;
			}
		}
		return rs;
	}

	private IRelationColumn getRelationColumnInOntoHierarchy(
			IRelation2Ontology r2o, IOntoClass viewOnto, Property p) {
		// current viewOntoClass for search
		Resource viewOntoClass = viewOnto.getResource();
		IRelationColumn rc = r2o.getColumnByOntoProp(viewOntoClass, p);
		// Lookup falls back through super classes depth first; the first super class chain that
		// yields a column wins.
		if (rc == null) {
			Iterator iterator = viewOnto.getSuperOntos().iterator();
			while (iterator.hasNext()) {
				IOntoClass ontoClass = (IOntoClass) iterator.next();
				// recursively iterate super classes
				rc = getRelationColumnInOntoHierarchy(r2o, ontoClass, p);
				// column info is found, break the loop
				if (rc != null)
					break;
			}
		}
		return rc;
	}

	/**
	 * Utility Method. Help method for searchView, search the useful column to
	 * view elements, if not found the column , it will search the sub entities
	 * of the view entity, if one of them match the requirement, it will return
	 * true.
	 * 
	 * @param r2o
	 *            the relation to ontology mapping
	 * @param viewOnto
	 *            the view entity which to be search. search this entity and all
	 *            its sub entities
	 * @param usefulInstanceSpaces
	 *            the useful instance space for search, put the result for use
	 * @param s
	 *            the statement of the query entity
	 * @return
	 * @throws DartCoreException
	 */
	private boolean searchOntoHierarchy(IRelation2Ontology r2o,
			IOntoClass viewOnto, List<InstanceSpace> usefulInstanceSpaces,
			Statement s) throws DartCoreException {
		// current viewOntoClass for search
		Resource viewOntoClass = viewOnto.getResource();
		boolean rs = false;

		// The column may come from a super class of viewOnto, yet its instance spaces are read for
		// viewOntoClass itself.
		IRelationColumn rc = getRelationColumnInOntoHierarchy(r2o, viewOnto, s
				.getPredicate());

		if (rc != null) {
			if (log.isDebugEnabled()) {
				log.debug(" with Column: " + rc);
			}
			// properties's object should be a value node

			if (!(Judges.isVar(s.getResource()) && Judges.isValueNode(s
					.getResource()))) {
				throw new DartCoreException("Vars should be a "
						+ DartCoreConstants.RDF_DART_VALUE_NODE);
			} else {
				// include the rc's instance spaces which are a subset of spaces
				// hold related to the viewOnto
				InstanceSpace[] iss = getInstanceSpaces(viewOntoClass, rc
						.getInstanceSpacesByOnto(viewOntoClass));

				// add to the related instance space
				for (int i = 0; i < iss.length; i++) {
					// Constraint is keyed by the URI of the class being searched, so each class
					// level can add its own.
					Constraint c = r2o.getConstraint(viewOnto.getResource()
							.getURI());
					if (c != null) {
						iss[i].addConstraint(r2o.getRelation(), r2o
								.getConstraint(viewOnto.getResource().getURI()));
					}
					// add valuenode info
					ValueNode vn = buildValueNode(s.getResource());
					usedValueNodes.add(vn);

					iss[i].addValueNode(s.getResource(), vn);

					// Called once per instance space, so the same column is added to the node as
					// many times as there are spaces in iss.
					vn.addRelationColumn(rc);
					vn.setKeyNode(ontoSchema.isKeyValueProp(viewOntoClass, s
							.getPredicate()));
					vn.setDefaultSqlType(viewOnto.getProp(s.getPredicate())
							.getDefaultSqlType());

					usefulInstanceSpaces.add(iss[i]);
					if (log.isDebugEnabled()) {
						log.debug(" with ValueNode " + vn);
						log.debug(" in InstanceSpace: " + iss[i]);
					}
				}
				rs = true;
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug(" No Column Mapped for the Property "
						+ s.getPredicate().getURI());
				log.debug(" at Ontology " + viewOntoClass);
			}
		}

		// search all the sub ontology classes as well
		if (viewOnto.hasSubOntos()) {
			Iterator iter = viewOnto.getSubOntos().iterator();
			while (iter.hasNext()) {
				IOntoClass subOnto = (IOntoClass) iter.next();
				if (log.isDebugEnabled()) {
					log.debug(" Search Sub Ontology : "
							+ subOnto.getResource());
				}
				if (searchOntoHierarchy(r2o, subOnto, usefulInstanceSpaces, s)) {
					rs = true;
				}
			}
		}
		return rs;
	}

	/**
	 * the instance spaces of this query, keyed by the instance space name
	 */
	private HashMap<String, InstanceSpace> instanceSpaces = new HashMap<String, InstanceSpace>();

	/**
	 * Help method. get the instance spaces information. If the instance space
	 * is already known by this query, it will use it.
	 * 
	 * @param viewOnto
	 *            the view ontology class using the instance spaces
	 * @param spaceNames
	 *            the names of the instance spaces
	 * @return
	 */
	private InstanceSpace[] getInstanceSpaces(Resource viewOnto,
			String[] spaceNames) {
		List<InstanceSpace> iss = new ArrayList<InstanceSpace>();

		for (int i = 0; i < spaceNames.length; i++) {

			if (instanceSpaces.containsKey(InstanceSpace
					.getInstanceSpaceName(spaceNames[i]))) {
				InstanceSpace is = instanceSpaces
						.get(InstanceSpace.getInstanceSpaceName(spaceNames[i]));
				// An existing space gains the new view ontology, widening the columns
				// instanceSpaceFilter accepts for it.
				is.addViewOnto(viewOnto);
				iss.add(is);
			} else {
				InstanceSpace is = new InstanceSpace(spaceNames[i]);
				is.addViewOnto(viewOnto);
				instanceSpaces.put(InstanceSpace
						.getInstanceSpaceName(spaceNames[i]), is);
				iss.add(is);
			}
		}

		return iss.toArray(new InstanceSpace[iss.size()]);
	}

	/**
	 * Help method. If the ValueNode is exist ,return it directly, otherwise
	 * build ValueNode
	 * 
	 * @param valueNodeRes
	 *            the resource of the value node
	 * @return the build ValueNode Object.
	 */
	private ValueNode buildValueNode(Resource valueNodeRes) {
		if (valueNodes.containsKey(valueNodeRes)) {
			return valueNodes.get(valueNodeRes);
		}

		ValueNode vn = new ValueNode(valueNodeRes);
		// Put into the cache before reading properties, so operator links that lead back to this
		// node reuse it instead of recursing forever.
		valueNodes.put(valueNodeRes, vn);
		StmtIterator stmtIter = valueNodeRes.listProperties();
		while (stmtIter.hasNext()) {
			Statement stmt = stmtIter.nextStatement();
			Property prop = stmt.getPredicate();
			if (prop.equals(DartCoreConstants.RDF_DART_VALUE_NODE_VALUETYPE)) {
				vn.setValueType(stmt.getString());
			} else if (prop
					.equals(DartCoreConstants.RDF_DART_VALUE_NODE_IS_SELECTED)) {
				vn.setSelected(stmt.getBoolean());
			} else {
				String op = DartCoreConstants.getOperator(prop);
				if (op == null) {
					// Operator is null, normal
				} else {
					// have operator
					if (!stmt.getObject().asNode().isURI()) {
						// the operator has constant
						vn.addOpWithConstant(op + " " + stmt.getString());
					} else {
						// the operator related with other value node
						try {
							Resource obj = stmt.getResource();
							// URI objects that are not variable value nodes are ignored for the
							// operator.
							if (Judges.isVar(obj) && Judges.isValueNode(obj)) {
								vn.addOpWithValueNode(buildValueNode(obj), op);
							}
						} catch (ResourceRequiredException e) {
							log
									.warn(
											"Get resource Error, maybe not a resource.",
											e);
						}
					}
				}

			}
		}

		return vn;
	}

	/*
	 * we use sql query plan to generate the comprehensive query plan
	 * 
	 * 
	 * this method normally be called after searchView() called
	 */
	protected ISqlPlan generateSqlPlan(JoinType joinType)
			throws DartCoreDBResourceNotFoundException {

		if (log.isDebugEnabled()) {
			log.debug("Generate SQL Query Plan");
		}

		SqlUnion unionPlan = null;

		// Pool nodes are value nodes never mapped to a column; they go to the union as-is unless
		// they carry an operator.
		if (!isIgnoreNoMappingValueNodes()) {
			// search for the Pool Value Nodes, which are not used by any
			// instance space
         Set<IValueNode> poolValueNodes = new HashSet<IValueNode>();
			for (ValueNode vn : valueNodes.values()){
				if (!usedValueNodes.contains(vn)) {
					// found!
					if (log.isDebugEnabled()) {
						log.debug(" It's a pool ValueNode.");
					}
					if (vn.hasOperator()) {
						// every Operator should link to a ValueNode
						log
								.warn(" It's a pool ValueNode with Operator, the query can't be executed!");
						// Null here means the query cannot run; execQueryActivity logs an error
						// and returns null.
						return null;
					}
               poolValueNodes.add(vn);
				}
			}
			unionPlan = new SqlUnion(poolValueNodes);
		}else{
			// When ignoring unmapped nodes, the union starts with no pool nodes.
			Set<IValueNode> es = Collections.emptySet();
			unionPlan = new SqlUnion(es);
		}

		// each instance space generates one join plan, these plans are
		// combined by the union

		HashSet<ValueNode> valueNodeWithOP = new HashSet<ValueNode>();

		for (ValueNode vn : usedValueNodes) {
			if (vn.hasOperator())
				valueNodeWithOP.add(vn);
		}

		Collection iss = instanceSpaces.values();
		Iterator iter = iss.iterator();
		while (iter.hasNext()) {
			InstanceSpace is = (InstanceSpace) iter.next();

			// Every space gets the full set of operator nodes; spaces that cannot map all of them
			// are dropped from the union.
			ISqlPlan joinPlan = is.generateSqlPlan(joinType, valueNodeWithOP
					);
			// null means the instance space cannot solve some Value
			// Nodes(with operator)
			if (joinPlan != null) {
				unionPlan.addUnionItem(joinPlan);
			}
		}

		// With no usable join plan a NullSqlPlan is returned rather than an empty union.
		return unionPlan.hasUnionItem() ? unionPlan : NullSqlPlan.getInstance();
	}

	/**
	 * @see IEngine
	 * 
	 * @return
	 * @throws DartCoreDBResourceNotFoundException
	 */
	public IQueryResult execQueryActivity(IEngine engine)
			throws DartCoreDBResourceNotFoundException {
		return execQueryActivity(engine, null);
	}

	/**
	 * @see IEngine
	 * @param joinType
	 * 
	 * @return
	 * @throws DartCoreDBResourceNotFoundException
	 */
	public IQueryResult execQueryActivity(IEngine engine, JoinType joinType)
			throws DartCoreDBResourceNotFoundException {
		// All mappings must be searched before planning, since planning reads the value nodes and
		// instance spaces they fill.
		for (int i = 0; i < reg.length; i++) {
			searchView(reg[i]);
		}
		queryPlan = generateSqlPlan(joinType);
		if (queryPlan == null) {
			log.error("The Query Plan is null, Query Execute Error!");
			return null;
		}

		if (log.isDebugEnabled()) {
			log.debug("Print Plan:");
			queryPlan.logPlan();
			log.debug("Print Plan end.");
		}
		ISqlPlan.ActivityPair actPair = queryPlan.generateActivities();
		IActivity act = actPair.mainAct;
		if (act == null) {
			log.error("The Activity is null, Query Execute Error!");
			return null;
		} else {
			// in multi thread mode, wait on the barrier until the activity
			// performed by the engine reaches it
			if (engine.isMultiThread()) {
				// Two parties: this thread and the activity run by the engine; each waits until
				// the other reaches the barrier.
				CyclicBarrier barrier = new CyclicBarrier(2);
				act.setBarrier(barrier);
				engine.performActivity(act);
				try {
					barrier.await();
					if (log.isDebugEnabled()) {
						log
								.debug("\nMain Semantic Query Thread passed barrier.");
						log.debug("The Activity is:\n" + act.getDescription());
					}
				} catch (InterruptedException ex) {
					// On interruption or a broken barrier the error is only logged and the result
					// is still read, possibly before the activity finished.
					log.error("Barrier wait Error.", ex);
				} catch (BrokenBarrierException ex) {
					log.error("Barrier wait Error.", ex);
				}
			} else {
				engine.performActivity(act);
			}
		}
		Object obj = act.getResult();
		// Kept so release() can later run it through the engine; stays null until a query has
		// executed.
		releaseActivity = actPair.releaseAct;
		// Non-IQueryResult results give NullQueryResult, not null, unlike the earlier failure
		// paths.
		if (obj != null && obj instanceof IQueryResult) {
			return (IQueryResult) obj;
		} else {
			log.error("The Result Format is not IQueryResult, Query Execute Error!");
			return NullQueryResult.getInstance();
		}
	}

	public Map<QName, Set<IRelation>> getRelatedTables() {
		// Before a plan exists this returns an empty map, not null.
		if(queryPlan != null)
			return queryPlan.getQueriedTables();
		else
			return Collections.emptyMap();
	}

	/**
	 * log abstract query plan for debug
	 */
	public void logAbstractQueryPlan() {
		log.info("Print Abstract Query Plan");
		Collection iss = instanceSpaces.values();
		Iterator iter = iss.iterator();
		while (iter.hasNext()) {
			InstanceSpace is = (InstanceSpace) iter.next();
			is.logAbstractQueryPlan();
		}
	}

	/**
	 * Release Resources holding by the engine.
	 * 
	 * @param engine
	 */
	public void release(IEngine engine) {
		if (releaseActivity != null)
			engine.performActivity(releaseActivity);

		if (log.isDebugEnabled())
			log.debug("Release SemanticQuery Resource.");
	}

	/**
	 * get the specialized Semantic Wrapper using the settings.
	 * 
	 * @param wrapperType
	 * @return
	 */
	public ISemanticWrapper getWrapper(SemanticWrapperType wrapperType) {
		ISemanticWrapper wrapper = DartCoreSettings.getInstance()
				.getSemanticWrapper(wrapperType);
		// The wrapper gets the live valueNodes map of this query.
		wrapper.setQuery(query);
		wrapper.setOntoSchema(ontoSchema);
		wrapper.setValueNodes(valueNodes);
		return wrapper;
	}

	public boolean isIgnoreNoMappingValueNodes() {
		return ignoreNoMappingValueNodes;
	}

	public void setIgnoreNoMappingValueNodes(boolean ignoreNoMappingValueNodes) {
		this.ignoreNoMappingValueNodes = ignoreNoMappingValueNodes;
	}
}
