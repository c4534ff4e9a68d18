/*
 * Marks the subject end of a join tree, so MockSemRegistry.replace can tell which leaf to swap for
 * the caller's subject key.
 */
package cn.edu.pelderex.dart.core.sparql.mock;

import cn.edu.pelderex.dart.core.sparql.AliasKey;
import cn.edu.pelderex.dart.core.sparql.impl.RelationJoinInfoAdapter;

public class SubjectJoinInfo extends RelationJoinInfoAdapter {

	public static RelationJoinInfoAdapter adapt(AliasKey ak) {
		return new SubjectJoinInfo(ak);
	}

	protected SubjectJoinInfo(AliasKey ak) {
		super(ak);
	}
	
}
