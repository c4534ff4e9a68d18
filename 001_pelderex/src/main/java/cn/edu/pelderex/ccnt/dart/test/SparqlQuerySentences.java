/*
 * Holds a fixed table of sample SPARQL query strings that other code reads by index; TotalTest,
 * for example, hands entry 4 to a DartQueryThread. Each entry is one complete SELECT with its
 * FILTER value written in, so running it needs no parameters. The first five entries and the last
 * query the ns vocabulary by concept, and the rest query the dart vocabulary by name, dosage,
 * medicinal part and contraindication.
 */
package cn.edu.pelderex.ccnt.dart.test;

public class SparqlQuerySentences {
	
	/**
	 * The array has eleven entries in the order of their labels, so index 4 is the parent-concept
	 * query (公式25) and index 10 is the basic concept lookup. The comma after the last string is
	 * legal Java and adds no element. Entry 9 wraps the contraindication and medicinal-part
	 * patterns in OPTIONAL, so a medicine named 大黄 still matches when either is absent and that
	 * variable is left unbound. Entry 5 declares an ns prefix but writes out full IRIs.
	 */
	public static String[] sparql_query_array = new String[]{
	//公式21
	" PREFIX  ns:    <http://ccnt.cn/mt#>  SELECT  ?cconcept "
  + "\t\tWHERE       "
  + "\t\t  { ?x  ns:child    ?c . "
  + "\t\t    ?c  ns:concept  ?cconcept . "
  + "\t\t    ?x  ns:concept  ?concept . "
  + "\t\t    FILTER ( ?concept = \"大黄\" ) "
  + "\t\t  }",

	//公式22
	" PREFIX  ns:    <http://ccnt.cn/mt#>  SELECT  ?defination "
  + "\tWHERE   { ?x  ns:hasDefination  ?d ."
  + "     ?d  ns:content        ?defination ."
  + "    ?x  ns:concept        ?concept ."
  + "    FILTER ( ?concept = \"大黄\" )  }",

	//公式23
	" PREFIX  ns:    <http://ccnt.cn/mt#>  SELECT  ?rconcept ?rn "
  + " WHERE   { ?x  ns:hasBelonging  ?b ;"
  + "         ns:concept       ?concept ."
  + "    ?b  ns:relaconcept   ?rconcept ."
  + "    OPTIONAL"
  + "      { ?b  ns:hasRelation  ?r ."
  + "        ?r  ns:relaname     ?rn ."
  + "      }"
  + "    FILTER ( ?concept = \"大黄\" )  }",

	//公式24
	" PREFIX  ns:    <http://ccnt.cn/mt#>  SELECT DISTINCT  ?alias "
  + " WHERE   { ?x  ns:hasAlias  ?a ."
  + "     ?a  ns:name      ?alias ."
  + "     ?x  ns:concept   ?concept ."
  + "     FILTER ( ?concept = \"大黄\")"
  + "   } ",

	//公式25
	" PREFIX  ns:    <http://ccnt.cn/mt#>  SELECT  ?pconcept  WHERE"
  + "   { ?x  ns:parent   ?p ."
  + "     ?p  ns:concept  ?pconcept ."
  + "     ?x  ns:concept  ?concept ."
  + "     FILTER ( ?concept = \"大黄\" )   }",

//公式26
	" PREFIX  ns:    <http://dart.pelderex.edu.cn/dartcore/dart>  SELECT  DISTINCT ?med_name "
  + " WHERE   { ?med  <http://dart.pelderex.edu.cn/dartcore/dart#hasMedicinalPart>   ?yybw ."
  + "     ?med  <http://dart.pelderex.edu.cn/dartcore/dart#hasName> ?med_name ."
  + "     ?yybw  <http://dart.pelderex.edu.cn/dartcore/dart#hasName>  ?name ."
  + "     FILTER ( ?name = \"树皮\" )"
  + "   }",


  //公式27
  " PREFIX dart: <http://dart.pelderex.edu.cn/dartcore/dart#> "
+ " SELECT DISTINCT ?contradication "
+ " WHERE{ ?med dart:HasContraindication ?contradication . "
+ " ?med dart:hasMedicinalPart ?medicinalPart. "
+ " ?medicinalPart dart:hasName ?name . "
+ " FILTER( ?name='树皮')."
+ "  } ",


//公式28
" PREFIX dart: <http://dart.pelderex.edu.cn/dartcore/dart#> "
+ " SELECT DISTINCT ?med_name "
+ " WHERE{ ?med dart:hasName ?med_name." 
+ "  ?med dart:hasMedicinalPart ?yybw . "
+ " ?yybw dart:hasName ?name . "
+ " FILTER( ?name='树皮')."
+ "  } ",


  //公式29
  " PREFIX dart: <http://dart.pelderex.edu.cn/dartcore/dart#> "
+ " SELECT DISTINCT ?name ?dosage WHERE{ ?instance dart:hasDosageAmount ?dosage. "
+ " ?instance dart:hasName ?name. "
+ " FILTER( ?name=\"毛茛\")."
+ "  } ",


//公式30
" PREFIX dart: <http://dart.pelderex.edu.cn/dartcore/dart#> "
+ " SELECT DISTINCT ?yybw_name ?contradication "
+ " WHERE{ ?med dart:hasName ?alias."
+ " OPTIONAL {?med dart:hasContraindication ?contradication} " 
+ " OPTIONAL { ?med dart:hasMedicinalPart ?yybw . "
+ " ?yybw dart:hasName ?yybw_name. } "
+ " FILTER( ?alias=\"大黄\")."
+ "  } ",


//基本概念12
" PREFIX  ns:    <http://ccnt.cn/mt#>  SELECT DISTINCT  ?concept "
+ " WHERE{ ?x  ns:concept  ?concept . "
+ " FILTER ( ?concept = \"大黄\") } ",

	};
}
