import javax.microedition.lcdui.Image;

/**
 * A battle enemy: index is its record in /bin/monster.bin, which LoadScene.readMonsterRecord reads.
 */
public class Monster extends Combatant {
	public static Image headImage;
	public short index;
	public short baseIndex;
	public short extra;
	public byte type;
	public byte rank;
	public int maxExp;
	public short luck;
	public short gold;
	public int power;
	public byte skillCount;
	public short[][] skills;
	public short[][] drops = new short[2][2];
}
