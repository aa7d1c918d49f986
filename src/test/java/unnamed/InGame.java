package unnamed;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a test class inside MicroEmulator: starts the Headless host once per JVM with the given
 * MIDlet, and runs the test class as loaded by the MIDlet class loader, so the tests reach the
 * game's classes directly and the game reads its resources as it does on a device.
 */
public class InGame extends BlockJUnit4ClassRunner {
	private static ClassLoader loader;
	private final Class<?> inGame;

	public InGame(Class<?> testClass) throws Exception {
		super(testClass);
		inGame = start("unnamed.BehindCheckMidlet").loadClass(testClass.getName());
	}

	/** The test methods run on the class as the MIDlet class loader has it. */
	protected Object createTest() throws Exception {
		return inGame.newInstance();
	}

	protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
		return new Statement() {
			public void evaluate() throws Throwable {
				try {
					test.getClass().getMethod(method.getName()).invoke(test);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		};
	}

	/** Starts the host with this MIDlet class and returns the MIDlet class loader. */
	public static synchronized ClassLoader start(String midlet) throws Exception {
		if (loader == null) {
			launch(midlet);
			loader = awaitMidlet(midlet).getClass().getClassLoader();
		}
		return loader;
	}

	/** Starts MicroEmulator's Headless host with this MIDlet on a daemon thread. */
	public static void launch(final String midlet) {
		final String path = new File("target/test-classes").getAbsolutePath() + File.pathSeparator
				+ new File("target/classes").getAbsolutePath();
		Thread host = new Thread() {
			public void run() {
				Headless.main(new String[] { "--rms", "memory", "--quiet", "--appclasspath", path, midlet });
			}
		};
		host.setDaemon(true);
		host.start();
	}

	/** Waits until the host's current MIDlet is of this class. */
	public static Object awaitMidlet(String midlet) throws Exception {
		// the host's own bridge, also when called from a class the MIDlet class loader loaded
		java.lang.reflect.Method bridge = ClassLoader.getSystemClassLoader().loadClass(MIDletBridge.class.getName())
				.getMethod("getCurrentMIDlet");
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			Object current = bridge.invoke(null);
			if (current != null && current.getClass().getName().equals(midlet)) {
				return current;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the host's MIDlet never became " + midlet);
	}
}
