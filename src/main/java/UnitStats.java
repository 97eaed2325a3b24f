/**
 * Plain fields for one unit's id, level, state and numeric stats.
 */
public class UnitStats {
	short id;
	byte kind;
	byte level;
	public byte state;
	short hp;
	short attack;
	short defense;
	short speed;
	short exp;
	short gold;
	short mp;
	short maxHp;
	short maxMp;
	byte rank;
}
