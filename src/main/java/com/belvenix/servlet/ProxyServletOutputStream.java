package com.belvenix.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

/**
 * A ServletOutputStream that writes to another stream, usually a buffer, and can be pointed at
 * the real response stream later.
 */
public class ProxyServletOutputStream extends ServletOutputStream {

    /**
     * Each write goes to whichever stream is current at that moment, so setOutputStream redirects
     * all later output.
     */
    private OutputStream out;

    public ProxyServletOutputStream(OutputStream out) {
        this.out = out;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void setOutputStream(OutputStream out) {
        this.out = out;
    }

    public void write(int b) throws IOException {
        out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // No buffering happens here, and close() is not overridden, so closing this stream leaves
        // the target open.
        out.write(b, off, len);
    }

    public void flush() throws IOException {
        out.flush();
    }

    // drops what a buffer holds; a real stream can't take back what was written
    public void reset() {
        // This does nothing once the target is the real stream.
        if (out instanceof ByteArrayOutputStream) ((ByteArrayOutputStream)out).reset();
    }
}
