/*
 * Exposes a join condition string and a string-keyed map of alias keys.
 */
package cn.edu.pelderex.dart.core.sparql;

import java.util.Map;

public interface IJoinCondition {
    String getCondition();
    Map<String, AliasKey> getRefMap();
}
