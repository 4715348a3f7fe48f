/*
 * Runs one long-lived HTTP connection for each request. The servlet builds a handler from the
 * request context and calls process, which writes an HTML page whose script blocks call
 * parent.isc.Messaging callbacks. An establishAck request gets a single acknowledgment and ends.
 * Any other request registers a subscriber with the dispatcher, sends the connect callback, then
 * loops writing each message or a keepalive until the connection TTL and then a reconnect window
 * run out. Each write is flushed at once so the client sees it straight away, while send delivers
 * a message to channels through the dispatcher on a separate path.
 */
package com.belvenix.messaging;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.interfaces.IMessaging;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.ServletTools;
import com.belvenix.util.DataTools;

import java.io.Writer;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves a long-lived messaging connection: streams messages, keepalives and connection
 * control callbacks to the client as script blocks.
 */
public class MessagingConnectionHandler implements IMessaging {

    private static Config config = Config.getGlobal();
    private static Logger log = new Logger(MessagingConnectionHandler.class.getName());

    /**
     * These timing settings are read once when the class loads and are shared by all connections;
     * the connect callback also reports them to the client.
     */
    static int keepaliveInterval = config.getInt("messaging.keepaliveInterval", -1);
    static int connectionTTL = config.getInt("messaging.connectionTTL", 0);
    static int keepaliveReestablishDelay = config.getInt("messaging.keepaliveReestablishDelay", -1);
    static int clientReconnectWindow = config.getInt("messaging.clientReconnectWindow", -1);
    static int connectTimeout = config.getInt("messaging.connectTimeout", -1);

    RequestContext context;
    HttpServletRequest request;
    HttpServletResponse response;
    Writer out;
    String sessionID;
    String requestType;
    String connectionID;
    ISCMessageDispatcher dispatcher;
    ISubscriber subscriber;
    long registrationTime;


    public MessagingConnectionHandler() {
        super();
    }

    /**
     * Takes the session, connectionID and request type from the request; a missing parameter stays
     * null.
     */
    public MessagingConnectionHandler(RequestContext context) {
        super();
        this.context = context;
        this.request = context.request;
        this.response = context.response;
        this.sessionID = request.getSession().getId();
        this.connectionID = request.getParameter("connectionID");
        this.requestType = request.getParameter("type");

    }


    /**
     * Uses only its arguments, not this handler's fields, so it also works on an instance built
     * with the no-argument constructor.
     */
    public void send(RequestContext context, Map values) throws Exception {
        List channels = (List)values.get("sendToChannels");
        Object data = values.get("data");
        ISCMessage msg = new ISCMessage(channels, data);
        ISCMessageDispatcher.instance(context).deliver(msg);
    }

    public void process() throws Exception {
        response.setHeader("Connection", "close");
        RequestContext.setNoCacheHeaders(response);
        this.out = context.out();
        ServletTools.sendHTMLStart(out);

        // An acknowledgment request is answered and closed without registering a subscriber.
        if ("establishAck".equals(requestType)) {
            sendEstablishAck();
            ServletTools.sendHTMLEnd(out);
            response.flushBuffer();
            return;
        }

        // The dispatcher must be set before registerSubscriber runs, because that method registers
        // through it.
        this.dispatcher = ISCMessageDispatcher.instance(context);
        this.subscriber = registerSubscriber();


        int ttl = connectionTTL;
        boolean inClientReconnectWindow = false;
        try {
            sendConnectCallback();

            for(;;) {
                long start = System.currentTimeMillis();
                // Waits until the next keepalive is due or the remaining TTL ends, then subtracts
                // the time that passed. Example, if each wait runs its full time with no message:
                // connectionTTL 60000 and keepaliveInterval 20000 leave ttl at 40000, then 20000,
                // then 0, and the third wait triggers termination.
                ISCMessage msg = subscriber.nextMessage(Math.min(keepaliveInterval, ttl));
                long end = System.currentTimeMillis();
                ttl -= (end - start);

                if (msg != null) {
                    sendMessage(msg);
                    continue;
                }

                if (ttl > 0) {
                    sendKeepalive();
                    continue;
                }

                // Reaching this point a second time means the reconnect window has also run out,
                // so the loop ends.
                if (inClientReconnectWindow) break;

                // TTL expired: tell the client, then wait out the reconnect window before closing
                terminateConnection();
                inClientReconnectWindow = true;
                // Messages and keepalives keep flowing during the reconnect window; only the end
                // of that window stops the loop.
                ttl = clientReconnectWindow;

            }

        } catch (Exception e) {

        }
        // Any exception from the loop ends it and falls through to here. Each cleanup step is
        // guarded on its own so that a failure in one does not skip the next.
        try {
            dispatcher.unregister(subscriber);
        } catch (Exception e) {

        }

        try {
            ServletTools.sendHTMLEnd(out);
            response.flushBuffer();
        } catch (Exception e) {

        }
    }



    public void sendEstablishAck() throws Exception {
        // The client's ackFrameID is sent back to it, escaped, in an _establishAck call.
        String ackFrameID = context.request.getParameter("ackFrameID");
        String ackCallback = new StringBuffer("parent.isc.Messaging._establishAck('")
            .append(escapeForScript(ackFrameID))
            .append("');").toString();
        ServletTools.sendScriptBlock(ackCallback, out);
        response.flushBuffer();

    }

    public void sendConnectCallback() throws Exception {

        // The client receives the connection ID and the same timing values that the loop in
        // process uses.
        String initCallback = new StringBuffer("parent.isc.Messaging._connectCallback('")
            .append(escapeForScript(connectionID))
            .append("', {")
            .append("keepaliveInterval: ").append(keepaliveInterval).append(",")
            .append("connectionTTL: ").append(connectionTTL).append(",")
            .append("connectTimeout: ").append(connectTimeout).append(",")
            .append("keepaliveReestablishDelay: ").append(keepaliveReestablishDelay)
            .append("});").toString();

        ServletTools.sendScriptBlockWithPadding(initCallback, out);
        response.flushBuffer();
    }


    public void sendMessage(ISCMessage msg) throws Exception {

        JSTranslater jsTrans = context.jsTrans;
        // Each message carries this connection's ID along with the target channels, the message ID
        // and the payload.
        Map messageMap = DataTools.buildMap(
            "conn", connectionID,
            "channels", msg.getTargetChannels(),
            "id", msg.getID(),
            "data", msg.getData());

        String message = jsTrans.toJS(jsTrans.toJS(messageMap));

        String update = new StringBuffer("parent.isc.Messaging._message(")
            .append(message)
            .append(");").toString();

        ServletTools.sendScriptBlockWithPadding(update, out);
        response.flushBuffer();


    }


    public void sendKeepalive() throws Exception {
        String keepalive = new StringBuffer("parent.isc.Messaging._keepalive('")
            .append(escapeForScript(connectionID))
            .append("');").toString();
        ServletTools.sendScriptBlockWithPadding(keepalive, out);
        response.flushBuffer();

    }



    public void terminateConnection() throws Exception {
        String connTerminate = new StringBuffer("parent.isc.Messaging._serverConnTerminate('")
            .append(escapeForScript(connectionID))
            .append("');").toString();
        ServletTools.sendScriptBlockWithPadding(connTerminate, out);
        response.flushBuffer();
    }


    public ISubscriber registerSubscriber() throws Exception {
        // subscribedChannels arrives as a JavaScript literal and is parsed into a Map.
        final Map channels = (Map)context.jsTrans.fromJS(context.request.getParameter("subscribedChannels"));

        String subscriberImpl = config.getString("messaging.subscriberImplementer");
        // The subscriber class is named by the messaging.subscriberImplementer setting and is
        // created by reflection.
        ISubscriber subscriber = (ISubscriber)Reflection.instantiateClass(subscriberImpl);
        dispatcher.register(subscriber);

        // The subscriber is registered with the dispatcher before it is subscribed to channels.
        dispatcher.subscribe(subscriber, channels);
        return subscriber;
    }

    // Escapes a request value for use inside a single-quoted JavaScript string within an HTML script block
    private static String escapeForScript(String value) {
        // A null value produces the text null, so the callback receives the string 'null'.
        if (value == null) return "null";
        StringBuffer escaped = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': escaped.append("\\\\"); break;
                case '\'': escaped.append("\\'"); break;
                case '"': escaped.append("\\\""); break;
                case '\n': escaped.append("\\n"); break;
                case '\r': escaped.append("\\r"); break;
                // Angle brackets become hex escapes so that a value cannot end the surrounding
                // script block with a closing tag; for example, a'b< becomes a\'b\x3c.
                case '<': escaped.append("\\x3c"); break;
                case '>': escaped.append("\\x3e"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

}
