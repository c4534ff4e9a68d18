/*
 * Describes a database resource that is reached through a service and identified by three strings:
 * a factory URL, a resource ID and a user DN. The constructor passes the qualified name to
 * BaseDbRes and sets all three strings, and setters can replace them later.
 */
package cn.edu.pelderex.dart.core.resregistry.model.impl;

import cn.edu.pelderex.dart.core.resregistry.metadata.IDbResSqlTypeHandler;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.result.IDbResQueryResult;

import java.util.Map;

import javax.xml.namespace.QName;

public class ServiceDbRes extends BaseDbRes implements IDbRes
{ 
	/**
	 * These fields have package access, so classes in the same package can read or change them
	 * without going through the setters.
	 */
	String factoryUrl;
	String resID;
	String userDN;
	
	public String getFactoryUrl()
	{
		return factoryUrl;
	}
	public void setFactoryUrl(String factoryUrl)
	{
		this.factoryUrl = factoryUrl;
	}
	public String getResID()
	{
		return resID;
	}
	public void setResID(String resID)
	{
		this.resID = resID;
	}

	Map<Integer, String> sqlTypeNameMap;
	
	
	/**
	 * Arguments map in order: url to factoryUrl, resid to resID, userDN to userDN.
	 */
	public ServiceDbRes(QName qn,String url,String resid,String userDN)
	{
		super(qn);
		factoryUrl=url;
		resID= resid;
		this.userDN=userDN;
	}
	public String getUserDN() {
		return userDN;
	}
	public void setUserDN(String userDN) {
		this.userDN = userDN;
	}
	public IRelation getMetaDataByRelationID(String tableID)
	{
		return null;
	}
	public String getDbType()
	{
		return null;
	}
	public IRelation[] getRelationIDs()
	{
		return null;
	}
	public IDbResSqlTypeHandler getSqlTypeHandler()
	{
		return null;
	}
	public IDbResQueryResult execQuery(String sql, Class resultType)
	{
		return null;
	}
}
