/*
 * Keeps the player's side of a battle: the stock of items and equipment as pairs of id and count
 * arrays, gold, the hero roster, and the rewards gathered during a fight. While a battle runs,
 * applyRewards appends rolled drops to itemDrops and equipDrops and adds to pendingGold and each
 * hero's pendingExp. settleBattle then shows these totals and applies them, and clearTemp discards
 * them. Every add or removal rebuilds the stock arrays so the id and count arrays stay
 * index-aligned, and adding clamps counts to 0..99. members holds heroes with the first
 * memberCount as the party, and save and load use the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Battle-side party wrapper.
 */
public class BattleParty extends UnitGroup
{
	/**
	 * Party money; settleBattle adds pendingGold to it, and save and load write it as an int.
	 */
	public int gold = 0;
	/** Item IDs owned by the party. */
	public short[] itemIds;
	/** Item counts aligned with {@link #itemIds}. */
	public short[] itemCounts;
	/** Equipment IDs owned by the party. */
	public short[] equipIds;
	/** Equipment counts aligned with {@link #equipIds}. */
	public short[] equipCounts;
	/** Pending gold reward. */
	public short pendingGold;
	/** Pending item rewards. */
	public short[] itemDrops;
	/** Pending equipment rewards. */
	public short[] equipDrops;
	/** Party heroes in slot order; the first {@link #memberCount} are active. */
	public Hero[] members;
	/** Number of active members. */
	public int memberCount;

	/** Places units and resets the pending rewards. */
	public void initFormation(int[][] positions)
	{
		// The base call places sprites and resets the scheduler fields. The reward lists are then
		// cleared so a new battle starts with nothing pending; null is what applyRewards and
		// settleBattle treat as empty.
		super.initFormation(positions);
		this.pendingGold = 0;
		this.itemDrops = null;
		this.equipDrops = null;
	}

	/** Adds rolled drops and experience rewards. */
	public void applyRewards(Enemy enemy, Hero hero)
	{
		int share;
		// Null means no drops yet; an empty array lets the copy and sizing below run with length
		// 0.
		if (this.itemDrops == null)
		{
			this.itemDrops = new short[0];
		}

		// Sized for the case where every table entry rolls. Old drops keep their positions and new
		// ones are appended after them, then the array is trimmed to the real count.
		short[] newDrops = new short[this.itemDrops.length + enemy.dropTable.length];
		GameUtils.copyArray(this.itemDrops, 0, newDrops, 0, this.itemDrops.length);
		short added = 0;
		int i;
		for (i = 0; i < enemy.dropTable.length; ++i)
		{
			// Each entry rolls on its own against the chance at the same index of itemDropChances,
			// so the two arrays must be aligned and at least as long as dropTable.
			if (GameUtils.randomBelow(99) < enemy.itemDropChances[i])
			{
				newDrops[this.itemDrops.length + added] = enemy.dropTable[i];
				++added;
			}
		}

		// Trimming to old length plus added and copying that many entries keeps old and rolled
		// drops and drops the unused tail slots.
		this.itemDrops = new short[this.itemDrops.length + added];
		GameUtils.copyArray(newDrops, 0, this.itemDrops, 0, this.itemDrops
			.length);
		if (this.equipDrops == null)
		{
			this.equipDrops = new short[0];
		}

		// Same grow, roll and trim pattern for rareTable, checked against equipDropChances at the
		// same index.
		short[] newEquipDrops = new short[this.equipDrops.length + enemy.rareTable.length];
		GameUtils.copyArray(this.equipDrops, 0, newEquipDrops, 0, this.equipDrops.length);
		added = 0;
		for (i = 0; i < enemy.rareTable.length; ++i)
		{
			if (GameUtils.randomBelow(99) < enemy.equipDropChances[i])
			{
				newEquipDrops[this.equipDrops.length + added] = enemy.rareTable[i];
				++added;
			}
		}

		this.equipDrops = new short[this.equipDrops.length + added];
		GameUtils.copyArray(newEquipDrops, 0, this.equipDrops, 0, this.equipDrops
			.length);
		int reward = enemy.goldReward;
		// Gold shrinks when the side's average level is above the enemy's. With goldReward 100,
		// averageLevel 12, enemy level 10 and levelPenaltyPct 20, the reward is 100 - 100*2*20/100
		// = 60. A wide gap can go below zero, which settleBattle later raises to 1.
		if (super.averageLevel > enemy.level)
		{
			reward -= enemy.goldReward * (super.averageLevel - enemy.level)
				* GameData.levelPenaltyPct
				/ 100;
		}

		int gain = reward * GameData.goldMultiplier;
		// The compound assignment narrows the int sum to the short field.
		this.pendingGold += gain;
		if (hero != null)
		{
			Hero[] living = this.getActiveMembers(true);
			int levelGap = enemy.level - hero.level;
			// The enemy gives 10% more or less of its exp for each level it stands above or below
			// the hero. The cap means a positive gap never adds anything: exp 50 with gap 2 gives
			// 60, capped to 50. A gap of -3 gives 50 - 15 = 35, and a negative result becomes 1.
			int exp = enemy.exp + enemy.exp
				* levelGap * 10 / 100;
			exp = exp < 0 ? 1
					: (exp > enemy.exp ? enemy.exp : exp);
			gain = exp * GameData.expMultiplier;
			if (hero != null)
			{
				// The hero passed in first takes leaderShare percent of the multiplied gain. The
				// rest is split evenly over the living line-up, where the same hero also gets a
				// share. With gain 100, leaderShare 40 and three living, the hero gets 40 + 20 and
				// the others 20 each; integer remainders are lost.
				share = gain * GameData.leaderShare / 100;
				hero.pendingExp += share;
				gain -= share;
			}

			// The living list must be non-empty here, since the share is an integer division by
			// its length.
			share = gain / living.length;

			for (int j = 0; j < living.length; ++j)
			{
				living[j].pendingExp += share;
			}
		}

	}

	/** Settles drops, experience, and gold at battle end. */
	public void settleBattle()
	{
		int i;
		// Missing drop lists count as empty, so the tallying below also works after a battle with
		// no drops.
		if (this.equipDrops == null)
		{
			this.equipDrops = new short[0];
		}

		if (this.itemDrops == null)
		{
			this.itemDrops = new short[0];
		}

		Hero[] living = this.getActiveMembers(true);
		StringBuffer expText = new StringBuffer();

		// The experience dialog is built from pendingExp before any of it is applied, one entry
		// per living line-up hero, each closed with '|'.
		for (i = 0; i < living.length; ++i)
		{
			expText.append(living[i].name);
			expText.append("获得:");
			expText.append(living[i].pendingExp);
			expText.append('|');
		}

		GameUi.showDialog(GameData.canvas, "战斗获得经验", expText.toString(),
			true);

		// Only living line-up heroes are credited. Zeroing pendingExp keeps a later settle from
		// adding it again; fallen heroes keep theirs until clearTemp.
		for (i = 0; i < living.length; ++i)
		{
			living[i].addExp(living[i].pendingExp);
			living[i].pendingExp = 0;
		}

		StringBuffer rewardText = new StringBuffer();
		// A negative total from level penalties is raised to 1. Zero stays zero and adds no gold
		// line.
		if (this.pendingGold < 0)
		{
			this.pendingGold = 1;
		}

		if (this.pendingGold > 0)
		{
			this.gold += this.pendingGold;
			rewardText.append("获得金钱:");
			rewardText.append(this.pendingGold);
			rewardText.append('|');
		}

		short[] drops = GameUtils.sortedUniqueShorts(this.equipDrops,
			false);
		short[] kinds = GameUtils.sortedUniqueShorts(this.equipDrops,
			true);
		short[] counts = new short[kinds.length];
		int j;
		// Counting each kind's occurrences in drops gives per-kind totals; drops {3,3,7} with
		// kinds {3,7} give counts {2,1}.
		for (i = 0; i < drops.length; ++i)
		{
			for (j = 0; j < kinds.length; ++j)
			{
				if (drops[i] == kinds[j])
				{
					++counts[j];
				}
			}
		}

		for (i = 0; i < kinds.length; ++i)
		{
			rewardText.append("获得：");
			// Equipment names come from namesStage0 and item names from namesStage1, matching the
			// record sets 0 and 1 used by getMatchingEquipments and getMatchingItems.
			rewardText.append(StageData.namesStage0[kinds[i]][0]);
			rewardText.append('X');
			rewardText.append(counts[i]);
			rewardText.append('|');
			// Goes through addEquipment, so unlock flags and the 99 clamp apply to battle drops
			// too.
			this.addEquipment(kinds[i], counts[i]);
		}

		drops = GameUtils.sortedUniqueShorts(this.itemDrops, false);
		kinds = GameUtils.sortedUniqueShorts(this.itemDrops, true);
		counts = new short[kinds.length];

		for (i = 0; i < drops.length; ++i)
		{
			for (j = 0; j < kinds.length; ++j)
			{
				if (drops[i] == kinds[j])
				{
					++counts[j];
				}
			}
		}

		for (i = 0; i < kinds.length; ++i)
		{
			rewardText.append("获得：" + StageData.namesStage1[kinds[i]][0]
				+ 'X');
			rewardText.append(counts[i]);
			rewardText.append('|');
			this.addItem(kinds[i], counts[i]);
		}

		// The reward dialog is skipped when there was no gold and no drop.
		if (rewardText.length() > 0)
		{
			GameUi.showDialog(GameData.canvas, "战斗奖励",
				rewardText.toString(), true);
		}

		GameUi.drawTransition(1);
	}

	/** Drops the rewards and experience still pending from a battle. */
	public void clearTemp()
	{
		this.pendingGold = 0;
		this.itemDrops = null;
		this.equipDrops = null;

		// Unlike settleBattle, which handles only living line-up heroes, this clears pendingExp in
		// every members slot, so each slot must hold a hero.
		for (int i = 0; i < this.members.length; ++i)
		{
			this.members[i].pendingExp = 0;
		}
	}

	/** Sets this side's action delay. */
	public void resetDelay()
	{
		// Fixed speed for the party side; performTurn adds speed to waitTicks.
		super.speed = 1000;
	}

	/** Returns active hero list, optionally filtered to living units. */
	public Hero[] getActiveMembers(boolean livingOnly)
	{
		Vector found = new Vector(4);

		int i;
		for (i = 0; i < this.memberCount; ++i)
		{
			// Reads the roster through GameData.battleParty rather than this, looking only at the
			// first memberCount slots.
			if (GameData.battleParty.members[i].inLineUp
				&& (!livingOnly || GameData.battleParty.members[i].alive))
			{
				found.addElement(GameData.battleParty.members[i]);
			}
		}

		Hero[] result = new Hero[found.size()];

		for (i = 0; i < found.size(); ++i)
		{
			result[i] = (Hero)found.elementAt(i);
		}

		// As a side effect activeCount becomes the returned length, so a living-only call leaves
		// it as the living count that runActions checks for zero.
		super.activeCount = (short)result.length;
		return result;
	}

	/** Rebuilds {@code super.units} from the active party members. */
	public void refreshMembers()
	{
		// Includes fallen heroes, so they keep their places in units, which UnitGroup uses for
		// placement and turns.
		super.units = this.getActiveMembers(false);
	}

	/** Reads the party header; stored inventory is skipped in favour of the defaults. */
	public void readHeader(DataInputStream in)
	{
		super.readHeader(in);

		try
		{
			// Each stored length short is read, then that many 2-byte values are skipped, which
			// moves the stream past the saved data. Inventory is then set from GameData's defaults
			// and memberCount reset to 1.
			in.readShort();
			in.readFully(new byte[2 * in.readShort()]);
			in.readFully(new byte[2 * in.readShort()]);
			this.itemIds = GameUtils.cloneShorts(GameData.defaultItemIds);
			this.itemCounts = GameUtils.cloneShorts(GameData.defaultItemCounts);
			in.readFully(new byte[2 * in.readShort()]);
			in.readFully(new byte[2 * in.readShort()]);
			this.equipIds = GameUtils.cloneShorts(GameData.defaultEquipIds);
			this.equipCounts = GameUtils.cloneShorts(GameData.defaultEquipCounts);
			this.memberCount = 1;
		}
		catch (IOException e)
		{
			// On a read failure the trace is printed and any fields after the failing read keep
			// their old values.
			e.printStackTrace();
		}
	}

	/** Chooses an actor for the given action from ready heroes. */
	public Fighter chooseUnit(int action)
	{
		// Lists units that have not acted and allow the action. With none it returns null, which
		// makes runActions move to the next action kind. A cancelled or empty UI selection also
		// yields null.
		Vector candidates = new Vector(3);

		int i;
		for (i = 0; i < super.units.length; ++i)
		{
			if (!super.units[i].acted
				&& super.units[i].canAct(action))
			{
				candidates.addElement(super.units[i]);
			}
		}

		Fighter[] choices = new Fighter[candidates.size()];

		int j;
		for (j = 0; j < candidates.size(); ++j)
		{
			choices[j] = (Fighter)candidates.elementAt(j);
		}

		if (candidates.size() <= 0)
		{
			return null;
		}
		else
		{
			GameUi.setHudTitle("选择出手人物");
			Fighter[] selected;
			return (selected = GameUi.selectFighters(choices, 1, false, true))
					== null ? null
					: (selected.length > 0 ? selected[0] : null);
		}
	}

	/** Adds consumable stock to the party pool. */
	public void addItem(int id, int amount)
	{
		// Non-positive amounts are ignored, so addItem never lowers stock.
		if (amount > 0)
		{
			int i;
			for (i = 0; i < this.itemIds.length; ++i)
			{
				if (id == this.itemIds[i])
				{
					// The count is clamped to 0..99 after adding, so 95 + 10 becomes 99 and the
					// excess is lost.
					this.itemCounts[i] += amount;
					this.itemCounts[i] = (short)GameUtils.clamp(
						this.itemCounts[i], 0, 99);
					return;
				}
			}

			// An unknown id grows both arrays by one and puts the new pair at the end, keeping ids
			// and counts aligned.
			short[] newIds = new short[this.itemIds.length + 1];
			short[] newCounts = new short[newIds.length];
			GameUtils.copyArray(this.itemCounts, 0, newCounts, 0, this
				.itemCounts.length);
			newCounts[newIds.length - 1] = (short)amount;
			newCounts[newIds.length - 1] = (short)GameUtils.clamp(
				newCounts[newIds.length - 1], 0, 99);
			GameUtils.copyArray(this.itemIds, 0, newIds, 0, this
				.itemIds.length);
			newIds[newIds.length - 1] = (short)id;
			this.itemIds = newIds;
			this.itemCounts = newCounts;
		}

	}

	/** Removes consumable stock from the party pool. */
	public void removeItem(int id, int amount)
	{
		int i;
		for (i = 0; i < this.itemIds.length; ++i)
		{
			if (id == this.itemIds[i])
			{
				// Stock that falls to zero or below removes the id. Later pairs shift left over
				// the emptied slot, then both arrays are copied one shorter. An id not owned is
				// ignored.
				this.itemCounts[i] -= amount;
				if (this.itemCounts[i] <= 0)
				{
					for (int j = i; j < this.itemIds.length - 1; ++j)
					{
						this.itemIds[j] = this.itemIds[j + 1];
						this.itemCounts[j] = this.itemCounts[j + 1];
					}

					short[] newIds = new short[this.itemIds.length - 1];
					short[] newCounts = new short[newIds.length];
					GameUtils.copyArray(this.itemCounts, 0, newCounts, 0,
						newCounts.length);
					GameUtils.copyArray(this.itemIds, 0, newIds, 0,
						newIds.length);
					this.itemCounts = newCounts;
					this.itemIds = newIds;
				}

				return;
			}
		}

	}

	/** Adds equipment stock and updates the unlock flags. */
	public void addEquipment(int id, int amount)
	{
		// Negative ids and non-positive amounts are ignored.
		if (amount <= 0 || id < 0)
		{
			return;
		}
		int unlockIndex;
		// Ids 44 through 53 map to unlockFlags indexes 0..9, so id 47 sets flag 3. unlockCount is
		// recounted from all flags, so adding the same id again does not raise it.
		if ((unlockIndex = id - 44) >= 0 && unlockIndex <= 9)
		{
			GameData.unlockFlags[unlockIndex] = true;
			int unlocked = 0;

			for (int i = 0; i < GameData.unlockFlags.length; ++i)
			{
				if (GameData.unlockFlags[i])
				{
					++unlocked;
				}
			}

			GameData.unlockCount = unlocked;
		}

		int i;
		for (i = 0; i < this.equipIds.length; ++i)
		{
			if (id == this.equipIds[i])
			{
				// Clamped to 0..99 as in addItem; a new id is appended to both arrays below.
				this.equipCounts[i] += amount;
				this.equipCounts[i] = (short)GameUtils.clamp(
					this.equipCounts[i], 0, 99);
				return;
			}
		}

		short[] newIds = new short[this.equipIds.length + 1];
		short[] newCounts = new short[newIds.length];
		GameUtils.copyArray(this.equipCounts, 0, newCounts, 0,
			this.equipCounts.length);
		newCounts[newIds.length - 1] = (short)amount;
		newCounts[newIds.length - 1] = (short)GameUtils.clamp(
			newCounts[newIds.length - 1], 0, 99);
		GameUtils.copyArray(this.equipIds, 0, newIds, 0,
			this.equipIds.length);
		newIds[newIds.length - 1] = (short)id;
		this.equipIds = newIds;
		this.equipCounts = newCounts;
	}

	/** Removes equipment stock from the party pool. */
	public void removeEquipment(short id, int amount)
	{
		int i;
		for (i = 0; i < this.equipIds.length; ++i)
		{
			if (id == this.equipIds[i])
			{
				// Same removal as removeItem: zero or less removes the pair and shifts the rest
				// left.
				this.equipCounts[i] -= amount;
				if (this.equipCounts[i] <= 0)
				{
					for (int j = i; j < this.equipIds.length - 1; ++j)
					{
						this.equipIds[j] = this.equipIds[j + 1];
						this.equipCounts[j] = this.equipCounts[j + 1];
					}

					short[] newIds = new short[this.equipIds.length - 1];
					short[] newCounts = new short[newIds.length];
					GameUtils.copyArray(this.equipCounts, 0, newCounts, 0,
						newCounts.length);
					GameUtils.copyArray(this.equipIds, 0, newIds, 0,
						newIds.length);
					this.equipCounts = newCounts;
					this.equipIds = newIds;
				}

				return;
			}
		}

	}

	/** Returns the owned count of an id; kind 0 is equipment, kinds 1 and 2 are items. */
	public int getItemCount(int kind, int id)
	{
		int i;
		// Kinds other than 0, 1 and 2, and ids not owned, give 0.
		if (kind == 0)
		{
			for (i = 0; i < this.equipIds.length; ++i)
			{
				if (this.equipIds[i] == id)
				{
					return this.equipCounts[i];
				}
			}
		}
		else if (kind == 1 || kind == 2)
		{
			for (i = 0; i < this.itemIds.length; ++i)
			{
				if (this.itemIds[i] == id)
				{
					return this.itemCounts[i];
				}
			}
		}

		return 0;
	}

	/** Returns the owned count, or the room left up to 99 when {@code owned} is false. */
	public int getRemaining(int id, int kind, boolean owned)
	{
		int count = 0;
		int i;
		// Kind 0 searches equipment and every other kind searches items, unlike getItemCount,
		// which returns 0 for unknown kinds.
		switch (kind)
		{
			case 0:
				i = 0;

				while (true)
				{
					if (i >= this.equipIds.length)
					{
						break;
					}

					if (id == this.equipIds[i])
					{
						count = this.equipCounts[i];
						break;
					}

					++i;
				}
				break;
			default:
				i = 0;

				while (true)
				{
					if (i >= this.itemIds.length)
					{
						break;
					}

					if (id == this.itemIds[i])
					{
						count = this.itemCounts[i];
						break;
					}

					++i;
				}
		}

		// Room left is 99 minus the owned count, matching the add clamp: owning 40 leaves 59, and
		// an unowned id leaves 99.
		count = owned ? count : 99 - count;
		return count;
	}

	/** Saves inventory and member slot data. */
	public void save(DataOutputStream out)
	{
		try
		{
			// Field order is item count then id and count pairs, equipment likewise, gold as an
			// int, memberCount as a byte, each member's kind byte, then each member's own data.
			// load reads the same order.
			out.writeShort(this.itemIds.length);

			int i;
			for (i = 0; i < this.itemIds.length; ++i)
			{
				out.writeShort(this.itemIds[i]);
				out.writeShort(this.itemCounts[i]);
			}

			out.writeShort(this.equipIds.length);

			for (i = 0; i < this.equipIds.length; ++i)
			{
				out.writeShort(this.equipIds[i]);
				out.writeShort(this.equipCounts[i]);
			}

			out.writeInt(this.gold);
			out.writeByte(this.memberCount);

			for (i = 0; i < this.members.length; ++i)
			{
				out.writeByte(this.members[i].kind);
			}

			for (i = 0; i < this.members.length; ++i)
			{
				this.members[i].save(out);
			}

			return;
		}
		catch (IOException e)
		{
			// A write failure is swallowed, leaving whatever was already written.
			return;
		}
	}

	/** Loads inventory and member slot data. */
	public void load(DataInputStream in)
	{
		try
		{
			// Arrays are rebuilt from the stored lengths, so the saved pairs replace the current
			// stock.
			this.itemIds = new short[in.readShort()];
			this.itemCounts = new short[this.itemIds.length];

			int i;
			for (i = 0; i < this.itemIds.length; ++i)
			{
				this.itemIds[i] = in.readShort();
				this.itemCounts[i] = in.readShort();
			}

			this.equipIds = new short[in.readShort()];
			this.equipCounts = new short[this.equipIds.length];

			for (i = 0; i < this.equipIds.length; ++i)
			{
				this.equipIds[i] = in.readShort();
				this.equipCounts[i] = in.readShort();
			}

			this.gold = in.readInt();
			this.memberCount = in.readByte();

			// Exactly four kind bytes and four member records are read, so this matches save only
			// when members held four heroes.
			short[] slotTypes = new short[4];

			for (i = 0; i < slotTypes.length; ++i)
			{
				slotTypes[i] = in.readByte();
			}

			this.members = new Hero[4];

			for (i = 0; i < this.members.length; ++i)
			{
				// Slots point at the shared GameData.heroes entries picked by kind, and each
				// restores its own data from the stream in slot order.
				this.members[i] = GameData.heroes[slotTypes[i]];
				this.members[i].restore(in);
			}
		}
		catch (IOException e)
		{
		}
	}

	/** Activates a party member, either as a battle slot or backup slot. */
	public void activateMember(short typeId)
	{
		// A kind already among the party slots is left unchanged.
		for (int i = 0; i < this.memberCount; ++i)
		{
			if (this.members[i].kind == typeId)
			{
				return;
			}
		}

		// The newcomer joins the line-up only while fewer than three party heroes are in it;
		// otherwise it joins the party outside the line-up.
		if (this.getActiveMembers(false).length < 3)
		{
			GameData.heroes[typeId].inLineUp = true;
		}
		else
		{
			GameData.heroes[typeId].inLineUp = false;
		}

		int slot = this.memberCount;

		// Searches the slots from memberCount onward for this kind and reuses typeId to hold that
		// slot index. The swap then moves the hero to slot memberCount. Kinds [0,2,1,3] with
		// memberCount 1, activating kind 1: found at slot 2, result [0,1,2,3] with memberCount 2.
		while (true)
		{
			if (slot >= this.members.length)
			{
				break;
			}

			if (typeId == this.members[slot].kind)
			{
				typeId = (short)((byte)slot);
				break;
			}

			++slot;
		}

		Hero swapped = this.members[this.memberCount];
		this.members[this.memberCount] = this.members[typeId];
		this.members[typeId] = swapped;
		this.memberCount++;
	}

	/** Removes an active member from the party. */
	public void removeMember(short typeId)
	{
		int index = this.indexOfMember(typeId);
		if (index < 0)
		{
			return;
		}
		else
		{
			Hero removed = this.members[index];

			// Later slots shift left and the removed hero goes to the old memberCount slot,
			// staying in members as a spare. Kinds [0,1,2,3] with memberCount 3, removing kind 1,
			// give [0,2,3,1] with memberCount 2.
			for (int i = index; i < this.memberCount; ++i)
			{
				if (i != this.members.length - 1)
				{
					this.members[i] = this.members[i + 1];
				}
			}

			this.members[Math.min(this.memberCount, this.members.length
				- 1)] = removed;
			--this.memberCount;
		}
	}

	/** Returns the slot index for a member type or -1. */
	public int indexOfMember(short typeId)
	{
		int index = -1;

		// Searches only the party slots, not the spares after memberCount.
		for (int i = 0; i < this.memberCount; ++i)
		{
			if (this.members[i].kind == typeId)
			{
				index = i;
				break;
			}
		}

		return index;
	}

	/** Returns owned equipment whose IDs match the filter set. */
	public Item[] getMatchingEquipments(int[] filter)
	{
		Vector matches = new Vector();

		for (int i = 0; i < this.equipIds.length; ++i)
		{
			// Each owned id loads a record from set 0 and takes the owned count; it is kept when
			// its kind appears in filter, in equipIds order.
			Item item = StageData.loadRecord(0, this.equipIds[i]);
			item.count = this.equipCounts[i];

			for (int j = 0; j < filter.length; ++j)
			{
				if (filter[j] == item.kind)
				{
					matches.addElement(item);
					break;
				}
			}
		}

		Item[] result = new Item[matches.size()];

		for (int i = 0; i < result.length; ++i)
		{
			result[i] = (Item)matches.elementAt(i);
		}

		return result;
	}

	/** Returns owned items by item kind. */
	public Item[] getMatchingItems(int[] kinds, boolean includeAll)
	{
		Vector matches = new Vector();

		int i;
		for (int j = 0; j < this.itemIds.length; ++j)
		{
			Item item = StageData.loadRecord(1, this.itemIds[j]);
			// Unless includeAll is set, items of kind 0 or 2 pass only when battleUsable, while
			// other kinds always pass. The survivors are then filtered by kinds.
			if (includeAll || item.kind != 0 && item.kind != 2
				|| item.battleUsable)
			{
				item.count = this.itemCounts[j];
				if (GameUtils.indexOfInt(item.kind, kinds) >= 0)
				{
					matches.addElement(item);
				}
			}
		}

		Item[] result = new Item[matches.size()];

		for (i = 0; i < result.length; ++i)
		{
			result[i] = (Item)matches.elementAt(i);
		}

		return result;
	}
}
