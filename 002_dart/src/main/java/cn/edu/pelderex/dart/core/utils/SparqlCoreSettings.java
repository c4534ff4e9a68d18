/*
 * Holds the SPARQL resource and semantic registries in the "SparqlSettings" bean of the Spring
 * context shared with DartCoreSettings, and initialises each registry on first access.
 */
package cn.edu.pelderex.dart.core.utils;

import cn.edu.pelderex.dart.core.resregistry.ISparqlResRegistry;
import cn.edu.pelderex.dart.core.semregistry.ISparqlSemRegistry;

public class SparqlCoreSettings {
	private ISparqlSemRegistry sparqlSemReg;
	private ISparqlResRegistry sparqlResReg;
	
	public static SparqlCoreSettings getInstance() {
		return (SparqlCoreSettings) DartCoreSettings.getCtx().getBean("SparqlSettings");
	}
	
	public ISparqlResRegistry getSparqlResReg() {
		// A getter called before its setter throws NullPointerException, because the field is
		// still null.
		if(!sparqlResReg.isInited()) {
			sparqlResReg.init();
		}
		
		return sparqlResReg;
	}
	
	public void setSparqlResReg(ISparqlResRegistry resReg) {
		this.sparqlResReg = resReg; 
	}

	public ISparqlSemRegistry getSparqlSemReg() {
		if(!sparqlSemReg.isInited()) {
			sparqlSemReg.init();
		}
		
		return sparqlSemReg;
	}

	public void setSparqlSemReg(ISparqlSemRegistry sematicReg) {
		this.sparqlSemReg = sematicReg;
	}
}
