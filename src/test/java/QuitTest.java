/*
 * Checks the two menu entries that lead out of the game, pressing keys on Game and reading its
 * shared static call log. Entry 2 asks once and entry 6 asks twice. Going back from either prompt
 * returns to the menu without quitting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {
	static final String PORTAL = "http://portal.example/gamecms/go/jpgd";

	/**
	 * Opens the menu, puts the cursor on the given entry and confirms it, then empties the static
	 * log so assertions see only calls made afterwards.
	 */
	Game choose(int entry) throws Exception {
		Game g = new Game().menu();
		g.sm.titleScreen.selectedIndex = (byte) entry;
		g.press(-6);
		Game.log.setLength(0);
		return g;
	}

	@Test
	public void backFromTheLeavePromptsReturnsToTheMenu() throws Exception {
		Game g = choose(2);
		assertEquals(23, g.state());
		g.press(-7);
		assertEquals(1, g.state());
		g = choose(6);
		assertEquals(21, g.state());
		g.press(-7);
		assertEquals(1, g.state());
		assertFalse(Game.logged("notifyDestroyed"));
	}

	@Test
	public void confirmOnEntry2OpensThePortalAndQuits() throws Exception {
		Game g = choose(2);
		g.press(-6);
		assertTrue(Game.logged(PORTAL));
		// A fresh run repeats the same confirm so the cleared log can show its second effect.
		g = choose(2);
		g.press(-6);
		assertTrue(Game.logged("notifyDestroyed"));
	}

	@Test
	public void entry6AsksTwiceThenOpensThePortalOrQuits() throws Exception {
		Game g = choose(6);
		g.press(-6);
		assertEquals(22, g.state());
		g.press(-6);
		assertTrue(Game.logged(PORTAL));
		g = choose(6);
		g.press(-6);
		// Declining the second question quits without opening the portal.
		g.press(-7);
		assertTrue(Game.logged("notifyDestroyed"));
		assertFalse(Game.logged(PORTAL));
	}
}
