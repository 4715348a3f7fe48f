package com.belvenix.js;

/**
 * An object that can't be translated to JS.
 */
public class UnconvertableException extends Exception {

    /**
     * Without a message, getMessage on this exception returns null.
     */
    public UnconvertableException() {
    }

    public UnconvertableException(String message) {
        super(message);
    }
}
