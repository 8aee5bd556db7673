/*
 * Drives the game from its start through a new game, the town, walking, an unpaid flight and a
 * hide and resume. Tests share static GameData state and run in name order, so each one begins
 * where the previous one left off. Run alone or reordered, they fail.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The suite started as the phone starts it, then played with its keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@BeforeClass
	public static void start() {
		Play.start();
	}

	@Test
	public void t1_theOpeningStageRuns() {
		assertEquals(0, GameData.stageId);
		assertEquals(0, GameData.mode);
		int frame = GameData.currentStage.frameCount;
		GameData.sleep(300);
		// A higher frame count shows the stage loop kept running during the sleep.
		assertTrue(GameData.currentStage.frameCount > frame);
	}

	@Test
	public void t2_aNewGameGoesOnToTheTown() {
		Play.press(Play.FIRE);
		// Waits up to 20 seconds for stage 1 to draw a few frames, so the later checks see a
		// loaded town.
		Play.waitFor("the town", new Play.Check() {
			public boolean ok() {
				return GameData.stageId == 1 && GameData.currentStage != null && GameData.currentStage.frameCount > 2;
			}
		}, 20000);
		assertEquals(1, GameData.mode);
		assertEquals(1, GameData.battleParty.memberCount);
		assertTrue(GameData.currentStage.player == GameData.currentStage.partyMembers[0]);
	}

	@Test
	public void t3_theLeaderWalksWithTheKeys() {
		Actor player = GameData.currentStage.player;
		int x = player.posX;
		GameCanvas.instance.keyPressed(Play.LEFT);
		GameData.sleep(500);
		assertTrue(player.posX < x);
		assertEquals(6, player.animIndex);
		GameCanvas.instance.keyReleased(Play.LEFT);
	}

	@Test
	public void t4_flyingUnpaidKeepsThePartyOnTheGround() {
		// the top right corner of the screen is key 9
		GameCanvas.instance.pointerPressed(230, 10);
		GameCanvas.instance.pointerReleased(230, 10);
		GameData.sleep(500);
		Play.press(Play.RIGHT_SOFT);
		// No test sets the sms Connection online, so the purchase is never sent and flight stays
		// untaught.
		GameData.sleep(2500);
		assertEquals(0, Actor.playerState);
		assertFalse(GameData.flyTaught);
	}

	@Test
	public void t5_hiddenThenResumedWithTheLeftSoftKey() {
		GameCanvas.instance.hideNotify();
		assertTrue(GameCanvas.exitPrompted);
		GameCanvas.instance.keyPressed(Play.LEFT_SOFT);
		GameCanvas.instance.keyReleased(Play.LEFT_SOFT);
		// The frame check that follows confirms the loop resumed once the prompt cleared.
		assertFalse(GameCanvas.exitPrompted);
		int frame = GameData.currentStage.frameCount;
		GameData.sleep(300);
		assertTrue(GameData.currentStage.frameCount > frame);
	}
}
