/*
 * Runs one SPARQL query on its own thread: run passes the stored query string to sparql, which
 * builds a DartSparqlQuery, calls generateActivity and then executeQuery, and prints the first
 * column of each result row after a two-line header.
 */
package cn.edu.pelderex.ccnt.dart.test;

import cn.edu.pelderex.dart.query.DartSparqlQuery;
import cn.edu.pelderex.dart.query.result.QueryResult;
import cn.edu.pelderex.dart.util.GlobalTool;

public class DartQueryThread extends Thread {
	private String query = null;
	
	public DartQueryThread(String query){
		this.query = query;
	}
	
	public void setQuery(String query){
		this.query = query;
	}
	
	@Override
	public void run() {
		this.sparql(query);
	}
	
	public static void main(String[] args){
	}
	
	public void sparql(String query){
		DartSparqlQuery dsq = new DartSparqlQuery(query);
		dsq.generateActivity();
		QueryResult qr = dsq.executeQuery();

			GlobalTool.PrintMessage("yybw_name \t|contradication ");
			GlobalTool.PrintMessage("----------------------");
		while (qr.next()) {
			GlobalTool.PrintMessage(qr.getObject(0)+"");
		}
	}
}
