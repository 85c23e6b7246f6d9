import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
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
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		Field field = midlet.getClass().getDeclaredField("canvas");
		field.setAccessible(true);
		canvas = field.get(midlet);
	}

	/**
	 * Ends the MIDlet as the host does, and waits for its game loop to stop
	 */
	void destroy() throws Exception {
		MIDletBridge.getMIDletAccess().destroyApp(true);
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
		call("KEYPRESSED", key);
		Thread.sleep(120);
		call("KEYRELEASED", key);
		Thread.sleep(120);
	}

	/**
	 * Sends a key down or up through the host's display, as its keyboard does
	 */
	void call(String name, int key) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		if (name.equals("KEYPRESSED")) {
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
