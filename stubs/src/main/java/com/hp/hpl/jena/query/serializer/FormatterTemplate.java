// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: writes CONSTRUCT templates (not used: SELECT only).
package com.hp.hpl.jena.query.serializer;

public interface FormatterTemplate {
}
