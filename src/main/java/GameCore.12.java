import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game state is held in static fields, and the methods here read and change those statics
 * directly.
 */
public final class GameCore extends Canvas implements Runnable, Callback {
    public static int currentLevel;
    private static boolean dirty;
    private static boolean aborted;
    public static int cycleTimer;
    private static boolean bonusUnlocked;
    private static long lastTime;
    public static PlayerState currentStage2;
    static GameCore instance;
    static Random random;
    static MediaEngine currentLayer;
    public static boolean busy;
    private static byte[] cinematicData;
    private static Image[] images;
    public static Metrics[] sprites;
    private static boolean[] toggles;
    private static int subSteps;
    private static int tickCount;
    private static int loadStep;
    private static boolean tilesetsReady;
    static int soundSetting;
    private static int savedSlot;
    private static int currentLevel2;
    private static int mapWidth;
    private static int mapHeight;
    private static int[] sineTable;
    private static int[] logTable;
    private static int currentCell;
    public static int savedStatus;
    private static String bodyText;
    private static MediaEngine[] mediaEngines;
    private static int cinematicPhase;
    private static int scorePhase;
    private static int phaseTarget;
    private static long timerStart;
    private static MediaEngine closeButton;
    private static MediaEngine focusSprite;
    public static int[] actionQueue;
    private static MediaEngine auxEngine;
    public static boolean gameOver;
    public static int state;
    public static boolean showRightOverlay;
    static int unlockedLevels;
    public static boolean backRequested;
    public static int cooldown2;
    private static MediaEngine largeSpriteA;
    public static int levelIndex;
    private static MediaEngine hudBar;
    public static boolean menuOpen2;
    static int counter;
    public static int selection;
    public static boolean cinematicRunning;
    public static boolean blocked;
    public static boolean active;
    public static boolean toggled;
    public static boolean fullscreen;
    public static int frameCounter3;
    public static Graphics screenGraphics = null;
    static int screenWidth = 800;
    static int screenHeight = 480;
    private static Image cachedImage;
    private static Metrics[] menuItems2;
    public static int[] opcodeFlags;
    public static int[] opcodeMasks;
    private static int[] featureFlags;
    public static int currentMode;
    public static boolean igpEnabled;
    public static boolean altLayout;
    private static int[] gameplayTypes;
    private static final String[] resourcePaths;
    private static byte[][] tilesetSpriteIds;
    private static int[][] tilesetFrames;
    private static byte[] orderTable;
    private static byte[] charTable;
    private static int[] edgeTable;
    private static final int[] indexAlias;
    private static int[] zeroTable;
    static short[][][] layoutTable;
    private static short[][][] cellStatesBackup;
    private static Metrics[] menus;
    static MediaEngine[] menuItems;
    private static boolean canSave;
    public static int highlight;
    static int lastTurn;
    private static long elapsedMillis;
    static int deathFlashTimer;
    static boolean deathFlashActive;
    public static boolean gameOver2;
    private static int[] digitKeys;
    private static int rowNext;
    static int fadeAlpha;
    public static int scaleNumerator;
    public static int scaleDenominator;
    private static byte savedOption;
    public static int scaleMode;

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
                if (menuOpen2) {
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
                        // edgeTable is a flat list of (sprite index, request mask) pairs, so only
                        // even positions hold indices. Sprites listed there survive this step.
                        // Indices 117 and up (fonts 118 and 119, and 126, 127, 129, 134) are
                        // outside this loop and are never released here.
                        for (int p = 0; p < (edgeTable.length >> 1); p++) {
                            if (idx == edgeTable[p << 1]) {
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
                clearHelpSprites();
                clearSettingsSprites();
                PlayerState.resetAll();
                System.gc();
                System.gc();
                return;
            case 21:
                setMessage("RELEASING TILESETS");
                MediaEngine.initChannel(0);
                MediaEngine.initChannel(1);
                MediaEngine.initChannel(2);
                PlayerState.tileGrid = null;
                for (int j = 0; j < menuItems2.length; j++) {
                    if (menuItems2[j] != null) {
                        menuItems2[j].release();
                        menuItems2[j] = null;
                    }
                }
                System.gc();
                return;
            case 22:
                setMessage("RELEASING ACTORS");
                resetIfMenuReady();
                PlayerState.releaseResources();
                PlayerState.player = null;
                currentStage2 = null;
                PlayerState.cursor2 = null;
                PlayerState.active2 = true;
                PlayerState.clampToBounds = false;
                PlayerState.slots = null;
                PlayerState.leader2 = null;
                PlayerState.bossRef = null;
                PlayerState.rival = null;
                PlayerState.cursor = null;
                PlayerState.timeLeft = -1;
                PlayerState.timeLimit = -1;
                PlayerState.attacking2 = false;
                PlayerState.bossMode = false;
                PlayerState.spawnLocked = true;
                deathFlashTimer = 0;
                deathFlashActive = false;
                PlayerState.aiming = false;
                PlayerState.blocked2 = false;
                gameOver2 = false;
                resetLoading();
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
                if (sprites[118] == null) {
                    sprites[118] = createSpriteFlagged(1, 31, false, false, true);
                    sprites[118].setFrame(0);
                }
                if (sprites[119] == null) {
                    sprites[119] = createSpriteFlagged(0, 63, false, false, true);
                    sprites[119].setFrame(1);
                }
                return;
            case 32:
                setMessage("CHARACTER MAPPING TABLE");
                // Requires both font sprites from step 31; they share the same map.
                short[] charMap = (short[]) loadObject(2);
                sprites[118].setCharMap(charMap);
                sprites[119].setCharMap(charMap);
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
                // Marks every sprite listed in edgeTable as requested, with its paired mask.
                // Example: a pair at positions 4 and 5 sets opcodeFlags[edgeTable[4]] to 1 and
                // opcodeMasks[edgeTable[4]] to edgeTable[5].
                for (int x = 0; x < (edgeTable.length >> 1); x++) {
                    opcodeFlags[edgeTable[x << 1]] = 1;
                    opcodeMasks[edgeTable[x << 1]] = edgeTable[(x << 1) + 1];
                }
                initFlags();
                return;
            case 35:
                setMessage("READING JAD PARAMS");
                return;
            case 36:
                setMessage("PICKING NEXT STATE");
                cooldown2 = 5;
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
                // busy set.
                if (save == null || save.length < 12 || save[0] != 2) {
                    busy = true;
                    resetState(true);
                } else {
                    savedSlot = save[1];
                    canSave = save[2] == 1;
                    bonusUnlocked = save[4] == 1;
                    savedStatus = save[7];
                    busy = save[8] == 1;
                    scaleMode = save[9];
                    fullscreen = save[11] == 1;
                    unlockedLevels = save[6];
                    savedOption = save[10];
                    savedSlot = zeroTable[0];
                    try {
                        // A volume that cannot be applied is ignored, so the settings already read
                        // are kept.
                        MediaEngine.setMasterVolume(save[3]);
                    } catch (Exception e) {
                    }
                }
                // Both paths end with savedSlot taken from zeroTable[0], so the value read from
                // save[1] does not outlast this step.
                savedSlot = zeroTable[0];
                return;
            case 39:
                setMessage("LOADING SOUNDS");
                loadPackedData("/0");
                tickCount = 0;
                return;
            case 40:
                layoutTable = new short[60][][];
                cellStatesBackup = new short[60][][];
                for (int m = 0; m < 60; m++) {
                    layoutTable[m] = null;
                    cellStatesBackup[m] = null;
                }
                menus = new Metrics[5];
                for (int n = 0; n < 5; n++) {
                    menus[n] = null;
                }
                menuItems = null;
                loadLayer(0, true);
                loadLayer(2, true);
                loadLayer(4, true);
                loadLayer(3, true);
                loadLayer(6, true);
                loadLayer(7, true);
                loadLayer(8, true);
                loadLayer(9, true);
                loadLayer(10, true);
                loadLayer(11, true);
                loadLayer(12, true);
                loadLayer(13, true);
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
                loadLevelData(levelData);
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
                opcodeFlags[15] = 1;
                opcodeMasks[15] = 1;
                opcodeFlags[92] = 1;
                opcodeMasks[92] = 1;
                opcodeFlags[22] = 1;
                opcodeMasks[22] = 1;
                opcodeFlags[24] = 1;
                opcodeMasks[24] = 1;
                opcodeFlags[46] = 1;
                opcodeMasks[46] = 1;
                opcodeFlags[89] = 1;
                opcodeMasks[89] = 1;
                initFlags();
                // These per-mode masks come after initFlags() and replace the mask of 1 set above.
                // A mask of 2 makes loadSpriteRequest pick frame 1.
                if (currentMode == 6) {
                    opcodeMasks[91] = 2;
                    opcodeMasks[105] = 2;
                }
                if (currentMode == 4) {
                    opcodeMasks[110] = 2;
                }
                if (currentMode == 8) {
                    opcodeMasks[8] = 2;
                }
                loadStep = 0;
                return;
            case 46:
                setMessage("LOADING TILESET SPRITES");
                if (menuOpen2) {
                    loadTilesetSprites(11);
                } else {
                    loadTilesetSprites(currentMode);
                }
                return;
            case 47:
                setMessage("LOADING TILESETS");
                MediaEngine.allocateChannels(800, 480, 40, 40);
                // gameOver and showRightOverlay are set by loadTilesetSprites in step 46 and say
                // whether layers 0 and 1 have a tileset sprite, so step 46 must run before this
                // one.
                if (gameOver) {
                    MediaEngine.loadObject(0, loadCompressedData(2), loadCompressedData(3), loadCompressedData(4), menuItems2[0], 0, 16, 1, 1, true);
                    if (menuItems2[2] != null) {
                        Metrics[] sets = new Metrics[]{menuItems2[0], menuItems2[2]};
                        Metrics[] sets2 = sets;
                        MediaEngine.setFrameSets(0, sets2.length, sets2);
                    }
                }
                if (showRightOverlay) {
                    MediaEngine.loadObject(1, loadCompressedData(5), loadCompressedData(6), loadCompressedData(7), menuItems2[1], 0, 16, 1, 1, true);
                }
                MediaEngine.loadObjectDefault(2, loadCompressedData(8), loadCompressedData(9), loadCompressedData(10), menuItems2[3], false, 16, 1, 1);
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
                // Sounds are loaded only when actionQueue is the same array object as
                // gameplayTypes, which step 152 assigns. tickCount starts from the 0 set in step
                // 39, and one sound is stored per call until 56 are done.
                if (actionQueue == gameplayTypes) {
                    try {
                        loadPackedData("/0");
                        loadResource("/4");
                        MediaEngine.storeSoundData(loadCompressedData(tickCount), soundSetting, tickCount, false, 1);
                        tickCount++;
                    } catch (Exception e2) {
                        // A sound that fails to load still advances tickCount, so one bad entry
                        // cannot hold the step at the same index.
                        tickCount++;
                    }
                    if (tickCount != 56) {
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
                if (sprites[60] == null) {
                    sprites[60] = createSpriteDefault(60, 1, true, true);
                }
                return;
            case 146:
                loadChunk("/EN", orderTable[currentMode - 1]);
                return;
            case 147:
                releaseResources();
                if (sprites[0] != null) {
                    loadResource("/21");
                    // A pack is opened only for a sprite that already exists, and it is released
                    // before the next one is opened.
                    for (int u = 0; u < 8; u++) {
                        sprites[0].setPart(u, loadCompressedData(u));
                    }
                    releaseResources();
                }
                if (sprites[8] != null) {
                    loadResource("/22");
                    for (int v = 0; v < 2; v++) {
                        sprites[8].setPart(v, loadCompressedData(v));
                    }
                    releaseResources();
                }
                if (sprites[42] != null) {
                    loadResource("/23");
                    for (int w = 0; w < 2; w++) {
                        sprites[42].setPart(w, loadCompressedData(w));
                    }
                    releaseResources();
                }
                return;
            case 148:
                loadResource("/5");
                return;
            case 149:
                sprites[127] = createSpriteDefault(7, 1, true, true);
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
                // The index stops at the last entry of indexAlias; once there, this step does
                // nothing. currentMode is 1-based, matching the currentMode - 1 lookups in
                // resourcePaths and orderTable.
                if (currentLevel2 < indexAlias.length - 1) {
                    actionQueue = gameplayTypes;
                    currentCell = 0;
                    currentLevel2++;
                    currentMode = indexAlias[currentLevel2];
                    int nameId = digitKeys[currentLevel2];
                    loadVersionText(new StringBuffer(getString(nameId)).toString());
                    countItems();
                    prepareLevel();
                    return;
                }
                return;
            case 153:
                loadSpriteRequest(edgeTable[loadStep << 1]);
                loadStep++;
                // This step shares loadStep with step 140 and reads edgeTable as (sprite index,
                // mask) pairs. aborted stays true until every pair has been requested, and
                // subSteps is set to the pair count.
                if ((loadStep << 1) < edgeTable.length) {
                    aborted = true;
                    subSteps = edgeTable.length >> 1;
                } else {
                    aborted = false;
                }
                menuOpen2 = true;
                return;
            case 154:
                setMessage("RELOAD SOUND");
                for (int t = 0; t < charTable.length; t++) {
                    MediaEngine.releaseSoundData(charTable[t]);
                    MediaEngine.loadSoundByName("/4", charTable[t], false);
                }
                return;
            case 155:
                loadResource("/18");
                byte[] levelData2 = loadCompressedData(0);
                byte[] cinData2 = loadCompressedData(1);
                loadLevelData(levelData2);
                loadCinematicData(cinData2);
                PlayerState.createByType(13, new int[]{0, 0, 999, -100});
                gameOver = false;
                showRightOverlay = false;
                menuOpen2 = true;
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
            if (((state == 17 && frameCounter3 == 2 && canSave) || (state == 42 && cinematicPhase == 2 && canSave))
                    && System.currentTimeMillis() - elapsedMillis >= 3000L && !MediaEngine.isPlaying(0)) {
                queueCommand(0, false);
                elapsedMillis = System.currentTimeMillis();
            }
        } catch (Exception e) {
        }
        try {
            // Applies only in modes 5 and 8 during state 16, and also waits while sound 3 is
            // current on channel 0.
            if ((currentMode == 5 || currentMode == 8) && canSave && state == 16
                    && System.currentTimeMillis() - elapsedMillis >= 3000L && !MediaEngine.isPlaying(0)
                    && MediaEngine.getCurrentSound(0) != 3) {
                queueCommand(55, false);
                elapsedMillis = System.currentTimeMillis();
            }
        } catch (Exception e2) {
        }
    }

    /**
     * mode is 1-based. A negative id in tilesetSpriteIds means that layer is absent, and gameOver
     * and showRightOverlay record whether layers 0 and 1 exist. The request mask 1 << frameIdx
     * matches the frame set afterwards: frameIdx 2 gives mask 4 and frame 2.
     */
    private static void loadTilesetSprites(int mode) {
        // Sprite slot 3 is created once and reused across modes.
        if (menuItems2[3] == null) {
            menuItems2[3] = createSpriteDefault(0, 1, true, true);
        }
        byte typeA = tilesetSpriteIds[mode - 1][0];
        gameOver = typeA >= 0;
        int frameIdx = tilesetFrames[mode - 1][0];
        if (gameOver) {
            menuItems2[0] = createSpriteDefault(typeA, 1 << frameIdx, true, true);
            menuItems2[0].setFrame(frameIdx);
        }
        byte typeB = tilesetSpriteIds[mode - 1][1];
        int frameIdx2 = tilesetFrames[mode - 1][1];
        showRightOverlay = typeB >= 0;
        if (showRightOverlay) {
            // both layers may share one sprite
            if (typeB == typeA) {
                // When the sprite is shared, layer 1 keeps the frame chosen for layer 0, and
                // frameIdx2 is not applied.
                menuItems2[1] = menuItems2[0];
            } else {
                menuItems2[1] = createSpriteDefault(typeB, 1 << frameIdx2, true, true);
                menuItems2[1].setFrame(frameIdx2);
            }
        }
        byte typeC = tilesetSpriteIds[mode - 1][2];
        if (typeC >= 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("loadTilesetSprite SPR_MAP_BG_2 ").append(typeC);
            menuItems2[2] = createSpriteDefault(typeC, 1, true, true);
        }
    }

    private static void resetHighlight() {
        if (canSave) {
            lastTurn = -1;
            MediaEngine.stopChannel(0);
            highlight = -1;
        }
    }

    private static void loadSpriteRequest(int idx) {
        // Only indices that are flagged as requested and not yet created are built, so calling
        // this again for the same index does nothing.
        if (opcodeFlags[idx] != 1 || sprites[idx] != null) {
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
        sprites[idx] = createSpriteFlagged(idx, opcodeMasks[idx], flipX, flipY, special);
        // select the lowest bit set in the request mask
        int bit = 0;
        // opcodeMasks[idx] must be non-zero whenever opcodeFlags[idx] is 1, or this loop never
        // ends. Example: mask 6 (binary 110) stops at bit 1, so frame 1 is selected.
        while ((opcodeMasks[idx] >> bit & 1) == 0) {
            bit++;
        }
        sprites[idx].setFrame(bit);
    }

    private static void resetIfMenuReady() {
        if (isMenuKey(MediaEngine.getCurrentSound(0))) {
            resetHighlight();
        }
    }

    /**
     * Rebuilds each cell of a layer as a fresh array from cellStatesBackup. Each cell keeps 5
     * fixed fields plus the extra parameters that its type in field 0 calls for. Later writes into
     * layoutTable therefore leave the backup untouched.
     */
    private static void buildLayerCells(int layerIndex) {
        int cellIdx = cellStatesBackup[layerIndex].length - 1;
        while (cellIdx >= 0) {
            int cellSize = 5 + extraParamCount(cellStatesBackup[layerIndex][cellIdx][0]);
            layoutTable[layerIndex][cellIdx] = new short[cellSize];
            for (int fi = cellSize - 1; fi >= 0; fi--) {
                layoutTable[layerIndex][cellIdx][fi] = cellStatesBackup[layerIndex][cellIdx][fi];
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
            sprites[118].drawText(screenGraphics, new StringBuffer(getString(3090)).toString(), 790, 340, 40);
            sprites[119].setFrame(1);
            sprites[119].drawText(screenGraphics, new StringBuffer().append(PlayerState.frameCounter3 * 10).append("/").toString(), 745, 375, 40);
            sprites[118].drawText(screenGraphics, "200", 790, 380, 40);
            // The popup shows -10 while largeSpriteA plays sequence 40, and +10 for any other
            // sequence.
            if (scorePhase == 5 && cinematicRunning && !largeSpriteA.isDone()) {
                if (largeSpriteA.sequence == 40) {
                    sprites[119].setFrame(2);
                    sprites[119].drawText(screenGraphics, new StringBuffer().append("").append(-10).toString(), 400, 294, 33);
                } else {
                    sprites[119].drawText(screenGraphics, new StringBuffer().append("+").append(10).toString(), 400, 294, 33);
                }
            }
        } else if (PlayerState.debugMode && state == 16 && randomInRange(0, 10) < 2) {
            int savedX = PlayerState.player.posX;
            int savedY = PlayerState.player.posY;
            PlayerState.player.posX = currentStage2.posX + randomInRange(0, 0x32000);
            PlayerState.player.posY = currentStage2.posY + randomInRange(0, 0x1e000);
            PlayerState.setActionTimed(PlayerState.player, 0, 0, 0, true, PlayerState.player.actionTimer3 + 10240);
            queueCommand(26, false);
            PlayerState.player.posX = savedX;
            PlayerState.player.posY = savedY;
        }
    }

    private static void processLayer(int layerIndex) {
        for (int entry = 0; entry < layoutTable[layerIndex].length; entry++) {
            if (layoutTable[layerIndex][entry] == null) {
                continue;
            }
            // Entry 7 of layer 7 is never drawn.
            if (layerIndex == 7 && entry == 7) {
                continue;
            }
            short[] cell = layoutTable[layerIndex][entry];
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
                        // This test reduces to backRequested alone: while it is set, entries 1 to
                        // 7 of layer 2 are hidden.
                        if ((phaseTarget == rowNext || backRequested) && backRequested && (tileIndex == 1 || tileIndex == 2 || tileIndex == 3 || tileIndex == 4 || tileIndex == 5 || tileIndex == 7 || tileIndex == 6)) {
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
                        if (savedStatus == 0 && busy && tileIndex == 3 && state == 9) {
                            tileIndex = 6;
                            setTileValue(layerIndex, 6, 9, getLevelValue(layerIndex, 3, 9));
                            setTileValue(layerIndex, 6, 10, getLevelValue(layerIndex, 3, 10));
                        }
                        applyLayerData(layerIndex, cell, 0, 0, tileIndex);
                    }
                    break;
                case 209:
                    // The same substitution as for type 207: entry 4 replaces entry 3 in state 39,
                    // and entry 5 replaces entry 4 in state 14 when fullscreen is off. Each one
                    // copies the offset fields of the entry it replaces.
                    if (savedStatus == 0 && busy && tileIndex == 3 && state == 39) {
                        tileIndex = 4;
                        setTileValue(layerIndex, 4, 9, getLevelValue(layerIndex, 3, 9));
                        setTileValue(layerIndex, 4, 10, getLevelValue(layerIndex, 3, 10));
                    }
                    if (!fullscreen && tileIndex == 4 && state == 14) {
                        tileIndex = 5;
                        setTileValue(layerIndex, 5, 9, getLevelValue(layerIndex, 4, 9));
                        setTileValue(layerIndex, 5, 10, getLevelValue(layerIndex, 4, 10));
                    }
                    // In state 38, with fewer than 10 levels unlocked, an entry from 2 to 5 whose
                    // value fadeAlpha + (tileIndex - 2) exceeds unlockedLevels is replaced by
                    // entry 6. The copy reads tileIndex before it is reassigned. Example: with
                    // fadeAlpha 4 and unlockedLevels 5, entry 3 (value 5) is kept, but entry 4
                    // (value 6) is replaced.
                    if (state == 38 && unlockedLevels < 10 && tileIndex >= 2 && tileIndex <= 5 && fadeAlpha + (tileIndex - 2) > unlockedLevels) {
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
                            int savedFrame = sprites[fontIdx].getFrame();
                            if (cell[15] >= 0) {
                                sprites[fontIdx].setFrame(cell[15]);
                            }
                            sprites[fontIdx].drawText(screenGraphics, text, tx, ty, anchor);
                            sprites[fontIdx].setFrame(savedFrame);
                        }
                        break;
                    } else {
                        break;
                    }
            }
        }
    }
}
