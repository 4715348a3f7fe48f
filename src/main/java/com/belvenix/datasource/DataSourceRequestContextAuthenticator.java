/*
 * Authenticates a request by looking up the submitted username in a named data source and
 * comparing the submitted password with the record's stored one. It returns the matching record
 * with the password entry removed, or null when either credential is missing, no record matches or
 * the password differs. The data source is released in a finally block on every path.
 */
package com.belvenix.datasource;

import com.belvenix.auth.RequestContextAuthenticator;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;

import java.security.MessageDigest;
import java.util.Map;

public class DataSourceRequestContextAuthenticator extends RequestContextAuthenticator {

    private static Logger log = new Logger(DataSourceRequestContextAuthenticator.class.getName());
    /**
     * Data source name and the record keys for username and password; public, so they can be
     * reassigned after the constructor sets the defaults.
     */
    public String datasource,
            usernameField,
            passwordField;
    public Object authenticate(RequestContext requestContext) throws Exception {
        String submittedUsername = getSubmittedUsername(requestContext),
                submittedPassword = getSubmittedPassword(requestContext);
        if (submittedUsername == null) {
            log.debug("attempt to authenticate with a null username");
            return null;
        }
        if (submittedPassword == null) {
            log.debug("attempt to authenticate with a null password with username: " + submittedUsername);
            return null;
        }
        DataSource ds = null;
        try {
            ds = DataSourceManager.getDataSource(datasource);
            // A missing data source throws rather than returning null, so a setup failure is not
            // reported as a rejected login.
            if (ds == null) throw new Exception("Unable to load datasource: " +
                    datasource + " for authentication");
            Map userRecord = ds.selectSingle(usernameField, submittedUsername);
            if (userRecord == null || userRecord.size() == 0) {
                log.debug("no user record for username: " + submittedUsername);
                return null;
            } else {
                String correctPassword = (String)userRecord.get(passwordField);
                // A record without the password key fails; otherwise the stored value's UTF-8
                // bytes must equal the submitted ones exactly, so both must be held in the same
                // form.
                if (correctPassword != null &&
                        MessageDigest.isEqual(submittedPassword.getBytes("UTF-8"),
                                              correctPassword.getBytes("UTF-8"))) {
                    log.debug("datasource auth succeded for username: " + submittedUsername);
                    // remove the password before returning the user record
                    userRecord.remove(passwordField);
                    return userRecord;
                } else {
                    log.info("password incorrect for username: " + submittedUsername);
                }
            }
        } finally {
            try {
                // Release errors are ignored so they cannot replace the return value or an earlier
                // exception.
                DataSourceManager.freeDataSource(ds);
            } catch (Exception e) { }
        }
        return null;
    }


    private final void initFields() {

        datasource = "users";
        usernameField = "username";
        passwordField = "password";
    }

    public DataSourceRequestContextAuthenticator() {
        initFields();
    }
}
