package com.belvenix.auth;

import com.belvenix.base.Base;
import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Authentication is a facility for storing state during authentication and 
 * authorization actions.
 * <p>
 * The authenticator instance and the realm name are kept as request attributes. All other
 * values (username, user, login counter, initial target, achieved security level) are kept in
 * a Map stored in the session under the realm name, so each realm has its own state.
 * <p>
 * Authentication information is kept in session.
 */

public class Authentication extends Base {

    /**
     * Not referenced in the code shown; the static block creates it from the resolved class name.
     */
    static private Logger log;

    static private Map authCache;

    /**
     * Read once, when the class loads, from authentication.enabled, defaulting to false.
     * AuthenticationFilter copies it into each instance when that instance is constructed.
     */
    public static boolean enabled;

    /**
     * The first two keys name request attributes. The rest are keys inside the per-realm Map kept
     * in the session.
     */
    private static String authenticatorKey, realmKey,
        usernameKey, userKey, loginCounterKey,
        initialTargetKey, achievedSecurityLevelKey;

    /**
     * Fetches authenticator class and args from server.properties, instantiates the authenticator
     * and returns that object.
     * 
     * @param name unique name of the authenticator, used to look it up in server.properties
     * @throws Exception something went wrong instantiating or initializing the class
     * @return IRequestContextAuthenticator
     */
    public static IRequestContextAuthenticator getAuthenticator(String name) throws Exception {

        // The value under "authenticator.<name>" is the implementing class name. A missing value
        // means this authenticator is not configured.
        String authenticatorImpl = Base.config.getString("authenticator." + name);
        if (authenticatorImpl == null) {
            throw new Exception("Can't find config block for authenticator: " + name +
                                " - looking for authenticator." + name +
                                " block in server.properties");
        }

        // A missing class is reported together with the config key that named it, before the
        // config is asked for an instance.
        try {
            // check the class exists before asking the config to instantiate it
            Reflection.classForName(authenticatorImpl);
        } catch (ClassNotFoundException e) {
            throw new Exception("authenticator." + name +
                                " defines: " +
                                authenticatorImpl +
                                " as its implementor, but no such class exists in the runtime (class.forName())");
        }

        IRequestContextAuthenticator authenticator = (IRequestContextAuthenticator) Base.config.getClassInstance("authenticator." +
                                                                                                                 name);

        return authenticator;
    }

    /**
     * Return the current authenticator object. Authenticators are set as request attributes, and
     * are associated with a particular realm.
     * 
     * @param context RequestContext
     * @throws Exception in a bad way
     * @return IRequestContextAuthenticator
     */
    public static IRequestContextAuthenticator getAuthenticator(RequestContext context) throws Exception {
        // Null until setAuthenticator has been called for this request. Being request-scoped, the
        // value never carries over to the next request.
        return (IRequestContextAuthenticator) context.request.getAttribute(authenticatorKey);
    }

    /**
     * Store the instance of the authenticator being used.
     * 
     * @param context RequestContext
     * @param authenticator IRequestContextAuthenticator
     * @throws Exception in a bad way
     */
    public static void setAuthenticator(RequestContext context,
                                        IRequestContextAuthenticator authenticator) throws Exception {
        context.request.setAttribute(authenticatorKey, authenticator);
    }

    /**
     * Store the realm (a unique name for the authentication space).
     * <p>
     * 
     * @param context RequestContext
     * @param realm String
     * @throws Exception in a bad way
     */
    public static void setRealm(RequestContext context, String realm) throws Exception {
        // The realm names the session attribute that holds this realm's state Map. The per-user
        // getters and setters below throw until a realm is set.
        context.request.setAttribute(realmKey, realm);
    }

    /**
     * Fetch the realm from a previous call to setRealm
     * 
     * @param context RequestContext
     * @throws Exception server error
     * @return realm
     */
    public static String getRealm(RequestContext context) throws Exception {
        return (String) context.request.getAttribute(realmKey);
    }

    public static String getUsername(RequestContext context) throws Exception {
        return (String) getContextValue(context, usernameKey);
    }

    public static void setUsername(RequestContext context, String uid) throws Exception {
        setContextValue(context, usernameKey, uid);
    }

    public static Object getUser(RequestContext context) throws Exception {
        return getContextValue(context, userKey);
    }

    public static void setUser(RequestContext context, Object user) throws Exception {
        setContextValue(context, userKey, user);
    }

    /**
     * True only when a user object is stored for the current realm. A stored username alone does
     * not count.
     */
    public static boolean isAuthenticated(RequestContext context) throws Exception {
        return (getUser(context) != null);
    }

    public static void setLoginCounter(RequestContext context, int counter) throws Exception {
        setContextValue(context, loginCounterKey, new Integer(counter));
    }

    public static int getLoginCounter(RequestContext context) throws Exception {
        Integer counter = (Integer) getContextValue(context, loginCounterKey);
        // A missing entry, including after clearAuthInfo, reads as zero attempts.
        if (counter == null) return 0;
        return counter.intValue();
    }

    public static String getInitialTarget(RequestContext context) throws Exception {
        return (String) getContextValue(context, initialTargetKey);
    }

    public static void setInitialTarget(RequestContext context, String initialTarget) throws Exception {
        setContextValue(context, initialTargetKey, initialTarget);
    }

    public static void setAchievedSecurityLevel(RequestContext context, int newValue) throws Exception {
        setContextValue(context, achievedSecurityLevelKey, new Integer(newValue));
    }

    public static int getAchievedSecurityLevel(RequestContext context) throws Exception {
        Integer value = (Integer) getContextValue(context, achievedSecurityLevelKey);
        // No stored level reads as 0, the same as the filter's default securityLevel.
        if (value == null) return 0;
        return value.intValue();
    }

    /** Delete active authentication information: removes all information */
    public static void clearAuthInfo(RequestContext context) throws Exception {

        // With no realm there is no state to clear, so this returns quietly instead of throwing as
        // getContextValue does.
        String authStateKey = (String) context.request.getAttribute(realmKey);
        if (authStateKey == null) return;

        if (context.session == null) context.session = context.request.getSession(true);

        // Drops the whole realm Map at once, so username, user, login counter, initial target and
        // achieved level all reset. State for other realms is untouched.
        context.session.setAttribute(authStateKey, null);

    }

    // Get a context value for "key"
    private static final Object getContextValue(RequestContext context, String key) throws Exception {

        String authStateKey = (String) context.request.getAttribute(realmKey);
        if (authStateKey == null) {
            throw new Exception("No context for getContextValue() with key: " +
                                key +
                                " (make sure your authenticator covers this URI: " +
                                context.request.getRequestURI());
        }

        // A session is created if none exists, so even a read can start one.
        if (context.session == null) context.session = context.request.getSession(true);

        Map contextStore = (Map) context.session.getAttribute(authStateKey);
        // A realm that has never been written to yields null for every key.
        if (contextStore == null) return null;

        return contextStore.get(key);
    }

    /** Associate value with key, overwriting it if neccesary */
    private static final void setContextValue(RequestContext context, String key, Object value) throws Exception {

        String authStateKey = (String) context.request.getAttribute(realmKey);
        if (authStateKey == null) {
            throw new Exception("No context for getContextValue() with key: " +
                                key +
                                " (make sure your authenticator covers this URI: " +
                                context.request.getRequestURI());
        }

        if (context.session == null) context.session = context.request.getSession(true);

        Map contextStore = (Map) context.session.getAttribute(authStateKey);
        // The Map is created on the first write and stored in the session once. Later writes
        // change it in place without calling setAttribute again.
        if (contextStore == null) {
            contextStore = new java.util.HashMap();
            context.session.setAttribute(authStateKey, contextStore);
        }

        contextStore.put(key, value);
    }

    static Class authenticationClass;

    static {
        // Resolves this class once. The array class name is loaded and its component type taken,
        // which gives the Class for Authentication that names the logger.
        Class outerClass = authenticationClass;

        if (outerClass == null) {
            outerClass = loadClass("[Lcom.belvenix.auth.Authentication;", false);
            authenticationClass = outerClass;
        }

        log = new Logger(outerClass.getName());

        authCache = new java.util.HashMap();

        enabled = Base.config.getBoolean("authentication.enabled", false);

        // These keys are fixed strings. State already held in live sessions is looked up by them.
        authenticatorKey = "isc.auth.authenticator";
        realmKey = "isc.auth.realm";
        usernameKey = "username";
        userKey = "user";
        loginCounterKey = "loginCounter";
        initialTargetKey = "initialTarget";
        achievedSecurityLevelKey = "achievedSecurityLevel";
    }

    /**
     * With klazz true the named class is returned itself. With false its component type is
     * returned, which is only non-null for array class names. A missing class becomes
     * NoClassDefFoundError with the original cause kept.
     */
    static Class loadClass(String className, boolean klazz) {
        try {
            Class kl = Class.forName(className);
            return klazz ? kl : kl.getComponentType();
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
