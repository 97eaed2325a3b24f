import javax.microedition.lcdui.Image;

/**
 * A battle: the party against the enemies of one map NPC. -6 attacks, -7 tries to flee.
 */
public class BattleAssets extends Scene {
	public static Image background;
	public Unit[] heroes;
	public Monster[] enemies;
	// The map NPC fought; a win clears its flag.
	public Npc npc;
	// The enemies lose their next turn.
	boolean surprised;

	public BattleAssets() {
		type = 2;
	}

	/**
	 * The battle opens: both sides take their places.
	 */
	public void changeScene(byte from, byte to) {
		timer = 0;
		for (int i = 0; i < heroes.length; i++) {
			heroes[i].worldX = 180;
			heroes[i].worldY = (short) (150 + i * 50);
			heroes[i].mirrored = 1;
			heroes[i].enabled = true;
			heroes[i].isActive = heroes[i].hp > 0;
		}
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].worldX = 60;
			enemies[i].worldY = (short) (150 + i * 50);
			enemies[i].enabled = true;
			enemies[i].isActive = true;
		}
	}

	public void update() {
		if (timer++ == 0) {
			surprised = BattleFormulas.rollSurprise(heroes, enemies);
		}
	}

	public void draw() {
		drawImageRegion(background, 0, 0, background.getWidth(), background.getHeight(), 0, 0);
		drawSide(heroes, 130);
		drawSide(enemies, 10);
	}

	private void drawSide(Combatant[] side, int x) {
		for (int i = 0; i < side.length; i++) {
			if (side[i].isActive) {
				side[i].updateAnimation(true);
			}
			Image head = side[i] instanceof Unit ? ((Unit) side[i]).headImage : Monster.headImage;
			int y = 240 + i * (head.getHeight() + 4);
			drawImageRegion(head, x, y, head.getWidth(), head.getHeight(), 0, 0);
			drawText(side[i].hp + "/" + side[i].maxHp, 16777215, GameCanvas.font, x + head.getWidth() + 4, y, 0, 0, 0);
		}
	}

	public void onKeyPress(int keyCode) {
		if (keyCode == -6) {
			strike(firstLiving(heroes), firstLiving(enemies));
			if (firstLiving(enemies) == null) {
				win();
				return;
			}
			enemiesAct();
		} else if (keyCode == -7) {
			if (BattleFormulas.rollFlee(firstLiving(heroes), firstLiving(enemies))) {
				timer = 0;
				sceneManager.loadScreen.switchScene(this, sceneManager.worldScreen, (byte) 0);
				return;
			}
			enemiesAct();
		}
	}

	private static Combatant firstLiving(Combatant[] side) {
		for (int i = 0; i < side.length; i++) {
			if (side[i].isActive) {
				return side[i];
			}
		}
		return null;
	}

	private static void strike(Combatant attacker, Combatant target) {
		if (!BattleFormulas.rollDodge(target)) {
			target.hp -= BattleFormulas.calcBaseDamage(attacker, target, SceneManager.randomInt(0, 99) < 10);
			if (target.hp <= 0) {
				target.hp = 0;
				target.isActive = false;
			}
		}
	}

	/**
	 * Each living enemy strikes a living hero; when none is left standing the game goes back to
	 * the title menu.
	 */
	private void enemiesAct() {
		if (surprised) {
			surprised = false;
			return;
		}
		for (int i = 0; i < enemies.length && firstLiving(heroes) != null; i++) {
			if (enemies[i].isActive) {
				strike(enemies[i], firstLiving(heroes));
			}
		}
		if (firstLiving(heroes) == null) {
			timer = 0;
			sceneManager.loadScreen.switchScene(this, sceneManager.titleScreen, (byte) 1);
		}
	}

	private void win() {
		int gained = 0;
		for (int i = 0; i < enemies.length; i++) {
			gained += enemies[i].exp;
		}
		for (int i = 0; i < heroes.length; i++) {
			if (heroes[i].isActive) {
				heroes[i].exp += gained;
				heroes[i].level += BattleFormulas.calcLevelGain(heroes[i]);
			}
		}
		Npc.flags[npc.eventIndex] = false;
		timer = 0;
		sceneManager.loadScreen.switchScene(this, sceneManager.worldScreen, (byte) 0);
	}

	/**
	 * Leaving the battle drops its background, so the next one loads its own stage's.
	 */
	public void onEnter() {
		background = null;
	}
}
