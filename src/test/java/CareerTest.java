/*
 * Drives the running MIDlet through the Midlet test harness: it presses keys, waits for the
 * canvas's "screen" field and reads canvas fields and statics. It then checks the bytes saved in
 * the "career" record store. The static helpers build on each other: cheatingCareer and
 * continueCareer reach the career screen, and playRound, startCareerMatch, pauseAfter and
 * pauseAtAPointResult play or pause a match there. Each test calls toMainMenu before using the
 * menus. A destroy followed by start checks that progress outlives a restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Careers, the gallery and the hall of fame, through the running MIDlet
 */
public class CareerTest
{

	/**
	 * Bytes 0 to 7 of a career slot in the record store
	 */
	static byte[] name(int slot) throws Exception {
		// Career slots are 116 bytes apart and the name is the first 8, so slot 4 starts at byte
		// 464. The record is read again on each call, so it shows the last save.
		byte[] name = new byte[8];
		System.arraycopy(Midlet.record("career"), slot * 116, name, 0, 8);
		return name;
	}

	@Test
	public void aNewCareerTakesATypedNameIsSavedAndContinues() throws Exception {
		Midlet m = new Midlet();
		m.toMainMenu();
		m.choose(11);
		m.press(Midlet.FIRE);
		m.await("screen", 36, 2000);
		m.press('2');
		m.press('2');
		m.press('3');
		Thread.sleep(1100);
		m.press('9');
		m.press(Midlet.SOFT_RIGHT);
		m.press('8');
		m.press(Midlet.LEFT);
		m.press(Midlet.LEFT);
		m.press(Midlet.SOFT_RIGHT);
		m.press(Midlet.FIRE);
		m.await("screen", 39, 2000);
		// The typed name is stored padded with zero bytes to the full 8.
		assertArrayEquals(new byte[] {'D', 'T', 0, 0, 0, 0, 0, 0}, name(0));
		m.quitCareer();
		continueCareer(m);
		// Continuing loads the stored name bytes unchanged into the canvas.
		assertArrayEquals(name(0), (byte[]) m.get("playerName"));
		assertEquals(1, m.getInt("careerActive"));
		m.destroy();
	}

	@Test
	public void withFiveCareersANewOneOverwritesAChosenSlot() throws Exception {
		Midlet m = new Midlet();
		m.toMainMenu();
		// Keys '2' to '6' create five careers, and each quit saves one. The fifth, from '6', lands
		// in slot 4.
		for (int key = '2'; key <= '6'; key++) {
			m.newCareer(new int[] {key});
			m.quitCareer();
		}
		assertEquals('M', name(4)[0]);
		m.choose(11);
		m.press(Midlet.FIRE);
		m.press('7');
		m.press(Midlet.FIRE);
		assertEquals(69, m.getInt("softKeyLeft"));
		m.press(Midlet.FIRE);
		m.await("screen", 38, 2000);
		// With every slot full, a list of five careers appears, offering one to overwrite.
		assertEquals(5, m.getInt("menuItemCount"));
		m.press(Midlet.DOWN);
		m.press(Midlet.FIRE);
		m.await("screen", 39, 2000);
		m.quitCareer();
		// The career from key '7' replaced slot 3, and slot 4 kept its 'M'.
		assertEquals('P', name(3)[0]);
		assertEquals('M', name(4)[0]);
		m.destroy();
	}

	/**
	 * Starts the game, turns the cheat on and creates a career named A
	 */
	static Midlet cheatingCareer() throws Exception {
		Midlet m = new Midlet();
		m.toMainMenu();
		// The cheat must be on before the career exists, so that cheatMatch can settle its
		// matches.
		m.toggleCheat();
		m.newCareer(new int[] {'2'});
		return m;
	}

	/**
	 * Continues the first listed career from the main menu
	 */
	static void continueCareer(Midlet m) throws Exception {
		m.choose(11);
		m.press(Midlet.RIGHT);
		m.press(Midlet.FIRE);
		m.await("screen", 38, 2000);
		m.press(Midlet.FIRE);
		m.await("screen", 39, 2000);
	}

	/**
	 * From a tournament's screen, plays its round with the cheat keys and books it on the
	 * points screen
	 */
	static void playRound(Midlet m, int key) throws Exception {
		m.press(Midlet.FIRE);
		MatchTest.await(m, 6, 3000);
		assertEquals(2, m.getInt("ruleSet"));
		// Expected MatchEngine.courtSpeed for each tournament, indexed by currentTournament. For
		// example, tournament 1 expects 4096, the bounciest court.
		int[] courts = {3932, 4096, 3686, 3932};
		assertEquals(courts[m.getInt("currentTournament")], ((Integer) m.getStatic("MatchEngine", "courtSpeed")).intValue());
		m.cheatMatch(key);
		m.press(Midlet.FIRE);
		m.await("screen", 103, 2000);
		m.press(Midlet.FIRE);
	}

	/**
	 * The colour drawn where the tournament-won screen shows its trophy, from a trophy strip
	 * with the four trophies in blue, green, red and white
	 */
	static int trophyColour(Midlet m) throws Exception {
		// The strip is 117 by 45 opaque ARGB pixels. Columns 0 to 28 are blue, 29 to 60 green, 61
		// to 92 red and 93 to 116 white, so one sampled pixel tells which trophy cell paint used.
		int[] strip = new int[117 * 45];
		for (int i = 0; i < strip.length; i++) {
			int x = i % 117;
			strip[i] = x < 29 ? 0xff0000ff : x < 61 ? 0xff00ff00 : x < 93 ? 0xffff0000 : 0xffffffff;
		}
		Midlet.field(m.canvas.getClass(), "trophyImage").set(m.canvas, Image.createRGBImage(strip, 117, 45, false));
		Image screen = Image.createImage(240, 320);
		m.canvas.getClass().getMethod("paint", Graphics.class).invoke(m.canvas, screen.getGraphics());
		int[] pixel = new int[1];
		// On a 240 by 320 screen, this samples x = 36 and y = 106.
		screen.getRGB(pixel, 0, 1, 240 * 15 / 100, 320 * 30 / 100 + 10, 1, 1);
		// Drops the alpha byte so that only the RGB colour is compared.
		return pixel[0] & 0xffffff;
	}

	@Test
	public void aCareerPlaysFourTournamentsIntoTheHallOfFame() throws Exception {
		Midlet m = new Midlet();
		m.toMainMenu();
		m.choose(10);
		// An empty hall of fame has a zero first byte in its first name.
		assertEquals(0, ((byte[][]) m.get("hofNames"))[0][0]);
		m.press(Midlet.SOFT_RIGHT);
		m.await("screen", 8, 2000);
		m.toggleCheat();
		m.newCareer(new int[] {'2'});
		m.press(Midlet.FIRE);
		m.await("screen", 43, 2000);
		playRound(m, '*');
		m.await("screen", 43, 2000);
		assertEquals(1, m.getInt("currentRound"));
		assertEquals(6, m.getInt("totalPoints"));
		// Restarts the MIDlet to check that the round just booked was saved.
		m.destroy();
		m.start();
		m.toMainMenu();
		m.toggleCheat();
		continueCareer(m);
		assertEquals(0, m.getInt("currentTournament"));
		assertEquals(1, m.getInt("currentRound"));
		m.press(Midlet.FIRE);
		m.await("screen", 43, 2000);
		for (int round = 1; round < 4; round++) {
			playRound(m, '*');
			m.await("screen", 43, 2000);
		}
		assertEquals(1, m.getInt("currentTournament"));
		assertEquals(1, m.getInt("tournamentJustWon"));
		assertEquals(52, m.getInt("tournamentResults") & 0xff);
		// Blue means the first trophy cell, the one for tournament 0.
		assertEquals(0x0000ff, trophyColour(m));
		m.press(Midlet.FIRE);
		for (int tournament = 1; tournament < 4; tournament++) {
			m.await("screen", 43 + tournament, 2000);
			playRound(m, '#');
		}
		m.await("screen", 39, 2000);
		int earnings = m.getInt("totalEarnings");
		// Total earnings after all four tournaments: 160000 plus 24000, that is 184000.
		assertEquals(160000 + 24000, earnings);
		m.press(Midlet.FIRE);
		m.await("screen", 108, 2000);
		m.press(Midlet.FIRE);
		m.await("screen", 8, 2000);
		m.destroy();
		m.start();
		m.toMainMenu();
		m.choose(10);
		// After a restart, the top hall-of-fame entry holds this career's earnings and its name
		// 'A'.
		assertEquals(earnings, ((int[]) m.get("hofScores"))[0]);
		assertEquals('A', ((byte[][]) m.get("hofNames"))[0][0]);
		m.destroy();
	}

	@Test
	public void aGalleryPictureUncoversAtTwentyPoints() throws Exception {
		Midlet m = cheatingCareer();
		m.press(Midlet.RIGHT);
		// Gives the canvas time to take the key before subMenu is read.
		Thread.sleep(200);
		assertEquals(41, m.getInt("subMenu"));
		m.press(Midlet.FIRE);
		assertEquals(39, m.getInt("screen"));
		m.press(Midlet.LEFT);
		m.press(Midlet.FIRE);
		m.await("screen", 43, 2000);
		for (int round = 0; round < 4; round++) {
			playRound(m, '*');
			m.await("screen", 43, 2000);
		}
		m.press(Midlet.FIRE);
		m.await("screen", 44, 2000);
		m.press(Midlet.SOFT_RIGHT);
		m.await("screen", 39, 2000);
		m.press(Midlet.RIGHT);
		m.press(Midlet.DOWN);
		Thread.sleep(200);
		m.press(Midlet.FIRE);
		assertEquals(39, m.getInt("screen"));
		m.press(Midlet.UP);
		Thread.sleep(200);
		m.press(Midlet.FIRE);
		m.await("screen", 149, 2000);
		m.destroy();
	}

	/**
	 * From the career screen, starts the tournament's round and its first point
	 */
	static void startCareerMatch(Midlet m) throws Exception {
		m.press(Midlet.FIRE);
		m.await("screen", 43, 2000);
		m.press(Midlet.FIRE);
		MatchTest.await(m, 6, 3000);
		m.press(Midlet.FIRE);
		MatchTest.await(m, 2, 2000);
	}

	/**
	 * Quits a match from the pause menu, back to the main menu
	 */
	static void quitFromThePauseMenu(Midlet m) throws Exception {
		// Five presses of RIGHT move the pause menu to the item that quits.
		for (int item = 0; item < 5; item++) {
			m.press(Midlet.RIGHT);
		}
		m.press(Midlet.FIRE);
		m.await("screen", 18, 2000);
		m.press(Midlet.FIRE);
		m.await("screen", 8, 2000);
	}

	/**
	 * From the career screen, starts the round, presses a key and pauses once the match
	 * reaches a phase
	 */
	static void pauseAfter(Midlet m, int key, int phase, long ms) throws Exception {
		startCareerMatch(m);
		m.press(key);
		MatchTest.await(m, phase, ms);
		m.press(Midlet.SOFT_LEFT);
		m.await("screen", 16, 2000);
	}

	@Test
	public void quittingACareerMatchFromThePauseMenuSavesIt() throws Exception {
		Midlet m = cheatingCareer();
		pauseAfter(m, '*', 4, 3000);
		quitFromThePauseMenu(m);
		byte[] career = Midlet.record("career");
		assertEquals(1, career[64 + 2]);
		continueCareer(m);
		assertEquals(0x100, ((int[]) m.get("setScores"))[0]);
		m.destroy();
	}

	/**
	 * The score a career slot saves for the match under way
	 */
	static int packedScore(int slot) throws Exception {
		byte[] career = Midlet.record("career");
		int score = 0;
		for (int i = 0; i < 4; i++) {
			// Bytes 59 to 62 of the slot, read big-endian. The & 0xff stops sign extension, so
			// bytes 0, 0, 1, 0 give 0x100.
			score = score << 8 | career[slot * 116 + 59 + i] & 0xff;
		}
		return score;
	}

	/**
	 * From the career screen, starts the round, serves a ball that no one misses and pauses
	 * while the point's result shows
	 */
	static void pauseAtAPointResult(Midlet m) throws Exception {
		Object engine = m.get("engine");
		// Every nextInt returns its largest value. In strikeServe and stroke, nextInt(100) is then
		// 99, which is never below the fault or error chance, so every serve and stroke flies
		// clean. The opponents also always aim 12000 + 15999 from the centre.
		Midlet.field(engine.getClass(), "random").set(engine, new Random() {
			public int nextInt(int n) {
				return n - 1;
			}
		});
		pauseAfter(m, '4', 3, 9000);
	}

	@Test
	public void aPointShowingAtAPauseIsAppliedOnlyByTheQuitThatEndsIt() throws Exception {
		Midlet m = cheatingCareer();
		pauseAtAPointResult(m);
		m.press(Midlet.FIRE);
		m.cheatMatch('*');
		m.press(Midlet.FIRE);
		m.await("screen", 103, 2000);
		m.press(Midlet.FIRE);
		m.await("screen", 43, 2000);
		m.press(Midlet.SOFT_RIGHT);
		m.await("screen", 39, 2000);
		m.quitCareer();
		// A match finished and then left from the career screen leaves no score saved for a match
		// under way.
		assertEquals(0, packedScore(0));
		continueCareer(m);
		pauseAtAPointResult(m);
		quitFromThePauseMenu(m);
		// Quitting from the pause menu while a point's result shows saves the match score.
		assertTrue(packedScore(0) != 0);
		m.newCareer(new int[] {'3'});
		m.quitCareer();
		// A new career in slot 1 starts with no saved match score.
		assertEquals(0, packedScore(1));
		m.destroy();
	}
}
