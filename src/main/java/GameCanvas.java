/*
 * Full-screen canvas that renders each frame into a 240x320 off-screen image and copies it to the
 * display in paint. While a shake countdown runs, paint shifts the image sideways, and while the
 * app is hidden it draws a prompt instead. Key and touch events become bit flags in the static
 * keyState. Each updateKeyEdges call derives the keys newly pressed since the previous call, and
 * clearReleasedKeys applies releases that arrived before a press was latched. The query helpers
 * such as isKeyPressedEdge and consumeKey read this shared static state, which resetKeys clears.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
    public static GameCanvas instance;

    public static int frameCount = 0;
    public static int screenHeight = 0;

    public static int lineHeight;

    // Fonts
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int fontHeight = font.getHeight();

    /**
     * Off-screen frame that drawClippedRegion and getBufferGraphics draw into and that paint
     * copies to the screen.
     */
    private Image buffer;
    private Graphics bufferGraphics;

    // Shake
    public static int shakeTimer = 0;
    /**
     * While shakeTimer is above zero, each paint decrements it and shifts the frame horizontally
     * by this value.
     */
    public static int shakeOffset = 0;

    // Clip
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight = 320;

    public static boolean exitPrompted = false;

    private static int tickCounter = 0;

    /**
     * Bitmask of the keys currently held, using the bits returned by mapKeyCode.
     */
    public static int keyState = 0;
    private static int pressedKeys = 0;
    /**
     * keyState as it stood at the last updateKeyEdges call; keyReleased uses it to tell whether a
     * press has been latched yet.
     */
    private static int lastKeyState = 0;
    /**
     * Releases of keys not yet latched, kept in keyState until clearReleasedKeys, so a tap shorter
     * than one tick still shows as a press.
     */
    private static int releasedKeys = 0;

    final int width = 0x3c, height = 0x50;
    public static int holdCount = 0;
    /**
     * Per-key arrays indexed by bitIndex of a key bit, with 14 slots for bits 0 to 13.
     */
    public static int[] keyPressTick = new int[14];
    public static boolean[] keyHeld = new boolean[14];
    public static int[] keyPressInterval = new int[14];
    public static boolean repeatEnabled = false;

    public static final int hanCharWidth = font.charWidth('哈');

    public Image getBuffer() {
        return buffer;
    }

    public GameCanvas() {
        setFullScreenMode(true);

        screenHeight = 320;

        lineHeight = font.getHeight() + 2;

        buffer = Image.createImage(240, 320);

        bufferGraphics = buffer.getGraphics();

        bufferGraphics.setFont(font);

        instance = this;
    }

    public Graphics getBufferGraphics() {
        return bufferGraphics;
    }

    public void paint(Graphics g) {
        // While the prompt is up, the buffer is ignored and the prompt is drawn straight onto the
        // screen graphics.
        if (exitPrompted) {
            g.setFont(font);
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            GameData.canvas.drawAligned(g, "是否返回游戏?", 120, 160, Graphics.TOP | Graphics.HCENTER);
            GameData.canvas.drawAligned(g, "返回游戏", 0, 294, 0);
            return;
        }

        if (shakeTimer > 0) {

            shakeTimer--;

            // A timer of 5 becomes 4 and gives +3, and the next frame gives 3 and -3, so the image
            // jitters left and right.
            shakeOffset = shakeTimer % 2 == 0 ? 3 : -3;

            g.drawImage(buffer, shakeOffset, 0, 0);
            return;
        }

        g.drawImage(buffer, 0, 0, 0);
        return;
    }
    
    /**
     * Only one clip is saved, so calling this twice before restoreClip loses the first saved clip.
     */
    public static void saveClip(Graphics g, int x, int y, int width, int height) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();

        g.setClip(x, y, width, height);
        g.clipRect(x, y, width, height);
    }
    
    public static void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(clipX, clipY, clipWidth, clipHeight);
    }
    
    public void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * Edges are inclusive, so spans 0..10 and 10..20 share x = 10 and count as overlapping.
     */
    public static boolean rectOverlaps(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        return ax1 <= bx2 && ax2 >= bx1 && ay1 <= by2 && ay2 >= by1;
    }

    public static int encodeFlags(boolean flipX, boolean flipY) {
        if (flipX) {
            if (flipY) {
                return 3;
            }
            return 2;
        }
        if (flipY) {
            return 1;
        }
        return 0;
    }

    /**
     * Clamps the region to the source image: a source 100 wide with clipSrcX 90 and width 20 draws
     * only 10 columns.
     */
    public void drawClippedRegion(Image src, int clipSrcX, int clipSrcY, int clipWidth, int clipHeight, int transform, int destX, int destY, int anchor) {
        if (clipSrcX + clipWidth > src.getWidth()) {
            clipWidth = src.getWidth() - clipSrcX;
        }
        if (clipSrcY + clipHeight > src.getHeight()) {
            clipHeight = src.getHeight() - clipSrcY;
        }
        bufferGraphics.drawRegion(src, clipSrcX, clipSrcY, clipWidth, clipHeight, transform, destX, destY, anchor);
    }
    
    /**
     * Going to the background raises the prompt and stops the music, and paint keeps showing the
     * prompt until keyPressed sees bit 4096.
     */
    protected void hideNotify() {
        GameCanvas.exitPrompted = true;
        GameUtils.stopMusic();
        repaint();
    }
    
    protected void showNotify() {
        repaint();
        // Clears the key state so keys held while hidden do not act on resume, and restarts
        // GameUtils.lastTime from the current time.
        GameCanvas.resetKeys();
        GameUtils.lastTime = System.currentTimeMillis();
    }

    public static void resetKeys() {
        tickCounter = 0;
        keyState = 0;
        pressedKeys = 0;
        lastKeyState = 0;
        releasedKeys = 0;
        holdCount = 0;
    }

    public static void updateKeyEdges() {
        // A bit counts as pressed only if it is down now and was up at the last call: last 0b01
        // and now 0b11 give 0b10.
        pressedKeys = ~lastKeyState & keyState;
        lastKeyState = keyState;
        tickCounter++;
    }

    public static void clearReleasedKeys() {
        // Applies the deferred releases so that those keys stop reading as held.
        keyState &= ~releasedKeys;
        releasedKeys = 0;
    }

    protected void keyPressed(int code) {
        int bit = GameCanvas.mapKeyCode(code);
        GameCanvas.keyState |= bit;
        // While the prompt shows, only bit 4096 closes it and restarts the current music, and any
        // key press here also clears all key state.
        if (GameCanvas.exitPrompted) {
            if (bit != 8192 && bit == 4096) {
                GameCanvas.exitPrompted = false;
                GameUtils.playMusic(GameUtils.currentMusic, true);
            }
            GameCanvas.resetKeys();
            return;
        }
        // For the bits of the 2, 4, 6 and 8 keys, keyPressInterval gets the ticks between this
        // press and the previous one, and the press stamp is set five ticks back.
        if (GameCanvas.repeatEnabled && (bit == 64 || bit == 1 || bit == 16 || bit == 4)) {
            int idx = GameCanvas.bitIndex(bit);
            GameCanvas.keyPressInterval[idx] = GameCanvas.tickCounter - 5 - GameCanvas.keyPressTick[idx];
            GameCanvas.keyPressTick[idx] = GameCanvas.tickCounter - 5;
            GameCanvas.keyHeld[idx] = true;
        }
    }

    protected void keyReleased(int code) {
        int bit = GameCanvas.mapKeyCode(code);
        // A press already latched by updateKeyEdges is released at once and resets the consumeKey
        // hold count; otherwise the release waits for clearReleasedKeys.
        if ((GameCanvas.lastKeyState & bit) != 0) {
            GameCanvas.keyState &= ~bit;
            GameCanvas.holdCount = 0;
        } else {
            GameCanvas.releasedKeys |= bit;
        }
    }
    
    /**
     * Touch corners act as keys: 60 by 80 zones at the bottom-left and bottom-right send codes 6
     * and 7 (bits 4096 and 8192), and the top-left and top-right zones send the 7 and 9 keys.
     */
    protected void pointerPressed(int x, int y) {
        if (x < 60 && y > 240) keyPressed(6);
        if (x > 180 && y > 240) keyPressed(7);
        if (x < 60 && y < 80) keyPressed(Canvas.KEY_NUM7);
        if (x > 180 && y < 80) keyPressed(Canvas.KEY_NUM9);
    }

    protected void pointerReleased(int x, int y) {
        if (x < 60 && y > 240) keyReleased(6);
        if (x > 180 && y > 240) keyReleased(7);
        if (x < 60 && y < 80) keyReleased(Canvas.KEY_NUM7);
        if (x > 180 && y < 80) keyReleased(Canvas.KEY_NUM9);
    }

    public static boolean isKeyDown(int bit) {
        return (keyState & bit) != 0;
    }

    public static boolean isKeyPressedEdge(int bit) {
        return (pressedKeys & bit) != 0;
    }

    /**
     * Gives auto-repeat: the first call with the key down returns true, the next ten calls return
     * false while holdCount counts from 1 to 10, and from 11 on each call returns the key state.
     * holdCount is shared by all keys.
     */
    public static boolean consumeKey(int bit) {
        if (holdCount == 0) {
            if ((keyState & bit) == 0) return false;
            holdCount++;
            return true;
        }
        if (holdCount > 10) {
            return (keyState & bit) != 0;
        }
        holdCount++;
        return false;
    }

    /**
     * Returns the index of the highest set bit: 4096 gives 12, 1 gives 0, and 0 also gives 0.
     */
    public static int bitIndex(int bit) {
        int idx = 0;
        while (bit >> 1 != 0) {
            bit >>= 1;
            idx++;
        }
        return idx;
    }

    public static boolean isAnyKeyDown() {
        return isKeyPressedEdge(0x3fff);
    }

    // Maps a device key code to the game's key bit
    private static int mapKeyCode(int code) {
        // A negative device code maps like its positive value, so -6 becomes 6 and yields 4096.
        // Codes 1 to 5 share bits with the 2, 8, 4, 6 and 5 keys, and unmapped codes give 0.
        if (code < 0) code = -code;
        switch (code) {
            case Canvas.KEY_POUND: return 512;
            case Canvas.KEY_STAR: return 2048;
            case Canvas.KEY_NUM0: return 1024;
            case Canvas.KEY_NUM1: return 128;
            case Canvas.KEY_NUM2: case 1: return 1;
            case Canvas.KEY_NUM3: return 2;
            case Canvas.KEY_NUM4: case 3: return 64;
            case Canvas.KEY_NUM5: case 5: return 256;
            case Canvas.KEY_NUM6: case 4: return 4;
            case Canvas.KEY_NUM7: return 32;
            case Canvas.KEY_NUM8: case 2: return 16;
            case Canvas.KEY_NUM9: return 8;
            case 6: return 4096;
            case 7: return 8192;
        }
        return 0;
    }

    public static boolean isBackKeyDown() {
        return isKeyPressedEdge(8192);
    }

    public static boolean isConfirmDown() {
        // True on a new press of bit 4096 or of bit 256, the 5 key.
        return isKeyPressedEdge(4096 | 256);
    }

    public static boolean isConfirmPressed() {
        return isConfirmDown();
    }

    /**
     * Works out the top-left position itself: the width comes from the current font, and the
     * vertical offsets are fixed at 17 for BOTTOM and 8 for VCENTER. For example, text 30 wide
     * centred at x 120 starts at 105.
     */
    public void drawAligned(Graphics g, String text, int x, int y, int anchor) {
        int startX = x;
        if ((anchor & Graphics.RIGHT) != 0) {
            startX -= g.getFont().stringWidth(text);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            startX -= g.getFont().stringWidth(text) >> 1;
        }

        int startY = y;
        if ((anchor & Graphics.BOTTOM) != 0) {
            startY -= 17;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            startY -= 8;
        }

        g.drawString(text, startX, startY, Graphics.TOP | Graphics.LEFT);
    }
}
