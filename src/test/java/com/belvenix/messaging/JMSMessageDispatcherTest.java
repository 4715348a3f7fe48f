package com.belvenix.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvenix.base.Config;
import com.belvenix.embedded_tomcat.TestServer;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

// with JMSMessageDispatcher set, messages go through the ActiveMQ broker that the tests' JNDI settings name
public class JMSMessageDispatcherTest {

    private static int copies(String stream, String data) {
        // Counts the occurrences of data. The -1 limit keeps trailing empty pieces, so a match at
        // the very end still counts. data is read as a regex.
        return stream.split(data, -1).length - 1;
    }

    // each subscriber gets each message of its channels once, over several sends (one channel each: a message
    // goes to each of its channels' topics, once a channel); a channel's subscriber
    // that comes after the last one left gets its next message
    @Test
    public void eachMessageReachesEachSubscriberOnce() throws Exception {
        TestServer.start();
        // Set after start, so it applies to the messaging requests sent from here on.
        Config.getGlobal().put("messaging.dispatcherImplementer", JMSMessageDispatcher.class.getName());
        // the two connect at once
        CompletableFuture<String> news = MessagingTest.connect("j", "{news:null}");
        CompletableFuture<String> both = MessagingTest.subscribe("k", "{news:null, sports:null}");
        assertEquals(0L, MessagingTest.send("sendToChannels:['news'], ", "'first'").get("status"));
        assertEquals(0L, MessagingTest.send("sendToChannels:['news'], ", "'second'").get("status"));
        assertEquals(0L, MessagingTest.send("sendToChannels:['sports'], ", "'third'").get("status"));
        String newsStream = news.get(), bothStream = both.get();
        assertTrue(newsStream, newsStream.contains("_message(\"{conn:\\\"j\\\",channels:[\\\"news\\\"],id:\\\"ID:"));
        // The news-only subscriber gets "first" and "second" once each and never gets "third",
        // which went to "sports".
        assertEquals(List.of(1, 1, 0), List.of(copies(newsStream, "first"), copies(newsStream, "second"), copies(newsStream, "third")));
        // The subscriber on both channels gets every message exactly once.
        assertEquals(List.of(1, 1, 1), List.of(copies(bothStream, "first"), copies(bothStream, "second"), copies(bothStream, "third")));

        // Waits until both connections are past the reconnect window before a new subscriber joins
        // the channel.
        Thread.sleep(1000);  // both have left (the tests' clientReconnectWindow)
        CompletableFuture<String> later = MessagingTest.subscribe("l", "{news:null}");
        assertEquals(0L, MessagingTest.send("sendToChannels:['news'], ", "'fourth'").get("status"));
        // A subscriber that joins after the others have left still gets the next message once.
        assertEquals(1, copies(later.get(), "fourth"));
    }
}
