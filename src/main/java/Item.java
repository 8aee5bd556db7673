/**
 * One record of the equipment (table 0), item (table 1) or skill (table 2) data.
 * StageData.buildRecord fills the raw columns of a record; bind() hands them to
 * the names the game reads, per table and record type.
 */
public class Item {
	// Header shared by every record
	public int type;
	public String title;
	public String description;
	public short code;

	// Raw columns, as StageData.buildRecord fills them
	public byte stat1, stat2, stat3, stat4, stat5, stat6, stat7, stat8, stat9, stat10;
	public byte stat11, stat12, stat13, stat14, stat15, stat16, stat17, stat18, stat19, stat20;
	public byte stat21, stat22, stat23, stat24, stat25, stat26, stat27, stat28, stat29, stat30, stat31;
	public short shortA, shortB, shortC, shortD, shortE, shortF, shortG, shortH, shortI, shortJ, shortK, shortL;
	public short shortM, shortN, shortO, shortP, shortQ, shortR, shortS, shortT, shortU, shortV, shortW;
	public boolean boolA, boolB, boolC, boolD, boolE, boolF, boolG, boolH, boolI, boolJ, boolK, boolL;
	public byte flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8, flag9, flag10, flag11, flag12, flag13;
	public String textC, textD, textE;
	public short[] gridA, gridB;
	public byte[] extraRow;
	public byte penultimate, last;

	// Common
	public short itemId;
	public String itemName;
	public String skillName;
	public int count;
	/** Item kind; for equipment the slot it is worn in. */
	public int kind;
	public int price;
	public int levelReq;
	public int classReq = 4;
	public int genderReq = 2;
	public boolean canUseWhenDead;
	public int effectType;
	public int targetMode;
	public int targetCount = 1;

	// Items
	public short skillId;
	public boolean battleUsable;
	public boolean fleeable;
	public boolean skipReset;
	public boolean reviveFlag;
	public int hpDeltaPct, hpDeltaFlat, mpDeltaPct, mpDeltaFlat, rageDeltaPct, rageDeltaFlat;
	public boolean clearsChill, clearsBurn, clearsFreeze;

	// Skills
	public int prereqId = -1;
	public int skillLevelReq;
	public int hitOrder;
	public int castAnimId;
	public int hitAnimId;
	public int animDelay;
	public int screenEffect;
	public int textColorMode;
	public boolean followUp;
	public boolean resetOwnSprites;
	public boolean resetFoeSprites;
	public int damageBonusPct;
	public int defenseIgnore;
	public int freezeChance, freezeTurns, burnChance, burnTurns, chillChance, chillTurns;
	public int chillRatePct, damageRatePct;
	public int buffTurns, buffHpPct, buffHpFlat, buffRagePct, buffRageFlat;
	/** Skill costs (negative) and, for equipment and passive skills, bonuses. */
	public int hpPct, hpFlat, mpPct, mpFlat, ragePct, rageFlat;

	// Bonuses of equipment and passive skills
	public int maxHpRatio, maxMpRatio, hpCapRatio, mpCapRatio;
	public int curHpFlat, curMpFlat, atkFlat, defFlat, spdFlat, critFlat, critBonus;

	/** Names the raw columns of a record of the given table. */
	public void bind(int table) {
		itemId = code;
		itemName = title;
		skillName = title;
		effectType = type;
		switch (table) {
		case 0: // equipment
			kind = stat1;
			classReq = stat2;
			genderReq = stat3;
			levelReq = stat4;
			maxHpRatio = stat5;
			maxMpRatio = stat6;
			hpCapRatio = stat7;
			mpCapRatio = stat8;
			critBonus = stat9;
			hpFlat = shortG;
			mpFlat = shortH;
			rageFlat = shortI;
			curHpFlat = shortA;
			curMpFlat = shortB;
			atkFlat = shortJ;
			defFlat = shortK;
			spdFlat = shortL;
			critFlat = shortM;
			price = shortN;
			break;
		case 1: // items: 0 restoring, 1 skill book, 2 curing or fleeing, 3 story item
			price = shortA;
			levelReq = shortB;
			switch (type) {
			case 0:
				kind = stat12;
				targetCount = stat13;
				hpDeltaPct = stat14;
				mpDeltaPct = stat15;
				hpDeltaFlat = shortC;
				mpDeltaFlat = shortD;
				rageDeltaFlat = shortE;
				reviveFlag = boolA;
				canUseWhenDead = boolA;
				skipReset = boolB;
				battleUsable = boolB;
				targetMode = flag4;
				break;
			case 1:
				kind = stat1;
				skillId = shortF;
				classReq = flag3;
				break;
			case 2:
				kind = stat12;
				clearsChill = boolC;
				clearsBurn = boolD;
				clearsFreeze = boolE;
				fleeable = boolF;
				battleUsable = boolA;
				skipReset = true;
				targetMode = flag4;
				break;
			case 3:
				kind = flag5;
				break;
			}
			break;
		case 2: // skills: 0 striking, 1 strengthening, 2 passive
			prereqId = (short) (penultimate << 8 | last & 0xff);
			switch (type) {
			case 0:
			case 1:
				targetMode = stat16;
				targetCount = stat17;
				hitOrder = stat18;
				castAnimId = stat19;
				skillLevelReq = stat12;
				animDelay = stat23;
				hpFlat = shortP;
				mpFlat = shortQ;
				rageFlat = shortS;
				followUp = boolH;
				resetOwnSprites = boolI;
				resetFoeSprites = boolJ;
				reviveFlag = boolK;
				textColorMode = flag4;
				screenEffect = flag9;
				hpPct = flag10;
				mpPct = flag11;
				ragePct = flag12;
				if (type == 0) {
					hitAnimId = stat20;
					damageBonusPct = stat21;
					defenseIgnore = stat22;
					freezeChance = stat3;
					freezeTurns = stat4;
					burnChance = stat5;
					burnTurns = stat6;
					chillChance = stat7;
					chillTurns = stat8;
				} else {
					hitAnimId = stat24;
					buffTurns = stat25;
					buffHpPct = stat26;
					buffRagePct = stat27;
					chillRatePct = stat28;
					damageRatePct = stat29;
					buffHpFlat = shortT;
					buffRageFlat = shortU;
				}
				break;
			case 2:
				skillLevelReq = stat16;
				maxHpRatio = stat30;
				maxMpRatio = stat31;
				hpCapRatio = stat28;
				mpCapRatio = stat29;
				critBonus = stat23;
				hpFlat = shortG;
				mpFlat = shortH;
				rageFlat = shortI;
				atkFlat = shortJ;
				defFlat = shortK;
				spdFlat = shortL;
				critFlat = shortM;
				curHpFlat = shortN;
				curMpFlat = shortW;
				break;
			}
			break;
		}
	}
}
