/*
 * Calls GameUi's blocking screens on the test thread while a feeder thread presses keys, then
 * checks what each screen returned and what it changed in the party. Every screen must use up
 * exactly the keys it was given before it returns; taken fails if any are left. There is no new
 * game between tests, so the party and its stock carry over from one test to the next. Key counts
 * such as item rows and equipment kinds are computed from the shipped data so the presses land on
 * the intended entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameUi's screens played with the phone's keys, on the data the game ships.
 */
public class GameUiTest {
	/**
	 * The game's own Graphics, shared by every screen call.
	 */
	private static Graphics g;

	@BeforeClass
	public static void boot() {
		Play.boot();
		g = GameData.graphics;
	}

	/** Presses the keys on a thread of their own while the test calls the screen. */
	private static Thread keys(int[] codes) {
		// Passing no repeat key means the feeder stops after the last code.
		return Play.feed(codes);
	}

	/** The keys to press {@code code} n times. */
	private static int[] times(int code, int n) {
		int[] codes = new int[n];
		for (int i = 0; i < n; i++) {
			codes[i] = code;
		}
		return codes;
	}

	/**
	 * Joins the arrays in order: {{1,2},{3}} gives {1,2,3}.
	 */
	private static int[] join(int[][] parts) {
		int length = 0;
		for (int i = 0; i < parts.length; i++) {
			length += parts[i].length;
		}
		int[] codes = new int[length];
		int at = 0;
		for (int i = 0; i < parts.length; i++) {
			System.arraycopy(parts[i], 0, codes, at, parts[i].length);
			at += parts[i].length;
		}
		return codes;
	}

	/** Waits for the keys to have been taken: the screen took them all when it returned. */
	private static void taken(Thread keys) throws InterruptedException {
		// Waits at most 30 seconds. A feeder still alive means a key was never taken, because the
		// screen returned too early.
		keys.join(30000);
		assertFalse("keys left over", keys.isAlive());
	}

	@Test(timeout = 60000)
	public void choiceAndConfirmDialogsAnswerTheKeys() throws InterruptedException {
		Thread k = keys(new int[] { Play.RIGHT_SOFT, Play.DOWN, Play.FIRE });
		// One DOWN moves from the first city to the second, so the answer is index 1.
		assertEquals(1, GameUi.showChoiceDialog(g, "去哪里？", new String[] { "扬州", "洛阳", "长安" }, false, false));
		taken(k);
		// LEFT_SOFT must answer yes and RIGHT_SOFT no, whatever UP and DOWN did before.
		k = keys(new int[] { Play.DOWN, Play.UP, Play.LEFT_SOFT });
		assertTrue(GameUi.confirmDialog(g, "是否保存游戏进度？"));
		taken(k);
		k = keys(new int[] { Play.RIGHT_SOFT });
		assertFalse(GameUi.confirmDialog(g, "是否保存游戏进度？"));
		taken(k);
	}

	@Test(timeout = 60000)
	public void characterMenuUsesAnItemPutsOnEquipmentAndTeachesABookOnce() throws InterruptedException {
		BattleParty party = GameData.battleParty;
		Hero hero = party.members[0];
		// The row is the position of the first healing consumable the leader's level allows, in
		// the same order as the menu list.
		Item[] items = party.getMatchingItems(new int[] { 0, 1, 2, 3 }, true);
		int row = 0;
		while (row < items.length && !(items[row].type == 0 && (items[row].hpDeltaFlat > 0 || items[row].hpDeltaPct > 0)
			&& items[row].levelReq <= hero.level)) {
			row++;
		}
		assertTrue("a healing item in the starting stock", row < items.length);
		int potion = items[row].itemId;
		int potions = party.getItemCount(1, potion);
		Item wear = null;
		// Takes the first wearable piece found in slots 0 to 4.
		for (int slot = 0; slot < 5 && wear == null; slot++) {
			Item[] usable = hero.listUsable(hero.getEquip(slot), slot);
			if (usable.length > 0) {
				wear = usable[0];
			}
		}
		assertTrue("equipment the leader can wear in the starting stock", wear != null);
		int pieces = party.getItemCount(0, wear.itemId);
		// Hp of 1 makes any healing show up.
		hero.hp = 1;

		// The presses open the item page, go down to the potion's row and use it, then go down
		// wear.kind rows on the equipment page to put on the piece before backing out. The row
		// counts must match the menu's order.
		Thread k = keys(join(new int[][] { { Play.DOWN, Play.DOWN, Play.FIRE }, times(Play.DOWN, row),
			{ Play.FIRE, Play.RIGHT_SOFT, Play.UP, Play.FIRE }, times(Play.DOWN, wear.kind),
			{ Play.FIRE, Play.FIRE, Play.RIGHT_SOFT, Play.RIGHT_SOFT } }));
		GameUi.showPartyMenu(g, null);
		taken(k);

		assertTrue("the wounded hero was healed", hero.hp > 1);
		assertEquals(potions - 1, party.getItemCount(1, potion));
		assertEquals(wear.itemId, hero.equipIds[wear.kind]);
		assertEquals(pieces - 1, party.getItemCount(0, wear.itemId));

		// a skill book anyone may read, bought twice in the 药品 shop, is learnt once from the 物品 page
		int[] goods = GameData.itemCodes[0];
		int good = -1;
		Item book;
		// The shop list is built from pairs: goods[2*i] is the kind and goods[2*i+1] the id, so
		// entry 2 reads goods[4] and goods[5]. Kind-0 entries and books with another type or class
		// requirement are skipped.
		do {
			good++;
			book = StageData.loadRecord(1, goods[2 * good + 1]);
		} while (goods[2 * good] == 0 || book.type != 1 || book.classReq != 4);
		// Exactly enough gold for two copies.
		party.gold = 2 * book.price;
		k = keys(join(new int[][] { times(Play.DOWN, good),
			{ Play.FIRE, Play.DOWN, Play.UP, Play.FIRE, Play.RIGHT_SOFT } }));
		GameUi.showStoreItem(g, 0, null);
		taken(k);
		items = party.getMatchingItems(new int[] { 0, 1, 2, 3 }, true);
		// The body is empty on purpose: the loop only advances row to the book's position in the
		// list.
		for (row = 0; items[row].itemId != book.itemId; row++) {
		}

		k = keys(join(new int[][] { { Play.DOWN, Play.DOWN, Play.FIRE }, times(Play.DOWN, row),
			{ Play.FIRE, Play.DOWN, Play.UP, Play.FIRE, Play.RIGHT_SOFT, Play.RIGHT_SOFT } }));
		GameUi.showPartyMenu(g, null);
		taken(k);

		// The book was read twice: the skill must appear once, at the end of the list, the second
		// reading must be refused with the message, and one copy must stay in stock.
		Item[] skills = GameUi.skillsOf(hero);
		assertEquals(StageData.loadRecord(2, book.skillId).itemName, skills[skills.length - 1].itemName);
		assertEquals("已领悟此技能", hero.lastMessage);
		assertEquals(1, party.getItemCount(1, book.itemId));
	}

	@Test(timeout = 60000)
	public void shopSellsForGoldAndRefusesWithoutIt() throws InterruptedException {
		BattleParty party = GameData.battleParty;
		// A kind entry of 0 means equipment (kind 0); anything else means a consumable (kind 1).
		int kind = GameData.itemCodes[0][0] == 0 ? 0 : 1;
		int id = GameData.itemCodes[0][1];
		Item good = StageData.loadRecord(kind, id);
		int stock = party.getItemCount(kind, id);

		// The price plus 7, so one purchase must leave exactly 7.
		party.gold = good.price + 7;
		Thread k = keys(new int[] { Play.FIRE, Play.RIGHT_SOFT });
		GameUi.showStoreItem(g, 0, null);
		taken(k);
		assertEquals(7, party.gold);
		assertEquals(stock + 1, party.getItemCount(kind, id));

		// One gold short, so the purchase must change neither the gold nor the stock.
		party.gold = good.price - 1;
		k = keys(new int[] { Play.FIRE, Play.RIGHT_SOFT });
		GameUi.showStoreItem(g, 0, null);
		taken(k);
		assertEquals(good.price - 1, party.gold);
		assertEquals(stock + 1, party.getItemCount(kind, id));
	}

	@Test(timeout = 60000)
	public void paidFeatureOpensOnlyWhenItsMessageIsSent() throws InterruptedException {
		// With the emulator's SMS connection offline the purchase must fail and leave the feature
		// locked.
		org.microemu.cldc.sms.Connection.online = false;
		Thread k = keys(new int[] { Play.FIRE });
		assertFalse(GameUi.showPurchaseDialog(g, 7));
		taken(k);
		assertFalse(GameData.flyTaught);

		org.microemu.cldc.sms.Connection.online = true;
		try {
			k = keys(new int[] { Play.LEFT_SOFT });
			assertTrue(GameUi.showPurchaseDialog(g, 7));
			taken(k);
		} finally {
			// Reset to offline in all cases so that no other test sends a message.
			org.microemu.cldc.sms.Connection.online = false;
		}
		assertTrue(GameData.flyTaught);
		// Exactly one message must have been sent for the purchase.
		assertEquals(1, org.microemu.cldc.sms.Connection.sent);
	}
}
