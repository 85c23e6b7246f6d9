import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the MIDlet in MicroEmulator's headless host, record store in memory, and reaches its
 * canvas by reflection.
 */
final class Midlet
{

	/**
	 * Soft keys and arrows as the emulator's device sends them
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/**
	 * The host, kept so the MIDlet can be started again on the same record store
	 */
	final Common host;

	/**
	 * The running MIDlet
	 */
	MIDlet midlet;

	/**
	 * The running MIDlet's canvas
	 */
	Object canvas;

	/**
	 * Starts the host and the MIDlet with the project's JAD
	 */
	Midlet() throws Exception {
		Headless headless = new Headless();
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		host = (Common) field.get(headless);
		List params = new ArrayList();
		params.add("--rms");
		params.add("memory");
		params.add("--resizableDevice");
		params.add("240");
		params.add("320");
		params.add("--propertiesjad");
		params.add(new File("tennis.jad").getAbsolutePath());
		params.add("SharapovaTennisdbi");
		host.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		start();
	}

	/**
	 * Starts the MIDlet (again) and finds its canvas
	 */
	void start() throws Exception {
		host.initMIDlet(true);
		midlet = (MIDlet) field(MIDletResourceLoader.classLoader.loadClass("SharapovaTennisdbi"), "instance").get(null);
		canvas = get(midlet, "canvas");
	}

	/**
	 * Ends the MIDlet as the host does, and waits for its game loop to stop
	 */
	void destroy() throws Exception {
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		Thread.sleep(300);
	}

	/**
	 * Reads a field of the canvas, or of its class when static
	 */
	Object get(String name) throws Exception {
		return field(canvas.getClass(), name).get(canvas);
	}

	int getInt(String name) throws Exception {
		Object value = get(name);
		return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
	}

	/**
	 * Reads a field of an object of the MIDlet's classes
	 */
	static Object get(Object object, String name) throws Exception {
		return field(object.getClass(), name).get(object);
	}

	/**
	 * Reads a static field of one of the MIDlet's classes
	 */
	Object getStatic(String className, String name) throws Exception {
		return field(canvas.getClass().getClassLoader().loadClass(className), name).get(null);
	}

	static Field field(Class type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Presses and releases a key, a frame apart
	 */
	void press(int key) throws Exception {
		call("keyPressed", key);
		Thread.sleep(120);
		call("keyReleased", key);
		Thread.sleep(120);
	}

	/**
	 * Sends a key down or up through the host's display, as its keyboard does
	 */
	void call(String name, int key) throws Exception {
		if (null == MIDletBridge.getMIDletContext(midlet)) {
			return;
		}
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		if (name.equals("keyPressed")) {
			display.keyPressed(key);
		} else {
			display.keyReleased(key);
		}
	}

	/**
	 * Waits for the loading screen to finish
	 */
	void loaded() throws Exception {
		await("screen", -1, 9000);
		await("assetsLoaded", 0, 3000);
	}

	/**
	 * Goes from the start to the main menu in English
	 */
	void toMainMenu() throws Exception {
		loaded();
		press(FIRE);
		await("screen", 2, 2000);
		press(FIRE);
		await("screen", 8, 2000);
	}

	/**
	 * Turns the main menu's carousel to an item and selects it
	 */
	void choose(int item) throws Exception {
		while (((int[]) get("menuItems"))[getInt("menuCursor")] != item) {
			press(RIGHT);
		}
		press(FIRE);
		await("screen", item, 2000);
	}

	/**
	 * Keys in the about screen's sequence that toggles the cheat, and back to the main menu
	 */
	void toggleCheat() throws Exception {
		choose(14);
		int[] keys = {'*', '#', '6', '2', '7', '4', '2', '#'};
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
		}
		press(SOFT_RIGHT);
		await("screen", 8, 2000);
	}

	/**
	 * The match phase
	 */
	int phase() throws Exception {
		return ((Integer) getStatic("TennisCanvas", "phase")).intValue();
	}

	/**
	 * Plays a started match to its statistics screen with the cheat keys, '*' giving each game
	 * to the user and '#' to the opponent; the score messages' waits are cut short
	 */
	void cheatMatch(int key) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (getInt("screen") != 91 || phase() != 1) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the match does not end");
			}
			int phase = phase();
			if (phase == 3 || phase == 4) {
				field(canvas.getClass(), "stateStartTime").setLong(null, 0L);
				Thread.sleep(60);
			} else {
				press(phase == 2 ? key : FIRE);
			}
		}
	}

	/**
	 * Reads record 1 of a record store of the host
	 */
	static byte[] record(String store) throws Exception {
		RecordStore records = RecordStore.openRecordStore(store, false);
		byte[] data = records.getRecord(1);
		records.closeRecordStore();
		return data;
	}

	/**
	 * Creates a career from the main menu with a name typed on the keys, on its career screen
	 */
	void newCareer(int[] keys) throws Exception {
		choose(11);
		press(FIRE);
		await("screen", 36, 2000);
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
		}
		press(FIRE);
		await("screen", 39, 2000);
	}

	/**
	 * Leaves the career screen by its quit question, back to the main menu
	 */
	void quitCareer() throws Exception {
		press(SOFT_RIGHT);
		await("screen", 18, 2000);
		press(FIRE);
		await("screen", 8, 2000);
	}

	/**
	 * Waits until a canvas field holds a value
	 */
	void await(String name, int value, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (getInt(name) != value) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(name + " stays " + getInt(name) + ", not " + value);
			}
			Thread.sleep(50);
		}
	}
}
