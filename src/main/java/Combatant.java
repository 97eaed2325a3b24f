/**
 * What BattleFormulas reads of a fighter.
 */
public class Combatant extends Actor {
	public int level;
	public int hp;
	public int maxHp;
	public int attack;
	public int defense;
	public int speed;
	public int magic;
	public int resistance;
	/**
	 * A percentage chance to dodge: the tests expect 0 never to dodge and 100 always to.
	 */
	public int dodgeChance;
	public int affinity;
	public int exp;
	public int nextExp;
	public int job;
	public boolean isActive;
}
