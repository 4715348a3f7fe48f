/*
 * Resolves the object and public method that an RPC call targets, from a configuration map and the
 * current servlet request. The constructor reads "lookupStyle", which defaults to "new", and fills
 * serverObjectInstance, serverObjectClass or both by building a class, calling a factory's create
 * method, reading a request, session or application attribute, or fetching a Spring bean. An
 * optional "targetXPath" then walks from the looked-up object to the real target with JXPath.
 * Afterwards getInstance may build the object lazily, and getMethod caches one method that
 * findMethod finds by name alone.
 */
package com.belvenix.rpc;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.base.ReflectionArgument;
import com.belvenix.interfaces.ISpringBeanFactory;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.jxpath.JXPathContext;

/**
 * serverObjects wrap posted targets (serverObjectID)
 * <P>
 * The target object is looked up according to the configured lookupStyle
 * ("new", "factory", "attribute" or "spring").
 * @see com.belvenix.rpc.RPCManager#getServerObject RPCManager.getServerObject()
 */
public class ServerObject {

    private static Logger log = new Logger(ServerObject.class.getName());
    private static Config config = Config.getGlobal();

//
// State
//
    Object serverObjectInstance;
    /**
     * Set from className for "new", otherwise from the runtime class of the final instance, so
     * after a targetXPath it can differ from the configured class.
     */
    Class serverObjectClass;
    Map serverObjectConfig;
    String lookupStyle;
    RequestContext context;
    String contextString;
    ReflectionArgument[] factoryOptionalArgs;
    /**
     * Cached by getMethod on first use and never cleared, so it holds whichever name was asked for
     * first.
     */
    Method method;

//
// Getters
//
    public Class _getClass() throws Exception {
        // Always non-null after a constructor that returned normally, because the constructor's
        // last step fills it from the instance when no branch set it.
        return serverObjectClass;
    }

    public Object getInstance(Method method) throws Exception {
        // Only the "new" style without targetXPath reaches here with a null instance; a static
        // method needs no receiver, so null is returned and nothing is built.
        if (serverObjectInstance == null && !Modifier.isStatic(method.getModifiers())){
            // The built object is kept in the field, so later calls reuse one instance per
            // ServerObject.
            serverObjectInstance = Reflection.newInstance(serverObjectClass);
        }
        return serverObjectInstance;
    }

    public Method getMethod(String serverMethodName) throws Exception {
        // The name is only looked at on the first call: getMethod("a") followed by getMethod("b")
        // returns method a both times.
        if (method == null) {
            method = findMethod(serverObjectClass, serverMethodName);
        }
        return method;
    }

    public static Method findMethod(Class serverObjectClass, String serverMethodName) throws Exception {
        // getMethods returns public methods only, inherited ones included, so a same-named public
        // method from a superclass also counts as a match.
        Method[] methods = serverObjectClass.getMethods();

        List matchingMethods = new ArrayList();

        // overloading public methods is not supported: more than one match is an error
        for (int i=0; i<methods.length;i++){
            Method current = methods[i];
            if (serverMethodName.equals(current.getName())){
                matchingMethods.add(current);
            }
        }

        // No public method of that name, for example one that exists but is private, is reported
        // as not found.
        if (matchingMethods.size() == 0)
            throw new Exception("Couldn't find a public method named: " + serverMethodName + " " +
                                "on class: " + serverObjectClass.getName());
        
        // Two methods that differ only in parameters, such as save(int) and save(String), end here
        // because nothing picks between them.
        if (matchingMethods.size() > 1)
            throw new Exception("Class " + serverObjectClass.getName() + " defines multiple " +
                                "methods named: " + serverMethodName + " - overloading is not " + 
                                "supported - please disambiguate.");
        
        return (Method)(matchingMethods.get(0));
    }

//
// Constructor
//
    public ServerObject(Map serverObjectConfig, RequestContext context, 
                        ReflectionArgument[] factoryOptionalArgs, String contextString) throws Exception {
        this.serverObjectConfig = serverObjectConfig;
        this.context = context;
        this.factoryOptionalArgs = factoryOptionalArgs;
        this.contextString = contextString;

        // A missing lookupStyle becomes "new"; lookupStyleImplied only changes the wording of
        // error messages.
        this.lookupStyle = (String)serverObjectConfig.get("lookupStyle");
        boolean lookupStyleImplied = true;
        if (this.lookupStyle != null) lookupStyleImplied = false;
        if (lookupStyleImplied) lookupStyle = "new";

        String className = null;
        Class factoryClass = null;
        if ("factory".equals(lookupStyle)) {
            className = (String)serverObjectConfig.get("className");
            if (className == null) {
                throw new Exception("No className specified in serverConfig with " + 
                                    (lookupStyleImplied ? "implied" : "declared") + 
                                    " lookupStyle=\"factory\" used by " + contextString);
            }
            try {
                factoryClass = Reflection.classForName(className);
            } catch (Exception e) {
                throw new Exception("Failed to lookup class by name: " + className + " specified " +
                                    "in serverConfig used by " + contextString + " -  " +
                                    "Exception string: " + e.toString());
            }
			
            // The factory is built from its class and must have exactly one public method named
            // create, as findMethod requires.
            Object factory = Reflection.newInstance(factoryClass);
            Method factoryMethod = findMethod(factoryClass, "create");

            // only create a session if the factory's create() method takes one
            HttpSession session = null;
            // When create takes no HttpSession, null is passed in that slot and no session is
            // started for the call.
            if (Reflection.methodTakesArgType(factoryMethod, HttpSession.class))
                session = context.request.getSession(true);
            
            // The optional arguments come first, then six context values in fixed order; with two
            // optional arguments the array has 8 slots, 0 to 1 optional and 2 to 7 context.
            // factoryOptionalArgs must be non-null here because its length is read.
            ReflectionArgument[] reflectionArgs = new ReflectionArgument[6+factoryOptionalArgs.length];
            int argIndex = 0;
            for (int i = 0; i < factoryOptionalArgs.length; i++)
                reflectionArgs[argIndex++] = factoryOptionalArgs[i];
            reflectionArgs[argIndex++] = new ReflectionArgument(RequestContext.class,
                                                                context, false, false);
            reflectionArgs[argIndex++] = new ReflectionArgument(HttpServletRequest.class,
                                                                context.request, 
                                                                false, false);
            reflectionArgs[argIndex++] = new ReflectionArgument(HttpServletResponse.class,
                                                                context.response, 
                                                                false, false);
            reflectionArgs[argIndex++] = new ReflectionArgument(ServletContext.class,
                                                                context.servletContext, 
                                                                false, false);
            reflectionArgs[argIndex++] = new ReflectionArgument(HttpSession.class,
                                                                session, 
                                                                false, false);
            // Declared as the config map's runtime class, for example HashMap, not as Map.
            reflectionArgs[argIndex++] = new ReflectionArgument(serverObjectConfig.getClass(),
                                                                serverObjectConfig, 
                                                                false, false);
            // The value create returns becomes the instance; serverObjectClass stays null here
            // unless targetXPath replaces it, and the last step of the constructor fills it.
            this.serverObjectInstance = Reflection.adaptArgsAndInvoke(factory, factoryMethod, 
                                                                      null, reflectionArgs);
            // optionally retrieve the target object from the result of the factory via XPath
            String targetXPath = (String)serverObjectConfig.get("targetXPath");
            // An empty targetXPath is treated the same as a missing one.
            if (targetXPath != null && !targetXPath.equals("")) {
                serverObjectInstance = JXPathContext.newContext(serverObjectInstance).getValue(targetXPath);
                serverObjectClass = serverObjectInstance.getClass();
            }

        } else if ("new".equals(lookupStyle)) {
            className = (String)serverObjectConfig.get("className");
            if (className == null) {
                throw new Exception("No className specified in serverConfig with " + 
                                       (lookupStyleImplied ? "implied" : "declared") + 
                                       " lookupStyle=\"new\" used by " + contextString);
            }

            try {
                // Without a targetXPath the instance stays null and getInstance builds it on first
                // use.
                Class klass = Reflection.classForName(className);
                serverObjectClass = klass;

                String targetXPath = (String)serverObjectConfig.get("targetXPath");
                if (targetXPath != null && !targetXPath.equals("")) {
                    try {
                        // With a targetXPath the class is built through its no-argument
                        // constructor only to navigate from it; the XPath result, not this object,
                        // becomes the target, and its class replaces klass.
                        Object instance = klass.newInstance();
                        JXPathContext jxContext = JXPathContext.newContext(instance);
                        serverObjectInstance = jxContext.getValue(targetXPath);
                        serverObjectClass = serverObjectInstance.getClass();
                    } catch (InstantiationException e) {
                        String errorString = "Could not create an instance of " + className + " whilst attempting to " +
                                "process targetXPath " + targetXPath + " used by "+ contextString +
                                " - Exception string: " + e.toString();
                        throw new Exception(errorString);
                    }
                }
            } catch (Exception e) {
                // The outer catch also catches the InstantiationException message built above and
                // every JXPath failure, so all of them are reported inside this lookup message.
                throw new Exception("Failed to lookup class by name: " + className + " specified " +
                                       "in serverConfig used by " + contextString + " -  " +
                                       "Exception string: " + e.toString());
            }
        } else if ("attribute".equals(lookupStyle)) {
            String attributeName = (String)serverObjectConfig.get("attributeName");
            if (attributeName == null) {
                throw new Exception("No attributeName specified in serverConfig with " + 
                                       "lookupStyle=\"attribute\" used by " + 
                                       contextString);
            }

            List scopeList = null;
            String attributeScope = (String)serverObjectConfig.get("attributeScope");
            // With no attributeScope given, scopes are searched in the order request, session,
            // application.
            if (attributeScope != null) scopeList = DataTools.buildList(attributeScope);
            else                        scopeList = DataTools.buildList("request", "session", "application");

            String scope = null;
            // The first scope holding a non-null value wins; if the attribute is in both request
            // and session, the request value is used and later scope names are never examined.
            for (Iterator i = scopeList.iterator(); i.hasNext();) {
                scope = (String)i.next();

                if ("request".equals(scope)) {
                    this.serverObjectInstance = context.request.getAttribute(attributeName);
                } else if ("session".equals(scope)) {
                    // getSession(true) starts a session when none exists, even when the attribute
                    // then turns out to be missing.
                    this.serverObjectInstance = context.request.getSession(true).getAttribute(attributeName);
                } else if ("application".equals(scope)) {
                    this.serverObjectInstance = context.servletContext.getAttribute(attributeName);
                } else {
                    throw new Exception("Unknown attributeScope: " + scope + " in serverObject used " +
                                           "by " + contextString + " with lookupStyle=\"attribute\"");
                }

                if (serverObjectInstance != null) {
                    break;
                }
            }
            
            String targetXPath = (String)serverObjectConfig.get("targetXPath");
            // The XPath is only applied when an attribute was found, so a missing attribute falls
            // through to the error below.
            if (targetXPath != null && !targetXPath.equals("") && serverObjectInstance != null) {
                serverObjectInstance = JXPathContext.newContext(serverObjectInstance).getValue(targetXPath);
                serverObjectClass = serverObjectInstance.getClass();
            }
            
            // The message lists every scope that was configured, not only those actually searched
            // before a match.
            if (serverObjectInstance == null) {
                throw new Exception("Couldn't find serverObject instance via attribute lookup(attribute=\"" + 
                                       attributeName + "\") - scopes tried: " + 
                                       scopeList.toString() + " in " + 
                                       contextString);
            }
        } else if ("spring".equals(lookupStyle)) {
            String bean = (String)serverObjectConfig.get("bean");
            
            log.info("DMI on Spring bean: " + bean);
        
            if (bean == null) {
                throw new Exception("No 'bean' property specified in serverConfig used by " + contextString); 
            }
                
            // The bean is looked up through the ServletContext, so without one the lookup cannot
            // go ahead.
            if (context.servletContext == null) {
                throw new Exception("RequestContext is missing the ServletContext.  Please ensure" +
                                       " you privide either a PageContext, a Servlet, or a ServletContext" +
                                       " to your RequestContex.instance() call.");
            }
                
            // The Spring bean factory is loaded by interface name and cast.
            ISpringBeanFactory factory = (ISpringBeanFactory)InterfaceProvider.load("ISpringBeanFactory");
            serverObjectInstance = factory.getBean(context.servletContext, bean);
            
            // optionally retrieve the target object from the bean via XPath
            String targetXPath = (String)serverObjectConfig.get("targetXPath");
            // A null bean skips the XPath step and reaches the final class check with a null
            // instance.
            if (targetXPath != null && !targetXPath.equals("") && serverObjectInstance != null) {
                serverObjectInstance = JXPathContext.newContext(serverObjectInstance).getValue(targetXPath);
                serverObjectClass = serverObjectInstance.getClass();
            }
        
        } else {
            // Style names are compared case-sensitively, so "Factory" is rejected as unknown.
            throw new Exception("Unknown lookupStyle: " + lookupStyle + " in serverObjectConfig " +
                                   "used by " + contextString);
        }
        // Factory, attribute and spring lookups without a targetXPath take the class from the
        // instance here; if the instance is still null, getClass throws a NullPointerException.
        if (serverObjectClass == null) {
            serverObjectClass = serverObjectInstance.getClass();
        }
    }

}
