package com.belvenix.messaging;

/**
 * A receiver of messages: the dispatchers send it the messages of its channels, and its
 * connection takes them in turn.
 */
public interface ISubscriber {

    /**
     * Dispatchers call this with a message narrowed to this subscriber's channels.
     */
    void send(ISCMessage message) throws Exception;

    /** the next message, or null when none comes within timeout milliseconds */
    ISCMessage nextMessage(long timeout) throws Exception;
}
