package com.belvenix.interfaces;

import java.io.ByteArrayOutputStream;

/**
 * Compresses an assembled file (served by a compression module).
 */
public interface ICompression {
    /**
     * Works on a whole in-memory buffer; contentType is passed so the implementer can choose per
     * type.
     */
    ByteArrayOutputStream compressBuffer(ByteArrayOutputStream buffer, String contentType) throws Exception;
}
