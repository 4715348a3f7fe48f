package com.belvenix.util;

import java.util.Date;

/**
 * A date that is sent to the client as a logical date, without its time of day.
 */
public class ISCDate extends Date {

    /**
     * Takes epoch milliseconds, like java.util.Date. Only the type marks the value as a date
     * without a time of day.
     */
    public ISCDate(long time) {
        super(time);
    }
}
