/*
 * Keeps the program's fixed texts in one array indexed by id, and fills numbered markers in them
 * on request. Its class initializer reads the device locale once and stores its language part in
 * language, which never changes after that.
 */
package com.nokia.mid.appl.wocl;

/**
 * The program's texts, by number, and the language that names the city-name file.
 */
public final class Resources {
    /** Language part of microedition.locale ("en" for "en-US"), or "xx" where it is unset. */
    public static final String language;

    static {
        String locale = System.getProperty("microedition.locale");
        if (locale == null) {
            language = "xx";
        } else {
            // Cuts at the first dash only, so "pt-BR-x" gives "pt", while a locale without a dash,
            // such as "de", is kept whole.
            int dash = locale.indexOf('-');
            language = dash == -1 ? locale : locale.substring(0, dash);
        }
    }

    /**
     * The ids are the array positions, so inserting or reordering an entry shifts every id after
     * it.
     */
    private static final String[] TEXTS = {
        /* 0 */ "World Clock 1.0\nThe time in four cities of the world, on a map of day and night.",
        /* 1 */ "12 hour",
        /* 2 */ "The clock now shows 12-hour time.",
        /* 3 */ "24 hour",
        /* 4 */ "The clock now shows 24-hour time.",
        /* 5 */ "Selected cities",
        /* 6 */ "Selected cities",
        /* 7 */ "Code",
        /* 8 */ "City",
        /* 9 */ "Region",
        /* 10 */ "Details",
        /* 11 */ "City details",
        /* 12 */ "Abbreviation",
        /* 13 */ "Daylight saving ends",
        /* 14 */ "Daylight saving starts",
        /* 15 */ "Time format",
        /* 16 */ "Time format",
        /* 17 */ "Time zone",
        /* 18 */ "World Clock",
        /* 19 */ "Change",
        /* 20 */ "Choose a city",
        /* 21 */ "Home city",
        /* 22 */ "Home city",
        /* 23 */ "{0} is now the home city.",
        /* 24 */ "Back",
        /* 25 */ "DD.MM.YYYY",
        /* 26 */ "Exit",
        /* 27 */ "About",
        /* 28 */ "About",
        /* 29 */ "Menu",
        /* 30 */ "Select"
    };

    private Resources() {
    }

    /**
     * An id outside 0 to 30 throws ArrayIndexOutOfBoundsException.
     */
    public static String getString(int id) {
        return TEXTS[id];
    }

    /** The text with args[i] put in place of the marker {i}. */
    public static String getString(int id, String[] args) {
        String text = TEXTS[id];
        // A null args throws NullPointerException here, and an empty array returns the text
        // unchanged.
        for (int i = 0; i < args.length; i++) {
            String marker = "{" + i + "}";
            int at = text.indexOf(marker);
            if (at != -1) {
                // Only the first occurrence of each marker is replaced. An arg that itself holds a
                // later marker such as "{1}" is replaced in a later pass. Example: id 23 with
                // {"Sydney"} gives "Sydney is now the home city.".
                text = text.substring(0, at) + args[i] + text.substring(at + marker.length());
            }
        }
        return text;
    }
}
