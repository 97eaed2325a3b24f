/*
 * Covers starting a new game from the menu into the world scene, moving the leader on the cell
 * grid while the camera follows, and leaving with F2. Cells are numbered row by row, 20 to a row,
 * and tiles are 16 pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class WorldTest {
	@Test
	public void newGameLoadsTheMapItsObjectNpcsLeaderAndUnits() throws Exception {
		Game g = new Game().menu();
		g.press(-6);
		int steps = 0;
		// The new-game load counts loadStep up to 4, one step more than the menu load.
		while (g.scene() == g.sm.loadScreen) {
			steps = Math.max(steps, g.sm.loadScreen.loadStep);
			g.tick();
		}
		assertEquals(4, steps);
		assertSame(g.sm.worldScreen, g.scene());
		assertEquals(1, g.sm.worldScreen.map.objects.length);
		assertEquals(2, g.sm.worldScreen.map.monsters.length);
		assertEquals(0, g.sm.worldScreen.cell);
		// One pixel from each layer checks that the leader, sprite 101, two map images and the
		// world UI were all drawn.
		assertEquals(Game.color("/sprite/0.png"), g.rgb(8, 5));
		assertEquals(Game.color("/sprite/101.png"), g.rgb(48, 144));
		assertEquals(Game.color("/mapImg/1.png"), g.rgb(212, 68));
		assertEquals(Game.color("/mapImg/0.png"), g.rgb(100, 250));
		assertEquals(Game.color("/worldUI/0.png"), g.rgb(100, 310));
		Unit leader = Scene.units[0];
		assertEquals(1, leader.level);
		assertEquals(120, leader.hp);
		assertEquals(25, leader.attack);
		assertEquals(11, leader.defense);
		assertEquals(12, leader.speed);
		assertEquals(50, leader.nextExp);
		assertEquals(170, Scene.units[1].nextExp);
	}

	@Test
	public void arrowsMoveOneCellUntilAWallOrTheEdgeAndTheCameraFollows() throws Exception {
		Game g = new Game().world();
		GameState world = g.sm.worldScreen;
		// These three presses are blocked and leave cell 0; -4 then steps right to cell 1.
		g.press(-2);
		g.press(-3);
		g.press(-1);
		assertEquals(0, world.cell);
		g.press(-4);
		assertEquals(1, world.cell);
		for (int i = 0; i < 12; i++) {
			g.press(-2);
		}
		// Twelve -2 presses go down to row 12, cell 241. The camera centres on the tile middle: 12
		// * 16 + 8 - 160 = 40. x stays 0 because 1 * 16 + 8 - 120 is negative.
		assertEquals(12 * 20 + 1, world.cell);
		assertEquals(0, Camera.x);
		assertEquals(12 * 16 + 8 - 160, Camera.y);
		for (int i = 0; i < 9; i++) {
			g.press(-4);
		}
		// At column 10 the camera x is 168 - 120 = 48.
		assertEquals(10 * 16 + 8 - 120, Camera.x);
		for (int i = 0; i < 20; i++) {
			g.press(-2);
		}
		// Going down stops on row 23. Centring there would give 216, so y is clamped to 24 * 16 -
		// 320 = 64. The leader's part is drawn 14 pixels above the tile centre.
		assertEquals(23 * 20 + 10, world.cell);
		assertEquals(24 * 16 - 320, Camera.y);
		assertEquals(Game.color("/sprite/0.png"), g.rgb(10 * 16 + 8 - Camera.x, 23 * 16 + 8 - 14 - Camera.y));
	}

	@Test
	public void f2ReturnsToTheTitleMenuThroughTheMenuLoad() throws Exception {
		Game g = new Game().world();
		// F2 passes through loadScreen first, and tickTo(1) ticks on until the menu state.
		g.press(-7);
		assertSame(g.sm.loadScreen, g.scene());
		g.tickTo(1);
	}
}
