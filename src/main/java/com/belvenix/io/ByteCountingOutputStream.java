package com.belvenix.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A FilterOutputStream that keeps track of how many bytes are written.
 *
 */
public class ByteCountingOutputStream extends FilterOutputStream {

	/**
	 * Write a byte to the underlying OutputStream and count it with the IByteCounter.
	 */
	@Override
	public void write(int b) throws IOException {
		// The byte is counted only after the underlying write returns, so a write that throws is
		// not counted.
		super.write(b);
		byteCounter.incrementBy(1L);
	}
	
	IByteCounter byteCounter;
	/**
	 * Create a byteCountingOutputStream by specifying which actual OutputStream should 
	 * be used to do the IO, and which IByteCounter object should be used to track the
	 * number of bytes sent
	 * @param os the underlying output stream
	 * @param byteCounter the object implementing IByteCounter to keep track of the number of 
	 * bytes sent.
	 */
	
	public ByteCountingOutputStream(OutputStream os, IByteCounter byteCounter) {
		// FilterOutputStream's array writes call write(int) once per byte, so they are counted
		// here byte by byte.
		super(os);
		this.byteCounter = byteCounter;
	}
}
