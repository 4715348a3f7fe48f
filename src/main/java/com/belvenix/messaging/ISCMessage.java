package com.belvenix.messaging;

import com.belvenix.base.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A message that is sent to an <code>ISCSubscriber</code> via the <code>ISCMessageDispatcher</code>.
 * <P>
 * A message can be sent to multiple targets (the "targetChannels" <code>List</code>).
 */
public class ISCMessage {
    
    static Config config = Config.getGlobal();

    List targetChannels;
    
    Object data;
    
    private static long nextID = Long.MIN_VALUE; 
    private static Object idLock = new Object();
    String id;

    /**
     * <code>ISCMessage</code> initialization code.
     * @param targetChannels targeted channels
     * @param data payload
     * @param id message ID; if null, a new unique ID is generated
     */
    private final void init(List targetChannels, Object data, String id){
        // The list is stored by reference, so later changes by the caller show up here.
        this.targetChannels = targetChannels;
        this.data = data;
        if (id == null) {
            // The lock makes the read, increment and wrap check of the shared counter one step, so
            // concurrent constructors never get the same counter value.
            synchronized(idLock){
                // The ID is counter, underscore, current milliseconds; the first one is
                // "-9223372036854775808_" followed by the time.
                this.id = new StringBuffer().append(Long.toString(nextID++)).append('_').append(new Long(System.currentTimeMillis()).toString()).toString();
                // Wraps before MAX_VALUE is handed out: once MAX_VALUE - 1 is used, the next ID
                // starts again at MIN_VALUE.
                if (nextID == Long.MAX_VALUE) {
                    nextID = Long.MIN_VALUE;
                }
            }
        } else {
            // A supplied ID is used as is, with no uniqueness check.
            this.id = id;    
        }
    }
    
	public List getTargetChannels() {
        return targetChannels;
    }
	
    public void setTargetChannels(List targetChannels) {
        this.targetChannels = targetChannels;
    }
    
    public Object getData() {
        return data;
    }
    
    public void setData(Object data) {
        this.data = data;
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }    
    
    private final void initFields() {
        targetChannels = new ArrayList();
    }

    /**
     * Creates an <code>ISCMessage</code> object
     * @param targetChannels A <code>List</code> that contains one or more channel name <code>String</code>'s to send the message to.
     * @param data payload
     */
    public ISCMessage(List targetChannels, Object data) {
        initFields();
        init(targetChannels, data, null);
    }
    
    /**
     * Creates an <code>ISCMessage</code> object
     * @param targetChannels A <code>List</code> that contains one or more channel name <code>String</code>'s to send the message to.
     * @param data payload
     */
    public ISCMessage(List targetChannels, Object data, String id) {
        initFields();
        init(targetChannels, data, id);
    }    
    
    /**
     * Creates an <code>ISCMessage</code> object
     * @param targetChannel targeted channel
     * @param data payload
     */
    public ISCMessage(String targetChannel, Object data) {
        this(targetChannel, data, null);
    }
    
	/**
	 * Creates an <code>ISCMessage</code> object
	 * @param targetChannel targeted channel
	 * @param data payload
	 */
	public ISCMessage(String targetChannel, Object data, String id) {
		initFields();
		targetChannels.add(targetChannel);
		init(targetChannels, data, id);
	}
}
