/*
 * Loads sprite definitions from binary resources and draws their animation frames with MIDP
 * graphics. A definition holds a table of image rectangles, a set of frames that place those
 * rectangles, and cells of 16-bit entries with offset pairs. Both the constructor and readFrom
 * parse these in the order rects, frames, cells. Images are fetched and released through Resources
 * in loadImage and unloadImage, and draw needs image, width and height set first. loadAll reads a
 * bundle of many definitions and parses only those chosen by a bit mask.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	public int frameId;
	public int variant;
	public short width, height;
	public String fileName;
	public Image image;
	public boolean packed = false;
	public int overlayOffset;
	public byte[] data;

	/**
	 * Four shorts per rectangle (x, y, width, height within the image); draw indexes it by
	 * rectangle number times four.
	 */
	private short[] rects;
	/**
	 * Per frame, groups of four shorts: rectangle number, transform bits, x offset, y offset.
	 */
	private short[][] frames;

	public short[][] cells;
	public byte[] offsets;

	public Sprite()
	{
	}

	public Sprite(String resName, int v, boolean preload)
	{
		try {
			StringBuffer spriteBuf = new StringBuffer();
			if (!resName.startsWith("/")) spriteBuf.append("/");
			spriteBuf.append(resName);
			spriteBuf.append(".bin");
			// The path becomes "/" + resName + ".bin", so "hero" gives "/hero.bin", read through
			// String's class resources.
			DataInputStream stream = new DataInputStream(spriteBuf.toString().getClass().getResourceAsStream(spriteBuf.toString()));

			String imageFileName = stream.readUTF();
			StringBuffer bufferName = new StringBuffer();
			bufferName.append(imageFileName);
			bufferName.append(".png");
			variant = v;
			fileName = bufferName.toString();
			// Without preload, image stays null and width and height stay 0 until loadImage is
			// called.
			if (preload) {
				image = Resources.loadImage(fileName, variant);
				width = (short)image.getWidth();
				height = (short)image.getHeight();
			}

			readRects(stream);
			readFrames(stream);
			readCells(stream);

			stream.close();
			stream = null;
		}catch(Throwable thrown){
			throw sneakyThrow(thrown);
		}
	}

	public static Sprite[] loadAll(long[] masks) throws IOException
	{
		Sprite[] sp = new Sprite[42];
		DataInputStream stream = null;
		InputStream in = "/a".getClass().getResourceAsStream("/a");
		stream = new DataInputStream(in);
		stream.readFully(new byte[2]);

		for(int i = 0; i < 42; i++)
		{
			// Bit i of the mask words selects entry i; with 42 entries only masks[0] is consulted,
			// so mask 0b101 loads entries 0 and 2.
			long mask = masks[i/64];
			long bit = 1L << (i%64);
			// Every entry is prefixed by its byte length, which is used only to skip unselected
			// entries, so readFrom must consume exactly that many bytes for the next entry to line
			// up.
			int size = stream.readShort();

			if((bit&mask) != 0)
			{
				sp[i] = new Sprite();
				sp[i].frameId = i;
				sp[i].readFrom(stream);
			}
			else
			{
				stream.readFully(new byte[size]);
			}
		}
		stream.close();
		stream = null;

		return sp;
	}

	public void readRects(DataInputStream stream)
	{
		try {
			int rectsCount = stream.readInt();
			rects = new short[rectsCount*4];

			for (int rectIndex = 0; rectIndex < rectsCount;) {
				// Each coordinate is stored as a 32-bit int and narrowed to short.
				rects[rectIndex*4] = (short)stream.readInt();
				rects[rectIndex*4+1] = (short)stream.readInt();
				rects[rectIndex*4+2] = (short)stream.readInt();
				rects[rectIndex*4+3] = (short)stream.readInt();
				rectIndex++;
			}
		}catch(Throwable thrown){
			throw sneakyThrow(thrown);
		}
	}

	public void readFrames(DataInputStream stream)
	{
		try {
			int framesCount = stream.readUnsignedByte();
			frames = new short[framesCount][];

			for (int frameIndex = 0; frameIndex < framesCount; frameIndex++) {
				// Each frame record starts with two ignored bytes, then a one-byte placement
				// count, then four unsigned 16-bit values per placement.
				stream.skipBytes(2);
				int frameRectsCount = stream.readUnsignedByte();
				frames[frameIndex] = new short[frameRectsCount*4];

				for (int frameRectI = 0; frameRectI < frameRectsCount*4; frameRectI++) {
					frames[frameIndex][frameRectI] = (short)stream.readUnsignedShort();
				}
			}
		}catch(Throwable thrown){
			throw sneakyThrow(thrown);
		}
	}

	public void readCells(DataInputStream stream)
	{
		try {
			int cellsCount = stream.readUnsignedByte();
			cells = new short[cellsCount][];
			offsets = new byte[cellsCount*2];

			for (int cellIndex = 0; cellIndex < cellsCount; cellIndex++) {
				stream.skipBytes(1);
				int cellLength = stream.readUnsignedByte();
				cells[cellIndex] = new short[cellLength];

				for (int entryIndex = 0; entryIndex < cellLength; entryIndex++) {
					// Entries are little-endian: bytes 0x34 then 0x12 give 0x1234.
					int lb = stream.readUnsignedByte();
					int hb = stream.readUnsignedByte();
					cells[cellIndex][entryIndex] = (short)((hb<<8)+lb);
				}
				// Only the high byte of each 16-bit offset is kept, so 0x0500 stores 5.
				offsets[cellIndex*2] = (byte)(stream.readShort()>>8);
				offsets[cellIndex*2+1] = (byte)(stream.readShort()>>8);

			}
		}catch(Throwable thrown){
			throw sneakyThrow(thrown);
		}
	}

	public void readFrom(DataInputStream stream) throws IOException
	{
		fileName = stream.readUTF();
		packed = stream.readBoolean();

		if(packed)
		{
			// Packed entries carry their own image bytes and an overlay offset, which loadImage
			// and unloadImage pass to Resources instead of the variant.
			overlayOffset = stream.readShort();
			data = new byte[stream.readShort()];
			stream.readFully(data);
		}

		readRects(stream);
		readFrames(stream);
		readCells(stream);
	}

	public void loadImage()
	{
		if(packed)
		{
			image = Resources.loadPackedImage(fileName, overlayOffset, data);
		}
		else
		{
			image = Resources.loadImage(fileName, variant);
		}

		width = (short)image.getWidth();
		height = (short)image.getHeight();
	}

	public void unloadImage()
	{
		if(packed)
		{
			Resources.releasePackedImage(fileName, overlayOffset, data);
		}
		else
		{
			Resources.releaseImage(fileName, variant);
		}
		image = null;
	}

	public void release()
	{
		unloadImage();
		fileName = null;
		rects = null;
		if(frames!=null)
		{
			for(int i=0;i<frames.length;i++)
			{
				frames[i] = null;
			}
			frames = null;
		}
		if(cells!=null)
		{
			for(int i=0;i<cells.length;i++)
			{
				cells[i] = null;
			}
			cells = null;
		}
		offsets = null;
	}

	public void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int frameNum)
	{
		short frame[] = frames[frameNum];

		for (int i = 0; i < frame.length; i+=4) {
			// The stored rectangle number is masked back to unsigned and multiplied by four to
			// index rects.
			int rect_i = (frame[i]&0xffff)<<2;
			int transform = frame[i+1]&0xffff;

			int ax = rects[rect_i];
			int ay = rects[rect_i+1];
			int aw = rects[rect_i+2];
			int ah = rects[rect_i+3];

			// Rectangles are trimmed to the image bounds, and any left with no area are skipped.
			if(ax+aw>width)
				aw = (short)(width-ax);
			if(ay+ah>height)
				ah = (short)(height-ay);

			if(aw<=0 || ah<=0)
				continue;

			// A cell is mirrored when exactly one of the sprite flip and its own transform bit is
			// set (bit 0 for x, bit 1 for y).
			boolean cellFlipX = flipX^((transform&1)!=0);
			boolean cellFlipY = flipY^((transform&2)!=0);

			int px = x;
			int py = y;

			// A sprite-level flip mirrors the placement offset around the anchor; a mirrored cell
			// then extends left or up from that point, so its size is subtracted.
			if (flipX) {
				px = px-frame[i+2];
			} else {
				px = px+frame[i+2];
			}

			if (flipY) {
				py = py-frame[i+3];
			} else {
				py = py+frame[i+3];
			}
			if (cellFlipX) {
				px -= aw;
			}
			if (cellFlipY) {
				py -= ah;
			}

			transform = GameCanvas.encodeFlags(cellFlipX, cellFlipY);
			// Cells lying wholly left of x 0, or starting at x 240 or beyond, are skipped.
			if(px+aw<0 || px >= 240) continue;
			int clipX = px;
			int clipY = py;
			int clipW = aw;
			int clipH = ah;
			// Vertical clipping treats GameCanvas.clipY as the top and GameCanvas.clipHeight as an
			// absolute bottom edge.
			if(clipY<GameCanvas.clipY){
				clipH += clipY-GameCanvas.clipY;
				clipY = GameCanvas.clipY;
			}
			if(clipY+clipH>GameCanvas.clipHeight){
				clipH = GameCanvas.clipHeight-clipY;
			}
			if(clipX<0){
				clipW += clipX;
				clipX = 0;
			}
			if(clipX+clipW>240){
				clipW = 240-clipX;
			}
			g.setClip(clipX, clipY, clipW, clipH);
			g.clipRect(clipX, clipY, clipW, clipH);
			// drawRegion mirrors the whole image, so a mirrored cell's source x becomes
			// width-ax-aw; with width 64, ax 10 and aw 20, the image is drawn 34 pixels left of
			// px.
			int imageX = px - (cellFlipX ? (width-ax-aw) : ax);
			int imageY = py - (cellFlipY ? (height-ay-ah) : ay);
			if (transform == 0) {
				g.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawRegion(image, 0, 0, width, height, transform, imageX, imageY, 0);
			}
		}

		// Restores the full clip once all cells are drawn.
		g.setClip(0,0,240,320);
		g.clipRect(0,0,240,320);
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is inferred as an unchecked type at each call, so callers need no throws clause; the
		// cast does nothing at run time, and the original exception propagates unchanged.
		throw (T) thrown;
	}
}
