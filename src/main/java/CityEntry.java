/*
 * Holds one city's display data and four daylight-saving change times, each a string read by fixed
 * character positions as day, month, year and hour. The constructor marks the entry invalid when
 * any change string is empty or starts with "nan", and every time query then returns a neutral
 * answer. The daylight state and the change labels compare the current clock against the four
 * times in turn, so they rely on those times being in ascending order: start of a daylight period,
 * its end, start of the next period, its end.
 */
import com.nokia.mid.appl.wocl.LocalizedText;

import java.util.Calendar;

public final class CityEntry {
    private String cityName;
    private String regionName;
    private String stateCode;
    private String abbreviation;
    private String timeZoneId;
    private boolean valid = true;
    private String changeTime1;
    private String changeTime2;
    private String changeTime3;
    private String changeTime4;
    private int x;
    private int y;

    public CityEntry(int id, String city, String region, String state, String abbr, String timezone, int px, int py, String firstChange, String secondChange, String thirdChange, String fourthChange) {
        this.cityName = city;
        this.regionName = region;
        this.stateCode = state;
        this.abbreviation = abbr;
        this.timeZoneId = timezone;
        this.x = px;
        this.y = py;
        this.changeTime1 = firstChange;
        this.changeTime2 = secondChange;
        this.changeTime3 = thirdChange;
        this.changeTime4 = fourthChange;
        // A null change string throws NullPointerException here rather than marking the entry
        // invalid.
        if (this.changeTime1.startsWith("nan") || this.changeTime2.startsWith("nan") || this.changeTime3.startsWith("nan") || this.changeTime4.startsWith("nan")) {
            this.valid = false;
        }

        if (this.changeTime1.length() == 0 || this.changeTime2.length() == 0 || this.changeTime3.length() == 0 || this.changeTime4.length() == 0) {
            this.valid = false;
        }

    }

    public final String getCityName() {
        return this.cityName;
    }

    public final String getRegionName() {
        return this.regionName;
    }

    public final String getStateCode() {
        return this.stateCode;
    }

    public final String getAbbreviation() {
        return this.abbreviation;
    }

    public final String getTimeZoneId() {
        return this.timeZoneId;
    }

    /**
     * The canvas anchors the marker image's top-left at this point, so the marker starts 4 px left
     * of and above the stored position.
     */
    public final int getX() {
        return this.x - 4;
    }

    public final int getY() {
        return this.y - 4;
    }

    public final boolean isValid() {
        return this.valid;
    }

    /**
     * Walks the change times in order. Before the first is standard time, up to the second is
     * daylight, up to the third is standard, up to the fourth is daylight, and after it is
     * standard again. For example, with times in March, October, next March and next October, a
     * day in July returns true and a day in December returns false.
     */
    public final boolean isDaylightTime() {
        if (!this.valid) {
            return false;
        } else {
            Calendar now = Calendar.getInstance();
            if (now.before(parseCalendar(this.changeTime1))) {
                return false;
            } else if (now.before(parseCalendar(this.changeTime2))) {
                return true;
            } else if (now.before(parseCalendar(this.changeTime3))) {
                return false;
            } else {
                return now.before(parseCalendar(this.changeTime4));
            }
        }
    }

    /**
     * Gives the start of the coming daylight period: the first time if it is still ahead, else the
     * third, else "---" once both have passed.
     */
    public final String getNextChangeText() {
        if (!this.valid) {
            return "---";
        } else {
            Calendar now = Calendar.getInstance();
            if (now.before(parseCalendar(this.changeTime1))) {
                return formatDate(this.changeTime1);
            } else {
                return now.before(parseCalendar(this.changeTime3)) ? formatDate(this.changeTime3) : "---";
            }
        }
    }

    /**
     * Same scheme for period ends: the second time, else the fourth, else "---".
     */
    public final String getFollowingChangeText() {
        if (!this.valid) {
            return "---";
        } else {
            Calendar now = Calendar.getInstance();
            if (now.before(parseCalendar(this.changeTime2))) {
                return formatDate(this.changeTime2);
            } else {
                return now.before(parseCalendar(this.changeTime4)) ? formatDate(this.changeTime4) : "---";
            }
        }
    }

    /**
     * Replaces the first DD, MM and YYYY in the localized pattern with the parsed numbers. They
     * are appended as ints, so leading zeros drop: day "05" and month "03" become "5" and "3". A
     * placeholder missing from the pattern is skipped.
     */
    private static String formatDate(String raw) {
        String pattern = LocalizedText.get(25);
        int day = Integer.parseInt(raw.substring(0, 2));
        int dayIndex = pattern.indexOf("DD");
        if (dayIndex != -1) {
            pattern = pattern.substring(0, dayIndex) + day + pattern.substring(dayIndex + 2);
        }

        int month = Integer.parseInt(raw.substring(3, 5));
        int monthIndex = pattern.indexOf("MM");
        if (monthIndex != -1) {
            pattern = pattern.substring(0, monthIndex) + month + pattern.substring(monthIndex + 2);
        }

        int year = Integer.parseInt(raw.substring(6, 10));
        int yearIndex = pattern.indexOf("YYYY");
        if (yearIndex != -1) {
            pattern = pattern.substring(0, yearIndex) + year + pattern.substring(yearIndex + 4);
        }

        return pattern;
    }

    /**
     * Builds a Calendar in the default time zone at the given date and hour with minute 0. The
     * month is stored zero-based, hence the minus one. Seconds and milliseconds keep their values
     * from the moment of the call.
     */
    private static Calendar parseCalendar(String raw) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, Integer.parseInt(raw.substring(6, 10)));
        calendar.set(Calendar.MONTH, Integer.parseInt(raw.substring(3, 5)) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(raw.substring(0, 2)));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(raw.substring(11, 13)));
        calendar.set(Calendar.MINUTE, 0);
        return calendar;
    }
}
