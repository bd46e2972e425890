import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** City data with the English file found: the locale's order, in a JVM of its own. */
public class LocaleOrderTest {
    @Before
    public void freshPhone() {
        Phone.clearRecordStores();
    }

    @Test
    public void enUsOrderSortsNamesAndDefaultsAreFoundByName() throws Exception {
        System.setProperty("microedition.locale", "en-US");
        WorldClock app = Phone.start();
        String[] alphabetical = {"Berlin", "Dubai", "Honolulu", "London", "Los Angeles", "Moscow",
            "New Delhi", "New York", "Sydney", "Tokyo"};
        assertEquals(alphabetical.length, app.getAllCities().size());
        for (int i = 0; i < alphabetical.length; i++) {
            assertEquals(alphabetical[i], name(app.getAllCities().elementAt(i)));
        }
        String[] defaults = {"London", "New York", "Tokyo", "Sydney"};
        for (int i = 0; i < defaults.length; i++) {
            assertEquals(defaults[i], name(app.getSelectedCities().elementAt(i)));
        }
        assertEquals("SYD", app.findCity("Sydney").getStateCode());
    }

    @Test
    public void localeWithoutOrderKeepsFileOrder() throws Exception {
        // "en" is no prefix match for the "en-US" entry
        System.setProperty("microedition.locale", "en");
        WorldClock app = Phone.start();
        assertEquals("Honolulu", name(app.getAllCities().elementAt(0)));
        assertEquals("Sydney", name(app.getAllCities().elementAt(9)));
    }

    private static String name(Object city) {
        return ((CityEntry) city).getCityName();
    }
}
