/*
 * Checks JSTranslater both ways. toJS writes Java maps, lists, dates and strings as JS literal
 * text, and fromJS reads that text back, reporting malformed input as a ParseException. The shared
 * instance covers the default behaviour, while separate instances carry changed options so the
 * shared one is left unchanged.
 */
package com.belvenix.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvenix.util.DataTools;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JSTranslaterTest {

    private final JSTranslater jsTrans = JSTranslater.instance();

    @Test
    public void translatesJavaToJSAndBack() throws Exception {
        Map record = DataTools.buildMap("id", 7L, "name", "O'Brien \"Bob\"\n", "tags", Arrays.asList("a", 2.5, true),
                                        "created", new Date(86400000L), "big", 12345678901L, "none", null, "odd key", "x");
        String js = jsTrans.toJS(record);
        // Identifier keys are written unquoted and "odd key" is quoted; quotes and the newline are
        // escaped, the Date is written as new Date(millis), and null is kept.
        assertEquals("{id:7,name:\"O'Brien \\\"Bob\\\"\\n\",tags:[\"a\",2.5,true],created:new Date(86400000),"
                     + "big:12345678901,none:null,\"odd key\":\"x\"}", js);
        // Equality after the round trip means fromJS gives back Long for whole numbers, Double for
        // 2.5 and a Date.
        assertEquals(record, jsTrans.fromJS(js));
    }

    @Test
    public void readsJSLiterals() throws Exception {
        // Comments, undefined, hex numbers, padded brackets and a trailing semicolon are all
        // accepted.
        Map m = (Map)jsTrans.fromJS("{ a: 'single', \"b\": -3e2, c: [ ], d: {}, e: undefined, // note\n f: 0x1F, g: '\\u0041\\t' };");
        assertEquals("single", m.get("a"));
        // An exponent number comes back as a Double (-300.0), while hex 0x1F comes back as the
        // Long 31.
        assertEquals(-300.0, m.get("b"));
        assertEquals(Arrays.asList(), m.get("c"));
        assertTrue(((Map)m.get("d")).isEmpty());
        assertTrue(m.containsKey("e") && m.get("e") == null);
        assertEquals(31L, m.get("f"));
        assertEquals("A\t", m.get("g"));
        // Blank input yields null rather than an error.
        assertEquals(null, jsTrans.fromJS("  "));
    }

    @Test
    public void malformedLiteralsAreReported() throws Exception {
        // Trailing commas, a missing colon, an open string, a missing comma, extra text, a bare
        // name, an unclosed object and an unknown constructor must each be rejected.
        String[] bad = {"{a:1,}", "[1,2,]", "{a 1}", "'open", "[1 2]", "{a:1} x", "foo", "{a:1", "new Foo(1)"};
        for (String js : bad) {
            try {
                jsTrans.fromJS(js);
                fail("accepted: " + js);
            } catch (ParseException expected) {
                // Each message must name the line where parsing failed.
                assertTrue(expected.getMessage(), expected.getMessage().contains("line 1"));
            }
        }
    }

    @Test
    public void datesAndOutputOptions() throws Exception {
        // Months are zero-based as in JS, so 0 is January; toJS writes the same three-part form
        // back.
        Date date = (Date)jsTrans.fromJS("new Date(2024, 0, 31)");
        assertEquals("2024-01-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(date));
        assertEquals("new Date(2024,0,31)", jsTrans.toJS(date));

        JSTranslater prefixed = new JSTranslater();
        prefixed.writePrefixedDate = true;
        Date now = new Date(1700000000000L);
        String js = prefixed.toJS(Arrays.asList(now));
        // The prefixed form is a string beginning with $$DATE$$:, which the default instance still
        // reads back as the same Date.
        assertTrue(js.startsWith("[\"$$DATE$$:"));
        assertEquals(now, ((List)jsTrans.fromJS(js)).get(0));

        JSTranslater textArea = new JSTranslater();
        textArea.quoteForTextArea();
        textArea.omitNullMapValues(true);
        assertEquals("{a:\"\\u003C/textarea>\\u0026\"}", textArea.toJS(DataTools.buildMap("a", "</textarea>&", "b", null)));
        // By default "</" is written as "<\/", so the string cannot end a script element.
        assertEquals("\"<\\/script>\"", jsTrans.toJS("</script>"));
    }
}
