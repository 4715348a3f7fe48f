/*
 * Calls the DataTools map and list helpers, Validator and RegexRule directly, without a server.
 * Most fixtures are built with buildMap from alternating keys and values.
 */
package com.belvenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DataToolsTest {

    @Test
    public void repeatedValuesBecomeLists() {
        Map map = new HashMap();
        // The first value is stored plain, and a later list value turns the entry into one flat
        // list.
        DataTools.putCombinedList(map, "a", "x");
        assertEquals("x", map.get("a"));
        DataTools.putCombinedList(map, "a", Arrays.asList("y", "z"));
        assertEquals(Arrays.asList("x", "y", "z"), map.get("a"));
        DataTools.putMultiple(map, "b", "1");
        // putMultiple turns a repeated key's values into a list.
        DataTools.putMultiple(map, "b", "2");
        assertEquals(Arrays.asList("1", "2"), map.get("b"));
    }

    @Test
    public void dependenciesComeFirstAndCyclesFail() {
        // app needs grid and core, and grid needs core. The resolved order puts each dependency
        // before what needs it.
        Map deps = DataTools.buildMap("app", Arrays.asList("grid", "core"), "grid", "core");
        assertEquals(Arrays.asList("core", "grid", "app"), DataTools.resolveDependencyTree(Arrays.asList("app"), deps));
        try {
            // a needs b and b needs a, and resolving them must throw IllegalArgumentException.
            DataTools.resolveDependencyTree(Arrays.asList("a"), DataTools.buildMap("a", "b", "b", "a"));
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("Circular dependency"));
        }
    }

    @Test
    public void prefixesSplitsAndSubsets() {
        Map config = DataTools.buildMap("sql.db.driver", "d", "sql.dbx", "x", "sql", "s");
        // getSubtreePrefixed matches only at the dot after sql.db and strips the prefix, so
        // sql.dbx and sql are left out.
        assertEquals(DataTools.buildMap("driver", "d"), DataTools.getSubtreePrefixed("sql.db", config));
        // getPrefixed is a plain string prefix match, so sql.db.driver and sql.dbx count but sql
        // does not: two entries.
        assertEquals(2, DataTools.getPrefixed("sql.db", config).size());
        // Adjacent separators give an empty entry, while commaSeparatedStringToList trims its
        // items and drops blank ones.
        assertEquals(Arrays.asList("a", "", "b"), DataTools.simpleSplit("a::b", ":"));
        assertEquals(Arrays.asList("a", "b"), DataTools.commaSeparatedStringToList(" a, ,b "));
        // With the last argument true, a requested key absent from the source, c here, is still
        // present, in the requested order.
        Map subset = DataTools.subsetMap(DataTools.buildMap("a", 1, "b", 2), Arrays.asList("b", "c"), true);
        assertEquals(Arrays.asList("b", "c"), Arrays.asList(subset.keySet().toArray()));
        // Items named in the order list come first in that order, x is skipped as absent, and the
        // rest follow.
        List sorted = DataTools.sortByExplicitOrder(Arrays.asList("c", "a", "b"), Arrays.asList("b", "x", "c"));
        assertEquals(Arrays.asList("b", "c", "a"), sorted);
    }

    @Test
    public void validatorsReportErrorsAndConvertValues() {
        Map record = DataTools.buildMap("n", "42", "f", "1.5", "b", "true", "s", "abc", "e", "red");
        // validateField returns null when all validators pass and stores the converted value back
        // in the record, so "42" becomes the Long 42.
        assertEquals(null, Validator.validateField(record, "n", Arrays.asList(DataTools.buildMap("type", "isInteger"))));
        assertEquals(42L, record.get("n"));
        Validator.validateField(record, "f", Arrays.asList(DataTools.buildMap("type", "isFloat")));
        assertEquals(1.5, record.get("f"));
        Validator.validateField(record, "b", Arrays.asList(DataTools.buildMap("type", "isBoolean")));
        assertEquals(Boolean.TRUE, record.get("b"));

        // Both validators fail and each adds an error in order, the second reading its
        // errorMessage.
        ErrorReport errors = Validator.validateField(record, "s", Arrays.asList(
            DataTools.buildMap("type", "lengthRange", "max", 2),
            DataTools.buildMap("type", "regexp", "expression", "^[0-9]+$", "errorMessage", "digits only")));
        assertEquals(2, errors.getErrors("s").size());
        assertEquals("digits only", errors.getErrors("s").get(1).toString());
        assertTrue(Validator.validateField(record, "e", Arrays.asList(DataTools.buildMap("type", "isOneOf", "list", Arrays.asList("blue")))) != null);
        assertTrue(Validator.validateField(record, "n", Arrays.asList(DataTools.buildMap("type", "integerRange", "min", 50))) != null);
        // An empty string passes isInteger but fails required.
        assertEquals(null, Validator.validateField(DataTools.buildMap("x", ""), "x", Arrays.asList(DataTools.buildMap("type", "isInteger"))));
        assertTrue(Validator.validateField(DataTools.buildMap("x", ""), "x", Arrays.asList(DataTools.buildMap("type", "required"))) != null);
    }

    @Test
    public void regexRules() throws Exception {
        // The rule text is an action, a colon, then a regex between # marks with flags after, and
        // i makes the match ignore case.
        RegexRule rule = new RegexRule("block:#^/admin/#i", "test");
        assertEquals("block", rule.getAction());
        assertTrue(rule.match("/ADMIN/x"));
        // ^ anchors the match at the start, so admin later in the path does not match.
        assertTrue(!rule.match("/public/admin/"));
        try {
            new RegexRule("no action here", "test");
            fail();
        } catch (Exception expected) {
            // Text without the action:regex form is rejected with a message naming that form.
            assertTrue(expected.getMessage().contains("action:regex"));
        }
    }
}
