package unnamed;

/**
 * Drives the game as a player would: keys through InputHandler, frames from the game's own
 * repaint loop. Loaded by the MIDlet class loader together with the tests.
 */
public final class Game {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public interface Condition {
		boolean holds() throws Exception;
	}

	public interface Body {
		void run() throws Exception;
	}

	/** What the game printed since listen(): System.out in MIDlet classes goes to the host's logger. */
	public static final java.util.Vector printed = new java.util.Vector();

	public static void listen() throws Exception {
		ClassLoader host = ClassLoader.getSystemClassLoader();
		Class appender = host.loadClass("org.microemu.log.LoggerAppender");
		Object listener = java.lang.reflect.Proxy.newProxyInstance(host, new Class[] { appender },
				new java.lang.reflect.InvocationHandler() {
					public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Exception {
						if (m.getName().equals("append")) {
							printed.addElement(args[0].getClass().getMethod("getMessage").invoke(args[0]));
						}
						return null;
					}
				});
		host.loadClass("org.microemu.log.Logger").getMethod("addAppender", new Class[] { appender }).invoke(null,
				new Object[] { listener });
	}

	public static InputHandler canvas() {
		return InputHandler.getInstance();
	}

	public static GameCanvas game() throws Exception {
		return (GameCanvas) get(canvas(), "game");
	}

	/** The screen state GameCanvas.drawScreen runs. */
	public static int state() throws Exception {
		return ((Integer) get(game(), "state")).intValue();
	}

	/** Waits for the state, then for the frame that set it to end. */
	public static void awaitState(final int state, long millis) throws Exception {
		await("state " + state, millis, new Condition() {
			public boolean holds() throws Exception {
				return canvas() != null && state() == state;
			}
		});
		frames(1);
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

	/** The clip the sound player played right after the splash's sound prompt was answered. */
	public static int answerPlayer;

	/**
	 * Runs the splash to its sound prompt, answers it with this soft key (held until the splash
	 * takes it), and waits for the title menu (state 2) after loading.
	 */
	public static void answerSplash(final int softKey) throws Exception {
		await("the game canvas", 30000, new Condition() {
			public boolean holds() throws Exception {
				return canvas() != null && get(SplashScreen.class, "instance") != null;
			}
		});
		final Object splash = get(SplashScreen.class, "instance");
		await("the sound prompt", 30000, new Condition() {
			public boolean holds() throws Exception {
				return ((Integer) get(splash, "state")).intValue() == 2;
			}
		});
		canvas().keyPressed(softKey);
		await("the answer", 10000, new Condition() {
			public boolean holds() throws Exception {
				return ((Integer) get(splash, "state")).intValue() != 2;
			}
		});
		canvas().keyReleased(softKey);
		answerPlayer = GameCanvas.soundPlayer.playerIndex;
		awaitState(2, 60000);
	}

	/**
	 * Runs the body on the display's event thread, between two frames of the game's loop, so the
	 * loop cannot consume keys or change state meanwhile.
	 */
	public static void between(final Body body) throws Throwable {
		final Throwable[] failure = new Throwable[1];
		final boolean[] done = new boolean[1];
		javax.microedition.lcdui.Display.getDisplay(GameMidlet.getInstance()).callSerially(new Runnable() {
			public void run() {
				try {
					body.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
				done[0] = true;
			}
		});
		await("the event thread", 20000, new Condition() {
			public boolean holds() {
				return done[0];
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/** Holds a key down for n frames of the game's loop, then releases it. */
	public static void hold(int key, int n) throws Exception {
		canvas().keyPressed(key);
		frames(n);
		canvas().keyReleased(key);
		frames(1);
	}

	/** Moves the title menu to this entry with the arrow keys. */
	public static void select(int entry) throws Exception {
		for (int i = 0; ((Integer) get(game(), "menuIndex")).intValue() != entry; i++) {
			if (i > 6 || state() != 2) {
				throw new AssertionError("not on the title menu: state " + state());
			}
			press(RIGHT);
		}
	}

	/**
	 * From the title menu: New game (entry 0, no save), then '0' held to skip the opening story,
	 * until the player is in play.
	 */
	public static void newGame() throws Exception {
		select(0);
		press(FIRE);
		awaitState(5, 60000);
		await("the opening story", 10000, new Condition() {
			public boolean holds() throws Exception {
				return transitioning();
			}
		});
		canvas().keyPressed('0');
		await("the story skipped", 10000, new Condition() {
			public boolean holds() throws Exception {
				return !transitioning();
			}
		});
		canvas().keyReleased('0');
		frames(2);
	}

	/** Puts the player, standing still, at this map pixel (feet), with the camera on it. */
	public static void place(final int x, final int y) throws Throwable {
		between(new Body() {
			public void run() {
				GameScene.getInstance().cameraX = Math.max(0, x - 88) << 10;
				Player p = Sprite.defaultSprite;
				p.posX = x << 10;
				p.posY = y << 10;
				p.baseSpeedX = 0;
				p.fallSpeedY = 0;
			}
		});
		frames(2);
	}

	/** True while GameScene scrolls a story. */
	public static boolean transitioning() throws Exception {
		return ((Boolean) get(GameScene.getInstance(), "transitioning")).booleanValue();
	}

	/** Waits until the player stands on ground again. */
	public static void landed() throws Exception {
		await("the player on ground", 10000, new Condition() {
			public boolean holds() {
				return Sprite.defaultSprite.ready && Sprite.defaultSprite.speedY == 0;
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
