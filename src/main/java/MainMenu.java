/*
 * Builds the settings menu over the clock: a four-item implicit list whose selection opens
 * sub-lists for the selected cities, all cities, 12/24-hour format and an about form. One
 * commandAction routes every command by which screen raised it. Each sub-screen lives in a field
 * that is rebuilt when opened and nulled on Back. Changing a selected city takes two steps:
 * choosing an entry in the selected-cities list stores slotIndex, and the later pick in the slot
 * list writes that slot through app.setCityAt. returnScreen remembers where the details form goes
 * back to.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import com.nokia.mid.appl.wocl.Resources;

public final class MainMenu extends List implements CommandListener
{
	private WorldClock app = null;
	private Displayable returnScreen = null;

	private List slotCityList = null;     // choose a city for the chosen slot
	private List cityChoiceList = null;   // the selected cities, choose a slot to change
	private List applyCityList = null;    // choose a city to apply to the clock
	private List formatList = null;       // screen to choose 12 hour/ 24 hour
	private Form cityDetailForm = null;   // show details of a city
	private Form aboutForm = null;

	// commonly used commands
	private Command backCommand = new Command(Resources.getString(24), Command.BACK, 0);
	private Command selectCommand = new Command(Resources.getString(30), Command.ITEM, 0);
	private Command chooseCommand = new Command(Resources.getString(19), Command.ITEM, 0);
	private Command detailsCommand = new Command(Resources.getString(10), Command.ITEM, 0);

	/**
	 * These defaults are replaced in the constructor by the indices that append returns, so the
	 * menu checks compare against the real positions.
	 */
	private int selectedCitiesItem = 0;
	private int cityPickerItem = 1;
	private int formatItem = 2;
	private int aboutItem = 3;

	/**
	 * Overwritten in showFormat with the indices returned when the two format entries are
	 * appended.
	 */
	private int twelveHourIndex = 0;
	private int twentyFourHourIndex = 1;

	/**
	 * Stays -1 until a slot is chosen; setCityAt ignores indices outside 0..4, so an unset slot
	 * writes nothing.
	 */
	private int slotIndex = -1;

	/** Constructor
	 * @param app - application that owns this screen.
	 */
	public MainMenu(WorldClock app)
	{
		// IMPLICIT lets a press on an item fire the select command set below, so one key both
		// picks and confirms.
		super(Resources.getString(18),List.IMPLICIT);
		this.app = app;

		// build the menu
		selectedCitiesItem = append(Resources.getString(5), null);
		cityPickerItem = append(Resources.getString(21), null);
		formatItem = append(Resources.getString(15), null);
		aboutItem = append(Resources.getString(27), null);

		setSelectCommand(selectCommand);
		addCommand(backCommand);
		setCommandListener(this);
		// The menu is built and shown at once, so each new MainMenu replaces the current screen;
		// Back-tracking starts from this screen.
		WorldClock.showScreen(this);
		returnScreen = this;
	}

	public final synchronized void commandAction(Command command, Displayable disp)
	{
		// The sub-screens share backCommand and selectCommand, so the displayable's identity is
		// what tells them apart; a screen whose field has been nulled matches no branch.
		if(disp == this)
			handleMainCommand(command);
		else if(disp == cityDetailForm)
			handleCityDetails(command);
		else if(disp == slotCityList)
			handleSlotPicker(command);
		else if(disp == cityChoiceList)
			handleSelectedCities(command);
		else if(disp == applyCityList)
			handleCityPicker(command);
		else if(disp == formatList)
			handleFormat(command);
		else if(disp == aboutForm)
			handleAbout(command);
	}
	// select option from menu

	private void handleMainCommand(Command command)
	{
		// Back leaves the menu for the clock canvas; the select test below cannot also match, so
		// nothing else runs.
		if(command == backCommand)
			app.returnToClock();

		// if selected, do the following
		if(command == selectCommand)
		{
			// select city in clock to display
			if(getSelectedIndex()== selectedCitiesItem)
				showSelectedCities();

			// choose a city to apply to the clock
			if(getSelectedIndex()== cityPickerItem)
				showCityPicker();

			// choose 12 hour or 24 hour
			if(getSelectedIndex()== formatItem)
				showFormat();

			// about view
			if(getSelectedIndex() == aboutItem)
				showAbout();
		}
	}

	/**
	 * List positions map straight to allCities because showCityPicker appended the names in Vector
	 * order.
	 */
	private void handleCityPicker(Command command)
	{
		if(command == backCommand)
		{
			setCommandListener(this);
			WorldClock.showScreen(this);
			applyCityList = null;
		}
		if(command == detailsCommand)
		{showCityDetails((CityEntry)(app.getAllCities()).elementAt(applyCityList.getSelectedIndex()));}
		else if(command == selectCommand)
		{applyCity((CityEntry)(app.getAllCities()).elementAt(applyCityList.getSelectedIndex()));}
	}

	private void handleAbout(Command command)
	{
		if(command == backCommand)
		{
			setCommandListener(this);
			WorldClock.showScreen(this);
			aboutForm = null;
		}
	}

	private void handleCityDetails(Command command)
	{
		if(command == backCommand)
		{
			// returnScreen was captured when the details form opened, so Back lands on whichever
			// list asked for the details.
			returnScreen.setCommandListener(this);
			WorldClock.showScreen(returnScreen);
			cityDetailForm = null;
		}
	}

	private void handleFormat(Command command)
	{
		if(command == backCommand)
		{
			WorldClock.showScreen(this);
			setCommandListener(this);
			formatList = null;
		}

		if(command == selectCommand)
		{showFormatResult();}
	}

	private void handleSlotPicker(Command command)
	{
		if(command == backCommand)
		{
			// Back from the slot list returns to the selected-cities list, not the main menu,
			// keeping the slot choice flow in one place.
			cityChoiceList.setCommandListener(this);
			WorldClock.showScreen(cityChoiceList);
			slotCityList = null;
		}
		else if(command == detailsCommand)
		{showCityDetails((CityEntry)(app.getAllCities()).elementAt(slotCityList.getSelectedIndex()));}
		else if(command == selectCommand)
		{setSlotCity((CityEntry)(app.getAllCities()).elementAt(slotCityList.getSelectedIndex()));}
	}

	private void handleSelectedCities(Command command)
	{
		if(command == backCommand)
		{
			setCommandListener(this);
			WorldClock.showScreen(this);
			cityChoiceList = null;
		}
		else if(command == detailsCommand)
		{showCityDetails((CityEntry)(app.getSelectedCities()).elementAt(cityChoiceList.getSelectedIndex()));}
		else if(command == chooseCommand)
		{
			// The slot must be stored before the picker opens; setSlotCity reads it after the user
			// picks a city.
			slotIndex = cityChoiceList.getSelectedIndex();
			showSlotPicker();
		}
	}

	// Command choices

	/** Show details about a city
	 * @param city - city to show
	 */
	private void showCityDetails(CityEntry city)
	{
		if(cityDetailForm != null)
			cityDetailForm = null;
		cityDetailForm = new Form(Resources.getString(11));
		String value = null;

		StringItem item = new StringItem(Resources.getString(8), city.getCityName());
		cityDetailForm.append(item);
		item = new StringItem(Resources.getString(7), city.getStateCode());
		cityDetailForm.append(item);
		item = new StringItem(Resources.getString(9), city.getRegionName());
		cityDetailForm.append(item);
		item = new StringItem(Resources.getString(12), city.getAbbreviation());
		cityDetailForm.append(item);

		// Zone ids with a GMT prefix lose it, so for example GMT+2 is shown as +2.
		value = city.getTimeZoneId();
		if(value.startsWith("GMT"))
			value = value.substring(3);

		item = new StringItem(Resources.getString(17), value);
		cityDetailForm.append(item);
		// Daylight lines appear only for valid entries: in daylight time the following change is
		// shown, otherwise the next change.
		if(city.isValid())
		{
			if(city.isDaylightTime())
			{
				item = new StringItem(Resources.getString(13), city.getFollowingChangeText());
				cityDetailForm.append(item);
			}
			else
			{
				item = new StringItem(Resources.getString(14), city.getNextChangeText());
				cityDetailForm.append(item);
			}
		}
		cityDetailForm.addCommand(backCommand);
		cityDetailForm.setCommandListener(this);
		// Captured before the form becomes current, so this is the list that requested the
		// details.
		returnScreen = WorldClock.currentScreen();
		WorldClock.showScreen(cityDetailForm);
	}

	/** Show about information
	 */
	private void showAbout()
	{
		aboutForm = new Form(Resources.getString(28));
		aboutForm.append(Resources.getString(0));
		aboutForm.addCommand(backCommand);
		aboutForm.setCommandListener(this);
		// The about form's Back always returns to this menu, whatever is stored here.
		returnScreen = WorldClock.currentScreen();
		WorldClock.showScreen(aboutForm);
	}

	/** Show list of cities to select for the clock
	 */
	private void showCityPicker()
	{
		if(applyCityList != null)
			applyCityList = null;

		// Rebuilt on every visit so the list reflects the current contents of allCities.
		applyCityList = new List(Resources.getString(22), List.IMPLICIT);
		applyCityList.addCommand(backCommand);
		applyCityList.addCommand(detailsCommand);
		applyCityList.setSelectCommand(selectCommand);
		Vector allCities = app.getAllCities();

		int c = allCities.size();
		for(int i = 0; i < c; i++)
		{
			CityEntry city = (CityEntry)allCities.elementAt(i);
			applyCityList.append(city.getCityName(), null);
		}

		applyCityList.setCommandListener(this);
		returnScreen = WorldClock.currentScreen();
		WorldClock.showScreen(applyCityList);
	}

	/** Open and populate the city list for selecting a city for the chosen
	 * slot.
	 */
	private void showSlotPicker()
	{
		if(slotCityList != null)
			slotCityList = null;

		slotCityList = new List(Resources.getString(20), List.IMPLICIT);
		slotCityList.addCommand(backCommand);
		slotCityList.addCommand(detailsCommand);
		slotCityList.setSelectCommand(selectCommand);
		Vector allCities = app.getAllCities();

		int c = allCities.size();
		for(int i = 0; i < c; i++)
		{
			CityEntry city = (CityEntry)allCities.elementAt(i);
			slotCityList.append(city.getCityName(), null);
		}

		slotCityList.setCommandListener(this);
		returnScreen = WorldClock.currentScreen();
		WorldClock.showScreen(slotCityList);
	}

	/** Show the currently selected cities
	 */
	private void showSelectedCities()
	{
		if(cityChoiceList != null)
			cityChoiceList = null;

		// Uses chooseCommand instead of selectCommand so the handler can start the slot flow
		// rather than apply a city.
		cityChoiceList = new List(Resources.getString(6), List.IMPLICIT);
		cityChoiceList.addCommand(backCommand);
		cityChoiceList.addCommand(detailsCommand);
		cityChoiceList.setSelectCommand(chooseCommand);
		Vector selectedCities = app.getSelectedCities();

		int c = selectedCities.size();
		for(int i = 0; i < c; i++)
		{
			CityEntry city = (CityEntry)selectedCities.elementAt(i);
			cityChoiceList.append(city.getCityName(), null);
		}

		cityChoiceList.setCommandListener(this);
		returnScreen = this;
		WorldClock.showScreen(cityChoiceList);
	}

	/** Show the format menu to select 12 hour or 24 hour format
	 */
	private void showFormat()
	{
		if(formatList != null)
			formatList = null;

		formatList = new List(Resources.getString(16), List.IMPLICIT);
		formatList.addCommand(backCommand);
		formatList.setSelectCommand(selectCommand);
		// The returned indices, 0 and 1 for a fresh list, let the current setting be preselected
		// and the choice later be matched.
		twelveHourIndex = formatList.append(Resources.getString(1), null);
		twentyFourHourIndex = formatList.append(Resources.getString(3), null);

		if(app.isTwelveHour())
			formatList.setSelectedIndex(twelveHourIndex, true);
		else
			formatList.setSelectedIndex(twentyFourHourIndex, true);
		formatList.setCommandListener(this);
		returnScreen = this;
		WorldClock.showScreen(formatList);
	}

	// apply the selected city to the clock
	private void applyCity(CityEntry city)
	{
		// The app takes the city's zone and daylight flag and refreshes the clock; the alert then
		// times out after 1500 ms back to this menu.
		app.applyCity(city);
		String title = Resources.getString(22);
		String message = Resources.getString(23,new String[] {city.getCityName()});
		Alert alert = new Alert(title, message,null,AlertType.CONFIRMATION);
		alert.setTimeout(1500);
		setCommandListener(this);
		returnScreen = this;
		WorldClock.showAlert(alert, this);
	}

	private void setSlotCity(CityEntry city)
	{
		// The list is rebuilt after the change so the slot shows the new city name; the old slot
		// list stays in its field.
		app.setCityAt(city, slotIndex);
		showSelectedCities();
	}

	private void showFormatResult()
	{
		String title = Resources.getString(16);
		// The message stays "error" only if the selection matches neither format index.
		String message = "error"; // default to a bad message

		if(formatList.getSelectedIndex() == twelveHourIndex)
		{
			message = Resources.getString(2);
			// setTwelveHour treats 12 as 12-hour and any other value as 24-hour, so 24 below turns
			// 12-hour display off.
			app.setTwelveHour(12);
		}
		if(formatList.getSelectedIndex() == twentyFourHourIndex)
		{
			message = Resources.getString(4);
			app.setTwelveHour(24);
		}

		Alert alert = new Alert(title, message,null,AlertType.CONFIRMATION);
		alert.setTimeout(1500);
		setCommandListener(this);
		returnScreen = this;
		WorldClock.showAlert(alert, this);

	}
}
