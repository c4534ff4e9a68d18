/*
 * Declares a registry of database resources keyed by QName, with init and clear lifecycle calls,
 * lookup, and a separate path for temporary databases.
 */
package cn.edu.pelderex.dart.core.resregistry;

import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;

import javax.xml.namespace.QName;

public interface IDartResRegistry {

	void clear();

	void init();

	boolean isInited();

	void addDbRes(QName dbresQName, IDbRes dbRes);

	/**
	 * 添加临时数据库到Reg
	 * 
	 * @param dbresQName
	 * @param dbRes
	 */
	void addTempDbRes(QName dbresQName, IDbRes dbRes);

	IDbRes[] getAllDbRes();

	IDbRes getDbRes(QName dbResID);

	/**
	 * 找一个实例为临时数据库使用
	 * @return
	 */
	QName chooseTempDb();
}
