package com.belvenix.messaging;

public class LocalMessageDispatcher extends ISCMessageDispatcher {
    
    /**
     * Send message to the subscribed channels on the local machine
     * @throws Exception
     */
    public void deliver(ISCMessage msg) throws Exception {
        // Delivers only to local subscribers; nothing is forwarded elsewhere here.
        this.deliverToLocalSubscribers(msg);
    }
}
