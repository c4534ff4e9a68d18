package cn.edu.pelderex.dart.core.sparql;

import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * join info, 
 * 
 */
public interface IJoinInfo {
	
    /**
     * Prefix used to build table aliases in generated SQL.
     */
    public static final String TABLE_ALIAS_PREFIX = "alias";
    /**
     * Start and end markers are the same string, so references are found by pairing the markers in
     * order.
     */
    public static final String REF_START = "###";
    public static final String REF_END = "###";
    
    /**
     * The boolean shows whether the child was accepted.
     */
    boolean setLeftChild(IJoinInfo child);
    boolean setRightChild(IJoinInfo child);
    void setFather(IJoinInfo father);
    IJoinInfo getLeftChild();
    IJoinInfo getRightChild();
    IJoinInfo getFather();
    /** the level of node in the binary join tree */
    int getLevel();
    /** the level of node in the binary join tree */
    void setLevel(int level);
    
    /**
     * @param leafs store all leaf node of this tree
     */
    void fillWithLeafChilds(Set<IJoinInfo> leafs);
	
	/**
     * a join query in sql is executed in the alias's db, which means this join will generate
     * questSql in the db directly.
     * 
     * @param ctx
     * @param dbRes on which service is the join query executed
     */
	Set<SqlContext> generateSQLFrom(SqlContext ctx, IDbRes dbRes);
	
	/**
	 * this && child is one-to-one join, generate sql for this join direcly.
	 * 
	 * @param ctx
	 * @param replacements
	 */
	SqlContext generateSQLFrom(SqlContext ctx, Map<AliasKey, AliasKey> replacements);
	
	/**
	 * check if its referenced relations' dbreses are both in the set
	 * 
	 * @param dbReses
	 */
    boolean isInDbReses(Set<IDbRes> dbReses);
    /**
     * referenced dbreses is the dbreses which the referenced relations are in
     */
	Set<IDbRes> getRelatedDbRes();
	/**
	 * Every AliasKey this join touches, in the same way fillWithRelations gathers them.
	 */
	Set<AliasKey> getRelatedRelation();
	/**
	 * fill the relations in this join info to the set
	 * 
	 * @param relations
	 */
	void fillWithRelations(Set<AliasKey> relations);
    List<IJoinCondition> getJoinConditions();
    /**
     * Adds every condition in the list to this join.
     */
    void addJoinCondition(List<IJoinCondition> joinConditions);
	
    JoinType getJoinType();

    
    /**
     * because one join info may reference mutiple relations in mutiple dbreses, 
     * so just do analyzation 
     * @param dbReses
     */
    void analyze(Set<IDbRes> dbReses);
}
