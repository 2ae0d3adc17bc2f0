import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Screens are methods stepped through numbered phases, and nearly all state is static, so every
 * screen reads and writes the same fields.
 */
public final class GameCore extends Canvas implements Runnable, Callback {
    private static boolean menuInitialized;
    public static int globalCounter;
    private static boolean pendingFlag;
    static int pendingSelection;
    private static boolean dialogAnswered;
    private static boolean textScrolling;
    public static int globalState;
    private static boolean introSkippable;
    private static boolean returnToMenu;
    private static boolean startNewGame;
    static int returnTarget;
    static int frameDelta;
    private static long startTime;
    private static ButtonController buttons;
    public static PlayerState currentActor;
    static MIDlet midlet;
    private static short textOffset;
    public static boolean newGameAvailable;
    private static Image[] images;
    public static SpriteSheet[] spriteSheets;
    private static int itemCount;
    private static int visibleItems;
    private static int transitionMode;
    private static int dialogId;
    private static int textLineCount;
    private static boolean forceRedraw;
    private static int savedSelection;
    private static int fadeStep;
    private static int fadeTimer;
    private static int chosenLevel;
    private static int nextScreen;
    private static int pendingOption;
    public static int progressLevel;
    private static String wrappedText;
    private static short textStyle;
    public static boolean needsRepaint;
    private static int resourceWeight;
    private static int introFrame;
    private static int menuPhase;
    private static int barGap;
    private static int optionsPhase;
    private static long lastFrameTime;
    private static Sprite overlaySprite;
    private static Sprite backgroundSprite;
    public static int[] loadList;
    private static Sprite[] barSprites;
    private static Sprite cursorSprite;
    private static Sprite[] listSprites;
    private static String dialogText;
    public static boolean dialogOpen;
    public static int loadingTarget;
    public static int selection;
    public static int scrollTop;
    public static int textScroll;
    public static int dialogAnswer;
    public static boolean gameRunning;
    private static byte[] dataBuffer;
    private static byte[] rawData;
    static int screenOffset;
    public static int queuedAction;
    private static int[] menuItems;
    public static boolean optionEnabled;
    public static boolean secondaryOption;
    public static boolean touchMode;
    static boolean updatePending;
    public static boolean tutorialDone;
    static boolean waitingForInput;
    public static int activeValue;
    public static Graphics graphics = null;
    private static Graphics backGraphics = null;
    static int screenWidth = 800;
    static int screenHeight = 480;
    static final boolean compactMode;
    static boolean pauseRequested;
    static int[][] layerOffsets;
    private static SpriteSheet[] extraSheets;
    public static int levelStartValue;
    public static boolean hasSave;
    private static int[] gameLoadList;
    private static int[] frameTable;
    // pairs of entries; the even ones are sheet indices kept across levels
    private static int[] persistentSheets;
    private static int[] mainMenuItems;
    private static int[] altMenuItems;
    private static final int[] pageIcons;
    private static final int[] levelValues;
    private static int[] optionsItems;
    private static int[] savedSelections;
    // item id in the low 28 bits, top bit marks a disabled item
    private static int[] itemFlags;
    static short[][][] layouts;
    static Sprite[] menuSprites;
    private static boolean musicOn;
    private static boolean soundFxOn;
    private static boolean tutorialPending;
    static int pendingScore;
    static boolean levelComplete;
    public static boolean bonusActive;
    private static int introStartY;
    private static int phaseIdle;
    private static int phaseSelected;
    private static int phaseConfirm;
    private static int optionsWait;
    private static int optionsApply;
    static int pageStart;
    private static int firstVisible;
    private int confirmDelay;
    private int previousSelection;

    /**
     * Adds onto resourceWeight without clearing it first. Id 140 counts 122, id 141 counts 61, id
     * 153 counts one per persistentSheets pair, and any other id counts 1. For example, {140, 153,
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
                    resourceWeight += persistentSheets.length >> 1;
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
            fadeStep = 1;
            fadeTimer = 0;
            prepareScreen(5, false);
            introSkippable = false;
            setSoftKeys(-1, -1, false);
        }
        if (phase == 1) {
            updateScene();
            PlayerState.updateActors();
            if (introSkippable) {
                int action = readAction();
                if (action == 5 || action == 11) {
                    playSound(19, false);
                    setState(6);
                }
                needsRepaint = true;
            }
            setSoftKeys(-1, -1, false);
        }
        if (phase == 2) {
            graphics.setColor(0);
            int width = screenWidth;
            int height = screenHeight;
            fillRect(graphics, 0, 0, width, height);
            PlayerState.renderAll();
            if (introFrame >= 26 && introFrame <= 55) {
                // Moves linearly from introStartY at frame 26 to 100 at frame 55. Multiplying
                // before dividing keeps the integer result exact at both ends. With introStartY
                // 390 and frame 40: 390 - 290 * 14 / 29 = 250.
                int offsetY = introStartY - (introStartY - 100) * (introFrame - 26) / 29;
                PlayerState actor = PlayerState.getActorById(14);
                // Layer 13's offset is overridden only for this draw, so saveLayer and
                // restoreLayer must stay paired around it.
                saveLayer(13, false);
                layerOffsets[13][1] = offsetY;
                spriteSheets[112].drawFrame(graphics, 1, actor.posX + 408, actor.posY + 230, 0, 0, 0);
                restoreLayer(13, false);
            } else if (introFrame >= 26) {
                PlayerState actor = PlayerState.getActorById(14);
                spriteSheets[112].drawFrame(graphics, 1, actor.posX + 408, actor.posY + 230, 0, 0, 0);
            }
            // blinking prompt
            if (introSkippable && (System.currentTimeMillis() & 0x200L) != 0L) {
                drawLayoutItem(49, 0, 1, 0, 0);
            }
        }
        // This sits outside the phase checks, so it runs on every call, the teardown phase
        // included.
        if (musicOn) {
            startMusic(0, true);
        }
        if (phase == 3) {
            // Every player reference and flag goes back to its starting value, since these shared
            // statics would otherwise carry into the next level.
            gameRunning = false;
            PlayerState.releaseResources();
            PlayerState.player = null;
            currentActor = null;
            PlayerState.companion = null;
            PlayerState.firstFrame = true;
            PlayerState.paused = false;
            PlayerState.targets = null;
            PlayerState.leader = null;
            PlayerState.boss = null;
            PlayerState.rival = null;
            PlayerState.slots = null;
            PlayerState.targetX = -1;
            PlayerState.targetY = -1;
            PlayerState.attacking = false;
            PlayerState.locked = false;
            PlayerState.clampToBounds = true;
            pendingScore = 0;
            levelComplete = false;
            PlayerState.aiming = false;
            PlayerState.blocked = false;
            bonusActive = false;
            clearGameState();
            Sprite.stopChannel(0);
            Sprite.stopChannel(1);
            Sprite.stopChannel(2);
            PlayerState.tileGrid = null;
            for (int index = 0; index < extraSheets.length; index++) {
                if (extraSheets[index] != null) {
                    extraSheets[index].release();
                    extraSheets[index] = null;
                }
            }
            System.gc();
            // The bound is fixed at 117, so sheets from 117 upward, such as 119, 126 and 129, are
            // never released here.
            for (int sheet = 0; sheet < 117; sheet++) {
                if (spriteSheets[sheet] != null) {
                    boolean keep = false;
                    // Only even entries are sheet indices. With 4 entries, positions 0 and 2 are
                    // checked.
                    for (int entry = 0; entry < persistentSheets.length >> 1; entry++) {
                        if (sheet == persistentSheets[entry << 1]) {
                            keep = true;
                            break;
                        }
                    }
                    if (!keep) {
                        spriteSheets[sheet].release();
                        spriteSheets[sheet] = null;
                    }
                }
            }
            overlaySprite = null;
            backgroundSprite = null;
            releaseLevelData();
            releaseEffects();
            PlayerState.resetWorld();
            System.gc();
            System.gc();
        }
    }

    private static void clearScreen() {
        // 1122884 is 0x112244 in 0xRRGGBB form. The fill covers a fixed 800x480 area, not
        // screenWidth by screenHeight.
        graphics.setColor(1122884);
        fillRect(graphics, 0, 0, 800, 480);
    }

    // phase 0 sets the screen up, 1 updates it, 2 draws it, 3 tears it down
    private void mainMenuScreen(int phase) {
        if (phase == 0) {
            menuSprites = new Sprite[8];
            pendingSelection = -1;
            startNewGame = false;
            menuInitialized = true;
            // In each layout row, column 6 holds the idle animation, 7 the selected one and 8 the
            // pressed one.
            short[][] layout = layouts[2];
            for (int slot = 0; slot < 8; slot++) {
                if (slot != 0 && 5 != slot) {
                    menuSprites[slot] = new Sprite(spriteSheets[126], 120, 160);
                } else {
                    menuSprites[slot] = new Sprite(spriteSheets[129], 120, 160);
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
                menuSprites[slot].setSequence(animation, -1);
            }
            firstVisible = 0;
            selection = savedSelections[0];
            startTransition(1);
            if (musicOn) {
                startMusic(0, true);
            }
            if (!hasSave) {
                menuItems = mainMenuItems;
            } else {
                menuItems = altMenuItems;
            }
            setupList(0, menuItems, 3);
            setSoftKeys(2, 0, false);
            needsRepaint = true;
            menuPhase = phaseIdle;
            returnToMenu = false;
            needsRepaint = true;
            confirmDelay = 0;
        }
        if (phase == 3) {
            savedSelection = selection;
        }
        if (phase == 1) {
            if (menuPhase == phaseIdle) {
                updateMenuAnimation();
                if (ButtonController.touchPhase == 1) {
                    for (int item = 0; item <= 5; item++) {
                        // Menu item n uses sprite and layout row n + 1.
                        short animation = layouts[2][item + 1][6];
                        if (item == 0 && (progressLevel > 0 || !newGameAvailable)) {
                            animation = 11;
                        }
                        menuSprites[item + 1].setSequence(animation, 1);
                    }
                }
            }
            int action = readAction();
            if (dialogAnswered) {
                dialogAnswered = false;
                fadeTimer = 0;
                fadeStep = 1;
                if (dialogId == 50 && dialogAnswer == 1) {
                    menuPhase = phaseConfirm;
                    returnToMenu = true;
                    menuPhase = phaseSelected;
                }
                startTransition(1);
            } else if (menuPhase == phaseIdle) {
                if (action != 18 && action != 5 && action != 11 && action != 7 && action != 8 && action != 9 && action != 10 && action != 11 && action != 12) {
                    if (action == 19) {
                        transitionMode = 2;
                        fadeTimer = 0;
                        openDialog(50, 0, false, false);
                        setMenuMode(1);
                        playSound(17, false);
                        dialogOpen = true;
                    }
                } else {
                    menuPhase = phaseSelected;
                    short animation = -1;
                    switch (menuItems[selection]) {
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
                    setMenuMode(0);
                    menuSprites[selection + 1].setSequence(animation, 1);
                }
                if (ButtonController.touchPhase == 0 || ButtonController.touchPhase == 2) {
                    for (int item = 0; item <= 5; item++) {
                        if (buttons.isPressed(item + 1)) {
                            short animation = layouts[2][item + 1][8];
                            if (item == 0 && (progressLevel > 0 || !newGameAvailable)) {
                                animation = 12;
                            }
                            menuSprites[item + 1].setSequence(animation, 1);
                        } else {
                            short animation = layouts[2][item + 1][6];
                            if (item == 0 && (progressLevel > 0 || !newGameAvailable)) {
                                animation = 11;
                            }
                            if (Sprite.currentSound(0) != 19 && ButtonController.touchPhase == 2) {
                                playSound(19, false);
                            }
                            menuSprites[item + 1].setSequence(animation, 1);
                        }
                    }
                }
            } else if (confirmDelay > 0) {
                if (returnToMenu) {
                    returnTarget = -1;
                }
                switch (menuItems[selection]) {
                    case 73:
                        setState(39);
                        savedSelections[0] = selection;
                        break;
                    case 75:
                        tutorialPending = false;
                        setState(44);
                        savedSelections[0] = 0;
                        saveProgress();
                        break;
                    case 78:
                        setState(45);
                        savedSelections[0] = 0;
                        saveProgress();
                        break;
                    case 81:
                        setState(9);
                        savedSelections[0] = selection;
                        break;
                    case 82:
                        setState(17);
                        savedSelections[0] = selection;
                        break;
                    case 87:
                        saveProgress();
                        chosenLevel = progressLevel;
                        // chosenLevel indexes levelValues, so progressLevel must stay within its
                        // bounds.
                        levelStartValue = levelValues[chosenLevel];
                        loadingTarget = 16;
                        loadList = gameLoadList;
                        setState(4);
                        savedSelections[0] = selection;
                        break;
                    default:
                        break;
                }
            } else {
                confirmDelay++;
            }
            for (int slot = 0; slot < 8; slot++) {
                if (menuSprites[slot] != null) {
                    // Slot 5 replays its own finished sequence as a loop.
                    if (slot == 5 && menuSprites[slot].isDone()) {
                        menuSprites[slot].setSequence(menuSprites[slot].sequence, -1);
                    } else if ((menuSprites[slot].sequence - 10) % 6 == 0 && menuSprites[slot].isDone()) {
                        menuSprites[slot].setSequence(menuSprites[slot].sequence - 3, -1);
                    } else {
                        menuSprites[slot].advance(frameDelta);
                    }
                }
            }
            updateTouch(true);
        }
        // Phase 4 is also handled here: it zeroes any pending dialog answer and restarts music.
        if (phase == 4) {
            if (dialogOpen) {
                dialogAnswer = 0;
                needsRepaint = true;
            }
            if (musicOn) {
                startMusic(0, true);
            }
        }
        if (phase == 2) {
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 800, 480);
            drawLayout(2);
        }
    }

    private static void updatePageButtons() {
        for (int slot = 2; slot <= 5; slot++) {
            int page = pageStart + (slot - 2);
            // Slots 2 to 5 show pages pageStart to pageStart + 3. A slot past the end of pageIcons
            // is hidden (column 19 set to 0) and given icon -1. With 10 icons and pageStart 8,
            // slots 2 and 3 show pages 8 and 9, and slots 4 and 5 are hidden.
            if (page >= pageIcons.length) {
                setLayoutValue(9, slot, 11, -1);
                setLayoutValue(9, slot, 19, 0);
            } else {
                setLayoutValue(9, slot, 19, 1);
                setLayoutValue(9, slot, 11, pageIcons[page]);
            }
            // Both arrows start visible; the first page hides item 8, and pageStart 8 hides item
            // 7.
            setLayoutValue(9, 7, 19, 1);
            setLayoutValue(9, 8, 19, 1);
            if (pageStart == 0) {
                setLayoutValue(9, 8, 19, 0);
            } else if (pageStart == 8) {
                setLayoutValue(9, 7, 19, 0);
            }
        }
    }

    // phase 0 sets the screen up, 1 updates it, 2 draws it, 3 tears it down
    private void optionsScreen(int phase) {
        if (phase == 0) {
            menuSprites = new Sprite[8];
            short[][] layout = layouts[8];
            for (int slot = 0; slot <= 7; slot++) {
                if (slot == 7) {
                    menuSprites[slot] = new Sprite(spriteSheets[126], 120, 160);
                } else if (slot == 0) {
                    menuSprites[slot] = new Sprite(spriteSheets[129], 120, 160);
                } else {
                    menuSprites[slot] = new Sprite(spriteSheets[134], 120, 160);
                }
                short animation = layout[slot][6];
                menuSprites[slot].setSequence(animation, -1);
            }
            firstVisible = 0;
            selection = savedSelections[4];
            setSoftKeys(2, 0, false);
            setupList(4, optionsItems, 3);
            if (progressLevel == 0 && newGameAvailable && !tutorialDone) {
                setItemState(88, false);
            }
            fadeStep = 1;
            fadeTimer = 0;
            needsRepaint = true;
            startMusic(0, true);
            updateOptionLabels();
            optionsPhase = 0;
        }
        if (phase == 3) {
            savedSelections[4] = selection;
            // Sheets 126 and 129 lie outside the range the intro teardown frees, so they are
            // released here when leaving for screen 4. Both must be loaded at this point, and
            // phase 0 uses them. createDialogSprites reloads them when null.
            if (nextScreen == 4) {
                spriteSheets[126].release();
                spriteSheets[126] = null;
                spriteSheets[129].release();
                spriteSheets[129] = null;
            }
            menuSprites = null;
            listSprites = null;
        }
        if (phase == 1) {
            if (optionsPhase == 0) {
                if (dialogAnswered) {
                    dialogAnswered = false;
                    fadeTimer = 0;
                    fadeStep = 1;
                    if (dialogId == 111 && dialogAnswer == 1) {
                        // After the reset, the screen is rebuilt through phase 0, and item 88 is
                        // then disabled unconditionally. Phase 0 by itself disables it only with
                        // no progress, a new game available and no tutorial done.
                        applyReset(true);
                        String message = new StringBuffer(getText(112)).toString();
                        textScroll = 0;
                        textScrolling = false;
                        dialogId = -1;
                        dialogText = message;
                        wrappedText = spriteSheets[119].wrapText(dialogText, 772);
                        spriteSheets[119].setText(wrappedText, null);
                        // textLineCount is taken from SpriteSheet.lineCount after the wrapped text
                        // is set on sheet 119.
                        textLineCount = SpriteSheet.lineCount;
                        setTextMode(false);
                        needsRepaint = true;
                        optionsScreen(0);
                        setItemState(88, false);
                        firstVisible = 0;
                        dialogOpen = true;
                        flushRepaint();
                    }
                    if (dialogId == 111 && dialogAnswer == 0) {
                        menuSprites[3].setSequence(22, 1);
                    }
                } else {
                    navigateList();
                    int action = readAction();
                    if (action != 7 && action != 8 && action != 9 && action != 10 && action != 11) {
                        if (action == 19) {
                            playSound(17, false);
                            returnToMenu = true;
                            setMenuMode(1);
                            optionsPhase = optionsWait;
                            setState(6);
                            return;
                        }
                    } else {
                        // Actions 7 to 11 select items 0 to 4 directly; action 9 picks item 2.
                        selection = action - 7;
                        short animation = layouts[8][1 + selection][7];
                        menuSprites[selection + 1].setSequence(animation, 1);
                        setMenuMode(0);
                        if ((itemFlags[selection] & 0xfffffff) == 88) {
                            openDialog(111, 0, true, false);
                            transitionMode = 2;
                            fadeTimer = 0;
                            dialogOpen = true;
                        } else if ((itemFlags[selection] & 0xfffffff) == 30) {
                            pendingOption = 1;
                            optionsPhase = optionsApply;
                        } else if ((itemFlags[selection] & 0xfffffff) == 36) {
                            pendingOption = 4;
                            optionsPhase = optionsApply;
                        } else if ((itemFlags[selection] & 0xfffffff) == 84) {
                            optionsPhase = optionsWait;
                        } else if ((itemFlags[selection] & 0xfffffff) == 82) {
                            pressListButtons();
                            optionsPhase = optionsWait;
                        } else if ((itemFlags[selection] & 0xfffffff) == 57) {
                            optionsPhase = optionsWait;
                        }
                    }
                    if (optionsPhase != optionsApply) {
                        for (int item = 0; item <= 5; item++) {
                            if (buttons.isPressed(item + 1)) {
                                // Options toggle only when touchPhase is 1. Item 1 switches music,
                                // item 4 switches sound effects, and the other items just play
                                // sound 19.
                                if (ButtonController.touchPhase == 1) {
                                    if (item + 1 > 1) {
                                        if (item + 1 == 4) {
                                            if (soundFxOn) {
                                                soundFxOn = false;
                                            } else {
                                                // Turning effects on stops the music and every
                                                // channel before effect 19 plays, so it plays alone.
                                                soundFxOn = true;
                                                stopMusic();
                                                Sprite.stopAll();
                                                playEffect(19, 0);
                                            }
                                        } else {
                                            playSound(19, false);
                                        }
                                    } else if (musicOn) {
                                        stopMusic();
                                        musicOn = false;
                                    } else {
                                        musicOn = true;
                                        playSound(4, false);
                                    }
                                }
                                short animation = layouts[8][item + 1][8];
                                menuSprites[item + 1].setSequence(animation, 1);
                            } else {
                                short animation = layouts[8][item + 1][6];
                                menuSprites[item + 1].setSequence(animation, 1);
                            }
                        }
                    }
                }
                updateTouch(true);
            } else if (optionsPhase == optionsWait) {
                optionsPhase = optionsApply;
            } else if (optionsPhase == optionsApply && (itemFlags[selection] & 0xfffffff) != 88) {
                if ((itemFlags[selection] & 0xfffffff) == 30) {
                    prepareLevel();
                    setState(9);
                } else if ((itemFlags[selection] & 0xfffffff) == 36) {
                    prepareLevel();
                    setState(9);
                } else if ((itemFlags[selection] & 0xfffffff) == 84) {
                    setState(17);
                } else if ((itemFlags[selection] & 0xfffffff) == 57) {
                    setState(14);
                }
            }
        }
        if (phase == 4) {
            if (dialogOpen) {
                dialogAnswer = 0;
                needsRepaint = true;
            }
            if (musicOn) {
                startMusic(0, true);
            }
        }
        if (phase == 2 && (needsRepaint || forceRedraw)) {
            if (!dialogOpen) {
                drawLayout(8);
                // The label ids match the options they report: 30 for music and 36 for sound
                // effects. Text 34 is shown when the option is on and 35 when it is off.
                StringBuffer firstLabel = new StringBuffer().append(new StringBuffer(getText(30)).toString()).append(": ");
                String firstState;
                if (musicOn) {
                    firstState = new StringBuffer(getText(34)).toString();
                } else {
                    firstState = new StringBuffer(getText(35)).toString();
                }
                String firstLine = firstLabel.append(firstState).toString();
                StringBuffer secondLabel = new StringBuffer().append(new StringBuffer(getText(36)).toString()).append(": ");
                String secondState;
                if (soundFxOn) {
                    secondState = new StringBuffer(getText(34)).toString();
                } else {
                    secondState = new StringBuffer(getText(35)).toString();
                }
                String secondLine = secondLabel.append(secondState).toString();
                drawText(firstLine, layouts[8][8], 0, 0, -1);
                drawLayoutItem(84, 8, 9, 0, 0);
                drawText(secondLine, layouts[8][11], 0, 0, -1);
                drawLayoutItem(88, 8, 10, 0, 0);
                drawLayoutItem(57, 8, 12, 0, 0);
            } else {
                // With a dialog open, the main menu layout and one frame of sheet 126 are drawn
                // behind it instead of the options.
                drawLayout(2);
                spriteSheets[126].drawFrame(graphics, 39, 401, 315, 0, 0, 0);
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
        Sprite[] bars;
        barSprites = bars = new Sprite[2];
        if (bars[0] == null || barSprites[1] == null) {
            // "480 - gap >> 1" groups as (480 - gap) >> 1, which centres the bars around y 240. A
            // gap of 100 puts them at 190 and 290.
            barSprites[0] = new Sprite(spriteSheets[127], 400, 480 - gap >> 1);
            barSprites[0].setSequence(32, -1);
            barSprites[1] = new Sprite(spriteSheets[127], 400, gap + 480 >> 1);
            barSprites[1].setSequence(33, -1);
        }
    }

    // moves the selection over the enabled items and scrolls the visible window
    private void navigateList() {
        previousSelection = -1;
        int action = readAction();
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
                } while ((itemFlags[selection] & 0x80000000) == Integer.MIN_VALUE);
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
                        while ((itemFlags[selection] & 0x80000000) == Integer.MIN_VALUE && selection < itemCount - 1) {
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
                    while ((itemFlags[selection] & 0x80000000) == Integer.MIN_VALUE && selection < itemCount - 1) {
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
            } while ((itemFlags[selection] & 0x80000000) == Integer.MIN_VALUE);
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
                while ((itemFlags[selection] & 0x80000000) == Integer.MIN_VALUE && selection > 0) {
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
                    while ((itemFlags[selection] & 0x80000000) == Integer.MIN_VALUE && selection > 0) {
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
                } else if ((itemFlags[item] & 0x80000000) == Integer.MIN_VALUE) {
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
        if (spriteSheets[129] == null || spriteSheets[126] == null) {
            openResource("/5");
            spriteSheets[129] = loadSpriteSheet(5, 1, true, true);
            closeResource();
        }
        if (spriteSheets[126] == null) {
            openResource("/5");
            spriteSheets[126] = loadSpriteSheet(4, 1, true, true);
            closeResource();
        }
        menuSprites = new Sprite[2];
        for (int slot = 0; slot < 2; slot++) {
            int start;
            if (slot == 0) {
                start = 0;
                // 400, 240 is the centre of the 800x480 screen. Sprite 0 starts at sequence 0 and
                // sprite 1 at the given animation.
                menuSprites[0] = new Sprite(spriteSheets[129], 400, 240);
            } else {
                start = animation;
                menuSprites[1] = new Sprite(spriteSheets[126], 400, 240);
            }
            menuSprites[slot].setSequence(start, -1);
        }
    }

    private void animateListSprites() {
        for (int index = 0; index < listSprites.length; index++) {
            // A finished sequence of 14, 19, 24 and so on drops back by one and loops.
            if (listSprites[index].isDone() && (listSprites[index].sequence - 14) % 5 == 0) {
                listSprites[index].setSequence(listSprites[index].sequence - 1, -1);
            } else {
                listSprites[index].advance(frameDelta);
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
}
