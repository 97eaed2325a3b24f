/**
 * A monster standing on the world map, read by MapLoader from the map's .npc file and its record in
 * /bin/eventNPC.bin. The statics hold one entry per event.
 */
public class Npc extends Actor {
	// Set while the event's NPC is still on its map; a won battle clears it.
	public static boolean[] flags = new boolean[3];
	public static boolean[] visited = new boolean[3];
	// Per-event values, -2 until the event's record sets them.
	public static short[][] states = new short[3][2];

	public short eventIndex;
	public short cellIndex;
	public short startCell;
	public byte level;
	public byte kind;
	public byte cellCol;
	public byte cellRow;
	public byte frameCount;
	public byte gridW;
	public byte gridH;
	public byte flag;
	// The row-major cells the NPC covers.
	public short[] cells;

	public void placeOnGrid(int columns) {
		cells = new short[gridW * gridH];
		for (int r = 0; r < gridH; r++) {
			for (int c = 0; c < gridW; c++) {
				cells[r * gridW + c] = (short) (cellIndex + r * columns + c);
			}
		}
	}

	public void setLevel(byte l) {
		level = l;
	}

	public void setState(byte state, boolean mirror) {
		animIndex = state;
		mirrored = (byte) (mirror ? 1 : 0);
		enabled = true;
	}

	/**
	 * Offsets the sprite by col and row pixels within its cell.
	 */
	public void setPosition(byte col, byte row) {
		worldX += col;
		worldY += row;
	}
}
