package com.belvenix.base;

/**
 * Superclass of the framework's classes: it starts the framework and holds the global configuration.
 */
public class Base {

    public static Config config;

    static {
        // Runs once, on first use of Base or any subclass, and config is read only after Init.go
        // returns.
        Init.go();
        config = Config.getGlobal();
    }
}
