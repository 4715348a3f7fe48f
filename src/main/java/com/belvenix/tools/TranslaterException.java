package com.belvenix.tools;

/**
 * A DataImport translater can't turn a column's text into its field's type.
 */
public class TranslaterException extends Exception {

    /**
     * The message becomes the exception's text, and there is no cause.
     */
    public TranslaterException(String message) {
        super(message);
    }
}
