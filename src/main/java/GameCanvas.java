/*
 * Holds shared text metrics, screen layout values and fixed lookup tables as static fields. Fields
 * are initialised in textual order, so each layout value is computed once from screenHeight and
 * the metrics above it; later changes to screenHeight don't recompute them.
 */
import javax.microedition.lcdui.Font;

public class GameCanvas {
	static final Font font = Font.getFont(0, 0, 8);
	static final byte charWidth = (byte) font.charWidth('正');
	static final byte lineHeight = (byte) font.getHeight();
	static final byte rowHeight = (byte) (lineHeight + 2);
	/**
	 * rowHeight is lineHeight + 2, so this is always 1.
	 */
	static final byte textOffsetY = (byte) ((rowHeight - lineHeight) / 2);

	static byte textColor = 15;

	static short screenHeight = 320;
	/**
	 * With screenHeight 320: (320 - 204) / 2 = 58, which centres a 204-pixel panel.
	 */
	static short panelTop = (short) ((screenHeight - 204) / 2);
	/**
	 * (320 / 16 + 2) * 16 = 352.
	 */
	static short panelY = (short) ((screenHeight / 16 + 2) * 16);

	/**
	 * For example, a charWidth of 12 gives 210 / 12 = 17 characters, and marginX becomes (240 -
	 * 204) / 2 = 18.
	 */
	static final int charsPerLine = (240 - 30) / charWidth;

	static int marginX = (240 - charsPerLine * charWidth) / 2;

	static int footerY = screenHeight - 12 - lineHeight * 2;

	static final String[] names;
	static final String[] tips;
	static final byte[] dx;
	static final byte[] dy;
	static SpriteSheet[] skills;
	static final int[] colors;
	static final byte[] tileBytes;
	static UnitStats[] items;
	static final short[][][] tableData;
	static final short[][] tableCounts;

	static {
		names = new String[] { "刘备", "关羽", "张飞", "曹操", "孙权", "吕布", "董卓", "貂蝉", "诸葛亮", "夏侯惇" };
		tips = new String[] { "请按确定键继续" };
		// By index, dx/dy give 0 → (0,-1), 1 → (1,0), 2 → (0,1) and 3 → (-1,0), one step along the
		// screen axes.
		dx = new byte[] { 0, 1, 0, -1 };
		dy = new byte[] { -1, 0, 1, 0 };
		skills = null;
		colors = new int[] { 0xff0000, 0, 0xffffff };
		tileBytes = new byte[] { 15, 16, 7, 9, 7, 7, 7, 7, 9, 12, 10, 9, 17, 6, 12, 10, 5, 5, 11, 14, 6, 17, 13, 6 };
		items = null;
		tableData = new short[][][] { { { 2, 0 }, { 3, 0 }, { 21, 1 }, { 22, 1 }, { 11, 2 }, { 12, 2 }, { 30, 3 }, { 36, 4 }, { 42, 5 },
				{ 48, 6 }, { 53, 7 }, { 54, 7 }, { 55, 7 }, { 56, 7 } },
				{ { 5, 0 }, { 6, 0 }, { 14, 2 }, { 15, 2 }, { 24, 1 }, { 25, 1 }, { 32, 3 }, { 38, 4 }, { 44, 5 }, { 50, 6 }, { 58, 7 },
						{ 59, 7 }, { 60, 7 }, { 61, 7 }, { 62, 7 } },
				{ { 64, 8 }, { 65, 8 }, { 66, 8 }, { 67, 8 }, { 68, 8 }, { 69, 8 }, { 70, 8 }, { 71, 8 }, { 80, 10 } } };
		tableCounts = new short[][] { { 14, 8, 3, 2, 2, 2, 0, 0 }, { 9, 13, 8, 6, 3, 3, 0, 0 }, { 11, 10, 2, 3, 2, 6, 0, 0 } };
	}
}
