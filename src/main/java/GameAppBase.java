/*
 * Starts the game: the first startApp builds the one SceneManager and each later call shows that
 * same one again; pausing and destroying do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts.
 */
public class GameAppBase extends MIDlet {
	SceneManager sceneManager;

	protected void startApp() {
		if (sceneManager == null) {
			sceneManager = new SceneManager(this);
		}
		Display.getDisplay(this).setCurrent(sceneManager);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
