/*
 * Holds the game's shared state in static fields and drives play from them. createGame builds the
 * canvas and tables, reads the enemies, starts a new game and then reads back the lasting flags.
 * run loops forever: it loads the stage named by nextStage, runs it until changeScene clears its
 * running flag, then loads the next. saveData and loadRecord use two record stores: "save1" holds
 * the game in progress and "save2" holds the flags that outlive it. Each reader takes the fields
 * in the exact order its writer puts them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game: its canvas, tables, party, stage loop and saved records.
 */
public class GameData implements Runnable {
	public static GameCanvas canvas;
	public static Graphics graphics;
	public static StageScene currentStage;

	// Party and tables
	public static BattleParty battleParty;
	public static Hero[] heroes;
	public static Enemy[] enemies;
	/**
	 * Saved and read back in full, so loadRecord reads exactly varValues.length ints; changing the
	 * size makes earlier "save1" records read wrongly.
	 */
	public static int[] varValues = new int[128];
	public static int[] expTable;
	/**
	 * Stored as one byte in "save2"; feature 4 raises it by 10, up to expTable.length - 2, which
	 * is 49.
	 */
	public static int maxLevel = 30;
	public static short[][] levelSkills;
	/**
	 * Each row is read in pairs of (kind, record id): row 0 is seven items, (1,2) (1,0) (1,1)
	 * (1,3) (1,4) (1,5) (1,6); row 1 is equipment records 0 to 4.
	 */
	public static int[][] itemCodes = {
		{ 1, 2, 1, 0, 1, 1, 1, 3, 1, 4, 1, 5, 1, 6 },
		{ 0, 0, 0, 1, 0, 2, 0, 3, 0, 4 } };
	public static String[] hints = { "提示：5键与人交谈、打开宝箱", "提示：右软键查看队伍状态",
		"提示：左软键打开系统菜单，可以存档", "提示：7键查看当前任务" };
	/**
	 * The loading screen shows hints[Math.abs(hintIndex) % hints.length].
	 */
	public static int hintIndex = 0;
	/**
	 * Like varValues, saved and read as exactly chestBits.length ints.
	 */
	public static int[] chestBits = new int[64];
	public static int mapIndex = 0;
	public static boolean[] unlockFlags = new boolean[10];
	public static int unlockCount = 0;
	public static short[] defaultItemIds;
	public static short[] defaultItemCounts;
	public static short[] defaultEquipIds;
	public static short[] defaultEquipCounts;

	// Figures of rewards and purchases
	public static int expIndex = 1;
	public static int expMultiplier = 1;
	public static int expScale = 1;
	public static int goldMultiplier = 1;
	public static int goldAmount = 5000;
	public static int creditPerBuy = 5000;
	public static int leaderShare = 20;
	public static int levelPenaltyPct = 10;
	public static int tierLevel = 0;
	public static int billingType = 0;

	// State of play
	public static int mode = 0;
	public static int playerSkin = 0;
	public static String taskText = "暂无任务";
	public static boolean inBattle = false;
	public static boolean flyTaught = false;
	public static boolean canUnlock = false;
	public static boolean tutorialPassedFlag = false;
	/** Paid features that stay open, one bit each (GameUtils.shopItemTitles index). */
	public static int openFeatures = 0;

	public static int stageId = 0;
	/**
	 * nextX below 0 leaves the player where the stage puts it, and nextDirection below 0 keeps the
	 * player's own animIndex.
	 */
	private static int nextStage = 0;
	private static int nextX = -1;
	private static int nextY = -1;
	private static int nextDirection = -1;
	/**
	 * Entries are never removed, so every cached image stays loaded for the rest of the run.
	 */
	private static Hashtable imageCache = new Hashtable();

	public static GameData createGame() {
		canvas = new GameCanvas();
		graphics = canvas.getBufferGraphics();
		GameUi.showProgress(0);
		StageData.loadData("/d0", 0);
		StageData.loadData("/d1", 1);
		StageData.loadData("/d2", 2);
		GameUi.showProgress(30);
		expTable = new int[51];
		for (int i = 0; i < expTable.length; i++) {
			// Gives 20 * (level + 1)^2: 20 at index 0, 500 at index 4 and 52020 at index 50; the
			// status page shows expTable[level] as the target.
			expTable[i] = 20 * (i + 1) * (i + 1);
		}
		levelSkills = new short[5][expTable.length];
		for (int job = 0; job < levelSkills.length; job++) {
			for (int level = 0; level < expTable.length; level++) {
				levelSkills[job][level] = -1;
			}
			// every class learns the next level of its own skill at levels 3, 6 and 9
			for (int step = 1; step <= 3; step++) {
				// levelSkills[job][level] is the skill learned at that level, or -1 for none: job
				// 0 gets 7, 8 and 9; job 2 gets 19, 20 and 21.
				levelSkills[job][step * 3] = (short) (6 + job * 6 + step);
			}
		}
		GameUtils.loadChannelId();
		loadEnemies();
		newGame();
		// newGame leaves mode at 1; this puts it back to 0 for the start screen.
		mode = 0;
		GameUi.showProgress(60);
		// Runs after newGame so that saved lasting flags replace the defaults; with no "save2"
		// record the defaults stay.
		loadRecord(2);
		GameUi.showProgress(100);
		return new GameData();
	}

	/** Reads the heroes, one per type, from their records. */
	public static void loadHeroes() {
		DataInputStream in = new DataInputStream("/hero.bin".getClass().getResourceAsStream("/hero.bin"));
		try {
			// The resource starts with a short that gives the number of hero records that follow.
			heroes = new Hero[in.readShort()];
			for (int i = 0; i < heroes.length; i++) {
				heroes[i] = new Hero();
				heroes[i].readFrom(in);
				// Stats are refreshed after each record is read, so the derived figures match the
				// level and equipment just loaded.
				heroes[i].refreshStats();
				heroes[i].beginTurn();
			}
			in.close();
		} catch (IOException e) {
			Resources.logError("loadHeroes", e);
		}
	}

	/** Reads the enemy records the battles copy their units from. */
	public static void loadEnemies() {
		DataInputStream in = new DataInputStream("/enemy.bin".getClass().getResourceAsStream("/enemy.bin"));
		try {
			// These are templates: each battle calls this again and copies fresh Enemy units from
			// them, so damage done in one fight never carries into the next.
			enemies = new Enemy[in.readShort()];
			for (int i = 0; i < enemies.length; i++) {
				enemies[i] = new Enemy();
				enemies[i].readFrom(in);
			}
			in.close();
		} catch (IOException e) {
			Resources.logError("loadEnemies", e);
		}
	}

	/** Starts a new game: party, stock, gold, flags and variables as at the start. */
	public static void newGame() {
		defaultItemIds = new short[] { 0, 1, 2 };
		defaultItemCounts = new short[] { 5, 2, 2 };
		defaultEquipIds = new short[] { 0 };
		defaultEquipCounts = new short[] { 1 };
		// Replaces the heroes array, so the members taken below are the freshly read heroes.
		loadHeroes();
		battleParty = new BattleParty();
		DataInputStream in = new DataInputStream("/party.bin".getClass().getResourceAsStream("/party.bin"));
		battleParty.readHeader(in);
		try {
			in.close();
		} catch (IOException e) {
		}
		battleParty.members = new Hero[4];
		for (int i = 0; i < battleParty.members.length; i++) {
			// The first four heroes become members, so hero.bin must hold at least four.
			battleParty.members[i] = heroes[i];
		}
		heroes[0].inLineUp = true;
		battleParty.gold = 500;
		for (int i = 0; i < varValues.length; i++) {
			varValues[i] = 0;
		}
		for (int i = 0; i < chestBits.length; i++) {
			chestBits[i] = 0;
		}
		for (int i = 0; i < unlockFlags.length; i++) {
			unlockFlags[i] = false;
		}
		unlockCount = 0;
		// Ten empty slots; saveData and loadRecord carry these through StageScene.
		StageScene.records = new byte[10][];
		StageScene.recordCount = 0;
		taskText = "暂无任务";
		playerSkin = 0;
		mode = 1;
	}

	public void run() {
		while (true) {
			stageId = nextStage;
			mapIndex = stageId;
			currentStage = StageScene.loadStage(stageId, 240, 320);
			Actor player = currentStage.player;
			if (nextX >= 0 && player != null) {
				// Placement happens only for a loaded save or a scene change that gave
				// coordinates, and only when the stage has a player.
				currentStage.placeActor(player, nextDirection < 0 ? player.animIndex : nextDirection, nextX, nextY);
			}
			// Blocks until the stage's running flag goes false.
			currentStage.run();
			currentStage = null;
			// currentStage was cleared first, so the finished stage can be collected before the
			// next one loads.
			cleanup();
		}
	}

	/** Ends the running stage; the stage loop then loads the one named here. */
	public static void changeScene(int scene, int x, int y, int direction) {
		nextStage = scene;
		nextX = x;
		nextY = y;
		nextDirection = direction;
		if (currentStage != null) {
			// The next stage is loaded only when the run loop regains control; with no stage
			// running, the target simply waits for that loop.
			currentStage.running = false;
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static void updateFrame() {
		GameCanvas.frameCount++;
	}

	public static void refresh() {
		canvas.refresh();
	}

	public static void cleanup() {
		System.gc();
	}

	/** Brings the members' figures up to date with their level, equipment and skills. */
	public static void updateParty() {
		for (int i = 0; i < battleParty.members.length; i++) {
			battleParty.members[i].refreshStats();
		}
	}

	/** Keeps a paid feature open from now on. */
	public static void flashOff(int feature) {
		// One bit per feature id: feature 5 sets bit 32. The flags are saved straight away so the
		// feature stays open after a restart.
		openFeatures |= 1 << feature;
		saveData(2);
	}

	public static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (IOException e) {
			Resources.logError(name, e);
			return null;
		}
	}

	public static Image loadImage(String name, int style) {
		return GameUtils.loadStyledImage(style, name);
	}

	public static Image loadCachedImage(String name) {
		Image image = (Image) imageCache.get(name);
		if (image == null) {
			image = loadImage(name);
			// Failed loads are not cached, so a missing image is tried again on every call.
			if (image != null) {
				imageCache.put(name, image);
			}
		}
		return image;
	}

	public static Image loadPortrait(String name) {
		return loadCachedImage(name);
	}

	/** Writes the game (1) or the lasting flags (2) to the phone's record store; false when that failed. */
	public static boolean saveData(int kind) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		RecordStore store = null;
		try {
			if (kind == 1) {
				Actor player = currentStage == null ? null : currentStage.player;
				out.writeShort(stageId);
				// Without a player the position is written as -1, so a later load skips placement.
				out.writeShort(player == null ? -1 : player.posX);
				out.writeShort(player == null ? -1 : player.posY);
				// Keeps only the facing (0 to 3) of the animation index.
				out.writeShort(player == null ? 1 : player.animIndex % 4);
				battleParty.save(out);
				StageScene.saveRecords(out);
				for (int i = 0; i < varValues.length; i++) {
					out.writeInt(varValues[i]);
				}
				for (int i = 0; i < chestBits.length; i++) {
					out.writeInt(chestBits[i]);
				}
				out.writeUTF(taskText);
				out.writeByte(playerSkin);
			} else {
				// tierLevel, expIndex, expMultiplier and maxLevel are kept as single bytes.
				// gambleCounts is written raw and read back with readFully into an array of the
				// same length, so its length must not change.
				out.writeByte(tierLevel);
				out.writeBoolean(flyTaught);
				out.writeBoolean(canUnlock);
				out.writeBoolean(tutorialPassedFlag);
				out.writeByte(expIndex);
				out.writeByte(expMultiplier);
				out.writeByte(maxLevel);
				out.writeInt(openFeatures);
				out.write(StageScene.gambleCounts);
				out.writeBoolean(StageScene.finalDone);
			}
			byte[] data = bytes.toByteArray();
			// Creates the store on first use; record 1 always holds the save, added once and
			// overwritten afterwards.
			store = RecordStore.openRecordStore("save" + kind, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			return true;
		} catch (Exception e) {
			Resources.logError("saveData", e);
			return false;
		} finally {
			try {
				if (store != null) {
					// Closed in every case, including when writing failed.
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	/** Reads back what saveData wrote; false when nothing was saved or the record is cut short (the game stays as it was). */
	private static boolean loadRecord(int kind) {
		try {
			// With create set to true, a first run makes an empty store, finds no record and
			// returns false.
			RecordStore store = RecordStore.openRecordStore("save" + kind, true);
			byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
			store.closeRecordStore();
			if (data == null) {
				return false;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			if (kind == 1) {
				nextStage = in.readShort();
				nextX = in.readShort();
				nextY = in.readShort();
				nextDirection = in.readShort();
				// loadHeroes and loadRecords overwrite static state while they read, so the old
				// values are held here to be put back if the record is cut short.
				Hero[] keptHeroes = heroes;
				byte[][] keptRecords = StageScene.records;
				byte keptCount = StageScene.recordCount;
				// The party, variables and chests are read into new objects and assigned only
				// after every read succeeds.
				BattleParty party = new BattleParty();
				int[] vars = new int[varValues.length];
				int[] chests = new int[chestBits.length];
				String task;
				int skin;
				try {
					loadHeroes();
					party.load(in);
					StageScene.loadRecords(in);
					for (int i = 0; i < vars.length; i++) {
						vars[i] = in.readInt();
					}
					for (int i = 0; i < chests.length; i++) {
						chests[i] = in.readInt();
					}
					task = in.readUTF();
					skin = in.readByte();
				} catch (Exception e) {
					heroes = keptHeroes;
					StageScene.records = keptRecords;
					StageScene.recordCount = keptCount;
					Resources.logError("loadRecord", e);
					return false;
				}
				battleParty = party;
				varValues = vars;
				chestBits = chests;
				taskText = task;
				playerSkin = skin;
			} else {
				tierLevel = in.readByte();
				flyTaught = in.readBoolean();
				canUnlock = in.readBoolean();
				tutorialPassedFlag = in.readBoolean();
				expIndex = in.readByte();
				expMultiplier = in.readByte();
				maxLevel = in.readByte();
				openFeatures = in.readInt();
				in.readFully(StageScene.gambleCounts);
				StageScene.finalDone = in.readBoolean();
				// The shop texts depend on expIndex and the other flags just read.
				GameUtils.refreshShopTexts();
			}
			return true;
		} catch (Exception e) {
			Resources.logError("loadRecord", e);
			return false;
		}
	}

	/** Script command 44: a save point. */
	public static void saveSlot() {
		if (GameUi.confirmDialog(graphics, "是否保存游戏进度？")) {
			// A failed write shows the failure message instead of the success message.
			GameUi.showMessage(graphics, saveData(1) ? "保存成功" : "保存失败", 15, 1);
		}
	}

	/** Script command 48 and the system menu: continues the saved game, if there is one. */
	public static void loadSlot() {
		if (loadRecord(1)) {
			mode = 1;
			// Ends the current stage; the run loop then loads the saved stage and places the
			// player at the saved spot.
			changeScene(nextStage, nextX, nextY, nextDirection);
		} else {
			GameUi.showMessage(graphics, "没有存档", 15, 1);
		}
	}
}
