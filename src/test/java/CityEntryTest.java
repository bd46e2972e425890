/*
 * Builds CityEntry objects whose four change strings are dated a few days before or after today,
 * then checks isDaylightTime and the two change texts against that. change writes a day as
 * two-digit day, two-digit month and year, with ".12" appended. text writes the same day unpadded,
 * which is the form the entry's texts are expected in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/** Daylight time and the change dates, with changes set around now. */
public class CityEntryTest {
    /**
     * 86,400,000 ms, which still fits in an int.
     */
    private static final int DAY = 24 * 60 * 60 * 1000;

    @Test
    public void daylightTimeRunsFromFirstToSecondAndThirdToFourthChange() {
        // A negative day count puts a change in the past. Daylight time is expected after one or
        // three past changes, and not after zero, two or four.
        assertFalse(city(2, 4, 6, 8).isDaylightTime());
        assertTrue(city(-2, 4, 6, 8).isDaylightTime());
        assertFalse(city(-4, -2, 6, 8).isDaylightTime());
        assertTrue(city(-6, -4, -2, 8).isDaylightTime());
        assertFalse(city(-8, -6, -4, -2).isDaylightTime());
    }

    @Test
    public void changeTextsNameTheNextStartAndEndOrDashes() {
        // The next text names the coming first or third change, and the following text names the
        // coming second or fourth. Once only the fourth is ahead, the next text is "---".
        CityEntry beforeFirst = city(2, 4, 6, 8);
        assertEquals(text(2), beforeFirst.getNextChangeText());
        assertEquals(text(4), beforeFirst.getFollowingChangeText());
        CityEntry betweenSeasons = city(-4, -2, 6, 8);
        assertEquals(text(6), betweenSeasons.getNextChangeText());
        assertEquals(text(8), betweenSeasons.getFollowingChangeText());
        CityEntry inLastSeason = city(-6, -4, -2, 8);
        assertEquals("---", inLastSeason.getNextChangeText());
        assertEquals(text(8), inLastSeason.getFollowingChangeText());
        assertEquals("---", city(-8, -6, -4, -2).getFollowingChangeText());
    }

    @Test
    public void missingChangesMeanNoDaylightTime() {
        CityEntry nan = new CityEntry(0, "Tokyo", "Japan", "TYO", "JST", "GMT+09:00", 213, 58,
            "nan", "nan", "nan", "nan");
        CityEntry empty = new CityEntry(0, "Tokyo", "Japan", "TYO", "JST", "GMT+09:00", 213, 58,
            change(-2), change(2), "", change(6));
        // Both entries fail isValid: one has "nan" in every change, the other an empty third
        // change. Either way there is no daylight time, and both texts are dashes.
        CityEntry[] cities = {nan, empty};
        for (int i = 0; i < cities.length; i++) {
            assertFalse(cities[i].isValid());
            assertFalse(cities[i].isDaylightTime());
            assertEquals("---", cities[i].getNextChangeText());
            assertEquals("---", cities[i].getFollowingChangeText());
        }
    }

    /**
     * Only the four changes vary; the London fields and the map position are fixed.
     */
    private static CityEntry city(int first, int second, int third, int fourth) {
        return new CityEntry(0, "London", "United Kingdom", "LON", "GMT", "GMT+00:00", 120, 48,
            change(first), change(second), change(third), change(fourth));
    }

    private static Calendar day(int days) {
        Calendar calendar = Calendar.getInstance();
        // The long cast keeps the product from overflowing: 25 days in int would be 2,160,000,000,
        // above Integer.MAX_VALUE.
        calendar.setTimeInMillis(System.currentTimeMillis() + (long) days * DAY);
        return calendar;
    }

    private static String change(int days) {
        Calendar c = day(days);
        return two(c.get(Calendar.DAY_OF_MONTH)) + "." + two(c.get(Calendar.MONTH) + 1) + "."
            + c.get(Calendar.YEAR) + ".12";
    }

    /**
     * For the 5th of the third month, change gives "05.03.", the year and ".12", while text gives
     * "5.3." and the year.
     */
    private static String text(int days) {
        Calendar c = day(days);
        return c.get(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR);
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : "" + n;
    }
}
