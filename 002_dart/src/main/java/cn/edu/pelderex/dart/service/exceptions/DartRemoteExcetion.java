/*
 * Checked RemoteException subtype, so callers must catch or declare it.
 */
package cn.edu.pelderex.dart.service.exceptions;

import java.rmi.RemoteException;

public class DartRemoteExcetion extends RemoteException {

	public DartRemoteExcetion(String message) {
		super(message);
	}

	/**
	 * The superclass keeps the cause and adds its text to getMessage().
	 */
	public DartRemoteExcetion(String message, Throwable cause) {
		super(message, cause);
	}

}
