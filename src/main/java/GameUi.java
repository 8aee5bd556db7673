import javax.microedition.lcdui.Graphics;

public class GameUi {
	public static Hero selectedHero;
	public static void showProgress(int p) {}
	public static void showMessage(Graphics g, String t, int d, int s) {}
	public static void drawTextBox(Graphics g, String a, String b, int x, int y, int w, int h, boolean f) {}
	public static void drawDialogBox(Graphics g, String a, String b, int c, int x, int y, int w, int h, boolean f) {}
	public static void drawPortrait(StageScene s, Graphics g, String n, int a, int b, int x, int y, int w, int h, int c, int d) {}
	public static void showPortrait(Graphics g, String n, boolean b) {}
	public static void drawFrame(Graphics g, int x, int y, int w, int h, boolean a, boolean b, boolean c, boolean d) {}
	public static void drawProgressBar(Graphics g, int x, int y, int w, int h, int p, int s) {}
	public static void drawNumber(Graphics g, int a, int b, byte[] d, int x, int y, int an) {}
	public static byte[] encodeNumber(String s) { return new byte[0]; }
	public static String textFor(String s) { return s; }
	public static void drawFloatText(Graphics g, int a, int b, String t, int x, int y, int an) {}
	public static int showChoiceDialog(Graphics g, String t, String[] o, boolean a, boolean b) { return 0; }
	public static boolean confirmDialog(Graphics g, String t) { return false; }
	public static void showDialog(GameCanvas c, String t, String x, boolean b) {}
	public static void showTextDialog(Graphics g, String t, String x, boolean b) {}
	public static void showStatChange(Graphics g, int[] d, boolean a, int j, boolean b) {}
	public static void showMaxLevelTip(Graphics g, int id) {}
	public static void setClip(int a, int b, int c, int[] r) {}
	public static void endClip() {}
	public static void drawSweep(Graphics g, int s) {}
	public static void setHudTitle(String t) {}
	public static void drawTransition(int f) {}
	public static void showFlash(int f, int c) {}
	public static void setEffect(boolean a, boolean b) {}
	public static void setBlink(boolean b) {}
	public static int selectEquipSlot(Hero h) { return 0; }
	public static Fighter[] selectFighters(Fighter[] c, int n, boolean a, boolean b) { return null; }
	public static Item pickItem(Item[] i, Hero h, int k) { return null; }
	public static void showItemDetail(Hero h, Item i) {}
	public static void runMainLoop(Graphics g, StageScene s) {}
	public static void showStoreMenu(Graphics g, StageScene s) {}
	public static void showStoreItem(Graphics g, int id, StageScene s) {}
	public static boolean showPurchaseDialog(Graphics g, int id) { return false; }
	public static boolean requestPurchase(String t, int id) { return false; }
	public static boolean hasMessage(String t, int id) { return false; }
}
