package com.belvenix.log;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log4j PatternLayout that colors each message by its level with ANSI escape codes, for
 * consoles that show them. A log4j configuration names it as an appender's layout.
 */
public class ANSIColorizedPatternLayout extends PatternLayout {

    private static final String RESET = "\u001B[0m";

    private static boolean initialized = false;

    // turns coloring off where the console is not a terminal (for example when output is redirected)
    public static synchronized void initialize() {
        if (initialized) return;
        initialized = true;
        // System.console() is null when input or output is redirected, so coloring then stays off.
        enabled = System.console() != null;
    }

    private static boolean enabled = false;

    public String format(LoggingEvent event) {
        String text = super.format(event);
        // Until initialize runs, enabled is false and text is returned uncolored.
        if (!enabled) return text;
        return colorFor(event.getLevel()) + text + RESET;
    }

    private static String colorFor(Level level) {
        // Checks go from highest level down: ERROR and FATAL red, WARN yellow, INFO green, DEBUG
        // and below cyan.
        if (level.isGreaterOrEqual(Level.ERROR)) return "\u001B[31m";
        if (level.isGreaterOrEqual(Level.WARN)) return "\u001B[33m";
        if (level.isGreaterOrEqual(Level.INFO)) return "\u001B[32m";
        return "\u001B[36m";
    }
}
