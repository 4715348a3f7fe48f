package com.belvenix.servlet;

import com.belvenix.io.IByteCounter;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;

/**
 * Implementation of the FileItemFactory interface that creates ISCFileItem
 * objects, passing along an optional byte counter.
 */
public class ISCFileItemFactory implements FileItemFactory {
    /**
     * Null when built with the no-arg constructor. Every item gets this same counter.
     */
    IByteCounter byteCounter;

    /**
     * Create a new ISCFileItem.
     * @param fieldName the field name.
     * @param contentType the content type.
     * @param isFormField <code>true</code> if this represents a form field;
     *                    <code>false</code> otherwise.
     * @param fileName the name of the file.
     * @return a FileItem object.
     */
    public FileItem createItem(String fieldName, String contentType,
                               boolean isFormField, String fileName) {
        return new ISCFileItem(fieldName, contentType, isFormField,
                                  fileName, byteCounter);
    }

    public ISCFileItemFactory() {
        super();
    }

    /**
     * Every item this factory creates shares the given counter.
     */
    public ISCFileItemFactory(IByteCounter byteCounter) {
        super();
        this.byteCounter = byteCounter;
    }
}
