/*
 * Creates temporary relations in one relation space, each returned as an AliasKey whose alias and
 * variable name share the relation's counter number.
 */
package cn.edu.pelderex.dart.core.sparql.sql;

import cn.edu.pelderex.dart.core.resregistry.model.IRelationSpace;
import cn.edu.pelderex.dart.core.resregistry.model.impl.Relation;
import cn.edu.pelderex.dart.core.sparql.AliasKey;
import cn.edu.pelderex.dart.core.utils.UnifiedID;

public class TempAliasKeyGenarator {

  IRelationSpace rs;
  int count = 0;
  String prefix;

  public TempAliasKeyGenarator(IRelationSpace rs) {
    this.rs = rs;
    this.prefix = "tt" + hashCode();
  }

  public AliasKey genarate() {
    String relName, relUri;
    // The counter only grows, so names already in the space are skipped: if prefix_1 exists,
    // prefix_2 is tried next.
    do {
      this.count++;
      relName = prefix + "_" + count;
      relUri = UnifiedID.getTableUnifiedID(rs, relName);
    } while (rs.containsRelation(relUri));
    return new AliasKey(new Relation(rs, relName), "v_tr" + count, "v_tr" + count);
  }

}
