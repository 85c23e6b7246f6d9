/*
 * Drives the running MIDlet through the Midlet helper: it presses keys, waits for canvas fields to
 * take values, and reads settings and match state by reflection. Each test builds its own Midlet
 * and destroys it at the end. The cheat test reuses MatchTest's helpers to start a quick match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Options, help, about and its cheat, and exit, through the running MIDlet
 */
public class MenuTest
{

	@Test
	public void optionsToggleMusicSoundsKeysAndLanguage() throws Exception {
		Midlet m = new Midlet();
		m.toMainMenu();
		Player theme = (Player) m.getStatic("TennisCanvas", "currentPlayer");
		assertEquals(Player.STARTED, theme.getState());
		m.choose(12);
		m.press(Midlet.FIRE);
		assertEquals(0, m.getInt("optionsFlags") & 1);
		// Clearing bit 0 of optionsFlags also stops the theme player that was playing on the main
		// menu.
		assertNotEquals(Player.STARTED, theme.getState());
		m.press(Midlet.DOWN);
		m.press(Midlet.RIGHT);
		assertEquals(0, m.getInt("optionsFlags") & 2);
		m.press(Midlet.DOWN);
		m.press(Midlet.FIRE);
		assertEquals(56, m.getInt("keyLayout"));
		assertEquals('5', m.getInt("hitKeys") & 0xffff);
		m.press(Midlet.DOWN);
		m.press(Midlet.FIRE);
		// The language option goes through screen 2 and returns to the options screen 12 with
		// language 1.
		m.await("screen", 2, 2000);
		m.press(Midlet.DOWN);
		m.press(Midlet.FIRE);
		m.await("screen", 12, 2000);
		assertEquals(1, m.getInt("language"));
		m.destroy();
	}

	@Test
	public void helpPagesTurnAndScroll() throws Exception {
		Midlet m = new Midlet();
		m.toMainMenu();
		m.choose(13);
		m.press(Midlet.FIRE);
		m.await("screen", 53, 2000);
		short[][] lines = (short[][]) m.get("pageStarts");
		m.press(Midlet.DOWN);
		assertEquals(1, m.getInt("scrollPos"));
		// RIGHT turns the page and sets scrollPos back to 0; after page 4 it wraps: 5 % 5 = 0.
		for (int page = 1; page <= 5; page++) {
			m.press(Midlet.RIGHT);
			assertEquals(page % 5, m.getInt("helpPage"));
			assertEquals(0, m.getInt("scrollPos"));
			assertTrue(lines[page % 5][1] > 0);
		}
		m.press(Midlet.DOWN);
		assertEquals(1, m.getInt("scrollPos"));
		m.press(Midlet.UP);
		assertEquals(0, m.getInt("scrollPos"));
		m.press(Midlet.SOFT_RIGHT);
		// SOFT_RIGHT leaves help for the menu, where the next item opens screen 54, which uses
		// pageStarts row 5.
		m.await("screen", 13, 2000);
		m.press(Midlet.RIGHT);
		m.press(Midlet.FIRE);
		m.await("screen", 54, 2000);
		assertTrue(lines[5][1] > 0);
		m.destroy();
	}

	@Test
	public void aboutShowsTheVersionAndItsSequenceTogglesTheCheat() throws Exception {
		Midlet m = new Midlet();
		m.toMainMenu();
		m.toggleCheat();
		assertTrue(new String(((char[][]) m.get("textStrings"))[6]).indexOf(" 1.0.0") > 0);
		assertEquals(1, m.getInt("cheatEnabled"));
		MatchTest.startQuickMatch(m, false);
		m.press(Midlet.FIRE);
		MatchTest.await(m, 2, 2000);
		m.press('*');
		MatchTest.await(m, 4, 3000);
		// The '*' cheat adds 0x100 to the first set score and '#' adds 1, giving 0x100 and then
		// 0x101.
		assertEquals(0x100, ((int[]) m.get("setScores"))[0]);
		// This waits up to 6 s for play to resume after the score message.
		MatchTest.await(m, 2, 6000);
		m.press('#');
		MatchTest.await(m, 4, 3000);
		assertEquals(0x101, ((int[]) m.get("setScores"))[0]);
		m.destroy();
	}

	@Test
	public void exitSavesTheSettingsForTheNextStart() throws Exception {
		Midlet m = new Midlet();
		m.toMainMenu();
		m.choose(12);
		m.press(Midlet.DOWN);
		m.press(Midlet.DOWN);
		m.press(Midlet.FIRE);
		m.press(Midlet.SOFT_RIGHT);
		m.await("screen", 8, 2000);
		m.choose(15);
		m.press(Midlet.FIRE);
		// This polls up to 40 times, 50 ms apart, for exit to end the MIDlet, then starts it again
		// on the same in-memory record store to read the saved settings.
		for (int i = 0; i < 40 && null != MIDletBridge.getMIDletContext(m.midlet); i++) {
			Thread.sleep(50);
		}
		assertEquals(null, MIDletBridge.getMIDletContext(m.midlet));
		m.start();
		m.loaded();
		assertEquals(56, m.getInt("keyLayout"));
		assertEquals('5', m.getInt("hitKeys") & 0xffff);
		m.destroy();
	}
}
