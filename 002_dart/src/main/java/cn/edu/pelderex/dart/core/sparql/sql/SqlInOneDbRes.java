package cn.edu.pelderex.dart.core.sparql.sql;

import cn.edu.pelderex.dart.core.engine.activity.ParallelActivity;
import cn.edu.pelderex.dart.core.engine.activity.RemoveExistTableActivity;
import cn.edu.pelderex.dart.core.engine.activity.SeriesActivity;
import cn.edu.pelderex.dart.core.engine.activity.SqlBatchInsertActivity;
import cn.edu.pelderex.dart.core.engine.activity.SqlCreateTempTableActivity;
import cn.edu.pelderex.dart.core.engine.activity.sparql.SqlAtomicQueryActivity;
import cn.edu.pelderex.dart.core.exceptions.DartCoreActivityCreateException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.query.sqlplan.ISqlPlan;
import cn.edu.pelderex.dart.core.resregistry.model.IDbModel;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationSpace;
import cn.edu.pelderex.dart.core.resregistry.model.impl.RelationColumn;
import cn.edu.pelderex.dart.core.resregistry.result.impl.PagedJdbcDbResQueryResult;
import cn.edu.pelderex.dart.core.resregistry.tempdb.ITempDbResHelper;
import cn.edu.pelderex.dart.core.sparql.AliasKey;
import cn.edu.pelderex.dart.core.sparql.IConditionInfo;
import cn.edu.pelderex.dart.core.sparql.IJoinInfo;
import cn.edu.pelderex.dart.core.sparql.SqlContext;
import cn.edu.pelderex.dart.core.sparql.impl.ConstraintConditionInfoAdapter;
import cn.edu.pelderex.dart.core.sparql.impl.VarNode;
import cn.edu.pelderex.dart.core.utils.DartCoreSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the SQL for the part of a SPARQL query answered by one database resource, and wraps it in
 * activities that run the query and, when needed, copy the rows into a temp table of tempRs.
 */
public class SqlInOneDbRes implements ISqlPlan {

  private static final Log log = LogFactory.getLog(SqlInOneDbRes.class);

  Map<IValueNode, AliasKey> var2DbModel;
  IDbRes dbRes = null;
  boolean needTempDb;
  IRelationSpace tempRs = null;
  Map<AliasKey, AliasKey> tempTables = null;
  List<String> selects = new ArrayList<String>();

  boolean hasOrderBy = false;
  List<String> OrderBys = new ArrayList<String>();
  boolean IsDistinct = false;
  boolean hasLimit = false;
  long limitNum = 0l;
  
  List<IJoinInfo> froms = new ArrayList<IJoinInfo>();
  List<IConditionInfo> wheres = new ArrayList<IConditionInfo>();

  TempAliasKeyGenarator akGenarator;
  ITempDbResHelper helper;
  // the temp tables this plan fills, dropped on release
  List<String> tempTableNames = new ArrayList<String>();
  String tempColPrefix;

  protected SqlInOneDbRes() {
  }

  public SqlInOneDbRes(IDbRes dbRes,
      boolean needTempDb,
      IRelationSpace tempRs,
      Map<AliasKey, AliasKey> tempTables,
      TempAliasKeyGenarator akGena,
      String tempColPrefix) {
    this.dbRes = dbRes;
    this.needTempDb = needTempDb;
    this.tempRs = tempRs;
    this.tempTables = tempTables;
    this.akGenarator = akGena;
    this.tempColPrefix = tempColPrefix;
  }

  Map<String, Set<String>> varStructure = null;

  public void setVarStructure(Map<String, Set<String>> varStructure) {
    this.varStructure = varStructure;
  }

  public void setVar2DbModel(Map<IValueNode, AliasKey> var2DbModel) {
    this.var2DbModel = var2DbModel;
  }

  public void addSelectVar(String varName) {
    this.selects.add(varName);
  }
  public void addOrderBys(String varName){
    this.OrderBys.add(varName);
  }
  public void addFromInfo(IJoinInfo ji) {
    this.froms.add(ji);
  }

  public void addWhereInfo(IConditionInfo info) {
    this.wheres.add(info);
  }

  /**
   * Order matters: from, then where, then order by, then limit, then select. The select part is
   * put in front of the text built so far, so every earlier clause ends up after "from".
   */
  public ActivityPair generateActivities() {
    // from where not avaliable
    if (this.froms.isEmpty()) {
      throw new DartCoreRuntimeException("SQL from part not available!");
    }

    // generate from:
    SqlContext sqlContext = new SqlContext();
    Set<SqlContext> sqlContexts = new HashSet<SqlContext>();
    sqlContexts.add(sqlContext);
    
    // generateFromPart may return more contexts than it was given; each resulting context becomes
    // its own query.
    sqlContexts = generateFromPart(sqlContexts);

    // generate where:
    // TODO:generate pk neq table.pk
    genarateWherePart(sqlContexts);
    
    //genarate orderby
    if(this.hasOrderBy){
      // SQL needs order by before limit, so this must run first.
      GernerateOrderByPart(sqlContexts); //NOTICE first orderBy , then limit! for sql.
    }
    //genarate limit:
    if(this.hasLimit){
      GenerateLimit(sqlContexts);
    }

    // generate select:
    return genarateSelectPart(sqlContexts);
  }

  /**
   * Appends " limit N " to every context; with limitNum left at 0 the query asks for zero rows.
   */
  protected void GenerateLimit(Set<SqlContext> sqlContexts) {
    for(SqlContext sc:sqlContexts){
      StringBuilder everySb = sc.getStringBuilder();
      StringBuilder newSb = new StringBuilder(" limit ");
      newSb.append(limitNum).append(" ");
      sc.setStringBuilder(everySb.append(newSb));
      
    }
  }

  /**
   * Each context gets a fresh temp alias here, and its mapped aliases are pointed at it.
   * genarateSelectPart does the same again later and overwrites these entries.
   */
  protected void GernerateOrderByPart(Set<SqlContext> sqlContexts){
    for (SqlContext sc : sqlContexts) {
      // TODO: Notice select not the alias it self.
      AliasKey ak_tr = akGenarator.genarate();
      if (log.isDebugEnabled()) {
        log.debug(sc.getStringBuilder()+" : "+ak_tr);
      }

      // Map the every aliaskey of sc to the ak_tr;
      for (AliasKey ak : sc.getMappedAliases()) {
        tempTables.put(ak, ak_tr);
      }

      // build order by:
      StringBuilder everySb = sc.getStringBuilder();
      StringBuilder newSb = new StringBuilder("order by ");

      for (String var : OrderBys) {
        //orderby ( str(?var)) as ?var
        int Loc = var.lastIndexOf("?");
        if(Loc >=0){
          var = var.substring(Loc+1);
        }
        AliasKey ak = var2DbModel.get(new VarNode(var));
        if (ak == null) {
          if (log.isDebugEnabled())
            log.debug("var " + var + " isn't a dbmodel.");
          continue;
        }
        extraceOrderBy(sc, ak_tr, newSb, ak);
      }
      
      //remove last comma.
      int p = newSb.lastIndexOf(",");
      if(p>=0){
        newSb.deleteCharAt(p);
      }
      sc.setStringBuilder(everySb.append(newSb));
    }
  }

  protected ActivityPair genarateSelectPart(Set<SqlContext> sqlContexts) {

    // Must run before any activity is built, because the temp-db activities take the helper set
    // here.
    IDbRes tempDbRes = tempRs.getDbRes();
    this.helper = DartCoreSettings.getInstance().getTempDbResHelper(
        tempDbRes.getDbType());
    helper.setTempDbRes(tempDbRes);

    ParallelActivity p_act = new ParallelActivity();
    for (SqlContext sc : sqlContexts) {
      // generate a table as for select var out from table, generate aliaskey
      // for it.
      // TODO: Notice select not the alias it self.
      AliasKey ak_tr = akGenarator.genarate();
      if (log.isDebugEnabled()) {
        log.debug(sc.getStringBuilder()+" : "+ak_tr);
      }

      // Map the every aliaskey of sc to the ak_tr;
      for (AliasKey ak : sc.getMappedAliases()) {
        tempTables.put(ak, ak_tr);
      }

      // build select:
      StringBuilder everySb = sc.getStringBuilder();
      StringBuilder newSb = new StringBuilder("select ");
      if(this.IsDistinct){
         newSb.append(" distinct ");
      }

      for (String var : selects) {
        AliasKey ak = var2DbModel.get(new VarNode(var));
        if (ak == null) {
          if (log.isDebugEnabled())
            log.debug("var " + var + " isn't a dbmodel.");
          continue;
        }

        extraceSelect(sc, ak_tr, newSb, ak);
      }

      // make needed column for projection in formmer joins.
      Iterator<String> varIter = sc.varToResolve();
      while (varIter.hasNext()) {
        //all qualifed varNodes are to be resolved, project them for crossing-resources joins.
        String var = varIter.next();
        // a selected variable is projected above already; a second column of its name breaks
        // the query
        if (selects.contains(var))
          continue;
        AliasKey ak = var2DbModel.get(new VarNode(var));
        extraceSelect(sc,ak_tr,newSb,ak);
      }

      Iterator<AliasKey> rcIter = sc.joinConditionNeeded();
      while (rcIter.hasNext()) {
        AliasKey ak = rcIter.next();
        extraceSelect(sc, ak_tr, newSb, ak);
      }

      // remove last comma.
      int p = newSb.lastIndexOf(",");
      if(p>=0){
        newSb.deleteCharAt(p);
      }
      
      everySb = newSb.append(" from ").append(everySb);

      // parallel invoke AtomicQActivity
      sc.setStringBuilder(everySb);
      String querySql = sc.getStringBuilder().toString();
      // Counts the rows of the whole query, so distinct and limit are kept.
      String countSql = "select count(*) from (" + querySql + ") dart_cnt";

      try {
        // The temp alias made by TempAliasKeyGenarator always wraps a Relation, so this cast
        // holds.
        String tempTableName = ((IRelation)ak_tr.getDbModel()).getRelationName();
        SqlAtomicQueryActivity act = new SqlAtomicQueryActivity(
            this, dbRes, querySql, countSql,
            PagedJdbcDbResQueryResult.class, tempTableName);

        act.setSelectName2ValueNode(colName2valueNode);
        act.setValueNode2SelectName(valueNode2colName);

        // With a temp db the rows are queried, any old table is dropped, the table is created, and
        // the rows are inserted, strictly in that order. All contexts run in parallel.
        if (this.needTempDb) {
          tempTableNames.add(tempTableName);
          // start TempDb process.
          SeriesActivity s_act = new SeriesActivity();
          s_act.appendActivity(act);
          // sequence invoke TempDbActivity
          RemoveExistTableActivity removeAct = new RemoveExistTableActivity(helper);
          s_act.appendActivity(removeAct);
          SqlCreateTempTableActivity creatAct = new SqlCreateTempTableActivity(helper);
          s_act.appendActivity(creatAct);
          SqlBatchInsertActivity insertAct = new SqlBatchInsertActivity(helper);
          s_act.appendActivity(insertAct);
          p_act.addActivity(s_act);
        } else {
          //in this case, just one query from resource:
          assert (sqlContexts.size() == 1);
          return new ActivityPair(act, null);
        }
      } catch (DartCoreActivityCreateException e1) {
        throw new DartCoreRuntimeException(
            "Genarate Sparql SqlAtomic Activity Error.", e1);
      }
    }
    return new ActivityPair(p_act, null);
  }


  /**
   * Counter behind the generated temp column aliases; it keeps growing across calls, so aliases
   * stay unique within this plan.
   */
  int tmpcol_count = 0;
  // needed for reverse the result object.
  Map<IValueNode,String> valueNode2colName = new HashMap<IValueNode,String>();
  Map<String,IValueNode> colName2valueNode = new HashMap<String,IValueNode>();
  /**
   * Adds "alias.column colAlias, " to the select list and records a temp-table column for ak. This
   * only happens when ak is a column whose parent table is mapped in this context; otherwise it
   * returns false and writes nothing.
   */
  protected boolean extraceSelect(SqlContext sc, AliasKey ak_tr,
      StringBuilder newSb, AliasKey ak) {
    IRelation tempRel = (IRelation) ak_tr.getDbModel();
    AliasKey r_ak = ak.getFather();
    IDbModel dm = ak.getDbModel();
    if (dm instanceof IRelationColumn) {
      // if SqlContext container this column AliasKey,
      if (sc.isAliasMapped(r_ak)) {
        // rebuild AliasKey for Temp Table:
        String alias = this.tempColPrefix + (++this.tmpcol_count);
        AliasKey ak_trc = new AliasKey(new RelationColumn(tempRel, ak
            .getAlias()), ak.getVarName(), alias);
        ak_trc.setFather(ak_tr);
        ak_tr.addChild(ak_trc);
        tempTables.put(ak, ak_trc);

        // get ColumnName
        IRelationColumn rc = (IRelationColumn) dm;
        // get the AliasName of r_ak from sc.
        newSb.append(r_ak.getAlias()).append(".").append(rc.getColumnName())
            .append(" ").append(ak.getAlias()).append(", ");
        IValueNode vn = new VarNode(ak.getVarName());
        valueNode2colName.put(vn, ak.getAlias());
        colName2valueNode.put(ak.getAlias(), vn);
        return true;
      }
    }
    return false;
  }
  /**
   * Same as extraceSelect, but it writes only "alias.column, " and does not record the
   * result-column maps.
   */
  protected boolean extraceOrderBy(SqlContext sc, AliasKey ak_tr,
      StringBuilder newSb, AliasKey ak) {
    IRelation tempRel = (IRelation) ak_tr.getDbModel();
    AliasKey r_ak = ak.getFather();
    IDbModel dm = ak.getDbModel();
    if (dm instanceof IRelationColumn) {
      // if SqlContext container this column AliasKey,
      if (sc.isAliasMapped(r_ak)) {
        // rebuild AliasKey for Temp Table:
        String alias = this.tempColPrefix + (++this.tmpcol_count);
        AliasKey ak_trc = new AliasKey(new RelationColumn(tempRel, ak
            .getAlias()), ak.getVarName(), alias);
        ak_trc.setFather(ak_tr);
        ak_tr.addChild(ak_trc);
        tempTables.put(ak, ak_trc);

        // get ColumnName
        IRelationColumn rc = (IRelationColumn) dm;
        // get the AliasName of r_ak from sc.
        newSb.append(r_ak.getAlias()).append(".").append(rc.getColumnName())
            .append(", ");
        return true;
      }
    }
    return false;
  }
  

  protected void genarateWherePart(Set<SqlContext> sqlContexts) {
    for (SqlContext sc : sqlContexts) {
      // Duplicate-Elimination & build select contents;
      // TODO:generate pk neq table.pk
      StringBuilder everySb = sc.getStringBuilder();
      if (log.isDebugEnabled())
        log.debug("In Function generateWherePart initialized everySb is:"
            + everySb);
      boolean hasDup = false;
      StringBuilder dupSb = new StringBuilder();
      List<AliasKey> aks = new ArrayList<AliasKey>();
      aks.addAll(sc.getMappedAliases());
      // Pairs each alias with any duplicate of the same table in this context and joins them on
      // equal primary keys. Each alias already used is set to null so a pair is written only once.
      for (AliasKey ak : aks) {
        if (ak == null)
          continue;
        for (AliasKey dup : ak.getDuplicates()) {
          if (aks.contains(dup)) {
            hasDup = true;
            dupSb.append(duplicateStr(ak, dup)).append(" and ");
            aks.set(aks.indexOf(dup), null);
          }
        }
        aks.set(aks.indexOf(ak), null);
      }
      
      // A where clause is opened only if there is a duplicate, a condition or a view constraint.
      if (hasDup || !this.wheres.isEmpty() || !sc.getViewConstraint().isEmpty()) {
        everySb.append(" where ").append(dupSb);
        //handle joins:
        if(!this.wheres.isEmpty()){
        for(IConditionInfo ci: this.wheres){
          everySb.append(extractWhere(ci,sc)).append(" and ");
        }}
        //handle varConstraint:
        for(String c:sc.getViewConstraint()){
          everySb.append(c).append(" and ");
        }
        // Removes the trailing "and " left by the loops above.
        int lastAnd = everySb.lastIndexOf("and ");
        everySb.delete(lastAnd, lastAnd + 4);
      }
      if (log.isDebugEnabled())
        log.debug("In Function generateWherePart Finished everySb is:"
            + everySb);
    }
  }

  /**
   * A FILTER condition (ConstraintConditionInfoAdapter) is given the db type before it generates
   * its SQL.
   */
  protected String extractWhere(IConditionInfo ci, SqlContext sc) {
    if (ci instanceof ConstraintConditionInfoAdapter)
      ((ConstraintConditionInfoAdapter)ci).setDbType(this.dbRes.getDbType());
    return ci.generateSQL(sc);
  }

  /**
   * Builds "a.pk = b.pk and ..." over every primary key, or over every column of a relation that
   * has none; both aliases must refer to the same relation.
   */
  private String duplicateStr(AliasKey ak, AliasKey dup) {
    StringBuilder sb = new StringBuilder();

    IDbModel akdb = ak.getDbModel();
    IDbModel dupdb = dup.getDbModel();
    assert (akdb instanceof IRelation);
    assert (dupdb instanceof IRelation);
    assert (akdb == dupdb);
    IRelation r = (IRelation) akdb;

    Collection<String> keys = r.getPrimaryKeys();
    if (keys.isEmpty()) {
      keys = new ArrayList<String>();
      for (IRelationColumn rc : r.getColumns())
        keys.add(rc.getColumnName());
    }
    for (String primaryKey : keys) {
      sb.append(ak.getAlias()).append(".").append(primaryKey).append(" = ")
          .append(dup.getAlias()).append(".").append(primaryKey);
      sb.append(" and ");
    }

    int lastAnd = sb.lastIndexOf("and ");
    sb.delete(lastAnd, lastAnd + 4);
    return sb.toString();
  }

  /* first step : generate from
   * sqlContext1: sqlContext2: ... sqlContextn: 
   * second step : generate select;
   *  */
  protected Set<SqlContext> generateFromPart(Set<SqlContext> sqlContexts) {
    // Each join info replaces the set of contexts with the expansions of all of them, and ", " is
    // appended to every new context; a context that a join info has no relation of this dbRes for
    // is kept as it is. The extra comma is removed afterwards.
    for (IJoinInfo src : this.froms) {
      Set<SqlContext> expanded = new HashSet<SqlContext>();
      for (SqlContext sc : sqlContexts) {
        Set<SqlContext> scs = src.generateSQLFrom(sc, this.dbRes);
        for(SqlContext sc1 :scs){
          sc1.getStringBuilder().append(", ");
        }
        expanded.addAll(scs.isEmpty() ? Collections.singleton(sc) : scs);
      }
      sqlContexts = expanded;
    }

    for (SqlContext sc : sqlContexts) {
      StringBuilder everySb = sc.getStringBuilder();
      everySb.deleteCharAt(everySb.lastIndexOf(","));
    }
    return sqlContexts;
  }

  public void setFroms(List<IJoinInfo> froms) {
    this.froms = froms;
  }

  public void setSelects(List<String> selects) {
    this.selects = selects;
  }
  
  public void SetOrderBys(List<String> orderBys){
    this.OrderBys= orderBys;
  }


  public void setWheres(List<IConditionInfo> wheres) {
    this.wheres = wheres;
  }

  public void logPlan() {
    log.info(getDescription());
  }

  /**
   * Runs generateActivities again, which changes tempTables and the column counter as a side
   * effect.
   */
  public String getDescription() {
    StringBuilder sb = new StringBuilder(
        "\n\t\t\t===== [Sparql] Sql Atomic Start =====\n");
    sb.append(generateActivities().mainAct.getDescription());
    sb.append("\n\t\t\t===== [Sparql] Sql Atomic End =====\n");

    return sb.toString();
  }

  /**
   * Reports only the relations whose aliases were mapped into temp tables, all under this plan's
   * resource.
   */
  public Map<QName, Set<IRelation>> getQueriedTables() {
    Set<IRelation> rels = new HashSet<IRelation>();
    for (AliasKey ak : tempTables.keySet()) {
      IDbModel dm = ak.getDbModel();
      if (dm instanceof IRelation) {
        rels.add((IRelation) dm);
      }
    }
    Map<QName, Set<IRelation>> map = new HashMap<QName, Set<IRelation>>();
    map.put(dbRes.getDbResQName(), rels);
    return map;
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
}
