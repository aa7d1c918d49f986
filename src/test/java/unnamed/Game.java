package unnamed;

/**
 * Drives the game as a player would: keys through GameCanvas2, frames from the game's own
 * repaint loop. Loaded by the MIDlet class loader together with the tests.
 */
public final class Game {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static GameCanvas2 canvas() {
		return GameCanvas2.getInstance();
	}

	public static GameCanvas game() throws Exception {
		return (GameCanvas) get(canvas(), "game");
	}

	/** The screen state GameCanvas.drawScreen runs. */
	public static int state() throws Exception {
		return ((Integer) get(game(), "state")).intValue();
	}

	public static void awaitState(final int state, long millis) throws Exception {
		await("state " + state, millis, new Condition() {
			public boolean holds() throws Exception {
				return canvas() != null && state() == state;
			}
		});
	}

	/** A field of an object, or a static one when target is a Class, private ones included. */
	public static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target instanceof Class ? null : target);
	}

	public static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof Class ? null : target, value);
	}

	private static java.lang.reflect.Field field(Object target, String name) throws Exception {
		for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Waits for a condition, checked between frames, failing after the time-out. */
	public static void await(String what, long millis, Condition c) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	/** Waits until the game's loop has drawn n more frames. */
	public static void frames(int n) throws Exception {
		final int target = canvas() == null ? n : canvas().frameCount + n;
		await(n + " frames", 20000 + n * 200L, new Condition() {
			public boolean holds() {
				return canvas() != null && canvas().frameCount >= target;
			}
		});
	}

	/** Presses and releases a key, letting a frame pass while it is held. */
	public static void press(int key) throws Exception {
		canvas().keyPressed(key);
		frames(1);
		canvas().keyReleased(key);
		frames(1);
	}
}
