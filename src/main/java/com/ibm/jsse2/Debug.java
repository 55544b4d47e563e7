package com.ibm.jsse2;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Tracing switch, read from the javax.net.debug system property: "all", or a
 * list of option names separated by commas, colons or spaces.
 */
public final class Debug {

    private Debug() {
    }

    /**
     * Returns a tracer when tracing is on for the option, else null.
     */
    public static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    /**
     * Tells whether tracing is on for the option.
     */
    public static boolean isOn(String option) {
        String value = System.getProperty("javax.net.debug", "");
        if (value.length() == 0) {
            return false;
        }
        List options = Arrays.asList(value.toLowerCase(Locale.ENGLISH).split("[,: ]+"));
        return options.contains("all")
                || options.contains(option.toLowerCase(Locale.ENGLISH));
    }
}
