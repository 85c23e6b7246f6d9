/**
 * One of the four players on the court
 */
public final class Athlete
{

	/**
	 * Position on the court
	 */
	public final Vector3 position = new Vector3();

	/**
	 * 5 or -5 ready to serve a first or second serve, 1 toss, 2 swing, 3 free to run and hit,
	 * 8 match over
	 */
	public int state;

	/**
	 * 0 not set, 4 deuce court, 5 advantage court
	 */
	public byte serveSide;

	/**
	 * Held directions: 8 up, 4 down, 2 left, 1 right
	 */
	public int keyBits;

	/**
	 * Aim held while the ball comes: 0 none, 1 left, 2 right
	 */
	public int holdDirection;

	/**
	 * When the aim key went down, or once released how long it was held
	 */
	public long holdTime;

	/**
	 * Whether the aim key was released
	 */
	public boolean holdReleased;

	/**
	 * First sprite frame of the animation
	 */
	int animFirst;

	/**
	 * Frames after the first
	 */
	int animExtra;

	/**
	 * Whether the animation loops
	 */
	boolean animLoop;

	/**
	 * Start time of the animation
	 */
	long animStart;
}
