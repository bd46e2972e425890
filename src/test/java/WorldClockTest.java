/*
 * Checks each job of the clock through a fresh launch: the app's getters, the screens and their
 * titles, and pixel colours read from the clock's offscreen buffer. Every test starts from empty
 * record stores, so the defaults of a first start apply unless the test saves something itself.
 * The pixel positions assume the 240 by 320 screen that Phone.launch sets. The menu indices below
 * follow the entry order asserted when the menu opens.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The jobs of the clock, run in MicroEmulator in a JVM of its own. */
public class WorldClockTest {
    static {
        // there is no /wocl_res.de: every start reads the fallback file
        System.setProperty("microedition.locale", "de-DE");
    }

    /**
     * The marker colours of selected-city slots 0 to 3, in slot order.
     */
    private static final int[] MARKER_COLOURS = {0xe02020, 0x20a020, 0xf09010, 0x2040e0};
    /**
     * The colour expected where nothing is drawn over the background.
     */
    private static final int BACKGROUND = 0x90a8c0;
    private static final int MENU_SELECTED_CITIES = 0;
    private static final int MENU_HOME_CITY = 1;
    private static final int MENU_TIME_FORMAT = 2;
    private static final int MENU_ABOUT = 3;

    @Before
    public void freshPhone() {
        Phone.clearRecordStores();
    }

    @Test
    public void startShowsSplashThenClock() throws Exception {
        WorldClock app = Phone.launch();
        Phone.await(SplashCanvas.class);
        // These values are read while the splash is still showing. An empty store gives ten
        // cities, four selected and the GMT+00:00 zone.
        assertEquals(10, app.getAllCities().size());
        assertEquals(4, app.getSelectedCities().size());
        assertEquals("GMT+00:00", app.getTimeZoneId());
        // After 2 s the splash must still be current. The clock must then appear within about 8 s
        // of launch: 3 s of sleep plus up to 5 s of polling.
        Thread.sleep(2000);
        assertTrue(WorldClock.currentScreen() instanceof SplashCanvas);
        Thread.sleep(1000);
        Phone.await(WorldClockCanvas.class);
    }

    @Test
    public void clockDrawsMarkersTimesAndTimeLineAndRedraws() throws Exception {
        WorldClock app = Phone.start();
        WorldClockCanvas clock = Phone.await(WorldClockCanvas.class);
        for (int i = 0; i < 4; i++) {
            CityEntry city = (CityEntry) app.getSelectedCities().elementAt(i);
            // Each selected city's marker is checked 4 px right of and below its map point, in its
            // slot's colour.
            assertEquals(MARKER_COLOURS[i], Phone.pixel(clock, city.getX() + 4, city.getY() + 4));
        }
        // time blocks under the names, 24-hour form: no AM/PM image right of them
        assertEquals(0x303030, Phone.pixel(clock, 12, 190));
        assertEquals(0x303030, Phone.pixel(clock, 122, 258));
        // In 24-hour form, this spot right of the time block is still background.
        assertEquals(BACKGROUND, Phone.pixel(clock, 100, 192));
        int line = timeLine(clock);
        assertTrue(line >= 0);
        // At the time line's x, row 10 is expected grey, not white.
        assertEquals(0x7f7f7f, Phone.pixel(clock, line, 10));
        assertTrue("Menu label", painted(clock, 10, 0x4cb113));
        assertTrue("Exit label", painted(clock, 180, 0xffffff));

        CityEntry first = (CityEntry) app.getSelectedCities().elementAt(0);
        // The vector is changed directly, with no call that asks for a redraw. The 10.5 s sleep
        // therefore expects the clock to repaint on its own within that time.
        app.getSelectedCities().setElementAt(app.findCity("Honolulu"), 0);
        Thread.sleep(10500);
        assertEquals(MARKER_COLOURS[0], Phone.pixel(clock, 15, 68));
        // The old city's marker spot must be background again after the repaint.
        assertEquals(BACKGROUND, Phone.pixel(clock, first.getX() + 4, first.getY() + 4));
    }

    @Test
    public void exitSavesSelectionAndSettingsForNextStart() throws Exception {
        WorldClock app = Phone.start();
        app.setCityAt(app.findCity("Dubai"), 1);
        app.setTwelveHour(12);
        app.applyCity(app.findCity("Sydney"));
        // Exit comes from the key on the clock, and afterwards a different MIDlet (or none) is
        // current.
        Phone.key(WorldClock.currentScreen(), Phone.EXIT_KEY);
        assertNotEquals(app, org.microemu.MIDletBridge.getCurrentMIDlet());

        WorldClock next = Phone.start();
        assertArrayEquals(new String[] {"London", "Dubai", "Tokyo", "Sydney"},
            Phone.names(next.getSelectedCities()));
        assertTrue(next.isTwelveHour());
        // The saved home city is restored as Sydney's zone, and its daylight flag follows Sydney's
        // present state.
        assertEquals("GMT+10:00", next.getTimeZoneId());
        assertEquals(app.findCity("Sydney").isDaylightTime(), next.isDaylightSaving());
    }

    @Test
    public void exitSavesSettingsAfterAnUnreadableSettingsRecord() throws Exception {
        WorldClock app = Phone.start();
        RecordStore store = RecordStore.openRecordStore("timezone", true);
        // A three-byte record is added to the "timezone" store, and the app ends via
        // notifyDestroyed rather than the exit key. The next start must cope with that record, and
        // a later exit must still save the 12-hour setting.
        store.addRecord(new byte[] {0, 9, 'G'}, 0, 3);
        store.closeRecordStore();
        app.notifyDestroyed();

        WorldClock next = Phone.start();
        next.setTwelveHour(12);
        Phone.key(WorldClock.currentScreen(), Phone.EXIT_KEY);
        assertTrue(Phone.start().isTwelveHour());
    }

    @Test
    public void menuKeyOpensMenuAndBackReturns() throws Exception {
        Phone.start();
        Phone.key(WorldClock.currentScreen(), Phone.MENU_KEY);
        MainMenu menu = Phone.await(MainMenu.class);
        assertArrayEquals(new String[] {"Selected cities", "Home city", "Time format", "About"},
            Phone.entries(menu));
        Phone.command("Back");
        Phone.await(WorldClockCanvas.class);
    }

    @Test
    public void selectedCityIsReplacedFromAllCities() throws Exception {
        WorldClock app = openMenu();
        Phone.choose(MENU_SELECTED_CITIES);
        List selected = Phone.await(List.class, "Selected cities");
        assertArrayEquals(new String[] {"London", "New York", "Tokyo", "Sydney"}, Phone.entries(selected));
        // Slot 2 (Tokyo) is chosen. In the fallback file order, index 4 of the full list is
        // Berlin, which replaces it.
        Phone.choose(2);
        assertEquals(10, Phone.await(List.class, "Choose a city").size());
        Phone.choose(4);
        List updated = Phone.await(List.class, "Selected cities");
        assertArrayEquals(new String[] {"London", "New York", "Berlin", "Sydney"}, Phone.entries(updated));
        // The slot holds the same CityEntry object that findCity returns.
        assertSame(app.findCity("Berlin"), app.getSelectedCities().elementAt(2));
        WorldClockCanvas clock = Phone.clock(app);
        // After the swap, this fixed point on the map must carry slot 2's colour.
        assertEquals(MARKER_COLOURS[2], Phone.pixel(clock, 129, 47));
    }

    @Test
    public void detailsShowCityAndReturnToTheAskingList() throws Exception {
        openMenu();
        Phone.choose(MENU_HOME_CITY);
        List all = Phone.await(List.class, "Home city");
        // Index 3 is London in the fallback file order.
        all.setSelectedIndex(3, true);
        Phone.command("Details");
        Form london = Phone.await(Form.class);
        assertEquals("City details", london.getTitle());
        String[] expected = {"City", "London", "Code", "LON", "Region", "United Kingdom",
            "Abbreviation", "GMT", "Time zone", "+00:00"};
        for (int i = 0; i < 5; i++) {
            StringItem item = (StringItem) london.get(i);
            assertEquals(expected[2 * i], item.getLabel());
            assertEquals(expected[2 * i + 1], item.getText());
        }
        StringItem change = (StringItem) london.get(5);
        assertTrue(change.getLabel().startsWith("Daylight saving"));
        // The sixth item is a change line holding an unpadded date or "---".
        assertTrue(change.getText(), change.getText().matches("\\d{1,2}\\.\\d{1,2}\\.\\d{4}|---"));
        Phone.command("Back");
        // Back returns the same List instance, not a new one.
        assertSame(all, Phone.await(List.class, "Home city"));

        // Index 8 is Tokyo. Its form has only five items, so no daylight-saving line is shown for
        // it.
        all.setSelectedIndex(8, true);
        Phone.command("Details");
        Form tokyo = Phone.await(Form.class);
        assertEquals("Tokyo", ((StringItem) tokyo.get(0)).getText());
        assertEquals(5, tokyo.size());
        Phone.command("Back");
        Phone.await(List.class, "Home city");
        Phone.command("Back");
        Phone.await(MainMenu.class);
        Phone.choose(MENU_SELECTED_CITIES);
        List selected = Phone.await(List.class, "Selected cities");
        // No entry is chosen first here; Details acts on whatever entry the list has selected.
        Phone.command("Details");
        Phone.await(Form.class, "City details");
        Phone.command("Back");
        assertSame(selected, Phone.await(List.class, "Selected cities"));
    }

    @Test
    public void homeCitySetsZoneConfirmsAndRedrawsClock() throws Exception {
        WorldClock app = openMenu();
        WorldClockCanvas clock = Phone.clock(app);
        int lineBefore = timeLine(clock);
        Phone.choose(MENU_HOME_CITY);
        Phone.await(List.class, "Home city");
        Phone.choose(2);
        Alert alert = Phone.await(Alert.class);
        assertEquals("Home city", alert.getTitle());
        assertTrue(alert.getString(), alert.getString().indexOf("New York") != -1);
        assertEquals("GMT-05:00", app.getTimeZoneId());
        assertEquals(app.findCity("New York").isDaylightTime(), app.isDaylightSaving());
        // five hours west move the time line 50 px left
        int moved = (lineBefore - timeLine(clock) + 240) % 240;
        assertTrue("moved " + moved, moved >= 49 && moved <= 51);
        // After the confirmation alert, the app returns to the menu by itself.
        Phone.await(MainMenu.class);
    }

    @Test
    public void timeFormatIsPreselectedConfirmedAndFollowed() throws Exception {
        WorldClock app = openMenu();
        Phone.choose(MENU_TIME_FORMAT);
        List format = Phone.await(List.class, "Time format");
        assertArrayEquals(new String[] {"12 hour", "24 hour"}, Phone.entries(format));
        // A first start preselects index 1, "24 hour".
        assertEquals(1, format.getSelectedIndex());
        Phone.choose(0);
        assertEquals("The clock now shows 12-hour time.", Phone.await(Alert.class).getString());
        assertTrue(app.isTwelveHour());
        WorldClockCanvas clock = Phone.clock(app);
        // This spot was background in 24-hour form (see 401), and now holds a white or black AM/PM
        // pixel.
        int amPm = Phone.pixel(clock, 100, 192);
        assertTrue(Integer.toHexString(amPm), amPm == 0xffffff || amPm == 0);

        Phone.await(MainMenu.class);
        Phone.choose(MENU_TIME_FORMAT);
        // Reopening the list preselects the format now in use.
        assertEquals(0, Phone.await(List.class, "Time format").getSelectedIndex());
    }

    @Test
    public void aboutShowsTextAndBackReturnsToMenu() throws Exception {
        openMenu();
        Phone.choose(MENU_ABOUT);
        Form about = Phone.await(Form.class);
        assertEquals("About", about.getTitle());
        assertTrue(((StringItem) about.get(0)).getText().startsWith("World Clock"));
        Phone.command("Back");
        Phone.await(MainMenu.class);
    }

    @Test
    public void cityDataFromFallbackFileKeepsFileOrder() throws Exception {
        // an order is given for en-US, but the language file was not found
        System.setProperty("microedition.locale", "en-US");
        WorldClock app = Phone.start();
        assertArrayEquals(new String[] {"Honolulu", "Los Angeles", "New York", "London", "Berlin",
            "Moscow", "Dubai", "New Delhi", "Tokyo", "Sydney"}, Phone.names(app.getAllCities()));
        assertEquals("Australia", app.findCity("Sydney").getRegionName());
        assertEquals("GMT+05:30", app.findCity("New Delhi").getTimeZoneId());
    }

    /**
     * Returns with the main menu current, on top of a started clock.
     */
    private static WorldClock openMenu() throws Exception {
        WorldClock app = Phone.start();
        Phone.key(WorldClock.currentScreen(), Phone.MENU_KEY);
        Phone.await(MainMenu.class);
        return app;
    }

    /** Whether a soft-key label left at x, 50 px wide, has pixels of that colour. */
    private static boolean painted(WorldClockCanvas clock, int x, int colour) throws Exception {
        // Scans 50 columns by rows 292 to 311, up to 1,000 pixel reads, and stops at the first
        // match.
        for (int i = x; i < x + 50; i++) {
            for (int y = 292; y < 312; y++) {
                if (Phone.pixel(clock, i, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The x of the white time line over the map, or -1. */
    private static int timeLine(WorldClockCanvas clock) throws Exception {
        // Returns the leftmost white pixel in row 100, so any other white pixel left of the line
        // in that row would be taken for it.
        for (int x = 0; x < 240; x++) {
            if (Phone.pixel(clock, x, 100) == 0xffffff) {
                return x;
            }
        }
        return -1;
    }
}
