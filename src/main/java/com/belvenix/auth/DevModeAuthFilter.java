package com.belvenix.auth;

import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.URIRegexFilter;
import com.belvenix.util.DataTools;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Login Filter for testing login when running auto-generated forms in Development
 *   Console.
 */
public class DevModeAuthFilter extends URIRegexFilter {

    private static String authAttribute = "isc.devModeAuthorized";

    /**
     * Every id passed to setAuthorizedUsers is appended here, so repeated calls add to the list
     * and duplicates are kept.
     */
    public List authorizedUsers;

    // value is a comma-separated list of user ids
    public void setAuthorizedUsers(String value) {
        // Each comma-separated entry is trimmed, so "alice, bob" yields "alice" and "bob"; an
        // empty entry becomes an empty string in the list.
        Iterator i = DataTools.simpleSplit(value, ",").iterator();
        while(i.hasNext()) {
            String user = ((String)i.next()).trim();
            authorizedUsers.add(user);
        }
    }

    
    //>	@method	DevModeAuthFilter.match()
    //
    // Check if the user we are matching is one of the authorized users.  This sets a request
    // attribute for use by devModeAuthorized() and getAuthorizedUserId().
    //
    //<	
    public void match(ServletRequest req, ServletResponse res, FilterChain chain) 
        throws ServletException, IOException
    {
        // The casts assume this filter is only mapped to HTTP requests; any other request type
        // fails here with ClassCastException.
        String userId = getUserId((HttpServletRequest)req,(HttpServletResponse)res);
        // List.contains uses equals, so the id must match exactly, including case; a null id never
        // authorizes.
        if (userId != null && authorizedUsers.contains(userId)) {
            // The attribute holds the matched id, which lets getAuthorizedUserId return it later
            // in the same request.
            req.setAttribute(authAttribute, userId);
        } 
        // Always execute the filter chain - we never actually block requests here
        chain.doFilter(req, res);
    }


    /**
     * True when match() stored any id on this request; requests that never passed through the
     * filter read false.
     */
    public static boolean devModeAuthorized(HttpServletRequest request) {
        boolean z = false;
        if (request.getAttribute(authAttribute) != null) {
            z = true;
        }
        return z;
    }

    public static String getAuthorizedUserId(HttpServletRequest request) {
        return (String)request.getAttribute(authAttribute);
    }

    //>	@method DevModeAuthFilter.getUserId()		
    //
    // Get the user name for this request.  To do this, we first check for J2EEish auth,
    // and then look for our own authentication information
    // @param	request the HttpServletRequest
    // @param	response the HttpServletResponse
    // @return	the user ID of the User for this request, or null if not authenticated
    //<	
    public String getUserId(HttpServletRequest request, HttpServletResponse response) {
        // A request with no principal throws NullPointerException on getName(); it is swallowed so
        // the framework's own authentication is tried next.
        try {
            Principal principal = request.getUserPrincipal();
            String login = principal.getName();
            if (login != null) return login;
        } catch(Exception e) {}
    
        try {
            RequestContext context = RequestContext.instance(servletContext,request,response);
            // The result is ignored; only the username lookup that follows decides the return
            // value.
            Authentication.isAuthenticated(context);
            String login = Authentication.getUsername(context);
            if (login == null) return null;
            return login;
        } catch(Exception e) {}
        return null;
    }


    /**
     * Method to initialize all non-constant fields to default values.
     */
    private final void initFields() {
        
        
        
        
        // The list must exist before setAuthorizedUsers runs, which is why the constructor calls
        // this.
        authorizedUsers = new ArrayList();
    }

    /**
     * Constructor takes no parameters <p>
     */
    public DevModeAuthFilter() {
        
        super();
        
        initFields();
    }
}
