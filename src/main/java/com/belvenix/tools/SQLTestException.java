package com.belvenix.tools;

/**
 * AdminConsole's test of a database connection failed: why, in a word or two, and the driver's
 * own exception.
 */
public class SQLTestException extends Exception {

    /**
     * The short reason is also the exception's message, and originalException is also its cause.
     */
    public String error;
    public Exception originalException;

    public SQLTestException(String error, Exception originalException) {
        super(error, originalException);
        this.error = error;
        this.originalException = originalException;
    }
}
