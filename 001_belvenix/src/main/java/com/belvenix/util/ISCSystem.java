package com.belvenix.util;

/**
 * Runs system commands.
 */
public class ISCSystem {

    public static Process execute(String command) throws java.io.IOException {
        return Runtime.getRuntime().exec(command);
    }
}
