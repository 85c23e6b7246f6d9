/*
 * Tests MatchEngine directly, with the canvas state it shares held in TennisCanvas statics. Its
 * Random is replaced so that every nextInt returns the test's dice, which fixes the engine's
 * random choices. setUp zeroes the static counters and starts a point, so no test sees counts from
 * an earlier one. The tests move the engine forward in frames of shiftTime and then update. play()
 * runs until phase 3 and then reads the private lastOutcome and lastPointType through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of a point, on the match engine itself
 */
public class MatchEngineTest
{

	/**
	 * What the engine's random numbers give: 0 makes every serve and opponent's stroke err,
	 * 99 none
	 */
	int dice;

	MatchEngine engine;

	@Before
	public void setUp() throws Exception {
		engine = new MatchEngine();
		// nextInt is clamped to n - 1 so it stays inside [0, n) for any bound: dice 99 with n 10
		// gives 9, dice 0 always gives 0.
		engine.random = new Random() {
			public int nextInt(int n) {
				return Math.min(dice, n - 1);
			}
		};
		// These counters are static, so without zeroing them the exact counts asserted later
		// (pointsPlayed 1, doubleFaults 1) would include every earlier test's points.
		MatchEngine.pointsPlayed = MatchEngine.pointsWon = MatchEngine.winners = MatchEngine.aces = 0;
		MatchEngine.unforcedErrors = MatchEngine.doubleFaults = MatchEngine.firstServes = MatchEngine.secondServes = 0;
		TennisCanvas.serveNumber = 1;
		TennisCanvas.phase = 2;
		TennisCanvas.side0Serving = true;
		engine.resetRally();
		engine.startPoint(0, 0, 0, true);
	}

	/**
	 * Runs the point until the engine judges it, and returns the outcome and the side
	 */
	int[] play() throws Exception {
		// The 200-frame limit turns a point that is never judged into a failed assertion instead
		// of a hang.
		for (int i = 0; i < 200 && TennisCanvas.phase != 3; i++) {
			engine.shiftTime(-100);
			engine.update(50, true);
		}
		assertEquals(3, TennisCanvas.phase);
		// Putting the phase back to 2 lets the next play() run frames again; left at 3, its loop
		// would stop at once and return the old outcome.
		TennisCanvas.phase = 2;
		return new int[] {canvasInt("lastOutcome"), canvasInt("lastPointType")};
	}

	static int canvasInt(String name) throws Exception {
		Field field = TennisCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		// Reading through Number accepts the field whether it is declared byte, short or int.
		return ((Number) field.get(null)).intValue();
	}

	/**
	 * Strikes the ball for a player from where it stands toward (x, z)
	 */
	void strike(int i, int x, int z, boolean clean) {
		Athlete p = engine.players[i];
		engine.placeBall(p.position.x, 6896, p.position.z, true);
		engine.launch(x, z, 1200, clean);
		engine.struck(i);
	}

	@Test
	public void aFirstServeFaultIsReplayedAndASecondOneIsADoubleFault() throws Exception {
		dice = 0;
		engine.serve(0);
		// With dice 0 the first serve errs, so the serve number moves to 2 but pointsPlayed stays
		// 0.
		assertEquals(2, play()[0]);
		assertEquals(2, TennisCanvas.serveNumber);
		assertEquals(0, MatchEngine.pointsPlayed);
		engine.resetRally();
		// Passing false keeps the second serve, and the server's state becomes -5 rather than the
		// 5 seen in startPointPlaces...
		engine.startPoint(0, 0, 0, false);
		assertEquals(-5, engine.players[0].state);
		engine.serve(0);
		int[] result = play();
		assertEquals(3, result[0]);
		assertEquals(2, result[1]);
		assertEquals(1, MatchEngine.doubleFaults);
		assertEquals(1, MatchEngine.pointsPlayed);
	}

	@Test
	public void aBallOutOrInTheNetLosesThePointForItsStriker() throws Exception {
		engine.players[0].state = 3;
		engine.players[2].state = 0;
		strike(0, 0, 95000, true);
		int[] result = play();
		assertEquals(0, result[0]);
		assertEquals(2, result[1]);
		engine.resetRally();
		// The second stroke is not clean, so it goes into the net; like the long ball it counts as
		// an unforced error, giving 2.
		strike(0, 0, 6000, false);
		result = play();
		assertEquals(1, result[0]);
		assertEquals(2, result[1]);
		assertEquals(2, MatchEngine.unforcedErrors);
		engine.resetRally();
		// The third point is the first one the user wins, because the opponent struck it out:
		// pointsPlayed 3, pointsWon 1.
		strike(2, 40000, -60000, true);
		assertEquals(0, play()[1]);
		assertEquals(3, MatchEngine.pointsPlayed);
		assertEquals(1, MatchEngine.pointsWon);
	}

	@Test
	public void aBallThatBouncesTwiceWinsThePointForItsStriker() throws Exception {
		// With dice 99 nothing errs, so an unreturned serve gives outcome 4 and counts as an ace.
		dice = 99;
		engine.players[2].state = 0;
		engine.serve(0);
		int[] result = play();
		assertEquals(4, result[0]);
		assertEquals(0, result[1]);
		assertEquals(1, MatchEngine.aces);
		engine.resetRally();
		engine.players[0].state = 3;
		strike(0, 20000, 60000, true);
		assertEquals(0, play()[1]);
		assertEquals(1, MatchEngine.winners);
		assertEquals(0, MatchEngine.unforcedErrors);
	}

	void serveToTheBounce(int server) {
		engine.serve(server);
		// Stops at the first bounce, up to 100 frames.
		for (int i = 0; i < 100 && engine.bounces == 0; i++) {
			engine.shiftTime(-100);
			engine.update(50, true);
		}
	}

	@Test
	public void aServeInTheBoxClearsTheServersFlagAndCountsTheServe() throws Exception {
		dice = 99;
		serveToTheBounce(0);
		assertFalse(TennisCanvas.side0Serving);
		assertEquals(1, MatchEngine.firstServes);
		TennisCanvas.serveNumber = 2;
		TennisCanvas.side0Serving = true;
		engine.resetRally();
		engine.startPoint(0, 0, 0, false);
		serveToTheBounce(0);
		assertFalse(TennisCanvas.side0Serving);
		assertEquals(1, MatchEngine.secondServes);
		// the opponent's serve from the advantage court, while it runs back to the middle
		TennisCanvas.side2Serving = true;
		engine.resetRally();
		engine.players[2].serveSide = 4;
		engine.startPoint(0, 0, 2, true);
		serveToTheBounce(2);
		assertFalse(TennisCanvas.side2Serving);
		// A serve landing in the box clears the serving flag but does not judge the point, so the
		// phase stays 2.
		assertEquals(2, TennisCanvas.phase);
	}

	@Test
	public void startPointPlacesTheServerInItsBandAndMovesTheSideOnlyWithAdvance() {
		Athlete user = engine.players[0];
		assertEquals(4, user.serveSide);
		assertTrue(user.position.x >= 6553 && user.position.x <= 14336 && user.position.z < -81920);
		assertTrue(engine.players[2].position.x < 0 && engine.players[2].position.z > 81920);
		assertEquals(5, user.state);
		engine.startPoint(0, 0, 0, false);
		assertEquals(4, user.serveSide);
		// Only the true argument moves the serve side, from 4 to 5, and the server's band is
		// mirrored from 6553..14336 to -14336..-6553.
		engine.startPoint(0, 1, 0, true);
		assertEquals(5, user.serveSide);
		assertTrue(user.position.x >= -14336 && user.position.x <= -6553);
		TennisCanvas.serveNumber = 2;
		engine.startPoint(1, 1, 2, true);
		Athlete opponent = engine.players[2];
		assertEquals(4, opponent.serveSide);
		assertTrue(opponent.position.x >= -14336 && opponent.position.x <= -6553 && opponent.position.z > 81920);
		assertEquals(-5, opponent.state);
	}

	@Test
	public void hitStrikesOnlyABallWithinReach() throws Exception {
		engine.players[0].state = 3;
		engine.players[0].position.x = 30000;
		// The user stands at x 30000 while the ball goes toward x -20000, so hit finds it out of
		// reach and the striker stays 2.
		strike(2, -20000, -60000, true);
		engine.hit(false, false);
		assertEquals(2, engine.striker);
		Athlete user = engine.players[0];
		engine.placeBall(user.position.x + 5000, 5000, user.position.z + 5000, false);
		// A ball 5000 away on each axis, after its bounce, is in reach; the return gets a positive
		// z velocity, toward the opponent's side.
		engine.bounces = 1;
		engine.hit(false, false);
		assertEquals(0, engine.striker);
		assertTrue(engine.velocity.z > 0);
	}

	/**
	 * Runs frames of a length until the ball bounces or the point is judged
	 */
	void flyToTheBounce(int ms) {
		// Checking the phase as well stops the loop when the point is judged before any bounce.
		for (int i = 0; i < 100 && engine.bounces == 0 && TennisCanvas.phase != 3; i++) {
			engine.shiftTime(-ms);
			engine.update(ms, true);
		}
	}

	@Test
	public void aReleasedHoldAimsTheStrokeByTheTimeItWasHeld() throws Exception {
		Athlete user = engine.players[0];
		user.state = 3;
		// a hold kept from a ball that the partner took
		user.holdDirection = 2;
		user.holdReleased = true;
		strike(2, user.position.x, user.position.z + 3000, true);
		// The partner's stroke drops a hold left over from before it.
		assertEquals(0, user.holdDirection);
		// Left held for 200 ms, as the canvas books it on release: it is taken once
		user.holdDirection = 1;
		user.holdTime = 200;
		user.holdReleased = true;
		engine.update(50, true);
		// One update takes the released hold, which leaves holdControl off.
		assertFalse(engine.holdControl);
		for (int i = 0; i < 100 && engine.striker != 0; i++) {
			engine.shiftTime(-100);
			engine.update(50, true);
			engine.hit(false, false);
		}
		// The stroke's landing x comes from the 200 ms left hold.
		assertEquals(-12000, engine.landX);
	}

	@Test
	public void aDropShotMadeToClearTheNetPassesItInLongFrames() throws Exception {
		Athlete user = engine.players[0];
		user.state = 3;
		strike(2, user.position.x, user.position.z + 3000, true);
		engine.placeBall(user.position.x, 3000, user.position.z + 3000, false);
		engine.bounces = 1;
		// The true second argument makes this stroke the drop shot.
		engine.hit(false, true);
		assertEquals(0, engine.striker);
		flyToTheBounce(100);
		assertEquals(2, TennisCanvas.phase);
		// Even in 100 ms frames the ball is not judged, and it bounces at positive z, past the
		// net.
		assertTrue(engine.ball.z > 0);
	}

	@Test
	public void inDoublesTheUsersPartnerVolleysTheOpponentsStrokes() throws Exception {
		dice = 99;
		engine.doubles = true;
		// startPoint runs again after doubles is set.
		engine.startPoint(0, 0, 0, false);
		engine.players[0].state = 3;
		strike(0, engine.players[2].position.x, 70000, true);
		// Frames run until the partner, player 1, strikes the opponent's return.
		for (int i = 0; i < 200 && engine.striker != 1 && TennisCanvas.phase != 3; i++) {
			engine.shiftTime(-100);
			engine.update(50, true);
		}
		assertEquals(1, engine.striker);
		assertTrue(engine.velocity.z > 0);
	}
}
