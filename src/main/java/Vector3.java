/**
 * A point or a velocity on the court, 16.16 fixed point
 */
public final class Vector3
{

	/**
	 * Across the court, positive to the user's right
	 */
	public int x;

	/**
	 * Height above the ground
	 */
	public int y;

	/**
	 * Along the court: the user's half is negative, the net is 0
	 */
	public int z;
}
