import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Start-up and the language menu, through the running MIDlet
 */
public class StartTest
{

	/**
	 * The splash screens and loading pass, and a key leads to the language menu with the menu
	 * texts loaded
	 */
	@Test
	public void startsOnTheLanguageMenu() throws Exception {
		Midlet m = new Midlet();
		m.await("screen", -1, 9000);
		assertTrue(((Boolean) m.canvas.getClass().getMethod("isShown", new Class[0]).invoke(m.canvas, new Object[0])).booleanValue());
		m.await("assetsLoaded", 0, 3000);
		m.press(Midlet.FIRE);
		m.await("screen", 2, 2000);
		assertNotNull(m.get("textData"));
		assertEquals(1414, ((byte[]) m.get("textData")).length);
		m.destroy();
	}

	/**
	 * Choosing a language loads its texts and reaches the main menu
	 */
	@Test
	public void choosingALanguageReachesTheMainMenu() throws Exception {
		Midlet m = new Midlet();
		m.loaded();
		m.press(Midlet.FIRE);
		m.await("screen", 2, 2000);
		m.press(Midlet.DOWN);
		m.press(Midlet.FIRE);
		m.await("screen", 8, 2000);
		assertEquals(1, m.getInt("language"));
		assertEquals(1641, ((byte[]) m.get("textData")).length);
		m.destroy();
	}
}
