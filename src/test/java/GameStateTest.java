/*
 * Fights real battles against enemy team 0 through Play.battle, driven by phone keys, and checks
 * rewards, rage, defeat, skill cost and status, item use and fleeing. Each test starts a new game
 * whose leader always deals 400 damage and hits every time, so FIRE repeated until the fight
 * returns wins it. The result codes the tests rely on are 0 for a win, 1 for a flight and 2 for a
 * loss.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameStateTest {
	/**
	 * Key sequences pressed before the repeated key: an empty one leaves only the repeated key,
	 * and the others go down one or two menu rows before confirming.
	 */
	private static final int[] ATTACK = {};
	private static final int[] SKILL = { Play.FIRE, Play.DOWN, Play.FIRE, Play.FIRE, Play.FIRE };
	private static final int[] ITEM = { Play.FIRE, Play.DOWN, Play.DOWN, Play.FIRE, Play.FIRE, Play.FIRE };
	private Hero hero;
	private BattleParty party;

	@BeforeClass
	public static void boot() {
		Play.boot();
	}

	/** A new game whose leader always hits hard and is never dodged out of the way. */
	@Before
	public void newGame() {
		GameData.newGame();
		party = GameData.battleParty;
		hero = GameData.heroes[0];
		hero.baseMinDamage = 400;
		hero.baseMaxDamage = 400;
		hero.baseHitChance = 100;
		// The base values only take effect once refreshStats derives the working stats from them.
		hero.refreshStats();
	}

	@Test
	public void aWonBattleGivesExpGoldAndDropsAndALevelUpTeachesTheLevelsSkill() {
		EnemyTeam team = new EnemyTeam(0);
		team.loadEnemyTeam();
		Enemy enemy = GameData.enemies[team.unitIds[0]];
		hero.level = 2;
		// One point short of expTable[2], so the exp from any won fight lifts the hero from level
		// 2 to 3.
		hero.exp = GameData.expTable[2] - 1;
		int gold = party.gold;
		int drops = party.getItemCount(1, enemy.dropTable[0]);

		assertEquals(0, Play.battle(0, 1, ATTACK, Play.FIRE));

		assertTrue(party.gold > gold);
		assertEquals(drops + 1, party.getItemCount(1, enemy.dropTable[0]));
		assertEquals(3, hero.level);
		assertTrue(GameUtils.containsShort(GameData.levelSkills[hero.job][3], hero.skillIds));
		// A finished fight must clear the shared battle field.
		assertTrue(GameState.battle == null);
	}

	@Test
	public void aHitGivesItsTargetTheSameRageWhoeverStruckBefore() {
		// The first fight runs with a larger rage cap. After that the cap, rage and sprites are
		// reset, and one direct hit must give the same 10 rage as from a fresh start.
		hero.maxRageBase = 300;
		hero.refreshStats();
		assertEquals(0, Play.battle(0, 1, ATTACK, Play.FIRE));

		hero.maxRageBase = 100;
		hero.refreshStats();
		hero.rage = 0;
		hero.shownDodge = 0;
		hero.sprite = new Actor(hero.spriteName, 0, true);
		hero.effectSprite = new Actor("a_fx", 0, true);
		hero.actionSprite = new Actor("a_act", 0, true);
		Enemy enemy = new Enemy(GameData.enemies[0]);
		enemy.refreshStats();
		// Flag 0x40 is set only around the direct attack and cleared again so that later fights
		// start without it.
		GameState.battleFlags = 0x40;
		enemy.attack(hero, 1, false);
		GameState.battleFlags = 0;
		assertEquals(10, hero.rage);
	}

	@Test
	public void aLostBattleReturnsTwo() {
		hero.baseMinDamage = 0;
		hero.baseMaxDamage = 0;
		hero.maxHp = 1;
		hero.baseDodge = 0;
		hero.refreshStats();
		// A hero with no damage and 1 hp, whose only key is RIGHT_SOFT, must lose the fight and
		// die.
		assertEquals(2, Play.battle(0, 0x40, new int[] { Play.RIGHT_SOFT }, Play.RIGHT_SOFT));
		assertFalse(hero.alive);
	}

	@Test
	public void aSkillCostsItsMpStrikesAndItsStatusHolds() {
		Item skill = StageData.loadRecord(2, hero.skillIds[0]);
		assertEquals(0, Play.battle(0, 1, SKILL, Play.FIRE));
		// Mp ends at the cap plus mpFlat, so the cost is stored as a negative number: with a cap
		// of 50 and mpFlat of -10, the hero keeps 40.
		assertEquals(hero.mpCap + skill.mpFlat, hero.mp);

		Item freeze = StageData.loadRecord(2, 12);
		// Set to 200 so that applyStatus freezes the enemy in this test, which the chillTurns
		// check then confirms.
		freeze.freezeChance = 200;
		Enemy enemy = new Enemy(GameData.enemies[0]);
		enemy.refreshStats();
		enemy.applyStatus(freeze);
		assertEquals(freeze.freezeTurns, enemy.chillTurns);
		assertFalse(enemy.canAct(18));
	}

	@Test
	public void anItemUsedInBattleLeavesTheStock() {
		// The stock becomes three of item 2, so item 2 is the only entry the ITEM keys can pick.
		party.itemIds = new short[] { 2 };
		party.itemCounts = new short[] { 3 };
		assertEquals(0, Play.battle(0, 1, ITEM, Play.FIRE));
		assertEquals(2, party.getItemCount(1, 2));
	}

	@Test
	public void fleeingIsRefusedUnderFlag4AndAllowedWithout() {
		int flee = -1;
		// Takes the lowest kind-1 record that allows fleeing; the loop relies on such a record
		// existing.
		for (int i = 0; flee < 0; i++) {
			if (StageData.loadRecord(1, i).fleeable) {
				flee = i;
			}
		}
		party.itemIds = new short[] { (short) flee };
		party.itemCounts = new short[] { 1 };
		// Under flag 4 the flee is refused: the fight ends in a win and the item stays in stock.
		// Without the flag it returns 1 and the item is used.
		assertEquals(0, Play.battle(0, 4, ITEM, Play.FIRE));
		assertEquals(1, party.getItemCount(1, flee));
		assertEquals(1, Play.battle(0, 0, ITEM, Play.FIRE));
		assertEquals(0, party.getItemCount(1, flee));
	}
}
