/*
 * Runs a tennis game on a MIDP GameCanvas. A background thread in run reads the latest key each
 * frame, advances either the menu state machine or the match according to phase, and repaints
 * about every 50 ms. Menus are driven by one screen number, which is also the title's text id:
 * setScreen fills the items and softkeys, handleMenuKey acts on keys, and drawScreen draws the
 * result. In a match, point events go through showResult into phase 3, and then scorePoint updates
 * the packed point, tiebreak and set scores and starts the next point. Settings, five career slots
 * of 116 bytes and a five-entry hall of fame are kept in the record stores "set", "career" and
 * "hof". Nearly all state lives in fields shared by the key callbacks and the game thread.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas of the game: runs the game loop thread, draws the menus and the
 * match overlays, handles input and keeps settings, career and hall of fame
 * data in the record store.
 */
public final class TennisCanvas extends GameCanvas implements Runnable
{

	/**
	 * Keeps the game loop running
	 */
	public volatile boolean running;

	/**
	 * Screen width
	 */
	public static int screenWidth;

	/**
	 * Screen height
	 */
	public static int screenHeight;

	/**
	 * Current game phase (1 menus, 2 rally, 3 point result, 4 game message, 5 match over, 6 match start)
	 */
	public static int phase;

	/**
	 * Last key code pressed
	 */
	private int lastKey;

	/**
	 * Game action of the last key pressed
	 */
	private int lastGameAction;

	/**
	 * Whether a key is held down
	 */
	private boolean keyHeld;

	/**
	 * Phase that was active when the game was paused
	 */
	private int savedPhase;

	/**
	 * Whether the canvas is hidden
	 */
	private boolean paused;

	/**
	 * Last frame time
	 */
	private long lastFrameTime;

	/**
	 * Time at which the canvas was hidden
	 */
	private long pauseStartTime;

	/**
	 * Start time of the current state
	 */
	private static long stateStartTime;

	/**
	 * Whether the score cheat keys are enabled
	 */
	private boolean cheatEnabled;

	/**
	 * Progress through the cheat key sequence
	 */
	private byte cheatStep;

	/**
	 * Whether the cheat toggle message is shown
	 */
	private boolean cheatFlash;

	/**
	 * Whether the game/tiebreak message is shown
	 */
	private boolean showMessage;

	/**
	 * Set for the serving side when each point starts, with side0Serving used for server 0,
	 * cleared when its serve lands in, and saved with the career.
	 */
	public static boolean side0Serving;

	/**
	 * Counterpart of side0Serving for server 2. resetMatch and startNextPoint set exactly one of
	 * the two flags. saveCareer sets the current server's flag when it saves during a rally, and
	 * the flag is read back from byte 69 of the slot.
	 */
	public static boolean side2Serving;

	/**
	 * First (1) or second (2) serve: set to 1 at each point start and on match reset; saved with
	 * the career.
	 */
	public static byte serveNumber;

	/**
	 * Games per set, packed as (player << 8 | opponent)
	 */
	private int[] setScores;

	/**
	 * Current set index
	 */
	private byte setIndex;

	/**
	 * Outcome code of the last point or of the match (5 won, 6 lost)
	 */
	private static int lastOutcome;

	/**
	 * Type of the last point event
	 */
	private static byte lastPointType;

	/**
	 * Current server. 0: player, 2: opponent
	 */
	private byte server;

	/**
	 * Game points, packed as (player << 8 | opponent)
	 */
	private int packedScore;

	/**
	 * Whether a tiebreak is being played
	 */
	private boolean tiebreakActive;

	/**
	 * Tiebreak score, packed as (player << 8 | opponent)
	 */
	private int tiebreakScore;

	/**
	 * Bit set of opponents already picked
	 */
	private int usedOpponents;

	/**
	 * Opponent indices
	 */
	private byte opponentA;

	/**
	 * Opponent in singles. In doubles it is the first name on the opposing row of the scoreboard.
	 * Its name text id is 111 plus this value in menus and 126 plus it on the scoreboard. It is
	 * the only opponent index saved in a career slot.
	 */
	private byte opponentB;

	/**
	 * Second opposing player in doubles. opponentA is drawn on the player's row, beside the
	 * player's name.
	 */
	private byte opponentC;

	/**
	 * Shot key pairs, packed as (key << 16 | key)
	 */
	private int hitKeys;

	/**
	 * Keys '1' and '3' in both layouts: 3211315 is 49 << 16 | 51, the key codes of those digits.
	 */
	private int lobKeys;

	/**
	 * Keys '7' and '9' in both layouts: 3604537 is 55 << 16 | 57.
	 */
	private int dropKeys;

	/**
	 * Key layout option (55 or 56)
	 */
	private int keyLayout;

	/**
	 * Match length rule
	 */
	private byte ruleSet;

	/**
	 * Game speed setting
	 */
	private byte speedSetting;

	/**
	 * Current court code
	 */
	private byte courtCode;

	/**
	 * Saved doubles setting
	 */
	private byte savedDoubles;

	/**
	 * Saved match length rule
	 */
	private byte savedRuleSet;

	/**
	 * Saved speed setting
	 */
	private byte savedSpeed;

	/**
	 * Saved court code
	 */
	private byte savedCourtCode;

	/**
	 * Whether the match is over
	 */
	private boolean matchOver;

	/**
	 * Match engine instance
	 */
	private MatchEngine engine;

	/**
	 * Whether a career is being played
	 */
	private boolean careerActive;

	/**
	 * Current tournament of the career
	 */
	private byte currentTournament;

	/**
	 * Current round of the tournament
	 */
	private byte currentRound;

	/**
	 * Result text id per tournament, one byte each
	 */
	private int tournamentResults;

	/**
	 * Total earnings
	 */
	private int totalEarnings;

	/**
	 * Prize per tournament
	 */
	private int[] prizes;

	/**
	 * Total points ever earned
	 */
	private int totalPoints;

	/**
	 * Points per tournament
	 */
	private int[] tournamentPoints;

	/**
	 * Achievement bits
	 */
	private int achievementFlags;

	/**
	 * Career data of all five slots
	 */
	private byte[] saveBuffer;

	// Temporary buffer to hold data read from the RMS
	private byte[] recordBuffer = null;

	// MIDI players for the game music and SFX
	private static Player themePlayer;

	/**
	 * Started by startMatch at the start of every match.
	 */
	private static Player roundStartPlayer;

	/**
	 * Played by scorePoint when the player wins a match that is not a career final.
	 */
	private static Player roundWinPlayer;

	/**
	 * Played by scorePoint whenever checkMatchWon reports a lost match.
	 */
	private static Player roundLosePlayer;

	/**
	 * Played instead of roundWinPlayer when a career match is won in round 3. awardMatch then
	 * raises the round to 4, which wins the tournament.
	 */
	private static Player tournamentWinPlayer;

	/**
	 * Player currently playing music
	 */
	private static Player currentPlayer;

	/**
	 * Hit sound player
	 */
	private static Player hitPlayer;

	/**
	 * Text ids of the menu items
	 */
	private int[] menuItems;

	/**
	 * Number of menu items
	 */
	private int menuItemCount;

	/**
	 * First visible menu item
	 */
	private int scrollOffset;

	/**
	 * Last visible menu item
	 */
	private int visibleEnd;

	/**
	 * Menu option the cursor is on
	 */
	private int menuCursor;

	/**
	 * Left softkey text id
	 */
	private int softKeyLeft;

	/**
	 * Right softkey text id
	 */
	private int softKeyRight;

	/**
	 * Current screen
	 */
	private int screen;

	/**
	 * Screen to return to when going back
	 */
	private int backScreen;

	/**
	 * Whether the menus were opened from a paused match
	 */
	private boolean resumePending;

	/**
	 * Screen shown after the loading screen
	 */
	private int initialScreen;

	/*
	 * Option bits: bit 0 music, bit 1 sound effects; the options menu toggles bit n for item n.
	 */
	private static byte optionsFlags;

	/**
	 * Selected help page
	 */
	private int helpPage;

	/**
	 * Scroll position in wrapped text
	 */
	private int scrollPos;

	/**
	 * Line start positions of the wrapped texts
	 */
	private short[][] pageStarts;

	/**
	 * Scroll limit
	 */
	private int scrollLimit;

	/**
	 * Whether the title assets are loaded
	 */
	private boolean assetsLoaded;

	/**
	 * Small bitmap font in 12-pixel rows. Glyph i is smallCharWidths[i] wide and sits at
	 * (smallCharX[i], smallCharY[i]) in the image.
	 */
	private Image smallFontImage;

	/**
	 * Big bitmap font in 15-pixel rows, indexed through the bigChar tables the same way.
	 */
	private Image bigFontImage;

	/**
	 * Text font
	 */
	public Font font;

	/**
	 * Current language code 
	 * 0=English, 1=French, 2=Italian, 3=German, 4=Spanish
	 */
	private byte language;

	/**
	 * Menu text data
	 */
	private byte[] textData;

	/**
	 * Start offset of each text in textData
	 */
	private short[] textLineOffsets;

	/**
	 * Main background image
	 */
	private Image backgroundImage;

	/**
	 * Item background image
	 */
	private Image itemBackground;

	/**
	 * Status icon image
	 */
	private Image statusIcon;

	/**
	 * Flag icons image
	 */
	private Image flagsImage;

	/**
	 * Arrows
	 */
	private Image arrowsImage;

	/**
	 * Arrow animation frames, left on high word, right on low word
	 */
	private int arrowSteps;

	/**
	 * Time of the last arrow animation step
	 */
	private long lastRepeatTime;

	/**
	 * Picture image
	 */
	private Image pictureImage;

	/**
	 * Gallery image
	 */
	private Image galleryImage;

	/**
	 * Trophy image
	 */
	private Image trophyImage;

	/**
	 * Career sub menu
	 */
	private int subMenu;

	/**
	 * Gallery index
	 */
	private int galleryIndex;

	/**
	 * Cursor position in the name
	 */
	private int nameCursor;

	/**
	 * Whether a letter is being typed
	 */
	private boolean nameTyping;

	/**
	 * Last name key
	 */
	private int lastNameKey;

	/**
	 * Letter index on the current key
	 */
	private int letterIndex;

	/**
	 * Name length
	 */
	private byte nameLength;

	/**
	 * Name stored in a byte array
	 */
	private byte[] playerName;

	/**
	 * Whether career data was loaded
	 */
	private boolean careerLoaded;

	/**
	 * Career slot
	 */
	private int careerSlot;

	/**
	 * Names of the saved careers
	 */
	private byte[][] slotNames;

	/**
	 * Help and about texts
	 */
	private char[][] textStrings;

	/**
	 * Hall of fame names
	 */
	private byte[][] hofNames;

	/**
	 * Hall of fame scores
	 */
	private int[] hofScores;

	/**
	 * Whether a tournament was just won
	 */
	private boolean tournamentJustWon;

	/**
	 * Whether the match result has been awarded
	 */
	private boolean resultAwarded;

	/**
	 * Whether all tournaments are finished
	 */
	private boolean careerFinished;

	/**
	 * Whether the score entered the hall of fame
	 */
	private boolean showHof;

	/**
	 * Background offset
	 */
	public int bgOffset;

	/**
	 * Whether the language menu is hidden in the options
	 */
	private boolean languageForced;

	/**
	 * Small font character widths
	 */
	public byte[] smallCharWidths = {4, 3, 6, 9, 3, 5, 3, 5, 6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 3, 7, 6, 6, 6, 6, 6, 6, 6, 6, 3, 5, 6,
			5, 7, 6, 6, 6, 6, 6, 6, 5, 6, 6, 7, 6, 6, 6, 4, 4, 4, 6, 3, 4, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 4, 4, 4,
			5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};

	/**
	 * Small font character x offsets
	 */
	public byte[] smallCharX = {0, 0, 3, 9, 18, 21, 26, 29, 34, 40, 44, 50, 56, 0, 6, 12, 18, 24, 30, 33, 40, 46, 52, 0, 6, 12,
			18, 24, 30, 33, 38, 44, 49, 0, 6, 12, 18, 24, 30, 36, 41, 47, 0, 7, 13, 19, 25, 29, 33, 37, 43, 46, 50, 0,
			6, 12, 18, 24, 30, 36, 42, 48, 0, 6, 12, 16, 20, 25, 29, 36, 42, 48, 0, 6, 12, 18, 24, 30, 36};

	/**
	 * Small font character y offsets
	 */
	public byte[] smallCharY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 24, 24, 24, 24,
			24, 24, 24, 24, 24, 24, 36, 36, 36, 36, 36, 36, 36, 36, 36, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 60,
			60, 60, 60, 60, 60, 60, 60, 60, 72, 72, 72, 72, 72, 72, 72, 72, 72, 72, 84, 84, 84, 84, 84, 84, 84};

	/**
	 * Big font character widths
	 */
	public byte[] bigCharWidths = {4, 3, 6, 10, 3, 5, 3, 6, 6, 3, 6, 6, 6, 6, 6, 6, 6, 6, 3, 6, 6, 6, 6, 6, 5, 5, 6, 6, 3, 6, 6,
			5, 7, 6, 6, 6, 6, 6, 6, 5, 6, 6, 7, 6, 6, 6, 4, 4, 4, 6, 3, 4, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 6, 6, 4, 4, 4,
			5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};

	/**
	 * Big font character x offsets
	 */
	public byte[] bigCharX = {0, 0, 3, 9, 19, 22, 27, 30, 36, 42, 45, 51, 57, 0, 6, 12, 18, 24, 30, 33, 39, 45, 51, 0, 6, 11,
			16, 22, 28, 31, 37, 43, 48, 0, 6, 12, 18, 24, 30, 36, 41, 47, 0, 7, 13, 19, 25, 29, 33, 37, 43, 46, 50, 0,
			6, 12, 18, 24, 30, 36, 42, 47, 0, 6, 12, 16, 20, 24, 29, 35, 41, 47, 0, 6, 12, 18, 24, 30, 36};

	/**
	 * Big font character y offsets
	 */
	public byte[] bigCharY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 30, 30, 30, 30,
			30, 30, 30, 30, 30, 30, 45, 45, 45, 45, 45, 45, 45, 45, 45, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 75,
			75, 75, 75, 75, 75, 75, 75, 75, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 105, 105, 105, 105, 105, 105, 105};

	/**
	 * Option bits saved while hidden
	 */
	public byte savedOptionsFlags = -1;

	/**
	 * Paint time
	 */
	public long lastPaintTime = 0L;

	/**
	 * Writes the record store
	 * 
	 * @param storeName
	 * @param data
	 * @return success or failure
	 */
	private boolean writeRecordStore(String storeName, byte[] data) {
		if(null==data){
			return false;
		}
		RecordStore recordStore = null;
		boolean writeStatus = true;
		try {
			try {
				// Deleting first means the new store holds a single record, the first one added,
				// which readRecordStore reads back as record 1. When no store exists yet, the
				// delete throws and the exception is ignored.
				RecordStore.deleteRecordStore(storeName);
			} catch (Exception error) {
			}
			recordStore = RecordStore.openRecordStore(storeName, true);
			// The free space must be strictly larger than the data. If it is not, nothing is added
			// and false is returned, but the store is still closed below.
			if(recordStore.getSizeAvailable()>data.length){
				recordStore.addRecord(data, 0, data.length);
			}else{
				writeStatus=false;
			}
		} catch (Exception e) {
			writeStatus = false;
		}
		// Closing runs after both success and failure. An error while closing also turns the
		// result into false.
		try {
			if (null != recordStore) {
				recordStore.closeRecordStore();
			}
		} catch (Exception error) {
			writeStatus = false;
		}
		return writeStatus;
	}

	/**
	 * Reads the record store
	 * 
	 * @param storeName
	 * @return success or failure
	 */
	private boolean readRecordStore(String storeName) {
		RecordStore recordStore = null;
		boolean readStatus = true;
		try {
			// Passing false means a missing store is not created, so a first run ends up in the
			// catch block and returns false.
			recordStore = RecordStore.openRecordStore(storeName, false);
			// Only record 1 is read, which matches the single record that writeRecordStore leaves
			// in a store.
			recordBuffer = recordStore.getRecord(1);
		} catch (Exception e) {
			readStatus = false;
		}
		try {
			if (null != recordStore) {
				recordStore.closeRecordStore();
			}
		} catch (Exception error) {
			readStatus = false;
		}
		// On any failure recordBuffer is set to null, so the loaders never parse partial or stale
		// data.
		if (!readStatus) {
			recordBuffer = null;
		}
		return readStatus;
	}

	/**
	 * Write int in big endian format
	 * 
	 * @param buffer
	 * @param offset
	 * @param value
	 */
	private void writeIntBE(byte[] buffer, int offset, int value) {
		if (offset + 3 > buffer.length) {
			return;
		}
		// Most significant byte first. Example: 0x01020304 is stored as the bytes 1, 2, 3, 4.
		buffer[offset] = (byte) (value >> 24 & 0xff);
		buffer[offset + 1] = (byte) (value >> 16 & 0xff);
		buffer[offset + 2] = (byte) (value >> 8 & 0xff);
		buffer[offset + 3] = (byte) (value & 0xff);
	}

	/**
	 * Read a big endian int
	 * 
	 * @param buffer
	 * @param offset
	 * @return the int
	 */
	private int readIntBE(byte[] buffer, int offset) {
		if (offset + 3 > buffer.length) {
			return 0;
		}
		// Each byte is masked with 0xff so a negative byte does not sign-extend over the higher
		// bytes. Example: the bytes -1, 0, 0, 5 give 0xFF000005.
		return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16
				| (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
	}

	/**
	 * Array copy that ignores errors
	 * 
	 * @param source
	 * @param sourceStart
	 * @param destination
	 * @param destinationStart
	 * @param length
	 */
	private void safeArrayCopy(Object source, int sourceStart,
			Object destination, int destinationStart, int length) {
		// Any exception, such as a bad index or a null array, is swallowed. Callers go on as if
		// the copy succeeded.
		try {
			System.arraycopy(source, sourceStart, destination, destinationStart,
					length);
		} catch (Exception error) {
		}
	}

	/**
	 * Saves the settings
	 */
	private void saveSettings() {
		// The settings use seven bytes in a fixed order. loadSettings reads them in the same order
		// and ignores a record shorter than seven bytes.
		byte[] newSettingsArray = new byte[7];
		newSettingsArray[0] = optionsFlags;
		newSettingsArray[1] = language;
		newSettingsArray[2] = savedDoubles;
		newSettingsArray[3] = savedRuleSet;
		newSettingsArray[4] = savedSpeed;
		newSettingsArray[5] = savedCourtCode;
		// keyLayout is 55 or 56, so it is stored as 0 or 1, and loadSettings adds 55 back.
		newSettingsArray[6] = (byte) (keyLayout - 55);
		writeRecordStore("set", newSettingsArray);
	}

	/**
	 * Saves the current career into its 116 byte slot
	 */
	private void saveCareer() {
		// Only slots 0 to 4 fit in the 580-byte saveBuffer. Any higher index leaves the buffer and
		// the store untouched.
		if (careerSlot > 4) {
			return;
		}
		// Start of the slot in saveBuffer. Example: slot 2 starts at byte 232.
		int offset = 116 * careerSlot;
		// Slot layout: name at 0-7, earnings at 8, achievements at 12, results at 16, four (prize,
		// points) int pairs at 20-51, then the bytes and ints below up to 115. The career loader
		// in handleMenuKey reads the same offsets, so both must change together. A non-zero first
		// name byte marks a slot as used.
		safeArrayCopy(playerName, 0, saveBuffer, offset, 8);
		writeIntBE(saveBuffer, offset + 8, totalEarnings);
		writeIntBE(saveBuffer, offset + 12, achievementFlags);
		writeIntBE(saveBuffer, offset + 16, tournamentResults);
		int position = offset + 20;
		for (int i = 0; i < 4; i++) {
			writeIntBE(saveBuffer, position, prizes[i]);
			position += 4;
			writeIntBE(saveBuffer, position, tournamentPoints[i]);
			position += 4;
		}
		saveBuffer[offset + 52] = (byte) savedPhase;
		saveBuffer[offset + 53] = currentTournament;
		saveBuffer[offset + 54] = currentRound;
		writeIntBE(saveBuffer, offset + 55, tiebreakScore);
		writeIntBE(saveBuffer, offset + 59, packedScore);
		saveBuffer[offset + 63] = tiebreakActive ? (byte) 1 : (byte) 0;
		writeIntBE(saveBuffer, offset + 64, setScores[0]);
		// During a rally (savedPhase 2) the current server's flag is set before the flags are
		// written. A career saved mid-rally therefore stores that side as serving.
		if(savedPhase==2){
			if(server==0){
				side0Serving=true;
			}else{
				side2Serving=true;
			}
		}
		saveBuffer[offset + 68] = side0Serving ? (byte) 1 : (byte) 0;
		saveBuffer[offset + 69] = side2Serving ? (byte) 1 : (byte) 0;
		saveBuffer[offset + 70] = serveNumber;
		saveBuffer[offset + 71] = server;
		saveBuffer[offset + 72] = opponentB;
		writeIntBE(saveBuffer, offset + 73, MatchEngine.pointsPlayed);
		writeIntBE(saveBuffer, offset + 77, MatchEngine.pointsWon);
		writeIntBE(saveBuffer, offset + 81, MatchEngine.winners);
		writeIntBE(saveBuffer, offset + 85, MatchEngine.unforcedErrors);
		writeIntBE(saveBuffer, offset + 89, MatchEngine.aces);
		writeIntBE(saveBuffer, offset + 93, MatchEngine.doubleFaults);
		writeIntBE(saveBuffer, offset + 97, MatchEngine.firstServes);
		writeIntBE(saveBuffer, offset + 101, MatchEngine.secondServes);
		writeIntBE(saveBuffer, offset + 105, totalPoints);
		saveBuffer[offset + 109] = engine.players[0].serveSide;
		saveBuffer[offset + 110] = engine.players[2].serveSide;
		saveBuffer[offset + 111] = matchOver ? (byte) 1 : (byte) 0;
		writeIntBE(saveBuffer, offset + 112, usedOpponents);
		// The whole 580-byte buffer is written, so every slot is rewritten on each save. Slots
		// other than this one keep whatever saveBuffer already held.
		writeRecordStore("career", saveBuffer);
		// careerLoaded controls two things: whether the load screen lists slots, and whether a new
		// career takes careerSlot + 1.
		careerLoaded = true;
	}

	/**
	 * Inserts a score into the hall of fame and saves it
	 * 
	 * @param newName
	 * @param newScore
	 */
	private void insertHighScore(byte[] newName, int newScore) {
		if (null == hofNames || null == hofScores) {
			return;
		}
		// insertIndex counts the entries whose score is at least newScore, so on a tie the older
		// entry stays ahead. A value of 5 means the score does not qualify.
		int insertIndex = 0;
		for (int i = 0; i < 5 && hofScores[i] >= newScore; i++) {
			insertIndex++;
		}
		// Entries from insertIndex through 3 move down one place and entry 4 drops off. Example:
		// insertIndex 1 copies entry 3 to 4, then 2 to 3, then 1 to 2.
		int shiftAmount = 4 - insertIndex;
		if (shiftAmount > 0) {
			for (int i = 4; i > insertIndex; i--) {
				safeArrayCopy(hofNames[i - 1], 0, hofNames[i], 0, 8);
				hofScores[i] = hofScores[i - 1];
			}
		}
		if (insertIndex != 5) {
			safeArrayCopy(newName, 0, hofNames[insertIndex], 0, 8);
			hofScores[insertIndex] = newScore;
			showHof = true;
		} else {
			showHof = false;
		}
		int k = 0;
		// The record is 300 bytes long but only its first 60 are filled: five entries of 8 name
		// bytes and a 4-byte score. loadHallOfFame rejects records shorter than 300 bytes.
		byte[] hallOfFameArray = new byte[300];
		for (int i = 0; i < 5; i++) {
			safeArrayCopy(hofNames[i], 0, hallOfFameArray, k, 8);
			k += 8;
			writeIntBE(hallOfFameArray, k, hofScores[i]);
			k += 4;
		}
		writeRecordStore("hof", hallOfFameArray);
	}

	/**
	 * Loads the saved settings from the RMS
	 */
	private void loadSettings() {
		recordBuffer = null;
		if (!readRecordStore("set")) {
			return;
		}
		// A record shorter than seven bytes is ignored, and the defaults from initState stay.
		if (null != recordBuffer) {
			if (recordBuffer.length < 7) {
				recordBuffer = null;
				return;
			}
			optionsFlags = recordBuffer[0];
			language = recordBuffer[1];
			savedDoubles = recordBuffer[2];
			savedRuleSet = recordBuffer[3];
			savedSpeed = recordBuffer[4];
			savedCourtCode = recordBuffer[5];
			keyLayout = recordBuffer[6] + 55;
		}
	}

	/**
	 * Loads the saved career data from the RMS
	 */
	private boolean loadCareer() {
		recordBuffer = null;
		if (!readRecordStore("career")) {
			return false;
		}
		// The record must hold all five slots (580 bytes). A shorter one is rejected and
		// saveBuffer keeps its zeros.
		if (null != recordBuffer) {
			if (recordBuffer.length < 580) {
				recordBuffer = null;
				return false;
			}
			safeArrayCopy(recordBuffer, 0, saveBuffer, 0, 580);
			recordBuffer = null;
		}
		return true;
	}

	/**
	 * Loads the hall of fame from the RMS
	 */
	private boolean loadHallOfFame() {
		recordBuffer = null;
		if (!readRecordStore("hof")) {
			return false;
		}
		int j = 0;
		if (null != recordBuffer) {
			if (recordBuffer.length < 300) {
				recordBuffer = null;
				return false;
			}
			for (int i = 0; i < 5; i++) {
				safeArrayCopy(recordBuffer, j, hofNames[i], 0, 8);
				j += 8;
				hofScores[i] = readIntBE(recordBuffer, j);
				j += 4;
			}
			recordBuffer = null;
		}
		return true;
	}

	/**
	 * Creates a realized MIDI player for a resource
	 * @param fileName
	 * @param fileSize
	 * @return the respective MIDI player
	 */
	private static Player loadMidiPlayer(String fileName, int fileSize) {
		// The resource is read fully into memory and played from a ByteArrayInputStream.
		byte[] fileBuffer = readResource(fileName, fileSize);
		ByteArrayInputStream byteInputStream =new ByteArrayInputStream(fileBuffer);
		Player midiPlayer = null;
		try {
			// Realizing the player now reduces the work left for startPlayer. On any error null is
			// returned, and playMusic ignores null players.
			midiPlayer = Manager.createPlayer(byteInputStream, "audio/midi");
			midiPlayer.realize();
		} catch (Exception error) {
		}
		System.gc();
		try {
			Thread.sleep(20L);
		} catch (InterruptedException error) {
		}
		return midiPlayer;
	}

	/**
	 * Prefetches and then starts the player. A media error is swallowed, so that sound stays
	 * silent.
	 */
	private static void startPlayer(Player midiPlayer) {
		try {
			midiPlayer.prefetch();
			midiPlayer.start();
		} catch (Exception error) {
		}
	}

	/**
	 * deallocate releases what prefetch acquired, so startPlayer has to prefetch again on the next
	 * start.
	 */
	private static void stopPlayer(Player midiPlayer) {
		try {
			midiPlayer.stop();
			midiPlayer.deallocate();
		} catch (Exception e) {
			System.out.println("Caught exception stopping midi e=" + e);
		}
	}
	
	/**
	 * Called once, for the hit sound after loading, so that player holds its resources before the
	 * first hit.
	 */
	private static void prefetchPlayer(Player midiPlayer) {
		try {
			midiPlayer.prefetch();
		} catch (Exception error) {
		}
	}

	/**
	 * Plays the hit sound when sound effects are on
	 */
	public static final void playHitSound() {
		// Bit 1 of optionsFlags switches sound effects. A hit sound that is still playing is not
		// restarted, so hits in quick succession play it once.
		if ((optionsFlags >> 1 & 1) == 1 && hitPlayer.getState() != Player.STARTED) {
			try {
				hitPlayer.start();
			} catch (Exception error) {
			}
		}
	}

	/**
	 * Plays a music track when music is on
	 * 
	 * @param midiPlayer
	 * @param flag
	 */
	private static void playMusic(Player midiPlayer, int flag) {
		// Bit 0 of optionsFlags switches music. With it off, the current track is neither stopped
		// nor replaced.
		if ((optionsFlags & 1) == 1) {
			if (null == midiPlayer) {
				return;
			}
			// Flags 0 to 4 all behave the same way: the current track stops and midiPlayer becomes
			// the current one. Any other flag does nothing.
			switch (flag) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				stopMusic();
				startPlayer(midiPlayer);
				currentPlayer = midiPlayer;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Method to stop the current music
	 */
	private static void stopMusic() {
		// currentPlayer keeps its reference after stopping. A second stop reaches stopPlayer
		// again, and stopPlayer catches any error.
		if (null != currentPlayer) {
			stopPlayer(currentPlayer);
		}
	}

	/**
	 * Loads the menu texts; each text ends with 'O'
	 * @param fileName
	 * @param fileSize
	 */
	private void loadTextData(String fileName, int fileSize) {
		if (null != textData) {
			textData = null;
		}
		System.gc();
		textData = readResource(fileName, fileSize);
		if (null == textData) {
			return;
		}
		int i = 0;
		short j = 0;
		// The offset table is allocated once and reused when the language changes. It holds at
		// most 145 text starts.
		if (null == textLineOffsets) {
			textLineOffsets = new short[145];
		}
		textLineOffsets[0] = 0;
		// Text n starts one byte after the n-th 'O' byte. Example: the bytes A O B B O give the
		// offsets 0, 2 and 5.
		for (; i < fileSize; i++) {
			if (textData[i] == '\117') {
				if (j + 1 < 145) {
					textLineOffsets[++j] = (short) (i + 1);
				}
			}
		}
	}

	/**
	 * Loads the seven help and about texts; the last one gets the version line in front
	 */
	private void loadStringTable() {
		// Setting entry 1 to 0 marks each text as not yet wrapped. Callers test pageStarts[i][1]
		// == 0 before they call wrapText.
		for (int i = 0; i < pageStarts.length; i++) {
			pageStarts[i][1] = 0;
		}
		// Each language has its own file and exact size. A read of any other length leaves
		// textStrings unchanged.
		String resourceName = "/eninfo.dat";
		int fileSize = 3827;
		switch (language) {
		case 1:
			resourceName = "/frinfo.dat";
			fileSize = 4078;
			break;
		case 2:
			resourceName = "/itinfo.dat";
			fileSize = 4057;
			break;
		case 3:
			resourceName =  "/deinfo.dat";
			fileSize = 4352;
			break;
		case 4:
			resourceName = "/esinfo.dat";
			fileSize = 4179;
			break;
		default:
			break;
		}
		byte[] fileBuffer = readResource(resourceName, fileSize);
		if(null==fileBuffer||fileBuffer.length!=fileSize){
			return;
		}
		textStrings = new char[7][];
		// The version line comes from the MIDlet-Version property and is put in front of the last
		// text only.
		String versionLine = "Maria Sharapova Tennis  " + SharapovaTennisdbi.getProperty("MIDlet-Version");
		int i = 0;
		int j = 0;
		// The seven texts are separated by '}' bytes. j scans ahead to the next separator while i
		// copies the bytes before it, each XORed with 3. The final i++ skips the separator itself.
		for (int k = 0; k < 7; k++) {
			int count = 0;
			do {
				j++;
			} while (fileBuffer[j] != '\175');
			if (k == 6 && null != versionLine) {
				char[] versionArray = versionLine.toCharArray();
				int length = versionArray.length;
				// Text 6 is sized for the version line plus its own bytes, and count starts
				// copying after the version line.
				textStrings[k] = new char[(j + length) - i];
				safeArrayCopy(versionArray, 0, textStrings[k], 0, length);
				count = length;
			} else {
				textStrings[k] = new char[j - i];
			}
			for (; i < j; i++) {
				textStrings[k][count++] = (char) (fileBuffer[i] & 255 ^ 3);
			}
			i++;
		}
		System.gc();
	}

	/**
	 * Compute aligned position of a text and/or image
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param alignment
	 * @return the aligned position, packed as (x << 16 | y)
	 */
	private int computeAlignedPos(int x, int y, int width, int height, int alignment) {
		// alignment uses the Graphics anchor bits. HCENTER (1) moves x left by half the width and
		// RIGHT (8) by the full width. VCENTER (2) and BOTTOM (32) do the same for y, and LEFT and
		// TOP leave the values as they are.
		switch (alignment & 0xd) {
		case 1:
			x -= width >> 1;
			break;
		case 8:
			x -= width;
			break;
		default:
			break;
		}
		switch (alignment & 0x32) {
		case 2:
			y -= height >> 1;
			break;
		case 32:
			y -= height;
			break;
		default:
			break;
		}
		// y is masked to 16 bits so that a negative y cannot overwrite x. Example: x 100 and y 20
		// give 6553620.
		return x << 16 | y & 0xffff;
	}

	/**
	 * Draws a number with the bitmap fonts, right to left, followed by an optional leading character
	 * 
	 * @param number
	 * @param suffix
	 * @param fontType
	 * @param x
	 * @param y
	 * @param alignment
	 * @param graphics
	 */
	private void drawNumber(int number, int suffix, int fontType, int x, int y, int alignment, Graphics graphics) {
		Image fontImage = fontType == 2 ? bigFontImage : smallFontImage;
		if (null == fontImage) {
			return;
		}
		int width = 0;
		int reducedNumber = number;
		// Digit d uses glyph d + 8. The do-while measures at least one digit, so 0 is drawn as a
		// single digit.
		do {
			int digit = reducedNumber % 10 + 8;
			width += fontType == 2 ? bigCharWidths[digit] : smallCharWidths[digit];
		} while ((reducedNumber /= 10) != 0);
		// suffix is a glyph index, and 0 means no suffix. Its width is counted so that alignment
		// places the whole string.
		boolean showSuffix = suffix != 0 && suffix < smallCharWidths.length;
		if (showSuffix) {
			width += fontType == 2 ? bigCharWidths[suffix] : smallCharWidths[suffix];
		}
		int height = fontType == 2 ? 15 : 12;
		// Example: 10 in the small font is glyphs 9 (4 px) and 8 (6 px) plus suffix glyph 2 (6
		// px), 16 px in all. Right-aligned at x 100 with anchor 24, it starts at x 84.
		int alignedPos = computeAlignedPos(x, y, width, height, alignment);
		int left = alignedPos >> 16 & 0xffff;
		int top = alignedPos & 0xffff;
		// Drawing starts at the right edge and moves left, least significant digit first, so the
		// suffix ends up leftmost.
		int xPos = left + width;
		boolean drawingSuffix = false;
		reducedNumber = number;
		while (true) {
			int digit;
			if (drawingSuffix) {
				digit = suffix;
				showSuffix = false;
			} else {
				digit = reducedNumber % 10 + 8;
				reducedNumber /= 10;
			}
			byte digitWidth;
			byte sourceX;
			byte sourceY;
			if (fontType == 1) {
				digitWidth = smallCharWidths[digit];
				sourceX = smallCharX[digit];
				sourceY = smallCharY[digit];
			} else {
				digitWidth = bigCharWidths[digit];
				sourceX = bigCharX[digit];
				sourceY = bigCharY[digit];
			}
			xPos -= digitWidth;
			// Each glyph is clipped to its own cell. The whole font image is then drawn offset so
			// that the glyph's source position lands inside the clip.
			graphics.setClip(xPos, top, digitWidth, height);
			graphics.drawImage(fontImage, xPos - sourceX, top - sourceY, 20);
			// When the last digit is done, one more pass draws the suffix, and the next pass
			// returns.
			if (reducedNumber == 0) {
				if (showSuffix) {
					drawingSuffix = true;
					continue;
				}
				return;
			}
		}
	}

	/**
	 * Wrap text into multiple lines based upon width bounds
	 * 
	 * @param textIndex
	 * @param maxWidth
	 * @param font
	 */
	private void wrapText(int textIndex, int maxWidth, Font font) {
		// Greedy word wrap into pageStarts[textIndex]. Each outer pass records where a line
		// starts. The inner loop then adds one space-delimited word at a time while the characters
		// from lineStart to the next space fit maxWidth. A word that does not fit is taken back
		// (cursor returns to wordStart) and begins the next line. When the scan reaches the last
		// character, -1 is stored after the last line start, and drawWrappedText treats it as the
		// end.
		int last = textStrings[textIndex].length - 1;
		int lineCount = 0;
		int cursor = 0;
		int wordStart = 0;
		while (cursor < last) {
			int lineStart = wordStart;
			// Row length is 256, as allocated in initState, so later line starts are not recorded.
			if (lineCount < 256) {
				pageStarts[textIndex][lineCount++] = (short) lineStart;
			}
			while (true) {
				wordStart = cursor;
				cursor++;
				for (; textStrings[textIndex][cursor] != ' '; cursor++) {
				}
				if (font.charsWidth(textStrings[textIndex], lineStart, cursor - lineStart) <= maxWidth && cursor - wordStart != 1) {
					if (cursor >= last) {
						cursor = last;
						pageStarts[textIndex][lineCount++] = -1;
						break;
					}
					continue;
				}
				// A one-character step, meaning two spaces in a row, ends the line without being
				// taken back.
				if (cursor - wordStart != 1) {
					cursor = wordStart;
				}
				break;
			}
		}
	}


	/**
	 * Draws a name stored as upper case letters with a bitmap font
	 * 
	 * @param string
	 * @param textType 1 small, 2 big
	 * @param color
	 * @param x
	 * @param y
	 * @param graphics
	 */
	private void drawImageString(byte[] string, int textType, int color, int x, int y, Graphics graphics){
		if(null==string){
			return;
		}
		// Character width, x offset, y offset
		int w=0,ax=0,ay=0;
		Image fontImage=null;
		switch(textType){
		case 1:
			fontImage=smallFontImage;
			break;
		case 2:
			fontImage=bigFontImage;
			break;
		default:
			break;
		}
		if(null==fontImage){
			return;
		}
		int printX=x;
		byte c,character;
		int clipHeight=textType==1?12:15;

		// Zero bytes are skipped without moving x, so the unused tail of an 8-byte name draws
		// nothing.
		for(int i = 0;i < string.length; i++){
			c= string[i];
			if(c!=0){
				// letters start at glyph 20 of the font
				character=(byte) (c-65+20);
				if(character!=0){
					if(textType==1){
						w=smallCharWidths[character];
						ax=smallCharX[character];
						ay=smallCharY[character];
					}else{
						w=bigCharWidths[character];
						ax=bigCharX[character];
						ay=bigCharY[character];
					}
					graphics.setClip(printX, y,w, clipHeight);
					graphics.drawImage(fontImage, printX-ax, y-ay,Graphics.TOP|Graphics.LEFT);
				}
				printX+=w;
			}
		}
	}

	/**
	 * Draws one menu text
	 * 
	 * @param index
	 * @param textType 0 system font, 1 small, 2 big
	 * @param color
	 * @param x
	 * @param y
	 * @param alignment
	 * @param graphics
	 */
	private void drawTextLine(int index, int textType, int color, int x, int y, int alignment, Graphics graphics){
		if (null == textData || null == textLineOffsets || index >= textLineOffsets.length) {
			return;
		}
		short startIndex = textLineOffsets[index];
		int totalWidth = 0;
		char c;
		// Line height for alignment: the system font's height, or the 12 and 15 pixel rows of the
		// small and big bitmap fonts.
		int height = (textType == 0) ? (font.getHeight()) : (textType == 1 ? 12 : 15);
		// The first pass measures the text up to its 'O' terminator so it can be aligned before
		// drawing. For bitmap fonts the bytes are glyph indices into the width tables.
		for (int i = startIndex; (c = (char) textData[i]) != 'O'; i++) {

			switch (textType) {
			case 0:
				// Bytes above 127 are negative in Java. Adding 256 gives the character code 128 to
				// 255.
				c = (c < 0) ? (char) (256 + textData[i]) : c;
				totalWidth += font.charWidth(c);
				break;
			case 1: 
				totalWidth += smallCharWidths[c];
				break;
			case 2: 
				totalWidth += bigCharWidths[c];
				break;
			default:
				break;
			}
		}
		// Callers pass anchors such as 17 (HCENTER|TOP), 20 (LEFT|TOP), 24 (RIGHT|TOP), 33
		// (HCENTER|BOTTOM) and 40 (RIGHT|BOTTOM).
		switch (alignment & 0xd) {
		case 1:
			x -= totalWidth >> 1;
			break;
		case 8:
			x -= totalWidth;
			break;
		default:
			break;
		}
		switch (alignment & 0x32) {
		case 2:
			y -= (screenHeight >> 1) - (height >> 1);
			break;
		case 32:
			y -= height;
			break;
		default:
			break;
		}

		// color only takes effect with the system font. Bitmap glyphs keep the colors of their
		// font image.
		if (textType == 0) {
			graphics.setColor(color);
			drawTextChars(index, startIndex, x, y, graphics);
			return;
		}
		drawImageTextLine(index, textType, color, startIndex, x, y, graphics);
	}

	/**
	 * Draws a text with the system font
	 * 
	 * @param textIndex
	 * @param startIndex
	 * @param nextX
	 * @param nextY
	 * @param graphics
	 */
	private void drawTextChars(int textIndex, int startIndex, int nextX, int nextY, Graphics graphics) {
		int i = startIndex;
		char c ;
		graphics.setFont(font);
		// Draws each char with anchor 20 (TOP|LEFT) and moves right by its width until the 'O'
		// byte.
		for (; (c = (char) textData[i]) != 'O'; i++) {

			c = (c < 0) ? (char) (256 + textData[i]) : c;
			graphics.drawChar(c, nextX, nextY, 20);
			nextX += font.charWidth(c);
		}
	}

	/**
	 * Draws a text with a bitmap font
	 * 
	 * @param textIndex
	 * @param textType
	 * @param color
	 * @param startIndex
	 * @param nextX
	 * @param nextY
	 * @param graphics
	 */
	private void drawImageTextLine(int textIndex, int textType, int color, int startIndex, int nextX, int nextY, Graphics graphics) {
		Image fontImage = null;
		byte b ;
		int i = startIndex;
		switch (textType) {
		case 1:
			fontImage = smallFontImage;
			break;
		case 2:
			fontImage = bigFontImage;
			break;
		default:
			break;
		}
		if (null == fontImage) {
			return;
		}
		int xLocationModifier=0,yLocationModifier=0;
		int widthOfChar = 0;
		int heightOfChar = textType == 1 ? 12 : 15;
		for (; (b = textData[i]) != 'O'; i++) {

			if (textType == 1) {
				widthOfChar = smallCharWidths[b];
				xLocationModifier = smallCharX[b];
				yLocationModifier = smallCharY[b];
			} else {
				widthOfChar = bigCharWidths[b];
				xLocationModifier = bigCharX[b];
				yLocationModifier = bigCharY[b];
			}

			// Glyph 0 is the blank. Only its width is added, and nothing is drawn.
			if (b != 0) {
				graphics.setClip(nextX, nextY, widthOfChar, heightOfChar);
				graphics.drawImage(fontImage, nextX - xLocationModifier, nextY - yLocationModifier, 20);
			}
			nextX += widthOfChar;
		}
	}

	/**
	 * Resets the name entry for new names
	 */
	public final void resetNameEntry() {
		nameTyping = false;
		nameCursor = 0;
		letterIndex = 0;
		lastNameKey = -1;
		// stateStartTime also times the letter being typed: checkNameTimeout and handleNameKey
		// compare against it.
		stateStartTime = System.currentTimeMillis();
		nameLength = 0;
		for (int i = 7; i >= 0; i--) {
			playerName[i] = 0;
		}
	}

	/**
	 * Backspace the name once
	 */
	public final void backspaceName() {
		// A letter still cycling is committed first, so cursor and length are settled before
		// removal.
		if (nameTyping) {
			advanceLetter();
		}
		if (nameLength > 0) {
			// With the cursor on the first or the last letter, that letter is cleared. Elsewhere
			// the cursor steps back and clears the letter before it. The letters after it move
			// up, so no gap is left and the first byte stays a letter.
			if (nameCursor == 0) {
				playerName[0] = 0;
			} else if (nameCursor == nameLength - 1) {
				playerName[nameCursor] = 0;
			} else {
				playerName[--nameCursor] = 0;
			}
			// Example: ANNA with the cursor on 2 clears byte 1, copies N, A down to positions 1
			// and 2, and leaves ANA with length 3.
			System.arraycopy(playerName, nameCursor + 1, playerName, nameCursor, 7 - nameCursor);
			playerName[7] = 0;
			nameLength--;
		}
	}

	/**
	 * Ends the letter being typed and moves the cursor on
	 */
	private synchronized void advanceLetter() {
		nameTyping = false;
		// The cursor stops at 7, the last of the eight name bytes.
		if (nameCursor < 7) {
			nameCursor++;
		}
		letterIndex = 0;
	}

	/**
	 * Ends the letter being typed after one second without a key
	 */
	public final void checkNameTimeout() {
		// Called every frame from updateMenus on the name screens. A letter is therefore committed
		// one second after its last tap, even if no other key comes.
		if (nameTyping && System.currentTimeMillis() - stateStartTime >= 1000L) {
			advanceLetter();
		}
	}

	/**
	 * Handles a key on the name entry screen (multi-tap letters on keys 2 to 9)
	 * 
	 * @param keyCode
	 * @param gameAction
	 */
	private void handleNameKey(int keyCode, int gameAction) {
		// Positive key codes are handled as digit keys and end here. Codes of zero or below fall
		// through to the game actions.
		if (keyCode > 0) {
			switch (keyCode) {
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				int letters=0;
				int multiple=0;
				int letterIndexLowerRange=0;
				// 0 for key 2 up to 7 for key 9.
				letterIndexLowerRange = keyCode - KEY_NUM2;
				if (nameTyping && System.currentTimeMillis() - stateStartTime >= 1000L) {
					advanceLetter();
				}
				// A new letter needs fewer than eight. On a full name, further taps of the same
				// key still cycle the last letter.
				if (nameLength < 8 || nameLength == 8 && nameTyping && letterIndexLowerRange == lastNameKey) {
					// Keys 7 and 9 (indices 5 and 7) carry four letters and the rest carry three.
					letters = letterIndexLowerRange != 5 && letterIndexLowerRange != 7 ? 3 : 4;
					// Keys 8 and 9 come after key 7, which has four letters, so their first letter
					// is shifted by one.
					multiple = letterIndexLowerRange != 6 && letterIndexLowerRange != 7 ? 0 : 1;
					// A different key commits the cycling letter, and the new letter goes in the
					// next position.
					if (nameTyping && lastNameKey != letterIndexLowerRange) {
						advanceLetter();
					}
					// Example: key 8 on its first tap gives 65 + 18 + 1 + 0 = 84, 'T'. Key 7 on
					// its fourth tap gives 65 + 15 + 0 + 3 = 83, 'S'.
					playerName[nameCursor] = (byte) (65 + letterIndexLowerRange * 3 + multiple + letterIndex);
					// Only the first tap of a letter adds to the length. Later taps replace that
					// letter.
					if (!nameTyping) {
						nameLength++;
					}
					nameTyping = true;
					stateStartTime = System.currentTimeMillis();
					// letterIndex wraps, so key 2 gives A, B, C, A on repeated taps.
					if (++letterIndex >= letters) {
						letterIndex = 0;
					}
				}
				lastNameKey = (byte) letterIndexLowerRange;
				break;
			default:
				break;
			}
			return;
		}
		// LEFT and RIGHT commit a cycling letter and move the cursor.
		switch (gameAction) {
		case LEFT:
			if (nameTyping) {
				advanceLetter();
			}
			if (--nameCursor < 0) {
				nameCursor = 0;
			}
			break;
		case RIGHT:
			if (nameTyping) {
				advanceLetter();
			}
			nameCursor++;
			if (nameCursor >= 8) {
				nameCursor = 7;
			} else {
				// The cursor may rest one place past the last letter, where the next letter is
				// appended, but no further.
				if (nameCursor > nameLength) {
					nameCursor = nameLength;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Method to draw player name
	 * 
	 * @param nextX
	 * @param nextY
	 * @param graphics
	 */
	public final void drawPlayerName(int nextX, int nextY, Graphics graphics) {
		if (null == font) {
			return;
		}
		graphics.setColor(16777215);
		graphics.setFont(font);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		char c = 0;
		int sWidth = 0;
		// The loop runs one step past the last letter, so the underline can also mark the append
		// position, where it is 5 pixels wide.
		for (int j = 0; j <= nameLength; j++) {
			// Only the letters A to Z are drawn. Zero bytes give an empty position.
			if (j < 8 && (c = (char) playerName[j]) > 64 && c < 91) {
				graphics.drawChar(c, nextX, nextY, 20);
			}
			if (j == nameLength) {
				sWidth = 5;
			} else {
				sWidth = font.charWidth(c);
			}
			if (j == nameCursor) {
				graphics.drawLine(nextX, nextY + font.getHeight(), nextX + sWidth, nextY + font.getHeight());
			}
			nextX += font.charWidth(c);
		}
	}

	/**
	 * Draws the visible lines of a wrapped text
	 * 
	 * @param index
	 * @param font
	 * @param color
	 * @param toCenter
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param graphics
	 */
	private void drawWrappedText(int index, Font font, int color, boolean toCenter, int x, int y, int width, int height, Graphics graphics) {
		int startIndex=0;
		int endIndex=0;
		// Each line is the font height plus 2 pixels. height becomes a line count, and the loop
		// draws one line more than that count.
		int lineHeight = font.getHeight() + 2;
		height = height / lineHeight;
		graphics.setFont(font);
		graphics.setColor(color);
		for (int i = 0; i <= height; i++) {
			// Lines are read from scrollPos onward. A -1 start ends the drawing. A -1 next start
			// marks the last line, which runs to the text's last character.
			startIndex = pageStarts[index][scrollPos + i];
			endIndex = pageStarts[index][scrollPos + i + 1];
			if (startIndex == -1) {
				return;
			}
			if (endIndex == -1) {
				// scrollLimit is set once the last line is on screen, so DOWN in handleMenuKey
				// stops scrolling at this position.
				scrollLimit = scrollPos;
				endIndex = textStrings[index].length - 1;
			}
			// Up to two leading spaces are skipped so wrapped lines do not start indented.
			if (textStrings[index][startIndex] == ' ') {
				startIndex++;
			}
			if (textStrings[index][startIndex] == ' ') {
				startIndex++;
			}
			// Anchor 17 centres each line on the middle of the area, and 20 aligns it to x.
			if (toCenter) {
				if (endIndex - startIndex > 0) {
					graphics.drawChars(textStrings[index], startIndex, endIndex - startIndex, x + (width >> 1), y, 17);
				}
			} else {
				if (endIndex - startIndex > 0) {
					graphics.drawChars(textStrings[index], startIndex, endIndex - startIndex, x, y, 20);
				}
			}
			y += lineHeight;
		}
	}

	/**
	 * Draws a menu text with a bitmap font, wrapped at word boundaries
	 * 
	 * @param index
	 * @param type
	 * @param toCenter
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param graphics
	 */
	private void drawTextBlock(int index, int type, boolean toCenter, int x, int y, int width, int height,
			Graphics graphics) {
		if (null == textData || null == textLineOffsets || index >= textLineOffsets.length) {
			return;
		}
		Image image = null;
		switch (type) {
		case 1:
			image = smallFontImage;
			break;
		case 2:
			image = bigFontImage;
			break;
		default:
			break;
		}
		if (null == image) {
			return;
		}
		short startIndex = textLineOffsets[index];
		// The text ends one byte before the next text's start, so its own 'O' terminator is left
		// out. The last text runs to the end of the data.
		int endIndex = (index + 1 >= 145) ? (textData.length - 1) : (textLineOffsets[index + 1] - 1);
		int charHeight = type == 1 ? 12 : 15;
		int singleLineLength = charHeight + 2;
		int nextY = y;
		int position = startIndex;
		int wordStart = startIndex;
		int lineWidth = 0;
		while (position < endIndex) {
			int lineStart = wordStart;
			do {
				wordStart = position;
				int previousWidth = lineWidth;
				// Glyph 0 is the space in bitmap texts. The loop adds glyph widths up to the next
				// space or the end of the text.
				while (++position <= endIndex && textData[position] != 0) {
					if (position >= endIndex) {
						position = endIndex;
						break;
					}
					byte c = textData[position];
					lineWidth += type == 1 ? smallCharWidths[c] : bigCharWidths[c];
				}
				// Each word is charged one space width. If the line then exceeds width, its width
				// is restored and the word is taken back to start the next line.
				if ((lineWidth += type == 1 ? smallCharWidths[0] : bigCharWidths[0]) > width) {
					lineWidth = previousWidth;
					position = wordStart;
					break;
				}
			} while (position != endIndex);
			int charIndex = lineStart;
			// A centred line starts half its leftover width in from x.
			int nextX = toCenter ? x + ((width >> 1) - (lineWidth >> 1)) : x;
			// Draws glyphs lineStart through position - 1, the words that fitted.
			while (charIndex <= position - 1) {
				byte c = textData[charIndex];
				byte charWidth;
				byte xLoc;
				byte yLoc;
				if (type == 1) {
					charWidth = smallCharWidths[c];
					xLoc = smallCharX[c];
					yLoc = smallCharY[c];
				} else {
					charWidth = bigCharWidths[c];
					xLoc = bigCharX[c];
					yLoc = bigCharY[c];
				}
				if (c != 0) {
					graphics.setClip(nextX, nextY, charWidth, charHeight);
					graphics.drawImage(image, nextX - xLoc, nextY - yLoc, 20);
				}
				// a space at the start of a line takes no room
				if (charIndex == lineStart && c == 0) {
					charIndex++;
					continue;
				}
				nextX += charWidth;
				charIndex++;
			}
			nextY += singleLineLength;
			lineWidth = 0;
		}
	}

	/**
	 * Initializes the state
	 */
	private void initState() {
		menuItems = new int[8];
		playerName = new byte[8];
		pageStarts = new short[7][256];
		// 127 sets every option bit, so music and sound effects start on.
		optionsFlags = (byte) 127;
		savedDoubles = 0;
		usedOpponents = 0;
		ruleSet = 0;
		savedRuleSet = 0;
		speedSetting = 1;
		savedSpeed = 1;
		// Quick-match courts are 33 to 35, and these codes are also their name text ids. Career
		// tournaments use 43 to 46.
		courtCode = 33;
		savedCourtCode = 33;
		keyLayout = 55;
		resumePending = false;
		showHof = false;
		// The background bands start just below the screen. updateMenus moves them up 3 pixels a
		// frame.
		bgOffset = screenHeight + 10;
		language = 0;
		languageForced = false;
		careerLoaded = false;
		slotNames = new byte[5][8];
		hofNames = new byte[5][8];
		hofScores = new int[5];
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 8; j++) {
				hofNames[i][j] = 0;
			}
			hofScores[i] = 0;
		}
		// -4 is the first splash screen; updateMenus steps through -3, -2 and -1 before the menus.
		screen = -4;
		backScreen = -4;
		initialScreen = -4;
	}

	/**
	 * Sets the screen, its menu items and its softkeys
	 * @param newScreen
	 */
	private void setScreen(int newScreen) {
		// Every screen change resets the cursor, scroll window, item count and arrow animation.
		// The cases below fill in what differs.
		scrollOffset = 0;
		menuCursor = 0;
		menuItemCount = 0;
		arrowSteps = 0;
		switch (newScreen) {
		case 2:
			menuItems[0] = 3;
			menuItems[1] = 4;
			menuItems[2] = 5;
			menuItems[3] = 6;
			menuItems[4] = 7;
			menuItemCount = 5;
			visibleEnd = 4;
			backScreen = screen == -1 ? 8 : 12;
			softKeyLeft = 64;
			// On first launch the language menu opens straight from the loading screen (-1).
			// Nothing lies behind it then, so there is no back key, and the selection continues to
			// the main menu.
			softKeyRight = screen == -1 ? -1 : 65;
			menuCursor = language;
			flagsImage = loadImage("/flags.png", 184, 14, 55, 0, 0);
			break;
		case 8:
			menuItems[0] = 9;
			menuItems[1] = 11;
			menuItems[2] = 10;
			menuItems[3] = 12;
			menuItems[4] = 13;
			menuItems[5] = 14;
			menuItems[6] = 15;
			menuItemCount = 7;
			visibleEnd = 6;
			backScreen = 8;
			softKeyLeft = 64;
			softKeyRight = -1;
			break;
		case 9:
			menuItems[0] = 19;
			menuItems[1] = 22;
			menuItems[2] = 27;
			menuItems[3] = 32;
			menuItemCount = 4;
			visibleEnd = 3;
			// softKeyLeft still holds the previous screen's value here. This screen has two modes:
			// 74 edits the quick-match options and 63 shows the picked opponents before play. An
			// incoming 63 is kept, as when a match is replayed from the statistics screen.
			// Anything else opens the options.
			backScreen = softKeyLeft == 74 ? 9 : 8;
			softKeyLeft = softKeyLeft == 63 ? 63 : 74;
			softKeyRight = 65;
			// The screen starts from the saved quick-match choices.
			engine.doubles = savedDoubles != 0;
			ruleSet = savedRuleSet;
			speedSetting = savedSpeed;
			courtCode = savedCourtCode;
			break;
		case 10:
		case 14:
		case 53:
		case 54:
			// Screens 53 and 54, the two texts in menu 13, go back to 13. Screens 10 and 14 go
			// back to the main menu.
			backScreen = newScreen != 14 && newScreen != 10 ? 13 : 8;
			softKeyLeft = -1;
			softKeyRight = 65;
			scrollPos = 0;
			break;
		case 11:
			menuItems[0] = 62;
			menuItems[1] = 63;
			menuItemCount = 2;
			visibleEnd = 1;
			backScreen = 8;
			softKeyLeft = 64;
			softKeyRight = 65;
			break;
		case 12:
			menuItems[0] = 59;
			menuItems[1] = 60;
			menuItems[2] = 54;
			// languageForced hides the language entry (61).
			if (languageForced) {
				menuItemCount = 3;
				visibleEnd = 2;
			} else {
				menuItems[3] = 61;
				menuItemCount = 4;
				visibleEnd = 3;
			}
			softKeyLeft = 64;
			softKeyRight = 65;
			// Opened from the pause menu (resumePending), the options go back to it rather than to
			// the main menu.
			backScreen = resumePending ? 16 : 8;
			break;
		case 13:
			menuItems[0] = 53;
			menuItems[1] = 54;
			menuItemCount = 2;
			visibleEnd = 1;
			backScreen = resumePending ? 16 : 8;
			softKeyLeft = 64;
			softKeyRight = 65;
			scrollPos = 0;
			break;
		case 15:
			backScreen = 8;
			softKeyLeft = 69;
			softKeyRight = 70;
			break;
		case 16:
			menuItems[0] = 17;
			// The career overview entry (41) is added only when a career match is paused.
			if (careerActive) {
				menuItems[1] = 41;
				menuItems[2] = 13;
				menuItems[3] = 91;
				menuItems[4] = 12;
				menuItems[5] = 18;
				menuItemCount = 6;
				visibleEnd = 5;
			} else {
				menuItems[1] = 13;
				menuItems[2] = 91;
				menuItems[3] = 12;
				menuItems[4] = 18;
				menuItemCount = 5;
				visibleEnd = 4;
			}
			backScreen = 16;
			softKeyLeft = 64;
			softKeyRight = -1;
			break;
		case 18:
			// The quit confirmation goes back to whichever screen opened it.
			backScreen = screen;
			softKeyLeft = 69;
			softKeyRight = 70;
			break;
		case 36:
			backScreen = 11;
			softKeyRight = 65;
			softKeyLeft = 66;
			break;
		case 38:
			backScreen = 11;
			// Coming from name entry with all slots used, this is the overwrite prompt: left
			// softkey 99 replaces the chosen slot. Otherwise 67 loads it.
			softKeyRight = screen == 36 ? 18 : 65;
			softKeyLeft = screen == 36 ? 99 : 67;
			break;
		case 39:
			menuItems[0] = 43;
			menuItems[1] = 44;
			menuItems[2] = 45;
			menuItems[3] = 46;
			menuItemCount = 3;
			// Two rows of the tournament list are visible. handleMenuKey scrolls the window as the
			// cursor moves.
			visibleEnd = 1;
			backScreen = resumePending ? 16 : 18;
			// subMenu selects the page: 40 results, 42 prizes and points, 41 gallery. From the
			// pause menu, or back from a gallery picture, it opens on the gallery.
			subMenu = !resumePending && screen != 149 ? 40 : 41;
			// The left softkey is 74 when coming from name entry. Otherwise it is 63 while
			// tournaments remain, and none after the last one.
			softKeyLeft = screen == 36 ? 74 : currentTournament < 4 ? 63 : -1;
			softKeyRight = resumePending ? 65 : careerFinished ? -1 : 18;
			galleryIndex = 0;
			break;
		case 43:
		case 44:
		case 45:
		case 46:
			backScreen = 39;
			softKeyLeft = 63;
			softKeyRight = 39;
			break;
		case 91:
			// The statistics screen has three uses. Reached from the pause menu it only goes back.
			// After a career match it leads to points screen 103. After a quick match, 75 replays.
			if (resumePending && !matchOver) {
				backScreen = 16;
				softKeyLeft = -1;
				softKeyRight = 65;
				break;
			}
			if (careerActive) {
				backScreen = 103;
				softKeyLeft = 63;
				softKeyRight = -1;
				break;
			}
			backScreen = 8;
			softKeyLeft = 75;
			softKeyRight = 18;
			break;
		case 103:
			softKeyRight = -1;
			softKeyLeft = 63;
			break;
		// Shown after a finished career. handleMenuKey leaves it on any key press.
		case 108:
			backScreen = 8;
			softKeyLeft = -1;
			softKeyRight = -1;
			break;
		case 149:
			backScreen = 39;
			softKeyLeft = -1;
			softKeyRight = 65;
			break;
		default:
			break;
		}
		// screen is assigned last, so the cases above can still test the screen being left.
		screen = newScreen;
	}

	/**
	 * Draws the list of menu items with their backgrounds or flags
	 * @param textType
	 * @param graphics
	 */
	private void drawMenuItems(int textType, Graphics graphics) {
		// The language list always uses the small font.
		if (screen == 2) {
			textType = 1;
		}
		int lineHeight = textType == 1 ? 12 : 15;
		// Centres the list: n rows of lineHeight with 16-pixel gaps between them. Example: 5 small
		// rows on a 320-pixel screen start at 160 - (60 + 64) / 2 = 98.
		int itemY = (screenHeight >> 1) - (menuItemCount * lineHeight + (menuItemCount - 1) * 16 >> 1);
		int bgWidth = 0;
		int bgHeight = 0;
		int itemX = 0;
		int color = 0;
		if (null != itemBackground && (screen == 9 || screen == 12)) {
			bgWidth = itemBackground.getWidth();
			// The item background stacks three states above an 18-pixel strip. bgHeight is one
			// state, 30 pixels for the 108-pixel image, and the selected row shows the next state
			// by shifting the image up by bgHeight.
			bgHeight = (itemBackground.getHeight() - 18) / 3;
		} else if (null != flagsImage && screen == 2) {
			itemY = (screenHeight >> 1) - ((menuItemCount - 1) * 16 >> 1);
			bgWidth = flagsImage.getWidth();
			// The five flags are stacked vertically. Item i shows flag i by offsetting the image
			// up by i flag heights.
			bgHeight = flagsImage.getHeight() / 5;
			itemX = screenWidth * 25 / 100;
		}
		for (int item = scrollOffset; item <= visibleEnd; item++) {
			if (bgWidth > 0 && (screen == 9 || screen == 12 || screen == 2)) {
				int highlightOffset;
				if (item == menuCursor) {
					highlightOffset = bgHeight;
					color = 16777215;
				} else {
					highlightOffset = 0;
					color = 0;
				}
				if (screen == 2) {
					graphics.setClip(itemX, itemY + 3, bgWidth, bgHeight);
					graphics.drawImage(flagsImage, itemX, itemY + 3 - item * bgHeight, 20);
					if (item == menuCursor) {
						int arrowY = itemY + 3 + ((bgHeight >> 1) - 4);
						int arrowX = itemX - 12;
						graphics.setClip(arrowX, arrowY, 6, 9);
						arrowX -= 6;
						graphics.drawImage(arrowsImage, arrowX, arrowY - 9, 20);
					}
				} else if (null != itemBackground) {
					// Tiles the background over a 96-pixel column centred on the screen. The tile
					// count is rounded down, and one extra tile covers the remainder.
					int tiles = 96 / bgWidth;
					itemX = (screenWidth >> 1) - 48;
					// The language item in the options gets only half a state, without arrows.
					if (screen == 12 && menuItems[item] == 61) {
						graphics.setClip(itemX, itemY, 96, bgHeight >> 1);
					} else {
						graphics.setClip(itemX, itemY, 96, bgHeight);
					}
					for (; tiles >= 0; tiles--) {
						graphics.drawImage(itemBackground, itemX, itemY - highlightOffset, 20);
						itemX += bgWidth;
					}
					// The rows with values get arrow cells on both sides. The selected row takes
					// its arrows from the next 6-pixel column of the arrows image.
					if (screen == 9 || screen == 12 && menuItems[item] != 61) {
						int arrowY = itemY + (bgHeight >> 1) + ((bgHeight >> 1 >> 1) - 4);
						int arrowX = itemX - bgWidth - 12 + 6;
						graphics.setClip(arrowX, arrowY, 6, 9);
						if (item == menuCursor) {
							arrowX -= 6;
						}
						graphics.drawImage(arrowsImage, arrowX, arrowY - 9, 20);
						itemX = (screenWidth >> 1) - 48 + 6 - 6;
						graphics.setClip(itemX, arrowY, 6, 9);
						if (item == menuCursor) {
							itemX -= 6;
						}
						graphics.drawImage(arrowsImage, itemX, arrowY, 20);
					}
				}
			}
			drawTextLine(menuItems[item], textType, color, screenWidth >> 1, itemY + 3, 17, graphics);
			// The language list steps 16 pixels per flag row. Other lists step 16 pixels plus the
			// line height.
			itemY += screen == 2 ? 16 : 16 + lineHeight;
		}
	}

	/**
	 * Draws the animated left and right arrows of the menus
	 * @param graphics
	 */
	private void drawScrollArrows(Graphics graphics) {
		if (null != arrowsImage) {
			if (screen == 39 && backScreen == 16) {
				return;
			}
			int arrowWidth = (screenWidth * 5) / 100;
			int yOffset = screenHeight - 48;
			// arrowSteps holds the left animation step in the high 16 bits and the right step in
			// the low 16. Setting 65536 starts the left animation and 1 the right.
			int leftCount = arrowSteps >> 16;
			int rightCount = arrowSteps & 0xffff;
			if (leftCount > 0 || rightCount > 0) {
				// Every 80 ms an active side steps 1, 2, 3 and then back to 0, so one key press
				// plays a three-step animation.
				if (System.currentTimeMillis() - lastRepeatTime > 80L) {
					if (leftCount > 0) {
						leftCount = leftCount > 2 ? 0 : leftCount + 1;
					}
					if (rightCount > 0) {
						rightCount = rightCount > 2 ? 0 : rightCount + 1;
					}
					lastRepeatTime = System.currentTimeMillis();
				}
				arrowSteps = leftCount << 16 | rightCount & 0xffff;
			}
			int j2 = 0;
			int xLeftOffset = 0;
			int xRightOffset = 0;
			switch (screen) {
			case 8:
			case 11:
			case 13:
			case 16:
			case 39:
				int arrowY = yOffset + 11;
				int count = leftCount;
				// Each step picks a start x and a source column in the arrows image. The loop then
				// draws count + 1 cells of 6 pixels, moving outward.
				switch (leftCount) {
				case 0:
					xLeftOffset = arrowWidth + 6;
					j2 = 12;
					break;
				case 1:
				case 2:
					xLeftOffset = arrowWidth + 18;
					j2 = 0;
					count = leftCount - 1;
					break;
				case 3:
					xLeftOffset = arrowWidth + 12;
					j2 = 6;
					count = 1;
					break;
				default:
					break;
				}
				while (count-- >= 0) {
					graphics.setClip(xLeftOffset, arrowY, 6, 9);
					graphics.drawImage(arrowsImage, xLeftOffset - j2, arrowY, 20);
					xLeftOffset -= 6;
					j2 += 6;
				}
				count = rightCount;
				switch (rightCount) {
				case 0:
					xRightOffset = screenWidth - arrowWidth - 12;
					j2 = 12;
					break;
				case 1:
				case 2:
					xRightOffset = screenWidth - arrowWidth - 24;
					j2 = 0;
					count = rightCount - 1;
					break;
				case 3:
					xRightOffset = screenWidth - arrowWidth - 18;
					j2 = 6;
					count = 1;
					break;
				default:
					break;
				}
				while (count-- >= 0) {
					graphics.setClip(xRightOffset, arrowY, 6, 9);
					graphics.drawImage(arrowsImage, xRightOffset - j2, arrowY - 9, 20);
					xRightOffset += 6;
					j2 += 6;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Draws the background, title and softkeys
	 * @param graphics
	 */
	private void drawBackground(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The two middle splash screens (-3 and -2) sit on white. All other screens get the dark
		// fill and the moving bands.
		switch (screen) {
		case -3:
		case -2:
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			break;
		default:
			graphics.setColor(138516);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			// Draws nine 10-pixel bands centred on bgOffset, darker towards the edges; updateMenus
			// moves them every frame.
			graphics.setColor(11544);
			graphics.fillRect(0, bgOffset - 40, screenWidth, 10);
			graphics.setColor(14114);
			graphics.fillRect(0, bgOffset - 30, screenWidth, 10);
			graphics.setColor(18222);
			graphics.fillRect(0, bgOffset - 20, screenWidth, 10);
			graphics.setColor(21047);
			graphics.fillRect(0, bgOffset - 10, screenWidth, 10);
			graphics.setColor(23359);
			graphics.fillRect(0, bgOffset, screenWidth, 10);
			graphics.setColor(21047);
			graphics.fillRect(0, bgOffset + 10, screenWidth, 10);
			graphics.setColor(18222);
			graphics.fillRect(0, bgOffset + 20, screenWidth, 10);
			graphics.setColor(14114);
			graphics.fillRect(0, bgOffset + 30, screenWidth, 10);
			graphics.setColor(11544);
			graphics.fillRect(0, bgOffset + 40, screenWidth, 10);
			break;
		}
		// Menu screens, which have non-negative numbers, get the header image at the top, a bar
		// tiled from the item background along the bottom, the title and the softkey labels.
		// Splash screens only centre their image.
		if (screen >= 0) {
			if (null != backgroundImage) {
				graphics.drawImage(backgroundImage, screenWidth >> 1, 0, 17);
			}
			if (null != itemBackground) {
				int itemBgWidth = itemBackground.getWidth();
				int itemBgHeight = itemBackground.getHeight();
				int barHeight;
				switch (screen) {
				case 8:
				case 11:
				case 13:
				case 16:
				case 39:
					// Carousel screens (8, 11, 13, 16, 39) show one item state above the 18-pixel
					// softkey strip, so their bar is taller.
					barHeight = (itemBgHeight - 18) / 3 + 18;
					break;
				default:
					barHeight = 18;
					break;
				}
				int areaX = 0;
				int tiles = screenWidth / itemBgWidth;
				graphics.setClip(0, screenHeight - barHeight, screenWidth, barHeight);
				for (; tiles >= 0; tiles--) {
					// Anchor 36 is LEFT|BOTTOM, so the tiles hang from the bottom edge and the
					// clip shows only their lower part.
					graphics.drawImage(itemBackground, areaX, screenHeight, 36);
					areaX += itemBgWidth;
				}
			}
			int titleY = screenHeight * 6 / 100;
			// Screens under 180 pixels tall use the small bitmap font for titles.
			int textType = screenHeight < 180 ? 1 : 2;
			// The screen number is its own title text id. The exceptions are the quick-match
			// options, which use 101, and the gallery picture, which uses 41.
			drawTextBlock(screen == 9 && softKeyLeft == 74 ? 101 : screen == 149 ? 41 : screen, textType, true, 0, titleY, screenWidth, screenHeight, graphics);
			if (screen == 36) {
				// With a name typed, the right label reads 73 while editing, and the key then
				// backspaces. In the overwrite prompt it reads 70. With no name, only 65 is shown.
				if (nameLength > 0) {
					drawTextLine(softKeyLeft, 1, 16777215, 5, screenHeight - 4, 36, graphics);
					drawTextLine(softKeyLeft == 69 ? 70 : 73, 1, 16777215, screenWidth - 5, screenHeight - 4, 40, graphics);
				} else {
					drawTextLine(65, 1, 16777215, screenWidth - 5, screenHeight - 4, 40, graphics);
				}
			} else {
				if (softKeyLeft > 0) {
					drawTextLine(softKeyLeft, 1, 16777215, 5, screenHeight - 4, 36, graphics);
				}
				if (softKeyRight > 0) {
					drawTextLine(softKeyRight, 1, 16777215, screenWidth - 5, screenHeight - 4, 40, graphics);
				}
			}
			return;
		}
		if (null != backgroundImage) {
			graphics.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
		}
	}

	/**
	 * Draws the current menu screen
	 * 
	 * @param graphics
	 */
	private void drawScreen(Graphics graphics) {
		drawBackground(graphics);
		drawScrollArrows(graphics);
		int imgWidth = 0;
		int imgHeight = 0;
		int textType = screenHeight < 180 ? 1 : 2;
		int lineHeight = screenHeight < 180 ? 12 : 15;
		switch (screen) {
		case -1:
			// Text 0 shows while the shared assets still wait to be loaded in updateMenus. Text 1
			// shows once they are loaded and a key continues.
			if (assetsLoaded) {
				drawTextLine(0, 2, 0, screenWidth >> 1, screenHeight - 8, 33, graphics);
				return;
			}
			drawTextLine(1, 2, 0, screenWidth >> 1, screenHeight - 8, 33, graphics);
			return;
		case 2:
			drawMenuItems(2, graphics);
			return;
		case 8:
		case 11:
		case 13:
		case 16: {
			// Carousel menus show one item at a time: the status icon on the left and the current
			// item's text in the bottom bar.
			int iconX = (screenWidth * 6) / 100;
			int baseY = screenHeight - 48;
			int iconY = baseY - 73;
			graphics.setClip(iconX, iconY, 60, 81);
			if (null != statusIcon) {
				graphics.drawImage(statusIcon, iconX, iconY, 20);
			}
			drawTextLine(menuItems[menuCursor], textType, 0, screenWidth >> 1, baseY + (15 - (lineHeight >> 1) - 1), 17, graphics);
			return;
		}
		case 9:
		case 12: {
			int itemY = (screenHeight >> 1) - (menuItemCount * 12 + (menuItemCount - 1) * 16 >> 1) + 14;
			int value = 0;
			if (screen == 9) {
				if (softKeyLeft == 74) {
					drawMenuItems(1, graphics);
					for (int item = 0; item < 4; item++) {
						// A value's text id is its item id plus the value: doubles 19 + 1 or 2,
						// speed 22 + 1 to 4, rules 27 + 1 to 4. The court uses its own code as its
						// text id.
						switch (menuItems[item]) {
						case 19:
							value = engine.doubles ? 2 : 1;
							break;
						case 22:
							value = speedSetting;
							break;
						case 27:
							value = ruleSet + 1;
							break;
						case 32:
							value = courtCode;
							break;
						default:
							break;
						}
						int color = item == menuCursor ? 16777215 : 0;
						if (menuItems[item] == 32) {
							drawTextLine(value, 1, color, screenWidth >> 1, itemY + 3, 17, graphics);
						} else {
							drawTextLine(menuItems[item] + value, 1, color, screenWidth >> 1, itemY + 3, 17, graphics);
						}
						itemY += 28;
					}
					return;
				}
				// Preview mode shows the player's name above the upper rule and the opponent's
				// below the lower one.
				if (softKeyLeft == 63) {
					int yLine = screenHeight * 30 / 100;
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setColor(0);
					graphics.fillRect(0, yLine, screenWidth, 1);
					graphics.setColor(10633728);
					graphics.fillRect(0, yLine + 1, screenWidth, 1);
					graphics.setColor(0);
					graphics.fillRect(0, yLine + 2, screenWidth, 1);
					int yLine2 = yLine << 1;
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setColor(0);
					graphics.fillRect(0, yLine2, screenWidth, 1);
					graphics.setColor(10633728);
					graphics.fillRect(0, yLine2 + 1, screenWidth, 1);
					graphics.setColor(0);
					graphics.fillRect(0, yLine2 + 2, screenWidth, 1);
					int margin = screenWidth * 3 / 100;
					int top = screenHeight * 30 / 100;
					// In doubles the player's side is on top and the opposing pair below, all as
					// text 111 plus the opponent index.
					if (engine.doubles) {
						drawTextLine(110, 1, 0, margin, top + 12, 20, graphics);
						drawTextLine(111 + opponentA, 1, 0, screenWidth - margin, top + 12, 24, graphics);
						int bottom = top << 1;
						drawTextLine(111 + opponentB, 1, 0, margin, bottom - 24, 20, graphics);
						drawTextLine(111 + opponentC, 1, 0, screenWidth - margin, bottom - 24, 24, graphics);
						return;
					}
					drawTextLine(110, 1, 0, screenWidth >> 1, top + 12, 17, graphics);
					drawTextLine(111 + opponentB, 1, 0, screenWidth >> 1, (top << 1) - 24, 17, graphics);
					return;
				}
				break;
			}
			if (screen == 12) {
				drawMenuItems(1, graphics);
				for (int item = 0; item < menuItemCount; item++) {
					int color = item == menuCursor ? 16777215 : 0;
					if (menuItems[item] != 61) {
						if (menuItems[item] == 54) {
							// The key layout row shows text 55 or 56, the layout code itself.
							drawTextLine(keyLayout, 1, color, screenWidth >> 1, itemY + 3, 17, graphics);
						} else {
							// Item n shows text 71 when option bit n is set and 72 when it is
							// clear, the same pair the cheat message uses.
							drawTextLine(72 - (optionsFlags >> item & 1), 1, color, screenWidth >> 1, itemY + 3, 17, graphics);
						}
						itemY += 28;
					}
				}
				return;
			}
			break;
		}
		case 10:
		case 14:
		case 53:
		case 54:
		case 108: {
			if (screen != 53 && screen != 14 && screen != 54) {
				if (screen == 10) {
					// lastEntry ends up as the number of named entries minus one. Insertion keeps
					// the named entries at the top, so rows 0 to lastEntry are drawn.
					int lastEntry = -1;
					for (int entry = 0; entry <= 4; entry++) {
						if (hofNames[entry][0] != 0) {
							lastEntry++;
						}
					}
					if (lastEntry != -1) {
						int areaHeight = screenHeight - 36;
						// Rows are 15 pixels apart and centred in the area above the softkey bar.
						int rowY = (areaHeight >> 1) - (lastEntry * 15 >> 1);
						rowY += 18;
						for (int entry = 0; entry <= lastEntry && entry != 5; entry++) {
							drawImageString(hofNames[entry], 2, 0, 5, rowY, graphics);
							// The score is right-aligned (anchor 24) with suffix glyph 2.
							drawNumber(hofScores[entry], 2, 2, screenWidth - 5, rowY, 24, graphics);
							rowY += 15;
						}
					} else {
						drawTextLine(102, textType, 0, screenWidth >> 1, screenHeight >> 1, 17, graphics);
					}
					return;
				}
				if (screen == 108) {
					if (showHof) {
						// For languages other than 0 and 2 the message is wrapped as a block.
						// Otherwise it fits on one centred line.
						if (language != 0 && language != 2) {
							drawTextBlock(142, 2, false, 10, (screenHeight >> 1) - 2, screenWidth - 20, screenHeight, graphics);
						} else {
							drawTextLine(142, 2, 0, screenWidth >> 1, (screenHeight >> 1) - 15, 17, graphics);
						}
						drawTextLine(1, 1, 0, screenWidth >> 1, screenHeight - 3, 33, graphics);
						return;
					}
					drawTextLine(1, 1, 0, screenWidth >> 1, screenHeight >> 1, 17, graphics);
				}
				break;
			}
			if (screen == 53) {
				int rightArrowX = screenWidth - 35 - 6;
				graphics.setClip(rightArrowX, 32, 6, 9);
				graphics.drawImage(arrowsImage, rightArrowX - 6, 23, 20);
				graphics.setClip(35, 32, 6, 9);
				graphics.drawImage(arrowsImage, 29, 32, 20);
				int title;
				// Each help page index maps to a title text id. Page 0 uses 57.
				switch (helpPage) {
				case 1:
					title = 58;
					break;
				case 2:
					title = 9;
					break;
				case 3:
					title = 11;
					break;
				case 4:
					title = 100;
					break;
				default:
					title = 57;
					break;
				}
				drawTextLine(title, 1, 16777215, screenWidth >> 1, 42, 33, graphics);
			}
			int topPos = screenHeight * 25 / 100;
			int arrowX = (screenWidth >> 1) - 4;
			// The up arrow shows only after scrolling down.
			if ((helpPage >= 0 || screen == 14 || screen == 54) && scrollPos > 0) {
				graphics.setClip(arrowX, topPos, 9, 6);
				graphics.drawImage(arrowsImage, arrowX - 27, topPos - 6, 20);
			}
			topPos -= 6;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, topPos, screenWidth, 1);
			graphics.setColor(10633728);
			graphics.fillRect(0, topPos + 1, screenWidth, 1);
			graphics.setColor(0);
			graphics.fillRect(0, topPos + 2, screenWidth, 1);
			// The bottom rule sits 28 pixels above the screen bottom, just over the softkey bar.
			int yLineBottom = screenHeight - 18 - 10;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, yLineBottom, screenWidth, 1);
			graphics.setColor(10633728);
			graphics.fillRect(0, yLineBottom + 1, screenWidth, 1);
			graphics.setColor(0);
			graphics.fillRect(0, yLineBottom + 2, screenWidth, 1);
			if (helpPage >= 0 || screen == 14 || screen == 54) {
				int downY = yLineBottom - 6 - 1;
				// The down arrow shows until scrollPos reaches scrollLimit, which drawWrappedText
				// lowers once the last line is visible.
				if (scrollPos < scrollLimit) {
					graphics.setClip(arrowX, downY, 9, 6);
					graphics.drawImage(arrowsImage, arrowX - 18, downY - 6, 20);
				}
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			int textTop = screenHeight * 25 / 100;
			// Text 6 belongs to screen 14 and text 5 to screen 54. Screen 53 shows the help page
			// selected by helpPage.
			if (screen == 14) {
				if (null != textStrings[6]) {
					drawWrappedText(6, font, 11974583, true, 2, textTop + 8, screenWidth - 4, yLineBottom - textTop - 25, graphics);
				}
			} else if (screen == 54) {
				if (null != textStrings[5]) {
					drawWrappedText(5, font, 11974583, true, 2, textTop + 8, screenWidth - 4, yLineBottom - textTop - 25, graphics);
				}
			} else {
				int pageTop = screenHeight * 25 / 100;
				if (null != textStrings[helpPage]) {
					drawWrappedText(helpPage, font, 11974583, false, 2, pageTop + 8, screenWidth - 4, yLineBottom - pageTop - 25, graphics);
				}
			}
			return;
		}
		case 15:
			drawTextLine(76, textType, 0, screenWidth >> 1, screenHeight >> 1, 17, graphics);
			return;
		case 18:
			drawTextLine(77, textType, 0, screenWidth >> 1, screenHeight >> 1, 17, graphics);
			return;
		case 36: {
			// softKeyLeft 66 is plain name entry. After the first confirm with all slots used, it
			// changes to 69.
			if (softKeyLeft == 66) {
				int yLine = screenHeight * 30 / 100;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0);
				graphics.fillRect(0, yLine, screenWidth, 1);
				graphics.setColor(10633728);
				graphics.fillRect(0, yLine + 1, screenWidth, 1);
				graphics.setColor(0);
				graphics.fillRect(0, yLine + 2, screenWidth, 1);
				int xUserImage = (screenWidth * 5) / 100;
				int yUserImage = (screenHeight * 5) / 100;
				if (null != pictureImage) {
					imgWidth = 36;
					imgHeight = pictureImage.getHeight();
					graphics.setClip(xUserImage, yLine + yUserImage, 36, imgHeight);
					graphics.drawImage(pictureImage, xUserImage, yLine + yUserImage, 20);
					graphics.setColor(0);
					graphics.drawRect(xUserImage + 1, yLine + yUserImage + 1, 33, imgHeight - 3);
					graphics.setColor(10633728);
					graphics.drawRect(xUserImage, yLine + yUserImage, 35, imgHeight - 1);
				}
				// Text 37 is the prompt until the first letter is typed.
				if (nameLength == 0) {
					drawTextLine(37, 1, 16777215, xUserImage + 2 * imgWidth, yLine + yUserImage + (imgHeight >> 1), 20, graphics);
				}
				if (nameLength > 0) {
					drawPlayerName(xUserImage + 2 * imgWidth, yLine + yUserImage + (imgHeight >> 1), graphics);
				}
				int yLine2 = yLine + (yUserImage << 1) + imgHeight;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0);
				graphics.fillRect(0, yLine2, screenWidth, 1);
				graphics.setColor(10633728);
				graphics.fillRect(0, yLine2 + 1, screenWidth, 1);
				graphics.setColor(0);
				graphics.fillRect(0, yLine2 + 2, screenWidth, 1);
				return;
			}
			// With all five slots used (careerSlot 4), text 143 explains the overwrite before the
			// slot list.
			if (nameLength > 0 && careerSlot == 4) {
				drawTextBlock(143, 2, false, 10, screenHeight / 3, screenWidth - 20, screenHeight, graphics);
				return;
			}
			break;
		}
		case 38:
			if (careerLoaded) {
				if (null != itemBackground) {
					int itemBgWidth = itemBackground.getWidth();
					int itemBgHeight = itemBackground.getHeight();
					int rowY = (screenHeight >> 1) - 40;
					int tileHeight = (itemBgHeight - 18) / 3;
					// Always five rows. Rows below menuItemCount show slotNames, which
					// handleMenuKey fills from the highest used slot down.
					for (int slot = 0; slot < 5; slot++) {
						int tiles = 96 / itemBgWidth;
						int tileX = (screenWidth >> 1) - 48;
						graphics.setClip(tileX, rowY, 96, tileHeight >> 1);
						for (; tiles >= 0; tiles--) {
							if (slot == menuCursor) {
								graphics.drawImage(itemBackground, tileX, rowY - tileHeight, 20);
							} else {
								graphics.drawImage(itemBackground, tileX, rowY, 20);
							}
							tileX += itemBgWidth;
						}
						int xSlotTextLoc = (screenWidth >> 1) - 48 + 24;
						int color = slot == menuCursor ? 16777215 : 0;
						// Rows past the used slots show text 90 in black.
						if (slot < menuItemCount) {
							drawImageString(slotNames[slot], 1, color, xSlotTextLoc, rowY + 3, graphics);
						} else {
							drawTextLine(90, 1, 0, xSlotTextLoc, rowY + 3, 20, graphics);
						}
						rowY += 16;
					}
					return;
				}
				break;
			}
			drawTextLine(78, 2, 0, screenWidth >> 1, screenHeight >> 1, 17, graphics);
			return;
		case 39: {
			int baseY = screenHeight - 48;
			int titleY = baseY + 7;
			drawTextLine(subMenu, 2, 0, screenWidth >> 1, titleY, 17, graphics);
			int infoY = screenHeight * 16 / 100;
			drawTextLine(42, 1, 16777215, 5, infoY, 20, graphics);
			drawTextLine(105, 1, 16777215, 5, infoY + 12 + 2, 20, graphics);
			drawNumber(totalEarnings, 2, 1, 100, infoY, 20, graphics);
			// Career points are shown multiplied by 1000, like money, with suffix glyph 2.
			drawNumber(totalPoints * 1000, 2, 1, 100, infoY + 12 + 2, 20, graphics);
			if (subMenu == 41) {
				if (null != galleryImage) {
					int xImageLoc = (screenWidth >> 1) - 30;
					int yImageLoc = (screenHeight >> 1) - 30;
					graphics.setClip(xImageLoc, yImageLoc, 60, 60);
					int xOffsetImage = 0;
					int yOffsetImage = 0;
					// Source offsets of each picture's 60-pixel thumbnail in galleryImage. Picture
					// 2 is drawn from two parts of the image.
					switch (galleryIndex) {
					case 0:
						xOffsetImage = 26;
						yOffsetImage = 30;
						break;
					case 1:
						xOffsetImage = 116;
						yOffsetImage = 44;
						break;
					case 3:
						xOffsetImage = 13;
						yOffsetImage = 174;
						break;
					case 4:
						xOffsetImage = 103;
						yOffsetImage = 134;
						break;
					default:
						break;
					}
					if (galleryIndex == 2) {
						graphics.drawImage(galleryImage, xImageLoc - 146, yImageLoc - 128, 20);
						graphics.drawImage(galleryImage, xImageLoc - 190, yImageLoc, 20);
					} else {
						graphics.drawImage(galleryImage, xImageLoc - xOffsetImage, yImageLoc - yOffsetImage, 20);
					}
					graphics.setColor(0);
					graphics.drawRect(xImageLoc + 1, yImageLoc + 1, 57, 57);
					graphics.setColor(10633728);
					graphics.drawRect(xImageLoc, yImageLoc, 59, 59);
					// the picture stays covered until its achievement is reached
					switch (achievementFlags >> galleryIndex * 6 & 1) {
					case 0:
						graphics.setColor(0);
						graphics.fillRect(xImageLoc + 4, yImageLoc + 4, 24, 24);
						graphics.fillRect(xImageLoc + 30 + 2, yImageLoc + 4, 24, 24);
						graphics.fillRect(xImageLoc + 4, yImageLoc + 30 + 2, 24, 24);
						graphics.fillRect(xImageLoc + 30 + 2, yImageLoc + 30 + 2, 24, 24);
						drawTextLine(89, 1, 16777215, screenWidth >> 1, yImageLoc + 24, 17, graphics);
						// This draw code also sets the left softkey: a locked picture has no view
						// key, and an unlocked one offers 68.
						softKeyLeft = -1;
						break;
					case 1:
						softKeyLeft = 68;
						break;
					default:
						break;
					}
					int arrowX = (screenWidth >> 1) - 4;
					yImageLoc -= 9;
					graphics.setClip(arrowX, yImageLoc, 9, 6);
					graphics.drawImage(arrowsImage, arrowX - 27, yImageLoc - 6, 20);
					int downY = yImageLoc + 60 + 9 + 3;
					graphics.setClip(arrowX, downY, 9, 6);
					graphics.drawImage(arrowsImage, arrowX - 18, downY - 6, 20);
					return;
				}
				break;
			}
			// The left softkey is 74 before any tournament has a result. It is none once all four
			// are played and careerFinished is clear, and 63 otherwise.
			softKeyLeft = tournamentResults == 0 ? 74 : currentTournament >= 4 && !careerFinished ? -1 : 63;
			if (null != itemBackground) {
				int itemBgWidth = itemBackground.getWidth();
				int itemBgHeight = itemBackground.getHeight();
				int listHeight = screenHeight * 90 / 100;
				int rowY = (listHeight >> 1) - 16;
				int firstRowY = rowY;
				int tileHeight = (itemBgHeight - 18) / 3;
				for (int item = scrollOffset; item <= visibleEnd; item++) {
					int tiles = screenWidth / itemBgWidth;
					int areaX = 0;
					graphics.setClip(0, rowY, screenWidth, tileHeight);
					for (; tiles >= 0; tiles--) {
						if (item == currentTournament) {
							graphics.drawImage(itemBackground, areaX, rowY - tileHeight, 20);
						} else {
							graphics.drawImage(itemBackground, areaX, rowY, 20);
						}
						areaX += itemBgWidth;
					}
					int color = item == currentTournament ? 16777215 : 0;
					drawTextLine(43 + item, 1, color, 5, rowY + 3, 20, graphics);
					// Only tournaments up to the current one show a value line.
					if (item <= currentTournament) {
						// The prize page shows prize money with suffix glyph 2 and the
						// tournament's points on the right. The results page shows the stored
						// result text.
						if (subMenu == 42) {
							drawNumber(prizes[item], 2, 1, 5, rowY + 3 + 12, 20, graphics);
							drawNumber(tournamentPoints[item], 0, 1, screenWidth - 5, rowY + 3 + 12, 24, graphics);
						} else {
							// Each tournament's result text id is one byte of tournamentResults, and only
							// ids 47 to 52 are drawn.
							int result = tournamentResults >> item * 8 & 0xff;
							if (result >= 47 && result <= 52) {
								drawTextLine(result, 1, color, screenWidth - 5, rowY + 3 + 12, 24, graphics);
							}
						}
					}
					rowY += 28;
				}
				int arrowX = (screenWidth >> 1) - 4;
				firstRowY -= 9;
				graphics.setClip(arrowX, firstRowY, 9, 6);
				graphics.drawImage(arrowsImage, arrowX - 27, firstRowY - 6, 20);
				int downY = firstRowY + (tileHeight << 1) + 9;
				graphics.setClip(arrowX, downY, 9, 6);
				graphics.drawImage(arrowsImage, arrowX - 18, downY - 6, 20);
				return;
			}
			break;
		}
		case 43:
		case 44:
		case 45:
		case 46: {
			int yLine = screenHeight * 30 / 100;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, yLine, screenWidth, 1);
			graphics.setColor(10633728);
			graphics.fillRect(0, yLine + 1, screenWidth, 1);
			graphics.setColor(0);
			graphics.fillRect(0, yLine + 2, screenWidth, 1);
			int yLine2 = yLine << 1;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, yLine2, screenWidth, 1);
			graphics.setColor(10633728);
			graphics.fillRect(0, yLine2 + 1, screenWidth, 1);
			graphics.setColor(0);
			graphics.fillRect(0, yLine2 + 2, screenWidth, 1);
			int titleY = screenHeight * 15 / 100;
			if (tournamentJustWon) {
				drawTextLine(52, 1, 0, screenWidth >> 1, titleY, 17, graphics);
				int trophyX = screenWidth * 15 / 100;
				int top = screenHeight * 30 / 100;
				int trophyY = top + 10;
				int trophyOffset = 0;
				// The trophy image holds four trophies side by side, 29, 32, 32 and 24 pixels
				// wide, at x 0, 29, 61 and 93.
				if (null != pictureImage && null != trophyImage) {
					// currentTournament has already moved past the tournament won.
					switch (currentTournament - 1) {
					case 0:
						imgWidth = 29;
						break;
					case 1:
						imgWidth = 32;
						trophyOffset = 29;
						break;
					case 2:
						imgWidth = 32;
						trophyOffset = 61;
						break;
					case 3:
						imgWidth = 24;
						trophyOffset = 93;
						break;
					default:
						break;
					}
					graphics.setClip(trophyX, trophyY, imgWidth, trophyImage.getHeight());
					graphics.drawImage(trophyImage, trophyX - trophyOffset, trophyY, 20);
					int pictureWidth = pictureImage.getWidth();
					int pictureHeight = pictureImage.getHeight();
					int pictureX = screenWidth - trophyX - pictureWidth;
					graphics.setClip(pictureX, trophyY, pictureWidth, pictureHeight);
					graphics.drawImage(pictureImage, pictureX, trophyY, 20);
					graphics.setColor(0);
					graphics.drawRect(pictureX + 1, trophyY + 1, pictureWidth - 3, pictureHeight - 3);
					graphics.setColor(10633728);
					graphics.drawRect(pictureX, trophyY, pictureWidth - 1, pictureHeight - 1);
				}
				return;
			}
			// Text 48 plus the round is the round title. The player's typed name and the
			// opponent's name sit above and below the lower rule.
			drawTextLine(48 + currentRound, 1, 16777215, screenWidth >> 1, titleY, 17, graphics);
			int nameX = screenWidth * 10 / 100;
			int top = screenHeight * 30 / 100;
			drawImageString(playerName, 1, 0, nameX, top + 12, graphics);
			drawTextLine(111 + opponentB, 1, 0, screenWidth - nameX, (top << 1) - 24, 24, graphics);
			return;
		}
		case 91: {
			int areaHeight = screenHeight - 36;
			int rowY = (areaHeight >> 1) - 52;
			rowY += 18;
			drawTextLine(92, 2, 0, 5, rowY, 20, graphics);
			// Each statistic is one 15-pixel row: label on the left, count right-aligned without a
			// suffix.
			drawNumber(MatchEngine.pointsPlayed, 0, 2, screenWidth - 5, rowY, 24, graphics);
			rowY += 15;
			drawTextLine(93, 2, 0, 5, rowY, 20, graphics);
			drawNumber(MatchEngine.pointsWon, 0, 2, screenWidth - 5, rowY, 24, graphics);
			rowY += 15;
			drawTextLine(94, 2, 0, 5, rowY, 20, graphics);
			drawNumber(MatchEngine.winners, 0, 2, screenWidth - 5, rowY, 24, graphics);
			rowY += 15;
			drawTextLine(95, 2, 0, 5, rowY, 20, graphics);
			drawNumber(MatchEngine.aces, 0, 2, screenWidth - 5, rowY, 24, graphics);
			rowY += 15;
			drawTextLine(96, 2, 0, 5, rowY, 20, graphics);
			drawNumber(MatchEngine.doubleFaults, 0, 2, screenWidth - 5, rowY, 24, graphics);
			rowY += 15;
			drawTextLine(97, 2, 0, 5, rowY, 20, graphics);
			drawNumber(MatchEngine.firstServes, 0, 2, screenWidth - 5, rowY, 24, graphics);
			rowY += 15;
			drawTextLine(98, 2, 0, 5, rowY, 20, graphics);
			drawNumber(MatchEngine.secondServes, 0, 2, screenWidth - 5, rowY, 24, graphics);
			return;
		}
		case 103: {
			int gamesWon = setScores[0] >> 8 & 0xff;
			int gamesLost = setScores[0] & 0xff;
			int points = 0;
			if (lastOutcome == 5) {
				// Uses the same formula as awardMatch. Example: 6-3 with 9 winners shows 5 points
				// and 5000.
				points = gamesWon - gamesLost + MatchEngine.winners / 4;
			}
			int rowY = (screenHeight >> 1) - 32;
			// The prize line is shown only when the tournament has just ended, whether won or lost
			// by the last match.
			if (tournamentJustWon || lastOutcome == 6) {
				drawTextLine(106, 2, 0, 5, rowY + 32, 20, graphics);
				// Shows the prize of the tournament just finished, without its points bonus;
				// currentTournament has already moved past it. Example: 165000 - 5 * 1000 = 160000.
				drawNumber(prizes[currentTournament - 1] - tournamentPoints[currentTournament - 1] * 1000, 2, 2, screenWidth - 5, rowY + 32, 24, graphics);
			}
			drawTextLine(104, 2, 0, 5, rowY, 20, graphics);
			drawTextLine(105, 2, 0, 5, rowY + 16, 20, graphics);
			drawNumber(points, 0, 2, screenWidth - 5, rowY, 24, graphics);
			drawNumber(points * 1000, 2, 2, screenWidth - 5, rowY + 16, 24, graphics);
			boolean newReward = false;
			// A reward is new when its point threshold is passed but its seen bit, bit 1 of each
			// 6-bit group, is still clear. Leaving this screen sets those bits.
			if (totalPoints / 20 >= 1 && (achievementFlags >> 0 & 2) == 0) {
				newReward = true;
			}
			if (totalPoints / 40 >= 1 && (achievementFlags >> 6 & 2) == 0) {
				newReward = true;
			}
			if (totalPoints / 60 >= 1 && (achievementFlags >> 12 & 2) == 0) {
				newReward = true;
			}
			if (totalPoints / 80 >= 1 && (achievementFlags >> 18 & 2) == 0) {
				newReward = true;
			}
			if (totalPoints / 100 >= 1 && (achievementFlags >> 24 & 2) == 0) {
				newReward = true;
			}
			if (newReward) {
				drawTextLine(107, 2, 0, screenWidth >> 1, rowY + 48, 17, graphics);
				return;
			}
			break;
		}
		case 149:
			if (null != galleryImage) {
				// galleryImage holds the pictures in 88-pixel cells, two rows of halfHeight each.
				// Pictures 0 and 1 are on the top row, 3 and 4 on the bottom row, and picture 2 is
				// assembled from two parts.
				int halfHeight = galleryImage.getHeight() >> 1;
				int pictureX = (screenWidth >> 1) - 44;
				int pictureY = (screenHeight >> 1) - (halfHeight >> 1);
				graphics.setClip(pictureX, pictureY, 88, halfHeight);
				switch (galleryIndex) {
				case 0:
					graphics.drawImage(galleryImage, pictureX, pictureY, 20);
					break;
				case 1:
					graphics.drawImage(galleryImage, pictureX - 88, pictureY, 20);
					break;
				case 2:
					graphics.drawImage(galleryImage, pictureX + 44 - 176, pictureY - halfHeight, 20);
					graphics.drawImage(galleryImage, pictureX - 176, pictureY, 20);
					break;
				case 3:
					graphics.drawImage(galleryImage, pictureX, pictureY - halfHeight, 20);
					break;
				case 4:
					graphics.drawImage(galleryImage, pictureX - 88, pictureY - halfHeight, 20);
					break;
				default:
					break;
				}
				return;
			}
			break;
		default:
			break;
		}
	}

	// Handles menu keys (pressed tells whether the key went down in this frame)
	private void handleMenuKey(boolean pressed, int keyCode, int gameAction) {
		// Once loading is done, the first key on the loading screen loads the menu header image
		// and opens the first menu, either the language list or the main menu.
		if (screen == -1 && pressed && !assetsLoaded) {
			backgroundImage = loadImage("/uibg.png", 4889, 176, 203, 0, 0);
			setScreen(initialScreen);
			return;
		}
		// careerSlot becomes the number of used slots minus one, or 0 with none. A new career then
		// adds one to reach the next free slot.
		if (screen == 108 && pressed) {
			setScreen(8);
			careerActive = false;
			if (null != saveBuffer) {
				careerSlot = -1;
				for (int slot = 4; slot >= 0; slot--) {
					if (saveBuffer[slot * 116] != 0) {
						careerSlot++;
					}
				}
				if (careerSlot == -1) {
					careerSlot = 0;
				}
			}
			return;
		}
		// Key 5 selects like FIRE except on the name screens, where it types letters.
		boolean selectKey = keyCode == KEY_NUM5 && screen != 36 && screen != 37;
		// Anything that is not a select (key -6, FIRE or 5) is navigation. Key -7 acts as back
		// when the right softkey is shown, and the arrows are handled below.
		if (keyCode != -6 && (keyCode == KEY_NUM5 || gameAction != FIRE) && !selectKey) {
			if (keyCode == -7 && softKeyRight != -1) {
				switch (screen) {
				case 2:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 18:
				case 36:
				case 38:
				case 39:
				case 43:
				case 44:
				case 45:
				case 46:
				case 53:
				case 54:
				case 91:
				case 149:
					// On name entry the right softkey cancels the overwrite prompt, backspaces a
					// typed name, or goes back when the name is empty.
					if (screen == 36) {
						if (softKeyLeft == 69) {
							setScreen(36);
							return;
						}
						if (nameLength > 0) {
							backspaceName();
							return;
						}
						setScreen(backScreen);
						return;
					}
					// Going back clears the tournament win flag, except from the gallery picture
					// and the quit confirmation.
					if (screen != 149 && screen != 18 && tournamentJustWon) {
						tournamentJustWon = false;
					}
					setScreen(backScreen);
					// When a win is pending, the tournament list loses its back key.
					if (screen == 39 && tournamentJustWon) {
						backScreen = -1;
						softKeyRight = -1;
					}
					return;
				default:
					return;
				}
			}
			switch (screen) {
			case 2:
			case 8:
			case 9:
			case 11:
			case 12:
			case 13:
			case 16:
			case 38: {
				int prev = menuCursor;
				// List screens move with UP and DOWN. The carousel screens 8, 11, 13 and 16 move
				// with LEFT and RIGHT.
				if (screen != 8 && screen != 16 && screen != 11 && screen != 13) {
					if (screen == 12 && (gameAction == LEFT || gameAction == RIGHT)) {
						if (menuItems[menuCursor] == 61) {
							setScreen(2);
						} else if (menuItems[menuCursor] == 54) {
							keyLayout = keyLayout == 55 ? 56 : 55;
							setKeyLayout(keyLayout);
						} else {
							// Item n toggles option bit n. Switching music (59) off stops the
							// current track at once.
							optionsFlags ^= 1 << menuCursor;
							if (menuItems[menuCursor] == 59 && (optionsFlags >> menuCursor & 1) == 0) {
								stopMusic();
							}
						}
					}
					if (screen == 9 && softKeyLeft == 74 && (gameAction == LEFT || gameAction == RIGHT)) {
						int optionParam = gameAction == LEFT ? -1 : 1;
						switch (menuItems[menuCursor]) {
						case 19:
							engine.doubles = !engine.doubles;
							savedDoubles = engine.doubles ? (byte) 1 : (byte) 0;
							break;
						case 22:
							speedSetting += optionParam;
							// Values wrap around: speed 1 to 4, rules 0 to 3, court 33 to 35.
							// Example: speed 4 with RIGHT becomes 5 and then wraps to 1.
							speedSetting = speedSetting < 1 ? (byte) 4 : speedSetting > 4 ? (byte) 1 : speedSetting;
							savedSpeed = speedSetting;
							break;
						case 27:
							ruleSet += optionParam;
							ruleSet = ruleSet < 0 ? (byte) 3 : ruleSet > 3 ? (byte) 0 : ruleSet;
							savedRuleSet = ruleSet;
							break;
						case 32:
							courtCode += optionParam;
							courtCode = courtCode < 33 ? (byte) 35 : courtCode > 35 ? (byte) 33 : courtCode;
							savedCourtCode = courtCode;
							break;
						default:
							break;
						}
					}
					if (gameAction == UP) {
						menuCursor--;
					} else if (gameAction == DOWN) {
						menuCursor++;
					}
				} else {
					if (gameAction == LEFT) {
						menuCursor--;
					} else if (gameAction == RIGHT) {
						menuCursor++;
					}
					// A fresh press starts the arrow animation on that side. A held key moves the
					// cursor without restarting it.
					if (pressed) {
						if (gameAction == LEFT) {
							arrowSteps = 65536;
						} else if (gameAction == RIGHT) {
							arrowSteps = 1;
						}
						lastRepeatTime = System.currentTimeMillis();
					}
				}
				// The cursor wraps at both ends. An empty slot list keeps it at 0.
				if (prev != menuCursor) {
					if (menuCursor > menuItemCount - 1) {
						menuCursor = 0;
						return;
					}
					if (menuCursor < 0) {
						if (screen == 38 && menuItemCount == 0) {
							menuCursor = 0;
							return;
						}
						menuCursor = menuItemCount - 1;
					}
				}
				break;
			}
			case 14:
			case 53:
			case 54:
				// LEFT and RIGHT cycle the five help pages. Each page is wrapped the first time it
				// is shown.
				if (screen == 53) {
					if (gameAction == LEFT) {
						helpPage--;
						if (helpPage < 0) {
							helpPage = 4;
						}
						if (pageStarts[helpPage][1] == 0) {
							wrapText(helpPage, screenWidth - 4, font);
						}
						scrollPos = 0;
						// scrollLimit is set high so scrolling is free until drawWrappedText
						// lowers it to the real last position.
						scrollLimit = 200;
					} else if (gameAction == RIGHT) {
						helpPage++;
						if (helpPage > 4) {
							helpPage = 0;
						}
						if (pageStarts[helpPage][1] == 0) {
							wrapText(helpPage, screenWidth - 4, font);
						}
						scrollPos = 0;
						scrollLimit = 200;
					}
				}
				if (gameAction == UP) {
					scrollPos--;
					if (scrollPos < 0) {
						scrollPos = 0;
						scrollLimit = 100;
						return;
					}
					break;
				}
				if (gameAction == DOWN) {
					scrollPos++;
					if (scrollPos >= scrollLimit) {
						scrollPos = scrollLimit;
						return;
					}
				}
				break;
			case 36:
			case 37:
				handleNameKey(keyCode, gameAction);
				return;
			case 39:
				// Reached from the pause menu, the page stays on the gallery.
				if (backScreen != 16) {
					if (gameAction == LEFT) {
						// LEFT cycles 40, 42, 41 and RIGHT cycles the reverse way.
						if (subMenu == 40) {
							subMenu = 42;
						} else if (subMenu == 42) {
							subMenu = 41;
						} else if (subMenu == 41) {
							subMenu = 40;
						}
					} else if (gameAction == RIGHT) {
						if (subMenu == 40) {
							subMenu = 41;
						} else if (subMenu == 42) {
							subMenu = 40;
						} else if (subMenu == 41) {
							subMenu = 42;
						}
					}
				}
				// UP and DOWN browse the five pictures, wrapping at both ends.
				if (subMenu == 41) {
					if (gameAction == UP) {
						galleryIndex--;
					} else if (gameAction == DOWN) {
						galleryIndex++;
					}
					if (galleryIndex < 0) {
						galleryIndex = 4;
					} else if (galleryIndex > 4) {
						galleryIndex = 0;
					}
				} else if (gameAction == UP) {
					if (menuCursor > 0) {
						menuCursor--;
						if (menuCursor < scrollOffset) {
							scrollOffset--;
							visibleEnd--;
						}
					}
				} else if (gameAction == DOWN && menuCursor < menuItemCount - 1) {
					menuCursor++;
					if (menuCursor >= visibleEnd) {
						scrollOffset++;
						visibleEnd++;
					}
				}
				if (pressed) {
					if (gameAction == LEFT) {
						arrowSteps = 65536;
					} else if (gameAction == RIGHT) {
						arrowSteps = 1;
					}
					lastRepeatTime = System.currentTimeMillis();
					return;
				}
				break;
			default:
				break;
			}
			return;
		}
		switch (screen) {
		case 2: {
			// The cursor index is the language code. Help texts are dropped so they are read again
			// in the new language.
			language = (byte) menuCursor;
			String fontFile;
			int fontSize;
			switch (menuCursor) {
			case 1:
				fontFile = "/fr.fid";
				fontSize = 1641;
				break;
			case 2:
				fontFile = "/it.fid";
				fontSize = 1599;
				break;
			case 3:
				fontFile = "/de.fid";
				fontSize = 1534;
				break;
			case 4:
				fontFile = "/es.fid";
				fontSize = 1680;
				break;
			default:
				fontFile = "/en.fid";
				fontSize = 1414;
				break;
			}
			textStrings = null;
			System.gc();
			loadTextData(fontFile, fontSize);
			flagsImage = null;
			setScreen(backScreen);
			return;
		}
		case 8:
			// Opening the about screen loads the help texts if needed, wraps text 6 once and
			// clears any cheat message.
			if (menuItems[menuCursor] == 14) {
				cheatFlash = false;
				if (null == textStrings) {
					loadStringTable();
				}
				if (pageStarts[6][1] == 0) {
					wrapText(6, screenWidth - 4, font);
				}
				helpPage = 0;
				scrollPos = 0;
				scrollLimit = 100;
			}
			setScreen(menuItems[menuCursor]);
			return;
		case 9:
			// Selecting in options mode loads the court images and picks opponents, then switches
			// the same screen to preview mode (63).
			if (softKeyLeft == 74) {
				textStrings = null;
				loadCourtImages(courtCode);
				opponentB = pickOpponent();
				if (engine.doubles) {
					opponentC = pickOpponent();
					opponentA = pickOpponent();
					// pickOpponent marks each pick as used. A repeat can only follow a reset of
					// that set, and it is drawn again once.
					if (opponentA == opponentC || opponentA == opponentB) {
						opponentA = pickOpponent();
					}
				}
				softKeyLeft = 63;
				softKeyRight = -1;
				return;
			}
			if (softKeyLeft == 63) {
				int courtSpeed;
				// Each court code sets its own MatchEngine.courtSpeed.
				switch (courtCode) {
				case 34:
					courtSpeed = 4096;
					break;
				case 35:
					courtSpeed = 3932;
					break;
				default:
					courtSpeed = 3686;
					break;
				}
				careerActive = false;
				startMatch(courtSpeed, speedSetting, true);
			}
			return;
		case 11:
			// Item 0 starts a new career through name entry. Item 1 lists the saved slots.
			if (menuCursor == 0) {
				resetNameEntry();
				setScreen(36);
				return;
			}
			setScreen(38);
			// slotNames are filled from the highest used slot down, so list row r is slot
			// visibleEnd - r.
			if (careerLoaded && null != saveBuffer && saveBuffer.length == 580) {
				scrollOffset = 0;
				visibleEnd = -1;
				for (int i = 4; i >= 0; i--) {
					int slot = i * 116;
					if (saveBuffer[slot] != 0) {
						visibleEnd++;
						safeArrayCopy(saveBuffer, slot, slotNames[visibleEnd], 0, 8);
					}
				}
				menuItemCount = visibleEnd + 1;
				softKeyLeft = 67;
				return;
			}
			softKeyLeft = -1;
			return;
		case 12:
			switch (menuItems[menuCursor]) {
			case 54:
				keyLayout = keyLayout == 55 ? 56 : 55;
				setKeyLayout(keyLayout);
				return;
			case 61:
				setScreen(2);
				return;
			default:
				// Item n toggles option bit n, as LEFT and RIGHT do above.
				optionsFlags ^= 1 << menuCursor;
				if (menuItems[menuCursor] == 59 && (optionsFlags >> menuCursor & 1) == 0) {
					stopMusic();
				}
				return;
			}
		case 13:
			// The help texts are loaded and pages 0 and 5 are wrapped before the help menu opens a
			// page.
			if (null == textStrings) {
				loadStringTable();
			}
			if (pageStarts[0][1] == 0) {
				wrapText(0, screenWidth - 4, font);
			}
			if (pageStarts[5][1] == 0) {
				wrapText(5, screenWidth - 4, font);
			}
			helpPage = 0;
			scrollPos = 0;
			scrollLimit = 100;
			setScreen(menuItems[menuCursor]);
			break;
		case 15:
			// Ends the game loop. run then saves the settings and an active career and quits.
			running = false;
			return;
		case 16:
			switch (menuItems[menuCursor]) {
			case 17: {
				resumePending = false;
				boolean opponentServing = side2Serving && (engine.players[2].state == 1 || engine.players[2].state == 2);
				boolean playerServing = side0Serving && (engine.players[0].state == 1 || engine.players[0].state == 2);
				boolean partnerServing = side0Serving && (engine.players[1].state == 1 || engine.players[1].state == 2);
				// If the rally was paused while a serving side was in its toss or swing (state 1 or
				// 2), the point is started again.
				if (savedPhase == 2 && (opponentServing || playerServing || partnerServing)) {
					engine.resetRally();
					// As at every other point start, the engine receives the games summed over the
					// sets played, or the tiebreak points in a tiebreak.
					int games = tiebreakActive ? tiebreakScore : gamesPlayed();
					engine.startPoint(games >> 8 & 0xff, games & 0xff, server, false);
				}
				textStrings = null;
				System.gc();
				// Resume match
				phase = savedPhase;
				savedPhase = 0;
				return;
			}
			// Opens the career overview on its gallery page, since resumePending is still set.
			case 41:
				setScreen(39);
				return;
			default:
				scrollLimit = 100;
				setScreen(menuItems[menuCursor]);
				return;
			}
		case 18:
			resumePending = false;
			showHof = false;
			if (careerActive) {
				careerActive = false;
				// A point result that was showing when the game was paused is applied before
				// saving, once.
				if (savedPhase == 3) {
					scorePoint(lastPointType, setIndex);
					savedPhase = 0;
				}
				saveCareer();
				if (null != saveBuffer) {
					careerSlot = -1;
					for (int slot = 4; slot >= 0; slot--) {
						if (saveBuffer[slot * 116] != 0) {
							careerSlot++;
						}
					}
					if (careerSlot == -1) {
						careerSlot = 0;
					}
				}
			}
			setScreen(8);
			return;
		case 36:
			if (nameLength > 0) {
				// With all five slots used, the first select asks for confirmation (69). The
				// second select opens the slot list to choose a slot to overwrite.
				if (careerLoaded && careerSlot == 4) {
					if (softKeyLeft == 66) {
						softKeyLeft = 69;
						softKeyRight = 70;
						return;
					}
					if (softKeyLeft == 69) {
						setScreen(38);
						if (careerLoaded && null != saveBuffer && saveBuffer.length == 580) {
							scrollOffset = 0;
							visibleEnd = -1;
							for (int k1 = 4; k1 >= 0; k1--) {
								int l1 = k1 * 116;
								if (saveBuffer[l1] != 0) {
									visibleEnd++;
									safeArrayCopy(saveBuffer, l1, slotNames[visibleEnd], 0, 8);
								}
							}
							menuItemCount = visibleEnd + 1;
							return;
						}
					}
				} else {
					// careerSlot was set to the used-slot count minus one, so the increment
					// selects the next slot. With nothing saved, slot 0 is used.
					if (careerLoaded) {
						careerSlot++;
					}
					// The career is saved at once, so the new name occupies its slot.
					newCareer();
					saveCareer();
					setScreen(39);
				}
			}
			return;
		case 38:
			if (careerLoaded) {
				engine.doubles = false;
				// Example: slots 0, 1 and 2 are used, so visibleEnd is 2, and cursor 0 selects
				// slot 2.
				careerSlot = visibleEnd - menuCursor;
				// In overwrite mode (99) the slot is cleared and a new career starts there under
				// the typed name.
				if (softKeyLeft == 99) {
					int start = 116 * careerSlot;
					for (int sl = start; sl < start + 116; sl++) {
						saveBuffer[sl] = 0;
					}
					newCareer();
					setScreen(39);
				} else {
					careerActive = true;
					tournamentJustWon = false;
					// setIndex is reset because only set 0 is stored. Career matches are one set
					// under rule 2.
					setIndex = 0;
					int o = 116 * careerSlot;
					safeArrayCopy(saveBuffer, o, playerName, 0, 8);
					totalEarnings = readIntBE(saveBuffer, o + 8);
					achievementFlags = readIntBE(saveBuffer, o + 12);
					tournamentResults = readIntBE(saveBuffer, o + 16);
					int position = o + 20;
					for (int p = 0; p < 4; p++) {
						prizes[p] = readIntBE(saveBuffer, position);
						position += 4;
						tournamentPoints[p] = readIntBE(saveBuffer, position);
						position += 4;
					}
					currentTournament = saveBuffer[o + 53];
					currentRound = saveBuffer[o + 54];
					tiebreakScore = readIntBE(saveBuffer, o + 55);
					packedScore = readIntBE(saveBuffer, o + 59);
					tiebreakActive = saveBuffer[o + 63] != 0;
					setScores[0] = readIntBE(saveBuffer, o + 64);
					side0Serving = saveBuffer[o + 68] != 0;
					side2Serving = saveBuffer[o + 69] != 0;
					serveNumber = saveBuffer[o + 70];
					server = saveBuffer[o + 71];
					opponentB = saveBuffer[o + 72];
					MatchEngine.pointsPlayed = readIntBE(saveBuffer, o + 73);
					MatchEngine.pointsWon = readIntBE(saveBuffer, o + 77);
					MatchEngine.winners = readIntBE(saveBuffer, o + 81);
					MatchEngine.unforcedErrors = readIntBE(saveBuffer, o + 85);
					MatchEngine.aces = readIntBE(saveBuffer, o + 89);
					MatchEngine.doubleFaults = readIntBE(saveBuffer, o + 93);
					MatchEngine.firstServes = readIntBE(saveBuffer, o + 97);
					MatchEngine.secondServes = readIntBE(saveBuffer, o + 101);
					totalPoints = readIntBE(saveBuffer, o + 105);
					engine.players[0].serveSide = saveBuffer[o + 109];
					engine.players[2].serveSide = saveBuffer[o + 110];
					matchOver = saveBuffer[o + 111] == 1;
					usedOpponents = readIntBE(saveBuffer, o + 112);
				}
				setScreen(39);
			}
			return;
		case 39:
			// An unlocked picture (68) opens full size. Help texts are dropped first.
			if (subMenu == 41) {
				if (softKeyLeft == 68) {
					textStrings = null;
					System.gc();
					setScreen(149);
					return;
				}
			} else {
				// Select opens the current tournament's screen, 43 plus its index. After all four
				// tournaments, left softkey 63 leads to the hall of fame screen.
				if (currentTournament < 4) {
					setScreen(43 + currentTournament);
					return;
				}
				if (softKeyLeft == 63) {
					careerFinished = false;
					setScreen(108);
				}
			}
			return;
		case 43:
		case 44:
		case 45:
		case 46: {
			// After a win, select moves on to the next tournament's screen, or to the list after
			// the last one.
			if (tournamentJustWon) {
				if (currentTournament > 3) {
					setScreen(39);
					softKeyLeft = -1;
					return;
				}
				tournamentJustWon = false;
				setScreen(43 + currentTournament);
				return;
			}
			// Once any result exists, the match starts from the stored score without a reset. The
			// points screen has already reset it after each finished match. The first match of a
			// career takes the path below instead.
			if (tournamentResults != 0 && !resultAwarded) {
				int court = 3932;
				// Tournaments 0 to 3 use court codes 43 to 46, which loadCourtImages maps to the
				// ace, clay, grass and hard court images.
				switch (currentTournament) {
				case 0:
					courtCode = 43;
					court = 3932;
					break;
				case 1:
					courtCode = 44;
					court = 4096;
					break;
				case 2:
					courtCode = 45;
					court = 3686;
					break;
				case 3:
					courtCode = 46;
					court = 3932;
					break;
				default:
					break;
				}
				textStrings = null;
				loadCourtImages(courtCode);
				// Career speed follows the tournament and round rather than the quick-match
				// setting.
				setCareerSpeed(currentTournament, currentRound);
				startMatch(court, speedSetting, false);
				return;
			}
			int resultMask;
			switch (currentTournament) {
			case 1:
				resultMask = -65281;
				break;
			case 2:
				resultMask = -16711681;
				break;
			case 3:
				resultMask = 16777215;
				break;
			default:
				resultMask = -256;
				break;
			}
			// Clears this tournament's byte in tournamentResults and stores text id 47 there. Example:
			// currentTournament 1 masks with 0xFFFF00FF and ORs in 47 << 8.
			tournamentResults = tournamentResults & resultMask | 47 << currentTournament * 8;
			int court = 3932;
			switch (currentTournament) {
			case 0:
				courtCode = 43;
				court = 3932;
				break;
			case 1:
				courtCode = 44;
				court = 4096;
				break;
			case 2:
				courtCode = 45;
				court = 3686;
				break;
			case 3:
				courtCode = 46;
				court = 3932;
				break;
			default:
				break;
			}
			textStrings = null;
			loadCourtImages(courtCode);
			startMatch(court, speedSetting, true);
			resultAwarded = false;
			careerFinished = false;
			return;
		}
		case 91:
			if (careerActive) {
				// Reached from the pause menu, select does nothing here. Back returns to the pause
				// menu.
				if (softKeyLeft == -1) {
					return;
				}
				if (backScreen == 16) {
					setScreen(16);
					break;
				}
				// awardMatch books the career match, then screen 103 shows the points earned.
				awardMatch();
				setScreen(103);
				break;
			}
			// After a quick match, 75 returns to the preview of the options screen with new
			// opponents still to be picked.
			if (softKeyLeft == 75) {
				softKeyLeft = 63;
				setScreen(9);
				softKeyRight = -1;
			}
			break;
		case 103:
			// Leaving the points screen marks each reached reward as seen, so the new-reward text
			// shows only once.
			if (totalPoints / 20 >= 1) {
				achievementFlags |= 2;
			}
			if (totalPoints / 40 >= 1) {
				achievementFlags |= 128;
			}
			if (totalPoints / 60 >= 1) {
				achievementFlags |= 8192;
			}
			if (totalPoints / 80 >= 1) {
				achievementFlags |= 524288;
			}
			if (totalPoints / 100 >= 1) {
				achievementFlags |= 33554432;
			}
			// The match is reset before the career is saved, so the slot stores a fresh score for
			// the next match.
			resetMatch();
			saveCareer();
			// After a win currentTournament already points at the next tournament, so the won one
			// is 43 + (currentTournament - 1).
			if (currentTournament < 4) {
				if (tournamentJustWon) {
					// After a tournament win, that tournament's screen is shown, since currentTournament
					// has already moved on.
					setScreen(43 + (currentTournament - 1));
					break;
				}
				setScreen(43 + currentTournament);
				break;
			}
			setScreen(39);
			softKeyRight = -1;
			softKeyLeft = 63;
			break;
		default:
			break;
		}
	}

	/**
	 * Updates the menu phase: background scroll, splash screens and asset loading
	 */
	private void updateMenus(long elapsed) {
		// The bands rise 3 pixels a frame. Once above -100 they restart at the bottom.
		bgOffset -= 3;
		if (bgOffset < -100) {
			bgOffset = screenHeight;
		}
		switch (screen) {
		case -4:
		case -3:
		case -2:
			// Each splash screen stays two seconds. Then the next image loads and screen moves up
			// by one.
			if (System.currentTimeMillis() - stateStartTime >= 2000L) {
				backgroundImage = null;
				try {
					String backgroundFilePath = null;
					int backImageSize = 0;
					int width = 0;
					int height = 0;
					switch (screen) {
					case -4:
						// Settings load during the first splash, so the saved language and options
						// apply when the texts are chosen.
						loadSettings();
						backgroundFilePath = "/iplay.png";
						backImageSize = 1591;
						width = 96;
						height = 84;
						break;
					case -3:
						backgroundFilePath = "/dhruva.png";
						backImageSize = 1731;
						width = 72;
						height = 102;
						break;
					case -2: {
						String resourceName = "/en.fid";
						// A two-letter MIDlet property can force the language. A recognised code
						// also sets a non-zero size, which selects the forced path below.
						String langCode = SharapovaTennisdbi.getProperty("UNITYFORCELANGUAGE");
						initialScreen = 2;
						if (null != langCode && langCode.length() == 2) {
							char ac[] = langCode.toLowerCase().toCharArray();
							if (ac[0] == 'e' && ac[1] == 'n') {
								resourceName = "/en.fid";
								backImageSize = 1414;
								language = 0;
							} else if (ac[0] == 'f' && ac[1] == 'r') {
								resourceName = "/fr.fid";
								backImageSize = 1641;
								language = 1;
							} else if (ac[0] == 'i' && ac[1] == 't') {
								resourceName = "/it.fid";
								backImageSize = 1599;
								language = 2;
							} else if (ac[0] == 'd' && ac[1] == 'e') {
								resourceName = "/de.fid";
								backImageSize = 1534;
								language = 3;
							} else if (ac[0] == 'e' && ac[1] == 's') {
								resourceName= "/es.fid";
								backImageSize = 1680;
								language = 4;
							}
						}
						// A clear option bit 3 also hides the language item in the options.
						if ((optionsFlags >> 3 & 1) == 0) {
							languageForced = true;
						}
						// a forced language skips the language menu
						if (backImageSize != 0) {
							languageForced = true;
							initialScreen = 8;
							optionsFlags ^= 0;
						} else {
							// Without a forced language, the saved language's text file is loaded.
							switch (language) {
							case 1:
								resourceName = "/fr.fid";
								backImageSize = 1641;
								break;
							case 2:
								resourceName = "/it.fid";
								backImageSize = 1599;
								break;
							case 3:
								resourceName = "/de.fid";
								backImageSize = 1534;
								break;
							case 4:
								resourceName = "/es.fid";
								backImageSize = 1680;
								break;
							default:
								resourceName = "/en.fid";
								backImageSize = 1414;
								break;
							}
						}
						loadTextData(resourceName, backImageSize);
						// System face, plain style, small size (Font constants 0, 0 and 8).
						font = Font.getFont(0, 0, 8);
						bigFontImage = loadImage("/bfont.png", 782, 63, 120,
								0, 0);
						smallFontImage = loadImage("/sfont.png", 654, 62, 96,
								0, 0);
						backgroundFilePath = "/title.png";
						backImageSize = 11048;
						width = 176;
						height = 220;
						// assetsLoaded tells screen -1 to load the shared assets in its first
						// frame.
						assetsLoaded = true;
						break;
					}
					default:
						break;
					}
					backgroundImage = loadImage(backgroundFilePath,
							backImageSize, width, height, 0, 0);
				} catch (Exception error) {
				}
				System.gc();
				// -4 becomes -3, -3 becomes -2, and -2 becomes -1, the loading screen.
				screen++;
				stateStartTime = System.currentTimeMillis();
				return;
			}
			break;
		case -1:
			// Loads everything the menus and matches share in one frame. assetsLoaded is then
			// cleared, so the loading text changes and a key can continue.
			if (assetsLoaded) {
				saveBuffer = new byte[580];
				prizes = new int[4];
				tournamentPoints = new int[4];
				engine = new MatchEngine();
				setKeyLayout(keyLayout);
				careerLoaded = loadCareer();
				loadHallOfFame();
				// careerSlot becomes the used-slot count minus one, as in handleMenuKey.
				if (null != saveBuffer) {
					careerSlot = -1;
					for (int j = 4; j >= 0; j--) {
						if (saveBuffer[j * 116] != 0) {
							careerSlot++;
						}
					}
					if (careerSlot == -1) {
						careerSlot = 0;
					}
				}
				itemBackground = loadImage("/itembg.png",250, 16, 108, 0, 0);
				statusIcon = loadImage("/sicon.png", 848, 60, 81, 0, 0);
				arrowsImage = loadImage("/arrows.png", 241, 36, 18, 0, 0);
				trophyImage = loadImage("/trophy.png", 1213, 117, 45, 0, 0);
				pictureImage = loadImage("/picon.png", 1427, 56, 47, 0, 0);
				galleryImage = loadImage("/gallery.png", 14829, 220, 256, 0, 0);
				MatchEngine.displayImage = loadImage("/display.png", 1346, 187, 64, 0,
						0);
				themePlayer = loadMidiPlayer("/theme.mid", 7967);
				roundStartPlayer = loadMidiPlayer("/roundstart.mid", 1182);
				roundWinPlayer = loadMidiPlayer("/roundwin.mid", 780);
				roundLosePlayer = loadMidiPlayer("/roundlose.mid", 845);
				tournamentWinPlayer = loadMidiPlayer("/tournamentwin.mid", 1664);
				hitPlayer = loadMidiPlayer("/hit.mid", 170);
				prefetchPlayer(hitPlayer);
				// The theme starts only if music bit 0 is set, as playMusic checks.
				if (screen == -1) {
					playMusic(themePlayer, 0);
				}
				lastFrameTime = System.currentTimeMillis();
				assetsLoaded = false;
				return;
			}
			break;
		case 36:
		case 37:
			checkNameTimeout();
			break;
		default:
			break;
		}
	}

	/**
	 * Creates the canvas and starts the game thread
	 */
	public TennisCanvas() {
		// false leaves key events on, so keyPressed and keyReleased are called.
		super(false);
		setFullScreenMode(true);
		// The screen size is fixed at 240 by 320, and all layout arithmetic uses these two fields.
		screenWidth = 240;
		screenHeight = 320;
		paused = false;
		cheatEnabled = false;
		cheatFlash = false;
		cheatStep = 0;
		phase = 1;
		// Three sets is the most any rule can play.
		setScores = new int[3];
		initState();
		running = true;
		// The game thread starts at once, and run skips updates while paused.
		Thread m = new Thread(this);
		m.start();
	}

	/**
	 * Releases the resources
	 */
	public final void release() {
		if( null!=engine){
			engine.release();
			engine=null;
		}
		smallFontImage = null;
		bigFontImage = null;
		smallCharWidths = null;
		smallCharX = null;
		smallCharY = null;
		bigCharWidths = null;
		bigCharX = null;
		bigCharY = null;
		font = null;
		backgroundImage = null;
		statusIcon = null;
		itemBackground = null;
		arrowsImage = null;
		flagsImage = null;
		pictureImage = null;
		galleryImage = null;
		trophyImage = null;
		textLineOffsets = null;
		textData = null;
		menuItems = null;
		pageStarts = null;
		System.gc();
	}

	/**
	 * Restores the options and shifts the timers by the time spent hidden
	 */
	public final void showNotify() {

		// -1 means hideNotify has not run yet.
		if (savedOptionsFlags != -1) {
			optionsFlags = savedOptionsFlags;
		}
		if (paused) {
			final long pausedTime = System.currentTimeMillis()
					- pauseStartTime;
			// The timers are shifted by the hidden time so splash, message and name timers do not
			// expire while hidden.
			stateStartTime += pausedTime;
			if( null!=engine){
				engine.shiftTime(pausedTime);
				engine.resume();
			}
		}
		paused = false;
		repaint(0, 0, screenWidth, screenHeight);
		serviceRepaints();
	}


	/**
	 * Stops the music and pauses a running match
	 */
	public final void hideNotify() {
		// Options are kept so showNotify can restore them.
		savedOptionsFlags = optionsFlags;
		stopMusic();
		paused = true;
		if (phase != 1) {
			// Held movement is dropped and the player's animation is set back, so the player does
			// not keep moving.
			if (null != engine && engine.players[0].keyBits != 0) {
				engine.players[0].keyBits = 0;
				engine.setAnimation(16, 0, false, 0);
			}
			// A finished match goes to its statistics. Any other match phase is saved, and the
			// pause menu resumes it.
			if (phase == 5) {
				phase = 1;
				setScreen(91);
				matchOver = false;
			} else {
				resumePending = true;
				savedPhase = phase;
				phase = 1;
				setScreen(16);
			}
		}
		pauseStartTime = System.currentTimeMillis();
	}

	/**
	 * Reads a resource in 1024 byte chunks
	 * @param resourceName
	 * @param fileSize
	 * @return the data, or null on error
	 */
	private static byte[] readResource(String resourceName, int fileSize) {
		if (null == resourceName) {
			return null;
		}
		byte[] resourceReadBuffer = null;
		DataInputStream dataInputStream = null;
		try {
			Vector vector = new Vector();
			byte[] inputBuffer = new byte[1024];
			int readCount = 0;
			int read = 0;
			// An absolute name such as "/en.fid" is resolved from the root of the jar.
			dataInputStream = new DataInputStream(resourceName.getClass().getResourceAsStream(resourceName));
			// Reads into 1 KB blocks. Each full block is kept in the vector and a new one is
			// started, so files of any length are read.
			do {
				readCount+=read;
				if (readCount == 1024) {
					vector.addElement(inputBuffer);
					inputBuffer = new byte[1024];
					readCount = 0;
				}
			} while ((read = dataInputStream.read(inputBuffer, readCount, 1024 - readCount)) != -1);
			int l = vector.size();
			// Joins the full blocks and the partial last block. Example: 2500 bytes give two
			// blocks plus 452 bytes.
			resourceReadBuffer = new byte[l * 1024 + readCount];
			for (int k = 0; k < l; k++) {
				byte[] inputBufferText = (byte[]) vector.elementAt(k);
				System.arraycopy(inputBufferText, 0, resourceReadBuffer, k * 1024, 1024);
			}

			if (readCount > 0) {
				System.arraycopy(inputBuffer, 0, resourceReadBuffer, l * 1024, readCount);
			}
		} catch (Exception error) {
		} finally {
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (Exception error2) {
				}
			}
		}
		return resourceReadBuffer;
	}

	/**
	 * Loads an image; mode 1 replaces palette entries before decoding
	 * 
	 * @param fileName
	 * @param fileSize
	 * @param width
	 * @param height
	 * @param palette
	 * @param mode
	 */
	private Image loadImage(String fileName, int fileSize, int width, int height, int palette, int mode) {
		if (null == fileName) {
			return null;
		}
		Image image = null;
		byte[] imageBuffer = readResource(fileName, fileSize);
		if (null == imageBuffer) {
			return null;
		}
		// Modes 0 and 2 decode the file as it is. Mode 1 patches palette entries first. Any other
		// mode returns null.
		if (mode != 0 && mode != 2) {
			if (mode == 1) {
				byte[] colours = getPaletteData(palette);
				if (null != colours && colours.length % 4 == 0) {
					int entries = colours.length / 4;
					for (int n = 0; n < entries; n++) {
						// PLTE data starts at byte 41 of the PNG file
						int offset = colours[n * 4] * 3 + 41;
						int source = n * 4;
						imageBuffer[offset] = colours[source + 1];
						imageBuffer[offset + 1] = colours[source + 2];
						imageBuffer[offset + 2] = colours[source + 3];
					}
					image = Image.createImage(imageBuffer, 0, imageBuffer.length);
				}
			}
		} else {
			image = Image.createImage(imageBuffer, 0, imageBuffer.length);
		}
		return image;
	}

	/**
	 * Palette entries as (index, red, green, blue)
	 * @param optionModeIn
	 * @return the entries, or null
	 */
	private byte[] getPaletteData(int palette)	{
		// Each palette holds six four-byte entries. An unknown palette gives null, and mode 1 of
		// loadImage then returns no image.
		switch(palette){
		case 0:
			return new byte[] {0,7,44,26,1,4,28,16,2,109,105,44
					,40,13,95,55,49,8,58,34,45,6,37,22};
		case 1:
			return new byte[] {0,10,46,54,1,8,30,35,2,111,77,12
					,40,19,89,104,49,12,58,68,45,9,41,48};
		case 2:
			return new byte[] {0,10,62,56,1,7,40,36,2,117,108,4
					,40,17,109,98,49,12,74,66,45,9,55,49};
		default:
			return null;
		}
	}

	/**
	 * Loads the match images for a court
	 *
	 * @param courtId
	 */
	public final void loadCourtImages(int courtId) {
		System.gc();
		// Ball, scoreboard, opponent and shadow sprites are loaded once and kept for later
		// matches.
		if (null == MatchEngine.ballImage) {
			MatchEngine.ballImage = loadImage("/ball.png", 126, 6, 3, 0, 0);
		}
		if (null == MatchEngine.displayImage) {
			MatchEngine.displayImage = loadImage("/display.png", 1346, 187, 64, 0,
					0);
		}
		if (null == MatchEngine.opponentImage) {
			MatchEngine.opponentImage = loadImage("/opponent.png", 4039, 155, 122, 0, 0);
		}
		if (null == MatchEngine.shadowImage) {
			MatchEngine.shadowImage = loadImage("/pshadow.png", 913, 301, 48, 0, 0);
		}
		System.gc();
		String resourceName;
		int fileSize;
		String galImage;
		// Court codes 34 and 44 are clay, 35 and 46 hard, 36 and 43 the ace court, and all others
		// grass.
		switch (courtId) {
		case 34:
		case 44:
			MatchEngine.courtColor = 10241792;
			MatchEngine.courtShadeColor = 8141087;
			resourceName = "/clay_court.png";
			fileSize = 5320;
			galImage = "/clay_court_gal.png";
			break;
		case 35:
		case 46:
			MatchEngine.courtColor = 3839124;
			MatchEngine.courtShadeColor = 3435;
			resourceName = "/hard_court.png";
			fileSize = 4146;
			galImage = "/hard_court_gal.png";
			break;
		case 36:
		case 43:
			MatchEngine.courtColor = 3839124;
			MatchEngine.courtShadeColor = 3435;
			resourceName = "/ace_court.png";
			fileSize = 4260;
			galImage = "/ace_court_gal.png";
			break;
		default:
			MatchEngine.courtColor = 38449;
			MatchEngine.courtShadeColor = 29477;
			resourceName = "/grass_court.png";
			fileSize = 12502;
			galImage = "/grass_court_gal.png";
			break;
		}
		// The previous court image is released before the next one loads, so the two are not held
		// at the same time.
		MatchEngine.courtImage = null;
		MatchEngine.courtImage = loadImage(resourceName, fileSize, 240, 141, 0, 0);
		MatchEngine.courtGalleryImage = null;
		MatchEngine.courtGalleryImage = loadImage(galImage, -1, 0, 0, 0, 0);
		if (MatchEngine.playerImage == null) {
			MatchEngine.playerImage = loadImage("/player.png", 6447, 228, 182, 0, 0);
		}
		// In doubles the partner reuses the player sprite.
		if (null == MatchEngine.partnerImage && engine.doubles) {
			MatchEngine.partnerImage = MatchEngine.playerImage;
		}
		System.gc();
	}

	/**
	 * Sets the shot key pairs for a key layout
	 * @param id
	 */
	private void setKeyLayout(int id) {
		// In layout 55, hit uses '4' and '6' (3407926 is 52 << 16 | 54), and keyPressed leaves 2,
		// 4, 6 and 8 out of movement. In layout 56, hit is '5' in both halves (53 << 16 | 53).
		if (id == 55) {
			hitKeys = 3407926;
			lobKeys = 3211315;
			dropKeys = 3604537;
			return;
		}
		hitKeys = 3473461;
		lobKeys = 3211315;
		dropKeys = 3604537;
	}

	/**
	 * Reports a point event and switches to the result phase
	 *
	 * @param outcome
	 * @param type
	 */
	public static final void showResult(int outcome, int type) {
		lastOutcome = outcome;
		lastPointType = (byte) type;
		// Phase 3 shows the result for one second, and then updateByPhase scores it.
		phase = 3;
		stateStartTime = System.currentTimeMillis();
	}

	/**
	 * Starts a match on a court
	 * 
	 * @param courtSpeed
	 * @param speedMode
	 * @param reset whether the match is reset first
	 */
	private void startMatch(int courtSpeed, byte speedMode, boolean reset) {
		playMusic(roundStartPlayer, 1);
		lastKey = 0;
		lastGameAction = 0;
		engine.players[0].keyBits = 0;
		keyHeld = false;
		MatchEngine.courtSpeed = courtSpeed;
		if (reset) {
			resetMatch();
		}
		// Career matches are always singles under rule 2. A quick match at speed 4 is passed on as
		// 5.
		if (careerActive) {
			ruleSet = 2;
			engine.doubles = false;
		} else if (speedMode > 3) {
			speedMode++;
		}
		engine.setPlayerSpeed(speedMode);
		engine.setOpponentSpeed(speedMode);
		engine.resetRally();
		boolean advance = engine.players[server].serveSide == 0;
		int games = gamesPlayed();
		engine.startPoint(games >> 8, games & 0xff, server, advance);
		showMessage = false;
		// Phase 6 waits for a key before play starts; lastOutcome 7 means no result yet.
		phase = 6;
		lastOutcome = 7;
		stateStartTime = System.currentTimeMillis();
	}

	/**
	 * Picks an opponent not used yet
	 */
	private byte pickOpponent() {
		// A career draws from 15 opponents and a quick match from 10.
		int byteBitLength = careerActive ? 15 : 10;
		// Starts at a time-based index and walks forward to the first unused index, which it
		// marks. Example: with 10 choices, a start at 7 finds 7 used and 8 free, so it returns 8.
		byte result = (byte) (System.currentTimeMillis() % byteBitLength);
		for (int i1 = 0; i1 < byteBitLength; i1++) {
			int next = 1 << result;
			if (0 == (usedOpponents & next)) {
				usedOpponents |= next;
				return result;
			}
			result++;
			// Wrapping past the last index clears the used set, so every opponent becomes
			// available again.
			if (byteBitLength == result) {
				result = 0;
				usedOpponents = 0;
			}
		}
		return (byte) (byteBitLength - 1);
	}

	/**
	 * Sets the game speed for a career tournament and round
	 */
	private void setCareerSpeed(int tournament, int round) {
		int speed;
		// Speed for a tournament and round rises with the round and with later tournaments.
		// Example: tournament 2, round 3 gives 6.
		switch (tournament) {
		case 1:
			speed = round == 0 ? 2 : round == 1 ? 3 : round == 2 ? 4 : 5;
			break;
		case 2:
			speed = round == 0 ? 2 : round == 1 ? 3 : round == 2 ? 4 : 6;
			break;
		case 3:
			speed = round == 0 ? 3 : round == 1 ? 4 : round == 2 ? 5 : 6;
			break;
		default:
			speed = round == 0 ? 1 : round == 1 ? 2 : round == 2 ? 3 : 4;
			break;
		}
		speedSetting = (byte) speed;
	}

	private void resetMatch() {
		resultAwarded = false;
		tiebreakActive = false;
		// In a career, matchOver is kept as loaded.
		if (!careerActive) {
			matchOver = false;
		}
		for (int i = setScores.length - 1; i >= 0; i--) {
			setScores[i] = 0;
		}
		tiebreakScore = 0;
		packedScore = 0;
		setIndex = 0;
		MatchEngine.pointsPlayed = 0;
		MatchEngine.pointsWon = 0;
		MatchEngine.winners = 0;
		MatchEngine.unforcedErrors = 0;
		MatchEngine.aces = 0;
		MatchEngine.doubleFaults = 0;
		MatchEngine.firstServes = 0;
		MatchEngine.secondServes = 0;
		MatchEngine.serveCount = 0;
		MatchEngine.returnCount = 0;
		MatchEngine.volleyCount = 0;
		MatchEngine.lobCount = 0;
		MatchEngine.smashCount = 0;
		MatchEngine.dropShotCount = 0;
		MatchEngine.netCount = 0;
		// Each match starts with the player serving a first serve from serve side 0.
		serveNumber = 1;
		server = 0;
		side0Serving = true;
		side2Serving = false;
		engine.players[0].serveSide = 0;
		engine.players[1].serveSide = 0;
		engine.players[2].serveSide = 0;
		engine.players[3].serveSide = 0;
	}

	/**
	 * Starts a new career
	 */
	private void newCareer() {
		resetMatch();
		careerActive = true;
		tournamentJustWon = false;
		careerFinished = false;
		ruleSet = 2;
		// A career starts in tournament 0 on court 43 at its court speed.
		courtCode = 43;
		MatchEngine.courtSpeed = 3932;
		tiebreakScore = 0;
		currentTournament = 0;
		currentRound = 0;
		tournamentResults = 0;
		totalEarnings = 0;
		totalPoints = 0;
		achievementFlags = 0;
		opponentB = pickOpponent();
		for (int s = 0; s < 4; s++) {
			prizes[s] = 0;
			tournamentPoints[s] = 0;
		}
		setCareerSpeed(currentTournament, currentRound);
	}

	/**
	 * Awards points and prize money for the finished career match
	 */
	private void awardMatch() {
		int courtSpeed = 3932;
		// The next opponent is drawn first. A tournament win clears the used set and draws again.
		opponentB = pickOpponent();
		byte tournamentPlayed = currentTournament;
		int resultMask;
		// Mask that clears this tournament's byte of tournamentResults. Tournament n uses byte n.
		switch (currentTournament) {
		case 1:
			resultMask = -65281;
			break;
		case 2:
			resultMask = -16711681;
			break;
		case 3:
			resultMask = 0xffffff;
			break;
		default:
			resultMask = -256;
			break;
		}
		// A win is worth the games margin plus a quarter of the winners. Example: 6-2 with 10
		// winners gives 4 + 2 = 6 points and 6000 in prize money.
		if (lastOutcome == 5) {
			int myGames = setScores[0] >> 8 & 0xff;
			int opponentGames = setScores[0] & 0xff;
			currentRound++;
			int points = myGames - opponentGames + MatchEngine.winners / 4;
			tournamentPoints[currentTournament] += points;
			totalPoints += points;
			prizes[currentTournament] += points * 1000;

			// Bits 0, 6, 12, 18 and 24 unlock at 20, 40, 60, 80 and 100 total points. The gallery
			// tests bit 6n for picture n.
			if (totalPoints / 20 >= 1) {
				achievementFlags |= 1;
			}
			if (totalPoints / 40 >= 1) {
				achievementFlags |= 64;
			}
			if (totalPoints / 60 >= 1) {
				achievementFlags |= 4096;
			}
			if (totalPoints / 80 >= 1) {
				achievementFlags |= 262144;
			}
			if (totalPoints / 100 >= 1) {
				achievementFlags |= 16777216;
			}

			// Four wins take the tournament. The prize becomes 160000 plus the points bonus,
			// result id 52 is stored, and the next tournament begins.
			if (currentRound == 4) {
				int bonus = tournamentPoints[currentTournament] * 1000;
				prizes[currentTournament] = 160000 + bonus;
				totalEarnings += prizes[currentTournament];
				tournamentResults = tournamentResults & resultMask | 52 << currentTournament * 8;
				usedOpponents = 0;
				opponentB = pickOpponent();
				tournamentJustWon = true;
				currentTournament++;
			}
		} else {
			// A loss ends the tournament. The prize is 20000, 40000 or 80000 by the round reached,
			// nothing in round 0, plus the points bonus. Example: out in round 2 with 7 points
			// gives 47000. The result id is 48 plus the round.
			switch (currentRound) {
			case 1:
				prizes[currentTournament] = 20000;
				break;
			case 2:
				prizes[currentTournament] = 40000;
				break;
			case 3:
				prizes[currentTournament] = 80000;
				break;
			default:
				break;
			}
			int bonus = tournamentPoints[currentTournament] * 1000;
			prizes[currentTournament] += bonus;
			totalEarnings += prizes[currentTournament];
			tournamentResults = tournamentResults & resultMask | (currentRound + 48 & 0xff) << currentTournament * 8;
			tournamentJustWon = false;
			currentTournament++;
		}
		// A new tournament starts in round 0 with prize and points zeroed, result id 47, and its
		// court code and speed.
		if (currentTournament < 4) {
			if (tournamentPlayed != currentTournament) {
				prizes[currentTournament] = 0;
				tournamentPoints[currentTournament] = 0;
				currentRound = 0;
				int mask = -256;
				switch (currentTournament) {
				case 1:
					courtCode = 44;
					courtSpeed = 4096;
					mask = -65281;
					break;
				case 2:
					courtCode = 45;
					courtSpeed = 3686;
					mask = -16711681;
					break;
				case 3:
					courtCode = 46;
					courtSpeed = 3932;
					mask = 0xffffff;
					break;
				default:
					break;
				}
				tournamentResults = tournamentResults & mask | 47 << currentTournament * 8;
				MatchEngine.courtSpeed = courtSpeed;
			}
			setCareerSpeed(currentTournament, currentRound);
		} else {
			// After the fourth tournament the earnings are offered to the hall of fame. showHof
			// records whether they entered.
			careerFinished = true;
			if (totalEarnings > 0) {
				insertHighScore(playerName, totalEarnings);
			} else {
				showHof = false;
			}
		}
		resultAwarded = true;
	}

	/**
	 * Scores a point for a side (0 player, 2 opponent, 4 replay the point)
	 * 
	 * @param winner
	 * @param set
	 */
	private void scorePoint(byte winner, byte set) {
		// Type 4 replays the point with the score unchanged.
		if (winner == 4) {
			engine.resetRally();
			int games = gamesPlayed();
			engine.startPoint(games >> 8, games & 0xff, server, false);
			lastOutcome = 7;
			return;
		}
		int myGames = setScores[set] >> 8 & 0xff;
		int opponentGames = setScores[set] & 0xff;
		int winnerPoints;
		int loserPoints;
		if (winner == 0) {
			winnerPoints = packedScore >> 8 & 0xff;
			loserPoints = packedScore & 0xff;
		} else {
			winnerPoints = packedScore & 0xff;
			loserPoints = packedScore >> 8 & 0xff;
		}
		if (!tiebreakActive) {
			// points 0,1,2,3 are 0,15,30,40; 4 is advantage and 5 ends the game
			switch (winnerPoints) {
			case 0:
			case 1:
			case 2:
			case 4:
				winnerPoints++;
				break;
			case 3:
				// From 40: against 0, 15 or 30 the game is won at once (5). Against advantage the
				// loser drops back to deuce. At deuce the winner gains advantage. Example: 40-15
				// becomes game.
				if (loserPoints < 3) {
					winnerPoints += 2;
					break;
				}
				if (loserPoints == 4) {
					loserPoints--;
					break;
				}
				if (loserPoints == 3) {
					winnerPoints++;
				}
				break;
			default:
				break;
			}
			if (winner == 0) {
				packedScore = (winnerPoints & 0xff) << 8 | loserPoints & 0xff;
			} else {
				packedScore = (loserPoints & 0xff) << 8 | winnerPoints & 0xff;
			}
			// A won game updates the set score and clears the points. showMessage makes phase 4
			// show the game text.
			if (winnerPoints == 5) {
				if (winner == 0) {
					myGames++;
				} else {
					opponentGames++;
				}
				setScores[set] = (myGames & 0xff) << 8 | opponentGames & 0xff;
				packedScore = 0;
				showMessage = true;
				if (checkMatchWon()) {
					engine.players[0].state = 8;
					engine.players[2].state = 8;
					if (lastOutcome == 5) {
						// Round 3 is a tournament's fourth match, so a career win there plays the
						// tournament music.
						if (careerActive && currentRound == 3) {
							playMusic(tournamentWinPlayer, 4);
							return;
						}
						playMusic(roundWinPlayer, 2);
						return;
					}
					playMusic(roundLosePlayer, 3);
					return;
				}
				// 6-6 starts a tiebreak within the same set.
				if (myGames == 6 && opponentGames == 6) {
					tiebreakActive = true;
					tiebreakScore = 0;
				}
				// A set ends at 6 or more games with a two-game lead. 7-5 ends it and 6-5 does
				// not.
				if ((myGames >= 6 || opponentGames >= 6) && Math.abs(myGames - opponentGames) >= 2) {
					setIndex++;
				}
				// The serve alternates every game. The new server and player 1 restart from serve
				// side 0.
				server = server == 0 ? (byte) 2 : (byte) 0;
				engine.players[server].serveSide = 0;
				engine.players[1].serveSide = 0;
				startNextPoint();
				return;
			}
			startNextPoint();
			return;
		}
		if (winner == 0) {
			winnerPoints = tiebreakScore >> 8 & 0xff;
			loserPoints = tiebreakScore & 0xff;
		} else {
			winnerPoints = tiebreakScore & 0xff;
			loserPoints = tiebreakScore >> 8 & 0xff;
		}
		// The tiebreak goes on until one side has 7 or more with a two-point lead. Example: 7-6
		// continues and 8-6 ends it.
		if (++winnerPoints < 7 && loserPoints < 7 || Math.abs(winnerPoints - loserPoints) < 2) {
			if (winner == 0) {
				tiebreakScore = (winnerPoints & 0xff) << 8 | loserPoints & 0xff;
			} else {
				tiebreakScore = (loserPoints & 0xff) << 8 | winnerPoints & 0xff;
			}
			// the serve changes after every odd point total
			if ((winnerPoints + loserPoints) % 2 != 0) {
				if (server == 0) {
					engine.players[2].serveSide = 4;
					server = 2;
				} else {
					engine.players[0].serveSide = 4;
					server = 0;
				}
				startNextPoint();
				return;
			}
			startNextPoint();
			return;
		}
		// The tiebreak winner takes the set 7-6. Then the serve changes and the next set begins.
		tiebreakActive = false;
		if (winner == 0) {
			myGames++;
		} else {
			opponentGames++;
		}
		setScores[set] = (myGames & 0xff) << 8 | opponentGames & 0xff;
		if (checkMatchWon()) {
			engine.players[0].state = 8;
			engine.players[2].state = 8;
			if (lastOutcome == 5) {
				if (careerActive && currentRound == 3) {
					playMusic(tournamentWinPlayer, 4);
					return;
				}
				playMusic(roundWinPlayer, 2);
				return;
			}
			playMusic(roundLosePlayer, 3);
			return;
		}
		setIndex++;
		server = server == 0 ? (byte) 2 : (byte) 0;
		engine.players[server].serveSide = 0;
		engine.players[1].serveSide = 0;
		startNextPoint();
	}

	/**
	 * Starts the next point in the match engine
	 */
	private void startNextPoint() {
		// Every point starts on first serve with exactly one serving flag set.
		serveNumber = 1;
		if (server == 0) {
			side0Serving = true;
			side2Serving = false;
		} else {
			side0Serving = false;
			side2Serving = true;
		}
		engine.resetRally();
		int games = gamesPlayed();

		// In a tiebreak the engine gets the tiebreak points instead of the games.
		if (tiebreakActive) {
			engine.startPoint(tiebreakScore >> 8 & 0xff, tiebreakScore & 0xff, server, true);
			return;
		}
		engine.startPoint(games >> 8, games & 0xff, server, true);
	}

	/**
	 * Sums the games over the sets played so far, which the engine receives at each point start
	 * @return the sums, packed as (player << 8 | opponent)
	 */
	private int gamesPlayed() {
		int myGames = 0;
		int oppGames = 0;
		for (int set = 0; set <= setIndex; set++) {
			myGames += setScores[set] >> 8 & 0xff;
			oppGames += setScores[set] & 0xff;
		}
		// Example: sets 6-4 and 2-3 with setIndex 1 give 8 << 8 | 7.
		return myGames << 8 | oppGames;
	}

	/**
	 * Checks whether the match is won for the current rule
	 * @return whether the match is over
	 */
	private boolean checkMatchWon() {
		int l = setScores[0] >> 8 & 0xff;
		int i1 = setScores[0] & 0xff;
		int j1 = Math.abs(l - i1);
		// Rules 0 and 1 count games in the first set only. Rule 0 ends at 2-0 or after 3 games, so
		// it is best of three games. Rule 1 ends at 3-0 or once more than 3 games give a lead, so
		// it is best of five. Example: 2-1 under rule 0 sets lastOutcome to 5 or 6.
		switch (ruleSet) {
		case 0:
		case 1: {
			int l2 = l + i1;
			if (ruleSet == 0 && (l2 == 2 && j1 == 2 || l2 > 2 && j1 > 0)
					|| ruleSet == 1 && (l2 == 3 && j1 == 3 || l2 > 3 && j1 > 0)) {
				lastOutcome = l > i1 ? 5 : 6;
				matchOver = true;
			}
			break;
		}
		default: {
			// Rule 3 cannot end during the first set.
			if (setIndex == 0 && ruleSet == 3) {
				return false;
			}
			int k1 = 0;
			int l1 = 0;
			for (int i2 = 0; i2 <= setIndex; i2++) {
				int j2 = setScores[i2] >> 8 & 0xff;
				int k2 = setScores[i2] & 0xff;
				int i3 = Math.abs(j2 - k2);
				// A set counts for a side at 6 or more with a two-game lead, or at 7 (7-5 or a won
				// tiebreak).
				if (j2 >= 6 && i3 >= 2 || j2 == 7) {
					k1++;
				} else if (k2 >= 6 && i3 >= 2 || k2 == 7) {
					l1++;
				}
			}
			// Rule 2 is one set and rule 3 is best of three.
			if (ruleSet == 2 && k1 == 1 || ruleSet == 3 && k1 == 2) {
				lastOutcome = 5;
				matchOver = true;
				break;
			}
			if (ruleSet == 2 && l1 == 1 || ruleSet == 3 && l1 == 2) {
				lastOutcome = 6;
				matchOver = true;
			}
			break;
		}
		}
		return matchOver;
	}

	private void updateByPhase(long frameTime) {
		// Phases 5 and 6 need no update here. They wait for a key in updateInput.
		switch (phase) {
		case 1:
			updateMenus(frameTime);
			return;
		case 2:
			engine.update((int) frameTime, true);
			return;
		case 3:
			// For one second the result shows while the engine keeps animating without play.
			if (System.currentTimeMillis() - stateStartTime <= 1000L) {
				engine.update((int) frameTime, false);
				return;
			}
			// The point is then booked: the ball is repositioned and scorePoint applies the
			// result, which may end the match.
			engine.placeBall(819200, 819200, -819200, true);
			scorePoint(lastPointType, setIndex);
			if (matchOver) {
				phase = 5;
				return;
			}
			// A real result shows phase 4 for four seconds. A replay (type 4) returns straight to
			// play.
			if (lastPointType != 4) {
				phase = 4;
				stateStartTime = System.currentTimeMillis();
				return;
			}
			if (!side2Serving) {
				side0Serving = true;
			}
			phase = 2;
			return;
		case 4:
			// After four seconds the message is hidden and play resumes.
			if (System.currentTimeMillis() - stateStartTime >= 4000L) {
				showMessage = false;
				MatchEngine.rallyState = 0;
				phase = 2;
			}
			break;
		default:
			break;
		}
	}

	// Handle key presses
	public final void keyPressed(int keyCode) {
		// cheat sequence on the about screen: * # 6 2 7 4 2 #
		if (phase == 1 && screen == 14) { 
			// Each key must come within five seconds of the previous one, or the next key resets
			// the sequence. A wrong key inside that time only refreshes the timer.
			if (keyCode == KEY_STAR && cheatStep == 0) {
				cheatStep = 1;
				stateStartTime = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - stateStartTime <= 5000L) {
				switch (keyCode) {
				case KEY_POUND:
					if (cheatStep == 1) {
						cheatStep = 2;
						break;
					}
					if (cheatStep == 7) {
						cheatStep = 0;
						cheatEnabled = !cheatEnabled;
						cheatFlash = true;
						stateStartTime = System.currentTimeMillis();
					}
					break;
				case KEY_NUM2:
					if (cheatStep == 3) {
						cheatStep = 4;
						break;
					}
					if (cheatStep == 6) {
						cheatStep = 7;
					}
					break;
				case KEY_NUM4:
					if (cheatStep == 5) {
						cheatStep = 6;
					}
					break;
				case KEY_NUM6:
					if (cheatStep == 2) {
						cheatStep = 3;
					}
					break;
				case KEY_NUM7:
					if (cheatStep == 4) {
						cheatStep = 5;
					}
					break;
				default:
					break;
				}
				stateStartTime = System.currentTimeMillis();
			} else {
				cheatStep = 0;
			}
		}
		// With the cheat on, * sets 40-0 and reports a player point, and # sets 0-40 and reports
		// an opponent point, so either key ends the current game.
		if (cheatEnabled && phase == 2) {
			if (keyCode == KEY_STAR) {
				packedScore = 768;
				showResult(0, 0);
				return;
			}
			if (keyCode == KEY_POUND) {
				packedScore = 3;
				showResult(0, 2);
				return;
			}
		}
		keyHeld = true;
		lastKey = keyCode;
		try {
			// -666 marks "no key" throughout the input handling.
			lastGameAction = getGameAction(keyCode);
		} catch (Exception error) {
			lastGameAction = -666;
		}
		if (phase == 2) {
			// In layout 55 the digits 2, 4, 6 and 8 do not move the player.
			if (keyLayout == 55) { 
				if (lastKey != KEY_NUM2 && lastKey != KEY_NUM4 && lastKey != KEY_NUM6
						&& lastKey != KEY_NUM8) {
					dispatchKey(keyCode, 1, 0);
				}
			} else {
				dispatchKey(keyCode, 1, 0);
			}
			boolean lob = false;
			boolean drop = false;
			boolean hit = false;
			// The first key pair serves or plays a plain hit.
			if (lastKey != (hitKeys & 0xffff) && lastKey != hitKeys >> 16) {
				if (lastKey != (lobKeys & 0xffff) && lastKey != lobKeys >> 16) {
					if (lastKey == (dropKeys & 0xffff) || lastKey == dropKeys >> 16) {
						drop = true;
					}
				} else {
					lob = true;
				}
			} else {
				hit = true;
			}
			// A hit key while waiting to serve (state 5 or -5) serves. In state 3 any shot key
			// plays a shot with its lob or drop choice.
			if (hit && (engine.players[0].state == 5 || engine.players[0].state == -5)) {
				engine.serve(0);
				return;
			}
			if ((hit || lob || drop) && engine.players[0].state == 3) {
				engine.hit(lob, drop);
			}
		}
	}

	// Handle key releases
	public final void keyReleased(int keyCode) {
		// In the menus and while a match waits for a key (phases 5 and 6) the game loop takes a
		// press once and clears it, so a tap released before the next frame is still handled.
		if (phase != 1 && phase != 5 && phase != 6) {
			keyHeld = false;
			lastKey = -666;
			lastGameAction = -666;
		}
		// Releases go through the same layout filter as presses, so the bits set on press are
		// cleared.
		if (keyLayout == 55) {
			if (keyCode != KEY_NUM2 && keyCode != KEY_NUM4 && keyCode != KEY_NUM6
					&& keyCode != KEY_NUM8) {
				dispatchKey(keyCode, 0, 0);
			}
		} else {
			dispatchKey(keyCode, 0, 0);
		}
		// Outside the menus the engine releases player 0's keys on any key release.
		if (phase != 1) {
			engine.releaseKeys(0);
		}
	}

	// Stores the direction bits of a key for a player (8 up, 4 down, 2 left, 1 right)
	private void dispatchKey(int keyCode, int down, int player) {
		if(null==engine){
			return;
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception error) {
		}
		// The UP, LEFT, RIGHT and DOWN game actions map to bits 8, 2, 1 and 4. down is 1 on press and
		// 0 on release, so a release clears the bits. The raw digit keys below then override this
		// mapping.
		switch (action) {
		case UP:
			engine.players[player].keyBits = down << 3;
			break;
		case LEFT:
			engine.players[player].keyBits = down << 1;
			break;
		case RIGHT:
			engine.players[player].keyBits = down;
			break;
		case DOWN:
			engine.players[player].keyBits = down << 2;
			break;
		default:
			break;
		}
		switch (keyCode) {
		case KEY_NUM2:
			engine.players[player].keyBits = down << 3;
			return;
		case KEY_NUM4:
			engine.players[player].keyBits = down << 1;
			return;
		case KEY_NUM6:
			engine.players[player].keyBits = down;
			break;
		case KEY_NUM8:
			engine.players[player].keyBits = down << 2;
			return;
		default:
			break;
		}
	}

	private void updateInput(long frameTime, int i1) {
		// In the menus the key for this frame is handled once and cleared, so a held key does not
		// repeat. It is cleared before it is handled, so a press during the handling is kept.
		if (phase == 1) {
			boolean held = keyHeld;
			int key = lastKey;
			int action = lastGameAction;
			lastKey = -666;
			lastGameAction = -666;
			keyHeld = false;
			handleMenuKey(held, key, action);
			return;
		}
		// During play this block runs every frame. In phases 5 and 6 it runs only while no key is
		// pending, so a key there ends the wait below.
		if (!keyHeld && lastKey != -6 || phase != 5 && phase != 6) {
			// Movement amount for this frame, derived from frameTime by MatchEngine.scale.
			int j = MatchEngine.scale((int) frameTime << 13, 8192000);
			// Key -6 pauses the match: the phase is saved and the pause menu opens, as in
			// hideNotify.
			if (lastKey == -6) {
				resumePending = true;
				savedPhase = phase;
				phase = 1;
				setScreen(16);
				lastKey = -666;
				lastGameAction = -666;
				keyHeld = false;
				pauseStartTime = System.currentTimeMillis();
			}
			// During the result and message phases any held movement is cancelled.
			if ((phase == 3 || phase == 4) && engine.players[0].keyBits != 0) {
				engine.players[0].keyBits = 0;
				engine.setAnimation(16, 0, false, 0);
			}
			if (phase == 2) {
				// The player cannot move in states 1 and 2.
				if (engine.players[i1].state == 1 || engine.players[i1].state == 2) {
					return;
				}
				int k1 = engine.players[i1].keyBits;
				// UP moves the player only while |z| is at least the limit, which is larger when
				// side2Serving; DOWN moves only while |z| is at most 114688.
				if (k1 >> 3 == 1 && engine.players[i1].state == 3) {
					int l1 = side2Serving ? 81920 : 28672;
					int j2 = engine.depthStep;
					if (Math.abs(engine.players[i1].position.z) >= l1) {
						engine.movePlayer(0, j2, j, i1);
					}
				}
				if (k1 >> 2 == 1 && engine.players[i1].state == 3) {
					int i2 = -engine.depthStep;
					if (Math.abs(engine.players[i1].position.z) <= 114688) {
						engine.movePlayer(0, i2, j, i1);
					}
				}
				boolean flag = engine.holdControl;
				// LEFT in state 5 moves the player along the baseline down to a limit set by serve
				// side. In other states it moves the player left while in state 3 and inside the
				// court, and also the leftLimit when holdControl is on. With holdControl on, the
				// start time and direction of the hold are recorded.
				if (k1 >> 1 == 1) {
					if (engine.players[i1].state == 5) {
						engine.setAnimation(26, 2, true, i1);
						int j3;
						if (i1 <= 1) {
							if (engine.players[i1].serveSide == 4) {
								j3 = 6553;
							} else {
								j3 = -14336;
							}
						} else if (engine.players[i1].serveSide == 5) {
							j3 = 6553;
						} else {
							j3 = -14336;
						}
						if (engine.players[i1].position.x > j3) {
							engine.movePlayer(-4505, 0, j, i1);
						}
					} else {
						if (flag && engine.players[i1].holdDirection == 0) {
							engine.players[i1].holdTime = System.currentTimeMillis();
							engine.players[i1].holdDirection = 1;
							engine.players[i1].holdReleased = false;
						}
						if (engine.players[i1].state == 3 && engine.players[i1].position.x > -43417 && (!flag || flag && engine.players[i1].position.x > engine.leftLimit)) {
							engine.movePlayer(-engine.sideStep, 0, j, i1);
						}
					}
				} else if (flag && engine.players[i1].holdDirection == 1) {
					// On release, holdTime changes from the start time to the held duration.
					engine.players[i1].holdTime = System.currentTimeMillis() - engine.players[i1].holdTime;
					engine.players[i1].holdReleased = true;
				}
				// k1 == 1 means RIGHT alone, mirroring LEFT with positive limits.
				if (k1 == 1) {
					if (engine.players[i1].state == 5) {
						engine.setAnimation(26, 2, true, i1);
						int k3;
						if (i1 <= 1) {
							if (engine.players[i1].serveSide == 4) {
								k3 = 14336;
							} else {
								k3 = -6553;
							}
						} else if (engine.players[i1].serveSide == 5) {
							k3 = 14336;
						} else {
							k3 = -6553;
						}
						if (engine.players[i1].position.x < k3) {
							engine.movePlayer(4505, 0, j, i1);
						}
						return;
					}
					if (flag && engine.players[i1].holdDirection == 0) {
						engine.players[i1].holdTime = System.currentTimeMillis();
						engine.players[i1].holdDirection = 2;
						engine.players[i1].holdReleased = false;
					}
					if (engine.players[i1].state == 3 && engine.players[i1].position.x < 43417 && (!flag || flag && engine.players[i1].position.x < engine.rightLimit)) {
						engine.movePlayer(engine.sideStep, 0, j, i1);
						return;
					}
				} else if (flag && engine.players[i1].holdDirection == 2) {
					engine.players[i1].holdTime = System.currentTimeMillis() - engine.players[i1].holdTime;
					engine.players[i1].holdReleased = true;
				}
			}
			return;
		}
		// A key after the match ends opens the statistics. A key at match start begins play, or
		// goes to the end phase when a loaded career match is already over.
		if (phase == 5) {
			phase = 1;
			setScreen(91);
			matchOver = false;
		} else if (phase == 6) {
			if (careerActive && matchOver) {
				phase = 5;
			} else {
				phase = 2;
			}
		}
		lastKey = -666;
		lastGameAction = -666;
		keyHeld = false;
	}

	/**
	 * Game loop: updates and repaints about every 50 ms, then saves on exit
	 */
	public final void run() {
		lastFrameTime = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			// frameTime is the real length of the last frame, passed to both input and update.
			long frameTime = now - lastFrameTime;
			lastFrameTime = now;
			// While hidden no updates run, but the loop keeps its 50 ms rhythm.
			if(!paused){
				updateInput(frameTime, 0);
				updateByPhase(frameTime);
				if(this.isShown()){
					repaint(0, 0, screenWidth, screenHeight);
					serviceRepaints();
				}
			}
			// Spare time in the frame is spent on garbage collection. The sleep then fills the
			// frame up to 50 ms, and never sleeps less than 5 ms.
			long elapsed= System.currentTimeMillis()-now;
			if (elapsed <50L) {
				System.gc();
				elapsed = System.currentTimeMillis() - now;
			}
			if ((elapsed = 50L - elapsed) < 5L) {
				elapsed = 5L;
			}
			if (elapsed > 0L) {
				try {
					Thread.sleep(elapsed);
				} catch (InterruptedException error) {
				}
			}
		}
		// After the loop ends, the settings and any active career are saved before the MIDlet
		// quits.
		saveSettings();
		if (careerActive) {
			saveCareer();
		}
		SharapovaTennisdbi.quit();
	}

	/**
	 * Draws the scoreboard with names, set scores and points
	 */
	private void drawScoreboard(boolean teamsState, Graphics graphics) {
		// All coordinates below are relative to a 175-pixel board centred on the screen.
		graphics.translate((screenWidth >> 1) - 87, 0);
		// A display image taller than 34 pixels contains the board. Otherwise the board is drawn
		// with rectangles.
		if (null != MatchEngine.displayImage && MatchEngine.displayImage.getHeight() > 34) {
			graphics.setClip(0, 0, 175, 34);
			graphics.drawImage(MatchEngine.displayImage, 0, 0, 20);
			graphics.setColor(661804);
			graphics.fillRect(43, 3, 104, 28);
		} else {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(661804);
			int j1 = (screenWidth >> 1) - 60;
			graphics.fillRect(j1, 0, 120, 34);
			graphics.setColor(0);
			graphics.drawRect(j1, 0, 26, 16);
			graphics.drawRect(j1 + 2, 2, 22, 12);
			graphics.setColor(13463306);
			graphics.drawRect(j1 + 1, 1, 24, 14);
			graphics.fillRect(j1 + 9, 3, 1, 11);
			graphics.fillRect(j1 + 17, 3, 1, 11);
			graphics.setColor(0);
			graphics.drawRect(j1, 17, 26, 16);
			graphics.drawRect(j1 + 2, 19, 22, 12);
			graphics.setColor(13463306);
			graphics.drawRect(j1 + 1, 18, 24, 14);
			graphics.fillRect(j1 + 9, 20, 1, 11);
			graphics.fillRect(j1 + 17, 20, 1, 11);
			graphics.setColor(0);
			graphics.drawRect(j1 + 26, 0, 79, 33);
			graphics.drawRect(j1 + 28, 2, 75, 29);
			graphics.setColor(13463306);
			graphics.drawRect(j1 + 27, 1, 77, 31);
			graphics.setColor(0);
			graphics.drawRect(j1 + 105, 0, 16, 16);
			graphics.drawRect(j1 + 107, 2, 12, 12);
			graphics.setColor(13463306);
			graphics.drawRect(j1 + 106, 1, 14, 14);
			graphics.setColor(0);
			graphics.drawRect(j1 + 105, 17, 16, 16);
			graphics.drawRect(j1 + 107, 19, 12, 12);
			graphics.setColor(13463306);
			graphics.drawRect(j1 + 106, 18, 14, 14);
		}
		if (engine.doubles) {
			drawTextLine(110, 1, 0, 42, 1, 20, graphics);
			drawTextLine(126 + opponentB, 1, 0, 42, 19, 20, graphics);
			drawTextLine(141, 1, 0, 95, 1, 17, graphics);
			drawTextLine(141, 1, 0, 95, 19, 17, graphics);
			drawTextLine(126 + opponentA, 1, 0, 148, 1, 24, graphics);
			drawTextLine(126 + opponentC, 1, 0, 148, 19, 24, graphics);
		} else {
			if (careerActive) {
				int c = 0;
				// c stops one past the first zero byte. The name is centred assuming 6-pixel
				// glyphs. Example: a four-letter name gives c 5 and x 80.
				while (c < playerName.length && playerName[c++] != 0) {
				}
				int l2 = 53 - (c * 6 >> 1);
				l2 += 42;
				drawImageString(playerName, 1, 0, l2, 1, graphics);
			} else {
				drawTextLine(110, 1, 0, 80, 1, 20, graphics);
			}
			drawTextLine(126 + opponentB, 1, 0, 95, 19, 17, graphics);
		}
		// Set games use 6-pixel digit cells from x 44 of the display image, one column per set, 10
		// pixels apart.
		for (int j2 = 0; j2 <= setIndex; j2++) {
			int l = setScores[j2] >> 8 & 0xff;
			int i1 = setScores[j2] & 0xff;
			int l2 = 6 + j2 * 10;
			graphics.setClip(l2, 4, 6, 9);
			graphics.drawImage(MatchEngine.displayImage, l2 - (44 + l * 6), 0, 20);
			graphics.setClip(l2, 21, 6, 9);
			graphics.drawImage(MatchEngine.displayImage, l2 - (44 + i1 * 6), 17, 20);
		}

		int l = packedScore >> 8 & 0xff;
		int i1 = packedScore & 0xff;
		// A game just won (5) shows as 0-0.
		if (l == 5 || i1 == 5) {
			l = 0;
			i1 = 0;
		}
		// In a tiebreak the points box shows tiebreak points.
		if (tiebreakActive) {
			l = tiebreakScore >> 8 & 0xff;
			i1 = tiebreakScore & 0xff;
		}
		graphics.translate(-((screenWidth >> 1) - 87), 0);
		drawScoreDigits(l, 4, graphics);
		drawScoreDigits(i1, 21, graphics);
	}

	/**
	 * Draws the points of one side (0, 15, 30, 40, advantage or tiebreak points)
	 */
	private void drawScoreDigits(int points, int y, Graphics graphics) {
		graphics.translate((screenWidth >> 1) - 87, 0);
		int firstDigit;
		int secondDigit;
		if (!tiebreakActive) {
			// Outside a tiebreak, points 0 to 3 become the digit pairs 00, 15, 30 and 40. In a
			// tiebreak the points are shown as two decimal digits, for example 12 as 1 and 2.
			firstDigit = points == 0 ? 0 : points == 1 ? 1 : points == 2 ? 3 : points == 3 ? 4 : 0;
			secondDigit = points == 1 ? 5 : 0;
		} else {
			firstDigit = points / 10;
			secondDigit = points % 10;
		}

		// Advantage (4) draws a single symbol cell in place of two digits.
		if (!tiebreakActive && points == 4) {
			graphics.setClip(159, y, 6, 9);
			graphics.drawImage(MatchEngine.displayImage, 55, y - 4, 20);
		} else {
			graphics.setClip(159, y, 6, 9);
			graphics.drawImage(MatchEngine.displayImage, 159 - (44 + firstDigit * 6), y - 4, 20);
			graphics.setClip(165, y, 6, 9);
			graphics.drawImage(MatchEngine.displayImage, 165 - (44 + secondDigit * 6), y - 4, 20);
		}
		graphics.translate(-((screenWidth >> 1) - 87), 0);
	}

	/**
	 * Draws a centered message box and returns its top
	 */
	private int drawMessageBox(boolean wide, int width, Graphics graphics) {
		// The box is 16 pixels high, taken from row 34 of the display image. wide picks the cell
		// at x 0, used 115 wide, or the one at x 115, used 49 wide.
		int x = (screenWidth >> 1) - (width >> 1);
		int y = (screenHeight >> 1) - 8;
		graphics.setClip(x, y, width, 16);
		if (wide) {
			graphics.drawImage(MatchEngine.displayImage, x, y - 34, 20);
		} else {
			graphics.drawImage(MatchEngine.displayImage, x - 115, y - 34, 20);
		}
		return y;
	}

	public final void paint(Graphics graphics) {
		lastPaintTime = System.currentTimeMillis();
		// Every frame starts by clearing to white. Menus are drawn entirely by drawScreen.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (phase == 1) {
			drawScreen(graphics);
			// On the about screen the cheat toggle message shows for two seconds.
			if (screen == 14 && cheatFlash
					&& System.currentTimeMillis() - stateStartTime < 2000L) {
				int a1 = drawMessageBox(true, 115, graphics);
				int cx = (screenWidth >> 1) - 57;
				drawTextLine(144, 1, 0, cx + 6, a1 + 2, 20, graphics);
				drawTextLine(cheatEnabled ? 71 : 72, 1, 0, cx + 115 - 6, a1 + 2, 24, graphics);
				return;
			}
			cheatFlash = false;
			return;
		}
		engine.draw(screenWidth, screenHeight, graphics);
		// Phases 4 and 6 show the full scoreboard. Phase 6 adds text 1 at the bottom while it
		// waits for a key.
		if (phase == 4 || phase == 6) {
			drawScoreboard(true, graphics);
			if (phase == 6) {
				drawTextLine(1, 1, 0, screenWidth >> 1, screenHeight - 3, 33, graphics);
			}
			int i = packedScore >> 8 & 0xff;
			int i1 = packedScore & 0xff;
			// After a game, text 84 shows, or 85 in a tiebreak. At 3-3, which is deuce, text 86
			// shows.
			if (showMessage) {
				int a1 = drawMessageBox(true, 115, graphics);
				if (!tiebreakActive) {
					drawTextLine(84, 1, 0, screenWidth >> 1, a1 + 2, 17, graphics);
				} else {
					drawTextLine(85, 1, 0, screenWidth >> 1, a1 + 2, 17, graphics);
				}
			} else if (i == 3 && i1 == 3) {
				int a1 = drawMessageBox(true, 115, graphics);
				drawTextLine(86, 1, 0, screenWidth >> 1, a1 + 2, 17, graphics);
			}
		}
		// During play only the points box and the server marker are drawn over the court.
		if (phase == 2) {
			if (null != MatchEngine.displayImage && MatchEngine.displayImage.getHeight() > 34) {
				int hx = (screenWidth >> 1) - 87;
				graphics.setClip(hx + 152, 0, 23, 34);
				graphics.drawImage(MatchEngine.displayImage, hx, 0, 20);
			} else {
				int hx = (screenWidth >> 1) - 60;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(661804);
				graphics.fillRect(hx + 104, 0, 17, 34);
				graphics.setColor(0);
				graphics.drawRect(hx + 105, 0, 16, 16);
				graphics.drawRect(hx + 107, 2, 12, 12);
				graphics.setColor(13463306);
				graphics.drawRect(hx + 106, 1, 14, 14);
				graphics.setColor(0);
				graphics.drawRect(hx + 105, 17, 16, 16);
				graphics.drawRect(hx + 107, 19, 12, 12);
				graphics.setColor(13463306);
				graphics.drawRect(hx + 106, 18, 14, 14);
			}
			int i;
			int i1;
			if (!tiebreakActive) {
				i = packedScore >> 8 & 0xff;
				i1 = packedScore & 0xff;
				drawScoreDigits(i, 4, graphics);
				drawScoreDigits(i1, 21, graphics);
			} else {
				i = tiebreakScore >> 8 & 0xff;
				i1 = tiebreakScore & 0xff;
				drawScoreDigits(i, 4, graphics);
				drawScoreDigits(i1, 21, graphics);
			}
			graphics.setColor(0xff0000);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.translate((screenWidth >> 1) - 87, 0);
			// marks the server
			if (server == 0) {
				graphics.fillRect(147, 8, 3, 3);
			} else {
				graphics.fillRect(147, 24, 3, 3);
			}
			graphics.translate(-((screenWidth >> 1) - 87), 0);
		}
		if (phase == 3) {
			int a1;
			// Results 3 and 4 use the wide box, and the other results the narrow one.
			if (lastOutcome != 4 && lastOutcome != 3) {
				a1 = drawMessageBox(false, 49, graphics);
			} else {
				a1 = drawMessageBox(true, 115, graphics);
			}
			switch (lastOutcome) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				drawTextLine(79 + lastOutcome, 1, 0, screenWidth >> 1, a1 + 2, 17, graphics);
				break;
			default:
				break;
			}
		}
		// Once the match is over, the scoreboard, a win (87) or loss (88) message and text 1 are
		// drawn over every phase.
		if (matchOver) {
			drawScoreboard(false, graphics);
			int a1 = drawMessageBox(true, 115, graphics);
			if (lastOutcome == 5) {
				drawTextLine(87, 1, 0, screenWidth >> 1, a1 + 2, 17, graphics);
			} else {
				drawTextLine(88, 1, 0, screenWidth >> 1, a1 + 2, 17, graphics);
			}
			drawTextLine(1, 1, 0, screenWidth >> 1, screenHeight - 3, 33, graphics);
		}
	}
}
