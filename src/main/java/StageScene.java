/*
 * Loads one stage from a binary resource, owns its tile map, actors, camera and cutscene tracks,
 * and runs the stage's event scripts. loadStage fills the fields through readStage and then init.
 * run fires events 0 and 1 through enterStage and exitStage, then repeats update and render at
 * about 70 ms per frame until running is false, and finally calls resetStage and release. Scripts
 * are stored as short arrays: triggerEvent finds the blocks bound to an event id, runBlock checks
 * the block's condition, and execute reads each command's operands with readOp and readValue,
 * which advance scriptPos. Many commands run their own blocking render, refresh and sleep loops,
 * so they finish before the script goes on. The particle, record and gamble fields are static, so
 * every instance shares them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StageScene {
  /**
   * Used as the banner title by exitStage; renderBanner draws no banner while the name is "开场".
   */
  public String sceneName;      // 场景名称
  public long[] spriteIds;      // 动画资源标识列表
  /**
   * Entry i is the last map layer painted before the actors whose level is i; renderLayers paints
   * whatever layers remain after the last entry.
   */
  public byte[] layerEnds;      // 各角色层对应的最后一个地图层
  public String[] strings;      // 字符串资源
  public Sprite[] resources;    // 动画资源列表

  public int mapId;             // 地图索引.
  /**
   * Stays at Integer.MAX_VALUE when mapId is negative, because init only computes the size when
   * there is a map.
   */
  public int pixelWidth = Integer.MAX_VALUE;   // 地图宽度.
  public int pixelHeight = Integer.MAX_VALUE;  // 地图高度.
  public TileMap map;           // 瓦片地图.

  /**
   * Count of used slots in actors; the array itself is kept at least 10 entries longer so addActor
   * can append without reallocating every time.
   */
  public int actorCount;        // 角色数目.
  /**
   * Indexed by the actor numbers that scripts and tracks use. visibleActors and sortedActors
   * always have the same length, so sortActors can copy every actor without a bounds check.
   */
  public Actor[] actors;        // 角色列表.

  /**
   * visibleActors and sortedActors are rebuilt from scratch on every sortActors call; only the
   * first visibleCount and sortedCount entries are meaningful.
   */
  public int visibleCount;      // 可见角色数目
  public Actor[] visibleActors; // 可见角色列表
  public int sortedCount;       // 排序后数目
  public Actor[] sortedActors;  // 排序后角色列表

  /**
   * Static, so the value init picks from the map's first layer stays in place for later stages
   * until another map overwrites it.
   */
  public static String backgroundPath = "/battle_2.png"; // 战斗背景

  public int frameCount = 0;
  public boolean running = true;
  private static boolean paused = false;
  private static Image cachedImage = null;
  /**
   * Thickness in pixels of each black bar that drawLetterbox paints at the top and bottom; 0 draws
   * nothing.
   */
  private int letterboxHeight = 0;  // 黑边动画高度
  private int scrollOffset = 0; // 滚动偏移量
  /**
   * Drives the banner slide: frames 0–16 slide in, 17–33 hold, 34–50 slide out. Negative values
   * keep the box above the screen as a delay.
   */
  public int bannerTimer = 0;   // 横幅计时器
  public boolean bannerVisible = false; // 横幅可见
  public static String bannerText;      // 横幅文本
  public static int lastTrack = -1;
  /**
   * When true, renderBanner calls renderOverlay before the banner; that method has an empty body
   * here.
   */
  public boolean overlayPending = false; // 叠加层待处理
  private boolean overlayActive = false; // 叠加状态
  /**
   * Bit 0x1 fills the screen black, 0x2 draws rain, 0x4 draws snow, 0x8 stops renderLayers
   * painting map layers (actors are still drawn), and 0x10 draws the focus mask. These bits only
   * show while overlayActive is true.
   */
  private int effectFlags = 0;  // 效果标记
  /**
   * Shared by snow and rain. Snow uses all 120 slots and rain only the first rainCount, so
   * switching between the two reuses whatever positions the other left behind.
   */
  private static int[] starX = new int[120];      // 雪花和雨滴粒子
  private static int[] starY = new int[120];
  private static int[] starSpeed = new int[120];
  private static int[] starDx = new int[120];
  private static byte[] starKind = new byte[120];
  /**
   * windCounter counts frames until the next gust change; windTimer receives the new random value
   * at that point.
   */
  private static int windTimer;
  private static int windCounter;
  /**
   * Set once the first draw call has seeded the particles. No method in this class clears them, so
   * later stages reuse the seeded positions.
   */
  private static boolean starsReady = false;
  private static boolean rainReady = false;
  /**
   * While false, particles are drawn in place without moving, and the wind counters are left
   * untouched.
   */
  static boolean animating = true;
  static int speed = 1;
  static int reserved = 0;
  /**
   * Rain drops are seeded at x = i * 8, so 20 drops span the first 160 pixels before the wrap
   * spreads them out.
   */
  static int rainCount = 20;    // 雨滴数目
  /**
   * Pulse state for the focus ring. drawFocusMask adds circleStep to circleRadius each frame and
   * negates the step whenever the radius falls outside circleMin..circleMax.
   */
  private static byte circleRadius = 4;
  private static byte circleStep = 1;
  private static byte circleMin = 0;
  private static byte circleMax = 2;
  private Image circleImage;    // 聚焦圆圈图片

  public int cameraX;           // 相机位置.
  public int cameraY;           // 相机位置.
  public int screenWidth;       // 屏幕宽度.
  public int screenHeight;      // 屏幕高度.
  public int targetCameraX;     // 目标相机位置.
  public int targetCameraY;     // 目标相机位置.
  /**
   * Pixels the camera moves per axis per frame in free mode; followFocus clamps the last step so
   * it never overshoots the target.
   */
  public int cameraSpeed = 8;   // 移动速度.
  public int minCameraX = 0;    // 相机范围.
  public int maxCameraX = Integer.MAX_VALUE;
  public int minCameraY = 0;
  public int maxCameraY = Integer.MAX_VALUE;
  /**
   * One-shot: followFocus jumps straight to the target and then clears this flag. While cameraFree
   * is false it jumps on every frame anyway.
   */
  public boolean cameraSnap = true;  // 下一帧直接对齐目标.
  public boolean cameraFree = false; // 平滑跟随.
  /**
   * followFocus centres the camera on this actor, and drawFocusMask rings it. playTrack restores
   * previousFocus when a cutscene ends.
   */
  public Actor focusActor;      // 聚焦角色.
  public Actor previousFocus;   // 上一个聚焦角色
  /**
   * One entry per track and one row per participating actor. Element 0 holds the actor index, with
   * bit 0x8000 marking the row inactive, followed by keys of five shorts each.
   */
  public short[][][] tracks;    // 轨迹列表
  public short[][] currentTrack;// 当前轨迹
  /**
   * One command list per track. playTrack runs it sequentially: each key with a script marker
   * executes the next command in it.
   */
  public short[][] trackScripts; // 各轨迹的脚本
  public int trackStep = -1;    // 当前步骤.
  public boolean trackDone = true; // 播放完成.
  /**
   * triggerTable[i] lists the event ids that start triggerScripts[i]; one block may answer to
   * several ids.
   */
  public byte[][] triggerTable; // 触发索引.
  public short[][] triggerScripts;// 触发脚本.
  public short[] currentScript; // 当前脚本
  public int scriptPos;         // 当前指令偏移量
  /**
   * Checked only by runBlock's command loop. Command 36 sets it, and triggerEvent clears it before
   * each block.
   */
  public boolean scriptHalted = true; // 为真时停止执行当前脚本段
  /**
   * Holds up to 8 saved script positions. Nesting deeper than that overflows the arrays with an
   * ArrayIndexOutOfBoundsException.
   */
  public short[][] scriptStack = new short[8][]; // 脚本栈
  public int[] scriptPosStack = new int[8]; // 脚本位置栈
  public byte stackDepth = 0;   // 栈深度

  /**
   * Script variables 1–10 as read by readVar. tickTimers writes the index of an expired timer slot
   * into varSlot10 before firing event 12.
   */
  public int varSlot1 = -1, varSlot2 = -1, varSlot3 = -1, varSlot4 = -1;
  public int varSlot5 = -1, varSlot6 = -1, varSlot7 = -1, varSlot8 = -1;
  public int varSlot9 = -1, varSlot10 = -1;
  /**
   * Position i gives the portrait file "/a_t" + (i + 1) + ".png" in showDialog.
   */
  private static final String[] portraitNames = { "莫北", "云星南", "残晓雪", "柳莺" }; // 有头像的角色名
  public static boolean tutorialDone = false;
  public static boolean finalDone = false;
  /**
   * Rounds played against each gambler, indexed like gamblerNames. runGamble refuses play at 5
   * rounds, or at 3 for gambler 0.
   */
  public static byte[] gambleCounts = new byte[5];
  public static String[] gamblerNames = { "赌鬼", "赌霸", "赌神", "赌圣", "赌仙" };
  /**
   * Pairs of a title and a description, one per side event.
   */
  public static final String[][] eventTable = {
    { "赌鬼丈夫", "帮扬州城的妇人去赌场找回她的丈夫。" },
    { "演技派", " 扬州城遇到一个演练演技的妓女，把你作为练习对象。" },
    { "三国通", "扬州城遇到三国通回答三国问题领取奖励。" },
    { "樵夫的生死", "帮助不归渔村的妇人找回她上山砍柴的丈夫，应该就在附近野外山上。" },
    { "七十码的马", "日村有位老兄被马撞了，帮他买三只落雨虾。" },
    { "慈母针", "月村有位母亲给儿子缝衣服没有针，帮她找到针，村里头看看。" },
    { "与佛有缘", "愿意施舍钱财就能获得丰厚回报。" },
    { "智力问答", "回答残阳山庄智叟的问题赢得回报。" },
    { "帮忙表白", "帮绝心村里的流浪向同村的姑娘萨丝贡表白爱意。" },
    { "隐匿的强盗", "在天绝小镇中帮忙找到五位藏在这里的强盗。" }
  };
  /**
   * Up to 10 entries of two bytes each: the record id, then a state that addRecord sets to 1 and
   * markRecord sets to 3.
   */
  public static byte[][] records = new byte[10][];
  public static byte recordCount = 0;
  /**
   * Five countdown timers, indexed by slot, that setTimer arms and tickTimers decrements once per
   * frame. renderBanner draws a bar for each visible, running slot.
   */
  private boolean[] slotVisible = new boolean[5]; // 计时条是否显示
  private int[] slotMax = new int[5]; // 计时总数
  private int[] slotCountdown = new int[5]; // 剩余计时

  public Actor player;
  /**
   * Indexed by party member kind, not by party position. refreshParty reads it to choose the
   * player and chain the followers.
   */
  public Actor[] partyMembers = new Actor[4];
  public Actor reserveActor;

  /**
   * Reads "/s" + stageId. Any exception is only printed, so the caller can get back a partly
   * filled scene. The screen size must be stored after readStage but before init, because init
   * needs it for the map load and the camera limits.
   */
  public static StageScene loadStage(int stageId, int width, int height) {
    GameData.hintIndex = GameUtils.randomInt(0, GameData.hints.length - 1);
    GameUi.showProgress(15);
    Actor.bitCursor = 0;
    StageScene scene = new StageScene();
    try {
      String str = "/s" + stageId;
      // Calling getClass on a String resolves the resource through the system class, so the path
      // is taken from the root of the jar.
      DataInputStream stream = new DataInputStream(str.getClass().getResourceAsStream(str));
      GameUi.showProgress(20);
      scene.readStage(stream);
      scene.screenWidth = width;
      scene.screenHeight = height;
      stream.close();
      str = null;
      scene.init();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return scene;
  }

  /**
   * The stream layout is: name, map id, sprite ids, layer ends, strings, actors, per-track
   * keyframe rows, per-track scripts, then trigger blocks. Each list is preceded by its count, and
   * the fields must be read in exactly this order.
   */
  public void readStage(DataInputStream stream) throws IOException {
    sceneName = stream.readUTF();
    mapId = stream.readShort();
    byte spriteIdCount = stream.readByte();
    spriteIds = new long[spriteIdCount];
    for (int i = 0; i < spriteIdCount; i++) {
      spriteIds[i] = stream.readLong();
    }
    GameUi.showProgress(25);
    byte layerEndCount = stream.readByte();
    layerEnds = new byte[layerEndCount];
    for (int j = 0; j < layerEndCount; j++) {
      layerEnds[j] = stream.readByte();
    }
    GameUi.showProgress(30);
    short stringCount = stream.readShort();
    strings = new String[stringCount];
    for (int k = 0; k < stringCount; k++) {
      strings[k] = stream.readUTF();
    }
    GameUi.showProgress(35);
    short count = stream.readShort();
    actorCount = count;
    // Ten spare slots let addActor add copies before the arrays have to grow.
    actors = new Actor[count + 10];
    visibleActors = new Actor[count + 10];
    sortedActors = new Actor[count + 10];
    for (int m = 0; m < count; m++) {
      actors[m] = new Actor(this);
      actors[m].readFromStream(stream);
      // groupId starts as the array index; commands 22 and 23 hand it back to scripts as the actor
      // number.
      actors[m].groupId = ((short) m);
    }
    GameUi.showProgress(45);
    short trackCount = stream.readShort();
    tracks = new short[trackCount][][];
    for (int n = 0; n < trackCount; n++) {
      byte keyCount = stream.readByte();
      tracks[n] = new short[keyCount][];
      for (int i1 = 0; i1 < keyCount; i1++) {
        // The stored length counts bytes, so shifting by 1 gives the number of shorts; for
        // example, 10 bytes give 5 shorts.
        int length = stream.readShort() >> 1;
        tracks[n][i1] = new short[length];
        for (int i3 = 0; i3 < length; i3++) {
          tracks[n][i1][i3] = stream.readShort();
        }
      }
    }
    // There is exactly one script per track, read after all track rows, so trackScripts[i] belongs
    // to tracks[i].
    trackScripts = new short[trackCount][];
    for (int i4 = 0; i4 < trackCount; i4++) {
      int length = stream.readShort() >> 1;
      trackScripts[i4] = new short[length];
      for (int i5 = 0; i5 < length; i5++) {
        trackScripts[i4][i5] = stream.readShort();
      }
    }
    GameUi.showProgress(50);
    short scriptCount = stream.readShort();
    // Each trigger block stores a byte list of event ids, followed by a byte-length-prefixed
    // script.
    triggerTable = new byte[scriptCount][];
    triggerScripts = new short[scriptCount][];
    for (int i5 = 0; i5 < scriptCount; i5++) {
      byte idCount = stream.readByte();
      triggerTable[i5] = new byte[idCount];
      for (int i6 = 0; i6 < idCount; i6++) {
        triggerTable[i5][i6] = stream.readByte();
      }
      int length = stream.readShort() >> 1;
      triggerScripts[i5] = new short[length];
      for (int i6 = 0; i6 < length; i6++) {
        triggerScripts[i5][i6] = stream.readShort();
      }
    }
    GameUi.showProgress(65);
  }

  /**
   * Maps the file name of the map's first layer to a battle background image; any name not listed
   * falls back to "/battle_2.png".
   */
  private static String backgroundFor(String name) {
    if (name.equals("/b_1.png") || name.equals("/b_2.png") || name.equals("/b_5.png"))
      return "/battle_2.png";
    if (name.equals("/b_3.png") || name.equals("/b_4.png"))
      return "/battle_1.png";
    if (name.equals("/b_6.png"))
      return "/battle_3.png";
    return "/battle_2.png";
  }

  /**
   * Requires readStage and the screen size to be set first. Once the map and sprites are loaded,
   * refreshParty decides which actor the player is.
   */
  public void init() throws IOException {
    if (mapId >= 0) {
      map = TileMap.load(mapId, screenWidth, screenHeight);
      // For example, tiles 16 pixels wide over 30 columns give 480; on a 240-pixel screen
      // maxCameraX becomes 240.
      pixelWidth = (map.tileWidth * map.columns);
      pixelHeight = (map.tileHeight * map.rows);
      // Math.max keeps the limit at 0 when the map is smaller than the screen, so the camera
      // cannot scroll.
      maxCameraX = Math.max(0, pixelWidth - screenWidth);
      maxCameraY = Math.max(0, pixelHeight - screenHeight);
      boolean allBackground = true;
      // The first layer group ends at layerEnds[0], or covers every layer when there are no
      // entries.
      int last = layerEnds.length > 0 ? layerEnds[0] : map.layerCount - 1;
      // map.visible is true only if every layer in the first group has type 2 or 3. In that case
      // renderLayers paints that group with paintVisibleLayers instead of paintLayers.
      for (int index = 0; index <= last; index++) {
        if ((map.layers[index]).type != 2 && (map.layers[index]).type != 3) {
          allBackground = false;
          break;
        }
      }
      map.visible = allBackground;
      GameUi.showProgress(80);
      backgroundPath = backgroundFor(map.layers[0].path);
    }
    resources = Sprite.loadAll(spriteIds);
    for (int i = 0; i < actorCount; i++) {
      // An actor's kind indexes the resources array, which loadAll fills in the same order as
      // spriteIds.
      actors[i].sprite = resources[actors[i].kind];
      actors[i].init();
      actors[i].setAnim(actors[i].animIndex, true);
    }
    refreshParty();
    GameUi.showProgress(100);
  }

  /**
   * Called from enterStage before any events fire. It rebinds every actor's sprite, because
   * loadAll builds new Sprite objects.
   */
  public void reload() {
    if (map != null) {
      map.prepare();
    }
    try {
      resources = Sprite.loadAll(spriteIds);
    } catch (Exception e) {
      e.printStackTrace();
    }
    for (int i = 0; i < actorCount; i++) {
      actors[i].sprite = resources[actors[i].kind];
    }
    for (int i = 0; i < resources.length; i++) {
      if (resources[i] != null) {
        resources[i].loadImage();
      }
    }
  }

  /**
   * Drops every stage resource and calls release on each sprite and actor object still referenced,
   * updating the progress display as it goes. After this call the instance cannot render or run
   * scripts.
   */
  public void release() {
    if (map != null) {
      map.unload();
      map = null;
    }
    spriteIds = null;
    layerEnds = null;
    GameUi.showProgress(0);
    int i = 0;
    if (strings != null) {
      for (i = 0; i < strings.length; i++) {
        strings[i] = null;
      }
      strings = null;
    }
    if (resources != null) {
      for (i = 0; i < resources.length; i++) {
        if (resources[i] != null) {
          resources[i].release();
        }
        resources[i] = null;
      }
      resources = null;
    }
    GameUi.showProgress(2);
    if (actors != null) {
      for (i = 0; i < actors.length; i++) {
        if (actors[i] != null) {
          actors[i].release();
        }
        actors[i] = null;
      }
      actors = null;
    }
    if (visibleActors != null) {
      for (i = 0; i < visibleActors.length; i++) {
        if (visibleActors[i] != null) {
          visibleActors[i].release();
        }
        visibleActors[i] = null;
      }
      visibleActors = null;
    }
    if (sortedActors != null) {
      for (i = 0; i < sortedActors.length; i++) {
        if (sortedActors[i] != null) {
          sortedActors[i].release();
        }
        sortedActors[i] = null;
      }
      sortedActors = null;
    }
    GameUi.showProgress(6);
    if (tracks != null) {
      for (i = 0; i < tracks.length; i++) {
        if (tracks[i] != null) {
          for (int j = 0; j < tracks[i].length; j++) {
            tracks[i][j] = null;
          }
          tracks[i] = null;
        }
      }
      tracks = null;
    }
    if (currentTrack != null) {
      for (i = 0; i < currentTrack.length; i++) {
        currentTrack[i] = null;
      }
      currentTrack = null;
    }
    if (trackScripts != null) {
      for (i = 0; i < trackScripts.length; i++) {
        trackScripts[i] = null;
      }
    }
    GameUi.showProgress(10);
    if (triggerTable != null) {
      for (i = 0; i < triggerTable.length; i++) {
        triggerTable[i] = null;
      }
      triggerTable = null;
    }
    if (triggerScripts != null) {
      for (i = 0; i < triggerScripts.length; i++) {
        triggerScripts[i] = null;
      }
      triggerScripts = null;
    }
    currentScript = null;
    if (scriptStack != null) {
      for (i = 0; i < scriptStack.length; i++) {
        scriptStack[i] = null;
      }
      scriptStack = null;
    }
    scriptPosStack = null;
    GameUi.showProgress(14);
    circleImage = null;
    player = null;
  }

  /**
   * Blocks until running is false. Each frame lasts at least 70 ms, because the loop yields until
   * the deadline; a frame whose work takes longer simply runs late.
   */
  public void run() {
    // Events 0 and 1 fire, and the banner starts, before the first loop frame.
    enterStage();
    exitStage();
    GameCanvas canvas = GameData.canvas;
    Graphics graphics = canvas.getBufferGraphics();
    while (this.running) {
      long deadline = System.currentTimeMillis() + 70L;
      // Key edges are sampled once per frame, before any update reads them, and released keys are
      // cleared only after rendering, so every edge is visible for exactly one frame.
      GameCanvas.updateKeyEdges();
      updateActors();
      render(graphics);
      GameCanvas.clearReleasedKeys();
      canvas.refresh();
      while (deadline > System.currentTimeMillis()) {
        Thread.yield();
      }
      // Scripts can read this counter as variable 0.
      this.frameCount += 1;
    }
    // Event 2 and the closing wipe still use the loaded resources, so they must run before
    // release.
    resetStage();
    release();
  }

  /**
   * The camera is updated before sorting and drawing, because actors are drawn relative to cameraX
   * and cameraY. The letterbox and banner come last so they sit on top of everything.
   */
  public void render(Graphics g) {
    followFocus();
    sortActors();
    renderLayers(g);
    renderEffects(g);
    drawLetterbox(g);
    renderBanner(g);
  }

  /**
   * Interleaves map layers with actor levels. For example, with layerEnds {1, 3} and 5 layers, the
   * order is layers 0–1, actors at level 0, layers 2–3, actors at level 1, then layer 4.
   */
  public void renderLayers(Graphics g) {
    int firstLayer = 0;
    if (layerEnds.length == 0) {
      if (map != null) {
        // map.type serves as the background fill colour drawn before any layer.
        g.setColor(map.type);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (map.visible)
          map.paintVisibleLayers(g, 0, map.layerCount - 1);
        else {
          map.paintLayers(g, 0, map.layerCount - 1);
        }
      }
      renderActorsAtLayer(g, 0);
    } else {
      for (int i = 0; i < layerEnds.length; i++) {
        int lastLayer = layerEnds[i];
        // Skips the map when an entry does not advance past the previous one, so an empty range
        // paints nothing while its actors are still drawn.
        if (map != null && lastLayer >= firstLayer) {
          if (i == 0) {
            g.setColor(map.type);
            g.fillRect(0, 0, screenWidth, screenHeight);
          }
          if ((this.effectFlags & 0x8) == 0) {
            if ((map.visible) && (i == 0))
              map.paintVisibleLayers(g, firstLayer, lastLayer);
            else {
              map.paintLayers(g, firstLayer, lastLayer);
            }
          }
        }
        renderActorsAtLayer(g, i);
        firstLayer = lastLayer + 1;
      }
      if ((map != null) && ((this.effectFlags & 0x8) == 0) && (firstLayer <= map.layerCount - 1))
        map.paintLayers(g, firstLayer, map.layerCount - 1);
    }
  }

  /**
   * Draws only the actors that sortActors kept (alive, on screen and idle), in ascending posY
   * order.
   */
  public void renderActorsAtLayer(Graphics g, int level) {
    for (int i = 0; i < sortedCount; i++) {
      Actor actor = sortedActors[i];
      if ((actor != null) && (actor.level == level))
        actor.draw(g, cameraX, cameraY);
    }
  }

  public void drawLetterbox(Graphics g) {
    if (letterboxHeight <= 0)
      return;
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, letterboxHeight);
    g.fillRect(0, screenHeight - letterboxHeight, screenWidth, letterboxHeight);
  }

  public void renderBack(Graphics g) {
  }

  public void renderMid(Graphics g) {
  }

  public void renderOverlay(Graphics g) {
  }

  /**
   * Returns false only for the scene name "开场", which stops the banner from appearing there.
   */
  private boolean isNotIntro(String name) {
    if (name.equals("开场"))
      return false;
    return true;
  }

  /**
   * The banner box is 34 pixels tall. At frame t it sits at y = 2t − 34 while sliding in; for
   * example, t = 0 gives −34 (hidden) and t = 16 gives −2. While sliding out it sits at y = (50 −
   * t) * 2 − 34.
   */
  public void renderBanner(Graphics g) {
    if (overlayPending) {
      renderOverlay(g);
    }
    if (bannerVisible && isNotIntro(this.sceneName)) {
      String title = bannerText;
      if (bannerTimer < 17) {
        GameUi.drawTextBox(g, null, title, 0, bannerTimer * 2 - 34, 240, 34, false);
      } else if (bannerTimer > 33) {
        GameUi.drawTextBox(g, null, title, 0, (50 - bannerTimer) * 2 - 34, 240, 34, false);
      } else {
        GameUi.drawTextBox(g, null, title, 0, 0, 240, 34, false);
      }
      bannerTimer += 1;
      if (bannerTimer > 50) {
        bannerVisible = false;
        bannerTimer = 0;
      }
    }
    // The bar shows the remaining share of the timer; for example, 30 left of 60 gives 50. Each
    // slot's bar sits 12 pixels below the previous one.
    for (int i = 0; i < 5; i++) {
      if ((slotCountdown[i] > 0) && (slotVisible[i])) {
        GameUi.drawProgressBar(g, 0, i * 12, 240, 8, slotCountdown[i] * 100 / slotMax[i], 0);
      }
    }
  }

  /**
   * Nothing is drawn unless overlayActive is set; setEffectFlag and wipeScreen are the only
   * methods that turn it on.
   */
  public void renderEffects(Graphics g) {
    if (!overlayActive)
      return;
    if ((this.effectFlags & 0x1) != 0) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
    }
    if ((this.effectFlags & 0x2) != 0)
      drawRain(g);
    if ((this.effectFlags & 0x4) != 0) {
      drawSnow(g);
    }
    if ((this.effectFlags & 0x10) != 0) {
      drawFocusMask(g);
    }
  }

  /**
   * The first call only seeds the 120 flakes and returns without drawing. Because Random.nextInt()
   * % 100 lies in −99..99, the seeds can start up to one screen away from the camera in either
   * direction.
   */
  private void drawSnow(Graphics g) {
    Random random = new Random();
    if (!starsReady) {
      for (int i = 0; i < 120; i++) {
        starX[i] = (random.nextInt() % 100 * screenWidth / 100 + cameraX);
        starY[i] = (random.nextInt() % 100 * screenHeight / 100 + cameraY);
        starDx[i] = (random.nextInt() % 2);
        starKind[i] = ((byte) (random.nextInt() % 2));
      }
      starsReady = true;
      return;
    }
    g.setColor(255, 255, 255);
    if (animating) {
      if (windCounter > 1) {
        windCounter -= 1;
      } else {
        // The counter is refreshed with 20 + nextInt() % 8, a value from 13 to 27, and the loop
        // below retries until windTimer is ±1.
        windCounter = (20 + random.nextInt() % 8);
        windTimer = (random.nextInt() % 2);
        while (windTimer == 0) {
          windTimer = (random.nextInt() % 2);
        }
      }
    }
    for (int i = 0; i < 120; i++) {
      if (animating) {
        starX[i] = (starX[i] + starDx[i]);
        starY[i] = (starY[i] + 1);
        // Adding the screen size before the modulo keeps small negative offsets positive. For
        // example, with width 240 and the camera at 0, x = −3 becomes 237.
        starX[i] = ((starX[i] - cameraX + screenWidth) % screenWidth + cameraX);
        starY[i] = ((starY[i] - cameraY + screenHeight) % screenHeight + cameraY);
      }
      // Flakes of a nonzero kind are drawn as a single point; kind 0 is drawn as a 2 × 2 outline.
      if (starKind[i] != 0)
        g.drawLine(starX[i] - cameraX, starY[i] - cameraY, starX[i] - cameraX, starY[i] - cameraY);
      else
        g.drawRect(starX[i] - cameraX, starY[i] - cameraY, 1, 1);
    }
  }

  /**
   * The first call seeds rainCount drops and returns without drawing. Drops of kind 0 fall 5 down
   * and 3 left per frame as a short dash; all other kinds fall 7 down and 5 left, drawn as a 7 ×
   * 13 streak.
   */
  private void drawRain(Graphics g) {
    Random random = new Random();
    if (!rainReady) {
      for (int i = 0; i < rainCount; i++) {
        starX[i] = (i * 8);
        starY[i] = (random.nextInt() % 100 * screenHeight / 100 + cameraY);
        starSpeed[i] = (10 + random.nextInt() % 6);
        starDx[i] = Math.abs(3 + random.nextInt() % 5);
        starKind[i] = ((byte) (random.nextInt() % 6));
      }
      rainReady = true;
      return;
    }
    g.setColor(167, 167, 167);
    if ((animating) &&
      (windCounter <= 1)) {
      windCounter = (20 + random.nextInt() % 80);
      windTimer = Math.abs(random.nextInt() % 5);
    }

    for (int i = 0; i < rainCount; i++) {
      if (animating) {
        if (starKind[i] == 0) {
          starY[i] += 5;
          starX[i] -= 3;
        } else {
          starY[i] += 7;
          starX[i] -= 5;
        }
        starY[i] = ((starY[i] - cameraY + screenHeight) % screenHeight + cameraY);
        starX[i] = ((starX[i] - cameraX + screenWidth) % screenWidth + cameraX);

        // nextInt() % 10 lies in −9..9, so only 9 raises starDx and any value below 2 lowers it.
        // The checks below keep it between 0 and 5.
        int jitter = random.nextInt() % 10;
        if (jitter > 8) {
          starDx[i] += 1;
        }
        if (jitter < 2) {
          starDx[i] -= 1;
        }
        if (starDx[i] < 0) {
          starDx[i] = 0;
        }
        if (starDx[i] > 5) {
          starDx[i] = 4;
        }
      }
      if (starKind[i] == 0)
        g.drawLine(starX[i] - cameraX, starY[i] - cameraY, starX[i] - cameraX - 1, starY[i] - cameraY
          + 1);
      else
        g.drawLine(starX[i] - cameraX, starY[i] - cameraY, starX[i] - cameraX - 7, starY[i] - cameraY
          + 13);
    }
  }

  /**
   * The focus point is the focus actor's position 12 pixels up, in screen coordinates. Four black
   * rectangles cover everything outside a square whose half-width is 36 + circleRadius. The
   * 36-pixel ring image is then drawn four times with different encodeFlags values, one per
   * corner.
   */
  private void drawFocusMask(Graphics g) {
    if (this.circleImage == null) {
      this.circleImage = GameData.loadCachedImage("/u_circlemark.png");
    }
    // The pulse advances even when there is no focus actor, so the ring keeps its phase.
    circleRadius += circleStep;

    if ((circleRadius < circleMin) || (circleRadius > circleMax)) {
      circleStep = ((byte) (0 - circleStep));
    }
    if (this.focusActor == null)
      return;
    int i = this.focusActor.posX - cameraX;
    int j = this.focusActor.posY - 12 - cameraY;
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, j - 36 - circleRadius);
    g.fillRect(0, j + 36 + circleRadius, screenWidth, screenHeight);
    g.fillRect(0, 0, i - 36 - circleRadius, screenHeight);
    g.fillRect(i + 36 + circleRadius, 0, screenWidth, screenHeight);
    g.drawImage(this.circleImage, i - 36 - circleRadius, j - 36 - circleRadius, 0);
    GameData.canvas.drawClippedRegion(this.circleImage, 0, 0, 36, 36, GameCanvas
      .encodeFlags(true, false),
      i + circleRadius, j - 36 - circleRadius, 0);
    GameData.canvas.drawClippedRegion(this.circleImage, 0, 0, 36, 36, GameCanvas
      .encodeFlags(false, true),
      i - 36 - circleRadius, j + circleRadius, 0);
    GameData.canvas.drawClippedRegion(this.circleImage, 0, 0, 36, 36, GameCanvas
      .encodeFlags(true, true),
      i + circleRadius, j + circleRadius, 0);
  }

  /**
   * The target places the focus actor at the screen centre; for example, posX 300 on a 240-pixel
   * screen gives a target of 180. setCamera then clamps the result, so near map edges the actor is
   * drawn off-centre.
   */
  public void followFocus() {
    if (this.focusActor != null) {
      targetCameraX = (this.focusActor.posX - (screenWidth >> 1));
      targetCameraY = (this.focusActor.posY - (screenHeight >> 1));
    }
    if (cameraX < targetCameraX) {
      cameraX += cameraSpeed;
      if (cameraX > targetCameraX)
        cameraX = targetCameraX;
    }
    if (cameraX > targetCameraX) {
      cameraX -= cameraSpeed;
      if (cameraX < targetCameraX)
        cameraX = targetCameraX;
    }
    if (cameraY < targetCameraY) {
      cameraY += cameraSpeed;
      if (cameraY > targetCameraY)
        cameraY = targetCameraY;
    }
    if (cameraY > targetCameraY) {
      cameraY -= cameraSpeed;
      if (cameraY < targetCameraY)
        cameraY = targetCameraY;
    }
    // Free stepping only takes effect when cameraFree is true and cameraSnap is false; in every
    // other case the camera jumps to the target.
    if ((cameraSnap) || (!cameraFree)) {
      cameraX = targetCameraX;
      cameraY = targetCameraY;
      cameraSnap = false;
    }
    setCamera(cameraX, cameraY);
  }

  /**
   * Per-frame update order: map animation, timers (which may fire event 12), input (event 8 and
   * menus), event 3, then actor logic. The player is updated first and skipped in the loop so it
   * is never updated twice.
   */
  public void updateActors() {
    if (this.map != null) {
      this.map.advanceFrame();
    }
    tickTimers();
    handleInput();
    processTick();
    if ((this.player != null) && (this.player.alive)) {
      this.player.act();
      this.player.update();
      this.player.advanceFrame();
    }
    for (int i = 0; i < this.actorCount; i++) {
      Actor actor = this.actors[i];
      if (actor != this.player && actor.alive) {
        actor.act();
        actor.update();
        actor.advanceFrame();
      }
    }
  }

  /**
   * Only advances animation frames, without running actor logic. Blocking script waits use it so
   * the scene keeps animating while actors stand still.
   */
  public void settleActors() {
    if (map != null) {
      this.map.advanceFrame();
    }
    for (int i = actorCount - 1; i >= 0; i--) {
      Actor actor = this.actors[i];
      if (actor.alive) {
        actor.advanceFrame();
      }
    }
  }

  /**
   * Two passes: visibleActors collects the alive, on-screen actors, and sortedActors keeps the
   * idle ones among them, ordered by posY so lower actors are drawn later, on top.
   */
  public void sortActors() {
    this.visibleCount = 0;
    for (int i = 0; i < this.actorCount; i++) {
      Actor actor = this.actors[i];
      if ((actor != null) && (actor.onScreen) && (actor.alive)) {
        this.visibleActors[(this.visibleCount++)] = actor;
      }
    }
    this.sortedCount = 0;
    for (int i = 0; i < this.visibleCount; i++) {
      Actor actor = this.visibleActors[i];
      if ((!actor.onScreen) || (!actor.idle)) {
        continue;
      }
      // 按纵坐标插入排序
      int j = 0;
      // The scan stops at the first entry whose posY is not smaller, so a new actor goes in front
      // of others with the same Y. For example, sorted Y [10, 20] plus a new 20 gives [10, new 20,
      // old 20].
      while ((j < this.sortedCount) && (this.sortedActors[j].posY < actor.posY)) {
        j++;
      }
      for (int k = this.sortedCount; k > j; k--) {
        this.sortedActors[k] = this.sortedActors[(k - 1)];
      }
      this.sortedActors[j] = actor;
      this.sortedCount += 1;
    }
  }

  /**
   * Stores the old focus so playTrack can restore it with setFocus(previousFocus) when the track
   * ends.
   */
  public void setFocus(Actor actor) {
    previousFocus = this.focusActor;
    this.focusActor = actor;
  }

  /**
   * The clamped values are written back, so cameraX can differ from the requested x near map
   * edges.
   */
  public void setCamera(int x, int y) {
    this.cameraX = GameUtils.clamp(x, minCameraX, maxCameraX);
    this.cameraY = GameUtils.clamp(y, minCameraY, maxCameraY);
    if (this.map != null) {
      this.map.setScroll(this.cameraX, this.cameraY);
    }
  }

  /**
   * Searches from the highest index down and returns the last matching actor. With onlyDead set it
   * accepts only actors that are not alive, which lets addActor reuse them.
   */
  public Actor findActor(int kind, boolean onlyDead) {
    Actor found = null;
    for (int i = this.actorCount - 1; i >= 0; i--) {
      if ((this.actors[i] == null) || (this.actors[i].kind != kind) ||
        ((onlyDead) && (this.actors[i].alive)))
        continue;
      found = this.actors[i];
      break;
    }
    return found;
  }

  /**
   * Revives the actor and keeps its old position in prevX and prevY before moving it. A null actor
   * is ignored.
   */
  public void placeActor(Actor actor, int anim, int x, int y) {
    if (actor == null)
      return;
    actor.alive = true;
    actor.idle = true;
    actor.onScreen = true;
    actor.setAnim(anim, true);
    actor.prevX = actor.posX;
    actor.prevY = actor.posY;
    actor.posX = x;
    actor.posY = y;
    actor.faceTerrain();
    // When the player is placed with an animation below 8, the player state and level reset to 0
    // and the party follow chain is rebuilt.
    if ((actor == this.player) && (anim < 8)) {
      Actor.playerState = 0;
      actor.level = 0;
      refreshParty();
    }
  }

  /**
   * Reuses a dead actor of the template's kind when one exists; otherwise it appends a duplicate.
   * When the array is full, capacity grows by 10, and the two per-frame arrays are reallocated to
   * the same length, because sortActors refills them every frame.
   */
  public Actor addActor(Actor template, int anim, int x, int y) {
    Actor actor = findActor(template.kind, true);
    if (actor == null) {
      actor = template.duplicate();
      if (this.actors.length == this.actorCount) {
        Actor[] grown = new Actor[this.actorCount + 10];
        System.arraycopy(this.actors, 0, grown, 0, this.actors.length);
        this.actors = null;
        this.actors = grown;
        this.visibleActors = new Actor[grown.length];
        this.sortedActors = new Actor[grown.length];
      }
      actor.groupId = ((short) this.actorCount);
      this.actors[this.actorCount] = actor;
      this.actorCount += 1;
    }
    placeActor(actor, anim, x, y);
    return actor;
  }

  /**
   * Saves the current script on the stack and runs the track's own script in its place. It steps
   * every keyframe row once per 70 ms frame until the leading row runs out of keys, then restores
   * the script, the camera focus and the party chain. Any scripted command that calls playTrack
   * blocks until the cutscene ends.
   */
  public void playTrack(boolean letterbox, int trackIndex) {
    GameCanvas canvas = GameData.canvas;
    Graphics graphics = canvas.getBufferGraphics();
    Actor.playerState = 0;
    this.currentTrack = this.tracks[trackIndex];
    this.trackStep = 0;
    this.trackDone = false;
    applyKeyframes(this.currentTrack);
    pushScript();
    this.currentScript = this.trackScripts[trackIndex];
    this.scriptPos = 1;
    if (letterbox) {
      drawLetterboxIn(graphics);
    }
    while (!this.trackDone) {
      long deadline = System.currentTimeMillis() + 70L;
      // The post-increment means the first step played is 0, matching the step that applyKeyframes
      // prepared.
      playKeyframes(this.currentTrack, this.trackStep++);
      render(graphics);
      canvas.refresh();
      while (deadline > System.currentTimeMillis()) {
        Thread.yield();
      }
    }
    if (letterbox) {
      drawLetterboxOut(graphics);
    }
    popScript();
    if (this.player != null) {
      this.player.frameTicks = 0;
      this.player.faceTerrain();
    }
    setFocus(this.previousFocus);
    refreshParty();
    GameCanvas.clearReleasedKeys();
  }

  /**
   * Clears bit 0x8000 in each row, which marks the row active for stepKeyframe. Each actor is
   * placed at its first key's x and y (offsets 2 and 3), and the first row's actor becomes the
   * focus.
   */
  public void applyKeyframes(short[][] keyframes) {
    for (int i = 0; i < keyframes.length; i++) {
      keyframes[i][0] &= ~0x8000;
      Actor actor = this.actors[keyframes[i][0]];
      if (i == 0) {
        setFocus(actor);
      }
      actor.posX = keyframes[i][2];
      actor.posY = keyframes[i][3];
      if ((actor.flags & 0x20) != 0) {
        actor.level = 0;
        actor.faceTerrain();
      }
    }
  }

  /**
   * Grows both bars 2 pixels per 60 ms frame up to a sixth of the screen height. For example, a
   * 320-pixel screen stops at 53 after 27 frames, the last step being clamped.
   */
  public void drawLetterboxIn(Graphics g) {
    letterboxHeight = 0;
    while (letterboxHeight < screenHeight / 6) {
      letterboxHeight += 2;
      if (letterboxHeight > screenHeight / 6) {
        letterboxHeight = screenHeight / 6;
      }

      render(g);
      GameData.canvas.refresh();

      GameData.sleep(60L);
    }
  }

  /**
   * Shrinks the bars 2 pixels per frame until they reach 0, clamping any negative value.
   */
  public void drawLetterboxOut(Graphics g) {
    while (letterboxHeight > 0) {
      letterboxHeight -= 2;
      if (letterboxHeight < 0) {
        letterboxHeight = 0;
      }

      render(g);
      GameData.canvas.refresh();

      GameData.sleep(60L);
    }
  }

  /**
   * The first row is the leading row; only it can end the track or mark the map dirty.
   */
  public void playKeyframes(short[][] keyframes, int step) {
    if (this.map != null) {
      this.map.advanceFrame();
    }
    for (int i = 0; i < keyframes.length; i++) {
      boolean leading = i == 0 ? true : false;
      stepKeyframe(keyframes[i], step, leading);
    }
  }

  /**
   * Finds the last key whose frame is at or below step (current) and the first key whose frame is
   * above step (next). For example, with key frames 0, 10 and 20, step 12 picks 10 and 20. The
   * method assumes the first key's frame is not above the step.
   */
  public void stepKeyframe(short[] keys, int step, boolean leading) {
    if ((keys[0] & 0x8000) != 0)
      return;
    Actor actor = this.actors[keys[0]];
    int current = -1;
    int next = -1;
    // 每个关键帧占 5 个 short：帧号、x、y、标志、脚本标记
    for (int k = 1; k < keys.length; k += 5) {
      if (step < keys[k]) {
        next = k;
        break;
      }
      current = k;
    }

    // In the key's flag short, 0x4000 kills the actor, 0x8000 removes it from the idle set that
    // sortActors draws, 0x2000 and 0x1000 set the two flips, and the low 8 bits give the
    // animation.
    short flags = keys[(current + 3)];
    if ((flags & 0x4000) != 0)
      actor.alive = false;
    if ((flags & 0x8000) != 0) {
      actor.idle = false;
    } else {
      actor.idle = true;
      actor.onScreen = true;
    }

    if ((flags & 0x2000) != 0)
      actor.flipX = true;
    else {
      actor.flipX = false;
    }
    if ((flags & 0x1000) != 0)
      actor.flipY = true;
    else {
      actor.flipY = false;
    }

    int newX = actor.posX;
    int newY = actor.posY;
    // Moves 1/(frames left) of the remaining distance, so the actor lands exactly on the next key.
    // For example, from x 100 toward 160 at frame 20, step 14 leaves 6 frames and moves 10 pixels.
    if (next > 0) {
      newX += (keys[(next + 1)] - newX) / (keys[next] - step);
      newY += (keys[(next + 2)] - newY) / (keys[next] - step);
    }
    actor.playAnim(
      keys[(current + 3)] & 0xFF,
      step - keys[current]);

    actor.posX = newX;
    actor.posY = newY;
    // A non-negative script marker runs the next command of the current script on the key's exact
    // frame. Markers therefore consume commands in order, each preceded by one skipped short as in
    // runBlock.
    if ((keys[(current + 4)] > -1) && (step == keys[current])) {
      readOp();
      execute(this.currentScript[(this.scriptPos++)]);
    }
    // A leading row without a next key ends the track; keys one frame apart set map.dirty.
    if (leading) {
      if (next < 0)
        this.trackDone = true;
      else if (keys[next] - keys[current] <= 1 && this.map != null)
        this.map.dirty = true;
    }
  }

  /**
   * Runs every block whose id list contains eventId, including a block twice if it lists the id
   * twice. Actors flagged 0x800 are made not alive for the duration and revived afterwards. Saving
   * and restoring the outer position lets a trigger fire in the middle of a running track script.
   */
  public void triggerEvent(int eventId) {
    if (this.triggerTable == null) {
      return;
    }
    setActorsVisible(false);
    int i = 0;
    while (i < this.triggerTable.length) {
      int j = 0;
      while (j < this.triggerTable[i].length) {
        if (eventId == this.triggerTable[i][j]) {
          pushScript();
          this.currentScript = this.triggerScripts[i];
          this.scriptPos = 0;
          this.scriptHalted = false;
          runBlock();
          popScript();
        }
        j++;
      }
      i++;
    }
    setActorsVisible(true);
  }

  /**
   * Saves the current script and position without clearing them; the caller replaces them
   * afterwards.
   */
  public void pushScript() {
    this.scriptStack[this.stackDepth] = this.currentScript;
    this.scriptPosStack[this.stackDepth] = this.scriptPos;
    this.stackDepth = ((byte) (this.stackDepth + 1));
  }

  public void popScript() {
    this.stackDepth = ((byte) (this.stackDepth - 1));
    this.currentScript = this.scriptStack[this.stackDepth];
    this.scriptPos = this.scriptPosStack[this.stackDepth];
  }

  /**
   * The layout is a condition, then a command count, then commands that are each preceded by one
   * skipped short. A false condition returns at once, which is safe because triggerEvent discards
   * the position by popping.
   */
  public void runBlock() {
    if (!evalCondition())
      return;
    int count = this.currentScript[(this.scriptPos++)];
    for (int i = 0; i < count && !this.scriptHalted; i++) {
      readOp();
      execute(this.currentScript[(this.scriptPos++)]);
    }
  }

  /**
   * Kind 0 compares two values, with op codes 0 to 5 meaning ==, !=, <, >, <= and >=. Kind 1 is
   * AND over a counted list of sub-conditions; any other kind is OR. Every sub-condition is
   * evaluated even after the result is known, because skipping one would leave scriptPos inside
   * its operands.
   */
  public boolean evalCondition() {
    boolean flag;
    int kind = readOp();
    if (kind == 0) {
      int left = readValue();
      int op = readOp();
      int right = readValue();
      switch (op) {
      case 0:
        flag = left == right;
        break;
      case 1:
        flag = left != right;
        break;
      case 2:
        flag = left < right;
        break;
      case 3:
        flag = left > right;
        break;
      case 4:
        flag = left <= right;
        break;
      case 5:
        flag = left >= right;
        break;
      default:
        flag = false;
        break;
      }
    } else if (kind == 1) {
      flag = true;
      int count = readOp();
      for (int k = 0; k < count; k++) {
        if (!evalCondition()) {
          flag = false;
        }
      }
    } else {
      flag = false;
      int count = readOp();
      for (int k = 0; k < count; k++) {
        if (evalCondition()) {
          flag = true;
        }
      }
    }
    return flag;
  }

  public int readOp() {
    return this.currentScript[(this.scriptPos++)];
  }

  public boolean readBool() {
    return readValue() == 1;
  }

  /**
   * Source 1 reads a scene variable through readVar, source 2 reads the global GameData.varValues,
   * and any other source returns the number itself. For example, (2, 7) gives varValues[7], and
   * (0, 7) gives 7.
   */
  public int resolveValue(int source, int value) {
    switch (source) {
    case 1:
      return readVar(value);
    case 2:
      return GameData.varValues[value];
    default:
      return value;
    }
  }

  /**
   * Each value is two shorts, the source and then the number; Java evaluates the two readOp calls
   * left to right.
   */
  public int readValue() {
    return resolveValue(readOp(), readOp());
  }

  /**
   * Id 0 is the frame counter and ids 1–10 are the slots. Ids 11–24 test the key edge 1 << (id −
   * 11); for example, 13 tests mask 4. Ids 25 and 26 return 240 and 320, ids 27–30 return 0, and
   * any id beyond 31 returns itself.
   */
  public int readVar(int id) {
    switch (id) {
    case 0:
      return this.frameCount;
    case 1:
      return this.varSlot1;
    case 2:
      return this.varSlot2;
    case 3:
      return this.varSlot3;
    case 4:
      return this.varSlot4;
    case 5:
      return this.varSlot5;
    case 6:
      return this.varSlot6;
    case 7:
      return this.varSlot7;
    case 8:
      return this.varSlot8;
    case 9:
      return this.varSlot9;
    case 10:
      return this.varSlot10;
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
      if (GameCanvas.isKeyPressedEdge(1 << id - 11)) {
        return 1;
      }
      return 0;
    case 25:
      return 240;
    case 26:
      return 320;
    case 27:
      return 0;
    case 28:
      return 0;
    case 29:
      return 0;
    case 30:
      return 0;
    case 31:
      return GameUtils.isX6Game() ? 1 : 0;
    default:
      return id;
    }
  }

  /**
   * Advances scriptPos by count shorts, not bytes.
   */
  public void skipBytes(int count) {
    this.scriptPos += count;
  }

  /**
   * Skips one ignored short, then a counted list of entries whose lengths are stored in bytes,
   * which is why each length is halved.
   */
  public void skipTable() {
    readOp();
    int count = readOp();
    for (int i = 0; i < count; i++) {
      skipBytes(readOp() >> 1);
    }
  }

  /**
   * Operands are read in the order they appear as arguments. Java evaluates method arguments left
   * to right, so a script's operand order must match each call's parameter order. Commands that
   * store a result read a type short and an index; the assignment commands write only when the
   * type is 2 (a global variable) and otherwise skip their operands.
   */
  public void execute(int command) {
    switch (command) {
    case 0: {
      int delay = readValue();
      if (delay == 0)
        return;
      GameData.sleep(delay);
      break;
    }
    case 1: {
      int type = readOp();
      int index = readOp();
      if (type == 2)
        GameData.varValues[index] = readValue();
      else
        skipBytes(2);
      break;
    }
    case 2: {
      int type = readOp();
      int index = readOp();
      if (type == 2)
        GameData.varValues[index] = GameUtils.randomInt(readValue(), readValue());
      else
        skipBytes(4);
      break;
    }
    case 3: {
      int type = readOp();
      int index = readOp();
      if (type == 2)
        GameData.varValues[index] = calcOp(readValue(), readValue(), readValue());
      else
        skipBytes(6);
      break;
    }
    // The layout is a skipped short, the condition, the then-branch, then the else-branch. The
    // branch not taken is passed over with skipTable, so scriptPos always ends after both
    // branches.
    case 4: {
      readOp();
      if (evalCondition()) {
        readOp();
        int count = readOp();
        for (int k = 0; k < count; k++) {
          readOp();
          execute(readOp());
        }
        skipTable();
      } else {
        skipTable();
        readOp();
        int count = readOp();
        for (int k = 0; k < count; k++) {
          readOp();
          execute(readOp());
        }
      }
      break;
    }
    case 5:
      setFocus(this.actors[readValue()]);
      break;
    case 6:
      this.player = this.actors[readValue()];
      setFocus(player);
      break;
    case 7: {
      int i = readValue();
      placeActor(this.actors[i], readValue(), readValue(), readValue());
      break;
    }
    // Unlike command 18, this restarts nothing and does not wait for the animation.
    case 8: {
      int i = readValue();
      this.actors[i].alive = true;
      this.actors[i].idle = true;
      this.actors[i].setAnim(readValue(), false);
      break;
    }
    case 9: {
      readOp();
      int index = readOp();
      GameData.varValues[index] = this.actors[readValue()].animIndex;
      break;
    }
    case 10: {
      int i = readValue();
      this.actors[i].prevX = this.actors[i].posX;
      this.actors[i].prevY = this.actors[i].posY;
      this.actors[i].posX = readValue();
      this.actors[i].posY = readValue();
      break;
    }
    case 11: {
      readOp();
      int xIndex = readOp();
      readOp();
      int yIndex = readOp();
      int i = readValue();
      GameData.varValues[xIndex] = this.actors[i].posX;
      GameData.varValues[yIndex] = this.actors[i].posY;
      break;
    }
    case 12: {
      int i = readValue();
      this.actors[i].setFlag(readValue(), readValue() != 0);
      break;
    }
    case 13: {
      readOp();
      int index = readOp();
      GameData.varValues[index] = (this.actors[readValue()].getFlag(readValue()) ? 1 : 0);
      break;
    }
    case 14:
      this.actors[readValue()].setParam(readValue(), readValue());
      break;
    case 15: {
      readOp();
      int index = readOp();
      GameData.varValues[index] = this.actors[readValue()].getParam(readValue());
      break;
    }
    // Starts the movement and returns immediately, while command 17 blocks in moveActor until the
    // actor arrives.
    case 16: {
      int i = readValue();
      this.actors[i].setFlag(10, true);
      this.actors[i].targetX = (readValue());
      this.actors[i].targetY = (readValue());
      this.actors[i].speed = (readValue());
      if (this.actors[i].posX < this.actors[i].targetX)
        this.actors[i].velX = (Math.abs(this.actors[i].speed));
      else
        this.actors[i].velX = (-Math.abs(this.actors[i].speed));
      if (this.actors[i].posY < this.actors[i].targetY)
        this.actors[i].velY = (Math.abs(this.actors[i].speed));
      else
        this.actors[i].velY = (-Math.abs(this.actors[i].speed));
      break;
    }
    case 17: {
      int i = readValue();
      moveActor(this.actors[i], readValue(), readValue(), readValue());
      break;
    }
    case 18: {
      int i = readValue();
      this.actors[i].alive = true;
      this.actors[i].idle = true;
      this.actors[i].setAnim(readValue(), true);
      waitActor(this.actors[i]);
      break;
    }
    // Commands 19 and 20 do the same thing: revive or copy an actor of the given one's kind and
    // place it.
    case 19:
      addActor(this.actors[readValue()], readValue(), readValue(), readValue());
      break;
    case 20:
      addActor(this.actors[readValue()], readValue(), readValue(), readValue());
      break;
    case 21:
      this.actors[readValue()].setAlive(false);
      break;
    case 22: {
      readOp();
      int index = readOp();
      Actor found = findActor(this.actors[readValue()].kind, true);
      GameData.varValues[index] = found == null ? -1 : (int) found.groupId;
      break;
    }
    case 23: {
      readOp();
      int index = readOp();
      Actor found = findActor(readValue(), true);
      GameData.varValues[index] = found == null ? -1 : (int) found.groupId;
      break;
    }
    case 24:
      playTrack(readValue() == 1, readValue());
      break;
    case 25: {
      int sceneId = readValue();
      int x = readValue();
      int y = readValue();
      int direction = readValue();
      // Outside battle, scenes 28, 32 and 33 require the purchase dialog to succeed. Otherwise the
      // player and up to two followers return to their previous positions and stop, a message is
      // shown, and the scene does not change.
      switch (sceneId) {
      case 28:
      case 32:
      case 33:
        if (!GameData.inBattle) {
          if (GameUi.showPurchaseDialog(GameData.graphics, 12)) {
            GameData.flashOff(12);
            break;
          }
          if (this.player != null) {
            this.player.restorePos();
            this.player.velX = 0;
            this.player.velY = 0;
            if (this.player.parent != null) {
              this.player.parent.restorePos();
              this.player.parent.velX = 0;
              this.player.parent.velY = 0;
              if (this.player.parent.parent != null) {
                this.player.parent.parent.restorePos();
                this.player.parent.parent.velX = 0;
                this.player.parent.parent.velY = 0;
              }
            }
            GameCanvas.resetKeys();
          }
          render(GameData.graphics);
          showDialog(0, "系统", "没有赌场介绍信是不可以进去的。", false);
          return;
        }
        break;
      default:
        break;
      }
      // In player state 2 the direction is shifted by 8 modulo 12; for example, 6 becomes 2.
      if (Actor.playerState == 2) {
        GameData.changeScene(sceneId, x, y, (direction + 8) % 12);
      } else {
        GameData.changeScene(sceneId, x, y, direction);
      }
      break;
    }
    case 26:
      render(GameData.graphics);
      showDialog(readValue(), this.strings[readValue()], this.strings[readValue()], readValue() != 0);
      break;
    case 27: {
      render(GameData.graphics);
      int duration = readValue();
      GameUi.showMessage(GameData.graphics, this.strings[readValue()], duration, 1);
      break;
    }
    case 28: {
      render(GameData.graphics);
      int i = readValue();
      // Always 140, so the portrait is a centred 140 × 140 box.
      int size = Math.min(140, 240);
      GameUi.drawPortrait(this, GameData.graphics, this.strings[readValue()], 100, i, (screenWidth - size) / 2,
        (screenHeight - size) / 2, size, size, 18, 18);
      break;
    }
    case 29:
      playActorAnim(readValue());
      break;
    case 30:
      playCenteredAnim(readValue(), readValue());
      break;
    case 31:
    case 32:
      // Command 31 reveals and 32 closes; only style 0 has an effect in wipeScreen.
      wipeScreen(command == 31, readValue());
      break;
    case 33:
      GameCanvas.shakeTimer = readValue();
      GameUtils.vibrate(500);
      break;
    case 34:
    case 35:
      setEffectFlag(readValue(), command == 34);
      break;
    // Consumes one value and stops the rest of the current block in runBlock.
    case 36:
      readValue();
      this.scriptHalted = true;
      break;
    case 37: {
      int type = readOp();
      int index = readOp();
      if (type == 2) {
        // Skips one value before the title and the option strings.
        skipBytes(2);
        render(GameData.graphics);
        GameData.varValues[index] = GameUi.showChoiceDialog(GameData.canvas.getBufferGraphics(),
          this.strings[readValue()], GameUtils.wrapText(this.strings[readValue()], '|', 240), false, false);
      } else {
        skipBytes(6);
      }
      break;
    }
    case 38: {
      int type = readOp();
      int index = readOp();
      if (type == 2)
        GameData.varValues[index] = GameUi.confirmDialog(GameData.graphics, this.strings[readValue()]) ? 1 : 0;
      else
        skipBytes(2);
      break;
    }
    // Commands 39 and 70 are identical: they refresh the party, then resume or stop the music
    // according to soundEnabled.
    case 39:
      GameData.updateParty();
      if (GameUtils.soundEnabled)
        GameUtils.playMusic(GameUtils.currentMusic, GameUtils.musicLoop);
      else
        GameUtils.stopMusic();
      break;
    case 40:
      // The music loops when the second value is 0.
      GameUtils.playMusic(readValue(), readValue() == 0);
      break;
    // Consumes the string operand so scriptPos stays aligned.
    case 41: {
      String text = this.strings[readValue()];
      break;
    }
    case 42: {
      readOp();
      int index = readOp();
      GameData.varValues[index] = GameUi.requestPurchase(this.strings[readValue()], readValue()) ? 1 : 0;
      break;
    }
    case 43:
      GameUtils.canUseFeature(this.strings[readValue()], true);
      break;
    case 44:
      GameData.saveSlot();
      break;
    case 45:
      GameData.newGame();
      GameData.refresh();
      break;
    case 46:
    case 47:
      GameUi.showPortrait(GameData.graphics, this.strings[readValue()], command == 47);
      break;
    case 48:
      GameData.loadSlot();
      break;
    case 49:
      GameData.saveData(1);
      break;
    case 50:
      showMessage(this.strings[readValue()]);
      break;
    case 51: {
      readOp();
      int index = readOp();
      int count = GameData.battleParty.getItemCount(readValue(), readValue());
      GameData.varValues[index] = count >= readValue() ? 1 : 0;
      break;
    }
    // Kind 0 is equipment and kinds 1 and 2 are items; a negative amount removes that many.
    case 52: {
      int kind = readValue();
      int id = readValue();
      int amount = readValue();
      switch (kind) {
      case 0:
        if (amount < 0)
          GameData.battleParty.removeEquipment((short) id, -amount);
        else
          GameData.battleParty.addEquipment(id, amount);
        break;
      case 1:
      case 2:
        if (amount < 0)
          GameData.battleParty.removeItem(id, -amount);
        else
          GameData.battleParty.addItem(id, amount);
        break;
      default:
        break;
      }
      break;
    }
    // Removes the full count the party holds of that id.
    case 53: {
      int kind = readValue();
      int id = readValue();
      int count = GameData.battleParty.getItemCount(kind, id);
      switch (kind) {
      case 0:
        GameData.battleParty.removeEquipment((short) id, count);
        break;
      case 1:
      case 2:
        GameData.battleParty.removeItem(id, count);
        break;
      default:
        break;
      }
      break;
    }
    // The experience is multiplied by expScale. Target −1 gives it to every current party member;
    // any other target indexes GameData.heroes.
    case 54: {
      int target = readValue();
      int exp = readValue() * GameData.expScale;
      StringBuffer buffer = new StringBuffer();
      switch (target) {
      case -1:
        for (int k = 0; k < GameData.battleParty.memberCount; k++) {
          GameData.battleParty.members[k].exp += exp;
        }
        buffer.append("全体");
        break;
      default:
        GameData.heroes[target].exp += exp;
        buffer.append(GameData.heroes[target].name);
        break;
      }
      buffer.append("获取");
      buffer.append(exp);
      buffer.append("经验");
      GameUi.showMessage(GameData.graphics, buffer.toString(), 15, 1);
      break;
    }
    case 55:
      readOp();
      readOp();
      GameData.heroes[readValue()].learnSkill(readValue());
      break;
    case 56:
      readValue();
      readValue();
      GameUi.showMessage(GameData.graphics, "没有此功能！", 30, 1);
      break;
    // Reads nine booleans into flag bits, then runs a battle against the script string as
    // background. The stored result is 0 when fight returns 2, and 1 otherwise.
    case 57: {
      readOp();
      int index = readOp();
      int battleId = readValue();
      String script = this.strings[readValue()];
      int arg = readValue();
      int flags = 0;
      if (readBool()) {
        flags |= 2;
      }
      if (readBool()) {
        flags |= 8;
      }
      if (readBool()) {
      }
      // 第三个标志读取后总是生效
      flags |= 4;
      if (readBool()) {
        flags |= 0x10;
      }
      if (readBool()) {
        flags |= 0x20;
      }
      if (readBool()) {
        flags |= 0x40;
      }
      if (readBool()) {
        flags |= 0x80;
      }
      if (readBool()) {
        flags |= 0x100;
      }
      if (readBool()) {
        flags |= 0x200;
      }
      GameState state = new GameState();
      state.setBackground(script);
      int result = state.fight(battleId, flags, arg);
      GameData.battleParty.clearTemp();
      GameData.varValues[index] = (result == 2 ? 0 : 1);
      break;
    }
    case 58:
      GameData.playerSkin = readValue();
      break;
    case 59:
      GameData.taskText = this.strings[readValue()];
      break;
    case 60:
      GameData.battleParty.clearTemp();
      break;
    case 61: {
      short memberId = (short) readValue();
      GameData.battleParty.activateMember(memberId);
      GameData.battleParty.members[memberId].refreshStats();
      GameData.battleParty.members[memberId].beginTurn();
      refreshParty();
      break;
    }
    case 62:
      GameData.battleParty.removeMember((short) readValue());
      refreshParty();
      break;
    case 63: {
      readOp();
      int index = readOp();
      GameData.varValues[index] = (checkItemOwned() ? 1 : 0);
      break;
    }
    case 64: {
      readOp();
      int index = readOp();
      GameData.varValues[index] = (checkFinalItem() ? 1 : 0);
      break;
    }
    case 65:
      setActorsVisible(false);
      break;
    // A negative amount is only subtracted when the party has enough gold. For example, with gold
    // 100 and an amount of −150, gold stays at 100 and the variable gets 0.
    case 66: {
      readOp();
      int index = readOp();
      int amount = readValue();
      if (amount < 0) {
        if (GameData.battleParty.gold < Math.abs(amount))
          GameData.varValues[index] = 0;
        else {
          GameData.battleParty.gold += amount;
          GameData.varValues[index] = 1;
        }
      } else {
        GameData.battleParty.gold += amount;
        GameData.varValues[index] = 1;
      }
      break;
    }
    case 67:
      readValue();
      showPanel(readValue());
      break;
    case 68:
      showImageWithText(this.strings[readValue()], this.strings[readValue()]);
      break;
    case 69:
      bannerVisible = true;
      bannerText = this.strings[readValue()];
      break;
    case 70:
      GameData.updateParty();
      if (GameUtils.soundEnabled)
        GameUtils.playMusic(GameUtils.currentMusic, GameUtils.musicLoop);
      else
        GameUtils.stopMusic();
      break;
    case 71: {
      readOp();
      int index = readOp();
      int cost = readValue();
      int exp = readValue();
      int battleId = readValue();
      GameData.varValues[index] = (challenge(cost, exp, battleId) ? 1 : 0);
      break;
    }
    // Tier 1 maps to shop item 3 and any other tier to item 10. When the stored tierLevel already
    // reaches the tier, the variable becomes 1 without any purchase.
    case 72: {
      readOp();
      int index = readOp();
      String text = this.strings[readValue()];
      int tier = readValue();
      int item = tier == 1 ? 3 : 10;
      if (tier <= GameData.tierLevel) {
        GameData.varValues[index] = 1;
        break;
      }
      boolean bought = GameUi.requestPurchase(GameUtils.shopItemDescriptions[item], item);
      GameData.varValues[index] = bought ? 1 : 0;
      if (bought) {
        if (item == 3) {
          GameData.tierLevel = 1;
        } else {
          if (item != 10)
            break;
          GameData.tierLevel = 2;
        }
        GameData.saveData(2);
      }
      break;
    }
    case 74: {
      int first = readValue();
      String text = this.strings[readValue()];
      showCredits(GameData.graphics, text, first, readValue());
      break;
    }
    case 75:
      render(GameData.graphics);
      renderBack(GameData.graphics);
      break;
    case 76:
      renderMid(GameData.graphics);
      break;
    case 78:
      setTimer(readValue(), readValue(), readValue());
      break;
    // A duration of −1 means tickTimers never reaches 0 for this slot and renderBanner hides its
    // bar.
    case 79:
      setTimer(readValue(), -1, 0);
      break;
    case 81: {
      Fighter hero = GameData.heroes[readValue()];
      hero.hp = 100;
      hero.mp = 100;
      hero.refreshStats();
      break;
    }
    case 82: {
      readOp();
      int index = readOp();
      int timeLimit = readValue();
      int size = readValue();
      String name = this.strings[readValue()];
      if (name == null || name.equals(""))
        name = "a_pintu";
      GameData.varValues[index] = (runPuzzle(GameData.graphics, name, size, timeLimit) ? 1 : 0);
      break;
    }
    // The tutorial round runs once per session, before the first real round; the variable receives
    // the number of hits.
    case 83: {
      readOp();
      int index = readOp();
      int total = readValue();
      String name = this.strings[readValue()];
      if (name == null || name.equals(""))
        name = "battle_2";
      if (!tutorialDone) {
        runGourdGame(GameData.graphics, 100, 60, "battle_2", true);
      }
      GameData.varValues[index] = runGourdGame(GameData.graphics, total, 60, name, false);
      break;
    }
    case 84:
      runGourdGame(GameData.graphics, 100, 60, "battle_2", true);
      break;
    case 85:
      addRecord(readValue());
      break;
    case 86:
      markRecord(readValue());
      break;
    case 87: {
      int heroIndex = readValue();
      int itemId = readValue();
      Hero hero = GameData.heroes[heroIndex];
      Item equip = StageData.loadRecord(0, itemId);
      hero.equipAt(equip.kind, equip);
      break;
    }
    case 88:
      readValue();
      readValue();
      if (this.player != null) {
        this.player.restorePos();
        this.player.velX = 0;
        this.player.velY = 0;
        if (this.player.parent != null) {
          this.player.parent.restorePos();
          this.player.parent.velX = 0;
          this.player.parent.velY = 0;
          if (this.player.parent.parent != null) {
            this.player.parent.parent.restorePos();
            this.player.parent.parent.velX = 0;
            this.player.parent.parent.velY = 0;
          }
        }
        GameCanvas.resetKeys();
      }
      break;
    case 89:
      readValue();
      for (int i = 0; i < this.actorCount; i++) {
        if ((this.actors[i].flags & 0x800) != 0) {
          this.actors[i].alive = true;
          this.actors[i].idle = true;
          this.actors[i].idleTicks = 0;
        }
      }
      break;
    case 90:
      finalDone = true;
      GameData.saveData(2);
      showMessage(this.strings[readValue()], false);
      break;
    case 91: {
      readOp();
      int index = readOp();
      int idA = readValue();
      int idB = readValue();
      int idC = readValue();
      int idD = readValue();
      int idE = readValue();
      int idF = readValue();
      int kind = readValue();
      int countA = GameData.battleParty.getItemCount(kind, idA);
      int countB = GameData.battleParty.getItemCount(kind, idB);
      int countC = GameData.battleParty.getItemCount(kind, idC);
      int countD = GameData.battleParty.getItemCount(kind, idD);
      int countE = GameData.battleParty.getItemCount(kind, idE);
      int countF = GameData.battleParty.getItemCount(kind, idF);
      GameData.varValues[index] = countA > 0 && countB > 0 && countC > 0 && countD > 0 && countE > 0
        && countF > 0 ? 1 : 0;
      break;
    }
    case 92: {
      readOp();
      readOp();
      int gambler = readValue();
      runGamble(GameData.graphics, gambler);
      break;
    }
    // Sub-command 0 slides the second actor's image in from the right, bobbing one pixel every 5
    // frames, with black bars above and below the first layer. After a dialog and three flashes,
    // it redraws both actors with style 9 images and captures the canvas buffer as the new first
    // layer.
    case 93:
      switch (readValue()) {
      case 0: {
        int left = this.map.layers[0].x;
        int top = this.map.layers[0].y;
        int width = this.map.layers[0].image.getWidth();
        int height = this.map.layers[0].image.getHeight();
        Image second = this.actors[1].sprite.image;
        Image first = this.actors[0].sprite.image;
        for (int i = 0; i < left + width; i++) {
          render(GameData.graphics);
          GameData.graphics.drawImage(second, left + width - i,
            top + height - second.getHeight() + i / 5 % 2, 0);
          GameData.graphics.setColor(0);
          GameData.graphics.fillRect(0, 0,
            GameData.canvas.getWidth(), left);
          GameData.graphics.fillRect(0, top + height,
            GameData.canvas.getWidth(), GameData.canvas.getHeight()
            - (top + height));
          GameData.canvas.refresh();
          GameData.sleep(60L);
        }
        render(GameData.graphics);
        GameData.graphics.drawImage(second, 0, top + height - second.getHeight(), 0);
        GameData.graphics.drawImage(first, left + width - first.getWidth(), top + height
          - first.getHeight(), 0);
        GameData.canvas.refresh();
        GameData.sleep(60L);
        showDialog(-1, " 云星南 ", "柳莺！！！", false);
        GameData.sleep(3000L);
        flashScreen(GameData.graphics, 3, 0);
        this.map.layers[0].image = null;
        this.map.layers[0].image = GameData.loadImage(this.map.layers[0].path, 9);
        Image styledFirst = GameUtils.loadStyledImage(9, this.actors[0].sprite.fileName);
        Image styledSecond = GameUtils.loadStyledImage(9, this.actors[1].sprite.fileName);
        render(GameData.graphics);
        GameData.graphics.drawImage(styledSecond, 0, top + height - styledSecond.getHeight(), 0);
        GameData.graphics.drawImage(styledFirst, left + width - styledFirst.getWidth(), top + height
          - styledFirst.getHeight(), 0);
        this.map.layers[0].image = GameData.canvas.getBuffer();
        this.map.layers[0].x = 0;
        this.map.layers[0].y = 0;
        GameData.canvas.refresh();
        GameData.sleep(5000L);
        break;
      }
      default:
        break;
      }
      break;
    default:
      break;
    }
  }

  /**
   * @param operator
   *          0: +, 1: -, 2: *, 3: /
   */
  public int calcOp(int valueA, int operator, int valueB) {
    switch (operator) {
    case 0:
      return valueA + valueB;
    case 1:
      return valueA - valueB;
    case 2:
      return valueA * valueB;
    case 3:
      return valueA / valueB;
    default:
      return valueA + valueB;
    }
  }

  /**
   * Sets the velocity sign per axis from the actor's side of the target. It then blocks, animating
   * the other actors, until the actor's own update clears flag 10.
   */
  public void moveActor(Actor actor, int targetX, int targetY, int moveSpeed) {
    actor.setFlag(10, true);
    actor.targetX = targetX;
    actor.targetY = targetY;
    actor.speed = moveSpeed;
    if (actor.posX < actor.targetX)
      actor.velX = Math.abs(actor.speed);
    else
      actor.velX = (-Math.abs(actor.speed));
    if (actor.posY < actor.targetY)
      actor.velY = Math.abs(actor.speed);
    else
      actor.velY = (-Math.abs(actor.speed));
    while (actor.getFlag(10)) {
      actor.act();
      actor.update();
      settleActors();
      render(GameData.graphics);
      GameData.canvas.refresh();
      GameData.sleep(60L);
    }
  }

  /**
   * Blocks until the actor's animation reports finished, redrawing every 60 ms.
   */
  public void waitActor(Actor actor) {
    while (!actor.animFinished) {
      settleActors();
      render(GameData.graphics);
      GameData.canvas.refresh();
      GameData.sleep(60L);
    }
  }

  /**
   * The box is two font lines plus 16 pixels tall and sits at the bottom of the screen. The
   * speaker "玩家" is replaced by the first party member's name, and a listed speaker gets a
   * portrait just above the box, on the left or the right.
   */
  public void showDialog(int style, String speaker, String text, boolean portraitLeft) {
    int boxHeight = 16 + GameCanvas.fontHeight * 2;
    if (speaker.equals("玩家")) {
      speaker = GameData.battleParty.members[0].name;
    }
    if ((speaker != null) && (!speaker.equals(""))) {
      Image portrait = null;
      for (int i = 0; i < portraitNames.length; i++) {
        if (portraitNames[i].equals(speaker)) {
          portrait = GameData.loadPortrait("/a_t" + (i + 1) + ".png");
          break;
        }
      }
      if (portrait != null) {
        int x = portraitLeft ? 0 : screenWidth - portrait.getWidth();
        int y = screenHeight - boxHeight - portrait.getHeight();
        GameData.graphics.drawImage(portrait, x, y, 0);
      }
    }
    GameUi.drawDialogBox(GameData.graphics, speaker.trim(), text, 100, 0, screenHeight
      - boxHeight, screenWidth, boxHeight, portraitLeft);
  }

  /**
   * Slides the actor's sprite across a 40-pixel band of red stripes. The step grows 16, 24, then
   * 32 per frame. Once the sprite reaches its centred x it shakes 2 pixels for three frames, then
   * holds for 800 ms. clipY and clipHeight are set around each sprite draw and reset to 0 and 320
   * afterwards.
   */
  public void playActorAnim(int actorIndex) {
    Graphics graphics = GameData.graphics;
    boolean fromRight = this.actors[actorIndex].flipX;
    int x = fromRight ? screenWidth - this.actors[actorIndex].params[0] : 0 - this.actors[actorIndex].params[2];
    int y = screenHeight / 2 + (this.actors[actorIndex].params[3] - this.actors[actorIndex].params[1]) / 2;
    int targetX = screenWidth / 2 + (fromRight ? 1 : -1)
      * (this.actors[actorIndex].params[2] - this.actors[actorIndex].params[0]) / 2;
    int barHeight = 40;
    int step = 16;
    boolean arrived = false;
    while (!arrived) {
      drawFadeBars(barHeight, graphics);
      x += (fromRight ? -1 : 1) * step;
      step += 8;
      step = Math.min(step, 32);
      if (x >= targetX && !fromRight || x <= targetX && fromRight) {
        x = targetX;
        arrived = true;
      }
      GameCanvas.clipY = (screenHeight - barHeight) / 2;
      GameCanvas.clipHeight = GameCanvas.clipY + barHeight;
      this.actors[actorIndex].sprite.draw(GameData.graphics, x, y, this.actors[actorIndex].flipX,
        this.actors[actorIndex].flipY, this.actors[actorIndex].frameNumber);
      this.actors[actorIndex].advanceFrame();
      GameCanvas.clipY = 0;
      GameCanvas.clipHeight = 320;
      GameData.canvas.refresh();
      GameData.sleep(60L);
    }
    // 到位后左右抖动三次
    for (int i = 0; i < 3; i++) {
      drawFadeBars(barHeight, graphics);
      x += (fromRight ? -1 : 1) * 2 * ((i & 1) == 0 ? 1 : -1);
      GameCanvas.clipY = (screenHeight - barHeight) / 2;
      GameCanvas.clipHeight = GameCanvas.clipY + barHeight;
      this.actors[actorIndex].sprite.draw(GameData.graphics, x, y, this.actors[actorIndex].flipX,
        this.actors[actorIndex].flipY, this.actors[actorIndex].frameNumber);
      this.actors[actorIndex].advanceFrame();
      GameCanvas.clipY = 0;
      GameCanvas.clipHeight = 320;
      GameData.canvas.refresh();
      GameData.sleep(60L);
    }
    GameData.sleep(800L);
  }

  /**
   * Fills the centred band with stripes 1–5 pixels tall in random reds from 100 to 255, trimming
   * the last stripe so nothing spills below the band.
   */
  private void drawFadeBars(int barHeight, Graphics g) {
    int y = (screenHeight - barHeight) / 2;
    int green = 0;
    int blue = 0;
    int stripe;
    for (int rest = barHeight; rest > 0; rest -= stripe) {
      g.setColor(GameUtils.randomInt(100, 255), green, blue);
      stripe = GameUtils.randomInt(1, 5);
      if (y + stripe > (screenHeight - barHeight) / 2 + barHeight) {
        stripe = (screenHeight - barHeight) / 2 + barHeight - y;
      }
      g.fillRect(0, y, screenWidth, stripe);
      y += stripe;
    }
  }

  /**
   * Restarts the actor's current animation, draws it centred on black until it finishes, then
   * flashes 7 times in the given colour.
   */
  public void playCenteredAnim(int actorIndex, int color) {
    Graphics g = GameData.canvas.getBufferGraphics();
    int centerX = screenWidth / 2;
    int centerY = screenHeight / 2;
    this.actors[actorIndex].setAnim(this.actors[actorIndex].animIndex, true);
    while (!this.actors[actorIndex].animFinished) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      this.actors[actorIndex].sprite.draw(GameData.graphics, centerX, centerY, this.actors[actorIndex].flipX,
        this.actors[actorIndex].flipY, this.actors[actorIndex].frameNumber);
      this.actors[actorIndex].advanceFrame();
      GameData.canvas.refresh();
      GameData.sleep(60L);
    }
    flashScreen(g, 7, color);
  }

  /**
   * Frames alternate starting with black, so a count of 7 shows 4 black frames and 3 coloured
   * ones.
   */
  public void flashScreen(Graphics g, int count, int color) {
    for (int i = 0; i < count; i++) {
      g.setColor((i & 1) == 0 ? 0 : colorFor(color));
      g.fillRect(0, 0, screenWidth, screenHeight);
      drawLetterbox(g);
      GameData.canvas.refresh();

      GameData.sleep(60L);
    }
  }

  /**
   * Closing moves the edge right 13 pixels per frame, trailing two thin bars; for example, a
   * 240-pixel screen takes 20 frames. When it finishes, overlay bit 1 keeps the screen black.
   * Revealing clears that bit first, then sweeps leftwards from the far edge.
   */
  public void wipeScreen(boolean reveal, int style) {
    Graphics g = GameData.graphics;
    int x = 0;
    if (style == 0) {
      int end = screenWidth + 13;
      if (reveal) {
        this.effectFlags &= ~1;
        x = end;
      }
      while (x >= -13 && x <= end) {
        render(g);
        g.setColor(0);
        g.fillRect(0, 0, x, 320);
        g.fillRect(x + 3, 0, 9, 320);
        g.fillRect(x + 3 + 9 + 7, 0, 4, 320);

        if (reveal) {
          x -= 13;
        } else {
          x += 13;
        }
        drawLetterbox(g);
        GameData.canvas.refresh();

        GameData.sleep(60L);
      }
      if (!reveal) {
        this.overlayActive = true;
        this.effectFlags |= 1;
      }
    }
  }

  /**
   * The bit index is shifted into a mask, so bit 2 gives 0x4 (snow). Enabling renders one frame
   * immediately; disabling turns the overlay off once no bits remain.
   */
  public void setEffectFlag(int bit, boolean enable) {
    if (enable) {
      this.effectFlags |= 1 << bit;
      this.overlayActive = true;
      render(GameData.graphics);
      GameData.canvas.refresh();

      GameData.sleep(50L);
    } else {
      this.effectFlags &= ~(1 << bit);
      if (this.effectFlags == 0)
        this.overlayActive = false;
    }
  }

  public void showMessage(String text) {
    showMessage(text, true);
  }

  /**
   * Bars close in by 3 pixels per frame to half the screen height plus one, so the two bars
   * overlap on odd heights; for example, 320 stops at 161. After the text scrolls, it always
   * changes to scene 0.
   */
  public void showMessage(String text, boolean closeIn) {
    letterboxHeight = 0;
    if (closeIn) {
      while (letterboxHeight < screenHeight / 2) {
        letterboxHeight += 3;
        if (letterboxHeight >= screenHeight / 2) {
          letterboxHeight = (screenHeight / 2 + 1);
        }
        render(GameData.graphics);
        GameData.canvas.refresh();
        GameData.sleep(60L);
      }
    }
    setEffectFlag(0, true);
    showCredits(GameData.graphics, text != null && !text.equals("") ? text : "大侠请重新来过");
    GameData.changeScene(0, -1, -1, -1);
  }

  /**
   * Reveals the centred lines top-down by growing the clip 4 pixels every 80 ms. It ends only when
   * a key is held after the clip has passed the last line.
   */
  public void showCredits(Graphics g, String text) {
    String[] lines = GameUtils.wrapText(text, '|', 220);
    int lineHeight = GameCanvas.fontHeight + 2;
    int centerX = screenWidth / 2;
    int top = (screenHeight - lines.length * lineHeight) / 2;
    int clipHeight = top - 5;
    int total = lines.length * lineHeight;
    boolean done = false;
    while (!done) {
      GameCanvas.updateKeyEdges();
      GameCanvas.saveClip(GameData.graphics, 0, 0, screenWidth, clipHeight);
      for (int n = 0; n < lines.length; n++) {
        GameUtils.drawOutlinedText(GameData.graphics, lines[n], centerX, top + n * lineHeight,
          0, 52479, Graphics.TOP | Graphics.HCENTER);
      }
      GameUi.drawFrame(GameData.graphics, 0, 0, screenWidth, screenHeight, true, false, false, true);
      GameCanvas.restoreClip(GameData.graphics);
      clipHeight += 4;
      if ((GameCanvas.isAnyKeyDown()) && (clipHeight > top + total)) {
        done = true;
      }
      GameCanvas.clearReleasedKeys();
      GameData.canvas.refresh();
      GameData.sleep(80L);
    }
  }

  public boolean checkItemOwned() {
    if (GameData.tutorialPassedFlag)
      return true;
    if (GameUi.showPurchaseDialog(GameData.graphics, 8)) {
      return true;
    }
    GameUi.showMessage(GameData.graphics, "有些东西不要错过", 20, 1);
    return false;
  }

  public boolean checkFinalItem() {
    if (GameData.flyTaught)
      return true;
    new StringBuffer();
    if (GameUi.showPurchaseDialog(GameData.graphics, 7)) {
      GameData.flyTaught = true;
      GameUi.showMessage(GameData.graphics, "恭喜领悟御剑飞行", 20, 1);
      GameData.saveData(2);
      return true;
    }
    GameUi.showMessage(GameData.graphics, "脚踏实地也很好", 20, 1);
    return false;
  }

  /**
   * Only actors flagged 0x800 change; their alive flag follows the argument.
   */
  public void setActorsVisible(boolean visible) {
    for (int i = 0; i < this.actorCount; i++) {
      if ((this.actors[i].flags & 0x800) != 0) {
        this.actors[i].alive = visible;
      }
    }
  }

  public void showPanel(int identifierIndex) {
    GameUi.showStoreItem(GameData.graphics, identifierIndex, this);
  }

  /**
   * After five flashes, white bars close in until the image's height is left between them. The
   * lines are then revealed one at a time in the top bar, each by a clip growing 2 pixels per
   * frame, and the next line starts after three line heights. For example, a 320-pixel screen, a
   * 200-pixel image and a 14-pixel line put the text at y 23.
   */
  public void showImageWithText(String imageName, String text) {
    String[] lines = GameUtils.wrapText(text, '|', screenWidth - 20);
    Image image = GameUtils.loadStyledImage(0, imageName);
    flashScreen(GameData.graphics, 5, 0);
    letterboxHeight = 0;
    int height = image.getHeight();
    int target = (screenHeight - height) / 2;
    while (letterboxHeight < target) {
      letterboxHeight += 2;
      if (letterboxHeight > target) {
        letterboxHeight = target;
      }
      GameData.graphics.setColor(16777215);
      GameData.graphics.fillRect(0, 0, screenWidth, screenHeight);
      drawLetterbox(GameData.graphics);
      GameData.canvas.refresh();
      GameData.sleep(60L);
    }
    boolean done = false;
    int lineHeight = GameCanvas.fontHeight + 2;
    int centerX = screenWidth / 2;
    int textY = ((screenHeight - image.getHeight()) / 2 - lineHeight) / 2;
    int clipHeight = textY;
    int line = 0;
    while (!done) {
      GameCanvas.updateKeyEdges();
      GameData.graphics.setColor(0);
      GameData.graphics.fillRect(0, 0, screenWidth, screenHeight);
      GameData.graphics.drawImage(image, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      drawLetterbox(GameData.graphics);
      GameCanvas.saveClip(GameData.graphics, 0, 0, screenWidth, clipHeight);
      GameUtils.drawOutlinedText(GameData.graphics, lines[line], centerX, textY, 16777215, 52479, Graphics.TOP | Graphics.HCENTER);

      GameUi.drawFrame(GameData.graphics, 0, 0, screenWidth, screenHeight, true, false, false, true);
      GameCanvas.restoreClip(GameData.graphics);
      clipHeight += 2;
      if ((clipHeight > textY + lineHeight * 3) && (line < lines.length - 1)) {
        line++;
        clipHeight = textY;
      }
      if ((GameCanvas.isAnyKeyDown()) && (clipHeight > textY + lineHeight * 3) && (line == lines.length - 1)) {
        letterboxHeight = 0;
        done = true;
        image = null;
      }
      GameCanvas.clearReleasedKeys();
      GameData.canvas.refresh();
      GameData.sleep(60L);
    }
  }

  /**
   * The cost is paid and the experience granted before the battle, and true is returned whenever
   * the cost was paid, whatever fight returns. If gold is short, one purchase is offered and the
   * balance is checked again.
   */
  public boolean challenge(int cost, int expBase, int battleId) {
    int exp = expBase * GameData.expScale;
    boolean won = false;
    StringBuffer buffer = new StringBuffer("花费");
    buffer.append(cost).append("银挑战，胜利后可获得").append(exp).append("点经验，是否挑战？");
    if (GameUi.confirmDialog(GameData.graphics, buffer.toString())) {
      if (GameData.battleParty.gold < cost) {
        GameUi.showMessage(GameData.graphics, "金钱不足", 20, 1);
        if (GameUi.requestPurchase(GameUtils.shopItemDescriptions[1], 1)) {
          GameData.battleParty.gold += GameData.creditPerBuy;
          GameUi.showMessage(GameData.graphics, "购买金钱成功", 20, 1);
          GameUi.showMessage(GameData.graphics, "请及时进行存档", 20, 1);
        }
      }
      if (GameData.battleParty.gold >= cost) {
        GameData.battleParty.gold -= cost;
        for (int i = 0; i < GameData.battleParty.memberCount; i++) {
          GameData.battleParty.members[i].exp += exp;
        }
        new GameState().fight(battleId, 1, 0);
        won = true;
        StringBuffer result = new StringBuffer();
        result.append("全体获取").append(exp).append("经验");
        GameUi.showMessage(GameData.graphics, result.toString(), 20, 1);
      }
    }
    return won;
  }

  /**
   * 0 gives white, 1 gives red, and any other index gives black.
   */
  public int colorFor(int index) {
    if (index == 0)
      return 16777215;
    if (index == 1)
      return 16711680;
    if (index == 2)
      return 0;
    return 0;
  }

  /**
   * Lines start at the bottom of the region and move up by speed pixels per scroll step, clipped
   * to the region. Centred text is anchored at x 120; otherwise the text starts at x 12.
   */
  public static void showCreditsFrame(Graphics g, int regionX, int regionY, int regionWidth, int regionHeight,
      String[] lines, boolean centered, int scroll, int speed) {
    int textX;
    if (centered) {
      textX = 120;
    } else {
      textX = 12;
    }
    int startY = regionY + regionHeight - speed * scroll;
    GameCanvas.saveClip(g, regionX, regionY, regionWidth, regionHeight);
    for (int i = 0; i < lines.length; i++) {
      GameUtils.drawOutlinedText(GameData.graphics, lines[i], textX, startY + i
        * (GameCanvas.fontHeight + 5), 0, 52479, Graphics.BOTTOM | (centered ? Graphics.HCENTER : Graphics.LEFT));
    }
    GameCanvas.restoreClip(g);
  }

  /**
   * With percent 65, the margin is 320 × 35 / 200 = 56, so text scrolls within y 56..264. For
   * example, 10 lines with a 12-pixel font give maxScroll (208 + 170) / 4 = 94. One more frame is
   * drawn after scroll reaches that value.
   */
  public void showCredits(Graphics g, String text, int first, int second) {
    int speed = 4;
    int percent = 65;
    int scroll = 0;
    renderBack(g);
    String[] lines = GameUtils.wrapText(text, '|', 215);
    int margin = 320 * (100 - percent) / 200;
    int maxScroll = (320 - 2 * margin + lines.length * (GameCanvas.fontHeight + 5)) / speed;
    boolean finished = false;
    GameUi.setClip(0, 5, 40, new int[] { 0, this.scrollOffset, screenWidth, screenHeight });
    while (!finished) {
      GameData.updateFrame();
      GameCanvas.updateKeyEdges();
      if (scroll >= maxScroll) {
        finished = true;
      }
      scroll = GameUtils.clamp(scroll, 0, maxScroll);
      render(g);
      showCreditsFrame(g, 0, margin, 240, 320 - 2 * margin, lines, false, scroll, speed);
      if (GameData.mode != 1) {
        GameUi.drawSweep(g, scroll);
      }
      scroll++;
      GameCanvas.clearReleasedKeys();
      GameData.canvas.refresh();
      GameData.sleep(80L);
    }
    GameUi.endClip();
    renderMid(g);
  }

  /**
   * Swaps each position with a random one, then returns the first keep entries of the permutation.
   */
  private int[] shuffleIndices(int count, int keep) {
    int[] order = new int[count];
    for (int i = 0; i < count; i++)
      order[i] = i;
    for (int i = 0; i < count; i++) {
      int swapIndex = GameUtils.randomInt(0, count - 1);
      int tmp = order[i];
      order[i] = order[swapIndex];
      order[swapIndex] = tmp;
    }
    int[] result = new int[keep];
    GameUtils.copyArray(order, 0, result, 0, result.length);
    return result;
  }

  /**
   * pieces[r][c] holds the source tile index, and the target is r * size + c. For example, with
   * size 3, index 5 takes its picture from column 2, row 1. Confirm first picks a tile, then swaps
   * it with the tile under the cursor. Success requires every tile in place before timeLimit
   * seconds have passed.
   */
  private boolean runPuzzle(Graphics g, String image, int size, int timeLimit) {
    Image puzzleImage = null;
    try {
      puzzleImage = Image.createImage("/" + image + ".png");
    } catch (IOException e) {
    }
    GameCanvas canvas = GameData.canvas;
    int width = puzzleImage.getWidth();
    int height = puzzleImage.getHeight();
    if (width % size != 0) {
      System.out.print("图片宽度不符合规定");
    }
    if (height % size != 0) {
      System.out.print("图片高度不符合规定");
    }
    int pieceWidth = width / size;
    int pieceHeight = height / size;
    int shuffledIndex = 0;
    int solvedIndex = 0;
    int[] shuffled = shuffleIndices(size * size, size * size);
    int[][] pieces = new int[size][size];
    int[][] solved = new int[size][size];
    for (int r = 0; r < size; r++) {
      for (int c = 0; c < size; c++) {
        pieces[r][c] = shuffled[shuffledIndex++];
        solved[r][c] = solvedIndex++;
      }
    }
    int col = 0;
    int row = 0;
    int held = 0;
    int heldRow = 0;
    int heldCol = 0;
    int left = (240 - width) / 2;
    int top = (320 - height) / 2;
    boolean pickNext = true;
    boolean success = false;
    boolean done = false;
    int countdown = 3;
    boolean started = false;
    long startTime = 0L;
    while (!done) {
      GameCanvas.updateKeyEdges();
      if (GameCanvas.isKeyPressedEdge(4)) {
        col++;
        col %= size;
      } else if (GameCanvas.isKeyPressedEdge(64)) {
        if (--col < 0) {
          col = size - 1;
        }
      } else if (GameCanvas.isKeyPressedEdge(1)) {
        if (--row < 0) {
          row = size - 1;
        }
      } else if (GameCanvas.isKeyPressedEdge(16)) {
        row++;
        row %= size;
      } else if (GameCanvas.isConfirmDown()) {
        if (pickNext) {
          held = pieces[row][col];
          heldRow = row;
          heldCol = col;
          pickNext = false;
        } else {
          int swapped = pieces[row][col];
          pieces[row][col] = held;
          pieces[heldRow][heldCol] = swapped;
          pickNext = true;
        }
      }
      render(g);
      int correct = 0;
      for (int r = 0; r < size; r++) {
        for (int c = 0; c < size; c++) {
          int srcX = pieces[r][c] % size * pieceWidth;
          int srcY = pieces[r][c] / size * pieceHeight;
          if (started) {
            canvas.drawClippedRegion(puzzleImage, srcX, srcY, pieceWidth, pieceHeight, 0,
              left + c * pieceWidth, top + r * pieceHeight, 0);
          } else {
            // 倒计时期间显示完整图片
            canvas.drawClippedRegion(puzzleImage, solved[r][c] % size * pieceWidth,
              solved[r][c] / size * pieceHeight, pieceWidth, pieceHeight, 0,
              left + c * pieceWidth, top + r * pieceHeight, 0);
          }
          if (!pickNext) {
            g.setColor(255, 0, 0);
            g.drawRect(left + heldCol * pieceWidth, top + heldRow * pieceHeight, pieceWidth, pieceHeight);
          }
          if (pieces[r][c] == solved[r][c]) {
            correct++;
            if (correct == size * size) {
              GameUi.showMessage(g, "拼图完成", -1, 1);
              success = true;
              done = true;
            }
          }
        }
      }
      // Before the start, each frame sleeps a full second and shows the countdown, so a countdown
      // of 3 shows 3, 2, 1 and 0 before timing begins.
      if (!started) {
        GameData.sleep(1000L);
        GameUi.drawNumber(g, 3, 0, new byte[] { (byte) countdown }, 120, top - 10, 2);
        if (--countdown < 0) {
          if (image.equals("a_pintu")) {
            showDialog(-1, "提示：",
              "这是一个拼图小游戏，请在上方的绿色进度条走完之前完成拼图，方向键移动选择框，按确定键选择一块拼图",
              false);
          }
          started = true;
          startTime = System.currentTimeMillis();
        }
      }
      if (started && !done) {
        g.setColor(0, 255, 0);
        g.drawRect(left + col * pieceWidth, top + row * pieceHeight, pieceWidth, pieceHeight);
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed / 1000L < timeLimit) {
          GameUi.drawProgressBar(g, left, top - 10, width, 10,
            (int) (elapsed / 1000L * 100L / timeLimit), 0);
        } else {
          GameUi.showMessage(g, "超时，拼图失败", -1, 1);
          success = false;
          done = true;
        }
      }
      canvas.refresh();
      GameCanvas.clearReleasedKeys();
    }
    GameData.cleanup();
    return success;
  }

  /**
   * Each gourd spawns in one of three lanes at x 40, 120 or 200 and rises 8 pixels every 30 ms
   * frame. A hit needs the matching lane and a gourd within 16 pixels of the crosshair at y 160,
   * which is 5 frames (y 176 down to 144). The method returns the number of hits; the tutorial run
   * ends after the first hit.
   */
  private int runGourdGame(Graphics g, int total, int unusedTime, String imageName, boolean tutorial) {
    Image background = null;
    try {
      background = Image.createImage("/" + imageName + ".png");
    } catch (IOException e) {
    }
    Actor gourd = new Actor("a_gourd", 0, true);
    Actor crosshair = gourd.duplicate();
    crosshair.setAnim(2, true);
    crosshair.posY = 160;
    GameCanvas canvas = GameData.canvas;
    int height = background.getHeight();
    int top = (320 - height) / 2;
    int remaining = total;
    int hits = 0;
    boolean done = false;
    int countdown = 5;
    boolean started = false;
    boolean launched = false;
    boolean showAreaHelp = true;
    boolean showHitHelp = true;
    boolean showEndHelp = true;
    int lane = 0;
    int selectedLane = 0;
    renderBack(g);
    while (!done) {
      GameCanvas.updateKeyEdges();
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(background, 0, top, 0);
      renderBanner(g);
      if (!started) {
        GameData.sleep(1000L);
        GameUi.drawNumber(g, 3, 0, new byte[] { (byte) countdown }, 120, 154, 2);
        if (--countdown < 0) {
          if (tutorial) {
            showDialog(-1, "教程：",
              "欢迎进入打葫芦小游戏教程，本游戏将考验您的反应能力！", false);
            tutorialDone = true;
          }
          started = true;
        }
      }
      if (started) {
        GameUi.drawNumber(g, 3, 0, GameUi.encodeNumber(String.valueOf(remaining - 1)), 3, 3, 0);
        GameUi.drawNumber(g, 3, 0, GameUi.encodeNumber(String.valueOf(total) + '/' + String.valueOf(hits)),
          237, 3, 1);
        if (!launched) {
          lane = GameUtils.randomInt(0, 2);
          launched = true;
          gourd.posX = 40 + lane * 240 / 3;
          gourd.posY = 320;
        } else {
          if (tutorial && showAreaHelp) {
            showAreaHelp = false;
            showDialog(-1, "教程：",
              "屏幕将分为左中右三个区域，可以使用数字键1、2、3来选择区域，1为左边，2中间，3右边。屏幕中部将有一个红色准星代表当前所选的区域，葫芦会在每个区域的下部随机出现并向上抛出", false);
            showDialog(-1, "教程：",
              "屏幕左上方显示当前还剩余多少个葫芦，屏幕右上方显示葫芦总数以及当前成功击碎的葫芦数", false);
          }
          gourd.posY -= 8;
          crosshair.posX = 40 + selectedLane * 240 / 3;
          gourd.draw(g, 0, 0);
          gourd.advanceFrame();
          crosshair.draw(g, 0, 0);
          crosshair.advanceFrame();
          if (lane == selectedLane && Math.abs(gourd.posY - crosshair.posY) <= 16) {
            crosshair.setAnim(3, false);
            if (tutorial && showHitHelp) {
              showHitHelp = false;
              showDialog(-1, "教程：",
                "当葫芦进入准星时可以按确定键或5键来击打葫芦，在最合适的时间按键就可以击碎葫芦", false);
              GameCanvas.resetKeys();
            }
          } else {
            crosshair.setAnim(2, false);
          }
          // A gourd that leaves the top counts as used up without a hit.
          if (gourd.posY < 0) {
            remaining--;
            launched = false;
          }
          if (GameCanvas.isKeyPressedEdge(128)) {
            selectedLane = 0;
          } else if (GameCanvas.isKeyPressedEdge(1)) {
            selectedLane = 1;
          } else if (GameCanvas.isKeyPressedEdge(2)) {
            selectedLane = 2;
          } else if (GameCanvas.isConfirmDown() && lane == selectedLane
            && Math.abs(gourd.posY - crosshair.posY) <= 16) {
            gourd.setAnim(1, false);
            hits++;
            while (!gourd.animFinished) {
              g.setColor(0);
              g.fillRect(0, 0, 240, 320);
              g.drawImage(background, 0, top, 0);
              renderBanner(g);
              gourd.draw(g, 0, 0);
              gourd.advanceFrame();
              crosshair.draw(g, 0, 0);
              crosshair.advanceFrame();
              GameUi.drawNumber(g, 3, 0, GameUi.encodeNumber(String.valueOf(remaining - 1)), 3, 3, 0);
              GameUi.drawNumber(g, 3, 0,
                GameUi.encodeNumber(String.valueOf(total) + '/' + String.valueOf(hits)), 237, 3, 1);
              GameData.canvas.refresh();
              GameData.sleep(60L);
            }
            if (tutorial && showEndHelp) {
              showEndHelp = false;
              showDialog(-1, "教程：",
                "对，就是这样的！保持这样的反应就行啦，很简单吧。教程到此结束，祝您游戏顺利！",
                false);
              done = true;
            }
            gourd.setAnim(0, false);
            remaining--;
            launched = false;
          }
        }
        if (remaining == 0) {
          done = true;
          GameUi.drawNumber(g, 3, 0,
            GameUi.encodeNumber(String.valueOf(total) + '/' + String.valueOf(hits)), 120, 154, 2);
          canvas.refresh();
          GameData.sleep(2000L);
          GameData.cleanup();
        }
      }
      GameCanvas.clearReleasedKeys();
      canvas.refresh();
      GameData.sleep(30L);
    }
    renderMid(g);
    gourd.release();
    crosshair.release();
    return hits;
  }

  /**
   * Each round costs or pays 300 gold, and the bet is big (choice 0) or small (choice 1) on three
   * dice. A sum above 9 is big; gambler 0 rolls only 4 to 6, so that sum is always 12 to 18. The
   * dice redraw for 50 frames with sleeps growing from 31 to 80 ms, and the round count is saved
   * afterwards.
   */
  private boolean runGamble(Graphics g, int gambler) {
    if ((gambleCounts[gambler] >= 5) || ((gambleCounts[gambler] >= 3) && (gambler == 0))) {
      showDialog(-1, gamblerNames[gambler],
        "老兄，你赌瘾这么大啊，不过很抱歉我不陪你玩了。有些事情错过了就不会再回来了！", false);
      return false;
    }

    Image diceImage = null;
    try {
      diceImage = Image.createImage("/u_roll.png");
    } catch (IOException e) {
    }
    if (gambleCounts[gambler] == 0) {
      showDialog(-1, gamblerNames[gambler],
        "这位兄台，有没有兴趣赌一把？掷色子押大小即可。每注300银。", false);
    } else {
      showDialog(-1, gamblerNames[gambler],
        "这位兄台，再赌一把如何？每注300银。", false);
    }
    if (GameUi.showChoiceDialog(GameData.graphics, "是否赌博？", new String[] { "赌就赌", "我没那命" }, false,
      false) != 0) {
      showDialog(-1, gamblerNames[gambler], "赌场本来就是有输有赢，有什么好怕的。", false);
      return false;
    }
    if (GameData.battleParty.gold < 300) {
      showDialog(-1, gamblerNames[gambler],
        "去去去，敢情你没钱啊。那你瞎凑什么热闹。", false);
      return false;
    }
    int bet = GameUi.showChoiceDialog(GameData.graphics, "押大还是押小？", new String[] { "大", "小" },
      false, false);

    boolean rolled = false;
    int frames = 0;
    int[] dice = new int[3];
    int left = (screenWidth - 112) / 2;
    int top = (screenHeight - 32) / 2;
    GameCanvas canvas = GameData.canvas;
    while (!rolled) {
      GameData.currentStage.render(g);
      for (int m = 0; m < 3; m++) {
        // 第一位赌客的骰子只会掷出 4 到 6
        if (gambler == 0)
          dice[m] = GameUtils.randomInt(4, 6);
        else
          dice[m] = GameUtils.randomInt(1, 6);
        canvas.drawClippedRegion(diceImage, (dice[m] - 1) * 16, 0, 16, 16,
          GameCanvas.encodeFlags(false, false), left + 16 + 32 * m, top + 8, 0);
      }
      if (++frames == 50) {
        rolled = true;
      }
      canvas.refresh();
      GameData.sleep(30 + frames);
    }

    int sum = dice[0] + dice[1] + dice[2];
    StringBuffer buffer = new StringBuffer();
    buffer.append(sum + "点");
    if (sum > 9)
      buffer.append("大！");
    else {
      buffer.append("小！");
    }
    if (((bet == 0) && (sum > 9)) || ((bet == 1) && (sum <= 9))) {
      buffer.append("厉害，你赢了！这是300两，给你。");
      showDialog(-1, gamblerNames[gambler], buffer.toString(), false);
      showDialog(-1, "玩家", "好，谢了。", false);
      GameData.battleParty.gold += 300;
    } else {
      buffer.append("不好意思，你输了！300两，我拿走啦。");
      showDialog(-1, gamblerNames[gambler], buffer.toString(), false);
      showDialog(-1, "玩家", "好吧，请便。", false);
      GameData.battleParty.gold -= 300;
    }
    gambleCounts[gambler] = ((byte) (gambleCounts[gambler] + 1));
    GameData.saveData(2);
    return true;
  }

  /**
   * Scans from the end, so k ends on the lowest empty slot; an id that is already present leaves
   * the table unchanged. Filling the lowest gap keeps the used entries contiguous, which
   * saveRecords depends on.
   */
  public static byte addRecord(int recordId) {
    int k = 0;
    for (int j = records.length - 1; j >= 0; j--) {
      if (records[j] == null) {
        k = j;
      }
      if ((records[j] == null) || (records[j][0] != recordId))
        continue;
      return 0;
    }
    records[k] = new byte[2];
    records[k][0] = (byte) recordId;
    records[k][1] = 1;
    recordCount = ((byte) (recordCount + 1));
    return 0;
  }

  /**
   * Sets state 3 on every entry with the id, and does nothing if the id is absent.
   */
  public static void markRecord(int recordId) {
    for (int i = 0; i < records.length; i++) {
      if ((records[i] == null) || (records[i][0] != recordId)) {
        continue;
      }
      records[i][1] = 3;
    }
  }

  /**
   * Writes the count, then two bytes for each of the first recordCount slots; I/O errors are
   * silently dropped.
   */
  public static void saveRecords(DataOutputStream stream) {
    try {
      stream.writeByte(recordCount);
      for (int i = 0; i < recordCount; i++)
        stream.write(records[i]);
    } catch (IOException e) {
    }
  }

  /**
   * Replaces the whole table, so entries not in the stream are cleared.
   */
  public static void loadRecords(DataInputStream stream) {
    try {
      recordCount = stream.readByte();
      records = new byte[10][];
      for (int i = 0; i < recordCount; i++) {
        records[i] = new byte[2];
        stream.read(records[i]);
      }
    } catch (IOException e) {
    }
  }

  /**
   * Slots 5 and above are ignored. The countdown restarts at the full duration, and any nonzero
   * visible value shows the bar.
   */
  public void setTimer(int slotIndex, int duration, int visible) {
    if (slotIndex >= 5)
      return;
    this.slotMax[slotIndex] = duration;
    this.slotCountdown[slotIndex] = duration;
    this.slotVisible[slotIndex] = (visible != 0);
  }

  /**
   * Every slot is decremented on every frame, even below zero, and event 12 fires only when a slot
   * steps from positive to exactly 0. For example, a duration of 3 fires on the third tick, with
   * varSlot10 holding the slot index.
   */
  public void tickTimers() {
    for (int i = 0; i < 5; i++) {
      int previous = this.slotCountdown[i];
      this.slotCountdown[i] -= 1;
      if ((previous <= 0) || (this.slotCountdown[i] != 0))
        continue;
      this.varSlot10 = i;
      triggerEvent(12);
    }
  }

  /**
   * Reloads images and sprites before event 0, so scripts in that event can draw.
   */
  public void enterStage() {
    reload();
    triggerEvent(0);
  }

  /**
   * Draws the first frame, starts track 1 looping, and fires event 1. The banner timer starts at
   * −10, which keeps the box hidden for 10 frames before it slides in.
   */
  public void exitStage() {
    GameCanvas canvas = GameData.canvas;
    render(canvas.getBufferGraphics());
    canvas.refresh();
    GameUtils.playMusic(1, true);
    triggerEvent(1);
    this.bannerTimer = -10;
    this.bannerVisible = true;
    bannerText = sceneName;
  }

  /**
   * Fires event 2, then runs the closing wipe, which leaves the overlay black for the next stage.
   */
  public void resetStage() {
    triggerEvent(2);
    wipeScreen(false, 0);
  }

  public void processTick() {
    triggerEvent(3);
  }

  /**
   * The menu and task keys work only when GameData.mode is nonzero; event 8 fires on any held key
   * in every mode.
   */
  public void handleInput() {
    if (GameData.mode != 0) {
      if (GameCanvas.isKeyPressedEdge(4096)) {
        GameUi.showSystemMenu(GameData.graphics, this);
        GameCanvas.resetKeys();
      } else if (GameCanvas.isKeyPressedEdge(8192)) {
        GameUi.showPartyMenu(GameData.graphics, this);
        GameCanvas.resetKeys();
      } else if (GameCanvas.isKeyPressedEdge(32)) {
        showDialog(-1, "任务", GameData.taskText, false);
      }
    }
    if (GameCanvas.isAnyKeyDown())
      triggerEvent(8);
  }

  /**
   * The first party member whose kind has an actor becomes the player and the focus, and each
   * later one follows the previous existing one. Parent links are cleared first so that removed
   * members drop out of the chain. Member kinds index partyMembers directly, so each kind must be
   * below 4.
   */
  public void refreshParty() {
    Actor lastActor = null;
    short[] orderedGroupIds = new short[GameData.battleParty.memberCount];

    for (int i = 0; i < orderedGroupIds.length; i++) {
      orderedGroupIds[i] = GameData.battleParty.members[i].kind;
    }

    for (int i = 0; i < this.partyMembers.length; i++) {
      if (this.partyMembers[i] != null) {
        this.partyMembers[i].parent = null;
      }
    }

    for (int i = 0; i < orderedGroupIds.length; i++) {
      if (this.partyMembers[orderedGroupIds[i]] == null) {
        continue;
      }
      if (i == 0) {
        this.player = this.partyMembers[orderedGroupIds[i]];
        this.player.parent = null;
        this.focusActor = this.player;
        lastActor = this.player;
      } else {
        this.partyMembers[orderedGroupIds[i]].followTarget(lastActor);
        lastActor = this.partyMembers[orderedGroupIds[i]];
      }
      lastActor.alive = true;
      lastActor.onScreen = true;
    }
  }
}
