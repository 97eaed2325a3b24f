import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The world map: the leader (units[0]) walks the cells of the stage's map; a map NPC starts a
 * battle.
 */
public class GameState extends Scene {
	public static GameState instance;
	public short stage;
	public MapLoader map;
	public boolean loadRequested;
	// The leader's row-major cell, -1 until the map gives the first walkable one.
	public short cell = -1;

	public GameState() {
		type = 0;
		instance = this;
	}

	/**
	 * The opening event names the first stage.
	 */
	public void loadEventData(short id) {
		stage = id;
		cell = -1;
	}

	/**
	 * Load step 2: builds the map when one is asked for (coming back from a battle keeps it), puts
	 * the leader on his cell and saves the game.
	 */
	public void init() {
		if (loadRequested) {
			map = new MapLoader("/map/" + stage + ".ff", "/map/" + stage + ".npc", stage);
			if (cell < 0) {
				cell = 0;
				while (!map.walkable[cell]) {
					cell++;
				}
			}
			loadRequested = false;
		}
		units[0].animIndex = 0;
		units[0].mirrored = 0;
		units[0].enabled = true;
		placeLeader();
		save();
	}

	private void placeLeader() {
		units[0].worldX = (short) (cell % map.columns * 16);
		units[0].worldY = (short) (cell / map.columns * 16);
	}

	public void update() {
	}

	public void draw() {
		Camera.x = Math.max(0, Math.min(units[0].worldX + 8 - 120, map.pixelWidth - 240));
		Camera.y = Math.max(0, Math.min(units[0].worldY + 8 - GameCanvas.screenHeight / 2, map.pixelHeight - GameCanvas.screenHeight));
		fillRect(0, 0, 0, 240, GameCanvas.screenHeight, 0);
		for (int r = 0; r < map.rows; r++) {
			for (int c = 0; c < map.columns; c++) {
				int id = map.tileIds[r][c];
				short[] rect = MapObjects.tileRects[id];
				if (MapObjects.layerImages[id] != null) {
					graphics.drawImage(MapObjects.layerImages[id], c * 16 - Camera.x, r * 16 - Camera.y, 0);
				} else {
					graphics.drawRegion(MapObjects.tileImages[rect[0]], rect[1], rect[2], rect[3], rect[4],
							rect.length < 6 ? Sprite.TRANS_NONE : rect[5], c * 16 - Camera.x, r * 16 - Camera.y, 0);
				}
			}
		}
		for (int i = 0; i < map.objects.length; i++) {
			map.objects[i].drawObjects();
		}
		for (int i = 0; i < map.monsters.length; i++) {
			if (Npc.flags[map.monsters[i].eventIndex]) {
				map.monsters[i].updateAnimation(false);
			}
		}
		units[0].updateAnimation(false);
		drawImageRegion(bgImages[0], 0, GameCanvas.screenHeight - bgImages[0].getHeight(), bgImages[0].getWidth(), bgImages[0].getHeight(), 0, 0);
	}

	/**
	 * Arrows move the leader one cell (0 up, 1 right, 2 down, 3 left); -7 goes back to the title
	 * menu.
	 */
	public void onKeyPress(int keyCode) {
		int dir;
		switch (keyCode) {
			case -1:
				dir = 0;
				break;
			case -4:
				dir = 1;
				break;
			case -2:
				dir = 2;
				break;
			case -3:
				dir = 3;
				break;
			case -7:
				sceneManager.loadScreen.switchScene(this, sceneManager.titleScreen, (byte) 1);
				return;
			default:
				return;
		}
		int col = cell % map.columns + GameCanvas.dx[dir];
		int row = cell / map.columns + GameCanvas.dy[dir];
		if (col < 0 || col >= map.columns || row < 0 || row >= map.rows) {
			return;
		}
		int next = row * map.columns + col;
		for (int i = 0; i < map.monsters.length; i++) {
			Npc npc = map.monsters[i];
			for (int j = 0; Npc.flags[npc.eventIndex] && npc.cells != null && j < npc.cells.length; j++) {
				if (npc.cells[j] == next) {
					startBattle(npc);
					return;
				}
			}
		}
		if (map.walkable[next]) {
			cell = (short) next;
			placeLeader();
		}
	}

	/**
	 * The party against one monster of the NPC's kind and level.
	 */
	private void startBattle(Npc npc) {
		BattleAssets battle = sceneManager.battleScreen;
		int count = 0;
		for (int i = 0; i < units.length; i++) {
			if (units[i].inParty) {
				count++;
			}
		}
		battle.heroes = new Unit[count];
		count = 0;
		for (int i = 0; i < units.length; i++) {
			if (units[i].inParty) {
				battle.heroes[count++] = units[i];
			}
		}
		Monster monster = new Monster();
		monster.index = npc.kind;
		monster.level = npc.level;
		battle.enemies = new Monster[] { monster };
		battle.npc = npc;
		sceneManager.loadScreen.switchScene(this, battle, (byte) 0);
	}

	/**
	 * Slot slotIndex of the RecordStore "save" (record slotIndex + 1): stage, the leader's
	 * cell, each unit's inParty, level, exp and hp, then Npc.flags.
	 */
	private void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(stage);
			out.writeShort(cell);
			for (int i = 0; i < units.length; i++) {
				out.writeBoolean(units[i].inParty);
				out.writeShort(units[i].level);
				out.writeInt(units[i].exp);
				out.writeInt(units[i].hp);
			}
			for (int i = 0; i < Npc.flags.length; i++) {
				out.writeBoolean(Npc.flags[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("save", true);
			while (store.getNextRecordID() <= slotStages.length) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(slotIndex + 1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The saved slot, or null when it holds no game.
	 */
	static DataInputStream readSlot(int slot) {
		try {
			RecordStore store = RecordStore.openRecordStore("save", true);
			byte[] data = store.getNextRecordID() > slot + 1 ? store.getRecord(slot + 1) : null;
			store.closeRecordStore();
			return data == null || data.length == 0 ? null : new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
