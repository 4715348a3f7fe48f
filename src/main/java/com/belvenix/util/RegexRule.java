package com.belvenix.util;

import org.apache.oro.text.perl.Perl5Util;

/**
 * A rule written as "action:regex", where regex is a Perl5 expression between delimiters
 * (for example "block:/^\/admin/" or "match:#^/login#i").
 */
public class RegexRule {

    private String action;
    private String regex;
    private String source;

    public RegexRule(String rule, String source) throws Exception {
        // Only the first colon splits the rule, so the regex may contain colons. An empty action
        // or an empty regex is rejected.
        int colon = rule.indexOf(':');
        if (colon < 1 || colon == rule.length() - 1) {
            throw new Exception("Malformed rule '" + rule + "' from " + source + ": expected action:regex");
        }
        this.action = rule.substring(0, colon);
        this.regex = rule.substring(colon + 1);
        this.source = source;
        match("");  // a malformed expression fails here, not at the first request
    }

    public String getAction() {
        return action;
    }

    public boolean match(String input) {
        // The "m" prefix turns "/re/flags" into Perl5Util match syntax. Any delimiter that form
        // accepts works, for example "#^/login#i".
        return new Perl5Util().match("m" + regex, input);
    }

    public String toString() {
        return action + ":" + regex + " (from " + source + ")";
    }
}
