package cn.edu.pelderex.dart.semregistry.datatype;

import cn.edu.pelderex.dart.registry.datatype.ResQName;

/**
 * A join column of the semantic registry, {ns}lp.TABLE.COLUMN, parsed as a ResQName.
 */
public class JColumnInfo extends ResQName {
}
