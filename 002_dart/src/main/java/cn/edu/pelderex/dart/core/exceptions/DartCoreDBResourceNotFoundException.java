/*
 * Signals a database resource, named by a qualified name, that was not found, with the name in the
 * message.
 */
package cn.edu.pelderex.dart.core.exceptions;

import javax.xml.namespace.QName;

public class DartCoreDBResourceNotFoundException extends DartCoreException{
	public DartCoreDBResourceNotFoundException(QName dbres){
		super("DB resource not found: "+dbres);
	}
	
	public DartCoreDBResourceNotFoundException(QName dbres, Throwable t){
		super("DB resource not found: "+dbres, t);
	}
}
