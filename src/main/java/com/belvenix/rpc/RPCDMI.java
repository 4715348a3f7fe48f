/*
 * Dispatches a client RPC to a server-side Java method or to an inline script, once the app config
 * lists both the target object and the method. The static execute entry points build an instance
 * that holds the request, manager and context. The private execute then loads the config through
 * loadAppConfig, finds the rpcBindings entry whose ID or className matches the request's server
 * object ID, and matches the method name against that entry's visibleMethods. With no script it
 * invokes the method reflectively, passing the client arguments plus optional servlet and RPC
 * objects; with a script it evaluates it through BuiltinRPC. A result that is already an
 * RPCResponse is returned as is; any other result is wrapped in a success response.
 */
package com.belvenix.rpc;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.base.ReflectionArgument;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.interfaces.ISpringBeanFactory;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Invoke arbitrary Java static or non-static methods, as well as server side
 * scripts, directly from the client.
 *
 * Methods which should be accessible from the client via DMI must be listed in
 * a visibleMethods block associated with the server object hosting the method
 * in app.xml
 */
public class RPCDMI {
    private static Logger log = new Logger(RPCDMI.class.getName());
    /**
     * Global configuration, read for the enabled built-in method list and for the apps location
     * quoted in an error message.
     */
    private static Config config = Config.getGlobal();

    //------------------------------------------------------------------------
    // INSTANCE VARIABLES
    //------------------------------------------------------------------------

    RPCRequest rpcRequest;
    /**
     * These three fields are set only by the constructor and read by execute; each static execute
     * call builds a fresh instance, so no state carries over between requests.
     */
    RPCManager rpc;
    RequestContext context;

    //------------------------------------------------------------------------
    // CONSTRUCTOR
    //------------------------------------------------------------------------

    public static RPCResponse execute(RPCRequest rpcRequest, RPCManager rpc, RequestContext context) throws Exception {
        // Passing false keeps the check of built-in methods against
        // RPCManager.enabledBuiltinMethods.
        return execute(rpcRequest, rpc, context, false);
    }
    /**
     * Setting allowAnyRPC to true skips only the enabled-built-in check; the rpcBindings and
     * visibleMethods checks still apply.
     */
    public static RPCResponse execute(RPCRequest rpcRequest, RPCManager rpc, RequestContext context, boolean allowAnyRPC)
            throws Exception {
        RPCDMI dmi = new RPCDMI(rpcRequest, rpc, context);
        return dmi.execute(allowAnyRPC);
    }


    /**
     * Does this RPC look like a DMI request?
     * @param rpcRequest an RPCRequest.
     * @return true if the RPCRequest's data map has an entry with the key "is_ISC_RPC_DMI"
     */
    public static boolean isDMIRequest(RPCRequest rpcRequest) {
        // Only whether the key holds a non-null value matters, not what that value is; a null data
        // map gives false.
        Map map = (Map)rpcRequest.getData();
        if (map != null && map.get("is_ISC_RPC_DMI") != null)
        {
            return true;
        }
        return false;
    }


    public RPCDMI(RPCRequest rpcRequest, RPCManager rpc, RequestContext context) {
        this.rpcRequest = rpcRequest;
        this.rpc = rpc;
        this.context = context;
    }


    //------------------------------------------------------------------------
    // EXECUTE
    //------------------------------------------------------------------------

    /**
     * Execute the RPCDMI
     */
    private final RPCResponse execute() throws Exception {
        return execute(false);
    }

    private final RPCResponse execute(boolean allowAnyRPC) throws Exception {
        // make sure we have data
        Map data = (Map)rpcRequest.getData();
        // A request without a data map is refused before any app config is loaded.
        if (data == null) throw new Exception("Attempt to execute RPCDMI with null data");

        // figure out app and class and method and arguments
        String appID = rpcRequest.getAppID();
        // This ID is compared against both the ID and the className of each binding, so a client
        // may name a server object either way.
        String className = rpcRequest.getServerObjectID();
        String methodName = rpcRequest.getMethodName();
        List arguments = rpcRequest.getMethodArguments();

        // load app.xml
        Map appConfig = loadAppConfig(appID);

        // validate app.xml
        List rpcBindings = (List)appConfig.get("rpcBindings");
        // loadAppConfig has already thrown if the config could not be found, so appConfig is
        // non-null here.
        if (rpcBindings == null) throw new Exception(appID + ".app.xml does not define any rpcBindings - please add an rpcBindings section to the file");

        // find the binding of the ServerObject
        Map serverObjectConfig = null;
        // The first binding that matches wins, and later ones are ignored; for example, with
        // bindings {ID:"a", className:"x.Foo"} then {ID:"Foo"}, a request for "Foo" picks the
        // second, since "x.Foo" is not equal to "Foo".
        for (Iterator rpcBindingIter = rpcBindings.iterator(); rpcBindingIter.hasNext(); ) {
            Map rpcBinding = (Map)rpcBindingIter.next();
            String soID = (String)rpcBinding.get("ID");
            String soClassName = (String)rpcBinding.get("className");
            if ((soID != null && soID.equals(className)) || (soClassName != null && soClassName.equals(className))) {
                serverObjectConfig = rpcBinding;
                break;
            }
        }
        if (serverObjectConfig == null) throw new Exception(appID + ".app.xml: the rpcBindings section does not contain a serverObjectConfig with ID|className=\"" + className + "\".");

        // A binding with an empty visibleMethods list passes this check but then fails the
        // visibility check below, because nothing can match.
        List visibleMethods = (List)serverObjectConfig.get("visibleMethods");
        if (visibleMethods == null) throw new Exception(appID + ".app.xml: serverObjectConfig definition with ID|className=\"" + className + " does not have a visibleMethods block defined - if you intend for this method (" + methodName + ") to be visible, please add it to a visibleMethods block");

        // if this is a built-in rpc call, see if it's enabled
        if ("isc_builtin".equals(appID) && !allowAnyRPC) {
            // The check applies only to the isc_builtin app, and passes when the list holds the
            // method name or "*".
            List enabledBuiltinMethods = config.getList("RPCManager.enabledBuiltinMethods");
            if (!(enabledBuiltinMethods.contains(methodName) || enabledBuiltinMethods.contains("*")))
                throw new Exception("Attempt to execute RPC DMI Builtin '" +methodName+ "' DENIED by server.properties configuration.  "+
                        "To enable this method, add it to the list of methods under RPCManager.enabledBuiltinMethods in server.properties");
        }

        // check the method name
        if (methodName == null) throw new Exception("Method name was not specified in RPC DMI call to \"" + className + "\" in " + appID + ".app.xml");

        // find the method
        boolean methodIsVisible = false;
        String scriptArgs = null;
        String scriptLanguage = null;
        String script = null;
        for (Iterator visibleMethodIter = visibleMethods.iterator(); visibleMethodIter.hasNext(); ) {
            Map method = (Map)visibleMethodIter.next();
            String name = (String)method.get("name");
            // The first matching entry wins and supplies the script fields, so a "*" entry listed
            // before a specific entry for the same method decides whether a script or a Java
            // method runs.
            if (methodName.equals(name) || name.equals("*")) {
                methodIsVisible = true;
                scriptArgs = (String)method.get("args");
                scriptLanguage = (String)method.get("language");
                script = (String)method.get("script");
                break;
            }
        }
        if (!methodIsVisible) throw new Exception("Method: " + methodName + " called on serverObjectConfig ID|className=\"" + className + "\" cannot be executed because it is not listed in the visibleMethods block.");


        //-----------------------------------------------------------------------
        //
        // Invoke the method
        //

        Object returnValue = null;
        Class returnValueClass = null;
        // A script is run only when the matched visibleMethods entry carries one; otherwise the
        // method is found by reflection on the bound server object.
        if (script == null) {
            // call method on the targetObj instance

            // Create a new ServerObject instance
            List optionalArgs = new ArrayList();
            // These are handed to ServerObject together with the binding and context when it
            // builds the target instance.
            optionalArgs.add(new ReflectionArgument(RPCManager.class, rpc, false, false));
            optionalArgs.add(new ReflectionArgument(RPCRequest.class, rpcRequest, false, false));


            ServerObject serverObject = new ServerObject(serverObjectConfig, context, (ReflectionArgument[])optionalArgs.toArray(new ReflectionArgument[0]), "");
            serverObject._getClass();

            // look for an appropriate method
            Method method = serverObject.getMethod(methodName);

            // determine the instance of the target object on which to invoke the specified method
            Object targetObj = serverObject.getInstance(method);

            // pass session as optional arg
            HttpSession session = null;
            // A session is created, or fetched if one exists, only when the method declares an
            // HttpSession parameter.
            if (Reflection.methodTakesArgType(method, HttpSession.class)) {
                session = context.request.getSession(true);
            }

            // Optional arguments the method may declare:
            // - context
            // - request
            // - response
            // - servlet context
            // - session
            // - RPCManager
            // - RPCRequest
            List optionalArgsForMethod = new ArrayList();
            // Each optional value is tagged with its declared type so that Reflection can fill a
            // parameter of that type; when context is null, the request, response and servlet
            // context values are null.
            optionalArgsForMethod.add(new ReflectionArgument(RequestContext.class, context, false, false));
            optionalArgsForMethod.add(new ReflectionArgument(HttpServletRequest.class, (context != null ? context.request : null), false, false));
            optionalArgsForMethod.add(new ReflectionArgument(HttpServletResponse.class, (context != null ? context.response : null), false, false));
            optionalArgsForMethod.add(new ReflectionArgument(ServletContext.class, (context != null ? context.servletContext : null), false, false));
            optionalArgsForMethod.add(new ReflectionArgument(HttpSession.class, session, false, false));
            optionalArgsForMethod.add(new ReflectionArgument(RPCManager.class, rpc, false, false));
            optionalArgsForMethod.add(new ReflectionArgument(RPCRequest.class, rpcRequest, false, false));

            // Invoke the method
            ReflectionArgument[] methodArgs = new ReflectionArgument[arguments.size()];
            // Each client argument is typed by its runtime class, and a null argument gets a null
            // class.
            for (int i = 0; i < methodArgs.length; i++) {
                Object currentArg = arguments.get(i);
                methodArgs[i] = new ReflectionArgument((currentArg == null ? null : currentArg.getClass()), currentArg);
            }
            try {
                returnValue = Reflection.adaptArgsAndInvoke(targetObj, method, methodArgs, (ReflectionArgument[])optionalArgsForMethod.toArray(new ReflectionArgument[0]));
            } catch (InvocationTargetException e) {
                // The exception the method itself threw is rethrown unchanged when it is an
                // Exception or an Error; any other Throwable is logged and replaced by a new
                // Exception that carries its class name and message.
                Throwable realException = e.getTargetException();
                log.debug("Invocation threw exception", realException);
                if (realException instanceof Exception) {
                    throw (Exception)realException;
                } else if (realException instanceof Error) {
                    throw (Error)realException;
                }
                log.error("Invocation threw exception", realException);
                throw new Exception("RPCDMI infocation threw a: "+realException.getClass().getName()+" with error: "+realException.getMessage());
            }
            // The declared return type is used, not the runtime class, so a method declared to
            // return Object that returns an RPCResponse is still wrapped below.
            returnValueClass = method.getReturnType();

        } else {
            // The DMI definition contains the server-side script itself - use BuiltinRPC to
            // eval it and return the result

            // Construct a bindings map to expose specific objects to the server-side script
            Map bindings = new HashMap();
            // These map keys become the names the script sees.
            bindings.put("rpcRequest", rpcRequest);
            if (context != null) {
                bindings.put("context", context);
                bindings.put("request", context.request);
                bindings.put("response", context.response);
                bindings.put("servletContext", context.servletContext);
                try {
                    // The bean factory is bound only when the provider loads and returns non-null;
                    // any exception during the lookup is swallowed, and the script runs without a
                    // beanFactory binding.
                    ISpringBeanFactory springBeanFactory = (ISpringBeanFactory)InterfaceProvider.load("ISpringBeanFactory");
                    if (springBeanFactory != null) {
                        bindings.put("beanFactory", springBeanFactory.getBeanFactory(context.servletContext));
                    }
                } catch (Exception e) {}
            }
            if (rpc != null) {
                // The same manager is bound under two names.
                bindings.put("rpc", rpc);
                bindings.put("rpcManager", rpc);
            }
            bindings.put("log", log);
            // Map script parameter names to specified arguments
            if (arguments != null && scriptArgs != null) {
                // Names are split on commas, trimmed and paired with arguments by position, and
                // extras on either side are dropped; for example, args "a, b" with [1, 2, 3] binds
                // a=1 and b=2 and leaves 3 unbound. These puts come after the fixed bindings, so
                // an argument named "log" replaces the logger binding.
                List argNames = DataTools.simpleSplit(scriptArgs, ",");
                Iterator i = arguments.iterator();
                Iterator j = argNames.iterator();
                while (i.hasNext() && j.hasNext()) {
                    Object arg = i.next();
                    String argName = ((String)j.next()).trim();
                    bindings.put(argName, arg);
                }
            }
            // Use BuiltinRPC to eval the script in-memory
            DataTypeMap params = new DataTypeMap();
            params.put("engineName", scriptLanguage);
            params.put("script", script);
            params.put("bindings", bindings);
            RPCResponse rpcResponse = BuiltinRPC.evalServerScript(params);
            Map result = (Map)rpcResponse.getData();
            returnValue = result.get("evalResult");
            // On the script path the class comes from the runtime value, so a null result has no
            // class and is wrapped as null data.
            returnValueClass = returnValue == null ? null : returnValue.getClass();
        }


        //-----------------------------------------------------------------------
        //
        // Return the result of the method
        //

        // if the value returned is already an RPCResponse, we must must not
        // repackage it
        if (returnValueClass != null && RPCResponse.class.isAssignableFrom(returnValueClass)) {
            // A returned RPCResponse is passed through unchanged, keeping whatever status and data
            // it set.
            log.debug("rpc returned RPCResponse");
            return (RPCResponse)returnValue;
        }

        // encapsulate the result in an RPCResponse
        log.debug("rpc returned data");
        // Every other result, null included, is reported with success status.
        RPCResponse rpcResponse = new RPCResponse();
        rpcResponse.setData(returnValue);
        rpcResponse.setStatus(RPCResponse.STATUS_SUCCESS);
        return rpcResponse;
    }

    public static Map loadAppConfig(String appID) throws Exception {
        // load app.xml
        if (appID == null) throw new Exception("No appID passed, unable to lookup appConfig");

        Map appConfig = null;
        // The built-in config is located through the class loader and parsed on each call; other
        // apps are looked up in DataStructCache under the "apps" and "App" names.
        if (appID.equals("isc_builtin")) {
            // Built-in RPC calls reference a special built-in appConfig
            ISCFile builtinAppConfigFile = new ISCFile(DataTools.resourceFromClassLoader("isc_builtin.app.xml"));
            if (!builtinAppConfigFile.exists()) throw new Exception("Unable to locate " + appID + ".app.xml - check to make sure it's in available in the CLASSPATH");
            appConfig = (Map)XML.loadCacheableDSRecords(builtinAppConfigFile);
        } else {
            appConfig = (Map)DataStructCache.getInstance(appID, "apps", "App");
            if (appConfig == null) throw new Exception("Unable to locate " + appID + ".app.xml - check to make sure it's available in " + config.getString("project.apps"));
        }
        // The whole config is pretty-printed at debug level on every call.
        log.debug("appConfig: " + DataTools.prettyPrint(appConfig));
        return appConfig;
    }
}
