import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas, hands on the application properties and ends the
 * application when the canvas quits.
 */
public final class SharapovaTennisdbi extends MIDlet
{

	/**
	 * The running MIDlet
	 */
	private static SharapovaTennisdbi instance;

	/**
	 * The game canvas
	 */
	private TennisCanvas canvas;

	/**
	 * Creates the MIDlet
	 */
	public SharapovaTennisdbi() {
		instance = this;
	}

	/**
	 * Creates the canvas once and shows it
	 */
	protected void startApp() {
		if (null == canvas) {
			canvas = new TennisCanvas();
			// The host's serviceRepaints, which the canvas's showNotify calls, needs a current
			// screen, and there is none before the first one is shown: a blank one goes first.
			Display.getDisplay(this).setCurrent(new Form(""));
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	/**
	 * Nothing to do: the host calls the canvas's hideNotify
	 */
	protected void pauseApp() {
	}

	/**
	 * Stops the game loop, which then saves and quits
	 * 
	 * @param unconditional
	 */
	protected void destroyApp(boolean unconditional) {
		if (null != canvas) {
			canvas.running = false;
		}
	}

	/**
	 * Returns an application property
	 * 
	 * @param key
	 * @return the property, or null
	 */
	public static String getProperty(String key) {
		return instance.getAppProperty(key);
	}

	/**
	 * Releases the canvas and ends the MIDlet
	 */
	public static void quit() {
		instance.canvas.release();
		instance.notifyDestroyed();
	}
}
