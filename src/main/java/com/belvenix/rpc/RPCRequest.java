/*
 * Wraps a decoded request payload, expected to be a Map, and runs it as a DMI call. The accessors
 * read the appID, className, methodName and arguments keys from that map. execute checks isDMI,
 * applies the builtin-RPC gate using the shared global Config and the dev-mode filter, then passes
 * the public rpc and context fields to RPCDMI.execute. Non-DMI requests are rejected with an
 * exception.
 */
package com.belvenix.rpc;

import com.belvenix.auth.DevModeAuthFilter;
import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;

import java.util.List;
import java.util.Map;

public class RPCRequest {       
	static { log = new Logger((rpcRequestClass = classForName("[Lcom.belvenix.rpc.RPCRequest;",false)).getName()); }    

    
    /**
     * Read by execute for the servlet request; if it is null, dev-mode authorization stays false.
     */
    public RequestContext context;

    /**
     * Passed through to RPCDMI.execute; nothing in this class assigns it.
     */
    public RPCManager rpc;
    
    private Object data;

    
    private static Config config = Config.getGlobal(); 


    public RPCRequest() { }


	public RequestContext getRequestContext() {
		return context;
	}


	public Object getData() {
		return data;
	}


	public void setData(Object data) {
		this.data = data;
	}


	/**
	 * Delegates through the one-argument constructor, so data is stored via setData before context
	 * is set.
	 */
	public RPCRequest(Object data, RequestContext context) {
        this(data);
        this.context = context;
    }

    public RPCRequest(Object data) {        
        this();
        setData(data);
    }

    

    public boolean isDMI() {
        return RPCDMI.isDMIRequest(this);
    }

    /**
     * Each accessor casts data to a Map: a non-Map payload or a value of another type raises
     * ClassCastException, and a missing key yields null.
     */
    public String getAppID() {
        if (this.data == null) {
            return null;
        }
        return (String)((Map)this.data).get("appID");
    }

    public String getServerObjectID() {
        if (this.data == null) {
            return null;
        }
        return (String)((Map)this.data).get("className");
    }

    public String getMethodName() {
        if (this.data == null) {
            return null;
        }
        return (String)((Map)this.data).get("methodName");
    }

    public List getMethodArguments() {
        if (this.data == null) {
            return null;
        }
        return (List)((Map)this.data).get("arguments");
    }

    public RPCResponse execute() throws Exception {
        RPCResponse rpcResponse = null;
        boolean isDMI = isDMI();

        if (isDMI) {
            String appID = getAppID();
            boolean devModeAuthorized = false;

            if (context != null && context.request != null) {
                devModeAuthorized = DevModeAuthFilter.devModeAuthorized(context.request);
            }

            // Blocks only when all three hold: appID is "isc_builtin", the config flag is false
            // (its default), and the caller is not dev-mode authorized.
            if ("isc_builtin".equals(appID)
                    && !config.getBoolean("RPCManager.enableBuiltinRPCs", false)
                    && !devModeAuthorized) {
                String msg = "Received Builtin RPC request, but they " +
                        "are disabled in config - ignoring request.  To " +
                        "enable BuiltinRPCs, set RPCManager.enableBuiltinRPCs: " +
                        "true in server.properties, but note that these are " +
                        "development-only tools not audited from a security " +
                        "standpoint for production use.";
                throw new Exception(msg);
            } else if (devModeAuthorized) {
                // devModeAuthorized can only be true when context and its request were non-null,
                // so this dereference is covered.
                String userId = DevModeAuthFilter.getAuthorizedUserId(context.request);
                log.info(new StringBuffer("DevMode Authorized for userId: ")
                        .append(userId).append(" enabling BuiltinRPC execution.").toString());
            }

            // The non-DMI branch always throws, so this is the only assignment that reaches the
            // return.
            rpcResponse = RPCDMI.execute(this, rpc, context, devModeAuthorized);
        } else {
            // actionURL style RPCRequest - not supported here
            String msg = "Received non-DMI RPCRequest in IDACall - ignoring.  " +
                    "To send generic RPCRequests, you should override the " +
                    "actionURL property either on the RPCRequest or globally via " +
                    "RPCManager.actionURL.";
            throw new Exception(msg);
        }

        return rpcResponse;
    }

    /**
     * With arrayClass true the loaded class is returned as is; with false its component type is
     * returned, which is null for a non-array class. A missing class becomes a
     * NoClassDefFoundError carrying the cause, and any Throwable is rethrown unchecked.
     */
    static Class classForName(String className, boolean arrayClass) {
        Class loaded;
        try {
            try {
                loaded = Class.forName(className);
                return arrayClass ? loaded : loaded.getComponentType();
            } catch (ClassNotFoundException notFound) {
                throw (new NoClassDefFoundError()).initCause(notFound);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The cast to T is erased at runtime, so checked exceptions pass through undeclared; the
     * RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) 
            throws T { 
        throw (T) t; 
    }
    
    
    /*
     * STATICS
     */    
    private static Logger log;
    static Class rpcRequestClass;
}
