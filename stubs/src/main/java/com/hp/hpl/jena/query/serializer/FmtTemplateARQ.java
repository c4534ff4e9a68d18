// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: the CONSTRUCT template writer, which SELECT queries never call.
package com.hp.hpl.jena.query.serializer;

import com.hp.hpl.jena.query.util.IndentedWriter;

public class FmtTemplateARQ implements FormatterTemplate {
	public FmtTemplateARQ(IndentedWriter out, SerializationContext cxt) {
	}
}
