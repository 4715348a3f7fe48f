package com.belvenix.auth;

import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.ServletTools;
import com.belvenix.servlet.URIRegexFilter;
import com.belvenix.util.DataTools;
import com.belvenix.util.RegexRule;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A flexible regex based resource filter for serving an authentication challenge (a login page).
 * <p>
 * Configuration is via web.xml, syntax in the 'rules' file is identical to {@link
 * com.belvenix.servlet.URIRegexFilter URIRegexFilter}.
 * <p>
 * AuthenticationFilter is not particularly descriptive of its function, which is to require that
 * users be authenticated to be deemed to have access to a given resource.
 *
 *  @see com.belvenix.servlet.URIRegexFilter
 */

public class AuthenticationFilter extends URIRegexFilter {

    /**
     * The page to redirect to when "logging in".  By default, redirect to requested URL on success.
     */
    public String loginPage;

    /**
     * The URL to handle logging out.
     */
    public String logoutPage;

    /**
     * The URL to display when the number of login attempts exceeds the specified maxTries
     * parameter.  If none is specified, loginPage is used.
     */
    public String maxLoginAttemptsExceededPage;

    /**
     * Default redirect for after login, used if a user was not redirected to the loginPage from
     * login (eg you might have a public page with a login widget but no direct way to the
     * loginPage).
     */
    public String defaultLoginRedirect;

    /**
     * The parameter name  under which the login page can receive an initial target URL. If a value
     * for this parameter is passed to a login page request, it will be sent as the target when the
     * user successfully logs in. If no value is passed, the user's initial request URI will be
     * sent as the target.
     */
    public String initialTargetParam;

    /** Maximum number of login attempts; a negative value means unlimited. Default: -1 */
    public int maxTries;

    /**
     * Realms separate chunks of private resources - if there are two chunks of resources that
     * should have their own authentication systems, for example, put one realm on the
     * "/private1/*" and the other realm on "/private2/*" and you can send users to different
     * authenticators based on their request.
     */
    public String realm;

    /** Level of authentication this filter corresponds to.  */
    public int securityLevel;

    /**
     * Username that will pass all authentication checks, if the authentication filter is using the
     * {@link com.belvenix.auth.ConfigRequestContextAuthenticator ConfigRequestContextAuthenticator}.
     */
    public String username;

    /**
     * Password for username that will pass all authentication checks, if the authentication filter
     * is using the {@link com.belvenix.auth.ConfigRequestContextAuthenticator ConfigRequestContextAuthenticator}.
     */
    public String password;

    /** The implementation of authentication logic.  */
    private IRequestContextAuthenticator authenticator;

    private com.belvenix.log.Logger log;

    /**
     * Copied from Authentication.enabled in the constructor. When it is false, init returns early
     * and doFilter passes every request straight through.
     */
    protected boolean enabled;

    private String filterName;

    public void setLoginPage(String value) {
        loginPage = value;
    }

    public void setLogoutPage(String value) {
        logoutPage = value;
    }

    public void setMaxLoginAttemptsExceededPage(String value) {
        maxLoginAttemptsExceededPage = value;
    }

    public void setDefaultLoginRedirect(String value) {
        defaultLoginRedirect = value;
    }

    public void setInitialTargetParam(String value) {
        initialTargetParam = value;
    }

    public void setMaxTries(String value) {
        // The init parameter is parsed by Integer.valueOf and unboxed. A non-numeric value throws
        // NumberFormatException.
        maxTries = Integer.valueOf(value);
    }

    public void setRealm(String value) {
        realm = value;
    }

    public void setSecurityLevel(String value) {
        securityLevel = Integer.valueOf(value);
    }

    public void setUsername(String value) {
        username = value;
    }

    public void setPassword(String value) {
        password = value;
    }

    /**
     * Resolves the name through Authentication.getAuthenticator, so a missing config block or
     * class surfaces here as an Exception.
     */
    public void setAuthenticator(String value) throws Exception {
        authenticator = Authentication.getAuthenticator(value);
    }

    public void init(FilterConfig filterConfig) throws ServletException {

        super.init(filterConfig);

        // The simpleConfig authenticator is chosen automatically only when both username and
        // password are set and no "authenticator" parameter was given.
        if (username != null && password != null) {
            if (ServletTools.servletOrFilterParametersToMap(filterConfig).get("authenticator") == null) {
                try {
                    setAuthenticator("simpleConfig");
                } catch (Exception e) {
                    // the instance logger is not created yet at this point
                    new com.belvenix.log.Logger(getClass().getName())
                        .error("can't auto-initialize simpleConfig authenticator - check your configuration", e);
                    throw new ServletException(e.toString());
                }
            }
        }

        // if the authenticator is our ConfigRequestContextAuthenticator, we can let it know what
        // settings we're using
        if (authenticator instanceof ConfigRequestContextAuthenticator) {
            // The filter's values overwrite the authenticator's only when they are present. A null
            // leaves the authenticator's own value in place.
            if (username != null) {
                ((ConfigRequestContextAuthenticator) authenticator).username = username;
            }

            if (password != null) {
                ((ConfigRequestContextAuthenticator) authenticator).password = password;
            }
        }

        // default to name authFilter was registered under unless realm has been explicitly set
        if (realm == null) {
            // The realm defaults to the filter name, so two filters without an explicit realm keep
            // separate session state.
            realm = filterConfig.getFilterName();
        }

        log = new com.belvenix.log.Logger(getClass().getName(),
                                            filterConfig.getFilterName() + " (realm: " + realm + ", securityLevel: " + securityLevel + ')');

        try {

            // if AuthenticationFilter is present, but authentication is disabled in config, issue
            // warning and skip initialization.  Note that doFilter will be invoked on every request,
            // but we will simply passthrough all requests.
            if (!enabled) {
                log.warn("AuthenticationFilter present in web.xml, but authentication globally disabled in config via authentication.enabled: false.  Not initializing, will allow all requests without any checks.");
                // Returning here leaves the default action and rules untouched. doFilter tests
                // enabled first, so it never reaches them.
                return;
            }

            // set our super.defaultAction to match
            // the match attempt is always successful, so if we don't match any filters we're denying
            // access. pass-by cases should be coded explicitly.
            setDefaultAction("match");

            // With no rules, every request falls to defaultRule, which is "match" here, so every
            // intercepted URI needs a login.
            if (rules == null) {
                log.info("No rules file defined, treating all intercepted resources as private");
            } else {
                // add a rule match for a known good URL to the head of the list, such that we don't get
                // bogged down matching against filters or produce spurious warning log entries when
                // evaluating all filters.
                try {
                    // Inserted at index 0 so the marker page is settled by the first comparison.
                    // Being a "match" rule, it still requires an authenticated user.
                    rules.add(0,
                              new RegexRule("match:#^/isomorphic/login/loginSuccessMarker.html#",
                                            "authFilter default"));
                } catch (Exception e) {
                    log.error("Error initializing known good regex rule", e);
                }
            }
        } catch (Exception e) {
            log.error("Failed to initialize AuthenticationFilter.", e);
            throw new ServletException(e.getMessage());
        }

    }

    /**
     * Authenticates the request if it carries credentials, then allows, blocks or redirects it to
     * the login page according to the matching rule.
     */
    @Override
    public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain)
                                                                                                      throws ServletException,
                                                                                                      IOException {
        // The casts sit outside the try and assume HTTP requests. Any other request type fails
        // with ClassCastException.
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        RequestContext context = null;
        boolean pushedLogContext = false;
        try {
            // If authentication is not enabled, pass all requests
            if (!enabled) {
                chain.doFilter(request, response);
                return;
            }

            context = RequestContext.instance(servletContext, request, response);

            // Initialize session
            context.session = request.getSession(true);

            // Authenticator instance and realm name are kept as request variables
            Authentication.setAuthenticator(context, authenticator);
            // Both values must be set before any other Authentication call in this request,
            // because the per-realm accessors throw without a realm.
            Authentication.setRealm(context, realm);

            String comparePath = ServletTools.getCanonicalRequestURI(request);

            // The parameter is read on every request. A target that is not local to this server is
            // discarded before any use.
            String initialTarget = request.getParameter(initialTargetParam);
            if (initialTarget != null && !isLocalTarget(initialTarget, request)) {
                log.warn("Ignoring initial target that points outside this server: " + initialTarget);
                initialTarget = null;
            }
            // Only a target passed to the login page itself is stored in the session. On other
            // paths it serves this request only.
            if (comparePath.equals(loginPage) && initialTarget != null) {
                Authentication.setInitialTarget(context, initialTarget);
            }

            // Otherwise fall back to the target stored earlier, either from the login page or from
            // a redirect to it.
            if (initialTarget == null) initialTarget = Authentication.getInitialTarget(context);

            Object user = null;

            // Authenticate if we can
            if (authenticator.containsCredentials(context)) {

                // Credentials are processed on any covered path, before the public, logout and
                // login-page checks below.
                int loginCounter = Authentication.getLoginCounter(context);

                // Authentication attempt
                if ((maxTries > 0 && loginCounter < maxTries) || (maxTries < 0)) {

                    // An attempt is made while maxTries is negative, or while the counter is below
                    // a positive maxTries. A maxTries of 0 allows none. With maxTries 3, attempts
                    // run at counts 0, 1 and 2, and the third failure stores 3.
                    user = authenticator.authenticate(context);

                    if (user != null) {

                        log.info("Authentication attempt succeeded");

                        String username = authenticator.getUsername(context, user);
                        Authentication.setUsername(context, username);
                        // Only a Serializable user object is stored in the session. The username
                        // is stored either way.
                        if (user instanceof java.io.Serializable) {
                            Authentication.setUser(context, user);
                        } else {
                            log.debug("User object is not serializeable, will not be available in session.  Object is of type: " +
                                      user.getClass().getName());
                        }

                        // A success resets the counter, so earlier failures no longer count toward
                        // maxTries.
                        Authentication.setLoginCounter(context, 0);

                        // achievedSecurityLevel is stored in the session to track what level of
                        // auth is actual
                        if (securityLevel > Authentication.getAchievedSecurityLevel(context)) {
                            // The level only ever rises. For example, a user who achieved 2 and
                            // then logs in through a level-1 filter keeps 2.
                            Authentication.setAchievedSecurityLevel(context, securityLevel);
                        }

                        // reset initial target if we succeeded
                        Authentication.setInitialTarget(context, null);

                        // if we've just logged in and we're at the loginPage, go to our target or the
                        // default login redirect
                        if (comparePath.equals(loginPage)) {
                            // With no passed or stored target, defaultLoginRedirect is used,
                            // adjusted for the context path.
                            if (initialTarget == null)
                                initialTarget = ServletTools.adjustForContextPath(defaultLoginRedirect,
                                                                                  request);
                            log.debug("Sending to initial target: " + initialTarget);
                            response.sendRedirect(initialTarget);
                            return;
                        }
                    } else {
                        // increment the login count
                        if (maxTries > 0) {
                            // The counter advances only when maxTries is positive. In unlimited
                            // mode the stored counter never moves.
                            ++loginCounter;
                            Authentication.setLoginCounter(context, loginCounter);
                        }
                        log.info("Authentication failed, try # " + loginCounter);
                    }
                }

                // test for exceeded max tries; if so, display the maxLoginAttemptsExceeded page
                if (maxTries > 0 && loginCounter >= maxTries) {
                    log.debug("Attempt to authenticate, but maxTries (" + maxTries + ") has been reached");
                    // Reached right after the failure that hits the limit. It is also reached on
                    // every later request that carries credentials, since no attempt is made then.
                    maxLoginsExceeded(context, comparePath);
                    return;
                }
            }

            // favicon.ico passes without rule matching, so icon requests never trigger a login
            // redirect.
            if (comparePath.equals("/favicon.ico")) {
                chain.doFilter(request, response);
                return;
            }

            // final check- if we exceeded max tries and this is the maxTriesExceed page, don't give a
            // login page, display that potentially informative page.
            if (comparePath.equals(maxLoginAttemptsExceededPage)) {
                context.setNoCacheHeaders();
                chain.doFilter(request, response);
                return;
            }

            // handle the logout page
            if (comparePath.equals(logoutPage)) {
                // The username is read before clearAuthInfo removes it, so the log shows who
                // logged out.
                log.debug("Logging out (uid: " + Authentication.getUsername(context) + ")");
                Authentication.clearAuthInfo(context);
                context.setNoCacheHeaders();
                chain.doFilter(request, response);
                return;
            }

            // ensure login page is public, to prevent redirect loop
            if (comparePath.equals(loginPage)) {
                chain.doFilter(request, response);
                return;
            }

            // Rules are consulted in this order: the URI cache first, then each rule in turn with
            // the first match winning, then defaultRule. Whatever is chosen, defaultRule included,
            // is cached.
            RegexRule matchedRule = null;
            if (rules != null) {
                // check cache for a match
                if (useURICache) matchedRule = (RegexRule) uriCache.get(comparePath);

                // if we didn't already have our rule
                if (matchedRule == null) {
                    Iterator i = rules.iterator();
                    RegexRule rule;

                    // Look for a matching rule
                    while (i.hasNext()) {
                        rule = (RegexRule) i.next();
                        boolean match = false;

                        // Ignore rules with syntax errors
                        try {
                            // A rule that throws while matching is treated as not matching, and
                            // scanning continues.
                            match = rule.match(comparePath);
                        } catch (Exception e) {
                            log.warn("Syntax error in rule: " + rule.toString() + " - ignoring rule");
                        }

                        if (match) {
                            matchedRule = rule;
                            break;
                        }
                    }

                    // if no rule matched, put in the default action
                    if (matchedRule == null) matchedRule = defaultRule;

                    // cache the result
                    if (useURICache) uriCache.put(comparePath, matchedRule);
                }

            } else {
                // no rules to match, take the default action
                matchedRule = defaultRule;
            }

            // protect private resources
            if (matchedRule.getAction().equals("block")) {
                // Blocked resources get 404, the same response as a resource that does not exist.
                context.response.sendError(HttpServletResponse.SC_NOT_FOUND);
                log.warn("DENIED to access blocked resource: " + comparePath + " (matched by rule: " +
                         matchedRule.toString() + ')');
                return;
            } else if (matchedRule.getAction().equals("match")) {
                // If the user is not authenticated, redirect to the login page
                int achievedSecurityLevel = Authentication.getAchievedSecurityLevel(context);
                // Access needs both a stored user and an achieved level at least this filter's
                // securityLevel. A user who logged in at level 1 is sent back to log in for a
                // level-2 filter.
                if (Authentication.getUser(context) == null || achievedSecurityLevel < securityLevel) {

                    // prevent caching of responses to requests made while not logged in, so
                    // that when you do log in after reloading a resource, you don't just get the same
                    // resource back from cache
                    context.setNoCacheHeaders();

                    int loginCounter = Authentication.getLoginCounter(context);
                    // Always check here for max tries as well: a request without credentials
                    // arrives here with no chance of a login attempt
                    if (maxTries > 0 && loginCounter >= maxTries) {
                        maxLoginsExceeded(context, comparePath);
                        return;
                    } else {
                        // not blocked from trying anymore, unauthenticated user to private page,
                        // send to login page
                        Authentication.setInitialTarget(context, getInitialTarget(context));
                        // The target stored just above is where a successful login on the login
                        // page later returns. The redirect itself is adjusted for the context
                        // path.
                        response.sendRedirect(ServletTools.adjustForContextPath(loginPage, request));
                        String why = "not authenticated for realm: " + realm;

                        // if the user has not reached the securityLevel in question, be explicit
                        if (achievedSecurityLevel < securityLevel) {
                            why = "resource requires securityLevel: " + securityLevel +
                                  ", user has achieved securityLevel: " +
                                  achievedSecurityLevel;
                        }

                        log.debug("REDIRECTING user to login page: " + loginPage +
                                  " for access to private resource: " +
                                  comparePath + " (" + why + ')');
                        return;
                    }

                }

                log.debug("ALLOWED authenticated access (uid: " + Authentication.getUsername(context) +
                          ") to private resource: " +
                          comparePath);
            } else {
                // access to public resource
                log.debug("ALLOWED access to public resource: " + comparePath + " (matched by rule: " +
                          matchedRule.toString() +
                          ')');
            }

            String uid = Authentication.getUsername(context);
            // The request attribute stops a second AuthenticationFilter on the same request from
            // pushing the uid again. pushedLogContext makes sure only the invocation that pushed
            // also pops.
            if (uid != null && request.getAttribute("isc_auth_uid") == null) {
                Logger.pushContext("uid: " + uid);
                pushedLogContext = true;
                request.setAttribute("isc_auth_uid", uid);
            }

            // We have passed all tests to verify ALLOWED access, pass to next filter
            chain.doFilter(request, response);
        } catch (ServletException se) {
            // Servlet and IO exceptions are rethrown. Any other exception is logged and not passed
            // on, and the finally block still completes the response.
            throw se;
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            log.error("Caught exception in doFilter() - for URI: " + request.getRequestURI() + '\n' +
                      DataTools.getStackTrace(e));
        } finally {
            if (pushedLogContext) Logger.popContext();
            if (context != null) {
                try {
                    // Completion and flushing run on every path once a context exists, including
                    // redirects and errors. Their own failures are ignored, so they cannot replace
                    // the outcome.
                    context.completeResponse();
                } catch (Exception ignored) {}
                // flush whatever is still buffered
                try {
                    response.flushBuffer();
                } catch (Exception ignored) {}
            }
        }
    }

    private static boolean isLocalTarget(String target, HttpServletRequest request) {
        // Any backslash makes the target non-local.
        if (target.indexOf('\\') >= 0) return false;
        try {
            java.net.URI uri = new java.net.URI(target);
            String scheme = uri.getScheme();
            // Without a scheme, the target must also have no authority and must not start with
            // two slashes. "/app/page" is local, but "//host/page" and "///host/page" are not.
            if (scheme == null) return uri.getRawAuthority() == null && !target.startsWith("//");
            // With a scheme, only http or https to the same host name as this request counts,
            // compared case-insensitively. The port is not compared.
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) &&
                   uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
        } catch (java.net.URISyntaxException e) {
            // A target that cannot be parsed as a URI is treated as non-local.
            return false;
        }
    }

    /**
     * Rebuilds the requested path with its query. For example, requestPath "/app/a" with query
     * "b=1" gives "/app/a?b=1". An empty query adds nothing.
     */
    private final String getInitialTarget(RequestContext context) {
        String queryString = context.request.getQueryString();
        String initialTarget = context.requestPath;
        if (queryString != null && queryString.length() > 0) {
            if (!queryString.startsWith("?")) initialTarget += '?';
            initialTarget += queryString;
        }

        return initialTarget;
    }

    /**
     * The request attribute carries maxTries, so the page can tell a lockout from an ordinary
     * visit. Falls back to loginPage when no lockout page is set.
     */
    private final void maxLoginsExceeded(RequestContext context,
                                         String comparePath) throws Exception {

        // put a request attribute announcing to the maxTriesPage that fact that
        // it got there by failing too many
        // times rather than it being natural or attempted logout
        context.request.setAttribute("isc.TOO_MANY_LOGIN_ATTEMPTS", new Integer(maxTries));

        // try to redirect to the maxLoginAttemptsExceededPage, if defined
        String maxTriesURL = maxLoginAttemptsExceededPage;

        if (maxTriesURL == null) {
            log.warn("maxTries is set, but maxLoginAttemptsExceededPage is not defined, defaulting to loginPage");
            maxTriesURL = loginPage;
        }

        log.debug("REDIRECTING user to: " + maxTriesURL + " for access to private resource: " +
                  comparePath +
                  " (user exceeded maximum login attempts limit of " + maxTries + ')');

        context.response.sendRedirect(ServletTools.adjustForContextPath(maxTriesURL,
                                                                        context.request));
    }

    /**
     * These are the defaults before any init parameters are applied. maxTries -1 means unlimited,
     * and securityLevel 0 means any login satisfies the filter.
     */
    private final void initFields() {
        loginPage = "/isomorphic/login/iscAuth/login.html";
        logoutPage = "/isomorphic/login/iscAuth/logout.html";
        maxLoginAttemptsExceededPage = "/isomorphic/login/iscAuth/maxLoginAttemptsExceeded.html";
        defaultLoginRedirect = "/";
        initialTargetParam = "initialTarget";
        maxTries = -1;
        securityLevel = 0;
        authenticator = null;
        // A snapshot of the global flag, taken when the filter is constructed.
        enabled = Authentication.enabled;
    }

    public AuthenticationFilter() {
        initFields();
    }
}
