package com.belvenix.auth;

import com.belvenix.servlet.RequestContext;

/**
 * Checks the credentials a request carries.
 */
public interface IRequestContextAuthenticator {
    /**
     * True when the request carries credentials at all, whether or not they are correct.
     */
    boolean containsCredentials(RequestContext context) throws Exception;
    /** the authenticated user, or null when the credentials are wrong */
    Object authenticate(RequestContext context) throws Exception;
    String getUsername(RequestContext context, Object user) throws Exception;
}
