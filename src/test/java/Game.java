import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Starts the MIDlet in the headless emulator, then plays a fresh SceneManager the way the phone
 * does: a key press, then a tick and a paint.
 */
class Game {
	static GameAppBase app;
	// What the emulator logs: its notifyDestroyed and platformRequest calls among them.
	static final StringBuffer log = new StringBuffer();
	final SceneManager sm;
	final Image screen;

	Game() throws Exception {
		// A game that quit leaves the emulator on its launcher: start the MIDlet again.
		if (app == null || MIDletBridge.getCurrentMIDlet() != app) {
			Logger.removeAllAppenders();
			Logger.addAppender(new LoggerAppender() {
				public void append(LoggingEvent event) {
					log.append(event.getMessage()).append('\n');
				}
			});
			Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system",
					"GameAppBase" });
			app = (GameAppBase) MIDletBridge.getCurrentMIDlet();
			while (app.sceneManager == null) {
				Thread.sleep(10);
			}
			// The emulator's own screen shows a form, so only the tests paint the game.
			Display.getDisplay(app).setCurrent(new Form(""));
			app.sceneManager.stopGameThread();
			Thread.sleep(200);
		}
		sm = new SceneManager(app);
		screen = Image.createImage(240, 320);
	}

	Scene scene() {
		return SceneManager.currentScreen;
	}

	int state() {
		return scene().sceneState;
	}

	void tick() {
		sm.tick();
		sm.paint(screen.getGraphics());
	}

	void press(int key) {
		sm.keyPressed(key);
		tick();
	}

	/** Ticks until the title scene reaches state, at most 500 ticks. */
	void tickTo(int state) {
		for (int i = 0; i < 500 && !(scene() == sm.titleScreen && state() == state); i++) {
			tick();
		}
		if (scene() != sm.titleScreen || state() != state) {
			throw new AssertionError("state " + state + " not reached");
		}
	}

	/** Ticks the logo until it takes keys. */
	Game logo() {
		for (int i = 0; i < 30; i++) {
			tick();
		}
		return this;
	}

	/** From the logo to the main menu, music off. */
	Game menu() {
		logo();
		press(-7);
		tickTo(7);
		press(-6);
		return this;
	}

	/** Tick until the scene is current and loaded. */
	void tickUntil(Scene target) {
		for (int i = 0; i < 500 && scene() != target; i++) {
			tick();
		}
		if (scene() != target) {
			throw new AssertionError("scene type " + target.type + " not reached");
		}
	}

	/** Whether the emulator logged text within a second; the log is then cleared. */
	static boolean logged(String text) throws InterruptedException {
		for (int i = 0; i < 100 && log.toString().indexOf(text) < 0; i++) {
			Thread.sleep(10);
		}
		boolean found = log.toString().indexOf(text) >= 0;
		log.setLength(0);
		return found;
	}

	/** The flat colour of a placeholder image. */
	static int color(String path) {
		int[] px = new int[1];
		Scene.loadImage(path).getRGB(px, 0, 1, 0, 0, 1, 1);
		return px[0] & 0xffffff;
	}

	/** From the menu into the world of a new game. */
	Game world() throws Exception {
		menu();
		press(-6);
		tickUntil(sm.worldScreen);
		return this;
	}

	/** A new game, walked right onto the first monster NPC: a battle with monster 0. */
	Game battle() throws Exception {
		world();
		press(-4);
		press(-4);
		press(-4);
		return this;
	}

	/** Attacks until the battle is won and the world is back. */
	Game win() {
		tickUntil(sm.battleScreen);
		for (int i = 0; i < 30 && scene() == sm.battleScreen; i++) {
			press(-6);
		}
		tickUntil(sm.worldScreen);
		return this;
	}

	int rgb(int x, int y) {
		int[] px = new int[1];
		screen.getRGB(px, 0, 1, x, y, 1, 1);
		return px[0] & 0xffffff;
	}
}
