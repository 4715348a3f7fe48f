package com.belvenix.auth;

import com.belvenix.servlet.RequestContext;

import java.security.MessageDigest;

/**
 * Lets in the one user whose name and password are configured (the AuthenticationFilter's
 * username and password, or authenticator.simpleConfig.username/password).
 */
public class ConfigRequestContextAuthenticator extends RequestContextAuthenticator
    implements com.belvenix.base.IAutoConfigurable {

    public String username;
    public String password;

    // the user name when the submitted credentials are the configured ones
    public Object authenticate(RequestContext context) throws Exception {
        String submittedUsername = getSubmittedUsername(context);
        String submittedPassword = getSubmittedPassword(context);
        // Any missing configured or submitted value rejects, so with no username or password
        // configured nobody is let in.
        if (username == null || password == null || submittedUsername == null || submittedPassword == null) return null;
        if (!username.equals(submittedUsername)) return null;
        // MessageDigest.isEqual is used instead of equals so the password comparison does not stop
        // at the first differing byte.
        if (!MessageDigest.isEqual(password.getBytes("UTF-8"), submittedPassword.getBytes("UTF-8"))) return null;
        return submittedUsername;
    }
}
