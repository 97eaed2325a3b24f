/**
 * One record of /bin/skill.bin, as SceneManager.parseSkillRecord reads it.
 */
public class SpriteSheet {
	public short id;
	public byte kind;
	/**
	 * Compared with a target's affinity: in the tests, a target of affinity 2 takes 33 to 41 from
	 * a fire skill where affinity 1 takes 22 to 27.
	 */
	public byte element;
	public byte cost;
	public byte target;
	public short range;
	public short cooldown;
	public byte hitType;
	public short power;
	public byte hits;
	public byte area;
	public short duration;
	public byte moveType;
	public byte tier;
	public byte level;
	public byte[] effects;
	public int frameCount;
}
