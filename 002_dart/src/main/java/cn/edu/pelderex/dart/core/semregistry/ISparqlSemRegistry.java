/*
 * Declares the registry that SparqlSemRegParser fills through addJoin, and from which join info is
 * built for a subject alias, property and object alias under a variable prefix.
 */
package cn.edu.pelderex.dart.core.semregistry;

import cn.edu.pelderex.dart.core.semregistry.impl.Join;
import cn.edu.pelderex.dart.core.sparql.AliasKey;
import cn.edu.pelderex.dart.core.sparql.IJoinInfo;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.DataSource;

public interface ISparqlSemRegistry {
	void clear();
	void init();
	boolean isInited();
	IJoinInfo getJoinInfo(AliasKey subAK, Node property, AliasKey objAK, String varPrefix);
	DataSource getDataSource();
	void addJoin(String tableUri, String propertyUri, String objectUri, Join join);
}
