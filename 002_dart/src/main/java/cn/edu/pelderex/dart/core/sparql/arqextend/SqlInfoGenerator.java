/*
 * Walks a parsed SPARQL pattern tree and builds an SQL plan over the relations and columns that
 * the query's variables map to. generate starts the walk, and each triple pattern reaches
 * manageTriple. A triple linking two relations asks the semantic registry for join info and merges
 * it through joinMerger, so aliases connected by shared triples end in one join. A triple linking
 * a relation to a column adds a WHERE equality. After the walk, generate adds select variables,
 * ordering, limit, FROM entries and constraint conditions, all built up in the fields sqlPlan,
 * joinMerger and join_count.
 */
package cn.edu.pelderex.dart.core.sparql.arqextend;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.query.sqlplan.ISqlPlan;
import cn.edu.pelderex.dart.core.resregistry.model.IDbModel;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.semregistry.impl.Join;
import cn.edu.pelderex.dart.core.sparql.AliasKey;
import cn.edu.pelderex.dart.core.sparql.IJoinInfo;
import cn.edu.pelderex.dart.core.sparql.impl.ConditionInfo;
import cn.edu.pelderex.dart.core.sparql.impl.ConstraintConditionInfoAdapter;
import cn.edu.pelderex.dart.core.sparql.impl.RelationJoinInfoAdapter;
import cn.edu.pelderex.dart.core.sparql.impl.VarNode;
import cn.edu.pelderex.dart.core.sparql.sql.SqlInMultiDbRes;
import cn.edu.pelderex.dart.core.utils.SparqlCoreSettings;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.core.Constraint;
import com.hp.hpl.jena.query.core.Element;
import com.hp.hpl.jena.query.core.ElementBlock;
import com.hp.hpl.jena.query.core.ElementExtension;
import com.hp.hpl.jena.query.core.ElementFilter;
import com.hp.hpl.jena.query.core.ElementGroup;
import com.hp.hpl.jena.query.core.ElementNamedGraph;
import com.hp.hpl.jena.query.core.ElementOptional;
import com.hp.hpl.jena.query.core.ElementTriplePattern;
import com.hp.hpl.jena.query.core.ElementUnion;
import com.hp.hpl.jena.query.core.ElementUnsaid;
import com.hp.hpl.jena.query.core.ElementVisitor;

import java.util.Iterator;
import java.util.Map;

public class SqlInfoGenerator implements ElementVisitor {

	QueryInfo queryInfo = null;
	String instanceSpace = null;
	SqlInMultiDbRes sqlPlan = new SqlInMultiDbRes();
	/**
	 * Set once in the constructor and handed to sqlPlan; manageTriple reads it to find the alias
	 * key of each variable in a triple.
	 */
	private Map<IValueNode, AliasKey> var2DbModel;
	/**
	 * joinSets maps each group of connected relation aliases to the one join info built for that
	 * group.
	 */
	private JoinMerger joinMerger = new JoinMerger();

	/**
	 * @param instanceSpace
	 * @param qi
	 */
	public SqlInfoGenerator(String instanceSpace, QueryInfo qi) {

		queryInfo = qi;
		this.instanceSpace = instanceSpace;
		var2DbModel = queryInfo.getVar2DbModel(instanceSpace);
		sqlPlan.setVar2DbModel(var2DbModel);
	}

	/**
	 * 
	 * @param eb
	 */
	public ISqlPlan generate(ElementBlock eb) {
		// The walk must come first: it fills joinMerger and the relation-column conditions that
		// the steps below rely on.
		eb.visit(this);

		/*
		 * The select variables iterator!
		 */
		Iterator<String> varIter = queryInfo.varInSelectIterator();
		while (varIter.hasNext())
			this.sqlPlan.addSelectVar(varIter.next());

		if (queryInfo.hasOrderBy) {
			sqlPlan.setHasOrderBy(true);
			Iterator<String> OderByItem = queryInfo.VarInOrderByIterator();
			while (OderByItem.hasNext()) {
				this.sqlPlan.addOrderBys(OderByItem.next());
			}
		}

		if (queryInfo.hasLimit) {
			sqlPlan.setHasLimit(queryInfo.hasLimit);
			sqlPlan.setLimitNum(queryInfo.limitNum);
		}

		// With no relation-to-relation triples, the FROM clause comes from the first alias whose
		// model is a relation, in the key order of var2DbModel.
		if (joinMerger.joinSets.isEmpty()) {
			// Without joins, use a self join on the first relation's primary key.
			for (Iterator iterator = var2DbModel.keySet().iterator(); iterator
					.hasNext();) {
				AliasKey alias = var2DbModel.get(iterator.next());
				IDbModel dbModel = alias.getDbModel();
				if (dbModel instanceof IRelation) {

					// Builds a join of the relation with itself on its first primary key column.
					// Both refs name the same column, so the condition reads refLid = refRid; a
					// relation with keys [id] joins on its id column with itself.
					Join join = new Join("http://semreg.example/test/");
					join.setLeftType(Join.ChildType.subject);
					join.setRightType(Join.ChildType.object);
					join.setLeftrID("leftrID");
					join.setRightrID("rightrID");

					Object[] primaryKeys = ((IRelation) dbModel)
							.getPrimaryKeys().toArray();
					String unifiedId = ((IRelation) dbModel).getUnifiedID();

					// A relation without primary keys is queried alone, with no self join.
					if (primaryKeys.length != 0) {
						System.out.println(primaryKeys[0].toString());
						join.addRef("refLid",
								"leftrID",
								(IRelationColumn) getDbModel(unifiedId + "."
										+ primaryKeys[0].toString()));
						join.addRef("refRid",
								"rightrID",
								(IRelationColumn) getDbModel(unifiedId + "."
										+ primaryKeys[0].toString()));
						join.setCondition("###refLid### = ###refRid###");
					} else {
						sqlPlan.addFromInfo(RelationJoinInfoAdapter.adapt(alias));
						break;
					}
					sqlPlan.addFromInfo(join.asJoinInfo(alias, alias,
							"varPrefix"));
					// Only the first relation found is used; break stops the search, so later
					// relations in the map add no FROM entry.
					break;
				}

			}
		} else {
			// Each group of connected aliases gives one FROM entry, its merged join info.
			for (IJoinInfo ji : joinMerger.joinSets.values())
				sqlPlan.addFromInfo(ji);
		}

		sqlPlan.setDistinct(queryInfo.IsDistinct);
		// Every query constraint becomes a WHERE entry, in addition to the equalities that
		// relation-column triples added during the walk.
		for (Constraint c : queryInfo.getConstraints()) {
			sqlPlan.addWhereInfo(ConstraintConditionInfoAdapter.adapt(c,
					queryInfo, var2DbModel));
		}
		return sqlPlan;
	}

	private static IDbModel getDbModel(String uri) {
		return SparqlCoreSettings.getInstance().getSparqlResReg()
				.getDbModelByUri(uri);
	}

	/**
	 * Gives each relation-relation triple its own prefix, m_var_0, m_var_1 and so on, counting
	 * once per such triple.
	 */
	int join_count = 0;

	private void manageTriple(Triple t) {

		Node subject = t.getSubject();
		Node predicate = t.getPredicate();
		Node object = t.getObject();

		// Only variable ends are looked up. A constant subject or object, or a variable missing
		// from var2DbModel, leaves a null key, and the triple is skipped.
		String subVar = subject.isVariable() ? subject.getName() : null;
		String objVar = object.isVariable() ? object.getName() : null;

		AliasKey sub_ak = subject.isVariable() ? var2DbModel
				.get(new VarNode(subVar)) : null;
		AliasKey obj_ak = object.isVariable() ? var2DbModel
				.get(new VarNode(objVar)) : null;

		if (sub_ak == null || obj_ak == null)
			return;

		IDbModel subDbModel = sub_ak.getDbModel();
		IDbModel objDbModel = obj_ak.getDbModel();
		// Other pairings, such as a column as subject, add nothing.
		if (subDbModel instanceof IRelation
				&& objDbModel instanceof IRelation) {// Join.

			sub_ak.addBrother(obj_ak);
			obj_ak.addBrother(sub_ak);

			extractSqlQuery(sub_ak, predicate, obj_ak, join_count++);

		} else if (subDbModel instanceof IRelation
				&& objDbModel instanceof IRelationColumn) {

			// SqlWhereGenerator.getAlias follows this father link to prefix the column with its
			// relation's alias.
			sub_ak.addChild(obj_ak);
			obj_ak.setFather(sub_ak);
			extractSqlQuery((IRelation) subDbModel, predicate,
					(IRelationColumn) objDbModel, object.getName());

		}
	}

	private static String m_var_head = "m_var_";

	/**
	 * parse for Relation Relation
	 * 
	 * @param subject
	 * @param joinPred
	 * @param object
	 */
	private void extractSqlQuery(AliasKey subject, Node joinPred,
			AliasKey object, int joinIndex) {

		// A null answer from the registry means it has no join for this predicate between these
		// aliases, so generation stops with an exception.
		IJoinInfo ji = SparqlCoreSettings.getInstance().getSparqlSemReg()
				.getJoinInfo(subject, joinPred, object, m_var_head + joinIndex);
		if (ji == null) {
			throw new DartCoreRuntimeException(
					"Semantic Registry not found for triple:\n" + subject + " "
							+ joinPred + " " + object);
		}

		/*****
		 * merge join info
		 *****/
		JoinMerger.JoinSet subSet = null;
		JoinMerger.JoinSet objSet = null;
		// The sets stay disjoint because absorbing a set removes it, so each alias is found in at
		// most one set.
		for (JoinMerger.JoinSet joinSet : joinMerger.joinSets.keySet()) {
			if (joinSet.contains(subject))
				subSet = joinSet;
			if (joinSet.contains(object))
				objSet = joinSet;
		}
		// There are four cases. If neither alias is known, a new set is keyed to ji. If one is
		// known, the other joins that set and ji is merged at the shared alias. If both are in
		// different sets, the sets are united. If both are in one set, ji is merged at the
		// subject.
		if (subSet == null) {
			if (objSet == null) {
				JoinMerger.JoinSet joinSet = joinMerger.new JoinSet();
				joinSet.add(subject);
				joinSet.add(object);

				joinMerger.joinSets.put(joinSet, ji);
			} else {
				objSet.add(subject);

				if (joinMerger.needMerge(objSet, ji, object)) {
					boolean merged = joinMerger.mergeJoinInfo(ji, joinMerger.joinSets.get(objSet), object);
					// Assertions run only with -ea; otherwise a failed merge passes without
					// notice.
					assert merged : "Merge join error!";
				}
			}
		} else {
			if (objSet == null) {
				subSet.add(object);

				if (joinMerger.needMerge(subSet, ji, subject)) {
					boolean merged = joinMerger.mergeJoinInfo(ji, joinMerger.joinSets.get(subSet), subject);
					assert merged : "Merge join error!";
				}
			} else {
				// Example: triples ?a-?b and ?c-?d make the sets {a,b} and {c,d}. A triple ?b-?c
				// then finds both, folds {c,d} into {a,b}, and leaves one set and one FROM entry.
				if (subSet != objSet) {
					subSet.addAll(objSet);

					// ji for this triple goes in at the subject's leaf, then the removed set's join
					// info at the object's leaf of ji.
					IJoinInfo tobeMerged = joinMerger.joinSets.remove(objSet);

					if (joinMerger.needMerge(subSet, ji, subject)) {
						boolean merged = joinMerger.mergeJoinInfo(ji, joinMerger.joinSets.get(subSet), subject);
						assert merged : "Merge join error!";
					}
					if (joinMerger.needMerge(subSet, tobeMerged, object)) {
						boolean merged = joinMerger.mergeJoinInfo(tobeMerged, joinMerger.joinSets.get(subSet), object);
						assert merged : "Merge join error!";
					}
				} else {
					// Both aliases are already joined, as when a triple closes a cycle, so ji is
					// merged at the subject without a needMerge check.
					IJoinInfo toMerge = joinMerger.joinSets.get(subSet);
					boolean merged = joinMerger.mergeJoinInfo(ji, toMerge, subject);
					assert merged : "Merge join error!";
				}
			}
		}
	}

	/**
	 * Parse for Relation RelationColumn
	 * 
	 * @param rel
	 * @param pred
	 * @param relColumn
	 * @param objVarName
	 *            variable name in the triple.
	 */
	private void extractSqlQuery(IRelation rel, Node pred,
			IRelationColumn relColumn, String objVarName) {

		// Looks up the node that the query held for this variable; with no mapping, no condition
		// is added.
		Node orgNode = queryInfo.getFromVarMapping(objVarName);
		if (orgNode == null)
			return;

		String right = null;
		boolean isRightVar = false;

		// The right side is a variable name or the literal as a quoted SQL string; a URI or blank
		// node stops generation with an exception.
		if (orgNode.isVariable()) {
			right = orgNode.getName();
			isRightVar = true;
		} else if (orgNode.isLiteral()) {
			// Example: the literal O'Neil becomes 'O''Neil'. Backslashes are kept as they are
			// because escapeBackslash is false.
			right = SqlWhereGenerator.toSqlString(orgNode.getLiteralLexicalForm(), false);
		} else {
			throw new DartCoreRuntimeException(
					"Unknow object for query relation: "
							+ relColumn.getUnifiedID());
		}

		// Adds objVarName = right; isRightVar tells the condition whether right is a variable name
		// or an SQL literal.
		sqlPlan.addWhereInfo(new ConditionInfo(objVarName, true, right,
				isRightVar, "=", var2DbModel));
	}

	/**
	 * Extension elements contribute nothing to the plan.
	 */
	@Override
	public void visit(ElementExtension el) {

	}

	@Override
	public void visit(ElementTriplePattern el) {
		manageTriple(el.getTriple());
	}

	@Override
	public void visit(ElementBlock el) {
		// A block with no pattern element adds nothing.
		if (el.getPatternElement() != null)
			el.getPatternElement().visit(this);
	}

	@Override
	public void visit(ElementFilter el) {
		// Filters are added from the query constraints in generate.
	}

	/**
	 * Every branch is visited into the same plan, so its triples feed the same joins and
	 * conditions as the rest of the pattern.
	 */
	public void visit(ElementUnion el) {
		for (Iterator<Element> iter = el.getElements().listIterator(); iter.hasNext();) {
			Element e = iter.next();
			e.visit(this);
		}
	}

	@Override
	public void visit(ElementGroup el) {
		for (Iterator<Element> iter = el.getElements().iterator(); iter.hasNext();) {
			Element e = iter.next();
			e.visit(this);
		}
	}

	@Override
	public void visit(ElementOptional el) {
		// The optional part is handled the same as required triples.
		el.getElement().visit(this);

	}

	@Override
	public void visit(ElementNamedGraph el) {
		// The graph name is not used; only the inner pattern is visited.
		el.getElement().visit(this);
	}

	@Override
	public void visit(ElementUnsaid el) {
		// Do nothing!
	}

}
