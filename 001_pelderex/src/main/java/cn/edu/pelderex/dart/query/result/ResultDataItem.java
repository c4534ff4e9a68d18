/*
 * Stores one result row as a map from column name to value, together with the QName of the source
 * database. add and getObject both pass names through TypeConverterFactory.asStandardVar, so the
 * name used for a lookup is normalized the same way as the name used when storing.
 */
package cn.edu.pelderex.dart.query.result;

import cn.edu.pelderex.dart.util.TypeConverterFactory;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class ResultDataItem {
	// record map
	// keys: standardized column name
	// values: column data
	private Map<String, Object> record = new HashMap<String, Object>();
	private QName DBUri;
	
	public void add(String varName, Object value) {
		varName = TypeConverterFactory.asStandardVar(varName);
		this.record.put(varName, value);
	}
	
	public int size(){
		return this.record.size();
	}
	
	public void setDBUri(QName DBUri) {
		this.DBUri = DBUri;
	}
	
	public QName getDBUri() {
		return DBUri;
	}
	
	public String getString(String varName){
		// Throws ClassCastException if the stored value is not a String.
		return (String)getObject(varName);
	}

	public Object getObject(String varName){
		varName = TypeConverterFactory.asStandardVar(varName);
		return this.record.get(varName);
	}
	
	public Map<String, Object> toMap(){
		// Returns the live map rather than a copy; QueryData uses its text form as the distinct
		// key.
		return this.record;
	}
}
