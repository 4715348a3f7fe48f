package com.belvenix.messaging;

import com.belvenix.base.Config;
import com.belvenix.collections.BlockingQueue;
import com.belvenix.log.Logger;

/**
 * An <code>ISubscriber</code> that queues the messages it receives so they can be
 * retrieved later with <code>nextMessage</code>.
 */
public class ISCSubscriber implements ISubscriber { 

    static Config config = Config.getGlobal();
    
    /**
     * With mustBeArray false the array descriptor resolves to ISCSubscriber itself, so the logger
     * is named "com.belvenix.messaging.ISCSubscriber".
     */
    private static Logger log = new Logger(classForName("[Lcom.belvenix.messaging.ISCSubscriber;", false).getName()); 
    
    BlockingQueue queue;

    /**
     * Adds the message to the pending <code>ISCMessage</code> queue.
     * @throws Exception
     */
    public void send(ISCMessage message) throws Exception {
        queue.add(message);
    }
    
    /**
     * Removes the next queued message, waiting up to the given timeout
     * @throws Exception
     */
    public ISCMessage nextMessage(long timeout) throws Exception {
        return (ISCMessage)this.queue.remove(timeout);
    }
    
	static Class classForName(String s, boolean mustBeArray) {
		try {
			if (mustBeArray) {
				return Class.forName(s);		
			} else {
				// Expects an array descriptor; for a non-array name getComponentType returns null.
				return Class.forName(s).getComponentType();
			}
		} catch (ClassNotFoundException e) {
			// Rethrown as an unchecked error with the cause kept, so it can surface from static
			// initialization.
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}        
	}
    
    private final void initFields() {
        this.queue = new BlockingQueue();
    }
    
    public ISCSubscriber() {
        this.initFields();
    }    
}
