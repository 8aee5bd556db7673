/*
 * Static helpers for a MIDP game: loading PNG resources and recolouring their palettes before
 * decoding, table-based trigonometry, clamping and random numbers, text wrapping and outlined
 * drawing, MIDI playback, and lookup of fixed message strings. Recolouring is a chain:
 * loadResource reads the bytes, findChunkData finds the palette chunk and stores its length in the
 * shared chunkLength, applyFilter rewrites the RGB triples, and computeCrc32 plus
 * writeBigEndianInt restore the chunk checksum before Image.createImage decodes the array. Music
 * state lives in the static fields player, currentMusic and musicLoop, which playMusic, stopMusic
 * and loadMidiTrack read and update together. Shop strings are built once at class load from
 * GameData values, and refreshShopTexts rebuilds some of them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Every member except run and the three instance fields it uses is static, so an instance is
 * needed only to hand run to a Thread.
 */
public class GameUtils implements Runnable {
	/**
	 * Written by findChunkData and read by applyFilter and loadFilteredImage, so findChunkData
	 * must run on an image before the other two touch it. Because the field is shared, two images
	 * processed at once on different threads would overwrite each other's length.
	 */
	public static int chunkLength = 0;
	/**
	 * Ten names in the same order as the style cases 0 to 9 of loadStyledImage.
	 */
	public static final String[] filterNames = { "普通", "灰色", "1/3渐白", "2/3渐白",
			"全白", "1/3渐黑", "2/3渐黑", "全黑", "反色", "做旧" };
	/**
	 * A quarter wave of sine in 19 steps scaled to 256. sine() treats 72 steps as a full turn, so
	 * each index is 5 degrees and index 18 is the peak.
	 */
	public final static int[] sineTable = new int[] { 0, 22, 44, 66, 87, 108,
			127, 146, 164, 181, 196, 209, 221, 232, 240, 247, 252, 255, 256 };
	/**
	 * Seeded from the clock, so sequences differ between runs.
	 */
	private static Random random = new Random(System.currentTimeMillis());
	public static boolean soundEnabled = false;
	/**
	 * -1 means no track is selected; stopMusic does nothing while it holds -1.
	 */
	public static int currentMusic = -1;
	public static boolean musicLoop = true;
	/**
	 * Holds at most one loaded track; it is null after stopMusic and until loadMidiTrack succeeds.
	 */
	public static javax.microedition.media.Player player;
	/**
	 * Paired by index with itemIds; both arrays have 13 entries.
	 */
	public final static int[] dropWeights = { 13, 6, 2, 1, 11, 12, 17, 10, 10,
			3, 1, 10, 7 };
	public final static int[] itemIds = { 10, 11, 12, 28, 14, 15, 16, 17, 18,
			20, 29, 31, 36 };
	/**
	 * Indexed by GameData.expIndex, so that value must stay within 0..4.
	 */
	public final static String[] chineseNumerals = { "一", "双", "三", "四", "五" };
	public static String message = "";
	/**
	 * These three arrays are parallel, with 13 entries each. Their string concatenations run once
	 * at class initialisation with the GameData values of that moment. refreshShopTexts rebuilds
	 * only index 0 of each, so the gold amount text keeps its load-time value.
	 */
	public static String[] shopItemTitles = { "开启" + chineseNumerals[GameData.expIndex] + "倍经验:",
			"金钱不足？", "复活队友？", "想救出残晓雪？", "打开等级上限:", "解除怒气限制:", "想要开通剧情奖励吗？", "学习御剑飞行:", "学习妙手空空:",
			"购买打折卡:", "开启后续剧情:", "使用招魂七杀:", "获得赌场介绍信:" };
	public static String[] shopItemDescriptions = {
			"永久获赠" + chineseNumerals[GameData.expIndex]+ "倍经验，",
			"获赠金钱" + GameData.goldAmount + "银，",
			"复活全部队友，附赠1000银，",
			"进去救出残晓雪？(本游戏通关需开启2次剧情，本次付费为第一次开启)",
			"解除等级限制。赠送怒气上限。",
			"解除怒气限制，",
			"开通所有剧情奖励，",
			"学习御剑飞行，四海任遨游。",
			"学习妙手空空，上锁宝箱任意开。",
			"购买打折卡享受七折优惠，",
			"使用还魂丹，救回莫北，开启最后关卡。(本游戏通关需开启2次剧情，本次付费为第二次开启)",
			"是否使用招魂七杀秒杀所有敌人，仅限本次，推荐仅对强力怪使用。",
			"是否获取赌场介绍信？自由进出赌场。奖励丰厚！不容错过！" };
	public static String[] successMessages = { "获取" + chineseNumerals[GameData.expIndex] + "倍经验成功",
			"您获得了" + GameData.goldAmount+ "银", "队友全部复活", "成功让门卫放行",
			"等级限制已经解除", "怒气限制已经解除", "所有剧情奖励已经开通", "学会了御剑飞行", "学会了妙手空空",
			"今后购物将享受七折优惠", "后续剧情开启", "秒杀敌人", "获取赌场介绍信" };

	public static byte[] buffer = new byte[2];

	// Finds the PLTE chunk of a PNG, stores its length and returns the offset of its data.
	public static int findChunkData(byte[] data) {
		boolean found = false;
		// 33 is the 8-byte PNG signature plus the 25-byte IHDR chunk (4 length, 4 type, 13 data, 4
		// CRC), so the scan starts at the second chunk.
		int i = 33;
		while (i < data.length) {
			// Each chunk is laid out as a 4-byte length, a 4-byte type, the data and a 4-byte CRC,
			// which is why the step below adds 12.
			long dataLength = readBigEndianInt(data[i], data[(i + 1)],
					data[(i + 2)], data[(i + 3)]);

			long typeCode = readBigEndianInt(data[(i + 4)], data[(i + 5)],
					data[(i + 6)], data[(i + 7)]);
			if ((typeCode & 0xFFFFFFFF) == 1347179589L) {
				found = true;
				// The length is read again into the shared field that applyFilter and the CRC step
				// depend on.
				chunkLength = ((int) readBigEndianInt(data[i], data[(i + 1)],
						data[(i + 2)], data[(i + 3)]));
				break;
			}
			i += dataLength + 12L;
		}
		if (found) {
			// Skips the length and type fields so the caller gets the first palette byte. For a
			// palette chunk right after IHDR this returns 33 + 8 = 41.
			return i + 8;
		}
		// No match yields 0, and chunkLength keeps whatever value it had before.
		return 0;
	}

	/**
	 * The shifts run in int before the result is widened, so a first byte of 0x80 or more gives a
	 * negative long. For example, bytes 00 00 03 00 give 768.
	 */
	public static long readBigEndianInt(byte a, byte b, byte c, byte d) {
		return ((a & 0xFF) << 24) + ((b & 0xFF) << 16) + ((c & 0xFF) << 8)
				+ (d & 0xFF);
	}

	/**
	 * Packs three channel bytes into one RGB value, for example FF 80 00 gives 0xFF8000, the same
	 * packing used for colour parameters in applyFilter.
	 */
	public static long readBigEndian24(byte b0, byte b1, byte b2) {
		return ((b0 & 0xFF) << 16) + ((b1 & 0xFF) << 8) + (b2 & 0xFF);
	}
	public static byte[] loadResource(String imageResource) {
		byte[] imageData = null;
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			// The stream is copied one byte at a time until read() returns -1.
			InputStream in = imageResource.getClass().getResourceAsStream(
					imageResource);
			int len = 0;
			while ((len = in.read()) > -1) {
				out.write(len);
			}
			imageData = out.toByteArray();
			in.close();
			in = null;
			out.close();
			out = null;
		} catch (IOException e) {
			// After an IOException the method returns null.
			e.printStackTrace();
		}
		return imageData;
	}

	// Recolours the PNG palette in place and rewrites the chunk's CRC.
	public static Image loadFilteredImage(String imageResource, int filterType, int param1,
			int param2, int param3) {
		// The order matters: the palette must be changed before the CRC is computed over it, and
		// the CRC must be rewritten before decoding, because a PNG decoder checks each chunk's
		// CRC.
		byte[] imageData = loadResource(imageResource);
		int dataOffset = findChunkData(imageData);
		applyFilter(imageData, dataOffset, filterType, param1, param2, param3);
		// The PNG CRC covers the 4 type bytes and the data but not the length field, hence the
		// start at dataOffset - 4 and the extra 4 bytes.
		long crc = computeCrc32(imageData, dataOffset - 4, chunkLength + 4);
		// The CRC field sits directly after the chunk data.
		writeBigEndianInt(imageData, dataOffset + chunkLength, crc);
		return Image.createImage(imageData, 0, imageData.length);
	}

	/**
	 * Writes overlayData over the loaded bytes starting at offset without recomputing any
	 * checksum. offset + overlayData.length must not exceed the resource size, or the copy throws.
	 */
	public static Image loadImageWithOverlay(String imageResource, int offset,
			byte[] overlayData) {
		byte[] imageData = loadResource(imageResource);
		for (int i = 0; i < overlayData.length; i++) {
			imageData[(i + offset)] = overlayData[i];
		}
		return Image.createImage(imageData, 0, imageData.length);
	}

	/**
	 * Builds the 256-entry reflected CRC-32 table for polynomial 0xEDB88320. computeCrc32 rebuilds
	 * it on every call.
	 */
	private static long[] buildCrcTable() {
		long[] table = new long[256];
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				if ((c & 0x1) == 1) {
					// The shift binds tighter than ^, so this is poly ^ (c >>> 1).
					c = 0xEDB88320 ^ c >>> 1;
				} else {
					c >>>= 1;
				}
			}
			// The mask keeps the 32 bits unsigned inside the long.
			table[n] = (c & 0xFFFFFFFFL);
		}
		return table;
	}

	public static long computeCrc32(byte[] data, int offset, int length) {
		// Standard CRC-32: start with all ones, fold in each byte through the table, then invert.
		long crc = 4294967295L;
		long[] crcTable = buildCrcTable();
		for (int i = offset; i < offset + length; i++) {
			// The & 0xFF keeps only the low 8 bits, so the sign extension of data[i] does not
			// reach the table index.
			crc = crcTable[((int) ((crc ^ data[i]) & 0xFF))] ^ crc >> 8;
		}
		crc ^= 0xFFFFFFFFL;
		return crc;
	}

	/**
	 * Style 0 loads the image unchanged. Style 1 makes it grey; 2 to 4 move it toward white by
	 * 1/3, 2/3 and 3/3; 5 to 7 do the same toward black; 8 inverts; 9 uses the weighted mix of
	 * filter 12. Any other style returns null. For example, style 3 on a red of 90 gives 90 + (255
	 * - 90) * 2 / 3 = 200.
	 */
	public static Image loadStyledImage(int style, String imageName) {
		Image result = null;
		switch (style) {
		case 0:
			result = GameData.loadImage(imageName);
			break;
		case 1:
			result = loadFilteredImage(imageName, 4, 0, 0, 0);
			break;
		case 2:
			result = loadFilteredImage(imageName, 1, 1, 3, 16777215);
			break;
		case 3:
			result = loadFilteredImage(imageName, 1, 2, 3, 16777215);
			break;
		case 4:
			result = loadFilteredImage(imageName, 1, 3, 3, 16777215);
			break;
		case 5:
			result = loadFilteredImage(imageName, 1, 1, 3, 0);
			break;
		case 6:
			result = loadFilteredImage(imageName, 1, 2, 3, 0);
			break;
		case 7:
			result = loadFilteredImage(imageName, 1, 3, 3, 0);
			break;
		case 8:
			result = loadFilteredImage(imageName, 3, 0, 0, 0);
			break;
		case 9:
			result = loadFilteredImage(imageName, 12, 0, 0, 0);
			break;
		}
		return result;
	}

	/**
	 * Walks the palette as RGB triples from offset for chunkLength bytes. Each case writes back
	 * through a byte cast, so results are kept in 0..255, usually by clamp. An unknown filterType
	 * leaves the data unchanged.
	 */
	public static void applyFilter(byte[] data, int offset, int filterType,
			int param1, int param2, int param3) {
		switch (filterType) {
		// Tint: each entry becomes its grey level mapped so that grey 0 becomes the param1 colour
		// and grey 255 stays white. With param1 0x804020 and grey 0 the result is (128, 64, 32).
		case 0:
			for (int i = 0; i < chunkLength; i += 3) {
				int r = data[(offset + i)] & 0xFF;
				int g = data[(offset + i + 1)] & 0xFF;
				int b = data[(offset + i + 2)] & 0xFF;
				int gray = (r + g + b) / 3;
				int targetR = param1 >> 16 & 0xFF;
				int targetG = param1 >> 8 & 0xFF;
				int targetB = param1 & 0xFF;
				data[(offset + i)] = ((byte) ((255 - targetR) * gray / 255 + targetR));
				data[(offset + i + 1)] = ((byte) ((255 - targetG) * gray / 255 + targetG));
				data[(offset + i + 2)] = ((byte) ((255 - targetB) * gray / 255 + targetB));
			}
			break;
		// Moves each channel param1/param2 of the way toward the colour param3. param2 must be
		// non-zero. Integer division truncates toward zero: r 200 toward black at 1/3 gives 200 +
		// (-200) / 3 = 134.
		case 1:
			int targetR = param3 >> 16 & 0xFF;
			int targetG = param3 >> 8 & 0xFF;
			int targetB = param3 & 0xFF;
			for (int i = 0; i < chunkLength; i += 3) {
				int r = data[(offset + i)] & 0xFF;
				int g = data[(offset + i + 1)] & 0xFF;
				int b = data[(offset + i + 2)] & 0xFF;
				data[(offset + i)] = ((byte) (r + (targetR - r) * param1
						/ param2));
				data[(offset + i + 1)] = ((byte) (g + (targetG - g) * param1
						/ param2));
				data[(offset + i + 2)] = ((byte) (b + (targetB - b) * param1
						/ param2));
			}
			break;
		// Contrast around 128 by the factor (256 + param1)^2 / 65536. param1 0 keeps the colour.
		// With param1 64 the factor is about 1.56, so 200 becomes 128 + (102400 * 72 >> 16) = 240.
		case 2:
			for (int i = 0; i < chunkLength; i += 3) {
				int r = data[(offset + i)] & 0xFF;
				int g = data[(offset + i + 1)] & 0xFF;
				int b = data[(offset + i + 2)] & 0xFF;
				r = 128 + ((256 + param1) * (256 + param1) * (r - 128) >> 16);
				g = 128 + ((256 + param1) * (256 + param1) * (g - 128) >> 16);
				b = 128 + ((256 + param1) * (256 + param1) * (b - 128) >> 16);
				r = clamp(r, 0, 255);
				g = clamp(g, 0, 255);
				b = clamp(b, 0, 255);
				data[(offset + i)] = ((byte) r);
				data[(offset + i + 1)] = ((byte) g);
				data[(offset + i + 2)] = ((byte) b);
			}
			break;
		// XOR with 255 inverts each channel, for example 0x30 becomes 0xCF.
		case 3:
			for (int i = 0; i < chunkLength; i += 3) {
				int r = data[(offset + i)] & 0xFF;
				int g = data[(offset + i + 1)] & 0xFF;
				int b = data[(offset + i + 2)] & 0xFF;
				r ^= 255;
				g ^= 255;
				b ^= 255;
				data[(offset + i)] = ((byte) r);
				data[(offset + i + 1)] = ((byte) g);
				data[(offset + i + 2)] = ((byte) b);
			}
			break;
		// Replaces each entry by the plain average of its channels.
		case 4:
			for (int i = 0; i < chunkLength; i += 3) {
				int avg = ((data[(offset + i)] & 0xFF)
						+ (data[(offset + i + 1)] & 0xFF) + (data[(offset + i + 2)] & 0xFF)) / 3;
				data[(offset + i)] = ((byte) avg);
				data[(offset + i + 1)] = ((byte) avg);
				data[(offset + i + 2)] = ((byte) avg);
			}
			break;
		// Two-level threshold on the channel sum (0..765): a sum up to param1 gives black, and
		// anything above gives white, since byte -1 is 255.
		case 5:
			for (int i = 0; i < chunkLength; i += 3) {
				int r = data[(offset + i)] & 0xFF;
				int g = data[(offset + i + 1)] & 0xFF;
				int b = data[(offset + i + 2)] & 0xFF;
				if (r + g + b <= param1) {
					data[(offset + i)] = 0;
					data[(offset + i + 1)] = 0;
					data[(offset + i + 2)] = 0;
				} else {
					data[(offset + i)] = -1;
					data[(offset + i + 1)] = -1;
					data[(offset + i + 2)] = -1;
				}
			}
			break;
		// Greys only entries whose channel sum exceeds param1. Darker entries are left as they
		// are.
		case 6:
			for (int i = 0; i < chunkLength; i += 3) {
				int r = data[(offset + i)] & 0xFF;
				int g = data[(offset + i + 1)] & 0xFF;
				int b = data[(offset + i + 2)] & 0xFF;
				if (r + g + b > param1) {
					int avg = (r + g + b) / 3;
					data[(offset + i)] = ((byte) avg);
					data[(offset + i + 1)] = ((byte) avg);
					data[(offset + i + 2)] = ((byte) avg);
				}
			}
			break;
		// Adds the packed param1 colour channel by channel, capped at 255.
		case 7:
			for (int i = 0; i < chunkLength; i += 3) {
				int r = data[(offset + i)] & 0xFF;
				int g = data[(offset + i + 1)] & 0xFF;
				int b = data[(offset + i + 2)] & 0xFF;
				int addR = param1 >> 16 & 0xFF;
				int addG = param1 >> 8 & 0xFF;
				int addB = param1 & 0xFF;
				r = clamp(r + addR, 0, 255);
				g = clamp(g + addG, 0, 255);
				b = clamp(b + addB, 0, 255);
				data[(offset + i)] = ((byte) r);
				data[(offset + i + 1)] = ((byte) g);
				data[(offset + i + 2)] = ((byte) b);
			}
			break;
		// Every entry whose packed colour differs from param1 becomes param3. An entry exactly
		// equal to param1 is kept.
		case 8:
			for (int i = 0; i < chunkLength; i += 3) {
				long color = readBigEndian24(data[(offset + i)],
						data[(offset + i + 1)], data[(offset + i + 2)]);
				if (color != param1) {
					data[(offset + i)] = ((byte) (param3 >> 16 & 0xFF));
					data[(offset + i + 1)] = ((byte) (param3 >> 8 & 0xFF));
					data[(offset + i + 2)] = ((byte) (param3 & 0xFF));
				}
			}
			break;
		// Greys every entry except those exactly equal to param1.
		case 9:
			for (int i = 0; i < chunkLength; i += 3) {
				long color = readBigEndian24(data[(offset + i)],
						data[(offset + i + 1)], data[(offset + i + 2)]);
				if (color != param1) {
					int avg = ((data[(offset + i)] & 0xFF)
							+ (data[(offset + i + 1)] & 0xFF) + (data[(offset + i + 2)] & 0xFF)) / 3;
					data[(offset + i)] = ((byte) avg);
					data[(offset + i + 1)] = ((byte) avg);
					data[(offset + i + 2)] = ((byte) avg);
				}
			}
			break;
		// For entries other than param1, clears the low param1 bits of each channel. For example,
		// a shift of 4 turns 0x37 into 0x30.
		case 10:
			for (int i = 0; i < chunkLength; i += 3) {
				long color = readBigEndian24(data[(offset + i)],
						data[(offset + i + 1)], data[(offset + i + 2)]);
				if (color != param1) {
					int r = data[(offset + i)] & 0xFF;
					int g = data[(offset + i + 1)] & 0xFF;
					int b = data[(offset + i + 2)] & 0xFF;
					r = r >> param1 << param1;
					g = g >> param1 << param1;
					b = b >> param1 << param1;
					data[(offset + i)] = ((byte) r);
					data[(offset + i + 1)] = ((byte) g);
					data[(offset + i + 2)] = ((byte) b);
				}
			}
			break;
		// Subtracts the packed param1 colour channel by channel, stopping at 0.
		case 11:
			for (int i = 0; i < chunkLength; i += 3) {
				int r = data[(offset + i)] & 0xFF;
				int g = data[(offset + i + 1)] & 0xFF;
				int b = data[(offset + i + 2)] & 0xFF;
				r -= (param1 >> 16 & 0xFF);
				g -= (param1 >> 8 & 0xFF);
				b -= (param1 & 0xFF);
				data[(offset + i)] = ((byte) clamp(r, 0, 255));
				data[(offset + i + 1)] = ((byte) clamp(g, 0, 255));
				data[(offset + i + 2)] = ((byte) clamp(b, 0, 255));
			}
			break;
		// Fixed-point weighted mix: each output channel is a weighted sum of r, g and b shifted
		// right by 16, with different weights per output channel.
		case 12:
			for (int i = 0; i < chunkLength; i += 3) {
				int r = data[(offset + i)] & 0xFF;
				int g = data[(offset + i + 1)] & 0xFF;
				int b = data[(offset + i + 2)] & 0xFF;
				// White shows the clamp at work: red gets (25756 + 50397 + 12386) * 255 >> 16 =
				// 344, which is clamped to 255.
				data[(offset + i)] = ((byte) clamp(
						(25756 * r + 50397 * g + 12386 * b) >> 16, 0, 255));
				data[(offset + i + 1)] = ((byte) clamp(
						(22872 * r + 44958 * g + 11010 * b) >> 16, 0, 255));
				data[(offset + i + 2)] = ((byte) clamp(
						(17826 * r + 34996 * g + 8585 * b) >> 16, 0, 255));
			}
			break;
		// Squares each channel on a 0..255 scale, which darkens mid tones: 128 becomes 64.
		case 13:
			for (int i = 0; i < chunkLength; i += 3) {
				int r = data[(offset + i)] & 0xFF;
				int g = data[(offset + i + 1)] & 0xFF;
				int b = data[(offset + i + 2)] & 0xFF;
				data[(offset + i)] = ((byte) (r * r / 256));
				data[(offset + i + 1)] = ((byte) (g * g / 256));
				data[(offset + i + 2)] = ((byte) (b * b / 256));
			}
			break;
		// Red and green take the grey level and blue is forced to 255.
		case 14:
			for (int i = 0; i < chunkLength; i += 3) {
				int r = data[(offset + i)] & 0xFF;
				int g = data[(offset + i + 1)] & 0xFF;
				int b = data[(offset + i + 2)] & 0xFF;
				int gray = (r + g + b) / 3;
				r = clamp(255 * gray / 255, 0, 255);
				g = clamp(255 * gray / 255, 0, 255);
				b = clamp(0 * gray / 255 + 255, 0, 255);
				data[(offset + i)] = ((byte) r);
				data[(offset + i + 1)] = ((byte) g);
				data[(offset + i + 2)] = ((byte) b);
			}
			break;
		// Each channel becomes the product of the other two divided by 256, for example g 200 and
		// b 128 give r 100.
		case 15:
			for (int i = 0; i < chunkLength; i += 3) {
				int r = data[(offset + i)] & 0xFF;
				int g = data[(offset + i + 1)] & 0xFF;
				int b = data[(offset + i + 2)] & 0xFF;
				data[(offset + i)] = ((byte) clamp(g * b / 256, 0, 255));
				data[(offset + i + 1)] = ((byte) clamp(r * b / 256, 0, 255));
				data[(offset + i + 2)] = ((byte) clamp(r * g / 256, 0, 255));
			}
			break;
		// Each channel takes the signed square of the difference of the other two divided by 128.
		// Negative results clamp to 0, so g 200 and b 100 give 78, while g 100 and b 200 give 0.
		case 16:
			for (int i = 0; i < chunkLength; i += 3) {
				int r = data[(offset + i)] & 0xFF;
				int g = data[(offset + i + 1)] & 0xFF;
				int b = data[(offset + i + 2)] & 0xFF;
				data[(offset + i)] = ((byte) clamp(Math.abs(g - b)
						* (g - b) / 128, 0, 255));
				data[(offset + i + 1)] = ((byte) clamp(Math.abs(r - b)
						* (r - b) / 128, 0, 255));
				data[(offset + i + 2)] = ((byte) clamp(Math.abs(r - g)
						* (r - g) / 128, 0, 255));
			}
		}
	}

	/**
	 * Writes the low 32 bits of value high byte first, for example 0x12345678 becomes 12 34 56 78.
	 */
	public static void writeBigEndianInt(byte[] buffer, int offset, long value) {
		for (int i = 0; i < 4; i++) {
			// Subtraction binds tighter than the shift and the shift tighter than &, so this reads
			// (value >> (24 - 8i)) & 0xFF.
			buffer[(offset + i)] = ((byte) (int) (value >> 24 - 8 * i & 0xFF));
		}
	}

	/**
	 * Returns sine scaled to 256 with 72 steps per turn. phase must not be negative, because %
	 * keeps the sign and a negative index would reach the table.
	 */
	public static int sine(int phase) {
		phase %= 72;
		if (phase <= 18) {
			return sineTable[phase];
		}
		// The second quarter mirrors the first: phase 30 reads sineTable[6] = 127, about 256 times
		// sin 150 degrees.
		if (phase <= 36) {
			return sineTable[(36 - phase)];
		}
		if (phase <= 54) {
			return -sineTable[(phase - 36)];
		}

		return -sineTable[(72 - phase)];
	}

	/**
	 * A shift of 18 steps is a quarter turn, so cosine(0) = sine(18) = 256.
	 */
	public static int cosine(int angle) {
		return sine(angle + 18);
	}

	/**
	 * Bounds given in either order are swapped first, so clamp(5, 10, 0) returns 5.
	 */
	public static int clamp(int value, int min, int max) {
		if (min > max) {
			int temp = min;
			min = max;
			max = temp;
		}
		if (value > max) {
			return max;
		}
		if (value < min) {
			return min;
		}
		return value;
	}

	/**
	 * Wraps by exactly one range length, once. With 0..4, index 5 gives 0 and -1 gives 4, but 11
	 * gives 6, which is still outside the range.
	 */
	public static int wrapIndex(int index, int min, int max) {
		if (min > max) {
			int temp = min;
			min = max;
			max = temp;
		}
		if (index > max) {
			return index - (max - min + 1);
		}
		if (index < min) {
			return index + (max - min + 1);
		}
		return index;
	}

	/**
	 * The result is inclusive at both ends, so randomInt(3, 5) returns 3, 4 or 5. Reversed bounds
	 * are swapped first.
	 */
	public static int randomInt(int min, int max) {
		if (max < min) {
			int temp = max;
			max = min;
			min = temp;
		}
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * The range is inclusive, 0..max, so randomBelow(2) can return 2.
	 */
	public static int randomBelow(int max) {
		return Math.abs(random.nextInt()) % (max + 1);
	}
 
	/**
	 * The edges are inclusive, so rectangles that only share a border count as overlapping.
	 */
	public static boolean rectsOverlap(int left1, int top1, int right1, int bottom1,
			int left2, int top2, int right2, int bottom2) {
		return (left1 <= right2) && (right1 >= left2) && (top1 <= bottom2) && (bottom1 >= top2);
	}

	/**
	 * Splits at separator or '\n' (both dropped) and, when maxLineWidth is non-zero, wherever the
	 * measured width reaches maxLineWidth, with the next line starting at the character that did
	 * not fit. "ab|cd" with '|' and no width limit gives "ab" and "cd". An empty string yields a
	 * single "" line. Widths come from GameCanvas.font.
	 */
	public static String[] wrapText(String text, char separator,
			int maxLineWidth) {
		if (text == null) {
			return null;
		}
		String str = text;
		int lineCount = 1;
		int lineStart = 0;
		int endIndex = 0;
		int index = 0;
		int width = 0;
		// The first pass only sizes the array. The break test runs before adding the character's
		// width, mirroring the second pass.
		for (int i = 0; i < str.length(); i++) {
			if ((str.charAt(i) == separator) || (str.charAt(i) == '\n')
					|| ((maxLineWidth != 0) && (width >= maxLineWidth))) {
				lineCount++;
				width = 0;
			}
			width += GameCanvas.font.charWidth(str.charAt(i));
		}
		String[] lines = new String[lineCount];
		lines[0] = "";
		index = 0;
		endIndex = 0;
		width = 0;
		while (endIndex < str.length()) {
			// Width is checked before the character is added, so a line can end up to one
			// character wider than maxLineWidth.
			while ((endIndex < str.length())
					&& (str.charAt(endIndex) != separator)
					&& (str.charAt(endIndex) != '\n')
					&& ((maxLineWidth == 0) || ((maxLineWidth != 0) && (width < maxLineWidth)))) {
				width += GameCanvas.font.charWidth(str.charAt(endIndex));
				endIndex++;
			}
			lines[index] = str.substring(lineStart, endIndex);
			index++;
			width = 0;
			// Only a separator or newline is consumed. A width break leaves endIndex on the
			// character that starts the next line.
			if ((endIndex < str.length())
					&& ((str.charAt(endIndex) == separator)
							|| (str.charAt(endIndex) == '\n'))) {
				endIndex++;
			}
			lineStart = endIndex;
		}
		// The counting pass can allocate more slots than the split fills, so trailing null entries
		// are cut off one at a time.
		while (lines[(lines.length - 1)] == null) {
			String[] temp = new String[lines.length - 1];
			copyArray(lines, 0, temp, 0, temp.length);
			lines = null;
			lines = temp;
		}
		return lines;
	}

	public static void copyArray(Object source, int sourceOffset, Object dest,
			int destOffset, int length) {
		java.lang.System.arraycopy(source, sourceOffset, dest, destOffset,
				length);
	}

	/**
	 * A null input gives an empty array rather than null.
	 */
	public static short[] cloneShorts(short[] data) {
		if (data == null) {
			return new short[0];
		}
		short[] clone = new short[data.length];
		copyArray(data, 0, clone, 0, data.length);
		return clone;
	}

	/**
	 * Clears every slot so the caller's array no longer holds its references.
	 */
	public static void clearArray(Object[] array) {
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				array[i] = null;
			}
			array = null;
		}
	}

	/**
	 * Returns the first matching position, or -1 when the value is absent.
	 */
	public static int indexOfInt(int value, int[] array) {
		for (int i = 0; i < array.length; i++) {
			if (value == array[i]) {
				return i;
			}
		}
		return -1;
	}

	public static boolean containsShort(short value, short[] array) {
		for (int i = 0; i < array.length; i++) {
			if (value == array[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sorts a copy, so the input is left unchanged. For example, {3, 1, 3} sorts to {1, 3, 3}, and
	 * with unique set it becomes {1, 3}. A null input gives an empty array.
	 */
	public static short[] sortedUniqueShorts(short[] array, boolean unique) {
		if (array == null) {
			return new short[0];
		}
		short[] sorted = new short[array.length];
		java.lang.System.arraycopy(array, 0, sorted, 0, array.length);
		// A simple exchange sort with O(n^2) comparisons.
		for (int i = 0; i < sorted.length; i++) {
			for (int j = i + 1; j < sorted.length; j++) {
				if (sorted[i] > sorted[j]) {
					short temp = sorted[i];
					sorted[i] = sorted[j];
					sorted[j] = temp;
				}
			}
		}
		// Each sorted value is checked against all values kept so far. The result array is then
		// trimmed to count.
		if (unique) {
			short[] uniqueArray = new short[array.length];
			int count = 0;
			for (int i = 0; i < sorted.length; i++) {
				boolean isUnique = true;
				for (int j = 0; j < count; j++) {
					if (sorted[i] == uniqueArray[j]) {
						isUnique = false;
						break;
					}
				}
				if (isUnique) {
					uniqueArray[(count++)] = sorted[i];
				}
			}
			sorted = new short[count];
			java.lang.System.arraycopy(uniqueArray, 0, sorted, 0, count);
		}
		return sorted;
	}

	/**
	 * text must not be null, because wrapText would return null here.
	 */
	public static void drawMultilineShadowText(Graphics g, String text, int x,
			int y, int shadowColor, int textColor, int align) {
		// Lines break at '|' or at 124 pixels and are spaced 15 pixels apart.
		String[] lines = wrapText(text, '|', 124);
		for (int i = 0; i < lines.length; i++) {
			// The shadow is drawn three times, offset right, down and diagonally, before the main
			// text goes on top at (x, y).
			g.setColor(shadowColor);
			GameData.canvas.drawAligned(g, lines[i], x + 1, y + 1 + i * 15, align);
			GameData.canvas.drawAligned(g, lines[i], x + 1, y + i * 15, align);
			GameData.canvas.drawAligned(g, lines[i], x, y + 1 + i * 15, align);
			g.setColor(textColor);
			GameData.canvas.drawAligned(g, lines[i], x, y + i * 15, align);
		}
	}

	/**
	 * Drawing in all eight neighbouring positions and then the centre gives a one-pixel outline on
	 * every side.
	 */
	public static void drawOutlinedText(Graphics g, String text, int x, int y,
			int outlineColor, int textColor, int align) {
		g.setColor(outlineColor);
		GameData.canvas.drawAligned(g, text, x + 1, y, align);
		GameData.canvas.drawAligned(g, text, x - 1, y, align);
		GameData.canvas.drawAligned(g, text, x, y + 1, align);
		GameData.canvas.drawAligned(g, text, x, y - 1, align);
		GameData.canvas.drawAligned(g, text, x - 1, y - 1, align);
		GameData.canvas.drawAligned(g, text, x + 1, y - 1, align);
		GameData.canvas.drawAligned(g, text, x - 1, y + 1, align);
		GameData.canvas.drawAligned(g, text, x + 1, y + 1, align);
		g.setColor(textColor);
		GameData.canvas.drawAligned(g, text, x, y, align);
	}

	/**
	 * Interpolates each channel separately by index/step. step must be non-zero. Black to 0xFF0000
	 * at index 1 of step 2 gives 0x7F0000.
	 */
	public static int lerpColor(int index, int step, int color1, int color2) {
		int r1 = color1 >> 16 & 0xFF;
		int g1 = color1 >> 8 & 0xFF;
		int b1 = color1 & 0xFF;
		int r2 = color2 >> 16 & 0xFF;
		int g2 = color2 >> 8 & 0xFF;
		int b2 = color2 & 0xFF;
		return (r1 + (r2 - r1) * index / step << 16)
				+ (g1 + (g2 - g1) * index / step << 8)
				+ (b1 + (b2 - b1) * index / step);
	}

	/**
	 * Entries use index 0..count-1 over count, so the last entry stops one step short of endColor:
	 * count 2 from black to white gives 0x000000 and 0x7F7F7F.
	 */
	public static int[] gradientColors(int count, int startColor, int endColor) {
		int[] colors = new int[count];
		for (int i = 0; i < count; i++) {
			colors[i] = lerpColor(i, count, startColor, endColor);
		}
		return colors;
	}

	/**
	 * Needs GameMIDlet.instance to be set, since the Display is looked up from it.
	 */
	public static void vibrate(int duration) {
		Display.getDisplay(GameMIDlet.instance).vibrate(duration);
	}

	// s.bin holds a track count, the track offsets and then the MIDI tracks back to back.
	private static void loadMidiTrack(int trackIndex) {
		try {
			DataInputStream inputStream = new DataInputStream(
					"/s.bin".getClass().getResourceAsStream("/s.bin"));
			int trackCount = inputStream.readInt();
			int[] trackOffsets = new int[trackCount];
			for (int i = 0; i < trackCount; i++) {
				trackOffsets[i] = inputStream.readInt();
			}
			for (int i = 0; i < trackCount; i++) {
				// A track's size is the gap between its offset and the next one.
				int trackSize = trackOffsets[(i + 1)] - trackOffsets[i];
				// Earlier tracks are read into throwaway arrays just to advance the stream to the
				// requested one.
				if (i < trackIndex) {
					inputStream.readFully(new byte[trackSize]);
				} else {
					byte[] trackData = new byte[trackSize];
					inputStream.readFully(trackData);
					trackOffsets = null;
					ByteArrayInputStream trackInput = new ByteArrayInputStream(
							trackData);
					trackData = null;
					player = Manager
							.createPlayer(trackInput, "audio/midi");
					trackInput.close();
					trackInput = null;
					// Realizing and prefetching here acquires the player's resources, so the later
					// start() in playMusic has less to do. If any step throws, the exception is
					// printed and player keeps its previous value.
					player.realize();
					player.prefetch();
					inputStream.close();
					inputStream = null;
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void playMusic(int trackIndex, boolean loop) {
		// With sound off or track -1 nothing plays, but the requested track and loop flag are
		// still stored in currentMusic and musicLoop.
		if (!soundEnabled || trackIndex == -1) {
			stopMusic();
			currentMusic = trackIndex;
			musicLoop = loop;
			return;
		}
		// Asking again for the track that is already playing leaves it running rather than
		// restarting it.
		if ((currentMusic == trackIndex) && (player != null)
				&& player.getState() == Player.STARTED) {
			return;
		}
		try {
			// Switching tracks closes and nulls the old player, which forces the reload below.
			if (currentMusic != trackIndex) {
				stopMusic();
			}
			currentMusic = trackIndex;
			musicLoop = loop;
			// If loading fails, player stays null and the next call on it throws. The catch
			// absorbs that, so nothing plays.
			if (player == null) {
				loadMidiTrack(currentMusic);
			}
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
			// A loop count of -1 repeats indefinitely in MMAPI.
			if (loop) {
				player.setLoopCount(-1);
			} else {
				player.setLoopCount(1);
			}
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopMusic() {
		// Returns early while currentMusic is -1, even if a player object exists.
		if (currentMusic == -1) {
			return;
		}
		if (player == null) {
			return;
		}
		try {
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
			if (player.getState() == Player.PREFETCHED) {
				player.deallocate();
			}
			// If any step before this line throws, the exception is swallowed and player is not
			// set to null.
			player.close();
			player = null;
		} catch (Exception e) {}
	}

	/**
	 * Rebuilds only index 0 of the three shop arrays from the current GameData.expIndex. The other
	 * entries keep their load-time text.
	 */
	public static void refreshShopTexts() {
		shopItemTitles[0] = "开启" + chineseNumerals[GameData.expIndex] + "倍经验:";
		shopItemDescriptions[0] = "永久获赠" + chineseNumerals[GameData.expIndex]
				+ "倍经验，";
		successMessages[0] = "获取" + chineseNumerals[GameData.expIndex - 1] + "倍经验成功";
	}

	/**
	 * Starts as "888" and is replaced by loadChannelId. It becomes null if the application
	 * property is absent, which getMessageText guards against.
	 */
	public static String channelId = "888";
	private String host;
	private String path;
	private int checkResult;
	public static void loadChannelId() {
		channelId = ((MIDlet) GameMIDlet.instance)
				.getAppProperty("Channel-ID");
	}
	public static String statusText = null;
	/**
	 * Stores the outcome of SmsSender.sendText(host, path): 1 on success and 0 on failure.
	 */
	public void run() {
		boolean success = SmsSender.sendText(host, path);
		if (success) {
			checkResult = 1;
		} else {
			checkResult = 0;
		}
	}
	
	/**
	 * The percent argument is ignored. The method paints a fixed 240x320 black screen with a white
	 * message, pushes it to the display, blocks for 1.5 seconds and always returns true.
	 */
	public static boolean showLoading(int percent) {
		GameData.graphics.setColor(0);
		GameData.graphics.fillRect(0, 0, 240, 320);
		GameData.graphics.setColor(16777215);
		GameData.graphics.drawString("请等待...", 60, 160, 0);
		GameData.canvas.refresh();
		GameData.sleep(1500L);
		return true;
	}

	public static String payloadText = null;
	/**
	 * Returns true only when the X6GAME property, after trimming, is exactly "TRUE". The match is
	 * case-sensitive, and an absent or empty value gives false.
	 */
	public static boolean isX6Game() {
		String str = ((MIDlet) GameMIDlet.instance).getAppProperty("X6GAME");
		if (str == null) {
			return false;
		}
		str = str.trim();
		if (str.equals("")) {
			return false;
		}
		if (!str.equals("TRUE")) {
			return false;
		}
		return true;
	}

	/**
	 * Returns false for any arguments.
	 */
	public static boolean canUseFeature(String actionName, boolean force) {
		return false;
	}
	
	 public static int cellSize = 40;
	public static int lineHeight = 15;
	public static int capacity = 100;
	public static int counter = 0;
	final static char[] hexDigits = { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36,
			0x37, 0x38, 0x39, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66,
			0x67, 0x68, 0x69, 0x6a, 0x6b, 0x6c, 0x6d, 0x6e,
			0x6f, 0x70, 0x71, 0x72, 0x73, 0x74, 0x75, 0x76,
			0x77, 0x78, 0x79, 0x7a };

	static final String[] productCodes = { "X 835" };
	static final String[] serviceCodes = { "106600000" };

	public static int pendingCount = 0;
	public static int sentCount = 0;
	public final static short[] shortCodes = { 1, 4, 11, 3, 10 };
	public static int phase = 0;
	public static int selection = 0;
	public static boolean purchased = false;
	public static String resultText = null;
	public static boolean ready = false;
		public static long lastTime = 0;
	/**
	 * Maps a message type to fixed text or to an application property. Types 4 and 5 can return
	 * null when the property is missing.
	 */
	public static String getMessageText(byte messageType) {
		// Any type without a case keeps this placeholder.
		String result = "ERROR";
		switch (messageType) {
		case 0:
			result = "【操作说明】|方向键上（或2键）：菜单指令向上/角色向上移动|方向键下（或8键）：菜单指令向下/角色向下移动|方向键左（或4键）：菜单指令向左/角色向左移动|方向键右（或6键）：菜单指令向右/角色向右移动|方向键中（或5键）：确定/对话/开启宝箱|7键：剧情提示|9键：御剑飞行|左软键：确定/游戏中调出系统菜单|右软键：返回/游戏中调出角色属性菜单";
			break;
		case 1:
			result = "《双龙传之情错生死劫（穿越版）》|  |公司名称:示例游戏公司 | 客服电话：|400-000-0000 | 客服邮箱：|service@mail.example";
			break;
		case 2: 
			// fee notice per billing channel; this build is fixed to channel 0
			switch (0) {
			case 3:
				result = "需支付信息费2元，需发送2条短信，1元/条（不含通信费）";
				break;
			case 5:
				if (GameData.billingType == 1) {
					result = "需支付信息费1元，需发送1条短信，1元/条（不含通信费）";
				}
				break;
			case 10:
				result = "需支付信息费2元，需发送2条短信，1元/条（不含通信费）";
				break;
			case 12:
				if (sentCount < 10) {
					result = "信息费2元/条(共1条，合计2元)，不含通信费,如果您成功发送10条之后，再发送短信将不再收费。客服电话：010-55501234-801";
				} else {
					result = "您已经成功发送10条短信，感谢您对示例工作室的支持，本游戏以后的短信将免费。客服电话：010-55501234-801";
				}
				break;
			case 13:
				if (sentCount < 10) {
					result = "资费2元，是否发送短信？（不含通信费），20元封顶，客服电话：010-55505678-812";
				} else {
					result = "您已达到20元封顶，本游戏所有计费点都将免费为您开启。";
				}
				break;
			case 15:
				result = "需支付信息费2元，需发送2条短信，1元/条（不含通信费）,客服电话：010-55501234-807,是否确定？";
				break;
			default:
				result = "需支付信息费2元，需发送1条短信，2元/条（不含通信费）";
				break;
			}

			break;
		case 3:
			// handset brand; this build is fixed to brand 0
			switch (0) {
			case 0:
				result = "Nokia";
				break;
			case 1:
				result = "Motorola";
				break;
			case 2:
				result = "Sony-Ericsson";
				break;
			case 3:
				result = "Samsung";
				break;
			default:
				break;
			}

			break;
		case 4:
			result = ((MIDlet) GameMIDlet.instance).getAppProperty("MIDlet-Version");
			break;
		case 5:
			result = ((MIDlet) GameMIDlet.instance).getAppProperty("Channel-ID");
			break;
			
		case 6:
			result = "（此处购买将开启所有剧情）。需支付信息费4元，需发送2条短信，2元/条（不含通信费）";
			break;
		case 7:
			result = "需花费3000银。";
			break;
		case 8:
			result = "（此处购买将开启所有剧情）。信息费4元发送2条短信，2元/条（不含通信费）|【特权说明】超级QQ用户独享免费正版验证特权！";
			break;
		case 9:
			result = "（此处购买将开启所有剧情）。信息费4元发送2条短信，2元/条（您已经发送过一条,不含通信费）|【特权说明】超级QQ用户独享免费正版验证特权！";
			break;
		case 20:
			result = "http://g.qq.com/g/s?aid=g_index&cid=kjavagame";
			break;

		case 21:
			// channelId is checked for null before each comparison, since loadChannelId can leave
			// it null. Any other channel falls through to the default text.
			if (channelId != null && channelId.equals("190")) {
				result = "http://g.uc.cn/ucgame/wap/provider?id=xz&ch=xzkj";
			} else if (channelId != null && channelId.equals("144")) {
				result = "http://wap.sjxyx.com/changshang/xianzhang.asp";
			} else if (channelId != null && channelId.equals("130")) {
				result = "http://155.cn/com.php?id=17";
			} else {
				result = "http://wap.game-portal.example";
			}
			break;

		case 22:
			StringBuffer sb = new StringBuffer();
			sb.append("http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=");

			sb.append("MA2008030400001");
			sb.append("&chargeMethod=S&feeType=F&brand=");

			String brand2 = "Nokia";
			sb.append(brand2);
			sb.append("&series=");
			String series2 = "N73";
			sb.append(series2);
			result = sb.toString();
			break;
		case 23:
			StringBuffer sb2 = new StringBuffer();
			sb2
					.append("http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=");

			sb2.append("MA2008092700013");
			sb2.append("&chargeMethod=S&feeType=F&brand=");

			String brand = "Nokia";
			sb2.append(brand);
			sb2.append("&series=");
			String series = "N73";
			sb2.append(series);
			result = sb2.toString();
			break;
		case 24:
			result = "点击“确定”，短信点播看游戏秘技，";
			break;
		case 25:
			result = "需支付4500银。";
			break;
		case 26:
			result = "http://igame.js.vnet.cn";
			break;
		case 27:
			result = "http://down.d.cn/cp/pvd-dtl-402/";
			break;
		case 28:
			result = "http://wap.cn.samsungmobile.com/sc.jsp?id=138";
			break;
		}
		return result;
	}

}
