/*
 * Reads credentials from the request parameters "username" and "password"; subclasses supply
 * authenticate, and a request counts as carrying credentials only when both parameters are
 * present, even if they are empty.
 */
package com.belvenix.auth;

import com.belvenix.servlet.RequestContext;

/**
 * An authenticator for credentials submitted as the request parameters "username" and "password".
 */
public abstract class RequestContextAuthenticator implements IRequestContextAuthenticator {

    protected String getSubmittedUsername(RequestContext context) {
        return context.request.getParameter("username");
    }

    protected String getSubmittedPassword(RequestContext context) {
        return context.request.getParameter("password");
    }

    public boolean containsCredentials(RequestContext context) {
        return getSubmittedUsername(context) != null && getSubmittedPassword(context) != null;
    }

    /**
     * The name reported is the submitted one, whatever user object authenticate returned.
     */
    public String getUsername(RequestContext context, Object user) {
        return getSubmittedUsername(context);
    }
}
