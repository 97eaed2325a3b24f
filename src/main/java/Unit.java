import javax.microedition.lcdui.Image;

/**
 * A general from /bin/general.bin; units[0] leads the party on the world map.
 */
public class Unit extends Combatant {
	public short nameIndex;
	public short portraitId;
	public short troopType;
	public short moveRange;
	public short attackRange;
	public short leadership;
	public int mp;
	public int maxMp;
	public short hitRate;
	public byte attackGrowth;
	public byte defenseGrowth;
	public byte intelligenceGrowth;
	public byte agilityGrowth;
	public short defaultWeapon;
	public short defaultArmor;
	public short defaultHelmet;
	public short defaultAccessory;
	public short weapon;
	public short armor;
	public short helmet;
	public short accessory;
	public byte aiType;
	public short[][] animations;
	public boolean inParty;
	public boolean unlocked;
	public Image headImage;

	/**
	 * Stores the equipment ids and adds each item's attack, defense and speed; ids below 0 are
	 * empty.
	 */
	public void equip(short w, short a, short h, short acc) {
		weapon = w;
		armor = a;
		helmet = h;
		accessory = acc;
		short[] ids = { w, a, h, acc };
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] >= 0) {
				attack += GameCanvas.items[ids[i]].attack;
				defense += GameCanvas.items[ids[i]].defense;
				speed += GameCanvas.items[ids[i]].speed;
			}
		}
	}
}
