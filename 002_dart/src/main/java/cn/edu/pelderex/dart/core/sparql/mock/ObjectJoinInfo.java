/*
 * Marks the object end of a join tree, so MockSemRegistry.replace can tell which leaf to swap for
 * the caller's object key.
 */
package cn.edu.pelderex.dart.core.sparql.mock;

import cn.edu.pelderex.dart.core.sparql.AliasKey;
import cn.edu.pelderex.dart.core.sparql.impl.RelationJoinInfoAdapter;

public class ObjectJoinInfo extends RelationJoinInfoAdapter {

	public static RelationJoinInfoAdapter adapt(AliasKey ak) {
		return new ObjectJoinInfo(ak);
	}

	protected ObjectJoinInfo(AliasKey ak) {
		super(ak);
	}
	
}
