/*
 * MIDlet entry point: the first startApp creates the game, shows its canvas and runs the game on a
 * new thread, and destroyApp clears the display and drops the game reference.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
	static GameMIDlet instance;
	static GameData gameCanvas;

	public GameMIDlet() {
		instance = this;
	}

	public void startApp() {
		if (gameCanvas == null) {
			gameCanvas = GameData.createGame();
			Display.getDisplay(this).setCurrent(GameData.canvas);
			new Thread(gameCanvas).start();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean bForceful) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		gameCanvas = null;
	}
}
