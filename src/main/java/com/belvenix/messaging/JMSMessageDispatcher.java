package com.belvenix.messaging;

import com.belvenix.log.Logger;
import com.belvenix.naming.JNDI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.ResourceAllocationException;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.rmi.PortableRemoteObject;

/**
 * Message dispatcher that publishes messages to JMS topics and delivers messages received
 * from those topics to local subscribers.
 */
public class JMSMessageDispatcher extends ISCMessageDispatcher implements MessageListener, ExceptionListener {
    
    /**
     * Same lookup as in the base class: the component type of the array name is this class.
     */
    private static Logger log = new Logger(classForName("[Lcom.belvenix.messaging.JMSMessageDispatcher;", false).getName());
    
    /**
     * a map of topic subscribers on this machine, one topic subscriber is created per channel
     */
    static Map topicSubscriberForChannel = Collections.synchronizedMap(new HashMap());
     
    /**
     * JNDI Context to use for binding to JMS resources
     */
    static Context jndiContext;
    
    /**
     * JMS connection factory object
     */
    static TopicConnectionFactory topicConnectionFactory;
    
    /**
     * JMS connection and session: one for the dispatchers of this JVM, as topicSubscriberForChannel is
     */
    static TopicConnection topicConnection;
    
    /**
     * Shared by all instances. A reconnect from any dispatcher replaces it for every dispatcher in
     * this JVM.
     */
    static TopicSession topicSession;
    
    /**
     * establish (or re-establish) a connecion to the JMS server
     * @throws Exception problem binding to the JMS server
     */
    public synchronized void reconnect() throws Exception {
    	// The old session and connection are closed first. Close failures are ignored, so a
    	// reconnect can still go ahead after the connection has broken.
    	if(topicSession != null) {
    		try {
    			topicSession.close();
    		} catch (Throwable t) {	}
    	}
        if(topicConnection != null) {
        	try {
        		topicConnection.close();
        	} catch (Throwable t) {	}
        }
        
        // Defaults: context "_container_", no JNDI prefix, and a factory named
        // TopicConnectionFactory.
        String jmsContext = config.getString("messaging.jms.context", "_container_");
        String jndiPrefix = config.getString("messaging.jms.jndiPrefix", null);
        String topicConnectionFactoryName = config.getString("messaging.jms.topicConnectionFactory", "TopicConnectionFactory");
        
        jndiContext = JNDI.bindConfiguredContext(jmsContext); 

        // optional sub-context under which the JMS resources are bound
        if (jndiPrefix != null && !jndiPrefix.equals("")){
            jndiContext = (Context)jndiContext.lookup(jndiPrefix);
        }
        
        topicConnectionFactory = (TopicConnectionFactory)jndiContext.lookup(topicConnectionFactoryName);
        topicConnection = topicConnectionFactory.createTopicConnection();

        // Not transacted; each message is acknowledged once onMessage returns.
        topicSession =
            topicConnection.createTopicSession(
                false, Session.AUTO_ACKNOWLEDGE);
                
        // registering an exception listener is optional; ignore providers that refuse it
        try {
            topicConnection.setExceptionListener(this);
        } catch (Exception e) {
            ;
        }

        // Delivery to the listeners begins only after start.
        topicConnection.start();
        // rebind to channels that we've subscribed to on this machine
        Iterator i = channelToSubscriberMap.keySet().iterator();
        // The keys include channels whose subscriber sets have emptied, since unsubscribe and
        // unregister leave those keys in place.
        while (i.hasNext()) {
            String channel = (String)i.next(); 
            this.bindToChannel(channel);
        }
    }
    
    /**
     * reconnect if we're not already connected
     * @throws Exception
     */
    private final synchronized void ensureConnected() throws Exception {
        // The class lock makes the null check and the connect one step across instances, because
        // the connection is static.
        synchronized (JMSMessageDispatcher.class) {
            if (topicConnection == null) {
                this.reconnect();
            }
        }
    }
    
    /**
     * for a newly subscribed local subscriber, bind to the appropriate JMS channel and listen to it
     * @throws Exception
     */
    private final void bindToChannel(String channel) throws Exception {
        // The topic is looked up in JNDI by channel name; createTopic runs only when the lookup
        // yields null.
        Object topicObj = jndiContext.lookup(channel);
        // classForName yields javax.jms.Topic, the component type of the array name.
        Topic topic = (Topic)PortableRemoteObject.narrow(topicObj, classForName("[Ljavax.jms.Topic;", false));
        if (topic == null) {
        	topic = topicSession.createTopic(channel);
        }

        TopicSubscriber topicSubscriber = topicSession.createSubscriber(topic);
        topicSubscriber.setMessageListener(this);
        topicSubscriberForChannel.put(channel, topicSubscriber);
    }
    
    /**
     * Only these four types trigger a reconnect; other JMS exceptions are ignored, and a failed
     * reconnect is only logged.
     */
    public void onException(JMSException e) {
    	// reconnect on exceptions that indicate a broken connection or session
   		if (((e instanceof javax.jms.IllegalStateException) || 						  
   			 (e instanceof InvalidDestinationException) || 
  			 (e instanceof MessageEOFException) ||
  			 (e instanceof ResourceAllocationException))) {
   			log.warn("caught exception", e);			
  			try {
				this.reconnect();
			} catch (Exception e1) {
				log.warn("Unable to reconnect to JMS", e1);
			}
   		}
    }
    
    /**
     * subscribe
     * @param s subscriber
     * @param channel channel
     */
    public synchronized void subscribe(ISubscriber s, String channel) throws Exception {
        // The maps are updated first. If ensureConnected makes the first connection, reconnect
        // already binds this channel, and the check below then returns early.
        super.subscribe(s, channel);
        ensureConnected();
        
        synchronized(topicSubscriberForChannel) {
            TopicSubscriber topicSubscriber = (TopicSubscriber)topicSubscriberForChannel.get(channel);
            if (topicSubscriber != null) {
                // already bound
                return;
            }
            
            // bind to new channel
            this.bindToChannel(channel);
        }
    }
    
    /**
     * unsubscribe from a channel
     * @throws Exception
     */
    public synchronized void unsubscribe(ISubscriber s, String channel) throws Exception {
        super.unsubscribe(s, channel);
        ensureConnected();
        
        synchronized(topicSubscriberForChannel) {
            // This holds the set of subscribers, not channels. If it is non-empty, other local
            // subscribers still need the topic.
            Set channels = this.getSubscribersForChannel(channel);
            if (channels != null && channels.size() > 0) {
                // still subscribers for this channel locally
                return;
            }
            // no more local subscribers for this channel, remove channel
            TopicSubscriber topicSubscriber = (TopicSubscriber)topicSubscriberForChannel.get(channel);
            if (topicSubscriber != null) {
                topicSubscriber.close();
            }
            // The entry is removed even when no topic subscriber existed.
            topicSubscriberForChannel.remove(channel);
        }
    }
    
    public synchronized void unregister(ISubscriber s) throws Exception {
        Set channels = (Set)subscriberToChannelMap.get(s);
        
        // iterate over a copy, since unsubscribe removes channels from this set
        for (Iterator i=(channels == null ? Collections.EMPTY_LIST : new ArrayList(channels)).iterator(); i.hasNext();) {
            String channel = (String)i.next(); 
            this.unsubscribe(s, channel);
        }
        
        // Runs last, after the topic subscribers of channels left with no local subscribers are
        // closed.
        super.unregister(s);
    }

    /**
     * Called by the JMS provider for each topic message. Errors are logged rather than thrown back
     * to the provider.
     */
    public void onMessage(Message jmsMessage) {
        log.debug("Received message from JMS");
        try {
            ISCMessage iscMessage = this.iscMessage(jmsMessage);
            // send message to local subscribers
            this.deliverToLocalSubscribers(iscMessage);
        } catch (Exception e) {
            log.error("Unable to deliver jms message", e);
        }
    }
    
    public synchronized void deliver(ISCMessage iscMessage) throws Exception {
        ensureConnected();
        
        // The shared session is used under the class lock, since a JMS session serves one thread
        // at a time.
        synchronized (JMSMessageDispatcher.class) {
            for (Iterator i=iscMessage.getTargetChannels().iterator(); i.hasNext();) {
                String channel = (String)i.next();
                // The topic comes only from JNDI; unlike bindToChannel, there is no createTopic
                // fallback here.
                Topic topic = (Topic)jndiContext.lookup(channel);
                // A publisher is created and closed for each channel of each message.
                TopicPublisher topicPublisher = topicSession.createPublisher(topic);
                try {
                    // The data must be Serializable or the cast throws ClassCastException. Each
                    // channel gets its own ObjectMessage.
                    Message jmsMessage = this.jmsMessage((Serializable)iscMessage.getData());
                    topicPublisher.publish(jmsMessage);
                } finally {
                    topicPublisher.close();
                }
            }
        }
        
    }
    
    public ISCMessage iscMessage(Message jmsMessage) throws Exception {
        // The channel is the topic name of the destination, so the new message targets only that
        // channel.
        String channel = ((Topic)jmsMessage.getJMSDestination()).getTopicName();
        Object data = null;

        // no support yet for incoming jmsMessages with bytes and stream types
        if (jmsMessage instanceof BytesMessage) {
            data = "Not Yet Implemented";            
        } else if (jmsMessage instanceof MapMessage) {
            // MapMessage entries are copied into a HashMap under their names.
            Map map = new HashMap();
            MapMessage mapMessage = (MapMessage)jmsMessage;
            Enumeration e = mapMessage.getMapNames();
            while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                map.put(key, mapMessage.getObject(key));
            }
            data = map;
        } else if (jmsMessage instanceof ObjectMessage) {
            data = ((ObjectMessage)jmsMessage).getObject();
        } else if (jmsMessage instanceof StreamMessage) {
            data = "Not Yet Implemented";                        
        } else if (jmsMessage instanceof TextMessage){
            data = ((TextMessage)jmsMessage).getText();
        }

        log.debug("Decoded jmsMessage for channel: " + channel + " data: " + data.toString());
        
        // The JMS message ID becomes the ISCMessage ID.
        return new ISCMessage(channel, data, jmsMessage.getJMSMessageID());
    }
    
    public Message jmsMessage(Serializable payload) throws Exception {
        return topicSession.createObjectMessage(payload);
    }
    
	static Class classForName(String s, boolean mustBeArray) {
		try {
			if (mustBeArray) {
				return Class.forName(s);		
			} else {
				return Class.forName(s).getComponentType();
			}
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}        
	}    
    
    /**
     * No connection is made here; ensureConnected connects on the first subscribe, unsubscribe or
     * deliver.
     */
    public JMSMessageDispatcher() throws Exception{
    }
    

}
