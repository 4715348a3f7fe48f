package com.belvenix.messaging;

/**
 * Told by a dispatcher when a subscriber registers, unregisters, subscribes or unsubscribes.
 */
public interface IDispatchNotify {

    /**
     * Called after the subscriber is added; exceptions pass to the dispatcher's caller.
     */
    void onRegister(ISubscriber subscriber) throws Exception;

    void onUnregister(ISubscriber subscriber) throws Exception;

    void onSubscribe(ISubscriber subscriber, String channelName) throws Exception;

    void onUnsubscribe(ISubscriber subscriber, String channelName) throws Exception;
}
