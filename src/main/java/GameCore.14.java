import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCore extends Canvas implements Runnable, GameConstants {

    private static boolean mapPending;

    private static boolean requestCommand;

    static int globalCounter;

    private static boolean resetRequested;

    private static boolean paused;

    public static int gameMode;

    private static int[] levelInts;

    private static int[] levelIndices;

    private static int[] levelOffsets;

    private static int[] levelLengths;

    private static boolean started;

    private static int[] levelPositions;

    static int runState;

    private static boolean dialogConfirmed;

    private static int[] levelStates;

    private static int[] levelTimers;

    private static int[] levelCounts;

    static int timeDelta;

    private static int[] levelLimits;

    static int frameCount;

    private static int[] levelValues;

    static int pressedKey;

    private static long loadTimestamp;

    private static ButtonController buttonController;

    public static PlayerManager playerManager;

    static GameCore engine;

    public static String title;

    private static Hashtable resourceTable;

    static Random rnd;

    static MIDlet app;

    private static short dataOffset;

    public static boolean optionEnabled;

    private static PlayerManager[] levelPlayers;

    public static Sprite[] sprites;

    private static boolean[] levelFlags;

    private static int menuKind;

    private static int dialogId;

    private static int lastAction;

    private static boolean drawPending;

    private static boolean initialized;

    private static int lastSelection;

    private static int pageStep;

    private static int pageTimer;

    private static int previousState;

    private static int nextState;

    private static int optionsKind;

    private static int stateFrames;

    private static int stateTime;

    private static int layerMode;

    public static int gameValue;

    private static String bodyText;

    private static Hashtable textTable;

    private static Animation decorDialog;

    private static short dataCount;

    public static boolean canDraw;

    private static PlayerManager[] activePlayers;

    private static Animation[] layers;

    private static int linesOfText;

    private static int menuState;

    private static int panelHeight;

    private static long currentTime;

    private static Animation[] effectSprites;

    private static short[] levelShorts;

    private static byte[][] keyBuf;

    private static int elapsedTime;

    private static int transitionTimer;

    private static long lastPaintTime;

    public static int[] activeTable;

    private static short[] levelShortOffsets;

    private static Animation overlaySprite;

    public static boolean featureEnabled;

    private static byte[] levelBytes;

    private static Animation[] itemSprites;

    private static short[] levelShortValues;

    public static int state;

    private static long prevTimeMillis;

    private static String urlSupport;

    private static Animation cursorSprite;

    public static boolean dialogOpen;

    private static byte[] levelByteValues;

    public static int nextPage;

    private static byte[] levelByteOffsets;

    public static int selection;

    private static byte[] values;

    public static int cursorIndex;

    private static byte[] keyStates;

    public static int dialogType;

    public static int dialogChoice;

    private static Animation progressBar;

    private static byte[] stateBytes;

    private static byte[] tempBytes;

    static int screenMode;

    public static boolean urlDetected;

    public static int requestCount;

    public static boolean playMusic;

    public static boolean playSound;

    static boolean pendingUpdate;

    static boolean dirty2;

    public static int layerIndex;

    public static Graphics graphics = null;

    private static Graphics gOffScreen = null;

    private static Graphics g2D = null;

    static int screenWidth = 800;

    static int screenHeight = 480;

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
     * Size of keyStates and values. getKeyIndex must return an index below this.
     */
    private static int keyCount = 25;

    static final boolean debugBuild;

    static boolean layoutDirty;

    private static int softKeyLeft;

    private static int softKeyRight;

    private static boolean softKeysShown;

    private static int[] defaultTable;

    private static int[] cursorPositions;

    private static int[] menu;

    public static final int[] pauseButtonData;

    private static int[] savedSelections;

    private static int[] optionFlags;

    private static boolean hintShown;

    static short[][][] initialHUD;

    static Animation[] menuItems;

    private static boolean musicOn;

    private static boolean soundOn;

    public static int pendingAction;

    private static int menuStateIdle;

    private static int menuStateSelected;

    private static boolean exitPending;

    private static int pageScroll;

    private long lastTickTime;

    /**
     * Page handler called with a stage: 0 enter, 1 update, 2 draw, 3 leave, 4 shown again. Several
     * stages can be checked in one call.
     */
    private void loadPageContent(int stage) {
        if (stage == 0) {
            // Without the URL-SUPPORT property, or with it set to "0", item 181 is hidden and the
            // HUD layout at index 13 is used instead of 7.
            urlSupport = app.getAppProperty("URL-SUPPORT");
            if (urlSupport != null && !urlSupport.equals("0")) {
                urlDetected = true;
            } else {
                urlDetected = false;
            }

            menuItems = new Animation[8];
            short[][] icons;
            if (!urlDetected) {
                hideMenuItem(181, true);
                icons = initialHUD[13];
            } else {
                icons = initialHUD[7];
            }

            // Slot 0 of menuItems is left empty. menuItems[i] pairs with layout row i and with
            // selection i - 1.
            for (int i = 1; i < 8; i++) {

                menuItems[i] = new Animation(sprites[134], 120, 160);
                short buttonID = icons[i][6];
                menuItems[i].setSequence(buttonID, -1);

            }
            pageScroll = 0;

            // The cursor comes back to the entry last used on this page, which stage 3 stores.
            selection = savedSelections[5];
            setCursorMode(1);
            dialogConfirmed = false;

            setPath(5, menu, 6);
            setScreen(-1, -1, false);
            pageStep = 1;
            pageTimer = 0;
            canDraw = true;
            menuState = menuStateIdle;

            if (isAudioEnabled()) {
                updateAudio();
            }

            if (previousState == 16) {
                queueCommand(19, false);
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
                    if (!Animation.isPlaying(0) || Animation.getCurrentSound(0) != 19) {
                        runState = -1;
                    }
                } catch (Exception e) {
                }
            }

            if (Animation.getCurrentSound(0) == 33) {
                Animation.stopChannel(0);
            }
            // Fresh key input is taken only while no entry is mid-selection.
            if (menuState == menuStateIdle) {
                processKey();
            }

            int action = loadKeys();

            if (pendingAction == 55) {
                updateAudio();
                pendingAction = -1;
            }

            if (resetRequested) {
                resetRequested = false;
                pageTimer = 0;
                pageStep = 1;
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
                            PlayerManager.stopAll();
                            PlayerManager.releasePlayers();
                            break;

                        case 121:
                            activeTable = defaultTable;
                            nextPage = 6;
                            setState(4);

                            PlayerManager.resetPlayers();
                            break;

                        default:
                            break;
                    }
                }
                menuState = menuStateIdle;
            } else if (menuState == menuStateIdle) {
                // Confirming an entry plays its selected animation (column 7) first. The matching
                // action runs on a later frame, once menuState is menuStateSelected.
                if (action == 7 || action == 8 || action == 9 || action == 10 || action == 12 || action == 11) {
                    layers[0].setSequence(3, 1);
                    menuState = menuStateSelected;

                    short buttonID = initialHUD[urlDetected ? 7 : 13][1 + selection][7];

                    menuItems[selection + 1].setSequence(buttonID, 1);

                }

                if (menuState != menuStateSelected) {
                    // Column 8 is the pressed art for the button under the pointer and column 6
                    // its idle art.
                    for (int j = 0; j <= 6; j++) {
                        if (buttonController.isButtonActive(j + 1)) {
                            if (ButtonController.inputMode == 1) {
                                if (j + 1 == 1) {
                                    queueCommand(17, false);
                                } else {
                                    queueCommand(19, false);
                                }
                            }
                            short buttonID = initialHUD[urlDetected ? 7 : 13][j + 1][8];
                            menuItems[j + 1].setSequence(buttonID, 1);

                        } else {
                            short buttonID = initialHUD[urlDetected ? 7 : 13][j + 1][6];
                            menuItems[j + 1].setSequence(buttonID, 1);
                        }
                    }
                }
            } else {
                // Dialog entries restore the idle art and open the dialog whose id is later
                // checked in the resetRequested branch.
                switch (menu[selection]) {

                    case 81:
                        layers[1].setSequence(4, 1);
                        menuKind = 4;
                        nextPage = 13;
                        break;

                    case 86: {
                        short buttonID = initialHUD[urlDetected ? 7 : 13][1 + selection][6];
                        menuItems[selection + 1].setSequence(buttonID, 1);
                        loadLevel(50, 0, true, false);
                        menuKind = 2;
                        pageTimer = 0;
                        dialogOpen = true;
                        break;
                    }

                    case 118:
                        menuKind = 4;
                        nextPage = 16;
                        break;

                    case 120: {
                        short buttonID = initialHUD[urlDetected ? 7 : 13][1 + selection][6];
                        menuItems[selection + 1].setSequence(buttonID, 1);
                        loadLevel(119, 0, true, false);
                        menuKind = 2;
                        pageTimer = 0;
                        dialogOpen = true;
                        clearFlags();
                        break;
                    }

                    case 125: {
                        short buttonID = initialHUD[urlDetected ? 7 : 13][1 + selection][6];
                        menuItems[selection + 1].setSequence(buttonID, 1);
                        loadLevel(121, 0, true, false);
                        menuKind = 2;
                        pageTimer = 0;
                        dialogOpen = true;
                        clearFlags();
                        break;
                    }

                    case 181:
                        try {
                            // The browser runs on its own thread so the frame loop is not held up.
                            // The menu returns to idle at once.
                            BrowserLauncher launcher = new BrowserLauncher(this);
                            new Thread(launcher).start();
                            menuState = menuStateIdle;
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
                    menuItems[t].update(timeDelta);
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
            clearHUD();
            if (!dialogOpen && !dialogConfirmed) {
                drawBackground(urlDetected ? 7 : 13);

                if (sprites[46] != null) {
                    sprites[46].drawFrame(graphics, 222, 400, sprites[46].measureWidth(222) - 37, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Drops every per-level array so System.gc can reclaim them.
     */
    private static void releaseResources2() {
        levelShorts = null;
        levelShortOffsets = null;
        levelBytes = null;
        levelShortValues = null;
        levelFlags = null;
        levelInts = null;
        levelByteValues = null;
        levelByteOffsets = null;
        levelIndices = null;
        levelOffsets = null;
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
    private void run(int stage) {
        if (stage == 0) {
            setPath(-1, pauseButtonData, 3);
            pageScroll = 0;

            Sprite font = sprites[119];
            int textId = optionsKind == 1 ? 29 : 30;
            // The title is wrapped to 600 px, within the 800 px screen.
            title = font.wrapText(new StringBuffer(getString(textId)).toString(), 600);
            sprites[119].setText(title, null);

            if (previousState == 9) {
                initBackground(-1);
            }

            selectItem(selection);
            setScreen(2, 0, false);
            pageStep = 1;
            pageTimer = 0;
            canDraw = true;
        }

        if (stage == 1) {
            pollInput();
            final int action = loadKeys();
            // Actions 18, 5 and 11 apply the selected entry. Action 19 leaves without changes.
            if (action != 18 && action != 5 && action != 11) {
                if (action == 19) {
                    setState(previousState);
                    refreshSlot(1);
                    queueCommand(17, false);
                    setState(9);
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
                                queueCommand(4, false);
                                saveState();
                            }
                            break;

                        case 4:
                            if (!soundOn) {
                                soundOn = true;

                                updateAudio();
                                // The audio queue is processed before cue 19 is played.
                                Animation.processQueue();
                                playCue(19, 0);
                                saveState();
                            }
                            break;

                        default:
                            break;
                    }

                } else if ((optionFlags[selection] & 0xfffffff) == 35) {
                    switch (optionsKind) {

                        case 1:
                            stopMusic();
                            musicOn = false;
                            saveState();
                            break;

                        case 4:
                            soundOn = false;
                            saveState();
                            break;

                        default:
                            break;
                    }
                }

                refreshSlot(0);
                setState(previousState);
            }

            loadButtons();
            canDraw = true;
        }
        if (stage == 2 && (canDraw || drawPending)) {
            if (previousState != 9) {
                clearHUD();
                Sprite font = sprites[119];
                font.drawText(graphics, title, screenWidth >> 1, 50, 3, 0, title.length());

            } else {
                drawBackground(6);
            }
            drawMenuItems(pauseButtonData);

            canDraw = true;
        }

        // On show, focus is restored only while music is on.
        if (stage == 4 && musicOn) {
            setScreenFocus(0, true);
        }
    }

    @Override
    public final void addCommand(Command cmd) {
        super.addCommand(cmd);
    }

    protected final void start2() {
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
        runState = 0;
        Thread t = new Thread(this);
        t.start();
    }

    protected final void resume() {
        // Does nothing unless hidden, so repeated show events do not reset timing twice.
        if (!dirty2) {
            return;
        }

        // All time bases restart from now. The first timeDelta after a hide is then near 0 instead
        // of the whole hidden span.
        long now = System.currentTimeMillis();
        currentTime = now;
        prevTimeMillis = now;
        lastTickTime = now;
        dirty2 = false;

        enterFullScreen();

        drawPending = true;
        if (!initialized) {
            repaint();
        }
        requestRedraw();
    }

    public final void hideNotify() {
        // Stage 5 tells the current page it is being hidden.
        initOnce();
        run2(5);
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

        byte keyIndex = getKeyIndex(keyCode);

        // keyStates is null before start2 and after the run loop exits. Events in those windows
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

        byte keyIndex = getKeyIndex(keyCode);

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
        g2D = gr;
        long renderTime = System.currentTimeMillis() - lastPaintTime;
        lastPaintTime = System.currentTimeMillis();

        // a long pause between frames is handled like a hide/show cycle
        if (renderTime > 4000 && lastPaintTime != 0) {
            initOnce();
            resume();
        }

        // Skips frames while hidden (dirty2) and guards against a nested paint while one frame is
        // still running. initialized is cleared again at the end.
        if (dirty2 || initialized) {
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
            gOffScreen = gr;
            graphics = gr;

            updateInput();

            // The leaving call (stage 3) runs while state still holds the old page. Only then is
            // the new page made current and its stage-0 entry requested.
            if (mapPending) {
                run2(3);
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

                run2(0);
                clearFlags();
            }

            if (dialogOpen) {

                final int action = loadKeys();
                lastAction = action;

                // Dialog type 1 has two choices, and these actions toggle between them (0 and 1).
                // Dialog 28 keeps its choice fixed.
                if (dialogType == 1 && dialogId != 28 && (action == 2 || action == 14 || action == 1 || action == 8)) {
                    dialogChoice = (dialogChoice + 1) % 2;
                    canDraw = true;
                    queueCommand(18, false);
                }

                // Any of these actions closes the dialog through resetRequested. The page then
                // acts only if dialogChoice is 1.
                if (action == 18 || action == 5 || action == 11) {
                    menuKind = 3;
                    resetRequested = true;
                }

                if (dialogType == 1 && paused && action == 19) {
                    queueCommand(17, false);
                    resetRequested = true;
                    menuKind = 3;
                    refreshSlot(1);
                    // Choice 2 is neither button, so backing out of a paused dialog confirms
                    // nothing.
                    dialogChoice = 2;
                }

                updateTransition(true);

                // If the dialog closed during this frame, the page updates in the same frame
                // instead of waiting for the next one.
                if (!dialogOpen) {
                    requestRedraw();
                    run2(1);
                }

            } else {

                run2(1);
            }
            stateFrames++;
            stateTime += timeDelta;

            // layerMode 3 freezes both layers. When layer 0 finishes, it replays its previous
            // sequence on a loop.
            if (layers != null && layers[0] != null && layers[1] != null && layerMode != 3) {
                layers[0].update(timeDelta);
                layers[1].update(timeDelta);
                if (layers[0].isDone()) {
                    layers[0].setSequence(layers[0].sequence - 1, -1);
                }
                // Layer 1 picks an idle loop by state: 42 uses 1..3, 6 uses 7..9, and others 4..6.
                // State 3 keeps its current sequence. Within each group, an active delay wins over
                // button 13, which wins over the plain loop.
                if ((layers[1].isDone() || layers[1].currentFrame < 0) && layerMode == 1) {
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

            Animation.processQueue();

            // The listed states paint their own full background, so the black clear is skipped for
            // them.
            if (state != 16 && state != 12 && state != 13 && state != 15 && state != 5 && state != 38 && state != 6 && state != 9
                    && (canDraw || drawPending)) {
                graphics.setColor(0);
                fillRectFromRight(graphics, 0, 0, screenWidth, screenHeight);
            }

            if (dialogOpen) {

                if (canDraw || drawPending) {
                    run2(2);

                    setClipFromRight(graphics, 0, 0, 800, 480, true);

                    int buttonX = (screenWidth >> 2) + 20;

                    drawPanel(true);

                    if (dialogType == 0) {
                        Sprite font = sprites[119];
                        font.drawText(graphics, bodyText, screenWidth >> 1, 245, 3, 0, bodyText.length());

                    } else if (dialogType == 1) {

                        sprites[119].setStyle(0);

                        int h1;
                        // (480 - panelHeight) >> 1 centres the panel, since >> binds looser than
                        // -. Example: panelHeight 200 gives 140 + 20 = 160. A single line of text
                        // sits 15 px higher, at 145.
                        if (linesOfText >= 2) {
                            h1 = (480 - panelHeight >> 1) + 20;
                        } else {
                            h1 = (480 - panelHeight >> 1) + 20 - 85 + 70;
                        }
                        Sprite font = sprites[119];
                        font.drawText(graphics, bodyText, screenWidth >> 1, h1, 17, 0, bodyText.length());

                        Sprite lineFont = sprites[119];
                        int buttonY = h1 + (65 + (1 * lineFont.lineHeight() + 0 * lineFont.baseline()));
                        graphics.setColor(-1);

                        sprites[119].setText(new StringBuffer(getString(6)).toString(), null);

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
                            queueCommand(19, false);
                        }

                        if (ButtonController.isDelayActive() && !hintShown && dialogChoice == 1) {
                            hintShown = true;
                            decorDialog.setSequence(18, 1);
                            decorDialog.positionX = buttonX - 175;
                            decorDialog.positionY = buttonY - 40;
                            decorDialog.apply();
                        }

                        sprites[119].setStyle(0);
                        if (dialogId != 30 && dialogId != 36) {
                            sprites[119].drawTextAnchored(graphics, new StringBuffer(getString(6)).toString(), buttonX, buttonY, 3);
                        } else {
                            sprites[119].drawTextAnchored(graphics, new StringBuffer(getString(34)).toString(), buttonX, buttonY, 3);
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
                            queueCommand(17, false);
                        }

                        if (ButtonController.isDelayActive() && !hintShown && dialogChoice == 0) {
                            hintShown = true;
                            decorDialog.setSequence(21, 1);
                            decorDialog.positionX = buttonX - 175;
                            decorDialog.positionY = buttonY - 40;
                            decorDialog.apply();
                        }

                        sprites[119].setStyle(0);
                        if (dialogId != 30 && dialogId != 36) {
                            sprites[119].drawTextAnchored(graphics, new StringBuffer(getString(7)).toString(), buttonX, buttonY, 3);
                        } else {
                            sprites[119].drawTextAnchored(graphics, new StringBuffer(getString(35)).toString(), buttonX, buttonY, 3);
                        }
                    }

                    setClipFromRight(graphics, 0, 0, 800, 480, true);

                    // soft keys are switched for the dialog and restored afterwards
                    int savedLeft = softKeyLeft;
                    int savedRight = softKeyRight;
                    boolean savedShown = softKeysShown;

                    if (dialogType == 1) {
                        if (paused) {
                            setScreen(2, -1, true);
                        } else {
                            setScreen(-1, -1, false);
                        }
                    } else {
                        setScreen(-1, -1, true);
                    }

                    drawSoftKeys();

                    setScreen(savedLeft, savedRight, savedShown);

                    // Once either layer animation has finished, the dialog stops repainting until
                    // something sets canDraw again.
                    if (layers != null && (layers[0].isDone() || layers[1].isDone())) {
                        canDraw = false;
                    }
                }
            } else {
                run2(2);
                drawSoftKeys();
            }

            if (buttonController != null) {
                buttonController.tick();
            }
        } catch (Exception e) {
            runState = -1;
        }
        initialized = false;
        g2D = null;

    }

    /**
     * Forwards touch events to the button controller.
     *
     * @param touchX
     * @param touchY
     */
    public final void pointerDragged(final int touchX, final int touchY) {
        buttonController.dragAt(touchX, touchY);
    }

    /**
     * Forwards touch events to the button controller.
     *
     * @param touchX
     * @param touchY
     */
    public final void pointerPressed(final int touchX, final int touchY) {
        buttonController.pressAt(touchX, touchY);
    }

    /**
     * Forwards touch events to the button controller.
     *
     * @param touchX
     * @param touchY
     */
    public final void pointerReleased(final int touchX, final int touchY) {
        buttonController.releaseAt(touchX, touchY);
    }

    @Override
    public final void run() {

        try {

            enterFullScreen();
            initialized = false;

            // The loop runs until some code sets runState negative. Frames are paced to TICK ms by
            // yielding rather than sleeping.
            while (runState >= 0) {
                if (dirty2 == false) {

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
        app.notifyDestroyed();
    }

    public final void showNotify() {
        resume();
        // -1 resets the controller's input mode, so the next input sets it afresh.
        ButtonController.inputMode = -1;
        run2(4);
    }

    public final void sizeChanged(final int w, final int h) {
    }
}
