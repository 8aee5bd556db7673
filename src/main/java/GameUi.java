import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screens of the game: loading, messages, dialogs, menus, shops, paid features and the battle field.
 * Every screen that waits for the player reads the key edges once a frame and shows the frame on the canvas.
 */
public class GameUi {
	/** The hero the battle's status panel marks. */
	public static Hero selectedHero;

	// Key bits
	private static final int UP = 1, DOWN = 16, LEFT = 64, RIGHT = 4;

	// Colours
	private static final int PANEL = 0x1a2440, EDGE = 0xd0a850, INNER = 0x6a5430, TEXT = 0xffffff, MARK = 0xffe070,
		DIM = 0x98a0b0, CHOSEN = 0x3c5a8c, FIELD = 0x101828;
	private static final int[] BAR_COLOURS = { 0x40c060, 0xd03838, 0x3870e0, 0xe09020 };

	/** List flags: the right soft key leaves; left and right hand back PREVIOUS and NEXT. */
	private static final int BACK = 1, SIDE = 2;
	/** What a list hands back besides a row. */
	private static final int CANCEL = -1, PREVIOUS = -2, NEXT = -3, WAITING = -100;
	/** Rows a list shows at once. */
	private static final int MAX_ROWS = 8;
	/** Lines of the box that describes a list's chosen row. */
	private static final int DETAIL_LINES = 3;
	/** Top of the party's status panel in a battle. */
	private static final int STATUS_TOP = 320 - 3 * GameCanvas.lineHeight - 10;

	private static final String[] SLOT_NAMES = { "武器", "防具", "头盔", "鞋子", "饰品" };
	private static final String[] STAT_NAMES = { "攻击下限", "攻击上限", "生命上限", "精气上限", "防御", "闪避", "会心" };
	/** The paid features the system menu offers. */
	private static final int[] SERVICES = { 0, 1, 2, 4, 5, 6, 7, 8, 9 };

	/** Frames shown so far, for blinking marks. */
	private static int tick;

	// State of the battle field
	private static String hudTitle;
	private static int flashFrames;
	private static int flashColour;
	private static boolean blinking;

	/** The credits' scrolling region {x, y, w, h}; null outside the credits. */
	private static int[] sweepRect;

	// Drawing helpers

	/** Draws a framed panel. */
	private static void drawBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(PANEL);
		g.fillRect(x, y, w, h);
		g.setColor(EDGE);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(INNER);
		g.drawRect(x + 2, y + 2, w - 5, h - 5);
	}

	/** Draws a line of text; anchor as GameCanvas.drawAligned. */
	private static void text(Graphics g, String s, int x, int y, int colour, int anchor) {
		g.setFont(GameCanvas.font);
		g.setColor(colour);
		GameData.canvas.drawAligned(g, s, x, y, anchor);
	}

	private static int width(String s) {
		return s == null ? 0 : GameCanvas.font.stringWidth(s);
	}

	/** Splits text on '|' and to the width; never null. */
	private static String[] wrap(String s, int w) {
		return s == null ? new String[0] : GameUtils.wrapText(s, '|', w);
	}

	/** A small triangle pointing up or down. */
	private static void drawArrow(Graphics g, int x, int y, boolean up, int colour) {
		g.setColor(colour);
		for (int i = 0; i < 4; i++) {
			g.drawLine(x - i, up ? y + i : y - i, x + i, up ? y + i : y - i);
		}
	}

	/** Ends a frame of a waiting screen: drops the released keys, shows the frame and waits. */
	private static void endFrame() {
		GameCanvas.clearReleasedKeys();
		GameData.canvas.refresh();
		GameData.sleep(70);
		tick++;
	}

	/** True while a battle's sides are on the field. */
	private static boolean inBattle() {
		GameState battle = GameState.battle;
		return battle != null && battle.enemySide != null && battle.enemySide.units != null
			&& battle.playerGroup != null && battle.playerGroup.units != null;
	}

	/** What lies under a new box: the screen as it is now; null in a battle, whose field is drawn afresh. */
	private static Image grab() {
		if (inBattle() || GameData.canvas == null) {
			return null;
		}
		return Image.createImage(GameData.canvas.getBuffer());
	}

	private static void drawBackdrop(Graphics g, Image back) {
		if (back != null) {
			g.drawImage(back, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else if (inBattle()) {
			drawField(g);
		}
	}

	/** Reads an image by the name a script gives, with or without its leading '/' and '.png'. */
	private static Image loadNamed(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		String path = name.startsWith("/") ? name : "/" + name;
		if (path.indexOf('.') < 0) {
			path += ".png";
		}
		InputStream in = GameUi.class.getResourceAsStream(path);
		// A missing resource gives null here, so loadPortrait is called only for images that
		// exist. They are cached by the full path.
		if (in == null) {
			return null;
		}
		try {
			in.close();
		} catch (IOException e) {
		}
		return GameData.loadPortrait(path);
	}

	// The list: every menu and text box

	/** The width of a box that holds the title, text lines and rows with their values. */
	private static int boxWidth(String title, String[] lines, String[] rows, String[] values) {
		// Between 96 and 228 pixels. Rows add 28 for the marker and margins, and a value adds its
		// width plus a 12-pixel gap.
		int w = Math.max(96, width(title) + 24);
		for (int i = 0; i < lines.length; i++) {
			w = Math.max(w, width(lines[i]) + 20);
		}
		for (int i = 0; rows != null && i < rows.length; i++) {
			w = Math.max(w, width(rows[i]) + (values == null ? 0 : width(values[i]) + 12) + 28);
		}
		return Math.min(w, 228);
	}

	/**
	 * Draws a list box: title, text lines and rows, the chosen row marked. Returns the first row shown (or the
	 * first text line when there are no rows), moved so that the chosen row is in view.
	 */
	private static int drawPanel(Graphics g, String title, String[] lines, String[] rows, String[] values, int sel,
			int first, int w, boolean detail) {
		int lh = GameCanvas.lineHeight;
		int n = rows == null ? 0 : rows.length;
		int detailHeight = detail ? DETAIL_LINES * lh + 12 : 0;
		boolean battle = inBattle();
		int top = battle ? 28 + detailHeight : 4;
		int bottom = battle ? STATUS_TOP - 2 : 316 - detailHeight - (detail ? 4 : 0);
		int head = title == null ? 0 : lh + 4;
		// Lines that fit between top and bottom under the title. Outside a battle with a title, no
		// detail and a 16-pixel line: (316 - 4 - 12 - 20) / 16 = 17.
		int room = (bottom - top - 12 - head) / lh;
		// Rows take the room first, up to MAX_ROWS; text lines get what is left.
		int shownRows = Math.min(n, Math.min(MAX_ROWS, room));
		int shownLines = Math.max(0, Math.min(lines.length, room - shownRows));
		// The largest first index that still fills the box. Rows scroll when there are rows,
		// otherwise text lines do.
		int last = n > 0 ? n - shownRows : lines.length - shownLines;
		if (n > 0) {
			if (sel < first) {
				first = sel;
			} else if (sel >= first + shownRows) {
				first = sel - shownRows + 1;
			}
		}
		// Clamped after the selection adjust, so scrolling text past either end stops at the end.
		first = GameUtils.clamp(first, 0, Math.max(0, last));
		int h = 12 + head + (shownLines + shownRows) * lh;
		int x = (240 - w) / 2;
		// In a battle the box sits just above the status panel; elsewhere it is centred between
		// top and bottom.
		int y = battle ? bottom - h : top + (bottom - top - h) / 2;
		drawBox(g, x, y, w, h);
		int ty = y + 6;
		if (title != null) {
			text(g, title, 120, ty, MARK, Graphics.HCENTER);
			ty += lh + 4;
			g.setColor(INNER);
			g.drawLine(x + 6, ty - 3, x + w - 7, ty - 3);
		}
		// With rows, the text lines always start at the first line and only the rows scroll.
		int line = n > 0 ? 0 : first;
		for (int i = 0; i < shownLines; i++) {
			text(g, lines[line + i], x + 10, ty, TEXT, 0);
			ty += lh;
		}
		for (int i = first; i < first + shownRows; i++) {
			if (i == sel) {
				g.setColor(CHOSEN);
				g.fillRect(x + 4, ty - 1, w - 8, lh);
				text(g, ">", x + 7, ty, MARK, 0);
			}
			text(g, rows[i], x + 16, ty, i == sel ? MARK : TEXT, 0);
			if (values != null && values[i] != null) {
				text(g, values[i], x + w - 8, ty, i == sel ? MARK : DIM, Graphics.RIGHT);
			}
			ty += lh;
		}
		if (first > 0) {
			drawArrow(g, x + w - 12, y + 4, true, EDGE);
		}
		if (first < last) {
			drawArrow(g, x + w - 12, y + h - 4, false, EDGE);
		}
		return first;
	}

	/** The box under a list (at the top in a battle) that describes the chosen row. */
	private static void drawDetail(Graphics g, String s) {
		int lh = GameCanvas.lineHeight;
		int h = DETAIL_LINES * lh + 12;
		int y = inBattle() ? 26 : 320 - h - 4;
		drawBox(g, 6, y, 228, h);
		String[] lines = wrap(s, 204);
		for (int i = 0; i < lines.length && i < DETAIL_LINES; i++) {
			text(g, lines[i], 14, y + 6 + i * lh, TEXT, 0);
		}
	}

	/**
	 * Shows a box over the screen and waits. Up and down move among the rows (or scroll the text when there are
	 * none); confirm hands back the row (0 without rows); with BACK the right soft key hands back CANCEL; with
	 * SIDE left and right hand back PREVIOUS and NEXT. details, when given, describe each row.
	 */
	private static int list(Graphics g, String title, String text, String[] rows, String[] values, String[] details,
			int start, int flags) {
		// The screen under the box is copied once and redrawn each frame. In a battle it is null,
		// and the moving field is drawn afresh instead.
		Image back = grab();
		int n = rows == null ? 0 : rows.length;
		String[] lines = wrap(text, 200);
		int w = boxWidth(title, lines, rows, values);
		int sel = n == 0 ? 0 : GameUtils.clamp(start, 0, n - 1);
		int first = 0;
		int result = WAITING;
		// One key is acted on per frame, in the order of the checks. WAITING (-100) cannot clash
		// with a row or with CANCEL, PREVIOUS or NEXT.
		while (result == WAITING) {
			GameCanvas.updateKeyEdges();
			if (GameCanvas.isKeyPressedEdge(UP)) {
				if (n > 0) {
					// Moving past either end wraps to the other.
					sel = (sel + n - 1) % n;
				} else {
					// Without rows, up and down scroll the text; drawPanel clamps first.
					first--;
				}
			} else if (GameCanvas.isKeyPressedEdge(DOWN)) {
				if (n > 0) {
					sel = (sel + 1) % n;
				} else {
					first++;
				}
			} else if (GameCanvas.isConfirmDown()) {
				result = sel;
			} else if ((flags & BACK) != 0 && GameCanvas.isBackKeyDown()) {
				result = CANCEL;
			} else if ((flags & SIDE) != 0 && GameCanvas.isKeyPressedEdge(LEFT)) {
				result = PREVIOUS;
			} else if ((flags & SIDE) != 0 && GameCanvas.isKeyPressedEdge(RIGHT)) {
				result = NEXT;
			}
			drawBackdrop(g, back);
			boolean detail = details != null && n > 0;
			first = drawPanel(g, title, lines, rows, values, sel, first, w, detail);
			if (detail) {
				drawDetail(g, details[sel]);
			}
			endFrame();
		}
		// Puts back the screen from under the box before the caller draws on.
		drawBackdrop(g, back);
		return result;
	}

	// Messages and dialogs

	/** The loading screen. */
	public static void showProgress(int percent) {
		if (GameData.canvas == null) {
			return;
		}
		Graphics g = GameData.graphics;
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		text(g, "加载中...", 120, 150, TEXT, Graphics.HCENTER);
		drawProgressBar(g, 30, 172, 180, 8, percent, 0);
		String[] hints = GameData.hints;
		if (hints != null && hints.length > 0) {
			String[] lines = wrap(hints[Math.abs(GameData.hintIndex) % hints.length], 200);
			for (int i = 0; i < lines.length; i++) {
				text(g, lines[i], 120, 200 + i * GameCanvas.lineHeight, DIM, Graphics.HCENTER);
			}
		}
		GameData.canvas.refresh();
	}

	/** A message over the screen for {@code duration} frames, or until confirmed when duration is -1. */
	public static void showMessage(Graphics g, String text, int duration, int style) {
		if (duration < 0) {
			list(g, null, text, null, null, null, 0, BACK);
			return;
		}
		Image back = grab();
		String[] lines = wrap(text, 200);
		int w = boxWidth(null, lines, null, null);
		// A timed message reads no keys: 15 frames of 70 ms show it for about a second.
		for (int i = 0; i < duration; i++) {
			drawBackdrop(g, back);
			drawPanel(g, null, lines, null, null, 0, 0, w, false);
			GameData.canvas.refresh();
			GameData.sleep(70);
			tick++;
		}
		drawBackdrop(g, back);
	}

	/** A box with centred text, drawn once (the stage's banner). */
	public static void drawTextBox(Graphics g, String title, String text, int x, int y, int w, int h, boolean unused) {
		int lh = GameCanvas.lineHeight;
		drawBox(g, x, y, w, h);
		String[] lines = wrap(text, w - 16);
		int count = lines.length + (title == null ? 0 : 1);
		int ty = y + (h - count * lh) / 2 + 1;
		if (title != null) {
			text(g, title, x + w / 2, ty, MARK, Graphics.HCENTER);
			ty += lh;
		}
		for (int i = 0; i < lines.length; i++) {
			text(g, lines[i], x + w / 2, ty + i * lh, TEXT, Graphics.HCENTER);
		}
	}

	/** The stage's dialog box: the text in pages that fit the box, each page waiting for confirm. */
	public static void drawDialogBox(Graphics g, String speaker, String text, int style, int x, int y, int w, int h,
			boolean portraitLeft) {
		int lh = GameCanvas.lineHeight;
		Image back = grab();
		String[] lines = wrap(text, w - 24);
		// Whole lines that fit the box, at least one; each page waits for its own confirm.
		int perPage = Math.max(1, (h - 8) / lh);
		for (int page = 0; page * perPage < lines.length; page++) {
			boolean more = (page + 1) * perPage < lines.length;
			boolean done = false;
			while (!done) {
				GameCanvas.updateKeyEdges();
				done = GameCanvas.isConfirmDown();
				drawBackdrop(g, back);
				if (speaker != null && speaker.length() > 0) {
					int tabWidth = width(speaker) + 16;
					// The speaker's tab goes on the side away from the portrait.
					int tabX = portraitLeft ? x + w - tabWidth - 6 : x + 6;
					drawBox(g, tabX, y - lh - 4, tabWidth, lh + 8);
					text(g, speaker, tabX + 8, y - lh, MARK, 0);
				}
				drawBox(g, x, y, w, h);
				for (int i = 0; i < perPage && page * perPage + i < lines.length; i++) {
					text(g, lines[page * perPage + i], x + 10, y + 5 + i * lh, TEXT, 0);
				}
				// The "more" arrow shows for 4 frames and hides for 4.
				if (more && (tick & 4) == 0) {
					drawArrow(g, x + w - 10, y + h - 4, false, MARK);
				}
				endFrame();
			}
		}
		drawBackdrop(g, back);
	}

	/** Script 28: an image in a framed box, until confirmed. */
	public static void drawPortrait(StageScene stage, Graphics g, String imageName, int style, int param, int x, int y,
			int w, int h, int a, int b) {
		Image image = loadNamed(imageName);
		Image back = grab();
		boolean done = false;
		while (!done) {
			GameCanvas.updateKeyEdges();
			done = GameCanvas.isConfirmDown() || GameCanvas.isBackKeyDown();
			drawBackdrop(g, back);
			drawBox(g, x, y, w, h);
			if (image != null) {
				g.setClip(x + 3, y + 3, w - 6, h - 6);
				g.drawImage(image, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
				g.setClip(0, 0, 240, 320);
			}
			endFrame();
		}
		drawBackdrop(g, back);
	}

	/** Scripts 46 and 47: a portrait at the bottom left, or right. */
	public static void showPortrait(Graphics g, String imageName, boolean right) {
		Image image = loadNamed(imageName);
		if (image != null) {
			g.drawImage(image, right ? 240 - image.getWidth() : 0, 320 - image.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		GameData.canvas.refresh();
	}

	/** Bars along the named edges. */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, boolean top, boolean left, boolean right,
			boolean bottom) {
		int bar = 12;
		int side = 6;
		g.setColor(0);
		if (top) {
			g.fillRect(x, y, w, bar);
		}
		if (bottom) {
			g.fillRect(x, y + h - bar, w, bar);
		}
		if (left) {
			g.fillRect(x, y, side, h);
		}
		if (right) {
			g.fillRect(x + w - side, y, side, h);
		}
		g.setColor(EDGE);
		if (top) {
			g.drawLine(x, y + bar - 2, x + w - 1, y + bar - 2);
		}
		if (bottom) {
			g.drawLine(x, y + h - bar + 1, x + w - 1, y + h - bar + 1);
		}
		if (left) {
			g.drawLine(x + side - 2, y, x + side - 2, y + h - 1);
		}
		if (right) {
			g.drawLine(x + w - side + 1, y, x + w - side + 1, y + h - 1);
		}
	}

	/** A bar filled to {@code percent}; style 0 green, 1 red (life), 2 blue (energy), 3 orange (rage). */
	public static void drawProgressBar(Graphics g, int x, int y, int w, int h, int percent, int style) {
		percent = GameUtils.clamp(percent, 0, 100);
		g.setColor(0x202020);
		g.fillRect(x, y, w, h);
		// Any style value picks one of the four colours.
		g.setColor(BAR_COLOURS[Math.abs(style) % BAR_COLOURS.length]);
		// The fill is inside the 1-pixel border: w 180 at 30% fills 178 * 30 / 100 = 53 pixels.
		g.fillRect(x + 1, y + 1, (w - 2) * percent / 100, h - 2);
		g.setColor(0x808080);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** Glyph codes of a number's text: digits 0-9, 10 '/', 11 '-', 12 '+'; other characters are left out. */
	public static byte[] encodeNumber(String s) {
		// Sized for the whole text, then cut to the kept characters: "-15 " gives {11, 1, 5}.
		byte[] codes = new byte[s.length()];
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				codes[count++] = (byte) (c - '0');
			} else if ("/-+".indexOf(c) >= 0) {
				codes[count++] = (byte) ("/-+".indexOf(c) + 10);
			}
		}
		byte[] result = new byte[count];
		GameUtils.copyArray(codes, 0, result, 0, count);
		return result;
	}

	/** Draws glyph codes from encodeNumber; anchor 0 left, 1 right edge at x, 2 centred. */
	public static void drawNumber(Graphics g, int style, int unused, byte[] digits, int x, int y, int anchor) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < digits.length; i++) {
			int d = digits[i];
			if (d >= 0 && d <= 9) {
				s.append((char) ('0' + d));
			} else if (d >= 10 && d <= 12) {
				s.append("/-+".charAt(d - 10));
			} else {
				// A code outside 0..12 is drawn as its decimal number.
				s.append(d);
			}
		}
		g.setFont(GameCanvas.font);
		GameUtils.drawOutlinedText(g, s.toString(), x, y, 0, style == 3 ? MARK : TEXT, alignOf(anchor));
	}

	private static int alignOf(int anchor) {
		return anchor == 1 ? Graphics.RIGHT : (anchor == 2 ? Graphics.HCENTER : 0);
	}

	/** The text a battle popup shows. */
	public static String textFor(String s) {
		return s;
	}

	/** A battle popup: damage red, healing green, anything else white. */
	public static void drawFloatText(Graphics g, int style, int unused, String text, int x, int y, int anchor) {
		int colour = text.startsWith("-") ? 0xff4848 : (text.startsWith("+") ? 0x50ff70 : TEXT);
		g.setFont(GameCanvas.font);
		GameUtils.drawOutlinedText(g, text, x, y, 0, colour, alignOf(anchor));
	}

	/** Up and down choose, confirm hands back the option; there is no leaving without a choice. */
	public static int showChoiceDialog(Graphics g, String title, String[] options, boolean a, boolean b) {
		return list(g, title, null, options, null, null, 0, 0);
	}

	/** 是 or 否; the right soft key says no. */
	public static boolean confirmDialog(Graphics g, String text) {
		return list(g, null, text, new String[] { "是", "否" }, null, null, 0, BACK) == 0;
	}

	/** A titled box of '|' separated lines, until confirmed (battle exp and rewards). */
	public static void showDialog(GameCanvas c, String title, String text, boolean b) {
		list(c.getBufferGraphics(), title, text, null, null, null, 0, BACK);
	}

	/** A titled box of '|' separated lines, until confirmed (level-up). */
	public static void showTextDialog(Graphics g, String title, String text, boolean b) {
		list(g, title, text, null, null, null, 0, BACK);
	}

	/** The figures of Hero.getCombatStats that changed, until confirmed. */
	public static void showStatChange(Graphics g, int[] deltas, boolean a, int job, boolean b) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < deltas.length && i < STAT_NAMES.length; i++) {
			if (deltas[i] != 0) {
				s.append(STAT_NAMES[i]).append(deltas[i] > 0 ? " +" : " ").append(deltas[i]).append('|');
			}
		}
		if (s.length() > 0) {
			list(g, "属性变化", s.toString(), null, null, null, 0, BACK);
		}
	}

	/** A hero reached the level cap: offers the feature that raises it. */
	public static void showMaxLevelTip(Graphics g, int id) {
		showPurchaseDialog(g, id);
	}

	// Credits

	/** Remembers the region the credits scroll in. */
	public static void setClip(int a, int b, int c, int[] rect) {
		sweepRect = rect;
	}

	public static void endClip() {
		sweepRect = null;
	}

	/** A thin line sweeping down the credits' region. */
	public static void drawSweep(Graphics g, int scroll) {
		if (sweepRect == null || sweepRect[3] <= 0) {
			return;
		}
		// The line moves 3 pixels per scroll step and wraps within the region: height 100 and
		// scroll 40 give 120 % 100 = 20 below the top.
		int y = sweepRect[1] + scroll * 3 % sweepRect[3];
		g.setColor(0x80c0ff);
		g.drawLine(sweepRect[0], y, sweepRect[0] + sweepRect[2] - 1, y);
	}

	// Battle field

	public static void setHudTitle(String title) {
		hudTitle = title;
	}

	/** Fills the field with {@code colour} on every other frame of the next {@code frames}. */
	public static void showFlash(int frames, int colour) {
		flashFrames = frames;
		flashColour = colour;
	}

	/** A skill's screen effect: the screen shakes, flashes, or both. */
	public static void setEffect(boolean shake, boolean flash) {
		if (shake) {
			GameCanvas.shakeTimer = 8;
		}
		if (flash) {
			showFlash(4, 0xffffff);
		}
	}

	/** While on, the fighters show on every other frame. */
	public static void setBlink(boolean on) {
		blinking = on;
	}

	/** Plays the battle for {@code frames} frames. */
	public static void drawTransition(int frames) {
		if (!inBattle()) {
			// Outside a battle there is no field to play; the canvas is shown once.
			if (GameData.canvas != null) {
				GameData.canvas.refresh();
			}
			return;
		}
		Graphics g = GameData.graphics;
		for (int i = 0; i < frames; i++) {
			drawField(g);
			if (flashFrames > 0) {
				// Only odd counts fill the screen: showFlash(4, c) fills on counts 3 and 1, two
				// flashes in four frames.
				if ((flashFrames & 1) == 1) {
					g.setColor(flashColour);
					g.fillRect(0, 0, 240, 320);
				}
				flashFrames--;
			}
			GameData.canvas.refresh();
			GameData.sleep(70);
			tick++;
		}
	}

	/** The background, the fighters from back to front, the party's status and the title. */
	private static void drawField(Graphics g) {
		GameState battle = GameState.battle;
		g.setColor(FIELD);
		g.fillRect(0, 0, 240, 320);
		if (battle.background != null) {
			g.drawImage(battle.background, 120, 0, Graphics.TOP | Graphics.HCENTER);
		}
		// While blinking, the fighters are left out on odd frames.
		if (!blinking || (tick & 1) == 0) {
			Fighter[] all = fighters(battle);
			for (int i = 0; i < all.length; i++) {
				all[i].draw(g);
			}
		}
		drawStatus(g, battle.playerGroup.units);
		if (hudTitle != null) {
			int w = width(hudTitle) + 20;
			drawBox(g, 120 - w / 2, 2, w, GameCanvas.lineHeight + 8);
			text(g, hudTitle, 120, 6, MARK, Graphics.HCENTER);
		}
	}

	/** Both sides' fighters that have sprites, sorted by how low they stand. */
	private static Fighter[] fighters(GameState battle) {
		Fighter[][] sides = { battle.enemySide.units, battle.partySide == null ? null : battle.partySide.units };
		Fighter[] all = new Fighter[(sides[0] == null ? 0 : sides[0].length) + (sides[1] == null ? 0 : sides[1].length)];
		int count = 0;
		for (int s = 0; s < sides.length; s++) {
			for (int i = 0; sides[s] != null && i < sides[s].length; i++) {
				Fighter f = sides[s][i];
				// Fighters without all three sprites are left out.
				if (f != null && f.sprite != null && f.effectSprite != null && f.actionSprite != null) {
					int j = count++;
					// An insertion sort by sprite.posY: lower fighters are drawn later, in front.
					// Equal heights keep their order.
					while (j > 0 && all[j - 1].sprite.posY > f.sprite.posY) {
						all[j] = all[j - 1];
						j--;
					}
					all[j] = f;
				}
			}
		}
		Fighter[] result = new Fighter[count];
		GameUtils.copyArray(all, 0, result, 0, count);
		return result;
	}

	/** A row for each member: name, life, energy and rage. */
	private static void drawStatus(Graphics g, Fighter[] units) {
		int lh = GameCanvas.lineHeight;
		drawBox(g, 0, STATUS_TOP, 240, 320 - STATUS_TOP);
		// The panel has room for three rows; members after the third are not shown.
		for (int i = 0; i < units.length && i < 3; i++) {
			Fighter f = units[i];
			if (f == null) {
				continue;
			}
			int y = STATUS_TOP + 5 + i * lh;
			if (f == selectedHero) {
				g.setColor(CHOSEN);
				g.fillRect(4, y - 1, 232, lh);
			}
			text(g, f.name, 8, y, f.alive ? (f == selectedHero ? MARK : TEXT) : DIM, 0);
			drawBar(g, 56, y, 84, f.hp, f.hpCap, 1, f.hp + "/" + f.hpCap);
			drawBar(g, 144, y, 46, f.mp, f.mpCap, 2, String.valueOf(f.mp));
			drawBar(g, 194, y, 42, f.rage, f.rageCap, 3, String.valueOf(f.rage));
		}
	}

	private static void drawBar(Graphics g, int x, int y, int w, int value, int cap, int style, String label) {
		// A cap of 0 or less shows an empty bar instead of dividing by zero.
		drawProgressBar(g, x, y, w, GameCanvas.lineHeight - 2, cap <= 0 ? 0 : value * 100 / cap, style);
		text(g, label, x + w / 2, y, TEXT, Graphics.HCENTER);
	}

	/** The action menu of the hero about to act: 0 attack, 3 skill, 2 item, 4 shop, 1 招魂七杀, -1 cancelled. */
	public static int showActionMenu(Hero hero) {
		int[] actions = { 0, 3, 2, 4, 1 };
		selectedHero = hero;
		int row = list(GameData.graphics, hero.name, null, new String[] { "攻击", "技能", "物品", "商店", "招魂七杀" },
			null, null, 0, BACK);
		// The rows' order differs from the action codes they hand back.
		return row < 0 ? -1 : actions[row];
	}

	/**
	 * A cursor over the fighters: up/left and down/right move it, confirm hands back the fighter under it and the
	 * ones after it up to {@code count} (all of them when count covers them), the right soft key null.
	 */
	public static Fighter[] selectFighters(Fighter[] choices, int count, boolean targets, boolean actor) {
		if (choices == null || choices.length == 0) {
			return new Fighter[0];
		}
		Graphics g = GameData.graphics;
		int n = choices.length;
		// At least one fighter is marked even when count is 0 or less. The marked group wraps past
		// the end of choices.
		int take = GameUtils.clamp(count, 1, n);
		int at = 0;
		int result = WAITING;
		while (result == WAITING) {
			GameCanvas.updateKeyEdges();
			if (GameCanvas.isKeyPressedEdge(UP | LEFT)) {
				at = (at + n - 1) % n;
			} else if (GameCanvas.isKeyPressedEdge(DOWN | RIGHT)) {
				at = (at + 1) % n;
			} else if (GameCanvas.isConfirmDown()) {
				result = at;
			} else if (GameCanvas.isBackKeyDown()) {
				result = CANCEL;
			}
			if (actor && choices[at] instanceof Hero) {
				selectedHero = (Hero) choices[at];
			}
			if (inBattle()) {
				drawField(g);
			}
			for (int k = 0; k < take; k++) {
				Fighter f = choices[(at + k) % n];
				if (f.sprite != null) {
					int x = f.sprite.posX;
					// The arrow bobs 2 pixels as tick counts.
					int y = f.sprite.posY - f.height - 8 - (tick & 2);
					drawArrow(g, x, y, false, targets ? 0xff5050 : 0x60ff60);
					if (k == 0) {
						GameUtils.drawOutlinedText(g, f.name + " " + f.hp + "/" + f.hpCap, x, y - 6, 0, TEXT, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
			}
			endFrame();
		}
		if (result == CANCEL) {
			return null;
		}
		Fighter[] chosen = new Fighter[take];
		for (int k = 0; k < take; k++) {
			chosen[k] = choices[(at + k) % n];
		}
		return chosen;
	}

	/** A list of skills (kind 2, with their energy cost) or items (kind 1, with their stock); null when left. */
	public static Item pickItem(Item[] items, Hero hero, int kind) {
		Graphics g = GameData.graphics;
		if (items == null || items.length == 0) {
			showMessage(g, kind == 2 ? "没有可用的技能" : "没有可用的物品", 15, 3);
			return null;
		}
		String[] names = new String[items.length];
		String[] values = new String[items.length];
		String[] details = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			names[i] = items[i].itemName;
			// A skill's energy cost is kept as a negative mpFlat.
			values[i] = kind == 2 ? "精气" + (-items[i].mpFlat) : "x" + items[i].count;
			details[i] = items[i].description;
		}
		int sel = 0;
		// When the hero cannot pay, the reason is shown and the list comes back on the same row.
		while (true) {
			sel = list(g, kind == 2 ? "技能" : "物品", null, names, values, details, sel, BACK);
			if (sel < 0) {
				return null;
			}
			if (kind != 2 || hero.checkCost(2, items[sel])) {
				return items[sel];
			}
			showMessage(g, hero.lastMessage, 15, 3);
		}
	}

	/** The battle shop: an item with its price; confirm buys one. */
	public static void showBattleShop(Hero hero, Item item) {
		Graphics g = GameData.graphics;
		BattleParty party = GameData.battleParty;
		while (true) {
			String text = item.description + "|价格:" + item.price + "银|金钱:" + party.gold + "|持有:"
				+ party.getItemCount(1, item.itemId);
			if (list(g, item.itemName, text, new String[] { "购买", "离开" }, null, null, 0, BACK) != 0) {
				return;
			}
			buy(g, 1, item.itemId, item.price);
		}
	}

	/** Buys one good for gold: kind 0 equipment, else an item. */
	private static void buy(Graphics g, int kind, int id, int price) {
		BattleParty party = GameData.battleParty;
		// Nothing is bought when gold is short; the gold is taken before the good is added.
		if (party.gold < price) {
			showMessage(g, "金钱不足", 15, 1);
			return;
		}
		party.gold -= price;
		if (kind == 0) {
			party.addEquipment(id, 1);
		} else {
			party.addItem(id, 1);
		}
		showMessage(g, "购买成功", 10, 1);
	}

	// Character menu

	/** The character menu: status, equipment, items and skills of the party. */
	public static void showPartyMenu(Graphics g, StageScene stage) {
		int page = 0;
		while (true) {
			page = list(g, "队伍", null, new String[] { "状态", "装备", "物品", "技能", "返回" }, null, null, page, BACK);
			switch (page) {
			case 0:
				statusPage(g);
				break;
			case 1:
				equipPage(g);
				break;
			case 2:
				itemPage(g);
				break;
			case 3:
				skillPage(g);
				break;
			default:
				return;
			}
		}
	}

	/** The member left or right of {@code member} after a list handed back {@code result}; -1 to leave. */
	private static int turn(int member, int result) {
		// At least 1, so the modulo never divides by zero. Any result other than PREVIOUS or NEXT
		// ends the page.
		int count = Math.max(1, GameData.battleParty.memberCount);
		if (result == PREVIOUS) {
			return (member + count - 1) % count;
		}
		if (result == NEXT) {
			return (member + 1) % count;
		}
		return -1;
	}

	private static String sideHint() {
		return GameData.battleParty.memberCount > 1 ? "左右键切换角色" : null;
	}

	private static void statusPage(Graphics g) {
		int member = 0;
		while (member >= 0) {
			Hero hero = GameData.battleParty.members[member];
			int[] stats = hero.getCombatStats();
			// Kept within the table, so a level past its end shows the last entry.
			int level = Math.min(hero.level, GameData.expTable.length - 1);
			StringBuffer s = new StringBuffer();
			s.append("等级 ").append(hero.level).append('|');
			s.append("经验 ").append(hero.exp).append('/').append(GameData.expTable[level]).append('|');
			s.append("生命 ").append(hero.hp).append('/').append(hero.hpCap).append('|');
			s.append("精气 ").append(hero.mp).append('/').append(hero.mpCap).append('|');
			s.append("怒气 ").append(hero.rage).append('/').append(hero.rageCap).append('|');
			s.append("攻击 ").append(stats[0]).append('-').append(stats[1]).append('|');
			// Figures 0 and 1 are shown above as the attack range, and 2 and 3 as the life and
			// energy caps, so the rest start at 4.
			for (int i = 4; i < stats.length; i++) {
				s.append(STAT_NAMES[i]).append(' ').append(stats[i]).append('|');
			}
			if (sideHint() != null) {
				s.append(sideHint());
			}
			member = turn(member, list(g, hero.name, s.toString(), null, null, null, 0, BACK | SIDE));
		}
	}

	private static void equipPage(Graphics g) {
		int member = 0;
		int slot = 0;
		while (member >= 0) {
			Hero hero = GameData.battleParty.members[member];
			String[] values = new String[SLOT_NAMES.length];
			String[] details = new String[SLOT_NAMES.length];
			for (int i = 0; i < SLOT_NAMES.length; i++) {
				Item worn = hero.getEquip(i);
				values[i] = worn == null ? "无" : worn.itemName;
				details[i] = worn == null ? "未装备" : worn.description;
			}
			int result = list(g, hero.name + "的装备", sideHint(), SLOT_NAMES, values, details, slot, BACK | SIDE);
			if (result >= 0) {
				// The list comes back on the slot just changed.
				slot = result;
				changeEquip(g, hero, slot);
			} else {
				member = turn(member, result);
			}
		}
	}

	/** The party's equipment the hero may wear in a slot, and 卸下 to take off what is worn. */
	private static void changeEquip(Graphics g, Hero hero, int slot) {
		Item worn = hero.getEquip(slot);
		Item[] usable = hero.listUsable(worn, slot);
		String[] names = new String[usable.length + 1];
		String[] values = new String[names.length];
		String[] details = new String[names.length];
		for (int i = 0; i < usable.length; i++) {
			names[i] = usable[i].itemName;
			values[i] = "x" + usable[i].count;
			details[i] = usable[i].description;
		}
		// The last row takes off what is worn. Choosing it with nothing worn does nothing.
		names[usable.length] = "卸下";
		details[usable.length] = worn == null ? "未装备" : "卸下" + worn.itemName;
		int row = list(g, SLOT_NAMES[slot], null, names, values, details, 0, BACK);
		if (row < 0 || row == usable.length && worn == null) {
			return;
		}
		// equipAt gives null when the change is refused; the hero's lastMessage says why.
		if (hero.equipAt(slot, row < usable.length ? usable[row] : null) == null) {
			showMessage(g, hero.lastMessage, 15, 1);
		}
	}

	private static void itemPage(Graphics g) {
		BattleParty party = GameData.battleParty;
		int sel = 0;
		while (true) {
			Item[] items = party.getMatchingItems(new int[] { 0, 1, 2, 3 }, true);
			if (items.length == 0) {
				showMessage(g, "没有物品", 15, 1);
				return;
			}
			String[] names = new String[items.length];
			String[] values = new String[items.length];
			String[] details = new String[items.length];
			for (int i = 0; i < items.length; i++) {
				names[i] = items[i].itemName;
				values[i] = "x" + items[i].count;
				details[i] = items[i].description;
			}
			sel = list(g, "物品", null, names, values, details, sel, BACK);
			if (sel < 0) {
				return;
			}
			useItem(g, items[sel]);
		}
	}

	/** Uses an item on the member the player picks: a restoring item takes effect, a book teaches its skill. */
	private static void useItem(Graphics g, Item item) {
		// Type 3 items and fleeable items cannot be used from the map.
		if (item.type == 3 || item.fleeable) {
			showMessage(g, "此物品不能在这里使用", 15, 1);
			return;
		}
		Hero hero = chooseMember(g, item.itemName);
		if (hero == null) {
			return;
		}
		if (!hero.checkCost(1, item)) {
			showMessage(g, hero.lastMessage, 15, 1);
			return;
		}
		// Life and energy before use, so the change can be shown.
		int hp = hero.hp;
		int mp = hero.mp;
		hero.useItem(GameData.battleParty, item);
		if (item.type == 1) {
			showMessage(g, hero.lastMessage, 15, 1);
			return;
		}
		StringBuffer s = new StringBuffer(hero.name).append("使用").append(item.itemName);
		if (hero.hp != hp) {
			s.append("|生命").append(hero.hp > hp ? "+" : "").append(hero.hp - hp);
		}
		if (hero.mp != mp) {
			s.append("|精气").append(hero.mp > mp ? "+" : "").append(hero.mp - mp);
		}
		showMessage(g, s.toString(), 15, 1);
	}

	/** The member an item goes to; the only one without asking; null when left. */
	private static Hero chooseMember(Graphics g, String title) {
		BattleParty party = GameData.battleParty;
		int count = party.memberCount;
		// With one member, or none counted, the first member is taken without asking.
		if (count <= 1) {
			return party.members[0];
		}
		String[] names = new String[count];
		String[] values = new String[count];
		for (int i = 0; i < count; i++) {
			names[i] = party.members[i].name;
			values[i] = party.members[i].hp + "/" + party.members[i].hpCap;
		}
		int row = list(g, title, null, names, values, null, 0, BACK);
		return row < 0 ? null : party.members[row];
	}

	/** The skills the 技能 page lists: those getLearnedSkills gives, then the passive ones (type 2). */
	static Item[] skillsOf(Hero hero) {
		Item[] active = hero.getLearnedSkills();
		Item[] passive = StageData.loadFilteredRecords(2, hero.skillIds, 0x4);
		Item[] skills = new Item[active.length + passive.length];
		System.arraycopy(active, 0, skills, 0, active.length);
		System.arraycopy(passive, 0, skills, active.length, passive.length);
		return skills;
	}

	private static void skillPage(Graphics g) {
		int member = 0;
		int sel = 0;
		while (member >= 0) {
			Hero hero = GameData.battleParty.members[member];
			Item[] skills = skillsOf(hero);
			String[] names = new String[skills.length];
			String[] values = new String[skills.length];
			String[] details = new String[skills.length];
			for (int i = 0; i < skills.length; i++) {
				names[i] = skills[i].itemName;
				values[i] = skills[i].type == 2 ? "被动" : "精气" + (-skills[i].mpFlat);
				details[i] = skills[i].description;
			}
			String text = skills.length == 0 ? "尚未领悟技能" : sideHint();
			int result = list(g, hero.name + "的技能", text, names, values, details, sel, BACK | SIDE);
			if (result >= 0) {
				sel = result;
			} else {
				member = turn(member, result);
				sel = 0;
			}
		}
	}

	// System menu and shops

	/** The system menu: paid features, save, load, sound, help and about. */
	public static void showSystemMenu(Graphics g, StageScene stage) {
		int sel = 0;
		while (true) {
			// Rebuilt each pass so the sound row shows the current setting.
			String[] rows = { "增值服务", "保存游戏", "读取游戏", GameUtils.soundEnabled ? "声音：开" : "声音：关", "帮助",
				"关于", "返回" };
			sel = list(g, "系统菜单", null, rows, null, null, sel, BACK);
			switch (sel) {
			case 0:
				serviceMenu(g);
				break;
			case 1:
				showMessage(g, GameData.saveData(1) ? "保存成功" : "保存失败", 15, 1);
				break;
			case 2:
				GameData.loadSlot();
				// A load that worked ended the running stage through changeScene, so the menu
				// closes.
				if (stage != null && !stage.running) {
					return;
				}
				break;
			case 3:
				GameUtils.soundEnabled = !GameUtils.soundEnabled;
				if (GameUtils.soundEnabled) {
					GameUtils.playMusic(GameUtils.currentMusic, GameUtils.musicLoop);
				} else {
					GameUtils.stopMusic();
				}
				// SERVICES leaves out features 3 and 10, which are offered elsewhere.
				break;
			case 4:
			case 5:
				// Help and about are message texts 0 and 1.
				list(g, rows[sel], GameUtils.getMessageText((byte) (sel - 4)), null, null, null, 0, BACK);
				break;
			default:
				return;
			}
		}
	}

	/** The paid features on offer. */
	private static void serviceMenu(Graphics g) {
		int sel = 0;
		while (sel >= 0) {
			String[] names = new String[SERVICES.length];
			String[] values = new String[SERVICES.length];
			String[] details = new String[SERVICES.length];
			for (int i = 0; i < SERVICES.length; i++) {
				names[i] = GameUtils.shopItemTitles[SERVICES[i]];
				values[i] = isOpen(SERVICES[i]) ? "已开启" : null;
				details[i] = GameUtils.shopItemDescriptions[SERVICES[i]];
			}
			sel = list(g, "增值服务", null, names, values, details, sel, BACK);
			if (sel >= 0) {
				showPurchaseDialog(g, SERVICES[sel]);
			}
		}
	}

	/** Script 67: a shop whose goods are GameData.itemCodes[id], pairs of (0 equipment or 1 item, record). */
	public static void showStoreItem(Graphics g, int id, StageScene stage) {
		int[] goods = GameData.itemCodes[id];
		BattleParty party = GameData.battleParty;
		int n = goods.length / 2;
		int sel = 0;
		while (true) {
			// The goods are read again each pass, so stock and gold shown after a purchase are
			// current.
			Item[] items = new Item[n];
			String[] names = new String[n];
			String[] values = new String[n];
			String[] details = new String[n];
			for (int i = 0; i < n; i++) {
				// Any kind code other than 0 counts as an item.
				int kind = goods[2 * i] == 0 ? 0 : 1;
				items[i] = StageData.loadRecord(kind, goods[2 * i + 1]);
				names[i] = items[i].itemName;
				values[i] = items[i].price + "银";
				details[i] = items[i].description + "|持有:" + party.getItemCount(kind, goods[2 * i + 1]);
			}
			sel = list(g, "商店", "金钱:" + party.gold + "银", names, values, details, sel, BACK);
			if (sel < 0) {
				return;
			}
			buy(g, goods[2 * sel] == 0 ? 0 : 1, goods[2 * sel + 1], items[sel].price);
		}
	}

	// Paid features

	/** Offers paid feature {@code id} (GameUtils.shopItemTitles); true once it is open. */
	public static boolean showPurchaseDialog(Graphics g, int id) {
		return purchase(g, id, GameUtils.shopItemDescriptions[id], true);
	}

	/** Offers paid feature {@code id} with {@code text} as its description; true once paid: the caller gives it. */
	public static boolean requestPurchase(String text, int id) {
		return purchase(GameData.graphics, id, text, false);
	}

	/** As requestPurchase (招魂七杀 in a battle). */
	public static boolean hasMessage(String text, int id) {
		return requestPurchase(text, id);
	}

	/** A feature that stays open: kept open for good, or its lasting flag already set. */
	private static boolean isOpen(int id) {
		// These features keep their own flags instead of a bit in openFeatures.
		switch (id) {
		case 3:
			return GameData.tierLevel >= 1;
		case 6:
			return GameData.tutorialPassedFlag;
		case 7:
			return GameData.flyTaught;
		case 8:
			return GameData.canUnlock;
		case 10:
			return GameData.tierLevel >= 2;
		default:
			return (GameData.openFeatures & (1 << id)) != 0;
		}
	}

	/** A feature that can give no more: the experience multiple or the level cap at their top. */
	private static boolean isSpent(int id) {
		// The experience multiple tops out at 4; the level cap tops out at expTable.length - 2 =
		// 49.
		return id == 0 && GameData.expIndex >= 4 || id == 4 && GameData.maxLevel >= GameData.expTable.length - 2;
	}

	/** Shows the fee and, only when its message has been sent, opens the feature ({@code give}: here). */
	private static boolean purchase(Graphics g, int id, String text, boolean give) {
		// An open feature answers true at once, with no fee asked or message sent.
		if (isOpen(id)) {
			return true;
		}
		if (isSpent(id)) {
			showMessage(g, "已经达到上限", 20, 1);
			return false;
		}
		String fee = GameUtils.getMessageText((byte) 2);
		if (list(g, GameUtils.shopItemTitles[id], text + "|" + fee, new String[] { "确定", "返回" }, null, null, 0,
			BACK) != 0) {
			return false;
		}
		showMessage(g, "正在发送...", 1, 1);
		// The feature is given only after the message went out; a failed send leaves everything as
		// it was.
		if (!SmsSender.sendText(GameUtils.productCodes[0], GameUtils.serviceCodes[0])) {
			showMessage(g, "发送失败，功能未开启", 20, 1);
			return false;
		}
		if (give) {
			open(id);
		}
		showMessage(g, GameUtils.successMessages[id], 20, 1);
		// The flags are saved before returning. When give is false, what the caller then gives is
		// not in this save.
		GameData.saveData(2);
		return true;
	}

	/** What a paid feature gives. */
	private static void open(int id) {
		// No case sets a bit of openFeatures. Features that have no flag of their own stay not
		// open and can be bought again.
		BattleParty party = GameData.battleParty;
		switch (id) {
		case 0:
			// Capped at 4; expMultiplier follows it and the shop texts are rebuilt to match.
			GameData.expIndex = Math.min(GameData.expIndex + 1, 4);
			GameData.expMultiplier = GameData.expIndex;
			GameUtils.refreshShopTexts();
			break;
		case 1:
			party.gold += GameData.goldAmount;
			break;
		case 2:
			// Revives and heals only the members counted in memberCount.
			for (int i = 0; i < party.memberCount; i++) {
				party.members[i].alive = true;
				party.members[i].hp = party.members[i].hpCap;
			}
			party.gold += 1000;
			break;
		case 3:
			GameData.tierLevel = Math.max(GameData.tierLevel, 1);
			break;
		case 4:
			// Adds 10 up to 49: 30 becomes 40, then 49.
			GameData.maxLevel = Math.min(GameData.maxLevel + 10, GameData.expTable.length - 2);
			break;
		case 5:
			// Covers all four member slots, not just memberCount.
			for (int i = 0; i < party.members.length; i++) {
				party.members[i].maxRageBase = 300;
				party.members[i].refreshStats();
			}
			break;
		case 6:
			GameData.tutorialPassedFlag = true;
			break;
		case 7:
			GameData.flyTaught = true;
			break;
		case 8:
			GameData.canUnlock = true;
			break;
		case 10:
			GameData.tierLevel = 2;
			break;
		default:
			break;
		}
	}
}
