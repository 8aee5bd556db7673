import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Images shared by the sprites and maps, loaded once and freed when the last user releases them.
 */
public class Resources {
	private static Hashtable images = new Hashtable();
	private static Hashtable useCounts = new Hashtable();

	/** An image in one of GameUtils.loadStyledImage's variants (0 is the image as it is). */
	public static Image loadImage(String name, int variant) {
		if (!name.startsWith("/")) {
			name = "/" + name;
		}
		// The key is name#variant with the leading slash added, so "x.png" and "/x.png" share one
		// entry and one count.
		String key = name + "#" + variant;
		Image image = (Image) images.get(key);
		if (image == null) {
			image = GameUtils.loadStyledImage(variant, name);
			images.put(key, image);
		}
		use(key, 1);
		return image;
	}

	/** An image whose bytes from {@code offset} on are replaced with {@code data}. */
	public static Image loadPackedImage(String name, int offset, byte[] data) {
		if (!name.startsWith("/")) {
			name = "/" + name;
		}
		// Two overlays of one file get different keys, so each gets its own image.
		String packedKey = packedKey(name, offset, data);
		Image image = (Image) images.get(packedKey);
		if (image == null) {
			image = GameUtils.loadImageWithOverlay(name, offset, data);
			images.put(packedKey, image);
		}
		use(packedKey, 1);
		return image;
	}

	public static void releaseImage(String name, int variant) {
		if (name != null) {
			use((name.startsWith("/") ? name : "/" + name) + "#" + variant, -1);
		}
	}

	public static void releasePackedImage(String name, int offset, byte[] data) {
		if (name != null && data != null) {
			use(packedKey(name.startsWith("/") ? name : "/" + name, offset, data), -1);
		}
	}

	/** The cache key of a packed image: its file, the offset and the overlay bytes themselves. */
	private static String packedKey(String name, int offset, byte[] data) {
		// Each byte becomes a char from 0 to 255, so for one file and offset the key differs
		// exactly when the bytes do. A release must pass equal bytes to find the entry.
		char[] bytes = new char[data.length];
		for (int i = 0; i < data.length; i++) {
			bytes[i] = (char) (data[i] & 0xff);
		}
		return name + "@" + offset + "@" + new String(bytes);
	}

	private static void use(String key, int delta) {
		Integer count = (Integer) useCounts.get(key);
		int left = (count == null ? 0 : count.intValue()) + delta;
		// At zero or below, the image leaves the cache. Releasing a key that was never loaded
		// removes nothing.
		if (left > 0) {
			useCounts.put(key, new Integer(left));
		} else {
			useCounts.remove(key);
			images.remove(key);
		}
	}

	public static void logError(String where, Exception e) {
		System.out.println(where + ": " + e);
	}
}
