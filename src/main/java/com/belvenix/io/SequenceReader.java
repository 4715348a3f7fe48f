package com.belvenix.io;

import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;

/**
 * Read a series of input in order.  This Reader does not allow seeking.
 *
 */
public class SequenceReader extends Reader {
						  	
	public int read() throws IOException {
		if (currentReader == null) return -1;
		
		int character = currentReader.read();
		if (character == -1) {
			// end of the current reader.  Next.
			nextReader();
			// Recurses once per exhausted reader, so a long run of empty readers deepens the
			// stack.
			return read();
		} else {
			return character;
		}
	}

	public int read(char[] buf, int index, int len) throws IOException {
		if (currentReader == null) return -1;
	
		int numRead = currentReader.read(buf, index, len);
		// A count of 0 is treated like end of stream and moves on to the next reader.
		if (numRead <= 0) {
			// Haven't gotten anything from the current reader.  Switch to the next reader.
			nextReader();
			return read(buf, index, len);
		} else {
			return numRead;
		}
	}
	
	public void close() throws IOException {
		// close all the readers
		do {
			// Advancing closes the current reader but also opens each remaining entry through
			// makeReader before closing it.
			nextReader();
		} while (currentReader != null);
	}
	
	// close the previous reader (if any) and move to the next one if there is one.
	// sets currentReader appropriately.
	final void nextReader() throws IOException {
		if (currentReader != null)
			currentReader.close();
		if (readers.hasNext()) {
			// Entries may be any object IOUtil.makeReader accepts; conversion happens only when
			// the sequence reaches that entry.
			currentReader = IOUtil.makeReader(readers.next());
		} else {
			currentReader = null;
		}
	}

	
	private Iterator readers;
	private Reader currentReader;
	
	 public SequenceReader(List readers) {
	 	this.readers = readers.iterator();
	 	try {
	 		// Nothing is open yet, so only makeReader can throw here. If it does, the failure
	 		// is passed on to the caller.
	 		nextReader();
	 	} catch (IOException e) {
	 		throw new RuntimeException(e);
	 	}
	}
	public SequenceReader(Object reader1, Object reader2) {
		readers = DataTools.buildList(reader1, reader2).iterator();
	 	try {
	 		nextReader();
	 	} catch (IOException e) {
	 		throw new RuntimeException(e);
	 	}
	}
	public SequenceReader(Object reader1, Object reader2, Object reader3) {
		readers = DataTools.buildList(reader1, reader2, reader3).iterator();
	 	try {
	 		nextReader();
	 	} catch (IOException e) {
	 		throw new RuntimeException(e);
	 	}
	}
}
