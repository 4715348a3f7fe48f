package com.belvenix.auth;

import com.belvenix.base.Base;
import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * UserTypeAuthorizer that supports one rule in it's default state, userField (a field of the user
 * record has a given value), but you can inherit from it to customize your rules.
 * <p>
 * When overriding, customize only the type checker methods. Each requirement's "type" names a
 * method on this object that is invoked with <code>(RequestContext context, Object userData,
 * Map requirement)</code> and must return a Boolean.
 */

public class DefaultUserTypeAuthorizer extends Base implements
    IUserTypeAuthorizer {

    private static Logger log;

    /**
     * Returns true if all requirements in authData are satisfied for the given user.
     * <p>
     * Authorization rules are currently minimal and you should inherit from this class to customize
     * it for your authentication system.
     *
     * @param context RequestContext
     * @param userData Object
     * @param authData Object
     * @throws Exception something awry
     * @return a boolean value
     */
    public boolean authorize(RequestContext context, Object userData, Object authData) throws Exception {
        // no-op if authorization not enabled or not required
        if (!Base.config.getBoolean("authorization.enabled", false) || authData == null) return true;

        // we expect a java.util.List, where each element is a java.util.Map
        if (!(authData instanceof java.util.List)) {
            // Any non-List authData is rejected with an exception rather than treated as
            // authorized.
            throw new Exception("Unexpected format for authData, expected List of requirements, got: " +
                                (authData == null ? "null" : authData.getClass().getName()));
        }

        java.util.List requirements = (java.util.List) authData;

        // Requirements are checked in order, and the first failing one returns false. Later ones,
        // including malformed ones, are never examined.
        for (int i = 0; i < requirements.size(); i++) {
            Map requirement = (Map) requirements.get(i);

            // An empty Map or one without a "type" throws instead of being skipped.
            if (requirement.size() == 0) throw logException("Empty requirement", requirement);

            String requirementType = (String) requirement.get("type");
            if (requirementType == null) {
                throw logException("authType undefined", requirement);
            }

            if (!checkRequirement(context, userData, requirement)) return false;
        }

        return true;
    }

    /**
     * Returns true if all of the given list of requirements are satisfied, false if not.
     *
     * @param context RequestContext
     * @param userData Object
     * @param requirements List
     * @throws Exception in a bad way
     * @return boolean
     */
    public boolean checkRequirements(RequestContext context, Object userData, List requirements) throws Exception {
        // Unlike authorize, this does not check for empty or typeless requirements. Each one goes
        // straight to checkRequirement.
        for (Iterator e = requirements.iterator(); e.hasNext();) {
            Map requirement = (Map) e.next();
            if (!checkRequirement(context, userData, requirement)) return false;
        }

        return true;
    }

    /**
     * Applies the given requirement to user. Returns the return value from calling the
     * requirement's type on this object, so the requirement type must return a Boolean object.
     *
     * @param context RequestContext
     * @param userData Object
     * @param requirement Map
     * @throws Exception in a bad way
     * @return Boolean
     */
    public boolean checkRequirement(RequestContext context, Object userData, Map requirement) throws Exception {
        Boolean authorized = null;
        Object[] authArgs = { context, userData, requirement };

        String requirementType = (String) requirement.get("type");

        try {
            // The "type" string is used as a method name on this object, called with context,
            // userData and the requirement. A return that is not a Boolean throws
            // ClassCastException.
            authorized = (Boolean) Reflection.invokeMethod(this, requirementType, authArgs);
        } catch (NoSuchMethodException nsme) {
            throw logException("Can't invoke authorization method: " + requirementType, requirement);
        }

        if (authorized == null) {
            // requirement methods must return a non-null Boolean
            throw logException("authorizer " + requirementType + " returned null", requirement);
        }

        return authorized.booleanValue();
    }

    /**
     * The "userField" requirement: the user record (a Map, as DataSourceRequestContextAuthenticator
     * returns it) holds the requirement's "value" in its field named "field".
     */
    public Boolean userField(RequestContext context, Object userData, Map requirement) {
        if (!(userData instanceof Map)) return Boolean.FALSE;
        Object value = ((Map) userData).get(requirement.get("field"));
        return Boolean.valueOf(value != null && value.toString().equals(String.valueOf(requirement.get("value"))));
    }

    /**
     * Logs and returns the exception rather than throwing it, so callers write "throw
     * logException(...)".
     */
    protected Exception logException(String message, Map requirement) {
        String finalMessage = "Problem checking requirement: " + message + ", requirement was: " +
                              requirement;
        log.error(finalMessage);
        return new Exception(finalMessage);
    }

    static Class authorizerClass;

    static {
        // Resolves this class the same way Authentication does. The array class's component type
        // is this class, and it names the logger.
        Class outerClass = authorizerClass;

        if (outerClass == null) {
            outerClass = loadClass("[Lcom.belvenix.auth.DefaultUserTypeAuthorizer;", false);
            authorizerClass = outerClass;
        }

        log = new Logger(outerClass.getName());
    }

    static Class loadClass(String className, boolean klazz) {
        try {
            Class kl = Class.forName(className);
            return klazz ? kl : kl.getComponentType();
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
