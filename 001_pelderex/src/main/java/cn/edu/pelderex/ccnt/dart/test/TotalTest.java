/*
 * Loads the resource and semantic registries from files under DartCore/etc, stores them in
 * RunTimeGlobalPara, and then runs the sample query at index 4 on a separate DartQueryThread. main
 * calls setup before starting the thread, so the registries are already set globally when the
 * query runs. setup also prints the imported model URIs, removes one model, and dumps every named
 * model. generateQuery and sparql are helpers that main does not call.
 */
package cn.edu.pelderex.ccnt.dart.test;

import cn.edu.pelderex.dart.query.DartSparqlQuery;
import cn.edu.pelderex.dart.query.result.QueryResult;
import cn.edu.pelderex.dart.registry.impl.ResRegistry;
import cn.edu.pelderex.dart.registry.impl.SemRegistry;
import cn.edu.pelderex.dart.util.GlobalTool;
import cn.edu.pelderex.dart.util.RunTimeGlobalPara;

import com.hp.hpl.jena.rdf.model.Model;

import java.util.Iterator;

public class TotalTest {
	public static void main(String[] args) {
		setup();
		DartQueryThread dqt = new DartQueryThread(SparqlQuerySentences.sparql_query_array[4]);
		dqt.start();
	
	}

	public static void setup() {
		ResRegistry resreg = new ResRegistry();
		resreg.read("DartCore/etc/mt.resreg");
		SemRegistry semreg = new SemRegistry();
		semreg.readDir("DartCore/etc");
		String delModelUri =  "";
		for(String modelUri:semreg.getImportedModels()){
			delModelUri = modelUri;
			System.out.println("[modelUri] "+modelUri);
		}
		// The message printed next calls this a duplicate read; the loop below lists the imported
		// models again and leaves delModelUri set to the last one it sees.
		semreg.read("DartCore/etc/tcmct.semreg");
		System.out.println("After read duplicate file");
		for(String modelUri:semreg.getImportedModels()){
			delModelUri = modelUri;
			System.out.println("[modelUri] "+modelUri);
		}		

		// Removes whichever model URI the second loop saw last.
		semreg.removeModel(delModelUri);

		System.out.println("another time");
		for(String modelUri:semreg.getImportedModels()){
			System.out.println("[modelUri] "+modelUri);
		}
		
		RunTimeGlobalPara.setResRegistry(resreg);
		RunTimeGlobalPara.setSemRegistry(semreg);		  

		try{
			// Prints each named model in the semantic registry's data source by name and writes it
			// to standard output as N-TRIPLE; any exception stops the dump and prints its stack
			// trace.
			Iterator Names = semreg.getDataSource().listNames();
			while(Names.hasNext()) {
				String name = Names.next().toString();
				System.out.println(name);
				Model model = semreg.getDataSource().getNamedModel(name);
				model.write(System.out,"N-TRIPLE");
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		
		
	}

public static String generateQuery(){
		
		String word = "大黄";
		boolean fuzzy = true;			
		
		String queryString = "PREFIX ns: <http://ccnt.cn/mt#> SELECT distinct ?alias "
				+ "WHERE {\t?x ns:hasAlias ?a.       "
				+ "\t?a ns:name ?alias.        "
				+ "\t?x ns:concept ?concept.";
		// With fuzzy true, any alias containing 大黄 matches the regex; otherwise the alias must
		// equal 大黄 exactly.
		queryString += ((fuzzy)? "\t\t\t\t\tFILTER(regex( ?alias, '"+word+"')).}" :
								 "\t\t\t\t\tFILTER( ?alias='"+word+"').} ");
		return queryString;
	}
	public static void sparql(String query){
		DartSparqlQuery dsq = new DartSparqlQuery(query);
		dsq.generateActivity();
		QueryResult qr = dsq.executeQuery();
		while (qr.next()) {
			// Reads the column by the name alias, which is the variable generateQuery selects.
			GlobalTool.PrintMessage("data: "+qr.getObject("alias"));
			GlobalTool.PrintMessage("[database] "+qr.getDBName());
		}
	}
}
