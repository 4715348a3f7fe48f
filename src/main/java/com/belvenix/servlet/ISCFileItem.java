package com.belvenix.servlet;

import com.belvenix.io.ByteCountingOutputStream;
import com.belvenix.io.IByteCounter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * An uploaded file: held in memory (or in a temporary file past 1 MB), with the bytes received
 * counted by the upload's byte counter, and the validation errors found for it.
 */
public class ISCFileItem extends DiskFileItem {

    /**
     * Uploads up to 1,048,576 bytes stay in memory and larger ones spill to a temporary file. The
     * null repository passed to super means the default temporary directory is used.
     */
    private static final int MEMORY_THRESHOLD = 1024 * 1024;

    private final IByteCounter byteCounter;
    private String fileName;
    private String shortFileName;
    /**
     * Left null until ISCHttpServletRequest.getUploadedFile is given a non-empty error list for
     * this file.
     */
    List errors;

    public ISCFileItem(String fieldName, String contentType, boolean isFormField, String fileName,
                       IByteCounter byteCounter) {
        super(fieldName, contentType, isFormField, fileName, MEMORY_THRESHOLD, null);
        // Kept here so that setFileName can change what getName returns.
        this.fileName = fileName;
        this.byteCounter = byteCounter;
    }

    public OutputStream getOutputStream() throws IOException {
        OutputStream out = super.getOutputStream();
        // Without a counter the stream is returned unwrapped. With one, each byte received for the
        // upload is counted as it is written.
        return byteCounter == null ? out : new ByteCountingOutputStream(out, byteCounter);
    }

    // the file's contents; a file that can no longer be read fails with an UncheckedIOException
    public InputStream getInputStream() {
        try {
            return super.getInputStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setShortFileName(String shortFileName) {
        this.shortFileName = shortFileName;
    }

    // the errors found for this file, or null when there are none
    public List getErrors() {
        return errors;
    }
}
