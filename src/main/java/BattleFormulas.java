/**
 * Combat arithmetic on Combatant fields, with every random roll drawn from SceneManager.randomInt
 * so all rolls share one generator. calcBaseDamage and both skill formulas scale by a roll of 90
 * to 110 percent and clamp the result to at least 1. The skill formulas also pick an affinityTable
 * row by defender.affinity and a column by skill.element. calcLevelGain is the only method that
 * writes to its argument: it consumes exp and sets nextExp.
 */
public class BattleFormulas {
    /**
     * Entries are tenths. With the non-critical factor 2 and a roll of 100, a value of 10 cancels
     * the /2000, so 10 leaves skill damage unchanged, 15 gives one and a half times and 6 gives
     * six tenths.
     */
    static final byte[][] affinityTable = {
            { 10, 10, 10, 10, 10, 10 },
            { 10, 10, 6,  10, 15, 10 },
            { 10, 15, 10, 10, 10, 6  },
            { 10, 10, 10, 10, 6,  15 },
            { 10, 6,  10, 15, 10, 10 },
            { 10, 10, 15, 6,  10, 10 } };

    public static boolean rollDodge(Combatant target) {
        // dodgeChance is the percentage: 0 never dodges, 100 always does.
        return SceneManager.randomInt(0, 99) < target.dodgeChance;
    }

    public static boolean rollFlee(Combatant attacker, Combatant defender) {
        // Both speeds zero divides by zero. With equal speeds chance is 95, so the result is true
        // on rolls 0 to 94; a faster party flees more often.
        int chance = 35 + attacker.speed * 120 / (attacker.speed + defender.speed);
        return SceneManager.randomInt(0, 99) < chance;
    }

    /**
     * The attack minus defense gap is doubled (tripled on a critical) and then scaled by
     * 90..110/200. For example, attack 50 against defense 30 with a roll of 100 gives 20*2*100/200
     * = 20. A negative gap clamps to 1.
     */
    public static int calcBaseDamage(Combatant attacker, Combatant defender, boolean critical) {
        int raw = (attacker.attack - defender.defense) * (critical ? 3 : 2);
        raw = raw * (90 + SceneManager.randomInt(0, 20)) / 200;
        return Math.max(1, raw);
    }

    /**
     * Magic and resistance stand in for attack and defense here. For example, base 40 with
     * affinity 15, no critical, a roll of 100 and boost 0 gives 40*15*2 = 1200, then 1200*100/2000
     * = 60, then 60*3/4 = 45; boost 1 gives 60.
     */
    public static int calcSkillDamage(Combatant attacker, Combatant defender, SpriteSheet skill, boolean critical,
            int boost) {
        int base = skill.power + attacker.magic - defender.resistance;
        int raw = base * affinityTable[defender.affinity][skill.element] * (critical ? 3 : 2);
        // Integer division by 2000 happens before the boost multiplier, so fractions are dropped
        // first; each boost step adds a quarter of the 3/4 baseline.
        raw = raw * (90 + SceneManager.randomInt(0, 20)) / 2000 * (3 + boost) / 4;
        return Math.max(1, raw);
    }

    public static int calcSkillDamageBase(Combatant attacker, Combatant defender, SpriteSheet skill,
            boolean critical,
            int boost) {
        // Same pipeline as calcSkillDamage, but the base uses attack and defense in place of magic
        // and resistance.
        int base = skill.power + attacker.attack - defender.defense;
        int raw = base * affinityTable[defender.affinity][skill.element] * (critical ? 3 : 2);
        raw = raw * (90 + SceneManager.randomInt(0, 20)) / 2000 * (3 + boost) / 4;
        return Math.max(1, raw);
    }

    public static int calcHealAmount(Combatant caster, SpriteSheet skill, int boost) {
        // By precedence only the magic term is randomised and boosted; skill.power is added
        // unscaled and the result is not clamped. For example, magic 8, a roll of 100 and boost 0
        // give 80*3/4 = 60 plus power.
        return skill.power + 10 * caster.magic * (90 + SceneManager.randomInt(0, 20)) / 100 *
                (3 + boost) / 4;
    }

    public static int calcAreaDamage(Combatant[] targets, Combatant attacker) {
        int total = 0;
        int count = 0;
        for (int i = 0; i < targets.length; i++) {
            // Each target is cast to Monster and its power is scaled by 15 percent per level above
            // the attacker, then clamped between power/10 and 1.5*power. For example, power 40
            // three levels higher gives 40*145/100 = 58, under the cap of 60. An empty array
            // returns 1.
            int raw = ((Monster) targets[i]).power * (100 + 15 * (targets[i].level - attacker.level)) / 100;
            total += Math.max(((Monster) targets[i]).power / 10,
                    Math.min(((Monster) targets[i]).power * 150 / 100, raw));
        }
        return Math.max(total, 1);
    }

    /**
     * Walks upward from the current level, subtracting each threshold while exp covers it, and
     * leaves nextExp at the first unmet threshold. Level 1 needs 50; later levels need 100 (job 0)
     * or 110, plus 20*level. For example, level 1 with 200 exp and job 0: 200-50 = 150, then
     * 150-140 = 10, and 160 is unmet, so it returns 2. warrior.level itself is not changed here.
     */
    public static int calcLevelGain(Combatant warrior) {
        int level;
        for (level = warrior.level;; level++) {
            int needed;
            if (level == 1) {
                warrior.nextExp = (needed = 50);
            } else {
                needed = (warrior.job == 0 ? 100 : 110) + 20 * level;
                warrior.nextExp = needed;
            }
            if (warrior.exp < needed) {
                break;
            }
            warrior.exp -= needed;
        }
        return level - warrior.level;
    }

    public static boolean rollSurprise(Combatant[] party, Combatant[] enemies) {
        int roll = SceneManager.randomInt(1, 100);
        int partyMax = 0;
        int enemyMax = 0;
        for (int i = 0; i < party.length; i++) {
            if (party[i].isActive) {
                partyMax = Math.max(partyMax, party[i].level);
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isActive) {
                enemyMax = Math.max(enemyMax, enemies[i].level);
            }
        }
        // Only active members count. A party top level of 10 against 5 gives a threshold of 30,
        // which is a 30 percent chance. Enemies 10 or more levels higher make the threshold 0 or
        // less, so it never succeeds.
        return roll <= 20 + 2 * (partyMax - enemyMax);
    }
}
