/*
 * Builds one SQL SELECT statement from parts collected by a plan generator: selected aliases, FROM
 * entries that are either join descriptions or a single table alias, WHERE constraints, DISTINCT
 * and ORDER BY. generateSql assembles the clauses in order and turns every double quote into a
 * single quote. getDbURISet reports the databases referenced by the bound solution.
 * setSolutionInfo must be called before getDbURISet, and before generateSql whenever there are
 * WHERE constraints, since both read the solution's variable map.
 */
package cn.edu.pelderex.dart.query;

import cn.edu.pelderex.dart.query.datatype.impl.AliasKey;
import cn.edu.pelderex.dart.query.datatype.impl.SparqlSolution;
import cn.edu.pelderex.dart.query.datatype.impl.SqlConstraintInfo;
import cn.edu.pelderex.dart.query.datatype.impl.SqlJoinInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqlInOneDbRes implements ISqlPlan{
	
	private static final Log log = LogFactory
	.getLog(SqlInOneDbRes.class);
	
	private SparqlSolution sparql_sol;
	
	private List<AliasKey> selects = new ArrayList<AliasKey>();
	
	private boolean hasOrderBy = false;
	
	private List<AliasKey> orderBys = new ArrayList<AliasKey>();
	
	private boolean IsDistinct = false;
	
	private boolean hasLimit = false;
	
	private long limitNum = 0;

	/**
	 * Holds SqlJoinInfo entries or AliasKey table aliases; only the type of the first element
	 * decides how the FROM clause is rendered.
	 */
	private List<Object> froms = new ArrayList<Object>();
	
	private List<SqlConstraintInfo> wheres = new ArrayList<SqlConstraintInfo>();

	String tempColPrefix;
	
	Map<String,Set<String>> varStructure = null;
	
	public void setSolutionInfo(SparqlSolution sparql_sol) {
		this.sparql_sol = sparql_sol;
	}
	
	public void setVarStructure(Map<String,Set<String>> varStructure){
		this.varStructure = varStructure;
	}
	
	public void addSelectVar(AliasKey select_ak){
		selects.add(select_ak);
	}
	
	public void addOrderBys(AliasKey var_ak){
		orderBys.add(var_ak);
	}
	
	public void addFromInfo(Object fromInfo){
		froms.add(fromInfo);
	}
	
	public void addWhereInfo(SqlConstraintInfo info){
		wheres.add(info);
	}
	
	public void setFroms(List<Object> froms){
		this.froms = froms;
	}
	
	public void setSelects(List<AliasKey> selects){
		this.selects = selects;
	}
	
	public void SetOrderBys(List<AliasKey> orderBys){
		this.orderBys = orderBys;
	}
	
	public void setWheres(List<SqlConstraintInfo> wheres){
		this.wheres = wheres;
	}
	
	public boolean isDistinct() {
		return IsDistinct;
	}

	public void setDistinct(boolean isDistinct) {
		IsDistinct = isDistinct;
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
	
	/**
	 * Skips null aliases and puts ", " before every kept alias except the first; e.g. aliases a,
	 * null, b give "a, b".
	 */
	private String generateSelectPart(){
		String selectPart="";
		boolean flag = true;
		for(AliasKey selectVar : selects){
			if(selectVar.isNull()){
				continue;
			}
			String divide = (flag==true)?"":", ";
			flag = flag?false:flag;
			selectPart += divide+selectVar.toString();
		}
		return selectPart;
	}
	
	private String generateFromPart(){
		String fromPart = "";
		boolean flag = true;
		// Requires at least one entry. When the first entry is a join, all entries are joined by
		// commas; otherwise only the first AliasKey is used.
		if(froms.get(0) instanceof SqlJoinInfo){
			for(Object  sql_ji:froms){
				String divide = (flag==true)?"":", ";
				flag = flag?false:flag;
				fromPart +=  divide + sql_ji.toString();
			}
			return fromPart;
		}
		
		if(froms.get(0) instanceof AliasKey){
			AliasKey tab_ak = (AliasKey) froms.get(0);
			fromPart += tab_ak.toString();
		}
		return fromPart;
	}
	
	private String generateWherePart(){
		String wherePart = "";
		boolean flag = true;
		for(SqlConstraintInfo sql_con:wheres){
			// Each constraint is given the solution's variable map before its toString is used in
			// the clause.
			sql_con.setVar2DBInstance(this.sparql_sol.getVar2DBInstance());
			String divide = (flag==true)?"":" and ";
			flag = flag?false:flag;
			wherePart+= divide+sql_con;
		}
		return wherePart;
	}
	
	public String generateSql(){
		String sql = "";
		// Each clause ends with a space, so the parts read e.g. "select distinct a from t where c
		// order by a ".
		sql +=  "select " + (IsDistinct?"distinct ":"") + generateSelectPart()+" ";

		sql +=  "from "+generateFromPart()+" ";

		if(wheres.size()>0)
			sql +=  "where "+generateWherePart()+" ";

		// orderBys is used only when hasOrderBy is set; a true flag with an empty list adds
		// nothing.
		if(hasOrderBy){
			String divide = "order by ";
			for(AliasKey order:orderBys){
				sql +=  divide+order.toStringWithoutAlias()+" ";
				divide = ", ";
			}
		}

		// Runs last, so double quotes inside constraint text also become single quotes.
		sql = regulate(sql);
		
		return sql;
	}
	
	// modify double quotes to single quote
	private String regulate(String sql){
		return sql.replace("\"", "'");
	}
	
	public Set<QName> getDbURISet(){
		HashSet<QName> dbUriSet = new HashSet<QName>();
		Map<String, AliasKey> var2DBInst = sparql_sol.getVar2DBInstance();
		Set<String> keyset = var2DBInst.keySet();
		for(String key:keyset){
			AliasKey var_ak = var2DBInst.get(key);
			// Null aliases are skipped, and repeated database QNames collapse into one set entry.
			if(var_ak.isNull()){
				continue;
			}
			QName DbUri = var_ak.getDatabaseURI();
			dbUriSet.add(DbUri);
		}
		return dbUriSet;
	}

    /**
     * Wraps a query for rownum paging at 100 rows a page: for pageNum 3 the inner select keeps
     * rows with rownum up to 300 and the outer one keeps RN above 200, i.e. rows 201 to 300. With
     * isCountQuery it counts those rows instead of returning them.
     */
    public String queryPackage(String query, int pageNum, boolean isCountQuery){
        int pageSize = 100;
        String selectVar = "*";
        if(isCountQuery)
            selectVar = "count(*)";
        String newQuery = "select A.*, rownum RN from ("+query +") A "+"where rownum <= "+pageSize*pageNum;
        newQuery = "select "+selectVar+" from (" + newQuery + ") where RN > " + pageSize*(pageNum-1);
        return newQuery;
    }
    
}
