/*
 * Checks the shipped game data by reading each file through the game's own readers, then plays a
 * new game by pressing keys. JUnit runs the tests in name order, so the a_ to e_ data checks
 * finish before z_newGameThroughTheTown starts the game; boot runs once before any of them. Files
 * are buffered whole into memory so that available() can show whether a reader used up a file. The
 * condition and commands helpers walk script arrays using the same layout as the stage code.
 * pressUntil and inStage drive the running game and poll its shared GameData state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shipped data read through the game's own readers, then a new game played from the opening menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DataTest {
	/**
	 * Stage file numbers that d_stagesAndMaps opens as "/s" + number.
	 */
	static final int[] STAGES = { 0, 1, 2, 3, 28 };

	@BeforeClass
	public static void boot() {
		Play.boot();
	}

	/** A shipped file, read from the classpath as the game reads it. */
	static DataInputStream open(String name) throws IOException {
		InputStream in = DataTest.class.getResourceAsStream(name);
		assertNotNull(name, in);
		// Reading the whole file into a byte array makes available() on the returned stream exact,
		// so a test can assert 0 to prove a reader consumed every byte.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
	}

	/** Every animation is finite, waits at least a tick per frame, and every frame draws from its rects. */
	static void checkSprite(Sprite sprite, int anims) {
		assertTrue(sprite.fileName, sprite.cells.length >= anims);
		Graphics g = Image.createImage(240, 320).getGraphics();
		for (int a = 0; a < sprite.cells.length; a++) {
			assertTrue(sprite.cells[a].length > 0);
			for (int k = 0; k < sprite.cells[a].length; k++) {
				// A cell keeps a frame index in its low 10 bits, which draw receives, and a
				// duration in bits 10 to 15. For example, 0x0C05 is frame 5 held for 3 ticks.
				assertTrue(((sprite.cells[a][k] & 0xffff) >> 10) > 0);
				sprite.draw(g, 120, 200, false, false, sprite.cells[a][k] & 1023);
			}
		}
		assertNotNull(GameUtils.loadStyledImage(9, sprite.fileName));
	}

	/** Skips a condition as StageScene.evalCondition reads it. */
	static int condition(short[] s, int p) {
		// A kind-0 leaf is the kind plus five shorts. Any other kind is followed by a child count
		// and that many nested conditions. For example, {1, 2, then two six-short leaves} starting
		// at 0 ends at 14.
		int kind = s[p++];
		if (kind == 0) {
			return p + 5;
		}
		for (int n = s[p++]; n > 0; n--) {
			p = condition(s, p);
		}
		return p;
	}

	/** Walks n commands as runBlock and skipTable do; an if's branches must fill its size exactly. */
	static int commands(short[] s, int p, int n) {
		for (; n > 0; n--) {
			// s[p] is the command's size in bytes, so the command spans 1 + s[p] / 2 shorts; s[p]
			// = 6 gives end = p + 4. Code 4 is an if: s[p + 2] is the condition's byte size, and
			// each branch is preceded by two shorts, the second being its command count.
			int end = p + 1 + s[p] / 2;
			if (s[p + 1] == 4) {
				int q = condition(s, p + 3);
				assertEquals(p + 3 + s[p + 2] / 2, q);
				q = commands(s, q + 2, s[q + 1]);
				assertEquals(end, commands(s, q + 2, s[q + 1]));
			}
			p = end;
		}
		return p;
	}

	@Test
	public void a_tables() {
		// The equipment and item tables must hold exactly eight names each, and the skill table at
		// least 112.
		int[] counts = { StageData.namesStage0.length, StageData.namesStage1.length, StageData.namesStage2.length };
		assertTrue(counts[0] == 8 && counts[1] == 8 && counts[2] >= 112);
		// The number of animations in the effect sprite bounds the cast and hit animation ids of
		// skills.
		int fxAnims = new Sprite("a_fx", 0, true).cells.length;
		for (int t = 0; t < 3; t++) {
			for (int i = 0; i < counts[t]; i++) {
				Item item = StageData.loadRecord(t, i);
				assertEquals(i, item.itemId);
				if (t == 0) {
					assertTrue(item.kind >= 0 && item.kind <= 4 && item.price > 0);
				} else if (t == 2 && item.type != 2) {
					assertTrue(item.itemName, item.castAnimId < fxAnims && item.hitAnimId < fxAnims);
					// Costs are stored as negative numbers, and a prerequisite must come earlier
					// in the table.
					assertTrue(item.itemName, item.mpFlat <= 0 && item.prereqId < i);
				}
			}
		}
		for (int job = 0; job < 4; job++) {
			for (int step = 1; step <= 3; step++) {
				// Indexes 3, 6 and 9 of each job's levelSkills row must name skills whose
				// prerequisite is the record directly before them.
				Item skill = StageData.loadRecord(2, GameData.levelSkills[job][3 * step]);
				assertEquals(skill.itemId - 1, skill.prereqId);
			}
		}
	}

	@Test
	public void b_fightersTeamsAndParty() throws IOException {
		String[] names = { "莫北", "云星南", "残晓雪", "柳莺" };
		assertEquals(names.length, GameData.heroes.length);
		for (int i = 0; i < names.length; i++) {
			Hero hero = GameData.heroes[i];
			assertEquals(names[i], hero.name);
			assertEquals(i, hero.kind);
			assertEquals(i, hero.job);
			// Hero i's first skill is 6 + 6i, giving 6, 12, 18 and 24.
			assertEquals(6 + 6 * i, hero.skillIds[0]);
			assertTrue(hero.hpCap > 0 && hero.mpCap > 0 && hero.shownMinDamage <= hero.shownMaxDamage && hero.level == 1);
			checkSprite(new Sprite(hero.spriteName, 0, true), 14);
		}
		for (int i = 0; i < GameData.enemies.length; i++) {
			Enemy enemy = GameData.enemies[i];
			assertEquals(enemy.dropTable.length, enemy.itemDropChances.length);
			assertEquals(enemy.rareTable.length, enemy.equipDropChances.length);
			assertEquals(enemy.skillIds.length, enemy.skillChances.length);
			assertTrue(enemy.name, enemy.maxHp > 0 && enemy.goldReward > 0 && enemy.exp > 0);
			for (int k = 0; k < enemy.dropTable.length; k++) {
				// Common drops index the item table (1), rare drops index the equipment table (0).
				assertNotNull(StageData.namesStage1[enemy.dropTable[k]]);
			}
			for (int k = 0; k < enemy.rareTable.length; k++) {
				assertNotNull(StageData.namesStage0[enemy.rareTable[k]]);
			}
			checkSprite(new Sprite(enemy.spriteName, 0, true), 14);
		}
		for (int team = 0; team < StageData.offsetTable.length; team++) {
			EnemyTeam units = new EnemyTeam(team);
			units.loadEnemyTeam();
			int next = team + 1 < StageData.offsetTable.length ? StageData.offsetTable[team + 1] : -1;
			// A team's unit count follows from the offset gap: 4 header bytes, then 2 bytes per
			// unit. Offsets 10 and 20 give (20 - 10 - 4) / 2 = 3 units. The last team has no
			// following offset and must hold exactly one unit.
			assertEquals(next < 0 ? 1 : (next - StageData.offsetTable[team] - 4) / 2, units.unitIds.length);
			for (int k = 0; k < units.unitIds.length; k++) {
				assertTrue(units.unitIds[k] >= 0 && units.unitIds[k] < GameData.enemies.length);
			}
		}
		DataInputStream in = open("/party.bin");
		new BattleParty().readHeader(in);
		// The party header must be the whole of party.bin.
		assertEquals(0, in.available());
	}

	@Test
	public void c_spritesAndPictures() throws IOException {
		Sprite[] table = Sprite.loadAll(new long[] { -1L });
		for (int i = 0; i < table.length; i++) {
			table[i].loadImage();
			checkSprite(table[i], 12);
		}
		checkSprite(new Sprite("a_gourd", 0, true), 4);
		checkSprite(new Sprite("a_act", 0, true), 2);
		String[] pictures = { "/battle_1.png", "/battle_2.png", "/battle_3.png", "/u_circlemark.png", "/a_t1.png",
			"/a_t2.png", "/a_t3.png", "/a_t4.png", "/u_roll.png", "/a_pintu.png" };
		for (int i = 0; i < pictures.length; i++) {
			assertNotNull(pictures[i], GameUtils.loadStyledImage(9, pictures[i]));
		}
		assertEquals(96, GameData.loadImage("/u_roll.png").getWidth());
		assertEquals(120, GameData.loadImage("/a_pintu.png").getHeight());

		// a packed sprite whose stream hands its bytes over a few at a time, with its own palette
		Sprite red = packed(0xff0000);
		Sprite blue = packed(0x0000ff);
		checkSprite(red, 12);
		red.loadImage();
		blue.loadImage();
		assertFalse(pixel(red.image) == pixel(blue.image));
	}

	/** Sprite 0 of /a stored packed: its image's palette entries all set to {@code colour}, read from a slow stream. */
	static Sprite packed(int colour) throws IOException {
		DataInputStream table = open("/a");
		// The first short is skipped, and the second gives the byte length of entry 0.
		table.readShort();
		byte[] entry = new byte[table.readShort()];
		table.readFully(entry);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(entry));
		String file = in.readUTF();
		in.readBoolean();

		byte[] png = GameUtils.loadResource(file);
		// PNG chunks start after the 8-byte signature. Each chunk is a length, a 4-byte type, the
		// data and a CRC, hence the step of 12 + length. The loop stops on a type starting with
		// "PL".
		int start = 8;
		while (png[start + 4] != 'P' || png[start + 5] != 'L') {
			start += 12 + length(png, start);
		}
		int length = length(png, start);
		byte[] data = new byte[length + 4];
		for (int i = 0; i < length; i++) {
			// Palette bytes form RGB triples. i % 3 picks a shift of 16, 8 or 0, so 0xff0000
			// repeats ff, 00, 00.
			data[i] = (byte) (colour >> (16 - i % 3 * 8));
		}
		byte[] chunk = new byte[length + 4];
		System.arraycopy(png, start + 4, chunk, 0, 4);
		System.arraycopy(data, 0, chunk, 4, length);
		// The CRC covers the chunk type and the new data, and is then appended big-endian after
		// the data.
		long crc = GameUtils.computeCrc32(chunk, 0, chunk.length);
		for (int i = 0; i < 4; i++) {
			data[length + i] = (byte) (crc >> (24 - 8 * i));
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(file);
		out.writeBoolean(true);
		// start + 8 skips the chunk's length and type, so the overlay replaces the palette data
		// and its CRC.
		out.writeShort(start + 8);
		out.writeShort(data.length);
		out.write(data);
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		final InputStream whole = new ByteArrayInputStream(bytes.toByteArray());
		Sprite sprite = new Sprite();
		// Each bulk read returns at most 3 bytes, so readFrom must keep reading until the overlay
		// is complete. assertArrayEquals confirms that it arrived intact.
		sprite.readFrom(new DataInputStream(new InputStream() {
			public int read() throws IOException {
				return whole.read();
			}

			public int read(byte[] b, int off, int len) throws IOException {
				return whole.read(b, off, Math.min(len, 3));
			}
		}));
		assertArrayEquals(data, sprite.data);
		return sprite;
	}

	static int length(byte[] png, int chunk) {
		// PNG chunk lengths are 4 big-endian bytes.
		return (int) GameUtils.readBigEndianInt(png[chunk], png[chunk + 1], png[chunk + 2], png[chunk + 3]);
	}

	static int pixel(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < rgb.length; i++) {
			// Returns the first pixel with non-zero alpha, or 0 if the image is fully transparent.
			if ((rgb[i] & 0xff000000) != 0) {
				return rgb[i];
			}
		}
		return 0;
	}

	@Test
	public void d_stagesAndMaps() throws IOException {
		// The first unsigned short of /b is the number of maps.
		int maps = open("/b").readUnsignedShort();
		for (int id = 0; id < maps; id++) {
			TileMap map = TileMap.load(id, 240, 320);
			map.prepare();
			for (int i = 0; i < map.layerCount; i++) {
				MapLayer layer = map.layers[i];
				// A collision layer needs one code per cell, and every other layer needs a
				// loadable image.
				assertTrue(layer.type == 3 ? layer.tileCodes.length == map.columns * map.rows
					: GameUtils.loadStyledImage(9, layer.path) != null);
			}
			map.unload();
		}
		for (int k = 0; k < STAGES.length; k++) {
			DataInputStream in = open("/s" + STAGES[k]);
			StageScene stage = new StageScene();
			stage.readStage(in);
			assertEquals(0, in.available());
			stage.screenWidth = 240;
			stage.screenHeight = 320;
			stage.init();
			stage.reload();
			for (int i = 0; i < stage.actorCount; i++) {
				assertTrue(stage.actors[i].animIndex < stage.actors[i].sprite.cells.length);
			}
			for (int i = 0; i < stage.triggerScripts.length; i++) {
				short[] s = stage.triggerScripts[i];
				// A trigger script is a condition, then a command count at p. The commands must
				// end exactly at the array's end.
				int p = condition(s, 0);
				assertEquals(stage.sceneName, s.length, commands(s, p + 1, s[p]));
			}
			for (int i = 0; i < stage.trackScripts.length; i++) {
				// A track script keeps its command count in its first short.
				assertEquals(stage.trackScripts[i].length, commands(stage.trackScripts[i], 1, stage.trackScripts[i][0]));
			}
			// A negative mapId means the stage has no map.
			assertTrue(stage.mapId < 0 || stage.map.layers[0].path.length() > 0);
			stage.release();
		}
	}

	@Test
	public void e_music() throws Exception {
		DataInputStream in = open("/s.bin");
		// The file starts with a count and then that many int offsets. The stream then sits at
		// track 0, so skipping offsets[1] - offsets[0] bytes lands on track 1.
		int[] offsets = new int[in.readInt()];
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = in.readInt();
		}
		assertTrue(offsets.length > 4);
		in.skipBytes(offsets[1] - offsets[0]);
		byte[] track = new byte[offsets[2] - offsets[1]];
		in.readFully(track);
		Sequence song = MidiSystem.getSequence(new ByteArrayInputStream(track));
		assertTrue(song.getTickLength() > 0);
	}

	static void pressUntil(int key, Play.Check done, int tries, long wait) {
		// Each try presses once and then polls every 20 ms for up to wait ms, stopping as soon as
		// done holds. For example, 5 tries of 3000 ms allow about 15 s.
		for (int i = 0; i < tries && !done.ok(); i++) {
			Play.press(key);
			for (long end = System.currentTimeMillis() + wait; !done.ok() && System.currentTimeMillis() < end;) {
				GameData.sleep(20);
			}
		}
		assertTrue(done.ok());
	}

	static Play.Check inStage(final int id) {
		return new Play.Check() {
			public boolean ok() {
				StageScene stage = GameData.currentStage;
				// frameCount > 0 means the stage has drawn at least one frame, not just been
				// selected.
				return GameData.stageId == id && stage != null && stage.frameCount > 0;
			}
		};
	}

	@Test
	public void z_newGameThroughTheTown() {
		Play.start();
		// the opening asks 新的游戏|读取进度: FIRE takes the first
		pressUntil(Play.FIRE, inStage(1), 5, 3000);
		StageScene town = GameData.currentStage;
		assertEquals("扬州城", town.sceneName);
		assertSame(town.partyMembers[0], town.player);
		assertEquals("莫北", GameData.battleParty.members[0].name);
		// The new party starts with 5 of item 0 from the item table.
		assertEquals(5, GameData.battleParty.getItemCount(1, 0));

		// 药童 stands four steps north of the start: FIRE beside him gives three 金创药, once
		for (int i = 0; i < 4; i++) {
			// The four presses go in without waiting, one step each.
			Play.press(Play.UP);
		}
		pressUntil(Play.FIRE, new Play.Check() {
			public boolean ok() {
				return GameData.battleParty.getItemCount(1, 0) == 8;
			}
		}, 6, 1500);

		// the mat at the south gate leads to the field
		pressUntil(Play.DOWN, inStage(2), 20, 300);
		assertEquals("城外山野", GameData.currentStage.sceneName);
		// The count stays at 8 after leaving town, so the gift was given only once.
		assertEquals(8, GameData.battleParty.getItemCount(1, 0));
	}
}
