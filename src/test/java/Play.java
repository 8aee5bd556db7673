import org.microemu.app.Headless;

/**
 * Runs the suite in MicroEmulator's headless host and plays it with the phone's keys.
 */
public class Play {
	/**
	 * Negative key codes for the emulated device's arrows, centre key and soft keys.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** The host environment with the game built but its thread not started. */
	public static class Quiet extends GameMIDlet {
		public void startApp() {
			// Each test class boots again in the same JVM; the game is built only once.
			if (GameData.canvas == null) {
				GameData.createGame();
			}
		}
	}

	/** Starts the suite as the phone does: GameMIDlet and its game thread. */
	public static void start() {
		run("GameMIDlet");
		waitFor("the first stage", new Check() {
			public boolean ok() {
				return GameData.currentStage != null && GameData.currentStage.frameCount > 0;
			}
		}, 20000);
	}

	/** Builds the game in the host without running its stage loop: the test calls the game itself. */
	public static void boot() {
		run("Play$Quiet");
		waitFor("the game", new Check() {
			public boolean ok() {
				return GameData.battleParty != null;
			}
		}, 20000);
	}

	private static void run(String midlet) {
		// The system class loader lets the game's classes share their static fields with the
		// tests.
		Headless.main(new String[] { "--usesystemclassloader", "--device",
			"org/microemu/device/large/device.xml", midlet });
	}

	public interface Check {
		boolean ok();
	}

	public static void waitFor(String what, Check check, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			GameData.sleep(20);
		}
	}

	/** Presses and releases a key, then waits until the game has taken it. */
	public static void press(int code) {
		press(code, null);
	}

	/** As press, but gives up waiting once {@code done} holds. */
	private static void press(int code, final Check done) {
		GameCanvas.instance.keyPressed(code);
		// The key is held long enough for the game to see it down before it is released.
		GameData.sleep(40);
		GameCanvas.instance.keyReleased(code);
		waitFor("key " + code + " to be taken", new Check() {
			public boolean ok() {
				// A key state of 0 means the key was taken; done ends the wait early once the
				// screen has returned.
				return GameCanvas.keyState == 0 || done != null && done.ok();
			}
		}, 30000);
		// a frame must pass before the same key can be pressed again
		GameData.sleep(200);
	}

	private static Thread keys;

	/**
	 * Presses the keys {@code first} one after another on a thread of their own, while the test waits on the game,
	 * then {@code then} (unless 0) again and again until {@code done} holds.
	 */
	public static Thread feed(final int[] first, final int then, final Check done) {
		// Waits for the previous key thread so that two threads never press keys at once.
		if (keys != null) {
			try {
				keys.join();
			} catch (InterruptedException e) {
			}
		}
		keys = new Thread() {
			public void run() {
				for (int i = 0; i < first.length; i++) {
					press(first[i], done);
				}
				// done must be given whenever then is non-zero; feed(codes) passes 0 and null.
				while (then != 0 && !done.ok()) {
					press(then, done);
				}
				// Clears leftover key state so the next screen starts with no key held.
				GameCanvas.resetKeys();
			}
		};
		keys.setDaemon(true);
		keys.start();
		return keys;
	}

	public static Thread feed(int[] codes) {
		return feed(codes, 0, null);
	}

	/** Runs {@code call} on the test thread while the keys {@code first}, then {@code then}, answer it. */
	public static void answer(Runnable call, int[] first, int then) {
		final boolean[] over = { false };
		Thread thread = feed(first, then, new Check() {
			public boolean ok() {
				return over[0];
			}
		});
		try {
			call.run();
		} finally {
			// Set in finally so the key thread stops even when the call throws.
			over[0] = true;
		}
		try {
			thread.join();
		} catch (InterruptedException e) {
		}
	}

	/** Fights enemy team {@code team}: the keys {@code first}, then {@code then} until it ends. */
	public static int battle(final int team, final int flags, int[] first, int then) {
		final int[] result = new int[1];
		answer(new Runnable() {
			public void run() {
				result[0] = new GameState().fight(team, flags, 0);
			}
		}, first, then);
		return result[0];
	}
}
