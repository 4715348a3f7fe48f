package com.belvenix.util;

import org.apache.commons.collections.SequencedHashMap;

/**
 * One validation error, sent to the client as {errorMessage: "..."}.
 */
public class ErrorMessage extends SequencedHashMap {

    /**
     * The map has the single key "errorMessage", so the client receives {errorMessage: "..."}.
     */
    public ErrorMessage(String errorMessage) {
        put("errorMessage", errorMessage);
    }

    /**
     * This is the message text alone. A null message gives "null".
     */
    public String toString() {
        return String.valueOf(get("errorMessage"));
    }
}
