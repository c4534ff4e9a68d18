/*
 * Holds one solution of the query-to-database mapping. It stores each query variable's alias key
 * and the graph name that the generator passes to the registry to look up joins.
 */
package cn.edu.pelderex.dart.query.datatype.impl;

import java.util.Map;

public class SparqlSolution {
	private Map<String, AliasKey>	var2DBInstance;
	private String dartGraphName;
	
	public SparqlSolution(){
	}
	public SparqlSolution(Map<String, AliasKey> var2DBInstance, String dartGraphName){
		this.dartGraphName = dartGraphName;
		this.var2DBInstance = var2DBInstance;
	}

	
	/**
	 * Needs the map given to the two-argument constructor, because the empty constructor leaves it
	 * null.
	 */
	public void addRelaVar2DBInst(String var, AliasKey DBInst) {
		this.var2DBInstance.put(var, DBInst);	
	}

	public Map<String, AliasKey> getVar2DBInstance(){
		return this.var2DBInstance;
	}
	
	public String getDartGraphName(){
		return this.dartGraphName;
	}
	
	public String toString() {
		String content = "";
		content += "dartGarph: "+ this.dartGraphName + "\n";
		content += this.var2DBInstance.toString();
		return content;
	}
}
