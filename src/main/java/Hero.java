/*
 * Player hero: a Fighter extended with per-level growth rates, permanent bonus stats, five
 * equipment slots and a skill-id list that can grow. resetStats rebuilds stats in a fixed order:
 * the superclass base first, then the bonuses, then each equipped item record, then each skill
 * record of type 2. addExp spends exp against GameData.expTable, applies growth and learns level
 * skills. save and restore write and read the progress fields in the same fixed order. Equipping
 * and item use go through checkCost, which leaves a reason in lastMessage whenever it refuses.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Hero extends Fighter {
	/**
	 * Persisted as the last field of save and restore.
	 */
	boolean inLineUp;
	public short critRate;

	private short gender;
	public short job;
	private short hpGrowth;
	private short mpGrowth;
	private short rageGrowth;
	private short minDamageGrowth;
	private short maxDamageGrowth;
	private short armourGrowth;
	private short dodgeGrowth;
	private short critGrowth;

	/**
	 * Permanent stat bonuses that resetStats adds on top of the base stats; they are kept across
	 * save and restore.
	 */
	public short bonusHp = 0;
	public short bonusMp = 0;
	public short bonusRage = 0;
	public short bonusMinDamage = 0;
	public short bonusMaxDamage = 0;
	public short bonusArmour = 0;
	public short bonusDodge = 0;
	public short bonusCrit = 0;

	/**
	 * Reset to zero by beginTurn.
	 */
	public int pendingExp = 0;

	/**
	 * Item id per equipment slot, with -1 for an empty slot; readFrom creates five empty slots.
	 */
	public short[] equipIds;

	public void onAttacked(UnitGroup attackers, UnitGroup defenders,
			Fighter defender) {
		// Only a lethal hit triggers the animation; 7 is also the state that setAnimation forces
		// for dead heroes.
		if (this.hp > 0) {
			return;
		}

		this.setAnimation(7);
	}

	public void addExp(int amount) {
		// Dead heroes take no exp, and neither does a hero whose level has reached the last
		// expTable index.
		if (this.alive && this.level < GameData.expTable.length - 1) {
			this.exp += amount;
			StringBuffer skillLearnLog = new StringBuffer();
			int[] beforeStats = this.getCombatStats();
			short startLevel = this.level;

			// Each pass spends expTable[level] and raises level by one, so one gain can cross
			// several levels; e.g. exp 50 against thresholds 30 then 40 gives one level with 20
			// exp left.
			while (this.exp >= GameData.expTable[this.level]) {
				// At maxLevel the tip is shown and the loop ends, keeping the surplus exp.
				if (this.level >= GameData.maxLevel) {
					GameUi.showMaxLevelTip(GameData.graphics, 4);
					if (this.level >= GameData.maxLevel) {
						break;
					}
				} else {
					this.exp -= GameData.expTable[this.level];
					++this.level;

					// Reaching the last expTable index clamps exp to the final threshold and stops
					// the loop.
					if (this.level < GameData.expTable.length - 1) {
						this.applyGrowth();
						this.refreshStats();
						this.beginTurn();
						// levelSkills is indexed by job, then by the new level, and -1 means no
						// skill at that level. Each learned skill's message is appended with '|'
						// as a separator for the level-up dialog.
						short skillId = GameData.levelSkills[this.job][this.level];
						if (skillId != -1) {
							this.learnSkill(skillId);
							skillLearnLog.append(this.lastMessage);
							skillLearnLog.append('|');
							continue;
						}
					} else {
						this.exp = GameData.expTable[GameData.expTable.length - 1];
						break;
					}
				}
			}

			if (this.level > startLevel) {
				GameUi.showTextDialog(GameData.graphics, this.name + "升级了", startLevel + "级->" +
						this.level + "级|" + skillLearnLog.toString(), true);
				// The stat panel shows getCombatStats after minus before, so only the gains
				// appear.
				int[] afterStats = this.getCombatStats();
				for (int i = 0; i < afterStats.length; ++i) {
					afterStats[i] -= beforeStats[i];
				}

				GameUi.showStatChange(GameData.graphics, afterStats, true,
						this.job, true);
			}

			// Runs even when no level was gained.
			GameUi.drawTransition(1);
		}
	}
		
	public void applyGrowth() {
		// HP growth adds a random offset from randomInt(-1, 1) each level; every other stat grows
		// by its fixed amount.
		this.maxHp += this.hpGrowth + GameUtils.randomInt(-1, 1);
		this.maxMpBase += this.mpGrowth;
		this.maxRageBase += this.rageGrowth;
		this.baseMinDamage += this.minDamageGrowth;
		this.baseMaxDamage += this.maxDamageGrowth;
		this.baseArmour += this.armourGrowth;
		this.baseDodge += this.dodgeGrowth;
		this.baseCritChance += this.critGrowth;
	}
	
	/**
	 * Applies several levels of growth at once without the HP randomness; restore uses it to
	 * rebuild a saved level. E.g. times 3 with hpGrowth 12 adds 36 HP.
	 */
	public void applyGrowthTimes(int times) {
		this.maxHp += times * this.hpGrowth;
		this.maxMpBase += times * this.mpGrowth;
		this.maxRageBase += times * this.rageGrowth;
		this.baseMinDamage += times * this.minDamageGrowth;
		this.baseMaxDamage += times * this.maxDamageGrowth;
		this.baseArmour += times * this.armourGrowth;
		this.baseDodge += times * this.dodgeGrowth;
		this.baseCritChance += times * this.critGrowth;
	}

	private void applyItemBonus(Item item) {
	       // Flat and maxHp/maxMp ratio bonuses go on first, and the cap ratios then scale the
	       // already raised caps. E.g. hpCap 100, hpFlat 20 and hpCapRatio 10 give 120, then 132;
	       // integer division truncates.
	       this.hpCap += item.hpFlat + item.maxHpRatio * this.maxHp / 100;
	       this.mpCap += item.mpFlat + item.maxMpRatio * this.maxMpBase / 100;
	       this.rageCap += item.rageFlat;
	       this.hpCap += item.hpCapRatio * this.hpCap / 100;
	       this.mpCap += item.mpCapRatio * this.mpCap / 100;
	       this.curMinDamage += item.minDamageFlat;
	       this.curMaxDamage += item.maxDamageFlat;
	       this.curArmour += item.armourFlat;
	       this.curDodge += item.dodgeFlat;
	       this.curCritChance += item.critFlat;
	       this.curHitChance += item.hitFlat + item.hitBonus;
	}

	public void resetStats() {
		// The superclass resets caps and current stats first, and every addition below builds on
		// that base.
		super.resetStats();
		this.hpCap += this.bonusHp;
		this.mpCap += this.bonusMp;
		this.rageCap += this.bonusRage;
		this.curMinDamage += this.bonusMinDamage;
		this.curMaxDamage += this.bonusMaxDamage;
		this.curArmour += this.bonusArmour;
		this.curDodge += this.bonusDodge;
		this.curCritChance += this.bonusCrit;
		
		for (int i = 0; i < this.equipIds.length; ++i) {
			if (this.equipIds[i] > -1) {
				this.applyItemBonus(StageData.loadRecord(0, this.equipIds[i]));
			}
		}

		// Only skill records of type 2 add stat bonuses here; other types contribute nothing.
		for (int i = 0; i < this.skillIds.length; ++i) {
			if (this.skillIds[i] > -1) {
				Item skillItem = StageData.loadRecord(2, this.skillIds[i]);
				if (skillItem.type == 2) {
					this.applyItemBonus(skillItem);
				}
			}
		}
	}

	public void beginTurn() {
		super.beginTurn();
		this.pendingExp = 0;
	}

	public void readFrom(DataInputStream ds) {
		// The reads below fix the hero record layout after the Fighter fields, so their order must
		// not change.
		super.readFrom(ds);

		try {
			this.maxMpBase = ds.readShort();
			this.maxRageBase = ds.readShort();
			// Only the low byte of the short is kept, sign-extended.
			this.gender = (short) (byte) ds.readShort();
			this.critRate = ds.readShort();
			this.mpGrowth = ds.readShort();
			this.job = ds.readShort();
			this.minDamageGrowth = ds.readShort();
			this.maxDamageGrowth = ds.readShort();
			this.armourGrowth = ds.readShort();
			this.dodgeGrowth = ds.readShort();
			this.critGrowth = ds.readShort();
			this.hpGrowth = ds.readShort();
			// The equipment-type list is read past, and equipIds is always five slots that all
			// start empty.
			int equipTypeCount = ds.readShort();

			for (int i = 0; i < equipTypeCount; ++i) {
				ds.readShort();
			}

			this.equipIds = new short[5];
			int i;
			for (i = 0; i < this.equipIds.length; this.equipIds[i++] = -1)
				;

			// A short-counted list and then a UTF string follow; they are consumed here so the
			// stream moves past them.
			short count = ds.readShort();
			int[] values = new int[count];

			for (i = 0; i < values.length; values[i++] = ds.readShort())
				;

			ds.readUTF();
		} catch (IOException e) {
		}
	}

	/**
	 * Writes progress in the order restore reads it back. Array lengths and level go out as single
	 * bytes, which readByte returns as signed values, so they read back correctly only up to 127.
	 */
	public void save(DataOutputStream ds) {
		try {
			ds.writeByte(this.equipIds.length);
			int i;
			for (i = 0; i < this.equipIds.length; ++i) {
				ds.writeShort(this.equipIds[i]);
			}

			ds.writeByte(this.skillIds.length);
			for (i = 0; i < this.skillIds.length; ++i) {
				ds.writeShort(this.skillIds[i]);
			}

			ds.writeByte(this.level);
			ds.writeInt(this.exp);
			ds.writeShort(this.bonusMinDamage);
			ds.writeShort(this.bonusMaxDamage);
			ds.writeShort(this.bonusArmour);
			ds.writeShort(this.bonusCrit);
			ds.writeShort(this.bonusDodge);
			ds.writeShort(this.bonusHp);
			ds.writeShort(this.bonusMp);
			ds.writeShort(this.bonusRage);
			ds.writeShort(this.baseChillResist);
			ds.writeShort(this.curChillResist);
			ds.writeShort(this.maxHp);
			ds.writeShort(this.hp);
			ds.writeShort(this.mp);
			ds.writeShort(this.rage);
			ds.writeBoolean(this.inLineUp);
		} catch (IOException e) {
		}

	}

	public void restore(DataInputStream ds) {
		try {
			this.equipIds = new short[ds.readByte()];

			int i;
			for (i = 0; i < this.equipIds.length; ++i) {
				this.equipIds[i] = ds.readShort();
			}

			this.skillIds = new short[ds.readByte()];

			for (i = 0; i < this.skillIds.length; ++i) {
				this.skillIds[i] = ds.readShort();
			}

			this.level = ds.readByte();
			// Adds growth for (level - baseLevel) levels to the stats held before the call; e.g.
			// saved level 5 over baseLevel 1 applies growth four times.
			this.applyGrowthTimes(this.level - this.baseLevel);

			this.exp = ds.readInt();
			this.bonusMinDamage = ds.readShort();
			this.bonusMaxDamage = ds.readShort();
			this.bonusArmour = ds.readShort();
			this.bonusCrit = ds.readShort();
			this.bonusDodge = ds.readShort();
			this.bonusHp = ds.readShort();
			this.bonusMp = ds.readShort();
			this.bonusRage = ds.readShort();
			this.baseChillResist = ds.readShort();
			this.curChillResist = ds.readShort();
			// The saved maxHp replaces the value that growth just computed.
			this.maxHp = ds.readShort();
			// Stats are refreshed and the turn begun before hp, mp and rage are read, so those
			// three come straight from the save.
			this.refreshStats();
			this.beginTurn();
			this.hp = ds.readShort();
			this.mp = ds.readShort();
			this.rage = ds.readShort();
			// A saved hp of zero marks the hero dead.
			if (this.hp == 0) {
				this.alive = false;
			}

			this.inLineUp = ds.readBoolean();
		} catch (IOException e) {
		}

	}

	public int selectActionType(boolean bAuto) {
		GameUi.setHudTitle("选择出手方式");
		// Auto mode always picks action type 0; otherwise the menu's choice is returned.
		return bAuto ? 0 : GameUi.showActionMenu(this);
	}

	public void setAnimation(int state) {
		// Dead heroes always show state 7, whatever was requested.
		if (!this.alive)
			state = 7;
		switch (state) {
		case 0:
			this.sprite.setState(state, false, false, true, false, this.screenX,
					this.screenY);
			// Below one third of hpCap the idle sprite switches to state 6; e.g. hpCap 90 switches
			// at hp 29 or less.
			if (this.hp < this.hpCap / 3) {
				this.sprite.setState(6, false, false, true, false,
						this.screenX, this.screenY);
			}
			break;
		case 3:
			this.sprite.setState(3, false, false, false, false,
					this.sprite.posX, this.sprite.posY);
			break;
		case 13:
			this.sprite.setState(13, false, false, false, false,
					this.sprite.posX, this.sprite.posY);
			break;
		default:
			this.sprite.setState(state, false, false, false, false,
					this.sprite.posX, this.sprite.posY);
			break;
		}
	}

	public void learnSkill(int skillItemId) {	
		Item skill = StageData.loadRecord(2, skillItemId);
		// Three outcomes: a known id only sets a message; a held skill whose id equals the new
		// skill's prereqId is replaced in place as an upgrade; otherwise the id is appended and
		// the array grows by one.
		if (GameUtils.containsShort((short) skillItemId, this.skillIds)) {
			this.lastMessage = new StringBuffer().append("已经领悟").append(skill.itemName).toString();
		} else {
			int i;
			for (i = 0; i < this.skillIds.length; ++i) {
				if (this.skillIds[i] == skill.prereqId) {
					this.lastMessage = new StringBuffer().append(skill.itemName).append("等级提升").toString();
					this.skillIds[i] = (short) skillItemId;
					return;
				}
			}

			if (skill.type == 2) {
				this.lastMessage = new StringBuffer().append(skill.itemName).append("位成功打开").toString();
			} else {
				this.lastMessage = new StringBuffer().append("习得").append(skill.itemName).toString();
			}

			short[] skillIdsTemp = new short[this.skillIds.length + 1];
			GameUtils.copyArray(this.skillIds, 0, skillIdsTemp, 0, this.skillIds.length);
			skillIdsTemp[this.skillIds.length] = (short) skillItemId;
			this.skillIds = skillIdsTemp;
		}
	}

	public Item selectSkill(boolean bAuto) {
		// Auto mode returns skill record 0 whatever has been learned; the filtered list is used
		// only for a manual pick.
		Item[] skills = StageData.loadFilteredRecords(2, this.skillIds, 12582912);
		return bAuto ? StageData.loadRecord(2, 0) : GameUi.pickItem(skills, this, 2);
	}

	public Item[] getLearnedSkills() {
		Item[] result = new Item[this.skillIds.length];
		int count = 0;

		// Unset ids (-1) and type-2 records are skipped, then the result is trimmed to the count
		// found.
		for (int i = 0; i < this.skillIds.length; ++i) {
			if (this.skillIds[i] != -1) {
				Item item = StageData.loadRecord(2, this.skillIds[i]);
				if (item.type != 2) {
					result[count++] = item;
				}
			}
		}

		Item[] learned = new Item[count];
		for (int i = 0; i < learned.length; ++i) {
			learned[i] = result[i];
		}

		return learned;
	}

	public Item selectItem(UnitGroup friendlies, boolean isRandom) {
		Item[] items = GameData.battleParty
				.getMatchingItems(new int[] { 0, 2 }, true);

		return isRandom ? items[GameUtils.randomInt(0, items.length - 1)]
				: GameUi.pickItem(items, this, 1);
	}

	public void useItem(BattleParty party, Item item) {
		// Type 1 items teach their skillId, and every other type applies its effect. Either way
		// one unit leaves the party and stats are refreshed.
		if (item.type != 1) {
			this.applyItemEffect(party, item);
		} else {
			this.learnSkill(item.skillId);
		}
		party.removeItem(item.itemId, 1);

		this.refreshStats();
	}

	public int[] getCombatStats() {
		// Dodge and crit are divided by 100; e.g. curDodge 1250 shows as 12.
		return new int[] { this.curMinDamage, this.curMaxDamage, this.hpCap, this.mpCap,
				this.curArmour, this.curDodge / 100, this.curCritChance / 100 };
	}

	public int[] getBasicStats() {
		// The first six entries match getFullStats, which then appends hp and mp.
		return new int[] { this.shownMinDamage, this.shownMaxDamage, this.shownArmour,
				this.shownCritChance / 100, this.shownDodge / 100, this.rage };
	}

	public int[] getFullStats() {
		return new int[] { this.shownMinDamage, this.shownMaxDamage, this.shownArmour, this.shownCritChance / 100, this.shownDodge / 100, this.rage, this.hp, this.mp };
	}


	public Item getEquip(int equipType) {
		return this.equipIds[equipType] == -1 ? null : StageData
				.loadRecord(0, this.equipIds[equipType]);
	}

	/**
	 * Leaves out any candidate with the same id as excluded (null excludes nothing) and any piece
	 * checkCost refuses for this hero.
	 */
	public Item[] listUsable(Item excluded, int equipType) {
		Item[] candidates = GameData.battleParty
				.getMatchingEquipments(new int[] { equipType });
		Vector valid = new Vector();

		for (int i = 0; i < candidates.length; ++i) {
			if ((excluded == null || excluded.itemId != candidates[i].itemId)
					&& this
							.checkCost(0, candidates[i])) {
				valid.addElement(candidates[i]);
			}
		}

		Item[] result = new Item[valid.size()];
		for (int i = 0; i < result.length; ++i) {
			result[i] = (Item) valid.elementAt(i);
		}

		return result;
	}

	public int[] equipAt(int equipType, Item equipment) {
		// The old piece goes back to the party first. If the new piece fails checkCost, the old
		// piece is taken from the party again and null is returned with the slot unchanged.
		// Otherwise the result is getBasicStats after minus before; e.g. damage going from 10 to
		// 14 gives +4.
		int[] before = this.getBasicStats();

		short oldId = this.equipIds[equipType];
		if (oldId > -1) {
			GameData.battleParty.addEquipment(oldId, 1);
		}

		if (equipment == null) {
			this.equipIds[equipType] = -1;
		} else {
			if (!this.checkCost(0, equipment)) {
				GameData.battleParty.removeEquipment(oldId, 1);
				return null;
			}

			this.equipIds[equipType] = equipment.itemId;
			GameData.battleParty.removeEquipment(equipment.itemId, 1);
		}

		this.refreshStats();
		int[] after = this.getBasicStats();

		for (int i = 0; i < before.length; ++i) {
			after[i] -= before[i];
		}

		return after;
	}

	public int[] equipAtFull(int equipType, Item equipment) {
		// Same swap as equipAt, but the result comes from getFullStats. Only its first six entries
		// are differences, and hp and mp stay current values.
		int[] before = this.getBasicStats();

		short oldId = this.equipIds[equipType];
		if (oldId > -1) {
			GameData.battleParty.addEquipment(oldId, 1);
		}

		if (equipment == null) {
			this.equipIds[equipType] = -1;
		} else {
			if (!this.checkCost(0, equipment)) {
				GameData.battleParty.removeEquipment(oldId, 1);
				return null;
			}

			this.equipIds[equipType] = equipment.itemId;
			GameData.battleParty.removeEquipment(equipment.itemId, 1);
		}

		this.refreshStats();
		int[] after = this.getFullStats();

		for (int i = 0; i < before.length; ++i) {
			after[i] -= before[i];
		}

		return after;
	}

	public boolean checkCost(int itemType, Item item) {
		// Every refusal below sets lastMessage to its reason; a refusal from the superclass check
		// is returned as it is.
		if (!super.checkCost(itemType, item)) {
			return false;
		} else {
			if (itemType == 0) {
				// classReq 4 and genderReq 2 accept any hero.
				if (item.classReq != 4 && item.classReq != this.job) {
					this.lastMessage = "不能使用,专属";
					return false;
				}

				if (item.genderReq != 2 && this.gender != item.genderReq) {
					this.lastMessage = "不能使用,性别";
					return false;
				}
			} else if (itemType == 1 && item.type == 1) {
				if (item.classReq != 4 && item.classReq != this.job) {
					this.lastMessage = "不能使用,专属";
					return false;
				}

				Item skillItem = StageData.loadRecord(2, item.skillId);
				if (skillItem.skillLevelReq > this.level) {
					this.lastMessage = "使用级别不够";
					return false;
				}

				if (GameUtils.containsShort(item.skillId, this.skillIds)) {
					this.lastMessage = "已领悟此技能";
					return false;
				}

				if (skillItem.type != 2) {
					// skills come in groups of six levels
					int baseSkillId = item.skillId / 6 * 6;
					int skillOffset = item.skillId - baseSkillId;
					int i;
					for (i = skillOffset + 1; i < 6; ++i) {
						if (GameUtils.containsShort(
								(short) (baseSkillId + i), this.skillIds)) {
							this.lastMessage = "不可降级学习";
							return false;
						}
					}

					if (skillOffset > 0
							&& !GameUtils.containsShort(
									(short) skillItem.prereqId, this.skillIds)) {
						this.lastMessage = "请学习上级技能";
						return false;
					}
				}
			}

			// Applies to every item type: a dead hero may use only items flagged canUseWhenDead,
			// and the hero's level must reach levelReq.
			if (!this.alive && !item.canUseWhenDead) {
				this.lastMessage = "角色已经死亡";
				return false;
			} else if (this.level < item.levelReq) {
				this.lastMessage = "使用级别不够";
				return false;
			} else {
				return true;
			}
		}
	}

}
