/*
 * Holds what later steps need from one parsed SPARQL query: the rewritten query text, filters,
 * selected, ordered, optional and mentioned variables, DISTINCT, ORDER BY and LIMIT settings, and
 * a map from fresh variables back to the nodes they replaced. The schema pre-run appends one
 * SparqlSolution per schema result through addSolution, and SQL generation later reads that list.
 * Getters for collections return the internal collections, or views of them, rather than copies.
 * As a result, callers that modify them change this object's state.
 */
package cn.edu.pelderex.dart.query;

import cn.edu.pelderex.dart.query.datatype.impl.SparqlSolution;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.core.Constraint;
import com.hp.hpl.jena.query.serializer.SerializationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryInfo {


    private SerializationContext context;

    
    /**
     * SPARQL text run against the schema store before SQL is generated; it is passed to
     * QueryFactory.create, so it must be set before that pre-run.
     */
    private String rewritedQuery;

    private List<Constraint> filters = new ArrayList<Constraint>();

    private Set<String> varInSelect = new HashSet<String>();
    
    /**
     * The linked set keeps ORDER BY variables in the order they were added and drops repeats.
     */
    private Set<String> varInOrderBy = new LinkedHashSet<String>();

    private Set<String> varInOptional = new HashSet<String>();
    
    /**
     * Only meaningful when hasLimit is true; 0 is the initial value.
     */
    private long limitNum = 0; 
    
    /**
     * Every variable seen in the query; it also stands in for the select list when the query
     * selects a star.
     */
    private Set<String> varMentioned = new HashSet<String>(); 
    
    private List<SparqlSolution> solutionSet = new ArrayList<SparqlSolution>();
    
    /**
     * Name of the variable bound to a graph; the schema pre-run reads it to tell graph bindings
     * apart from database objects.
     */
    private String graphVarName;
    
    private List<String> varList = new ArrayList<String>();
    
    // fresh variables that stand for the literal objects they replace in the rewritten query
    private Map<String, Node> varMapping = new HashMap<String, Node>();
    
    public boolean hasOrderBy = false;
    
    public boolean isDistinct = false;
    
    public boolean hasLimit = false;
    
    public boolean isStarSelect = false;

    
    public String getDartGraphVarName() {
        return graphVarName;
    }

    public void setDartGraphVarName(String graphVarName) {
        this.graphVarName = graphVarName;
    }

    public void addSolution(SparqlSolution sparql_sol){
    	
    	this.solutionSet.add(sparql_sol);
    	
    }
    
    public void addVarMapping(String newVarName, Node orgNode){
        this.varMapping.put(newVarName, orgNode);
    }
    
    public Node getFromVarMapping(String newVarName){
        return this.varMapping.get(newVarName);
    }
    
    public Set<String> newVarsMapped(){
        return this.varMapping.keySet();
    }
    
    public void addOptionalVar(String var){
        this.varInOptional.add(var);
    }
    
    public Set<String> varInOptional(){
        return this.varInOptional;
    }
    
    public List<SparqlSolution> getSolutionSet(){
    	
    	return this.solutionSet;
    	
    }
    
    public boolean isDistinct(){
    	return this.isDistinct;
    	
    }
    
    public void setDistinct(boolean isDistinct){
    	
    }
    
    public void addVarInOrderBy(String VarName){
        this.varInOrderBy.add(VarName);
    }
    
    public Iterator<String> VarInOrderByIterator(){
        return this.varInOrderBy.iterator();
    }

	/**
	 * Takes a raw List, so element types are not checked; the list is stored as given.
	 */
	public void setVarList(List varList) {
		this.varList = varList;
	}
	
	public List<String> getVarList() {
		return this.varList;
	}
    
	public void addConstraint(Constraint c){
		this.filters.add(c);
	}
	
	public List<Constraint> getConstraints(){
		return this.filters;
	}

	public boolean isVarMentioned(String varName){
		return this.varMentioned.contains(varName);
	}
	
	public void addAllVarMentioned(Collection<String> vars){
		this.varMentioned.addAll(vars);
	}

	public void addVarMentioned(String varName){
		this.varMentioned.add(varName);
	}
	
	public Iterator<String> varMentionedIterator(){
		return this.varMentioned.iterator();
	}
	
	/**
	 * A star, even with surrounding spaces, sets isStarSelect; the star itself is still stored in
	 * varInSelect.
	 */
	public void addVarInSelect(String varName){
	    if("*".equals(varName.trim()))
	        isStarSelect = true;
		this.varInSelect.add(varName);
	}
	
	/**
	 * For a star select this returns varMentioned, so a query mentioning ?x and ?y yields {x, y}
	 * rather than {*}.
	 */
	public Set<String> varInSelect(){
	    if(isStarSelect)
	        return this.varMentioned;
	    else
	        return this.varInSelect;
	}
	
	public void setStartSelect(boolean isStarSelect) { 
	    this.isStarSelect = isStarSelect;
	}
	
	public String getRewritedQuery() {
		return rewritedQuery;
	}

	public void setRewritedQuery(String queryString) {
		this.rewritedQuery = queryString;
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
