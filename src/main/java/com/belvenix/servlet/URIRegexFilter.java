package com.belvenix.servlet;

import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.util.RegexRule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.LRUMap;

/**
 * A configurable Servlet Filter that works on URIs
 * <p>
 * With this filter, you can control access to a URI using regular expression
 * matching.  You can write rules that determine whether or not a user will
 * be able to access a particular resource on your website.
 *
 */
public class URIRegexFilter extends BaseFilter {

    /**
     * When false, every request walks the rule list in order; init also forces this off when no
     * rules were parsed.
     */
    public boolean useURICache = true;
    // Parameter to turn on/off the use of the URIs that match cache (ie. just
    // do every match every time a URL comes in).  Generally, should always be
    // on but the option exists if for some reason it should be turned off.

    public void setUseURICache(String set) {
        // Boolean.valueOf is case-insensitive and yields false for any value other than "true",
        // including null.
        useURICache = Boolean.valueOf(set).booleanValue();
    }

    /**
     * Only read in init, so a change after init has no effect on the already built cache.
     */
    public int uriCacheSize = 4096;
    // Determines the max number of entries in the URI cache (if it's turned
    // on).  The default of 4096 entries is usually plenty for most
    // applications but some testing to determine maximum # of possible
    // entries _should_ be performed.

    public void setUriCacheSize(String uriCacheSize) {
        // Throws NumberFormatException on a non-numeric value, which propagates to whoever applies
        // the init-param.
        this.uriCacheSize = Integer.valueOf(uriCacheSize).intValue();
    }
    protected Map uriCache;



    /**
     * Only the text; the rule actually applied is defaultRule, which stays null until
     * setDefaultAction runs.
     */
    public String defaultAction = "ignore";
    protected RegexRule defaultRule = null;
    // Determines the default action (and, if necessary, the default rule) in
    // absence of any rules.  If no rules are given (via the filter's web.xml
    // init-params), this filter has no real purpose save increasing the size
    // of the pipe request must  travel.  Should be one of "ignore", "block" or
    // "match" (all understood by the RegexRule class's action parameter).

    public void setDefaultAction(String def) {
        defaultAction = def;
        try {
            defaultRule = new RegexRule(defaultAction + ":/.*/", "defaultAction");
        } catch (Exception e) { log.error("Error initializing known good regex rule",e); }
    }



    public String rulesFile;
    // Param that specifies the path to a file (relative to webapp root) to
    // read rules from.  The specified file should be a javascript file that
    // has a variable defined that contains a single list of rules.
    //
    // For example, if the webapp root is /usr/local/resin/webapps/myapp then
    // a rulesFile param of "/WEB-INF/URIRules.js" might look like this:
    //
    //    var rules = ["ignore:contains=foo",
    //                 "match:excludes=foo"];
    //
    // The rulesFile can be specified instead of or in conjunction with 'rules'
    // but it must be noted that the filter will attempt to read the files on
    // it's initialization.  If it can't, it will log an error but the filter
    // will not be fatally affected as long as it finds *some* way to get rules
    // into the filter during it's initialization method.

    public void setRulesFile(String rulesFile) {
        this.rulesFile = rulesFile;
    }

    public String webXmlRules;
    // This init-param is the String representing all the rules to use in this
    // filter.  Rules are to be specified one per line:
    //
    //    <init-param>
    //      <param-name>rules</param-name>
    //      <param-value>
    //          block:endsWith=.txt
    //          match:endsWith=.jsp
    //          ignore:endsWith=.shtml
    //      </param-value>
    //    </init-param>

    public void setRules(String webXmlRules) {
        this.webXmlRules = webXmlRules;
    }


    /**
     * Stays null rather than empty when no rule parses; doFilter relies on null to mean "use
     * defaultRule only".
     */
    protected List rules;
    // The list of parsed rules.

    //---------------------------------------------------------------------------
    // The Servlet lifecycle methods
    //---------------------------------------------------------------------------

    public void init(FilterConfig config) throws ServletException {
        super.init(config);

        // Initialize the default rule.  If the user didn't specify *any* rules,
        // we'll make the default "match", otherwise it's "ignore".
        try {
            // A defaultAction set explicitly through its setter wins; otherwise the choice depends
            // on whether any rule source was configured.
            if (defaultRule == null) {
                // Configuring a source whose rules all fail to parse still yields "ignore", not
                // "match".
                if (webXmlRules == null && rulesFile == null) {
                    setDefaultAction("match");
                } else {
                    setDefaultAction("ignore");
                }
            }} catch (Exception e) { log.error("Error initializing known good regex rule",e); }


        // Instantiate any rules the user defined in the web.xml and add them to the rule list.
        if (webXmlRules != null) {
            Iterator i = DataTools.simpleSplit(webXmlRules,"\n").iterator();
            while (i.hasNext()) {
                String rule = (String) i.next();
                rule = rule.trim();
                // Skips blank lines and one-character leftovers from the split; a bad rule is
                // dropped with a warning instead of failing init.
                if (rule.length() > 1) {
                    try {
                        if (rules == null) rules = new ArrayList();
                        rules.add(new RegexRule(rule,"rules init-param in web.xml"));
                    } catch (Exception e) {
                        log.warn(e.toString() + " - dropping this rule.");
                    }
                }
            }
        }

        // Now instantiate any rules in the specified file.
        if (rulesFile != null) {

            // If they also defined webXMLRules, warn.
            if (webXmlRules != null) {
                log.warn("Both the rules and rulesFile params are defined in web.xml. Rules defined in the rulesFile: " +
                        rulesFile + " will be appended to those defined in the rules param in web.xml");
            }

            // If they didn't start it with a forward-slash, add one.
            if (!rulesFile.startsWith("/")) {
                // Keeps the path joinable to webRoot, e.g. "WEB-INF/URIRules.js" becomes
                // "/WEB-INF/URIRules.js".
                rulesFile = "/" + rulesFile;
            }

            List rulesFromFile = null;
            try {
                // Reads only the first JS variable in the file; an empty file throws and is logged
                // here, leaving the rules from web.xml in place.
                rulesFromFile = DataStructCache.getSingleList(this.webRoot + rulesFile);
            } catch (Exception e) {
                log.error("Failed to parse rules file: " + this.webRoot +  rulesFile);
            }

            if (rulesFromFile != null) {
                Iterator i = rulesFromFile.iterator();
                while (i.hasNext()) {
                    String rule = (String) i.next();
                    try {
                        if (rules == null) rules = new ArrayList();
                        // File rules go after web.xml rules, so on a tie the web.xml rule is tried
                        // first, since the first match wins.
                        rules.add(new RegexRule(rule,"rulesFile: " + rulesFile));
                    } catch (Exception e) {
                        log.warn(e.toString() + " - dropping this rule.");
                    }
                }
            }
        }

        // If the user hasn't defined any rules or cached rules then the
        // URICache will be copletely useless (we'll use the defaultAction
        // instead) so if the rules List is null, we don't need the URI cache.
        if (rules == null) {
            // With no rules every request gets defaultRule, so a cache would only hold that one
            // entry per path.
            useURICache = false;
        }

		if (useURICache) {
			// Wrapped because doFilter reads and writes it from concurrent request threads; the
			// LRU map evicts the least recently used path once uriCacheSize entries are held.
			uriCache = Collections.synchronizedMap(new LRUMap(uriCacheSize));
			log.info("URI Cache enabled - max size: " + uriCacheSize + " entries");
		}
    }

    public void doFilter(ServletRequest req,
                         ServletResponse res,
                         FilterChain chain) throws ServletException, IOException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        // Get a canonical request URI appropriate for comparison.
        String comparePath = ServletTools.getCanonicalRequestURI(request);

        RegexRule matchedRule = null;
        // If we're using rules, try to retreive from the cache if we can.
		if (rules != null) {
            if (useURICache) {
                // The key is the canonical URI, so two spellings of one path share an entry.
                matchedRule = (RegexRule) uriCache.get(comparePath);
            }

            // If we still don't have a matchedRule, it means the uri is not in
            // the cache so we'll need to see if we can find a matching rule.
            if (matchedRule == null) {
                Iterator i = rules.iterator();
                while (i.hasNext()) {
                    RegexRule rule = (RegexRule) i.next();
                    boolean match = false;
                    try {
                        // A rule that throws counts as no match for this request, and the search
                        // moves on to the next rule.
                        match = rule.match(comparePath);
                    } catch (Exception e) {
                        log.warn("Syntax error in rule: " + rule.toString() + " - ignoring rule");
                    }
                    if (match) {
                        matchedRule = rule;
                        // Rule order decides the outcome: the first matching rule is final.
                        break;
                    }
                }

                // If we match *no* rules, we'll use the default rule.
                if (matchedRule == null) {
                    // A miss is cached as defaultRule too, so later requests for the path skip the
                    // scan.
                    matchedRule = defaultRule;
                }

                // Cache this uri if the cache is enabled.
                if (useURICache) uriCache.put(comparePath,matchedRule);
            }
        } else {
            // If we don't have any rules, we'll always use the default rule.
            matchedRule = defaultRule;
        }

        // matchedRule is null only if init failed to build the default rule, which would fail here
        // on getAction.
        matchedRule(matchedRule,req,res,chain);

	}


    //---------------------------------------------------------------------------
    // Action methods
    //---------------------------------------------------------------------------

    /**
     * This method runs *after* doFilter() has determined the action to be taken.  It will take
     * the appropriate action as it decides if this is just an ignored uri or one that should be blocked.
     * <p>
     * The default implementation logs blocked requests and lets non-blocked requests pass through
     * the filter chain unaltered.  Blocked requests are sent a 404 SC_NOT_FOUND status.
     */
    public void matchedRule(RegexRule rule, ServletRequest req, ServletResponse res, FilterChain chain) throws ServletException, IOException {
        HttpServletRequest request = (HttpServletRequest) req;
        String comparePath = ServletTools.getCanonicalRequestURI(request);

        // Any action other than "block" or "ignore" falls through to match.
        if (rule.getAction().equals("block")) {
            log.info("Access to URI " + comparePath + " BLOCKED by rule:" + rule.toString());
            block(req,res,chain);
        } else if (rule.getAction().equals("ignore")) {
            ignore(req,res,chain);
        } else {
            match(req,res,chain);
        }
    }

    /**
     * This method blocks the request.  By default, this filter sends a 404 SC_NOT_FOUND status.
     */
    public void block(ServletRequest req, ServletResponse res, FilterChain chain) throws ServletException, IOException {
        ((HttpServletResponse)res).sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /**
     * This method allows the request into the filter.  By default, it is just passed through unaltered.
     */
    public void match(ServletRequest req, ServletResponse res, FilterChain chain) throws ServletException, IOException {
        chain.doFilter(req,res);
    }

    /**
     * This method ignores the request.  By default, it sends the request through the standard filter chain.
     */
    public void ignore(ServletRequest req, ServletResponse res, FilterChain chain) throws ServletException, IOException {
        chain.doFilter(req,res);
    }

    /**
     * Called by the constructor so every instance starts with the same defaults before init-params
     * are applied.
     */
    private final void initFields() {
		useURICache = true;
		uriCacheSize = 4096;
		defaultAction = "ignore";
		defaultRule = null;
	}

	public URIRegexFilter() {
		super();
		initFields();
	}

}
