/*
 * Checks BattleFormulas' rules by sampling each random roll many times. A bound that holds on
 * every draw shows a hard limit, and a count over 2000 draws shows a rate.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleFormulasTest {
	/**
	 * Builds an active fighter with only the stats the formulas here read; every other field stays
	 * at Java's zero default.
	 */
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
		// Across 2000 draws each, zero dodge chance must never dodge and 100 must always dodge, so
		// the value works as a whole percentage.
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
			// At equal speed, more than 1800 but fewer than all 2000 tries may succeed. A 12 to 8
			// speed lead must succeed every time.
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
			// Attack 50 on defense 30 must land 18 to 22, and a critical must land 27 to 33.
			// Attack 10 on defense 30 still deals exactly 1, even on a critical.
			int hit = BattleFormulas.calcBaseDamage(fighter(1, 50, 0, 0), fighter(1, 0, 30, 0), false);
			assertTrue("hit " + hit, hit >= 18 && hit <= 22);
			int critical = BattleFormulas.calcBaseDamage(fighter(1, 50, 0, 0), fighter(1, 0, 30, 0), true);
			assertTrue("critical " + critical, critical >= 27 && critical <= 33);
			assertEquals(1, BattleFormulas.calcBaseDamage(fighter(1, 10, 0, 0), fighter(1, 0, 30, 0), true));
		}
	}

	@Test
	public void skillHealAndAreaFormulasApplyAffinityBoostAndClamp() {
		SpriteSheet fire = new SpriteSheet();
		fire.power = 20;
		fire.element = 1;
		Combatant caster = fighter(1, 30, 0, 0);
		caster.magic = 10;
		Combatant target = fighter(1, 0, 10, 0);
		target.resistance = 5;
		target.affinity = 1;
		Combatant weakTarget = fighter(1, 0, 10, 0);
		weakTarget.resistance = 5;
		weakTarget.affinity = 2;
		for (int i = 0; i < 500; i++) {
			// Affinity 2 lifts the fire skill over affinity 1, and passing 0 as the last argument
			// lowers it. The base variant and the heal give wider, larger ranges for the same
			// caster.
			inRange(22, 27, BattleFormulas.calcSkillDamage(caster, target, fire, false, 1));
			inRange(33, 41, BattleFormulas.calcSkillDamage(caster, weakTarget, fire, false, 1));
			inRange(16, 20, BattleFormulas.calcSkillDamage(caster, target, fire, false, 0));
			inRange(36, 44, BattleFormulas.calcSkillDamageBase(caster, target, fire, false, 1));
			inRange(110, 130, BattleFormulas.calcHealAmount(caster, fire, 1));
		}
		Monster tiger = new Monster();
		tiger.power = 40;
		tiger.level = 6;
		Monster bandit = new Monster();
		bandit.power = 40;
		bandit.level = 2;
		// Power 40 gives 60 at level 6 and 46 at level 2 against a level-1 caster, summed per
		// monster. A level-20 target cuts the tiger alone to 4, and an empty side still yields 1.
		assertEquals(60 + 46, BattleFormulas.calcAreaDamage(new Combatant[] { tiger, bandit }, caster));
		assertEquals(4, BattleFormulas.calcAreaDamage(new Combatant[] { tiger }, fighter(20, 0, 0, 0)));
		assertEquals(1, BattleFormulas.calcAreaDamage(new Combatant[0], caster));
	}

	static void inRange(int low, int high, int value) {
		assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
	}

	@Test
	public void levelGainSpendsExpLevelByLevel() {
		// 200 exp at level 1 buys two levels, leaving 10 exp and 160 needed next. At job 1 and
		// level 2, 149 exp is one short of 150, so no level is gained.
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
		// Only active members count: a level-60 hero always surprises an active level-1 enemy,
		// while a party with nobody active never does, even against level 99.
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
