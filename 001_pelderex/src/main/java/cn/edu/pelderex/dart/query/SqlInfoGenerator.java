package cn.edu.pelderex.dart.query;

import cn.edu.pelderex.dart.query.datatype.impl.AliasKey;
import cn.edu.pelderex.dart.query.datatype.impl.SparqlSolution;
import cn.edu.pelderex.dart.query.datatype.impl.SqlColumnInfo;
import cn.edu.pelderex.dart.query.datatype.impl.SqlConstraintInfo;
import cn.edu.pelderex.dart.query.datatype.impl.SqlJoinInfo;
import cn.edu.pelderex.dart.query.datatype.impl.SqlTableInfo;
import cn.edu.pelderex.dart.query.util.JoinMerger;
import cn.edu.pelderex.dart.registry.impl.SemRegistry;
import cn.edu.pelderex.dart.semregistry.datatype.JoinInfo;
import cn.edu.pelderex.dart.util.GlobalTool;
import cn.edu.pelderex.dart.util.RunTimeGlobalPara;
import cn.edu.pelderex.dart.util.StaticGlobalPara;
import cn.edu.pelderex.dart.util.TypeConverterFactory;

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
import com.hp.hpl.jena.query.expr.NodeValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Walks a SPARQL element tree and builds one SQL plan per JoinMerger; several merger alternatives
 * arise when a join predicate maps to more than one join expression in the registry.
 */
public class SqlInfoGenerator implements ElementVisitor {
	private QueryInfo queryInfo = null;
	private Set<SqlInOneDbRes> sqlPlanSet = new HashSet<SqlInOneDbRes>();
	private SparqlSolution sparql_sol;
	private String modelUri;
	private Set<JoinMerger> joinMergerSet = new HashSet<JoinMerger>();
	// conditions of literal objects, found while visiting and added to every plan
	private List<SqlConstraintInfo> literalConstraints = new ArrayList<SqlConstraintInfo>();
	
	public SqlInfoGenerator(SparqlSolution sparql_sol, QueryInfo qi) {
		this.sparql_sol = sparql_sol;
		this.queryInfo = qi;
		// Starts with one empty merger so a query with no join still yields exactly one plan.
		this.joinMergerSet.add(new JoinMerger());
	}
	
	/**
	 * Visiting must finish before plans are built, because the visit grows and replaces the merger
	 * set.
	 */
	public void generate(ElementBlock eb) {
		eb.visit(this);
		for (JoinMerger join_merger : this.joinMergerSet) {
			generateSqlPlan(join_merger);			
		}
	}
	
	public void generateSqlPlan(JoinMerger joinMerger) {
		// generate select clause
		SqlInOneDbRes sqlPlan = new SqlInOneDbRes();
		sqlPlan.setSolutionInfo(this.sparql_sol);
		this.queryInfo.varInSelect();
		for (String selectVar : this.queryInfo.varInSelect()) {
			AliasKey select_ak = this.sparql_sol.getVar2DBInstance().get(selectVar);
			sqlPlan.addSelectVar(select_ak);
		}

		// generate orderby clause
		if(this.queryInfo.hasOrderBy) {
			sqlPlan.setHasOrderBy(true);
			Iterator<String> OderByItem = this.queryInfo.VarInOrderByIterator();
			while(OderByItem.hasNext()){
				String varName = OderByItem.next().replace("?", "");
				sqlPlan.addOrderBys(this.sparql_sol.getVar2DBInstance().get(varName));
			}
		}
		
		if(this.queryInfo.hasLimit) {
			sqlPlan.setHasLimit(this.queryInfo.hasLimit);
			sqlPlan.setLimitNum(this.queryInfo.getLimitNum());
		}
		
		// Without joins the FROM clause is just the table owning the first selected column that
		// has one; optional variables with no column are skipped.
		if (joinMerger.joinSets.size() == 0) {  // no join
			for (String var : this.queryInfo.varInSelect()) {
				SqlColumnInfo col_info = (SqlColumnInfo)this.sparql_sol.getVar2DBInstance().get(var).getDBInstance();
				if (col_info == null && this.queryInfo.varInOptional().contains(var)) 
					continue;
				AliasKey tab_ak = col_info.getBelongedTable();
				sqlPlan.addFromInfo(tab_ak);
				break;
			}
		} else {  // generate from clause
			// Each join set contributes its merged join tree as one FROM item.
			for (JoinMerger.JoinSet join_set : joinMerger.joinSets.keySet()) {
				SqlJoinInfo sql_ji = joinMerger.joinSets.get(join_set);
				sqlPlan.addFromInfo(sql_ji);		
			}
		}
		
		// generate distinct clause
		sqlPlan.setDistinct(this.queryInfo.isDistinct);
		
		// generate where clause
		for (Constraint c : this.queryInfo.getConstraints()) {
			SqlConstraintInfo sql_ci = new SqlConstraintInfo(c, this.queryInfo, this.sparql_sol.getVar2DBInstance());
			sqlPlan.addWhereInfo(sql_ci);
		}
		for (SqlConstraintInfo sql_ci : this.literalConstraints)
			sqlPlan.addWhereInfo(sql_ci);
		this.sqlPlanSet.add(sqlPlan);
	}
	
	public Set<SqlInOneDbRes> getSqlPlanSet() {
		return this.sqlPlanSet;
	}
	
	/**
	 * Counts table-to-table joins in visit order; the value is passed along as a join index.
	 */
	int join_count = 0;
	private void manageTriple(Triple t) {
		Node subject = t.getSubject();
		Node predicate = t.getPredicate();
		Node object = t.getObject();
		String subVar = subject.isVariable() ? subject.getName() : null;
		String objVar = object.isVariable() ? object.getName() : null;
		Map<String, AliasKey> var2DBInstance = this.sparql_sol.getVar2DBInstance();
		AliasKey sub_ak = var2DBInstance.get(subVar);
		AliasKey obj_ak = var2DBInstance.get(objVar);
		// Only a triple whose subject resolves to a database instance, and whose object does too or
		// is a literal, adds SQL; the kinds of the two decide whether it becomes a join, a
		// column-to-table link or an equality constraint.
		if(sub_ak != null && (obj_ak != null || object.isLiteral())) {
			Object subDbModel = sub_ak.getDBInstance();
			Object objDbModel = obj_ak == null ? null : obj_ak.getDBInstance();
			if(subDbModel instanceof SqlTableInfo && objDbModel instanceof SqlTableInfo)
				this.extractSqlQuery2Join(sub_ak, predicate, obj_ak, join_count ++);
			else if(subDbModel instanceof SqlTableInfo && objDbModel instanceof SqlColumnInfo) {
				this.extractSqlQuery2From(sub_ak, obj_ak);
				// the object was a literal, which a fresh variable replaced in the rewritten query
				Node literal = this.queryInfo.getFromVarMapping(objVar);
				if(literal != null)
					this.extractSqlQuery2Constraint(obj_ak, literal);
			} else if(subDbModel instanceof SqlColumnInfo && object.isLiteral())
				this.extractSqlQuery2Constraint(sub_ak, object);
		} else {  // may substitue var is not generated because of the optional clause or the var is null
			// An unresolved variable is registered as an optional key with no database instance,
			// so later lookups find a key whose isNull is true.
			if(sub_ak == null && subVar != null) {
				sub_ak = new AliasKey();
				sub_ak.setOptional();
				this.sparql_sol.getVar2DBInstance().put(subVar, sub_ak);
				this.queryInfo.addOptionalVar(subVar);;
				GlobalTool.PrintMessage(subVar + " is an optional var");
			}
			if(obj_ak == null && objVar != null) {
				obj_ak = new AliasKey();
				obj_ak.setOptional();
				this.sparql_sol.getVar2DBInstance().put(objVar, obj_ak);
				this.queryInfo.addOptionalVar(objVar);;
				GlobalTool.PrintMessage(objVar + " is an optional var");
			}
		}
	}
	
	// find the joinSet which contains subject, and put all the JoinInfo into one JoinSet
	private void mergeJoin(AliasKey subject, AliasKey object,SqlJoinInfo ji, JoinMerger joinMerger) {
		JoinMerger.JoinSet subSet = null;
		JoinMerger.JoinSet objSet = null;
		for (JoinMerger.JoinSet joinSet :joinMerger.joinSets.keySet()) {
			if (joinSet.contains(subject)) 
				subSet = joinSet;
			if (joinSet.contains(object))
				objSet = joinSet;
		}
		// Neither end is known yet, so the pair starts a new set whose tree is this join alone.
		if (subSet == null) {
			if (objSet == null) {
				JoinMerger.JoinSet joinSet = joinMerger.new JoinSet();
				joinSet.add(subject);
				joinSet.add(object);
				joinMerger.joinSets.put(joinSet, ji);
			} else {
				objSet.add(subject);
				boolean merged = joinMerger.mergeJoinInfo(ji, joinMerger.joinSets.get(objSet), object);
				assert(merged ): "Merge join error!";
			}
		} else {
			if (objSet == null) {  // subSet is not null
				subSet.add(object);
				boolean merged = joinMerger.mergeJoinInfo(ji, joinMerger.joinSets.get(subSet), subject);
				assert(merged) : "Merge join error!";
			} else {  // subSet and objSet are not null
				// Both ends already belong to different sets; the object set is absorbed into the
				// subject set: this join is grafted in at the subject, then the object set's tree at
				// the object.
				if (subSet != objSet) {
					subSet.addAll(objSet);
					SqlJoinInfo toBeMerged = joinMerger.joinSets.remove(objSet);
					boolean merged = joinMerger.mergeJoinInfo(ji, joinMerger.joinSets.get(subSet), subject)
							&& joinMerger.mergeJoinInfo(toBeMerged, joinMerger.joinSets.get(subSet), object);
					assert(merged) : "Merge join error!";
				} else {
					SqlJoinInfo toMerge = joinMerger.joinSets.get(subSet);
					boolean merged = joinMerger.mergeJoinInfo(ji, toMerge, subject);
					assert(merged) : "Merge join error!";
				}
			}
		}
	}
	
	private static String m_var_head = "m_var_";
	/**
	 * Looks up the join expressions registered for the subject table, predicate and target table,
	 * and branches every current merger once per expression.
	 */
	private void extractSqlQuery2Join(AliasKey subject, Node joinPred, AliasKey object, int joinIndex) {
		String modelUri = this.sparql_sol.getDartGraphName();
		SemRegistry semreg = RunTimeGlobalPara.getSemRegistry();
		String joinUri = GlobalTool.genericJoinUri(subject.getTableUri(), joinPred.getURI(), object.getTableUri());
		SemRegistry.JoinInfoSet ji_set = semreg.getJoinSet(modelUri, joinUri);
		// with no join expression registered there is nothing to branch on, so the mergers stay
		if (ji_set == null || ji_set.size() == 0)
			return;
		SqlJoinInfo sql_ji = null;
		// there is not any member in JoinMerger, generate a new JoinMerger
		if(this.joinMergerSet.size() == 0)
			this.joinMergerSet.add(new JoinMerger());
		// iterate all the join logic express in ji_set; a snapshot is iterated because the set is modified inside the loop
		for (JoinMerger join_merger : new HashSet<JoinMerger>(this.joinMergerSet)) {
			for (JoinInfo ji : ji_set.asSet()) {
				// clone a new JoinMerger if there are several join logic express in ji_set
				JoinMerger cloned_jm = join_merger.clone();
				sql_ji = TypeConverterFactory.asSqlJoinInfo(subject.getVarName(), object.getVarName(), ji);
				this.mergeJoin(subject, object, sql_ji, cloned_jm);
				this.joinMergerSet.add(cloned_jm);
			}
			this.joinMergerSet.remove(join_merger);
		}
	}
	
	/**
	 * Ties a column variable to the table alias of the subject, so the column renders as
	 * alias.column.
	 */
	private void extractSqlQuery2From(AliasKey subject, AliasKey object) {
		SqlColumnInfo col_inf = (SqlColumnInfo) object.getDBInstance();
		col_inf.setBelongedTable(subject);
	}

	// pick up 2 elements and the operator, construct SqlConstraint
	private void extractSqlQuery2Constraint(AliasKey subject, Node object) {
		SqlConstraintInfo sql_ci = new SqlConstraintInfo();
		sql_ci.setLeftOperand(subject);
		sql_ci.setRightOperand(new NodeValue(object).toString());
		sql_ci.setOp(StaticGlobalPara.EQUAL);
		this.literalConstraints.add(sql_ci);
	}
	
	@Override
	public void visit(ElementExtension el) {
		GlobalTool.PrintMessage("in visit(ElementExtension el)");
	}
	
	@Override
	public void visit(ElementTriplePattern el) {
		this.manageTriple(el.getTriple());
	}

	@Override
	public void visit(ElementBlock el) {
		if (el.getPatternElement() != null) {
			el.getPatternElement().visit(this);
		}
	}

	@Override
	public void visit(ElementFilter el) {
	}

	@Override
	public void visit(ElementUnion el) {
		Iterator iter = el.getElements().listIterator();
		while(iter.hasNext()) {
			Element e = (Element)iter.next();
			e.visit(this);
		}
	}

	@Override
	public void visit(ElementGroup el) {
		Iterator iter = el.getElements().iterator();
		while(iter.hasNext()) {
			Element e = (Element)iter.next();
			e.visit(this);
		}
	}

	@Override
	public void visit(ElementOptional el) {
		el.getElement().visit(this);
	}

	@Override
	public void visit(ElementNamedGraph el) {
		el.getElement().visit(this);
	}

	@Override
	public void visit(ElementUnsaid el) {
		
	}
}
