// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: an in-memory IndentedWriter.
package com.hp.hpl.jena.query.util;

public class IndentedLineBuffer {
	private final IndentedWriter writer = new IndentedWriter();

	public IndentedWriter getIndentedWriter() {
		return writer;
	}

	@Override
	public String toString() {
		return writer.toString();
	}
}
