/*
 * Enemy combatant whose reward, drop tables and per-skill chances are read from a stream after the
 * shared Fighter fields. Battle flag bit 0x40 multiplies loaded base damage by ten and makes every
 * affordable skill roll succeed. An automatic turn stores the first skill that passes in
 * chosenSkill, which selectSkill then returns. A fatal hit from the player party hands rewards to
 * that party.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Enemy extends Fighter {
	public int goldReward;
	public short tier;
	public short[] dropTable;
	public short[] rareTable;
	public short[] itemDropChances;
	public short[] equipDropChances;
	public short[] skillChances;

	public short chosenSkill = 0;

	public Enemy() {
	}

	public Enemy(Enemy source) {
		super(source);
		this.goldReward = source.goldReward;
		this.tier = source.tier;
		this.dropTable = GameUtils.cloneShorts(source.dropTable);
		this.itemDropChances = GameUtils.cloneShorts(source.itemDropChances);
		this.rareTable = GameUtils.cloneShorts(source.rareTable);
		this.equipDropChances = GameUtils.cloneShorts(source.equipDropChances);
		this.skillChances = GameUtils.cloneShorts(source.skillChances);
	}

	public void onAttacked(UnitGroup ownSide, UnitGroup attackerSide,
			Fighter attacker) {
		// A surviving enemy ignores the hit.
		if (this.hp > 0) {
			return;
		}

		this.sprite.setIdle(false);
		this.playAnim(1);
		// Rewards go out only when the player party is the attacking side; a non-hero attacker
		// passes null as the recipient.
		if (attackerSide == GameData.battleParty) {
			if (attacker instanceof Hero) {
				GameData.battleParty.applyRewards(this, (Hero) attacker);
			} else {
				GameData.battleParty.applyRewards(this, null);
			}
		}
	}

	public void readFrom(DataInputStream ds) {
		super.readFrom(ds);
		if ((GameState.battleFlags & 0x40) != 0) {
			this.baseMaxDamage *= 10;
			this.baseMinDamage *= 10;
		}

		// MP and rage caps are not read from the stream; e.g. level 3 gives 3*20+140 = 200 MP.
		this.maxMpBase = this.level * 20 + 140;
		this.maxRageBase = 100;

		try {
			this.goldReward = ds.readShort();
			this.tier = ds.readShort();
			// Each table is a short count followed by that many shorts, and a zero count gives an
			// empty array.
			this.dropTable = new short[ds.readShort()];
			int i = 0;

			for (i = 0; i < this.dropTable.length; ++i) {
				this.dropTable[i] = ds.readShort();
			}

			this.itemDropChances = new short[ds.readShort()];

			for (i = 0; i < this.itemDropChances.length; ++i) {
				this.itemDropChances[i] = ds.readShort();
			}

			this.rareTable = new short[ds.readShort()];

			for (i = 0; i < this.rareTable.length; ++i) {
				this.rareTable[i] = ds.readShort();
			}

			this.equipDropChances = new short[ds.readShort()];

			for (i = 0; i < this.equipDropChances.length; ++i) {
				this.equipDropChances[i] = ds.readShort();
			}

			this.skillChances = new short[ds.readShort()];

			for (i = 0; i < this.skillChances.length; ++i) {
				this.skillChances[i] = ds.readShort();
			}

			// Three trailing shorts are consumed so the stream ends past this enemy's record.
			ds.readShort();
			ds.readShort();
			ds.readShort();
		} catch (IOException e) {
		}

	}

	public void applyStats() {
		super.applyStats();
		// Enemies start full: hp, mp and rage are set to the caps the superclass just computed.
		this.hp = this.hpCap;
		this.mp = this.mpCap;
		this.rage = this.rageCap;
	}

	public int selectActionType(boolean bAuto) {
		int i;

		if (bAuto) {
			// skillChances[i] pairs with skillIds[i]. Confusion ends the search at once; otherwise
			// the first skill that passes both its roll and checkCost returns 3, and anything else
			// returns 0.
			if (this.skillChances.length > 0) {
				for (i = 0; i < this.skillChances.length; i++) {
					if (this.confusedTurns > 0) {
						break;
					}
					if (((GameUtils.randomBelow(99) < this.skillChances[i])
							|| (GameState.battleFlags & 0x40) != 0)
							&& this.checkCost(2,
									StageData.loadRecord(2,
											this.skillIds[i]))) {
						this.chosenSkill = this.skillIds[i];
						return 3;
					}
				}
			}
		}

		return 0;
	}

	public void setAnimation(int state) {
		// Battle states 3 and 13 share sprite state 3, states 5, 8 and 12 play sprite state 0 with
		// the first flag set, and state 6 reuses state 0.
		switch (state) {
		case 0:
			this.sprite.setState(state, false, false, true, false, this.screenX,
					this.screenY);
			break;
		case 1:
			this.sprite.setState(state, true, false, false, false, this.screenX,
					this.screenY);
			break;
		case 3:
		case 13:
			this.sprite.setState(3, false, false, false, false, this.sprite.posX,
					this.sprite.posY);
			break;
		case 5:
		case 8:
		case 12:
			this.sprite.setState(0, true, false, false, false, this.sprite.posX,
					this.sprite.posY);
			break;
		case 6:
			this.setAnimation(0);
			break;
		default:
			this.sprite.setState(state, false, false, false, false,
					this.sprite.posX, this.sprite.posY);
		}

	}

	public Item selectSkill(boolean bAuto) {
		return StageData.loadRecord(2, this.chosenSkill);
	}

	public Item selectItem(UnitGroup friendlies, boolean isRandom) {
		return null;
	}
}
