package com.belvenix.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvenix.base.Config;
import com.belvenix.embedded_tomcat.TestServer;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;

// with JMSMessageDispatcher set, messages go through the ActiveMQ broker that the tests' JNDI settings name
public class JMSMessageDispatcherTest {

    @Test
    public void messageGoesThroughTheBroker() throws Exception {
        TestServer.start();
        Config.getGlobal().put("messaging.dispatcherImplementer", JMSMessageDispatcher.class.getName());
        CompletableFuture<String> news = MessagingTest.subscribe("j", "{news:null}");
        assertEquals(0L, MessagingTest.send("sendToChannels:['news'], ", "{headline:'via JMS'}").get("status"));
        String stream = news.get();
        assertTrue(stream, stream.contains("_message(\"{conn:\\\"j\\\",channels:[\\\"news\\\"],id:\\\"ID:"));
        assertTrue(stream.contains("data:{headline:\\\"via JMS\\\"}}\");"));
    }
}
