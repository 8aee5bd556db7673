import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One layer of a TileMap: an image at (x, y) (type 1), tiles from a tile set (type 2)
 * or the collision and terrain codes of the cells (type 3).
 */
public class MapLayer {
	public TileMap map;
	public byte type;
	public String path;
	public int x, y;
	public short[] tiles;
	public byte[] tileCodes;
	public Image tileset;
	public Image image;

	public MapLayer(TileMap map) {
		this.map = map;
	}

	/** Layer record: type, image path, x, y, then a short per cell (type 2) or a byte per cell (type 3). */
	public void read(DataInputStream in) throws IOException {
		type = in.readByte();
		path = in.readUTF();
		x = in.readShort();
		y = in.readShort();
		// map.columns and map.rows must already be set, since they fix how many cells the record
		// holds.
		int cells = map.columns * map.rows;
		if (type == 2) {
			tiles = new short[cells];
			for (int i = 0; i < cells; i++) {
				tiles[i] = in.readShort();
			}
		} else if (type == 3) {
			tileCodes = new byte[cells];
			// Type 1 reads no cells, so its tiles and tileCodes stay null.
			in.readFully(tileCodes);
		}
	}

	public void load() {
		if (type == 1) {
			image = Resources.loadImage(path, 0);
		} else if (type == 2) {
			tileset = Resources.loadImage(path, 0);
		}
	}

	/**
	 * Releases what load took, so each load needs exactly one unload. A type 3 layer holds no
	 * image.
	 */
	public void unload() {
		if (type == 1 || type == 2) {
			Resources.releaseImage(path, 0);
		}
		image = null;
		tileset = null;
	}

	public void update() {
	}

	public void paint(Graphics g, int scrollX, int scrollY) {
		if (type == 1 && image != null) {
			g.drawImage(image, x - scrollX, y - scrollY, Graphics.TOP | Graphics.LEFT);
		} else if (type == 2 && tileset != null) {
			int tw = map.tileWidth;
			int th = map.tileHeight;
			int perRow = tileset.getWidth() / tw;
			// Only visible cells, clamped to the map. With 16-pixel tiles, scrollX 40 and
			// viewWidth 240, columns 2 to 17 are drawn.
			int col1 = Math.min(map.columns - 1, (scrollX + map.viewWidth) / tw);
			int row1 = Math.min(map.rows - 1, (scrollY + map.viewHeight) / th);
			for (int row = Math.max(0, scrollY / th); row <= row1; row++) {
				for (int col = Math.max(0, scrollX / tw); col <= col1; col++) {
					int tile = tiles[row * map.columns + col];
					// -1 marks an empty cell.
					if (tile == -1) {
						continue;
					}
					// The low 12 bits pick the tile, counted row by row across the tileset: index
					// 35 with 8 tiles per row is column 3, row 4. Bits 0x4000 and 0x2000 go to
					// encodeFlags.
					int index = tile & 0xfff;
					g.drawRegion(tileset, index % perRow * tw, index / perRow * th, tw, th,
						GameCanvas.encodeFlags((tile & 0x4000) != 0, (tile & 0x2000) != 0),
						col * tw - scrollX, row * th - scrollY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
}
