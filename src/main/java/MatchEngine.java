import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Match engine: places the players, flies and bounces the ball, runs the user's partner and
 * the opponents, judges each point for TennisCanvas and draws the court. Lengths are 16.16
 * fixed point with the net at z = 0, the user's half at z < 0 and y the height; speeds are
 * per second.
 */
public final class MatchEngine
{

	/**
	 * Distance of the baselines from the net
	 */
	static final int BASELINE = 81920;

	/**
	 * Distance of the service lines from the net
	 */
	static final int SERVICE_LINE = 44110;

	/**
	 * Distance of the singles sidelines from the centre line
	 */
	static final int SINGLES_SIDE = 28360;

	/**
	 * Distance of the doubles sidelines from the centre line
	 */
	static final int DOUBLES_SIDE = 37810;

	/**
	 * Height of the net
	 */
	static final int NET_HEIGHT = 6300;

	/**
	 * Gravity per second squared
	 */
	static final int GRAVITY = 67580;

	/**
	 * How far across and along the court a player reaches the ball
	 */
	static final int REACH = 12000;

	/**
	 * Highest ball a player reaches, and a smash near the net
	 */
	static final int REACH_HIGH = 18000;

	static final int SMASH_HIGH = 30000;

	/**
	 * Perspective: camera distance behind the net, focal length in pixels, and the ground
	 * line constant, chosen so the far baseline lands on row 120 and the near one on row 261
	 */
	static final int VIEW_DISTANCE = 316000;

	static final int FOCAL = 681;

	static final int GROUND = 80161000;

	/**
	 * Screen rows of the court image and of the gallery
	 */
	static final int COURT_TOP = 120;

	static final int GALLERY_TOP = 34;

	/**
	 * Sprite frame sizes of the player and opponent sheets and of the shadow cell
	 */
	static final int PLAYER_FRAME_W = 19;

	static final int PLAYER_FRAME_H = 26;

	static final int OPPONENT_FRAME_W = 15;

	static final int OPPONENT_FRAME_H = 20;

	static final int SHADOW_W = 43;

	static final int SHADOW_H = 16;

	/**
	 * Match images, loaded by TennisCanvas
	 */
	public static Image ballImage;

	public static Image displayImage;

	public static Image opponentImage;

	public static Image shadowImage;

	public static Image playerImage;

	public static Image partnerImage;

	public static Image courtImage;

	public static Image courtGalleryImage;

	/**
	 * Ground color around the court and its shade
	 */
	public static int courtColor;

	public static int courtShadeColor;

	/**
	 * Bounce of the court in 1/4096: a higher value bounces higher and slows the ball more
	 */
	public static int courtSpeed = 3932;

	/**
	 * The user's statistics
	 */
	public static int pointsPlayed;

	public static int pointsWon;

	public static int winners;

	public static int unforcedErrors;

	public static int aces;

	public static int doubleFaults;

	public static int firstServes;

	public static int secondServes;

	/**
	 * The user's strokes of each kind
	 */
	public static int serveCount;

	public static int returnCount;

	public static int volleyCount;

	public static int lobCount;

	public static int smashCount;

	public static int dropShotCount;

	public static int netCount;

	/**
	 * Stage of the point: 0 before the serve, 1 serve under way, 2 rally, 3 point over
	 */
	public static int rallyState;

	/**
	 * The user, the user's partner, the opponent and the opponent's partner
	 */
	public final Athlete[] players = new Athlete[4];

	/**
	 * Whether players 1 and 3 play
	 */
	public boolean doubles;

	/**
	 * The user's running speeds across and along the court
	 */
	public int sideStep;

	public int depthStep;

	/**
	 * Set while the ball is on its way to the user, who may then aim by holding a direction
	 */
	public boolean holdControl;

	/**
	 * The x range in which the coming ball can still be reached
	 */
	public int leftLimit;

	public int rightLimit;

	/**
	 * Ball position and velocity
	 */
	final Vector3 ball = new Vector3();

	final Vector3 velocity = new Vector3();

	/**
	 * Whether the ball moves, and whether it is a struck ball that the rules follow
	 */
	boolean ballMoving;

	boolean ballInPlay;

	/**
	 * Whether the current ball is a serve
	 */
	boolean serveBall;

	/**
	 * Side of the centre line of the serve's box: 1 for +x, -1 for -x
	 */
	int boxSide;

	/**
	 * Player who struck the ball last, or -1
	 */
	int striker = -1;

	/**
	 * Bounces since the last stroke
	 */
	int bounces;

	/**
	 * Whether this point has been judged
	 */
	boolean judged;

	/**
	 * Where the struck ball lands
	 */
	int landX;

	int landZ;

	/**
	 * Current server, 0 or 2
	 */
	int server;

	/**
	 * Ball speed of the strokes, and the opponents' running speed and error chance in percent
	 */
	int pace = 141000;

	int opponentStep = 33500;

	int opponentError = 15;

	/**
	 * How long players 1 to 3 take to start for a struck ball, in ms
	 */
	int opponentReaction = 240;

	/**
	 * Time of the current frame
	 */
	long clock;

	/**
	 * When the serve was started, when the opponent serves, and until when the user's swing
	 * waits for the ball
	 */
	long serveStart;

	long serveDue;

	/**
	 * When the ball was struck last
	 */
	long strikeTime;

	long swingUntil;

	/**
	 * Shot kind of the waiting swing
	 */
	boolean swingLob;

	boolean swingDrop;

	/**
	 * Random numbers for the opponents' aim and errors and for serve faults
	 */
	Random random = new Random();

	/**
	 * Creates the engine with its four players
	 */
	public MatchEngine() {
		for (int i = 0; i < 4; i++) {
			players[i] = new Athlete();
		}
		clock = System.currentTimeMillis();
		setPlayerSpeed(3);
		setOpponentSpeed(3);
	}

	/**
	 * Divides in 16.16 fixed point
	 * 
	 * @param a
	 * @param b
	 * @return a / b
	 */
	public static int scale(int a, int b) {
		return (int) (((long) a << 16) / b);
	}

	/**
	 * Multiplies in 16.16 fixed point
	 * 
	 * @param a
	 * @param b
	 * @return a * b
	 */
	static int mul(int a, int b) {
		return (int) ((long) a * b >> 16);
	}

	/**
	 * Sets the user's running speed and the pace of the game
	 * 
	 * @param level 1 to 6
	 */
	public void setPlayerSpeed(int level) {
		sideStep = 30000 + level * 3000;
		depthStep = sideStep * 3 / 4;
		pace = 105000 + level * 12000;
	}

	/**
	 * Sets how fast and how well players 1 to 3 play
	 * 
	 * @param level 1 to 6
	 */
	public void setOpponentSpeed(int level) {
		opponentStep = 10000 + level * 3500;
		opponentReaction = 420 - level * 60;
		opponentError = 16 - level * 2;
	}

	/**
	 * Plays sprite frames first to first + extra on a player
	 * 
	 * @param first
	 * @param extra
	 * @param loop
	 * @param i player
	 */
	public void setAnimation(int first, int extra, boolean loop, int i) {
		Athlete p = players[i];
		if (p.animFirst == first && p.animLoop && loop) {
			return;
		}
		p.animFirst = first;
		p.animExtra = extra;
		p.animLoop = loop;
		p.animStart = clock;
	}

	/**
	 * Clears a player's keys and stands it still
	 * 
	 * @param i
	 */
	public void releaseKeys(int i) {
		players[i].keyBits = 0;
		setAnimation(16, 0, false, i);
	}

	/**
	 * Moves a player by speeds times a time
	 * 
	 * @param dx
	 * @param dz
	 * @param dt seconds
	 * @param i
	 */
	public void movePlayer(int dx, int dz, int dt, int i) {
		players[i].position.x += mul(dx, dt);
		players[i].position.z += mul(dz, dt);
		if (players[i].state == 3) {
			setAnimation(17, 2, true, i);
		}
	}

	/**
	 * Puts the ball somewhere, stopping it if asked
	 * 
	 * @param x
	 * @param y
	 * @param z
	 * @param stop
	 */
	public void placeBall(int x, int y, int z, boolean stop) {
		ball.x = x;
		ball.y = y;
		ball.z = z;
		if (stop) {
			velocity.x = 0;
			velocity.y = 0;
			velocity.z = 0;
			ballMoving = false;
			ballInPlay = false;
		}
	}

	/**
	 * Clears the ball and the point's state
	 */
	public void resetRally() {
		placeBall(819200, 819200, -819200, true);
		judged = false;
		serveBall = false;
		striker = -1;
		bounces = 0;
		holdControl = false;
		swingUntil = 0;
		serveDue = 0;
		rallyState = 0;
		players[0].holdDirection = 0;
		players[0].holdReleased = false;
	}

	/**
	 * Sets up a point: the server behind its baseline on its serve side, the receiver
	 * diagonally across and the partners at the net
	 * 
	 * @param myGames
	 * @param oppGames
	 * @param serverIndex 0 or 2
	 * @param advance whether the server's side moves on
	 */
	public void startPoint(int myGames, int oppGames, int serverIndex, boolean advance) {
		server = serverIndex;
		Athlete s = players[server];
		if (advance) {
			s.serveSide = s.serveSide == 4 ? (byte) 5 : (byte) 4;
		}
		// Deuce court is the right of the server as it faces the net: +x near, -x far.
		int sx = (server == 0) == (s.serveSide != 5) ? 1 : -1;
		int sz = server == 0 ? -1 : 1;
		int receiver = 2 - server;
		setPlace(server, sx * 10445, sz * 86000);
		setPlace(receiver, -sx * 16000, -sz * 84000);
		if (doubles) {
			setPlace(server + 1, -sx * 14000, sz * 26000);
			setPlace(receiver + 1, sx * 14000, -sz * 40000);
		} else {
			setPlace(1, 0, -400000);
			setPlace(3, 0, 400000);
		}
		s.state = TennisCanvas.serveNumber == 2 ? -5 : 5;
		placeBall(s.position.x, 6000, s.position.z, true);
	}

	/**
	 * Places a player, free to run, standing
	 */
	private void setPlace(int i, int x, int z) {
		players[i].position.x = x;
		players[i].position.y = 0;
		players[i].position.z = z;
		players[i].state = 3;
		setAnimation(16, 0, false, i);
	}

	/**
	 * Starts a serve: the toss, then the swing, then the stroke
	 * 
	 * @param i server
	 */
	public void serve(int i) {
		Athlete s = players[i];
		if (s.state != 5 && s.state != -5) {
			return;
		}
		s.state = 1;
		serveStart = clock;
		setAnimation(12, 3, false, i);
		placeBall(s.position.x, 9000, s.position.z, true);
		velocity.y = 45000;
		ballMoving = true;
		if (i == 0) {
			serveCount++;
		}
	}

	/**
	 * Strikes the serve toward the diagonal service box
	 */
	private void strikeServe(int i) {
		Athlete s = players[i];
		int dir = i <= 1 ? 1 : -1;
		boolean first = TennisCanvas.serveNumber != 2;
		int fault = i == 0 ? (first ? 20 : 8) : (first ? opponentError + 6 : opponentError / 3);
		boxSide = s.position.x > 0 ? -1 : 1;
		int tx = boxSide * 14000;
		int tz = dir * 33000;
		boolean clean = random.nextInt(100) >= fault;
		if (!clean) {
			tz = random.nextInt(2) == 0 ? dir * (SERVICE_LINE + 7000) : dir * 5000;
		}
		placeBall(s.position.x, 17000, s.position.z, true);
		launch(tx, tz, first ? 800 : 1050, clean);
		s.state = 3;
		serveBall = true;
		rallyState = 1;
		struck(i);
	}

	/**
	 * The user's stroke: strikes the ball if it is within reach, otherwise swings and waits a
	 * moment for it
	 * 
	 * @param lob
	 * @param drop drop shot
	 */
	public void hit(boolean lob, boolean drop) {
		if (players[0].state != 3) {
			return;
		}
		if (canStrike(0)) {
			stroke(0, lob, drop);
			return;
		}
		if (comingTo(0) && swingUntil == 0) {
			swingUntil = clock + 250;
			swingLob = lob;
			swingDrop = drop;
		}
	}

	/**
	 * Whether the ball in play was struck from the other side of player i and is not judged
	 */
	private boolean comingTo(int i) {
		return ballInPlay && !judged && striker >= 0 && (striker <= 1) != (i <= 1);
	}

	/**
	 * Whether player i may strike the ball now: a ball in play from the other side, on i's
	 * side, not bounced twice, a serve only after its bounce, within reach
	 */
	boolean canStrike(int i) {
		Athlete p = players[i];
		int side = i <= 1 ? -1 : 1;
		if (!comingTo(i) || p.state != 3 || ball.z * side <= 0 || bounces > 1 || serveBall && bounces == 0) {
			return false;
		}
		int high = Math.abs(ball.z) < SERVICE_LINE ? SMASH_HIGH : REACH_HIGH;
		// The others reach a little less far than the user.
		int reach = i == 0 ? REACH : REACH * 3 / 4;
		return Math.abs(ball.x - p.position.x) <= reach && Math.abs(ball.z - p.position.z) <= REACH
				&& ball.y <= high;
	}

	/**
	 * Strikes the ball into the other court: the user aims by the hold, the others away from
	 * the user and err now and then
	 */
	private void stroke(int i, boolean lob, boolean drop) {
		Athlete p = players[i];
		int dir = i <= 1 ? 1 : -1;
		boolean volley = bounces == 0;
		boolean smash = ball.y > REACH_HIGH;
		boolean clean = true;
		int tx;
		if (i == 0) {
			long held = p.holdReleased ? p.holdTime : clock - p.holdTime;
			held = Math.min(Math.max(held, 0), 2000);
			tx = p.holdDirection == 0 ? ball.x / 2 : (p.holdDirection == 1 ? -1 : 1) * (6000 + (int) held * 30);
			if (serveBall) {
				returnCount++;
			}
			if (volley) {
				volleyCount++;
			}
			if (smash) {
				smashCount++;
			} else if (lob) {
				lobCount++;
			} else if (drop) {
				dropShotCount++;
			}
			if (Math.abs(p.position.z) < SERVICE_LINE) {
				netCount++;
			}
			p.holdDirection = 0;
			p.holdReleased = false;
			swingUntil = 0;
		} else {
			// Aims away from the player across the net, in doubles from one of the two, so both
			// take part, and lobs a player who comes to the net.
			int rival = i <= 1 ? 2 : 0;
			tx = (players[doubles && random.nextInt(2) == 0 ? rival + 1 : rival].position.x > 0 ? -1 : 1) * (12000 + random.nextInt(16000));
			lob = Math.abs(players[rival].position.z) < SERVICE_LINE && random.nextInt(3) == 0;
			clean = random.nextInt(100) >= opponentError;
		}
		int tz = dir * 66000;
		int time;
		if (smash) {
			tz = dir * 60000;
			time = 550;
		} else if (lob) {
			tz = dir * 70000;
			time = 1900;
		} else if (drop) {
			tz = dir * 17000;
			time = 900;
		} else {
			time = (Math.abs(tz - ball.z) + Math.abs(tx - ball.x) / 2) * 1000 / pace;
		}
		if (!clean) {
			if (random.nextInt(2) == 0) {
				tx = (tx > 0 ? 1 : -1) * (SINGLES_SIDE + 5000 + random.nextInt(6000));
			} else {
				tz = dir * 6000;
			}
		}
		launch(tx, tz, time, clean);
		serveBall = false;
		rallyState = 2;
		setAnimation(smash ? 24 : 20, 3, false, i);
		struck(i);
	}

	/**
	 * Books a stroke: who struck it, and the user's hold while it comes
	 */
	void struck(int i) {
		striker = i;
		strikeTime = clock;
		bounces = 0;
		ballInPlay = true;
		ballMoving = true;
		holdControl = i >= 2;
		if (holdControl) {
			// A hold kept from a ball that the partner took is not for this one.
			players[0].holdDirection = 0;
			players[0].holdReleased = false;
			int a = xAt(-28672);
			int b = xAt(-114688);
			leftLimit = Math.min(a, b) - REACH;
			rightLimit = Math.max(a, b) + REACH;
		}
		TennisCanvas.playHitSound();
	}

	/**
	 * Sends the ball to land at (tx, tz) after time ms; a clean shot flies longer until it
	 * clears the net
	 */
	void launch(int tx, int tz, int time, boolean clean) {
		landX = tx;
		landZ = tz;
		do {
			int t = scale(time, 1000);
			velocity.x = scale(tx - ball.x, t);
			velocity.z = scale(tz - ball.z, t);
			velocity.y = scale(-ball.y, t) + (mul(GRAVITY, t) >> 1);
			time += 150;
		} while (clean && !clearsNet() && time < 3000);
	}

	/**
	 * Whether the ball's flight passes over the net with room to spare
	 */
	private boolean clearsNet() {
		if (velocity.z == 0 || (ball.z < 0) == (velocity.z < 0)) {
			return true;
		}
		int t = scale(-ball.z, velocity.z);
		return ball.y + mul(velocity.y, t) - (mul(GRAVITY, mul(t, t)) >> 1) > NET_HEIGHT + 1500;
	}

	/**
	 * x of the ball's path over the ground where it reaches z
	 */
	private int xAt(int z) {
		if (velocity.z == 0) {
			return landX;
		}
		return landX + (int) ((long) (z - landZ) * velocity.x / velocity.z);
	}

	/**
	 * Moves the match on: with judge the serves, strokes, opponents and the rules; without it
	 * only the ball and the animations
	 * 
	 * @param ms frame length
	 * @param judge
	 */
	public void update(int ms, boolean judge) {
		clock = System.currentTimeMillis();
		int dt = scale(Math.min(Math.max(ms, 0), 100), 1000);
		if (judge) {
			// A released hold is taken once: it aims this ball's stroke by the time it was held.
			if (players[0].holdReleased) {
				holdControl = false;
			}
			if (players[2].state == 5 || players[2].state == -5) {
				if (serveDue == 0) {
					serveDue = clock + 1200;
				} else if (clock >= serveDue) {
					serve(2);
				}
			}
			Athlete s = players[server];
			if (s.state == 1 && clock - serveStart >= 400) {
				s.state = 2;
			} else if (s.state == 2 && clock - serveStart >= 600) {
				strikeServe(server);
			}
			if (swingUntil != 0) {
				if (canStrike(0)) {
					stroke(0, swingLob, swingDrop);
				} else if (clock > swingUntil) {
					swingUntil = 0;
				}
			}
			for (int i = 1; i < 4; i++) {
				if (doubles || i == 2) {
					runOpponent(i, dt);
				}
			}
		}
		moveBall(dt, judge && !judged);
	}

	/**
	 * Runs player i (1 to 3) to the ball or home, and returns the ball when it can
	 */
	private void runOpponent(int i, int dt) {
		Athlete p = players[i];
		if (p.state != 3) {
			return;
		}
		int side = i <= 1 ? -1 : 1;
		boolean atNet = i != 2;
		int tz = side * (atNet ? 26000 : 86000);
		int tx = atNet ? (players[i ^ 1].position.x > 0 ? -12000 : 12000) : 0;
		if (comingTo(i)) {
			// Holds still until it has seen the stroke; a net player stays and volleys what
			// passes within reach.
			tx = p.position.x;
			tz = p.position.z;
			if (!atNet && clock - strikeTime >= opponentReaction) {
				// Meets the ball some way behind its bounce, but not beyond the back fence.
				tz = landZ + side * (serveBall ? 40000 : 22000);
				tz = side * Math.min(Math.max(tz * side, 30000), 100000);
				tx = xAt(tz);
			}
		}
		int step = mul(opponentStep, dt);
		int dx = Math.min(Math.max(tx - p.position.x, -step), step);
		int dz = Math.min(Math.max(tz - p.position.z, -step), step);
		p.position.x += dx;
		p.position.z += dz;
		if (dx != 0 || dz != 0) {
			setAnimation(17, 2, true, i);
		} else if (p.animLoop) {
			setAnimation(16, 0, false, i);
		}
		if (canStrike(i) && (atNet || bounces == 1)) {
			stroke(i, false, false);
		}
	}

	/**
	 * Flies and bounces the ball, stops it in the net, and judges the point
	 */
	private void moveBall(int dt, boolean judge) {
		if (!ballMoving) {
			return;
		}
		int oldY = ball.y;
		int oldZ = ball.z;
		velocity.y -= mul(GRAVITY, dt);
		ball.x += mul(velocity.x, dt);
		// the height on the smooth flight that launch aims, whatever the frame length
		ball.y += mul(velocity.y, dt) + (mul(GRAVITY, mul(dt, dt)) >> 1);
		ball.z += mul(velocity.z, dt);
		if (ballInPlay && (oldZ < 0) != (ball.z < 0)
				&& oldY + (int) ((long) (ball.y - oldY) * oldZ / (oldZ - ball.z)) < NET_HEIGHT) {
			// The net stops the ball on the striker's side where its path is below the net's
			// height at z = 0.
			ball.z = oldZ < 0 ? -600 : 600;
			velocity.x = 0;
			velocity.z = 0;
			if (velocity.y > 0) {
				velocity.y = 0;
			}
			ballInPlay = false;
			if (judge) {
				miss(1);
			}
			return;
		}
		if (ball.y <= 0 && velocity.y < 0) {
			ball.y = 0;
			velocity.y = -(int) ((long) velocity.y * courtSpeed * 3 >> 14);
			velocity.x = (int) ((long) velocity.x * (7096 - courtSpeed) >> 12);
			velocity.z = (int) ((long) velocity.z * (7096 - courtSpeed) >> 12);
			if (velocity.y < 3000) {
				velocity.y = 0;
			}
			if (judge && ballInPlay) {
				bounce();
			}
			return;
		}
		if (judge && ballInPlay && bounces > 0 && (Math.abs(ball.z) > 150000 || Math.abs(ball.x) > 90000)) {
			// passed the receiving side unreturned
			endPoint(4, striker <= 1 ? 0 : 2);
		}
	}

	/**
	 * Judges a bounce: the first one in or out (a serve in its box), the second a winner
	 */
	private void bounce() {
		bounces++;
		int side = striker <= 1 ? 1 : -1;
		int depth = ball.z * side;
		if (bounces > 1) {
			endPoint(4, striker <= 1 ? 0 : 2);
			return;
		}
		if (serveBall) {
			if (depth > 0 && depth <= SERVICE_LINE && ball.x * boxSide >= 0 && ball.x * boxSide <= SINGLES_SIDE) {
				rallyState = 2;
				if (server == 0) {
					TennisCanvas.side0Serving = false;
					if (TennisCanvas.serveNumber == 2) {
						secondServes++;
					} else {
						firstServes++;
					}
				} else {
					TennisCanvas.side2Serving = false;
				}
				return;
			}
			miss(0);
			return;
		}
		if (depth <= 0 || depth > BASELINE || Math.abs(ball.x) > (doubles ? DOUBLES_SIDE : SINGLES_SIDE)) {
			miss(0);
		}
	}

	/**
	 * A ball out (0) or in the net (1): a serve's fault, or the point against the striker
	 */
	private void miss(int outcome) {
		if (!serveBall) {
			if (striker == 0) {
				unforcedErrors++;
			}
			endPoint(outcome, striker <= 1 ? 2 : 0);
			return;
		}
		if (TennisCanvas.serveNumber != 2) {
			closePoint();
			TennisCanvas.serveNumber = 2;
			TennisCanvas.showResult(2, 4);
			return;
		}
		if (server == 0) {
			doubleFaults++;
		}
		endPoint(3, server == 0 ? 2 : 0);
	}

	/**
	 * Marks the point judged and over, and stops the user's hold
	 */
	private void closePoint() {
		judged = true;
		rallyState = 3;
		holdControl = false;
	}

	/**
	 * Ends the point for a side (0 the user's, 2 the opponent's) and books the statistics
	 */
	private void endPoint(int outcome, int winner) {
		closePoint();
		pointsPlayed++;
		if (winner == 0) {
			pointsWon++;
		}
		if (outcome == 4 && striker == 0) {
			if (serveBall) {
				aces++;
			} else {
				winners++;
			}
		}
		TennisCanvas.showResult(outcome, winner);
	}

	/**
	 * Moves every timer on by the time the game was hidden
	 * 
	 * @param ms
	 */
	public void shiftTime(long ms) {
		serveStart += ms;
		strikeTime += ms;
		if (serveDue != 0) {
			serveDue += ms;
		}
		if (swingUntil != 0) {
			swingUntil += ms;
		}
		for (int i = 0; i < 4; i++) {
			players[i].animStart += ms;
			if (players[i].holdDirection != 0 && !players[i].holdReleased) {
				players[i].holdTime += ms;
			}
		}
	}

	/**
	 * Restarts the frame clock
	 */
	public void resume() {
		clock = System.currentTimeMillis();
	}

	/**
	 * Drops the images
	 */
	public void release() {
		ballImage = null;
		displayImage = null;
		opponentImage = null;
		shadowImage = null;
		playerImage = null;
		partnerImage = null;
		courtImage = null;
		courtGalleryImage = null;
	}

	/**
	 * Screen x of a court point
	 */
	private static int screenX(int w, int x, int z) {
		return (w >> 1) + (int) ((long) x * FOCAL / (z + VIEW_DISTANCE));
	}

	/**
	 * Screen y of a court point at a height
	 */
	private static int screenY(int y, int z) {
		int d = z + VIEW_DISTANCE;
		return GROUND / d - 81 - (int) ((long) y * FOCAL / d);
	}

	/**
	 * Draws the stands, the court, the net, the players and the ball, far to near
	 * 
	 * @param w
	 * @param h
	 * @param g
	 */
	public void draw(int w, int h, Graphics g) {
		g.setClip(0, 0, w, h);
		g.setColor(courtColor);
		g.fillRect(0, GALLERY_TOP, w, h - GALLERY_TOP);
		if (null != courtGalleryImage) {
			g.drawImage(courtGalleryImage, 0, GALLERY_TOP, 20);
			g.setColor(courtShadeColor);
			g.fillRect(0, GALLERY_TOP + courtGalleryImage.getHeight(), w, 4);
		}
		if (null != courtImage) {
			g.drawImage(courtImage, (w - courtImage.getWidth()) >> 1, COURT_TOP, 20);
		}
		boolean netDrawn = false;
		int drawn = 0;
		// Draws the farthest of what is left each time: the four players (0 to 3) and the ball
		// (4), with the net once the rest is on the near side.
		while (drawn != 31) {
			int next = -1;
			int far = Integer.MIN_VALUE;
			for (int k = 0; k < 5; k++) {
				int z = k < 4 ? players[k].position.z : ball.z;
				if ((drawn >> k & 1) == 0 && z >= far) {
					far = z;
					next = k;
				}
			}
			if (!netDrawn && far < 0) {
				drawNet(w, g);
				netDrawn = true;
			}
			drawn |= 1 << next;
			if (far > 200000 || far < -200000) {
				continue;
			}
			if (next == 4) {
				drawBall(w, g);
			} else if (doubles || next == 0 || next == 2) {
				drawPlayer(w, next, g);
			}
		}
		if (!netDrawn) {
			drawNet(w, g);
		}
	}

	/**
	 * Draws the net across the doubles court
	 */
	private void drawNet(int w, Graphics g) {
		int left = screenX(w, -DOUBLES_SIDE - 3000, 0);
		int right = screenX(w, DOUBLES_SIDE + 3000, 0);
		int bottom = screenY(0, 0);
		int top = screenY(NET_HEIGHT, 0);
		g.setClip(0, 0, w, bottom + 1);
		g.setColor(courtShadeColor);
		g.fillRect(left, top, right - left, bottom - top);
		g.setColor(0xffffff);
		g.fillRect(left, top, right - left, 1);
		g.fillRect(left, top, 1, bottom - top);
		g.fillRect(right, top, 1, bottom - top);
	}

	/**
	 * Draws a player's shadow and sprite frame
	 */
	private void drawPlayer(int w, int i, Graphics g) {
		Athlete p = players[i];
		Image sheet = i == 0 ? playerImage : i == 1 ? partnerImage : opponentImage;
		int fw = i <= 1 ? PLAYER_FRAME_W : OPPONENT_FRAME_W;
		int fh = i <= 1 ? PLAYER_FRAME_H : OPPONENT_FRAME_H;
		int x = screenX(w, p.position.x, p.position.z);
		int y = screenY(0, p.position.z);
		if (null != shadowImage) {
			g.setClip(x - (SHADOW_W >> 1), y - (SHADOW_H >> 1), SHADOW_W, SHADOW_H);
			g.drawImage(shadowImage, x - (SHADOW_W >> 1), y - (SHADOW_H >> 1), 20);
		}
		if (null == sheet) {
			return;
		}
		if (p.state == 8 && p.animFirst != 29) {
			setAnimation(29, 1, true, i);
		}
		int step = (int) ((clock - p.animStart) / 120);
		int frame = p.animFirst + (p.animLoop ? step % (p.animExtra + 1) : Math.min(step, p.animExtra));
		int cols = sheet.getWidth() / fw;
		frame %= cols * (sheet.getHeight() / fh);
		int left = x - (fw >> 1);
		int top = y - fh;
		g.setClip(left, top, fw, fh);
		g.drawImage(sheet, left - frame % cols * fw, top - frame / cols * fh, 20);
	}

	/**
	 * Draws the ball's shadow on the ground and the ball above it
	 */
	private void drawBall(int w, Graphics g) {
		if (null == ballImage) {
			return;
		}
		int x = screenX(w, ball.x, ball.z) - 1;
		int y = screenY(0, ball.z) - 1;
		g.setClip(x, y, 3, 3);
		g.drawImage(ballImage, x - 3, y, 20);
		y = screenY(ball.y, ball.z) - 1;
		g.setClip(x, y, 3, 3);
		g.drawImage(ballImage, x, y, 20);
	}
}
