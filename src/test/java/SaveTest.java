/*
 * Covers the save slot list and continuing a saved game, through the RecordStore named "save" and
 * static Scene fields that outlive each Game object.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class SaveTest {
	Game game;

	/** A new run: no saved game, slot 0 chosen. */
	@Before
	public void newRun() throws Exception {
		game = new Game();
		// A save left by an earlier test is removed, and the exception thrown when there is none
		// is ignored. Scene.slotIndex is static, so it is reset as well.
		try {
			RecordStore.deleteRecordStore("save");
		} catch (Exception e) {
		}
		Scene.slotIndex = 0;
	}

	@Test
	public void theListOpensOnSlot0WrapsIgnoresEmptySlotsAndReturnsToEntry1() throws Exception {
		Game g = game.menu();
		g.sm.titleScreen.selectedIndex = 1;
		g.press(-6);
		assertEquals(3, g.state());
		assertEquals(0, Scene.slotIndex);
		// -1 marks an empty slot, and confirming one keeps the list open in state 3.
		assertArrayEquals(new int[] { -1, -1, -1 }, Scene.slotStages);
		g.press(-6);
		assertEquals(3, g.state());
		// -1 steps back from slot 0 and wraps to 2. -2 steps forward, so three presses go 2, 0, 1,
		// 2 and the fourth wraps to 0.
		g.press(-1);
		assertEquals(2, Scene.slotIndex);
		for (int i = 0; i < 3; i++) {
			g.press(-2);
		}
		assertEquals(2, Scene.slotIndex);
		g.press(-2);
		assertEquals(0, Scene.slotIndex);
		g.press(-7);
		assertEquals(1, g.state());
		assertEquals(1, g.sm.titleScreen.selectedIndex);
	}

	@Test
	public void aSavedGameContinuesInANewRunWhereTheWorldLastLoaded() throws Exception {
		// Winning a battle writes slot 0 with stage 1. The new Game below reads it back the way a
		// new run would.
		game.battle().win();
		Unit saved = Scene.units[0];
		Game g = new Game().menu();
		g.sm.titleScreen.selectedIndex = 1;
		g.press(-6);
		assertArrayEquals(new int[] { 1, -1, -1 }, Scene.slotStages);
		g.press(-6);
		g.tickUntil(g.sm.worldScreen);
		assertEquals(1, g.sm.worldScreen.stage);
		assertEquals(2, g.sm.worldScreen.cell);
		Unit leader = Scene.units[0];
		assertEquals(2, leader.level);
		assertEquals(saved.exp, leader.exp);
		assertEquals(saved.hp, leader.hp);
		assertFalse(Npc.flags[1]);
		// The continued game accepts moves at once: -4 steps from cell 2 to 3 in the same scene.
		g.press(-4);
		assertSame(g.sm.worldScreen, g.scene());
		assertEquals(3, g.sm.worldScreen.cell);
	}
}
