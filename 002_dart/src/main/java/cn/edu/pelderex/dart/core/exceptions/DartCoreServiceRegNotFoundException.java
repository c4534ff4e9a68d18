/*
 * Signals that no service registry was found for a class name, which the message includes.
 */
package cn.edu.pelderex.dart.core.exceptions;

public class DartCoreServiceRegNotFoundException extends DartCoreException {

	public DartCoreServiceRegNotFoundException(String className) {
		super("The Service Registry not found. ClassName is " + className);
	}

}
