package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.obvilio.test.GMidlet;

/**
 * Test-only MIDlet: GMidlet begun behind the integrity check. It puts GameCanvas into the state
 * a genuine banner leaves (runState 1, the three checks reporting a match) and then starts the
 * game the way GameCanvas.shutdown() does after the banner: onPause, then onDestroy.
 */
public class BehindCheckMidlet extends GMidlet {

	protected void startApp() {
		if (startCount++ > 0) {
			showCanvas();
			return;
		}
		try {
			set("midlet", this);
			set("runState", new Integer(1));
			String[] table = (String[]) get("stringTable");
			Method hash = GameCanvas.class.getDeclaredMethod("hashString", new Class[] { String.class });
			hash.setAccessible(true);
			long elapsed = ((Long) get("elapsedMillis")).longValue();
			int[] checked = { 0, 7, 16 };
			for (int i = 0; i < checked.length; i++) {
				table[checked[i]] = "";
				long seed = ((Integer) hash.invoke(null, new Object[] { "" })).intValue() - elapsed;
				Field f = field("checkSeed" + checked[i]);
				if (f.getType() == long.class) {
					f.setLong(null, seed);
				} else {
					f.setInt(null, (int) seed);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		onPause();
		onDestroy();
	}

	private static Field field(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object get(String name) throws Exception {
		return field(name).get(null);
	}

	private static void set(String name, Object value) throws Exception {
		field(name).set(null, value);
	}
}
