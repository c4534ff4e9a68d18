/*
 * Gives a forward-only cursor over a QueryData, much like a JDBC ResultSet. next moves to the
 * following row, waiting if needed, and every getter reads the current row by variable name or by
 * select position.
 */
package cn.edu.pelderex.dart.query.result;

import javax.xml.namespace.QName;

public class QueryResult {
	/**
	 * The value -1 means before the first row, so next must be called before any getter.
	 */
	private int cursor = -1;
    // receive data from fetch thread
    private QueryData queryDataCache;

    public QueryResult(QueryData queryDataCache) {
        this.queryDataCache = queryDataCache;
    }
	
	// move to next row
	public boolean next(){
		boolean result = false;
		// exist may block until the row arrives or all fetch threads have ended; on false the
		// cursor stays where it was.
		if(queryDataCache.exist(cursor + 1)){
			cursor = cursor + 1;
			result = true;
		}
		
		return result;
	}
	
	// get data
	public String getString(String var){
		return queryDataCache.getString(cursor, var);
	}
	
	public Object getObject(String var){
		return queryDataCache.getObject(cursor, var);
	}
	
	public String getString(int index){
		return queryDataCache.getString(cursor, index);
	}
	
	public Object getObject(int index){
		return queryDataCache.getObject(cursor, index);
	}
	
	public String getDBName(){
		return queryDataCache.getDBName(cursor);
	}
	
	public QName getDBUri(){
		return queryDataCache.getDBUri(cursor);
	}
}
