import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.util.ContextHolder;

/**
 * The game's canvas: holds the shared engine state, key tables and lookup
 * tables, and steps the per-slot updates.
 */
public final class GameCore extends Canvas implements Runnable, Callback {

   private static boolean keyBlocked;
   private static boolean keysEnabled;
   static int cinematicId;
   public static int menuIndex;
   static int runState;
   private static long lastTickMillis;
   private static ButtonController buttonController;
   static GameCore instance;
   private static Hashtable keyActionMap;
   private static Display display;
   static MIDlet midlet;
   public static boolean running;
   static int pressedKey;
   private static int releasedKey;
   private static int keyHoldTicks;
   private static int keyRepeatTicks;
   private static Hashtable arrowKeyMap;
   public static int gameSpeed;
   private static long startTime;
   public static int frameCount;
   static final int UNIT_SCALE;
   static int ANGLE_90;
   private static int angle180;
   private static int angle270;
   private static int angle360;
   private static int bufferLimit;
   private static int loadStep;
   private static String encoding;
   private static boolean loadFailed;
   static boolean USE_BACKBUFFER;
   static boolean fullRedraw;
   static int screenMode;
   static int[][] tileGrid;
   private static Image backBuffer;
   static Image overlayImage;
   private static int scrollX;
   private static int scrollY;
   private static Metrics[] tilesetSprites;
   public static int[] spriteRequested;
   public static int[] spriteMasks;
   private static int[] featureFlags;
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
   private static int[] systemLoadList;
   private static int[] levelLoadList;
   public static int[] CONFIRM_MENU_ITEMS;
   private static int[] unloadLoadList;
   private static int[] nextLevelLoadList;
   private static int[] settingsMenuItems;
   private static int[] bootLoadList;
   private static String[] resourcePaths;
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
   private static int[] bootSoundIds;
   private static int[] spriteRequests;
   private static int[] shopItems;
   private static int[] shopItemsExtended;
   private static int[] rewardItems;
   private static int[] levelNameIds;
   private static int[] levelModes;
   private static int[] bossIds;
   private static int[] miniBossIds;
   private static int[] UNLOCK_LEVELS;
   private static int[] SPECIAL_IDS;
   private static int[] levelMenuItems;
   public static int[] optionItems;
   private static int[] pickupIds;
   private static int[] pickupIdsShort;
   private static int[] pickupDefaults;
   private static int[] savedSelections;
   private static int[] flagList;
   private static final int MAX_ENTITIES;
   public static boolean levelReady;
   static short[][][] layouts;
   private static short[][][] defaultLayout;
   private static Metrics[] menus;
   static MediaEngine[] layers;
   private static boolean showHud;
   private static boolean showMap;
   public static int pendingLevel;
   static boolean levelComplete;
   private static int[] soundPriorities;
   public static int score;
   private static long levelStartTime;
   private static int viewTop;
   private static int viewBottom;
   static int cameraY;
   private static boolean cameraLocked;
   static boolean shaking;
   private static int parTime;
   private static int slowTime;
   private static final int HUD_Y;
   private static int panelX;
   private static int panelY;
   private static int panelWidth;
   public static boolean bossActive;
   public static int bossHealth;
   public static boolean bossDefeated;
   private static int[] levelIntroIds;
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
   private static int introStartY;
   private static int phaseIdle;
   private static int phaseMove;
   private static int phaseAttack;
   static int battlePhase;
   private static int battleTarget;
   private static int battleCommandKey;
   private static int battleTurn;
   private static int[] labelKeys;
   private static int[] comboCounts;
   private static int[] RANK_BONUS;
   private static int[] RANK_POINTS;
   private static int[] RANK_THRESHOLDS;
   private static int[] channelTrack;
   private static int[] channelTime;
   private static int[] channelTimer;
   private static int[] channelFlag;
   static int focusedSlot;
   private static int framesPerSecond;
   public static int FRAME_MILLIS;
   private static int maxSpeed;
   private static int minSpeed;
   private static int[][] allowedKeys;
   private static int[][] diagonalKeyPairs;
   public static int playerLevel;
   public static int playerRank;
   public static final int LEVEL_CAP;
   private static int experience;
   public static int gold;
   private static int BAR_WIDTH;
   private static int barY;
   private static int barLength;
   private static int[] dialogStates;
   private static int[] iconIds;
   private static int[] laneTimers;
   private static int[] laneStates;
   private static int[] laneTargets;
   private static short[][] laneShapes;
   private static int[] laneOffsets;
   private static int[] laneWidths;
   private static int[] laneHeights;
   private static int[] laneColors;
   private static int[] cutSceneCharId;
   private static int[] cutSceneTransition;
   private static int[] cutSceneBackgroundOption;
   private static boolean cinematicSkipped;
   private static int cinematicStep;
   private static int currentRow;
   private static int[] layerOffsets;
   private static int[] LAYER_STARTS;
   private static int LAYER_SPEED;
   private static boolean creditsActive;
   private static short[][] bankTable;
   private static int creditsLine;
   private static int creditsTimer;
   public static int creditsScroll;
   static int fadeTimer;
   private static int fadeInMillis;
   private static int fadeOutMillis;
   private static byte fadeStep;
   private static boolean[] tutorialHints;
   private long lastTickTime;
   private int prevKeyCode;
   private boolean keyRepeating;
   private int[] keyBuffer;
   private boolean inputPaused;
   private int pendingKeyAction;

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
      tilesetSprites = new Metrics[4];
      spriteRequested = new int[117];
      spriteMasks = new int[117];
      featureFlags = new int[117];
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
      systemLoadList = new int[]{35, 37, 30, 36, 33, 39, 141, 150, 151, 0, 34, 6, 153, 0, 3, 46, 0, 2, 47, 44, 0, 6,
            45, 156, 48};
      levelLoadList = new int[]{23, 141, 3, 46, 0, 2, 47, 44, 0, 6, 45, 140, 143, 42, 43, 0, 147, 146, 48};
      CONFIRM_MENU_ITEMS = new int[]{22, 0, 2, 44, 0, 48};
      unloadLoadList = new int[]{22, 21, 20, 150, 151, 0};
      nextLevelLoadList = new int[]{22, 21, 20, 152};
      settingsMenuItems = new int[]{22, 21, 20, 150, 151, 0};
      bootLoadList = new int[]{40, 30, 38, 1, 31, 32, 0, 148, 149, 0};
      resourcePaths = new String[]{"/9", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16", "/17"};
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
      bootSoundIds = new int[]{0, 18, 19, 17, 4};
      spriteRequests = new int[]{10, 7, 98, 1, 99, 3, 15, 1, 92, 1, 22, 1, 24, 1, 46, 1, 89, 1, 45, 1, 60, 1, 2, 1,
            28, 1, 114, 1};
      shopItems = new int[]{87, 73, 81, 82, 75};
      shopItemsExtended = new int[]{87, 73, 81, 82, 75, 78};
      rewardItems = new int[]{118, 120, 81, 125, 86, 181};
      levelNameIds = new int[]{37, 38, 39, 40, 41, 42, 43, 44, 45, 46};
      levelModes = new int[]{1, 2, 3, 5, 4, 6, 7, 8, 9, 10};
      // Built but not stored.
      int[] skillOrder = {1, 2, 3, 4, 6, 7, 9, 10};
      bossIds = new int[]{58, 59, 60};
      miniBossIds = new int[]{58, 59};
      // This shares the levelModes array rather than copying it, so a write through either name
      // changes both.
      UNLOCK_LEVELS = levelModes;
      SPECIAL_IDS = new int[]{73, 74};
      // The copy loop runs over UNLOCK_LEVELS.length, which is 10, so levelNameIds must have at least
      // that many entries or it throws ArrayIndexOutOfBoundsException.
      levelMenuItems = new int[UNLOCK_LEVELS.length];
      for (int i = 0; i < levelMenuItems.length; i++) {
         levelMenuItems[i] = levelNameIds[i];
      }
      optionItems = new int[]{34, 35};
      // Built but not stored.
      int[] comboPair = {6, 7};
      pickupIds = new int[]{30, 84, 88, 36, 57};
      pickupIdsShort = new int[]{30, 36, 82};
      pickupDefaults = new int[]{0};
      savedSelections = new int[13];
      flagList = new int[20];
      MAX_ENTITIES = 200;
      levelReady = false;
      layouts = null;
      defaultLayout = null;
      menus = null;
      layers = null;
      showHud = true;
      showMap = true;
      pendingLevel = -1;
      levelComplete = false;
      soundPriorities = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
            4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 4, 1};
      score = 0;
      levelStartTime = 0L;
      gaugeMax = -1;
      gaugeValue = -1;
      viewTop = 20;
      viewBottom = 280;
      cameraY = 0;
      cameraLocked = false;
      shaking = false;
      parTime = 0;
      slowTime = 0;
      HUD_Y = 226;
      panelX = 0;
      panelY = 306;
      panelWidth = 81;
      bossActive = false;
      bossHealth = 0;
      bossDefeated = false;
      levelIntroIds = new int[]{101, 102, 103, 104, 105, 106, 107, 108, 109, 110};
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
      introStartY = 240;
      phaseIdle = 0;
      phaseMove = 1;
      phaseAttack = 2;
      battlePhase = 0;
      battleTarget = -1;
      battleCommandKey = 49;
      battleTurn = 0;
      labelKeys = new int[]{168, 169, 170};
      // Sized from labelKeys, which must already be assigned here or this throws
      // NullPointerException.
      comboCounts = new int[labelKeys.length];
      RANK_BONUS = new int[]{0, 0, 0, 0};
      RANK_POINTS = new int[]{40, 30, 20, 10};
      // The final Integer.MAX_VALUE entry means no int exceeds the last band. This table,
      // RANK_POINTS and RANK_BONUS each hold four entries, one per band.
      RANK_THRESHOLDS = new int[]{60, 85, 110, Integer.MAX_VALUE};
      channelTrack = new int[5];
      // The loop bound matches the five slots that updateSlots scans.
      for (int i = 0; i < 5; i++) {
         channelTrack[i] = -1;
      }
      channelTime = new int[5];
      channelTimer = new int[5];
      channelFlag = new int[5];
      focusedSlot = -1;
      framesPerSecond = 15;
      // framesPerSecond is assigned above, and moving it below would make this divide by zero and
      // fail class initialization. Integer division gives 1000 / 15 = 66 ms, so 15 frames take 990
      // ms.
      FRAME_MILLIS = 1000 / framesPerSecond;
      maxSpeed = 40;
      minSpeed = 10;
      allowedKeys = new int[][]{
            {6}, {7}, {8, 1}, {9}, {10, 3}, {11, 5}, {12, 4}, {13}, {14, 2}, {15}};
      diagonalKeyPairs = new int[][]{{1, 3}, {1, 4}, {2, 3}, {2, 4}};
      playerLevel = 1;
      playerRank = 1;
      LEVEL_CAP = 30;
      experience = 0;
      gold = 0;
      BAR_WIDTH = 90;
      barY = 275;
      barLength = 200;
      dialogStates = new int[3];
      iconIds = new int[3];
      laneTimers = new int[3];
      laneStates = new int[3];
      laneTargets = new int[3];
      laneShapes = new short[3][];
      laneOffsets = new int[3];
      laneWidths = new int[3];
      laneHeights = new int[3];
      laneColors = new int[3];
      cutSceneCharId = new int[20];
      cutSceneTransition = new int[20];
      cutSceneBackgroundOption = new int[20];
      cinematicSkipped = false;
      cinematicStep = 0;
      currentRow = 0;
      layerOffsets = new int[]{0, 0, 0};
      LAYER_STARTS = new int[]{-240, -240, -240};
      LAYER_SPEED = 13;
      creditsActive = false;
      bankTable = new short[3][100];
      creditsLine = 0;
      creditsTimer = 0;
      creditsScroll = 0;
      fadeTimer = 0;
      fadeInMillis = 1200;
      fadeOutMillis = 2000;
      fadeStep = 0;
      tutorialHints = new boolean[]{false, false, false, false};
   }

   /**
    * Sets up the static engine state, key tables and loader for the given MIDlet and Display. The
    * arguments are cast directly, so an object of another type throws ClassCastException.
    */
   GameCore(Object midletObject, Object displayObject) {
      // instance is published first so code reached from startLoop() can get at this canvas
      // through it.
      instance = this;
      runState = -1;
      running = true;
      midlet = (MIDlet) midletObject;
      display = (Display) displayObject;
      // The key tables are created after this call, so on the first construction they are still
      // null while startLoop() runs.
      startLoop();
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
      lastTickTime = startTime;
      prevKeyCode = -1;
      keyRepeating = false;
      keyBuffer = new int[3];
      inputPaused = false;
      pendingKeyAction = -1;
      buttonController = ButtonController.getInstance(this);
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
   static void updateSlots() {
      if (PlayerState.health <= 0) {
         finishGame();
      } else {
         // A skip only starts while an event is active.
         if (cinematicId >= 0 && isFlagSet(18)) {
            // The event trigger, effect clearing and suspend happen only on the first frame of a
            // skip, not on every frame the key is held.
            if (!skipActive) {
               runCommand(30, 0, 2, -1);
               waitingForInput = false;
               clearEffects();
               PlayerState.suspend();
            }
            skipActive = true;
            actionPending = false;
         }
         if (skipActive) {
            int startEventId = cinematicId;
            // Keep stepping all slots while any slot still runs the active event.
            while (skipActive && cinematicId >= 0) {
               // updateSlot must eventually move every slot off cinematicId or clear skipActive;
               // otherwise this loop never returns.
               boolean found = false;
               for (int i = 0; i < 5; i++) {
                  if (channelTrack[i] == cinematicId) {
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
                  updateCinematic();
               }
            }
            // skipActive is still set here only if the loop ended because no slot held the event,
            // not because a slot cleared the skip.
            if (skipActive) {
               setKeyState(19, false);
            }
            // cinematicId is cleared only if no slot step replaced it during the skip, so a
            // newly started event survives.
            if (skipActive && cinematicId == startEventId) {
               cinematicId = -1;
            }
            // The normal per-slot pass below is skipped on a frame that performed a skip, so no
            // slot is stepped twice in one call.
            skipActive = false;
            return;
         }
         for (int i = 0; i < 5; i++) {
            currentSlot = i;
            updateCinematic();
         }
      }
   }

/**
 * Screen handlers share one event protocol: 0 sets the screen up, 1 handles input, 2 draws and 3
 * stores the selection. Some handlers react to 4 by restarting music when musicOn is set.
 */
    private static boolean levelChosen;
    public static int globalCounter;
    public static int globalTotal;
    static int shownValue;
    private static boolean pendingRedraw;
    private static boolean pendingExit;
    static int levelScore;
    private static boolean confirmPending;
    private static boolean vibrationOn;
    static boolean skipRequested;
    private static boolean optionChanged;
    public static String wrappedText;
    public static boolean menuScene;
    private static PlayerState[] actors;
    public static Metrics[] sprites;
    private static int menuKind;
    private static int confirmAction;
    private static boolean forceRedraw;
    private static int titleId;
    private static int cursorState;
    private static int cursorDelay;
    private static int activeLevel;
    private static int previousState;
    private static int optionType;
    public static int stageValue;
    private static String bodyText;
    private static MediaEngine barPanel;
    private static short soundId;
    public static boolean canDraw;
    private static int bodyLineCount;
    private static int lineRowOffset;
    private static int visibleLines;
    private static int scrollLine;
    private static int lineSpacing;
    private static long currentTime;
    private static MediaEngine[] arrows;
    private static int messageTimer;
    private static int messageChars;
    private static int messageLines;
    public static int[] loadList;
    private static MediaEngine cursorSprite;
    private static MediaEngine[] menuSprites;
    public static int state;
    private static MediaEngine optionArrow;
    static int unlockedLevel;
    public static boolean wasPaused;
    public static int loadingTarget;
    private static MediaEngine hintFrame;
    public static int selection;
    private static long vibrateUntil;
    private static MediaEngine hintSprite;
    public static int menuColumn;
    private static MediaEngine tooltipSprite;
    public static int soundPrompt;
    private static MediaEngine tooltipFrame;
    private static byte[] saveData;
    public static int inputValue;
    public static boolean soundReady;
    static boolean interrupted;
    public static boolean vibraSupported;
    public static boolean paused;
    /** A confirmation dialog opened from a paused screen (the pause menu, the options): back closes it. */
    private static boolean dialogFromPause;
    public static int levelOrder;
    public static Graphics screenGraphics = null;
    static int screenWidth = 800;
    static int screenHeight = 480;
    public static boolean debugMode;
    public static int currentMode;
    private static int[] menuLayout;
    private static int[] menuIds;
    static MediaEngine[] menuItems;
    public static boolean musicOn;
    public static boolean soundOn;
    private static short[] textBreaks;
    // the text pages' panel, as tall as the text band (y 78 to 408) that they clip their text to
    private static int textPanelHeight = 330;
    static int pageStart;
    private static int pressedButton;
    private static int menuDepth;
    private static int[] groupSizes;
    private static int[] groupStarts;
    public static int speedNum;
    public static int speedDen;
    private boolean leaving;

    // event 0 sets the screen up, 1 handles input, 2 draws, 3 stores the selection
    private void handleHelp(int event) {
        if (event == 0) {
            setScreen(2, -1, false);
            setupButtons(1);
            arrows = new MediaEngine[2];
            arrows[0] = new MediaEngine(sprites[CACHE_BUTTONS], 400, 53);
            arrows[0].setSequence(32, -1);
            arrows[1] = new MediaEngine(sprites[CACHE_BUTTONS], 400, 396);
            arrows[1].setSequence(33, -1);
            // If the stored setting is neither 84 nor 82, titleId and the body text keep their
            // previous values.
            if (pickupIdsShort[savedSelections[6]] == 84) {
                titleId = 84;
                loadVersionText(new StringBuffer(getString(164)).toString());
            } else if (pickupIdsShort[savedSelections[6]] == 82) {
                titleId = 82;
                loadVersionText(new StringBuffer(getString(165)).toString());
            }
            scrollY = 480;
            cursorState = 1;
            cursorDelay = 0;
            canDraw = true;
            scrollLine = 0;
            // The number of lines that fit in the 318 px text area. For example, 20 px lines with
            // 4 px spacing give 318 / 24 = 13.
            visibleLines = 318 / (sprites[CACHE_FONT].getLineHeight() + sprites[CACHE_FONT].getLineSpacing());
        }
        if (event == 3) {
            titleId = selection;
        }
        if (event == 1) {
            int key = findActiveFlag();
            // Keys 1 and 8 scroll up and keys 2 and 14 scroll down. Scrolling stops at bodyLineCount
            // - visibleLines, so a text that fits the area never scrolls.
            if (key != 1 && key != 8) {
                if ((key == 2 || key == 14) && scrollLine < bodyLineCount - visibleLines) {
                    scrollLine++;
                }
            } else if (scrollLine > 0) {
                scrollLine--;
            }
            if (findLastNegativeSlot() == 19) {
                playSound(17, false);
                startTransition(1);
                menuKind = 4;
                loadingTarget = 13;
            }
            updateTransition(true);
        }
        if (event == 2) {
            if (canDraw || forceRedraw) {
                clearScreen();
                // The bar grows with cursorDelay: width = screenWidth * cursorDelay / 300, so 0
                // gives no width and 300 gives the full 800 px. For 150 it is 400 px, and the left
                // edge (screenWidth - width) >> 1 is 200. Subtraction binds tighter than the
                // shift, so the whole difference is halved.
                int width = screenWidth * cursorDelay / 300;
                setClipFromRight(screenGraphics, screenWidth - width >> 1, 53, width, 345, true);
                fillRegion(screenWidth - width >> 1, 53, width, 345, 1996890434);
                setClipFromRight(screenGraphics, screenWidth - width >> 1, 0, width, 398, true);
                if (titleId != -1) {
                    sprites[CACHE_DIALOG].setPalette(1);
                    sprites[CACHE_DIALOG].drawText(screenGraphics, spaceOut(new StringBuffer(getString(titleId)).toString()), 5, 33, 6);
                }
                sprites[CACHE_FONT].drawTextLines(screenGraphics, bodyText, textBreaks, 400, 78, scrollLine, visibleLines, 17, -1, false);
                screenGraphics.setColor(-1);
                if (scrollLine > 0) {
                    fillTriangleRotated(screenGraphics, (screenWidth >> 1) - 5, 68, (screenWidth >> 1) + 5, 68, screenWidth >> 1, 63);
                }
                if (scrollLine < bodyLineCount - visibleLines) {
                    fillTriangleRotated(screenGraphics, (screenWidth >> 1) - 5, 387, (screenWidth >> 1) + 5, 387, screenWidth >> 1, 392);
                }
                canDraw = true;
            }
            setClipFromRight(screenGraphics, 0, 0, screenWidth, screenHeight, true);
        }
    }

    private static void updateActors() {
        for (int group = 0; group < 5; group++) {
            for (int n = 0; n < groupSizes[group]; n++) {
                // Each group occupies a contiguous run of the actor array, starting at groupStarts
                // and holding groupSizes entries. Null or inactive slots are skipped.
                int index = groupStarts[group] + n;
                if (actors[index] != null && actors[index].active) {
                    if (actors[index].sprite != null && state == 16) {
                        // The scale is multiplied before dividing so a ratio such as 3/2 is not
                        // truncated to 1. With FRAME_MILLIS 10 that ratio gives 15. Sprites advance
                        // only in game state 16.
                        actors[index].sprite.advance(FRAME_MILLIS * speedNum / speedDen);
                    }
                    actors[index].processAction();
                }
            }
        }
        // This runs once per frame, after every group has processed its actions.
        PlayerState.finishFrame(9);
    }

    private void handleTextScreen(int event) {
        if (event == 0) {
            skipRequested = false;
            menuDepth = 0;
            selection = 0;
            scrollLine = 0;
            visibleLines = 999;
            if (flagList[savedSelections[4]] == 84) {
                levelOrder = 2;
                prepareText(43);
            } else if ((previousState == 13 ? flagList[savedSelections[6]] : flagList[savedSelections[0]]) == 82) {
                levelOrder = 1;
                if (previousState != 13) {
                    prepareText(44);
                }
                // The visible line count comes from the panel height minus 27 px of padding. For
                // example, a panel of 300 with 20 px lines and 4 px spacing gives (300 - 27) / 24
                // = 11 lines. lineSpacing is then 24 * 10 - 16 = 224.
                visibleLines = (textPanelHeight - 22 - 5) / (sprites[CACHE_FONT].getLineHeight() + sprites[CACHE_FONT].getLineSpacing());
                lineSpacing = sprites[CACHE_FONT].getLineHeight() + sprites[CACHE_FONT].getLineSpacing();
                lineSpacing = lineSpacing * (visibleLines - 1);
                lineSpacing = lineSpacing - (sprites[CACHE_FONT].getLineHeight() - 4);
            } else if (currentMode >= 10) {
                levelOrder = 2;
                prepareText(43);
            }
            if (previousState != 13) {
                // The auto-scrolling text gets a panel 120 px taller than the paged one.
                createBars(textPanelHeight + (levelOrder == 2 ? 120 : 0));
            }
            setScreen(-1, 2, false);
            barPanel = new MediaEngine(sprites[134], 0, 0);
            cursorState = 1;
            cursorDelay = 0;
            canDraw = true;
            if (flagList[savedSelections[4]] == 84) {
                loadVersionText(new StringBuffer(getString(164)).toString());
            } else if ((previousState == 13 ? flagList[savedSelections[6]] : flagList[savedSelections[0]]) == 82) {
                loadVersionText(new StringBuffer(getString(165)).toString());
                // Metrics.lastBreaks holds the breaks of the text just loaded, so this line must
                // stay after loadVersionText.
                textBreaks = Metrics.lastBreaks;
            }
            // The text starts below the screen bottom by half its own height. For example, 10
            // lines of 24 px give 480 + (240 >> 1) = 600. The multiplication happens before the
            // shift.
            scrollY = 480 + (bodyLineCount * (sprites[CACHE_FONT].getLineHeight() + sprites[CACHE_FONT].getLineSpacing()) >> 1);
            if (levelOrder == 1) {
                scrollY = 240;
            }
            lineRowOffset = scrollY;
        }
        if (event == 1) {
            int action = findLastNegativeSlot();
            if (skipRequested && !layers[1].isDone()) {
                setSwitchTarget(previousState);
            }
            if (action == 19) {
                startTransition(1);
                playSound(17, false);
                skipRequested = true;
            }
            int key = findActiveFlag();
            if (levelOrder == 2) {
                // automatic scrolling, faster while the pointer holds the screen
                if (scrollY >= -lineRowOffset + 540) {
                    // In input modes 0 and 2, while key 13 is not held, 8 px are added to the base
                    // 4 px, so the text moves 12 px per frame.
                    if ((ButtonController.inputMode == 2 || ButtonController.inputMode == 0) && !buttonController.isButtonActive(13)) {
                        scrollY -= 8;
                    }
                    scrollY -= 4;
                } else {
                    scrollY = lineRowOffset;
                }
            } else if (levelOrder == 1) {
                // Keys 1 and 8, or a touch in the box at 350,30 in input modes 0 and 2, scroll up.
                // Keys 2 and 14, or the box at 350,375, scroll down. Each step queues command 18.
                if (key != 1 && key != 8
                        && (!ButtonController.containsPoint(ButtonController.pointerX, ButtonController.pointerY, 350, 30, 100, 100) || ButtonController.inputMode != 0 && ButtonController.inputMode != 2)) {
                    if ((key == 2 || key == 14
                            || ButtonController.containsPoint(ButtonController.pointerX, ButtonController.pointerY, 350, 375, 100, 100) && (ButtonController.inputMode == 0 || ButtonController.inputMode == 2))
                            && scrollLine < bodyLineCount - visibleLines) {
                        scrollLine++;
                        playSound(18, false);
                    }
                } else if (scrollLine > 0) {
                    scrollLine--;
                    playSound(18, false);
                }
            }
        }
        if (event == 2) {
            if (previousState != 13) {
                processLayer(6);
            } else {
                clearScreen();
                sprites[CACHE_DIALOG].setPalette(1);
                sprites[CACHE_DIALOG].drawText(screenGraphics, new StringBuffer(getString(82)).toString(), screenWidth >> 1, 50, 3);
            }
            if (previousState != 13) {
                drawHud();
            }
            // The text is clipped to the band from y 78 to 408. The clip is reset before the
            // arrows are drawn, so they can sit outside it.
            setClipFromRight(screenGraphics, 0, 78, 800, 330, true);
            if (levelOrder == 2) {
                sprites[CACHE_FONT].drawText(screenGraphics, bodyText, 400, scrollY, 3, 0, bodyText.length());
            } else if (levelOrder == 1) {
                // The top of the text is the centred panel top plus 21 px. For example, a panel of
                // 300 gives (480 - 300 >> 1) + 21 = 111.
                sprites[CACHE_FONT].drawTextLines(screenGraphics, bodyText, textBreaks, 400, (480 - textPanelHeight >> 1) + 10 + 6 + 5, scrollLine, visibleLines, 17, -1, false);
            }
            setClipFromRight(screenGraphics, 0, 0, 800, 480, true);
            if (levelOrder == 1) {
                screenGraphics.setColor(-1);
                if (scrollLine > 0) {
                    barPanel.setSequence(10, 1);
                    barPanel.positionX = 350;
                    barPanel.positionY = 30;
                    barPanel.apply();
                    // When the pointer is inside an arrow's box, a pressed frame is drawn over the
                    // normal arrow: sequence 12 or 15 in modes 0 and 2, and 11 or 14 in mode 1.
                    if (ButtonController.containsPoint(ButtonController.pointerX, ButtonController.pointerY, 350, 30, 100, 100)) {
                        if (ButtonController.inputMode != 0 && ButtonController.inputMode != 2) {
                            if (ButtonController.inputMode == 1) {
                                barPanel.setSequence(11, 1);
                            } else {
                                barPanel.setSequence(10, 1);
                            }
                        } else {
                            barPanel.setSequence(12, 1);
                        }
                        barPanel.positionX = 350;
                        barPanel.positionY = 30;
                        barPanel.apply();
                    }
                }
                if (scrollLine < bodyLineCount - visibleLines) {
                    barPanel.setSequence(13, 1);
                    barPanel.positionX = 350;
                    barPanel.positionY = 375;
                    barPanel.apply();
                    if (ButtonController.containsPoint(ButtonController.pointerX, ButtonController.pointerY, 350, 375, 100, 100)) {
                        if (ButtonController.inputMode != 0 && ButtonController.inputMode != 2) {
                            if (ButtonController.inputMode == 1) {
                                barPanel.setSequence(14, 1);
                            } else {
                                barPanel.setSequence(13, 1);
                            }
                        } else {
                            barPanel.setSequence(15, 1);
                        }
                        barPanel.positionX = 350;
                        barPanel.positionY = 375;
                        barPanel.apply();
                    }
                }
            }
        }
        // On event 4 the music restarts only if the music switch is on.
        if (event == 4 && musicOn) {
            setMenuItem(0, true);
        }
    }

    private static void releaseHints() {
        hintFrame = null;
        hintSprite = null;
    }

    private static void handleSoundPrompt(int event) {
        if (event == 0) {
            loadList = systemLoadList;
            setSwitchTarget(4);
            musicOn = true;
            soundOn = true;
        }
        if (event == 1) {
            if (confirmPending) {
                confirmPending = false;
                // Only confirmAction 28 is acted on: a prompt answer of 1 turns music and sound on
                // and starts the music, and any other answer turns both off.
                if (confirmAction == 28) {
                    if (soundPrompt == 1) {
                        musicOn = true;
                        soundOn = true;
                        setMenuItem(0, true);
                    } else {
                        musicOn = false;
                        soundOn = false;
                    }
                }
            } else {
                loadList = systemLoadList;
                setSwitchTarget(4);
            }
        }
        // After a pause the prompt defaults to 1 and the screen is redrawn.
        if (event == 4 && wasPaused) {
            soundPrompt = 1;
            canDraw = true;
        }
    }

    private static void idle() {}

    private void handleSettings(int event) {
        if (event == 0) {
            menuDepth = 0;
            leaving = false;
            selection = 0;
            setScreen(-1, 0, false);
            setPath(6, pickupIdsShort, 6);
            cursorState = 1;
            cursorDelay = 0;
            canDraw = true;
            menuItems = new MediaEngine[3];
            for (int n = 0; n <= 2; n++) {
                // Each button's sprite source is chosen through spriteIds from layout column
                // 5, and its idle sequence comes from column 6.
                menuItems[n] = new MediaEngine(sprites[Callback.spriteIds[layouts[11][n][5]]], 0, 0);
                menuItems[n].setSequence(layouts[11][n][6], -1);
            }
            pressedButton = -1;
            wrappedText = sprites[CACHE_DIALOG].wrapText(new StringBuffer(getString(81)).toString(), 600);
            sprites[CACHE_DIALOG].measureText(wrappedText, null);
        }
        if (event == 3) {
            savedSelections[6] = selection;
            menuItems = null;
            menuSprites = null;
        }
        if (event == 1) {
            // While a button plays its press sequence (layout column 8), input is ignored and the
            // method returns early. Once that sequence is done, pressedButton is cleared so the
            // buttons react again.
            if (pressedButton != -1) {
                int target = getLevelValue(11, pressedButton, 8);
                if (menuItems[pressedButton].sequence == target) {
                    if (menuItems[pressedButton].isDone()) {
                        menuItems[pressedButton].advance(timeDelta);
                        pressedButton = -1;
                        return;
                    }
                    menuItems[pressedButton].advance(timeDelta);
                    return;
                }
                // On the first frame after a press only the sequence is switched; the rest of this
                // frame's handling still runs.
                menuItems[pressedButton].setSequence(target, 1);
            }
            for (int n = 0; n <= 2; n++) {
                if (pressedButton != n + 0) {
                    // Key n+1 held in input modes 0 or 2 shows the held frame (column 7);
                    // otherwise the idle frame (column 6) is shown.
                    if (buttonController.isButtonActive(n + 1) && (ButtonController.inputMode == 2 || ButtonController.inputMode == 0)) {
                        menuItems[n + 0].setSequence(getLevelValue(11, n + 0, 7), -1);
                    } else {
                        menuItems[n + 0].setSequence(getLevelValue(11, n + 0, 6), -1);
                    }
                }
                if (pressedButton == -1 && ButtonController.inputMode == 1) {
                    menuItems[n + 0].setSequence(getLevelValue(11, n + 0, 6), -1);
                }
            }
            for (int n = 0; n <= 2; n++) {
                menuItems[n].advance(timeDelta);
            }
            int action = findLastNegativeSlot();
            if (action == 19) {
                playSound(17, false);
                menuKind = 4;
                loadingTarget = 12;
                setSwitchTarget(12);
                return;
            }
            // Actions 7, 8 and 9 map to buttons 0, 1 and 2 through action - 7.
            if (action == 7 || action == 8 || action == 9) {
                if (action == 7) {
                    // musicOn is the music switch, shown under string
                    // 30. Turning it off stops the music; turning it on queues command 4.
                    if (musicOn) {
                        resetHighlight();
                        musicOn = false;
                    } else {
                        musicOn = true;
                        playSound(4, false);
                    }
                    saveSettings();
                } else if (action == 8) {
                    if (soundOn) {
                        soundOn = false;
                    } else {
                        soundOn = true;
                        resetHighlight();
                        MediaEngine.processAll();
                        playCue(19, 0);
                    }
                    saveSettings();
                } else if (action == 9) {
                    // Action 9 maps to selection 2, which is stored before leaving.
                    selection = action - 7;
                    menuKind = 4;
                    loadingTarget = 7;
                    savedSelections[6] = selection;
                    // Leaving is deferred: state 17 is entered only after the button's press
                    // animation has finished and pressedButton has been cleared.
                    leaving = true;
                    playSound(19, false);
                }
                pressedButton = 0 + (action - 7);
            }
            if (leaving && pressedButton == -1) {
                leaving = false;
                setSwitchTarget(17);
            }
        }
        if (event == 2) {
            clearScreen();
            sprites[CACHE_DIALOG].setPalette(1);
            sprites[CACHE_DIALOG].drawText(screenGraphics, new StringBuffer(getString(81)).toString(), screenWidth >> 1, 50, 3);
            sprites[CACHE_DIALOG].setPalette(0);
            processLayer(11);
            StringBuffer buffer = new StringBuffer().append(new StringBuffer(getString(30)).toString()).append(": ");
            String musicState;
            if (musicOn) {
                musicState = new StringBuffer(getString(34)).toString();
            } else {
                musicState = new StringBuffer(getString(35)).toString();
            }
            String musicLabel = buffer.append(musicState).toString();
            StringBuffer soundBuffer = new StringBuffer().append(new StringBuffer(getString(36)).toString()).append(": ");
            String soundState;
            if (soundOn) {
                soundState = new StringBuffer(getString(34)).toString();
            } else {
                soundState = new StringBuffer(getString(35)).toString();
            }
            String soundLabel = soundBuffer.append(soundState).toString();
            drawLabel(musicLabel, layouts[11][3], 0, 0, -1);
            drawLabel(soundLabel, layouts[11][4], 0, 0, -1);
        }
    }

    private static void drawMessage() {
        if (messageVisible) {
            sprites[CACHE_FONT].setPalette(0);
            // The message sits above the bottom margin by its own height. For example, 2 lines of
            // 24 px start at y 412.
            sprites[CACHE_FONT].drawText(screenGraphics, messageText, 20, 460 - messageLines * (sprites[CACHE_FONT].getLineHeight() + sprites[CACHE_FONT].getLineSpacing()), 20, 0, messageChars);
            // Characters are revealed one per frame, and the display timer counts down, only in
            // game state 16. In other states the message stays frozen but is still drawn.
            if (state == 16) {
                messageChars++;
            }
            if (messageChars >= messageText.length()) {
                messageChars = messageText.length();
                if (state == 16) {
                    messageTimer -= timeDelta;
                }
                if (messageTimer <= 0) {
                    messageVisible = false;
                }
            }
        }
    }

    private void handleOption(int event) {
        if (event == 0) {
            setPath(-1, optionItems, 3);
            setScreen(2, 0, false);
            setupButtons(1);
            optionChanged = false;
            switch (optionType) {
                case 1:
                    // Selection 0 means on and 1 means off, matching the order of the option
                    // items.
                    selection = musicOn ? 0 : 1;
                    titleId = 30;
                    break;
                case 2:
                    selection = vibrationOn ? 0 : 1;
                    titleId = 89;
                    break;
                case 4:
                    selection = soundOn ? 0 : 1;
                    titleId = 36;
                    break;
                default:
                    break;
            }
            selectOption(selection);
            optionArrow = new MediaEngine(sprites[CACHE_BUTTONS], 400, 60);
            optionArrow.setSequence(32, -1);
            cursorState = 1;
            cursorDelay = 300;
            canDraw = true;
        }
        if (event == 1) {
            navigateList();
            int action = findLastNegativeSlot();
            // Actions 18, 5 and 11 confirm the highlighted option; action 19 leaves without
            // changing it.
            if (action != 18 && action != 5 && action != 11) {
                if (action == 19) {
                    playSound(17, false);
                    startTransition(1);
                    menuKind = 4;
                    loadingTarget = 13;
                    cursorState = -1;
                    cursorDelay = 0;
                    titleId = optionItems[selection];
                }
            } else {
                startTransition(0);
                // The top four bits are masked off before comparing with 34 and 35, the same ids
                // used for the two switch states on the settings screen.
                if ((flagList[selection] & 0xfffffff) == 34) {
                    switch (optionType) {
                        case 1:
                            musicOn = true;
                            playCue(4, 0);
                            saveSettings();
                            break;
                        case 2:
                            playSound(19, false);
                            vibrationOn = true;
                            saveSettings();
                            // Vibration is throttled: it fires only once currentTime passes
                            // vibrateUntil, and each pulse blocks the next for 200 ms.
                            if (vibrationOn && vibrateUntil < currentTime) {
                                display.vibrate(300);
                                vibrateUntil = currentTime + 200L;
                            }
                            break;
                        case 4:
                            soundOn = true;
                            updateAudio();
                            MediaEngine.processAll();
                            playCue(19, 0);
                            saveSettings();
                            break;
                        default:
                            break;
                    }
                } else if ((flagList[selection] & 0xfffffff) == 35) {
                    switch (optionType) {
                        case 1:
                            resetHighlight();
                            musicOn = false;
                            saveSettings();
                            break;
                        case 2:
                            vibrationOn = false;
                            saveSettings();
                            break;
                        case 4:
                            soundOn = false;
                            saveSettings();
                            break;
                        default:
                            break;
                    }
                }
                menuKind = 4;
                loadingTarget = 13;
                cursorState = -1;
                cursorDelay = 0;
                titleId = optionItems[selection];
            }
            animateListSprites();
            updateTransition(true);
        }
        if (event == 2 && (canDraw || forceRedraw)) {
            clearScreen();
            drawMenu(flagList);
            optionArrow.apply();
            sprites[CACHE_DIALOG].setPalette(1);
            int labelId = -1;
            switch (optionType) {
                case 1:
                    labelId = 30;
                    break;
                case 2:
                    labelId = 89;
                    break;
                case 4:
                    labelId = 36;
                    break;
                default:
                    break;
            }
            sprites[CACHE_DIALOG].drawText(screenGraphics, new StringBuffer(getString(labelId)).toString(), 5, 35, 20);
            setClipFromRight(screenGraphics, 0, 0, screenWidth, screenHeight, true);
            canDraw = true;
        }
    }

    private static void releaseTooltip() {
        tooltipFrame = null;
        tooltipSprite = null;
    }

    private void handleLevelSelect(int event) {
        if (event == 0) {
            pendingLevel = -1;
            levelChosen = false;
            menuDepth = 0;
            selection = 0;
            setScreen(2, 0, false);
            // The number of level items is 1 when unlockedLevel is 0, otherwise unlockedLevel + 1
            // capped at 10, and never below 1. For example, 3 gives 4 and 12 gives 10.
            int count = unlockedLevel + 1;
            int capped = 10 < count ? 10 : count;
            int shown = unlockedLevel == 0 ? 1 : capped;
            int size = 1 > shown ? 1 : shown;
            int[] items = new int[size];
            for (int n = 0; n < size; n++) {
                items[n] = levelNameIds[n];
            }
            setPath(3, levelMenuItems, 3);
            cursorState = 1;
            cursorDelay = 0;
            canDraw = true;
            menuItems = new MediaEngine[9];
            for (int n = 0; n < 9; n++) {
                menuItems[n] = new MediaEngine(sprites[Callback.spriteIds[layouts[9][n][5]]], 0, 0);
                if (n != 0 && 1 != n) {
                    menuItems[n].setSequence(layouts[9][n][6], -1);
                } else {
                    menuItems[n].setSequence(layouts[9][n][6], -1);
                }
            }
            pressedButton = -1;
            pageStart = 0;
            if (selection >= 4 && selection <= 7) {
                pageStart = 4;
            } else if (selection >= 8) {
                pageStart = 8;
            }
            updatePageButtons();
            setMenuItem(0, true);
        }
        if (event == 3) {
            savedSelections[3] = selection;
            menuItems = null;
            menuSprites = null;
        }
        if (event == 1) {
            // buttons 7 and 8 page through the levels, 2 to 6 pick one
            if (pressedButton != -1 && (pendingLevel <= unlockedLevel || pressedButton == 7 || pressedButton == 8)) {
                int target = getLevelValue(9, pressedButton, 8);
                if (menuItems[pressedButton].sequence == target) {
                    if (menuItems[pressedButton].isDone()) {
                        if (pressedButton != 7 && pressedButton != 8) {
                            // The level index comes from the page start plus the button's offset
                            // from 2. For example, pageStart 4 with button 3 selects level 5.
                            selection = pageStart + (pressedButton - 2);
                            menuScene = false;
                            activeLevel = selection;
                            currentMode = levelModes[selection];
                            loadingTarget = 16;
                            loadList = levelLoadList;
                            setSwitchTarget(4);
                            updateAudio();
                        } else {
                            menuItems[pressedButton].setSequence(getLevelValue(9, pressedButton, 6), -1);
                        }
                        menuItems[pressedButton].advance(timeDelta);
                        pressedButton = -1;
                        return;
                    }
                    menuItems[pressedButton].advance(timeDelta);
                    return;
                }
                updatePageButtons();
                menuItems[pressedButton].setSequence(target, 1);
            }
            for (int n = 0; n < 7; n++) {
                if (pressedButton != n + 2) {
                    if (!buttonController.isButtonActive(n + 1) && (!buttonController.isButtonActive(11) || 8 != n + 2) && (!buttonController.isButtonActive(10) || 7 != n + 2)) {
                        menuItems[n + 2].setSequence(getLevelValue(9, n + 2, 6), -1);
                    } else {
                        menuItems[n + 2].setSequence(getLevelValue(9, n + 2, 7), -1);
                    }
                }
            }
            for (int n = 2; n < 9; n++) {
                menuItems[n].advance(timeDelta);
            }
            int action = findLastNegativeSlot();
            if (action == 19) {
                startTransition(1);
                releaseLevelSelect();
                playSound(17, false);
                setSwitchTarget(39);
                return;
            }
            // Action 17 pages forward and animates button 7; action 16 pages back and animates
            // button 8. Command 18 is queued only while the new start stays inside 0..8. For
            // example, 8 + 4 = 12 plays nothing and is clamped back to 8.
            if (action == 16 || action == 17) {
                if (action == 17) {
                    pageStart += 4;
                    pressedButton = 7;
                    if (pageStart <= 8) {
                        playSound(18, false);
                    }
                } else if (action == 16) {
                    pageStart -= 4;
                    pressedButton = 8;
                    if (pageStart >= 0) {
                        playSound(18, false);
                    }
                }
                if (pageStart < 0) {
                    pageStart = 0;
                } else if (pageStart > 8) {
                    pageStart = 8;
                }
                refreshLevelPage();
            }
            if (action == 7 || action == 8 || action == 9 || action == 10) {
                // Actions 9 and 10 press their button only when column 19 of layout rows 4 and 5
                // is non-zero.
                if ((action != 9 || getLevelValue(9, 4, 19) != 0) && (action != 10 || getLevelValue(9, 5, 19) != 0)) {
                    pressedButton = 2 + (action - 7);
                }
                // pendingLevel is checked against unlockedLevel on the following frames to decide
                // whether the press animation may run.
                pendingLevel = pageStart + (pressedButton - 2);
                playSound(19, false);
            }
        }
        if (event == 2) {
            processLayer(9);
        }
        if (event == 4 && musicOn) {
            setMenuItem(0, true);
        }
    }

/**
 * Screen handlers take an action code: 0 prepares the screen, 1 advances one tick and reads keys,
 * and 2 paints. Other codes are handled as each method shows.
 */
    /**
     * Fixed indices into sprites for the font, the dialog font, the results screen's sheet and the buttons' sheet.
     */
    private static final int CACHE_FONT = 118;
    private static final int CACHE_DIALOG = 119;
    private static final int CACHE_RESULTS = 60;
    private static final int CACHE_BUTTONS = 127;
    private static boolean gameStarted;
    public static int bonusTotal;
    public static int cycleTimer;
    static int gCount;
    private static boolean exitRequested;
    private static boolean diagMode;
    public static int coins;
    public static int rowOffset;
    private static boolean rewardGiven;
    private static boolean blinkState;
    private static boolean blinkOn;
    public static String title;
    public static boolean freshGame;
    public static int itemCount;
    static boolean bonusMode;
    public static int nextLevel;
    private static short cueIndex;
    private static PlayerState[] activeTracks;
    private static int delayTimer;
    private static int matchCount;
    private static int pairIndex;
    private static int lowThreshold;
    private static int highThreshold;
    private static int bonusTotalMax;
    private static int bonusMax;
    private static int panelHeight;
    private static int cursorDir;
    private static long lastTick;
    private static MediaEngine closeButton;
    private static int bestValue;
    private static MediaEngine focusSprite;
    private static MediaEngine[] channelSet;
    private static MediaEngine[] infoButtons;
    public static int levelHeight;
    public static int dialogType;
    private static byte[] data;
    public static int counter;
    static boolean drawPending;
    public static boolean thirdDifficultyUnlocked;
    static int[][] effectParams;
    public static int transitionType;
    public static int transitionFrame;
    public static int transitionLength;
    private static int activeButton;
    private static int rowHeight;
    private static int buttonDelay;
    private static int[] counterValues = new int[3];
    public static int lastStackIndex;
    private static int blinkX;
    private static int menuState;
    private int stepCounter;
    private int patternIndex;
    private int[] itemOffsets = new int[3];
    private boolean menuOpen;

    private static void buildRows()
    {
        int index = cutSceneBackgroundOption[currentRow];
        lastStackIndex = index;
        laneTimers[index] = 0;
        laneStates[index] = 0;
        laneTargets[index] = 0;
        dialogStates[index] = cutSceneCharId[currentRow];
        iconIds[index] = cutSceneTransition[currentRow];
        int width = iconIds[index] < 0 ? 400 : 320;
        Metrics metrics = sprites[CACHE_FONT];
        int code = dialogStates[index];
        title = metrics.wrapText(new StringBuffer(getString(code)).toString(), width - 15);
        int[] lengths = laneHeights;
        int length = title.length();
        int code2 = dialogStates[index];
        // Difference between the wrapped and unwrapped lengths, that is, how many characters
        // wrapping added to the text.
        lengths[index] = length - new StringBuffer(getString(code2)).toString().length();
        short[][] wrapped = laneShapes;
        Metrics metrics1 = sprites[CACHE_FONT];
        int code3 = dialogStates[index];
        wrapped[index] = metrics1.layoutText(new StringBuffer(getString(code3)).toString(), width - 15, false);
        laneWidths[index] = layerOffsets[index];
        // layoutText puts a line count in element 0 followed by three shorts per line, so
        // count*3+1 shorts are used; two lines give 7. The bank array is grown only when too short
        // and is otherwise reused, so its tail past total can hold stale values.
        int total = laneShapes[index][0] * 3 + 1;
        if (total > bankTable[index].length)
        {
            bankTable[index] = new short[total];
        }
        for (int n = 0; n < total; n++)
        {
            bankTable[index][n] = laneShapes[index][n];
        }
        // From here laneShapes[index] is the bank array, not the array layoutText returned, so
        // later wraps of this lane write into the same storage.
        laneShapes[index] = bankTable[index];
        laneColors[index] = 0;
        if (index == 2)
        {
            int v;
            // Only lane 2 sets the vertical offset: lines times font width plus height. bestValue
            // keeps the unpadded value; altBarHeight gets 23 more when under three lines, and
            // LAYER_SPEED more in bonus mode.
            altBarHeight = v = laneShapes[index][0] * (sprites[CACHE_FONT].getLineSpacing() + sprites[CACHE_FONT].getLineHeight());
            bestValue = v;
            if (laneShapes[index][0] < 3)
            {
                altBarHeight += 23;
            }
            if (bonusMode)
            {
                altBarHeight += LAYER_SPEED;
            }
        }
    }

    private static void buildLevelButtons(int level)
    {
        if (sprites[CACHE_BUTTONS] != null)
        {
            int visible = 3 < itemCount ? 3 : itemCount;
            buttonDelay = 0;
            // Scrolls the window so the chosen level is the last visible row. With 3 visible rows
            // and level 4, buttonDelay becomes 2 and rows 2..4 are shown.
            if (0 + visible - 1 < level)
            {
                buttonDelay = level - visible + 1;
            }
            // A set top bit in flagList marks an entry that cannot be chosen; the cursor and
            // scroll then fall back to the first entry.
            if ((flagList[selection] & 0x80000000) == 0x80000000)
            {
                selection = 0;
                buttonDelay = 0;
            }
            // Slot 0 is the header, slots 1..visible are the rows, and the last slot is the bottom
            // button, which is filled after the loop.
            channelSet = new MediaEngine[visible + 2];
            blinkState = false;
            // Centres the block vertically on the 480-pixel screen. Each row takes rowHeight+46,
            // and one more rowHeight is reserved.
            int y = (480 - (rowHeight + 46) * visible - rowHeight) >> 1;
            // Sideways stagger of the rows: 2 for one visible row, 4 for two or three. Even slots
            // shift right of centre, odd slots left.
            int step = 2 << (visible >> 1);
            int slot;
            for (slot = 0; slot < channelSet.length - 1; slot++)
            {
                channelSet[slot] = new MediaEngine(sprites[CACHE_BUTTONS], 0, 0);
                switch (slot)
                {

                    default:
                        if (slot % 2 == 0)
                        {
                            MediaEngine sprite = channelSet[slot];
                            sprite.positionX = step + 400;
                            sprite.positionY = y;
                            // slot-1 is the row within the window, so buttonDelay turns it into
                            // the flagList entry. A set top bit picks the alternate sequence.
                            if ((flagList[slot - 1 + buttonDelay] & 0x80000000) == 0x80000000)
                            {
                                channelSet[slot].setSequence('\026', -1);
                            }
                            else
                            {
                                channelSet[slot].setSequence('\f', -1);
                            }
                        }
                        else
                        {
                            MediaEngine sprite = channelSet[slot];
                            sprite.positionX = 400 - step;
                            sprite.positionY = y;
                            if ((flagList[slot - 1 + buttonDelay] & 0x80000000) == 0x80000000)
                            {
                                channelSet[slot].setSequence('\033', -1);
                            }
                            else
                            {
                                channelSet[slot].setSequence('\021', -1);
                            }
                        }
                        y += rowHeight + 46;
                        break;

                    case 0:
                        channelSet[slot].setSequence('\006', -1);
                        MediaEngine sprite = channelSet[slot];
                        sprite.positionX = 400;
                        sprite.positionY = y;
                        y += rowHeight + 31;
                        break;
                }
            }
            // Highlights the chosen row by moving its button to the next sequence.
            // level+1-buttonDelay skips the header slot.
            channelSet[level + 1 - buttonDelay].setSequence(channelSet[level + 1 - buttonDelay].sequence + 1, -1);
            // Takes back the last row gap before the bottom button is placed 31 below.
            y -= 46;
            channelSet[slot] = new MediaEngine(sprites[CACHE_BUTTONS], 0, 0);
            MediaEngine sprite = channelSet[slot];
            sprite.positionX = 400;
            sprite.positionY = y + 31;
            channelSet[slot].setSequence('\t', -1);
            cursorDir = 0;
            rewardGiven = false;
        }
    }

    private static void resetSlots()
    {
        // The lane slots are kept in states 12, 7, 17, 13 and 15, and reset in every other state.
        if (state != 12 && state != 7 && state != 17 && state != 13 && state != 15)
        {
            resetSlotIndex(0);
            resetSlotIndex(1);
            resetSlotIndex(2);
        }
    }

    private void updateScreen(int action)
    {
        if (action == 0)
        {
            System.gc();
            selection = 0;
            setScreen(-1, -1, false);
            delayTimer = 150;
            blinkOn = false;
            playSound(5, true);
            infoButtons = new MediaEngine[2];
            if (sprites[CACHE_BUTTONS] != null)
            {
                short top = layouts[5][0][3];
                infoButtons[0] = new MediaEngine(sprites[CACHE_BUTTONS], 400, top);
                infoButtons[0].setSequence(32, -1);
                int bottom = top + layouts[5][0][6];
                infoButtons[1] = new MediaEngine(sprites[CACHE_BUTTONS], 400, bottom);
                infoButtons[1].setSequence(33, -1);
            }
            for (int n = 0; n < 3; n++)
            {
                itemOffsets[n] = -800;
            }
            stepCounter = 0;
            menuState = 0;
            // Band 0 is above highThreshold, 3 is below lowThreshold, and 1 or 2 is above or below
            // their midpoint. '+' binds tighter than '>>', so the midpoint is (high+low)>>1.
            int bonusBand = PlayerState.bonus > highThreshold ? 0 : PlayerState.bonus < lowThreshold ? 3 : PlayerState.bonus > highThreshold + lowThreshold >> 1 ? 1 : 2;
            int timeBand = cycleTimer < parTime ? 0 : cycleTimer > slowTime ? 3 : cycleTimer < parTime + slowTime >> 1 ? 1 : 2;
            // The first band counts double. grade is the first index whose RANK_THRESHOLDS entry is
            // above sum, and 3 if none is.
            int sum = (RANK_POINTS[bonusBand] << 1) + RANK_POINTS[timeBand];
            int grade = 0;
            while (true)
            {
                if (grade >= RANK_THRESHOLDS.length)
                {
                    grade = 3;
                    break;
                }
                if (sum < RANK_THRESHOLDS[grade])
                {
                    break;
                }
                grade++;
            }
            patternIndex = grade;
            // Row 8 of layer 5 is drawn with frame field 6, so this shows the grade.
            layouts[5][8][6] = (short) RANK_BONUS[patternIndex];
            for (int n = 0; n < counterValues.length; n++)
            {
                counterValues[n] = 0;
            }
            // Clamped so the counters never count past the maximum shown after the slash.
            if (bonusTotal > bonusTotalMax)
            {
                bonusTotal = bonusTotalMax;
            }
            if (PlayerState.bonus > bonusMax)
            {
                PlayerState.bonus = bonusMax;
            }
            matchCount = 0;
            pairIndex = 0;
            setMenuItem(3, false);
            if (gameStarted)
            {
                // unlockedLevel only ever rises to the highest level reached. nextLevel becomes the next
                // level, capped at the last levelModes index, and both are saved.
                if (unlockedLevel < activeLevel + 1)
                {
                    unlockedLevel = activeLevel + 1;
                }
                nextLevel = activeLevel + 1;
                int maxLevel = levelModes.length - 1;
                nextLevel = maxLevel < nextLevel ? maxLevel : nextLevel;
                saveSettings();
            }
        }
        if (action == 1 && !exitRequested)
        {
            int key = findLastNegativeSlot();
            if (blinkOn)
            {
                // While blinkOn is set the panel shakes for 150 units of timeDelta time, then
                // restarts the timer for the next shake.
                if (delayTimer > 0)
                {
                    delayTimer -= timeDelta;
                }
                else
                {
                    blinkOn = false;
                    delayTimer = 150;
                }
            }
            // Result sequence: 0 starts, 1 slides the title in, 2 slides the rows in, 5 counts the
            // numbers up, 3 reveals the earned badges, and 4 waits for a key.
            switch (menuState)
            {
                case 0:
                    menuState = 1;
                    break;
                case 1:
                    layouts[5][1][14] = (short) PlayerState.stepToward(layouts[5][1][14], 0, 1, 2);
                    if (layouts[5][1][14] == 0)
                    {
                        menuState = 2;
                    }
                    break;
                case 2:
                    // Rows start four ticks apart: row r moves once stepCounter>>2 reaches r, and
                    // row 8 once stepCounter reaches 16.
                    for (int row = 0; row < 3 && row <= stepCounter >> 2; row++)
                    {
                        layouts[5][3 + (row << 1)][13] = (short) PlayerState.stepToward(layouts[5][3 + (row << 1)][13], 0, 1, 2);
                    }
                    if (stepCounter >> 2 > 3)
                    {
                        layouts[5][8][13] = (short) PlayerState.stepToward(layouts[5][8][13], 0, 1, 2);
                    }
                    if (layouts[5][8][13] == 0 && layouts[5][7][13] == 0)
                    {
                        menuState = 5;
                    }
                    stepCounter++;
                    break;

                case 3:
                    // Badges are revealed one at a time, and each finished badge starts a shake.
                    // pairIndex ends at the last revealed badge, matchCount-1, which the draw loop
                    // uses as its inclusive bound. With no badges it ends at -1.
                    if (pairIndex < 3 && !blinkOn)
                    {
                        layouts[5][9 + pairIndex][14] = (short) PlayerState.stepToward(layouts[5][9 + pairIndex][14], 100, 1, 2);
                        layouts[5][9 + pairIndex][15] = (short) PlayerState.stepToward(layouts[5][9 + pairIndex][15], 0, 1, 2);
                        layouts[5][9 + pairIndex][16] = (short) PlayerState.stepToward(layouts[5][9 + pairIndex][16], 0, 1, 2);
                        if (layouts[5][9 + pairIndex][15] == 0 && layouts[5][9 + pairIndex][16] == 0 && layouts[5][9 + pairIndex][14] == 100)
                        {
                            if (pairIndex < matchCount)
                            {
                                pairIndex++;
                                blinkOn = true;
                            }
                            if (pairIndex == matchCount)
                            {
                                pairIndex--;
                                menuState = 4;
                            }
                        }
                        break;
                    }
                    // While a shake runs the state waits, so key input only starts after the last
                    // shake ends.
                    if (!blinkOn)
                    {
                        menuState = 4;
                    }
                    break;
                case 5:
                    {
                        int done = 1;
                        for (int counterIndex = 0; counterIndex < 3; counterIndex++)
                        {
                            int target = 0;
                            switch (counterIndex)
                            {
                                case 0:
                                    target = bonusTotal;
                                    break;

                                case 1:
                                    target = PlayerState.bonus;
                                    break;

                                case 2:
                                    target = cycleTimer;
                                    break;
                            }
                            // Each counter steps toward its target every tick, and the badges wait
                            // until all three have arrived.
                            counterValues[counterIndex] = PlayerState.stepToward(counterValues[counterIndex], target, 1, 2);
                            if (counterValues[counterIndex] != target)
                            {
                                done = 0;
                            }
                        }
                        if (done != 0)
                        {
                            // A badge is earned for more than half of bonusTotalMax, for more than half
                            // of bonusMax, and for a time within parTime.
                            if (bonusTotal << 1 > bonusTotalMax)
                            {
                                matchCount++;
                            }
                            if (PlayerState.bonus << 1 > bonusMax)
                            {
                                matchCount++;
                            }
                            if (cycleTimer <= parTime)
                            {
                                matchCount++;
                            }
                            menuState = 3;
                            if (matchCount > 0)
                            {
                            }
                        }
                        break;
                    }

            }
            if (menuState != 4)
            {
                return;
            }
            // Keys 11 and 5 confirm. The next state depends on whether the current level comes
            // before the last levelOrder entry.
            if (menuState == 4 && (key == 11 || key == 5))
            {
                playSound(19, false);
                if (gameStarted)
                {
                    if (currentMode < levelModes[levelModes.length - 1])
                    {
                        loadList = nextLevelLoadList;
                        loadingTarget = 16;
                    }
                    else
                    {
                        loadList = unloadLoadList;
                        loadingTarget = 42;
                    }
                }
                else
                {
                    loadList = unloadLoadList;
                    loadingTarget = 6;
                }
                setSwitchTarget(4);
                PlayerState.resetPlayer();
            }
        }
        if (action == 2)
        {
            clearScreenBlue();
            int offsetX = 0;
            int offsetY = 0;
            // While shaking, the numbers and badges are drawn at a random offset of 2 to 8 pixels.
            if (blinkOn)
            {
                offsetX = randomInRange(2, 8);
                offsetY = randomInRange(2, 8);
            }
            if (layouts[5] != null)
            {
                short[] panel = layouts[5][0];
                int x0 = panel[2] + 0;
                int y0 = panel[3] + 0;
                short w = panel[5];
                short h = panel[6];
                int r = panel[8] & 0xff;
                int g = panel[9] & 0xff;
                int b = panel[10] & 0xff;
                int alpha = panel[7] & 0xff;
                // The panel colour is packed as ARGB from the bytes in fields 7..10. Alpha 0 skips
                // the fill, 255 fills directly, and anything else goes through drawPanel for
                // blending.
                int color = alpha << 24 | r << 16 | g << 8 | b;
                if (alpha != 0)
                {
                    if (alpha == 255)
                    {
                        screenGraphics.setColor(color);
                        fillRectFromRight(screenGraphics, x0, y0, w, h);
                    }
                    else
                    {
                        fillRegion(x0, y0, w, h, color);
                    }
                }
                drawLabel(new StringBuffer(getString(171)).toString(), layouts[5][1], 0, 0, 1);
            }
            for (int row = 0; row < 3; row++)
            {
                int x = layouts[5][row + 9][2] + offsetX;
                int y = layouts[5][row + 9][3] + offsetY;
                short frame = layouts[5][row + 8][6];
                sprites[CACHE_RESULTS].drawFrame(screenGraphics, frame, x, y, 0, 0, 0);
            }
            for (int labelIndex = 0; labelIndex < labelKeys.length; labelIndex++)
            {
                int key = labelKeys[labelIndex];
                // Label row 2+2i holds each title and row 3+2i its "value/max" text. Alignment 3
                // instead of 4 marks a goal that was met, using the same tests as the badges.
                drawLabel(new StringBuffer(getString(key)).toString(), layouts[5][2 + (labelIndex << 1)], offsetX, offsetY, 0);
                String text = "";
                int align = 4;
                switch (labelIndex)
                {

                    case 1:
                        {
                            String prefix = new StringBuffer().append("").append(formatNumber(counterValues[1])).toString();
                            text = new StringBuffer().append(prefix).append("/").append(formatNumber(bonusMax)).toString();
                            if (counterValues[1] << 1 > bonusMax)
                            {
                                align = 3;
                            }
                            break;
                        }
                    case 2:
                        {
                            String prefix = new StringBuffer().append("").append(formatTime(counterValues[2])).toString();
                            text = new StringBuffer().append(prefix).append("/").append(formatTime(parTime)).toString();
                            if (counterValues[2] <= parTime)
                            {
                                align = 3;
                            }
                            break;
                        }
                    case 0:
                        {
                            String prefix = new StringBuffer().append("").append(formatNumber(counterValues[0])).toString();
                            text = new StringBuffer().append(prefix).append("/").append(formatNumber(bonusTotalMax)).toString();
                            if (counterValues[0] << 1 > bonusTotalMax)
                            {
                                align = 3;
                            }
                            break;
                        }
                }
                drawLabel(text, layouts[5][3 + (labelIndex << 1)], offsetX, offsetY, align);
            }
            if (matchCount > 0 && (menuState == 3 || menuState == 4))
            {
                for (int row = 0; row <= pairIndex; row++)
                {
                    int x = layouts[5][row + 9][2];
                    int y = layouts[5][row + 9][3];
                    short dx = layouts[5][row + 9][15];
                    short slide = layouts[5][row + 9][14];
                    // A badge shakes only once it has finished sliding in.
                    if (slide == 100)
                    {
                        x += offsetX;
                        y += offsetY;
                    }
                    if (slide != 100)
                    {
                        beginSpriteEffect(13, false);
                        effectParams[13][1] = slide;
                    }
                    sprites[CACHE_RESULTS].drawFrame(screenGraphics, 1, x + dx, y, 0, 0, 0);
                    if (soundOn && slide == 500)
                    {
                        if (musicOn)
                        {
                            if (MediaEngine.getCurrentSound(0) == '\u002c')
                            {
                                MediaEngine.stopChannel(0);
                            }
                            playSound(44, false);
                        }
                        else
                        {
                            playCue(44, 0);
                        }
                    }
                    if (slide != 100)
                    {
                        endSpriteEffect(13, false);
                    }
                }
            }
            // Bit 0x200 of the millisecond clock flips every 512 ms, so the prompt blinks about
            // once a second.
            if (menuState == 4 && (System.currentTimeMillis() & 0x200L) != 0L)
            {
                drawLocalizedText(49, 0, 1, 0, 0);
            }
        }
        if (action == 3 && checkAudioSupport())
        {
            updateAudio();
        }
    }

    private static void drawBlinkingText()
    {
        // Drawn steadily while the text is away from x=400, and blinking once it sits at the
        // centre. Anchor 17 is HCENTER|TOP.
        if (state == 16 && (blinkX != 400 || ((System.currentTimeMillis() & 0x200L) != 0L ? 1 : 0) != 0))
        {
            sprites[CACHE_FONT].setPalette(0);
            sprites[CACHE_FONT].drawText(screenGraphics, new StringBuffer(getString(123)).toString(), blinkX, 240, 17);
        }
    }

    private void refreshOnKey(int action)
    {
        // Clears only when drawing is enabled or a redraw is forced.
        if (action == 2 && (canDraw || forceRedraw))
        {
            clearScreenBlue();
        }
    }

    private static void clearScreen()
    {
        // Fills the fixed 800x480 area, not screenWidth by screenHeight.
        screenGraphics.setColor(0);
        fillRectFromRight(screenGraphics, 0, 0, 800, 480);
    }

    private void updateMenu(int action)
    {
        if (action == 0)
        {
            menuOpen = false;
            buttonDelay = 0;
            selection = 0;
            setScreen(2, 0, false);
            if (!thirdDifficultyUnlocked)
            {
                // While the third difficulty is locked, the difficulty is capped at 1.
                difficulty = difficulty < 1 ? difficulty : 1;
            }
            selection = difficulty;
            cursorState = 1;
            cursorDelay = 0;
            canDraw = true;
            menuItems = new MediaEngine[6];
            for (int item = 0; item < 6; item++)
            {
                // Each button takes its sprite sheet from spriteIds via layer 10 field 5, and its
                // idle sequence from field 6.
                menuItems[item] = new MediaEngine(sprites[Callback.spriteIds[layouts[10][item][5]]], 0, 0);
                if (item != 0 && 1 != item)
                {
                    menuItems[item].setSequence(layouts[10][item][6], -1);
                }
                else
                {
                    menuItems[item].setSequence(layouts[10][item][6], -1);
                }
            }
            activeButton = -1;
        }
        if (action == 3)
        {
            // Keeps the cursor and drops the button references when the screen is left.
            savedSelections[3] = selection;
            menuItems = null;
            channelSet = null;
        }
        if (action == 1)
        {
            // While a button plays its press sequence (field 8), input is ignored until the
            // sequence ends.
            if (activeButton != -1)
            {
                int targetSequence = getLevelValue(10, activeButton, 8);
                if (menuItems[activeButton].sequence == targetSequence)
                {
                    if (menuItems[activeButton].isDone())
                    {
                        menuItems[activeButton].advance(timeDelta);
                        activeButton = -1;
                        return;
                    }
                    menuItems[activeButton].advance(timeDelta);
                    return;
                }
                menuItems[activeButton].setSequence(targetSequence, 1);
            }
            // Buttons 2..5 show their hover sequence (field 7) while the matching control 1..4 is
            // active, and their idle one otherwise.
            for (int item = 0; item < 4; item++)
            {
                if (activeButton != item + 2)
                {
                    if (buttonController.isButtonActive(item + 1))
                    {
                        menuItems[item + 2].setSequence(getLevelValue(10, item + 2, 7), -1);
                    }
                    else
                    {
                        menuItems[item + 2].setSequence(getLevelValue(10, item + 2, 6), -1);
                    }
                }
            }
            for (int item = 2; item < 6; item++)
            {
                menuItems[item].advance(timeDelta);
            }
            int key = findLastNegativeSlot();
            // Key 19 backs out to the screen that opened this menu.
            if (key == 19)
            {

                startTransition(1);
                clearSlots();
                playSound(17, false);
                setSwitchTarget(previousState);
                return;
            }
            // Keys 7..9 choose slots 0..2 through buttons 2..4.
            if (key == 7 || key == 8 || key == 9)
            {
                menuOpen = true;
                activeButton = 2 + (key - 7);

                // Opened from state 39, picking a slot starts a new game from the first level. The
                // second assignment overrides the first, so play starts at levelOrder[0].
                if (previousState == 39)
                {
                    freshGame = false;
                    nextLevel = 0;
                    activeLevel = 0;
                    resetState(false);
                    difficulty = activeButton - 2;
                    saveSettings();
                    currentMode = levelModes[selection];
                    currentMode = levelModes[nextLevel];
                    menuScene = false;
                    loadingTarget = 16;
                    loadList = levelLoadList;
                    updateAudio();
                }
                else
                {
                    difficulty = activeButton - 2;
                    saveSettings();
                }
            }
            if (key == 7 || key == 8 || key == 9)
            {
                playSound(19, false);
            }
            // The screen is left only after the press sequence has finished and activeButton has
            // gone back to -1.
            if (menuOpen && activeButton == -1)
            {
                menuOpen = false;
                if (previousState == 39)
                {
                    setSwitchTarget(4);
                }
                else
                {
                    setSwitchTarget(previousState);
                }
            }
            // With nothing hovered, the button of the saved difficulty shows its selected sequence.
            if (activeButton == -1 && !buttonController.isButtonActive(1) && !buttonController.isButtonActive(2) && !buttonController.isButtonActive(3))
            {
                if (difficulty + 2 == 2)
                {
                    menuItems[2].setSequence(17, -1);
                }
                else if (difficulty + 2 == 3)
                {
                    menuItems[3].setSequence(20, -1);
                }
                else
                {
                    menuItems[4].setSequence(23, -1);
                }
            }
        }
        if (action == 2)
        {
            processLayer(10);
        }
        if (action == 4 && musicOn)
        {
            setMenuItem(0, true);
        }
    }

    private static void drawWipe()
    {
        // Wipe width is the part of the 800-pixel screen covered at this step. Type 10 shrinks as
        // cursorX counts down, and the others grow. For type 9 the divisor is one less, so with
        // length 10 the cover reaches 9*800/9 = 800 on the last step. transitionLength must be
        // nonzero, and above 1 for type 9.
        int width = (transitionType == 10 ? transitionFrame : transitionLength - transitionFrame) * 800 / (transitionLength - (transitionType == 9 ? 1 : 0));
        screenGraphics.setColor(0);
        fillRectFromRight(screenGraphics, 0, 0, width, 480);
        int remaining;
        // The wipe ends only when cursorX reaches exactly 0, so it must start positive.
        transitionFrame = remaining = transitionFrame - 1;
        if (remaining == 0)
        {
            transitionType = -1;
        }
    }

    private static void updateLoading(int action)
    {
        if (action == 0)
        {
            bodyText = new StringBuffer(getString(175)).toString();
            bodyText = sprites[CACHE_DIALOG].wrapText(bodyText, 780);
            layoutText(false);
            setScreen(-1, -1, false);
            menuKind = 0;
            cursorDelay = 0;
            cursorState = 1;
            dialogType = -1;
        }
        if (action == 1)
        {
            int key = findLastNegativeSlot();
            if (key == 11 || key == 5)
            {
                setSwitchTarget(44);
            }
            updateTransition(false);
        }
        if (action == 2)
        {
            // Bar width is the fraction cursorDelay/300 of the screen, centred. With 150 on an
            // 800-pixel screen it is 400 wide at x=200.
            int barWidth = screenWidth * cursorDelay / 300;
            int barX = screenWidth - barWidth >> 1;
            int barH = screenHeight;
            setClipFromRight(screenGraphics, barX, 0, barWidth, barH, true);
            drawPanel(true);
            sprites[CACHE_DIALOG].setPalette(0);
            // Centres a panel of panelHeight on the 480-pixel screen and starts the text 20 below
            // its top.
            int textY = (480 - panelHeight >> 1) + 20;
            Metrics lm = sprites[CACHE_DIALOG];
            Graphics graphics = screenGraphics;
            String text = bodyText;
            lm.drawText(graphics, text, screenWidth >> 1, textY, 17, 0, text.length());
            sprites[CACHE_DIALOG].measureText(new StringBuffer(getString(6)).toString(), null);
            if ((System.currentTimeMillis() & 0x200L) != 0L)
            {
                drawLocalizedText(49, 0, 1, 0, 0);
            }
        }
    }

    private static void fillWhite()
    {
        // 16777215 is 0xFFFFFF, which is white.
        screenGraphics.setColor(16777215);
        fillRectFromRight(screenGraphics, 0, 0, 800, 480);
    }


/**
 * The game's main canvas.
 */
	static int currentScene;
	public static int mapOffsetY;
	public static int currentScreen;
	public static int currentLevel;
	private static int[] trackTime;
	public static int cursor;
	public static int altBarHeight;
	private static boolean fireHeld;
	private static boolean cinematicLoaded;
	static int hoverIndex;
	private static int[] accX;
	private static int[] accY;
	static int animTick;
	private static long frameStartTime;
	private static InputStream dataStream;
	private static RecordStore recordStore;
	private static short headerId;
	private static byte[] cinematicData;
	private static short[] layoutData;
	private static boolean[] sectionLoaded;
	private static String[][] stringTable;
	private static boolean bossFight;
	private static int mapWidth;
	private static int mapHeight;
	private static int[] colorTable;
	private static int[] chunkIds;
	private static int[] chunkSizes;
	private static int currentCell;
	private static short checksumSeed;
	private static int screenState;
	private static int bannerOffset;
	private static int textLimit;
	private static int firstLine;
	private static int lastArg;
	private static int loadMode;
	private static int bytesLoaded;
	private static int readLimit;
	private static int textWaitTicks;
	private static int charIndex;
	private static int layoutScale;
	private static int waitTicks;
	private static int counterTicks;
	private static int barHeight;
	private static int layoutY;
	private static byte[][] chunkData;
	private static byte[] cinematicTrackCounts;
	private static int[][] chunkTables;
	private static short[] textLayout;
	static int lives;
	private static MediaEngine menuSprite;
	private static short[] headerValues;
	private static String bannerText;
	private static byte[] values;
	private static byte[] resourceBytes;
	private static byte[] skipBuffer;
	private static byte[] readBuffer;
	static int modeValue;
	static boolean cinematicDone;
	public static boolean redrawRequested;
	public static boolean soundMuted;
	public static boolean needsRedraw;
	private static int flagCount = 25;
	private static int lastSection;
	private static byte[] slotValues;
	private static boolean levelLoaded;
	private static int popupId;
	static int skillLevel;
	// a message's text start in its box (163 to 638): 45 in from the left for the 385 px wrap, 80 more beside an icon
	private static int maxHeightBar = 288;
	private static int leftX = 208;
	private static boolean adFlag;
	private static byte noticeShown;
	private int pendingInput;

	/**
	 * Runs the scrolling text screen: first scrolls the intro text, then the
	 * version text, and leaves when both have scrolled past or on request.
	 */
	private void runScreenStep(final int step) {
		if (step == 0) {
			final MediaEngine vC;

			screenState = 1;
			createBars(popupId);
			setScreen(-1, 0, false);
			setupButtons(1);
			bodyText = new StringBuffer(getString(172)).toString();
			bodyText = new StringBuffer().append(bodyText).append("\n")
					.append(new StringBuffer(getString(173)).toString()).toString();
			// String 180 is appended only the first time. The flag is saved so later visits leave
			// it out.
			if (!bonusUnlocked) {
				bodyText = new StringBuffer().append(bodyText).append("\n")
						.append(new StringBuffer(getString(180)).toString()).toString();
				bonusUnlocked = true;
				saveSettings();
			}
			bodyText = sprites[CACHE_DIALOG].wrapText(bodyText, 780);
			currentCell = 240;
			savedSelections[0] = 0;
			if (sprites[126] != null) {
				menuSprite = vC = new MediaEngine(sprites[126], 400, 240);
				vC.setSequence(43, -1);
			}
			textLimit = 999;
			bannerOffset = 0;
			firstLine = 0;
			setMenuItem(0, true);
		}
		if (step == 3) {
			if (igpEnabled) {
				resumeScreen();
			}
		}
		if (step == 1) {
			// Slot 19 leaves the screen at once, going to screen 43 when igpEnabled is set and to
			// screen 6 otherwise.
			if (findLastNegativeSlot() == 19) {
				startTransition(0);
				playSound(19, false);
				if (igpEnabled) {
					setSwitchTarget(43);
				} else {
					setSwitchTarget(6);
				}
			}
			if (1 == screenState) {
				// State 1 scrolls the intro text up from 240 until currentCell drops below
				// -bannerOffset, which is 0 in this state. The version text then replaces it.
				if (currentCell >= -bannerOffset) {
					// Holding the button scrolls faster.
					if ((ButtonController.inputMode == 2 || ButtonController.inputMode == 0)
							&& !buttonController.isButtonActive(13)) {
						currentCell -= 8;
					}
					currentCell -= 4;
				} else {
					bodyText = null;
					bodyText = new StringBuffer(getString(164)).toString();
					bodyText = sprites[CACHE_FONT].wrapText(bodyText, 770);
					final String version = midlet.getAppProperty("MIDlet-Version");
					String[] tmp = new String[1];
					tmp[0] = version;
					bodyText = formatString(bodyText, tmp);
					layoutData = sprites[CACHE_FONT].layoutText(bodyText, 800, false);
					bodyLineCount = layoutData[0];
					// The start position is 480 plus half the text height, so the text begins
					// below the screen. For example, 10 lines of height 20 with spacing 4 give 480
					// + 120 = 600. Scrolling stops below -600 + 480 = -120.
					bannerOffset = 480 + ((bodyLineCount * (sprites[CACHE_FONT].getLineHeight() + sprites[CACHE_FONT].getLineSpacing())) >> 1);
					currentCell = bannerOffset;
					screenState = 2;
				}
			} else if (2 == screenState) {
				if (currentCell >= -bannerOffset + 480) {
					if ((ButtonController.inputMode == 2 || ButtonController.inputMode == 0)
							&& !buttonController.isButtonActive(13)) {
						currentCell -= 8;
					}
					currentCell -= 4;
				} else {
					if (igpEnabled) {
						setSwitchTarget(43);
					} else {
						setSwitchTarget(6);
					}
				}
			}
		}
		if ((step == 2) && (canDraw || forceRedraw)) {
			setClipFromRight(screenGraphics, 0, 65, 800, 355, true);
			if (2 == screenState) {
				final int rightX = 400, midY = currentCell;
				sprites[CACHE_FONT]
						.drawTextLines(screenGraphics, bodyText, layoutData, rightX, midY, firstLine, textLimit, 3, -1, false);
			} else if ((1 == screenState) || (screenState == 3)) {
				final int rightX = 400, midY = currentCell;
				sprites[CACHE_DIALOG].setPalette(1);
				sprites[CACHE_DIALOG].drawText(screenGraphics, bodyText, rightX, midY, 3);
			}
			setClipFromRight(screenGraphics, 0, 0, 800, 480, true);
			if (2 == screenState) {
				menuSprite.positionX = 400;
				menuSprite.positionY = 310;
				menuSprite.apply();
			}
			drawPanel(false);
		}
		if (step == 4) {
			if (levelLoaded) {
				setMenuItem(0, true);
			}
		}
	}

	private void enterFullScreen() {
		setFullScreenMode(true);
		if (display != null) {
			// The canvas is made current only when it is not current already.
			if (display.getCurrent() != this) {
				display.setCurrent(this);
			}
		}
	}

	/**
	 * Runs the mode selection screen: animates its buttons and, once a
	 * pressed button's animation has finished, starts play or opens the
	 * chosen screen.
	 */
	private void updateGameplay(final int step) {
		int value;

		if (step == 0) {
			pendingInput = -1;
			menuIndex = 0;
			selection = 0;
			setScreen(2, 0, false);
			setPath(2, SPECIAL_IDS, 3);
			if (freshGame) {
				if (lives == 0) {
					hideMenuItem(74, true);
				}
			}
			cursorState = 1;
			cursorDelay = 0;
			canDraw = true;
			gameStarted = true;
			menuItems = new MediaEngine[5];
			for (int ii = 0; ii < 5; ii++) {
				menuItems[ii] = new MediaEngine(sprites[Callback.spriteIds[layouts[12][ii][5]]],
						0, 0);
				if (ii == 0 || 1 == ii) {
					menuItems[ii].setSequence(layouts[12][ii][6], -1);
				} else {
					menuItems[ii].setSequence(layouts[12][ii][6], -1);
				}
			}
			activeButton = -1;
			skillLevel = 0;
			setMenuItem(0, true);
		}
		if (step == 3) {
			// The cursor is kept in savedSelections[3] before the layers are dropped.
			savedSelections[3] = selection;
			menuItems = null;
			channelSet = null;
		}
		if (step == 1) {
			if (resetRequested) {
				resetRequested = false;
				cursorDelay = 0;
				cursorState = 1;
				if (dialogId == 53 && dialogChoice == 1) {
					resetState(false);
					setSwitchTarget(14);
				}
				if (dialogId == 53 && dialogChoice == 0) {
					menuItems[2].setSequence(16, 1);
				}
			} else {
				if (activeButton != -1) {
					value = getLevelValue(12, activeButton, 8);
					// Column 8 holds the pressed sequence. Until it finishes, only that layer
					// advances and the rest of the update is skipped.
					if (menuItems[activeButton].sequence == value) {
						if (menuItems[activeButton].isDone()) {
							// For example, skillLevel 0 with layer 3 gives selection 1.
							selection = skillLevel + (activeButton - 2);
							if (pendingInput == 7) {
								// With nextLevel at or below 0 on a fresh game, play starts directly in
								// mode UNLOCK_LEVELS[0]. Otherwise stage 53 loads and the result is
								// handled on a later tick through resetRequested.
								if ((nextLevel <= 0) && freshGame) {
									nextLevel = 0;
									activeLevel = 0;
									currentMode = UNLOCK_LEVELS[nextLevel];
									loadingTarget = 16;
									loadList = levelLoadList;
									setSwitchTarget(14);
								} else {
									loadLevel(53, 0, false, false);
									resetScene();
									cursorDelay = 0;
									dialogOpen = true;
									resetRequested = true;
								}
							} else if (pendingInput == 8) {
								setSwitchTarget(38);
							}
							menuItems[activeButton].advance(timeDelta);
							activeButton = -1;
							return;
						}
						menuItems[activeButton].advance(timeDelta);
						return;
					}
					menuItems[activeButton].setSequence(value, 1);
				}
				for (int ii = 0; ii < 3; ii++) {
					// Layers 2 to 4 follow buttons 1 to 3. Column 7 is the active look and column
					// 6 the idle look, except on the layer currently playing its press.
					if (activeButton != (ii + 2)) {
						if (buttonController.isButtonActive(ii + 1)) {
							menuItems[ii + 2].setSequence(getLevelValue(12, ii + 2, 7), -1);
						} else {
							menuItems[ii + 2].setSequence(getLevelValue(12, ii + 2, 6), -1);
						}
					}
				}
				for (int ii = 2; ii < 5; ii++) {
					menuItems[ii].advance(timeDelta);
				}
				int id;
				if ((id = findLastNegativeSlot()) == 19) {
					startTransition(1);
					clearSlots();
					playSound(17, false);
					setSwitchTarget(6);
					return;
				}
				if (id == 7 || id == 8) {
					pendingInput = id;
					// Input 7 selects button layer 2 and input 8 selects layer 3. The chosen layer
					// plays its pressed sequence before any action runs.
					activeButton = (2 + (id - 7));
					playSound(19, false);
				}
			}
		}
		if (step == 2) {
			if (!dialogOpen) {
				processLayer(12);
			} else {
				processLayer(2);
				final int i = 38;
				sprites[126].drawModule(screenGraphics, i, 401, 315, 0, 0, 0);
			}
		}
		if (step == 4) {
			if (levelLoaded) {
				setMenuItem(0, true);
			}
		}
	}

	/**
	 * Reads the current section's color entries, each as a little-endian
	 * 32-bit int.
	 */
	private static void loadColorTable() {
		int nn;

		// The entry count comes from the gap between this section's header offset and the next
		// one; the last section uses headerId as its end. The array holds that gap plus one
		// entries.
		if (readLimit == (checksumSeed - 1)) {
			nn = headerId - headerValues[readLimit];
		} else {
			nn = headerValues[readLimit + 1] - headerValues[readLimit];
		}
		colorTable = new int[nn + 1];
		for (int ii = 0; ii < (nn + 1); ii++) {
			final int b = (readByte()) & 0xFF;
			final int g = (readByte()) & 0xFF;
			final int r = (readByte()) & 0xFF;
			final int a = (readByte()) & 0xFF;
			// Bytes arrive as blue, green, red, alpha. For example, 0x10, 0x20, 0x30, 0xFF becomes
			// 0xFF302010.
			colorTable[ii] = b | g << 8 | r << 16 | a << 24;
		}
	}

	/**
	 * Frees the sections used by a channel and ends any cinematic state it
	 * was running.
	 */
	private static void resetTask(final int i) {
		channelTrack[i] = -1;
		// Frees channelTime[i] consecutive sections, starting at channelTimer[i].
		for (int ii = 0; ii < channelTime[i]; ii++) {
			unloadSectionEntry(channelTimer[i] + ii);
		}
		if (cinematicSkipped) {
			if (!anyFlagActive()) {
				setScreen(-1, -2, false);
			}
			resetScene();
			cinematicSkipped = false;
		}
		if (adFlag) {
			if (cinematicId != 3429) {
				resetScene();
				adFlag = false;
			}
		}
		if (currentMode == 6) {
			if (cinematicId == 1978) {
				resetScene();
			}
		}
		// Cleared last because the checks above still compare against the old cinematic id.
		cinematicId = -1;
	}

	private static void releaseResources() {
		closeStream();
		// The resource bytes are kept in load modes other than 3.
		if (loadMode == 3) {
			resourceBytes = null;
		}
		System.gc();
	}

	/**
	 * Marks the section at index {@code channel} as no longer loaded and
	 * deactivates/clears any actor attached to it.
	 */
	private static void unloadSectionEntry(final int channel) {
		sectionLoaded[channel] = false;
		PlayerState actor;
		if ((actor = actors[channel]) != null) {
			// The actor is deactivated before its slot is cleared. The track slot is cleared even
			// when no actor was attached.
			actor.deactivate();
		}
		actors[channel] = null;
		activeTracks[channel] = null;
	}

	/**
	 * Closes the data stream, if open, and resets the byte counter.
	 */
	private static final void closeStream() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception ex) {
			}
			dataStream = null;
		}
		// The counter is reset even when no stream was open. A failure on close is ignored and the
		// stream is dropped anyway.
		bytesLoaded = 0;
	}

	/**
	 * Prepares a timed banner message from the given string id.
	 */
	private static void loadDataFile(final int id) {
		// Skipped once the cinematic is done. The banner waits 2000 ticks and restarts its
		// character reveal at 0.
		if (!cinematicDone) {
			bossFight = true;
			bannerText = new StringBuffer(getString(id)).toString();
			bannerText = sprites[CACHE_FONT].wrapText(bannerText, 760);
			textWaitTicks = 2000;
			charIndex = 0;
			textLayout = sprites[CACHE_FONT].layoutText(bannerText, 400, false);
			lineRowOffset = textLayout[0];
		}
	}

	/**
	 * Closes the currently opened record store, if any.
	 */
	private static void closeRecordStore() {
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreException e) {
			}
			// A failure on close is ignored and the reference is dropped anyway.
			recordStore = null;
		}
	}

	/**
	 * Ticks one message lane: slides it into place, reveals its text page by
	 * page, and in interactive mode moves on to the next message when the
	 * player confirms.
	 */
	private static void updateSlot(final int slot) {
		// The lane slides toward laneWidths[slot]. Text starts revealing, 2 characters per tick,
		// only once both the slide and the scroll target have arrived.
		laneOffsets[slot] = PlayerState.stepToward(laneOffsets[slot], laneWidths[slot], 1, 2);
		if (dialogVisible) {
			final int barWidth = laneStates[slot] * (sprites[CACHE_FONT].getLineHeight() + sprites[CACHE_FONT]
					.getLineSpacing());
			laneTargets[slot] = PlayerState.stepTowardSum(laneTargets[slot], barWidth, 0, 1, 2);
			if ((laneTargets[slot] == barWidth) && (laneOffsets[slot] == laneWidths[slot])) {
				laneTimers[slot] += 2;
			}
			if (laneShapes[slot] != null) {
				// nn is the last line of the current page: (page + 1) * layoutScale, capped at the
				// total line count in laneShapes[slot][0]. For example, page 0 with layoutScale 3
				// and 7 lines gives 3. Slot 2 always uses the whole text.
				int nn = Math.min((laneColors[slot] + 1) * (layoutScale), laneShapes[slot][0]);
				int kk = laneHeights[slot];
				if (slot == 2) {
					nn = laneShapes[slot][0];
				}
				if ((laneTimers[slot]) > (laneShapes[slot][nn * 3 - 2] + kk)) {
					laneTimers[slot] = laneShapes[slot][nn * 3 - 2] + kk;
					waitTicks += timeDelta;
				} else {
					waitTicks = 0;
				}
				if (!bonusMode) {
					// In non-interactive mode, a fully shown page moves to the next page after
					// more than 2500 ticks of waiting. The last page never advances.
					if ((waitTicks > 2500) && (nn != laneShapes[slot][0])) {
						laneColors[slot] += 1;
						laneStates[slot] += layoutScale;
						laneTargets[slot] = laneStates[slot] * (sprites[CACHE_FONT].getLineHeight() + sprites[CACHE_FONT]
								.getLineSpacing());
					}
				}
			}
			if (!bonusMode) {
				if (slot == cutSceneBackgroundOption[currentRow]) {
					// The current row's lane closes once its last page is fully revealed and
					// counterTicks passes the limit. The limit is lastArg for slot 2 and 2500
					// otherwise.
					if ((laneTimers[slot]) == (laneShapes[slot][(laneShapes[slot][0]) * 3 - 2] + laneHeights[slot])) {
						counterTicks += timeDelta;
						final int aa = (slot == 2) ? lastArg : 2500;
						if (counterTicks > aa) {
							cinematicStep = 0;
							dialogVisible = false;
							needsRedraw = false;
							laneWidths[0] = LAYER_STARTS[0];
							laneWidths[1] = LAYER_STARTS[1];
						}
					}
				}
			} else {
				final int aa = findActiveFlag();
				boolean finish = false;
				// In section 5, flag 19 ends the whole message sequence and sends both lanes off
				// screen at -240.
				if (lastSection == 5 && aa == 19) {
					if (soundOn) {
						playSound(19, false);
					}
					cinematicDone = true;
					finish = true;
					cinematicStep = 0;
					dialogVisible = false;
					laneWidths[0] = -240;
					laneWidths[1] = -240;
				}
				if (slot == cutSceneBackgroundOption[currentRow]) {
					if (finish || aa == 11 || aa == 5) {
						if (soundOn) {
							playSound(18, false);
						}
						boolean item = true;
						int nn = Math.min((laneColors[slot] + 1) * (layoutScale), laneShapes[slot][0]);
						int kk = laneHeights[slot];
						if (slot == 2) {
							nn = laneShapes[slot][0];
						}
						// The first confirm only completes a partly revealed page. A later confirm
						// turns to the next page. Only a confirm on the fully shown last page
						// moves to the next row.
						if ((laneTimers[slot]) < (laneShapes[slot][nn * 3 - 2] + kk)) {
							laneTimers[slot] = laneShapes[slot][nn * 3 - 2] + kk;
							item = false;
						} else {
							if (nn != laneShapes[slot][0]) {
								item = false;
								laneColors[slot] += 1;
								laneStates[slot] += layoutScale;
								laneTargets[slot] = laneStates[slot] * (sprites[CACHE_FONT].getLineHeight() + sprites[CACHE_FONT]
										.getLineSpacing());
							}
						}
						resetScene();
						if (item) {
							currentRow += 1;
							// After the last row, messages end and the player is resumed.
							// Otherwise the next row is built.
							if (currentRow >= cinematicStep) {
								cinematicStep = 0;
								dialogVisible = false;
								adFlag = true;
								needsRedraw = false;
								PlayerState.player.resumeAfterMessages();
								laneWidths[0] = -240;
								laneWidths[1] = -240;
							} else {
								buildRows();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Renders one message lane: its frame, an optional icon, the clipped
	 * text and, in interactive mode, the animated continue marker.
	 */
	private static void drawLane(final int slot) {
		// Slot 2 takes its height, position and clip height from altBarHeight, cursor and
		// bestValue instead of the shared lane values.
		int barHeight1 = barHeight;
		int barY = laneOffsets[slot];
		int clipHeight = layoutY;
		if (slot == 2) {
			barHeight1 = altBarHeight;
			barY = cursor;
			clipHeight = bestValue;
		}
		if (dialogVisible) {
			if (slot != 2) {
				if (cutSceneBackgroundOption[currentRow] != 2) {
					// Frames are drawn only when some part lies within the 480-pixel-high screen.
					// Slots other than 2 are hidden while slot 2 owns the current row.
					if ((barY + barHeight1) > 0) {
						if (barY < 480) {
							drawDialogFrame(400, barY, barHeight1);
						}
					}
				}
			}
			if (dialogVisible) {
				if (slot == 2) {
					if (cutSceneBackgroundOption[currentRow] == 2) {
						drawDialogFrame(400, barY, barHeight1);
					}
				}
				if (dialogStates[slot] >= 0) {
					if (new StringBuffer(getString(dialogStates[slot])).toString() != null) {
						if (iconIds[slot] >= 0) {
							hintSprite.setSequence(iconIds[slot], 1);
							hintSprite.positionX = 180;
							hintSprite.positionY = barY + (barHeight1 >> 1) + 12;
							hintSprite.apply();
						}
						// An icon narrows the wrap width from 400 to 320 and moves the text start
						// from leftX to maxHeightBar.
						final int bv = (iconIds[slot] < 0) ? 400 : 320;
						final int av = (iconIds[slot] < 0) ? leftX : maxHeightBar;
						title = sprites[CACHE_FONT].wrapText(new StringBuffer(getString(dialogStates[slot])).toString(), bv
								- 15);
						sprites[CACHE_FONT].measureText(title, null);
						setClipFromRight(screenGraphics, 0, barY + 12 + 10, 800, clipHeight, true);
						sprites[CACHE_FONT].setPalette(0);
						sprites[CACHE_FONT].drawText(screenGraphics, title, av, barY + 12 - laneTargets[slot]
								+ 10, 20, 0, laneTimers[slot]);
					}
				}
				// Restores the full 800x480 clip after the text was clipped to the lane.
				setClipFromRight(screenGraphics, 0, 0, 800, 480, true);
				if (bonusMode) {
					if (cutSceneBackgroundOption[currentRow] == slot) {
						final int n = sprites[115].getFrameCount(11);
						// The continue marker changes frame every 8 animTick steps and wraps at
						// the sequence's frame count.
						sprites[115].drawAnimFrame(screenGraphics, 11, (animTick >> 3) % n, 600, laneOffsets[slot]
								+ 48 + 6 + cursor, 0, 0, 0);
					}
				}
			}
		}
	}

	/**
	 * Runs the text page screen showing string 47 and marks it as seen.
	 */
	private static void updateOptionsScreen(final int step) {
		if (step == 0) {
			setScreen(-1, -1, false);
			InputListener.showText(new StringBuffer(getString(47)).toString(), 0);
			// The notice is recorded as shown and saved right away.
			noticeShown = 1;
			saveSettings();
		}
		if (step == 1) {
			if (InputListener.update(mapIconType(findActiveFlag()))) {
				setSwitchTarget(6);
			}
		}
		if (step == 2) {
			InputListener.paint(screenGraphics);
		}
	}

	/**
	 * Runs the default text page screen.
	 */
	private static void updateSettingsScreen(final int step) {
		if (step == 0) {
			setScreen(-1, -1, false);
			InputListener.showDefault();
		}
		if (step == 1) {
			if (InputListener.update(mapIconType(findActiveFlag()))) {
				setSwitchTarget(6);
			}
		}
		if (step == 2) {
			InputListener.paint(screenGraphics);
		}
		// Steps 4 and 5 resume and pause the text page.
		if (step == 4) {
			InputListener.setPaused(false);
		}
		if (step == 5) {
			InputListener.setPaused(true);
		}
	}

	/**
	 * Skips bytes from the stream, either incrementally via the stream's
	 * skip method or by reading and discarding pages.
	 */
	private static void skipBytes(int count) {
		if (count != 0) {
			if (loadMode == 3) {
				// In mode 3 the whole count is added up front, even if skip later throws. skip may
				// return fewer bytes than asked, so the call repeats until the remainder reaches
				// 0.
				bytesLoaded += count;
				while (count > 0) {
					final long skipped = count;
					try {
						count = (int) (skipped - dataStream.skip(count));
					} catch (Exception ex) {
						return;
					}
				}
				return;
			}
			if (skipBuffer == null) {
				skipBuffer = new byte[256];
			}
			final int l = 256;
			// Other modes read and discard data in 256-byte pages. For example, 600 bytes are read
			// as 256, 256 and 88.
			while (count > l) {
				readStreamBytes(skipBuffer, 0, l);
				count -= l;
			}
			if (count > 0) {
				readStreamBytes(skipBuffer, 0, count);
			}
		}
	}

	/**
	 * Decodes every string of a chunk into the string table and drops the
	 * chunk's raw data.
	 */
	private static void loadSectionStrings(final int cell) {
		String[] strings;

		if (chunkSizes[cell] != 0) {
			strings = new String[chunkSizes[cell]];
			for (int ii = 0; ii < chunkSizes[cell]; ii++) {
				// String ids are the chunk index shifted left by 10 plus the position. For
				// example, chunk 2, string 5 gives 2053.
				strings[ii] = getString(ii + (cell << 10));
			}
			stringTable[cell] = strings;
			chunkTables[cell] = null;
			chunkData[cell] = null;
			System.gc();
		}
	}

	/**
	 * Frees the strings and data of the chunk registered at slot
	 * {@code cell}, if a chunk is occupying that slot.
	 */
	private static void unloadSectionStrings(final int cell) {
		if (chunkIds != null) {
			final int kk;
			// chunkIds maps a slot to its chunk, and -1 marks an empty slot. The slot is reset to
			// -1 once the chunk is freed.
			if ((kk = chunkIds[cell]) != -1) {
				if (stringTable[kk] != null) {
					for (int ii = 0; ii < chunkSizes[kk]; ii++) {
						stringTable[kk][ii] = null;
					}
					stringTable[kk] = null;
				}
				chunkTables[kk] = null;
				chunkData[kk] = null;
				chunkSizes[kk] = 0;
				chunkIds[cell] = -1;
			}
		}
	}

	/**
	 * Writes the default values of one style row into the style table.
	 */
	private static void setStyleDefaults(final int type) {
		// Only the listed rows and columns are written. Other rows keep their current values.
		switch (type) {
		case 0: {
			effectParams[0][4] = 250;
			break;
		}
		case 1: {
			effectParams[1][3] = 250;
			break;
		}
		case 5: {
			effectParams[5][0] = 255;
			break;
		}
		case 6: {
			effectParams[6][0] = 255;
			break;
		}
		case 9: {
			effectParams[9][1] = -1;
			effectParams[9][0] = -1;
			effectParams[9][2] = 0;
			break;
		}
		case 10: {
			effectParams[10][1] = 0;
			effectParams[10][2] = 40;
			effectParams[10][3] = 0xffffff;
			effectParams[10][4] = 0;
			effectParams[10][5] = 8;
			effectParams[10][0] = -1;
			break;
		}
		case 11: {
			effectParams[11][0] = 172;
			effectParams[11][1] = 104;
			effectParams[11][2] = 2;
			effectParams[11][3] = 0;
			effectParams[11][4] = 0;
			effectParams[11][5] = 0;
			effectParams[11][6] = 256;
			effectParams[11][7] = 512;
			effectParams[11][8] = 4;
			effectParams[11][9] = 4;
			effectParams[11][10] = 16;
			effectParams[11][11] = 112;
			effectParams[11][12] = 64;
			effectParams[11][13] = 72;
			effectParams[11][14] = 3;
			break;
		}
		case 12: {
			effectParams[12][1] = 255;
			effectParams[12][0] = -1;
			break;
		}
		case 13: {
			effectParams[13][1] = 100;
			effectParams[13][2] = -1;
			effectParams[13][0] = -1;
			effectParams[13][3] = 100;
			effectParams[13][4] = 100;
			break;
		}
		case 14: {
			effectParams[14][0] = 0xff000000;
			break;
		}
		case 16: {
			effectParams[16][0] = 0;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Looks up the value for {@code key} in {@link #cacheTable} first,
	 * falling back to {@link #assetTable}; returns 0 if not found or if
	 * {@link #cacheTable} is not set.
	 */
	private static byte getMappedByte(final int key) {
		final Integer hashKey = new Integer(key);
		if (keyActionMap == null) {
			return 0;
		}
		Integer hower;
		// cacheTable takes priority over assetTable. Only the low 8 bits are returned, so 300
		// gives 44.
		if ((hower = (Integer) keyActionMap.get(hashKey)) != null) {
			return hower.byteValue();
		} else {
			if ((hower = (Integer) arrowKeyMap.get(hashKey)) != null) {
				return hower.byteValue();
			}
		}
		return 0;
	}

	public static int findActiveFlag() {
		// Scans downward from flagCount - 1, so the highest set flag wins. Returns -1 when none is
		// set.
		for (int ii = flagCount; (--ii) >= 0;) {
			if (values[ii] == 1) {
				return ii;
			}
		}
		return -1;
	}

	public static int scaleByMode(final int a) {
		int nn;

		// Slot 0 halves and slot 2 adds half. For example, 7 gives 3 and 10; other slots keep 7.
		switch (difficulty) {
		case 0:
			nn = (a >> 1);
			break;
		case 2:
			nn = a + (a >> 1);
			break;
		default:
			nn = a;
			break;
		}
		return nn;
	}

	/**
	 * Returns the tile byte at map cell (x, y), or 20 when out of bounds.
	 */
	public static int getTile(final int x, final int y) {
		// Cells are stored row by row. For example, with mapWidth 20, cell (3, 2) is byte 43.
		return ((x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) ? cinematicData[x + y
				* mapWidth]
				: 20);
	}

	private static int getLevelValue(final int nn, final int ii, final int tt) {
		// Returns 0 when the layer table has not been loaded.
		return layouts[nn] == null ? 0 : layouts[nn][ii][tt];
	}

    private static boolean mapPending;
    public static int tickCount;
    public static int stepCount;
    private static short[] valueTable;
    private static int[] indexTable;
    public static PlayerState cameraActor;
    public static String message;
    private static Hashtable cacheTable;
    static Random rnd;
    static MediaEngine currentLayer;
    private static int visibleItems;
    static int dialogId;
    private static boolean entryCompressed;
    private static int nextState;
    public static int sharedValue;
    private static MediaEngine decorDialog;
    private static MediaEngine[] layerSprites;
    private static int dataOffset;
    private static MediaEngine hudBar;
    private static String levelName;
    private static String basePath;
    public static int scrollTop;
    public static int dialogChoice;
    private static int bytesRead;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static boolean keyHeld;
    private static boolean dirty;
    private static int bossX;
    private static int bossY;

    private static int readByte(InputStream is) throws IOException {
        int value = is.read();
        if (value >= 0)
            bytesRead++;
        return value;
    }
    // the offset argument is not applied; data is always written from the start of the buffer
    private static int readFully(InputStream is, byte[] b, int off, int len) {
        int i = 0;
        while (i < len) {
            try {
                int cnt = is.read(b, i, len - i);
                i += cnt;
            } catch (Exception e) {
                break;
            }
        }

        bytesRead += len;
        return len;
    }
    static final int clipEdge(Graphics graphics, boolean axis) { // false = X, true = Y
        return axis ? graphics.getClipY() : graphics.getClipX();
    }
    private static int readInt(byte[] buf, int pos) {
        // Little-endian: bytes 01 02 00 00 read as 0x0201, which is 513.
        return ((buf[pos + 3] & 0xff) << 24) | ((buf[pos + 2] & 0xff) << 16) | ((buf[pos + 1] & 0xff) << 8) | (buf[pos] & 0xff);
    }
    // the offset argument is not applied; data is always written from the start of the buffer
    private static int readStreamBytes(byte[] b, int i2, int i3) {
        int byteRead = 0;
        while (byteRead < i3) {
            try {
                int count = dataStream.read(b, byteRead, i3 - byteRead);
                byteRead = byteRead + count;
            } catch (Exception e) {
                break;
            }
        }
        bytesLoaded = bytesLoaded + i3;

        return i3;
    }
    /**
     * Layout is one unsigned byte, three little-endian shorts and one more unsigned byte, 8 bytes
     * in all; from pos 0 this returns 8.
     */
    private static int readHeader(byte[] buffer, int pos, short[] out) {
        out[0] = (short) (buffer[pos] & 0xFF);
        out[1] = readShort(buffer, ++pos);
        pos += 2;
        out[2] = readShort(buffer, pos);
        pos += 2;
        out[3] = readShort(buffer, pos);
        pos += 2;
        out[4] = (short) (buffer[pos] & 0xFF);
        return pos + 1;
    }
    private static InputStream openResource(String path) {
        InputStream is = null;
        // Any mode other than 1 and 3 returns null.
        if (loadMode == 3) { // in-memory bytes
            is = new ByteArrayInputStream(resourceBytes, dataOffset, resourceBytes.length - dataOffset);
        } else if (loadMode == 1) { // RESOURCE
            is = ContextHolder.getResourceAsStream("".getClass(), path);
        }
        return is;
    }
    private static Object loadObject(int resourceId) {
        locateSegment(resourceId);
        // Reset so that only the bytes of this object are added to bytesLoaded.
        bytesRead = 0;
        Object result;

        // The buffered path reads a separate copy, so only the streaming path advances
        // bytesLoaded.
        if (entryCompressed) {
            byte[] compressedData = loadCompressedData(resourceId);
            ByteArrayInputStream tempStream = new ByteArrayInputStream(compressedData);
            result = readObjectTree(tempStream);
        } else {
            result = readObjectTree(dataStream);
            bytesLoaded += bytesRead;
        }

        return result;
    }
    private static Object readObjectTree(InputStream is) {
        Object result = null;

        try {
            // Read the descriptor byte
            int descriptor = readByte(is);
            // High nibble selects value width for flat arrays and nesting depth for object arrays,
            // the low three bits pick the type, and bit 3 asks for a wide length. Example: 0x12 is
            // an int[] of 16-bit values with a one-byte length.
            int nibbleHigh = descriptor >> 4;
            int typeCode = descriptor & 0x07;
            int rank = descriptor & 0x08;
            int arrayLength;

            // Read the array length, in wide form when bit 3 is set
            if (rank != 0)
                arrayLength = readShort(is);
            else
                arrayLength = readByte(is);

            // Decode based on the type code
            switch (typeCode) {
                case 0: { // byte[]
                    byte[] bytes = new byte[arrayLength];
                    for (int i = 0; i < arrayLength; i++) {
                        bytes[i] = (byte) readByte(is);
                    }
                    result = bytes;
                    break;
                }
                case 1: { // short[]
                    short[] shorts = new short[arrayLength];
                    if (nibbleHigh == 0) {
                        for (int i = 0; i < arrayLength; i++) {
                            // Narrow shorts are sign-extended from one byte, so 0xFF becomes -1.
                            shorts[i] = (byte) readByte(is);
                        }
                    } else {
                        for (int i = 0; i < arrayLength; i++) {
                            shorts[i] = (short) readShort(is);
                        }
                    }
                    result = shorts;
                    break;
                }
                case 2: { // int[]
                    int[] ints = new int[arrayLength];
                    if (nibbleHigh == 0) {
                        for (int i = 0; i < arrayLength; i++) {
                            ints[i] = (byte) readByte(is);
                        }
                    } else if (nibbleHigh == 1) {
                        for (int i = 0; i < arrayLength; i++) {
                            ints[i] = (short) readShort(is);
                        }
                    } else {
                        for (int i = 0; i < arrayLength; i++) {
                            ints[i] = readIntLe(is);
                        }
                    }
                    result = ints;
                    break;
                }
                default: { // Object[] types
                    // Type codes 3 to 7 land here; only the low two bits choose the element type,
                    // so 2 and 3 both give int arrays.
                    Object[] arr;
                    switch (typeCode & 0x03) {
                        case 0:
                            // High nibble 2 makes a two-level array; any other value makes a
                            // three-level one.
                            arr = (nibbleHigh == 2) ? new byte[arrayLength][] : new byte[arrayLength][][];
                            break;
                        case 1:
                            arr = (nibbleHigh == 2) ? new short[arrayLength][] : new short[arrayLength][][];
                            break;
                        default:
                            arr = (nibbleHigh == 2) ? new int[arrayLength][] : new int[arrayLength][][];
                            break;
                    }
                    for (int i = 0; i < arrayLength; i++) {
                        // Each element carries its own descriptor and length.
                        arr[i] = readObjectTree(is);
                    }
                    result = arr;
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }
    private static String spaceOut(String in) {
        if (in == null) return null;

        String spaced = "";
        for (int i = 0; i < in.length(); i++) {
            spaced += in.charAt(i);
            spaced += "\u250c";
        }
        return spaced.substring(0, spaced.length() - 1);
    }
    private static String formatString(String fmt, String[] args) {
        // With no % the input string itself is returned.
        String out = fmt;
        if (fmt.indexOf('%') >= 0) {
            out = "";
            int start = 0, pos = 0;
            char type;
            // Only %s followed by one digit 0 to 9 is replaced, by args[digit]: "%s0 has %s1" with
            // {"A", "3"} gives "A has 3". Other % sequences and a trailing % are copied unchanged.
            do {
                pos = fmt.indexOf('%', pos);
                if (pos < 0 || pos == fmt.length() - 1) {
                    out = (out + fmt.substring(start));
                    pos = -1;
                    // pos is -1 here, so the loop condition ends the loop.
                    continue;
                }

                type = fmt.charAt(pos + 1);
                if (type != 's') {
                    pos++;
                    continue;
                }

                int index = -1;
                if (pos + 2 < fmt.length()) index = fmt.charAt(pos + 2) - '0';
                if (index >= 0 && index <= 9) {
                    out = (out + fmt.substring(start, pos));
                    out = (out + args[index]);

                    start = pos + 3;
                    pos = start;
                } else pos++;
            } while (pos >= 0);
        }
        return out;
    }
    private static String decodeUtf8(byte[] utf8, int off, int len) {
        char[] chars = new char[len];
        int charCount = 0;
        int endPos = off + len;

        while (off < endPos) {
            if ((utf8[off] & 0x80) == 0x00) {
                chars[charCount++] = (char) utf8[off++];
            } else if ((utf8[off] & 0xE0) == 0xE0 && off + 2 < endPos && (utf8[off + 1] & 0xC0) == 0x80 && (utf8[off + 2] & 0xC0) == 0x80) {
                chars[charCount++] = (char) (((utf8[off] & 0x0F) << 12) | ((utf8[off + 1] & 0x3F) << 6) | (utf8[off + 2] & 0x3F));
                off += 3;
            } else if ((utf8[off] & 0xC0) == 0xC0 && off + 1 < endPos && (utf8[off + 1] & 0xC0) == 0x80) {
                chars[charCount++] = (char) (((utf8[off] & 0x1F) << 6) | (utf8[off + 1] & 0x3F));
                off += 2;
            } else return "";
        }
        return new String(chars, 0, charCount);
    }
    private static Metrics createSprite(int segmentId, int frameMask, int transparentColor, int glowColor, boolean enableTransparency, boolean enableGlow, boolean flipFrames) {
        Metrics sprite = new Metrics();

        byte[] segmentData = loadCompressedData(segmentId);
        sprite.load(segmentData, 0);

        if (flipFrames) {
            sprite.setDirect(true);
        }

        // one cache build per bit set in the mask
        int bit = 0;
        for (; frameMask >> bit != 0; bit++) {
            if ((frameMask >> bit & 1) != 0 && enableTransparency) {
                sprite.buildCache(bit, 0, -1, -1);
            }
        }

        // Glow needs transparency as well.
        if (enableTransparency && enableGlow) {
            sprite.setGlow(true);
        }
        return sprite;
    }
    private static Metrics createSpriteDefault(int segmentId, int frameMask, boolean flipFrames, boolean enableAltBlend) {
        return createSprite(segmentId, frameMask, 0, 0, true, true, false);
    }
    private static Metrics createSpriteFlagged(int segmentId, int frameMask, boolean enableTransparency, boolean enableGlow, boolean flipFrames) {
        return createSprite(segmentId, frameMask, 0, 0, enableTransparency, enableGlow, flipFrames);
    }
    static short readShort(byte[] data, int offset) {
        // Little-endian and sign-extended by the cast: FF FF gives -1, 10 00 gives 16.
        return (short) ((data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8));
    }
    static void resetLast() {
        gaugeValue = -1;
        gaugeMax = -1;
    }
    public static void setSwitchTarget(int targetScene) {
        nextState = targetScene;
        mapPending = true;
    }
    static void setMultiplier(int min, int max) {
        bossX = 34;
        bossY = max;
    }
    private static void drawDigit(int digit, int x, int y) {
        // Digit values map to frames from 34 upward.
        sprites[45].drawFrame(screenGraphics, digit + 34, x, y, 0, 0, 0);
    }
    static void drawFrame(int spriteId, int frame, int x, int y) {
        notifySprite(spriteId, frame, x, y, -1);
    }
    public static void fillRegion(int x, int y, int w, int h, int color) {
        setClipFromRight(screenGraphics, x, y, w, h, true);
        cacheImage(color);
        fillArea(screenGraphics, x, y, w, h);
        // The clip is put back to the full 800x480 screen afterwards.
        setClipFromRight(screenGraphics, 0, 0, 800, 480, true);
    }
    private static void drawTime(int timeMs, int format, int posX, int posY, boolean showCentiseconds) {
        int x;
        // Glyphs are 14 px wide, so x is offset by half the total width: 5 glyphs (70 px) start at
        // posX - 35, 8 glyphs (112 px) at posX - 56.
        if (showCentiseconds) {
            x = posX - 56;
        } else {
            x = (int) (posX - 14 * 2.5);
        }

        // Capped at one hour, which displays as 60:00.
        if (timeMs > 60 * 60 * 1000) timeMs = 60 * 60 * 1000;

        // Example: 754321 ms shows 1, 2, then 3, 4 and, with centiseconds, 3, 2.
        drawDigit(timeMs / (10 * 60 * 1000), x, posY);
        int rest = timeMs % (10 * 60 * 1000);
        drawDigit(rest / (60 * 1000), x + 14, posY);
        rest %= 60 * 1000;
        // Passing 45 draws frame 79, placed between the fields.
        drawDigit(45, x + 28, posY);
        drawDigit(rest / (10 * 1000), x + 42, posY);
        rest %= 10 * 1000;
        drawDigit(rest / 1000, x + 56, posY);
        rest %= 1000;

        if (showCentiseconds) {
            drawDigit(45, x + 70, posY);
            drawDigit(rest / 100, x + 84, posY);
            // Hundredths come from the remaining milliseconds: 321 gives 3 and 2.
            drawDigit(rest % 100 / 10, x + 98, posY);
        }
    }
    private static void setScreen(int lastThree, int next, boolean busyFlag) {
        softKeyLeft = lastThree;
        softKeyRight = next;
        if (next == 5) {
            resetScene();
        }
        // softKeyLeft survives only in states 16 and 0x2a.
        if (state != 16 && state != 0x2a) {
            softKeyLeft = -1;
        }
        keyHeld = busyFlag;
    }
    private static void loadLevel(int levelId, int introAnim, boolean loadAssets, boolean showPopup) {
        dialogType = 1;
        confirmPending = false;
        dialogFromPause = loadAssets;

        dialogId = levelId;
        levelName = new StringBuffer(getString(levelId)).toString();

        dialogChoice = 0;

        decorDialog = new MediaEngine(sprites[134], 0, 0);
        // Text wraps to 772 px.
        bodyText = sprites[CACHE_DIALOG].wrapText(levelName, 772);
        sprites[CACHE_DIALOG].measureText(bodyText, null);

        layoutText(false);
        canDraw = true;
        needsRedraw = false;
    }
    public static void setMenuItem(int menuId, boolean useHardware) {
        if (musicOn) {
            // Menu 0 is queued once until dirty is cleared; other menus are queued every time, and
            // nothing is queued unless musicOn.
            if (menuId == 0 && !dirty) {
                playSound(menuId, useHardware);
                dirty = true;
            } else if (menuId != 0) {
                playSound(menuId, useHardware);
            }
        }
    }
    private static void setPath(int activeIndex, int[] path, int clampL) {
        // flagList must hold at least path.length entries.
        itemCount = path.length;
        for (int i = 0; i < itemCount; i++) {
            flagList[i] = path[i];
        }

        scrollTop = 0;
        visibleItems = clampL;
        // A negative index starts at 0; a saved value at or past the slot count is reset.
        selection = activeIndex < 0 ? 0 : savedSelections[activeIndex];
        if (selection >= itemCount) {
            selection = 0;
        }
        // Scrolls so the cursor stays inside a window of visibleItems rows: visibleItems 4 with
        // selection 6 gives scrollTop 3.
        if (selection > visibleItems - 1) {
            scrollTop = selection - (visibleItems - 1);
        }
    }
    private static void applyLayerData(int index, short[] layerData, int spriteAnimType, int posX, int slot) {
        if (layerData == null) {
            new StringBuffer().append("Layer ").append(index).append("load fail");
        } else {
            // Needs sprite 126 in state 6 and sprite 134 otherwise; without it the layer is left
            // as it is.
            if (!(state == 6 ? sprites[126] != null : sprites[134] != null))
                return;
            if (menuItems == null) return;

            MediaEngine layer = menuItems[slot];
            // Entries 2 and 3 are the layer position.
            short x = layerData[2];
            short y = layerData[3];

            layer.positionX = x;
            layer.positionY = y;
            menuItems[slot].apply();
        }
    }
    static void removeEntity(PlayerState entity) {
        // Scans five channels; channelTimer[i] is the first actors index and channelTime[i] the
        // count. Only the first match is unloaded.
        for (int i = 0; i < 5; i++) {
            if (channelTrack[i] >= 0) {
                for (int j = 0; j < channelTime[i]; j++) {
                    if (actors[channelTimer[i] + j] == entity) {
                        unloadSectionEntry(channelTimer[i] + j);
                        return;
                    }
                }
            }
        }
    }
    static final void loadResource(String resourceName) {
        loadMode = 1; // RESOURCE

        // The same name keeps the open stream and header, though loadMode is still set.
        if (basePath != null && resourceName != null &&
                resourceName.compareTo(basePath) == 0) {
            return;
        }

        // The previous stream is released before the new one is opened.
        releaseResources();
        basePath = resourceName;
        resourceBytes = null;
        dataOffset = 0;
        dataStream = openResource(basePath);
        headerId = (short) readUnsignedShortLE();
        // The second short is the count of header shorts that follow.
        headerValues = new short[(checksumSeed = (short) readUnsignedShortLE())];
        for (int i = 0; i < headerValues.length; i++) {
            headerValues[i] = (short) readUnsignedShortLE();
        }
        readLimit = 0;
        loadColorTable();
    }
    private static void loadChunk(String chunkName, int index) {
        unloadSectionStrings(index);
        loadResource(chunkName);
        locateSegment(index);

        // Built once with 32 slots; index must be below 32, and unused ids stay -1.
        if (chunkIds == null) {
            chunkIds = new int[0x20];
            for (int i = 0; i < 0x20; i++) {
                chunkIds[i] = -1;
            }
            chunkData = new byte[0x20][];
            chunkTables = new int[0x20][];
            chunkSizes = new int[0x20];
            stringTable = new String[0x20][];
        }

        if (entryCompressed) {
            byte[] compressedData = loadCompressedData(index);
            ByteArrayInputStream tempStream = new ByteArrayInputStream(compressedData);
            chunkIds[index] = readChunk(tempStream);
        } else {
            chunkIds[index] = readChunk(dataStream);
        }

        // Released before the strings are loaded, which are keyed by the id just read.
        releaseResources();
        loadSectionStrings(chunkIds[index]);
    }
    private static void saveRecord(String key, byte[] data, int i2, int i3, byte[] lastRecord) {
        try {
            openRecordStore(key);

            // Only record 1 is used: it is overwritten when present, otherwise added.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, i3);
            } else {
                recordStore.addRecord(data, 0, i3);
            }
        } catch (RecordStoreException e) {
        }
        // Reached whether or not the write failed.
        closeRecordStore();
    }
    private static void drawLabel(String text, short[] info, int x, int y, int colorOverride) {
        short range = info[12];

        short dx = info[13];
        short dy = info[14];
        // Parallax offset: max is (400 - range) / 20. For range 200, max is 10, size is 210 and
        // num is 165 (10 to 20), so the label moves 45/210 of dx plus the -5% base.
        int baseX = -(dx * 5) / 100;
        int baseY = -(dy * 5) / 100;
        int max = (400 - range) * 50 / 1000;
        int rv1, rv2;
        if (max >= 0) {
            int size = 0;
            int num = 0;

            for (int i = 1; i <= 20; i++) {
                size += i;
                if (i >= max) {
                    num += i;
                }
            }

            rv1 = x + (baseX + dx * (size - num) / size);
            rv2 = y + (baseY + dy * (size - num) / size);
        } else {
            int size = 0;
            int num = 0;
            for (int i = 1; i <= 5; i++) {
                size += i;
                if (i >= -max) {
                    num += i;
                }
            }
            rv1 = x + baseX * num / size;
            rv2 = y + baseY * num / size;
        }
        x = rv1;
        y = rv2;
        short align = info[9];
        // info layout: [2],[3] offset, [5],[6] box size, [7] font, [8] palette, [9] horizontal and
        // [10] vertical alignment, [12] range, [13],[14] drift.
        int dispX = info[2 + 0] + x;
        int dispY = info[2 + 1] + y;
        short w = info[5];
        short h = info[6];
        short valign = info[10];
        short fontStyle = info[7];
        int colorMul = colorOverride;
        if (colorOverride < 0) colorMul = info[2 + 6];
        int anchor = 0;
        int drawX = 0;
        int drawY = 0;
        int spriteIndex = fontStyle == 0 ? 118 : 119;
        switch (valign) {
            case 0:
                drawY = dispY;
                // Anchor bits are the Graphics constants TOP, VCENTER and BOTTOM here, LEFT,
                // HCENTER and RIGHT below; shifting by 1 halves the size.
                anchor |= 1 << 4;
                break;
            case 1:
                drawY = dispY + (h >> (1 << 0));
                anchor |= 1 << 1;
                break;
            case 2:
                drawY = dispY + h;
                anchor |= 1 << 5;
                break;
        }
        switch (align) {
            case 0:
                drawX = dispX;
                anchor |= 1 << 2;
                break;
            case 1:
                drawX = dispX + (w >> (1 << 0));
                anchor |= 1 << 0;
                break;
            case 2:
                drawX = dispX + w;
                anchor |= 1 << 3;
                break;
        }

        int old = sprites[spriteIndex].getPalette();
        if (colorMul >= 0) sprites[spriteIndex].setPalette(colorMul);
        // Without text the box outline is drawn in red instead.
        if (text == null) {
            screenGraphics.setColor(0xFF0000);
            drawRect(screenGraphics, drawX, drawY, w, h);
        } else {
            sprites[spriteIndex].drawText(screenGraphics, text, drawX, drawY, anchor);
        }
        // The palette is restored even when it was not changed.
        sprites[spriteIndex].setPalette(old);
    }
    private static void drawFadeIn(Graphics graphics) {
        // transitionLength must be nonzero. The colour runs from 0x80E1F6 at cursorX 0 to 0xFFFFFF
        // at cursorX equal to transitionLength, since 0x80+127, 0xE1+30 and 0xF6+9 all give 0xFF.
        int r = (0x80 + 127 * transitionFrame / transitionLength) & 0xff;
        int g = (0xe1 + 30 * transitionFrame / transitionLength) & 0xff;
        int b = (0xf6 + 9 * transitionFrame / transitionLength) & 0xff;

        drawFade(graphics, (r << 16) | (g << 8) | b);
    }
    private static void drawFade(Graphics graphics, int color) {
        // Alpha is capped at 204: cursorX equal to transitionLength gives 255, capped to 204; half
        // of it gives 127.
        int a = (255 * transitionFrame / transitionLength) > 204 ? 204 : (255 * transitionFrame / transitionLength);

        // Each call steps the transition down one; at zero transitionType is set to -1.
        transitionFrame--;
        cacheImage((a << 24) + color);
        fillArea(graphics, 0, 0, 800, 480);
        if (transitionFrame <= 0) transitionType = -1;
    }
    // coordinates are rotated: x runs down the screen, y runs right to left
    static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(Metrics.viewHeight - y1 - 1, x1, Metrics.viewHeight - y2 - 1, x2);
    }
    static void drawFrameBox(Graphics graphics, int x, int y, int w, int h, int color) {
        // Alpha is the top byte of color; the four edges are drawn as separate lines with that
        // alpha at both ends.
        int alpha = (color >>> 24);
        color = 0xFFFFFF & color;
        drawGradientLine(graphics, x + 1, y, x + w, y, color, alpha, alpha);
        drawGradientLine(graphics, x, y, x, y + h, color, alpha, alpha);
        drawGradientLine(graphics, x + w, y + h, x + w, y, color, alpha, alpha);
        drawGradientLine(graphics, x + w + 1, y + h, x, y + h, color, alpha, alpha);
    }
    // coordinates are rotated, like drawLine
    static final void drawRoundBox(Graphics graphics, int x, int y, int w, int h, int arcW, int arcH) {
        graphics.drawRoundRect(screenHeight - y - h, x, h, w, arcH, arcW);
    }

    static int bufferWidth;
    static int bufferHeight;
    static int outWidth;
    static int outHeight;
    private static Hashtable assetTable;
    private static int currentSlot;
    static boolean filteredAlpha;
    static int effectFlags;

    /**
     * Filters or scales a pixel array according to effectFlags and effectParams. It returns the filtered
     * pixels, or null when they were drawn directly, clipped away entirely or no filter applied.
     * Callers read bufferWidth, bufferHeight, outWidth, outHeight and filteredAlpha afterwards as side
     * results, so they are set before any early return.
     */
    static final int[] drawFiltered(Graphics graphics, int[] pixels, int x, int y, int srcWidth, int srcHeight, int transform,
            boolean transparent, boolean antiAliasDefault, boolean draw) {
        int[] filter = pixels;
        filteredAlpha = transparent;
        bufferWidth = srcWidth;
        bufferHeight = srcHeight;
        outWidth = srcWidth;
        outHeight = srcHeight;
        // This mask covers the bits (512, 1024, 4096, 16384) that lead to applyGrayscale,
        // applyFadeMask, applyAlpha and applyTint, so those filters see pixels with the transform
        // already applied. The scaling path (8192) applies its own transform below instead.
        if ((effectFlags & 22016) != 0) {
            if ((transform & 4) != 0) {
                // a quarter turn swaps width and height
                bufferWidth = srcHeight;
                bufferHeight = srcWidth;
                srcWidth = bufferWidth;
                srcHeight = bufferHeight;
            }
            filter = Metrics.transformPixels(pixels, srcWidth, srcHeight, transform, null);
        }
        int[] tempBuffer = Metrics.getPixelBuffer(filter, srcWidth, srcHeight);
        int[] result;
        if ((effectFlags & 8192) != 0) {
            // effectParams[13][0] equal to 1 forces anti-aliasing off, 2 forces it on, and any other
            // value keeps antiAliasDefault. The same rule applies to rows 12, 9 and 10 below.
            boolean antiAlias = effectParams[13][0] == 1 ? false : (effectParams[13][0] == 2 ? true : antiAliasDefault);
            int scaleX = getScaleLimit();
            int scaleY = getStatValue();
            int outputAlpha = effectParams[13][2];
            int mirror = transform;
            int dstY = y;
            int dstX = x;
            int dstOffset = 0;
            // Bit 1 is left out of the pixel transform because it is applied during sampling by
            // reversing the column step. With a quarter turn (bit 4), the whole transform is
            // applied to the pixels and sampling is not mirrored.
            int transformWithoutAngle = transform & ~1;
            if ((transform & 4) != 0) {
                transformWithoutAngle = mirror;
                mirror = 0;
            }
            if (transformWithoutAngle != 0) {
                if ((transformWithoutAngle & 4) != 0) {
                    bufferWidth = srcHeight;
                    bufferHeight = srcWidth;
                    srcWidth = bufferWidth;
                    srcHeight = bufferHeight;
                }
                filter = Metrics.transformPixels(filter, srcWidth, srcHeight, transformWithoutAngle, null);
                tempBuffer = Metrics.getPixelBuffer(filter, srcWidth, srcHeight);
            }
            // scale percentages, rounded up
            int finalWidth = srcWidth * scaleX / 100 + (srcWidth * scaleX % 100 != 0 ? 1 : 0);
            int finalHeight = srcHeight * scaleY / 100 + (srcHeight * scaleY % 100 != 0 ? 1 : 0);
            outWidth = finalWidth;
            outHeight = finalHeight;
            if (finalWidth > 0 && finalHeight > 0) {
                // These are 8.8 fixed-point source steps per output pixel. For example, 10 source
                // columns scaled to 13 give 2560 / 13 = 196, about 0.77 of a source pixel per
                // step.
                int scaleXFixed = (srcWidth << 8) / finalWidth;
                int scaleYFixed = (srcHeight << 8) / finalHeight;
                int clipX = clipEdge(graphics, false);
                int clipY = getClipOffset(graphics, false);
                int clipWidth = getClipExtent(graphics, false);
                int clipHeight = clipSize(graphics, false);
                int fullWidth = finalWidth;
                int startCol = 0;
                int endCol = finalWidth;
                int startRow = 0;
                // Clipping trims the scaled size and records where sampling starts. The right and
                // bottom tests use dstX and dstY after the left and top trims. A result with no
                // visible width or height returns null.
                if (x < clipX) {
                    finalWidth -= clipX - x;
                    if (finalWidth <= 0) {
                        return null;
                    }
                    startCol = clipX - x;
                    dstX = clipX;
                }
                if (y < clipY) {
                    finalHeight -= clipY - y;
                    if (finalHeight <= 0) {
                        return null;
                    }
                    startRow = clipY - y;
                    dstY = clipY;
                }
                if (dstX + finalWidth > clipX + clipWidth) {
                    finalWidth = clipX + clipWidth - dstX;
                    if (finalWidth <= 0) {
                        return null;
                    }
                    endCol = startCol + finalWidth;
                }
                if (dstY + finalHeight > clipY + clipHeight) {
                    finalHeight = clipY + clipHeight - dstY;
                    if (finalHeight <= 0) {
                        return null;
                    }
                }
                // This is the number of output rows that fit in tempBuffer at once. Output is
                // drawn in chunks of that many rows, reusing the same buffer.
                int lineCounter = tempBuffer.length / finalWidth;
                if (lineCounter <= 0) {
                    result = null;
                } else {
                    int linesUntilNextDraw = lineCounter;
                    if (outputAlpha < 0) {
                        // opaque copy filled bottom-up, so the first drawn chunk holds the leftover rows
                        int chunkSize = lineCounter * finalWidth;
                        int rowX;
                        // Rows are written right to left. Without the mirror bit, the column step
                        // is negated so the stored row still reads left to right. With the mirror
                        // bit, the step stays positive and the row comes out reversed.
                        if ((mirror & 1) != 0) {
                            rowX = (fullWidth - endCol) * scaleXFixed;
                        } else {
                            rowX = (endCol - 1) * scaleXFixed;
                            scaleXFixed = -scaleXFixed;
                        }
                        // For example, 10 rows with 4 per chunk give 2 leftover rows, so the
                        // chunks are 2, 4 and 4 from the bottom up.
                        int rowsInChunk = finalHeight - finalHeight / lineCounter * lineCounter;
                        if (rowsInChunk == 0) {
                            rowsInChunk = lineCounter;
                        }
                        int chunkRows = rowsInChunk;
                        int writeIndex = rowsInChunk * finalWidth;
                        int chunkY = dstY + finalHeight - rowsInChunk;
                        int row = finalHeight;
                        int rowY = (finalHeight + startRow) * scaleYFixed;
                        while (--row >= 0) {
                            rowY -= scaleYFixed;
                            // The row's start offset is shifted into the same 8.8 format as the
                            // column position, so colX >> 8 indexes the whole array directly.
                            int colX = ((rowY >> 8) * srcWidth << 8) + rowX;
                            for (int col = endCol - 1; col >= startCol; col--) {
                                writeIndex--;
                                tempBuffer[writeIndex] = filter[colX >> 8];
                                colX += scaleXFixed;
                            }
                            rowsInChunk--;
                            if (rowsInChunk == 0) {
                                if (draw) {
                                    drawPixels(graphics, tempBuffer, 0, finalWidth, dstX, chunkY, finalWidth, chunkRows, transparent);
                                }
                                chunkRows = lineCounter;
                                chunkY -= lineCounter;
                                rowsInChunk = lineCounter;
                                writeIndex = chunkSize;
                            }
                        }
                    } else {
                        int rowX;
                        if ((mirror & 1) != 0) {
                            rowX = (fullWidth - startCol - 1) * scaleXFixed;
                            scaleXFixed = -scaleXFixed;
                        } else {
                            rowX = startCol * scaleXFixed;
                        }
                        if (!antiAlias && !transparent) {
                            // effectParams[13][2] supplies the output alpha byte on this path,
                            // replacing each source pixel's alpha.
                            int alphaLevel = (outputAlpha & 0xff) << 24;
                            int rowY = startRow * scaleYFixed;
                            for (int row = 0; row < finalHeight; row++) {
                                int rowOffset = (rowY >> 8) * srcWidth;
                                int col = 0;
                                int colX = rowX;
                                while (col < finalWidth) {
                                    tempBuffer[dstOffset++] = alphaLevel | (filter[rowOffset + (colX >> 8)] & 16777215);
                                    col++;
                                    colX += scaleXFixed;
                                }
                                linesUntilNextDraw--;
                                if (linesUntilNextDraw == 0) {
                                    if (draw) {
                                        drawPixels(graphics, tempBuffer, 0, finalWidth, dstX, dstY, finalWidth, lineCounter, true);
                                    }
                                    dstY += lineCounter;
                                    linesUntilNextDraw = lineCounter;
                                    dstOffset = 0;
                                }
                                rowY += scaleYFixed;
                            }
                        } else if (!antiAlias && transparent) {
                            int alphaLevel = (outputAlpha & 0xff) << 24;
                            int rowY = startRow * scaleYFixed;
                            for (int row = 0; row < finalHeight; row++) {
                                int rowOffset = (rowY >> 8) * srcWidth;
                                int col = 0;
                                int colX = rowX;
                                while (col < finalWidth) {
                                    int pixel = filter[rowOffset + (colX >> 8)] & 16777215;
                                    // Pixels whose colour is 0 or 16711935 become fully
                                    // transparent.
                                    if (pixel != 16711935 && pixel != 0) {
                                        tempBuffer[dstOffset++] = alphaLevel | pixel;
                                    } else {
                                        tempBuffer[dstOffset++] = 0;
                                    }
                                    col++;
                                    colX += scaleXFixed;
                                }
                                linesUntilNextDraw--;
                                if (linesUntilNextDraw == 0) {
                                    if (draw) {
                                        drawPixels(graphics, tempBuffer, 0, finalWidth, dstX, dstY, finalWidth, lineCounter, true);
                                    }
                                    dstY += lineCounter;
                                    linesUntilNextDraw = lineCounter;
                                    dstOffset = 0;
                                }
                                rowY += scaleYFixed;
                            }
                        } else {
                            int rowY = startRow * scaleYFixed;
                            for (int row = 0; row < finalHeight; row++) {
                                int rowOffset = (rowY >> 8) * srcWidth;
                                int col = 0;
                                int colX = rowX;
                                while (col < finalWidth) {
                                    int index = rowOffset + (colX >> 8);
                                    // The source alpha is scaled by effectParams[13][2] / 256. For
                                    // example, 255 with 128 gives 127.
                                    int alpha = ((filter[index] >>> 24) * outputAlpha >> 8 & 255) << 24;
                                    tempBuffer[dstOffset++] = alpha | (filter[index] & 16777215);
                                    col++;
                                    colX += scaleXFixed;
                                }
                                linesUntilNextDraw--;
                                if (linesUntilNextDraw == 0) {
                                    if (draw) {
                                        drawPixels(graphics, tempBuffer, 0, finalWidth, dstX, dstY, finalWidth, lineCounter, true);
                                    }
                                    dstY += lineCounter;
                                    linesUntilNextDraw = lineCounter;
                                    dstOffset = 0;
                                }
                                rowY += scaleYFixed;
                            }
                        }
                        // This flushes a final partial chunk. For example, 10 rows with 4 per
                        // chunk leave 2 rows to draw here.
                        if (draw && linesUntilNextDraw != lineCounter) {
                            drawPixels(graphics, tempBuffer, 0, finalWidth, dstX, dstY, finalWidth, lineCounter - linesUntilNextDraw, true);
                        }
                    }
                    // When draw is false, tempBuffer holds only the rows written since the last
                    // chunk boundary.
                    result = draw ? null : tempBuffer;
                }
            } else {
                result = null;
            }
        } else {
            // Either of bits 131072 or 65536 suppresses every per-pixel filter. Otherwise the
            // first matching flag wins, in this order: alpha, grayscale, fade, tiles, tint.
            if ((effectFlags & 131072) == 0 && (effectFlags & 65536) == 0) {
                if ((effectFlags & 4096) != 0) {
                    boolean antiAlias = effectParams[12][0] == 1 ? false : (effectParams[12][0] == 2 ? true : antiAliasDefault);
                    return applyAlpha(filter, tempBuffer, srcWidth * srcHeight, effectParams[12][1], transparent, antiAlias);
                }
                if ((effectFlags & 512) != 0) {
                    boolean antiAlias = effectParams[9][0] == 1 ? false : (effectParams[9][0] == 2 ? true : antiAliasDefault);
                    return applyGrayscale(filter, tempBuffer, srcWidth * srcHeight, effectParams[9][2], effectParams[9][1], transparent, antiAlias);
                }
                if ((effectFlags & 1024) != 0) {
                    boolean antiAlias = effectParams[10][0] == 1 ? false : (effectParams[10][0] == 2 ? true : antiAliasDefault);
                    return applyFadeMask(graphics, filter, tempBuffer, x, y, srcWidth, srcHeight, antiAlias);
                }
                if ((effectFlags & 32) != 0) {
                    return drawFilteredTiles(graphics, filter, tempBuffer, x, y, srcWidth, srcHeight, transform, effectFlags & 480, effectParams[5][0], 0, true);
                }
                if ((effectFlags & 64) != 0) {
                    return drawFilteredTiles(graphics, filter, tempBuffer, x, y, srcWidth, srcHeight, transform, effectFlags & 480, effectParams[6][0], 0, true);
                }
                if ((effectFlags & 128) == 0 && (effectFlags & 256) == 0 && (effectFlags & 16384) != 0) {
                    return applyTint(filter, tempBuffer, srcWidth * srcHeight, effectParams[14][0]);
                }
            }
            result = null;
        }
        return result;
    }

    /**
     * This runs the blend routines selected by the bits 32, 64, 128 and 256 in type over the
     * clipped tile. All set bits are applied in that order. Bit 4 of flags swaps the width and
     * height; bits 1 and 2 reverse the walk direction.
     */
    static final int[] drawFilteredTiles(Graphics graphics, int[] pixels, int[] tempBuffer, int x, int y, int width, int height,
            int flags, int type, int max, int imgAlphaReplacement, boolean draw) {
        int[] imgPixels = pixels;
        int[] result = tempBuffer;
        int dstOffsetX = 0;
        int dstOffsetY = 0;
        int dstW1 = width;
        int maskX = clipEdge(graphics, true);
        int maskY = getClipOffset(graphics, true);
        int maskW = getClipExtent(graphics, true);
        int maskH = clipSize(graphics, true);
        int maskOffsetX = Metrics.viewHeight - maskY - maskH;
        if ((flags & 4) != 0) {
            dstW1 = height;
            height = width;
        }
        int dstW = dstW1;
        int dstH = height;
        // maskX and maskW bound y here, while maskOffsetX and maskH bound x.
        if (y + dstH > maskW + maskX) {
            dstH = maskW + maskX - y;
        }
        if (x + dstW > maskH + maskOffsetX) {
            dstW = maskH + maskOffsetX - x;
        }
        if (x < maskOffsetX) {
            dstOffsetX = maskOffsetX - x;
            dstW -= dstOffsetX;
            int clippedX = x + dstOffsetX;
        }
        if (y < maskX) {
            dstOffsetY = maskX - y;
            dstH -= dstOffsetY;
            int clippedY = y + dstOffsetY;
        }
        if (dstW1 > 0 && dstW > 0 && (height > 0 && dstH > 0)) {
            if (dstW != dstW1 || dstH != height) {
                // spread the clipped rows back out to the full row width
                for (int row = dstH - 1; row >= 0; row--) {
                    System.arraycopy(tempBuffer, row * dstW, tempBuffer, dstOffsetX + (row + dstOffsetY) * dstW1, dstW);
                }
            }
            if ((flags & 4) != 0) {
                int startX = 0;
                int endX = height;
                int incX = 1;
                if ((flags & 1) != 0) {
                    startX = height - 1;
                    endX = -1;
                    incX = -1;
                }
                int lastCol = dstW1 - 1;
                int colStride = -height;
                int colStart = (dstW1 - 1) * height;
                if ((flags & 2) != 0) {
                    colStride = height;
                    colStart = 0;
                }
                if ((type & 32) != 0) {
                    blendAdditive(pixels, startX, colStart, incX, tempBuffer, startX, incX, endX, lastCol, colStride, max);
                }
                if ((type & 64) != 0) {
                    blendPixels(pixels, startX, colStart, incX, tempBuffer, startX, incX, endX, lastCol, colStride, max);
                }
                if ((type & 128) != 0) {
                    blendMultiply(pixels, startX, colStart, incX, tempBuffer, startX, incX, endX, lastCol, colStride, max, imgAlphaReplacement);
                }
                if ((type & 256) != 0) {
                    blendSubtract(pixels, startX, colStart, incX, tempBuffer, startX, incX, endX, lastCol, colStride, max);
                }
            } else {
                int startY = 0;
                int endY = height;
                int incY = 1;
                if ((flags & 2) != 0) {
                    startY = height - 1;
                    endY = -1;
                    incY = -1;
                }
                int lastCol = dstW1 - 1;
                int colStride = 1;
                int colStart = 0;
                if ((flags & 1) != 0) {
                    colStride = -1;
                    colStart = dstW1 - 1;
                }
                int rowStride = incY * width;
                int rowStart = startY * width;
                if ((type & 32) != 0) {
                    blendAdditive(pixels, rowStart, colStart, rowStride, tempBuffer, startY, incY, endY, lastCol, colStride, max);
                }
                if ((type & 64) != 0) {
                    blendPixels(pixels, rowStart, colStart, rowStride, tempBuffer, startY, incY, endY, lastCol, colStride, max);
                }
                if ((type & 128) != 0) {
                    blendMultiply(pixels, rowStart, colStart, rowStride, tempBuffer, startY, incY, endY, lastCol, colStride, max, imgAlphaReplacement);
                }
                if ((type & 256) != 0) {
                    blendSubtract(pixels, rowStart, colStart, rowStride, tempBuffer, startY, incY, endY, lastCol, colStride, max);
                }
            }
            bufferWidth = dstW1;
            bufferHeight = height;
            // The result needs alpha blending unless max is at least 255.
            filteredAlpha = max < 255;
            imgPixels = result;
        }
        return imgPixels;
    }

    /**
     * This draws the source pixels first, then returns an overlay in colour whose alpha peaks at
     * the centre of a vertical band and falls to 0 at its edges and outside it. Only pixels with a
     * non-zero source alpha get overlay alpha.
     */
    private static final int[] applyFadeMask(Graphics graphics, int[] pixels, int[] tempBuffer, int x, int y, int width, int height, boolean antiAlias) {
        int bandStart = effectParams[10][1];
        int bandWidth = effectParams[10][2];
        int color = effectParams[10][3] & 0xffffff;
        int shift = effectParams[10][5];
        // The peak alpha is 2^shift - 1. The result is masked to 8 bits, so a shift above 8 wraps.
        int maxAlpha = (1 << shift) - 1;
        int index = 0;
        // When effectParams[10][4] is non-zero, bandStart marks the band's centre in screen coordinates
        // and is converted to a local left edge.
        if (effectParams[10][4] != 0) {
            bandStart = bandStart - x - (bandWidth >> 1);
        }
        drawPixels(graphics, pixels, 0, width, x, y, width, height, true);
        if (!antiAlias) {
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int alpha = 0;
                    if (col > bandStart && col < bandStart + bandWidth && (pixels[index] & 0xff000000) != 0) {
                        int distance = col - (bandStart + (bandWidth >> 1));
                        // For example, shift 8, bandWidth 20 and distance 5 give 255 - 1279 / 10 =
                        // 128.
                        alpha = maxAlpha - (((distance < 0 ? -distance : distance) << shift) - 1) / (bandWidth >> 1);
                    }
                    tempBuffer[index] = (alpha & 255) << 24 | color;
                    index++;
                }
            }
        } else {
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int alpha = 0;
                    if (col > bandStart && col < bandStart + bandWidth && (pixels[index] & 0xff000000) != 0) {
                        int distance = col - (bandStart + (bandWidth >> 1));
                        alpha = maxAlpha - ((distance < 0 ? -distance : distance) << shift) / (bandWidth >> 1);
                    }
                    // The band alpha is scaled by the source alpha over 256.
                    tempBuffer[index] = ((pixels[index] >>> 24) * alpha >> 8 & 255) << 24 | color;
                    index++;
                }
            }
        }
        filteredAlpha = true;
        return tempBuffer;
    }

    /**
     * Every pixel with any alpha is replaced by color, and fully transparent pixels are kept.
     */
    private static final int[] applyTint(int[] pixels, int[] tempBuffer, int count, int color) {
        while (count > 0) {
            count--;
            if ((pixels[count] & 0xff000000) != 0) {
                tempBuffer[count] = color;
            } else {
                tempBuffer[count] = pixels[count];
            }
        }
        // Blending is flagged only when color is not fully opaque. Otherwise filteredAlpha keeps the
        // caller's value.
        if ((color & 0xff000000) != -16777216) {
            filteredAlpha = true;
        }
        return tempBuffer;
    }

    /**
     * Gray is taken from the red channel. With a negative alpha, the alpha and red channels are
     * kept and green and blue move toward red by saturation / 256. A saturation of 0 or less gives
     * full gray, and 255 or more returns pixels unchanged, leaving tempBuffer unwritten.
     */
    private static final int[] applyGrayscale(int[] pixels, int[] tempBuffer, int count, int saturation, int alpha, boolean transparent, boolean useSourceAlpha) {
        int[] imgPixels = pixels;
        int[] result = tempBuffer;
        if (alpha < 0) {
            if (saturation <= 0) {
                while (count != 0) {
                    count--;
                    int pixel = pixels[count];
                    int gray = pixel >> 16 & 255;
                    tempBuffer[count] = pixel & 0xffff0000 | gray << 8 | gray;
                }
            } else if (saturation < 255) {
                while (count != 0) {
                    count--;
                    int pixel = pixels[count];
                    int gray = pixel >> 16 & 255;
                    tempBuffer[count] = pixel & 0xffff0000;
                    // For example, red 100, green 200 and saturation 128 give a green of 100 +
                    // (100 * 128 >> 8) = 150.
                    tempBuffer[count] |= (gray + (((pixel >> 8 & 255) - gray) * saturation >> 8) & 255) << 8;
                    tempBuffer[count] |= gray + (((pixel & 255) - gray) * saturation >> 8) & 255;
                }
            } else {
                result = imgPixels;
            }
        } else {
            filteredAlpha = true;
            if (useSourceAlpha) {
                while (count != 0) {
                    count--;
                    int gray = pixels[count] >> 16 & 255;
                    tempBuffer[count] = ((pixels[count] >>> 24) * alpha >> 8 & 255) << 24 | gray << 16 | gray << 8 | gray;
                }
            } else if (transparent) {
                int alphaLevel = alpha << 24;
                while (count != 0) {
                    count--;
                    int pixel = pixels[count];
                    // Pixels with all of the 16711935 bits set become fully transparent.
                    if ((pixel & 16711935) != 16711935) {
                        int gray = pixel >> 16 & 255;
                        tempBuffer[count] = alphaLevel | gray << 16 | gray << 8 | gray;
                    } else {
                        tempBuffer[count] = 0;
                    }
                }
            } else {
                int alphaLevel = alpha << 24;
                while (count != 0) {
                    count--;
                    int gray = pixels[count] >> 16 & 255;
                    tempBuffer[count] = alphaLevel | gray << 16 | gray << 8 | gray;
                }
            }
        }
        return result;
    }

    /**
     * The level is clamped to 0..255. With useSourceAlpha, the existing alpha is scaled, so 200 at
     * level 128 becomes 100. Fully transparent pixels stay 0 in the first two modes.
     */
    private static final int[] applyAlpha(int[] pixels, int[] tempBuffer, int count, int alpha, boolean transparent, boolean useSourceAlpha) {
        int level = (alpha < 0 ? 0 : alpha > 255 ? 255 : alpha) & 255;
        if (useSourceAlpha) {
            while (count > 0) {
                count--;
                int sourceAlpha = pixels[count] >>> 24;
                if (sourceAlpha != 0) {
                    tempBuffer[count] = pixels[count] & 16777215 | (sourceAlpha * level >> 8 & 255) << 24;
                } else {
                    tempBuffer[count] = 0;
                }
            }
        } else if (transparent) {
            int alphaLevel = level << 24;
            while (count > 0) {
                count--;
                if ((pixels[count] & -16777216) != 0) {
                    tempBuffer[count] = pixels[count] & 16777215 | alphaLevel;
                } else {
                    tempBuffer[count] = 0;
                }
            }
        } else {
            int alphaLevel = level << 24;
            while (count > 0) {
                count--;
                tempBuffer[count] = pixels[count] & 16777215 | alphaLevel;
            }
        }
        filteredAlpha = true;
        return tempBuffer;
    }

    static final int getScaleLimit() {
        int scale = effectParams[13][1];
        // The value 100 in effectParams[13][1] means no override, so effectParams[13][3] is used instead.
        return scale != 100 ? scale : effectParams[13][3];
    }

    /**
     * Mode 0 scales to two thirds, rounding down (10 gives 6). Mode 2 doubles the value, and other
     * modes return it unchanged.
     */
    public static int scaleByModeDoubling(int val) {
        switch (difficulty) {
            case 0:
                val = (val << 1) / 3;
                break;
            case 2:
                val <<= 1;
                break;
            default:
                break;
        }
        return val;
    }

    /**
     * When max > min, this returns a value from min up to max - 1. For example, 5 and 8 give 5, 6
     * or 7. Equal bounds return that bound.
     */
    static int randomInRange(int min, int max) {
        if (max != min) {
            int value = rnd.nextInt();
            max = min + ((value < 0) ? (-value) : value) % (max - min);
        }
        return max;
    }

    /**
     * This requires tangentLookup to be non-decreasing over the range. It returns endIndex once
     * target reaches its value, otherwise the index just below. Targets under every entry still
     * yield startIndex.
     */
    private static int binarySearchIndex(int startIndex, int endIndex, int target) {
        while (startIndex + 1 < endIndex) {
            int mid = (startIndex + endIndex) >> 1;
            if (target > tangentLookup(mid)) {
                startIndex = mid;
            } else {
                endIndex = mid;
            }
        }
        if (target >= tangentLookup(endIndex)) {
            return endIndex;
        }
        return startIndex;
    }

    private static int readShort(InputStream inputStream) throws IOException {
        // The first byte is low and the second high, so bytes 0x34 and 0x12 give 0x1234.
        return (readByte(inputStream) & 255) | ((readByte(inputStream) & 255) << 8);
    }

    static final int getClipOffset(Graphics graphics, boolean rotated) {
        if (rotated) {
            // In the rotated frame, the offset is the gap between the clip's right edge and the
            // display's right edge.
            return Metrics.viewHeight - graphics.getClipX() - graphics.getClipWidth();
        }
        return graphics.getClipY();
    }

    private static int parseElement201(byte[] data, int offset, short[] header) {
        // readHeader fills the earlier entries, then two shorts go to slots 5 and 6 and five
        // unsigned bytes to slots 7 to 11. The header needs at least 12 slots. The returned
        // position is 9 bytes past the record.
        int pos = readHeader(data, offset, header);
        header[5] = readShort(data, pos);
        pos += 2;
        header[6] = readShort(data, pos);
        pos += 2;
        header[7] = (short) (data[pos++] & 255);
        header[8] = (short) (data[pos++] & 255);
        header[9] = (short) (data[pos++] & 255);
        header[10] = (short) (data[pos++] & 255);
        header[11] = (short) (data[pos++] & 255);
        for (int index = 0; index < header.length; index++) {
            new StringBuffer().append("\t").append(index).append(" = ").append(header[index]);
        }
        return pos;
    }

    static String getString(int id) {
        // The table number sits above the low 10 bits. For example, id 2053 is table 2, entry 5.
        int table = id >> 10;
        int entry = id & 1023;
        String string;
        // A preloaded stringTable row takes precedence over decoding from chunkData.
        if (stringTable != null && stringTable[table] != null) {
            string = stringTable[table][entry];
        } else {
            string = null;
            try {
                // An entry's length is the gap to the next offset, so each offset table needs one
                // element past the last entry. A zero length gives null.
                int length = chunkTables[table][entry + 1] - chunkTables[table][entry];
                if (length == 0) {
                    string = null;
                } else if (!encoding.equals("UTF-8")) {
                    string = new String(chunkData[table], chunkTables[table][entry], length, encoding);
                } else {
                    string = decodeUtf8(chunkData[table], chunkTables[table][entry], length);
                }
            } catch (Exception exception) {
                // an unreadable entry yields null
            }
        }
        return string;
    }

    static void loadGameState() {
        resetTask(currentSlot);
        PlayerState.cameraX = cameraActor.posX;
        PlayerState.cameraTargetX = cameraActor.posX;
        PlayerState.cameraY = cameraActor.posY;
        PlayerState.cameraTargetY = cameraActor.posY;
    }

    public static void setMode(int menuIndex) {
        playSound(menuIndex, false);
    }

/**
 * The canvas keeps its state in static fields, so every instance shares one game state.
 */

    static int sceneState;
    private static Image[] images;
    private static boolean cinematicActive;
    private static String pendingText;
    private static short storedShort;
    public static boolean statusFlag;
    static int fadeDuration;
    static int fadeTarget;
    private static int fadeStart;
    private static int fadeOffset;
    private static int previousMode;
    private static byte[][] dataBlocks;
    private static int cinematicStage;
    private static int activeSlot;
    private static int cinematicCommand;
    private static int overlayAlpha;
    private static int overlayMode;
    private static int timeCounter;
    static boolean hasOverlay;
    public static int frameIndex;
    public static boolean dialogVisible;
    public static boolean blocked;
    private static Image backgroundImage;
    private static int effectMask;
    private static int frameRate;
    public static int cursorX;
    private static int fadeLevel;
    private static String detailText;
    private static boolean redraw;
    static boolean deathFlashActive;
    public static boolean gameOver2;

	public static boolean autoPlay;
	public static int[] actionQueue;
	static int deathFlashTimer;
	/**
	 * Indexed by sound id and passed as the last argument of playSound in playCue.
	 */


	private static int[] activeSlots;
		
	private static void playCue(int soundId, int n)
    {
        if (soundOn || isMusic(soundId)) {
            int current;
            // If the same sound is still playing on channel 0, it is left running instead of being
            // restarted. Sound 44 is always restarted. If isPlaying throws, the sound is restarted
            // as well.
            if ((current = MediaEngine.getCurrentSound(0)) == soundId && current != 44) {
                try {
                    if (MediaEngine.isPlaying(0)) {
                        return;
                    }
                } catch (Exception ignored) {
                }
            }
            // The current player on channel 0 is released before the new one starts, so only one
            // cue occupies the channel.
            MediaEngine.releaseFirstPlayer(0);
            // soundId also indexes soundPriorities, so it must be inside that array's bounds.
            MediaEngine.playSound(0, soundId, 1, 100, GameCore.soundPriorities[soundId]);
        }
    }
	
	private static void drawDialogFrame(int n, int y, int height)
    {
        // The panel starts 6 px below y and is height + 20 px tall. For example, y = 100 and height =
        // 120 give a top strip at 100–112, a body at 112–232 and a bottom strip at 232–244.
        fillRegion(163, y + 6, 475, height + 12 + 8, -868786325);
        setClipFromRight(screenGraphics, 0, y, 800, 12, true);
        sprites[46].drawFrame(screenGraphics, 175, 400, y, 0, 0, 0);
        int bodyY = y + 12;
        setClipFromRight(screenGraphics, 0, bodyY, 800, height, true);
        // Side pieces are tiled every 50 px down the body's height. height = 0 draws none.
        for (int i = 0; i < height; i += 50) {
            sprites[46].drawFrame(screenGraphics, 177, 0, bodyY + i, 0, 0, 0);
            sprites[46].drawFrame(screenGraphics, 178, 800, bodyY + i, 0, 0, 0);
        }
        int bottomY = bodyY + height;
        setClipFromRight(screenGraphics, 0, bottomY, 800, 12, true);
        sprites[46].drawFrame(screenGraphics, 176, 400, bottomY, 0, 0, 0);
        // The clip is restored to the full 800 × 480 screen so later drawing is not cut to the
        // bottom strip.
        setClipFromRight(screenGraphics, 0, 0, 800, 480, true);
    }
	
    // Executes one script command with its parameters
    static void runCommand(int command, int arg1, int arg2, int arg3)
    {
        switch (command) {
            case 1: { //Start Countdown
                // resetScene runs only when the countdown is starting fresh. A second start just
                // reloads the timer, scaled by 1000 (arg1 = 30 gives 30000).
                if (!PlayerState.countdownRunning) {
                    PlayerState.countdownRunning = true;
                    resetScene();
                }
                PlayerState.timeLeft = PlayerState.timeLimit = arg1 * 1000;
                break;
            }
            case 2: { //Stop Countdown
                // Only a running countdown is turned off and notified. Both timer fields still
                // become -1 even when no countdown was running.
                if (PlayerState.countdownRunning) {
                    if (PlayerState.countdownRunning && PlayerState.facing < 0) {
                        PlayerState.player.toggleDirection();
                    }
                    PlayerState.countdownRunning = false;
                    resetScene();
                    PlayerState.onCountdownStopped();
                }
                PlayerState.timeLeft = (PlayerState.timeLimit = -1);
                break;
            }
            case 5: { //set debug mode on and the level
                PlayerState.debugMode = true;
                PlayerState.debugLevel = arg1;
                break;
            }
            case 6: { //set debug mode off and level
                PlayerState.debugMode = false;
                PlayerState.debugCounter = 0;
                PlayerState.debugLevel = arg1;
                break;
            }
            case 7: { //set game state variable
                PlayerState.setGameState(arg2);
                break;
            }
            case 30: { //transition in/out
            	// Transition commands are ignored once the cinematic is done. arg1 selects in (0),
            	// out (1) or in/out (2, which also takes fadeLevel from arg3). arg2 selects the
            	// effect.
            	if(!cinematicDone)
                {
                	new StringBuffer().append("CALLING TRANSITION IN/OUT ? ").append(arg1);
                	new StringBuffer().append("CALLING TRANSITION EFFECT ").append(arg2);
                	switch (arg1) {
                        case 0: {
                            switch (arg2) {
                                case 0: {
                                    transitionType = 0;
                                    break;
                                }
                                case 1: {
                                    transitionType = 3;
                                    cursorX = 10;
                                    transitionLength = 10;
                                    break;
                                }
                                case 2: {
                                    transitionType = 5;
                                    cursorX = (transitionLength = frameRate);
                                    break;
                                }
                                case 3: {
                                    transitionType = 9;
                                    cursorX = 5;
                                    transitionLength = 5;
                                    break;
                                }
                                case 4: {
                                    transitionType = 5;
                                    cursorX = 5;
                                    transitionLength = 5;
                                    break;
                                }
                                case 5: {
                                    transitionType = 15;
                                    cursorX = 4;
                                    transitionLength = 5;
                                    break;
                                }
                                case 6: {
                                    transitionType = 17;
                                    cursorX = 4;
                                    transitionLength = 5;
                                    break;
                                }
                                case 7: {
                                    transitionType = 19;
                                    cursorX = 4;
                                    transitionLength = 5;
                                    break;
                                }
                                case 8: {
                                    // This effect sets only cursorX and keeps whatever
                                    // transitionLength was set earlier.
                                    transitionType = 21;
                                    cursorX = 4;
                                    break;
                                }
                                case 9: {
                                    transitionType = 23;
                                    cursorX = 6;
                                    transitionLength = 6;
                                    break;
                                }
                                case 10: {
                                    transitionType = 25;
                                    cursorX = (transitionLength = 25);
                                    break;
                                }
                                case 11: {
                                    transitionType = 27;
                                    cursorX = (transitionLength = frameRate);
                                    break;
                                }
                                case 12: {
                                    transitionType = 27;
                                    cursorX = (transitionLength = frameRate);
                                    break;
                                }
                                case 13: {
                                    transitionType = 30;
                                    cursorX = 0;
                                    break;
                                }
                                // Effect 14 leaves the previous transition settings as they are.
                                case 14: {
                                    break;
                                }
                                case 15: {
                                    transitionType = 33;
                                    cursorX = (transitionLength = 25);
                                    break;
                                }
                                default: {
                                    new StringBuffer().append("INVALID EFFECT # SPECIFIED FOR TRANSITION IN ").append(arg3);
                                    break;
                                }
                            }
                            break;
                        }
                        case 1: {
                            switch (arg2) {
                                case 0: {
                                    transitionType = 1;
                                    break;
                                }
                                case 1: {
                                    transitionType = 4;
                                    cursorX = 10;
                                    transitionLength = 10;
                                    break;
                                }
                                case 2: {
                                    transitionType = 6;
                                    cursorX = (transitionLength = frameRate);
                                    break;
                                }
                                case 3: {
                                    transitionType = 10;
                                    cursorX = 5;
                                    transitionLength = 5;
                                    break;
                                }
                                case 4: {
                                    transitionType = 13;
                                    cursorX = 5;
                                    transitionLength = 5;
                                    break;
                                }
                                case 5: {
                                    transitionType = 16;
                                    cursorX = 4;
                                    transitionLength = 5;
                                    break;
                                }
                                case 6: {
                                    transitionType = 18;
                                    cursorX = 4;
                                    transitionLength = 5;
                                    break;
                                }
                                case 7: {
                                    transitionType = 20;
                                    cursorX = 4;
                                    transitionLength = 5;
                                    break;
                                }
                                case 8: {
                                    transitionType = 22;
                                    cursorX = 4;
                                    break;
                                }
                                case 9: {
                                    transitionType = 24;
                                    cursorX = 6;
                                    transitionLength = 6;
                                    break;
                                }
                                case 10: {
                                    transitionType = 26;
                                    cursorX = (transitionLength = 25);
                                    break;
                                }
                                case 11: {
                                    transitionType = 28;
                                    cursorX = (transitionLength = frameRate);
                                    break;
                                }
                                case 12: {
                                    transitionType = 29;
                                    cursorX = (transitionLength = frameRate);
                                    break;
                                }
                                case 13: {
                                    transitionType = -1;
                                    break;
                                }
                                case 14: {
                                    break;
                                }
                                default: {
                                    new StringBuffer().append("INVALID EFFECT # SPECIFIED FOR TRANSITION OUT ").append(arg3);
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            transitionType = 11;
                            cursorX = 10;
                            transitionLength = 10;
                            fadeLevel = arg3;
                            break;
                        }
                        default: {
                            new StringBuffer().append("MUST BE IN (0), OUT (1) or IN/OUT (for transition IN/OUT ").append(arg1);
                            break;
                        }
                    }
            	}
                break;
            }
            case 51: {
            	if(!cinematicDone)
            	{
	            	qteActive = true;
	            	resetScene();
	                // QTE type arg1 (0 when not positive). Only a positive arg1 also resets fadeStart and
	                // fadeOffset.
	                qteType = 0; 
	                if (arg1 > 0)
	                {
	                    qteType = arg1;
	                    fadeStart = arg1;
	                    fadeOffset = 0;
	                }
	                qteTimer = 0 + arg2;
	                qtePhase = 1;
	                qteOutcomeMode = arg3;
	                qteTimer = arg2;
	                // With no positive fade duration and no positive arg3, the fade phase is skipped
	                // and the sequence goes straight to phase 2.
	                if (arg3 <= 0 && qteType == 0) 
	                    qtePhase = 2;
	                cinematicCommand = 0;
	                cinematicActive = true;
	                qteEnergy = 1363;
	                activeSlot = currentSlot;
            	}
                break;
            }
            case 52: {
                // This is assigned before any test, so every check of cinematicCommand below sees
                // 1.
                cinematicCommand = 1;
                qteSuccessEvent = arg1;
                qteFailEvent = arg2;
            	// If the phase was 1 or 2, it is forced to 4 first, so the branch below starts
            	// qteFailEvent rather than qteSuccessEvent. A negative cue starts nothing. The phase always
            	// ends at 5.
            	if (qteActive)
                {
                    if (cinematicCommand != 2 && (qtePhase == 2 || qtePhase == 1))
                    {
                        qteLayer.setSequence(11, 1);
                        MediaEngine s;
                        (s = qteEffectLayer).setSequence(MediaEngine.noValue, 1);
                        s.setSequence(12, 1);
                        qtePhase = 4;
                        cinematicStage = 2;
                        PlayerState.player.onCinematicBreak();
                    }
                    switch (cinematicCommand)
                    {
                        default:
                        {
                            break;
                        }
                        case 4:
                        {
                            if (qtePhase == 3 && qteSuccessEvent >= 0) {
                                channelFlag[currentSlot] = arg1;
                            } else if (qtePhase == 4 && qteFailEvent >= 0) {
                                channelFlag[currentSlot] = arg2;
                            }
                            qtePhase = 5;
                            break;
                        }
                        case 1:
                        case 3:
                        {
                        	if (cinematicCommand == 3)  
                        		loadGameState();
                        	new StringBuffer().append("start a new cinematic?s_nQTEState: ").append(qtePhase);
                        	
                            if (qtePhase == 3 && qteSuccessEvent >= 0) {
                                startCinematic(qteSuccessEvent, false);
                            }  
                            else if (qtePhase == 4 && qteFailEvent >= 0) {
                                startCinematic(qteFailEvent, false);
                            }
                            qtePhase = 5;
                            break;
                        }
                    }
                }
                break;
            }
            case 53: {
            	// After the cinematic is done, only scene 0 may still be requested.
            	if (cinematicDone && arg1 != 0) {
                    return;
                }
                PlayerState.changeScene(arg1);
                break;
            }
            case 54:{
            	setScale(arg1, arg2);
                break;
            }
            case 55: {
                // The meter empty path runs only when the subtraction goes below zero. For
                // example, meter 5 with arg1 = 5 leaves 0 with no callback, while arg1 = 7 clamps to 0
                // and reloads state. A meter that is already 0 is ignored.
                if (PlayerState.health > 0) {
                    PlayerState.health -= arg1;
                    if (PlayerState.health < 0) {
                        PlayerState.health = 0;
                        loadGameState();
                        PlayerState.player.onMeterEmpty();
                    }
                }
                break;
            }
            case 56: {
                loadDataFile(arg1);
                break;
            }
            case 57: {
                startCinematic(arg1, arg2 > 0);
                break;
            }
            case 58: {
                loadGameState(); 
                break;
            }
            case 59: {
                // The id is reset to -1 first, so arg1 <= 0 leaves no cinematic selected.
                cinematicId = -1;
                if (arg1 > 0) {
                    cinematicId = channelTrack[currentSlot];
                    setScreen(5, -2, false);
                    resetScene();
                    cinematicSkipped = true;
                }
                break;
            }
            case 60: {
                if (arg2 == 0) {
                    PlayerState.panCount = 0;
                }
                else if (arg2 == 1) {
                    // arg1 << 8 converts whole units to 8-bit fixed point; for example, 3 becomes
                    // 768. An arg2 outside 0–4 does nothing.
                    PlayerState.scrollBy(-(arg1 << 8), 0);
                }
                else if (arg2 == 2) {
                    PlayerState.scrollBy(arg1 << 8, 0);
                }
                else if (arg2 == 3) {
                    PlayerState.scrollBy(0, -(arg1 << 8));
                }
                else if (arg2 == 4) {
                    PlayerState.scrollBy(0, arg1 << 8);
                }
                break;
            }
            case 62: {
                coins = arg1;
                mapOffsetY = arg2;
                break;
            }
            case 64: {
                // The parameter is doubled (arg1 * 200 / 100 is exact for ints) and shifted into
                // 8-bit fixed point, so arg1 = 10 gives 20 << 8 = 5120. Values above about 4,194,303
                // overflow int after the shift.
                PlayerState.viewTarget.posX = ((arg1 * 200 / 100) << 8);
                PlayerState.viewTarget.posY = ((arg2 * 200 / 100) << 8);
                break;
            }
            case 65: {
                final PlayerState actorById;
                if ((actorById = PlayerState.getActorById(arg1)) != null) {
                    switchScene(actorById);
                }
                break;
            }
            case 66: {
                PlayerState.player.setState(arg1);
                break;
            }
            case 68: {
                // min and max make the order of the two bounds irrelevant.
                lowThreshold = Math.min(arg1, arg2);
                highThreshold = Math.max(arg1, arg2);
                break;
            }
            case 69: {
                parTime = arg1 * 1000;
                slowTime = arg2 * 1000;
                break;
            }
            case 70: {
                // An |arg2| of 1 selects a horizontal-only shift of -2 * arg1. For example, arg1 = 5
                // with arg2 = -1 shifts x by -2560. Any other arg2 is itself the doubled y offset.
                if ((arg2 < 0 ? (-arg2) : arg2) == 1) {
                    PlayerState.shiftActors(-arg1 * 200 / 100 << 8, 0);
                }
                else {
                    PlayerState.shiftActors(arg1 * 200 / 100 << 8, arg2 * 200 / 100 << 8);
                }
                break;
            }
            case 71: {
                currentScreen = arg1 * 200 / 100;
                currentLevel = arg2 * 200 / 100;
                soundOn = true;
                overlayAlpha = 0;
                overlayMode = 0;
                break;
            }
            case 72: {
                final PlayerState actorById;
                if ((actorById = PlayerState.getActorById(arg1)) != null) {
                    actorById.active = true;
                }
                break;
            }
            case 73: {
                overlayMode = 2;
                break;
            }
            case 74: {
                PlayerState.rival = null;
                resetScene();
                break;
            }
            case 75: {
                // Effect 26 is added only if it is absent, so repeated direction commands never
                // stack it. Cases 76–78 differ only in the direction value (0–3).
                if (!PlayerState.player.hasState(26)) {
                    PlayerState.player.setState(26);
                }
                PlayerState.direction = 0;
                break;
            }
            case 76: {
                if (!PlayerState.player.hasState(26)) {
                    PlayerState.player.setState(26);
                }
                PlayerState.direction = 1;
                break;
            }
            case 77: {
                if (!PlayerState.player.hasState(26)) {
                    PlayerState.player.setState(26);
                }
                PlayerState.direction = 2;
                break;
            }
            case 78: {
                if (!PlayerState.player.hasState(26)) {
                    PlayerState.player.setState(26);
                }
                PlayerState.direction = 3;
                break;
            }
            case 79: {
                // The forced move ends (state 0, no speed), but only while the player is in it (26).
                if (PlayerState.player.hasState(26)) {
                    PlayerState.player.endForcedMove(0, 0);
                }
                PlayerState.panCount = 0;
                break;
            }
            case 83: {
                PlayerState.player.interact(PlayerState.player, 20);
                break;
            }
            case 85: {
                PlayerState.setMapStart(arg1, arg2 * 200 / 100);
                break;
            }
            case 88: {
                new StringBuffer().append("set map limit p2:").append(arg1).append("  p3:").append(arg2);
                PlayerState.setMapLimit(arg1, arg2 * 200 / 100);
                break;
            }
            case 89: {
                if (arg1 == 1) {
                    PlayerState.setupStage();
                    PlayerState.frameCounter = arg2;
                    PlayerState.anchor = PlayerState.getActorById(arg3);
                }
                else if (arg1 == 0) {
                    PlayerState.endStage();
                }
                break;
            }
            case 90: {
                PlayerState.spawnEffect(arg1);
                break;
            }
            case 91: {
                PlayerState.hasShield = true;
                if (PlayerState.player != null && PlayerState.player.typeId == 88) {
                    PlayerState.player.setAnimation(15, -1);
                    // Flag 256 guards the half-span and half-height position shift, so a repeated
                    // command 91 never shifts the actor twice. Case 92 undoes the shift only while
                    // that flag is still set.
                    if (!PlayerState.player.hasFlag(256)) {
                        PlayerState.player.velocityX = 0;
                        PlayerState.player.velocityY = 0;
                        PlayerState.player.addFlag(256);
                        PlayerState.player.addFlag(134217728);
                        PlayerState.player.clearFlag(1);
                        PlayerState.player.clearFlag(2);
                        PlayerState.angle = 90;
                        PlayerState.exitFlag = false;
                        final PlayerState c;
                        (c = PlayerState.player).posX += PlayerState.player.getSpan() >> 1;
                        final PlayerState c2;
                        (c2 = PlayerState.player).posY -= PlayerState.player.getHeight() >> 1;
                        if (PlayerState.player.target != null) {
                            PlayerState.player.target.addFlag(256);
                            PlayerState.player.target.clearFlag(1);
                            PlayerState.player.target.clearFlag(2);
                            PlayerState.player.target.setAnimation(2, -1);
                        }
                        // The loop rotates the velocity of every target hanging off anchor2, but
                        // not anchor2 itself: (vx, vy) becomes (vy, -vx). Case 92 applies the
                        // inverse, so (3, 1) turns into (1, -3) and back into (3, 1).
                        if (PlayerState.anchor2 != null) {
                            for (PlayerState g = PlayerState.anchor2; g.target != null; g = g.target) {
                                final int velocityX = g.target.velocityX;
                                g.target.velocityX = g.target.velocityY;
                                g.target.velocityY = -velocityX;
                            }
                        }
                    }
                    PlayerState.player.setState(0);
                    break;
                }
                break;
            }
            case 92: {
                PlayerState.hasShield = false;
                if (PlayerState.player != null && PlayerState.player.typeId == 88) {
                    PlayerState.player.setAnimation(0, -1);
                    if (PlayerState.player.hasFlag(256)) {
                        final PlayerState c3;
                        (c3 = PlayerState.player).posX -= PlayerState.player.getSpan() >> 1;
                        final PlayerState c4;
                        (c4 = PlayerState.player).posY += PlayerState.player.getHeight() >> 1;
                        PlayerState.angle = 0;
                    }
                    PlayerState.player.clearFlag(256);
                    PlayerState.player.clearFlag(134217728);
                    PlayerState.player.clearFlag(1);
                    PlayerState.player.clearFlag(2);
                    if (PlayerState.player.target != null) {
                        PlayerState.player.target.clearFlag(256);
                        PlayerState.player.target.clearFlag(1);
                        PlayerState.player.target.clearFlag(2);
                        PlayerState.player.target.setAnimation(2, -1);
                    }
                    if (PlayerState.anchor2 != null) {
                        for (PlayerState g2 = PlayerState.anchor2; g2.target != null; g2 = g2.target) {
                            final int velocityX2 = g2.target.velocityX;
                            g2.target.velocityX = -g2.target.velocityY;
                            g2.target.velocityY = velocityX2;
                        }
                    }
                    PlayerState.player.setState(0);
                    break;
                }
                break;
            }
            case 93: {
                PlayerState.player.clearFlag(268435456);
                break;
            }
            case 94: {
                PlayerState.player.addFlag(268435456);
                break;
            }
            case 95: {
                PlayerState.locked = true;
                break;
            }
            case 96: {
                PlayerState.locked = false;
                break;
            }
            case 97: {
                bonusTotalMax = arg1;
                bonusMax = arg2;
                break;
            }
            case 99: {
                PlayerState.controlEnabled = false;
                break;
            }
            case 100: {
                PlayerState.controlEnabled = true;
                break;
            }
            case 101: {
                PlayerState.player.addFlag(536870912);
                break;
            }
            case 102: {
                PlayerState.player.clearFlag(536870912);
                break;
            }
            case 103: {
                PlayerState.player.addFlag(1073741824);
                break;
            }
            case 104: {
                PlayerState.player.clearFlag(1073741824);
                break;
            }
            case 105: {
                runSpecialAction();
                break;
            }
            case 106: {
                // Any arg1 other than 0 or 1 leaves autoPlay unchanged.
                if (arg1 == 0) {
                    autoPlay = false;
                }
                else if (arg1 == 1) {
                    autoPlay = true;
                    if (currentMode == 1) {
                        PlayerState.score = 200;
                    }
                }
                break;
            }
            case 107: {
                PlayerState.effectTarget = null;
                break;
            }
            case 108: {
                // arg1 is scaled by 1000. A result of zero or below turns the flash off; anything
                // else keeps it and clears redraw.
                if ((deathFlashTimer = arg1 * 1000) <= 0) {
                    deathFlashActive = false;
                    break;
                }
                redraw = false;
                break;
            }
            case 109: {
                if (arg2 == 1) {
                    PlayerState.fixedCameraY = arg1 * 200 / 100 << 8;
                }
                else {
                    PlayerState.fixedCameraX = arg1 * 200 / 100 << 8;
                }
                // This check must come after the assignments above. Otherwise -1 would be stored
                // as -1 * 2 << 8 = -512 rather than as the -1 value that clears both fields.
                if (arg1 == -1) {
                    PlayerState.fixedCameraX = -1;
                    PlayerState.fixedCameraY = -1;
                }
                break;
            }
            case 111: {
                PlayerState.player.addFlag(Integer.MIN_VALUE);
                break;
            }
            case 112: {
                PlayerState.player.clearFlag(Integer.MIN_VALUE);
                break;
            }
            case 113: {
                PlayerState.blockingActor = PlayerState.getActorById(arg1);
                break;
            }
            case 114: {
                GameCore.gameOver2 = true;
                break;
            }
            case 115: {
                GameCore.gameOver2 = false;
                break;
            }
            case 117: {
                counter = arg1;
                hasOverlay = true;
                break;
            }
        }
    }
    
    public static int dialogMode;
    
    private static void drawLocalizedText(final int textId, final int layer, final int item, int offsetX, int offsetY) {
        // The offsets passed in are replaced by 0 before drawLabel, so the text is always placed
        // at the layouts[layer][item] entry.
        offsetX = 0;
        offsetY = 0;
        drawLabel(new StringBuffer(getString(textId)).toString(), layouts[layer][item], offsetX, offsetY, -1);
    }
    
    static void switchScene(final PlayerState c) {
        // Saves the outgoing actor's meter into its per-type slot, then loads the incoming actor's
        // slot. Types other than 50, 51 and 88 carry the current meter over unchanged.
        // PlayerState.player and c must both be non-null.
        if (PlayerState.player.typeId == 51) {
            PlayerState.meterType51 = PlayerState.health; 
        }
        else if (PlayerState.player.typeId == 50) {
            PlayerState.meterType50 = PlayerState.health;
        }
        else if (PlayerState.player.typeId == 88) {
            PlayerState.meterType88 = PlayerState.health;
        }
        PlayerState.player = c;
        if (c.typeId == 51) {
            PlayerState.health = PlayerState.meterType51;
        }
        else if (PlayerState.player.typeId == 50) {
            PlayerState.health = PlayerState.meterType50;
        }
        else if (PlayerState.player.typeId == 88) {
            PlayerState.health = PlayerState.meterType88;
        }
        // Keeps the displayed meter equal to the real one after the swap.
        PlayerState.displayedHealth = PlayerState.health;
    }
    
    private static void openDialog(final int charId, final int transition, final int lane, final int cursorValue, final boolean blocked) {
        new StringBuffer().append("Show Dialog1:").append(charId);
        GameCore.bonusMode = blocked;
        if (GameCore.dialogActive = blocked) {
            // The mode is saved only when it is not already 2. This keeps a second blocking dialog
            // from overwriting previousMode with 2.
            if (GameCore.dialogMode != 2) {
                previousMode = GameCore.dialogMode;
                GameCore.dialogMode = 2;
            }
        }
        else {
            counterTicks = 0;
        }
        // The dialog's parameters are stored at index cinematicStep, which grows here until the
        // lanes close (updateSlot sets it back to 0).
        GameCore.cutSceneCharId[GameCore.cinematicStep] = charId;
        GameCore.cutSceneTransition[GameCore.cinematicStep] = transition;
        GameCore.cutSceneBackgroundOption[GameCore.cinematicStep] = lane;
        GameCore.dialogVisible = true;
        resetScene();
        GameCore.cinematicStep++;
        GameCore.currentRow = 0;
        // All three dialog states are cleared to -1 before buildRows runs.
        GameCore.dialogStates[1] = -1;
        GameCore.dialogStates[0] = -1;
        GameCore.dialogStates[2] = -1;
        buildRows();
        GameCore.cursor = cursorValue;
        playSound(18, false);
    }
    
    /**
     * Moves the channel to the end of its animation group (action = 1, played with 1) or the start of it
     * (action = 0 or 2, played with -1). Groups are 12–14, 17–19, 22–24 and 27–29, and sequences
     * outside them pass through unchanged. When swapGroups is set, the sequence first swaps between groups,
     * and action = 2 then adds 10. For example, 13 with swapGroups and action = 2 becomes 18, then 28, then 27. Any
     * other action leaves the channel untouched.
     */
    private static void setChannelAnimation(final int channel, final int action, final boolean swapGroups) {
        int sequence = GameCore.channelSet[channel].sequence;
        if (swapGroups) {
            if (sequence > 21 && sequence < 25) {
                sequence = 17;
            }
            else if (sequence > 26 && sequence < 30) {
                sequence = 12;
            }
            else if (sequence > 11 && sequence < 15) {
                sequence += 5;
            }
            else if (sequence > 16 && sequence < 20) {
                sequence -= 5;
            }
            if (action == 2) {
                sequence += 10;
            }
        }
        if (action == 1) {
            switch (sequence) {
                case 12:
                case 13:
                case 14: {
                    sequence = 14;
                    break;
                }
                case 17:
                case 18:
                case 19: {
                    sequence = 19;
                    break;
                }
                case 22:
                case 23:
                case 24: {
                    sequence = 24;
                    break;
                }
                case 27:
                case 28:
                case 29: {
                    sequence = 29;
                    break;
                }
            }
            GameCore.channelSet[channel].setSequence(sequence, 1);
        }
        else if (action == 0) {
            switch (sequence) {
                case 12:
                case 13:
                case 14: {
                    sequence = 12;
                    break;
                }
                case 17:
                case 18:
                case 19: {
                    sequence = 17;
                    break;
                }
                case 22:
                case 23:
                case 24: {
                    sequence = 22;
                    break;
                }
                case 27:
                case 28:
                case 29: {
                    sequence = 27;
                    break;
                }
            }
            GameCore.channelSet[channel].setSequence(sequence, -1);
        }
        else if (action == 2) {
            switch (sequence) {
                case 12:
                case 13:
                case 14: {
                    sequence = 12;
                    break;
                }
                case 17:
                case 18:
                case 19: {
                    sequence = 17;
                    break;
                }
                case 22:
                case 23:
                case 24: {
                    sequence = 22;
                    break;
                }
                case 27:
                case 28:
                case 29: {
                    sequence = 27;
                    break;
                }
            }
            GameCore.channelSet[channel].setSequence(sequence, -1);
        }
    }
    
    private static void setMessage(String s) {
        // detailText becomes message followed by s, and message itself stays unchanged. A null
        // message is appended as the text "null" by StringBuffer.
        s = new StringBuffer().append(GameCore.message).append(s).toString();
        GameCore.detailText = s;
    }
    
    /**
     * Sets bit n of effectFlags. Java masks the shift count to its low five bits, so n = 32 acts as
     * n = 0. A bit of the group 0x9FF clears the group's other bits. Bits 0–4 (mask 0x1F) are also
     * recorded in effectMask; for example, n = 3 sets bit value 8 in both fields.
     */
    static final void beginSpriteEffect(final int n, final boolean b) {
        GameCore.effectFlags |= 1 << n;
        if ((1 << n & 0x9FF) != 0x0) {
            GameCore.effectFlags &= ~0x9FF | 1 << n;
        }
        if ((1 << n & 0x1F) != 0x0) {
            GameCore.effectMask |= 1 << n;
        }
    }

/**
 * Game canvas. updateCinematic advances the script tracks of one slot per call, and each track
 * reads its steps from rawData.
 */
  public static int currentSound;
  private static int[] prevPos;
  /**
   * Byte offset of each track's next step in rawData. It is -1 once the track has run past
   * scriptEnd.
   */
  private static int[] scriptPos;
  private static int[] scriptEnd;
  private static int[] trackRemaining;
  private static int[] trackStep;
  static int animSpeed;
  private static int[] startX;
  private static int[] startY;
  public static int gameState;
  private static Hashtable resourceTable;
  private static int trackFrame;
  public static int elapsedTime;
  public static int[] globalValues;
  private static short[] shortData;
  private static byte[] rawData;
  private static byte[] trackTypes;
  private static byte[] slotFlags;
  /**
   * Each call adds this to every running track's counter. Script step times are multiplied by it
   * before they are compared.
   */

  /**
   * Advances every track of currentSlot by one call. Returns true when the slot has no tracks or
   * all of them have finished. In that case loadGameState runs, and then the cinematic queued by
   * command 50 starts, if one was queued.
   */
  private static boolean updateCinematic() {
    boolean finished;
    if (GameCore.channelTrack[GameCore.currentSlot] == -1) { // no tracks in slot
      finished = true;
    } else {
      boolean allDone = true;
      // A slot's tracks are the indices from channelTimer[slot] to channelTimer[slot] +
      // channelTime[slot] - 1. All per-track arrays use that index.
      for (int tidx = 0; tidx < GameCore.channelTime[GameCore.currentSlot]; ++tidx) {
        int track = GameCore.channelTimer[GameCore.currentSlot] + tidx; // pos of track
        boolean trackDone;
        if (GameCore.scriptPos[track] == -1) { // track finished
          trackDone = true;
        } else {
          // A track is frozen while a QTE of type 2 runs on this same slot.
          // Its counter stays still and no step or interpolation runs, but it still counts as
          // unfinished.
          if (!GameCore.qteActive || GameCore.qteType != 2 || GameCore.activeSlot != GameCore.currentSlot) {
            // The counter is not reset when a step fires, so step times count from the track's
            // start, not from the previous step.
            GameCore.trackTime[track] += GameCore.FRAME_MILLIS;
            if (GameCore.levelReady) {
              // The counter is capped at 60 times FRAME_MILLIS, and reaching the cap sets
              // inBattle. trackFrame therefore stays a whole number from 0 to 60.
              if (GameCore.trackTime[track] >= 60 * GameCore.FRAME_MILLIS) {
                GameCore.inBattle = true;
                GameCore.trackTime[track] = 60 * GameCore.FRAME_MILLIS;
              }
              GameCore.trackFrame = GameCore.trackTime[track] / GameCore.FRAME_MILLIS;
            }

            // A step starts with a signed little-endian 16-bit time, then one count byte, then the
            // commands. Bytes 0x2C, 0x01 give a time of 300.
            short time = (short) ((GameCore.rawData[GameCore.scriptPos[track] + 1] & 255) << 8 | GameCore.rawData[GameCore.scriptPos[track]] & 255);
            // With the counter starting from zero, a step with time 3 fires on the third call.
            if (GameCore.trackTime[track] >= time * GameCore.FRAME_MILLIS) { // current time for track expired?
              int v54 = GameCore.scriptPos[track] + 2; // skip time
              int v7 = v54 + 1; // skip command count
              int v55 = GameCore.rawData[v54] & 255; // number of commands in this step
              // On a type 1 track, a step at time 0 clamps the actor to the camera's bounds before
              // its commands run.
              if (time == 0) {
                switch (GameCore.trackTypes[track]) {
                  case 1: {
                    PlayerState.setCameraTarget(GameCore.actors[track].posX, GameCore.actors[track].posY);
                    PlayerState.clampCameraTarget();
                    // The clamped position is read back from cameraTargetX and cameraTargetY after
                    // clampCameraTarget.
                    GameCore.actors[track].posX = PlayerState.cameraTargetX;
                    GameCore.actors[track].posY = PlayerState.cameraTargetY;
                    break;
                  }
                  default:
                    break;
                }
              }
              // Every command must move v7 past exactly its own arguments. Otherwise the next
              // command id and the next step header are read from the wrong byte.
              for (v54 = 0; v54 < v55; ++v54) { // run commands of the current step
                int v56 = GameCore.rawData[v7++] & 255; // command id
                switch (v56) {
                  case 11:
                  case 12: {
                    // Actor positions are stored shifted left by 8, while script coordinates are
                    // whole units. Command 12 first subtracts 400 and 240, so 500, 300 becomes
                    // 100, 60.
                    int v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    int v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    if (v56 == 12) {
                      v10 -= 400;
                      v11 -= 240;
                    }

                    if (GameCore.actors[track] != null) {
                      // negative coordinates keep the actor's current position
                      if (v10 < 0) {
                        v10 = GameCore.actors[track].posX >> 8;
                      }
                      if (v11 < 0) {
                        v11 = GameCore.actors[track].posY >> 8;
                      }
                      PlayerState.setCameraTarget(v10 << 8, v11 << 8);
                      PlayerState.clampCameraTarget();
                      GameCore.actors[track].posX = PlayerState.cameraTargetX;
                      GameCore.actors[track].posY = PlayerState.cameraTargetY;
                    }
                    break;
                  }
                  case 21:
                  case 53: { // place actor at x, y
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    if (GameCore.actors[track] != null) {
                      // Unlike 11 and 12, these commands set the position directly, with no
                      // snapping and no negative check.
                      GameCore.actors[track].posX = v10 << 8;
                      GameCore.actors[track].posY = v11 << 8;
                      if (v56 == 53) {
                        GameCore.actors[track].snapToGround();
                      }
                    }
                    break;
                  }
                  case 22: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    if (GameCore.actors[track] != null) {
                      // setAnimation runs with animSpeed forced to 0, and the previous value is
                      // restored right after.
                      int sp = GameCore.animSpeed;
                      GameCore.animSpeed = 0;
                      GameCore.actors[track].setAnimation(v10, -1);
                      GameCore.animSpeed = sp;
                    }
                    break;
                  }
                  case 23: {
                    // Commands 23 and 24 mirror each other. For bits 0x800000 and 0x20000000 one
                    // calls clearFlag and the other addFlag, and for bits 1 and 2 it is the other
                    // way round. The argument is 4 bytes long.
                    int flags = readInt(GameCore.rawData, v7);
                    v7 += 4;
                    if (GameCore.actors[track] != null) {
                      if ((flags & 0x800000) != 0) {
                        GameCore.actors[track].clearFlag(8);
                      }
                      if ((flags & 0x20000000) != 0) {
                        GameCore.actors[track].clearFlag(16);
                      }
                      if ((flags & 1) != 0) {
                        GameCore.actors[track].addFlag(1);
                      }
                      if ((flags & 2) != 0) {
                        GameCore.actors[track].addFlag(2);
                      }
                    }
                    break;
                  }
                  case 24: {
                    int flags = readInt(GameCore.rawData, v7);
                    v7 += 4;
                    if (GameCore.actors[track] != null) {
                      if ((flags & 0x800000) != 0) {
                        GameCore.actors[track].addFlag(8);
                      }
                      if ((flags & 0x20000000) != 0) {
                        GameCore.actors[track].addFlag(16);
                      }
                      if ((flags & 1) != 0) {
                        GameCore.actors[track].clearFlag(1);
                      }
                      if ((flags & 2) != 0) {
                        GameCore.actors[track].clearFlag(2);
                      }
                    }
                    break;
                  }
                  case 31:
                    // Commands 31 and 54 carry two 16-bit arguments and 32 carries one. They are
                    // skipped only to keep the read position aligned.
                    v7 += 2;
                    v7 += 2;
                    break;
                  case 32:
                    v7 += 2;
                    break;
                  case 34: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    GameCore.drawFrame(v10, v11, -1, -1);
                    break;
                  }
                  case 35: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v13 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    GameCore.drawFrame(v10, v11, v13, -1);
                    break;
                  }
                  case 36: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v13 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v21 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    GameCore.drawFrame(v10, v11, v13, v21);
                    break;
                  }
                  case 37: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    runCommand(v10, -1, -1, -1);
                    break;
                  }
                  case 38: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    runCommand(v10, v11, -1, -1);
                    break;
                  }
                  case 39: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v13 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    runCommand(v10, v11, v13, -1);
                    break;
                  }
                  case 50: { // cinematic to start once this slot is done
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    new StringBuffer().append("START CINEMATIC CCMD CALL  ").append(v10);
                    new StringBuffer().append("Starting ").append(v11);
                    // The id is stored for this slot and started once every track of the slot has
                    // finished. A negative id starts nothing.
                    GameCore.channelFlag[GameCore.currentSlot] = v11;
                    break;
                  }
                  case 51: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v13 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    if (!GameCore.cinematicDone) {
                      // The third argument is doubled, so 3 becomes 6. This call is skipped once
                      // cinematicDone is set, but its bytes are still consumed.
                      GameCore.openDialog(v10, v11, v13 * 200 / 100, 0, true);
                    }
                    break;
                  }
                  case 52: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v73 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    GameCore.runCommand(30, v10, v73, -1);
                    break;
                  }
                  case 54:
                    v7 += 2;
                    v7 += 2;
                    break;
                  case 56: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;

                    // A first argument of 0 forces the second to 0. The facing check runs after
                    // resetScene. A second argument of 0 leaves the player facing positive and a
                    // non-zero one facing negative; a facing of 0 is never toggled.
                    if (v10 == 0) {
                      v11 = 0;
                    }

                    PlayerState.countdownRunning = !(v10 == 0);
                    GameCore.resetScene();
                    if (v11 == 0 && PlayerState.facing < 0 || v11 != 0 && PlayerState.facing > 0) {
                      PlayerState.player.toggleDirection();
                    }
                    break;
                  }
                  case 57: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    switch (v10) {
                      case 0:
                        GameCore.setSwitchTarget(40);
                        break;
                      default:
                        break;
                    }
                    break;
                  }
                  case 58: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    GameCore.loadDataFile(v10);
                    if (v10 == 0) {
                      bossFight = false;
                    }
                    break;
                  }
                  case 59: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    PlayerState.player.setState(v10);
                    break;
                  }
                  case 60: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    if (GameCore.actors[track] != null) {
                      GameCore.actors[track].elevation = v10 << 8;
                    }
                    break;
                  }
                  case 61: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    if (v10 >= 0) {
                      int sound = v10;
                      // some ids are replaced by a random one of a group
                      if (sound <= 16 && sound >= 12) {
                        sound = 12 + randomInRange(0, 5);
                      } else if (sound <= 11 && sound >= 7 || sound <= 6 && sound >= 5
                          || sound == 54 || sound == 1) {
                        sound = 7 + randomInRange(0, 5);
                      }
                      // Ids below 17 go to setMenuItem, passing true only for ids under 7 other than
                      // 3. Ids of 17 and above go to playSound, but not once cinematicDone
                      // is set. Negative ids are ignored.
                      if (sound < 17) {
                        if (sound < 7 && sound != 3) {
                          setMenuItem(sound, true);
                        } else {
                          setMenuItem(sound, false);
                        }
                        if (sound < 3 && sound > 3) {
                          currentSound = sound;
                        }
                        break;
                      }
                      if (!GameCore.cinematicDone) {
                        playSound(sound, false);
                      }
                    }
                    break;
                  }
                  case 62: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    PlayerState v29 = PlayerState.getActorById((short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255));
                    v7 += 2;
                    if (v29 != null) {
                      v29.setValue(v10, (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255));
                    }
                    // v7 still moves past the third argument when no actor has the id, so later
                    // commands stay aligned.
                    v7 += 2;
                    break;
                  }
                  case 63: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v13 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v21 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v27 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    GameCore.notifySprite(v10, v11, v13, v21, v27);
                    break;
                  }
                  case 64: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v13 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v21 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    GameCore.runCommand(v10, v11, v13, v21);
                    break;
                  }
                  case 65: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v13 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    GameCore.openDialog(v10, v11, v13 * 200 / 100, 0, false);
                    break;
                  }
                  case 66: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v13 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    // The last argument sets the final parameter, true when it is 0 or negative,
                    // and is also stored in lastArg.
                    GameCore.openDialog(v10, -1, 2, v11 * 200 / 100, v13 <= 0);
                    lastArg = v13;
                    break;
                  }
                  default: {
                    // Inside the loop, continue acts like break and the next command is read. An
                    // unknown id consumes only its id byte.
                    continue; // ignore unknown commands and continue with next
                  }
                }
              }
              // Velocities and accumulators are cleared, and the start point moves to where the
              // commands left the actor. If nothing below sets up movement, the actor stays put
              // until the next step fires.
              GameCore.trackRemaining[track] = (GameCore.trackStep[track] = (GameCore.accX[track] = (GameCore.accY[track] = 0x0)));
              if (GameCore.actors[track] != null) {
                GameCore.startX[track] = GameCore.actors[track].posX;
                GameCore.startY[track] = GameCore.actors[track].posY;
              }
              GameCore.prevPos[track] = GameCore.scriptPos[track];
              // The commands reached the track's end, so from now on the track counts as finished.
              if (v7 >= GameCore.scriptEnd[track]) {
                GameCore.scriptPos[track] = -1;
              } else {

                GameCore.scriptPos[track] = v7;
                // This looks ahead into the next step without running it. Its time is at v7, its
                // first command id at v7 + 3, and that command's first argument at v7 + 4.
                int high_end = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                int current_elapsed = GameCore.trackTime[track];
                int end_time = high_end * GameCore.FRAME_MILLIS;
                int dt = end_time - current_elapsed;
                if (dt > 0) {
                  // Movement is only prepared when the next step is more than one call away.
                  // Otherwise the actor jumps when that step fires.
                  if (dt > GameCore.FRAME_MILLIS) {
                    // prepare the interpolated movement towards the next step's target
                    switch (GameCore.trackTypes[track]) {
                      case 0:
                        // Only the first step with such a gap is examined, and cinematicActive is
                        // cleared either way. qteEnergy gets half the gap only if that step
                        // opens with command 37, 38 or 39 whose first argument is 52.
                        if (cinematicActive) {
                          if (GameCore.rawData[v7 + 3] == 37 || GameCore.rawData[v7 + 3] == 38 || GameCore.rawData[v7 + 3] == 39) {
                            if ((short) ((GameCore.rawData[v7 + 5] & 255) << 8 | GameCore.rawData[v7 + 4] & 255) == 52) {
                              qteEnergy = dt / 2;
                            }
                          }
                          cinematicActive = false;
                        }
                        break;

                      case 1: {
                        if (GameCore.rawData[v7 + 3] != 11 && GameCore.rawData[v7 + 3] != 12) {
                          break;
                        }
                        int newTielX = (short) ((GameCore.rawData[v7 + 5] & 255) << 8 | GameCore.rawData[v7 + 4] & 255);
                        int newTielY = (short) ((GameCore.rawData[v7 + 7] & 255) << 8 | GameCore.rawData[v7 + 6] & 255);
                        if (GameCore.rawData[v7 + 3] == 12) {
                          newTielX -= 400;
                          newTielY -= 240;
                        }
                        // As for commands 11 and 12, a negative target keeps the current
                        // coordinate on that axis.
                        if (newTielX < 0 && GameCore.actors[track] != null) {
                          newTielX = GameCore.actors[track].posX >> 8;
                        }
                        if (newTielY < 0 && GameCore.actors[track] != null) {
                          newTielY = GameCore.actors[track].posY >> 8;
                        }
                        if (GameCore.actors[track] == null) {
                          GameCore.trackRemaining[track] = 0;
                          GameCore.trackStep[track] = 0;
                        } else {
                          // The velocity is the shifted distance times 1024, divided by the gap.
                          // Moving 10 units (2560) over a gap of 4 * FRAME_MILLIS gives about
                          // 640 per call.
                          int ddx = (((newTielX << 8) - GameCore.actors[track].posX) << 10) / dt;
                          int ddy = (((newTielY << 8) - GameCore.actors[track].posY) << 10) / dt;
                          GameCore.trackRemaining[track] = ddx;
                          GameCore.trackStep[track] = ddy;
                          GameCore.accX[track] = (GameCore.accY[track] = 0x0);
                          GameCore.startX[track] = GameCore.actors[track].posX;
                          GameCore.startY[track] = GameCore.actors[track].posY;
                        }
                        break;
                      }
                      case 2: {
                        if (GameCore.rawData[v7 + 3] != 21 && GameCore.rawData[v7 + 3] != 53) {
                          break;
                        }
                        short newTielX = (short) ((GameCore.rawData[v7 + 5] & 255) << 8 | GameCore.rawData[v7 + 4] & 255);
                        short newTielY = (short) ((GameCore.rawData[v7 + 7] & 255) << 8 | GameCore.rawData[v7 + 6] & 255);
                        if (GameCore.actors[track] == null) {
                          GameCore.trackRemaining[track] = 0;
                          GameCore.trackStep[track] = 0;
                        } else {
                          int dy = newTielY << 8;
                          if (GameCore.rawData[v7 + 3] == 53) {
                            // For command 53, the ground offset at the target is added before the
                            // velocity is worked out.
                            dy += GameCore.actors[track].getGroundOffset(newTielX << 8, dy, true);
                          }
                          int dx = (((newTielX << 8) - GameCore.actors[track].posX) << 10) / dt;
                          dy = ((dy - GameCore.actors[track].posY) << 10) / dt;
                          GameCore.trackRemaining[track] = dx;
                          GameCore.trackStep[track] = dy;
                          GameCore.accX[track] = (GameCore.accY[track] = 0x0);
                          GameCore.startX[track] = GameCore.actors[track].posX;
                          GameCore.startY[track] = GameCore.actors[track].posY;
                        }
                        break;
                      }
                      default:
                        break;
                    }
                  }
                }
              }
            } else if ((GameCore.slotFlags[track] & 1) != 0) { // interpolate movement between steps
              switch (GameCore.trackTypes[track]) {
                case 2:
                case 1:
                  if (GameCore.actors[track] != null) {
                    GameCore.accX[track] += GameCore.trackRemaining[track] * GameCore.FRAME_MILLIS;
                    GameCore.accY[track] += GameCore.trackStep[track] * GameCore.FRAME_MILLIS;
                    // The position is rebuilt from the start point plus the running total each
                    // call, so the >> 10 rounding does not build up.
                    GameCore.actors[track].posX = GameCore.startX[track] + (GameCore.accX[track] >> 10);
                    GameCore.actors[track].posY = GameCore.startY[track] + (GameCore.accY[track] >> 10);
                    // Type 1 tracks are clamped to the camera's bounds after every interpolated move,
                    // while type 2 tracks move freely.
                    if (GameCore.trackTypes[track] == 1) {
                      PlayerState.setCameraTarget(GameCore.actors[track].posX, GameCore.actors[track].posY);
                      PlayerState.clampCameraTarget();
                      GameCore.actors[track].posX = PlayerState.cameraTargetX;
                      GameCore.actors[track].posY = PlayerState.cameraTargetY;
                    }
                  }
                  break;
                default:
                  break;
              }
            }
            if ((GameCore.actors[track] != null) && (GameCore.actors[track].actorId == 729)) {
              new StringBuffer().append("move position in cinematic:").append(GameCore.actors[track].posY >> 8);
            }
          }
          // A track that finished during this call still counts as unfinished, so the slot
          // completes on the next call at the earliest.
          trackDone = false;
        }
        allDone &= trackDone;
      }
      finished = allDone;
      if (allDone) {
        // loadGameState runs before the queued cinematic is started.
        GameCore.loadGameState();
        if (GameCore.channelFlag[GameCore.currentSlot] >= 0) {
          GameCore.startCinematic(GameCore.channelFlag[GameCore.currentSlot], false);
        }
      }
    }
    return finished;
  }

/*
    Game canvas: trigonometry and square root tables, bit-level resource decoding,
    GUI layer loading, sound playback rules and screen transitions.
*/
    public static int inputMode;
    private static boolean busyFlag;
    static MediaEngine popupSprite;
    public static boolean optionEnabled;
    private static PlayerState[] playerStates;
    private static int[] sineTable;
    private static int[] sqrtTable;
    private static long lastTime;
    private static int currentPhase;
    public static int[] sharedValues;
    private static short[] refCounts;
    static int viewWidth;
    static int viewHeight;
    private static MediaEngine overlaySprite;
    public static boolean activeFlag;
    private static byte[] byteBuffer;
    private static long pauseTime;
    private static long lastFrameTime;
    private static String promptText;
    public static int selectedItem;
    private static String infoText;
    private static byte[] keyStates;
    private static byte[] dataBuffer;
    public static boolean repaintNeeded;
    public static boolean dialogActive;
    static boolean popupShown;
    static boolean soundInitialized;
    private static int slotCount = 25;
    static boolean layoutReady;
    static int layoutIndex;
    private static Image cachedImage;
    private static int layoutCounter;
    public static int gameMode;
    static int lastSoundFrame;
    private static int[] pendingEvents;
    static int eventId;
    private static boolean[] activeFlags;

    // Index of the last slot whose state is negative, or -1
    private static int findLastNegativeSlot() {
        // Scans down from the last slot, so the highest such index wins. It returns -1 when no
        // state is negative.
        int index = slotCount;
        do {
            index--;
            if (index < 0) {
                index = -1;
                return index;
            }
        } while (values[index] >= 0);
        return index;
    }

    // Table-based sine; the table covers one quarter turn
    static int sin(int angle) {
        // The mask needs angle360 to be a power of two. The folded index can equal ANGLE_90,
        // so sineTable needs ANGLE_90 + 1 entries.
        int wrapped = (angle < 0 ? -angle : angle) & angle360 - 1;
        int result;
        if (wrapped <= ANGLE_90) {
            result = sineTable[wrapped];
        } else if (wrapped < angle180) {
            // Each later quadrant is folded back into 0..ANGLE_90 by mirroring around the half
            // or full turn; the second half turn is negative.
            int mirrored = angle180 - wrapped;
            result = sineTable[mirrored];
        } else if (wrapped <= angle270) {
            int mirrored = wrapped - angle180;
            result = -sineTable[mirrored];
        } else {
            int mirrored = angle360 - wrapped;
            result = -sineTable[mirrored];
        }
        return result;
    }

    private static int decodeLength(int base, int posState) {
        // The bit at base picks lengths 0-7 from a 3-bit tree per posState; otherwise the bit at
        // base+1 picks 8-15 from another 3-bit tree or 16-271 from one 8-bit tree. Each
        // per-posState tree takes 8 slots, and the 128-slot gaps (2, 130, 258) allow posState
        // 0..15.
        return decodeBit(base) == 0 ? decodeBitTree(base + 2 + (posState << 3), 3)
                : decodeBit(base + 1) == 0 ? 8 + decodeBitTree(base + 130 + (posState << 3), 3) : 16 + decodeBitTree(base + 258, 8);
    }

    private static int parseElement209(byte[] data, int start, short[] params) {
        // Extra params 5..19 take 4 bytes, 5 shorts and 6 bytes, 20 bytes in all. This must agree
        // with elementParamSize(209) = 20 and elementExtraParamCount(209) = 15, or the counting
        // pass and this parse drift apart.
        int offset5 = readHeader(data, start, params);
        params[5] = (short) (data[offset5] & 0xff);
        int offset6 = offset5 + 1;
        params[6] = (short) (data[offset6] & 0xff);
        int offset7 = offset6 + 1;
        params[7] = (short) (data[offset7] & 0xff);
        int offset8 = offset7 + 1;
        params[8] = (short) (data[offset8] & 0xff);
        int offset9 = offset8 + 1;
        params[9] = readShort(data, offset9);
        int offset10 = offset9 + 2;
        params[10] = readShort(data, offset10);
        int offset11 = offset10 + 2;
        params[11] = readShort(data, offset11);
        int offset12 = offset11 + 2;
        params[12] = readShort(data, offset12);
        int offset13 = offset12 + 2;
        params[13] = readShort(data, offset13);
        int offset14 = offset13 + 2;
        params[14] = (short) (data[offset14] & 0xff);
        int offset15 = offset14 + 1;
        params[15] = (short) (data[offset15] & 0xff);
        int offset16 = offset15 + 1;
        params[16] = (short) (data[offset16] & 0xff);
        int offset17 = offset16 + 1;
        params[17] = (short) (data[offset17] & 0xff);
        int offset18 = offset17 + 1;
        params[18] = (short) (data[offset18] & 0xff);
        int offset19 = offset18 + 1;
        params[19] = (short) (data[offset19] & 0xff);
        int end = offset19 + 1;
        for (int idx = 0; idx < params.length; idx++) {
            new StringBuffer().append("\t").append(idx).append(" = ").append(params[idx]);
        }
        return end;
    }

    static void retainResource(int id) {
        // Ids with no slot are ignored.
        int slot = findKeyIndex(id);
        if (slot >= 0) {
            refCounts[slot]++;
        }
    }

    private static void loadGuiLayer(int layerId, boolean forceReload) {
        if (layouts[layerId] != null) {
            buildLayerCells(layerId);
        } else {
            loadResource("/19");
            byte[] data = loadCompressedData(layerId);
            int count = 0;
            new StringBuffer().append("\t\tGUI layer  ID = ").append(layerId);
            int templateId;
            // Count the elements: each has 8 bytes of common params plus its type's extra size
            for (int offset = 0; offset < data.length; offset += 8, offset += elementParamSize(templateId)) {
                count++;
                templateId = data[offset] & 0xff;
                new StringBuffer().append("\tGUI layer template ID = ").append(templateId);
                new StringBuffer().append("\t\tbuffer length = ").append(data.length);
                new StringBuffer().append("\t\tparam count = ").append(5);
                new StringBuffer().append("\t\textra param count = ").append(elementExtraParamCount(templateId));
                new StringBuffer().append("\t\tparam size = ").append(8);
                new StringBuffer().append("\t\textra param size = ").append(elementParamSize(templateId));
            }
            new StringBuffer().append("\tnumElements = ").append(count);
            int offset = 0;
            // The arrays are sized by the counting pass. A non-null layouts[layerId] marks the
            // layer as loaded, and the next call only reapplies it.
            defaultLayout[layerId] = new short[count][];
            layouts[layerId] = new short[count][];
            for (int element = 0; element < count; element++) {
                int type = data[offset] & 0xff;
                int paramCount = 5 + elementExtraParamCount(type);
                defaultLayout[layerId][element] = new short[paramCount];
                switch (type) {
                    case 201:
                        offset = parseElement201(data, offset, defaultLayout[layerId][element]);
                        break;
                    case 202:
                        offset = parseElement202(data, offset, defaultLayout[layerId][element]);
                        break;
                    case 204:
                        offset = parseElement204(data, offset, defaultLayout[layerId][element]);
                        break;
                    case 205:
                        offset = parseElement205(data, offset, defaultLayout[layerId][element]);
                        break;
                    case 207:
                        offset = parseElement207(data, offset, defaultLayout[layerId][element]);
                        break;
                    case 209:
                        offset = parseElement209(data, offset, defaultLayout[layerId][element]);
                        break;
                    default:
                        // No parser: the common params are read and the extra ones skipped, as the
                        // counting pass does.
                        offset = readHeader(data, offset, defaultLayout[layerId][element]) + elementParamSize(type);
                        break;
                }
            }
            buildLayerCells(layerId);
            releaseResources();
        }
    }

    private static void openRecordStore(String name) throws RecordStoreException {
        // The true argument creates the store if it does not exist.
        recordStore = RecordStore.openRecordStore(name, true);
    }

    private static void drawTriangleWipe(Graphics graphics) {
        // Type 18 grows with transitionFrame and type 17 shrinks with it. Type 17 divides by
        // transitionLength - 1, so it needs a length above 1.
        int progress = transitionType == 18 ? transitionFrame : transitionLength - transitionFrame;
        int width = progress * 800 / (transitionLength - (transitionType == 17 ? 1 : 0));
        int height = progress * 480 / (transitionLength - (transitionType == 17 ? 1 : 0));
        if (transitionType == 18 && transitionFrame == transitionLength || transitionType == 17 && transitionFrame == 1) {
            finishTransition();
        } else {
            graphics.setColor(0);
            // The doubled legs put the hypotenuse's midpoint at (width, height). With length 10,
            // type 18 and frame 5, width is 400 and the legs are 800 and 480.
            graphics.fillTriangle(0, 0, width << 1, 0, 0, height << 1);
        }
        int remaining;
        // The frame counts down once per call. At 0 the transition ends with type -1.
        transitionFrame = remaining = transitionFrame - 1;
        if (remaining == 0) {
            transitionType = -1;
        }
    }

    // Draws the triangle's outline and fills it in rotated screen coordinates
    static final void fillTriangleRotated(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        drawLine(graphics, x1, y1, x2, y2);
        drawLine(graphics, x1, y1, x3, y3);
        drawLine(graphics, x3, y3, x2, y2);
        // Maps (x, y) to (Metrics.viewHeight - y - 1, x), a quarter turn. With Metrics.viewHeight 480, (0, 0)
        // lands at (479, 0).
        graphics.fillTriangle(Metrics.viewHeight - y1 - 1, x1, Metrics.viewHeight - y2 - 1, x2, Metrics.viewHeight - y3 - 1, x3);
    }

    private static boolean hasPendingEvents() {
        boolean result;
        // Only the first 5 event slots are checked. -1 marks an empty slot.
        for (int i = 0; i < 5; i++) {
            if (pendingEvents[i] != -1) {
                result = true;
                return result;
            }
        }
        result = false;
        return result;
    }

    private static int readByte() {
        int value = 0;
        try {
            // Returns -1 at end of stream. If read throws, the value stays 0. bytesRead is counted
            // either way.
            value = dataStream.read();
        } catch (Exception ignored) {}
        bytesLoaded++;
        return value;
    }

    // Cotangent in 8-bit fixed point
    static int cot(int angle) {
        int sine = sin(angle);
        // The result is in 8-bit fixed point, so 256 means 1.0. sin(ANGLE_90 - angle) acts as
        // the cosine. A zero sine returns Integer.MAX_VALUE instead of dividing by zero.
        return sine == 0 ? Integer.MAX_VALUE : (sin(ANGLE_90 - angle) << 8) / sine;
    }

    /**
     * The bits come out least significant first: bits 1,0,1,1 give 0b1101 = 13. The node index
     * still walks the tree from the root at base+1.
     */
    private static int decodeReverseBitTree(int base, int numBits) {
        int node = 1;
        int result = 0;
        for (int i = 0; i < numBits; i++) {
            int bit = decodeBit(base + node);
            node = (node << 1) + bit;
            result |= bit << i;
        }
        return result;
    }

    private static int parseElement205(byte[] data, int start, short[] params) {
        int offset5 = readHeader(data, start, params);
        params[5] = (short) (data[offset5] & 0xff);
        int offset6 = offset5 + 1;
        params[6] = (short) (data[offset6] & 0xff);
        int offset7 = offset6 + 1;
        params[7] = (short) (data[offset7] & 0xff);
        int offset8 = offset7 + 1;
        params[8] = (short) (data[offset8] & 0xff);
        int offset9 = offset8 + 1;
        params[9] = (short) (data[offset9] & 0xff);
        int offset10 = offset9 + 1;
        params[10] = (short) (data[offset10] & 0xff);
        int offset11 = offset10 + 1;
        params[11] = (short) (data[offset11] & 0xff);
        int offset12 = offset11 + 1;
        params[12] = (short) (data[offset12] & 0xff);
        int offset13 = offset12 + 1;
        params[13] = readShort(data, offset13);
        int offset14 = offset13 + 2;
        params[14] = readShort(data, offset14);
        int offset15 = offset14 + 2;
        params[15] = readShort(data, offset15);
        int offset16 = offset15 + 2;
        params[16] = readShort(data, offset16);
        params[17] = -1;
        // Eight bytes and four shorts make 16 bytes. The last 2 bytes are skipped unread, so the
        // step of 18 matches elementParamSize(205). params[17] is not in the data and is always
        // -1.
        int end = offset16 + 2 + 2;
        for (int idx = 0; idx < params.length; idx++) {
            new StringBuffer().append("\t").append(idx).append(" = ").append(params[idx]);
        }
        return end;
    }

    protected static void initSoundOnce() {
        if (!soundInitialized) {
            // The flag is set before the call, so initAudio runs at most once, even if it fails.
            soundInitialized = true;
            MediaEngine.initAudio(0);
        }
    }

    static void decrementResource(int id) {
        int slot = findKeyIndex(id);
        if (slot >= 0) {
            refCounts[slot]--;
        }
    }

    // Plays a sound on channel 0 if the settings allow it and its priority beats the current one
    private static void playSound(int soundId, boolean loop) {
        // Music ids need musicOn and other ids need soundOn. In game modes 5 and 8 at sub-state 16
        // with music on, only sounds 55 and 3 pass.
        if ((musicOn || !isMusic(soundId)) && (soundOn || isMusic(soundId))
                && (currentMode != 5 && currentMode != 8 || !musicOn || state != 16 || soundId == 55 || soundId == 3)) {
            try {
                int current = MediaEngine.getCurrentSound(0);
                // Sound 3 always restarts channel 0 and leaves currentSound unchanged.
                if (soundId == 3) {
                    MediaEngine.stopChannel(0);
                    MediaEngine.playSound(0, soundId, 1, 100, soundPriorities[soundId]);
                } else if (soundId != 36 && (!MediaEngine.isPlaying(0) || current != soundId && (soundPriorities[current] > soundPriorities[soundId] || soundId == 3))
                        && (lastSoundFrame != frameCount || soundPriorities[currentSound] > soundPriorities[soundId])) {
                    lastSoundFrame = frameCount;
                    MediaEngine.stopChannel(0);
                    MediaEngine.playSound(0, soundId, 1, 100, soundPriorities[soundId]);
                    currentSound = soundId;
                }
            } catch (Exception ignored) {}
        }
    }

    private static void drawGridTransition(Graphics graphics) {
        int progress = transitionType == 20 ? transitionFrame : transitionLength - transitionFrame;
        int width = progress * 800 / (transitionLength - (transitionType == 19 ? 1 : 0));
        int height = progress * 480 / (transitionLength - (transitionType == 19 ? 1 : 0));
        int cellWidth = width / 6;
        int cellHeight = height / 8;
        if (transitionType == 20 && transitionFrame == transitionLength || transitionType == 19 && transitionFrame == 1) {
            finishTransition();
        } else {
            screenGraphics.setColor(0);
            for (int column = 0; column < 6; column++) {
                for (int row = 0; row < 8; row++) {
                    // The grid is 6 by 8 cells on a 40-pixel pitch. Each rectangle is centred on
                    // its cell centre at column*40+20, row*40+20.
                    fillRectFromRight(screenGraphics, column * 40 + 20 - (cellWidth >> 1), row * 40 + 20 - (cellHeight >> 1), cellWidth, cellHeight);
                }
            }
        }
        int remaining;
        transitionFrame = remaining = transitionFrame - 1;
        if (remaining == 0) {
            transitionType = -1;
        }
    }

    // True if the pressed key is allowed in the current input mode; diagonals also match their two held keys
    private static boolean isAllowedKeyPressed() {
        int pressed = findActiveFlag();
        boolean result;
        for (int i = 0; i < allowedKeys[inputMode].length; i++) {
            if (pressed == allowedKeys[inputMode][i]) {
                result = true;
                return result;
            }
            int pairIndex = -1;
            switch (allowedKeys[inputMode][i]) {
                case 7:
                    pairIndex = 0;
                    break;
                case 9:
                    pairIndex = 1;
                    break;
                case 13:
                    pairIndex = 2;
                    break;
                case 15:
                    pairIndex = 3;
                    break;
                default:
                    break;
            }
            // Allowed keys 7, 9, 13 and 15 map to diagonalKeyPairs rows 0..3. A diagonal counts
            // when one key of its pair is pressed while the other is held.
            if (pairIndex >= 0 && (pressed == diagonalKeyPairs[pairIndex][0] && isKeyHeld(diagonalKeyPairs[pairIndex][1]) || pressed == diagonalKeyPairs[pairIndex][1] && isKeyHeld(diagonalKeyPairs[pairIndex][0]))) {
                result = true;
                return result;
            }
        }
        result = false;
        return result;
    }

    private static int readUnsignedShortLE() {
        // Java evaluates the left operand first, so the first byte read is the low byte: 0x34 then
        // 0x12 gives 0x1234. At end of stream each read gives -1, which masks to 0xFF.
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    // Table-based integer square root
    static int sqrt(int value) {
        // The shifts assume sqrtTable has 256 entries, each 16 times the square root of its index.
        // Each branch shifts the value into the table range and rescales. For 10000:
        // sqrtTable[10000 >> 6 = 156] is about 199, and >> 1 gives 99 (true root 100). Negative
        // input returns 0.
        return value >= 65536
                ? value >= 16777216
                ? value >= 268435456 ? value >= 1073741824 ? sqrtTable[value >> 24] << 8 : sqrtTable[value >> 22] << 7
                : value >= 67108864 ? sqrtTable[value >> 20] << 6 : sqrtTable[value >> 18] << 5
                : value >= 1048576 ? value >= 4194304 ? sqrtTable[value >> 16] << 4 : sqrtTable[value >> 14] << 3
                : value >= 262144 ? sqrtTable[value >> 12] << 2 : sqrtTable[value >> 10] << 1
                : value >= 256
                ? value >= 4096 ? value >= 16384 ? sqrtTable[value >> 8] : sqrtTable[value >> 6] >> 1
                : value >= 1024 ? sqrtTable[value >> 4] >> 2 : sqrtTable[value >> 2] >> 3 : value >= 0 ? sqrtTable[value] >> 4 : 0;
    }

    private static int parseElement207(byte[] data, int start, short[] params) {
        int offset5 = readHeader(data, start, params);
        // Unlike the other element types, these 13 bytes are read signed (-128..127), and there
        // are no shorts, giving elementParamSize(207) = 13.
        params[5] = (short) data[offset5];
        int offset6 = offset5 + 1;
        params[6] = (short) data[offset6];
        int offset7 = offset6 + 1;
        params[7] = (short) data[offset7];
        int offset8 = offset7 + 1;
        params[8] = (short) data[offset8];
        int offset9 = offset8 + 1;
        params[9] = (short) data[offset9];
        int offset10 = offset9 + 1;
        params[10] = (short) data[offset10];
        int offset11 = offset10 + 1;
        params[11] = (short) data[offset11];
        int offset12 = offset11 + 1;
        params[12] = (short) data[offset12];
        int offset13 = offset12 + 1;
        params[13] = (short) data[offset13];
        int offset14 = offset13 + 1;
        params[14] = (short) data[offset14];
        int offset15 = offset14 + 1;
        params[15] = (short) data[offset15];
        int offset16 = offset15 + 1;
        params[16] = (short) data[offset16];
        int offset17 = offset16 + 1;
        params[17] = (short) data[offset17];
        int end = offset17 + 1;
        for (int idx = 0; idx < params.length; idx++) {
            new StringBuffer().append("\t").append(idx).append(" = ").append(params[idx]);
        }
        return end;
    }

    static void releaseResource(int id) {
        int slot = findKeyIndex(id);
        if (slot >= 0) {
            refCounts[slot]--;
            // Unloads once the count falls to zero or below. decrementResource lowers the count
            // without ever unloading.
            if (refCounts[slot] <= 0) {
                unloadResource(slot, id, false);
            }
        }
    }

    private static void drawCornerTransition(Graphics graphics) {
        int progress = transitionType == 22 ? transitionFrame : transitionLength - transitionFrame;
        int width = progress * 800 / (transitionLength - (transitionType == 21 ? 1 : 0));
        int height = progress * 480 / (transitionLength - (transitionType == 21 ? 1 : 0));
        // Each corner gets a rectangle of half the scaled size, anchored to the 800 by 480
        // corners.
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        if (transitionType == 22 && transitionFrame == transitionLength || transitionType == 21 && transitionFrame == 1) {
            finishTransition();
        } else {
            screenGraphics.setColor(0);
            fillRectFromRight(screenGraphics, 0, 0, halfWidth, halfHeight);
            fillRectFromRight(screenGraphics, 800 - halfWidth, 0, halfWidth, halfHeight);
            fillRectFromRight(screenGraphics, 0, 480 - halfHeight, halfWidth, halfHeight);
            fillRectFromRight(screenGraphics, 800 - halfWidth, 480 - halfHeight, halfWidth, halfHeight);
        }
        int remaining;
        transitionFrame = remaining = transitionFrame - 1;
        if (remaining == 0) {
            transitionType = -1;
        }
    }

    private static boolean isDialogVisible() {
        return dialogVisible;
    }

    // Copies the red channel into green and blue
    static final int spreadRedChannel(int color) {
        // color & ~0xffff keeps alpha and red. 0xFF804020 becomes 0xFF808080.
        int red = color >> 16 & 0xff & 0xff;
        return color & ~0xffff | red << 8 | red;
    }

    public static void clearSlots() {
        // Does nothing until both arrays exist. Both must hold at least slotCount entries.
        if (values != null && keyStates != null) {
            for (int i = 0; i < slotCount; i++) {
                values[i] = 0;
                keyStates[i] = 0;
            }
        }
    }

    private static void onMenuChoice(int choice) {
        // Choices outside 0..2 leave the sprite's sequence unchanged, but the cinematic still
        // starts.
        switch (choice) {
            case 0:
                qteLayer.setSequence(41, 1);
                break;

            case 1:
                qteLayer.setSequence(39, 1);
                break;

            case 2:
                qteLayer.setSequence(40, 1);
                break;

            default:
                break;
        }

        currentPhase = -1;

        qtePhase = 5;
        qteActive = true;

        PlayerState playerState = PlayerState.player;
        // Effect 30 keeps the scene. canAcceptInput also lets input through during a cinematic
        // under that effect.
        if (!playerState.hasState(30)) {
            resetScene();
        }
    }

    private static void drawCheckerTransition(Graphics graphics) {
        if (transitionType == 24 && transitionFrame == transitionLength || transitionType == 23 && transitionFrame == 1) {
            finishTransition();
        } else {
            screenGraphics.setColor(0);
            // Each step fills one more column of 40-pixel squares. Alternate rows fill from
            // opposite ends, and the second half of the steps covers the remaining columns.
            for (int step = 0; step <= transitionLength - transitionFrame; step++) {
                if (step < transitionLength / 2) {
                    for (int row = 0; row < 8; row += 2) {
                        fillRectFromRight(screenGraphics, (step << 1) * 40, row * 40, 40, 40);
                        int x = ((transitionLength / 2 - step << 1) - 1) * 40;
                        fillRectFromRight(screenGraphics, x, (row + 1) * 40, 40, 40);
                    }
                } else {
                    for (int row = 0; row < 8; row += 2) {
                        int x = ((step - transitionLength / 2 << 1) + 1) * 40;
                        fillRectFromRight(screenGraphics, x, row * 40, 40, 40);
                        int mirroredX = (transitionLength - step - 1 << 1) * 40;
                        fillRectFromRight(screenGraphics, mirroredX, (row + 1) * 40, 40, 40);
                    }
                }
            }
        }
        int remaining;
        transitionFrame = remaining = transitionFrame - 1;
        if (remaining == 0) {
            transitionType = -1;
        }
    }

    private static boolean anyFlagActive() {
        // An empty flag array gives false.
        boolean result = false;
        for (int i = 0; i < activeFlags.length; i++) {
            if (activeFlags[i]) {
                result = true;
                break;
            }
            result = false;
        }
        return result;
    }

    // Size in bytes of a GUI element type's extra params
    private static int elementParamSize(int type) {
        int size;
        switch (type) {
            case 201:
                size = 9;
                break;
            case 202:
                size = 10;
                break;
            case 203:
                size = 14;
                break;
            case 204:
                size = 15;
                break;
            case 205:
                size = 18;
                break;
            case 206:
                size = 12;
                break;
            case 207:
                size = 13;
                break;
            case 208:
                size = 1;
                break;
            case 209:
                size = 20;
                break;
            default:
                size = 0;
                break;
        }
        return size;
    }

    static final void initLayout() {
        layoutIndex = 0;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        int[][] table;
        // Only rows 0, 1, 5, 6 and 9-14 are allocated. Rows 2-4, 7, 8 and 15-17 stay null.
        effectParams = table = new int[18][];
        table[0] = new int[5];
        setStyleDefaults(0);
        effectParams[1] = new int[6];
        setStyleDefaults(1);
        effectParams[9] = new int[3];
        setStyleDefaults(9);
        effectParams[10] = new int[6];
        setStyleDefaults(10);
        effectParams[11] = new int[20];
        setStyleDefaults(11);
        effectParams[12] = new int[2];
        setStyleDefaults(12);
        effectParams[13] = new int[5];
        setStyleDefaults(13);
        effectParams[14] = new int[1];
        setStyleDefaults(14);
        effectParams[5] = new int[1];
        setStyleDefaults(5);
        effectParams[6] = new int[1];
        setStyleDefaults(6);
        layoutCounter = 0;
        layoutReady = true;
    }

    public static void showPopup(int index) {
        if (index >= 0) {
            popupShown = true;
            MediaEngine sprite = popupSprite;
            sprite.setSequence(MediaEngine.noValue, 1);
            // Popup index 0 uses sequence 14. Negative indices show nothing.
            sprite.setSequence(index + 14, 5);
        }
    }

    private static boolean canAcceptInput() {
        // Input is allowed when the first two event slots are empty or no dialog is set; no dialog
        // is both active and visible; any cinematic has effect 30 on the player; the player is not
        // locked; and event 449 is not pending in mode 8.
        return (pendingEvents[0] == -1 && pendingEvents[1] == -1 || dialogId == -1) && (!dialogActive || !dialogVisible) && (!qteActive || PlayerState.player.hasState(30)) && !PlayerState.locked
                && (eventId != 449 || currentMode != 8);
    }

    // Number of extra params a GUI element type holds
    private static int elementExtraParamCount(int type) {
        int count;
        switch (type) {
            case 201:
                count = 7;
                break;
            case 202:
                count = 8;
                break;
            case 203:
                count = 12;
                break;
            case 204:
                count = 10;
                break;
            case 205:
                count = 13;
                break;
            case 206:
                count = 10;
                break;
            case 207:
                count = 13;
                break;
            case 208:
                count = 1;
                break;
            case 209:
                count = 15;
                break;
            default:
                count = 0;
                break;
        }
        return count;
    }

    private static boolean assetsReady;
    private static boolean loadDone;
    private static boolean aborted;
    private static int totalSteps;
    private static int[] imageIds;
    private static String statusText;
    private static Image[] colorImages;
    private static int cinematicCount;
    private static short[] keys;
    private static int colorIndex;
    private static int[][] pixelBuffers;
    public static int globalIndex;
    public static int globalValue;
    static boolean initDone;
    private static String loadTypeName;

    private static void drawHud() {
        if (sprites == null || sprites[CACHE_DIALOG] == null) {
            return;
        }
        if (softKeyLeft != -1) {
            if (softKeyLeft == 5) {
                if (sprites[115] != null && PlayerState.promptVisible) {
                    // Frames 21 and 22 are a pair; the frame one higher is drawn while button 12
                    // is active. The prompt is hidden unless PlayerState.promptVisible is set.
                    sprites[115].drawFrame(screenGraphics, 21 + (buttonController.isButtonActive(12) ? 1 : 0), 700, 380, 0, 0, 0);
                }
            } else {
                if (layers[0] != null) {
                    layers[0].apply();
                }
                if (state == 16 && sprites[115] != null) {
                    sprites[115].drawFrame(screenGraphics, 19 + (buttonController.isButtonActive(13) ? 1 : 0), 14, 14, 0, 0, 0);
                }
            }
        }
        if (softKeyRight != -1) {
            if (softKeyRight == 5) {
                sprites[CACHE_FONT].setPalette(0);
                // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, so the text's bottom-right corner
                // sits at (797, screenHeight - 3).
                sprites[CACHE_FONT].drawText(screenGraphics, new StringBuffer(getString(softKeyRight)).toString(), 797, screenHeight - 3, 40);
                // Returns here, so layers[1] is not drawn when the right softkey is 5.
                return;
            }
            if (state == 16) {
                if (sprites[115] != null) {
                    sprites[115].drawFrame(screenGraphics, 19 + (buttonController.isButtonActive(13) ? 1 : 0), 14, 14, 0, 0, 0);
                }
                return;
            }
            if (layers[1] != null) {
                // The position is set again on every draw, before apply().
                layers[1].positionX = 550;
                layers[1].positionY = 153;
                layers[1].apply();
            }
        }
    }

    // Builds a 50x50 image filled with the given colour, reusing the single cache slot.
    public static void cacheImage(int color) {
        if (imageIds == null) {
            imageIds = new int[1];
            pixelBuffers = new int[1][];
            colorImages = new Image[1];
        }
        int index = 0;
        while (true) {
            if (index >= imageIds.length) {
                index = -1;
                break;
            }
            if (imageIds[index] == color) {
                break;
            }
            index++;
        }
        int slot = index;
        // On a miss the only slot is overwritten, so just the most recent colour stays cached.
        if (index == -1 || colorImages == null) {
            colorIndex++;
            slot = 0;
            imageIds[0] = color;
            // When Metrics.scratch is non-null, that same array is filled below and its
            // contents are overwritten.
            pixelBuffers[0] = Metrics.scratch;
            if (pixelBuffers[0] == null) {
                pixelBuffers[0] = new int[2500];
            }
            // 2500 = 50 * 50 pixels. Because alpha is processed, the top byte of color is the alpha:
            // 0xFF00FF00 gives opaque green, and 0x0000FF00 gives a fully transparent image.
            for (int i = 2500; i > 0; --i) {
                pixelBuffers[0][i - 1] = color;
            }
            colorImages[0] = Image.createRGBImage(pixelBuffers[0], 50, 50, true);
        }
        colorIndex = slot;
    }

    private static int findKeyIndex(final int id) {
        if (id < 0) {
            return -1;
        }
        // Only the first cinematicCount entries of keys are searched, and the first match wins.
        for (int i = 0; i < cinematicCount; ++i) {
            if (keys[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private static void resetLoading() {
        loadDone = false;
        assetsReady = true;
        currentCell = 0;
        // loadList must be non-null before this call.
        totalSteps = loadList.length;
        aborted = false;
        message = "";
        detailText = "";
        // Compares array identity, not contents, so an equal copy of a known table is reported as
        // unlisted.
        if (loadList == systemLoadList) {
            loadTypeName = "SYSTEM";
        } else if (loadList == levelLoadList) {
            loadTypeName = "GAMEPLAY ";
        } else if (loadList == unloadLoadList) {
            loadTypeName = "GENERIC UNLOADING";
        } else {
            loadTypeName = "UNLISTED LOADING TYPE!";
        }
        if (!initDone) {
            initLayout();
        }
    }

    /**
     * Needs effectParams to have at least 14 rows of at least 5 columns. Columns 0 and 2 are left
     * unchanged.
     */
    static final void setRowValue(final int n) {
        effectParams[13][4] = n;
        effectParams[13][3] = n;
        effectParams[13][1] = n;
    }

    /**
     * Paired inputs share one icon type, and any unlisted value maps to 0.
     */
    private static int mapIconType(final int key) {
        switch (key) {
            case 8:
            case 1:
                return 21;
            case 10:
            case 3:
                return 23;
            case 12:
            case 4:
                return 24;
            case 18:
            case 11:
            case 5:
                return 25;
            case 19:
                return InputListener.KEY_BACK;
            case 14:
            case 2:
                return 32;
        }
        return 0;
    }

    private static void initFlags() {
        // featureFlags must have at least 62 entries. Index 46 is cleared, and every other listed
        // index is set.
        featureFlags[61] = 1;
        featureFlags[16] = 1;
        featureFlags[27] = 1;
        featureFlags[22] = 1;
        featureFlags[9] = 1;
        featureFlags[21] = 1;
        featureFlags[34] = 1;
        featureFlags[46] = 0;
        featureFlags[60] = 1;
        featureFlags[17] = 1;
        featureFlags[18] = 1;
        featureFlags[0] = 1;
    }


    private static final String APP_SHORT_NAME = "Men_In_Black_3";

    public static int auxInt;
    private static boolean bonusUnlocked;
    private static int[] rowOffsets;
    static int data1;
    private static int subStep;
    private static int subSteps;
    static int entryHeader;
    private static int gameProgress;
    private static int layerMode;
    private static int readPos;
    private static long range;
    private static long code;
    private static short[] probs;
    private static byte[] inputBuffer;
    private static byte[] buffer;
    static int data2;
    public static boolean altItemEnabled;
    public static boolean altLayout;
    private static int[] activeActions;
    private int lastMoveDir;

    /**
     * headerValues holds the first entry index of each segment, in ascending order. The scan goes
     * down from the last segment to the first one starting at or below v.
     */
    private static int locateSegment(int v) {
        // first, find the needed segment
        int seg = checksumSeed - 1;
        while ((seg >= 0) && (headerValues[seg] > v)) {
           seg--;
        }

       // The open stream is dropped only when v lies in a different segment. Entries in the same
       // segment reuse it.
       if (readLimit != seg) {
                  // new segment
                  readLimit = seg;
                  releaseResources();
                  if (readLimit == 0) {
                     // read from base file
                     String s = basePath;
                     basePath = null;
                     loadResource(s);
                  } else {
                     // read from segment
                     dataStream = openResource(basePath +
                                                             "." + readLimit);
                     loadColorTable();
                  }
               } else if (dataStream == null) {
                  // same segment, but no stream to read
                  if (readLimit == 0) {
                     // read from base file
                     String s = basePath;
                     basePath = null;
                     loadResource(s);
                  } else {
                     // read from segment
                     dataStream = openResource(basePath +
                                                             "." + readLimit);
                  }
               }

        // adjust v depending on the segment
        v -= headerValues[readLimit];
        int actualPos = colorTable[v];
        int vLength = colorTable[v + 1] - colorTable[v];

        if (bytesLoaded != actualPos) {
           // if need to rewind, close and open to read from segment start
           if (bytesLoaded > actualPos) {
              closeStream();
              if (readLimit == 0) {
                 dataStream = openResource(basePath);
              } else {
                 dataStream = openResource(basePath +
                                                         "." + readLimit);
              }

           // need to skip n bytes to reach V
           } else {
              actualPos -= bytesLoaded;
           }
           skipBytes(actualPos);
        }

        entryCompressed = false;

        if (vLength > 0) {
           entryHeader = readByte() & 0xff;

           // Compressed?
           if (entryHeader >= 0x7f) {
              entryHeader -= 0x7f;
              entryCompressed = true;
           }

           // The returned length excludes the header byte just read.
           vLength--;
        }

        return vLength;
    }

    /**
     * Runs one queued load action per call, so the caller can draw progress between calls. The
     * timer starts only on the very first step.
     */
    private static void loadNextStep() {
        if (currentCell == 0) {
           startTime = System.currentTimeMillis();
           new StringBuffer().append("-------------- Loading Starting (").append(loadTypeName).append(")");
        }

           message = new StringBuffer().append("Step [").append(currentCell)
                   .append("/").append(totalSteps).append("] - ").toString();
           if (aborted) {
              message = new StringBuffer().append(message).append("[")
                      .append(subStep).append("/").append(subSteps)
                      .append("] - ").toString();
           }

        // A failing step is swallowed, and the counters below still move on. One bad action cannot
        // stall loading.
        try {
              runLoadStep(loadList[currentCell]);
        } catch (Exception ex) {
              new StringBuffer().append("Exception during loading at step ").append(currentCell);
        }

        {
            // step 47 does not advance here
            if (currentCell == 47) {
               // do nothing
            } else if (aborted) {
               subStep++;
            } else {
               currentCell++;
               subStep = 0;

               // update properly the loading status
               if (currentCell >= totalSteps) {
                  loadDone = true;
                  int lt = (int)(System.currentTimeMillis() - startTime);
                  new StringBuffer().append("-------------- Loading Finished (").append(lt).append("ms)");
               }
            }
        }
    }

    private static void pressLayerButton(int index) {
        int key = findLastNegativeSlot();
        // The frame advances only while the layer's repeatCount is negative.
        if ((key == 19 || key == 18) && (layerMode == 1 && layers != null && layers[index] != null)
                && layers[index].repeatCount < 0) {
            layers[index].setSequence(layers[index].sequence + 1, 1);
        }
    }

    /**
     * Adaptive binary range decoder step. elapsed is the current range, code the offset inside it,
     * and probs[v] the chance of a 0 bit out of 2048 (0x800).
     */
    private static int decodeBit(int v) {
        // Splits the range in proportion to probs[v]. Example: elapsed 0x10000000 and probs[v]
        // 1024 give bound 0x8000000, exactly half.
        long bound = (range >> 0xb) * probs[v];

        if (code < bound) {
          range = bound;
          // A 0 bit moves the probability 1/32 of the way toward 2048. Example: 1024 becomes 1056.
          probs[v] += ((0x800 - probs[v]) >> 5);
          // Once the range drops below 2^24, one more input byte is shifted in to keep precision.
          // data must therefore hold bytes past the last decoded bit.
          if (range < 0x1000000L) {
             code = (code << 8) | (inputBuffer[readPos++] & 0xff);
             range <<= 8;
          }
          return 0;  // bit=0

        } else {
          range -= bound;
          code -= bound;
          // A 1 bit lowers the probability by 1/32 of itself. Example: 1024 becomes 992.
          probs[v] -= (probs[v] >> 5);
          if (range < 0x1000000L) {
             code = (code << 8) | (inputBuffer[readPos++] & 0xff);
             range <<= 8;
          }
          return 1;  // bit=1
        }
    }

private static void setupButtons(int setup) {

        // Layers are rebuilt only when the mode changes or none exist. State 16 always forces a
        // rebuild.
        if (state != 16 && layerMode == setup && layers != null) {
           return;
        }

        layerMode = setup;
        if (layers == null) {
           layers = new MediaEngine[2];
        }

        short[][] layout = layouts[4];


        // If the sprite is absent, layer keeps whatever entries it held before.
        if (setup == 1) {
           if (sprites[134] != null) {
              short x1 = layout[0][2];
              short y1 = layout[0][3];
              short th = layout[0][6];
              layers[0] = new MediaEngine(sprites[134], x1, y1);
              layers[0].setSequence(th, -1);
              x1 = layout[1][2];
              y1 = layout[1][3];
              th = state != 6 && state != 3 && state != 12 ? layout[1][6] : (short) 7;
              layers[1] = new MediaEngine(sprites[134], x1, y1);
              layers[1].setSequence(th, -1);
           }
        } else if (setup == 2) {
            if (sprites[CACHE_BUTTONS] != null) {
                short X1 = layout[0][2];
                short Y1 = layout[0][3];
                layers[0] = new MediaEngine(sprites[CACHE_BUTTONS], X1, Y1);
                layers[0].setSequence(0x0, -1);

                X1 = layout[1][2];
                Y1 = layout[1][3];
                layers[1] = new MediaEngine(sprites[CACHE_BUTTONS], X1, Y1);
                layers[1].setSequence(0x2, -1);
            }
        }
    }

    private void processKey() {
        int response = findLastNegativeSlot();
        if (response == 1 || response == 8) { // up
           lastMoveDir = selection;
           // skip entries that have the high bit set
           do {
                selection--;
                // scrollTop is the first visible row. It scrolls so the cursor stays inside the
                // visibleItems window.
                if (selection < scrollTop) {
                   scrollTop--;
                }
                if (selection < 0) {
                   selection++;
                   scrollTop = (itemCount - visibleItems) < 0 ? 0 : (itemCount - visibleItems);
                }
            } while ((flagList[selection] & 0x80000000) != 0);
           // In state 6, moving off certain item ids undoes the move. lastMoveDir = -1 then
           // suppresses the frame swap below.
           if (state == 6) {
                switch (flagList[lastMoveDir]) {
                    case 87:
                        selection = lastMoveDir;
                        lastMoveDir = -1;
                        break;
                }
           }
           canDraw = true;
        }
        if (response == 2 || response == 14) { // down
           lastMoveDir = selection;
           do {
                selection++;
                if (selection > (scrollTop + visibleItems - 1)) {
                   scrollTop++;
                }
                // The cursor stops at the last item, itemCount - 1.
                if (selection == itemCount) {
                   selection--;
                   scrollTop = 0;
                }
            } while ((flagList[selection] & 0x80000000) != 0);
           if (state == 6) {
                switch (flagList[lastMoveDir]) {
                    case 75:
                        if (!altLayout) {
                            selection = lastMoveDir;
                            lastMoveDir = -1;
                        }
                        break;
                    case 78:
                        selection = lastMoveDir;
                        lastMoveDir = -1;
                        break;
                    case 81:
                        if (!altItemEnabled) {
                            selection = lastMoveDir;
                            lastMoveDir = -1;
                        }
                        break;
                }
           }
           canDraw = true;
        }

        if (state == 6 || state == 12) {
        if (response == 3 || response == 10) {
            lastMoveDir = selection;
            switch (flagList[selection]) {
                case 75:
                case 73:
                    lastMoveDir = -1;
                    break;
                case 81:
                    selection--;
                    break;
                case 78:
                case 87:
                    lastMoveDir = -1;
                    break;
            }
        }
        if (response == 4 || response == 12) {
            lastMoveDir = selection;
            switch (flagList[selection]) {
                case 73:
                    selection++;
                    playSound(18, false);
                    break;
                case 78:
                case 87:
                    lastMoveDir = -1;
                    break;
                case 81:
                case 75:
                    lastMoveDir = -1;
                    break;
            }
        }
        if (response == 7) {
            selection=0;
        }
        if (response == 8) {
            selection=1;
        }
        if (response == 9) {
            selection=2;
        }
        if (response == 10) {
            selection=3;
        }
        if (response == 11) {
            selection=4;
        }
        if (response == 12) {
            selection=5;
        }
            if (lastMoveDir != -1 && state != 12) {
                short layerFrame = -1;


                // menuItems is indexed one past the cursor. Item 1 uses special frames when
                // nextLevel is positive or the game is not fresh.
                if (lastMoveDir + 1 <= 5) {
                    if ((lastMoveDir + 1) == 1 && (nextLevel > 0 || !freshGame)) {
                        layerFrame = 11;
                    } else {
                        layerFrame = layouts[2][lastMoveDir + 1][6];
                    }

                    menuItems[lastMoveDir  + 1].setSequence(layerFrame, -1);
                }
                if (selection +1 <= 5) {
                    if((selection + 1) == 1 && (nextLevel > 0 || !freshGame)){
                        layerFrame = 14;
                    }else{
                        layerFrame = layouts[2][selection + 1][8];
                    }
                }
                menuItems[selection + 1].setSequence(layerFrame, 1);
            }
        }
        // Cleared so the next key press starts without a pending frame swap.
        lastMoveDir = -1;
    }

    private static void saveSettings() {
        try {
            // Fixed 12-byte record. Byte 5 is never written and stays 0. Each value keeps only its
            // low 8 bits, so 300 is stored as 44.
            byte[] buffer = new byte[12];
            buffer[0] = 2;
            buffer[1] = (byte)gameProgress;
            buffer[2] = (byte)(musicOn ? 1 : 0);
            buffer[3] = (byte)MediaEngine.masterVolume;
            buffer[4] = (byte)(bonusUnlocked ? 1 : 0);
            buffer[6] = (byte)unlockedLevel;
            buffer[7] = (byte)nextLevel;
            buffer[8] = (byte)(freshGame ? 1 : 0);
            buffer[10] = noticeShown;
            buffer[9] = (byte)difficulty;
            buffer[11] = (byte)(thirdDifficultyUnlocked ? 1 : 0);

            byte[] tmpBuff = !"".equals("") && "" != null ? "".getBytes(System.getProperty("microedition.encoding")) : null;
            saveRecord(APP_SHORT_NAME, buffer, 0, buffer.length, tmpBuff);
        } catch (Throwable ex) {
            // Any failure, checked or not, reaches the caller unchecked.
            throw rethrowUnchecked(ex);
        }
    }

/**
 * Game state is held in static fields, and the methods here read and change those statics
 * directly.
 */
    private static boolean[] toggles;
    private static boolean tilesetsReady;
    static int soundMimeType;
    private static int savedSlot;
    private static int[] logTable;
    private static MediaEngine[] mediaEngines;
    private static int scorePhase;
    private static int phaseTarget;
    private static long timerStart;
    private static MediaEngine auxEngine;
    public static boolean layer0HasTileset;
    public static boolean layer1HasTileset;
    public static int levelIndex;
    public static boolean active;
    public static boolean toggled;
    public static int frameCounter3;
    /** The promotion module is wanted; loading step 34 starts it and keeps this set only if it reports ready. */
    public static boolean igpEnabled = true;
    public static int highlight;
    static int lastTurn;
    private static long elapsedMillis;
    private static int rowNext;
    public static int scaleNumerator;
    public static int scaleDenominator;

    /**
     * Runs one loading step by id. Steps 140, 141 and 153 do part of their work per call; while
     * work remains they set aborted and put the total in subSteps.
     */
    private static void runLoadStep(int stepId) {
        switch (stepId) {
            case 0:
                setMessage("CLOSING PACKAGE");
                releaseResources();
                return;
            case 1:
                setMessage("OPEN PACK (FONT)");
                loadResource("/2");
                return;
            case 2:
                setMessage("OPEN PACK (LEVEL)");
                if (menuScene) {
                    loadResource("/18");
                    return;
                } else {
                    loadResource(resourcePaths[currentMode - 1]);
                    return;
                }
            case 3:
                setMessage("OPEN PACK (TILE-SPRITES)");
                loadResource("/8");
                return;
            case 6:
                setMessage("OPEN PACK (SPRITES)");
                loadResource("/7");
                return;
            case 20:
                setMessage("RELEASING SPRITES (NON-SYSTEM)");
                for (int idx = 0; idx < 117; idx++) {
                    if (sprites[idx] != null) {
                        boolean keep = false;
                        // spriteRequests is a flat list of (sprite index, request mask) pairs, so only
                        // even positions hold indices. Sprites listed there survive this step.
                        // Indices 117 and up (fonts 118 and 119, and 126, 127, 129, 134) are
                        // outside this loop and are never released here.
                        for (int p = 0; p < (spriteRequests.length >> 1); p++) {
                            if (idx == spriteRequests[p << 1]) {
                                keep = true;
                                break;
                            }
                        }
                        if (!keep) {
                            sprites[idx].release();
                            sprites[idx] = null;
                        }
                    }
                }
                closeButton = null;
                focusSprite = null;
                hudBar = null;
                tilesetsReady = false;
                releaseHints();
                releaseTooltip();
                PlayerState.resetAll();
                System.gc();
                System.gc();
                return;
            case 21:
                setMessage("RELEASING TILESETS");
                MediaEngine.initLayer(0);
                MediaEngine.initLayer(1);
                MediaEngine.initLayer(2);
                PlayerState.cells = null;
                for (int j = 0; j < tilesetSprites.length; j++) {
                    if (tilesetSprites[j] != null) {
                        tilesetSprites[j].release();
                        tilesetSprites[j] = null;
                    }
                }
                System.gc();
                return;
            case 22:
                setMessage("RELEASING ACTORS");
                resetIfMenuReady();
                PlayerState.releaseResources();
                PlayerState.player = null;
                cameraActor = null;
                PlayerState.entryCursor = null;
                PlayerState.firstFrame = true;
                PlayerState.paused = false;
                PlayerState.slots = null;
                PlayerState.leader = null;
                PlayerState.boss = null;
                PlayerState.rival = null;
                PlayerState.cursor = null;
                PlayerState.timeLeft = -1;
                PlayerState.timeLimit = -1;
                PlayerState.countdownRunning = false;
                PlayerState.locked = false;
                PlayerState.clampToBounds = true;
                deathFlashTimer = 0;
                deathFlashActive = false;
                PlayerState.aiming = false;
                PlayerState.blocked = false;
                gameOver2 = false;
                clearGameState();
                return;
            case 23:
                if (sprites[126] != null) {
                    sprites[126].release();
                    sprites[126] = null;
                }
                if (sprites[129] != null) {
                    sprites[129].release();
                    sprites[129] = null;
                }
                menuItems = null;
                return;
            case 24:
                setMessage("RELEASING SOUND");
                for (int k = 0; k < 56; k++) {
                    MediaEngine.releaseSoundData(k);
                }
                return;
            case 30:
                setMessage("COMMON TEXT");
                loadChunk("/EN", 0);
                return;
            case 31:
                setMessage("FONTS");
                // Font sprites are created only when absent, so running this step again keeps the
                // existing ones and their frames.
                if (sprites[CACHE_FONT] == null) {
                    sprites[CACHE_FONT] = createSpriteFlagged(1, 31, false, false, true);
                    sprites[CACHE_FONT].setPalette(0);
                }
                if (sprites[CACHE_DIALOG] == null) {
                    sprites[CACHE_DIALOG] = createSpriteFlagged(0, 63, false, false, true);
                    sprites[CACHE_DIALOG].setPalette(1);
                }
                return;
            case 32:
                setMessage("CHARACTER MAPPING TABLE");
                // Requires both font sprites from step 31; they share the same map.
                short[] charMap = (short[]) loadObject(2);
                sprites[CACHE_FONT].setCharMap(charMap);
                sprites[CACHE_DIALOG].setCharMap(charMap);
                return;
            case 33:
                setMessage("LOAD SPLASH IMAGE");
                return;
            case 34:
                if (igpEnabled) {
                    setMessage("INITIALIZE IGP");
                    loadResource("/6");
                    byte[] pngData = loadCompressedData(0);
                    images[1] = Image.createImage(pngData, 0, pngData.length);
                    releaseResources();
                    InputListener.init(GloftMIB3.instance, instance, screenWidth, screenHeight);
                    igpEnabled = InputListener.isReady();
                    altLayout = InputListener.hasAltLayout();
                }
                loadStep = 0;
                // Marks every sprite listed in spriteRequests as requested, with its paired mask.
                // Example: a pair at positions 4 and 5 sets spriteRequested[spriteRequests[4]] to 1 and
                // spriteMasks[spriteRequests[4]] to spriteRequests[5].
                for (int x = 0; x < (spriteRequests.length >> 1); x++) {
                    spriteRequested[spriteRequests[x << 1]] = 1;
                    spriteMasks[spriteRequests[x << 1]] = spriteRequests[(x << 1) + 1];
                }
                initFlags();
                return;
            case 35:
                setMessage("READING JAD PARAMS");
                return;
            case 36:
                setMessage("PICKING NEXT STATE");
                loadingTarget = 5;
                return;
            case 37:
                setMessage("MATH TABLES");
                loadResource("/1");
                sineTable = (int[]) loadObject(1);
                logTable = (int[]) loadObject(0);
                releaseResources();
                return;
            case 38:
                setMessage("READING RMS");
                byte[] save = readSaveData("Men_In_Black_3");
                // A save is accepted only when it has at least 12 bytes and byte 0 equals 2.
                // Anything else, including a missing record, falls back to resetState(true) with
                // freshGame set.
                if (save == null || save.length < 12 || save[0] != 2) {
                    freshGame = true;
                    resetState(true);
                } else {
                    savedSlot = save[1];
                    musicOn = save[2] == 1;
                    bonusUnlocked = save[4] == 1;
                    nextLevel = save[7];
                    freshGame = save[8] == 1;
                    difficulty = save[9];
                    thirdDifficultyUnlocked = save[11] == 1;
                    unlockedLevel = save[6];
                    noticeShown = save[10];
                    savedSlot = pickupDefaults[0];
                    try {
                        // A volume that cannot be applied is ignored, so the settings already read
                        // are kept.
                        MediaEngine.setMasterVolume(save[3]);
                    } catch (Exception e) {
                    }
                }
                // Both paths end with savedSlot taken from pickupDefaults[0], so the value read from
                // save[1] does not outlast this step.
                savedSlot = pickupDefaults[0];
                return;
            case 39:
                setMessage("LOADING SOUNDS");
                loadPackedData("/0");
                tickCount = 0;
                return;
            case 40:
                layouts = new short[60][][];
                defaultLayout = new short[60][][];
                for (int m = 0; m < 60; m++) {
                    layouts[m] = null;
                    defaultLayout[m] = null;
                }
                menus = new Metrics[5];
                for (int n = 0; n < 5; n++) {
                    menus[n] = null;
                }
                menuItems = null;
                loadGuiLayer(0, true);
                loadGuiLayer(2, true);
                loadGuiLayer(4, true);
                loadGuiLayer(5, true);
                loadGuiLayer(3, true);
                loadGuiLayer(6, true);
                loadGuiLayer(7, true);
                loadGuiLayer(8, true);
                loadGuiLayer(9, true);
                loadGuiLayer(10, true);
                loadGuiLayer(11, true);
                loadGuiLayer(12, true);
                loadGuiLayer(13, true);
                return;
            case 42:
                if (sprites[115] == null) {
                    sprites[115] = createSpriteDefault(115, 1, true, true);
                }
                return;
            case 43:
            case 49:
                return;
            case 44:
                setMessage("LOADING GAMEPLAY LEVEL");
                byte[] levelData = loadCompressedData(0);
                byte[] cinData = loadCompressedData(1);
                loadItems(levelData);
                loadCinematicData(cinData);
                // One parameter array is reused. Slot 3 stays -100 and slots 0 and 1 stay 0 for
                // every type; only slot 2 changes before each createByType call. Step 155 passes
                // the same values for type 13.
                int[] spawnParams = new int[4];
                spawnParams[3] = -100;
                spawnParams[2] = 3;
                PlayerState.createByType(14, spawnParams);
                spawnParams[2] = 1;
                PlayerState.createByType(10, spawnParams);
                spawnParams[2] = 6;
                PlayerState.createByType(11, spawnParams);
                spawnParams[2] = 999;
                PlayerState.createByType(13, spawnParams);
                spawnParams[2] = 1;
                PlayerState.createByType(15, spawnParams);
                return;
            case 45:
                setMessage("REQUESTING GAMEPLAY SPRITES");
                spriteRequested[15] = 1;
                spriteMasks[15] = 1;
                spriteRequested[92] = 1;
                spriteMasks[92] = 1;
                spriteRequested[22] = 1;
                spriteMasks[22] = 1;
                spriteRequested[24] = 1;
                spriteMasks[24] = 1;
                spriteRequested[46] = 1;
                spriteMasks[46] = 1;
                spriteRequested[89] = 1;
                spriteMasks[89] = 1;
                initFlags();
                // These per-mode masks come after initFlags() and replace the mask of 1 set above.
                // A mask of 2 makes loadSpriteRequest pick frame 1.
                if (currentMode == 6) {
                    spriteMasks[91] = 2;
                    spriteMasks[105] = 2;
                }
                if (currentMode == 4) {
                    spriteMasks[110] = 2;
                }
                if (currentMode == 8) {
                    spriteMasks[8] = 2;
                }
                loadStep = 0;
                return;
            case 46:
                setMessage("LOADING TILESET SPRITES");
                if (menuScene) {
                    loadTilesetSprites(11);
                } else {
                    loadTilesetSprites(currentMode);
                }
                return;
            case 47:
                setMessage("LOADING TILESETS");
                MediaEngine.allocateLayers(800, 480, 40, 40);
                // layer0HasTileset and layer1HasTileset are set by loadTilesetSprites in step 46 and say
                // whether layers 0 and 1 have a tileset sprite, so step 46 must run before this
                // one.
                if (layer0HasTileset) {
                    MediaEngine.loadObject(0, loadCompressedData(2), loadCompressedData(3), loadCompressedData(4), tilesetSprites[0], 0, 16, 1, 1, true);
                    if (tilesetSprites[2] != null) {
                        Metrics[] sets = new Metrics[]{tilesetSprites[0], tilesetSprites[2]};
                        MediaEngine.setFrameSets(0, sets.length, sets);
                    }
                }
                if (layer1HasTileset) {
                    MediaEngine.loadObject(1, loadCompressedData(5), loadCompressedData(6), loadCompressedData(7), tilesetSprites[1], 0, 16, 1, 1, true);
                }
                MediaEngine.loadObjectDefault(2, loadCompressedData(8), loadCompressedData(9), loadCompressedData(10), tilesetSprites[3], false, 16, 1, 1);
                byte[] d1 = loadCompressedData(8);
                mapWidth = readShort(d1, 0);
                mapHeight = readShort(d1, 2);
                byte[] d2 = loadCompressedData(9);
                // Each entry consumes two source bytes, so the length is halved and an odd
                // trailing byte is dropped. Example: 10 bytes give 5 entries.
                cinematicData = new byte[d2.length >> 1];
                for (int y = 0; y < cinematicData.length; y++) {
                    cinematicData[y] = (byte) (d2[y << 1] | (d2[(y << 1) + 1] << 8));
                }
                return;
            case 48:
                setMessage("INIT ENTITIES - GAMEPLAY");
                PlayerState.resetLevel();
                scaleNumerator = 1;
                scaleDenominator = 1;
                return;
            case 140:
                setMessage("EXECUTE SPRITE REQUESTS");
                loadSpriteRequest(loadStep++);
                // One request index is handled per call, starting from the loadStep reset to 0 in
                // steps 34 and 45. While indices remain, aborted stays true and subSteps holds the
                // total of 117.
                if (loadStep != 117) {
                    aborted = true;
                    subSteps = 117;
                    return;
                } else {
                    aborted = false;
                    return;
                }
            case 141:
                // Sounds are loaded only when loadList is the same array object as
                // levelLoadList, which step 152 assigns. tickCount starts from the 0 set in step
                // 39, and one sound is stored per call until 56 are done.
                if (loadList == levelLoadList) {
                    try {
                        loadPackedData("/0");
                        loadResource("/4");
                        MediaEngine.storeSoundData(loadCompressedData(tickCount), soundMimeType, tickCount, false, 1);
                        tickCount++;
                    } catch (Exception e2) {
                        // A sound that fails to load still advances tickCount, so one bad entry
                        // cannot hold the step at the same index.
                        tickCount++;
                    }
                    if (tickCount < 56) {
                        aborted = true;
                        subSteps = 56;
                    } else {
                        aborted = false;
                    }
                    return;
                }
                return;
            case 142:
                setMessage("OPEN PACK (HUD)");
                return;
            case 143:
                if (sprites[45] == null) {
                    sprites[45] = createSpriteDefault(45, 1, true, true);
                }
                if (sprites[CACHE_RESULTS] == null) {
                    sprites[CACHE_RESULTS] = createSpriteDefault(60, 1, true, true);
                }
                return;
            case 146:
                loadChunk("/EN", levelChapters[currentMode - 1]);
                return;
            case 147:
                releaseResources();
                if (sprites[0] != null) {
                    loadResource("/21");
                    // A pack is opened only for a sprite that already exists, and it is released
                    // before the next one is opened.
                    for (int u = 0; u < 8; u++) {
                        sprites[0].loadPalette(u, loadCompressedData(u));
                    }
                    releaseResources();
                }
                if (sprites[8] != null) {
                    loadResource("/22");
                    for (int v = 0; v < 2; v++) {
                        sprites[8].loadPalette(v, loadCompressedData(v));
                    }
                    releaseResources();
                }
                if (sprites[42] != null) {
                    loadResource("/23");
                    for (int w = 0; w < 2; w++) {
                        sprites[42].loadPalette(w, loadCompressedData(w));
                    }
                    releaseResources();
                }
                return;
            case 148:
                loadResource("/5");
                return;
            case 149:
                sprites[CACHE_BUTTONS] = createSpriteDefault(7, 1, true, true);
                return;
            case 150:
                loadResource("/5");
                return;
            case 151:
                sprites[126] = createSpriteDefault(4, 1, true, true);
                sprites[129] = createSpriteDefault(5, 1, true, true);
                sprites[134] = createSpriteDefault(6, 1, true, true);
                return;
            case 152:
                // The index stops at the last entry of levelModes; once there, this step does
                // nothing. currentMode is 1-based, matching the currentMode - 1 lookups in
                // resourcePaths and levelFlags.
                if (activeLevel < levelModes.length - 1) {
                    loadList = levelLoadList;
                    resetLoading();
                    activeLevel++;
                    currentMode = levelModes[activeLevel];
                    int nameId = levelNameIds[activeLevel];
                    loadVersionText(new StringBuffer(getString(nameId)).toString());
                    countItems();
                    prepareLevel();
                    return;
                }
                return;
            case 153:
                loadSpriteRequest(spriteRequests[loadStep << 1]);
                loadStep++;
                // This step shares loadStep with step 140 and reads spriteRequests as (sprite index,
                // mask) pairs. aborted stays true until every pair has been requested, and
                // subSteps is set to the pair count.
                if ((loadStep << 1) < spriteRequests.length) {
                    aborted = true;
                    subSteps = spriteRequests.length >> 1;
                } else {
                    aborted = false;
                }
                menuScene = true;
                return;
            case 154:
                setMessage("RELOAD SOUND");
                for (int t = 0; t < levelMusic.length; t++) {
                    MediaEngine.releaseSoundData(levelMusic[t]);
                    MediaEngine.loadSoundByName("/4", levelMusic[t], false);
                }
                return;
            case 155:
                loadResource("/18");
                byte[] levelData2 = loadCompressedData(0);
                byte[] cinData2 = loadCompressedData(1);
                loadItems(levelData2);
                loadCinematicData(cinData2);
                PlayerState.createByType(13, new int[]{0, 0, 999, -100});
                layer0HasTileset = false;
                layer1HasTileset = false;
                menuScene = true;
                return;
            case 156:
                for (int u0 = 0; u0 < 117; u0++) {
                    loadSpriteRequest(u0);
                }
                return;
            // Unknown ids show a placeholder message and change no other state.
            default:
                setMessage("UNKNOWN!!!");
                StringBuffer sb = new StringBuffer();
                sb.append("Loading_LoadStep: Unknown loading step ").append(stepId).append("!");
                return;
        }
    }

    /**
     * Two independent checks, each in its own try, so a failure in one does not skip the other.
     * Both share elapsedMillis, so either one firing restarts the 3000 ms wait for both. Both also
     * require channel 0 to be idle.
     */
    private static void updateAlerts() {
        try {
            if (((state == 17 && frameCounter3 == 2 && musicOn) || (state == 42 && qtePhase == 2 && musicOn))
                    && System.currentTimeMillis() - elapsedMillis >= 3000L && !MediaEngine.isPlaying(0)) {
                playSound(0, false);
                elapsedMillis = System.currentTimeMillis();
            }
        } catch (Exception e) {
        }
        try {
            // Applies only in modes 5 and 8 during state 16, and also waits while sound 3 is
            // current on channel 0.
            if ((currentMode == 5 || currentMode == 8) && musicOn && state == 16
                    && System.currentTimeMillis() - elapsedMillis >= 3000L && !MediaEngine.isPlaying(0)
                    && MediaEngine.getCurrentSound(0) != 3) {
                playSound(55, false);
                elapsedMillis = System.currentTimeMillis();
            }
        } catch (Exception e2) {
        }
    }

    /**
     * mode is 1-based. A negative id in levelTilesets means that layer is absent, and layer0HasTileset
     * and layer1HasTileset record whether layers 0 and 1 exist. The request mask 1 << frameIdx
     * matches the frame set afterwards: frameIdx 2 gives mask 4 and frame 2.
     */
    private static void loadTilesetSprites(int mode) {
        // Sprite slot 3 is created once and reused across modes.
        if (tilesetSprites[3] == null) {
            tilesetSprites[3] = createSpriteDefault(0, 1, true, true);
        }
        byte typeA = levelTilesets[mode - 1][0];
        layer0HasTileset = typeA >= 0;
        int frameIdx = levelOffsets[mode - 1][0];
        if (layer0HasTileset) {
            tilesetSprites[0] = createSpriteDefault(typeA, 1 << frameIdx, true, true);
            tilesetSprites[0].setPalette(frameIdx);
        }
        byte typeB = levelTilesets[mode - 1][1];
        int frameIdx2 = levelOffsets[mode - 1][1];
        layer1HasTileset = typeB >= 0;
        if (layer1HasTileset) {
            // both layers may share one sprite
            if (typeB == typeA) {
                // When the sprite is shared, layer 1 keeps the frame chosen for layer 0, and
                // frameIdx2 is not applied.
                tilesetSprites[1] = tilesetSprites[0];
            } else {
                tilesetSprites[1] = createSpriteDefault(typeB, 1 << frameIdx2, true, true);
                tilesetSprites[1].setPalette(frameIdx2);
            }
        }
        byte typeC = levelTilesets[mode - 1][2];
        if (typeC >= 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("loadTilesetSprite SPR_MAP_BG_2 ").append(typeC);
            tilesetSprites[2] = createSpriteDefault(typeC, 1, true, true);
        }
    }

    private static void resetHighlight() {
        if (musicOn) {
            lastTurn = -1;
            MediaEngine.stopChannel(0);
            highlight = -1;
        }
    }

    private static void loadSpriteRequest(int idx) {
        // Only indices that are flagged as requested and not yet created are built, so calling
        // this again for the same index does nothing.
        if (spriteRequested[idx] != 1 || sprites[idx] != null) {
            return;
        }
        boolean flipX = true;
        boolean flipY = true;
        boolean special = false;
        if (featureFlags[idx] == 1) {
            flipX = false;
            flipY = false;
            special = true;
        }
        sprites[idx] = createSpriteFlagged(idx, spriteMasks[idx], flipX, flipY, special);
        // select the lowest bit set in the request mask
        int bit = 0;
        // spriteMasks[idx] must be non-zero whenever spriteRequested[idx] is 1, or this loop never
        // ends. Example: mask 6 (binary 110) stops at bit 1, so frame 1 is selected.
        while ((spriteMasks[idx] >> bit & 1) == 0) {
            bit++;
        }
        sprites[idx].setPalette(bit);
    }

    private static void resetIfMenuReady() {
        if (isMusic(MediaEngine.getCurrentSound(0))) {
            resetHighlight();
        }
    }

    /**
     * Rebuilds each cell of a layer as a fresh array from defaultLayout. Each cell keeps 5
     * fixed fields plus the extra parameters that its type in field 0 calls for. Later writes into
     * layouts therefore leave the backup untouched.
     */
    private static void buildLayerCells(int layerIndex) {
        int cellIdx = defaultLayout[layerIndex].length - 1;
        while (cellIdx >= 0) {
            int cellSize = 5 + elementExtraParamCount(defaultLayout[layerIndex][cellIdx][0]);
            layouts[layerIndex][cellIdx] = new short[cellSize];
            for (int fi = cellSize - 1; fi >= 0; fi--) {
                layouts[layerIndex][cellIdx][fi] = defaultLayout[layerIndex][cellIdx][fi];
            }
            cellIdx--;
        }
    }

    /**
     * Digits are drawn one at a time from frameCounter2. Example: 12345 draws 1, then 2, then the
     * glyph for value 45, then 3 and 4. The units digit is not drawn.
     */
    private static void drawScore() {
        if (PlayerState.frameCounter2 > 0) {
            int q = PlayerState.frameCounter2 / 10000;
            int r = PlayerState.frameCounter2 % 10000;
            drawDigit(q, 0x14f, 10);
            drawDigit(r / 1000, 0x160, 10);
            r %= 1000;
            drawDigit(45, 0x16d, 10);
            drawDigit(r / 100, 0x17b, 10);
            r %= 100;
            drawDigit(r / 10, 0x18b, 10);
            sprites[CACHE_FONT].drawText(screenGraphics, new StringBuffer(getString(3090)).toString(), 790, 340, 40);
            sprites[CACHE_DIALOG].setPalette(1);
            sprites[CACHE_DIALOG].drawText(screenGraphics, new StringBuffer().append(PlayerState.frameCounter3 * 10).append("/").toString(), 745, 375, 40);
            sprites[CACHE_FONT].drawText(screenGraphics, "200", 790, 380, 40);
            // The popup shows -10 while qteLayer plays sequence 40, and +10 for any other
            // sequence.
            if (scorePhase == 5 && qteActive && !qteLayer.isDone()) {
                if (qteLayer.sequence == 40) {
                    sprites[CACHE_DIALOG].setPalette(2);
                    sprites[CACHE_DIALOG].drawText(screenGraphics, new StringBuffer().append("").append(-10).toString(), 400, 294, 33);
                } else {
                    sprites[CACHE_DIALOG].drawText(screenGraphics, new StringBuffer().append("+").append(10).toString(), 400, 294, 33);
                }
            }
        } else if (PlayerState.debugMode && state == 16 && randomInRange(0, 10) < 2) {
            int savedX = PlayerState.player.posX;
            int savedY = PlayerState.player.posY;
            PlayerState.player.posX = cameraActor.posX + randomInRange(0, 0x32000);
            PlayerState.player.posY = cameraActor.posY + randomInRange(0, 0x1e000);
            PlayerState.spawnExplosion(PlayerState.player, 0, 0, 0, true, PlayerState.player.elevation + 10240);
            playSound(26, false);
            PlayerState.player.posX = savedX;
            PlayerState.player.posY = savedY;
        }
    }

    private static void processLayer(int layerIndex) {
        for (int entry = 0; entry < layouts[layerIndex].length; entry++) {
            if (layouts[layerIndex][entry] == null) {
                continue;
            }
            // Entry 7 of layer 7 is never drawn.
            if (layerIndex == 7 && entry == 7) {
                continue;
            }
            short[] cell = layouts[layerIndex][entry];
            int tileIndex = entry;
            switch (cell[0]) {
                case 207:
                    if (layerIndex == 2) {
                        boolean skip = false;
                        // Entry 5 needs igpEnabled and entry 6 needs altLayout; both are set in
                        // step 34.
                        if (tileIndex == 5 && !igpEnabled) {
                            skip = true;
                        }
                        // This test reduces to dialogOpen alone: while it is set, entries 1 to
                        // 7 of layer 2 are hidden.
                        if ((phaseTarget == rowNext || dialogOpen) && dialogOpen && (tileIndex == 1 || tileIndex == 2 || tileIndex == 3 || tileIndex == 4 || tileIndex == 5 || tileIndex == 7 || tileIndex == 6)) {
                            skip = true;
                        }
                        if (tileIndex == 6 && !altLayout) {
                            skip = true;
                        }
                        if (!skip) {
                            applyLayerData(layerIndex, cell, 0, 0, tileIndex);
                        }
                    } else if (layerIndex != 6 && layerIndex != 7 && layerIndex != 8 && layerIndex != 9 && layerIndex != 10 && layerIndex != 11 && layerIndex != 12 && layerIndex != 13) {
                        drawFrame(cell);
                    } else {
                        // Here entry 6 is drawn in place of entry 3. Entry 3's fields 9 and 10 are
                        // copied into entry 6 first, so it sits at the same offset.
                        if (nextLevel == 0 && freshGame && tileIndex == 3 && state == 9) {
                            tileIndex = 6;
                            setTileValue(layerIndex, 6, 9, getLevelValue(layerIndex, 3, 9));
                            setTileValue(layerIndex, 6, 10, getLevelValue(layerIndex, 3, 10));
                        }
                        applyLayerData(layerIndex, cell, 0, 0, tileIndex);
                    }
                    break;
                case 209:
                    // The same substitution as for type 207: entry 4 replaces entry 3 in state 39,
                    // and entry 5 replaces entry 4 in state 14 while the third difficulty is locked. Each one
                    // copies the offset fields of the entry it replaces.
                    if (nextLevel == 0 && freshGame && tileIndex == 3 && state == 39) {
                        tileIndex = 4;
                        setTileValue(layerIndex, 4, 9, getLevelValue(layerIndex, 3, 9));
                        setTileValue(layerIndex, 4, 10, getLevelValue(layerIndex, 3, 10));
                    }
                    if (!thirdDifficultyUnlocked && tileIndex == 4 && state == 14) {
                        tileIndex = 5;
                        setTileValue(layerIndex, 5, 9, getLevelValue(layerIndex, 4, 9));
                        setTileValue(layerIndex, 5, 10, getLevelValue(layerIndex, 4, 10));
                    }
                    // In state 38, with fewer than 10 levels unlocked, an entry from 2 to 5 whose
                    // value pageStart + (tileIndex - 2) exceeds unlockedLevel is replaced by
                    // entry 6. The copy reads tileIndex before it is reassigned. Example: with
                    // pageStart 4 and unlockedLevel 5, entry 3 (value 5) is kept, but entry 4
                    // (value 6) is replaced.
                    if (state == 38 && unlockedLevel < 10 && tileIndex >= 2 && tileIndex <= 5 && pageStart + (tileIndex - 2) > unlockedLevel) {
                        setTileValue(layerIndex, 6, 9, getLevelValue(layerIndex, tileIndex, 9));
                        setTileValue(layerIndex, 6, 10, getLevelValue(layerIndex, tileIndex, 10));
                        tileIndex = 6;
                    }
                    if (cell == null) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("Layer ").append(layerIndex).append("load fail");
                        break;
                    } else if (cell[19] != 0) {
                        if (menuItems[tileIndex] != null) {
                            menuItems[tileIndex].positionX = cell[2];
                            menuItems[tileIndex].positionY = cell[3];
                            menuItems[tileIndex].apply();
                        }
                        if (cell[11] >= 0) {
                            String text = new StringBuffer(getString(cell[11])).toString();
                            int tx = cell[2] + cell[9];
                            int ty = cell[3] + cell[10];
                            int anchor = 0;
                            // Field 18 picks the vertical anchor and field 17 the horizontal one.
                            // Values 0, 1 and 2 mean top/left, centre and bottom/right, and the
                            // point moves by half or all of the height in field 13 or the width in
                            // field 12. Values outside 0 to 2 leave that axis without an anchor
                            // bit.
                            switch (cell[18]) {
                                case 0:
                                    anchor |= 0x10;
                                    break;
                                case 1:
                                    anchor |= 0x2;
                                    ty += cell[13] >> 1;
                                    break;
                                case 2:
                                    anchor |= 0x20;
                                    ty += cell[13];
                                    break;
                            }
                            switch (cell[17]) {
                                case 0:
                                    anchor |= 0x4;
                                    break;
                                case 1:
                                    anchor |= 0x1;
                                    tx += cell[12] >> 1;
                                    break;
                                case 2:
                                    anchor |= 0x8;
                                    tx += cell[12];
                                    break;
                            }
                            // Field 14 selects font sprite 118 or 119. A frame from field 15
                            // applies only to this text, and the previous frame is restored
                            // afterwards.
                            int fontIdx = cell[14] == 0 ? 118 : 119;
                            int savedFrame = sprites[fontIdx].getPalette();
                            if (cell[15] >= 0) {
                                sprites[fontIdx].setPalette(cell[15]);
                            }
                            sprites[fontIdx].drawText(screenGraphics, text, tx, ty, anchor);
                            sprites[fontIdx].setPalette(savedFrame);
                        }
                        break;
                    } else {
                        break;
                    }
            }
        }
    }

/**
 * Screens are methods stepped through numbered phases, and nearly all state is static, so every
 * screen reads and writes the same fields.
 */
    private static boolean menuInitialized;
    private static boolean pendingFlag;
    static int pendingSelection;
    private static boolean resetRequested;
    public static boolean textScrolling;
    public static int globalState;
    private static boolean introSkippable;
    private static boolean returnToMenu;
    private static boolean startNewGame;
    private static short textOffset;
    public static boolean newGameAvailable;
    private static int linesOfText;
    private static int savedIndex;
    private static int optionsKind;
    public static int progressLevel;
    private static short textStyle;
    public static boolean needsRepaint;
    private static int resourceWeight;
    private static int introFrame;
    private static int menuPhase;
    private static int barGap;
    private static int optionsPhase;
    private static MediaEngine backgroundSprite;
    private static MediaEngine[] barSprites;
    private static MediaEngine[] listSprites;
    private static String dialogText;
    public static boolean dialogOpen;
    public static int textScroll;
    public static boolean gameRunning;
    static int screenOffset;
    public static int queuedAction;
    public static boolean secondaryOption;
    public static boolean touchMode;
    static boolean updatePending;
    public static boolean tutorialDone;
    static boolean waitingForInput;
    public static int activeValue;
    private static Graphics backGraphics = null;
    static boolean pauseRequested;
    private static int[] frameTable;
    // pairs of entries; the even ones are sheet indices kept across levels
    // item id in the low 28 bits, top bit marks a disabled item
    private static boolean tutorialPending;
    static int pendingScore;
    public static boolean bonusActive;
    private static int firstVisible;
    private int confirmDelay;
    private int previousSelection;

    /**
     * Adds onto resourceWeight without clearing it first. Id 140 counts 122, id 141 counts 61, id
     * 153 counts one per spriteRequests pair, and any other id counts 1. For example, {140, 153,
     * 7} with 6 persistent entries adds 122 + 3 + 1 = 126.
     */
    private static void computeLoadWeight() {
        for (int index = 0; index < loadList.length; index++) {
            switch (loadList[index]) {
                case 140:
                    resourceWeight += 122;
                    break;
                case 141:
                    resourceWeight += 61;
                    break;
                case 153:
                    resourceWeight += spriteRequests.length >> 1;
                    break;
                default:
                    resourceWeight++;
                    break;
            }
        }
    }

    // phase 0 sets the screen up, 1 updates it, 2 draws it, 3 tears it down
    private static void introScreen(int phase) {
        if (phase == 0) {
            cursorState = 1;
            cursorDelay = 0;
            loadGuiLayer(5, false);
            introSkippable = false;
            introFrame = 0;
            setScreen(-1, -1, false);
        }
        if (phase == 1) {
            updateCinematic();
            PlayerState.updateActors();
            // the logo slides in over frames 26..55; the prompt shows once it is in place
            if (++introFrame > 55) {
                introSkippable = true;
            }
            if (introSkippable) {
                int action = findLastNegativeSlot();
                if (action == 5 || action == 11) {
                    playSound(19, false);
                    setSwitchTarget(6);
                }
                needsRepaint = true;
            }
            setScreen(-1, -1, false);
        }
        if (phase == 2) {
            screenGraphics.setColor(0);
            int width = screenWidth;
            int height = screenHeight;
            fillRectFromRight(screenGraphics, 0, 0, width, height);
            PlayerState.renderAll();
            if (introFrame >= 26 && introFrame <= 55) {
                // Moves linearly from introStartY at frame 26 to 100 at frame 55. Multiplying
                // before dividing keeps the integer result exact at both ends. With introStartY
                // 390 and frame 40: 390 - 290 * 14 / 29 = 250.
                int offsetY = introStartY - (introStartY - 100) * (introFrame - 26) / 29;
                PlayerState actor = PlayerState.getActorById(14);
                // Layer 13's offset is overridden only for this draw, so beginSpriteEffect and
                // endSpriteEffect must stay paired around it.
                beginSpriteEffect(13, false);
                effectParams[13][1] = offsetY;
                sprites[112].drawFrame(screenGraphics, 1, actor.posX + 408, actor.posY + 230, 0, 0, 0);
                endSpriteEffect(13, false);
            } else if (introFrame >= 26) {
                PlayerState actor = PlayerState.getActorById(14);
                sprites[112].drawFrame(screenGraphics, 1, actor.posX + 408, actor.posY + 230, 0, 0, 0);
            }
            // blinking prompt
            if (introSkippable && (System.currentTimeMillis() & 0x200L) != 0L) {
                drawLocalizedText(49, 0, 1, 0, 0);
            }
        }
        // This sits outside the phase checks, so it runs on every call, the teardown phase
        // included.
        if (musicOn) {
            setMenuItem(0, true);
        }
        if (phase == 3) {
            // Every player reference and flag goes back to its starting value, since these shared
            // statics would otherwise carry into the next level.
            gameRunning = false;
            PlayerState.releaseResources();
            PlayerState.player = null;
            cameraActor = null;
            PlayerState.entryCursor = null;
            PlayerState.firstFrame = true;
            PlayerState.paused = false;
            PlayerState.slots = null;
            PlayerState.leader = null;
            PlayerState.boss = null;
            PlayerState.rival = null;
            PlayerState.cursor = null;
            PlayerState.timeLeft = -1;
            PlayerState.timeLimit = -1;
            PlayerState.countdownRunning = false;
            PlayerState.locked = false;
            PlayerState.clampToBounds = true;
            pendingScore = 0;
            levelComplete = false;
            PlayerState.aiming = false;
            PlayerState.blocked = false;
            bonusActive = false;
            clearGameState();
            MediaEngine.initLayer(0);
            MediaEngine.initLayer(1);
            MediaEngine.initLayer(2);
            PlayerState.cells = null;
            for (int index = 0; index < menus.length; index++) {
                if (menus[index] != null) {
                    menus[index].release();
                    menus[index] = null;
                }
            }
            System.gc();
            // The bound is fixed at 117, so sheets from 117 upward, such as 119, 126 and 129, are
            // never released here.
            for (int sheet = 0; sheet < 117; sheet++) {
                if (sprites[sheet] != null) {
                    boolean keep = false;
                    // Only even entries are sheet indices. With 4 entries, positions 0 and 2 are
                    // checked.
                    for (int entry = 0; entry < spriteRequests.length >> 1; entry++) {
                        if (sheet == spriteRequests[entry << 1]) {
                            keep = true;
                            break;
                        }
                    }
                    if (!keep) {
                        sprites[sheet].release();
                        sprites[sheet] = null;
                    }
                }
            }
            overlaySprite = null;
            backgroundSprite = null;
            releaseLevelData();
            releaseTooltip();
            PlayerState.resetWorld();
            System.gc();
            System.gc();
        }
    }

    private static void clearScreenBlue() {
        // 1122884 is 0x112244 in 0xRRGGBB form. The fill covers a fixed 800x480 area, not
        // screenWidth by screenHeight.
        screenGraphics.setColor(1122884);
        fillRectFromRight(screenGraphics, 0, 0, 800, 480);
    }

    // phase 0 sets the screen up, 1 updates it, 2 draws it, 3 tears it down
    private void mainMenuScreen(int phase) {
        if (phase == 0) {
            menuItems = new MediaEngine[8];
            pendingSelection = -1;
            startNewGame = false;
            menuInitialized = true;
            // In each layout row, column 6 holds the idle animation, 7 the selected one and 8 the
            // pressed one.
            short[][] layout = layouts[2];
            for (int slot = 0; slot < 8; slot++) {
                if (slot != 0 && 5 != slot) {
                    menuItems[slot] = new MediaEngine(sprites[126], 120, 160);
                } else {
                    menuItems[slot] = new MediaEngine(sprites[129], 120, 160);
                }
                short animation = 0;
                // With progress made, or no new game available, the first menu item uses animation
                // 11 instead of its layout idle animation. The same rule gives 12 for the pressed
                // state further down.
                if (slot == 1 && (progressLevel > 0 || !newGameAvailable)) {
                    animation = 11;
                } else if (slot != 6) {
                    animation = layout[slot][6];
                }
                menuItems[slot].setSequence(animation, -1);
            }
            firstVisible = 0;
            selection = savedSelections[0];
            startTransition(1);
            if (musicOn) {
                setMenuItem(0, true);
            }
            if (!altLayout) {
                menuIds = shopItems;
            } else {
                menuIds = shopItemsExtended;
            }
            setPath(0, menuIds, 3);
            setScreen(2, 0, false);
            needsRepaint = true;
            menuPhase = phaseIdle;
            returnToMenu = false;
            needsRepaint = true;
            confirmDelay = 0;
        }
        if (phase == 3) {
            savedIndex = selection;
        }
        if (phase == 1) {
            if (menuPhase == phaseIdle) {
                processKey();
                if (ButtonController.inputMode == 1) {
                    for (int item = 0; item <= 5; item++) {
                        // Menu item n uses sprite and layout row n + 1.
                        short animation = layouts[2][item + 1][6];
                        if (item == 0 && (progressLevel > 0 || !newGameAvailable)) {
                            animation = 11;
                        }
                        menuItems[item + 1].setSequence(animation, 1);
                    }
                }
            }
            int action = findLastNegativeSlot();
            if (resetRequested) {
                resetRequested = false;
                cursorDelay = 0;
                cursorState = 1;
                if (dialogId == 50 && dialogChoice == 1) {
                    menuPhase = phaseAttack;
                    returnToMenu = true;
                    menuPhase = phaseMove;
                }
                startTransition(1);
            } else if (menuPhase == phaseIdle) {
                if (action != 18 && action != 5 && action != 11 && action != 7 && action != 8 && action != 9 && action != 10 && action != 11 && action != 12) {
                    if (action == 19) {
                        menuKind = 2;
                        cursorDelay = 0;
                        loadLevel(50, 0, false, false);
                        setupButtons(1);
                        playSound(17, false);
                        dialogOpen = true;
                    }
                } else {
                    menuPhase = phaseMove;
                    short animation = -1;
                    switch (menuIds[selection]) {
                        case 73:
                        case 75:
                        case 78:
                        case 81:
                        case 82:
                            animation = layouts[2][1 + selection][7];
                            break;
                        case 87:
                            // The first item starts a new game only when there is no progress and
                            // a new game is available. Otherwise it plays animation 13 instead of
                            // its layout animation.
                            if (progressLevel <= 0 && newGameAvailable) {
                                startNewGame = true;
                                animation = layouts[2][1 + selection][7];
                                break;
                            }
                            animation = 13;
                            break;
                        default:
                            break;
                    }
                    setupButtons(0);
                    menuItems[selection + 1].setSequence(animation, 1);
                }
                if (ButtonController.inputMode == 0 || ButtonController.inputMode == 2) {
                    for (int item = 0; item <= 5; item++) {
                        if (buttonController.isButtonActive(item + 1)) {
                            short animation = layouts[2][item + 1][8];
                            if (item == 0 && (progressLevel > 0 || !newGameAvailable)) {
                                animation = 12;
                            }
                            menuItems[item + 1].setSequence(animation, 1);
                        } else {
                            short animation = layouts[2][item + 1][6];
                            if (item == 0 && (progressLevel > 0 || !newGameAvailable)) {
                                animation = 11;
                            }
                            if (MediaEngine.getCurrentSound(0) != 19 && ButtonController.inputMode == 2) {
                                playSound(19, false);
                            }
                            menuItems[item + 1].setSequence(animation, 1);
                        }
                    }
                }
            } else if (confirmDelay > 0) {
                if (returnToMenu) {
                    runState = -1;
                }
                switch (menuIds[selection]) {
                    case 73:
                        setSwitchTarget(39);
                        savedSelections[0] = selection;
                        break;
                    case 75:
                        tutorialPending = false;
                        setSwitchTarget(44);
                        savedSelections[0] = 0;
                        saveSettings();
                        break;
                    case 78:
                        setSwitchTarget(45);
                        savedSelections[0] = 0;
                        saveSettings();
                        break;
                    case 81:
                        setSwitchTarget(9);
                        savedSelections[0] = selection;
                        break;
                    case 82:
                        setSwitchTarget(17);
                        savedSelections[0] = selection;
                        break;
                    case 87:
                        saveSettings();
                        activeLevel = progressLevel;
                        // activeLevel indexes levelModes, so progressLevel must stay within its
                        // bounds.
                        currentMode = levelModes[activeLevel];
                        menuScene = false;
                        loadingTarget = 16;
                        loadList = levelLoadList;
                        setSwitchTarget(4);
                        savedSelections[0] = selection;
                        break;
                    default:
                        break;
                }
            } else {
                confirmDelay++;
            }
            for (int slot = 0; slot < 8; slot++) {
                if (menuItems[slot] != null) {
                    // Slot 5 replays its own finished sequence as a loop.
                    if (slot == 5 && menuItems[slot].isDone()) {
                        menuItems[slot].setSequence(menuItems[slot].sequence, -1);
                    } else if ((menuItems[slot].sequence - 10) % 6 == 0 && menuItems[slot].isDone()) {
                        menuItems[slot].setSequence(menuItems[slot].sequence - 3, -1);
                    } else {
                        menuItems[slot].advance(timeDelta);
                    }
                }
            }
            updateTransition(true);
        }
        // Phase 4 is also handled here: it zeroes any pending dialog answer and restarts music.
        if (phase == 4) {
            if (dialogOpen) {
                dialogChoice = 0;
                needsRepaint = true;
            }
            if (musicOn) {
                setMenuItem(0, true);
            }
        }
        if (phase == 2) {
            screenGraphics.setColor(0);
            fillRectFromRight(screenGraphics, 0, 0, 800, 480);
            processLayer(2);
        }
    }

    private static void updatePageButtons() {
        for (int slot = 2; slot <= 5; slot++) {
            int page = pageStart + (slot - 2);
            // Slots 2 to 5 show pages pageStart to pageStart + 3. A slot past the end of levelNameIds
            // is hidden (column 19 set to 0) and given icon -1. With 10 icons and pageStart 8,
            // slots 2 and 3 show pages 8 and 9, and slots 4 and 5 are hidden.
            if (page >= levelNameIds.length) {
                setTileValue(9, slot, 11, -1);
                setTileValue(9, slot, 19, 0);
            } else {
                setTileValue(9, slot, 19, 1);
                setTileValue(9, slot, 11, levelNameIds[page]);
            }
            // Both arrows start visible; the first page hides item 8, and pageStart 8 hides item
            // 7.
            setTileValue(9, 7, 19, 1);
            setTileValue(9, 8, 19, 1);
            if (pageStart == 0) {
                setTileValue(9, 8, 19, 0);
            } else if (pageStart == 8) {
                setTileValue(9, 7, 19, 0);
            }
        }
    }

    // phase 0 sets the screen up, 1 updates it, 2 draws it, 3 tears it down
    private void optionsScreen(int phase) {
        if (phase == 0) {
            menuItems = new MediaEngine[8];
            short[][] layout = layouts[8];
            for (int slot = 0; slot <= 7; slot++) {
                if (slot == 7) {
                    menuItems[slot] = new MediaEngine(sprites[126], 120, 160);
                } else if (slot == 0) {
                    menuItems[slot] = new MediaEngine(sprites[129], 120, 160);
                } else {
                    menuItems[slot] = new MediaEngine(sprites[134], 120, 160);
                }
                short animation = layout[slot][6];
                menuItems[slot].setSequence(animation, -1);
            }
            firstVisible = 0;
            selection = savedSelections[4];
            setScreen(2, 0, false);
            setPath(4, pickupIds, 3);
            if (progressLevel == 0 && newGameAvailable && !tutorialDone) {
                hideMenuItem(88, false);
            }
            cursorState = 1;
            cursorDelay = 0;
            needsRepaint = true;
            setMenuItem(0, true);
            updateOptionLabels();
            optionsPhase = 0;
        }
        if (phase == 3) {
            savedSelections[4] = selection;
            // Sheets 126 and 129 lie outside the range the intro teardown frees, so they are
            // released here when leaving for screen 4. Both must be loaded at this point, and
            // phase 0 uses them. createDialogSprites reloads them when null.
            if (nextState == 4) {
                sprites[126].release();
                sprites[126] = null;
                sprites[129].release();
                sprites[129] = null;
            }
            menuItems = null;
            listSprites = null;
        }
        if (phase == 1) {
            if (optionsPhase == 0) {
                if (resetRequested) {
                    resetRequested = false;
                    cursorDelay = 0;
                    cursorState = 1;
                    if (dialogId == 111 && dialogChoice == 1) {
                        // After the reset, the screen is rebuilt through phase 0, and item 88 is
                        // then disabled unconditionally. Phase 0 by itself disables it only with
                        // no progress, a new game available and no tutorial done.
                        resetState(true);
                        String message = new StringBuffer(getString(112)).toString();
                        textScroll = 0;
                        textScrolling = false;
                        dialogId = -1;
                        dialogText = message;
                        wrappedText = sprites[CACHE_DIALOG].wrapText(dialogText, 772);
                        sprites[CACHE_DIALOG].measureText(wrappedText, null);
                        // linesOfText is taken from Metrics.lineCount after the wrapped text
                        // is set on sheet 119.
                        linesOfText = Metrics.lineCount;
                        setTextMode(false);
                        needsRepaint = true;
                        optionsScreen(0);
                        hideMenuItem(88, false);
                        firstVisible = 0;
                        dialogOpen = true;
                        requestRedraw();
                    }
                    if (dialogId == 111 && dialogChoice == 0) {
                        menuItems[3].setSequence(22, 1);
                    }
                } else {
                    navigateList();
                    int action = findLastNegativeSlot();
                    if (action != 7 && action != 8 && action != 9 && action != 10 && action != 11) {
                        if (action == 19) {
                            playSound(17, false);
                            returnToMenu = true;
                            setupButtons(1);
                            optionsPhase = phaseMove;
                            setSwitchTarget(6);
                            return;
                        }
                    } else {
                        // Actions 7 to 11 select items 0 to 4 directly; action 9 picks item 2.
                        selection = action - 7;
                        short animation = layouts[8][1 + selection][7];
                        menuItems[selection + 1].setSequence(animation, 1);
                        setupButtons(0);
                        if ((flagList[selection] & 0xfffffff) == 88) {
                            loadLevel(111, 0, true, false);
                            menuKind = 2;
                            cursorDelay = 0;
                            dialogOpen = true;
                        } else if ((flagList[selection] & 0xfffffff) == 30) {
                            optionsKind = 1;
                            optionsPhase = phaseAttack;
                        } else if ((flagList[selection] & 0xfffffff) == 36) {
                            optionsKind = 4;
                            optionsPhase = phaseAttack;
                        } else if ((flagList[selection] & 0xfffffff) == 84) {
                            optionsPhase = phaseMove;
                        } else if ((flagList[selection] & 0xfffffff) == 82) {
                            pressListButtons();
                            optionsPhase = phaseMove;
                        } else if ((flagList[selection] & 0xfffffff) == 57) {
                            optionsPhase = phaseMove;
                        }
                    }
                    if (optionsPhase != phaseAttack) {
                        for (int item = 0; item <= 5; item++) {
                            if (buttonController.isButtonActive(item + 1)) {
                                // Options toggle only when touchPhase is 1. Item 1 switches music,
                                // item 4 switches sound effects, and the other items just play
                                // sound 19.
                                if (ButtonController.inputMode == 1) {
                                    // the tap's own key (action 7 or 10) follows; toggleOption leaves that one alone
                                    tapToggled = item == 0 || item == 3;
                                    if (item + 1 > 1) {
                                        if (item + 1 == 4) {
                                            if (soundOn) {
                                                soundOn = false;
                                            } else {
                                                // Turning effects on stops the music and every
                                                // channel before effect 19 plays, so it plays alone.
                                                soundOn = true;
                                                resetHighlight();
                                                MediaEngine.processAll();
                                                playCue(19, 0);
                                            }
                                        } else {
                                            playSound(19, false);
                                        }
                                    } else if (musicOn) {
                                        resetHighlight();
                                        musicOn = false;
                                    } else {
                                        musicOn = true;
                                        playSound(4, false);
                                    }
                                }
                                short animation = layouts[8][item + 1][8];
                                menuItems[item + 1].setSequence(animation, 1);
                            } else {
                                short animation = layouts[8][item + 1][6];
                                menuItems[item + 1].setSequence(animation, 1);
                            }
                        }
                    }
                }
                updateTransition(true);
            } else if (optionsPhase == phaseMove) {
                optionsPhase = phaseAttack;
            } else if (optionsPhase == phaseAttack && (flagList[selection] & 0xfffffff) != 88) {
                if ((flagList[selection] & 0xfffffff) == 30) {
                    toggleOption();
                    setSwitchTarget(9);
                } else if ((flagList[selection] & 0xfffffff) == 36) {
                    toggleOption();
                    setSwitchTarget(9);
                } else if ((flagList[selection] & 0xfffffff) == 84) {
                    setSwitchTarget(17);
                } else if ((flagList[selection] & 0xfffffff) == 57) {
                    setSwitchTarget(14);
                }
            }
        }
        if (phase == 4) {
            if (dialogOpen) {
                dialogChoice = 0;
                needsRepaint = true;
            }
            if (musicOn) {
                setMenuItem(0, true);
            }
        }
        if (phase == 2 && (needsRepaint || forceRedraw)) {
            if (!dialogOpen) {
                processLayer(8);
                // The label ids match the options they report: 30 for music and 36 for sound
                // effects. Text 34 is shown when the option is on and 35 when it is off.
                StringBuffer firstLabel = new StringBuffer().append(new StringBuffer(getString(30)).toString()).append(": ");
                String firstState;
                if (musicOn) {
                    firstState = new StringBuffer(getString(34)).toString();
                } else {
                    firstState = new StringBuffer(getString(35)).toString();
                }
                String firstLine = firstLabel.append(firstState).toString();
                StringBuffer secondLabel = new StringBuffer().append(new StringBuffer(getString(36)).toString()).append(": ");
                String secondState;
                if (soundOn) {
                    secondState = new StringBuffer(getString(34)).toString();
                } else {
                    secondState = new StringBuffer(getString(35)).toString();
                }
                String secondLine = secondLabel.append(secondState).toString();
                drawLabel(firstLine, layouts[8][8], 0, 0, -1);
                drawLocalizedText(84, 8, 9, 0, 0);
                drawLabel(secondLine, layouts[8][11], 0, 0, -1);
                drawLocalizedText(88, 8, 10, 0, 0);
                drawLocalizedText(57, 8, 12, 0, 0);
            } else {
                // With a dialog open, the main menu layout and one frame of sheet 126 are drawn
                // behind it instead of the options.
                processLayer(2);
                sprites[126].drawFrame(screenGraphics, 39, 401, 315, 0, 0, 0);
            }
            // needsRepaint is set again here, so this draw also runs on every later frame.
            needsRepaint = true;
        }
    }

    private static void pressListButtons() {
        for (int index = 1; index < listSprites.length - 1; index++) {
            int current = listSprites[index].sequence;
            // Sequences 19, 24, 29 and so on step forward by 2, and all others by 3. The first and
            // last sprites, which belong to the scroll arrows, are left alone.
            if ((current - 19) % 5 == 0) {
                listSprites[index].setSequence(current + 2, 1);
            } else {
                listSprites[index].setSequence(current + 3, 1);
            }
        }
    }

    private static void createBars(int gap) {
        barGap = gap;
        MediaEngine[] bars;
        barSprites = bars = new MediaEngine[2];
        if (bars[0] == null || barSprites[1] == null) {
            // "480 - gap >> 1" groups as (480 - gap) >> 1, which centres the bars around y 240. A
            // gap of 100 puts them at 190 and 290.
            barSprites[0] = new MediaEngine(sprites[CACHE_BUTTONS], 400, 480 - gap >> 1);
            barSprites[0].setSequence(32, -1);
            barSprites[1] = new MediaEngine(sprites[CACHE_BUTTONS], 400, gap + 480 >> 1);
            barSprites[1].setSequence(33, -1);
        }
    }

    // moves the selection over the enabled items and scrolls the visible window
    private void navigateList() {
        previousSelection = -1;
        int action = findLastNegativeSlot();
        int shown = itemCount < 3 ? itemCount : 3;
        boolean scrolled = false;
        boolean moved = false;
        if (action == 17) {
            previousSelection = selection;
            // In a list of three or fewer items, Up on the first item does nothing. Only longer
            // lists wrap to the end.
            if (selection != 0 || itemCount > 3) {
                do {
                    // Adding itemCount - 1 instead of subtracting 1 keeps the remainder
                    // non-negative. With 5 items, selection 0 becomes (0 + 4) % 5 = 4.
                    selection = (selection + (itemCount - 1)) % itemCount;
                } while ((flagList[selection] & 0x80000000) == Integer.MIN_VALUE);
                moved = true;
                if (firstVisible > selection) {
                    if (itemCount > 3) {
                        firstVisible = selection;
                        scrolled = scrollList();
                        if (firstVisible > itemCount - shown) {
                            firstVisible = itemCount - shown;
                        }
                        scrollArrows(true, true);
                    } else {
                        selection = firstVisible;
                        while ((flagList[selection] & 0x80000000) == Integer.MIN_VALUE && selection < itemCount - 1) {
                            selection = (selection + 1) % itemCount;
                        }
                        moved = false;
                    }
                }
                // Up wrapped round to the last item. Long lists move the window to the end. Short
                // lists go back to item 0 and then on to the first enabled item, so they never
                // wrap and play no move sound.
                if (selection == itemCount - 1) {
                    if (itemCount > 3) {
                        firstVisible = itemCount - shown;
                        scrolled = scrollList();
                        scrollArrows(true, true);
                    } else {
                        selection = 0;
                    }
                    while ((flagList[selection] & 0x80000000) == Integer.MIN_VALUE && selection < itemCount - 1) {
                        selection++;
                    }
                    moved = false;
                }
            }
            // scrollTop and visibleItems form a second window, kept apart from firstVisible and
            // shown.
            if (selection < scrollTop) {
                scrollTop--;
            }
            if (selection < 0) {
                selection = itemCount - 1;
                int top = itemCount - visibleItems;
                scrollTop = top < 0 ? 0 : top;
            }
            if (selection == itemCount - 1) {
                scrollTop = itemCount - visibleItems;
            }
        } else if (action == 16) {
            previousSelection = selection;
            do {
                selection = (selection + 1) % itemCount;
            } while ((flagList[selection] & 0x80000000) == Integer.MIN_VALUE);
            moved = true;
            // The new selection fell below the window, and long lists put it on the bottom row.
            // Selection 5 with 3 shown gives firstVisible 3, which shows items 3 to 5.
            if (firstVisible < selection - shown + 1) {
                if (itemCount > 3) {
                    firstVisible = selection - shown + 1;
                    if (firstVisible < 0) {
                        firstVisible = 0;
                    }
                    scrolled = scrollList();
                    scrollArrows(false, true);
                } else {
                    // Short lists do not scroll; the selection stops on the last enabled item
                    // instead.
                    selection = itemCount - 1;
                }
                while ((flagList[selection] & 0x80000000) == Integer.MIN_VALUE && selection > 0) {
                    selection--;
                }
                moved = false;
            }
            // Down wrapped to the top. Long lists reset the window, while short lists stay on the
            // last enabled item, so Down never wraps there either.
            if (selection == 0) {
                if (itemCount > 3) {
                    firstVisible = 0;
                    scrolled = scrollList();
                    scrollArrows(false, true);
                } else {
                    selection = itemCount - 1;
                    while ((flagList[selection] & 0x80000000) == Integer.MIN_VALUE && selection > 0) {
                        selection--;
                    }
                    moved = false;
                }
            }
            if (selection > scrollTop + visibleItems - 1) {
                scrollTop++;
            }
            if (selection == 0) {
                scrollTop = 0;
            }
        }
        // Item visuals are refreshed only on an update where Up or Down was read.
        if (previousSelection > -1) {
            for (int item = firstVisible; item < firstVisible + shown; item++) {
                if (item == selection) {
                    // Visual slots are offset by one because the first list sprite belongs to a
                    // scroll arrow. The states passed are 0 for normal, 1 for selected and 2 for
                    // disabled.
                    setItemVisual(item - firstVisible + 1, 1, scrolled);
                } else if ((flagList[item] & 0x80000000) == Integer.MIN_VALUE) {
                    setItemVisual(item - firstVisible + 1, 2, scrolled);
                } else {
                    setItemVisual(item - firstVisible + 1, 0, scrolled);
                }
            }
        }
        if (moved) {
            playSound(18, false);
        }
    }

    private static void createDialogSprites(int animation) {
        // Reloads sheets 129 and 126 from resource "/5" when they have been released, for example
        // by the options teardown.
        if (sprites[129] == null || sprites[126] == null) {
            loadResource("/5");
            sprites[129] = createSpriteDefault(5, 1, true, true);
            releaseResources();
        }
        if (sprites[126] == null) {
            loadResource("/5");
            sprites[126] = createSpriteDefault(4, 1, true, true);
            releaseResources();
        }
        menuItems = new MediaEngine[2];
        for (int slot = 0; slot < 2; slot++) {
            int start;
            if (slot == 0) {
                start = 0;
                // 400, 240 is the centre of the 800x480 screen. Sprite 0 starts at sequence 0 and
                // sprite 1 at the given animation.
                menuItems[0] = new MediaEngine(sprites[129], 400, 240);
            } else {
                start = animation;
                menuItems[1] = new MediaEngine(sprites[126], 400, 240);
            }
            menuItems[slot].setSequence(start, -1);
        }
    }

    private void animateListSprites() {
        for (int index = 0; index < listSprites.length; index++) {
            // A finished sequence of 14, 19, 24 and so on drops back by one and loops.
            if (listSprites[index].isDone() && (listSprites[index].sequence - 14) % 5 == 0) {
                listSprites[index].setSequence(listSprites[index].sequence - 1, -1);
            } else {
                listSprites[index].advance(timeDelta);
            }
        }
        // The scroll arrow sprites are the first and last in listSprites; scrollArrows runs when
        // either one finishes.
        if (listSprites[0].isDone()) {
            scrollArrows(true, false);
        }
        if (listSprites[listSprites.length - 1].isDone()) {
            scrollArrows(false, false);
        }
    }



    private static boolean requestCommand;





    private static int[] levelInts;

    private static int[] levelIndices;

    private static int[] levelStarts;

    private static int[] levelLengths;

    private static boolean started;

    private static int[] levelPositions;


    private static boolean dialogConfirmed;

    private static int[] levelStates;

    private static int[] levelTimers;

    private static int[] levelCounts;

    static int timeDelta;

    private static int[] levelLimits;


    private static int[] levelValues;


    private static long loadTimestamp;



    static GameCore engine;







    private static PlayerState[] levelPlayers;


    private static boolean[] levelDone;



    private static int lastAction;


    private static boolean initialized;

    private static int lastSelection;






    private static int stateFrames;

    private static int stateTime;


    public static int gameValue;


    private static Hashtable textTable;


    private static short dataCount;


    private static PlayerState[] activePlayers;






    private static MediaEngine[] effectSprites;


    private static byte[][] keyBuf;


    private static int transitionTimer;

    private static long lastPaintTime;


    private static short[] levelShortOffsets;


    public static boolean featureEnabled;

    private static byte[] levelBytes;

    private static MediaEngine[] itemAnims;

    private static short[] levelShortValues;


    private static long prevTimeMillis;

    private static String urlSupport;



    private static byte[] levelByteValues;


    private static byte[] levelByteOffsets;



    public static int cursorIndex;




    private static MediaEngine progressBar;

    private static byte[] stateBytes;

    private static byte[] tempBytes;


    public static boolean urlDetected;

    public static int requestCount;

    public static boolean playMusic;

    public static boolean playSound;

    static boolean pendingUpdate;

    static boolean hidden;

    public static int layerIndex;



    private static Graphics paintGraphics = null;



    /**
     * Target frame period in milliseconds. The run loop only uses it while WAIT is negative.
     */
    private static int TICK = 90;

    /**
     * With WAIT at 0 or more, each frame yields (0) or sleeps WAIT ms instead of pacing to TICK.
     */
    private static int WAIT = -1;

    /**
     * -9999 means no key is held. keyPressed and keyReleased compare against this sentinel.
     */
    private static int lastKeyCode = -9999;

    /**
     * Size of keyStates and values. getMappedByte must return an index below this.
     */
    private static int keyCount = 25;


    static boolean layoutDirty;



    private static boolean softKeysShown;


    private static int[] cursorPositions;




    private static int[] optionFlags;

    private static boolean hintShown;





    public static int pendingAction;



    private static boolean exitPending;

    static int pageScroll;


    /**
     * Page handler called with a stage: 0 enter, 1 update, 2 draw, 3 leave, 4 shown again. Several
     * stages can be checked in one call.
     */
    private void loadPageContent(int stage) {
        if (stage == 0) {
            // Without the URL-SUPPORT property, or with it set to "0", item 181 is hidden and the
            // HUD layout at index 13 is used instead of 7.
            urlSupport = midlet.getAppProperty("URL-SUPPORT");
            if (urlSupport != null && !urlSupport.equals("0")) {
                urlDetected = true;
            } else {
                urlDetected = false;
            }

            menuItems = new MediaEngine[8];
            short[][] icons;
            if (!urlDetected) {
                hideMenuItem(181, true);
                icons = layouts[13];
            } else {
                icons = layouts[7];
            }

            // Slot 0 of menuItems is left empty. menuItems[i] pairs with layout row i and with
            // selection i - 1.
            for (int i = 1; i < 8; i++) {

                menuItems[i] = new MediaEngine(sprites[134], 120, 160);
                short buttonID = icons[i][6];
                menuItems[i].setSequence(buttonID, -1);

            }
            pageScroll = 0;

            // The cursor comes back to the entry last used on this page, which stage 3 stores.
            selection = savedSelections[5];
            setupButtons(1);
            dialogConfirmed = false;

            setPath(5, rewardItems, 6);
            setScreen(-1, -1, false);
            cursorState = 1;
            cursorDelay = 0;
            canDraw = true;
            menuState = phaseIdle;

            if (checkAudioSupport()) {
                updateAudio();
            }

            if (previousState == 16) {
                playSound(19, false);
            }

            lastSelection = 8;

        }

        if (stage == 3) {
            savedSelections[5] = selection;
            lastSelection = selection;
        }
        if (stage == 1) {
            // With sound on, quitting waits for cue 19 on channel 0 to finish. A failing sound
            // query leaves the quit pending.
            if (exitPending && soundOn) {
                try {
                    // quit once the exit sound has finished playing
                    if (!MediaEngine.isPlaying(0) || MediaEngine.getCurrentSound(0) != 19) {
                        runState = -1;
                    }
                } catch (Exception e) {
                }
            }

            if (MediaEngine.getCurrentSound(0) == 33) {
                MediaEngine.stopChannel(0);
            }
            // Fresh key input is taken only while no entry is mid-selection.
            if (menuState == phaseIdle) {
                processKey();
            }

            int action = findLastNegativeSlot();

            if (pendingAction == 55) {
                updateAudio();
                pendingAction = -1;
            }

            if (resetRequested) {
                resetRequested = false;
                cursorDelay = 0;
                cursorState = 1;
                // Only a confirmed choice (1) acts. Any other choice just returns the menu to
                // idle.
                if (dialogChoice == 1) {
                    dialogConfirmed = true;
                    switch (dialogId) {

                        case 50:

                            // With sound off there is no cue to wait for, so the run loop ends at
                            // once.
                            if (!soundOn) {
                                runState = -1;
                                break;
                            }
                            exitPending = true;

                            break;

                        case 119:
                            PlayerState.stopAll();
                            PlayerState.giveUpLife();
                            break;

                        case 121:
                            loadList = unloadLoadList;
                            loadingTarget = 6;
                            setSwitchTarget(4);

                            PlayerState.resetPlayer();
                            break;

                        default:
                            break;
                    }
                }
                menuState = phaseIdle;
            } else if (menuState == phaseIdle) {
                // Confirming an entry plays its selected animation (column 7) first. The matching
                // action runs on a later frame, once menuState is phaseMove.
                if (action == 7 || action == 8 || action == 9 || action == 10 || action == 12 || action == 11) {
                    layers[0].setSequence(3, 1);
                    menuState = phaseMove;

                    short buttonID = layouts[urlDetected ? 7 : 13][1 + selection][7];

                    menuItems[selection + 1].setSequence(buttonID, 1);

                }

                if (menuState != phaseMove) {
                    // Column 8 is the pressed art for the button under the pointer and column 6
                    // its idle art.
                    for (int j = 0; j <= 6; j++) {
                        if (buttonController.isButtonActive(j + 1)) {
                            if (ButtonController.inputMode == 1) {
                                if (j + 1 == 1) {
                                    playSound(17, false);
                                } else {
                                    playSound(19, false);
                                }
                            }
                            short buttonID = layouts[urlDetected ? 7 : 13][j + 1][8];
                            menuItems[j + 1].setSequence(buttonID, 1);

                        } else {
                            short buttonID = layouts[urlDetected ? 7 : 13][j + 1][6];
                            menuItems[j + 1].setSequence(buttonID, 1);
                        }
                    }
                }
            } else {
                // Dialog entries restore the idle art and open the dialog whose id is later
                // checked in the resetRequested branch.
                switch (rewardItems[selection]) {

                    case 81:
                        layers[1].setSequence(4, 1);
                        menuKind = 4;
                        loadingTarget = 13;
                        break;

                    case 86: {
                        short buttonID = layouts[urlDetected ? 7 : 13][1 + selection][6];
                        menuItems[selection + 1].setSequence(buttonID, 1);
                        loadLevel(50, 0, true, false);
                        menuKind = 2;
                        cursorDelay = 0;
                        dialogOpen = true;
                        break;
                    }

                    case 118:
                        menuKind = 4;
                        loadingTarget = 16;
                        break;

                    case 120: {
                        short buttonID = layouts[urlDetected ? 7 : 13][1 + selection][6];
                        menuItems[selection + 1].setSequence(buttonID, 1);
                        loadLevel(119, 0, true, false);
                        menuKind = 2;
                        cursorDelay = 0;
                        dialogOpen = true;
                        clearSlots();
                        break;
                    }

                    case 125: {
                        short buttonID = layouts[urlDetected ? 7 : 13][1 + selection][6];
                        menuItems[selection + 1].setSequence(buttonID, 1);
                        loadLevel(121, 0, true, false);
                        menuKind = 2;
                        cursorDelay = 0;
                        dialogOpen = true;
                        clearSlots();
                        break;
                    }

                    case 181:
                        try {
                            // The browser runs on its own thread so the frame loop is not held up.
                            // The menu returns to idle at once.
                            UrlLauncher launcher = new UrlLauncher(this);
                            new Thread(launcher).start();
                            menuState = phaseIdle;
                            selection = 0;
                            break;

                        } catch (Exception e) {
                            break;
                        }
                    default:
                        break;
                }
            }

            for (int t = 0; t < 8; t++) {

                if (menuItems[t] != null) {
                    menuItems[t].advance(timeDelta);
                }
            }

            updateTransition(true);
        }

        // A page shown again with a dialog open restarts that dialog on its first choice.
        if (stage == 4 && dialogOpen) {
            dialogChoice = 0;

            canDraw = true;
        }

        if (stage == 2 && (canDraw || drawPending)) {
            clearScreenBlue();
            if (!dialogOpen && !dialogConfirmed) {
                processLayer(urlDetected ? 7 : 13);

                if (sprites[46] != null) {
                    sprites[46].drawFrame(screenGraphics, 222, 400, sprites[46].frameWidth(222) - 37, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Drops every per-level array so System.gc can reclaim them.
     */
    private static void releaseLevelData() {
        shortData = null;
        levelShortOffsets = null;
        levelBytes = null;
        levelShortValues = null;
        levelDone = null;
        levelInts = null;
        levelByteValues = null;
        levelByteOffsets = null;
        levelIndices = null;
        levelStarts = null;
        levelLengths = null;
        levelPositions = null;
        levelStates = null;
        levelTimers = null;
        levelCounts = null;
        levelLimits = null;
        levelValues = null;
        levelPlayers = null;
        activePlayers = null;
        System.gc();
    }

    /**
     * Options page for one setting (optionsKind 1 music, 4 sound), using the same stage numbers as
     * the menu page.
     */
    private void handleToggleScreen(int stage) {
        if (stage == 0) {
            setPath(-1, optionItems, 3);
            pageScroll = 0;

            Metrics font = sprites[CACHE_DIALOG];
            int textId = optionsKind == 1 ? 29 : 30;
            // The title is wrapped to 600 px, within the 800 px screen.
            title = font.wrapText(new StringBuffer(getString(textId)).toString(), 600);
            sprites[CACHE_DIALOG].measureText(title, null);

            if (previousState == 9) {
                setupButtons(-1);
            }

            selectOption(selection);
            setScreen(2, 0, false);
            cursorState = 1;
            cursorDelay = 0;
            canDraw = true;
        }

        if (stage == 1) {
            navigateList();
            final int action = findLastNegativeSlot();
            // Actions 18, 5 and 11 apply the selected entry. Action 19 leaves without changes.
            if (action != 18 && action != 5 && action != 11) {
                if (action == 19) {
                    setSwitchTarget(previousState);
                    startTransition(1);
                    playSound(17, false);
                    setSwitchTarget(9);
                }
            } else {
                // low bits of the option flags tell an "on" (34) from an "off" (35) entry
                if ((optionFlags[selection] & 0xfffffff) == 34) {
                    switch (optionsKind) {

                        case 1:
                            // Switching on is skipped when already on, so the confirmation cue is
                            // not replayed and nothing is saved again.
                            if (!musicOn) {
                                musicOn = true;

                                updateAudio();
                                playSound(4, false);
                                saveSettings();
                            }
                            break;

                        case 4:
                            if (!soundOn) {
                                soundOn = true;

                                updateAudio();
                                // The audio queue is processed before cue 19 is played.
                                MediaEngine.processQueue();
                                playCue(19, 0);
                                saveSettings();
                            }
                            break;

                        default:
                            break;
                    }

                } else if ((optionFlags[selection] & 0xfffffff) == 35) {
                    switch (optionsKind) {

                        case 1:
                            resetHighlight();
                            musicOn = false;
                            saveSettings();
                            break;

                        case 4:
                            soundOn = false;
                            saveSettings();
                            break;

                        default:
                            break;
                    }
                }

                startTransition(0);
                setSwitchTarget(previousState);
            }

            animateListSprites();
            canDraw = true;
        }
        if (stage == 2 && (canDraw || drawPending)) {
            if (previousState != 9) {
                clearScreenBlue();
                Metrics font = sprites[CACHE_DIALOG];
                font.drawText(screenGraphics, title, screenWidth >> 1, 50, 3, 0, title.length());

            } else {
                processLayer(6);
            }
            drawMenu(optionItems);

            canDraw = true;
        }

        // On show, focus is restored only while music is on.
        if (stage == 4 && musicOn) {
            setMenuItem(0, true);
        }
    }

    @Override
    public final void addCommand(Command cmd) {
        super.addCommand(cmd);
    }

    protected final void startLoop() {
        // runState is negative only before the first start or after the loop ended. Otherwise the
        // running thread is kept and nothing is restarted.
        if (runState >= 0) {
            return;
        }
        screenWidth = 800;
        screenHeight = 480;

        values = new byte[keyCount];
        keyStates = new byte[keyCount];

        long seed = System.currentTimeMillis();

        if (rnd == null) {
            rnd = new Random(seed);
        } else {
            rnd.setSeed(seed);
        }

        // runState must be 0 or more before the thread starts, or run() would leave its loop at
        // once.
        // The first frame enters state 1, which sets up and moves on to the splash (2). No soft
        // keys are shown until a screen sets them.
        setSwitchTarget(1);
        setScreen(-1, -1, false);
        runState = 0;
        Thread t = new Thread(this);
        t.start();
    }

    protected final void resume() {
        // Does nothing unless hidden, so repeated show events do not reset timing twice.
        if (!hidden) {
            return;
        }

        // All time bases restart from now. The first timeDelta after a hide is then near 0 instead
        // of the whole hidden span.
        long now = System.currentTimeMillis();
        currentTime = now;
        prevTimeMillis = now;
        lastTickTime = now;
        hidden = false;

        enterFullScreen();

        drawPending = true;
        if (!initialized) {
            repaint();
        }
        requestRedraw();
    }

    public final void hideNotify() {
        // The host makes the canvas current only after showNotify, so resume's setCurrent(this) there
        // sends a hide of the canvas while it stays shown: that one is no hide.
        if (display != null && display.getCurrent() == this)
            return;
        // Stage 5 tells the current page it is being hidden.
        pauseGame();
        handleMessage(5);
    }

    /**
     * Tracks one held key at a time. Pressing a different key first releases the previous one, so
     * two keys are never both counted as held.
     */
    protected final void keyPressed(int keyCode) {
        if (lastKeyCode != keyCode && lastKeyCode != -9999) {
            keyReleased(lastKeyCode);
        }

        lastKeyCode = keyCode;

        byte keyIndex = getMappedByte(keyCode);

        // keyStates is null before startLoop and after the run loop exits. Events in those windows
        // are dropped.
        if (keyStates == null) {
            return;
        }

        // A key already counting up is left alone; only paint advances the count. A pending
        // release (negative) is restarted at 0 and then becomes 1, "just pressed".
        if (keyStates[keyIndex] <= 0) {
            if (keyStates[keyIndex] < 0) {
                keyStates[keyIndex] = 0;
            }
            if (keyStates[keyIndex] < 126) {
                keyStates[keyIndex]++;
            }
        }
    }

    protected final void keyReleased(int keyCode) {

        if (keyCode == lastKeyCode) {
            lastKeyCode = -9999;
        }

        byte keyIndex = getMappedByte(keyCode);

        if (keyStates == null) {
            return;
        }

        // a negative count marks a key released since the last frame
        if (keyStates[keyIndex] > 0) {
            // Negating keeps the held-frame count, e.g. 5 becomes -5. paint clears it to 0 on the
            // next frame.
            keyStates[keyIndex] = (byte) (-keyStates[keyIndex]);
        }
    }

    /**
     * One game frame runs per paint: input, state switch, update, then draw. The run thread drives
     * it through repaint and serviceRepaints.
     */
    public final void paint(Graphics gr) {
        paintGraphics = gr;
        long renderTime = System.currentTimeMillis() - lastPaintTime;

        // a long pause between frames is handled like a hide/show cycle
        if (renderTime > 4000 && lastPaintTime != 0) {
            pauseGame();
            resume();
        }
        lastPaintTime = System.currentTimeMillis();

        // Skips frames while hidden (hidden) and guards against a nested paint while one frame is
        // still running. initialized is cleared again at the end.
        if (hidden || initialized) {
            return;
        }

        initialized = true;

        // keyStates is snapshotted into values, then advanced by one frame. Example: a key pressed
        // this frame reads 1 (so pressedKey is set), then becomes 2.
        pressedKey = -1;
        for (int i = 0; i < keyCount; i++) {
            values[i] = keyStates[i];
            if (keyStates[i] == 0) {
                continue;
            }

            // The release is seen once, in values, and the slot is then reset to idle.
            if (keyStates[i] < 0) {
                keyStates[i] = 0;
                continue;

            } else if (keyStates[i] >= 126) {
                continue;
            }

            if (keyStates[i] == 1) {
                pressedKey = i;
            }

            keyStates[i]++;
            // Keys from index 18 up are flipped to released right after their first frame. They
            // act once per press, however long they are held.
            if (i >= 18) {
                keyStates[i] = (byte) -keyStates[i];
            }
        }

        if (transitionTimer > 0) {
            // Integer.MAX_VALUE keeps the transition open without counting down, while still
            // forcing redraws.
            if (transitionTimer != Integer.MAX_VALUE) {
                transitionTimer -= timeDelta;
            }
            requestRedraw();
        }

        currentTime = System.currentTimeMillis();
        timeDelta = (int) (currentTime - prevTimeMillis);

        // timeDelta is clamped to 0..1000 ms. A clock step backwards or a long stall then cannot
        // move animations backwards or skip them ahead by more than a second.
        if (timeDelta < 0) {
            timeDelta = 0;
        }

        if (timeDelta > 1000) {
            timeDelta = 1000;
        }

        prevTimeMillis = currentTime;
        elapsedTime += timeDelta;
        frameCount++;

        try {
            backGraphics = gr;
            screenGraphics = gr;

            updateInput();

            // The leaving call (stage 3) runs while state still holds the old page. Only then is
            // the new page made current and its stage-0 entry requested.
            if (mapPending) {
                handleMessage(3);
                mapPending = false;
                requestCommand = true;
                previousState = state;
                state = nextState;
                nextState = -1;
            }

            // Entering a page restarts its frame and time counters before its stage-0 setup runs.
            if (requestCommand) {
                requestCommand = false;
                stateFrames = 0;
                stateTime = 0;

                handleMessage(0);
                clearSlots();
            }

            if (dialogOpen) {

                final int action = findLastNegativeSlot();
                lastAction = action;

                // Dialog type 1 has two choices, and these actions toggle between them (0 and 1).
                // Dialog 28 keeps its choice fixed.
                if (dialogType == 1 && dialogId != 28 && (action == 2 || action == 14 || action == 1 || action == 8)) {
                    dialogChoice = (dialogChoice + 1) % 2;
                    canDraw = true;
                    playSound(18, false);
                }

                // Any of these actions closes the dialog through resetRequested. The page then
                // acts only if dialogChoice is 1.
                if (action == 18 || action == 5 || action == 11) {
                    menuKind = 3;
                    resetRequested = true;
                }

                if (dialogType == 1 && dialogFromPause && action == 19) {
                    playSound(17, false);
                    resetRequested = true;
                    menuKind = 3;
                    startTransition(1);
                    // Choice 2 is neither button, so backing out of a paused dialog confirms
                    // nothing.
                    dialogChoice = 2;
                }

                updateTransition(true);

                // If the dialog closed during this frame, the page updates in the same frame
                // instead of waiting for the next one.
                if (!dialogOpen) {
                    requestRedraw();
                    handleMessage(1);
                }

            } else {

                handleMessage(1);
            }
            stateFrames++;
            stateTime += timeDelta;

            // layerMode 3 freezes both layers. When layer 0 finishes, it replays its previous
            // sequence on a loop.
            if (layers != null && layers[0] != null && layers[1] != null && layerMode != 3) {
                layers[0].advance(timeDelta);
                layers[1].advance(timeDelta);
                if (layers[0].isDone()) {
                    layers[0].setSequence(layers[0].sequence - 1, -1);
                }
                // Layer 1 picks an idle loop by state: 42 uses 1..3, 6 uses 7..9, and others 4..6.
                // State 3 keeps its current sequence. Within each group, an active delay wins over
                // button 13, which wins over the plain loop.
                if ((layers[1].isDone() || layers[1].currentFrameId() < 0) && layerMode == 1) {
                    if (state != 6 && state != 3) {
                        if (state == 42) {
                            if (ButtonController.isDelayActive()) {
                                layers[1].setSequence(3, -1);
                            } else if (buttonController.isButtonActive(13)) {
                                layers[1].setSequence(2, -1);
                            } else {
                                layers[1].setSequence(1, -1);
                            }
                        } else if (ButtonController.isDelayActive()) {
                            layers[1].setSequence(6, -1);
                        } else if (buttonController.isButtonActive(13)) {
                            layers[1].setSequence(5, -1);
                        } else {
                            layers[1].setSequence(4, -1);
                        }
                    } else if (state == 6) {
                        if (ButtonController.isDelayActive()) {
                            layers[1].setSequence(9, -1);
                        } else if (buttonController.isButtonActive(13)) {
                            layers[1].setSequence(8, -1);
                        } else {
                            layers[1].setSequence(7, -1);
                        }
                    }
                }
            }

            MediaEngine.processQueue();

            // The listed states paint their own full background, so the black clear is skipped for
            // them.
            if (state != 16 && state != 12 && state != 13 && state != 15 && state != 5 && state != 38 && state != 6 && state != 9
                    && (canDraw || drawPending)) {
                screenGraphics.setColor(0);
                fillRectFromRight(screenGraphics, 0, 0, screenWidth, screenHeight);
            }

            if (dialogOpen) {

                if (canDraw || drawPending) {
                    handleMessage(2);

                    setClipFromRight(screenGraphics, 0, 0, 800, 480, true);

                    int buttonX = (screenWidth >> 2) + 20;

                    drawPanel(true);

                    if (dialogType == 0) {
                        Metrics font = sprites[CACHE_DIALOG];
                        font.drawText(screenGraphics, bodyText, screenWidth >> 1, 245, 3, 0, bodyText.length());

                    } else if (dialogType == 1) {

                        sprites[CACHE_DIALOG].setPalette(0);

                        int h1;
                        // (480 - panelHeight) >> 1 centres the panel, since >> binds looser than
                        // -. Example: panelHeight 200 gives 140 + 20 = 160. A single line of text
                        // sits 15 px higher, at 145.
                        if (linesOfText >= 2) {
                            h1 = (480 - panelHeight >> 1) + 20;
                        } else {
                            h1 = (480 - panelHeight >> 1) + 20 - 85 + 70;
                        }
                        Metrics font = sprites[CACHE_DIALOG];
                        font.drawText(screenGraphics, bodyText, screenWidth >> 1, h1, 17, 0, bodyText.length());

                        Metrics lineFont = sprites[CACHE_DIALOG];
                        int buttonY = h1 + (65 + (1 * lineFont.getLineHeight() + 0 * lineFont.getLineSpacing()));
                        screenGraphics.setColor(-1);

                        sprites[CACHE_DIALOG].measureText(new StringBuffer(getString(6)).toString(), null);

                        buttonY += 30;

                        // left button
                        if (lastAction != 11) {
                            // Button hit areas are 370x115 at (20,217) on the left and (410,217)
                            // on the right. Pressed art shows only while the pointer is over the
                            // button in input modes 0 and 2.
                            if (ButtonController.inputMode != 0 && ButtonController.inputMode != 2
                                    || !ButtonController.containsPoint(ButtonController.pointerX, ButtonController.pointerY, 20, 217, 370, 115)) {
                                decorDialog.setSequence(16, 1);
                            } else {
                                decorDialog.setSequence(17, 1);
                            }
                            decorDialog.positionX = buttonX - 175;
                            decorDialog.positionY = buttonY - 40;
                            decorDialog.apply();
                        }

                        // A completed tap on a slot is consumed here by resetting both slot
                        // indices, so the same tap is handled only once.
                        if (ButtonController.inputMode == 1 && ButtonController.selectedSlot == 0 && ButtonController.pressedSlot == 0) {
                            ButtonController.selectedSlot = -1;
                            ButtonController.pressedSlot = -1;
                            // In state 3, tapping the left button also switches music and sound
                            // on.
                            if (state == 3) {
                                musicOn = true;
                                soundOn = true;
                            }
                            playSound(19, false);
                        }

                        if (ButtonController.isDelayActive() && !hintShown && dialogChoice == 1) {
                            hintShown = true;
                            decorDialog.setSequence(18, 1);
                            decorDialog.positionX = buttonX - 175;
                            decorDialog.positionY = buttonY - 40;
                            decorDialog.apply();
                        }

                        sprites[CACHE_DIALOG].setPalette(0);
                        if (dialogId != 30 && dialogId != 36) {
                            sprites[CACHE_DIALOG].drawText(screenGraphics, new StringBuffer(getString(6)).toString(), buttonX, buttonY, 3);
                        } else {
                            sprites[CACHE_DIALOG].drawText(screenGraphics, new StringBuffer(getString(34)).toString(), buttonX, buttonY, 3);
                        }

                        // right button
                        buttonX += 370;
                        if (lastAction != 11) {
                            if (ButtonController.inputMode != 0 && ButtonController.inputMode != 2
                                    || !ButtonController.containsPoint(ButtonController.pointerX, ButtonController.pointerY, 410, 217, 370, 115)) {
                                decorDialog.setSequence(19, 1);
                            } else {
                                decorDialog.setSequence(20, 1);
                            }
                            decorDialog.positionX = buttonX - 175;
                            decorDialog.positionY = buttonY - 40;
                            decorDialog.apply();
                        }

                        if (ButtonController.inputMode == 1 && ButtonController.selectedSlot == 1 && ButtonController.pressedSlot == 1) {
                            ButtonController.selectedSlot = -1;
                            ButtonController.pressedSlot = -1;
                            playSound(17, false);
                        }

                        if (ButtonController.isDelayActive() && !hintShown && dialogChoice == 0) {
                            hintShown = true;
                            decorDialog.setSequence(21, 1);
                            decorDialog.positionX = buttonX - 175;
                            decorDialog.positionY = buttonY - 40;
                            decorDialog.apply();
                        }

                        sprites[CACHE_DIALOG].setPalette(0);
                        if (dialogId != 30 && dialogId != 36) {
                            sprites[CACHE_DIALOG].drawText(screenGraphics, new StringBuffer(getString(7)).toString(), buttonX, buttonY, 3);
                        } else {
                            sprites[CACHE_DIALOG].drawText(screenGraphics, new StringBuffer(getString(35)).toString(), buttonX, buttonY, 3);
                        }
                    }

                    setClipFromRight(screenGraphics, 0, 0, 800, 480, true);

                    // soft keys are switched for the dialog and restored afterwards
                    int savedLeft = softKeyLeft;
                    int savedRight = softKeyRight;
                    boolean savedShown = softKeysShown;

                    if (dialogType == 1) {
                        if (dialogFromPause) {
                            setScreen(2, -1, true);
                        } else {
                            setScreen(-1, -1, false);
                        }
                    } else {
                        setScreen(-1, -1, true);
                    }

                    drawHud();

                    setScreen(savedLeft, savedRight, savedShown);

                    // Once either layer animation has finished, the dialog stops repainting until
                    // something sets canDraw again.
                    if (layers != null && (layers[0].isDone() || layers[1].isDone())) {
                        canDraw = false;
                    }
                }
            } else {
                handleMessage(2);
                drawHud();
            }

            if (buttonController != null) {
                buttonController.updateScreen();
            }
        } catch (Exception e) {
            runState = -1;
        }
        initialized = false;
        paintGraphics = null;

    }

    /**
     * Forwards touch events to the button controller.
     *
     * @param touchX
     * @param touchY
     */
    public final void pointerDragged(final int touchX, final int touchY) {
        buttonController.touchDragged(touchX, touchY);
    }

    /**
     * Forwards touch events to the button controller.
     *
     * @param touchX
     * @param touchY
     */
    public final void pointerPressed(final int touchX, final int touchY) {
        buttonController.touchPressed(touchX, touchY);
    }

    /**
     * Forwards touch events to the button controller.
     *
     * @param touchX
     * @param touchY
     */
    public final void pointerReleased(final int touchX, final int touchY) {
        buttonController.touchReleased(touchX, touchY);
    }

    @Override
    public final void run() {

        try {

            enterFullScreen();
            initialized = false;

            // The loop runs until some code sets runState negative. Frames are paced to TICK ms by
            // yielding rather than sleeping.
            while (runState >= 0) {
                if (hidden == false) {

                    repaint();
                    serviceRepaints();
                    drawPending = false;

                    long now = System.currentTimeMillis();
                    // Math.min keeps lastTickTime from running ahead if the clock steps backwards.
                    // Without it, the wait below could last until the clock caught up.
                    lastTickTime = Math.min(lastTickTime, now);
                    if (WAIT >= 0) {
                        if (WAIT == 0) {
                            Thread.yield();

                        } else {
                            Thread.sleep(WAIT);
                        }
                    } else {
                        while (now - lastTickTime < TICK) {

                            Thread.yield();

                            now = System.currentTimeMillis();
                            lastTickTime = Math.min(lastTickTime, now);
                        }
                    }
                    lastTickTime = System.currentTimeMillis();
                } else {
                    lastTickTime = Math.min(lastTickTime, System.currentTimeMillis());

                    Thread.yield();

                }
            }

        } catch (Exception e) {
            runState = -1;
        }

        // Game closing...
        values = null;
        keyStates = null;

        keyBuf = null;

        System.gc();

        // Tells the MIDlet to end once the loop has stopped and the key buffers are released.
        midlet.notifyDestroyed();
    }

    public final void showNotify() {
        resume();
        // -1 resets the controller's input mode, so the next input sets it afresh.
        ButtonController.inputMode = -1;
        handleMessage(4);
    }

    public final void sizeChanged(final int w, final int h) {
    }

    public static boolean restarted;
    private static int[] atanTable;
    private static PlayerState[] objects;
    private static MediaEngine[] engines;
    private static long elapsed;
    private static MediaEngine currentEngine;
    private static MediaEngine[] engineQueue;
    private static short[] shortValues;
    private static byte[][] byteTables;
    private static int dataLength;
    private static MediaEngine soundEngine;
    private static MediaEngine musicEngine;
    private static byte[] outputBuffer;
    static int mode;
    private static int atanSteps = 256;
    private static Image bufferImage;
    public static int frameCounter;
    private static int limit;
    private static int limitedValue;

    private static void drawPeriodic(Graphics graphics) {
        int count;
        // The counter advances every call, but the tiles are redrawn only on every third frame.
        frameCounter = count = frameCounter + 1;
        if (count % 3 == 0) {
            cacheImage(-1140850689);
            fillArea(graphics, 0, 0, 800, 480);
        }
    }

    /**
     * Mirrors x against the screen width. For example, with a width of 800, right 10 and width 100
     * give x 690.
     */
    static final void fillRectFromRight(Graphics graphics, int y, int right, int height, int width) {
        graphics.fillRect(Metrics.viewHeight - right - width, y, width, height);
    }

    static final void fillRoundRectFromRight(Graphics graphics, int y, int right, int height, int width, int arcHeight, int arcWidth) {
        graphics.fillRoundRect(screenHeight - right - width, y, width, height, arcWidth, arcHeight);
    }

    // Anti-aliased line whose alpha fades from startColor to endColor along its length.
    private static void drawGradientLine(Graphics graphics, int x0, int y0, int x1, int y1, int baseColor, int startColor, int endColor) {
        int span = x1 - x0;
        int dy = y1 - y0;
        int length = span < 0 ? -span : span;
        int rise = dy < 0 ? -dy : dy;
        // The loop runs along the longer axis so each step moves one whole pixel. The other axis
        // spreads each point over two pixels.
        if (length > rise) {
            int x, y;
            // Endpoints are swapped so the loop always runs left to right. The colours are
            // XOR-swapped with them so the fade keeps its direction.
            if (x1 < x0) {
                x = x1;
                x1 = x0;
                x0 = x;
                y = y1;
                y1 = y0;
                y0 = y;
                startColor ^= endColor;
                endColor ^= startColor;
                startColor ^= endColor;
            }
            int span2 = x1 - x0;
            int dy2 = y1 - y0;
            int y2 = 0;
            int n = 0;
            if (span2 != 0) {
                y2 = (dy2 << 16) / span2;
            }
            int y3 = (y0 << 16) + n + y2;
            int vel = 0;
            if (span2 != 0) {
                vel = ((endColor - startColor) << 16) / span2;
            }
            int[] colors = Metrics.scratchBuffer(null);
            int alpha = baseColor;
            int value = startColor << 16;
            boolean flag = false;
            int teleX = x0 > graphics.getClipX() ? x0 : graphics.getClipX();
            int clipRight = graphics.getClipX() + graphics.getClipWidth();
            if (x1 < clipRight) {
                clipRight = x1;
            }
            // The loop jumps straight to the clip edge by advancing y and colour by the skipped
            // columns.
            int skip = teleX - x0;
            int teleY = y3 + (y2 * skip);
            int teleValue = value + (vel * skip);
            int clipBottom = graphics.getClipY() + graphics.getClipHeight();
            int clipTop = graphics.getClipY();
            while (teleX < clipRight) {
                int atY = teleY >> 16;
                // Once a drawn pixel leaves the vertical clip, the line cannot come back into it,
                // so the loop stops.
                if (atY < clipTop || atY >= clipBottom) {
                    teleY += y2;
                    teleValue += vel;
                    if (flag) {
                        break;
                    }
                } else {
                    flag = true;
                    // The fractional part of y splits coverage between the two stacked pixels. The
                    // top byte of coverage times the colour value becomes the alpha byte.
                    int partial = teleY & 65535;
                    int partialTop = 65535 - partial;
                    colors[0] = alpha | (((partialTop >> 8) * teleValue) & 0xFF000000);
                    colors[1] = alpha | (((partial >> 8) * teleValue) & 0xFF000000);
                    drawPixelsTransformed(graphics, colors, 0, 1, teleX, atY, 1, 2, true, true, 0, -1, true);
                    teleY += y2;
                    teleValue += vel;
                }
                teleX++;
            }
        } else {
            int x, y;
            // This is the steep case: the same scheme with the roles of x and y swapped, always
            // stepping downward.
            if (y1 < y0) {
                x = x1;
                x1 = x0;
                x0 = x;
                y = y1;
                y1 = y0;
                y0 = y;
                startColor ^= endColor;
                endColor ^= startColor;
                startColor ^= endColor;
            }
            int span3 = x1 - x0;
            int dy3 = y1 - y0;
            int x2 = 0;
            int n2 = 0;
            if (dy3 != 0) {
                x2 = (span3 << 16) / dy3;
            }
            int x3 = (x0 << 16) + n2 + x2;
            int vel2 = 0;
            if (dy3 != 0) {
                vel2 = ((endColor - startColor) << 16) / dy3;
            }
            int vNow = startColor << 16;
            int[] dest = Metrics.scratch;
            boolean flag2 = false;
            int teleY2 = y0 > graphics.getClipY() ? y0 : graphics.getClipY();
            int clipBottom = graphics.getClipY() + graphics.getClipHeight();
            if (y1 < clipBottom) {
                clipBottom = y1;
            }
            int skip2 = teleY2 - y0;
            int teleX2 = x3 + (x2 * skip2);
            int teleValue2 = vNow + (vel2 * skip2);
            int clipRight = graphics.getClipX() + graphics.getClipWidth();
            int clipLeft = graphics.getClipX();
            while (teleY2 < clipBottom) {
                int atX = teleX2 >> 16;
                if (atX < clipLeft || atX >= clipRight) {
                    teleX2 += x2;
                    teleValue2 += vel2;
                    if (flag2) {
                        break;
                    }
                } else {
                    flag2 = true;
                    int partial2 = teleX2 & 65535;
                    int partialLeft = 65535 - partial2;
                    dest[0] = baseColor | (((partialLeft >> 8) * teleValue2) & 0xFF000000);
                    dest[1] = baseColor | (((partial2 >> 8) * teleValue2) & 0xFF000000);
                    drawPixelsTransformed(graphics, dest, 0, 2, atX, teleY2, 2, 1, true, true, 0, -1, true);
                    teleX2 += x2;
                    teleValue2 += vel2;
                }
                teleY2++;
            }
        }
    }

    static final void setClipFromRight(Graphics graphics, int y, int right, int height, int width, boolean z) {
        graphics.setClip(Metrics.viewHeight - right - width, y, width, height);
    }

    /**
     * Fields are reset before initState runs. A false argument keeps the current pause state.
     */
    private static void resetState(boolean clearPause) {
        unlockedLevel = 0;
        nextLevel = 0;
        difficulty = 1;
        restarted = true;
        if (clearPause) {
            paused = false;
        }
        initState();
    }

    // Reads the object records and then marks the sprites the current level requests, with their masks.
    private static void loadItems(byte[] data) {
        int[] requested = spriteRequested;
        for (int index = 0; index < requested.length; index++) {
            requested[index] = 0;
        }
        int[] masks = spriteMasks;
        for (int index = 0; index < masks.length; index++) {
            masks[index] = 0;
        }
        int pos = 0;
        while (pos < data.length) {
            int count = data[pos + 7] + 4;
            int[] values = new int[count];
            int type = data[pos] < 0 ? data[pos] + 256 : (int) data[pos];
            pos++;
            values[0] = type;
            values[1] = (short) ((data[pos + 1] & 0xff) << 8 | data[pos] & 0xff);
            pos += 2;
            values[2] = (short) ((data[pos + 1] & 0xff) << 8 | data[pos] & 0xff);
            pos += 2;
            values[3] = (short) ((data[pos + 1] & 0xff) << 8 | data[pos] & 0xff);
            // skip the value count byte
            pos += 2 + 1;
            for (int index = 4; index < count; index++) {
                values[index] = (short) ((data[pos + 1] & 0xff) << 8 | data[pos] & 0xff);
                pos += 2;
            }
            PlayerState.createByType(type, values);
        }
        // Only when the action queue is the default states is the first stage flag set. Otherwise,
        // the fixed items and this level's items are unlocked.
        if (loadList == systemLoadList) {
            featureFlags[0] = 1;
        } else {
            PlayerState.createByType(-5, null);
            spriteRequested[10] = 1;
            spriteMasks[10] = 7;
            spriteRequested[98] = 1;
            spriteMasks[98] = 1;
            spriteRequested[99] = 1;
            spriteMasks[99] = 3;
            for (int item = 0; item < levelFlags[currentMode - 1].length; item++) {
                if (levelFlags[currentMode - 1][item] != 0) {
                    spriteRequested[headerBytes[item]] = 1;
                    spriteMasks[headerBytes[item]] = 1;
                    int bit = 0;
                    // Each unlocked level item also sets a bit in spriteMasks[99]. Items 86 and 100
                    // set bit 2, and all others set bit 0.
                    switch (headerBytes[item]) {
                        case 86:
                            bit = 2;
                            break;
                        case 88:
                            bit = 0;
                            break;
                        case 100:
                            bit = 2;
                            break;
                        case 101:
                            bit = 0;
                            break;
                        default:
                            break;
                    }
                    spriteMasks[99] = spriteMasks[99] | 1 << bit;
                }
            }
        }
    }

    // Additive colour blend of source pixels into the target, clamped to 255 per channel.
    private static final void blendPixels(int[] pixels, int srcRow, int srcOffset, int srcRowStep, int[] targetPixels, int row, int rowStep, int rowEnd, int pixelsPerRow, int srcPixelStep, int alpha) {
        int tr;
        int tg;
        int tb;
        int target = 0;
        int alphaBits = (alpha & 0xff) << 24;
        for (; row != rowEnd; row += rowStep) {
            int src = srcRow + srcOffset;
            int p = pixelsPerRow;
            while (p >= 0) {
                int c1 = pixels[src];
                int c2 = targetPixels[target];
                int r1 = (c1 >> 16) & 255;
                int g1 = (c1 >> 8) & 255;
                int b1 = c1 & 255;
                int r2 = (c2 >> 16) & 255;
                int g2 = (c2 >> 8) & 255;
                int b2 = c2 & 255;
                if ((r1 * r2 >> 6) + r2 > 255) {
                    tr = 255;
                } else {
                    tr = (r1 * r2 >> 6) + r2;
                }
                if ((g1 * g2 >> 6) + g2 > 255) {
                    tg = 255;
                } else {
                    tg = (g1 * g2 >> 6) + g2;
                }
                if ((b1 * b2 >> 6) + b2 > 255) {
                    tb = 255;
                } else {
                    tb = (b1 * b2 >> 6) + b2;
                }
                targetPixels[target] = alphaBits | (tr << 16) | (tg << 8) | tb;
                src += srcPixelStep;
                target++;
                p--;
            }
            srcRow += srcRowStep;
        }
    }

    private static boolean checkAudioSupport() {
        boolean supported;
        if (!isMusic(MediaEngine.getCurrentSound(0))) {
            supported = false;
        } else {
            supported = false;
            try {
                // An exception while opening is treated as no audio support.
                supported = MediaEngine.isPlaying(0);
            } catch (Exception e) {
            }
        }
        return supported;
    }

    public static boolean isFlagSet(int i) {
        return values[i] == 1;
    }

    // Loads a resource; compressed resources are LZMA streams decoded in place.
    static byte[] loadCompressedData(int id) {
        int size = locateSegment(id);
        byte[] result = null;
        if (entryCompressed) {
            try {
                InputStream stream = dataStream;
                // One byte more than the resource so the range decoder can read a padding byte
                // past the end.
                byte[] input = new byte[size + 1];
                readFully(stream, input, 0, size);
                int outSize = 0;
                for (int index = 0; index < 4; index++) {
                    outSize += (input[index + 5] & 0xff) << (index << 3);
                }
                // The properties byte packs three values as (pb * 5 + lp) * 9 + lc. For example,
                // 93 gives pb 2, lp 0, lc 3.
                int props = input[0] & 0xff;
                int pb = props / 45;
                int rest = props % 45;
                int lp = rest / 9;
                int lc = rest % 9;
                // All probabilities share one array. Literal coders start at 1846 and use 768
                // entries per context, so lc 3 and lp 0 need 1846 + 6144 = 7990 shorts.
                int probCount = 1846 + (768 << lc + lp);
                outputBuffer = new byte[outSize];
                probs = new short[probCount];
                int probBytes = probCount << 1;
                int usedProbs = 1846 + (768 << lc + lp);
                short[] probTable = probs;
                int state = 0;
                int afterMatch = 0;
                int prevByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;
                int posMask = (1 << pb) - 1;
                int literalPosMask = (1 << lp) - 1;
                if (probBytes >= usedProbs << 1) {
                    for (int index = 0; index < usedProbs; index++) {
                        // 1024 is half of the 11-bit probability scale, so every bit starts out
                        // equally likely.
                        probTable[index] = 1024;
                    }
                    int length = input.length;
                    inputBuffer = input;
                    dataLength = length;
                    // Range coding starts after the 13-byte header. The first five bytes fill
                    // code, with range at its 32-bit maximum.
                    readPos = 13;
                    code = 0L;
                    range = 4294967295L;
                    input[dataLength - 1] = -1;
                    for (int index = 0; index < 5; index++) {
                        code = code << 8 | inputBuffer[readPos++] & 0xff;
                    }
                    while (outPos < outSize) {
                        int posState = outPos & posMask;
                        if (decodeBit(0 + (state << 4) + posState) == 0) {
                            // The literal context comes from the low lp bits of the output
                            // position and the top lc bits of the previous byte.
                            int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
                            // The state tracks whether recent symbols were literals or matches. A
                            // literal moves it toward 0, in steps of 3 or 6 depending on the band
                            // it is in.
                            if (state < 4) {
                                state = 0;
                            } else if (state < 10) {
                                state -= 3;
                            } else {
                                state -= 6;
                            }
                            // Right after a match, the literal is coded against the byte at
                            // distance rep0. Once a bit differs, it falls back to the plain
                            // literal tree.
                            if (afterMatch != 0) {
                                byte matchByte = outputBuffer[outPos - rep0];
                                int symbol = 1;
                                do {
                                    int matchBit = matchByte >> 7 & 1;
                                    matchByte <<= 1;
                                    int bit = decodeBit(literalBase + (matchBit + 1 << 8) + symbol);
                                    symbol = symbol << 1 | bit;
                                    if (matchBit != bit) {
                                        for (; symbol < 256; symbol = symbol << 1 | decodeBit(literalBase + symbol)) {}
                                        break;
                                    }
                                } while (symbol < 256);
                                prevByte = symbol & 0xff;
                                afterMatch = 0;
                            } else {
                                int symbol = 1;
                                do {
                                    symbol = symbol << 1 | decodeBit(literalBase + symbol);
                                } while (symbol < 256);
                                prevByte = symbol & 0xff;
                            }
                            outputBuffer[outPos++] = (byte) prevByte;
                            continue;
                        }
                        afterMatch = 1;
                        int matchLength;
                        if (decodeBit(state + 192) == 1) {
                            if (decodeBit(state + 204) == 0) {
                                // This is a short rep: one byte copied from distance rep0, with no
                                // length decoded.
                                if (decodeBit(240 + (state << 4) + posState) == 0) {
                                    state = state < 7 ? 9 : 11;
                                    prevByte = outputBuffer[outPos - rep0] & 0xff;
                                    outputBuffer[outPos++] = (byte) prevByte;
                                    continue;
                                }
                            } else {
                                // Rep distances rotate so the one chosen moves to rep0 and the
                                // others shift down, keeping the four most recent distances.
                                int distance;
                                if (decodeBit(state + 216) == 0) {
                                    distance = rep1;
                                } else {
                                    if (decodeBit(state + 228) == 0) {
                                        distance = rep2;
                                    } else {
                                        distance = rep3;
                                        rep3 = rep2;
                                    }
                                    rep2 = rep1;
                                }
                                rep1 = rep0;
                                rep0 = distance;
                            }
                            matchLength = decodeLength(1332, posState);
                            state = state < 7 ? 8 : 11;
                        } else {
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            state = state < 7 ? 7 : 10;
                            matchLength = decodeLength(818, posState);
                            int slot;
                            // The distance slot is read from one of four trees chosen by length,
                            // capped at 3. Slots 0 to 3 are the distance itself.
                            rep0 = slot = decodeBitTree(432 + ((matchLength < 4 ? matchLength : 3) << 6), 6);
                            if (slot >= 4) {
                                int directBits = (rep0 >> 1) - 1;
                                int base = (2 | rep0 & 1) << directBits;
                                if (rep0 < 14) {
                                    rep0 = base + decodeReverseBitTree(base + 688 - rep0 - 1, directBits);
                                } else {
                                    // Large distances take their middle bits directly from the
                                    // range coder and the last four from the align tree at 802.
                                    // Range and code are cached in locals for this loop and
                                    // written back afterwards.
                                    long localRange = range;
                                    long localCode = code;
                                    int direct = 0;
                                    for (int bitsLeft = directBits - 4; bitsLeft > 0; bitsLeft--) {
                                        localRange >>= 1;
                                        direct <<= 1;
                                        if (localCode >= localRange) {
                                            localCode -= localRange;
                                            direct |= 1;
                                        }
                                        if (localRange < 16777216L) {
                                            localRange <<= 8;
                                            localCode = localCode << 8 | inputBuffer[readPos++] & 0xff;
                                        }
                                    }
                                    range = localRange;
                                    code = localCode;
                                    rep0 = base + (direct << 4) + decodeReverseBitTree(802, 4);
                                }
                            }
                            rep0++;
                        }
                        // Match lengths start at 2. The copy also stops at outSize, so a match can
                        // never write past the buffer.
                        matchLength += 2;
                        do {
                            prevByte = outputBuffer[outPos - rep0] & 0xff;
                            outputBuffer[outPos++] = (byte) prevByte;
                            matchLength--;
                        } while (matchLength > 0 && outPos < outSize);
                    }
                }
                probs = null;
                inputBuffer = null;
                // The probability table and input are dropped before returning so the heap can be
                // reclaimed.
                System.gc();
                bytesLoaded += size;
                result = outputBuffer;
                outputBuffer = null;
            } catch (Exception e) {}
        } else {
            byte[] raw;
            result = raw = new byte[size];
            // Resources that are not compressed are read as they are, with no header.
            readStreamBytes(raw, 0, result.length);
        }
        return result;
    }

    static final int getStatValue() {
        int value = effectParams[13][1];
        // A value of 100 in column 1 defers to column 4 of the same row.
        return value != 100 ? value : effectParams[13][4];
    }

    /**
     * Mode 0 scales by 1.5 (10 becomes 15), mode 2 halves (10 becomes 5), and any other mode
     * returns the value unchanged.
     */
    public static int scaleValue(int value) {
        switch (difficulty) {
            case 0:
                // falls through: scales by 1.5
                value *= 3;
            case 2:
                value >>= 1;
                break;
            default:
                break;
        }
        return value;
    }

    // Table-based angle of the vector (x, y).
    static int atan2(int x, int y) {
        // The table is built on first use. Entry 0 is 0, and each later entry comes from
        // interpolating between 0 and ANGLE_90.
        if (atanTable == null) {
            atanTable = new int[atanSteps + 1];
            for (int step = 0; step < atanSteps + 1; step++) {
                int[] table = atanTable;
                int steps;
                int divisor = steps = atanSteps;
                table[step] = steps > 0 ? step > 0 ? binarySearchIndex(0, ANGLE_90, step * atanSteps / divisor) : step == 0 ? 0 : binarySearchIndex(angle270, angle360, step * atanSteps / divisor)
                        : divisor == 0 ? step > 0 ? ANGLE_90 : step == 0 ? 0 : angle270
                        : step > 0 ? binarySearchIndex(ANGLE_90, angle180, step * atanSteps / divisor) : step == 0 ? angle180 : binarySearchIndex(angle180, angle270, step * atanSteps / divisor);
            }
        }
        int angle;
        // x of 0 gives ANGLE_90 or angle270 by the sign of y, and 0 when both are 0.
        if (x == 0) {
            angle = y > 0 ? ANGLE_90 : y == 0 ? 0 : angle270;
        } else if (x > 0) {
            if (y >= 0) {
                if (x >= y) {
                    int index = y * atanSteps / x;
                    angle = atanTable[index];
                } else {
                    int index = x * atanSteps / y;
                    angle = ANGLE_90 - atanTable[index];
                }
            } else {
                int absY = -y;
                if (x >= absY) {
                    int index = absY * atanSteps / x;
                    angle = angle360 - atanTable[index];
                } else {
                    int index = x * atanSteps / absY;
                    angle = angle270 + atanTable[index];
                }
            }
        } else {
            int absX = -x;
            if (y >= 0) {
                if (absX >= y) {
                    int index = y * atanSteps / absX;
                    angle = angle180 - atanTable[index];
                } else {
                    int index = absX * atanSteps / y;
                    angle = ANGLE_90 + atanTable[index];
                }
            } else {
                int absY = -y;
                if (absX >= absY) {
                    int index = absY * atanSteps / absX;
                    angle = angle180 + atanTable[index];
                } else {
                    int index = absX * atanSteps / absY;
                    angle = angle270 - atanTable[index];
                }
            }
        }
        return angle;
    }

    private static int readIntLe(InputStream stream) throws IOException {
        // Java evaluates the operands left to right, so the first byte read becomes the lowest
        // byte.
        return readByte(stream) & 0xff | (readByte(stream) & 0xff) << 8 | ((readByte(stream) & 0xff) << 16 | (readByte(stream) & 0xff) << 24);
    }

    static final int getClipExtent(Graphics graphics, boolean vertical) {
        return vertical ? graphics.getClipHeight() : graphics.getClipWidth();
    }

    /**
     * After the header come two shorts and six unsigned bytes. The return value is the offset just
     * past them.
     */
    private static int parseElement202(byte[] data, int offset, short[] values) {
        int pos = readHeader(data, offset, values);
        values[5] = readShort(data, pos);
        pos += 2;
        values[6] = readShort(data, pos);
        pos += 2;
        values[7] = (short) (data[pos] & 0xff);
        pos++;
        values[8] = (short) (data[pos] & 0xff);
        pos++;
        values[9] = (short) (data[pos] & 0xff);
        pos++;
        values[10] = (short) (data[pos] & 0xff);
        pos++;
        values[11] = (short) (data[pos] & 0xff);
        pos++;
        values[12] = (short) (data[pos] & 0xff);
        pos++;
        for (int index = 0; index < values.length; index++) {
            new StringBuffer().append("\t").append(index).append(" = ").append(values[index]);
        }
        return pos;
    }

    // Formats a number with a comma every three digits.
    private static String formatNumber(int value) {
        String text = "";
        int digits = 0;
        do {
            if (digits % 3 == 0 && digits > 0) {
                text = new StringBuffer().append(",").append(text).toString();
            }
            text = new StringBuffer().append(value % 10).append(text).toString();
            value /= 10;
            digits++;
        } while (value != 0);
        return text;
    }

    public static void resetScroll() {
        scrollX = -400;
        scrollY = 0;
    }

    static void setLimitedValue(int value) {
        // Only the upper bound is enforced. Values below it pass through unchanged.
        limitedValue = value > limit ? limit : value;
    }

    private static void setScale(int numerator, int denominator) {
        scaleNumerator = numerator;
        scaleDenominator = denominator;
        // A zero in either part resets the ratio to 1/1, so it is never zero or undefined.
        if (scaleNumerator == 0 || scaleDenominator == 0) {
            scaleNumerator = 1;
            scaleDenominator = 1;
        }
    }

    public static void fillStrip(int x, int y, int height, int color) {
        fillRegion(0, y, 800, height, color);
    }

    private static void setObjectRect(int id, int x, int y, int width, int height) {
        PlayerState object = PlayerState.getActorById(id);
        if (object != null) {
            object.setRect(x, y, width, height);
        }
    }

/**
 * Canvas that drives the game as a state machine held in static fields. The state is chosen by
 * state, and handleMessage sends it setup, update, paint and teardown messages. Many
 * drawing literals (800, 480, 400, 240) assume the default 800x480 screen size set below.
 */
    private static boolean firstRun;
    static int menuOption;
    private static boolean resumeRequested;
    public static int globalLimit;
    public static int overlayX;
    public static int overlayY;
    private static boolean bootClearedFlag;
    public static int globalOffset;
    private static boolean inputLocked;
    private static boolean inputReleased;
    static MediaEngine bossBar;
    public static boolean overlayActive;
    private static int preloadIndex;
    private static int previousPlayMode;
    private static boolean dialogPending;
    public static int selectedOption;
    private static MediaEngine overlayLayer;
    public static boolean loadingActive;
    private static int qteType;
    private static int qteAnimation;
    private static int qteRequiredPresses;
    private static int qtePressCount;
    private static int qtePhase;
    private static int qteTimer;
    private static int resumePlayMode;
    private static int savedFrameDelta;
    private static int panelAlpha;
    private static int textHeight;
    private static int loadProgress;
    private static int loadingPhase;
    private static MediaEngine healthBlink;
    private static byte[][] resourceData;
    private static int qteEnergy;
    private static int qteResult;
    private static int qteEvent;
    private static int qteOutcomeMode;
    private static int qteSuccessEvent;
    private static int qteFailEvent;
    private static int overlayHeight;
    private static int overlayPhase;
    private static int textAreaHeight;
    private static int textContentHeight;
    private static MediaEngine energyGlow;
    private static MediaEngine hudEffect;
    public static boolean leftPanelVisible;
    public static boolean rightPanelVisible;
    static int playCount;
    private static String footerText;
    private static MediaEngine qteLayer;
    static boolean countdownActive;
    private static String hintText;
    private static MediaEngine qteEffectLayer;
    public static boolean specialReady;
    private static MediaEngine livesLayer;
    static int countdownTime;
    public static int maxHealth;
    public static boolean qteActive;
    public static boolean overlayVisible;
    public static boolean textScrolled;
    static boolean effectPlaying;
    public static int globalMode;
    private static int loadingCycle = -1;
    static boolean paintPending;
    private static int transitionRepeats;
    private static boolean soundsLoaded;
    private static boolean initClearedFlag;
    private static boolean startupClearedFlag;
    private static boolean loadingTextShown;
    private static int gaugeMax;
    private static int gaugeValue;
    private static int gaugeX;
    private static int gaugeY;
    static int alarmTime;
    private static boolean alarmVisible;
    static boolean alarmExpired;
    private static int alarmOverTime;
    private static int alarmFrame;
    private static int specialCharge;
    private static int energyBarX;
    private static int energyBarWidth;
    public static boolean specialCharging;
    public static int playMode;
    private static short[] textFormat;
    static int fadeState;
    static boolean fadeOut;
    static int respawnX;
    static int respawnY;
    static int respawnCameraOffset;
    private static int qteBarWidth;
    private static int qteBarHeight;
    private static final int textAreaLimit = 100;
    private static int comboPanelY;
    private static int comboTimer;

    /**
     * Dispatches one message to the handler for state. From how the cases use them, message
     * 0 sets a state up, 1 advances it by one frame, 2 paints it into screenGraphics, and 3 tears
     * it down. Any exception thrown inside a handler is caught at the bottom, so it never leaves
     * this method.
     */
    private void handleMessage(int message) {
        try {
            switch (state) {
                case 1:
                    if (message == 0) {
                        encoding = "UTF-8";
                        images = new Image[2];
                        sprites = new Metrics[136];
                        initClearedFlag = false;
                        startupClearedFlag = false;
                        bootClearedFlag = false;
                        overlayActive = false;
                        firstRun = true;
                        Metrics.setCaching(true);
                        // '|' marks line breaks in strings passed to Metrics.
                        Metrics.setLineBreakChar('|');
                        selection = -1;
                        selectedOption = 0;
                        menuIndex = 0;
                    }
                    if (message == 1) {
                        setSwitchTarget(2);
                    }
                    break;
                case 2:
                    if (message == 0) {
                        loadResource("/5");
                        sprites[117] = createSpriteDefault(0, 1, true, true);
                        sprites[132] = createSpriteDefault(10, 1, true, true);
                        sprites[131] = createSpriteDefault(9, 1, true, true);
                        releaseResources();
                        loadingActive = true;
                        loadList = bootLoadList;
                        resetLoading();
                        loadingPhase = 0;
                        soundsLoaded = false;
                    }
                    if (message == 1) {
                        if (!soundsLoaded) {
                            try {
                                MediaEngine.initAudio(56);
                                loadPackedData("/0");
                                loadResource("/4");
                                // A failure stops the remaining sounds from loading. soundsLoaded
                                // is still set, so loading is not retried.
                                for (int i = 0; i < bootSoundIds.length; i++) {
                                    MediaEngine.storeSoundData(loadCompressedData(bootSoundIds[i]), soundMimeType, bootSoundIds[i], false, 0);
                                }
                            } catch (Exception exception) {
                                // sound loading failures are ignored
                            }
                            soundsLoaded = true;
                            releaseResources();
                        } else {
                            if (stateFrames == 1) {
                                // Boot loading runs every remaining step inside this one update,
                                // so nothing is painted until both loadDone and assetsReady
                                // are set.
                                while (!loadDone || !assetsReady) {
                                    new StringBuffer().append("s_loadingCurrentStep:").append(currentCell);
                                    loadNextStep();
                                    loadProgress++;
                                }
                                loadDone = false;
                                preloadIndex = 0;
                                // spriteRequests holds (id, mask) pairs
                                for (int i = 0; i < spriteRequests.length >> 1; i++) {
                                    spriteRequested[spriteRequests[i << 1]] = 1;
                                    spriteMasks[spriteRequests[i << 1]] = spriteRequests[(i << 1) + 1];
                                }
                                finishLoading();
                                loadResource("/7");
                            }
                            // After the bulk load, one button is added per update, walking the ids
                            // in spriteRequests.
                            if (stateFrames > 1 && preloadIndex << 1 < spriteRequests.length) {
                                loadSpriteRequest(spriteRequests[preloadIndex << 1]);
                                preloadIndex++;
                            }
                        }
                        // The splash state leaves for state 3 once stateTime passes 6000. Image
                        // 132 replaces image 117 after 3000.
                        if (stateTime > 6000) {
                            setSwitchTarget(3);
                        }
                    }
                    if (message == 2) {
                        screenGraphics.setColor(-16777216);
                        int width = screenWidth;
                        int height = screenHeight;
                        fillRectFromRight(screenGraphics, 0, 0, width, height);
                        if (stateTime > 3000) {
                            sprites[132].drawFrame(screenGraphics, 0, 400, 240, 0, 0, 0);
                        } else {
                            sprites[117].drawFrame(screenGraphics, 0, 400, 240, 0, 0, 0);
                        }
                    }
                    if (message == 3) {
                        releaseResources();
                        sprites[117].release();
                        sprites[117] = null;
                        sprites[132] = null;
                    }
                    break;
                case 3:
                    handleSoundPrompt(message);
                    break;
                case 4:
                    if (message == 0) {
                        setScreen(-1, -1, false);
                        resetLoading();
                        loadingCycle = 1;
                        textHeight = 0;
                        // Entering gameplay (state 16) first releases sprite 124.
                        if (16 == loadingTarget) {
                            if (sprites[124] != null) {
                                sprites[124].release();
                                sprites[124] = null;
                            }
                            if (checkAudioSupport()) {
                                updateAudio();
                            }
                        }
                        panelAlpha = 240;
                        resourceWeight = 0;
                        loadingPhase = 0;
                        computeLoadWeight();
                        // This is a reference comparison, so the level panel appears only when
                        // loadList is that exact array.
                        if (loadList == levelLoadList) {
                            int textId = levelIntroIds[levelIndex];
                            loadVersionText(new StringBuffer(getString(textId)).toString());
                            textHeight = Metrics.lastBreaks[0];
                            Metrics font = sprites[CACHE_FONT];
                            int lines = textHeight;
                            // Converts the line count to pixels: n lines have n heights and n - 1
                            // gaps. Three lines of height 20 with spacing 4 give 60 + 8 = 68.
                            textHeight = lines * font.getLineHeight() + (lines - 1) * font.getLineSpacing();
                            new StringBuffer().append("s_lineCount ").append(textHeight);
                        }
                        PlayerState.resetEffects();
                        loadingTextShown = false;
                        scrollOffset = 0;
                    }
                    if (message == 3) {
                        updateAudio();
                        loadingCycle = -1;
                        loadList = null;
                        // Puts back the two layout entries that paint changes on every frame:
                        // panel x drifts left by 1 and the text offset drops by 3.
                        layouts[3][2][14] = defaultLayout[3][2][14];
                        layouts[3][3][2] = defaultLayout[3][3][2];
                        loadProgress = 0;
                        resourceWeight = 0;
                        loadingPhase = -1;
                    }
                    if (message == 1) {
                        if (loadingPhase == 1) {
                            int key = findActiveFlag();
                            // Keys 11 and 5 confirm the finished level load.
                            if (key == 11 || key == 5) {
                                setSwitchTarget(loadingTarget);
                                loadingTarget = -1;
                                playSound(19, false);
                                updateAudio();
                            }
                        } else {
                            loadNextStep();
                            loadProgress++;
                            // Loading does not finish on step 140 or 141, even when both flags are
                            // set.
                            if (currentCell != 140 && currentCell != 141 && loadDone && assetsReady) {
                                loadDone = false;
                                if (loadList != levelLoadList) {
                                    setSwitchTarget(loadingTarget);
                                    loadingTarget = -1;
                                } else {
                                    // For level loads the screen stays up until key 11 or 5 is
                                    // pressed. Other loads switch state as soon as they finish.
                                    loadingPhase = 1;
                                }
                            }
                        }
                    }
                    if (message == 2) {
                        screenGraphics.setColor(0);
                        int width = screenWidth;
                        int height = screenHeight;
                        fillRectFromRight(screenGraphics, 0, 0, width, height);
                        // The currentCell bound is tested first, so indexing loadList stays inside
                        // the array. Steps 20, 21, 22 and 152 and the title list skip the whole
                        // panel.
                        if (loadList != CONFIRM_MENU_ITEMS && (currentCell >= loadList.length
                                || loadList[currentCell] != 21 && loadList[currentCell] != 22
                                && loadList[currentCell] != 20 && loadList[currentCell] != 152)) {
                            // The panel shows only with bodyText present and never on level 12.
                            // Levels 3 and 40 show it only when on level 40 during the first run
                            // with fewer than 10 plays.
                            if ((previousState != 3 && previousState != 12 && previousState != 40
                                    || previousState == 40 && firstRun && playCount < 10) && bodyText != null
                                    && previousState != 12) {
                                short[] panel = layouts[3][3];
                                panel[2] = (short) (panel[2] - 1);
                                short panelY = layouts[3][3][3];
                                short panelWidth = layouts[3][3][5];
                                short panelHeight = layouts[3][3][6];
                                if (menus[0] != null) {
                                    menus[0].drawFrame(screenGraphics, 0, 400, panelY + 15, 16, 0, 0);
                                    panelAlpha = panelAlpha - 1;
                                    // Panel alpha fades by 1 per paint from 240 and stops at 170,
                                    // which takes 70 paints.
                                    if (panelAlpha < 170) {
                                        panelAlpha = 170;
                                    }
                                    // Alpha goes in the top byte and the colour bits stay 0, so
                                    // the panel is translucent black.
                                    fillStrip(0, panelY, panelHeight, panelAlpha << 24 & ~0xffffff);
                                }
                                setClipFromRight(screenGraphics, 0, panelY, panelWidth, panelHeight, true);
                                if (layouts[3][2][14] > 0) {
                                    short[] text = layouts[3][2];
                                    text[14] = (short) (text[14] - 3);
                                }
                                setClipFromRight(screenGraphics, 0, panelY, panelWidth, panelHeight, true);
                                short textX = layouts[3][2][2];
                                short textY = layouts[3][2][3];
                                int spacing = sprites[CACHE_FONT].getLineSpacing();
                                sprites[CACHE_FONT].setPalette(1);
                                sprites[CACHE_FONT].drawTextLines(screenGraphics, bodyText, textFormat, textX, textY, 0, 999, 3, -1, false);
                                // Puts back the spacing read before the draw, so later uses of
                                // font 118 see the same value.
                                sprites[CACHE_FONT].lineSpacing = spacing;
                                sprites[CACHE_FONT].setPalette(0);
                                int fullWidth = screenWidth;
                                int fullHeight = screenHeight;
                                setClipFromRight(screenGraphics, 0, 0, fullWidth, fullHeight, true);
                                short titleX = layouts[3][0][2];
                                short titleY = layouts[3][0][3];
                                sprites[CACHE_DIALOG].setPalette(1);
                                Metrics titleFont = sprites[CACHE_DIALOG];
                                Graphics graphics = screenGraphics;
                                int levelNameId = levelNameIds[levelIndex];
                                titleFont.drawText(graphics, new StringBuffer(getString(levelNameId)).toString(), titleX, titleY, 3);
                                short modeX = layouts[3][1][2];
                                short modeY = layouts[3][1][3];
                                // Mode text ids start at 91 for mode 1.
                                int modeTextId = 91 + currentMode - 1;
                                String modeText = new StringBuffer(getString(modeTextId)).toString();
                                sprites[CACHE_DIALOG].drawText(screenGraphics, modeText, modeX, modeY, 3);
                            }
                            if (loadingPhase == 0) {
                                // Bar length is 22 plus up to 600, multiplied before dividing to
                                // keep precision. Ten of 40 steps gives 22 + 150 = 172. Values
                                // above 600 are clamped below.
                                int barLength = 22 + 600 * loadProgress / resourceWeight;
                                // On level 3 the bar is shown full once more than 45 steps are
                                // done.
                                if (previousState == 3 && loadProgress > 45) {
                                    barLength = 600;
                                }
                                int clamped = barLength > 600 ? 600 : barLength;
                                short barX = layouts[3][4][2];
                                short barY = layouts[3][4][3];
                                sprites[131].drawFrame(screenGraphics, 1, barX, barY, 0, 0, 0);
                                setClipFromRight(screenGraphics, barX + 24 + 24, barY, 800, 480, true);
                                short fillX = layouts[3][5][2];
                                short fillY = layouts[3][5][3];
                                sprites[131].drawFrame(screenGraphics, 2, fillX + clamped, fillY, 0, 0, 0);
                                setClipFromRight(screenGraphics, 0, 0, 800, 480, true);
                                short leftX = layouts[3][6][2];
                                short leftY = layouts[3][6][3];
                                sprites[131].drawFrame(screenGraphics, 0, leftX, leftY, 0, 0, 0);
                                short rightX = layouts[3][7][2];
                                short rightY = layouts[3][7][3];
                                sprites[131].drawFrame(screenGraphics, 3, rightX, rightY, 0, 0, 0);
                                // Leaves the switch, so the blinking prompt below is only drawn
                                // once the bar is no longer shown.
                                break;
                            }
                            // Bit 0x200 of the millisecond clock flips every 512 ms, which makes
                            // the prompt blink.
                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                drawLocalizedText(49, 0, 1, 0, 0);
                            }
                        }
                    }
                    break;
                case 5:
                    introScreen(message);
                    break;
                case 6:
                    mainMenuScreen(message);
                    break;
                case 7:
                    handleHelp(message);
                    break;
                case 9:
                    optionsScreen(message);
                    break;
                case 11:
                    handleToggleScreen(message);
                    break;
                case 12:
                    loadPageContent(message);
                    break;
                case 13:
                    handleSettings(message);
                    break;
                case 14:
                    updateMenu(message);
                    break;
                case 15:
                    handleOption(message);
                    break;
                case 16:
                    if (message == 0) {
                        if (menuOption > -1 && anyFlagActive()) {
                            setScreen(5, -2, false);
                        } else {
                            setScreen(-1, -2, false);
                        }
                        loadList = null;
                        if (previousState == 4) {
                            if (qteLayer == null) {
                                qteLayer = new MediaEngine(sprites[46], 0, 0);
                            } else {
                                qteLayer.reset();
                                qteLayer.setSource(sprites[46]);
                            }
                            qteEffectLayer = new MediaEngine(sprites[46], 0, 0);
                            if (bossBar == null) {
                                bossBar = new MediaEngine(sprites[46], 0, 0);
                            }
                            bossBar.setSource(sprites[46]);
                            runCommand(30, 0, 2, -1);
                            progressBar = new MediaEngine(sprites[46], 0, 0);
                            livesLayer = new MediaEngine(sprites[89], 0, 0);
                            progressBar.setSequence(45, -1);
                            if (sprites[CACHE_FONT] != null) {
                                // The largest n such that n * height + (n - 1) * spacing fits in
                                // textAreaLimit. With a limit of 100, height 20 and spacing 4,
                                // (100 + 4) / 24 = 4 lines, which take 92 px.
                                layoutScale = (textAreaLimit + sprites[CACHE_FONT].getLineSpacing())
                                        / (sprites[CACHE_FONT].getLineHeight() + sprites[CACHE_FONT].getLineSpacing());
                            }
                            laneOffsets[1] = LAYER_STARTS[1];
                            laneWidths[1] = LAYER_STARTS[1];
                            laneOffsets[0] = LAYER_STARTS[0];
                            laneWidths[0] = LAYER_STARTS[0];
                            textScrolling = false;
                            textScrolled = false;
                            int contentHeight = layoutScale * (sprites[CACHE_FONT].getLineHeight() + sprites[CACHE_FONT].getLineSpacing());
                            barHeight = contentHeight;
                            layoutY = contentHeight;
                            barHeight += LAYER_SPEED;
                            // Leaves the first scroll speed as it is.
                            laneHeights[0] = laneHeights[0];
                            // The combo panel starts at 1200 with the timer already at 2000, so it
                            // is not slid into view.
                            comboPanelY = 1200;
                            comboTimer = 2000;
                            overlayVisible = false;
                            dialogPending = false;
                            qteActive = false;
                            overlayActive = false;
                            hintShown = false;
                            resetScroll();
                            restoreControls();
                        }
                        setInputMode(3);
                    }
                    if (message == 1) {
                        PlayerState.inputConsumed = false;
                        // The countdown only runs in state 16. When it passes below zero it fires
                        // event 54 once and stops at 0.
                        if (countdownActive && state == 16) {
                            countdownTime = countdownTime - timeDelta;
                            if (countdownTime < 0) {
                                startCinematic(54, true);
                                countdownActive = false;
                                countdownTime = 0;
                            }
                        }
                        // Respawn fade sequence. State 1 holds for 1000, respawns the player and
                        // moves to 2. State 2 first runs with fadeOut false and places the player,
                        // then runs with fadeOut true. When that ends it goes to state 3 for 4000,
                        // or straight to 0 when fadeTarget is 65. State 3 returns to 0 after
                        // fadeDuration.
                        if (fadeState == 2) {
                            fadeTimer += timeDelta;
                            // Touch positions are cleared throughout the fade so taps made during
                            // it are ignored.
                            PlayerState.lastTouchX = -1;
                            PlayerState.lastTouchY = -1;
                            if (fadeTimer > fadeDuration) {
                                if (fadeOut) {
                                    if (fadeTarget != 65) {
                                        fadeState = 3;
                                        fadeDuration = 4000;
                                        fadeTimer = 0;
                                        PlayerState.player.setState(32);
                                        PlayerState.player.setFacing(1);
                                    } else {
                                        fadeTimer = 0;
                                        fadeState = 0;
                                    }
                                } else {
                                    // With fadeTarget -1 the sequence goes back to state 1, so the
                                    // hold and respawn run again. The placement below still
                                    // happens on this pass.
                                    if (fadeTarget == -1) {
                                        fadeState = 1;
                                    }
                                    PlayerState.player.posX = respawnX;
                                    PlayerState.player.posY = respawnY;
                                    // The ground snap is done with x moved 3072 to the left. x is
                                    // put back afterwards, so the player keeps the stored
                                    // respawnX.
                                    PlayerState.player.posX = PlayerState.player.posX - 3072;
                                    PlayerState.player.snapToGround();
                                    PlayerState.player.posX = PlayerState.player.posX + 3072;
                                    PlayerState.cameraY = PlayerState.player.posY + respawnCameraOffset;
                                    PlayerState.updateCamera();
                                    PlayerState.clampCamera();
                                    PlayerState.resetEnemies();
                                    PlayerState.player.setState(56);
                                    PlayerState.player.setVelocity(0, 0, -1);
                                    fadeOut = true;
                                    fadeTimer = 0;
                                }
                            }
                        } else if (fadeState == 1) {
                            fadeTimer = fadeTimer + timeDelta;
                            if (fadeTimer > 1000) {
                                fadeTimer = 0;
                                PlayerState.respawnPlayer();
                                fadeState = 2;
                                fadeTimer = 0;
                            }
                        } else {
                            fadeTimer += timeDelta;
                            if (fadeState == 3 && fadeTimer >= fadeDuration) {
                                fadeTimer = 0;
                                fadeState = 0;
                            }
                            // The pending event delay only counts down in play mode 0. Action (1,
                            // 1) fires when it reaches zero.
                            if (playMode == 0 && eventDelay > 0) {
                                eventDelay = eventDelay - timeDelta;
                                if (eventDelay <= 0) {
                                    setScale(1, 1);
                                }
                            }
                            if (playMode != 2 && qteActive) {
                                // Energy drains by 90 on every update frame the QTE is active. A
                                // press counts as a success (result 0) only while it is still
                                // above 0; a later press gives result 1.
                                qteEnergy -= 90;
                                switch (qtePhase) {
                                    case 1:
                                    case 2:
                                        if (qteType == 0) {
                                            if (isAllowedKeyPressed()) {
                                                qtePhase = 3;
                                                qteLayer.setSequence(10, 1);
                                                qteEffectLayer.setSequence(13, 1);
                                                if (qteEnergy > 0) {
                                                    qteResult = 0;
                                                    // 102400 = 400 << 8 and 61440 = 240 << 8, half of
                                                    // 800 and 480 shifted by 8. This matches the 204800
                                                    // and 122880 used later for the full screen around
                                                    // the camera.
                                                    PlayerState.spawnEffect(PlayerState.cameraX + 102400, PlayerState.cameraY + 61440, 7, 5, 10);
                                                } else {
                                                    qteResult = 1;
                                                }
                                            }
                                            if (qtePhase == 1) {
                                                qteTimer = qteTimer - timeDelta;
                                                if (qteTimer <= 0) {
                                                    qtePhase = 4;
                                                    qteLayer.setSequence(11, 1);
                                                    qteEffectLayer.setSequence(12, 1);
                                                }
                                            }
                                            break;
                                        }
                                        if (qteType == 1) {
                                            // The completion check runs before the press counter.
                                            // The press that would bring the count to
                                            // qteRequiredPresses ends the QTE instead of being
                                            // counted. Presses only count in phase 1.
                                            if (qteRequiredPresses == qtePressCount + 1 && isAllowedKeyPressed()) {
                                                qtePhase = 3;
                                                qteLayer.setSequence(10, 1);
                                                qteEffectLayer.setSequence(13, 1);
                                                if (qteEnergy > 0) {
                                                    qteResult = 0;
                                                    PlayerState.spawnEffect(PlayerState.cameraX + 102400, PlayerState.cameraY + 61440, 7, 5, 10);
                                                } else {
                                                    qteResult = 1;
                                                }
                                            }
                                            if (qtePhase == 1 && isAllowedKeyPressed()) {
                                                qtePressCount++;
                                                new StringBuffer().append("QTE times : ").append(qtePressCount);
                                            }
                                            break;
                                        }
                                        // Type 2 succeeds on any press. It ends the QTE at once,
                                        // runs qteEvent and returns to play mode 0.
                                        if (qteType == 2 && isAllowedKeyPressed()) {
                                            qteActive = false;
                                            qtePhase = 3;
                                            qteLayer.setSequence(10, 1);
                                            qteEffectLayer.setSequence(13, 1);
                                            qteResult = 0;
                                            runEvent(qteEvent);
                                            playMode = 0;
                                        }
                                        break;
                                    case 3:
                                        if (qteOutcomeMode == 2) {
                                            startCinematic(qteSuccessEvent, false);
                                        }
                                        qtePhase = 5;
                                        break;
                                    case 4:
                                        if (qteOutcomeMode == 2) {
                                            startCinematic(qteFailEvent, false);
                                        }
                                        qtePhase = 5;
                                        break;
                                    case 5:
                                        {
                                            PlayerState.player.isStunned();
                                            if (qteLayer.isDone() && qteEffectLayer.isDone()) {
                                                // Phase 5 runs in two rounds. When both layers
                                                // finish, a pending result plays its closing
                                                // animation and qteResult becomes -1. When that
                                                // animation finishes too, the QTE ends.
                                                if (qteResult >= 0) {
                                                    switch (qteResult) {
                                                        case 0:
                                                            qteLayer.setSequence(41, 1);
                                                            break;
                                                        case 1:
                                                            qteLayer.setSequence(39, 1);
                                                            break;
                                                        case 2:
                                                            qteLayer.setSequence(40, 1);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    qteResult = -1;
                                                    break;
                                                }
                                                qteActive = false;
                                                // Controls are handed back only when the player is
                                                // not in state 30.
                                                if (!PlayerState.player.hasState(30)) {
                                                    restoreControls();
                                                }
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                            if (state == 16) {
                                progressBar.advance(timeDelta);
                                updateSlot(0);
                                updateSlot(1);
                                updateSlot(2);
                            }
                            elapsedTime += timeDelta;
                            switch (playMode) {
                                case 0:
                                case 1:
                                    {
                                        // A mode 1 cinematic returns to the previous play mode
                                        // once no key is held.
                                        if (playMode == 1) {
                                            updateSlots();
                                            if (!anyFlagActive()) {
                                                playMode = previousPlayMode;
                                            }
                                        }
                                        // world runs on scaled time
                                        savedFrameDelta = timeDelta;
                                        // The world advances on scaled time. For example, a delta
                                        // of 33 with a scale of 1/2 gives 16 after truncation. The
                                        // real delta is restored right away, because the HUD,
                                        // timers and layers below run on unscaled time.
                                        timeDelta = savedFrameDelta * scaleNumerator / scaleDenominator;
                                        PlayerState.updateWorld();
                                        timeDelta = savedFrameDelta;
                                        break;
                                    }
                                case 2:
                                    // Key 18 skips the cinematic and returns to resumePlayMode.
                                    if (18 == findActiveFlag()) {
                                        textScrolling = false;
                                        skipRequested = true;
                                        playMode = resumePlayMode;
                                        updateSlots();
                                        restoreControls();
                                        break;
                                    }
                                    if (!hasPendingEvents()) {
                                        playMode = resumePlayMode;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            PlayerState.updateEffects();
                            if (effectPlaying) {
                                bossBar.advance(timeDelta);
                                if (bossBar.isDone()) {
                                    effectPlaying = false;
                                }
                            }
                            if (overlayVisible) {
                                switch (overlayPhase) {
                                    case 0:
                                        {
                                            overlayHeight = PlayerState.stepToward(overlayHeight, 240, 1, 3);
                                            if (overlayHeight == 240) {
                                                overlayPhase = 1;
                                            }
                                            break;
                                        }
                                    case 2:
                                        {
                                            overlayHeight = PlayerState.stepToward(overlayHeight, 0, 1, 3);
                                            if (overlayHeight == 0) {
                                                overlayVisible = false;
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                            if (state != 12) {
                                // While the timer is under 2000 the panel moves toward 400. The
                                // timer only runs once the panel sits at 400, and it is capped at
                                // 2000. After that the panel moves between 400 and 1200.
                                if (comboTimer < 2000) {
                                    if (comboPanelY == 400) {
                                        comboTimer = comboTimer + timeDelta;
                                        if (comboTimer > 2000) {
                                            comboTimer = 2000;
                                        }
                                    }
                                    comboPanelY = PlayerState.stepToward(comboPanelY, 400, 1, 2);
                                } else {
                                    comboPanelY = PlayerState.stepTowardSum(comboPanelY, 400, 1200, 1, 2);
                                }
                            }
                            // The HUD layers are created on the first paint, so updates wait until
                            // energyGlow exists.
                            if (energyGlow != null) {
                                healthBlink.advance(timeDelta);
                                energyGlow.advance(timeDelta);
                            }
                            if (qteLayer != null) {
                                qteLayer.advance(timeDelta);
                                qteEffectLayer.advance(timeDelta);
                            }
                            if (playMode != 1) {
                                specialCharging = false;
                            }
                            // Key 19 or an exit request sends the game to state 12, with sound 19.
                            if (findActiveFlag() == 19 || exitRequested) {
                                setSwitchTarget(12);
                                playSound(19, false);
                            }
                        }
                    }
                    if (message == 2) {
                        if (fadeState == 1) {
                            fillStrip(0, 0, 480, (fadeTarget == 65 ? 0 : 16777215) | 0xff000000);
                            break;
                        }
                        int width = screenWidth;
                        int height = screenHeight;
                        setClipFromRight(screenGraphics, 0, 0, width, height, true);
                        savedFrameDelta = timeDelta;
                        // Drawing the world uses the same scaled delta as the world update. It is
                        // restored before the HUD layers update.
                        timeDelta = savedFrameDelta * scaleNumerator / scaleDenominator;
                        PlayerState.drawWorld();
                        timeDelta = savedFrameDelta;
                        if (effectPlaying) {
                            bossBar.positionX = 400;
                            bossBar.positionY = 240;
                            bossBar.apply();
                        }
                        if (overlayVisible) {
                            int clipHeight = overlayHeight;
                            // Overlay content is clipped to the current overlayHeight. It opens to
                            // 240 in phase 0 and closes to 0 in phase 2.
                            setClipFromRight(screenGraphics, 0, 0, 800, clipHeight, true);
                            if (leftPanelVisible) {
                                int slotX = MediaEngine.layerStates[0][13];
                                int slotY = MediaEngine.adjustedY(0);
                                // The slot is moved to the overlay position only for this draw.
                                // Its previous position is restored right after.
                                MediaEngine.setPosition(0, overlayX, overlayY);
                                MediaEngine.drawObject(screenGraphics, 0, 0, 0);
                                MediaEngine.setPosition(0, slotX, slotY);
                            }
                            if (rightPanelVisible) {
                                int slotX = MediaEngine.layerStates[1][13];
                                int slotY = MediaEngine.adjustedY(1);
                                MediaEngine.setPosition(1, overlayX, overlayY);
                                MediaEngine.drawObject(screenGraphics, 0, 0, 1);
                                MediaEngine.setPosition(1, slotX, slotY);
                            }
                            drawOverlay();
                            setClipFromRight(screenGraphics, 0, 0, 800, 480, true);
                            screenGraphics.setColor(0);
                            int lineY = overlayHeight - 1;
                            fillRectFromRight(screenGraphics, 0, lineY, 800, 3);
                        }
                        if (state != 17) {
                            PlayerState.drawForeground();
                        }
                        PlayerState.drawParticles();
                        PlayerState.drawDamageNumbers();
                        // alarmVisible is set on the first paint with an unstunned player. Nothing
                        // in this method clears it again.
                        if (!PlayerState.player.isStunned()) {
                            alarmVisible = true;
                        }
                        if (state == 16) {
                            alarmFrame++;
                        }
                        if (alarmTime > 0 || alarmExpired) {
                            // red tint pulsing over a 16-frame cycle
                            int phase = alarmFrame % 16;
                            // Red tint whose alpha follows a triangle wave over the 16-frame
                            // cycle. Phases 0..7 give 51 + 7 * (phase - 3.5), which truncates to
                            // 26 up to 75; phases 8..15 mirror this back down. Only the low byte
                            // is kept and shifted into the alpha byte.
                            fillStrip(0, 0, 480,
                                    0xff0000 | ((phase > 7 ? (int) (51 + 7.0 * (7 - (phase - 8) - 3.5))
                                    : (int) (51 + 7.0 * (phase - 3.5))) & 0xff) << 24);
                            if (alarmVisible) {
                                drawTime(alarmTime, 14, 400, 75, true);
                            }
                            // The alarm only counts down in state 16 with an unstunned player.
                            // Reaching zero sets health to 0.
                            if (alarmTime > 0) {
                                if (state == 16 && !PlayerState.player.isStunned()) {
                                    alarmTime -= timeDelta;
                                }
                                if (alarmTime <= 0) {
                                    alarmExpired = true;
                                    alarmTime = 0;
                                    alarmOverTime = 0;
                                    PlayerState.health = 0;
                                }
                            }
                            if (alarmExpired) {
                                // Debris spawns every third frame, within the screen area around
                                // the camera inset by 2560 on each side.
                                if (alarmFrame % 3 == 0) {
                                    PlayerState.spawnDebris(randomInRange(cameraActor.posX + 2560, cameraActor.posX + 204800 - 2560),
                                            randomInRange(cameraActor.posY + 2560, cameraActor.posY + 122880 - 2560));
                                }
                                if (state == 16) {
                                    alarmOverTime += timeDelta;
                                }
                                // The alarm aftermath lasts 3000, then control is given back.
                                if (alarmOverTime > 3000) {
                                    alarmExpired = false;
                                    PlayerState.player.setControllable(true);
                                }
                            }
                        }
                        if (PlayerState.flashScreen) {
                            screenGraphics.setColor(-1);
                            fillRectFromRight(screenGraphics, 0, 0, 800, 480);
                        }
                        // The flash is cleared after every paint, so a request shows for exactly
                        // one frame.
                        PlayerState.flashScreen = false;
                        // HUD layers are built once on the first paint that reaches this point.
                        // They are reused after that.
                        if (healthBlink == null) {
                            healthBlink = new MediaEngine(sprites[45], 0, 0);
                            energyGlow = new MediaEngine(sprites[45], 0, 0);
                            hudEffect = new MediaEngine(sprites[45], 0, 0);
                            healthBlink.setSequence(24, -1);
                            energyGlow.setSequence(23, -1);
                            hudEffect.setSequence(26, -1);
                        }
                        if (PlayerState.boss != null) {
                            sprites[92].drawFrame(screenGraphics, 2, 350, 455, 0, 0, 0);
                            // Equivalent to percent * 204 / 100. Full health is 204 px wide from x
                            // 354, and 50% is 102 px.
                            int barWidth = 102 * PlayerState.bossHealthPercent * 200 / 100 / 100;
                            setClipFromRight(screenGraphics, 354, 0, barWidth, 480, true);
                            // Below 25% boss health the bar alternates frames 8 and 3, two frames
                            // each. Sound 38 plays every fifth frame.
                            if (PlayerState.bossHealthPercent <= 25 && PlayerState.frameCounter % 4 < 2) {
                                sprites[92].drawFrame(screenGraphics, 8, 350, 455, 0, 0, 0);
                            } else {
                                sprites[92].drawFrame(screenGraphics, 3, 350, 455, 0, 0, 0);
                            }
                            if (PlayerState.bossHealthPercent <= 25 && PlayerState.frameCounter % 5 == 0) {
                                playSound(38, false);
                            }
                            setClipFromRight(screenGraphics, 0, 0, 800, 480, true);
                        }
                        if (PlayerState.bonusTimer > 0) {
                            sprites[45].drawFrame(screenGraphics, 105, 400, 450, 0, 0, 0);
                            drawTime(PlayerState.bonusTimer, 14, 413, 447, false);
                            if (state == 16) {
                                PlayerState.bonusTimer -= timeDelta;
                            }
                            // When the bonus timer runs out, all bonus fields are reset to -1 or
                            // false.
                            if (PlayerState.bonusTimer <= 0) {
                                PlayerState.bonusTimer = -1;
                                PlayerState.bonusType = -1;
                                PlayerState.bonusActive = false;
                                PlayerState.player.setControllable(true);
                            }
                        }
                        if (!specialCharging) {
                            specialCharge = 0;
                        }
                        // The HUD is skipped only when action 51 and state 30 hold together.
                        if (PlayerState.player.typeId != 51 || !PlayerState.player.hasState(30)) {
                            if (sprites[45] != null) {
                                sprites[45].drawFrame(screenGraphics, 106, 0, 0, 0, 0, 0);
                                // Current and trailing health are both scaled to BAR_WIDTH.
                                // The gap between them is drawn with frame 123, but only while
                                // health has not risen above the displayed value.
                                int healthWidth = PlayerState.health * BAR_WIDTH / maxHealth;
                                int displayedWidth = PlayerState.displayedHealth * BAR_WIDTH / maxHealth;
                                int clipWidth = healthWidth;
                                if (healthWidth > 0) {
                                    // Any health above zero shows at least 8 px, so the bar never
                                    // looks empty while the player is alive.
                                    clipWidth = 8 > clipWidth ? 8 : clipWidth;
                                }
                                // Low health means at most 3/20 of maxHealth; with maxHealth 100
                                // that is 15 or less. The bar then blinks using the healthBlink
                                // layer.
                                int lowHealth = PlayerState.health <= maxHealth * 3 / 20 ? 1 : 0;
                                if (PlayerState.health > PlayerState.displayedHealth) {
                                    setClipFromRight(screenGraphics, 0, 0, 800, 480, true);
                                } else {
                                    setClipFromRight(screenGraphics, healthWidth + 303, 0, displayedWidth - healthWidth, 5, true);
                                    sprites[45].drawFrame(screenGraphics, 123, 303, 0, 0, 0, 0);
                                    setClipFromRight(screenGraphics, 303, 0, clipWidth, 58, true);
                                    if (lowHealth != 0) {
                                        healthBlink.positionX = 303;
                                        healthBlink.positionY = 0;
                                        healthBlink.apply();
                                    } else {
                                        sprites[45].drawFrame(screenGraphics, 5, 303, 0, 0, 0, 0);
                                    }
                                    setClipFromRight(screenGraphics, 0, 0, 800, 480, true);
                                }
                                // Energy runs from 0 to 200. At exactly 200 the bar is drawn by
                                // the animated glow layer instead of a static frame.
                                int energyWidth = PlayerState.energy * energyBarWidth / 200;
                                if (!PlayerState.isSpecialActive() && !PlayerState.isEnergyLocked()) {
                                    int barX = energyBarX;
                                    setClipFromRight(screenGraphics, barX, 0, energyWidth, 480, true);
                                    if (PlayerState.energy != 200) {
                                        sprites[45].drawFrame(screenGraphics, 118, 0, 0, 0, 0, 0);
                                    } else {
                                        energyGlow.positionX = 0;
                                        energyGlow.positionY = 0;
                                        energyGlow.apply();
                                    }
                                    setClipFromRight(screenGraphics, 0, 0, 800, 480, true);
                                } else {
                                    sprites[45].drawFrame(screenGraphics, 120, 0, 0, 0, 0, 0);
                                }
                                if (!PlayerState.weaponLocked) {
                                    sprites[45].drawFrame(screenGraphics, 1, 0, 0, 0, 0, 0);
                                }
                                if (touchControlsVisible()) {
                                    PlayerState.drawTouchIndicators();
                                }
                            }
                            hudEffect.apply();
                            hudEffect.advance(timeDelta);
                            if (sprites[15] != null) {
                                // The score is capped at 9999 before dividing by 10, so at most
                                // three digits, 999, are drawn.
                                PlayerState.drawNumber((PlayerState.score <= 9999 ? PlayerState.score : 9999) / 10,
                                        790 + PlayerState.scoreOffset - 315, 44, 8);
                            }
                        }
                        // Key codes 49..57 are the characters '1'..'9'. 53 ('5') has no highlight
                        // frame and leaves dpadFrame at -1.
                        int keyCode = ButtonController.hoveredKey;
                        int dpadFrame = -1;
                        if (touchControlsVisible()) {
                            if (!PlayerState.player.hasState(30) && PlayerState.player.typeId != 88) {
                                if (PlayerState.bonusActive) {
                                    sprites[115].drawFrame(screenGraphics, buttonController.isButtonActive(11) ? 14 : 13, 480, TouchLayout.bonusButtonY, 0, 0, 0);
                                }
                                if (PlayerState.player != null && specialReady && !PlayerState.isSpecialActive()
                                        && (PlayerState.player.hasState(0) || PlayerState.player.hasState(9)
                                        || PlayerState.player.hasState(1))
                                        && PlayerState.energy == 200 && PlayerState.health > 0) {
                                    sprites[115].drawFrame(screenGraphics, buttonController.isButtonActive(0) ? 12 : 11, TouchLayout.specialButtonX, 140, 0, 0, 0);
                                }
                                if (PlayerState.boss == null) {
                                    if (!PlayerState.weaponLocked) {
                                        sprites[115].drawFrame(screenGraphics, buttonController.isButtonActive(5) ? 10 : 9, 630, TouchLayout.jumpButtonY, 0, 0, 0);
                                    }
                                    if (PlayerState.player.typeId != 51
                                            || !PlayerState.player.hasState(26) && !PlayerState.player.hasState(25)
                                            && !PlayerState.player.hasState(29) && PlayerState.grabbedObject == null) {
                                        if (ButtonController.hitsRect(TouchLayout.menuButtonX, TouchLayout.menuButtonY,
                                                TouchLayout.menuButtonWidth, TouchLayout.menuButtonHeight)) {
                                            sprites[115].drawFrame(screenGraphics, 16, TouchLayout.menuButtonX, TouchLayout.menuButtonY, 0, 0, 0);
                                        } else {
                                            sprites[115].drawFrame(screenGraphics, 15, TouchLayout.menuButtonX, TouchLayout.menuButtonY, 0, 0, 0);
                                        }
                                    }
                                }
                            }
                            sprites[115].drawFrame(screenGraphics, 0, 25, 248, 0, 0, 0);
                            if (currentMode == 1) {
                                // The later checks win: actor 2560 at 0 clears hint 0 even after
                                // actor 3409 set it. Actor 3493 at 0 clears hint 1.
                                if (PlayerState.getActorById(3409).getValue(0) == 0) {
                                    tutorialHints[0] = true;
                                }
                                if (PlayerState.getActorById(2560).getValue(0) == 0) {
                                    tutorialHints[0] = false;
                                }
                                if (PlayerState.getActorById(2560).getValue(0) == 0) {
                                    tutorialHints[1] = true;
                                }
                                if (PlayerState.getActorById(3493).getValue(0) == 0) {
                                    tutorialHints[1] = false;
                                }
                            }
                            if (tutorialHints[0] && currentMode == 1) {
                                int frames = sprites[115].getFrameCount(8);
                                // The hint animation advances one frame per 8 units of timeDelta
                                // and wraps at the frame count.
                                sprites[115].drawAnimFrame(screenGraphics, 8, (timeDelta >> 3) % frames, 25, 248, 0, 0, 0);
                            } else if (tutorialHints[1]) {
                                int frames = sprites[115].getFrameCount(9);
                                sprites[115].drawAnimFrame(screenGraphics, 9, (timeDelta >> 3) % frames, 630, TouchLayout.jumpButtonY, 0, 0, 0);
                            }
                            if (!isDpadHidden()) {
                                // key codes '1'..'9' map to d-pad highlight frames
                                switch (keyCode) {
                                    case 49:
                                        dpadFrame = 8;
                                        break;
                                    case 50:
                                        dpadFrame = 1;
                                        break;
                                    case 51:
                                        dpadFrame = 2;
                                        break;
                                    case 52:
                                        dpadFrame = 7;
                                        break;
                                    case 54:
                                        dpadFrame = 3;
                                        break;
                                    case 55:
                                        dpadFrame = 6;
                                        break;
                                    case 56:
                                        dpadFrame = 5;
                                        break;
                                    case 57:
                                        dpadFrame = 4;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (dpadFrame != -1) {
                                sprites[115].drawFrame(screenGraphics, dpadFrame, 25, 248, 0, 0, 0);
                            }
                        }
                        if (qteActive) {
                            switch (qtePhase) {
                                case 1:
                                case 2:
                                    qteLayer.setSequence(qteAnimation, -1);
                                    if (qteType == 1) {
                                        screenGraphics.setColor(16777215);
                                        // The white frame sits 1 px outside the fill on every
                                        // side, and both are centred on (400, 280).
                                        int frameX = 400 - qteBarWidth / 2 - 1;
                                        int frameY = 280 - qteBarHeight / 2 - 1;
                                        int frameWidth = qteBarWidth + 2;
                                        int frameHeight = qteBarHeight + 2;
                                        drawRect(screenGraphics, frameX, frameY, frameWidth, frameHeight);
                                        screenGraphics.setColor(255);
                                        int fillX = 400 - qteBarWidth / 2;
                                        int fillY = 280 - qteBarHeight / 2;
                                        // Fill grows with the presses made. A 200 px bar with 3 of
                                        // 10 presses fills 60 px.
                                        int fillWidth = qteBarWidth * qtePressCount / qteRequiredPresses;
                                        int fillHeight = qteBarHeight;
                                        fillRectFromRight(screenGraphics, fillX, fillY, fillWidth, fillHeight);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (!qteLayer.isDone()) {
                                qteLayer.positionX = 400;
                                qteLayer.positionY = 240;
                                qteLayer.apply();
                            }
                            if (qtePhase == 5) {
                                qteEffectLayer.positionX = 0;
                                qteEffectLayer.positionY = 0;
                                qteEffectLayer.apply();
                            }
                        }
                        if (gaugeMax != -1 && gaugeValue != -1) {
                            // Values above gaugeMax are clamped to 100 percent.
                            int percent = gaugeValue * 100 / gaugeMax;
                            int clamped = percent > 100 ? 100 : percent;
                            int extra = 1;
                            if (gaugeValue <= 0) {
                                extra = 0;
                            }
                            sprites[92].drawFrame(screenGraphics, 0, gaugeX + 220, gaugeY + 165, 0, 0, 0);
                            if (currentMode == 4) {
                                // The clip width is (extra + 343) percent of the gauge, where
                                // extra is 1 only while gaugeValue is above 0. In mode 4 it is 3
                                // px wider.
                                setClipFromRight(screenGraphics, gaugeX + 3 + 220, 0, (extra + 168 + 175) * clamped / 100 + 3, 480, true);
                            } else {
                                setClipFromRight(screenGraphics, gaugeX + 3 + 220, 0, (extra + 168 + 175) * clamped / 100, 480, true);
                            }
                            sprites[92].drawFrame(screenGraphics, 1, gaugeX + 220, gaugeY + 165, 0, 0, 0);
                            setClipFromRight(screenGraphics, 0, 0, 800, 480, true);
                        }
                        Graphics graphics = screenGraphics;
                        switch (transitionType) {
                            case 0:
                                // Type 0 ends on its first paint without drawing.
                                transitionType = -1;
                                break;
                            case 1:
                                clearScreen();
                                break;
                            case 3:
                            case 4:
                            case 14:
                                {
                                    // Each bar covers up to 240 px, half the screen, so two bars
                                    // meet at full cover. transitionFrame counts down, so type 4
                                    // bars shrink while types 3 and 14 grow. With length 10, type
                                    // 3 draws 24 px at frame 9 and 240 px at frame 0.
                                    int barHeight = (transitionType == 4 ? transitionFrame : transitionLength - transitionFrame)
                                            * 240 / transitionLength;
                                    screenGraphics.setColor(0);
                                    fillRectFromRight(screenGraphics, 0, 0, 800, barHeight);
                                    fillRectFromRight(screenGraphics, 0, 480 - barHeight, 800, barHeight);
                                    transitionFrame = transitionFrame - 1;
                                    if (transitionFrame == 0) {
                                        // Type 3 hands over to type 1, a black screen, once its
                                        // bars have closed. Types 4 and 14 end the transition
                                        // instead.
                                        if (transitionType == 3) {
                                            transitionType = 1;
                                            break;
                                        }
                                        transitionType = -1;
                                    }
                                    break;
                                }
                            case 5:
                            case 6:
                                drawWipe(graphics, false, transitionType == 6);
                                break;
                            case 9:
                            case 10:
                                drawWipe();
                                break;
                            case 11:
                                {
                                    // At the halfway frame the black screen is held, without
                                    // moving transitionFrame, for as many paints as
                                    // transitionRepeats allows. Before that point the bars close,
                                    // after it they open. With length 20, frame 15 gives (20 - 15)
                                    // * 240 / 10 = 120 px.
                                    if (transitionFrame == transitionLength >> 1 && transitionRepeats > 0) {
                                        clearScreen();
                                        transitionRepeats--;
                                        break;
                                    }
                                    int barHeight;
                                    if (transitionFrame > transitionLength >> 1) {
                                        barHeight = (transitionLength - transitionFrame) * 240 / (transitionLength >> 1);
                                    } else {
                                        barHeight = transitionFrame * 240 / (transitionLength >> 1);
                                    }
                                    screenGraphics.setColor(0);
                                    fillRectFromRight(screenGraphics, 0, 0, 800, barHeight);
                                    fillRectFromRight(screenGraphics, 0, 480 - barHeight, 800, barHeight);
                                    transitionFrame = transitionFrame - 1;
                                    if (transitionFrame == 0) {
                                        transitionType = -1;
                                        transitionRepeats = 0;
                                    }
                                    break;
                                }
                            case 12:
                            case 13:
                                drawSlideTransition(graphics);
                                break;
                            case 15:
                            case 16:
                                drawBlindsTransition(graphics);
                                break;
                            case 17:
                            case 18:
                                drawTriangleWipe(graphics);
                                break;
                            case 19:
                            case 20:
                                drawGridTransition(graphics);
                                break;
                            case 21:
                            case 22:
                                drawCornerTransition(graphics);
                                break;
                            case 23:
                            case 24:
                                drawCheckerTransition(graphics);
                                break;
                            case 25:
                            case 26:
                                drawFade(graphics, 16777215);
                                break;
                            case 27:
                            case 28:
                                drawWipe(graphics, true, transitionType == 28);
                                break;
                            case 29:
                                drawShake();
                                break;
                            case 30:
                                drawFadeIn(graphics);
                                break;
                            case 33:
                                drawPixelTransition(graphics);
                                break;
                            default:
                                break;
                        }
                        drawMessage();
                        drawDialogs();
                        drawScore();
                        PlayerState.drawHudExtras();
                        drawBlinkingText();
                        drawHud();
                        int fadeColor = 16777215;
                        if (fadeTarget == 65) {
                            fadeColor = 0;
                        }
                        if (fadeState == 2) {
                            int alpha;
                            if (fadeOut) {
                                // Linear fade over fadeDuration. With fadeOut, alpha goes from 255
                                // down to 0; without it, from 0 up to 255. The result is clamped
                                // because fadeTimer can run past the duration.
                                int value = 255 - fadeTimer * 255 / fadeDuration;
                                alpha = value < 0 ? 0 : value;
                            } else {
                                int value = fadeTimer * 255 / fadeDuration;
                                alpha = value > 255 ? 255 : value;
                            }
                            fillStrip(0, 0, 480, fadeColor | alpha << 24);
                            // Leaves the paint while the respawn fade is showing, so the state 3
                            // overlay below is not drawn on the same frame.
                            break;
                        }
                        if (fadeState == 3) {
                            // Alpha climbs to 255 at half of fadeDuration and then falls back,
                            // because 510 - value mirrors it. With a duration of 4000, a timer of
                            // 1000 gives 127 and a timer of 3000 gives 510 - 382 = 128.
                            int value = fadeTimer * 255 / (fadeDuration >> 1);
                            int alpha = value > 255 ? 510 - value : value;
                            beginSpriteEffect(12, false);
                            // The sprite effect 12 takes the computed alpha as its second
                            // parameter.
                            effectParams[12][1] = alpha;
                            int frame = PlayerState.isAltSkin() ? 5 : 4;
                            // Frame 5 is drawn for the alt skin, frame 4 otherwise.
                            sprites[34].drawFrame(screenGraphics, frame, 400, 240, 0, 0, 0);
                            endSpriteEffect(12, false);
                        }
                    }
                    break;
                case 17:
                    handleTextScreen(message);
                    break;
                case 38:
                    handleLevelSelect(message);
                    break;
                case 39:
                    updateGameplay(message);
                    break;
                case 40:
                    updateScreen(message);
                    break;
                case 41:
                    refreshOnKey(message);
                    break;
                case 42:
                    runScreenStep(message);
                    break;
                case 43:
                    updateLoading(message);
                    break;
                case 44:
                    updateOptionsScreen(message);
                    break;
                case 45:
                    updateSettingsScreen(message);
                    break;
                default:
                    {
                        new StringBuffer().append("State [").append(state).append("] is undefined. Message sent was: ")
                                .append(message);
                        break;
                    }
            }
        } catch (Exception exception) {
            new StringBuffer().append("Exception from StateMachine messageID[").append(message).append("] and stateID[")
                    .append(state).append("]");
        }
    }

	/**
	 * Hides the game (pauseApp, hideNotify, or a long gap between frames): paint skips frames until resume(), the
	 * sound stops and the keys held now are dropped, since their releases would be missed. A level in play opens its
	 * pause menu when it comes back.
	 */
	static void pauseGame() {
		hidden = true;
		if (state == 16)
			setSwitchTarget(12);
		updateAudio();
		clearSlots();
	}

	/**
	 * The current page paints again on the next frame: pages draw while canDraw or drawPending is set.
	 */
	static void requestRedraw() {
		canDraw = true;
	}

	/**
	 * Per frame, after the key snapshot: marks each key held in this frame, which anyFlagActive reads.
	 */
	private static void updateInput() {
		if (activeFlags == null) {
			activeFlags = new boolean[keyCount];
		}
		for (int i = 0; i < keyCount; i++) {
			activeFlags[i] = values[i] > 0;
		}
	}

	/**
	 * Ends the boot load of state 2: its list is done and no load is under way.
	 */
	private static void finishLoading() {
		loadingActive = false;
		loadList = null;
	}

	/**
	 * Default progress after resetState: the bonus and the third difficulty (2) are locked again.
	 */
	private static void initState() {
		bonusUnlocked = false;
		thirdDifficultyUnlocked = false;
	}

	/**
	 * For "throw rethrowUnchecked(t)": unchecked throwables go on as they are, a checked one is wrapped.
	 */
	static RuntimeException rethrowUnchecked(Throwable t) {
		if (t instanceof Error) {
			throw (Error) t;
		}
		return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t.toString());
	}

	// ---- Keys ----

	/**
	 * Binds a key code to a game action, in the arrow table when arrows is set, else in the keypad table.
	 */
	private static void bindKey(boolean arrows, int keyCode, int action) {
		(arrows ? arrowKeyMap : keyActionMap).put(new Integer(keyCode), new Integer(action));
	}

	/**
	 * Sets a key in the live states and in this frame's snapshot: down reads as just pressed, up as idle.
	 */
	private static void setKeyState(int key, boolean down) {
		keyStates[key] = values[key] = (byte) (down ? 1 : 0);
	}

	/** True while the key is down in this frame's snapshot (also on the frame it went down). */
	static boolean isKeyHeld(int key) {
		return values[key] > 0;
	}

	/**
	 * Selects the row of allowedKeys that isAllowedKeyPressed accepts.
	 */
	private static void setInputMode(int mode) {
		inputMode = mode;
	}

	/**
	 * The touch pad and buttons show while the player has control (script commands 99 and 100).
	 */
	private static boolean touchControlsVisible() {
		return PlayerState.controlEnabled;
	}

	/**
	 * The d-pad highlight is off while the player is locked, since input is refused then.
	 */
	private static boolean isDpadHidden() {
		return PlayerState.locked;
	}

	/**
	 * Hands the controls back after a cinematic or a quick-time event: the player has control again and the touch
	 * buttons are laid out anew.
	 */
	private static void restoreControls() {
		PlayerState.controlEnabled = true;
		if (buttonController != null) {
			buttonController.requestLayout();
		}
	}

	// ---- Rotated drawing: logical (x, y, w, h) on the 800x480 layout is device (W - y - h, x, h, w), W =
	// Metrics.viewHeight ----

	/**
	 * Height of the clip: the logical one (the device width) when rotated, else the device height.
	 */
	static final int clipSize(Graphics graphics, boolean rotated) {
		return rotated ? graphics.getClipWidth() : graphics.getClipHeight();
	}

	static final void clipRect(Graphics graphics, int x, int y, int w, int h, boolean rotated) {
		if (rotated) {
			graphics.clipRect(Metrics.viewHeight - y - h, x, h, w);
		} else {
			graphics.clipRect(x, y, w, h);
		}
	}

	/**
	 * Outline covering x..x + w and y..y + h, like Graphics.drawRect, in rotated coordinates.
	 */
	static final void drawRect(Graphics graphics, int x, int y, int w, int h) {
		graphics.drawRect(Metrics.viewHeight - 1 - y - h, x, h, w);
	}

	/**
	 * Draws img at (x, y); rotated, img holds logical pixels and is turned onto the device with its top-left at
	 * the logical (x, y), else it is drawn as it is with the anchor.
	 */
	static final void drawImage(Graphics graphics, Image img, int x, int y, int anchor, boolean rotated) {
		if (rotated) {
			graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 5, Metrics.viewHeight - y - img.getHeight(), x, 20);
		} else {
			graphics.drawImage(img, x, y, anchor);
		}
	}

	/**
	 * Tiles the 50x50 colour image that cacheImage made last over the logical rectangle, so a translucent colour
	 * covers it. The clip is narrowed to the rectangle while tiling and restored after.
	 */
	static void fillArea(Graphics graphics, int x, int y, int w, int h) {
		int cx = graphics.getClipX(), cy = graphics.getClipY(), cw = graphics.getClipWidth(), ch = graphics.getClipHeight();
		int dx = Metrics.viewHeight - y - h;
		graphics.clipRect(dx, x, h, w);
		for (int i = 0; i < h; i += 50) {
			for (int j = 0; j < w; j += 50) {
				graphics.drawImage(colorImages[colorIndex], dx + i, x + j, 20);
			}
		}
		graphics.setClip(cx, cy, cw, ch);
	}

	/**
	 * drawRGB in device coordinates, as drawFiltered clips and places its pixels, cut to the clip and the screen
	 * (the host refuses pixels outside its screen); an empty area draws nothing.
	 */
	static final void drawPixels(Graphics graphics, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
		int left = Math.max(Math.max(x, graphics.getClipX()), 0);
		int top = Math.max(Math.max(y, graphics.getClipY()), 0);
		int right = Math.min(Math.min(x + w, graphics.getClipX() + graphics.getClipWidth()), instance.getWidth());
		int bottom = Math.min(Math.min(y + h, graphics.getClipY() + graphics.getClipHeight()), instance.getHeight());
		if (right > left && bottom > top) {
			graphics.drawRGB(rgb, offset + (top - y) * scan + left - x, scan, left, top, right - left, bottom - top, alpha);
		}
	}

	/**
	 * Draws w x h pixels (from offset, rows scan apart) whose top-left after the transform is at logical (x, y). The
	 * pixels are flipped and turned by transform (the draw flags of Metrics.transformPixels), turned onto the device,
	 * then pass the effects that effectFlags selects (drawFiltered); with none selected they are drawn as they are.
	 * alpha 0..255 first replaces the alpha of every visible pixel; -1 keeps it. Nothing is drawn unless draw.
	 */
	static final void drawPixelsTransformed(Graphics graphics, int[] rgb, int offset, int scan, int x, int y, int w, int h,
			boolean transparent, boolean antiAlias, int transform, int alpha, boolean draw) {
		int[] px = new int[w * h];
		for (int row = 0; row < h; row++) {
			System.arraycopy(rgb, offset + row * scan, px, row * w, w);
		}
		for (int i = px.length; alpha >= 0 && --i >= 0;) {
			if ((px[i] & 0xff000000) != 0) {
				px[i] = alpha << 24 | px[i] & 0xffffff;
			}
		}
		if ((transform & 4) != 0) {
			int t = w;
			w = h;
			h = t;
		}
		// The second transform is the display's quarter turn: the device pixels are h wide and w high.
		px = Metrics.transformPixels(Metrics.transformPixels(px, w, h, transform, null), h, w, 4, null);
		int dx = Metrics.viewHeight - y - h;
		int[] out = drawFiltered(graphics, px, dx, x, h, w, 0, transparent, antiAlias, draw);
		// Only the scaling effect (8192) draws by itself; otherwise null means that no effect applied.
		if (out == null && (effectFlags & 8192) == 0) {
			out = px;
		}
		if (draw && out != null) {
			drawPixels(graphics, out, 0, bufferWidth, dx, x, bufferWidth, bufferHeight, filteredAlpha);
		}
	}

	/**
	 * Blend mode 32: source and target added per channel, clamped at 255. The walk is blendPixels's.
	 */
	private static final void blendAdditive(int[] pixels, int srcRow, int srcOffset, int srcRowStep, int[] targetPixels, int row, int rowStep, int rowEnd, int pixelsPerRow, int srcPixelStep, int alpha) {
		blendChannels(0, pixels, srcRow, srcOffset, srcRowStep, targetPixels, row, rowStep, rowEnd, pixelsPerRow, srcPixelStep, alpha);
	}

	/**
	 * Blend mode 128: source times target per channel. A positive imgAlphaReplacement is the result's alpha instead
	 * of alpha.
	 */
	private static final void blendMultiply(int[] pixels, int srcRow, int srcOffset, int srcRowStep, int[] targetPixels, int row, int rowStep, int rowEnd, int pixelsPerRow, int srcPixelStep, int alpha, int imgAlphaReplacement) {
		blendChannels(1, pixels, srcRow, srcOffset, srcRowStep, targetPixels, row, rowStep, rowEnd, pixelsPerRow, srcPixelStep,
				imgAlphaReplacement > 0 ? imgAlphaReplacement : alpha);
	}

	/**
	 * Blend mode 256: source taken from target per channel, clamped at 0.
	 */
	private static final void blendSubtract(int[] pixels, int srcRow, int srcOffset, int srcRowStep, int[] targetPixels, int row, int rowStep, int rowEnd, int pixelsPerRow, int srcPixelStep, int alpha) {
		blendChannels(2, pixels, srcRow, srcOffset, srcRowStep, targetPixels, row, rowStep, rowEnd, pixelsPerRow, srcPixelStep, alpha);
	}

	// The walk of the blend modes (0 add, 1 multiply, 2 subtract); each result pixel gets alpha as its alpha
	private static void blendChannels(int mode, int[] pixels, int srcRow, int srcOffset, int srcRowStep, int[] targetPixels, int row, int rowStep, int rowEnd, int pixelsPerRow, int srcPixelStep, int alpha) {
		int target = 0;
		for (; row != rowEnd; row += rowStep) {
			int src = srcRow + srcOffset;
			for (int p = pixelsPerRow; p >= 0; p--) {
				int c1 = pixels[src];
				int c2 = targetPixels[target];
				int c = (alpha & 0xff) << 24;
				for (int shift = 0; shift < 24; shift += 8) {
					int s = c1 >> shift & 255;
					int t = c2 >> shift & 255;
					int v = mode == 0 ? s + t : mode == 1 ? s * t / 255 : t - s;
					c |= (v < 0 ? 0 : v > 255 ? 255 : v) << shift;
				}
				targetPixels[target++] = c;
				src += srcPixelStep;
			}
			srcRow += srcRowStep;
		}
	}

	/**
	 * tan of an angle of 0..ANGLE_90 (256 units per turn) in 8-bit fixed point, non-decreasing; the quarter turn
	 * itself gives Integer.MAX_VALUE.
	 */
	private static int tangentLookup(int angle) {
		return cot(ANGLE_90 - angle);
	}

	// ---- Sound ----

	/**
	 * Sound ids below 17 are music tracks (they need the music switch); 17 and up are effects.
	 */
	static boolean isMusic(int soundId) {
		return soundId >= 0 && soundId < 17;
	}

	/**
	 * Applies a change of the sound state (switches, pause, entering a load or a page): every channel stops at once,
	 * and the menu music may then be queued again (setMenuItem queues it once).
	 */
	static void updateAudio() {
		MediaEngine.processAll();
		dirty = false;
	}

	/**
	 * Draws frame of sprite spriteId at (x, y) in palette (-1 keeps the current one); the palette is restored after.
	 */
	static void notifySprite(int spriteId, int frame, int x, int y, int palette) {
		Metrics sprite = sprites[spriteId];
		if (sprite != null) {
			int old = sprite.getPalette();
			if (palette >= 0) {
				sprite.setPalette(palette);
			}
			sprite.drawFrame(screenGraphics, frame, x, y, 0, 0, 0);
			sprite.setPalette(old);
		}
	}
	// ---- Menus and lists ----

	/**
	 * Puts the list cursor on entry index, or on the first enabled entry after it, and builds the list sprites: the
	 * scroll arrows first and last (sheet 134, as the text pages draw them) and one row sprite (sheet 127) for each of
	 * the at most 3 visible entries.
	 */
	static void selectOption(int index) {
		selection = index >= 0 && index < itemCount ? index : 0;
		while ((flagList[selection] & 0x80000000) != 0 && selection < itemCount - 1) {
			selection++;
		}
		int shown = itemCount < 3 ? itemCount : 3;
		firstVisible = selection > shown - 1 ? selection - shown + 1 : 0;
		listSprites = new MediaEngine[shown + 2];
		listSprites[0] = new MediaEngine(sprites[134], 400, 0);
		listSprites[shown + 1] = new MediaEngine(sprites[134], 400, 0);
		for (int row = 1; row <= shown; row++) {
			listSprites[row] = new MediaEngine(sprites[CACHE_BUTTONS], 400, 0);
		}
		scrollArrows(true, false);
		scrollArrows(false, false);
		scrollList();
	}

	/**
	 * Gives every visible row sprite the look of the entry now shown in it, after firstVisible moved. Returns whether
	 * the rows were redone (false while the screen has no list sprites).
	 */
	static boolean scrollList() {
		if (listSprites == null) {
			return false;
		}
		for (int row = 1; row < listSprites.length - 1 && firstVisible + row - 1 < itemCount; row++) {
			int item = firstVisible + row - 1;
			setItemVisual(row, item == selection ? 1 : (flagList[item] & 0x80000000) != 0 ? 2 : 0, true);
		}
		return true;
	}

	/**
	 * Sets the up (listSprites[0]) or down (last) arrow: active plays its pressed sequence once (11 up, 14 down) after
	 * a scroll, otherwise it loops its idle one (10, 13). animateListSprites calls this again when the pressed one ends.
	 */
	static void scrollArrows(boolean up, boolean active) {
		if (listSprites != null) {
			listSprites[up ? 0 : listSprites.length - 1].setSequence((up ? 10 : 13) + (active ? 1 : 0), active ? 1 : -1);
		}
	}

	/**
	 * Row sprite slot shows state 0 normal, 1 selected, 2 disabled. Rows alternate between sequence groups 12 and 17
	 * (normal, +1 selected loop, +2 the move into it) and their disabled forms 22 and 27, as the level rows of
	 * buildLevelButtons. A row selected by a move plays +2 once; animateListSprites then loops +1. After a scroll
	 * the row takes its look at once.
	 */
	static void setItemVisual(int slot, int look, boolean scrolled) {
		if (listSprites == null || slot >= listSprites.length - 1) {
			return;
		}
		int base = (slot & 1) == 0 ? 12 : 17;
		if (look == 2) {
			listSprites[slot].setSequence(base + 10, -1);
		} else if (look == 1 && !scrolled) {
			listSprites[slot].setSequence(base + 2, 1);
		} else {
			listSprites[slot].setSequence(base + look, -1);
		}
	}

	/**
	 * Draws a list page: one row per entry of the list (at most itemCount, the entries setPath took), 68 px apart
	 * around y 282 (the touch rows ButtonController lays out for it), the entry text centred in font 119, palette 1
	 * on the cursor row and 2 on disabled entries, the row sprites of the visible window and the arrows where more
	 * entries lie beyond it.
	 */
	static void drawMenu(int[] items) {
		int count = items.length < itemCount ? items.length : itemCount;
		int top = 282 - count * 34;
		for (int i = 0; i < count; i++) {
			int y = top + i * 68;
			int row = i - firstVisible + 1;
			if (listSprites != null && row >= 1 && row < listSprites.length - 1) {
				listSprites[row].positionX = 400;
				listSprites[row].positionY = y;
				listSprites[row].apply();
			}
			sprites[CACHE_DIALOG].setPalette(i == selection ? 1 : (items[i] & 0x80000000) != 0 ? 2 : 0);
			sprites[CACHE_DIALOG].drawText(screenGraphics, getString(items[i] & 0xfffffff), 400, y, 17);
		}
		sprites[CACHE_DIALOG].setPalette(0);
		if (listSprites != null) {
			MediaEngine arrow = listSprites[0];
			arrow.positionX = 400;
			arrow.positionY = top - 40;
			if (firstVisible > 0) {
				arrow.apply();
			}
			arrow = listSprites[listSprites.length - 1];
			arrow.positionX = 400;
			arrow.positionY = top + count * 68;
			if (firstVisible + listSprites.length - 2 < itemCount) {
				arrow.apply();
			}
		}
	}

	/**
	 * Sets the top bit (disabled: the cursor skips it) of the entry with this id in the current list (setPath's copy),
	 * and with relayout lets ButtonController rebuild its buttons.
	 */
	static void hideMenuItem(int id, boolean relayout) {
		for (int i = 0; i < itemCount; i++) {
			if ((flagList[i] & 0xfffffff) == id) {
				flagList[i] |= 0x80000000;
			}
		}
		if (relayout) {
			resetScene();
		}
	}

	/**
	 * Options labels 8 (music, text 30) and 11 (sound, text 36) of layout 8 are drawn in their own palette: 0 while
	 * the setting is on, 2 (as disabled list entries) while it is off.
	 */
	static void updateOptionLabels() {
		layouts[8][8][8] = (short) (musicOn ? 0 : 2);
		layouts[8][11][8] = (short) (soundOn ? 0 : 2);
	}

	/** Set when a tap has already switched music or sound in place (optionsScreen). */
	private static boolean tapToggled;

	/**
	 * Options: the music (optionsKind 1) or sound (4) entry was confirmed with a key; it switches as a tap on it does
	 * (the touch branch of optionsScreen), and the settings are saved. A tap sends its key too, so it is not switched twice.
	 */
	static void toggleOption() {
		if (tapToggled) {
			tapToggled = false;
		} else if (optionsKind == 1) {
			if (musicOn) {
				resetHighlight();
			}
			musicOn = !musicOn;
			if (musicOn) {
				playSound(4, false);
			}
		} else if (optionsKind == 4) {
			soundOn = !soundOn;
			if (soundOn) {
				resetHighlight();
				playCue(19, 0);
			}
		}
		saveSettings();
	}

	/**
	 * The level select moved to another page: refresh the page's level icons and arrows (layout 9) and let
	 * ButtonController place its buttons for them.
	 */
	static void refreshLevelPage() {
		updatePageButtons();
		resetScene();
		canDraw = true;
	}

	/** Leaving the level select: a level press still animating must not start that level, and it reopens on page 0. */
	private void releaseLevelSelect() {
		pendingLevel = -1;
		pressedButton = -1;
		levelChosen = false;
		pageStart = 0;
	}

	/** Leaving the end credits with the more-games library ready: it is woken up for the teaser and its pages. */
	static void resumeScreen() {
		InputListener.setPaused(false);
	}

	/** Main-menu key selection, the button layout and the soft-key sprites changed: ButtonController rebuilds. */
	static void resetScene() {
		if (buttonController != null) {
			buttonController.requestLayout();
		}
	}

	/**
	 * Touch rectangle of step step of animation anim of sprite, drawn with its anchor at (x, y): rect = x, y, w, h of
	 * that frame's box. An absent sprite gives an empty rectangle at (x, y).
	 */
	static void computeFrameRect(Metrics sprite, int[] rect, int anim, int step, int x, int y) {
		int frame = sprite == null ? -1 : sprite.frameId(anim, step);
		rect[0] = x + (frame < 0 ? 0 : sprite.originX(frame));
		rect[1] = y + (frame < 0 ? 0 : sprite.originY(frame));
		rect[2] = frame < 0 ? 0 : sprite.frameWidth(frame);
		rect[3] = frame < 0 ? 0 : sprite.frameHeight(frame);
	}

	/** A GUI cell with no player (type 207 outside the menu layers): frame [6] of sheet spriteIds[[5]] at [2], [3]. */
	static void drawFrame(short[] cell) {
		drawFrame(Callback.spriteIds[cell[5]], cell[6], cell[2], cell[3]);
	}

	/** Time text "m:ss" of a count in ms, as the results screen shows it against its limit: 83500 gives "1:23". */
	static String formatTime(int ms) {
		int seconds = ms / 1000;
		return new StringBuffer().append(seconds / 60).append(seconds % 60 < 10 ? ":0" : ":").append(seconds % 60).toString();
	}

	// ---- Panels, texts and dialogs ----

	/**
	 * One frame of a menu panel, run at the end of each menu update. cursorState 1 opens it: cursorDelay grows to 300
	 * (the full width the screens draw with) in 200 ms. A close (cursorState -1 from the screen, or menuKind 4) runs
	 * it back from 300 to 0, and then menuKind 4 switches to loadingTarget when switching is allowed. menuKind 3 (the
	 * dialog keys answered) closes the confirm dialog, so the page reads resetRequested and dialogChoice.
	 */
	static void updateTransition(boolean allowSwitch) {
		// 2: a confirm dialog was just opened; ButtonController lays out its two buttons
		if (menuKind == 2) {
			menuKind = -1;
			resetScene();
		}
		// a close request whose target was switched to directly (handleSettings) is done
		if (menuKind == 4 && loadingTarget == state) {
			menuKind = -1;
		}
		if (menuKind == 3) {
			dialogOpen = false;
			menuKind = -1;
			canDraw = true;
			resetScene();
		}
		if (cursorState == -1 || menuKind == 4 && cursorState >= 0) {
			// -2: closing from full width
			cursorState = -2;
			cursorDelay = 300;
		}
		int step = timeDelta * 3 >> 1;
		if (cursorState == 1 && (cursorDelay += step) >= 300) {
			cursorDelay = 300;
			cursorState = 0;
		} else if (cursorState == -2 && (cursorDelay -= step) <= 0) {
			cursorDelay = 0;
			cursorState = 0;
			if (menuKind == 4 && allowSwitch) {
				menuKind = -1;
				setSwitchTarget(loadingTarget);
			}
		}
		if (cursorState != 0) {
			canDraw = true;
		}
	}

	/**
	 * Plays the press of soft-key sprite key (0 left/confirm, 1 right/back), as the pause page does by hand
	 * (sequences 3 and 4); paint puts the sprite back on its idle loop when it ends. The main menu is the first
	 * screen with soft keys, so the menu soft-key sprites are built here when there are none yet.
	 */
	static void startTransition(int key) {
		if (layers == null) {
			setupButtons(1);
		}
		if (layers[key] != null) {
			layers[key].setSequence(key == 0 ? 3 : 4, 1);
		}
	}

	/**
	 * The band of a dialog or text panel, panelHeight tall and centred on y 240: filled translucent (inside the
	 * current clip, so a growing clip reveals it) when fill is set, and edged by createBars' two bar sprites.
	 */
	static void drawPanel(boolean fill) {
		if (fill) {
			cacheImage(-868786325);
			fillArea(screenGraphics, 0, 480 - panelHeight >> 1, 800, panelHeight);
		}
		if (barSprites != null) {
			for (int i = 0; i < 2; i++) {
				if (barSprites[i] != null) {
					barSprites[i].apply();
				}
			}
		}
	}

	/**
	 * Sizes the panel for bodyText, already wrapped, in font 119 (118 with smallFont): its line count in linesOfText,
	 * and a height of the lines plus 20 px above and below, plus 150 px for the buttons of a two-choice dialog.
	 */
	static void layoutText(boolean smallFont) {
		Metrics font = sprites[smallFont ? 118 : 119];
		font.measureText(bodyText, null);
		linesOfText = Metrics.lineCount;
		panelHeight = linesOfText * (font.getLineHeight() + font.getLineSpacing()) + 40 + (dialogType == 1 ? 150 : 0);
	}

	/**
	 * Makes the text just wrapped (wrappedText) the open dialog's body: a two-choice dialog with choice, else a message
	 * that any confirm key closes; the cursor starts on the first button and the panel is sized.
	 */
	static void setTextMode(boolean choice) {
		bodyText = wrappedText;
		dialogType = choice ? 1 : 0;
		dialogChoice = 0;
		layoutText(false);
	}

	/** A text page's heading (43 about, 44 help). */
	static void prepareText(int id) {
		titleId = id;
	}

	/**
	 * Lays out a long text (help 165, credits 164 with the MIDlet version put in, a level's intro text): wrapped in
	 * font 118 into bodyText, its lines in textBreaks (and Metrics.lastBreaks) and their count in bodyLineCount.
	 */
	static void loadVersionText(String text) {
		String[] version = {midlet.getAppProperty("MIDlet-Version")};
		bodyText = formatString(sprites[CACHE_FONT].wrapText(text, 770), version);
		textBreaks = sprites[CACHE_FONT].layoutText(bodyText, 800, false);
		bodyLineCount = textBreaks[0];
	}

	/** Draws the three message lanes of a running dialog sequence (lane 2 is the wide one). */
	static void drawDialogs() {
		if (dialogVisible) {
			for (int lane = 0; lane < 3; lane++) {
				drawLane(lane);
			}
		}
	}

	/**
	 * Empties message lane i and parks it off screen at -240, where finished lanes slide to. The lane tables are made
	 * on first use.
	 */
	static void resetSlotIndex(int i) {
		if (laneTimers == null) {
			laneTimers = new int[3];
			laneStates = new int[3];
			laneTargets = new int[3];
			laneOffsets = new int[3];
			laneWidths = new int[3];
			laneHeights = new int[3];
			laneColors = new int[3];
			dialogStates = new int[3];
			iconIds = new int[3];
			laneShapes = new short[3][];
			bankTable = new short[][] {new short[1], new short[1], new short[1]};
		}
		dialogStates[i] = -1;
		iconIds[i] = -1;
		laneTimers[i] = laneStates[i] = laneTargets[i] = laneHeights[i] = laneColors[i] = 0;
		laneOffsets[i] = laneWidths[i] = -240;
	}

	/** The overlay band of state 16 (its height opens to 240): its sprite hangs from the band's lower edge. */
	static void drawOverlay() {
		if (overlayLayer != null) {
			overlayLayer.positionX = 400;
			overlayLayer.positionY = overlayHeight;
			overlayLayer.apply();
		}
	}

	/** Clears effect bit n that beginSpriteEffect set (the alpha effect 12, the scale effect 13) after the sprite is drawn. */
	static final void endSpriteEffect(int n, boolean b) {
		effectFlags &= ~(1 << n);
		effectMask &= ~(1 << n);
	}

	// ---- Screen transitions (transitionType, stepped by transitionFrame from transitionLength down) ----

	/** A transition at full cover: the whole screen black. */
	private static void finishTransition() {
		screenGraphics.setColor(0);
		fillRectFromRight(screenGraphics, 0, 0, 800, 480);
	}

	/**
	 * Types 5/6 (across, from the left) and 27/28 (down, from the top): the even type (reverse) uncovers, so its black
	 * shrinks as transitionFrame counts down; the odd one covers. Both are full on their covered frame.
	 */
	private static void drawWipe(Graphics graphics, boolean vertical, boolean reverse) {
		if (reverse && transitionFrame == transitionLength || !reverse && transitionFrame == 1) {
			finishTransition();
		} else {
			int covered = reverse ? transitionFrame : transitionLength - transitionFrame;
			int length = transitionLength - (reverse ? 0 : 1);
			graphics.setColor(0);
			if (vertical) {
				fillRectFromRight(graphics, 0, 0, 800, covered * 480 / length);
			} else {
				fillRectFromRight(graphics, 0, 0, covered * 800 / length, 480);
			}
		}
		int remaining;
		transitionFrame = remaining = transitionFrame - 1;
		if (remaining <= 0) {
			transitionType = -1;
		}
	}

	/** Types 12 (covers) and 13 (uncovers): a black panel slides in from the right edge. */
	private static void drawSlideTransition(Graphics graphics) {
		if (transitionType == 13 && transitionFrame == transitionLength || transitionType == 12 && transitionFrame == 1) {
			finishTransition();
		} else {
			int covered = transitionType == 13 ? transitionFrame : transitionLength - transitionFrame;
			int width = covered * 800 / (transitionLength - (transitionType == 12 ? 1 : 0));
			graphics.setColor(0);
			fillRectFromRight(graphics, 800 - width, 0, width, 480);
		}
		int remaining;
		transitionFrame = remaining = transitionFrame - 1;
		if (remaining <= 0) {
			transitionType = -1;
		}
	}

	/** Types 15 (covers) and 16 (uncovers): eight blinds of 60 px close from their tops. */
	private static void drawBlindsTransition(Graphics graphics) {
		if (transitionType == 16 && transitionFrame == transitionLength || transitionType == 15 && transitionFrame == 1) {
			finishTransition();
		} else {
			int covered = transitionType == 16 ? transitionFrame : transitionLength - transitionFrame;
			int height = covered * 60 / (transitionLength - (transitionType == 15 ? 1 : 0));
			graphics.setColor(0);
			for (int blind = 0; blind < 8; blind++) {
				fillRectFromRight(graphics, 0, blind * 60, 800, height);
			}
		}
		int remaining;
		transitionFrame = remaining = transitionFrame - 1;
		if (remaining <= 0) {
			transitionType = -1;
		}
	}

	/**
	 * Type 33 (covers): the screen turns black in 40 px squares, a fixed scattered order of the 20 x 12 grid (cell k
	 * is the (k * 97 % 240)-th to go), until all are black on the last frame.
	 */
	private static void drawPixelTransition(Graphics graphics) {
		if (transitionFrame == 1) {
			finishTransition();
		} else {
			int count = (transitionLength - transitionFrame) * 240 / (transitionLength - 1);
			graphics.setColor(0);
			for (int cell = 0; cell < 240; cell++) {
				if (cell * 97 % 240 < count) {
					fillRectFromRight(graphics, cell % 20 * 40, cell / 20 * 40, 40, 40);
				}
			}
		}
		int remaining;
		transitionFrame = remaining = transitionFrame - 1;
		if (remaining <= 0) {
			transitionType = -1;
		}
	}

	/** Type 29: the view jolts up and down, up to 8 px and less on each frame, until transitionFrame runs out. */
	private static void drawShake() {
		int amount = transitionLength > 0 ? 8 * transitionFrame / transitionLength : 0;
		PlayerState.cameraY += ((transitionFrame & 1) == 0 ? amount : -amount) << 8;
		int remaining;
		transitionFrame = remaining = transitionFrame - 1;
		if (remaining <= 0) {
			transitionType = -1;
		}
	}

	// ---- Script and gameplay hooks ----

	/** A cutscene skip is running (updateSlots steps the slots until no slot holds the skipped cinematic). */
	private static boolean skipActive;
	/** Cleared when a skip starts. */
	private static boolean actionPending;

	/**
	 * Starts cinematic id (entry 1 of the level pack, see loadCinematicData) in the first free of the 5 slots: its
	 * tracks run from their first step with their actors; nothing is queued after it. A skippable one may be skipped
	 * with key 18 (cinematicId, as script command 59 offers it).
	 */
	static void startCinematic(int id, boolean skippable) {
		if (id < 0 || levelShortOffsets == null || id >= levelShortOffsets.length - 1) {
			return;
		}
		for (int slot = 0; slot < 5; slot++) {
			if (channelTrack[slot] == -1) {
				channelTrack[slot] = id;
				channelFlag[slot] = -1;
				channelTimer[slot] = levelShortOffsets[id];
				channelTime[slot] = levelShortOffsets[id + 1] - levelShortOffsets[id];
				for (int track = channelTimer[slot]; track < channelTimer[slot] + channelTime[slot]; track++) {
					scriptPos[track] = track == 0 ? 0 : scriptEnd[track - 1];
					trackTime[track] = 0;
					sectionLoaded[track] = true;
					actors[track] = shortData[track] < 0 ? null : PlayerState.getActorById(shortData[track]);
				}
				if (skippable) {
					cinematicId = id;
				}
				return;
			}
		}
	}

	/** Runs script event id at once: starts it and steps its slot in this same frame, so its first commands act now. */
	static void runEvent(int id) {
		startCinematic(id, false);
		int saved = currentSlot;
		for (int slot = 0; slot < 5; slot++) {
			if (channelTrack[slot] == id && id >= 0) {
				currentSlot = slot;
				updateCinematic();
				break;
			}
		}
		currentSlot = saved;
	}

	/** Script command 105: the special attack becomes available (its button shows once the energy is full). */
	static void runSpecialAction() {
		specialReady = true;
		resetScene();
	}

	/**
	 * The player has no health left: the cinematic slots stop, and state 16's respawn sequence starts once (a black
	 * fade held 1000 ms, the respawn, then the fade back, see fadeState).
	 */
	static void finishGame() {
		if (fadeState == 0) {
			clearGameState();
			fadeState = 1;
			fadeTimer = 0;
			fadeOut = false;
			fadeDuration = 1000;
			fadeTarget = 65;
		}
	}

	/** A cutscene skip starts: what the cutscene put on screen goes (its dialog rows, the QTE, sprite effects 12/13). */
	static void clearEffects() {
		dialogVisible = false;
		cinematicStep = 0;
		qteActive = false;
		endSpriteEffect(12, false);
		endSpriteEffect(13, false);
	}

	/** Level (loading step 22) or intro teardown: every cinematic slot is freed, and no skip, queued cinematic or message is left. */
	static void clearGameState() {
		if (channelTrack != null) {
			for (int slot = 0; slot < 5; slot++) {
				if (channelTrack[slot] >= 0) {
					resetTask(slot);
				}
				channelFlag[slot] = -1;
			}
		}
		cinematicId = -1;
		qteActive = false;
		dialogVisible = false;
		cinematicStep = 0;
	}

	/** Step 152 put the next level's load list in place: the bar counts that list from the start. */
	static void countItems() {
		resourceWeight = 0;
		computeLoadWeight();
		loadProgress = 0;
	}

	/**
	 * Step 152, next level: the loading page is set up as entering state 4 does for a level load: the intro text's
	 * height (bodyLineCount lines of font 118), the panel fade from 240, the bar phase, no effects left over.
	 */
	static void prepareLevel() {
		Metrics font = sprites[CACHE_FONT];
		textHeight = bodyLineCount * font.getLineHeight() + (bodyLineCount - 1) * font.getLineSpacing();
		panelAlpha = 240;
		loadingPhase = 0;
		PlayerState.resetEffects();
	}
	/**
	 * MIME type name of each sound type, entry i of pack "/0" for type i. MediaEngine keeps
	 * the type of every sound and asks mimeTypeOf for its name when it builds a player.
	 */
	private static String[] mimeNames;

	/**
	 * Decodes numBits bits, most significant first, through the probability tree at base. The
	 * node index starts at 1 and doubles with each bit, so the leading 1 is taken off the result.
	 */
	private static int decodeBitTree(int base, int numBits) {
		int node = 1;
		for (int i = 0; i < numBits; i++) {
			node = (node << 1) + decodeBit(base + node);
		}
		return node - (1 << numBits);
	}

	/**
	 * Reads one text table: u16 table id, u16 string count, the byte length of each string as
	 * u16, then the UTF-8 bytes of all strings. Returns the table id, or -1 if the read fails.
	 */
	private static int readChunk(InputStream is) {
		try {
			int id = readShort(is);
			int count = readShort(is);
			int[] offsets = new int[count + 1];
			for (int i = 0; i < count; i++) {
				offsets[i + 1] = offsets[i] + readShort(is);
			}
			chunkData[id] = new byte[offsets[count]];
			readFully(is, chunkData[id], 0, offsets[count]);
			chunkTables[id] = offsets;
			chunkSizes[id] = count;
			return id;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Returns record 1 of the named store, the only record saveRecord writes, or null when the
	 * store is empty or cannot be read.
	 */
	private static byte[] readSaveData(String name) {
		byte[] data = null;
		try {
			openRecordStore(name);
			if (recordStore.getNumRecords() > 0) {
				data = recordStore.getRecord(1);
			}
		} catch (RecordStoreException e) {
			// an unreadable store counts as no save
		}
		closeRecordStore();
		return data;
	}

	/**
	 * Loads the sound type names of pack path ("/0"), once; the sounds of "/4" are of type 0.
	 */
	private static void loadPackedData(String path) {
		if (mimeNames == null) {
			loadResource(path);
			mimeNames = new String[headerId];
			for (int i = 0; i < mimeNames.length; i++) {
				mimeNames[i] = new String(loadCompressedData(i));
			}
			releaseResources();
		}
	}

	static String mimeTypeOf(int type) {
		return mimeNames[type];
	}

	/**
	 * Reads entry 1 of a level pack, the cinematic scripts: u8 cinematic count C, C x u8 track
	 * count, per track u8 type, u8 flags, s16 actor id and u16 byte length, then the steps of
	 * every track back to back. Track t runs in rawData from scriptEnd[t - 1] (0 for the first)
	 * to scriptEnd[t]; cinematic c owns tracks levelShortOffsets[c] to levelShortOffsets[c + 1] - 1.
	 * No track runs and no channel is busy afterwards.
	 */
	private static void loadCinematicData(byte[] data) {
		int count = data[0] & 0xff;
		levelShortOffsets = new short[count + 1];
		for (int c = 0; c < count; c++) {
			levelShortOffsets[c + 1] = (short) (levelShortOffsets[c] + (data[c + 1] & 0xff));
		}
		int tracks = levelShortOffsets[count];
		trackTypes = new byte[tracks];
		slotFlags = new byte[tracks];
		shortData = new short[tracks];
		scriptEnd = new int[tracks];
		int pos = count + 1;
		int end = 0;
		for (int t = 0; t < tracks; t++, pos += 6) {
			trackTypes[t] = data[pos];
			slotFlags[t] = data[pos + 1];
			shortData[t] = readShort(data, pos + 2);
			end += readShort(data, pos + 4) & 0xffff;
			scriptEnd[t] = end;
		}
		rawData = new byte[end];
		System.arraycopy(data, pos, rawData, 0, end);
		scriptPos = new int[tracks];
		for (int t = 0; t < tracks; t++) {
			scriptPos[t] = -1;
		}
		trackTime = new int[tracks];
		trackRemaining = new int[tracks];
		trackStep = new int[tracks];
		accX = new int[tracks];
		accY = new int[tracks];
		startX = new int[tracks];
		startY = new int[tracks];
		prevPos = new int[tracks];
		actors = new PlayerState[tracks];
		activeTracks = new PlayerState[tracks];
		sectionLoaded = new boolean[tracks];
		channelTrack = new int[5];
		channelTime = new int[5];
		channelTimer = new int[5];
		for (int i = 0; i < 5; i++) {
			channelTrack[i] = -1;
		}
	}

	/**
	 * Label element: after the common params, s16 width [5] and height [6], u8 font [7],
	 * palette [8], horizontal [9] and vertical [10] alignment and [11], then s16 range [12] and
	 * drift [13], [14] as drawLabel reads them; 15 bytes, as elementParamSize(204) gives.
	 */
	private static int parseElement204(byte[] data, int start, short[] params) {
		int pos = readHeader(data, start, params);
		params[5] = readShort(data, pos);
		params[6] = readShort(data, pos + 2);
		for (int i = 7; i <= 11; i++) {
			params[i] = (short) (data[pos + i - 3] & 0xff);
		}
		params[12] = readShort(data, pos + 9);
		params[13] = readShort(data, pos + 11);
		params[14] = readShort(data, pos + 13);
		return pos + 15;
	}

	/**
	 * Drops sprite id, held by resource slot, once no one holds it; with forget the slot also
	 * gives up its id, so findKeyIndex no longer finds it.
	 */
	private static void unloadResource(int slot, int id, boolean forget) {
		refCounts[slot] = 0;
		sprites[id] = null;
		if (forget) {
			keys[slot] = -1;
		}
	}

	// Setter of getLevelValue; a layer that is not loaded is left alone
	private static void setTileValue(int layer, int item, int field, int value) {
		if (layouts[layer] != null) {
			layouts[layer][item][field] = (short) value;
		}
	}
}
