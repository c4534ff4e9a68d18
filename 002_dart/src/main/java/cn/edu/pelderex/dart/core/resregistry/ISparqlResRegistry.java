/*
 * Contract for an RDF database registry: after init, which isInited reports, addDbRes registers
 * resources with an optional temp table space, getDbModelByUri resolves URIs to models and
 * chooseTempDbSpace returns one temp space.
 */
package cn.edu.pelderex.dart.core.resregistry;

import cn.edu.pelderex.dart.core.resregistry.model.IDbModel;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationSpace;

import javax.xml.namespace.QName;

/**
 * For RDF DB
 * 增加方法: IDbMode的返回
 * 选择Temp表空间的规则
 */

public interface ISparqlResRegistry {

	public void init() ;
	
	public IDbModel getDbModelByUri(String uri) ;
	
	/**
	 * 一般选取其中的某一个,作为临时库,因为一般不存在
	 * 需要向多个临时库写的情况
	 */
	public IRelationSpace chooseTempDbSpace() ;
	
	
	public void addDbRes(QName dbresQName, IDbRes dbRes, String tempTableSpace) ;
	
	public boolean isInited() ;
}
