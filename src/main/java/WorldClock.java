import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.nokia.mid.appl.wocl.Resources;

/** World clock application
 *
 */
public class WorldClock extends MIDlet
{
	private SplashCanvas splash = null;
	private WorldClockCanvas clock = null;

	// application and UI access
	public static Display display = null;
	private String timeZoneId = null;
	private Vector selectedCities = null;
	private Vector allCities = null;

	private Timer refreshTimer = null;
	private boolean twelveHour = false;
	private boolean daylightSaving = false;

	/** Constructor
	 */
	public WorldClock()
	{

		// load time zone data
		allCities = new Vector();
		selectedCities = new Vector();
		// Order matters: city data must be loaded first, because loadSelectedCities looks codes up
		// in allCities and overwrites slots in the default selection.
		loadCityData();
		loadSettings();
		loadSelectedCities();

		// this triggers a refresh of the display every ten seconds
		refreshTimer = new Timer();
		// The first refresh runs after 100 ms and then every 10 s. refreshClock skips the call
		// while clock is still null during construction.
		refreshTimer.schedule(new TimerTask() {
			public final void run()
			{refreshClock();}
		}, 100, 10000);


		// create the splash screen
		splash = new SplashCanvas(this);

		// open the display
		display = Display.getDisplay(this);

		// show the splash screen and start it
		display.setCurrent(splash);

		// then prepare clock canvas but don't show it yet
		clock = new WorldClockCanvas(this);
		clock.refresh();
	}

	/** Starts the app
	 * The splash made current in the constructor is painted once the app is active.
	 */
	public void startApp()
	{splash.repaint();}

	/** Pauses the app
	 */
	public void pauseApp() {}

	/** Destroys the application
	 */
	public void destroyApp(boolean unconditional)
	{
		// The selection and settings are written to the record stores before the MIDlet reports
		// itself destroyed.
		saveSelectedCities();
		saveSettings();
		refreshTimer.cancel();
		notifyDestroyed();
	}

	// screen access methods

	/** Open and display the argument screen
	 * @param screen - Displayable to show
	 */
	public static void showScreen(Displayable screen)
	{display.setCurrent(screen);}

	/** Show an alert, followed by the given screen
	 * @param alert - alert to show
	 * @param displayable next to show
	 */
	public static void showAlert(Alert alert,Displayable displayable)
	{display.setCurrent(alert, displayable);}

	/** Return the currently open screen
	 */
	public static Displayable currentScreen()
	{return display.getCurrent();}

	// public *CALLED FROM OTHER OBJECTS* to return data & services

	/** Return the selected time zone Id
	 */
	public final String getTimeZoneId()
	{return timeZoneId;}

	/** Return the array of all cities in the data file
	 */
	public final Vector getAllCities()
	{return allCities;}

	/** Return the array of selected cities for the user
	 */
	public final Vector getSelectedCities()
	{return selectedCities;}

	/** Show the clock canvas
	 */
	public final void showClock()
	{display.setCurrent(clock);}

	/** Show the menu
	 */
	public final void showMainMenu()
	{new MainMenu(this);}

	/** Return to the clock
	 */
	public final void returnToClock()
	{display.setCurrent(clock);}

	/** Update the time zone along with all other items in the clock display
	 * settings & info
	 * @param city entry to set
	 */
	public final void applyCity(CityEntry city)
	{
		// This also replaces any time zone restored by loadSettings; the new value is saved in
		// destroyApp.
		timeZoneId = city.getTimeZoneId();
		daylightSaving = city.isDaylightTime();
		clock.refresh();
	}

	// Make 12 or 24 hour native time format and force the repaint of the display.
	public final void setTwelveHour(int twelveHour)
	{
		// Any value other than 12 selects the 24-hour format.
		this.twelveHour = (twelveHour == 12);
		clock.refresh();
	}

	// short query returns for other objects
	public final boolean isTwelveHour()
	{return twelveHour;}

	public final boolean isDaylightSaving()
	{return daylightSaving;}

	public final CityEntry findCity(String cityName)
	{
		int c = allCities.size();

		for(int i = 0; i < c; i++)
		{
			if(((CityEntry)allCities.elementAt(i)).getCityName().equals(cityName))
				return (CityEntry)allCities.elementAt(i);
		}
		return null;
	}

	public final void setCityAt(CityEntry city,int index)
	{
		// Only indices 0 through 4 are accepted. setElementAt still throws when the index is at or
		// beyond the current vector size.
		if(index < 0 || index > 4)
			return;
		selectedCities.setElementAt(city, index);
		clock.refresh();
	}

	// internal storage to load and store data and settings

	private void loadCityData()
	{
		int id = 0;
		String defaultCities[] = new String[4];
		String strpos = null;
		InputStream locis = null;
		InputStream setis = null;
		DataInputStream comlis = null;
		DataInputStream locdis = null;
		try
		{
			boolean found = true;
			locis = getClass().getResourceAsStream("/wocl_res."+Resources.language);
			setis = getClass().getResourceAsStream("/wocl_comm");
			if(locis == null)
			{
				found = false;
				// The fallback resource is read when no file exists for the current language.
				// found stays false, so the locale ordering is dropped further down.
				locis = getClass().getResourceAsStream("/wocl_res.xx");
			}
			if(locis != null && setis != null)
			{
				locdis = new DataInputStream(locis);
				comlis = new DataInputStream(setis);
				strpos = readLocalizedValue(comlis);
				if(!found)
					strpos = null;  // if not good, get rid of it!

				// set the default time zone
				timeZoneId = locdis.readUTF();

				// read in the names of the four default cities
				for(int i = 0; i < 4; i++)
				{
					defaultCities[i] = locdis.readUTF();
				}

				// read in the data sets until the end of the data
				while(true)
				{
					// Reads one city record per pass: two strings from the localized file, ten
					// from the common file, both streams advancing in step. The loop only ends
					// when a read throws, normally an EOFException at the end of the data, so the
					// catch below is the normal exit.
					CityEntry entry = new CityEntry(
							id++,
							locdis.readUTF(),
							locdis.readUTF(),

							comlis.readUTF(),
							comlis.readUTF(),
							comlis.readUTF(),

							Integer.parseInt(comlis.readUTF().trim()),
							Integer.parseInt(comlis.readUTF().trim()),

							comlis.readUTF().trim(),
							comlis.readUTF().trim(),
							comlis.readUTF().trim(),
							comlis.readUTF().trim()
					);
					allCities.addElement(entry);
				}
			}
		}
		catch(Exception e)  // the end of the data ends the loop
		{e.printStackTrace();}
		finally
		{
			try
			{
				// close streams
				if(comlis != null)
				{
					comlis.close();
					comlis = null;
				}
				if(locdis != null)
				{
					locdis.close();
					locdis = null;
				}

				// strpos stays null when the locale has no entry or the fallback resource file was
				// used, so the file order is kept.
				if(strpos != null)
				{
					// reorder the cities according to the order given for the locale
					int index;
					Vector data = allCities;

					// new vector
					allCities = new Vector();
					allCities.setSize(data.size());

					// each pair of hex digits gives the new position of the city
					for(int i = 0; i < data.size(); i++)
					{
						// Each city takes two hex characters of the order string, a one-based
						// target slot. With "0201", city 0 moves to slot 1 and city 1 to slot 0. A
						// string shorter than 2 * city count throws here and the remaining cities
						// are not reordered.
						index = Integer.parseInt(strpos.substring(i*2,(i+1)*2),16) - 1;
						allCities.setElementAt(data.elementAt(i), index);
					}
				}

				CityEntry entry;

				// find and store the default cities for the first four selected items
				for(int i = 0; i < 4; i++)
				{
					// Default cities are looked up by name only after any reordering, so they
					// match the final list. Names with no match are skipped, which can leave fewer
					// than four selected cities.
					if((entry = findCity(defaultCities[i])) != null)
						selectedCities.addElement(entry);
				}
			}
			catch(Exception e)
			{e.printStackTrace();}
		}
	}

	/** Internal utility function to read a count followed by that many
	 * entries, and return the part of the entry that follows the
	 * current locale prefix
	 */
	private static String readLocalizedValue(DataInputStream dis) throws IOException
	{
		int c;
		String value = null;
		// The locale is followed by ";" so a prefix such as "en" cannot match an entry for
		// "en-US".
		String local_name = System.getProperty("microedition.locale")+";";

		// The first string holds the number of entries. Every entry is read even after a match so
		// the stream ends up past the whole block, and a later matching entry replaces an earlier
		// one.
		c = Integer.parseInt(dis.readUTF().trim());
		for(int i = 0; i < c; i++)
		{
			String nextValue = dis.readUTF();
			if(nextValue.startsWith(local_name))
				value = nextValue.substring(local_name.length());
		}
		return value;
	}

	private void loadSelectedCities()
	{
		RecordStore store = null;

		try
		{
			store = RecordStore.openRecordStore("cities", true);
			ByteArrayInputStream bis = null;
			DataInputStream dis = null;

			try
			{
				int numRecords = store.getNumRecords();
				if(numRecords < 1)
				{
					store.closeRecordStore();
					store = null;
					return;
				}

				bis = new ByteArrayInputStream(store.getRecord(1));
				dis = new DataInputStream(bis);
				// Selected cities are stored by state code, not by city name. A stored code with
				// no match leaves that slot as loaded from the defaults.
				int size = allCities.size();
				String search_name = null;

				for(int i = 0; i < 4; i++)
				{
					boolean found = false;
					search_name = dis.readUTF();
					for(int j = 0; j < size && found == false; j++)
					{
						CityEntry entry = (CityEntry)allCities.elementAt(j);
						if(search_name.equals(entry.getStateCode()))
						{
							// setElementAt needs slot i to exist already, so this runs after
							// loadCityData has filled the default selection.
							selectedCities.setElementAt(entry, i);
							found = true;
						}
					}
				}
				dis.close();
				bis.close();
			}
			catch(IOException ex)
			{ex.printStackTrace();}
			store.closeRecordStore();
			store = null;
		}
		catch (RecordStoreException ex2)
		{ex2.printStackTrace();}

	}

	private synchronized void saveSelectedCities()
	{
		RecordStore store = null;

		try
		{
			// The store is deleted and recreated so it holds one record, which loadSelectedCities
			// always reads as record 1. If the store does not exist yet, deleteRecordStore throws
			// and nothing is saved.
			RecordStore.deleteRecordStore("cities");
			store = RecordStore.openRecordStore("cities", true);
			ByteArrayOutputStream bos = null;
			DataOutputStream dos = null;

			try
			{
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream(bos);
				int size = selectedCities.size();

				for(int i = 0; i < size; i++)
				{
					CityEntry entry = (CityEntry)selectedCities.elementAt(i);
					dos.writeUTF(entry.getStateCode());
				}

				store.addRecord(bos.toByteArray(), 0,bos.size());
				dos.close();
				bos.close();
			}
			catch(IOException ex)
			{ex.printStackTrace();}
			store.closeRecordStore();
			store = null;
		}
		catch (RecordStoreException ex)
		{ex.printStackTrace();}
	}

	private void loadSettings()
	{
		RecordStore store = null;

		try
		{
			store = RecordStore.openRecordStore("timezone", true);
			ByteArrayInputStream bis = null;
			DataInputStream dis = null;

			try
			{
				int numRecords = store.getNumRecords();
				if(numRecords < 1)
				{
					store.closeRecordStore();
					store = null;
					return;
				}

				bis = new ByteArrayInputStream(store.getRecord(1));
				dis = new DataInputStream(bis);
				timeZoneId = dis.readUTF();
				twelveHour = dis.readBoolean();
				daylightSaving = dis.readBoolean();
				dis.close();
				bis.close();
			}
			catch(IOException ex)
			{ex.printStackTrace();}
			store.closeRecordStore();
			store = null;
		}
		catch (RecordStoreException ex2)
		{ex2.printStackTrace();}

	}

	private synchronized void saveSettings()
	{
		RecordStore store = null;

		try
		{
			// This is the same delete-and-recreate pattern as the city store, keeping the settings
			// as record 1.
			RecordStore.deleteRecordStore("timezone");
			store = RecordStore.openRecordStore("timezone", true);
			ByteArrayOutputStream bos = null;
			DataOutputStream dos = null;

			try
			{
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream(bos);
				// Field order must match loadSettings: zone id, twelve-hour flag, daylight-saving
				// flag.
				dos.writeUTF(timeZoneId);
				dos.writeBoolean(twelveHour);
				dos.writeBoolean(daylightSaving);

				store.addRecord(bos.toByteArray(), 0,bos.size());
				dos.close();
				bos.close();
			}
			catch(IOException ex)
			{ex.printStackTrace();}
			store.closeRecordStore();
			store = null;
		}
		catch (RecordStoreException ex)
		{ex.printStackTrace();}
	}

	// called by the timer to refresh the clock
	public final void refreshClock()
	{if(clock != null) clock.refresh();}
}
