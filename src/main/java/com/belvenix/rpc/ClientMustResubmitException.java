package com.belvenix.rpc;

/**
 * The client's request can't be processed as sent and must be submitted again.
 */
public class ClientMustResubmitException extends Exception {

    /**
     * Carries only a message, with no cause.
     */
    public ClientMustResubmitException(String message) {
        super(message);
    }
}
