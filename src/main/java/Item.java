/**
 * One record of the equipment (table 0), item (table 1) or skill (table 2) data,
 * as StageData.buildRecord fills it for the table and record type.
 */
public class Item {
	// Header shared by every record: the record type, its name, description and id
	public int type;
	public String itemName;
	public String description;
	/**
	 * Equals the record's index in its table; the data test checks this for every record.
	 */
	public short itemId;

	// Common
	public int count;
	/** Item kind; for equipment the slot it is worn in. */
	public int kind;
	/**
	 * Every equipment record (table 0) has a positive price.
	 */
	public int price;
	public int levelReq;
	/**
	 * Field defaults, kept when buildRecord does not set them; 4 lies outside the hero jobs 0 to
	 * 3.
	 */
	public int classReq = 4;
	public int genderReq = 2;
	public boolean canUseWhenDead;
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
	/**
	 * Both are animation indexes into the a_fx sprite and must stay below its animation count.
	 */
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
	public int freezeChance, freezeTurns, burnChance, burnTurns, confuseChance, confuseTurns;
	public int armourRatePct, damageRatePct;
	public int buffTurns, buffHpPct, buffHpFlat, buffRagePct, buffRageFlat;
	/** Skill costs (negative) and, for equipment and passive skills, bonuses. */
	public int hpPct, hpFlat, mpPct, mpFlat, ragePct, rageFlat;

	// Bonuses of equipment and passive skills
	public int maxHpRatio, maxMpRatio, hpCapRatio, mpCapRatio;
	public int minDamageFlat, maxDamageFlat, armourFlat, dodgeFlat, critFlat, hitFlat, hitBonus;
}
