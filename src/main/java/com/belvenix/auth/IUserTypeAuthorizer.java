package com.belvenix.auth;

import com.belvenix.servlet.RequestContext;

/**
 * Decides whether a user meets an operation's requirements.
 */
public interface IUserTypeAuthorizer {
    /**
     * DefaultUserTypeAuthorizer treats null requirements as no restriction.
     */
    boolean authorize(RequestContext context, Object userData, Object requirements) throws Exception;
}
