// Stand-in for ARQ 1.x, handing the work on to Apache Jena 5: a writer that indents new lines.
package com.hp.hpl.jena.query.util;

public class IndentedWriter {
	private final StringBuilder text = new StringBuilder();
	private int indent = 0;
	private boolean lineStart = true;

	IndentedWriter() {
	}

	public void print(String s) {
		if (lineStart) {
			for (int i = 0; i < indent; i++)
				text.append(' ');
			lineStart = false;
		}
		text.append(s);
	}

	public void newline() {
		text.append('\n');
		lineStart = true;
	}

	public void println() {
		newline();
	}

	public void incIndent(int n) {
		indent += n;
	}

	public void decIndent(int n) {
		indent -= n;
	}

	public void flush() {
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
