package com.nokia.mid.appl.wocl;

/**
 * The texts of Resources, as CityEntry and WorldClockCanvas ask for them.
 */
public final class LocalizedText {
    private LocalizedText() {
    }

    /**
     * Ids outside 0 to 30 throw ArrayIndexOutOfBoundsException, as in Resources.
     */
    public static String get(int id) {
        return Resources.getString(id);
    }
}
