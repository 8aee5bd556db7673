import org.microemu.app.Headless;

/**
 * Runs the suite in MicroEmulator's headless host and plays it with the phone's keys.
 */
public class Play {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** The host environment with the game built but its thread not started. */
	public static class Quiet extends GameMIDlet {
		public void startApp() {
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
		GameCanvas.instance.keyPressed(code);
		GameData.sleep(40);
		GameCanvas.instance.keyReleased(code);
		waitFor("key " + code + " to be taken", new Check() {
			public boolean ok() {
				return GameCanvas.keyState == 0;
			}
		}, 30000);
		// a frame must pass before the same key can be pressed again
		GameData.sleep(200);
	}

	/** Presses the keys one after another on a thread of their own, while the test waits on the game. */
	public static Thread feed(final int[] codes) {
		Thread thread = new Thread() {
			public void run() {
				for (int i = 0; i < codes.length; i++) {
					press(codes[i]);
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private static Thread fighting;

	/** Fights enemy team {@code team} on the test thread: the keys {@code first}, then {@code then} until it ends. */
	public static int battle(int team, int flags, final int[] first, final int then) {
		final GameState state = new GameState();
		if (fighting != null) {
			try {
				fighting.join();
			} catch (InterruptedException e) {
			}
		}
		fighting = new Thread() {
			public void run() {
				waitFor("the battle", new Check() {
					public boolean ok() {
						return GameState.battle == state;
					}
				}, 20000);
				for (int i = 0; i < first.length; i++) {
					press(first[i]);
				}
				while (GameState.battle == state) {
					press(then);
				}
			}
		};
		fighting.setDaemon(true);
		fighting.start();
		return state.runScript(team, flags, 0);
	}
}
