package com.belvenix.io;

import java.io.Writer;

/*
 * Writer that forks everything written to it into two underlying Writers
 */
public class ForkedWriter extends Writer {
    private Writer one;
    private Writer two;

    /**
     * Write a block of characters to the underlying Writers
     *
     * @param buf character buffer
     * @param off offset
     * @param len number of characters to write
     */
    public void write(char buf[], int off, int len)
            throws java.io.IOException {
        // One is always written first. If it throws, two never receives that data.
        one.write(buf, off, len);
        two.write(buf, off, len);
    }

    public void write(String str, int off, int len) throws java.io.IOException {
        one.write(str, off, len);
        two.write(str, off, len);
    }

    public void write(int c) throws java.io.IOException {
        one.write(c);
        two.write(c);

    }

    public void close() throws java.io.IOException {
        // If closing one throws, two is left open.
        one.close();
        two.close();
    }

    public void flush() throws java.io.IOException {
        // Like close, a failure flushing one skips flushing two.
        one.flush();
        two.flush();
    }

    private final void initFields() {
        one = null;
        two = null;
    }

    public ForkedWriter(Writer one, Writer two) {
        initFields();
        this.one = one;
        this.two = two;
    }
}
