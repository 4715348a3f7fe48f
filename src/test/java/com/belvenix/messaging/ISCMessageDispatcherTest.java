/*
 * Takes one subscriber through register, subscribe, send, unsubscribe and unregister, checking
 * which channels each delivered message keeps and which notify callbacks fire. Init.go runs before
 * the dispatcher is obtained. The anonymous ISCDispatchNotify records each subscribe and
 * unsubscribe as "+channel" or "-channel", in call order, for the final check.
 */
package com.belvenix.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvenix.base.Init;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

// the dispatcher's subscribe and unsubscribe rules, with the shipped LocalMessageDispatcher
public class ISCMessageDispatcherTest {

    @Test
    public void messagesReachTheChannelsASubscriberHolds() throws Exception {
        Init.go();
        List<String> told = new ArrayList<>();
        ISCMessageDispatcher dispatcher = ISCMessageDispatcher.instance(new ISCDispatchNotify() {
            public void onSubscribe(ISubscriber subscriber, String channel) { told.add("+" + channel); }
            public void onUnsubscribe(ISubscriber subscriber, String channel) { told.add("-" + channel); }
        });
        ISubscriber subscriber = new ISCSubscriber();
        dispatcher.register(subscriber);
        dispatcher.subscribe(subscriber, "news");
        dispatcher.subscribe(subscriber, "sports");

        // The message targets news and weather, but the subscriber holds only news, so the
        // delivered copy lists only news.
        dispatcher.send(new ISCMessage(Arrays.asList("news", "weather"), "rain"));
        // nextMessage(100) returns null when nothing arrives within its wait, which the later
        // asserts rely on.
        ISCMessage message = subscriber.nextMessage(100);
        assertEquals(Arrays.asList("news"), message.getTargetChannels());
        assertEquals("rain", message.getData());

        dispatcher.unsubscribe(subscriber, "news");
        assertFalse(dispatcher.isSubscribed(subscriber, "news"));
        dispatcher.send(new ISCMessage(Arrays.asList("news"), "storm"));
        // After the unsubscribe, a message for news alone reaches nothing.
        assertNull(subscriber.nextMessage(100));
        // Of news and sports, only sports is still held, so the copy is narrowed to sports.
        dispatcher.send(new ISCMessage(Arrays.asList("news", "sports"), "score"));
        assertEquals(Arrays.asList("sports"), subscriber.nextMessage(100).getTargetChannels());

        dispatcher.unregister(subscriber);
        assertFalse(dispatcher.isRegistered(subscriber));
        assertNull(dispatcher.getChannelsForSubscriber(subscriber));
        assertTrue(((Set)dispatcher.getSubscribersForChannel("sports")).isEmpty());
        // Unregistering dropped sports without an onUnsubscribe call, so "-news" is the only
        // removal recorded.
        assertEquals(Arrays.asList("+news", "+sports", "-news"), told);
    }
}
