/*
 * Reports an unsupported operation, naming it in the message.
 */
package cn.edu.pelderex.dart.core.exceptions;

public class DartCoreOperationNotSupportException extends DartCoreException{
	
	public DartCoreOperationNotSupportException(String OperationName){
		super("Operation "+OperationName+" not support.");
	}
}
