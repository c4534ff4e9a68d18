// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: writes pattern elements as SPARQL.
package com.hp.hpl.jena.query.serializer;

import com.hp.hpl.jena.query.core.ElementVisitor;

public interface FormatterElement extends ElementVisitor {
}
