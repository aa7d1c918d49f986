/*
 * Holds one shared static int, current, which starts at -1.
 */
package unnamed;

public final class Palette {
	public static int current = -1;
}
