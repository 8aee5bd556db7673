/*
 * Runs script commands by filling a stage's currentScript with literal arguments and calling
 * StageScene.execute. It also drives stage actors, timers, tracks, banners and the system menu on
 * the shipped stages. Each test starts a new game and loads stage 1 fresh, so actor state from one
 * test never reaches the next. Commands that answer write their result to varValues[0], which ask
 * returns; find and string locate actors and stage strings by their data rather than by fixed
 * indices.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Script commands and stage actors of the shipped stages, run by the game's own StageScene. */
public class ScriptTest {
	private StageScene town;
	private BattleParty party;

	@BeforeClass
	public static void boot() {
		Play.boot();
	}

	@Before
	public void newGameInTown() {
		GameData.newGame();
		party = GameData.battleParty;
		town = enter(1);
	}

	/**
	 * The stage is loaded at 240 by 320, reloaded, and set as currentStage so that game code
	 * reading GameData sees it.
	 */
	private static StageScene enter(int id) {
		GameData.mapIndex = id;
		StageScene stage = StageScene.loadStage(id, 240, 320);
		stage.reload();
		GameData.currentStage = stage;
		return stage;
	}

	/** Runs one command whose arguments are the given literal values (each read as source 0, value). */
	private static void run(StageScene stage, int command, int[] values) {
		// Each argument takes two shorts, a source and a value. The source stays 0, so {1,40}
		// becomes {0,1,0,40}.
		short[] script = new short[values.length * 2];
		for (int i = 0; i < values.length; i++) {
			script[2 * i + 1] = (short) values[i];
		}
		stage.currentScript = script;
		stage.scriptPos = 0;
		stage.execute(command);
	}

	/** As run, for the commands that first name the variable they write (type 2, index). */
	private static int ask(StageScene stage, int command, int[] values) {
		// Prepends a 0 argument, which is where the command writes its answer: ask(stage, 66,
		// {30}) runs the script {0,0,0,30}.
		int[] all = new int[values.length + 1];
		System.arraycopy(values, 0, all, 1, values.length);
		run(stage, command, all);
		return GameData.varValues[0];
	}

	private static int string(StageScene stage, String text) {
		for (int i = 0; i < stage.strings.length; i++) {
			if (stage.strings[i].equals(text)) {
				return i;
			}
		}
		throw new AssertionError(text);
	}

	private static Actor find(StageScene stage, int flag, int param2) {
		for (int i = 0; i < stage.actorCount; i++) {
			Actor actor = stage.actors[i];
			// A negative param2 matches any actor that has the flag.
			if ((actor.flags & flag) != 0 && (param2 < 0 || actor.params[2] == param2)) {
				return actor;
			}
		}
		throw new AssertionError("no actor with flag " + flag);
	}

	private static void pressFireOn(Actor actor, Actor player) {
		player.posX = actor.posX;
		player.posY = actor.posY;
		GameCanvas.instance.keyPressed(Play.FIRE);
		// Updating the key edges makes the press count in the current frame, without waiting for
		// the loop.
		GameCanvas.updateKeyEdges();
	}

	@Test
	public void membersJoinGainExpSkillsAndEquipmentThenLeave() {
		Actor player = town.player;
		run(town, 61, new int[] { 1 });
		assertEquals(2, party.memberCount);
		assertTrue(town.partyMembers[1].parent == player);

		Hero yun = GameData.heroes[1];
		// Exp is scaled, so 40 becomes 40 times expScale.
		run(town, 54, new int[] { 1, 40 });
		assertEquals(40 * GameData.expScale, yun.exp);
		run(town, 55, new int[] { 0, 1, 1 });
		assertTrue(GameUtils.containsShort((short) 1, yun.skillIds));
		int wear = 0;
		// The first equipment id that the member's checkCost accepts.
		while (!yun.checkCost(0, StageData.loadRecord(0, wear))) {
			wear++;
		}
		run(town, 87, new int[] { 1, wear });
		assertEquals(wear, yun.equipIds[StageData.loadRecord(0, wear).kind]);
		// a piece he may not wear in the same slot leaves the worn one worn and out of the stock
		int refused = wear;
		// The first later piece of the same kind that he may not wear.
		while (StageData.loadRecord(0, refused).kind != StageData.loadRecord(0, wear).kind
			|| yun.checkCost(0, StageData.loadRecord(0, refused))) {
			refused++;
		}
		int stock = party.getItemCount(0, wear);
		run(town, 87, new int[] { 1, refused });
		assertEquals(wear, yun.equipIds[StageData.loadRecord(0, wear).kind]);
		assertEquals(stock, party.getItemCount(0, wear));
		// a flat bonus to health counts once
		int armour = 0;
		// The first equipment record with a flat health bonus.
		while (StageData.loadRecord(0, armour).hpFlat == 0) {
			armour++;
		}
		int cap = yun.hpCap;
		run(town, 87, new int[] { 1, armour });
		assertEquals(cap + StageData.loadRecord(0, armour).hpFlat, yun.hpCap);

		run(town, 62, new int[] { 1 });
		assertEquals(1, party.memberCount);
		// A member who leaves must lose the link to the player.
		assertTrue(town.partyMembers[1].parent == null);
	}

	@Test
	public void goldAndItemsChangeByScript() {
		// Adding an item must leave the default stock untouched, so a copy is kept to compare
		// against.
		short[] defaults = GameUtils.cloneShorts(GameData.defaultItemCounts);
		run(town, 52, new int[] { 1, GameData.defaultItemIds[0], 2 });
		assertArrayEquals(defaults, GameData.defaultItemCounts);
		party.gold = 50;
		// Command 66 answers 0 and keeps the 50 gold when asked to take 80, and answers 1 when
		// adding 30, giving 80.
		assertEquals(0, ask(town, 66, new int[] { -80 }));
		assertEquals(50, party.gold);
		assertEquals(1, ask(town, 66, new int[] { 30 }));
		assertEquals(80, party.gold);
		// Adds two of item 3, checks that two are held (answer 1), then removes it until none are
		// left.
		run(town, 52, new int[] { 1, 3, 2 });
		assertEquals(1, ask(town, 51, new int[] { 1, 3, 2 }));
		run(town, 53, new int[] { 1, 3 });
		assertEquals(0, party.getItemCount(1, 3));
	}

	@Test
	public void aChestOpensOnceAndIsRememberedALockedOneWantsTheLockpick() {
		Actor chest = find(town, 4096, 0);
		// A params[0] of 0 means an equipment prize; anything else means a consumable.
		int kind = chest.params[0] == 0 ? 0 : 1;
		int count = party.getItemCount(kind, chest.params[1]);
		pressFireOn(chest, town.player);
		chest.openChest();
		// Releases FIRE so the press does not carry into the next call.
		GameCanvas.resetKeys();
		assertEquals(count + 1, party.getItemCount(kind, chest.params[1]));
		assertEquals(1, chest.animIndex);

		// Entering again reloads the stage, yet the chest must stay open and give nothing more.
		town = enter(1);
		chest = find(town, 4096, 0);
		assertEquals(1, chest.animIndex);
		pressFireOn(chest, town.player);
		chest.openChest();
		assertEquals(count + 1, party.getItemCount(kind, chest.params[1]));

		final Actor locked = find(town, 4096, 1);
		final int held = party.getItemCount(locked.params[0] == 0 ? 0 : 1, locked.params[1]);
		Play.answer(new Runnable() {
			public void run() {
				pressFireOn(locked, town.player);
				locked.openChest();
			}
		}, new int[] { Play.RIGHT_SOFT }, 0);
		assertEquals(0, locked.animIndex);
		assertEquals(held, party.getItemCount(locked.params[0] == 0 ? 0 : 1, locked.params[1]));
		assertFalse(GameData.canUnlock);
	}

	@Test
	public void aPatrollingEnemyThatCatchesTheLeaderStartsABattle() {
		Hero hero = GameData.heroes[0];
		hero.baseMinDamage = 400;
		hero.baseMaxDamage = 400;
		hero.baseHitChance = 100;
		hero.refreshStats();
		final StageScene field = enter(2);
		final Actor enemy = find(field, 2048, -1);
		// Standing on the enemy lets its act catch the leader at once.
		field.player.posX = enemy.posX;
		field.player.posY = enemy.posY;
		int gold = party.gold;
		Play.answer(new Runnable() {
			public void run() {
				enemy.act();
			}
		}, new int[0], Play.FIRE);
		// More gold shows the battle was fought and won.
		assertTrue(party.gold > gold);
		assertFalse(enemy.idle);
	}

	@Test
	public void theMiniGamesEndAndHandBackTheirResults() {
		final int pintu = string(town, "a_pintu");
		final int[] result = new int[2];
		Play.answer(new Runnable() {
			public void run() {
				// Command 82 runs the same mini-game with two argument sets; the first must end
				// with 1 and the second with 0.
				result[0] = ask(town, 82, new int[] { 60, 1, pintu });
				result[1] = ask(town, 82, new int[] { 1, 3, pintu });
			}
		}, new int[0], Play.FIRE);
		assertEquals(1, result[0]);
		assertEquals(0, result[1]);

		StageScene.tutorialDone = true;
		final int back = string(town, "battle_2");
		Play.answer(new Runnable() {
			public void run() {
				result[0] = ask(town, 83, new int[] { 1, back });
			}
		}, new int[0], 0);
		assertEquals(0, result[0]);

		// After one gamble the 500 gold must have gone up or down by 300, and the counter for
		// entry 1 must read 1.
		party.gold = 500;
		Play.answer(new Runnable() {
			public void run() {
				ScriptTest.run(town, 92, new int[] { 0, 1 });
			}
		}, new int[0], Play.FIRE);
		assertEquals(1, StageScene.gambleCounts[1]);
		assertTrue(party.gold == 200 || party.gold == 800);
	}

	@Test
	public void aScriptedMoveStopsAtItsTargetAndAFlippedActorWalksOn() {
		Actor actor = find(town, 512, -1);
		int x = actor.posX + 32;
		// Command 17 moves the group toward x in steps of 4 and must stop exactly on it.
		run(town, 17, new int[] { actor.groupId, x, actor.posY, 4 });
		assertEquals(x, actor.posX);
		// With flag bit 1 set, one update must still move the actor by velX.
		actor.flags |= 1;
		actor.velX = 4;
		actor.update();
		assertEquals(x + 4, actor.posX);
	}

	@Test
	public void aScriptAddsMoreActorsThanTheStageHadRoomFor() {
		Actor template = find(town, 512, -1);
		// Adds 11 more actors than the stage started with, and the render must count at least that
		// many as visible.
		int added = town.actorCount + 11;
		for (int i = 0; i < added; i++) {
			town.addActor(template, 1, town.player.posX, town.player.posY);
		}
		town.render(GameData.graphics);
		assertTrue(town.visibleCount >= added);
	}

	@Test
	public void aTimerRunsOutAndACutSceneTrackPlaysToItsEnd() {
		// After two ticks varSlot10 still reads -1; the third tick sets it to 2.
		run(town, 78, new int[] { 2, 3, 1 });
		town.tickTimers();
		town.tickTimers();
		assertEquals(-1, town.varSlot10);
		town.tickTimers();
		assertEquals(2, town.varSlot10);

		short[] keys = town.tracks[0][0];
		// The track's first key holds the actor index in its low 15 bits. The final position sits
		// at length-4 and length-3.
		Actor runner = town.actors[keys[0] & 0x7fff];
		town.playTrack(false, 0);
		assertTrue(town.trackDone);
		assertEquals(keys[keys.length - 4], runner.posX);
		assertEquals(keys[keys.length - 3], runner.posY);
	}

	/** The pixels of the stage's banner fully shown, or, without a stage, of a banner box holding text. */
	private static int[] banner(StageScene stage, String text) {
		// A 240 by 34 image; with bannerTimer set to 20 the banner is drawn fully shown.
		Image image = Image.createImage(240, 34);
		Graphics g = image.getGraphics();
		if (stage == null) {
			GameUi.drawTextBox(g, null, text, 0, 0, 240, 34, false);
		} else {
			stage.bannerTimer = 20;
			stage.renderBanner(g);
		}
		int[] rgb = new int[240 * 34];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 34);
		return rgb;
	}

	@Test
	public void aBannerShowsItsTextAndTheNextStageOpensWithItsName() {
		// The banner must match, pixel for pixel, a text box holding the same string.
		run(town, 69, new int[] { string(town, "新任务：城外剿匪") });
		assertArrayEquals(banner(null, "新任务：城外剿匪"), banner(town, null));

		StageScene field = enter(2);
		// Leaving the stage must set the banner to the scene's name.
		field.exitStage();
		assertArrayEquals(banner(null, field.sceneName), banner(field, null));
	}

	@Test
	public void theSystemMenuSavesAndTurnsTheMusicOn() throws Exception {
		GameUtils.playMusic(1, true);
		Play.answer(new Runnable() {
			public void run() {
				GameUi.showSystemMenu(GameData.graphics, town);
			}
		}, new int[] { Play.DOWN, Play.FIRE, Play.DOWN, Play.DOWN, Play.FIRE, Play.RIGHT_SOFT }, 0);
		assertEquals(1, javax.microedition.rms.RecordStore.openRecordStore("save1", false).getNumRecords());
		assertTrue(GameUtils.soundEnabled);
		assertEquals(javax.microedition.media.Player.STARTED, GameUtils.player.getState());
		// Track -1 must stop the music and clear the player.
		GameUtils.playMusic(-1, false);
		assertTrue(GameUtils.player == null);
	}
}
