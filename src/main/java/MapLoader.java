/*
 * Builds one map from two resources. The map file supplies tile sheets, the rect table, object
 * frames, the tile grid and map objects, and several of these are stored in MapObjects statics.
 * The monster file supplies blocked cells and NPC placements, and each NPC's details come from a
 * fixed-size record in eventNPC.bin read into eventData. Everything loads in the constructor, and
 * the order of reads defines the layout both files must follow.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MapLoader {
	public short pixelWidth;
	public short pixelHeight;
	public byte columns;
	public byte rows;
	public short[][] tileIds;
	public boolean[] walkable;
	public Npc[] monsters;
	public MapObjects[] objects;
	public static byte blankImageIndex;
	byte[] eventData = null;

	public MapLoader(String mapPath, String monsterPath, short id) {
		loadMap(mapPath, monsterPath, id);
	}

	public void loadMap(String mapPath, String monsterPath, short id) {
		InputStream in = null;
		DataInputStream dis = null;
		in = getClass().getResourceAsStream(mapPath);
		dis = new DataInputStream(in);
		in = null;
		DataInputStream mis = new DataInputStream(getClass().getResourceAsStream(monsterPath));

		try {
			dis.readByte();
			dis.readByte();

			// Static so that LoadScene can re-bake the same rects after a battle.
			blankImageIndex = (byte) dis.readShort();
			short length = dis.readShort();
			MapObjects.tileImages = new Image[length];
			// 读图片型号列表
			for (int i = 0; i < length; i++) {
				short index = dis.readShort();
				MapObjects.tileImages[i] = Scene.loadImage("/mapImg/" + index + ".png");
			}

			length = dis.readShort();
			MapObjects.tileRects = new short[length][];
			MapObjects.layerImages = new Image[length];

			for (int i = 0; i < length; i++) {
				byte subLength = dis.readByte();
				MapObjects.tileRects[i] = new short[subLength];
				// imgIndex,srcX,srcY,width,height,transform
				for (int j = 0; j < subLength; j++) {
					MapObjects.tileRects[i][j] = dis.readShort();
				}
				// 该图片的区域单独预先绘制成图片
				if (MapObjects.tileRects[i][0] == blankImageIndex) {
					MapObjects.layerImages[i] = Image.createImage(MapObjects.tileRects[i][3], MapObjects.tileRects[i][4]);
					MapObjects.layerImages[i].getGraphics().drawRegion(MapObjects.tileImages[MapObjects.tileRects[i][0]], MapObjects.tileRects[i][1],
							MapObjects.tileRects[i][2], MapObjects.tileRects[i][3], MapObjects.tileRects[i][4],
							subLength < 6 ? Sprite.TRANS_NONE : MapObjects.tileRects[i][5], 0, 0, 0);
				}
			}
			// The sheet whose regions are now baked is released.
			MapObjects.tileImages[blankImageIndex] = null;
			// 地图物件帧数据,每三个一组: 区域索引,dx,dy
			length = dis.readShort();
			MapObjects.objectFrames = new short[length][];
			for (int i = 0; i < length; i++) {
				// A leading short in each entry is read and dropped before the length.
				dis.readShort();
				MapObjects.objectFrames[i] = new short[dis.readShort()];
				for (int j = 0; j < MapObjects.objectFrames[i].length; j++) {
					MapObjects.objectFrames[i][j] = dis.readShort();
				}
			}

			// Rows come before columns in the file; for example, 15 rows by 20 columns give a 320
			// by 240 pixel map.
			rows = dis.readByte();
			columns = dis.readByte();
			pixelWidth = (short) (columns * 16);
			pixelHeight = (short) (rows * 16);
			tileIds = new short[rows][columns];
			int grid;
			// 地图层tile
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < columns; j++) {
					// Tile ids are unsigned bytes, so each one is 0 to 255.
					grid = dis.readUnsignedByte();
					tileIds[i][j] = (short) grid;
				}
			}
			objects = null;
			System.gc();

			// 地图层特效与动画
			length = dis.readShort();
			objects = new MapObjects[length];
			for (int i = 0; i < length; i++) {
				objects[i] = new MapObjects(dis.readShort(), dis.readByte(), dis.readByte());
			}

			dis.close();
			dis = null;

			// Cells start walkable; each listed cell is blocked at row * columns + col, so row 2,
			// col 5 on 20 columns is cell 45.
			walkable = new boolean[rows * columns];
			for (int i = 0; i < walkable.length; i++) {
				walkable[i] = true;
			}

			length = mis.readShort();
			for (int i = 0; i < length; i++) {
				byte row = mis.readByte();
				byte col = mis.readByte();
				walkable[row * columns + col] = false;
			}
			monsters = new Npc[mis.readShort()];

			for (int i = 0; i < monsters.length; i++) {
				monsters[i] = new Npc();

				monsters[i].eventIndex = mis.readShort();

				byte r = mis.readByte();
				byte c = mis.readByte();

				// With 20 columns, r 3 and c 4 give cell 64 and world position (64, 48).
				monsters[i].cellIndex = monsters[i].startCell = (short) (c + r * columns);
				monsters[i].worldX = (short) (c * 16);
				monsters[i].worldY = (short) (r * 16);

				loadEventData(monsters[i].eventIndex);

				DataInputStream p = new DataInputStream(new ByteArrayInputStream(eventData));

				try {
					p.readShort();
					monsters[i].level = p.readByte();
					monsters[i].kind = p.readByte();
					monsters[i].spriteId = p.readShort();
					monsters[i].bspriteId = p.readShort();
					monsters[i].cellCol = p.readByte();
					monsters[i].cellRow = p.readByte();
					monsters[i].frameCount = p.readByte();
					monsters[i].gridW = p.readByte();
					monsters[i].gridH = p.readByte();
					monsters[i].flag = p.readByte();

					// Only Npc.states slots still holding -2 take a value from the record; other
					// slots keep their value, and the short is still read so the stream stays
					// aligned.
					for (int j = 0; j < Npc.states[monsters[i].eventIndex].length; j++) {
						if (Npc.states[monsters[i].eventIndex][j] == -2) {
							Npc.states[monsters[i].eventIndex][j] = p.readShort();
						} else {
							p.readShort();
						}
					}

					// Grid placement happens only when both width and height are positive.
					if (monsters[i].gridW > 0 && monsters[i].gridH > 0) {
						monsters[i].placeOnGrid(columns);
					}

					initMonster(monsters[i], monsters[i].cellCol, monsters[i].cellRow);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					eventData = null;
					p = null;
				}
			}

			mis.close();
			mis = null;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the record at index, each record being size bytes after a two-short header, into
	 * eventData; failures are ignored.
	 */
	private void loadEventData(short index) {
		InputStream p = null;
		DataInputStream src = null;
		p = this.getClass().getResourceAsStream("/bin/eventNPC.bin");
		src = new DataInputStream(p);

		try {
			src.readShort();
			short size = src.readShort();
			src.skipBytes(index * size);
			eventData = new byte[size];
			src.readFully(eventData, 0, eventData.length);
			src.close();

		} catch (Exception e) {

		} finally {
			src = null;
			p = null;
		}
	}

	private void initMonster(Npc npc, byte cellCol, byte cellRow) {
		// Sets the level, then state 0, then the cell position from the record, in that order.
		npc.setLevel(npc.level);
		npc.setState((byte) 0, false);
		npc.setPosition(cellCol, cellRow);
	}

}
