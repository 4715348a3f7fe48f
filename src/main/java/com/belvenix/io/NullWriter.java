package com.belvenix.io;

import java.io.IOException;
import java.io.Writer;

/**This class is an implementation of a Writer in which all of the methods
do nothing.
*/
public class NullWriter extends Writer {

	/**
	 * Everything is discarded. Close is a no-op, so the writer stays usable after close, and flush
	 * never fails.
	 */
	public void write(char[] cbuf, int off, int len) throws IOException {
	}
	public void write(char[] cbuf) throws IOException {
	}
	public void write(String str, int off, int len) throws IOException {
	}
	public void write(String str) throws IOException {
	}
	public void write(int c) throws IOException {
	}
	public void close() throws IOException {
	}
	public void flush() throws IOException {
	}
}
