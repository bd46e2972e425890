import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The splash screen
 *
 */
public final class SplashCanvas extends Canvas implements Runnable
{
	Image splashImage = null;
	WorldClock app = null;
	boolean dismissed = false;

	/** Constructor
	 */
	public SplashCanvas(WorldClock app)
	{
		setFullScreenMode(true);
		this.app = app;
		try
		{splashImage = Image.createImage("/startup.png");}
		catch(Exception ex)
		{ex.printStackTrace();}
	}

	// Canvas events

	/** Paint the splash and start the timer thread
	 */
	public final void showNotify()
	{
		// show the splash screen image
		repaint();

		// start the interval/timer thread
		new Thread(this).start();
	}

	/**
	 * When another screen replaces the splash, hideNotify fires and dismiss runs as well. The flag
	 * stops a second call to showClock.
	 */
	public final void hideNotify()
	{dismiss();}

	/** If the user presses a key while the splash is active
	 * dismiss the splash.
	 */
	protected final void keyPressed(int key)
	{
		if(isShown())
			dismiss();
	}

	public final void paint(Graphics g)
	{
		g.drawImage(splashImage, 0, 0,Graphics.TOP | Graphics.LEFT);
	}

	// internal methods

	/** Dismiss the splash screen
	 */
	private synchronized void dismiss()
	{
		// This method is synchronized, and the flag makes the dismissal run only once. The timer
		// thread, a key press and hideNotify can all call it.
		if(!dismissed)
		{
			dismissed = true;
			app.showClock();
		}
	}

	// Runnable methods

	public final void run()
	{
		try
		{
			Thread.sleep(3*1000); // three seconds
			dismiss();
		}
		catch(InterruptedException ex)
		{ex.printStackTrace();}
	}

}
