/*
 * Checks one field of a record against a list of validator maps, each chosen by its "type" and
 * reading options such as min, max, expression or list. validateField runs check for each
 * validator in turn, and after a pass convert rewrites the field in the record, so later
 * validators see the converted value. Failures go into an ErrorReport under the field name.
 */
package com.belvenix.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs a field's validators (each a Map with a "type") over a record's value.
 */
public class Validator {

    /**
     * The errors found, or null when the value passes every validator. A value that passes a
     * type validator is stored back in the record as that type (isInteger: Long, isFloat: Double,
     * isBoolean: Boolean, isString: String).
     */
    public static ErrorReport validateField(Map record, String fieldName, List validators) {
        if (validators == null) return null;
        // The report is created only at the first failure, so a null result means the value passed
        // every validator.
        ErrorReport report = null;
        for (Iterator i = validators.iterator(); i.hasNext(); ) {
            Map validator = (Map)i.next();
            // The value is read again on each pass so that the next validator checks the earlier
            // conversion: with [isInteger, integerRange], "42" becomes Long 42 before the range
            // test.
            Object value = record.get(fieldName);
            String error = check(validator, value);
            if (error == null) record.put(fieldName, convert(String.valueOf(validator.get("type")), value));
            if (error == null) continue;
            // A validator's own errorMessage replaces the built-in text.
            if (validator.get("errorMessage") != null) error = validator.get("errorMessage").toString();
            if (report == null) report = new ErrorReport();
            report.addError(fieldName, new ErrorMessage(error));
        }
        return report;
    }

    private static Object convert(String type, Object value) {
        // null and empty strings are left alone; check lets them pass every type except required.
        if (value == null || "".equals(value)) return value;
        String s = value.toString().trim();
        if ("isInteger".equals(type) && !(value instanceof Long)) return Long.valueOf(s);
        if ("isFloat".equals(type) && !(value instanceof Double)) return Double.valueOf(s);
        if ("isBoolean".equals(type) && !(value instanceof Boolean)) return Boolean.valueOf(s);
        if ("isString".equals(type)) return value.toString();
        return value;
    }

    private static String check(Map validator, Object value) {
        String type = String.valueOf(validator.get("type"));
        if ("required".equals(type)) return value == null || "".equals(value) ? "Field is required" : null;
        // required is the only type that fails on a null or empty value; all other types pass it.
        if (value == null || "".equals(value)) return null;
        String s = value.toString();
        try {
            if ("isInteger".equals(type)) { Long.parseLong(s.trim()); return null; }
            if ("isFloat".equals(type)) { Double.parseDouble(s.trim()); return null; }
            if ("integerRange".equals(type) || "floatRange".equals(type)) {
                double d = Double.parseDouble(s.trim());
                if (validator.get("min") != null && d < Double.parseDouble(validator.get("min").toString())) return "Must be no less than " + validator.get("min");
                if (validator.get("max") != null && d > Double.parseDouble(validator.get("max").toString())) return "Must be no more than " + validator.get("max");
                return null;
            }
        } catch (NumberFormatException e) {
            // A value, min or max that fails to parse is reported by type: "whole number" for
            // isInteger and integerRange, "decimal" for the others.
            return "integerRange".equals(type) || "isInteger".equals(type) ? "Must be a whole number." : "Must be a valid decimal.";
        }
        if ("isBoolean".equals(type)) {
            // Only a Boolean or the exact strings "true" and "false" pass, so "True" or " true"
            // fail here.
            return value instanceof Boolean || s.equals("true") || s.equals("false") ? null : "Must be a true/false value.";
        }
        if ("lengthRange".equals(type)) {
            if (validator.get("min") != null && s.length() < Integer.parseInt(validator.get("min").toString())) return "Must be at least " + validator.get("min") + " characters";
            if (validator.get("max") != null && s.length() > Integer.parseInt(validator.get("max").toString())) return "Must be no more than " + validator.get("max") + " characters";
            return null;
        }
        if ("regexp".equals(type)) {
            // find accepts a match anywhere in the value, so the expression \d passes "a1b";
            // anchors are needed to test the whole value.
            return java.util.regex.Pattern.compile(String.valueOf(validator.get("expression"))).matcher(s).find() ? null : "Value does not match the required pattern";
        }
        if ("isOneOf".equals(type)) {
            List list = DataTools.makeListIfSingle(validator.get("list"));
            // contains compares with equals against the value as stored, so a Long 1 does not
            // match an Integer 1 in the list.
            return list != null && list.contains(value) ? null : "Not a valid option";
        }
        // A type not named above passes.
        return null;
    }
}
