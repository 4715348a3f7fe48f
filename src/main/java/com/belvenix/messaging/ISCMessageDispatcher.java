package com.belvenix.messaging;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Message dispatcher that keeps track of which subscribers are subscribed to which channels.
 * Messages target one or more channels; all subscribers to those channels receive the message.
 * Subclasses decide how a message is delivered (locally or via a remote transport).
 */
public abstract class ISCMessageDispatcher {

    static Config config = Config.getGlobal();
    
    /**
     * With false, classForName returns the component type of the named array class, here this
     * class itself.
     */
    private static Logger log = new Logger(classForName("[Lcom.belvenix.messaging.ISCMessageDispatcher;", false).getName());
    
    /**
     * Map with channel names as keys and <code>Set</code>'s of subscribers as the values
     */
    protected static Map channelToSubscriberMap = Collections.synchronizedMap(new HashMap());
    
    /**
     * Reverse index of channelToSubscriberMap: subscriber to its Set of channel names. subscribe
     * and unsubscribe keep both in step. Both maps are static, so every dispatcher instance in the
     * JVM shares them.
     */
    protected static Map subscriberToChannelMap = Collections.synchronizedMap(new HashMap());
    
    /**
     * the set of locally registered <code>ISubscriber</code> objects for this dispatcher
     */
    static Set localSubscribers = Collections.synchronizedSet(new HashSet());
    
    /**
     * Method of Notifying others of publishing events.
     */
    public IDispatchNotify dispatchNotify;
    
    /** 
     * <code>RequestContext</code> this dispatcher was created for
     */
    public RequestContext context;
    
    
    public static ISCMessageDispatcher instance(RequestContext context) throws Exception{
        return instance(null, context);
    }
    
    public static ISCMessageDispatcher instance() throws Exception{
        return instance(null, null);
    }
    
    /**
     * Creates an <code>ISCMessageDispatcher</code> of the configured implementation class, which is
     * used to <code>send</code> <code>ISCMessage</code>'s.
     * @throws Exception 
     */
    public static ISCMessageDispatcher instance(IDispatchNotify dispatchNotify, RequestContext context) throws Exception {
        // A new dispatcher is built on each call, but all share the static maps. The named class
        // must extend this one, or the cast throws ClassCastException.
        String implementer = config.getString("messaging.dispatcherImplementer");
        ISCMessageDispatcher md = (ISCMessageDispatcher)Reflection.instantiateClass(implementer);
        md.dispatchNotify = dispatchNotify;
        // A null notifier is replaced, so dispatchNotify is never null after instance().
        if (md.dispatchNotify == null) {
            md.dispatchNotify = new ISCDispatchNotify();
        }
        md.context = context;
        
        return md;
    }
    
    public static ISCMessageDispatcher instance(IDispatchNotify dispatchNotify) throws Exception {
    	return instance(dispatchNotify, null);
    }
    
    /**
     * Registers a subscriber
     * @param s subscriber to register
     */
    public void register(ISubscriber s) throws Exception {
        localSubscribers.add(s);
        // The subscriber is added first; if onRegister throws, it stays registered.
        this.dispatchNotify.onRegister(s);
    }
    
    /**
     * Has this subscriber been registered here?
     * @throws Exception 
     */
    public boolean isRegistered(ISubscriber s) throws Exception {
        return localSubscribers.contains(s);
    }
    
    /**
     * Unregisters a subscriber
     * @param s subscriber to unregister
     */
    public void unregister(ISubscriber s) throws Exception {

        // Removes the subscriber from every channel's set; a channel left with an empty set stays
        // in the map.
        Iterator i = channelToSubscriberMap.values().iterator();
        while (i.hasNext()) {
            Set subscribers = (Set)i.next();
            subscribers.remove(s);
        }
        
        localSubscribers.remove(s);
        subscriberToChannelMap.remove(s);
        this.dispatchNotify.onUnregister(s);    
    }
    
    /**
     * Subscribe to a channel
     * @param s subscriber
     * @param channel channel to subscribe to
     */
    public void subscribe(ISubscriber s, String channel) throws Exception {
        Set subscribers;
        // one set a channel, also when two connections subscribe to a new channel at once
        synchronized (channelToSubscriberMap) {
            subscribers = (Set)channelToSubscriberMap.get(channel);
            if (subscribers == null) {
                subscribers = Collections.synchronizedSet(new HashSet());
                channelToSubscriberMap.put(channel, subscribers);
            }
        }
        Set channels = (Set)subscriberToChannelMap.get(s);
        if (channels == null) {
            channels = Collections.synchronizedSet(new HashSet());
            subscriberToChannelMap.put(s, channels);
        }        
        channels.add(channel);
        subscribers.add(s);
        
        this.dispatchNotify.onSubscribe(s, channel);
    }
    
    /**
     * Subscribe to a list of channels
     * @param s subscriber to subscribe
     * @param channels map whose keys are the channels to subscribe to
     */
    public void subscribe(ISubscriber s, Map channels) throws Exception {
        for (Iterator i=channels.keySet().iterator(); i.hasNext();) {
            this.subscribe(s, (String)i.next());
        }
    }

    /**
     * Unsubscribe from a channel 
     * @param s subscriber
     * @param channel channel to unsubscribe from
     */
    public void unsubscribe(ISubscriber s, String channel) throws Exception {
        // Unknown channel: nothing changes and onUnsubscribe is not called.
        Set subscribers = (Set)channelToSubscriberMap.get(channel);
        if (subscribers == null) {
            return;
        }
        
        subscribers.remove(s);
        
        Set channels = (Set)subscriberToChannelMap.get(s);
        channels.remove(channel);
        
        this.dispatchNotify.onUnsubscribe(s, channel);
    }
    
    /**
     * Unsubscribe from a list of channels
     * @param s subscriber
     * @param channels List of channels to unsubscribe
     */
    public void unsubscribe(ISubscriber s, List channels) throws Exception {
        for (Iterator i=channels.iterator(); i.hasNext();) {
            this.unsubscribe(s, (String)i.next());
        }  
    }
    
    public void send(ISCMessage msg) throws Exception {
        this.deliver(msg); 
    }
    
    /**
     * Send message to the subscribed channels on the local machine
     * @throws Exception
     */
    public void deliverToLocalSubscribers(ISCMessage msg) throws Exception {

        // A set, so a subscriber on several target channels gets the message once.
        Set targetSubscribers = new HashSet();
        for (Iterator i=msg.getTargetChannels().iterator(); i.hasNext();) {
            String channel = (String)i.next();
            log.debug("sending message to channel: " + channel);
            Set channelMembers = (Set)channelToSubscriberMap.get(channel);
            if (channelMembers == null) {
            	continue;
            }
            targetSubscribers.addAll(channelMembers); 
        }
        
        Iterator i2 = targetSubscribers.iterator();
        while (i2.hasNext()) {
            ISubscriber s = (ISubscriber)i2.next();
            
            // set target channels for message, intersect channels for message
            // with channels for this subscriber.  Only send to those channels.
            Set subscribedChannels = (Set)subscriberToChannelMap.get(s);
            // Example: a message for [a, b, c] sent to a subscriber on {b, c, d} arrives as a copy
            // targeted at [b, c], with the same data and ID.
            List targetChannels = DataTools.setIntersection(msg.getTargetChannels(), new ArrayList(subscribedChannels));
            
            ISCMessage targetedMessage = new ISCMessage(targetChannels, msg.getData(), msg.getID());
            s.send(targetedMessage);
        }
    }

    /**
     * Is the subscriber subscribed to the channel
     * @param s Subscriber to check for
     * @param channel channel to check
     */
    public boolean isSubscribed(ISubscriber s, String channel) throws Exception {
    
        Set channels = (Set)subscriberToChannelMap.get(s);
        if (channels == null) {
            return false;
        }
        if (channels.contains(channel)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Get the channels for a given subscriber
     * @param s subscriber
     * @return set of channels subscriber subscribes to
     */
    public Set getChannelsForSubscriber(ISubscriber s) {
        // Null for a subscriber that has never subscribed. Otherwise this is the stored
        // synchronized set itself, not a copy.
        return (Set)subscriberToChannelMap.get(s);
    }
    
    /**
     * Get the subscribers for a channel
     * @param channel channel name
     * @return subscribers for the channel
     */
	public Set getSubscribersForChannel(String channel) {
		// Null for a channel nobody has subscribed to. The set may be empty once all subscribers
		// have left.
		return (Set) channelToSubscriberMap.get(channel);
	}

    /**
     * Deliver an ISCMessage to targeted subscribers.  This delivery message may be delivered remotely
     */
    public abstract void deliver(ISCMessage msg) throws Exception;

    /**
     * With mustBeArray true, s itself is loaded. With false, s must name an array class and its
     * component type is returned; "[Ljava.lang.String;" gives String. A missing class becomes
     * NoClassDefFoundError.
     */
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
}
