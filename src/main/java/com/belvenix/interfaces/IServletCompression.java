/*
 * The contract that Compression implements for gzipping servlet responses.
 */
package com.belvenix.interfaces;

import com.belvenix.servlet.RequestContext;

import java.io.ByteArrayOutputStream;

/**
 * Compresses responses (served by a compression module).
 */
public interface IServletCompression {
    boolean compressIfPossible(RequestContext context) throws Exception;
    /**
     * Compression reads the third argument as the minimum size to compress, not as a length.
     */
    void compressAndSend(RequestContext context, ByteArrayOutputStream buffer, int contentLength) throws Exception;
    void completeResponse(RequestContext context) throws Exception;
}
