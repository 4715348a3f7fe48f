/*
 * Provides an IDispatchNotify whose four callbacks, for registration and channel subscription
 * changes, have empty bodies, so they ignore every event and never throw.
 */
package com.belvenix.messaging;

public class ISCDispatchNotify implements IDispatchNotify {

	public void onRegister(ISubscriber subscriber) throws Exception { }
	public void onUnregister(ISubscriber subscriber) throws Exception { }

	public void onSubscribe(ISubscriber subscriber, String channelName) throws Exception { }
	public void onUnsubscribe(ISubscriber subscriber, String channelName) throws Exception { }
}
