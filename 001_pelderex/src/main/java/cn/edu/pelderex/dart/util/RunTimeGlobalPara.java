/*
 * Keeps the resource and semantic registries in static fields shared by the whole process; both
 * getters return null until the matching setter has been called.
 */
package cn.edu.pelderex.dart.util;

import cn.edu.pelderex.dart.registry.impl.ResRegistry;
import cn.edu.pelderex.dart.registry.impl.SemRegistry;

public class RunTimeGlobalPara {
	/**Resource registry.*/
	private static ResRegistry resreg = null;
	
	/**Semantic registry.*/
	private static SemRegistry semreg = null;

	public static ResRegistry getResRegistry() {
		return resreg;
	}

	public static SemRegistry getSemRegistry() {
		return semreg;
	}

	public static void setResRegistry(ResRegistry n_resreg) {
		resreg = n_resreg;
	}

	public static void setSemRegistry(SemRegistry n_semreg) {
		semreg = n_semreg;
	}
}
