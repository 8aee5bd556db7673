/*
 * Checks GameData against the game that Play.boot builds: a styled image load, a save written to
 * the record store and read back after a new start, a save cut short that loads nothing, and a
 * scene change played by the game's own loop. The tests run in name order, so the a_ test comes
 * first, then the b_ tests, then c_. That last test leaves the stage loop running on a daemon
 * thread, where it would disturb any test that drives GameData directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Ascending name order puts the test that starts the running loop last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameDataTest {
	@BeforeClass
	public static void boot() {
		Play.boot();
	}

	@Test
	public void c_aSceneChangeLoadsTheStageAndPlacesTheParty() {
		GameData.newGame();
		GameData.battleParty.activateMember((short) 1);
		GameData.changeScene(1, 120, 140, 2);
		// GameData's run drives the stage frames; as a daemon, the thread cannot keep the JVM
		// alive after the suite ends.
		Thread loop = new Thread(new GameData());
		loop.setDaemon(true);
		loop.start();
		// More than three frames gives the loop time to take the pending scene change; it fails
		// after 20000 ms.
		Play.waitFor("stage 1", new Play.Check() {
			public boolean ok() {
				return GameData.currentStage != null && GameData.currentStage.frameCount > 3;
			}
		}, 20000);
		StageScene stage = GameData.currentStage;
		assertEquals(1, GameData.stageId);
		assertEquals(120, stage.player.posX);
		assertEquals(140, stage.player.posY);
		assertEquals(2, stage.player.animIndex);
		// Slot 1 holds the member activated above, and it must follow the player through its
		// parent link.
		Actor follower = stage.partyMembers[1];
		assertTrue(follower.alive);
		assertTrue(follower.parent == stage.player);
	}

	@Test
	public void b_aSavedGameComesBackWholeAfterANewStart() {
		GameData.newGame();
		GameData.battleParty.gold = 1234;
		GameData.battleParty.addItem(3, 2);
		GameData.battleParty.activateMember((short) 2);
		Hero hero = GameData.heroes[0];
		hero.learnSkill(4);
		hero.level = 5;
		hero.exp = 77;
		GameData.varValues[9] = 42;
		GameData.chestBits[1] = 5;
		GameData.taskText = "找回丈夫";
		// Slot 1 is stored in the record store "save1", which the next test opens by that name.
		GameData.saveData(1);

		GameData.newGame();
		// Proves newGame really cleared the stock, so the counts checked below can only come from
		// the save.
		assertEquals(0, GameData.battleParty.getItemCount(1, 3));
		GameData.createGame();
		GameData.loadSlot();

		assertEquals(1234, GameData.battleParty.gold);
		assertEquals(2, GameData.battleParty.getItemCount(1, 3));
		assertEquals(2, GameData.battleParty.memberCount);
		assertEquals(2, GameData.battleParty.members[1].kind);
		hero = GameData.heroes[0];
		assertEquals(5, hero.level);
		assertEquals(77, hero.exp);
		assertTrue(GameUtils.containsShort((short) 4, hero.skillIds));
		assertEquals(42, GameData.varValues[9]);
		assertEquals(5, GameData.chestBits[1]);
		assertEquals("找回丈夫", GameData.taskText);
		assertEquals(1, GameData.mode);
	}

	@Test
	public void b_aSaveCutShortLeavesTheGameAsItWas() throws Exception {
		GameData.newGame();
		GameData.saveData(1);
		RecordStore store = RecordStore.openRecordStore("save1", false);
		byte[] whole = store.getRecord(1);
		// Rewrites record 1 with only its first half, so reading it must run out of bytes partway.
		store.setRecord(1, whole, 0, whole.length / 2);
		store.closeRecordStore();

		GameData.battleParty.gold = 999;
		GameData.varValues[9] = 7;
		Hero leader = GameData.heroes[0];
		GameData.loadSlot();
		// The same leader object and the values set after the save show that the failed load
		// changed nothing.
		assertTrue(leader == GameData.heroes[0]);
		assertEquals(999, GameData.battleParty.gold);
		assertEquals(7, GameData.varValues[9]);
	}

	@Test
	public void a_aStyledImageComesBackRecoloured() {
		Image plain = GameData.loadImage("/battle_2.png", 0);
		Image dark = GameData.loadImage("/battle_2.png", 7);
		int[] before = new int[1];
		int[] after = new int[1];
		plain.getRGB(before, 0, 1, 10, 10, 1, 1);
		dark.getRGB(after, 0, 1, 10, 10, 1, 1);
		// The alpha byte is masked off: the plain image is not black at pixel (10,10), and style 7
		// must turn that pixel black.
		assertFalse((before[0] & 0xffffff) == 0);
		assertEquals(0, after[0] & 0xffffff);
	}
}
