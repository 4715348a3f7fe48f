/*
 * Receives each message delivered on a channel subscribed through Messaging.subscribe.
 */
package com.peldalia.client.messaging;

public interface MessagingCallback {
	void execute(Object message);
}
