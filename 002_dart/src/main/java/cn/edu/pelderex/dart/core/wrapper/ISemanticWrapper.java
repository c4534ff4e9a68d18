/*
 * Declares how a query result is turned into an output form. Callers set the ontology schema, the
 * query model and the value-node map through the setters, then call wrapperResult.
 */
package cn.edu.pelderex.dart.core.wrapper;

import cn.edu.pelderex.dart.core.exceptions.DartCoreException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreResultInvalidException;
import cn.edu.pelderex.dart.core.ontology.IOntologySchema;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;

import com.hp.hpl.jena.rdf.model.Model;

import java.sql.SQLException;
import java.util.HashMap;

public interface ISemanticWrapper {
	/**
	 * The return type is Object so each implementation picks its own output: one builds an
	 * XML-like String, the other an RDF Model.
	 */
	public Object wrapperResult(IQueryResult sqr)
			throws DartCoreResultInvalidException, SQLException,
			DartCoreException;

	public void setOntoSchema(IOntologySchema ontoSchema);

	public void setQuery(Model query);

	public void setValueNodes(HashMap valueNodes);
}
