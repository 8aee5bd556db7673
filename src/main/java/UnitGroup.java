/*
 * Shared base for a battle side: holds the side's Fighter units, places their sprites from
 * position tables, and runs a side's turn by letting units act one action kind at a time.
 * Subclasses supply resetDelay and chooseUnit: initFormation calls resetDelay, and runActions
 * calls chooseUnit for picked actions and findAvailableUnit for automatic ones. It reads and
 * changes the shared battle state in GameState.battle and GameState.battleFlags. A pass ends
 * through finished, activeCount or the opponent's countAlive. Target helpers pick from this side's
 * units either through the UI or as a random contiguous run.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Common logic for battle participants grouped into teams.
 */
public abstract class UnitGroup
{
	/**
	 * Fighters in the battle. Every method here except refreshUnits expects it to be non-null, and
	 * release sets it to null.
	 */
	public Fighter[] units;
	/**
	 * Unit ids from readHeader; its length is the header's count.
	 */
	public short[] unitIds;
	/** Number of living/acting units in the side. */
	public short activeCount;
	/** Action counter used by the turn scheduler. */
	public int turnCount = 0;
	/** Wait ticks toward the next action. */
	public int waitTicks = 0;
	/** Per-round progress increment. */
	public int speed = 1;
	/** Average level of the side. */
	public int averageLevel = 0;
	/** Whether this side's battle has ended. */
	public boolean finished;
	/** Version value read from the side header. */
	public short version;
	/** Unit types whose sprite is mirrored when placed. */
	private static final short[] mirroredKinds = new short[] { 46 };

	/** Places units according to the selected formation. */
	public void initFormation(int[][] positions)
	{
		// Scheduler fields are reset before placement, so a new battle starts with no wait and no
		// turns counted.
		this.finished = false;
		this.waitTicks = 0;
		this.turnCount = 0;

		for (int i = 0; i < this.units.length; ++i)
		{
			this.units[i].setAnimation(0);
			// Layouts are chosen by comparing positions with the two GameState tables by
			// reference, so any other table leaves sprite positions as they are. The party layout
			// uses spot 2 for one unit, 1 and 3 for two, and 0, 2 and 4 for three.
			if (positions == GameState.partyPlaces)
			{
				switch (this.units.length)
				{
					case 1:
						this.units[0].sprite.posX = positions[2][0];
						this.units[0].sprite.posY = positions[2][1];
						break;
					case 2:
						this.units[0].sprite.posX = positions[1][0];
						this.units[0].sprite.posY = positions[1][1];
						this.units[1].sprite.posX = positions[3][0];
						this.units[1].sprite.posY = positions[3][1];
						break;
					case 3:
						this.units[0].sprite.posX = positions[0][0];
						this.units[0].sprite.posY = positions[0][1];
						this.units[1].sprite.posX = positions[2][0];
						this.units[1].sprite.posY = positions[2][1];
						this.units[2].sprite.posX = positions[4][0];
						this.units[2].sprite.posY = positions[4][1];
				}
			}

			// Enemy rows are grouped by side size: row 0 for one unit, 1-2 for two, 3-5 for three,
			// 6-9 for four and 10-14 for five, so three enemies use rows 3, 4 and 5.
			if (positions == GameState.enemyPlaces)
			{
				switch (this.units.length)
				{
					case 1:
						this.units[0].sprite.posX = positions[0][0];
						this.units[0].sprite.posY = positions[0][1];
						break;
					case 2:
						this.units[0].sprite.posX = positions[1][0];
						this.units[0].sprite.posY = positions[1][1];
						this.units[1].sprite.posX = positions[2][0];
						this.units[1].sprite.posY = positions[2][1];
						break;
					case 3:
						this.units[0].sprite.posX = positions[3][0];
						this.units[0].sprite.posY = positions[3][1];
						this.units[1].sprite.posX = positions[4][0];
						this.units[1].sprite.posY = positions[4][1];
						this.units[2].sprite.posX = positions[5][0];
						this.units[2].sprite.posY = positions[5][1];
						break;
					case 4:
						this.units[0].sprite.posX = positions[6][0];
						this.units[0].sprite.posY = positions[6][1];
						this.units[1].sprite.posX = positions[7][0];
						this.units[1].sprite.posY = positions[7][1];
						this.units[2].sprite.posX = positions[8][0];
						this.units[2].sprite.posY = positions[8][1];
						this.units[3].sprite.posX = positions[9][0];
						this.units[3].sprite.posY = positions[9][1];
						break;
					case 5:
						this.units[0].sprite.posX = positions[10][0];
						this.units[0].sprite.posY = positions[10][1];
						this.units[1].sprite.posX = positions[11][0];
						this.units[1].sprite.posY = positions[11][1];
						this.units[2].sprite.posX = positions[12][0];
						this.units[2].sprite.posY = positions[12][1];
						this.units[3].sprite.posX = positions[13][0];
						this.units[3].sprite.posY = positions[13][1];
						this.units[4].sprite.posX = positions[14][0];
						this.units[4].sprite.posY = positions[14][1];
						break;
				}
			}

			// The action sprite sits height plus 10 pixels above the unit, and the effect sprite
			// on the unit's own position.
			this.units[i].screenX = (short)this.units[i].sprite.posX;
			this.units[i].screenY = (short)this.units[i].sprite.posY;
			this.units[i].actionSprite.posX = this.units[i].screenX;
			this.units[i].actionSprite.posY = this.units[i].screenY
				- this.units[i].height - 10;
			this.units[i].effectSprite.posX = this.units[i].screenX;
			this.units[i].effectSprite.posY = this.units[i].screenY;
			// Waiting units face unflipped unless their kind is in mirroredKinds.
			if (this.units[i].waitingAnim)
			{
				this.units[i].sprite.flipX = false;
				if (GameUtils.containsShort(this.units[i].kind,
					mirroredKinds))
				{
					this.units[i].sprite.flipX = true;
				}
			}

			// Effects of units placed right of x 120 are mirrored.
			if (this.units[i].screenX > 120)
			{
				this.units[i].effectSprite.flipX = true;
			}
		}

		// resetDelay runs after the scheduler reset so each side sets its own speed. The average
		// level needs units to be non-empty.
		this.resetDelay();
		this.averageLevel = this.computeAverageLevel();
		if (this == GameState.battle.playerGroup
			&& (GameState.battleFlags & 4) == 0
			&& this.averageLevel < GameState.battle.partySide.averageLevel
			&& GameUtils.randomBelow(99)
				< GameState.battle.partySide.averageLevel
					- this.averageLevel)
			;
	}

	/** Reads a side header. */
	public void readHeader(DataInputStream in)
	{
		try
		{
			// The header is a version short, a count short, then that many unit id shorts. A read
			// failure keeps what was read so far.
			this.version = in.readShort();
			this.activeCount = in.readShort();
			this.unitIds = new short[this.activeCount];

			for (int i = 0; i < this.activeCount; ++i)
			{
				this.unitIds[i] = in.readShort();
			}
		}
		catch (IOException e)
		{
			return;
		}
	}

	/** Releases all unit sprites. */
	public void release()
	{
		// All three sprites of each unit are released and dropped, then the array is nulled, so
		// units must be rebuilt before any other method here runs.
		for (int i = 0; i < this.units.length; ++i)
		{
			this.units[i].sprite.release();
			this.units[i].effectSprite.release();
			this.units[i].actionSprite.release();
			this.units[i].sprite = null;
			this.units[i].effectSprite = null;
			this.units[i].actionSprite = null;
			this.units[i] = null;
		}

		this.units = null;
	}

	/** Returns the side average range level. */
	public int computeAverageLevel()
	{
		int total = 0;

		// Integer mean of unit levels: levels 10, 11 and 13 give 34/3 = 11.
		for (int i = 0; i < this.units.length; ++i)
		{
			total += this.units[i].level;
		}

		return total / this.units.length;
	}

	/** Resets this side's action delay. */
	public abstract void resetDelay();

	/** Performs one side action and skill pass. */
	public void performTurn(UnitGroup opponent, boolean automatic)
	{
		this.waitTicks += this.speed;
		this.waitTicks = 0;
		++this.turnCount;
		// A finished side still counts the turn but skips the unit and action passes and the
		// battle release.
		if (this.finished)
		{
			return;
		}

		for (int i = 0; i < this.units.length; ++i)
		{
			this.units[i].endTurn();
		}

		this.runActions(opponent, automatic);
		GameState.battle.release();
	}

	/** Lets units act for each action kind in turn until the pass ends. */
	public void runActions(UnitGroup opponent, boolean automatic)
	{
		int done = 0;
		// Action kinds are tried in this order. A kind stays current while some unit can still do
		// it, and the pass moves on when none can.
		int[] actions = new int[] { 22, 18, 2 };
		int actionIndex = 0;

		while (done == 0 && actionIndex < 3)
		{
			Fighter actor;
			if (automatic)
			{
				actor = this.findAvailableUnit(actions[actionIndex]);
			}
			else
			{
				actor = this.chooseUnit(actions[actionIndex]);
			}

			if (actor != null)
			{
				if (!automatic)
				{
					actor.showAction = true;
					actor.actionSprite.setAnim(1, false);
				}

				// Step the sprite forward while acting, back afterwards.
				if (!automatic)
				{
					// The step before takeAction and the step after mirror each other, so the
					// sprite ends where it started: waiting units move +4 then -4, others -4 then
					// +4.
					if (actor.waitingAnim)
					{
						actor.sprite.posX += 4;
					}
					else
					{
						actor.sprite.posX -= 4;
					}
				}

				int result = actor.takeAction(this, opponent, automatic);
				if (!automatic)
				{
					if (!actor.waitingAnim)
					{
						actor.sprite.posX += 4;
					}
					else
					{
						actor.sprite.posX -= 4;
					}
				}

				GameUi.drawTransition(1);
				// The pass stops on finished unless battleFlags bit 4 is set, when takeAction
				// returns 2, or when either side has nothing left.
				if (this.finished && (GameState.battleFlags & 4) == 0)
				{
					done = 1;
				}

				if (2 == result)
				{
					done = 1;
				}
			}
			else
			{
				// After the first kind without an actor, automatic stays true for the rest of the
				// pass, so later kinds skip the UI and use findAvailableUnit.
				++actionIndex;
				automatic = true;
			}

			// activeCount is the last value set by getActiveMembers or refreshUnits, while the
			// opponent is counted live.
			if (this.activeCount == 0 || opponent.countAlive() == 0)
			{
				done = 1;
			}
		}

	}

	/** Chooses the next unit for the requested action. */
	public abstract Fighter chooseUnit(int action);

	/** Returns the first ready unit that can perform {@code action}. */
	public Fighter findAvailableUnit(int action)
	{
		// Scans in array order, so the earliest ready unit always acts first.
		for (int i = 0; i < this.units.length; ++i)
		{
			if (!this.units[i].acted && this.units[i].canAct(action))
			{
				return this.units[i];
			}
		}

		return null;
	}

	/** Selects up to {@code count} targets allowed by {@code action} through the UI. */
	public Fighter[] pickTargets(int action, Fighter excluded, int count)
	{
		Vector candidates = new Vector(5);

		int i;
		// Only units that allow the action and are not excluded are offered to the UI, which may
		// return up to count of them.
		for (i = 0; i < this.units.length; ++i)
		{
			if (this.units[i].canAct(action)
				&& this.units[i] != excluded)
			{
				candidates.addElement(this.units[i]);
			}
		}

		Fighter[] choices = new Fighter[candidates.size()];

		for (i = 0; i < candidates.size(); ++i)
		{
			choices[i] = (Fighter)candidates.elementAt(i);
		}

		return GameUi.selectFighters(choices, count, true, false);
	}

	/** Returns the number of living units. */
	public short countAlive()
	{
		short alive = 0;

		for (int i = 0; i < this.units.length; ++i)
		{
			if (this.units[i].alive)
			{
				++alive;
			}
		}

		return alive;
	}

	/** Picks a random run of up to {@code count} targets that allow {@code action}. */
	public Fighter[] pickRandomTargets(int action, Fighter excluded, int count)
	{
		Vector candidates = new Vector();

		int i;
		for (i = 0; i < this.units.length; ++i)
		{
			if (this.units[i] != excluded
				&& this.units[i].canAct(action))
			{
				candidates.addElement(this.units[i]);
			}
		}

		// The targets are a contiguous run starting at a random offset, not separate picks. Five
		// candidates with count 2 draw start from randomInt(0, 3) and take start and start+1. With
		// no candidates the array is empty.
		int picked = Math.min(count, candidates.size());
		int start = GameUtils.randomInt(0, candidates.size() - picked);
		Fighter[] result = new Fighter[picked];

		for (i = 0; i < picked; ++i)
		{
			result[i] = (Fighter)candidates.elementAt(start + i);
		}

		return result;
	}

	/** Refreshes active units for a new battle round. */
	public void refreshUnits()
	{
		int i;
		// Before units exist, beginTurn runs on the party roster's first memberCount heroes.
		// Otherwise it runs on every unit, and activeCount goes back to the full unit count.
		if (this.units == null)
		{
			for (i = 0; i < GameData.battleParty.memberCount; ++i)
			{
				GameData.battleParty.members[i].beginTurn();
			}
		}
		else
		{
			for (i = 0; i < this.units.length; ++i)
			{
				this.units[i].beginTurn();
			}

			this.activeCount = (short)this.units.length;
		}

	}
}
