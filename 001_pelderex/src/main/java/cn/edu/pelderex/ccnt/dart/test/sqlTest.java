/*
 * Runs one SQL query through QueryData. setup stores the resource and semantic registries
 * globally. main then creates a fetch thread for the SQL tagged with a QName, starts fetching, and
 * prints the alias column of each row through a QueryResult that wraps the same QueryData.
 */
package cn.edu.pelderex.ccnt.dart.test;

import cn.edu.pelderex.dart.query.result.QueryData;
import cn.edu.pelderex.dart.query.result.QueryFetchThread;
import cn.edu.pelderex.dart.query.result.QueryResult;
import cn.edu.pelderex.dart.registry.impl.ResRegistry;
import cn.edu.pelderex.dart.registry.impl.SemRegistry;
import cn.edu.pelderex.dart.util.RunTimeGlobalPara;

import javax.xml.namespace.QName;

public class sqlTest {

	public static void main(String[] args) {
		setup();
		// LIKE with no wildcard matches only ALIAS values equal to 大黄.
		String sql = "select distinct a.ALIAS alias from (tcmct.TCM x inner join tcmct.ALIAS a on x.ID=a.INDEXEDBY) where a.ALIAS like  '大黄' order by x.CONCEPT ";
		QueryData qd = new QueryData();
		String namespace = "http://ccnt.cn/mt";
		String localpart = "tcmct";
		// The QName pairs the namespace with tcmct, the schema that the SQL names.
		QueryFetchThread qft = qd.createNewFetchThread(sql, new QName(namespace,localpart));
		qd.startFetch();
		QueryResult qr = new QueryResult(qd);
		while (qr.next()) {
			System.out.println("data: "+qr.getObject("alias"));
		}

	}


	public static void setup() {
		ResRegistry resreg = new ResRegistry();
		resreg.read("DartCore/etc/mt.resreg");
		SemRegistry semreg = new SemRegistry();
		semreg.readDir("DartCore/etc");
		
		RunTimeGlobalPara.setResRegistry(resreg);
		RunTimeGlobalPara.setSemRegistry(semreg);		  

	}
}
