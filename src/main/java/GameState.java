import javax.microedition.lcdui.Image;

/**
 * A battle between the party and an enemy team.
 */
public class GameState {
	/** The battle under way; null outside one. */
	public static GameState battle;
	/** 2 once a side is down or has fled. */
	public static int flowState;
	/** The flags the battle was started with: 0x4 no fleeing, 0x40 the enemies cannot be hurt. */
	public static int battleFlags;
	/** Party places, for one to three members. */
	public static final int[][] partyPlaces = { { 180, 150 }, { 196, 170 }, { 180, 190 }, { 196, 210 },
		{ 180, 230 } };
	/** Enemy places, for one to five enemies. */
	public static final int[][] enemyPlaces = { { 56, 190 }, { 56, 165 }, { 56, 215 }, { 48, 150 }, { 64, 190 },
		{ 48, 230 }, { 40, 150 }, { 72, 175 }, { 40, 205 }, { 72, 230 }, { 36, 145 }, { 76, 167 }, { 36, 190 },
		{ 76, 213 }, { 36, 235 } };
	/** Skills whose second use in a battle brings on skill 111. */
	public static int[] comboSkillIds = { 9, 10, 11, 15, 16, 17, 21, 22, 23, 27, 28, 29 };

	/** The enemy team: the side the heroes strike. */
	public UnitGroup enemySide;
	/** The party, as the enemies see it. */
	public UnitGroup partySide;
	/** The party, played by the player. */
	public BattleParty playerGroup;
	public boolean comboSkillUsed;
	public Image background;
	private String backgroundName = StageScene.backgroundPath;

	/** Names the background the next battle is fought on; empty keeps the stage's own. */
	public void setBackground(String name) {
		if (name != null && name.length() > 0) {
			// Resource paths need a leading '/'.
			backgroundName = name.startsWith("/") ? name : "/" + name;
		}
	}

	/** A patrolling enemy's battle; returns 2 when the party lost. */
	public int start(int team, int flags, int arg) {
		return fight(team, flags, arg);
	}

	/** Fights enemy team {@code team}: 0 won, 1 fled, 2 lost. */
	public int fight(int team, int flags, int arg) {
		// battle is set before the sides exist. GameUi.inBattle stays false, and the field is not
		// drawn, until enemySide and playerGroup are assigned below.
		battleFlags = flags;
		flowState = 0;
		battle = this;
		GameData.inBattle = true;
		// Enemy records are read again for each battle, and each unit is a new Enemy copied from
		// its record.
		GameData.loadEnemies();
		EnemyTeam enemies = new EnemyTeam(team);
		enemies.loadEnemyTeam();
		for (int i = 0; i < enemies.units.length; i++) {
			enemies.units[i] = new Enemy(GameData.enemies[enemies.unitIds[i]]);
			enemies.units[i].refreshStats();
		}
		BattleParty party = GameData.battleParty;
		party.refreshMembers();
		party.refreshUnits();
		enemies.refreshUnits();
		enemySide = enemies;
		partySide = party;
		playerGroup = party;
		giveSprites(enemies, true);
		giveSprites(party, false);
		// backgroundName is not reset after a battle, so a name from setBackground holds for the
		// following battles too.
		background = GameData.loadImage(backgroundName);
		enemies.initFormation(enemyPlaces);
		party.initFormation(partyPlaces);
		GameUi.setHudTitle("战斗开始");
		GameUi.drawTransition(10);

		// The party acts first. The enemies' turn is skipped when the party's turn already ended
		// the battle.
		while (flowState != 2) {
			party.performTurn(enemies, false);
			advance();
			if (flowState != 2) {
				enemies.performTurn(party, true);
				advance();
			}
		}

		// 1 (fled) is what is left when both sides still stand. When both are down, the party's
		// loss wins.
		int result = 1;
		if (party.countAlive() == 0) {
			result = 2;
		} else if (enemies.countAlive() == 0) {
			result = 0;
		}
		GameUi.setHudTitle(result == 0 ? "战斗胜利" : (result == 2 ? "战斗失败" : "逃跑成功"));
		GameUi.drawTransition(10);
		if (result == 0) {
			party.settleBattle();
		}
		enemies.release();
		party.release();
		// Cleared so the next battle does not end on its first advance.
		party.finished = false;
		background = null;
		GameUi.setHudTitle(null);
		GameUi.selectedHero = null;
		// With battle null, GameUi.inBattle is false again and the screens stop drawing the field.
		battle = null;
		battleFlags = 0;
		GameData.inBattle = false;
		GameCanvas.resetKeys();
		return result;
	}

	private void giveSprites(UnitGroup side, boolean left) {
		for (int i = 0; i < side.units.length; i++) {
			Fighter unit = side.units[i];
			unit.waitingAnim = left;
			unit.sprite = new Actor(unit.spriteName, 0, true);
			unit.effectSprite = new Actor("a_fx", 0, true);
			unit.actionSprite = new Actor("a_act", 0, true);
		}
	}

	/** Redraws the field and ends the battle once a side is down or has fled. */
	public void advance() {
		GameUi.drawTransition(1);
		if (enemySide.countAlive() == 0 || partySide.countAlive() == 0
			|| (playerGroup.finished && (battleFlags & 4) == 0)) {
			flowState = 2;
		}
	}

	/** Puts every fighter back in its place and in view after a skill moved or hid it. */
	public void prepareTurn() {
		UnitGroup[] sides = { enemySide, partySide };
		for (int s = 0; s < sides.length; s++) {
			for (int i = 0; i < sides[s].units.length; i++) {
				Fighter unit = sides[s].units[i];
				unit.sprite.posX = unit.screenX;
				unit.sprite.posY = unit.screenY;
				unit.effectSprite.posX = unit.screenX;
				unit.effectSprite.posY = unit.screenY;
				// A fallen hero stays drawn; a fallen enemy does not.
				unit.sprite.idle = unit.alive || unit instanceof Hero;
			}
		}
	}

	/** Ends a side's turn: the status effects show on the fighters that keep them. */
	public void release() {
		prepareTurn();
		UnitGroup[] sides = { enemySide, partySide };
		for (int s = 0; s < sides.length; s++) {
			for (int i = 0; i < sides[s].units.length; i++) {
				sides[s].units[i].updateStatusAnim();
			}
		}
		GameUi.setHudTitle(null);
	}
}
