import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleFormulasTest {
	static Combatant fighter(int level, int attack, int defense, int speed) {
		Combatant c = new Combatant();
		c.level = level;
		c.attack = attack;
		c.defense = defense;
		c.speed = speed;
		c.isActive = true;
		return c;
	}

	@Test
	public void dodgeChanceIsAPercentage() {
		Combatant target = fighter(1, 0, 0, 0);
		for (int i = 0; i < 2000; i++) {
			assertFalse(BattleFormulas.rollDodge(target));
		}
		target.dodgeChance = 100;
		for (int i = 0; i < 2000; i++) {
			assertTrue(BattleFormulas.rollDodge(target));
		}
	}

	@Test
	public void fleeingSucceedsMostlyAtEqualSpeedAndAlwaysWhenMuchFaster() {
		int fled = 0;
		for (int i = 0; i < 2000; i++) {
			if (BattleFormulas.rollFlee(fighter(1, 0, 0, 10), fighter(1, 0, 0, 10))) {
				fled++;
			}
			assertTrue(BattleFormulas.rollFlee(fighter(1, 0, 0, 12), fighter(1, 0, 0, 8)));
		}
		assertTrue("fled " + fled, fled > 1800 && fled < 2000);
	}

	@Test
	public void baseDamageIsTwiceTheMarginWithinNinetyToOneTenPercentAndAtLeastOne() {
		for (int i = 0; i < 500; i++) {
			int hit = BattleFormulas.calcBaseDamage(fighter(1, 50, 0, 0), fighter(1, 0, 30, 0), false);
			assertTrue("hit " + hit, hit >= 18 && hit <= 22);
			int critical = BattleFormulas.calcBaseDamage(fighter(1, 50, 0, 0), fighter(1, 0, 30, 0), true);
			assertTrue("critical " + critical, critical >= 27 && critical <= 33);
			assertEquals(1, BattleFormulas.calcBaseDamage(fighter(1, 10, 0, 0), fighter(1, 0, 30, 0), true));
		}
	}

	@Test
	public void levelGainSpendsExpLevelByLevel() {
		Combatant warrior = fighter(1, 0, 0, 0);
		warrior.exp = 200;
		assertEquals(2, BattleFormulas.calcLevelGain(warrior));
		assertEquals(10, warrior.exp);
		assertEquals(160, warrior.nextExp);
		warrior.job = 1;
		warrior.level = 2;
		warrior.exp = 149;
		assertEquals(0, BattleFormulas.calcLevelGain(warrior));
		assertEquals(150, warrior.nextExp);
	}

	@Test
	public void surpriseCountsOnlyActiveMembersLevels() {
		Combatant[] party = { fighter(60, 0, 0, 0) };
		Combatant[] enemies = { fighter(1, 0, 0, 0), fighter(99, 0, 0, 0) };
		enemies[1].isActive = false;
		for (int i = 0; i < 500; i++) {
			assertTrue(BattleFormulas.rollSurprise(party, enemies));
		}
		party[0].isActive = false;
		enemies[1].isActive = true;
		for (int i = 0; i < 500; i++) {
			assertFalse(BattleFormulas.rollSurprise(party, enemies));
		}
	}
}
