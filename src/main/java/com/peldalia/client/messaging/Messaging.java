/*
 * Exposes the page's isc.Messaging JavaScript object to Java through JSNI, for subscribing,
 * unsubscribing, listing and sending on named channels.
 */
package com.peldalia.client.messaging;

public class Messaging {
	/**
	 * The channel is subscribed even when callback is null, and each incoming message is then
	 * ignored instead of passed to execute.
	 */
	public static native void subscribe(String channel, MessagingCallback callback) /*-{
		$wnd.isc.Messaging.subscribe(channel, function(message) {
			if (callback != null) {
				callback.@com.peldalia.client.messaging.MessagingCallback::execute(Ljava/lang/Object;)(message);
			}
		});
	}-*/;

    public static native void unsubscribe(String channel) /*-{
        $wnd.isc.Messaging.unsubscribe(channel);
    }-*/;
    
    public static native String[] getSubscribedChannels() /*-{
        return $wnd.isc.Messaging.getSubscribedChannels();
    }-*/;

    public static native void send(String channelName, Object message) /*-{
        $wnd.isc.Messaging.send(channelName, message);
    }-*/;
}
