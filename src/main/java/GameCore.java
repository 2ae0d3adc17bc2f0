import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: holds the shared engine state, key tables and lookup
 * tables, and steps the per-slot updates.
 */
public final class GameCore extends Canvas implements Runnable, Callback {

   private static boolean keyBlocked;
   private static boolean keysEnabled;
   static int activeEventId;
   public static int menuIndex;
   static int nextState;
   private static long lastTickTime;
   private static LoaderContext loaderContext;
   static GameCore instance;
   private static Hashtable keyActionMap;
   private static Display display;
   static MIDlet midlet;
   private static boolean running;
   private static int pressedKey;
   private static int releasedKey;
   private static int keyHoldTicks;
   private static int keyRepeatTicks;
   private static Hashtable arrowKeyMap;
   public static int gameSpeed;
   private static long startTime;
   public static int frameCount;
   static final int UNIT_SCALE;
   static final int ANGLE_90;
   private static int angle180;
   private static int angle270;
   private static int angle360;
   private static int bufferLimit;
   private static int loadStep;
   private static String encoding;
   private static boolean loadFailed;
   static final boolean USE_BACKBUFFER;
   static boolean fullRedraw;
   static int screenMode;
   static int[][] tileGrid;
   private static Image backBuffer;
   private static Graphics backGraphics;
   static Image overlayImage;
   private static int scrollX;
   private static int scrollY;
   private static MediaEngine[] mediaSlots;
   public static int[] itemCounts;
   public static int[] itemFlags;
   private static int[] itemStates;
   public static int difficulty;
   public static boolean musicEnabled;
   public static boolean vibrationEnabled;
   private static int listLength;
   public static int selectedIndex;
   public static int scrollOffset;
   public static int listTop;
   private static int cursorTicks;
   private static int lastLoadedMap;
   private static int lastLoadedTileset;
   private static boolean mapLoaded;
   private static int[] currentMenu;
   private static int[] mainMenuItems;
   private static int[] pauseMenuItems;
   public static final int[] CONFIRM_MENU_ITEMS;
   private static int[] optionsMenuItems;
   private static int[] soundMenuItems;
   private static int[] settingsMenuItems;
   private static int[] startMenuItems;
   private static final String[] RESOURCE_PATHS;
   private static byte[][] levelTilesets;
   private static int[][] levelOffsets;
   private static byte[][] levelFlags;
   private static byte[] headerBytes;
   private static byte[] levelChapters;
   private static byte[] levelMusic;
   private static String messageText;
   private static String titleText;
   private static String subtitleText;
   private static boolean messageVisible;
   private static int[] hudIcons;
   private static int[] startInventory;
   private static int[] shopItems;
   private static int[] shopItemsExtended;
   private static int[] rewardItems;
   private static final int[] SKILL_IDS;
   private static final int[] SKILL_LEVELS;
   private static int[] bossIds;
   private static int[] miniBossIds;
   private static final int[] UNLOCK_LEVELS;
   private static final int[] SPECIAL_IDS;
   private static final int[] UNLOCK_SKILLS;
   public static final int[] GATE_IDS;
   private static int[] pickupIds;
   private static int[] pickupIdsShort;
   private static int[] pickupDefaults;
   private static int[] counters;
   private static int[] timers;
   private static final int MAX_ENTITIES;
   private static boolean levelReady;
   static short[][][] animationFrames;
   private static short[][][] animationOffsets;
   private static MediaEngine[] mediaCache;
   static Layer[] layers;
   private static boolean showHud;
   private static boolean showMap;
   public static int pendingLevel;
   private static boolean levelComplete;
   private static final int[] TILE_TYPES;
   static int score;
   private static long levelStartTime;
   private static int targetX;
   private static int targetY;
   private static int viewTop;
   private static int viewBottom;
   static int cameraY;
   private static boolean cameraLocked;
   static boolean shaking;
   private static int shakeX;
   private static int shakeY;
   private static final int HUD_Y;
   private static int panelX;
   private static int panelY;
   private static int panelWidth;
   public static boolean bossActive;
   public static int bossHealth;
   public static boolean bossDefeated;
   private static int[] itemSprites;
   private static short[] eventBuffer;
   private static int eventBufferLimit;
   static int eventRead;
   static int eventWrite;
   static boolean eventsPaused;
   static int eventDelay;
   static int currentEvent;
   static int eventX;
   static int eventY;
   static int eventParam;
   private static int modeWalk;
   private static int modeTalk;
   private static int modeFight;
   private static boolean inBattle;
   private static int screenWidth;
   private static int phaseIdle;
   private static int phaseMove;
   private static int phaseAttack;
   static int battlePhase;
   private static int battleTarget;
   private static int battleCommandKey;
   private static int battleTurn;
   private static final int[] COMBO_IDS;
   private static int[] comboCounts;
   private static final int[] RANK_BONUS;
   private static final int[] RANK_POINTS;
   private static final int[] RANK_THRESHOLDS;
   private static int[] slotEventIds;
   private static int[] slotX;
   private static int[] slotY;
   private static int[] slotTimers;
   static int focusedSlot;
   private static int framesPerSecond;
   public static final int FRAME_MILLIS;
   private static int maxSpeed;
   private static int minSpeed;
   private static final int[][] TUTORIAL_STEPS;
   private static final int[][] ATTACK_PAIRS;
   public static int playerLevel;
   public static int playerRank;
   public static final int LEVEL_CAP;
   private static int experience;
   public static int gold;
   private static final int BAR_WIDTH;
   private static int barY;
   private static int barLength;
   private static int[] effectX;
   private static int[] effectY;
   private static int[] effectType;
   private static int[] effectFrame;
   private static int[] effectTimer;
   private static short[][] effectFrames;
   private static int[] projectileX;
   private static int[] projectileY;
   private static int[] projectileDx;
   private static int[] projectileDy;
   private static int[] particleX;
   private static int[] particleY;
   private static int[] particleLife;
   private static boolean particlesActive;
   private static int particleCount;
   private static int particleTick;
   private static int[] layerOffsets;
   private static final int[] LAYER_STARTS;
   private static final int LAYER_SPEED;
   private static boolean creditsActive;
   private static short[][] layerData;
   private static int creditsLine;
   private static int creditsTimer;
   public static int creditsScroll;
   private static int fadeTimer;
   private static int fadeInMillis;
   private static int fadeOutMillis;
   private static byte fadeStep;
   private static boolean[] achievements;
   public static int saveSlot;
   private long lastFrameTime;
   private int lastKeyCode;
   private boolean keyRepeating;
   private int[] keyBuffer;
   private boolean paused;
   private int pendingAction;

   static {
      // Angles use 256 units per full turn instead of 360 degrees, and this value must be assigned
      // before the angle constants below.
      UNIT_SCALE = 256;
      // Multiplying before dividing keeps integer precision: 90 * 256 / 360 = 64, where 90 / 360 *
      // 256 would give 0. Likewise 180 gives 128, 270 gives 192 and 360 gives 256.
      ANGLE_90 = 90 * UNIT_SCALE / 360;
      angle180 = 180 * UNIT_SCALE / 360;
      angle270 = 270 * UNIT_SCALE / 360;
      angle360 = 360 * UNIT_SCALE / 360;
      bufferLimit = 804;
      loadStep = 0;
      encoding = "UTF-8";
      loadFailed = false;
      USE_BACKBUFFER = true;
      fullRedraw = false;
      screenMode = 0;
      tileGrid = null;
      backBuffer = null;
      backGraphics = null;
      overlayImage = null;
      scrollX = 0;
      scrollY = 0;
      mediaSlots = new MediaEngine[4];
      itemCounts = new int[117];
      itemFlags = new int[117];
      itemStates = new int[117];
      difficulty = 1;
      musicEnabled = true;
      vibrationEnabled = false;
      listLength = 15;
      selectedIndex = -1;
      scrollOffset = 0;
      listTop = 0;
      cursorTicks = 0;
      lastLoadedMap = -1;
      lastLoadedTileset = -1;
      mapLoaded = false;
      currentMenu = null;
      mainMenuItems = new int[]{35, 37, 30, 36, 33, 39, 141, 150, 151, 0, 34, 6, 153, 0, 3, 46, 0, 2, 47, 44, 0, 6,
            45, 156, 48};
      pauseMenuItems = new int[]{23, 141, 3, 46, 0, 2, 47, 44, 0, 6, 45, 140, 143, 42, 43, 0, 147, 146, 48};
      CONFIRM_MENU_ITEMS = new int[]{22, 0, 2, 44, 0, 48};
      optionsMenuItems = new int[]{22, 21, 20, 150, 151, 0};
      soundMenuItems = new int[]{22, 21, 20, 152};
      settingsMenuItems = new int[]{22, 21, 20, 150, 151, 0};
      startMenuItems = new int[]{40, 30, 38, 1, 31, 32, 0, 148, 149, 0};
      RESOURCE_PATHS = new String[]{"/9", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16", "/17"};
      levelTilesets = new byte[][]{
            {2, 3, -1}, {2, 3, -1}, {1, 11, -1}, {5, 6, -1}, {4, 4, -1}, {1, 11, -1},
            {9, 10, -1}, {9, 10, -1}, {7, 8, -1}, {7, 8, -1}, {12, 12, -1}};
      levelOffsets = new int[][]{
            {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {1, 1},
            {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
      // Built but not stored.
      int[] levelWeights = {1, 1, 1, 2, 1, 2, 1, 1, 1, 1};
      levelFlags = new byte[][]{
            {1, 0, 1, 1, 0}, {0, 0, 1, 1, 0}, {1, 0, 0, 0, 1}, {1, 0, 1, 1, 1}, {0, 0, 0, 0, 0},
            {1, 0, 1, 0, 0}, {1, 0, 0, 0, 1}, {0, 0, 0, 0, 0}, {0, 0, 1, 1, 0}, {1, 0, 1, 0, 0}};
      headerBytes = new byte[]{86, 45, 88, 100, 101};
      levelChapters = new byte[]{1, 1, 2, 4, 3, 5, 6, 7, 8, 9};
      levelMusic = new byte[]{21, 22, 23, 33, 48, 38, 36, 44, 4, 53};
      messageText = "";
      titleText = "";
      subtitleText = "";
      messageVisible = false;
      hudIcons = new int[]{0, 18, 19, 17, 4};
      startInventory = new int[]{10, 7, 98, 1, 99, 3, 15, 1, 92, 1, 22, 1, 24, 1, 46, 1, 89, 1, 45, 1, 60, 1, 2, 1,
            28, 1, 114, 1};
      shopItems = new int[]{87, 73, 81, 82, 75};
      shopItemsExtended = new int[]{87, 73, 81, 82, 75, 78};
      rewardItems = new int[]{118, 120, 81, 125, 86, 181};
      SKILL_IDS = new int[]{37, 38, 39, 40, 41, 42, 43, 44, 45, 46};
      SKILL_LEVELS = new int[]{1, 2, 3, 5, 4, 6, 7, 8, 9, 10};
      // Built but not stored.
      int[] skillOrder = {1, 2, 3, 4, 6, 7, 9, 10};
      bossIds = new int[]{58, 59, 60};
      miniBossIds = new int[]{58, 59};
      // This shares the SKILL_LEVELS array rather than copying it, so a write through either name
      // changes both.
      UNLOCK_LEVELS = SKILL_LEVELS;
      SPECIAL_IDS = new int[]{73, 74};
      // The copy loop runs over UNLOCK_LEVELS.length, which is 10, so SKILL_IDS must have at least
      // that many entries or it throws ArrayIndexOutOfBoundsException.
      UNLOCK_SKILLS = new int[UNLOCK_LEVELS.length];
      for (int i = 0; i < UNLOCK_SKILLS.length; i++) {
         UNLOCK_SKILLS[i] = SKILL_IDS[i];
      }
      GATE_IDS = new int[]{34, 35};
      // Built but not stored.
      int[] comboPair = {6, 7};
      pickupIds = new int[]{30, 84, 88, 36, 57};
      pickupIdsShort = new int[]{30, 36, 82};
      pickupDefaults = new int[]{0};
      counters = new int[13];
      timers = new int[20];
      MAX_ENTITIES = 200;
      levelReady = false;
      animationFrames = null;
      animationOffsets = null;
      mediaCache = null;
      layers = null;
      showHud = true;
      showMap = true;
      pendingLevel = -1;
      levelComplete = false;
      TILE_TYPES = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
            4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 4, 1};
      score = 0;
      levelStartTime = 0L;
      targetX = -1;
      targetY = -1;
      viewTop = 20;
      viewBottom = 280;
      cameraY = 0;
      cameraLocked = false;
      shaking = false;
      shakeX = 0;
      shakeY = 0;
      HUD_Y = 226;
      panelX = 0;
      panelY = 306;
      panelWidth = 81;
      bossActive = false;
      bossHealth = 0;
      bossDefeated = false;
      itemSprites = new int[]{101, 102, 103, 104, 105, 106, 107, 108, 109, 110};
      // Built but not stored.
      int[] itemOrder = {91, 92, 93, 95, 94, 96, 97, 98, 99, 100};
      eventBuffer = new short[1000];
      eventBufferLimit = 200;
      eventRead = 0;
      eventWrite = 0;
      eventsPaused = false;
      eventDelay = 500;
      currentEvent = -1;
      eventX = 0;
      eventY = 0;
      eventParam = 0;
      modeWalk = 1;
      modeTalk = 2;
      modeFight = 3;
      inBattle = false;
      screenWidth = 240;
      phaseIdle = 0;
      phaseMove = 1;
      phaseAttack = 2;
      battlePhase = 0;
      battleTarget = -1;
      battleCommandKey = 49;
      battleTurn = 0;
      COMBO_IDS = new int[]{168, 169, 170};
      // Sized from COMBO_IDS, which must already be assigned here or this throws
      // NullPointerException.
      comboCounts = new int[COMBO_IDS.length];
      RANK_BONUS = new int[]{0, 0, 0, 0};
      RANK_POINTS = new int[]{40, 30, 20, 10};
      // The final Integer.MAX_VALUE entry means no int exceeds the last band. This table,
      // RANK_POINTS and RANK_BONUS each hold four entries, one per band.
      RANK_THRESHOLDS = new int[]{60, 85, 110, Integer.MAX_VALUE};
      slotEventIds = new int[5];
      // The loop bound matches the five slots that updateSlots scans.
      for (int i = 0; i < 5; i++) {
         slotEventIds[i] = -1;
      }
      slotX = new int[5];
      slotY = new int[5];
      slotTimers = new int[5];
      focusedSlot = -1;
      framesPerSecond = 15;
      // framesPerSecond is assigned above, and moving it below would make this divide by zero and
      // fail class initialization. Integer division gives 1000 / 15 = 66 ms, so 15 frames take 990
      // ms.
      FRAME_MILLIS = 1000 / framesPerSecond;
      maxSpeed = 40;
      minSpeed = 10;
      TUTORIAL_STEPS = new int[][]{
            {6}, {7}, {8, 1}, {9}, {10, 3}, {11, 5}, {12, 4}, {13}, {14, 2}, {15}};
      ATTACK_PAIRS = new int[][]{{1, 3}, {1, 4}, {2, 3}, {2, 4}};
      playerLevel = 1;
      playerRank = 1;
      LEVEL_CAP = 30;
      experience = 0;
      gold = 0;
      BAR_WIDTH = 90;
      barY = 275;
      barLength = 200;
      effectX = new int[3];
      effectY = new int[3];
      effectType = new int[3];
      effectFrame = new int[3];
      effectTimer = new int[3];
      effectFrames = new short[3][];
      projectileX = new int[3];
      projectileY = new int[3];
      projectileDx = new int[3];
      projectileDy = new int[3];
      particleX = new int[20];
      particleY = new int[20];
      particleLife = new int[20];
      particlesActive = false;
      particleCount = 0;
      particleTick = 0;
      layerOffsets = new int[]{0, 0, 0};
      LAYER_STARTS = new int[]{-240, -240, -240};
      LAYER_SPEED = 13;
      creditsActive = false;
      layerData = new short[3][100];
      creditsLine = 0;
      creditsTimer = 0;
      creditsScroll = 0;
      fadeTimer = 0;
      fadeInMillis = 1200;
      fadeOutMillis = 2000;
      fadeStep = 0;
      achievements = new boolean[]{false, false, false, false};
      saveSlot = 1;
   }

   /**
    * Sets up the static engine state, key tables and loader for the given MIDlet and Display. The
    * arguments are cast directly, so an object of another type throws ClassCastException.
    */
   GameCore(Object midletObject, Object displayObject) {
      // instance is published first so code reached from initialize() can get at this canvas
      // through it.
      instance = this;
      nextState = -1;
      running = true;
      midlet = (MIDlet) midletObject;
      display = (Display) displayObject;
      // The key tables are created after this call, so on the first construction they are still
      // null while initialize() runs.
      initialize();
      arrowKeyMap = new Hashtable();
      // Keys and actions are boxed as Integer because Hashtable holds objects only. Lookups must
      // use an Integer of the same value, since Integer.equals compares values.
      keyActionMap = new Hashtable();
      // Numeric, star/hash and soft key codes to game actions.
      keyActionMap.put(new Integer(48), new Integer(6));
      keyActionMap.put(new Integer(49), new Integer(7));
      keyActionMap.put(new Integer(50), new Integer(1));
      keyActionMap.put(new Integer(51), new Integer(9));
      keyActionMap.put(new Integer(52), new Integer(3));
      keyActionMap.put(new Integer(53), new Integer(5));
      keyActionMap.put(new Integer(54), new Integer(4));
      keyActionMap.put(new Integer(55), new Integer(13));
      keyActionMap.put(new Integer(56), new Integer(2));
      keyActionMap.put(new Integer(57), new Integer(15));
      keyActionMap.put(new Integer(35), new Integer(17));
      keyActionMap.put(new Integer(42), new Integer(16));
      keyActionMap.put(new Integer(-6), new Integer(18));
      keyActionMap.put(new Integer(-7), new Integer(19));
      keyActionMap.put(new Integer(-8), new Integer(24));
      // Arrow and fire key codes.
      arrowKeyMap.put(new Integer(-5), new Integer(5));
      // Codes -1 to -4 give actions 1 to 4, the same actions keyActionMap gives keypad 2, 8, 4 and
      // 6; code -5 and keypad 5 both give action 5.
      arrowKeyMap.put(new Integer(-1), new Integer(1));
      arrowKeyMap.put(new Integer(-2), new Integer(2));
      arrowKeyMap.put(new Integer(-3), new Integer(3));
      arrowKeyMap.put(new Integer(-4), new Integer(4));
      // lastFrameTime starts equal to startTime, so the first frame's elapsed time counts from
      // construction.
      startTime = System.currentTimeMillis();
      lastFrameTime = startTime;
      lastKeyCode = -1;
      keyRepeating = false;
      keyBuffer = new int[3];
      paused = false;
      pendingAction = -1;
      loaderContext = LoaderContext.create(this);
      bindKey(false, 50, 8);
      bindKey(false, 52, 10);
      bindKey(false, 54, 12);
      bindKey(false, 56, 14);
      bindKey(false, 53, 11);
      gameSpeed = 1;
      pressedKey = -1;
      releasedKey = -1;
      keyBlocked = false;
      keysEnabled = true;
      keyHoldTicks = 0;
      keyRepeatTicks = 0;
   }

   /**
    * Runs one logic step for all five slots. With no lives left the game ends and no slot is
    * stepped. While an event is being skipped, the slots are stepped repeatedly inside this one
    * call until the event is no longer held by any slot.
    */
   private static void updateSlots() {
      if (GameState.lives <= 0) {
         finishGame();
      } else {
         // A skip only starts while an event is active.
         if (activeEventId >= 0 && isKeyPressed(18)) {
            // The event trigger, effect clearing and suspend happen only on the first frame of a
            // skip, not on every frame the key is held.
            if (!skipActive) {
               triggerEvent(30, 0, 2, -1);
               waitingForInput = false;
               clearEffects();
               GameState.suspend();
            }
            skipActive = true;
            actionPending = false;
         }
         if (skipActive) {
            int startEventId = activeEventId;
            // Keep stepping all slots while any slot still runs the active event.
            while (skipActive) {
               // updateSlot must eventually move every slot off activeEventId or clear skipActive;
               // otherwise this loop never returns.
               boolean found = false;
               for (int i = 0; i < 5; i++) {
                  if (slotEventIds[i] == activeEventId) {
                     found = true;
                     break;
                  }
               }
               if (!found) {
                  break;
               }
               // updateSlot takes no argument and reads the slot index from currentSlot, so
               // currentSlot has to be set before each call.
               for (int i = 0; i < 5; i++) {
                  currentSlot = i;
                  updateSlot();
               }
            }
            // skipActive is still set here only if the loop ended because no slot held the event,
            // not because a slot cleared the skip.
            if (skipActive) {
               setKeyState(19, false);
            }
            // activeEventId is cleared only if no slot step replaced it during the skip, so a
            // newly started event survives.
            if (skipActive && activeEventId == startEventId) {
               activeEventId = -1;
            }
            // The normal per-slot pass below is skipped on a frame that performed a skip, so no
            // slot is stepped twice in one call.
            skipActive = false;
            return;
         }
         for (int i = 0; i < 5; i++) {
            currentSlot = i;
            updateSlot();
         }
      }
   }
}
