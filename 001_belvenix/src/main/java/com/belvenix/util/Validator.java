package com.belvenix.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs a field's validators (each a Map with a "type") over a record's value.
 */
public class Validator {

    // the errors found, or null when the value passes every validator
    public static ErrorReport validateField(Map record, String fieldName, List validators) {
        if (validators == null) return null;
        Object value = record.get(fieldName);
        ErrorReport report = null;
        for (Iterator i = validators.iterator(); i.hasNext(); ) {
            Map validator = (Map)i.next();
            String error = check(validator, value);
            if (error == null) continue;
            if (validator.get("errorMessage") != null) error = validator.get("errorMessage").toString();
            if (report == null) report = new ErrorReport();
            report.addError(fieldName, new ErrorMessage(error));
        }
        return report;
    }

    private static String check(Map validator, Object value) {
        String type = String.valueOf(validator.get("type"));
        if ("required".equals(type)) return value == null || "".equals(value) ? "Field is required" : null;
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
            return "integerRange".equals(type) || "isInteger".equals(type) ? "Must be a whole number." : "Must be a valid decimal.";
        }
        if ("isBoolean".equals(type)) {
            return value instanceof Boolean || s.equals("true") || s.equals("false") ? null : "Must be a true/false value.";
        }
        if ("lengthRange".equals(type)) {
            if (validator.get("min") != null && s.length() < Integer.parseInt(validator.get("min").toString())) return "Must be at least " + validator.get("min") + " characters";
            if (validator.get("max") != null && s.length() > Integer.parseInt(validator.get("max").toString())) return "Must be no more than " + validator.get("max") + " characters";
            return null;
        }
        if ("regexp".equals(type)) {
            return java.util.regex.Pattern.compile(String.valueOf(validator.get("expression"))).matcher(s).find() ? null : "Value does not match the required pattern";
        }
        if ("isOneOf".equals(type)) {
            List list = DataTools.makeListIfSingle(validator.get("list"));
            return list != null && list.contains(value) ? null : "Not a valid option";
        }
        return null;
    }
}
