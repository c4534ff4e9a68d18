// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: runs a query with Jena 5 over a copy of a DataSource's models.
package com.hp.hpl.jena.query;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.jena5.NodeConv;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.jena.graph.Graph;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.sparql.core.DatasetGraphFactory;
import org.apache.jena.sparql.core.Var;
import org.apache.jena.sparql.engine.binding.Binding;
import org.apache.jena.sparql.exec.QueryExec;
import org.apache.jena.sparql.exec.RowSet;
import org.apache.jena.sparql.graph.GraphFactory;

public class QueryExecutionFactory {
	public static QueryExecution create(String queryString, DataSource dataSource) {
		return create(QueryFactory.create(queryString), dataSource);
	}

	/** The models are copied when execSelect is called, each named byte for byte as in the DataSource. */
	public static QueryExecution create(final Query query, final DataSource dataSource) {
		return new QueryExecution() {
			private QueryExec exec;

			public ResultSet execSelect() {
				// Model changes made after this call go unseen, unlike ARQ, which queries the
				// DataSource's models directly.
				exec = QueryExec.dataset(copy(dataSource)).query(query.query).build();
				return results(exec.select());
			}

			public void close() {
				if (exec != null)
					exec.close();
			}
		};
	}

	private static DatasetGraph copy(DataSource dataSource) {
		DatasetGraph dataset = DatasetGraphFactory.createGeneral();
		for (Iterator<String> names = dataSource.listNames(); names.hasNext();) {
			String name = names.next();
			Graph graph = GraphFactory.createDefaultGraph();
			ExtendedIterator it = dataSource.getNamedModel(name).getGraph().find(Node.ANY, Node.ANY, Node.ANY);
			while (it.hasNext()) {
				Triple t = (Triple) it.next();
				graph.add(NodeConv.toNew(t.getSubject()), NodeConv.toNew(t.getPredicate()),
						NodeConv.toNew(t.getObject()));
			}
			dataset.addGraph(NodeFactory.createURI(name), graph);
		}
		return dataset;
	}

	private static ResultSet results(final RowSet rows) {
		final Model model = ModelFactory.createDefaultModel();
		return new ResultSet() {
			public boolean hasNext() {
				return rows.hasNext();
			}

			public QuerySolution nextSolution() {
				final Binding binding = rows.next();
				return new QuerySolution() {
					public Iterator<String> varNames() {
						List<String> names = new ArrayList<String>();
						for (Iterator<Var> vars = binding.vars(); vars.hasNext();)
							names.add(vars.next().getVarName());
						return names.iterator();
					}

					public RDFNode get(String varName) {
						org.apache.jena.graph.Node n = binding.get(varName);
						return n == null ? null : model.asRDFNode(NodeConv.toOld(n));
					}
				};
			}

			public int getRowNumber() {
				return (int) rows.getRowNumber();
			}
		};
	}
}
