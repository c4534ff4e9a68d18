/*
 * Builds a SPARQL query for the contraindications of medicines whose medicinal part has a given
 * name.
 */
package cn.edu.pelderex.ccnt.dart.test;

public class Sparql2SqlTest {
	public static void main(String[] args){
		String word = "树皮";
		String queryString = "PREFIX ns: <http://ccnt.cn/mt#> "
			+ "SELECT distinct ?contradication WHERE "
			+ "{   ?med  <http://dart.pelderex.edu.cn/dartcore/dart#HasContraindication> ?contradication. "
			+ "\t?med  <http://dart.pelderex.edu.cn/dartcore/dart#hasMedicinalPart> ?yybw. "
			+ "\t?yybw <http://dart.pelderex.edu.cn/dartcore/dart#hasName> ?name. ";
		boolean fuzzy = true;
		// With fuzzy true, the filter is a regex match, so any name containing 树皮 matches;
		// otherwise the name must equal 树皮 exactly.
		queryString += ((fuzzy)? "\t\t\t\t\tFILTER(regex( ?name, '"+word+"')).}" :
			"\t\t\t\t\tFILTER( ?name='"+word+"').}");
	}
}
