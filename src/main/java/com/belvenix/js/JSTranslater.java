/*
 * Converts Java values into JavaScript literal text and reads such text back into Java values. On
 * the output side, write picks a form by the value's type and calls helpers for maps, lists,
 * dates, enums and escaped strings. The instance settings control pretty printing, null map
 * values, textarea quoting and enums, so they must be set before toJS. On the input side, fromJS
 * and fromJSMap run the private Parser over the whole text, producing ordered Maps, Lists, Long or
 * Double, Boolean, String, Date and null. The text that writeDate produces is read back into a
 * Date by Parser.date or Parser.value.
 */
package com.belvenix.js;

import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;
import com.belvenix.util.ISCDate;
import com.belvenix.xml.XML;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import org.apache.commons.collections.SequencedHashMap;

/**
 * Translates Java objects into JavaScript literals (toJS) and JavaScript literals back into
 * Java objects (fromJS): objects become Maps, arrays Lists, whole numbers Long, others Double,
 * and "new Date(...)" a Date.
 */
public class JSTranslater {

    /** the prefix of a date written as a string, so that it can be read back as a date */
    public static final String DATE_PREFIX = "$$DATE$$:";
    /**
     * Shared by writeDate's prefixed form and by the Parser, for prefixed strings and for "new
     * Date('...T...')". Changing it changes both the writing and the reading side.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * When true, every Date, ISCDate included, is written as a DATE_PREFIX string and never as a
     * "new Date(...)" expression.
     */
    public boolean writePrefixedDate = false;

    private boolean prettyPrinting = false;
    private boolean omitNullMapValues = false;
    private boolean quoteForTextArea = false;
    /**
     * "ordinal" writes the enum's ordinal and "bean" writes a map of its properties. Any other
     * value writes the constant's name as a string.
     */
    private String enumTranslateStrategy = "string";
    /**
     * Names the keys that writeEnum's bean strategy adds last, so they replace any bean properties
     * of the same name.
     */
    private String enumOrdinalProperty = "_ordinal";
    private String enumConstantProperty = "_constant";

    /**
     * Each call makes a new translator, so settings made on one never reach another.
     */
    public static JSTranslater instance() {
        return new JSTranslater();
    }

    public static JSTranslater get() {
        return instance();
    }

    /**
     * Unlike the other setters, this one returns the translator so that calls can be chained.
     */
    public JSTranslater enablePrettyPrinting(boolean enable) {
        this.prettyPrinting = enable;
        return this;
    }

    public void omitNullMapValues(boolean omit) {
        this.omitNullMapValues = omit;
    }

    // strings are written so that they survive inside an HTML TEXTAREA
    public void quoteForTextArea() {
        this.quoteForTextArea = true;
    }

    /**
     * A null argument keeps the current value instead of clearing it.
     */
    public void setEnumTranslateStrategy(String strategy) {
        if (strategy != null) this.enumTranslateStrategy = strategy;
    }

    public void setEnumOrdinalProperty(String property) {
        if (property != null) this.enumOrdinalProperty = property;
    }

    public void setEnumConstantProperty(String property) {
        if (property != null) this.enumConstantProperty = property;
    }

    //-- Java to JS --------------------------------------------------------------------------

    public String toJS(Object o) throws UnconvertableException, IOException {
        // The whole output is built in memory before it is returned.
        StringWriter out = new StringWriter();
        toJS(o, out);
        return out.toString();
    }

    public void toJS(Object o, Writer out) throws UnconvertableException, IOException {
        write(o, out, 0);
    }

    /**
     * The name is written exactly as given, and the "var name = value;" lines this writes have the
     * form that fromJSMap reads.
     */
    public void toJSVariable(Object o, String variableName, Writer out) throws UnconvertableException, IOException {
        out.write("var " + variableName + " = ");
        toJS(o, out);
        out.write(";\n");
    }

    /**
     * When pretty printing is off, nothing is written, so the output stays on one line. With it
     * on, depth 2 gives a newline followed by eight spaces.
     */
    private void newline(Writer out, int depth) throws IOException {
        if (!prettyPrinting) return;
        out.write('\n');
        for (int i = 0; i < depth; i++) out.write("    ");
    }

    /**
     * The order of the checks matters: an IToJSON writes itself even if it is also a Map, Map
     * comes before Collection, and any unmatched object falls through to its bean properties.
     */
    private void write(Object o, Writer out, int depth) throws UnconvertableException, IOException {
        if (o == null) {
            out.write("null");
        } else if (o instanceof IToJSON) {
            ((IToJSON)o).toJSON(out, this);
        } else if (o instanceof String || o instanceof Character) {
            writeString(o.toString(), out);
        } else if (o instanceof Boolean) {
            out.write(o.toString());
        } else if (o instanceof Number) {
            // NaN and the infinities are written as null, which the Parser reads back as null
            // rather than as a number. Other numbers use toString, so a Double such as 1.0E10
            // comes back as a Double.
            double d = ((Number)o).doubleValue();
            out.write(Double.isNaN(d) || Double.isInfinite(d) ? "null" : o.toString());
        } else if (o instanceof Date) {
            writeDate((Date)o, out);
        } else if (o instanceof Map) {
            writeMap((Map)o, out, depth);
        } else if (o instanceof Collection) {
            writeList(((Collection)o).iterator(), out, depth);
        } else if (o.getClass().isArray()) {
            // Arrays, including arrays of primitives, are copied element by element through
            // reflection, so an int[] {1,2} is written as [1,2].
            List list = new ArrayList();
            for (int i = 0; i < Array.getLength(o); i++) list.add(Array.get(o, i));
            writeList(list.iterator(), out, depth);
        } else if (o instanceof Enum) {
            writeEnum((Enum)o, out, depth);
        } else if (o instanceof Element) {
            // an XML element as the records it holds
            try {
                // The element's records go back through write at the same depth, so they follow
                // every rule above.
                write(XML.toDSRecords((Element)o), out, depth);
            } catch (IOException | UnconvertableException e) {
                // I/O and translation failures keep their own type, and only other exceptions are
                // wrapped with their cause.
                throw e;
            } catch (Exception e) {
                throw (UnconvertableException)new UnconvertableException("Can't translate XML to JS: " + e).initCause(e);
            }
        } else {
            try {
                // This is the fallback for every other object: it is written as the map of
                // properties returned by DataTools.getProperties.
                writeMap(DataTools.getProperties(o), out, depth);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                UnconvertableException uce = new UnconvertableException("Can't translate a " + o.getClass().getName() + " to JS");
                uce.initCause(e);
                throw uce;
            }
        }
    }

    private void writeMap(Map map, Writer out, int depth) throws UnconvertableException, IOException {
        out.write('{');
        boolean first = true;
        // Keys become text through String.valueOf, so a null key is written as null and a numeric
        // key such as 1 is quoted as "1".
        for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            Object value = map.get(key);
            // A skipped entry writes no comma, because first only changes once an entry has
            // actually been written.
            if (value == null && omitNullMapValues) continue;
            if (!first) out.write(',');
            first = false;
            newline(out, depth + 1);
            String name = String.valueOf(key);
            if (isIdentifier(name)) out.write(name);
            else writeString(name, out);
            out.write(':');
            write(value, out, depth + 1);
        }
        // An empty map, or one whose values were all skipped, prints as {} with no newline even
        // when pretty printing is on.
        if (!first) newline(out, depth);
        out.write('}');
    }

    /**
     * The iterator is consumed, and the commas and indentation follow the same scheme as writeMap.
     */
    private void writeList(Iterator i, Writer out, int depth) throws UnconvertableException, IOException {
        out.write('[');
        boolean first = true;
        while (i.hasNext()) {
            if (!first) out.write(',');
            first = false;
            newline(out, depth + 1);
            write(i.next(), out, depth + 1);
        }
        if (!first) newline(out, depth);
        out.write(']');
    }

    private void writeDate(Date date, Writer out) throws IOException {
        // The prefixed form is checked first, so it also covers ISCDate values.
        if (writePrefixedDate) {
            writeString(DATE_PREFIX + new SimpleDateFormat(DATE_FORMAT).format(date), out);
        } else if (date instanceof ISCDate) {
            // a logical date: the day, without a time of day
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // Calendar.MONTH counts from 0, as the JavaScript Date constructor does. Parser.date
            // reads these three numbers back as an ISCDate at midnight in the default time zone.
            out.write("new Date(" + c.get(Calendar.YEAR) + "," + c.get(Calendar.MONTH) + "," + c.get(Calendar.DAY_OF_MONTH) + ")");
        } else {
            // The milliseconds since the epoch, which Parser.date reads back with a single numeric
            // argument.
            out.write("new Date(" + date.getTime() + ")");
        }
    }

    private void writeEnum(Enum e, Writer out, int depth) throws UnconvertableException, IOException {
        if ("ordinal".equals(enumTranslateStrategy)) {
            out.write(String.valueOf(e.ordinal()));
        } else if ("bean".equals(enumTranslateStrategy)) {
            // SequencedHashMap keeps insertion order, so the bean's own properties come first and
            // the constant and ordinal keys come last.
            Map bean = new SequencedHashMap();
            try {
                bean.putAll(DataTools.getProperties(e));
            } catch (Exception ex) {
                throw (UnconvertableException)new UnconvertableException("Can't translate enum " + e).initCause(ex);
            }
            // Dropped before writing, so this entry never reaches the output.
            bean.remove("declaringClass");
            bean.put(enumConstantProperty, e.name());
            bean.put(enumOrdinalProperty, Integer.valueOf(e.ordinal()));
            writeMap(bean, out, depth);
        } else {
            writeString(e.name(), out);
        }
    }

    private void writeString(String s, Writer out) throws IOException {
        out.write('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.write("\\\""); break;
                case '\\': out.write("\\\\"); break;
                case '\n': out.write("\\n"); break;
                case '\r': out.write("\\r"); break;
                case '\t': out.write("\\t"); break;
                case '\b': out.write("\\b"); break;
                case '\f': out.write("\\f"); break;
                case '<':
                    // "</script>" or "</textarea>" would end the enclosing HTML element
                    if (quoteForTextArea) out.write("\\u003C");
                    else if (i + 1 < s.length() && s.charAt(i + 1) == '/') out.write("<\\");
                    else out.write(c);
                    break;
                // The ampersand is escaped only in textarea mode and passes through unchanged
                // otherwise.
                case '&': out.write(quoteForTextArea ? "\\u0026" : "&"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') out.write(String.format("\\u%04X", (int)c));
                    else out.write(c);
            }
        }
        out.write('"');
    }

    private static boolean isIdentifier(String name) {
        // An empty name is not an identifier and so gets quoted. Character.isLetter also admits
        // non-ASCII letters, which are then written bare.
        if (name.length() == 0 || !isJSIdentifierStart(name.charAt(0))) return false;
        for (int i = 1; i < name.length(); i++) if (!isJSIdentifierPart(name.charAt(i))) return false;
        return true;
    }

    public static boolean isJSIdentifierStart(char c) {
        return Character.isLetter(c) || c == '$' || c == '_';
    }

    public static boolean isJSIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '$' || c == '_';
    }

    public static Object parseDate(String format, String text) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // Strict parsing makes out-of-range fields such as month 13 fail with a ParseException
        // instead of rolling into the next year.
        sdf.setLenient(false);
        return sdf.parse(text);
    }

    //-- JS to Java --------------------------------------------------------------------------

    public Object fromJS(String js) throws Exception {
        Parser parser = new Parser(js);
        parser.skipSpace();
        // Input that is empty or holds only whitespace and comments yields null.
        if (parser.pos == js.length()) return null;
        Object result = parser.value();
        parser.skipSpace();
        // At most one trailing semicolon is accepted, and any other text after the value is an
        // error.
        if (parser.pos < js.length() && js.charAt(parser.pos) == ';') parser.pos++;
        parser.skipSpace();
        if (parser.pos < js.length()) throw parser.error("Unexpected text after the value");
        return result;
    }

    /**
     * Reads a script of variable definitions ("var name = literal;", "var" optional) from a
     * Reader, an InputStream or a File, into a Map of name to value.
     */
    public Object fromJSMap(Object source) throws Exception {
        StringWriter text = new StringWriter();
        // The whole source is read into memory first, because the Parser works on a complete
        // string.
        IOUtil.copyCharacterStreams(IOUtil.makeReader(source), text);
        Parser parser = new Parser(text.toString());
        Map variables = new SequencedHashMap();
        while (true) {
            parser.skipSpace();
            if (parser.pos >= parser.s.length()) return variables;
            // This check comes first because identifier() returns an empty string instead of
            // failing on a non-identifier character.
            if (!isJSIdentifierStart(parser.s.charAt(parser.pos))) throw parser.error("Expected a variable definition");
            String name = parser.identifier();
            // "var" is optional and may be omitted. A variable cannot itself be named var, since
            // "var =" then finds an empty name and fails.
            if (name.equals("var")) {
                parser.skipSpace();
                name = parser.identifier();
                if (name.length() == 0) throw parser.error("Expected a variable name");
            }
            parser.expect('=');
            // A name defined again replaces the earlier value, and the semicolon after each
            // definition is optional.
            variables.put(name, parser.value());
            parser.skipSpace();
            if (parser.pos < parser.s.length() && parser.s.charAt(parser.pos) == ';') parser.pos++;
        }
    }

    /** A recursive-descent reader of JavaScript literals. */
    private static class Parser {
        final String s;
        /**
         * The parse cursor shared by every method. Each method leaves it just past the text it
         * consumed.
         */
        int pos = 0;

        Parser(String s) {
            this.s = s;
        }

        /**
         * The error is returned rather than thrown, so callers write "throw error(...)". pos is
         * clamped so that an error at the end of the input can still show the last line.
         */
        Exception error(String message) {
            return new ParseException(message + " at line " + DataTools.countLines(s, pos) + ", position " + pos
                                      + ": " + DataTools.getLineContainingCharPosition(s, Math.min(pos, s.length())), pos);
        }

        void skipSpace() throws Exception {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (Character.isWhitespace(c)) {
                    pos++;
                } else if (s.startsWith("//", pos)) {
                    while (pos < s.length() && s.charAt(pos) != '\n') pos++;
                } else if (s.startsWith("/*", pos)) {
                    int end = s.indexOf("*/", pos + 2);
                    if (end == -1) throw error("Unterminated comment");
                    pos = end + 2;
                } else {
                    return;
                }
            }
        }

        /**
         * Because peek skips space and comments first, they are allowed between any tokens that
         * are read through it.
         */
        char peek() throws Exception {
            skipSpace();
            if (pos >= s.length()) throw error("Unexpected end of input");
            return s.charAt(pos);
        }

        void expect(char c) throws Exception {
            if (peek() != c) throw error("Expected '" + c + "'");
            pos++;
        }

        Object value() throws Exception {
            char c = peek();
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"' || c == '\'') {
                String text = string();
                // A string that starts with DATE_PREFIX always becomes a Date, so plain text with
                // that prefix cannot be read back as a string.
                return text.startsWith(DATE_PREFIX) ? parseDate(DATE_FORMAT, text.substring(DATE_PREFIX.length())) : text;
            }
            // A leading '+' or '.' is accepted too, so ".5" reads as the Double 0.5.
            if (c == '-' || c == '+' || c == '.' || Character.isDigit(c)) return number();
            if (isJSIdentifierStart(c)) {
                String word = identifier();
                if (word.equals("true")) return Boolean.TRUE;
                if (word.equals("false")) return Boolean.FALSE;
                if (word.equals("null") || word.equals("undefined")) return null;
                if (word.equals("new")) return date();
                // The cursor is moved back so that the error position points at the start of the
                // word.
                pos -= word.length();
                throw error("Unexpected identifier '" + word + "'");
            }
            throw error("Unexpected character '" + c + "'");
        }

        Map object() throws Exception {
            Map map = new SequencedHashMap();
            expect('{');
            if (peek() == '}') { pos++; return map; }
            while (true) {
                char c = peek();
                String key;
                if (c == '"' || c == '\'') key = string();
                else if (Character.isDigit(c)) key = number().toString();
                else if (isJSIdentifierStart(c)) key = identifier();
                else throw error("Expected a property name");
                expect(':');
                map.put(key, value());
                c = peek();
                // The separator is consumed before it is checked. On a bad separator the cursor
                // steps back so that the error points at it.
                pos++;
                if (c == '}') return map;
                if (c != ',') { pos--; throw error("Expected ',' or '}'"); }
                // After a comma another property must follow: {a:1,} is rejected.
                if (peek() == '}') throw error("Trailing comma in object literal");
            }
        }

        List array() throws Exception {
            List list = new ArrayList();
            expect('[');
            if (peek() == ']') { pos++; return list; }
            while (true) {
                list.add(value());
                char c = peek();
                pos++;
                if (c == ']') return list;
                if (c != ',') { pos--; throw error("Expected ',' or ']'"); }
                // As in object(), [1,] is rejected.
                if (peek() == ']') throw error("Trailing comma in array literal");
            }
        }

        /**
         * Space is not skipped first, and the result is empty when the current character cannot be
         * part of an identifier. Callers check for that.
         */
        String identifier() throws Exception {
            int start = pos;
            while (pos < s.length() && isJSIdentifierPart(s.charAt(pos))) pos++;
            return s.substring(start, pos);
        }

        String string() throws Exception {
            char quote = s.charAt(pos++);
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= s.length()) throw error("Unterminated string");
                char c = s.charAt(pos++);
                // Only the quote that opened the string closes it, so 'a"b' reads as a"b.
                if (c == quote) break;
                if (c == '\n') throw error("Unterminated string");
                if (c != '\\') { sb.append(c); continue; }
                if (pos >= s.length()) throw error("Unterminated string");
                char e = s.charAt(pos++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (pos + 4 > s.length()) throw error("Bad unicode escape");
                        try {
                            sb.append((char)Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException nfe) {
                            throw error("Bad unicode escape");
                        }
                        pos += 4;
                        break;
                    // A backslash before a newline continues the line, and both characters are
                    // dropped. An unknown escape keeps its character, so \' gives ' and \/ gives
                    // /.
                    case '\n': break;
                    default: sb.append(e);
                }
            }
            return sb.toString();
        }

        Object number() throws Exception {
            int start = pos;
            if (s.charAt(pos) == '-' || s.charAt(pos) == '+') pos++;
            // Hex letters are part of the scan so that "0x1F" is read in one piece. A '+' or '-'
            // continues the number only right after e or E, so "1-2" stops at the '-'.
            while (pos < s.length() && "0123456789.eExX+-abcdefABCDEF".indexOf(s.charAt(pos)) != -1) {
                char c = s.charAt(pos);
                if ((c == '+' || c == '-') && "eE".indexOf(s.charAt(pos - 1)) == -1) break;
                pos++;
            }
            String text = s.substring(start, pos);
            try {
                String digits = text.startsWith("+") ? text.substring(1) : text;
                // "-0x10" gives the Long -16, and "+5" loses its '+' before parsing.
                if (digits.matches("-?0[xX][0-9a-fA-F]+")) {
                    return Long.valueOf(Long.parseLong(digits.replaceFirst("0[xX]", ""), 16));
                }
                if (digits.matches("-?\\d+")) {
                    try {
                        return Long.valueOf(digits);
                    } catch (NumberFormatException tooLong) {
                        // Whole numbers too large for a long, such as 20 digits, fall back to a
                        // Double instead of failing.
                        return Double.valueOf(digits);
                    }
                }
                // Anything else, such as "1e5", becomes a Double (100000.0). Text that no branch
                // accepts, such as "1abc", ends in the error below.
                return Double.valueOf(digits);
            } catch (NumberFormatException e) {
                // The cursor goes back to the start of the number so that the error position
                // points there.
                pos = start;
                throw error("Malformed number '" + text + "'");
            }
        }

        // after "new": Date(milliseconds), Date(year, month, day[, h, m, s]) or Date("text")
        Object date() throws Exception {
            // Called after "new" has been consumed. Only Date is accepted, and its arguments may
            // be any literal values.
            skipSpace();
            if (!identifier().equals("Date")) throw error("Only 'new Date(...)' is supported");
            expect('(');
            List args = new ArrayList();
            if (peek() != ')') {
                while (true) {
                    args.add(value());
                    char c = peek();
                    pos++;
                    if (c == ')') break;
                    if (c != ',') { pos--; throw error("Expected ',' or ')'"); }
                }
            } else {
                // An empty argument list is consumed here but then ends in the "Unsupported Date
                // constructor" error, as two arguments do.
                pos++;
            }
            if (args.size() == 1 && args.get(0) instanceof Number) return new Date(((Number)args.get(0)).longValue());
            if (args.size() == 1 && args.get(0) instanceof String) {
                String text = (String)args.get(0);
                // Strings containing 'T' use DATE_FORMAT and all others use a date-only pattern,
                // both parsed strictly.
                return parseDate(text.indexOf('T') >= 0 ? DATE_FORMAT : "yyyy-MM-dd", text);
            }
            if (args.size() >= 3) {
                Calendar c = Calendar.getInstance();
                // Clearing the calendar first leaves every field without an argument at zero.
                // Month counts from 0, as in JavaScript, and arguments beyond the seventh are
                // ignored.
                c.clear();
                int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
                                Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
                for (int i = 0; i < args.size() && i < fields.length; i++) {
                    if (!(args.get(i) instanceof Number)) throw error("Date arguments must be numbers");
                    c.set(fields[i], ((Number)args.get(i)).intValue());
                }
                // Exactly three arguments give an ISCDate, matching the form writeDate uses for
                // ISCDate values.
                return args.size() == 3 ? new ISCDate(c.getTimeInMillis()) : c.getTime();
            }
            throw error("Unsupported Date constructor");
        }
    }
}
