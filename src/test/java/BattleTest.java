/*
 * Plays whole battles through the Game harness: entering one by walking into the first map NPC,
 * winning by repeated attacks, fleeing, and losing to a second NPC. Screen pixels are compared
 * with the flat colours of the images each side should draw.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
	@Test
	public void steppingOntoAMonsterLoadsTheBattleInSevenSteps() throws Exception {
		Game g = new Game().battle();
		int steps = 0;
		// Keeps the highest load step seen while the load screen is current; a battle must reach
		// seven.
		while (g.scene() == g.sm.loadScreen) {
			steps = Math.max(steps, g.sm.loadScreen.loadStep);
			g.tick();
		}
		assertEquals(7, steps);
		BattleAssets battle = g.sm.battleScreen;
		assertSame(battle, g.scene());
		assertSame(Scene.units[0], battle.heroes[0]);
		assertEquals(30, battle.enemies[0].hp);
		// These points fall in the hero sprite placed at 180,150, the monster at 60,150, and the
		// head icons drawn at x 130 and 10 from y 240.
		assertEquals(Game.color("/sprite/0.png"), g.rgb(178, 146));
		assertEquals(Game.color("/sprite/100.png"), g.rgb(60, 150));
		assertEquals(Game.color("/head/0.png"), g.rgb(140, 250));
		assertEquals(Game.color("/head/100.png"), g.rgb(20, 250));
	}

	@Test
	public void attacksFellTheMonsterThenThePartyLevelsAndTheNpcIsGone() throws Exception {
		Game g = new Game().battle();
		g.tickUntil(g.sm.battleScreen);
		Monster monster = g.sm.battleScreen.enemies[0];
		while (monster.hp > 0) {
			int hp = monster.hp;
			g.press(-6);
			int hit = hp - monster.hp;
			// 25 attack on 4 defense: 18 to 23, 28 to 34 on a critical, 0 on a dodge.
			assertTrue("hit " + hit, hit == 0 || hp <= 34 && monster.hp == 0 || hit >= 18 && hit <= 23 || hit >= 28 && hit <= 34);
		}
		Unit leader = Scene.units[0];
		// Monster 0's exp takes the leader from level 1 to level 2, with 10 exp left over.
		assertEquals(2, leader.level);
		assertEquals(10, leader.exp);
		assertEquals(140, leader.nextExp);
		g.tickUntil(g.sm.worldScreen);
		assertNotNull(MapObjects.layerImages[0]);
		assertNotNull(MapObjects.tileImages[1]);
		assertFalse(Npc.flags[1]);
		assertEquals(Game.color("/mapImg/0.png"), g.rgb(56, 8));
		g.press(-4);
		assertSame(g.sm.worldScreen, g.scene());
		// With the NPC's flag cleared, the step right that first started the battle now moves the
		// leader onto cell 3.
		assertEquals(3, g.sm.worldScreen.cell);
	}

	@Test
	public void f2FleesAndAFallenPartyLandsOnTheTitleMenu() throws Exception {
		Game g = new Game().battle();
		g.tickUntil(g.sm.battleScreen);
		g.press(-7);
		g.tickUntil(g.sm.worldScreen);
		assertTrue(Npc.flags[1]);
		g.press(-3);
		for (int i = 0; i < 8; i++) {
			g.press(-2);
		}
		// One step left and eight steps down reach cell 161, which places the leader on row 8,
		// column 1 of a 20-column map.
		assertEquals(8 * 20 + 1, g.sm.worldScreen.cell);
		g.press(-4);
		g.tickUntil(g.sm.battleScreen);
		// This NPC brings monster 1, which outlasts the party: within 30 attacks the leader's hp
		// reaches 0 and the game lands on title state 1.
		assertEquals(1, g.sm.battleScreen.enemies[0].index);
		for (int i = 0; i < 30 && g.scene() == g.sm.battleScreen; i++) {
			g.press(-6);
		}
		assertEquals(0, Scene.units[0].hp);
		g.tickTo(1);
	}
}
