/*
 * Drives the logo, intro, title menu and its settings, help and about screens through Game's ticks
 * and key presses. It checks the state number, the cursor in titleScreen.selectedIndex and the
 * static music fields on Scene. The last test runs the MIDlet's own canvas on the emulator display
 * with its game thread, and must stop that thread at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class TitleTest {
	@Test
	public void logoIgnoresKeysUntilTimer30ThenF1StartsMusicAndIntro() throws Exception {
		Game g = new Game();
		assertEquals(0, g.state());
		// After 29 ticks the logo still drops the first F1 press; the second one is taken.
		for (int i = 0; i < 29; i++) {
			g.tick();
		}
		g.press(-6);
		assertEquals(0, g.state());
		g.press(-6);
		// F1 turns music on and starts track 14 as the game enters state 20.
		assertEquals(20, g.state());
		assertTrue(Scene.musicOn);
		assertEquals(14, Scene.musicId);
		assertEquals(Player.STARTED, Scene.player.getState());
	}

	@Test
	public void f2OnTheLogoTurnsMusicOff() throws Exception {
		Game g = new Game().logo();
		// F2 reaches the same state 20 but leaves music off with no player.
		g.press(-7);
		assertEquals(20, g.state());
		assertFalse(Scene.musicOn);
		assertNull(Scene.player);
	}

	@Test
	public void introEndsInMenuLoadThenTitleScrollThenMenu() throws Exception {
		Game g = new Game().logo();
		g.press(-7);
		g.tickUntil(g.sm.loadScreen);
		int steps = 0;
		// The menu load counts loadStep up to 3, then hands over to titleScreen in state 8. A key
		// pressed in state 7 jumps to the menu in state 1.
		while (g.scene() == g.sm.loadScreen) {
			g.tick();
			steps = Math.max(steps, g.sm.loadScreen.loadStep);
		}
		assertEquals(3, steps);
		assertSame(g.sm.titleScreen, g.scene());
		assertEquals(8, g.state());
		g.tickTo(7);
		g.press(-3);
		assertEquals(1, g.state());
	}

	@Test
	public void menuCursorWrapsOverSevenEntries() throws Exception {
		Game g = new Game().menu();
		// With seven entries, -3 from 0 wraps to 6 and -4 from 6 wraps to 0.
		g.press(-3);
		assertEquals(6, g.sm.titleScreen.selectedIndex);
		g.press(-4);
		assertEquals(0, g.sm.titleScreen.selectedIndex);
		for (int i = 0; i < 6; i++) {
			g.press(-4);
		}
		assertEquals(6, g.sm.titleScreen.selectedIndex);
	}

	@Test
	public void settingsTurnMusicOnAndOff() throws Exception {
		Game g = new Game().menu();
		for (int i = 0; i < 3; i++) {
			g.press(-4);
		}
		g.press(-6);
		assertEquals(5, g.state());
		// The -3 and -4 presses cancel out, so confirming takes the first choice: music on with
		// track 0, back on entry 3. The second round moves once with -4 and turns music off.
		g.press(-3);
		g.press(-4);
		g.press(-6);
		assertEquals(1, g.state());
		assertEquals(3, g.sm.titleScreen.selectedIndex);
		assertTrue(Scene.musicOn);
		assertEquals(0, Scene.musicId);
		assertEquals(Player.STARTED, Scene.player.getState());
		g.press(-6);
		g.press(-4);
		g.press(-6);
		assertFalse(Scene.musicOn);
		assertNull(Scene.player);
		g.press(-6);
		g.press(-7);
		assertEquals(1, g.state());
		assertEquals(3, g.sm.titleScreen.selectedIndex);
	}

	@Test
	public void helpPagesWrapAndEachKeyReturnsToEntry4() throws Exception {
		Game g = new Game().menu();
		assertEquals(30, Scene.stringTables[10].length);
		int[] keys = { -6, -5, -7 };
		for (int k = 0; k < keys.length; k++) {
			g.sm.titleScreen.selectedIndex = 4;
			g.press(-6);
			assertEquals(2, g.state());
			// Help reuses selectedIndex as the page. -3 from page 0 gives 5, and two -4 presses
			// give 1, which fits only six wrapping pages. Each of -6, -5 and -7 then leaves to the
			// menu on entry 4.
			g.press(-3);
			assertEquals(5, g.sm.titleScreen.selectedIndex);
			g.press(-4);
			g.press(-4);
			assertEquals(1, g.sm.titleScreen.selectedIndex);
			g.press(keys[k]);
			assertEquals(1, g.state());
			assertEquals(4, g.sm.titleScreen.selectedIndex);
		}
	}

	@Test
	public void aboutShowsItsLinesAndAKeyReturns() throws Exception {
		Game g = new Game().menu();
		g.sm.titleScreen.selectedIndex = 5;
		g.press(-6);
		assertEquals(4, g.state());
		assertEquals("角色扮演游戏", Scene.stringTables[9][0]);
		// About reads its lines from string table 9, and -7 returns to the menu on entry 5.
		g.press(-7);
		assertEquals(1, g.state());
		assertEquals(5, g.sm.titleScreen.selectedIndex);
	}

	@Test
	public void hiddenCanvasShowsTheTipUntilF1ThenMusicAndKeysGoOn() throws Exception {
		Game g = new Game();
		// The MIDlet's own canvas, with its own game thread, is hidden and shown by the emulator.
		SceneManager own = Game.app.sceneManager;
		Display display = Display.getDisplay(Game.app);
		try {
			display.setCurrent(own);
			own.keyPressed(-6);
			// The sleep lets the game thread run past the logo between the two F1 presses.
			Thread.sleep(1500);
			own.keyPressed(-6);
			Thread.sleep(300);
			assertEquals(Player.STARTED, Scene.player.getState());
			// Showing a Form hides the canvas, and after the wait the music player is gone.
			display.setCurrent(new Form("call"));
			Thread.sleep(2000);
			assertNull(Scene.player);
			display.setCurrent(own);
			// Shown again, the canvas stays paused after -4, and its paint gives black at (5, 5).
			// F1 then unpauses it and restarts track 14.
			own.keyPressed(-4);
			assertTrue(own.paused);
			own.paint(g.screen.getGraphics());
			assertEquals(0, g.rgb(5, 5));
			own.keyPressed(-6);
			assertFalse(own.paused);
			assertEquals(14, Scene.musicId);
			assertEquals(Player.STARTED, Scene.player.getState());
			own.keyPressed(-2);
			Thread.sleep(500);
			// The game thread consumes the queued key, which clears pendingPressKey back to 0.
			assertEquals(0, own.pendingPressKey);
		} finally {
			// Stopping the thread and showing a blank Form keep this canvas from running into
			// later tests.
			own.stopGameThread();
			display.setCurrent(new Form(""));
		}
	}
}
