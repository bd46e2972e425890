/*
 * Drives WorldClock inside MicroEmulator's headless runner on a 240 by 320 device with file-based
 * record stores. It reaches the emulator's private members by reflection to press keys, fire
 * commands and read the clock's offscreen pixels. await polls WorldClock.currentScreen, so every
 * action is followed by a wait for the expected screen. Tests clear record stores before launch or
 * start, and start is launch plus a key press on the splash.
 */
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator, headless, and works its screens as a user would. */
final class Phone {
    static final int MENU_KEY = -6;
    static final int EXIT_KEY = -7;

    private Phone() {
    }

    /** Starts WorldClock, record stores kept under the test's user.home. */
    static WorldClock launch() {
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
            "--rms", "file", "WorldClock"});
        return (WorldClock) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts WorldClock and dismisses the splash with a key. */
    static WorldClock start() throws Exception {
        WorldClock app = launch();
        // keyPressed is called directly on the splash with key code 0, outside the emulator's
        // event queue.
        key(await(SplashCanvas.class), 0);
        await(WorldClockCanvas.class);
        return app;
    }

    static void clearRecordStores() {
        // Removes the directory tree recursively, so the next launch finds no stored selection or
        // settings.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file or a missing path, so the guard ends recursion
        // for both. Children go first because File.delete fails on a non-empty directory.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    static <T> T await(Class<T> type) throws InterruptedException {
        return await(type, null);
    }

    /** Waits for a screen of the given class, and title where one is given, to be current. */
    @SuppressWarnings("unchecked")
    static <T> T await(Class<T> type, String title) throws InterruptedException {
        // The wait is at most 100 tries of 50 ms, about 5 seconds, before the test fails.
        for (int i = 0; i < 100; i++) {
            Displayable current = WorldClock.currentScreen();
            // A null title accepts any title.
            if (type.isInstance(current) && (title == null || title.equals(current.getTitle()))) {
                return (T) current;
            }
            Thread.sleep(50);
        }
        // fail throws AssertionError, so the null return below is never reached.
        fail("expected " + type.getSimpleName() + " " + title + ", shown: " + WorldClock.currentScreen());
        return null;
    }

    static void key(Object canvas, int keyCode) throws Exception {
        // getDeclaredMethod searches only the runtime class itself, so that class must declare
        // keyPressed. An inherited one causes NoSuchMethodException.
        Method keyPressed = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
        keyPressed.setAccessible(true);
        keyPressed.invoke(canvas, keyCode);
    }

    static WorldClockCanvas clock(WorldClock app) throws Exception {
        return (WorldClockCanvas) field(WorldClock.class, "clock").get(app);
    }

    /** Selects an entry of the current list and gives its select command. */
    static void choose(int index) throws Exception {
        List list = (List) WorldClock.currentScreen();
        list.setSelectedIndex(index, true);
        // The listener runs on the test thread with the List's private select command, as if the
        // select key had been pressed on the just-selected entry.
        listener(list).commandAction((Command) field(List.class, "selCommand").get(list), list);
    }

    /** Gives the command with that label on the current screen. */
    static void command(String label) throws Exception {
        Displayable screen = WorldClock.currentScreen();
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(screen);
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            // The first command whose label equals the given one is fired.
            if (command.getLabel().equals(label)) {
                listener(screen).commandAction(command, screen);
                return;
            }
        }
        fail("no command " + label + " on " + screen);
    }

    private static CommandListener listener(Displayable screen) throws Exception {
        Method getListener = Displayable.class.getDeclaredMethod("getCommandListener");
        getListener.setAccessible(true);
        return (CommandListener) getListener.invoke(screen);
    }

    static String[] entries(List list) {
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = list.getString(i);
        }
        return entries;
    }

    static String[] names(Vector cities) {
        String[] names = new String[cities.size()];
        for (int i = 0; i < names.length; i++) {
            // Each element must be a CityEntry, or the cast throws ClassCastException.
            names[i] = ((CityEntry) cities.elementAt(i)).getCityName();
        }
        return names;
    }

    /** The colour of a pixel that the clock has painted, read between two refreshes. */
    static int pixel(WorldClockCanvas clock, int x, int y) throws Exception {
        Image buffer = (Image) field(GameCanvas.class, "offscreenBuffer").get(clock);
        int[] rgb = new int[1];
        // Holding the canvas's monitor keeps the read from overlapping painting that locks the
        // same object.
        synchronized (clock) {
            buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        }
        // The alpha byte is dropped, so results compare with plain 0xRRGGBB constants.
        return rgb[0] & 0xffffff;
    }

    private static Field field(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
