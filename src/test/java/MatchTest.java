import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Quick matches, through the running MIDlet
 */
public class MatchTest
{

	/**
	 * Starts a quick match from the main menu with the saved settings (rule 0: best of three
	 * games) and leaves it waiting for a key
	 */
	static void startQuickMatch(Midlet m, boolean fromStart) throws Exception {
		if (fromStart) {
			m.toMainMenu();
		}
		m.press(Midlet.FIRE);
		m.await("screen", 9, 2000);
		m.press(Midlet.FIRE);
		m.await("softKeyLeft", 63, 2000);
		m.press(Midlet.FIRE);
		await(m, 6, 3000);
	}

	static void await(Midlet m, int phase, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (m.phase() != phase) {
			assertTrue("phase stays " + m.phase(), System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static int vector(Object owner, String field, String axis) throws Exception {
		return ((Integer) Midlet.get(Midlet.get(owner, field), axis)).intValue();
	}

	/**
	 * Plays a match with the keys to its end: serves, runs to the coming ball and strikes it
	 */
	@Test
	public void aQuickMatchIsPlayedToTheStatistics() throws Exception {
		Midlet m = new Midlet();
		startQuickMatch(m, true);
		Object engine = m.get("engine");
		Object user = ((Object[]) Midlet.get(engine, "players"))[0];
		int held = 0;
		long end = System.currentTimeMillis() + 300000;
		while (m.getInt("screen") != 91) {
			assertTrue(System.currentTimeMillis() < end);
			int phase = m.phase();
			if (phase == 3 || phase == 4) {
				// cuts the score message's wait short
				Midlet.field(m.canvas.getClass(), "stateStartTime").setLong(null, 0L);
			}
			if (phase == 5 || phase == 6) {
				m.press(Midlet.FIRE);
				continue;
			}
			int state = ((Integer) Midlet.get(user, "state")).intValue();
			if (phase == 2 && (state == 5 || state == -5)) {
				m.press('4');
				continue;
			}
			int want = 0;
			// runs to a ball that an opponent struck
			if (phase == 2 && ((Integer) Midlet.get(engine, "striker")).intValue() >= 2) {
				int dx = vector(engine, "ball", "x") - vector(user, "position", "x");
				int dz = vector(engine, "ball", "z") - vector(user, "position", "z");
				want = dx > 4000 ? Midlet.RIGHT : dx < -4000 ? Midlet.LEFT : 0;
				// returns the opponent's serves until one is returned, and then lets the ball go, so
				// the points stay short
				if (dz < 16000 && ((Boolean) Midlet.get(engine, "serveBall")).booleanValue()
						&& ((Integer) m.getStatic("MatchEngine", "returnCount")).intValue() == 0) {
					m.call("keyPressed", '4');
					m.call("keyReleased", '4');
				}
			}
			if (want != held) {
				if (held != 0) {
					m.call("keyReleased", held);
				}
				if (want != 0) {
					m.call("keyPressed", want);
				}
				held = want;
			}
			Thread.sleep(40);
		}
		assertTrue(((Integer) m.getStatic("MatchEngine", "pointsPlayed")).intValue() > 0);
		assertTrue(((Integer) m.getStatic("MatchEngine", "serveCount")).intValue() > 0);
		assertTrue(((Integer) m.getStatic("MatchEngine", "returnCount")).intValue() > 0);
		m.destroy();
	}

	/**
	 * The pause key opens the pause menu and resume returns to the rally; hiding and showing the
	 * canvas pauses it the same way
	 */
	@Test
	public void aMatchPausesAndResumes() throws Exception {
		Midlet m = new Midlet();
		startQuickMatch(m, true);
		m.press(Midlet.FIRE);
		await(m, 2, 2000);
		m.press(Midlet.SOFT_LEFT);
		await(m, 1, 2000);
		assertEquals(16, m.getInt("screen"));
		m.press(Midlet.FIRE);
		await(m, 2, 2000);
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		display.setCurrent(new Form(""));
		await(m, 1, 2000);
		assertEquals(16, m.getInt("screen"));
		display.setCurrent((javax.microedition.lcdui.Displayable) m.canvas);
		Thread.sleep(300);
		m.press(Midlet.FIRE);
		await(m, 2, 2000);
		m.destroy();
	}
}
