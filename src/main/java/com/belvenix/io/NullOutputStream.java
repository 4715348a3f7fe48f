package com.belvenix.io;

import java.io.IOException;
import java.io.OutputStream;

/**This class is an implementation of an OutputStream in which all of the methods
do nothing.
*/
public class NullOutputStream extends OutputStream {

	/**
	 * The char[] overloads are extra methods; byte[] writes go through OutputStream's inherited
	 * loop over write(int) and are discarded too.
	 */
	public void write(char[] cbuf, int off, int len) throws IOException {
	}
	public void write(char[] cbuf) throws IOException {
	}
	public void write(int c) throws IOException {
	}
	public void close() throws IOException {
	}
	public void flush() throws IOException {
	}
}
