/*
 * Tests a qualified table name against regular expressions. It returns true as soon as one pattern
 * matches the whole name, false if none do, and the configured emptyBehavior when the list is null
 * or empty.
 */
package cn.edu.pelderex.dart.core.resregistry.metadata.impl;

public class TableNameFilter {
	String[] filters;
	/*
	 * 指定当表名过滤器为空时时的行为
	 * true->全部包含
	 * false->全部过滤
	 */
	boolean emptyBehavior;
	
	public TableNameFilter(String[] filters, boolean emptyBehavior) {
		super();
		this.filters = filters;
		this.emptyBehavior = emptyBehavior;
	}
	
	public boolean matches(String tableName) {
		if(filters==null || filters.length==0) {
			return emptyBehavior;
		}
		
		for(String regex:filters) {
			if(tableName.matches(regex))
				return true;
		}
		return false;
	}
}
