/*
 * Renders a condition as SQL for a SqlContext, optionally given alias-key pairs.
 */
package cn.edu.pelderex.dart.core.sparql;

import java.util.Map;

public interface IConditionInfo {

    String generateSQL(SqlContext ctx, Map<AliasKey, AliasKey> duplicates);
    String generateSQL(SqlContext ctx);
}
