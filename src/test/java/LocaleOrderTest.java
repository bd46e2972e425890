import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** City data with the English file found: the locale's order, in a JVM of its own. */
public class LocaleOrderTest {
    @Before
    public void freshPhone() {
        // Deletes the stored selection and settings, so each test starts from the defaults.
        Phone.clearRecordStores();
    }

    @Test
    public void enUsOrderSortsNamesAndDefaultsAreFoundByName() throws Exception {
        // Resources reads the locale once per JVM, when it loads. "en-US" and "en" both give it
        // the language "en".
        System.setProperty("microedition.locale", "en-US");
        WorldClock app = Phone.start();
        assertArrayEquals(new String[] {"Berlin", "Dubai", "Honolulu", "London", "Los Angeles",
            "Moscow", "New Delhi", "New York", "Sydney", "Tokyo"}, Phone.names(app.getAllCities()));
        assertArrayEquals(new String[] {"London", "New York", "Tokyo", "Sydney"},
            Phone.names(app.getSelectedCities()));
        assertEquals("SYD", app.findCity("Sydney").getStateCode());
    }

    @Test
    public void localeWithoutOrderKeepsFileOrder() throws Exception {
        // "en" is no prefix match for the "en-US" entry
        System.setProperty("microedition.locale", "en");
        WorldClock app = Phone.start();
        // Without an order, index 0 is Honolulu and index 9 is Sydney, as the file lists them.
        assertEquals("Honolulu", Phone.names(app.getAllCities())[0]);
        assertEquals("Sydney", Phone.names(app.getAllCities())[9]);
    }
}
