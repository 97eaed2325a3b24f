/*
 * Tests the shared SpriteLoader singleton: drawing a part plain and mirrored, releasing and
 * reloading its image and data slots, and how Actor steps frames against its cooldown. Each test
 * builds a Game first and loads sprite 0 into slot 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest {
	final SpriteLoader loader = SpriteLoader.instance;

	/** Draws sprite 0 (a 12 x 20 part at -4, -14) at 50, 50 and returns the next position. */
	int draw(Image img, int pos, boolean mirror) {
		Scene.graphics = img.getGraphics();
		return loader.drawSprite(50, 50, 0, 0, 0, pos, mirror);
	}

	/**
	 * Reads a single pixel and masks off the alpha byte so it compares with plain RGB colours.
	 */
	static int rgb(Image img, int x, int y) {
		int[] px = new int[1];
		img.getRGB(px, 0, 1, x, y, 1, 1);
		return px[0] & 0xffffff;
	}

	@Test
	public void spritesDrawTheirPartPlainOrMirroredAndStepTheirPosition() throws Exception {
		new Game();
		loader.releaseEntry(0, 0);
		loader.loadSprite("/sprite/0.png", "/sprite/0.bsprite", 0, 0);
		int color = Game.color("/sprite/0.png");
		Image plain = Image.createImage(100, 100);
		// Unmirrored, the part covers x 46 to 57 and y 36 to 55, that is 50 - 4 and 50 - 14 plus
		// 12 and 20 minus one. 45 is the white background of the fresh mutable image. Position 0
		// steps to 1.
		assertEquals(1, draw(plain, 0, false));
		assertEquals(color, rgb(plain, 46, 36));
		assertEquals(color, rgb(plain, 57, 55));
		assertEquals(0xffffff, rgb(plain, 45, 40));
		Image mirrored = Image.createImage(100, 100);
		// Mirrored, the part covers x 42 to 53, so 54 is background. Position 1 steps back to 0
		// because the sprite has two frames.
		assertEquals(0, draw(mirrored, 1, true));
		assertEquals(color, rgb(mirrored, 42, 40));
		assertEquals(color, rgb(mirrored, 53, 40));
		assertEquals(0xffffff, rgb(mirrored, 54, 40));
		// Mirroring leaves the shared layout as it was.
		Image again = Image.createImage(100, 100);
		draw(again, 0, false);
		assertEquals(0xffffff, rgb(again, 45, 40));
	}

	@Test
	public void releasedEntriesAreLoadedAgainAndAMinusOneSlotIsLeftAlone() throws Exception {
		new Game();
		loader.loadSprite("/sprite/0.png", "/sprite/0.bsprite", 0, 0);
		Image image = loader.images[0];
		// The first index names the image slot and the second the frame and region data, and -1
		// skips that side. So this call keeps the image and drops the data.
		loader.releaseEntry(-1, 0);
		assertEquals(image, loader.images[0]);
		assertNull(loader.frameTable[0]);
		assertNull(loader.regionData[0]);
		loader.releaseEntry(0, -1);
		assertNull(loader.images[0]);
		// Reloading fills both sides again: two frames, and region data holding 12 at that index.
		loader.loadSprite("/sprite/0.png", "/sprite/0.bsprite", 0, 0);
		assertNotNull(loader.images[0]);
		assertEquals(2, loader.getFrameCount(0, 0));
		assertEquals(12, loader.regionData[0][0][3]);
	}

	@Test
	public void animationCountsCooldownOnlyWhenItWrapsAndRestartsOnANewAnimation() throws Exception {
		new Game();
		loader.loadSprite("/sprite/0.png", "/sprite/0.bsprite", 0, 0);
		Scene.graphics = Image.createImage(100, 100).getGraphics();
		Actor actor = new Actor();
		actor.cooldown = 5;
		// With enabled false the frame does not advance. Once enabled, the first step goes to
		// frame 1 without touching cooldown. The next step wraps the two frames back to 0 and only
		// then lowers cooldown from 5 to 4.
		actor.updateAnimation(true);
		assertEquals(0, actor.animState);
		actor.enabled = true;
		actor.updateAnimation(true);
		assertEquals(1, actor.animState);
		assertEquals(5, actor.cooldown);
		actor.updateAnimation(true);
		assertEquals(0, actor.animState);
		assertEquals(4, actor.cooldown);
		actor.updateAnimation(true);
		// An animIndex that differs from lastAnim starts a new animation: lastAnim takes the new
		// index and the frame restarts, ending this step on 1.
		actor.animIndex = 0;
		actor.lastAnim = 7;
		actor.updateAnimation(true);
		assertEquals(1, actor.animState);
		assertEquals(0, actor.lastAnim);
	}
}
