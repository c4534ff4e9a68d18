/*
 * Holds what the SPARQL rewrite learns about one query: selected, ordered and mentioned variable
 * names, filter constraints, distinct and limit flags, the serialization context, the rewritten
 * text and generated variables. SemregQueryGenerator.generate fills the flags and the select and
 * order-by names from the parsed query. SemregQueryPatternGenerator then adds mentioned variables,
 * filters, the graph variable name and generated-variable mappings while it writes the pattern.
 * var2DbModels groups per-node alias keys under an instance space name. Collections are handed out
 * live, not copied.
 */
package cn.edu.pelderex.dart.core.sparql.arqextend;

import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.sparql.AliasKey;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.core.Constraint;
import com.hp.hpl.jena.query.serializer.SerializationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryInfo {

	/**
	 * Must be set before a SemregQueryPatternGenerator is built, since its constructor reads it.
	 */
	SerializationContext context;

	String rewritedQuery;

	List<Constraint> filters = new ArrayList<Constraint>();
	/**
	 * Sets, so repeated names collapse and iteration order is not fixed.
	 */
	Set<String> varInSelect = new HashSet<String>();
	Set<String> varInOrderBy = new HashSet<String>();

	boolean hasOrderBy = false;

	boolean IsDistinct = false;

	boolean hasLimit = false;
	/**
	 * Meaningful only while hasLimit is true; stays zero otherwise.
	 */
	long limitNum = 0;

	boolean isStarSelect = false;

	/**
	 * Filled from block variables and triple variables during serialization; generateVar avoids
	 * these names.
	 */
	Set<String> varMentioned = new HashSet<String>();

	/**
	 * Empty until the pattern writer names the graph variable, after which generateVar also skips
	 * this name.
	 */
	String dartGraphVarName = "";

	/**
	 * Maps each generated variable name to the constant node it replaced as a triple object.
	 */
	Map<String, Node> varMapping = new HashMap<String, Node>();

	/**
	 * Keyed by instance space name; put replaces any earlier map stored under the same name.
	 */
	Map<String, Map<IValueNode, AliasKey>> var2DbModels = new HashMap<String, Map<IValueNode, AliasKey>>();

	public QueryInfo() {
	}

	//
	// Methods for distinct.
	//

	public boolean isDistinct() {
		return IsDistinct;
	}

	public void setDistinct(boolean isDistinct) {
		this.IsDistinct = isDistinct;
	}

	//
	// Methods for order by
	//
	public void addVarInOrderBy(String VarName) {
		this.varInOrderBy.add(VarName);
	}

	public Iterator<String> VarInOrderByIterator() {
		return this.varInOrderBy.iterator();
	}

	//
	// Methods for filter
	//
	public void addConstraint(Constraint c) {
		this.filters.add(c);
	}

	public List<Constraint> getConstraints() {
		return this.filters;
	}

	//
	// Method for var mentioned
	//
	public boolean isVarMentioned(String varName) {
		return this.varMentioned.contains(varName);
	}

	public void addAllVarMentioned(Collection<String> vars) {
		this.varMentioned.addAll(vars);
	}

	public void addVarMentioned(String varName) {
		this.varMentioned.add(varName);
	}

	public Iterator<String> varMentionedIterator() {
		return this.varMentioned.iterator();
	}

	//
	// Method for var in select
	//

	public void addVarInSelect(String varName) {
		// A name equal to "*" after trimming switches on star mode, yet the name itself is still
		// stored.
		if ("*".equals(varName.trim()))
			this.isStarSelect = true;
		this.varInSelect.add(varName);
	}

	/**
	 * In star mode the mentioned variables stand in for the select list, since a star select names
	 * none itself.
	 */
	public Iterator<String> varInSelectIterator() {
		if (isStarSelect)
			return this.varMentionedIterator();
		return this.varInSelect.iterator();
	}

	public void setStartSelect(boolean isStarSelect) {
		this.isStarSelect = isStarSelect;
	}

	//
	// Method for naming of dart graph var
	//

	public void setDartGraphVarName(String varName) {
		this.dartGraphVarName = varName;
	}

	public String getDartGraphVarName() {
		return this.dartGraphVarName;
	}

	//
	// Methods for generate var
	//

	public String getRewritedQuery() {
		return rewritedQuery;
	}

	public void setRewritedQuery(String queryString) {
		this.rewritedQuery = queryString;
	}

	public void addVarMapping(String newVarName, Node orgNode) {
		varMapping.put(newVarName, orgNode);
	}

	public Node getFromVarMapping(String newVarName) {
		return varMapping.get(newVarName);
	}

	public boolean isNewVarMapped(String newVarName) {
		return varMapping.containsKey(newVarName);
	}

	/**
	 * Live key view of the mapping; generate copies it into its own ordered set before use.
	 */
	public Set<String> newVarsMapped() {
		return varMapping.keySet();
	}

	public void addVar2DbModel(String instanceSpace,
			Map<IValueNode, AliasKey> var2DbModel) {
		var2DbModels.put(instanceSpace, var2DbModel);
	}

	public Map<IValueNode, AliasKey> getVar2DbModel(String instanceSpace) {
		return var2DbModels.get(instanceSpace);
	}

	public Iterator<String> instanceSpaces() {
		return var2DbModels.keySet().iterator();
	}

	public SerializationContext getContext() {
		return context;
	}

	public void setContext(SerializationContext context) {
		this.context = context;
	}

	public boolean isHasOrderBy() {
		return hasOrderBy;
	}

	public void setHasOrderBy(boolean hasOrderBy) {
		this.hasOrderBy = hasOrderBy;
	}

	public boolean isHasLimit() {
		return hasLimit;
	}

	public void setHasLimit(boolean hasLimit) {
		this.hasLimit = hasLimit;
	}

	public long getLimitNum() {
		return limitNum;
	}

	public void setLimitNum(long limitNum) {
		this.limitNum = limitNum;
	}

}
