/*
 * Keeps a validity flag that starts false; subclasses set it with valid() or invalid(), and
 * checkValid() throws DartCoreResultInvalidException until the flag is set.
 */
package cn.edu.pelderex.dart.core.query.sqlplan.result.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreResultInvalidException;

public class CheckValidQueryResult   {
	private  boolean valid = false;

	protected  void checkValid() throws DartCoreResultInvalidException {
		if(!valid)
			throw new DartCoreResultInvalidException();
	}

	protected  void valid() {
		this.valid = true;
	}

	protected  void invalid() {
		this.valid = false;		
	}	
	
}
