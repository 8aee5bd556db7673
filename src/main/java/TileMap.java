/*
 * Loads one stage's tile map and draws it, keeping tile layers in an off-screen buffer that wraps
 * around in both axes. load builds the map and its MapLayer objects from one resource, prepare
 * sizes the shared buffer and loads each layer, and advanceFrame updates the layers each tick.
 * setScroll records the view position. paintVisibleLayers then draws into the buffer only the tile
 * rows and columns newly brought into view, or everything when dirty is set, and copies the
 * visible window to the screen in up to four pieces. paintLayers instead lets each layer paint
 * itself.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

	public byte type;
	public int id;

	public int tileWidth, tileHeight;
	public int columns, rows;
	public int layerCount;
	public int viewWidth, viewHeight;
	public int scrollX, scrollY;
	public int frame = 0;

	public MapLayer[] layers;
	public MapLayer mainLayer;

	/**
	 * Forces a full buffer redraw on the next paintVisibleLayers; it is set by prepare and by
	 * scroll jumps larger than one tile.
	 */
	public boolean dirty = true;
	public boolean visible = false;

	/**
	 * Static, so one buffer is shared by all maps until unload clears it.
	 */
	private static Image bufferImage;
	private static Graphics bufferGraphics;

	private int bufferWidth, bufferHeight;
	/**
	 * Inclusive tile range currently held in the buffer, compared with the new view to find which
	 * strips to draw.
	 */
	private int cachedCol0, cachedRow0, cachedCol1, cachedRow1;

	private TileMap(int displayWidth, int displayHeight)
	{
		viewWidth = displayWidth;
		viewHeight = displayHeight;
	}

	public static TileMap load(int stageNum, int displayWidth, int displayHeight)
	{
		TileMap bg = new TileMap(displayWidth, displayHeight);
		try {

			String path = "/b";
			InputStream in = null;
			GameUi.showProgress(71);
			in = path.getClass().getResourceAsStream(path);
			DataInputStream stream = new DataInputStream(in);
			GameUi.showProgress(72);
			// The resource starts with a stage count and one int per stage; bytes are skipped from
			// the end of that table, so stage 2 skips stageOffsets[1] bytes.
			int stageCount = stream.readUnsignedShort();
			GameUi.showProgress(73);
			int[] stageOffsets = new int[stageCount];

			for (int stage_i = 0; stage_i < stageCount; ++stage_i) {
				stageOffsets[stage_i] = stream.readInt();
			}

			if (stageNum > 0) {
				stream.readFully(new byte[stageOffsets[stageNum - 1]]);
			}
			bg.type = stream.readByte();
			bg.id = stream.readInt();
			bg.tileWidth = stream.readUnsignedByte();
			bg.tileHeight = stream.readUnsignedByte();
			bg.columns = stream.readUnsignedByte();
			bg.rows = stream.readUnsignedByte();
			bg.layerCount = stream.readShort();
			bg.layers = new MapLayer[bg.layerCount];
			for (int layerIndex = 0; layerIndex < bg.layerCount; ++layerIndex) {
				bg.layers[layerIndex] = new MapLayer(bg);
				bg.layers[layerIndex].read(stream);
				// If several layers have type 3, the last one becomes mainLayer.
				if (bg.layers[layerIndex].type == 3) {
					bg.mainLayer = bg.layers[layerIndex];
				}
			}
			stream.close();
			in = null;
			stream = null;
			GameUi.showProgress(73);
		} catch (Exception e) {
			Resources.logError("loadBackground", e);
		}
		return bg;
	}

	public void prepare()
	{
		if (visible) {
			dirty = true;
			// The buffer is the view plus at least one tile, rounded up to whole tiles: view 240
			// and tile 16 give (240+31)/16*16 = 256.
			bufferWidth = (viewWidth + (tileWidth << 1) - 1) / tileWidth * tileWidth;
			bufferHeight = (viewHeight + (tileHeight << 1) - 1) / tileHeight * tileHeight;

			// Created only when absent, so a later prepare reuses the existing image.
			if (bufferImage == null) {
				bufferImage = Image.createImage(bufferWidth, bufferHeight);
				if (bufferGraphics == null) {
					bufferGraphics = bufferImage.getGraphics();
				}
			}
		}

		for (int layerIndex = 0; layerIndex < layerCount; ++layerIndex) {
			layers[layerIndex].load();
		}
	}

	public void unload()
	{
		for (int layerIndex = 0; layerIndex < layerCount; ++layerIndex) {
			layers[layerIndex].unload();
			layers[layerIndex] = null;
		}

		layers = null;
		mainLayer = null;
		bufferGraphics = null;
		bufferImage = null;
	}

	public void advanceFrame()
	{

		for (int layerIndex = 0; layerIndex < layerCount; ++layerIndex) {
			layers[layerIndex].update();
		}
		++frame;
	}

	public void setScroll(int x, int y)
	{
		// Moves of more than one tile force a full redraw; smaller moves are filled in
		// incrementally by paintCells.
		if (Math.abs(x - scrollX) > tileWidth) {
			dirty = true;
		}
		if (Math.abs(y - scrollY) > tileHeight) {
			dirty = true;
		}
		scrollX = x;
		scrollY = y;
	}

	public void paintLayers(Graphics g, int minLayer, int maxLayer)
	{
		// Bounds may come in either order, and the range is clamped to existing layers.
		if (maxLayer < minLayer) {
			int swap = minLayer;
			minLayer = maxLayer;
			maxLayer = swap;
		}

		if (minLayer >= layerCount) {
			return;
		}

		if (maxLayer >= layerCount) {
			maxLayer = layerCount - 1;
		}

		for (int layerIndex = minLayer; layerIndex <= maxLayer; ++layerIndex) {
			layers[layerIndex].paint(g, scrollX, scrollY);
		}
	}

	public void paintVisibleLayers(Graphics g, int minLayer, int maxLayer)
	{
		if (maxLayer < minLayer) {
			int swap = minLayer;
			minLayer = maxLayer;
			maxLayer = swap;
		}

		if (minLayer >= layerCount || !visible) {
			return;
		}

		if (maxLayer >= layerCount) {
			maxLayer = layerCount - 1;
		}
		paintCells(g, minLayer, maxLayer, scrollX, scrollY);
	}

	private void paintCells(Graphics g, int minLayer, int maxLayer, int scrollX, int scrollY)
	{
		// Inclusive range of tiles touching the view: scrollX 40, view 240 and tile 16 give
		// columns 2 to 17.
		int col0 = scrollX / tileWidth;
		int row0 = scrollY / tileHeight;
		int col1 = (scrollX + viewWidth) / tileWidth;
		int row1 = (scrollY + viewHeight) / tileHeight;

		if (dirty) {
			dirty = false;
			drawTilesToBuffer(minLayer, maxLayer, col0, row0, col1, row1);
			cachedCol0 = col0;
			cachedRow0 = row0;
			cachedCol1 = col1;
			cachedRow1 = row1;
		}
		else {
			int rangeStart;
			int rangeEnd;
			if (cachedCol0 != col0 || cachedCol1 != col1) {
				// When the window moved left, the strip col0..cachedCol0-1 is drawn, otherwise
				// cachedCol1+1..col1; going from 2..17 to 3..18 draws only column 18, into the
				// buffer slot that column 2 occupied.
				if (cachedCol0 >= col0 && cachedCol1 >= col1) {
					rangeStart = col0;
					rangeEnd = cachedCol0 - 1;
				}
				else {
					rangeStart = cachedCol1 + 1;
					rangeEnd = col1;
				}
				drawTilesToBuffer(minLayer, maxLayer, rangeStart, row0, rangeEnd, row1);
				cachedCol0 = col0;
				cachedCol1 = col1;
			}

			// Rows follow the same rule, drawn across the new column range.
			if (cachedRow0 != row0 || cachedRow1 != row1) {
				if (cachedRow0 >= row0 && cachedRow1 >= row1) {
					rangeStart = row0;
					rangeEnd = cachedRow0 - 1;
				}
				else {
					rangeStart = cachedRow1 + 1;
					rangeEnd = row1;
				}
				drawTilesToBuffer(minLayer, maxLayer, col0, rangeStart, col1, rangeEnd);
				cachedRow0 = row0;
				cachedRow1 = row1;
			}
		}

		// Buffer positions are scroll positions modulo the buffer size; an end below the start
		// means the view wraps past the buffer edge.
		int srcX = scrollX % bufferWidth;
		int srcY = scrollY % bufferHeight;
		int endX = (scrollX + viewWidth) % bufferWidth;
		int endY = (scrollY + viewHeight) % bufferHeight;

		g.setClip(0, 0, viewWidth, viewHeight);
		g.clipRect(0, 0, viewWidth, viewHeight);

		// With bufferWidth 256 and scrollX 40, srcX is 40 and endX 24, so 216 columns come from
		// buffer x 40 and the last 24 from x 0.
		if (endX > srcX) {
			if (endY > srcY) {
				blitBuffer(g, srcX, srcY, viewWidth, viewHeight, 0, 0);
			}
			else {
				blitBuffer(g, srcX, srcY, viewWidth, viewHeight - endY, 0, 0);
				blitBuffer(g, srcX, 0, viewWidth, endY, 0, viewHeight - endY);
			}
		}
		else {
			if (endY > srcY) {
				blitBuffer(g, srcX, srcY, viewWidth - endX, viewHeight, 0, 0);
				blitBuffer(g, 0, srcY, endX, viewHeight, viewWidth - endX, 0);
			}
			else {
				blitBuffer(g, srcX, srcY, viewWidth - endX, viewHeight - endY, 0, 0);
				blitBuffer(g, srcX, 0, viewWidth - endX, endY, 0, viewHeight - endY);
				blitBuffer(g, 0, srcY, endX, viewHeight - endY, viewWidth - endX, 0);
				blitBuffer(g, 0, 0, endX, endY, viewWidth - endX, viewHeight - endY);
			}
		}
	}

	private void blitBuffer(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY)
	{
		g.setClip(destX, destY, width, height);
		g.clipRect(destX, destY, width, height);
		// The whole buffer is drawn shifted so that (srcX, srcY) lands at (destX, destY), and the
		// clip limits it to that piece; anchor 0 means top-left in MIDP.
		g.drawImage(bufferImage, destX - srcX, destY - srcY, 0);
		g.setClip(0, 0, viewWidth, viewHeight);
	}

	private void drawTilesToBuffer(int layerMin, int layerMax, int col0, int row0, int col1, int row1)
	{
		// Tile columns map to buffer x by wrapping at bufferWidth, and the wrap continues as
		// screenX advances.
		int screenStartX = col0 * tileWidth % bufferWidth;

		for (int li = layerMin; li <= layerMax; ++li) {
			// Only type 2 layers are drawn into the buffer.
			if (layers[li].type != 2) {
				continue;
			}

			for (int row_i = row0; row_i <= row1; ++row_i) {
				if (row_i >= rows) {
					continue;
				}

				int screenX = screenStartX;
				int screenY = row_i * tileHeight % bufferHeight;
				if (screenY >= bufferHeight) {
					screenY -= bufferHeight;
				}

				for (int col_i = col0; col_i <= col1; ++col_i) {

					if (col_i >= columns) {
						continue;
					}

					// A value of -1 marks an empty tile; otherwise bits 0x4000 and 0x2000 are the
					// x and y flips and the low 12 bits are the tileset index.
					int tile = layers[li].tiles[row_i * columns + col_i];

					if (tile != -1) {

						int transform = GameCanvas.encodeFlags((tile & 0x4000) != 0, ((tile & 0x2000) != 0));
						short tileIndex = (short)(tile & 0xfff);
						int tilesPerRow = layers[li].tileset.getWidth() / tileWidth;
						// With a tileset 128 wide and tile 16 there are 8 tiles per row, so index
						// 19 sits at (48, 32).
						int offsetX = (tileIndex % tilesPerRow) * tileWidth;
						int offsetY = (tileIndex / tilesPerRow) * tileHeight;

						// The clip confines the drawImage path to one tile, since that path draws
						// the whole tileset shifted.
						bufferGraphics.setClip(screenX, screenY, tileWidth, tileHeight);
						bufferGraphics.clipRect(screenX, screenY, tileWidth, tileHeight);

						if (transform == 0) {
							bufferGraphics.drawImage(layers[li].tileset, screenX - offsetX, screenY - offsetY, Graphics.LEFT | Graphics.TOP);
						}
						else {
							bufferGraphics.drawRegion(layers[li].tileset, offsetX, offsetY, tileWidth, tileHeight, transform, screenX, screenY, 0);
						}
					}

					screenX += tileWidth;
					if (screenX >= bufferWidth) {
						screenX -= bufferWidth;
					}
				}
			}
		}
	}
}
