/*
 * Runs scene switches as a loading screen. switchScene records the source and target scenes,
 * rebuilds map images when leaving a battle for a non-menu scene, and makes itself the current
 * screen. Each update then runs one numbered load step for the target's type (0 world, 2 battle, 1
 * menu), and draw shows a bar sized by that step count. When no step is left, applyScene passes
 * the target its owner and state, makes it current and picks the music.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class LoadScene extends Scene {
	Scene fromScene;
	Scene toScene;

	public int loadStep;
	public LoadScene() {
		// Type 3 marks the loading scene itself; applyScene tests for it when choosing music.
		type = 3;
	}

	public void setOwner(SceneManager sceneManager) {
		this.sceneManager = sceneManager;
	}
	/**
	 * Returns false and changes nothing when toScene is null. Otherwise the target keeps mode
	 * until applyScene passes it to switchState.
	 */
	public boolean switchScene(Scene fromScene, Scene toScene, byte mode) {

		if (toScene == null) {
			return false;
		} else {
			this.fromScene = fromScene;
			this.toScene = toScene;
			this.toScene.mode = mode;

			if (this.fromScene != null) {
				this.fromScene.onEnter();

				// 从战斗返回非主菜单场景时,重新加载地图图片
				if (this.fromScene.type == 2 && this.toScene.type != 1) {
					DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/map/" + GameState.instance.stage + ".ff"));
					try {
						// Skips two header bytes and the blank-image short;
						// MapLoader.blankImageIndex still holds that value from the first load.
						in.readByte();
						in.readByte();
						in.readShort();

						short length = in.readShort();
						MapObjects.tileImages = null;
						// 图片资源表
						MapObjects.tileImages = new Image[length];
						for (int i = 0; i < length; i++) {
							short index = in.readShort();
							MapObjects.tileImages[i] = loadImage("/mapImg/" + index + ".png");
						}
						length = in.readShort();
						MapObjects.layerImages = null;
						MapObjects.layerImages = new Image[length];
						for (int i = 0; i < length; i++) {
							// Each rect's shorts are read only to advance the stream, because
							// tileRects still holds them from MapLoader; this branch therefore
							// needs a map loaded earlier.
							byte subLength = in.readByte();
							for (int j = 0; j < subLength; j++) {
								in.readShort();
							}

							// Only rects drawn from the blankImageIndex sheet are baked into their
							// own images; a sixth value, when present, is the transform.
							if (MapObjects.tileRects[i][0] == MapLoader.blankImageIndex) {
								MapObjects.layerImages[i] = Image.createImage(MapObjects.tileRects[i][3], MapObjects.tileRects[i][4]);
								MapObjects.layerImages[i].getGraphics().drawRegion(MapObjects.tileImages[MapObjects.tileRects[i][0]],
										MapObjects.tileRects[i][1], MapObjects.tileRects[i][2], MapObjects.tileRects[i][3],
										MapObjects.tileRects[i][4], subLength < 6 ? Sprite.TRANS_NONE : MapObjects.tileRects[i][5], 0, 0, 0);
							}
						}
						// Once baking is done the source sheet is released, since its regions now
						// live in layerImages.
						MapObjects.tileImages[MapLoader.blankImageIndex] = null;
						in.close();

						in = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// From the next frame, update and draw run on the loading scene.
			SceneManager.currentScreen = this;
			this.redraw = false;
			this.frame = 0;
			return true;
		}
	}
	/**
	 * Advances loadStep and runs that step for the target's type, returning true while a step ran.
	 * The first number past the last step returns false: 5 for a world, 8 for a battle, 4 for the
	 * menu, and every step for any other type.
	 */
	private boolean loadNextStep() {
		this.loadStep++;

		// 世界地图加载过程
		if (this.toScene.type == 0) {
			if (this.loadStep == 1) {
				// load hero
				for (int i = 0; i < units.length; i++) {
					// Unit 0 is loaded even when it is not flagged as in the party.
					if (units[i].inParty || i == 0) {
						SpriteLoader.instance.loadSprite("/sprite/" + units[i].spriteId + ".png", "/sprite/" + units[i].bspriteId + ".bsprite",
								units[i].spriteId, units[i].bspriteId);
					}
				}

				return true;
			} else if (this.loadStep == 2) {
				GameState.instance.init();
				return true;
			} else if (this.loadStep == 3) {
				// A stage without a map loads no monster sprites.
				if (GameState.instance.map != null) {
					for (int i = 0; i < GameState.instance.map.monsters.length; i++) {
						SpriteLoader.instance.loadSprite("/sprite/" + GameState.instance.map.monsters[i].spriteId + ".png",
								"/sprite/" + GameState.instance.map.monsters[i].bspriteId + ".bsprite",
								GameState.instance.map.monsters[i].spriteId, GameState.instance.map.monsters[i].bspriteId);
					}
				}
				return true;
			} else if (this.loadStep == 4) {
				int[] imgIdNeed = { 0 };
				loadUi(sceneManager, imgIdNeed, "worldUI");
				SpriteLoader.instance.loadSprite("/sprite/" + 399 + ".png", "/sprite/" + 399 + ".bsprite", 399, 399);
				return true;
			}

			// Reached only after the last world step, just before returning false.
			System.gc();
		}
		// 战斗加载过程
		else if (this.toScene.type == 2) {
			if (this.loadStep == 1) {
				// Frees the map images before the battle assets load; switchScene rebuilds them
				// when the battle ends. Both arrays must already exist at this point.
				for (int i = 0; i < MapObjects.tileImages.length; i++) {
					MapObjects.tileImages[i] = null;
				}
				for (int i = 0; i < MapObjects.layerImages.length; i++) {
					MapObjects.layerImages[i] = null;
				}
				return true;
			} else if (this.loadStep == 2) {
				// Needs battleScreen.enemies already built, with their index values set.
				this.loadMonsterData(sceneManager.battleScreen.enemies);
				return true;
			} else if (this.loadStep == 3) {
				this.loadBattleSprites();
				return true;
			} else if (this.loadStep == 4) {
				int[] imgIdNeed3 = { 0, 1, 2, 3, 4, 5, 6, 7 };
				// Images still held from an earlier battle are kept, so only missing ones are
				// read.
				for (int i = 0; i < imgIdNeed3.length; i++) {
					if (battleImages[imgIdNeed3[i]] == null) {
						battleImages[imgIdNeed3[i]] = loadImage("/battel/" + imgIdNeed3[i] + ".png");
					}
				}
				return true;
			} else if (this.loadStep == 5) {
				int[] imgIdNeed2 = { 0, 1, 2, 5, 7, 11, 16, 19 };
				for (int i = 0; i < imgIdNeed2.length; i++) {
					if (spriteBank[imgIdNeed2[i]] == null) {
						spriteBank[imgIdNeed2[i]] = loadImage("/normalUI/" + imgIdNeed2[i] + ".png");
					}
				}
				return true;
			} else if (this.loadStep == 6) {
				this.loadHeadImages();
				return true;
			} else if (this.loadStep == 7) {
				// Picks the background file by stage: stage 6 uses 0.png, stage 18 uses 2.png, and
				// stage 8 falls through to the default 3.png. Because of the null checks, a
				// background already held is kept whatever the stage.
				switch (GameState.instance.stage) {
				case 5:
				case 7:
				case 9:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
					if (BattleAssets.background == null) {
						BattleAssets.background = loadImage("/battelBg/1.png");
					}
					break;
				case 6:
					if (BattleAssets.background == null) {
						BattleAssets.background = loadImage("/battelBg/0.png");
					}
					break;
				case 10:
					if (BattleAssets.background == null) {
						BattleAssets.background = loadImage("/battelBg/3.png");
					}
					break;
				case 18:
				case 21:
					if (BattleAssets.background == null) {
						BattleAssets.background = loadImage("/battelBg/2.png");
					}
					break;
				default:
					if (BattleAssets.background == null) {
						BattleAssets.background = loadImage("/battelBg/3.png");
					}
					break;
				}

				return true;

			}
		}
		// 加载主菜单资源数据,运行
		else if (this.toScene.type == 1) {
			if (this.loadStep == 1) {
				// A menu reached without a map skips the null arrays; the elements are cleared but
				// the arrays remain.
				if (MapObjects.tileImages != null) {
					for (int i = 0; i < MapObjects.tileImages.length; i++) {
						MapObjects.tileImages[i] = null;
					}
				}
				if (MapObjects.layerImages != null) {
					for (int i = 0; i < MapObjects.layerImages.length; i++) {
						MapObjects.layerImages[i] = null;
					}
				}
				return true;
			} else if (this.loadStep == 2) {
				if (StartAssets.background == null) {
					StartAssets.background = loadImage("/startUI/1.png");
				}
				return true;
			} else if (this.loadStep == 3) {
				int[] imgIdNeed = { 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
				for (int i = 0; i < imgIdNeed.length; i++) {
					if (menuImages[imgIdNeed[i]] == null) {
						menuImages[imgIdNeed[i]] = loadImage("/startUI/" + imgIdNeed[i] + ".png");
					}
				}
				if (cloudImages[0] == null) {
					cloudImages[0] = loadImage("/head/1.png");
				}
				if (cloudImages[1] == null) {
					cloudImages[1] = loadImage("/head/2.png");
				}
				if (cloudImages[2] == null) {
					cloudImages[2] = loadImage("/head/3.png");
				}
				if (cloudImages[3] == null) {
					cloudImages[3] = loadImage("/head/5.png");
				}
				return true;
			}
		}

		return false;
	}



	/**
	 * Reads each monster's fixed-size record from monster.bin in one forward pass. An array of
	 * positions is sorted by monster.index, so the stream only ever skips forward, while the
	 * monsters array keeps its order.
	 */
	private void loadMonsterData(Monster[] monsters) {
		int[] indexs = new int[monsters.length];
		for (int i = 0; i < monsters.length; i++) {
			indexs[i] = i;
		}
		// 冒泡排序
		for (int i = 0; i < monsters.length - 1; i++) {
			for (int j = 0; j < monsters.length - 1 - i; j++) {
				if (monsters[indexs[j]].index > monsters[indexs[j + 1]].index) {
					int temp = indexs[j];
					indexs[j] = indexs[j + 1];
					indexs[j + 1] = temp;
				}
			}
		}
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/monster.bin"));

		try {
			in.readShort();
			// After the unused first short, size is the byte length of every record, so record n
			// starts 4 + n * size bytes into the file.
			short size = in.readShort();

			short lastIndex = 0;
			byte[] temp = new byte[size];
			// For indices 3, 3, 7 and size 40: skip 120 and read record 3; the repeated 3 reads
			// nothing; then skip (7 - 3 - 1) * 40 = 120 from the end of record 3 and read record
			// 7.
			for (int i = 0; i < indexs.length; i++) {
				if (i == 0) {
					in.skip(monsters[indexs[0]].index * size);
					in.readFully(temp);
				} else if (monsters[indexs[i]].index - lastIndex != 0 && monsters[indexs[i]].index - lastIndex > 0) {
					in.skip((monsters[indexs[i]].index - lastIndex - 1) * size);
					in.readFully(temp);
				}

				readMonsterRecord(temp, monsters[indexs[i]]);

				lastIndex = monsters[indexs[i]].index;
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Fills one monster from a record in a fixed field order that must match the file layout; a
	 * record shorter than the fields read throws EOFException from DataInputStream.
	 */
	public void readMonsterRecord(byte[] data, Monster monster) throws IOException {
		ByteArrayInputStream bi = new ByteArrayInputStream(data);
		DataInputStream src = new DataInputStream(bi);
		// baseIndex keeps the record index the stats came from.
		monster.baseIndex = monster.index;

		src.readShort();
		monster.spriteId = src.readShort();
		monster.bspriteId = src.readShort();
		monster.extra = src.readShort();
		monster.type = src.readByte();
		monster.rank = src.readByte();
		// Current and maximum exp start equal, as do hp and maxHp.
		monster.exp = monster.maxExp = src.readInt();
		monster.hp = monster.maxHp = src.readShort();
		monster.attack = src.readShort();
		monster.defense = src.readShort();
		monster.speed = src.readShort();
		monster.magic = src.readShort();
		monster.resistance = src.readShort();
		monster.luck = src.readShort();
		monster.dodgeChance = src.readShort();
		monster.gold = src.readShort();
		// Every monster gets exactly 3 skills of 3 shorts each.
		monster.skillCount = 3;
		monster.skills = new short[monster.skillCount][3];
		for (int i = 0; i < monster.skills.length; i++) {
			for (int j = 0; j < monster.skills[i].length; j++) {
				monster.skills[i][j] = src.readShort();
			}
		}
		// drops must already be allocated by Monster, and its dimensions decide how many shorts
		// are read.
		for (int i = 0; i < monster.drops.length; i++) {
			for (int j = 0; j < monster.drops[i].length; j++) {
				monster.drops[i][j] = src.readShort();
			}
		}

		src.close();
		bi.close();

		src = null;
		bi = null;
	}

	/**
	 * Loads the sprites of every hero and every enemy by their ids, then asks for garbage
	 * collection.
	 */
	public void loadBattleSprites() {
		for (int i = 0; i < sceneManager.battleScreen.heroes.length; i++) {
			SpriteLoader.instance.loadSprite("/sprite/" + sceneManager.battleScreen.heroes[i].spriteId + ".png",
					"/sprite/" + sceneManager.battleScreen.heroes[i].bspriteId + ".bsprite", sceneManager.battleScreen.heroes[i].spriteId, sceneManager.battleScreen.heroes[i].bspriteId);
		}
		for (int i = 0; i < sceneManager.battleScreen.enemies.length; i++) {
			SpriteLoader.instance.loadSprite("/sprite/" + sceneManager.battleScreen.enemies[i].spriteId + ".png",
					"/sprite/" + sceneManager.battleScreen.enemies[i].bspriteId + ".bsprite", sceneManager.battleScreen.enemies[i].spriteId, sceneManager.battleScreen.enemies[i].bspriteId);
		}
		System.gc();
	}

	/**
	 * Each hero's portrait is loaded once and kept; all monsters share the single static
	 * Monster.headImage.
	 */
	public void loadHeadImages() {
		for (int i = 0; i < sceneManager.battleScreen.heroes.length; i++) {
			if (sceneManager.battleScreen.heroes[i].headImage == null) {
				sceneManager.battleScreen.heroes[i].headImage = loadImage("/head/" + sceneManager.battleScreen.heroes[i].portraitId + ".png");
			}
		}
		if (Monster.headImage == null) {
			Monster.headImage = loadImage("/head/100.png");
		}
	}

	/**
	 * Running one step per update keeps each frame short and lets the bar redraw between steps.
	 * When no step is left, the counter resets for the next switch.
	 */
	public void update() {
		// 加载资源
		if (!loadNextStep()) {
			loadStep = 0;
			applyScene();
		}
	}



	public void draw() {
		drawLoadingBar();
	}
	public void onEnter() {
	}

	public void onMove(byte keyCode, byte v) {
	}

	public void onKeyPress(int key) {
	}

	public void onPointer(int value) {
	}
	/**
	 * Clears the screen, draws a centred 40-pixel panel and a 180-pixel strip at x 30; the inner
	 * 178-pixel strip at x 31 fills step by step.
	 */
	private void drawLoadingBar() {
		fillRect(0, 0, 0, 240, GameCanvas.screenHeight, 0);
		// 绘制的矩形框
		drawPanel(0, (GameCanvas.screenHeight - 40) / 2, 240, 40);
		fillRect(0x470700, 30, GameCanvas.screenHeight / 2 - 3, 180, 6, 0);
		fillRect(0, 31, GameCanvas.screenHeight / 2 - 2, 178, 4, 0);
		if (toScene.type == 0) {
			// Full bars are 44 * 4 = 176 for a world, 25 * 7 = 175 for a battle and 59 * 3 = 177
			// for the menu, each just inside 178.
			fillRect(0xfff100, 31, GameCanvas.screenHeight / 2 - 2, 44 * loadStep, 4, 0);
		} else {
			// 动态进度条
			if (toScene.type == 2) {
				fillRect(0xfff100, 31, GameCanvas.screenHeight / 2 - 2, 25 * loadStep, 4, 0);
			} else if (toScene.type == 1) {
				fillRect(0xfff100, 31, GameCanvas.screenHeight / 2 - 2, 59 * loadStep, 4, 0);
			}
		}
	}

	private void applyScene() {
		if (toScene != null) {
			// The target receives its stored sceneState and the mode set in switchScene.
			toScene.setOwner(sceneManager);
			toScene.switchState(toScene.sceneState, toScene.mode);

			SceneManager.currentScreen = toScene;
			redraw = false;
		}

		// Which music plays after the switch depends on the scene type now current.
		if (musicOn) {
			// Type 3 means a loading scene is still current; the last musicId, if any, is played
			// again.
			if (SceneManager.currentScreen.type == 3) {
				if (musicId != -1) {
					sceneMusic = musicId;

					playMusic(sceneMusic, -1);
				}
			} else if (SceneManager.currentScreen.type == 2) {
				// A battle always uses track 6. A track restarts only when it differs from
				// musicId, so music keeps playing across switches that keep the same track.
				sceneMusic = 6;
				if (musicId != sceneMusic) {
					musicId = sceneMusic;

					playMusic(sceneMusic, -1);
				}
			} else if (SceneManager.currentScreen.type == 0) {
				// The world track is compared only after prepare runs for the current stage.
				prepare(GameState.instance.stage);
				if (musicId != sceneMusic) {
					musicId = sceneMusic;

					playMusic(sceneMusic, -1);
				}
			}
			else if (SceneManager.currentScreen.type == 1) {
				sceneMusic = 0;
				if (musicId != sceneMusic) {
					musicId = sceneMusic;

					playMusic(sceneMusic, -1);
				}
			}
		}
	}
}
