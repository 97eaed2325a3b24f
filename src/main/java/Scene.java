import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Base of every scene. The statics are shared by all scenes: the image arrays SceneManager
 * allocates, the string tables, the music state, the units and the save slots.
 */
public abstract class Scene {
	// Valid only while SceneManager paints.
	public static Graphics graphics;
	public static Image[] menuImages;
	public static Image[] cloudImages;
	public static Image[] spriteBank;
	public static Image[] battleImages;
	public static Image[] logoImages;
	public static Image[] bgImages;
	public static Image[] effectImages;
	public static String[][] stringTables;
	public static boolean musicOn;
	// The music playing, -1 for none.
	public static int musicId = -1;
	// The music the scene being entered plays.
	public static int sceneMusic;
	public static boolean needRepaint;
	public static boolean keyHandled;
	public static int frameCounter;
	public static int[] waveOffsets = { 0, 1, 2, 1 };
	public static Unit[] units = new Unit[10];
	public static int loadedCount;
	public static int resetCount;
	// The stage saved in each of the three save slots, -1 for an empty slot.
	public static int[] slotStages = new int[3];
	public static int slotIndex;
	public static int startTime;
	static Player player;

	public byte type;
	public byte mode;
	public byte sceneState;
	public int timer;
	public Image[] images;
	public boolean redraw;
	public int frame;
	public SceneManager sceneManager;
	public int scrollA;
	public int scrollB;
	public int scrollC;
	public int scrollD;
	public int offsetY;

	public abstract void update();

	public abstract void draw();

	public abstract void onKeyPress(int keyCode);

	public void onKeyRelease(int keyCode) {
	}

	public void onEnter() {
	}

	public void changeScene(byte from, byte to) {
	}

	public void setOwner(SceneManager sm) {
		sceneManager = sm;
	}

	public void switchState(int from, byte to) {
		changeScene((byte) from, to);
		sceneState = to;
	}

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Stops what plays and plays /music/<id>.mid loopCount times (-1 for ever).
	 */
	public static void playMusic(int id, int loopCount) {
		stopSound();
		musicId = id;
		try {
			player = Manager.createPlayer(Scene.class.getResourceAsStream("/music/" + id + ".mid"), "audio/midi");
			player.realize();
			player.setLoopCount(loopCount);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopSound() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	/**
	 * Stops the music but keeps musicOn and musicId, so showNotify can start it again.
	 */
	public static void pause() {
		stopSound();
	}

	public static void prepare(short stage) {
		sceneMusic = stage;
	}

	public static void drawImageRegion(Image img, int x, int y, int w, int h, int srcX, int srcY) {
		graphics.setClip(0, 0, 240, GameCanvas.screenHeight);
		graphics.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void fillRect(int color, int x, int y, int w, int h, int n) {
		graphics.setClip(0, 0, 240, GameCanvas.screenHeight);
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
	}

	public static void drawPanel(int x, int y, int w, int h) {
		fillRect(0x3c2814, x, y, w, h, 0);
		graphics.setColor(0xd8b070);
		graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
	}

	/**
	 * The 176 x 204 panel: a title band, then a light body for dark text.
	 */
	public static void drawPanelFrame(int x, int y) {
		drawPanel(x, y, 176, 204);
		fillRect(0xe8d8b0, x + 8, y + 40, 160, 156, 0);
	}

	public static void drawText(String s, int color, Font font, int x, int y, int align, int style, int n) {
		graphics.setClip(0, 0, 240, GameCanvas.screenHeight);
		graphics.setFont(font);
		graphics.setColor(color);
		graphics.drawString(s, x, y, Graphics.TOP | (align == 1 ? Graphics.HCENTER : Graphics.LEFT));
	}

	/**
	 * Wraps s into lines no wider than w and draws those that fit in h.
	 */
	public static void drawText(String s, int color, int n, int x, int y, int w, int h) {
		int start = 0;
		for (int line = 0; start < s.length() && (line + 1) * GameCanvas.lineHeight <= h; line++) {
			int end = start + 1;
			while (end < s.length() && GameCanvas.font.substringWidth(s, start, end + 1 - start) <= w) {
				end++;
			}
			drawText(s.substring(start, end), color, GameCanvas.font, x, y + line * GameCanvas.lineHeight, 0, 0, n);
			start = end;
		}
	}

	/**
	 * Side 0 is the confirm key's label, any other the back key's.
	 */
	public static void drawSoftKey(int x, int y, byte side) {
		Image img = spriteBank[side == 0 ? 3 : 8];
		drawImageRegion(img, x, y, img.getWidth(), img.getHeight(), 0, 0);
	}

	/**
	 * The save slot list: one row per slot with its stage, the chosen row marked.
	 */
	public static void drawSlotList(int x, int y) {
		drawPanelFrame(x, y);
		drawText("\u9009\u62e9\u5b58\u6863", 16773376, GameCanvas.font, x + 88, y + 12, 1, 0, 0);
		for (int i = 0; i < slotStages.length; i++) {
			int rowY = y + 48 + i * 2 * GameCanvas.rowHeight;
			if (i == slotIndex) {
				fillRect(0xd8b070, x + 12, rowY - 1, 152, GameCanvas.rowHeight, 0);
			}
			drawText((i + 1) + ". " + (slotStages[i] > -1 ? "\u7b2c" + slotStages[i] + "\u5173" : "\u7a7a"), 0, GameCanvas.font,
					x + 20, rowY, 0, 0, 0);
		}
		drawSoftKey(5, (GameCanvas.screenHeight - 12) - 5, (byte) 0);
		drawSoftKey(223, (GameCanvas.screenHeight - 12) - 5, (byte) 1);
	}

	public static void loadSpriteSet(Image[] arr, int[] ids, String folder) {
		for (int i = 0; i < ids.length; i++) {
			if (arr[ids[i]] == null) {
				arr[ids[i]] = loadImage("/" + folder + "/" + ids[i] + ".png");
			}
		}
	}

	/**
	 * Releases the images at ids.
	 */
	public static void releaseImages(Image[] arr, int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			arr[ids[i]] = null;
		}
	}

	public static void loadUi(SceneManager owner, int[] ids, String folder) {
		loadSpriteSet(bgImages, ids, folder);
	}
}
