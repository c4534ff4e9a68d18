/*
 * Turns a stored condition into an SQL-style predicate for a given relation. Each ###ref###
 * placeholder is resolved to a column name through ref2Rc, or used as the column name itself if
 * unmapped. That column is then qualified with its base relation's space and name. A missing
 * condition, or any ref the relation cannot resolve, yields the always-true expression " 1 = 1 ".
 */
package cn.edu.pelderex.dart.core.semanticregistry.model;

import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Constraint {

	private static final Log log = LogFactory.getLog(Constraint.class);
	
	/**
	 * Start and end markers are the same text, so the end marker is searched for from one past the
	 * start position.
	 */
	public static String REF_START = "###";
	public static String REF_END = "###";
	
	/**
	 * Maps a placeholder name to the column name it stands for.
	 */
	private Map<String, String> ref2Rc = new HashMap<String, String>(); 
	private String condition = null;
	
	private static final String SPLITER = ".";
	private static final String TRUE_EXPR = " 1 = 1 ";
	
	/**
	 * For example, condition "###a### > 18" with a mapped to AGE, and AGE based on relation emp in
	 * space hr, gives "hr.emp.AGE > 18". With the space null it gives "emp.AGE > 18".
	 */
	public String asString(IRelation rel) {
		if (condition == null) return TRUE_EXPR;
		String cond = new String(condition);
		int start = cond.indexOf(REF_START);
		int end = cond.indexOf(REF_END, start + 1);
		
		while(start != -1 && end != -1) {
			String ref = cond.substring(start + REF_START.length(), end);
			String columnName = ref2Rc.get(ref);
			if(columnName == null) columnName = ref;
			IRelationColumn rc = rel.getColumn(columnName);
			// One unresolved column drops the whole condition, not just that term, so the result
			// filters nothing.
			if(rc == null) return TRUE_EXPR;
			IRelation r = rc.getBaseRelation();
			String rFullName;
			if(r.getRelationSpace().isNull())
				rFullName = r.getRelationName();
			else
				rFullName = new StringBuilder(String.valueOf(r.getRelationSpace().getRelationSpaceName())).append(SPLITER).append(r.getRelationName()).toString();
			
			// Plain text replacement, so a ref or name holding "$" or regex metacharacters is
			// taken literally.
			cond = cond.replace(
					new StringBuilder(String.valueOf(REF_START)).append(ref).append(REF_END).toString(),
					new StringBuilder(String.valueOf(rFullName)).append(SPLITER).append(rc.getColumnName()).toString());
			
			// The placeholder at start is replaced, so searching resumes there, whatever the
			// length of the replacement.
			start = cond.indexOf(REF_START, start);
			end = cond.indexOf(REF_END, start + 1);
		}
		
		if(log.isDebugEnabled()) log.debug("vertical split with: " + cond);
		return cond;
	}

	public void addColumnRef(String ref, String column) {
		ref2Rc.put(ref, column);
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}
}
