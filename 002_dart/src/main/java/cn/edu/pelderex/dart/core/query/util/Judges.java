/*
 * Static predicates that classify Jena resources by namespace suffix or by declared RDF type.
 */
package cn.edu.pelderex.dart.core.query.util;

import cn.edu.pelderex.dart.core.DartCoreConstants;

import com.hp.hpl.jena.rdf.model.Resource;

public class Judges {
	
	/**
	 * 若为变量（未绑定，又非value something），返回true
	 * 否则返回false
	 */
	public static boolean isVar(Resource r){
		return r.getNameSpace().endsWith("?");
	}
	
	/**
	 * True when the resource has an rdf:type statement naming the value-node class.
	 */
	public static boolean isValueNode(Resource r){
		return r.hasProperty(DartCoreConstants.RDF_TYPE, DartCoreConstants.RDF_DART_VALUE_NODE);
	}
	
	
	
}
