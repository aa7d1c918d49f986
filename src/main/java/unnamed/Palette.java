package unnamed;

public final class Palette {
	/**
	 * Starts at -1 until an index is assigned.
	 */
	public static int current = -1;

	static {
		int[] pal = new int[]{0, 65280, 16776960, 65535, 16711680, 255, 32896, 8421376, 8388608, 0};
	}
}
