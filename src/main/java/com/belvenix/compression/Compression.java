/*
 * Gzips servlet output in two modes. compressIfPossible wraps the response stream and swaps the
 * context's writer so later writes stream through gzip, keeping the GZIPOutputStream as a request
 * attribute that completeResponse must finish after the last write. compressAndSend instead gzips
 * a whole buffered body in memory through compressBuffer and sends it with its exact
 * Content-Length.
 */
package com.belvenix.compression;

import com.belvenix.interfaces.ICompression;
import com.belvenix.interfaces.IServletCompression;
import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.ServletTools;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

/**
 * The compression module: gzip (java.util.zip) for responses (IServletCompression) and for
 * assembled files (ICompression).
 */
public class Compression implements IServletCompression, ICompression {

    private static final String STREAM_ATTRIBUTE = "isc.gzipStream";

    // sends the rest of the response through gzip, when the client takes it and nothing is sent yet
    public boolean compressIfPossible(RequestContext context) throws Exception {
        // A committed response can no longer take the Content-Encoding header, so it is left
        // uncompressed.
        if (!ServletTools.browserClaimsGZSupport(context.request) || context.response.isCommitted()) return false;
        // Set before the GZIPOutputStream is built, since its constructor writes the gzip header
        // to the stream at once.
        context.response.setHeader("Content-Encoding", "gzip");
        GZIPOutputStream gzip = new GZIPOutputStream(context.response.getOutputStream());
        context.request.setAttribute(STREAM_ATTRIBUTE, gzip);
        String charset = context.response.getCharacterEncoding();
        // Keeps the response's charset so the bytes match the declared Content-Type; UTF-8 when
        // none is set.
        context.setOut(new OutputStreamWriter(gzip, charset == null ? "UTF-8" : charset));
        return true;
    }

    // sends a buffered response, gzipped when it holds at least threshold bytes
    public void compressAndSend(RequestContext context, ByteArrayOutputStream buffer, int threshold) throws Exception {
        // With threshold 1024, an 800-byte body goes out raw and without Content-Encoding.
        if (buffer.size() < threshold) {
            buffer.writeTo(context.response.getOutputStream());
            return;
        }
        ByteArrayOutputStream compressed = compressBuffer(buffer, context.contentType);
        context.response.setHeader("Content-Encoding", "gzip");
        context.response.setContentLength(compressed.size());
        compressed.writeTo(context.response.getOutputStream());
    }

    public void completeResponse(RequestContext context) throws Exception {
        GZIPOutputStream gzip = (GZIPOutputStream)context.request.getAttribute(STREAM_ATTRIBUTE);
        if (gzip != null) gzip.finish();
    }

    public ByteArrayOutputStream compressBuffer(ByteArrayOutputStream buffer, String contentType) throws Exception {
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(compressed);
        buffer.writeTo(gzip);
        // Without finish the deflate tail and trailer stay unwritten and the bytes are not valid
        // gzip.
        gzip.finish();
        return compressed;
    }
}
