package com.belvenix.datasource;

/**
 * How a fetch matches text criteria, as a request's textMatchStyle names it.
 */
public enum TextMatchStyle {
    EXACT("exact"),
    EXACT_CASE("exactCase"),
    SUBSTRING("substring"),
    STARTS_WITH("startsWith");

    private final String value;

    TextMatchStyle(String value) {
        this.value = value;
    }

    /**
     * Gives the request's name, so findValueOf(style.toString()) returns the same style.
     */
    public String toString() {
        return value;
    }

    // the style a request names; null for none or an unknown name
    public static TextMatchStyle findValueOf(String value) {
        for (TextMatchStyle style : values()) {
            // The match is case-sensitive, so "Exact" matches nothing.
            if (style.value.equals(value)) return style;
        }
        return null;
    }
}
