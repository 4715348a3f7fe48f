/*
 * Opens subscriber connections to the messaging servlet, sends messages through the messaging DMI,
 * and checks the script stream each connection received. Each connection is a background request
 * whose body is complete only when the server ends the connection, so get() on its future waits
 * until the connection's time runs out. The timings checked here follow the tests' settings, which
 * the connect callback shows as a keepalive interval of 300 and a connectionTTL of 1500.
 * subscribe() waits after connecting so that later sends find the subscription in place.
 */
package com.belvenix.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvenix.embedded_tomcat.TestServer;

import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

// MessagingServlet's connections and MessagingConnectionHandler.send, as the tests' settings time them
public class MessagingTest {

    // a subscriber's connection, read to its end in the background
    static CompletableFuture<String> connect(String connectionID, String channels) throws Exception {
        // Channels are given as a JS object literal and URL-encoded into the query.
        String path = "/isomorphic/messaging?type=connect&connectionID=" + connectionID
                      + "&subscribedChannels=" + URLEncoder.encode(channels, "UTF-8");
        return CompletableFuture.supplyAsync(() -> {
            try {
                // A new TestServer per connection, so no session cookie is shared between
                // connections or with send().
                return new TestServer().request(path, null).body;
            } catch (Exception e) {
                // supplyAsync's supplier cannot throw checked exceptions; get() then reports the
                // failure as an ExecutionException.
                throw new RuntimeException(e);
            }
        });
    }

    // the same, once it has subscribed
    static CompletableFuture<String> subscribe(String connectionID, String channels) throws Exception {
        CompletableFuture<String> stream = connect(connectionID, channels);
        // Gives the connect request time to subscribe; a send before that could be missed by this
        // connection.
        Thread.sleep(400);
        return stream;
    }

    static Map send(String channels, String data) throws Exception {
        // channels is a property fragment ending in ", " that is placed before data, so "" gives
        // an argument holding only data.
        return new TestServer().transaction("[{is_ISC_RPC_DMI:true, appID:'messaging', className:'messaging', methodName:'send', "
                                            + "arguments:[{" + channels + "data:" + data + "}]}]").get(0);
    }

    static String message(String connectionID, String channels, String data) {
        return "parent.isc.Messaging._message(\"{conn:\\\"" + connectionID + "\\\",channels:" + channels;
    }

    @Test
    public void subscribersGetTheMessagesOfTheirChannels() throws Exception {
        CompletableFuture<String> news = subscribe("n", "{news:null}");
        CompletableFuture<String> sports = subscribe("s", "{sports:null}");
        CompletableFuture<String> both = subscribe("b", "{news:null, sports:null}");
        assertEquals(0L, send("sendToChannels:['news'], ", "{headline:'rain'}").get("status"));
        assertEquals(0L, send("sendToChannels:['news', 'sports'], ", "'final score'").get("status"));

        String newsStream = news.get();
        // The message is escaped inside a JS string, hence the backslash-quoted keys and values.
        assertTrue(newsStream, newsStream.contains("_message(\"{conn:\\\"n\\\",channels:[\\\"news\\\"],id:"));
        assertTrue(newsStream.contains("data:{headline:\\\"rain\\\"}}\");"));
        assertTrue(newsStream.contains("data:\\\"final score\\\"}\");"));
        String sportsStream = sports.get();
        assertFalse(sportsStream.contains("rain"));
        assertTrue(sportsStream.contains("channels:[\\\"sports\\\"]") && sportsStream.contains("final score"));
        // A subscriber of both channels gets the two-channel message with both channels listed.
        assertTrue(both.get().contains("channels:[\\\"news\\\",\\\"sports\\\"]"));
    }

    // keepalives while nothing comes, the end of the connection's time, then its close
    @Test
    public void keepalivesThenTheConnectionEnds() throws Exception {
        long start = System.currentTimeMillis();
        // Timed around get(), so took spans the 400 sleep and the whole connection.
        String stream = subscribe("k", "{quiet:null}").get();
        long took = System.currentTimeMillis() - start;
        assertTrue(stream.startsWith("<HTML><BODY>\n<SCRIPT>parent.isc.Messaging._connectCallback('k', {keepaliveInterval: 300,connectionTTL: 1500,"));
        int keepalives = stream.split("_keepalive\\('k'\\)", -1).length - 1;
        // A connectionTTL of 1500 with keepalives every 300 gives about five; the range 3 to 6
        // leaves room for timing jitter.
        assertTrue("keepalives: " + keepalives, keepalives >= 3 && keepalives <= 6);
        assertTrue(stream.contains("<SCRIPT>parent.isc.Messaging._serverConnTerminate('k');</SCRIPT>"));
        assertTrue(stream.endsWith("</BODY></HTML>"));
        // The lower bound follows from 400 of sleep plus the 1500 TTL, which is 1900, above 1800.
        assertTrue("took " + took, took >= 1800 && took < 6000);
    }

    @Test
    public void sendWithoutChannelsFails() throws Exception {
        // An empty channels fragment leaves the message without target channels, so send fails
        // with status -1.
        Map failed = send("", "'nowhere'");
        assertEquals(-1L, failed.get("status"));
        assertTrue(((String)failed.get("data")).contains("getTargetChannels()"));
    }
}
