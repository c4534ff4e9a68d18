/*
 * Hides how semantic-registry relation mappings are chosen behind one method that query code
 * calls.
 */
package cn.edu.pelderex.dart.core.query.util;

import cn.edu.pelderex.dart.core.semanticregistry.IRelation2Ontology;

import java.util.List;

public interface ISemregSelector {
	//返回由用户选定的Relation2Onto
	List<IRelation2Ontology> getSemReg();
}
