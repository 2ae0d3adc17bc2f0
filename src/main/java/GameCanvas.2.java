import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that drives the game as a state machine held in static fields. The state is chosen by
 * currentState, and handleMessage sends it setup, update, paint and teardown messages. Many
 * drawing literals (800, 480, 400, 240) assume the default 800x480 screen size set below.
 */
public final class GameCanvas extends Canvas implements Runnable, Callback {
    private static boolean firstRun;
    public static int globalCounter;
    public static int elapsedTime;
    static int menuOption;
    private static boolean loadComplete;
    private static boolean resourcesReady;
    public static int globalTotal;
    private static boolean pauseRequested;
    private static boolean resumeRequested;
    private static boolean redrawRequested;
    public static int globalLimit;
    public static int globalIndex;
    public static int overlayX;
    public static int overlayY;
    private static boolean bootClearedFlag;
    public static int globalOffset;
    private static boolean inputLocked;
    private static boolean inputReleased;
    static int frameDelta;
    static int frameTime;
    private static long startTime;
    private static ButtonController buttons;
    public static GameStateFlags camera;
    static MIDlet midlet;
    static Layer bossBar;
    public static boolean overlayActive;
    private static Image[] images;
    public static Metrics[] sprites;
    private static short[] valueTable;
    private static int scrollOffset;
    private static int preloadIndex;
    private static int previousPlayMode;
    private static boolean hintShown;
    static int soundVolume;
    private static boolean dialogPending;
    private static boolean exitRequested;
    private static int menuIndex;
    private static int menuSelection;
    private static int levelIndex;
    private static int currentLevel;
    private static int loadingFrames;
    private static int stateTimer;
    private static int loadingStep;
    public static int selectedOption;
    private static String bodyText;
    private static Layer overlayLayer;
    public static boolean loadingActive;
    private static GameStateFlags[] actors;
    private static int qteType;
    private static int qteAnimation;
    private static int qteRequiredPresses;
    private static int qtePressCount;
    private static int qtePhase;
    private static int qteTimer;
    private static int resumePlayMode;
    private static int savedFrameDelta;
    private static int panelAlpha;
    private static int loadingTotal;
    private static int textHeight;
    private static int loadingDone;
    private static int loadingPhase;
    private static long lastFrameTime;
    private static Layer healthBlink;
    private static byte[][] resourceData;
    private static int qteEnergy;
    private static int qteResult;
    private static int qteEvent;
    private static int qteOutcomeMode;
    private static int qteSuccessEvent;
    private static int qteFailEvent;
    private static int overlayHeight;
    private static int overlayPhase;
    private static int visibleLines;
    private static int textAreaHeight;
    private static int textContentHeight;
    private static Layer energyGlow;
    public static int[] loadList;
    private static Layer hudEffect;
    public static boolean leftPanelVisible;
    private static byte[] byteBuffer;
    public static int currentState;
    private static String statusText;
    public static boolean rightPanelVisible;
    static int playCount;
    private static String titleText;
    public static int nextState;
    private static String footerText;
    private static Layer qteLayer;
    static boolean countdownActive;
    private static String hintText;
    private static Layer qteEffectLayer;
    public static int selectedItem;
    public static boolean specialReady;
    private static Layer livesLayer;
    private static Layer progressBar;
    static int countdownTime;
    static boolean skipRequested;
    public static int maxHealth;
    public static boolean qteActive;
    public static boolean overlayVisible;
    public static boolean textScrolling;
    public static boolean textScrolled;
    static boolean effectPlaying;
    public static boolean vibrationEnabled;
    public static int globalMode;
    public static Graphics screenGraphics = null;
    static int screenWidth = 800;
    static int screenHeight = 480;
    private static int loadingCycle = -1;
    private static String encoding;
    static boolean paintPending;
    static int[][] spriteParams;
    private static Metrics[] backgroundSprites;
    public static int[] featureFlags;
    public static int[] featureValues;
    public static int currentMode;
    public static int transitionType;
    public static int transitionFrame;
    public static int transitionLength;
    private static int transitionRepeats;
    private static int[] levelLoadList;
    public static final int[] titleLoadList;
    private static int[] bootLoadList;
    private static boolean soundsLoaded;
    private static int[] soundIds;
    private static int[] featureDefaults;
    private static final int[] levelNameIds;
    static short[][][] layout;
    private static short[][][] defaultLayout;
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
    private static final int healthBarWidth;
    private static int specialCharge;
    private static int energyBarX;
    private static int energyBarWidth;
    public static boolean specialCharging;
    public static int playMode;
    private static int[] levelIntroIds;
    private static short[] textFormat;
    static int fadeState;
    static int fadeTimer;
    static boolean fadeOut;
    static int fadeDuration;
    static int fadeTarget;
    static int respawnX;
    static int respawnY;
    static int respawnCameraOffset;
    private static int qteBarWidth;
    private static int qteBarHeight;
    public static int timeScaleNumerator;
    public static int timeScaleDenominator;
    private static final int textAreaLimit;
    private static int[] scrollPositions;
    private static int[] scrollTargets;
    private static int[] scrollSpeeds;
    private static final int[] scrollDefaults;
    private static final int textAreaPadding;
    private static int eventDelay;
    private static int comboPanelY;
    private static int comboTimer;
    private static boolean[] tutorialHints;

    /**
     * Dispatches one message to the handler for currentState. From how the cases use them, message
     * 0 sets a state up, 1 advances it by one frame, 2 paints it into screenGraphics, and 3 tears
     * it down. Any exception thrown inside a handler is caught at the bottom, so it never leaves
     * this method.
     */
    private void handleMessage(int message) {
        try {
            switch (currentState) {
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
                        menuSelection = -1;
                        selectedOption = 0;
                        menuIndex = 0;
                    }
                    if (message == 1) {
                        changeState(2);
                    }
                    break;
                case 2:
                    if (message == 0) {
                        openResourcePack("/5");
                        sprites[117] = loadSprite(0, 1, true, true);
                        sprites[132] = loadSprite(10, 1, true, true);
                        sprites[131] = loadSprite(9, 1, true, true);
                        setSwitchPending();
                        loadingActive = true;
                        loadList = bootLoadList;
                        resetLoading();
                        loadingPhase = 0;
                        soundsLoaded = false;
                    }
                    if (message == 1) {
                        if (!soundsLoaded) {
                            try {
                                Layer.initAudio(56);
                                loadFrameData("/0");
                                openResourcePack("/4");
                                // A failure stops the remaining sounds from loading. soundsLoaded
                                // is still set, so loading is not retried.
                                for (int i = 0; i < soundIds.length; i++) {
                                    Layer.storeSoundData(readResource(soundIds[i]), soundVolume, soundIds[i], false, 0);
                                }
                            } catch (Exception exception) {
                                // sound loading failures are ignored
                            }
                            soundsLoaded = true;
                            setSwitchPending();
                        } else {
                            if (loadingFrames == 1) {
                                // Boot loading runs every remaining step inside this one update,
                                // so nothing is painted until both loadComplete and resourcesReady
                                // are set.
                                while (!loadComplete || !resourcesReady) {
                                    new StringBuffer().append("s_loadingCurrentStep:").append(loadingStep);
                                    loadNextStep();
                                    loadingDone++;
                                }
                                loadComplete = false;
                                preloadIndex = 0;
                                // featureDefaults holds (id, value) pairs
                                for (int i = 0; i < featureDefaults.length >> 1; i++) {
                                    featureFlags[featureDefaults[i << 1]] = 1;
                                    featureValues[featureDefaults[i << 1]] = featureDefaults[(i << 1) + 1];
                                }
                                finishLoading();
                                openResourcePack("/7");
                            }
                            // After the bulk load, one button is added per update, walking the ids
                            // in featureDefaults.
                            if (loadingFrames > 1 && preloadIndex << 1 < featureDefaults.length) {
                                addButton(featureDefaults[preloadIndex << 1]);
                                preloadIndex++;
                            }
                        }
                        // The splash state leaves for state 3 once stateTimer passes 6000. Image
                        // 132 replaces image 117 after 3000.
                        if (stateTimer > 6000) {
                            changeState(3);
                        }
                    }
                    if (message == 2) {
                        screenGraphics.setColor(-16777216);
                        int width = screenWidth;
                        int height = screenHeight;
                        fillRectFromRight(screenGraphics, 0, 0, width, height);
                        if (stateTimer > 3000) {
                            sprites[132].drawFrame(screenGraphics, 0, 400, 240, 0, 0, 0);
                        } else {
                            sprites[117].drawFrame(screenGraphics, 0, 400, 240, 0, 0, 0);
                        }
                    }
                    if (message == 3) {
                        setSwitchPending();
                        sprites[117].releaseSprite();
                        sprites[117] = null;
                        sprites[132] = null;
                    }
                    break;
                case 3:
                    handleState3(message);
                    break;
                case 4:
                    if (message == 0) {
                        setSoftKeys(-1, -1, false);
                        resetLoading();
                        loadingCycle = 1;
                        textHeight = 0;
                        // Entering gameplay (state 16) first releases sprite 124.
                        if (16 == nextState) {
                            if (sprites[124] != null) {
                                sprites[124].releaseSprite();
                                sprites[124] = null;
                            }
                            if (checkAudioSupport()) {
                                setStage();
                            }
                        }
                        panelAlpha = 240;
                        loadingTotal = 0;
                        loadingPhase = 0;
                        s_setRectFromRight();
                        // This is a reference comparison, so the level panel appears only when
                        // loadList is that exact array.
                        if (loadList == levelLoadList) {
                            int textId = levelIntroIds[levelIndex];
                            loadText(new StringBuffer(getString(textId)).toString());
                            textHeight = Metrics.lineCounts[0];
                            Metrics font = sprites[118];
                            int lines = textHeight;
                            // Converts the line count to pixels: n lines have n heights and n - 1
                            // gaps. Three lines of height 20 with spacing 4 give 60 + 8 = 68.
                            textHeight = lines * font.getLineHeight() + (lines - 1) * font.getLineSpacing();
                            new StringBuffer().append("s_lineCount ").append(textHeight);
                        }
                        GameStateFlags.resetEffects();
                        loadingTextShown = false;
                        scrollOffset = 0;
                    }
                    if (message == 3) {
                        setStage();
                        loadingCycle = -1;
                        loadList = null;
                        // Puts back the two layout entries that paint changes on every frame:
                        // panel x drifts left by 1 and the text offset drops by 3.
                        layout[3][2][14] = defaultLayout[3][2][14];
                        layout[3][3][2] = defaultLayout[3][3][2];
                        loadingDone = 0;
                        loadingTotal = 0;
                        loadingPhase = -1;
                    }
                    if (message == 1) {
                        if (loadingPhase == 1) {
                            int key = getPressedKey();
                            // Keys 11 and 5 confirm the finished level load.
                            if (key == 11 || key == 5) {
                                changeState(nextState);
                                nextState = -1;
                                playSoundEffect(19);
                                setStage();
                            }
                        } else {
                            loadNextStep();
                            loadingDone++;
                            // Loading does not finish on step 140 or 141, even when both flags are
                            // set.
                            if (loadingStep != 140 && loadingStep != 141 && loadComplete && resourcesReady) {
                                loadComplete = false;
                                if (loadList != levelLoadList) {
                                    changeState(nextState);
                                    nextState = -1;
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
                        // The loadingStep bound is tested first, so indexing loadList stays inside
                        // the array. Steps 20, 21, 22 and 152 and the title list skip the whole
                        // panel.
                        if (loadList != titleLoadList && (loadingStep >= loadList.length
                                || loadList[loadingStep] != 21 && loadList[loadingStep] != 22
                                && loadList[loadingStep] != 20 && loadList[loadingStep] != 152)) {
                            // The panel shows only with bodyText present and never on level 12.
                            // Levels 3 and 40 show it only when on level 40 during the first run
                            // with fewer than 10 plays.
                            if ((currentLevel != 3 && currentLevel != 12 && currentLevel != 40
                                    || currentLevel == 40 && firstRun && playCount < 10) && bodyText != null
                                    && currentLevel != 12) {
                                short[] panel = layout[3][3];
                                panel[2] = (short) (panel[2] - 1);
                                short panelY = layout[3][3][3];
                                short panelWidth = layout[3][3][5];
                                short panelHeight = layout[3][3][6];
                                if (backgroundSprites[0] != null) {
                                    backgroundSprites[0].drawFrame(screenGraphics, 0, 400, panelY + 15, 16, 0, 0);
                                    panelAlpha = panelAlpha - 1;
                                    // Panel alpha fades by 1 per paint from 240 and stops at 170,
                                    // which takes 70 paints.
                                    if (panelAlpha < 170) {
                                        panelAlpha = 170;
                                    }
                                    // Alpha goes in the top byte and the colour bits stay 0, so
                                    // the panel is translucent black.
                                    drawPanel(0, panelY, panelHeight, panelAlpha << 24 & ~0xffffff);
                                }
                                setClip(screenGraphics, 0, panelY, panelWidth, panelHeight, true);
                                if (layout[3][2][14] > 0) {
                                    short[] text = layout[3][2];
                                    text[14] = (short) (text[14] - 3);
                                }
                                setClip(screenGraphics, 0, panelY, panelWidth, panelHeight, true);
                                short textX = layout[3][2][2];
                                short textY = layout[3][2][3];
                                int spacing = sprites[118].getLineSpacing();
                                sprites[118].setPalette(1);
                                sprites[118].drawWrappedText(screenGraphics, bodyText, textFormat, textX, textY, 0, 999, 3, -1, false);
                                // Puts back the spacing read before the draw, so later uses of
                                // font 118 see the same value.
                                sprites[118].lineSpacing = spacing;
                                sprites[118].setPalette(0);
                                int fullWidth = screenWidth;
                                int fullHeight = screenHeight;
                                setClip(screenGraphics, 0, 0, fullWidth, fullHeight, true);
                                short titleX = layout[3][0][2];
                                short titleY = layout[3][0][3];
                                sprites[119].setPalette(1);
                                Metrics titleFont = sprites[119];
                                Graphics graphics = screenGraphics;
                                int levelNameId = levelNameIds[levelIndex];
                                titleFont.drawString(graphics, new StringBuffer(getString(levelNameId)).toString(), titleX, titleY, 3);
                                short modeX = layout[3][1][2];
                                short modeY = layout[3][1][3];
                                // Mode text ids start at 91 for mode 1.
                                int modeTextId = 91 + currentMode - 1;
                                String modeText = new StringBuffer(getString(modeTextId)).toString();
                                sprites[119].drawString(screenGraphics, modeText, modeX, modeY, 3);
                            }
                            if (loadingPhase == 0) {
                                // Bar length is 22 plus up to 600, multiplied before dividing to
                                // keep precision. Ten of 40 steps gives 22 + 150 = 172. Values
                                // above 600 are clamped below.
                                int barLength = 22 + 600 * loadingDone / loadingTotal;
                                // On level 3 the bar is shown full once more than 45 steps are
                                // done.
                                if (currentLevel == 3 && loadingDone > 45) {
                                    barLength = 600;
                                }
                                int clamped = barLength > 600 ? 600 : barLength;
                                short barX = layout[3][4][2];
                                short barY = layout[3][4][3];
                                sprites[131].drawFrame(screenGraphics, 1, barX, barY, 0, 0, 0);
                                setClip(screenGraphics, barX + 24 + 24, barY, 800, 480, true);
                                short fillX = layout[3][5][2];
                                short fillY = layout[3][5][3];
                                sprites[131].drawFrame(screenGraphics, 2, fillX + clamped, fillY, 0, 0, 0);
                                setClip(screenGraphics, 0, 0, 800, 480, true);
                                short leftX = layout[3][6][2];
                                short leftY = layout[3][6][3];
                                sprites[131].drawFrame(screenGraphics, 0, leftX, leftY, 0, 0, 0);
                                short rightX = layout[3][7][2];
                                short rightY = layout[3][7][3];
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
                    handleState5(message);
                    break;
                case 6:
                    handleState6(message);
                    break;
                case 7:
                    handleState7(message);
                    break;
                case 9:
                    handleState9(message);
                    break;
                case 11:
                    handleState11(message);
                    break;
                case 12:
                    handleState12(message);
                    break;
                case 13:
                    handleState13(message);
                    break;
                case 14:
                    handleState14(message);
                    break;
                case 15:
                    handleState15(message);
                    break;
                case 16:
                    if (message == 0) {
                        if (menuOption > -1 && anyKeyPressed()) {
                            setSoftKeys(5, -2, false);
                        } else {
                            setSoftKeys(-1, -2, false);
                        }
                        loadList = null;
                        if (currentLevel == 4) {
                            if (qteLayer == null) {
                                qteLayer = new Layer(sprites[46], 0, 0);
                            } else {
                                qteLayer.reset();
                                qteLayer.setSprite(sprites[46]);
                            }
                            qteEffectLayer = new Layer(sprites[46], 0, 0);
                            if (bossBar == null) {
                                bossBar = new Layer(sprites[46], 0, 0);
                            }
                            bossBar.setSprite(sprites[46]);
                            playMusic(30, 0, 2, -1);
                            progressBar = new Layer(sprites[46], 0, 0);
                            livesLayer = new Layer(sprites[89], 0, 0);
                            progressBar.setAnimation(45, -1);
                            if (sprites[118] != null) {
                                // The largest n such that n * height + (n - 1) * spacing fits in
                                // textAreaLimit. With a limit of 100, height 20 and spacing 4,
                                // (100 + 4) / 24 = 4 lines, which take 92 px.
                                visibleLines = (textAreaLimit + sprites[118].getLineSpacing())
                                        / (sprites[118].getLineHeight() + sprites[118].getLineSpacing());
                            }
                            scrollPositions[1] = scrollDefaults[1];
                            scrollTargets[1] = scrollDefaults[1];
                            scrollPositions[0] = scrollDefaults[0];
                            scrollTargets[0] = scrollDefaults[0];
                            textScrolling = false;
                            textScrolled = false;
                            int contentHeight = visibleLines * (sprites[118].getLineHeight() + sprites[118].getLineSpacing());
                            textAreaHeight = contentHeight;
                            textContentHeight = contentHeight;
                            textAreaHeight += textAreaPadding;
                            // Leaves the first scroll speed as it is.
                            scrollSpeeds[0] = scrollSpeeds[0];
                            // The combo panel starts at 1200 with the timer already at 2000, so it
                            // is not slid into view.
                            comboPanelY = 1200;
                            comboTimer = 2000;
                            overlayVisible = false;
                            dialogPending = false;
                            qteActive = false;
                            overlayActive = false;
                            hintShown = false;
                            resetScrolling();
                            restoreControls();
                        }
                        setInputMode(3);
                    }
                    if (message == 1) {
                        GameStateFlags.inputConsumed = false;
                        // The countdown only runs in state 16. When it passes below zero it fires
                        // event 54 once and stops at 0.
                        if (countdownActive && currentState == 16) {
                            countdownTime = countdownTime - frameTime;
                            if (countdownTime < 0) {
                                startEvent(54, true);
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
                            fadeTimer += frameDelta;
                            // Touch positions are cleared throughout the fade so taps made during
                            // it are ignored.
                            GameStateFlags.lastTouchX = -1;
                            GameStateFlags.lastTouchY = -1;
                            if (fadeTimer > fadeDuration) {
                                if (fadeOut) {
                                    if (fadeTarget != 65) {
                                        fadeState = 3;
                                        fadeDuration = 4000;
                                        fadeTimer = 0;
                                        GameStateFlags.player.setAction(32);
                                        GameStateFlags.player.setFacing(1);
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
                                    GameStateFlags.player.posX = respawnX;
                                    GameStateFlags.player.posY = respawnY;
                                    // The ground snap is done with x moved 3072 to the left. x is
                                    // put back afterwards, so the player keeps the stored
                                    // respawnX.
                                    GameStateFlags.player.posX = GameStateFlags.player.posX - 3072;
                                    GameStateFlags.player.snapToGround();
                                    GameStateFlags.player.posX = GameStateFlags.player.posX + 3072;
                                    GameStateFlags.cameraY = GameStateFlags.player.posY + respawnCameraOffset;
                                    GameStateFlags.updateCamera();
                                    GameStateFlags.clampCamera();
                                    GameStateFlags.resetEnemies();
                                    GameStateFlags.player.setAction(56);
                                    GameStateFlags.player.setVelocity(0, 0, -1);
                                    fadeOut = true;
                                    fadeTimer = 0;
                                }
                            }
                        } else if (fadeState == 1) {
                            fadeTimer = fadeTimer + frameDelta;
                            if (fadeTimer > 1000) {
                                fadeTimer = 0;
                                GameStateFlags.respawnPlayer();
                                fadeState = 2;
                                fadeTimer = 0;
                            }
                        } else {
                            fadeTimer += frameDelta;
                            if (fadeState == 3 && fadeTimer >= fadeDuration) {
                                fadeTimer = 0;
                                fadeState = 0;
                            }
                            // The pending event delay only counts down in play mode 0. Action (1,
                            // 1) fires when it reaches zero.
                            if (playMode == 0 && eventDelay > 0) {
                                eventDelay = eventDelay - frameDelta;
                                if (eventDelay <= 0) {
                                    triggerAction(1, 1);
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
                                            if (qteKeyPressed()) {
                                                qtePhase = 3;
                                                qteLayer.setAnimation(10, 1);
                                                qteEffectLayer.setAnimation(13, 1);
                                                if (qteEnergy > 0) {
                                                    qteResult = 0;
                                                    // 102400 = 400 << 8 and 61440 = 240 << 8, half of
                                                    // 800 and 480 shifted by 8. This matches the 204800
                                                    // and 122880 used later for the full screen around
                                                    // the camera.
                                                    GameStateFlags.spawnEffect(GameStateFlags.cameraX + 102400, GameStateFlags.cameraY + 61440, 7, 5, 10);
                                                } else {
                                                    qteResult = 1;
                                                }
                                            }
                                            if (qtePhase == 1) {
                                                qteTimer = qteTimer - frameDelta;
                                                if (qteTimer <= 0) {
                                                    qtePhase = 4;
                                                    qteLayer.setAnimation(11, 1);
                                                    qteEffectLayer.setAnimation(12, 1);
                                                }
                                            }
                                            break;
                                        }
                                        if (qteType == 1) {
                                            // The completion check runs before the press counter.
                                            // The press that would bring the count to
                                            // qteRequiredPresses ends the QTE instead of being
                                            // counted. Presses only count in phase 1.
                                            if (qteRequiredPresses == qtePressCount + 1 && qteKeyPressed()) {
                                                qtePhase = 3;
                                                qteLayer.setAnimation(10, 1);
                                                qteEffectLayer.setAnimation(13, 1);
                                                if (qteEnergy > 0) {
                                                    qteResult = 0;
                                                    GameStateFlags.spawnEffect(GameStateFlags.cameraX + 102400, GameStateFlags.cameraY + 61440, 7, 5, 10);
                                                } else {
                                                    qteResult = 1;
                                                }
                                            }
                                            if (qtePhase == 1 && qteKeyPressed()) {
                                                qtePressCount++;
                                                new StringBuffer().append("QTE times : ").append(qtePressCount);
                                            }
                                            break;
                                        }
                                        // Type 2 succeeds on any press. It ends the QTE at once,
                                        // runs qteEvent and returns to play mode 0.
                                        if (qteType == 2 && qteKeyPressed()) {
                                            qteActive = false;
                                            qtePhase = 3;
                                            qteLayer.setAnimation(10, 1);
                                            qteEffectLayer.setAnimation(13, 1);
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
                                            GameStateFlags.player.isStunned();
                                            if (qteLayer.isFinished() && qteEffectLayer.isFinished()) {
                                                // Phase 5 runs in two rounds. When both layers
                                                // finish, a pending result plays its closing
                                                // animation and qteResult becomes -1. When that
                                                // animation finishes too, the QTE ends.
                                                if (qteResult >= 0) {
                                                    switch (qteResult) {
                                                        case 0:
                                                            qteLayer.setAnimation(41, 1);
                                                            break;
                                                        case 1:
                                                            qteLayer.setAnimation(39, 1);
                                                            break;
                                                        case 2:
                                                            qteLayer.setAnimation(40, 1);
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
                                                if (!GameStateFlags.player.hasState(30)) {
                                                    restoreControls();
                                                }
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                            if (currentState == 16) {
                                progressBar.update(frameDelta);
                                updateScroller(0);
                                updateScroller(1);
                                updateScroller(2);
                            }
                            elapsedTime += frameDelta;
                            switch (playMode) {
                                case 0:
                                case 1:
                                    {
                                        // A mode 1 cinematic returns to the previous play mode
                                        // once no key is held.
                                        if (playMode == 1) {
                                            updateCinematic();
                                            if (!anyKeyPressed()) {
                                                playMode = previousPlayMode;
                                            }
                                        }
                                        // world runs on scaled time
                                        savedFrameDelta = frameDelta;
                                        // The world advances on scaled time. For example, a delta
                                        // of 33 with a scale of 1/2 gives 16 after truncation. The
                                        // real delta is restored right away, because the HUD,
                                        // timers and layers below run on unscaled time.
                                        frameDelta = savedFrameDelta * timeScaleNumerator / timeScaleDenominator;
                                        GameStateFlags.updateWorld();
                                        frameDelta = savedFrameDelta;
                                        break;
                                    }
                                case 2:
                                    // Key 18 skips the cinematic and returns to resumePlayMode.
                                    if (18 == getKeyCode()) {
                                        textScrolling = false;
                                        skipRequested = true;
                                        playMode = resumePlayMode;
                                        updateCinematic();
                                        restoreControls();
                                        break;
                                    }
                                    if (!cinematicPlaying()) {
                                        playMode = resumePlayMode;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            GameStateFlags.updateEffects();
                            if (effectPlaying) {
                                bossBar.update(frameDelta);
                                if (bossBar.isFinished()) {
                                    effectPlaying = false;
                                }
                            }
                            if (overlayVisible) {
                                switch (overlayPhase) {
                                    case 0:
                                        {
                                            overlayHeight = GameStateFlags.approach(overlayHeight, 240, 1, 3);
                                            if (overlayHeight == 240) {
                                                overlayPhase = 1;
                                            }
                                            break;
                                        }
                                    case 2:
                                        {
                                            overlayHeight = GameStateFlags.approach(overlayHeight, 0, 1, 3);
                                            if (overlayHeight == 0) {
                                                overlayVisible = false;
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                            if (currentState != 12) {
                                // While the timer is under 2000 the panel moves toward 400. The
                                // timer only runs once the panel sits at 400, and it is capped at
                                // 2000. After that the panel moves between 400 and 1200.
                                if (comboTimer < 2000) {
                                    if (comboPanelY == 400) {
                                        comboTimer = comboTimer + frameDelta;
                                        if (comboTimer > 2000) {
                                            comboTimer = 2000;
                                        }
                                    }
                                    comboPanelY = GameStateFlags.approach(comboPanelY, 400, 1, 2);
                                } else {
                                    comboPanelY = GameStateFlags.oscillate(comboPanelY, 400, 1200, 1, 2);
                                }
                            }
                            // The HUD layers are created on the first paint, so updates wait until
                            // energyGlow exists.
                            if (energyGlow != null) {
                                healthBlink.update(frameDelta);
                                energyGlow.update(frameDelta);
                            }
                            if (qteLayer != null) {
                                qteLayer.update(frameDelta);
                                qteEffectLayer.update(frameDelta);
                            }
                            if (playMode != 1) {
                                specialCharging = false;
                            }
                            // Key 19 or an exit request sends the game to state 12, with sound 19.
                            if (getPressedKey() == 19 || exitRequested) {
                                changeState(12);
                                playSoundEffect(19);
                            }
                        }
                    }
                    if (message == 2) {
                        if (fadeState == 1) {
                            drawPanel(0, 0, 480, (fadeTarget == 65 ? 0 : 16777215) | 0xff000000);
                            break;
                        }
                        int width = screenWidth;
                        int height = screenHeight;
                        setClip(screenGraphics, 0, 0, width, height, true);
                        savedFrameDelta = frameDelta;
                        // Drawing the world uses the same scaled delta as the world update. It is
                        // restored before the HUD layers update.
                        frameDelta = savedFrameDelta * timeScaleNumerator / timeScaleDenominator;
                        GameStateFlags.drawWorld();
                        frameDelta = savedFrameDelta;
                        if (effectPlaying) {
                            bossBar.posX = 400;
                            bossBar.posY = 240;
                            bossBar.draw();
                        }
                        if (overlayVisible) {
                            int clipHeight = overlayHeight;
                            // Overlay content is clipped to the current overlayHeight. It opens to
                            // 240 in phase 0 and closes to 0 in phase 2.
                            setClip(screenGraphics, 0, 0, 800, clipHeight, true);
                            if (leftPanelVisible) {
                                int slotX = Layer.slotData[0][13];
                                int slotY = Layer.getSlotY(0);
                                // The slot is moved to the overlay position only for this draw.
                                // Its previous position is restored right after.
                                Layer.setSlotPosition(0, overlayX, overlayY);
                                Layer.drawSlot(screenGraphics, 0, 0, 0);
                                Layer.setSlotPosition(0, slotX, slotY);
                            }
                            if (rightPanelVisible) {
                                int slotX = Layer.slotData[1][13];
                                int slotY = Layer.getSlotY(1);
                                Layer.setSlotPosition(1, overlayX, overlayY);
                                Layer.drawSlot(screenGraphics, 0, 0, 1);
                                Layer.setSlotPosition(1, slotX, slotY);
                            }
                            drawOverlay();
                            setClip(screenGraphics, 0, 0, 800, 480, true);
                            screenGraphics.setColor(0);
                            int lineY = overlayHeight - 1;
                            fillRectFromRight(screenGraphics, 0, lineY, 800, 3);
                        }
                        if (currentState != 17) {
                            GameStateFlags.drawForeground();
                        }
                        GameStateFlags.drawParticles();
                        GameStateFlags.drawDamageNumbers();
                        // alarmVisible is set on the first paint with an unstunned player. Nothing
                        // in this method clears it again.
                        if (!GameStateFlags.player.isStunned()) {
                            alarmVisible = true;
                        }
                        if (currentState == 16) {
                            alarmFrame++;
                        }
                        if (alarmTime > 0 || alarmExpired) {
                            // red tint pulsing over a 16-frame cycle
                            int phase = alarmFrame % 16;
                            // Red tint whose alpha follows a triangle wave over the 16-frame
                            // cycle. Phases 0..7 give 51 + 7 * (phase - 3.5), which truncates to
                            // 26 up to 75; phases 8..15 mirror this back down. Only the low byte
                            // is kept and shifted into the alpha byte.
                            drawPanel(0, 0, 480,
                                    0xff0000 | ((phase > 7 ? (int) (51 + 7.0 * (7 - (phase - 8) - 3.5))
                                    : (int) (51 + 7.0 * (phase - 3.5))) & 0xff) << 24);
                            if (alarmVisible) {
                                drawTimer(alarmTime, 14, 400, 75, true);
                            }
                            // The alarm only counts down in state 16 with an unstunned player.
                            // Reaching zero sets health to 0.
                            if (alarmTime > 0) {
                                if (currentState == 16 && !GameStateFlags.player.isStunned()) {
                                    alarmTime -= frameDelta;
                                }
                                if (alarmTime <= 0) {
                                    alarmExpired = true;
                                    alarmTime = 0;
                                    alarmOverTime = 0;
                                    GameStateFlags.health = 0;
                                }
                            }
                            if (alarmExpired) {
                                // Debris spawns every third frame, within the screen area around
                                // the camera inset by 2560 on each side.
                                if (alarmFrame % 3 == 0) {
                                    GameStateFlags.spawnDebris(randomBetween(camera.posX + 2560, camera.posX + 204800 - 2560),
                                            randomBetween(camera.posY + 2560, camera.posY + 122880 - 2560));
                                }
                                if (currentState == 16) {
                                    alarmOverTime += frameDelta;
                                }
                                // The alarm aftermath lasts 3000, then control is given back.
                                if (alarmOverTime > 3000) {
                                    alarmExpired = false;
                                    GameStateFlags.player.setControllable(true);
                                }
                            }
                        }
                        if (GameStateFlags.flashScreen) {
                            screenGraphics.setColor(-1);
                            fillRectFromRight(screenGraphics, 0, 0, 800, 480);
                        }
                        // The flash is cleared after every paint, so a request shows for exactly
                        // one frame.
                        GameStateFlags.flashScreen = false;
                        // HUD layers are built once on the first paint that reaches this point.
                        // They are reused after that.
                        if (healthBlink == null) {
                            healthBlink = new Layer(sprites[45], 0, 0);
                            energyGlow = new Layer(sprites[45], 0, 0);
                            hudEffect = new Layer(sprites[45], 0, 0);
                            healthBlink.setAnimation(24, -1);
                            energyGlow.setAnimation(23, -1);
                            hudEffect.setAnimation(26, -1);
                        }
                        if (GameStateFlags.boss != null) {
                            sprites[92].drawFrame(screenGraphics, 2, 350, 455, 0, 0, 0);
                            // Equivalent to percent * 204 / 100. Full health is 204 px wide from x
                            // 354, and 50% is 102 px.
                            int barWidth = 102 * GameStateFlags.bossHealthPercent * 200 / 100 / 100;
                            setClip(screenGraphics, 354, 0, barWidth, 480, true);
                            // Below 25% boss health the bar alternates frames 8 and 3, two frames
                            // each. Sound 38 plays every fifth frame.
                            if (GameStateFlags.bossHealthPercent <= 25 && GameStateFlags.frameCounter % 4 < 2) {
                                sprites[92].drawFrame(screenGraphics, 8, 350, 455, 0, 0, 0);
                            } else {
                                sprites[92].drawFrame(screenGraphics, 3, 350, 455, 0, 0, 0);
                            }
                            if (GameStateFlags.bossHealthPercent <= 25 && GameStateFlags.frameCounter % 5 == 0) {
                                playSoundEffect(38);
                            }
                            setClip(screenGraphics, 0, 0, 800, 480, true);
                        }
                        if (GameStateFlags.bonusTimer > 0) {
                            sprites[45].drawFrame(screenGraphics, 105, 400, 450, 0, 0, 0);
                            drawTimer(GameStateFlags.bonusTimer, 14, 413, 447, false);
                            if (currentState == 16) {
                                GameStateFlags.bonusTimer -= frameDelta;
                            }
                            // When the bonus timer runs out, all bonus fields are reset to -1 or
                            // false.
                            if (GameStateFlags.bonusTimer <= 0) {
                                GameStateFlags.bonusTimer = -1;
                                GameStateFlags.bonusType = -1;
                                GameStateFlags.bonusActive = false;
                                GameStateFlags.player.setControllable(true);
                            }
                        }
                        if (!specialCharging) {
                            specialCharge = 0;
                        }
                        // The HUD is skipped only when action 51 and state 30 hold together.
                        if (GameStateFlags.player.actionId != 51 || !GameStateFlags.player.hasState(30)) {
                            if (sprites[45] != null) {
                                sprites[45].drawFrame(screenGraphics, 106, 0, 0, 0, 0, 0);
                                // Current and trailing health are both scaled to healthBarWidth.
                                // The gap between them is drawn with frame 123, but only while
                                // health has not risen above the displayed value.
                                int healthWidth = GameStateFlags.health * healthBarWidth / maxHealth;
                                int displayedWidth = GameStateFlags.displayedHealth * healthBarWidth / maxHealth;
                                int clipWidth = healthWidth;
                                if (healthWidth > 0) {
                                    // Any health above zero shows at least 8 px, so the bar never
                                    // looks empty while the player is alive.
                                    clipWidth = 8 > clipWidth ? 8 : clipWidth;
                                }
                                // Low health means at most 3/20 of maxHealth; with maxHealth 100
                                // that is 15 or less. The bar then blinks using the healthBlink
                                // layer.
                                int lowHealth = GameStateFlags.health <= maxHealth * 3 / 20 ? 1 : 0;
                                if (GameStateFlags.health > GameStateFlags.displayedHealth) {
                                    setClip(screenGraphics, 0, 0, 800, 480, true);
                                } else {
                                    setClip(screenGraphics, healthWidth + 303, 0, displayedWidth - healthWidth, 5, true);
                                    sprites[45].drawFrame(screenGraphics, 123, 303, 0, 0, 0, 0);
                                    setClip(screenGraphics, 303, 0, clipWidth, 58, true);
                                    if (lowHealth != 0) {
                                        healthBlink.posX = 303;
                                        healthBlink.posY = 0;
                                        healthBlink.draw();
                                    } else {
                                        sprites[45].drawFrame(screenGraphics, 5, 303, 0, 0, 0, 0);
                                    }
                                    setClip(screenGraphics, 0, 0, 800, 480, true);
                                }
                                // Energy runs from 0 to 200. At exactly 200 the bar is drawn by
                                // the animated glow layer instead of a static frame.
                                int energyWidth = GameStateFlags.energy * energyBarWidth / 200;
                                if (!GameStateFlags.isSpecialActive() && !GameStateFlags.isEnergyLocked()) {
                                    int barX = energyBarX;
                                    setClip(screenGraphics, barX, 0, energyWidth, 480, true);
                                    if (GameStateFlags.energy != 200) {
                                        sprites[45].drawFrame(screenGraphics, 118, 0, 0, 0, 0, 0);
                                    } else {
                                        energyGlow.posX = 0;
                                        energyGlow.posY = 0;
                                        energyGlow.draw();
                                    }
                                    setClip(screenGraphics, 0, 0, 800, 480, true);
                                } else {
                                    sprites[45].drawFrame(screenGraphics, 120, 0, 0, 0, 0, 0);
                                }
                                if (!GameStateFlags.weaponLocked) {
                                    sprites[45].drawFrame(screenGraphics, 1, 0, 0, 0, 0, 0);
                                }
                                if (touchControlsVisible()) {
                                    GameStateFlags.drawTouchIndicators();
                                }
                            }
                            hudEffect.draw();
                            hudEffect.update(frameDelta);
                            if (sprites[15] != null) {
                                // The score is capped at 9999 before dividing by 10, so at most
                                // three digits, 999, are drawn.
                                GameStateFlags.drawNumber((GameStateFlags.score <= 9999 ? GameStateFlags.score : 9999) / 10,
                                        790 + GameStateFlags.scoreOffset - 315, 44, 8);
                            }
                        }
                        // Key codes 49..57 are the characters '1'..'9'. 53 ('5') has no highlight
                        // frame and leaves dpadFrame at -1.
                        int keyCode = ButtonController.lastKeyCode;
                        int dpadFrame = -1;
                        if (touchControlsVisible()) {
                            if (!GameStateFlags.player.hasState(30) && GameStateFlags.player.actionId != 88) {
                                if (GameStateFlags.bonusActive) {
                                    sprites[115].drawFrame(screenGraphics, buttons.isPressed(11) ? 14 : 13, 480, TouchLayout.bonusButtonY, 0, 0, 0);
                                }
                                if (GameStateFlags.player != null && specialReady && !GameStateFlags.isSpecialActive()
                                        && (GameStateFlags.player.hasState(0) || GameStateFlags.player.hasState(9)
                                        || GameStateFlags.player.hasState(1))
                                        && GameStateFlags.energy == 200 && GameStateFlags.health > 0) {
                                    sprites[115].drawFrame(screenGraphics, buttons.isPressed(0) ? 12 : 11, TouchLayout.specialButtonX, 140, 0, 0, 0);
                                }
                                if (GameStateFlags.boss == null) {
                                    if (!GameStateFlags.weaponLocked) {
                                        sprites[115].drawFrame(screenGraphics, buttons.isPressed(5) ? 10 : 9, 630, TouchLayout.jumpButtonY, 0, 0, 0);
                                    }
                                    if (GameStateFlags.player.actionId != 51
                                            || !GameStateFlags.player.hasState(26) && !GameStateFlags.player.hasState(25)
                                            && !GameStateFlags.player.hasState(29) && GameStateFlags.grabbedObject == null) {
                                        if (ButtonController.isTouched(TouchLayout.menuButtonX, TouchLayout.menuButtonY,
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
                                if (GameStateFlags.getActor(3409).getValue(0) == 0) {
                                    tutorialHints[0] = true;
                                }
                                if (GameStateFlags.getActor(2560).getValue(0) == 0) {
                                    tutorialHints[0] = false;
                                }
                                if (GameStateFlags.getActor(2560).getValue(0) == 0) {
                                    tutorialHints[1] = true;
                                }
                                if (GameStateFlags.getActor(3493).getValue(0) == 0) {
                                    tutorialHints[1] = false;
                                }
                            }
                            if (tutorialHints[0] && currentMode == 1) {
                                int frames = sprites[115].getFrameCount(8);
                                // The hint animation advances one frame per 8 units of frameTime
                                // and wraps at the frame count.
                                sprites[115].drawAnimFrame(screenGraphics, 8, (frameTime >> 3) % frames, 25, 248, 0, 0, 0);
                            } else if (tutorialHints[1]) {
                                int frames = sprites[115].getFrameCount(9);
                                sprites[115].drawAnimFrame(screenGraphics, 9, (frameTime >> 3) % frames, 630, TouchLayout.jumpButtonY, 0, 0, 0);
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
                                    qteLayer.setAnimation(qteAnimation, -1);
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
                            if (!qteLayer.isFinished()) {
                                qteLayer.posX = 400;
                                qteLayer.posY = 240;
                                qteLayer.draw();
                            }
                            if (qtePhase == 5) {
                                qteEffectLayer.posX = 0;
                                qteEffectLayer.posY = 0;
                                qteEffectLayer.draw();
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
                                setClip(screenGraphics, gaugeX + 3 + 220, 0, (extra + 168 + 175) * clamped / 100 + 3, 480, true);
                            } else {
                                setClip(screenGraphics, gaugeX + 3 + 220, 0, (extra + 168 + 175) * clamped / 100, 480, true);
                            }
                            sprites[92].drawFrame(screenGraphics, 1, gaugeX + 220, gaugeY + 165, 0, 0, 0);
                            setClip(screenGraphics, 0, 0, 800, 480, true);
                        }
                        Graphics graphics = screenGraphics;
                        switch (transitionType) {
                            case 0:
                                // Type 0 ends on its first paint without drawing.
                                transitionType = -1;
                                break;
                            case 1:
                                drawBlackScreen();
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
                                drawIris();
                                break;
                            case 11:
                                {
                                    // At the halfway frame the black screen is held, without
                                    // moving transitionFrame, for as many paints as
                                    // transitionRepeats allows. Before that point the bars close,
                                    // after it they open. With length 20, frame 15 gives (20 - 15)
                                    // * 240 / 10 = 120 px.
                                    if (transitionFrame == transitionLength >> 1 && transitionRepeats > 0) {
                                        drawBlackScreen();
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
                                drawCurtainTransition(graphics);
                                break;
                            case 19:
                            case 20:
                                drawCircleTransition(graphics);
                                break;
                            case 21:
                            case 22:
                                drawDiamondTransition(graphics);
                                break;
                            case 23:
                            case 24:
                                drawStripesTransition(graphics);
                                break;
                            case 25:
                            case 26:
                                drawFlash(graphics, 16777215);
                                break;
                            case 27:
                            case 28:
                                drawWipe(graphics, true, transitionType == 28);
                                break;
                            case 29:
                                drawShake();
                                break;
                            case 30:
                                drawFadeTransition(graphics);
                                break;
                            case 33:
                                drawPixelTransition(graphics);
                                break;
                            default:
                                break;
                        }
                        drawMessages();
                        drawDialogs();
                        drawPopups();
                        GameStateFlags.drawHudExtras();
                        drawTutorial();
                        drawSoftKeys();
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
                            drawPanel(0, 0, 480, fadeColor | alpha << 24);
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
                            spriteParams[12][1] = alpha;
                            int frame = GameStateFlags.isAltSkin() ? 5 : 4;
                            // Frame 5 is drawn for the alt skin, frame 4 otherwise.
                            sprites[34].drawFrame(screenGraphics, frame, 400, 240, 0, 0, 0);
                            endSpriteEffect(12, false);
                        }
                    }
                    break;
                case 17:
                    handleState17(message);
                    break;
                case 38:
                    handleState38(message);
                    break;
                case 39:
                    handleState39(message);
                    break;
                case 40:
                    handleState40(message);
                    break;
                case 41:
                    handleState41(message);
                    break;
                case 42:
                    handleState42(message);
                    break;
                case 43:
                    handleState43(message);
                    break;
                case 44:
                    handleState44(message);
                    break;
                case 45:
                    handleState45(message);
                    break;
                default:
                    {
                        new StringBuffer().append("State [").append(currentState).append("] is undefined. Message sent was: ")
                                .append(message);
                        break;
                    }
            }
        } catch (Exception exception) {
            new StringBuffer().append("Exception from StateMachine messageID[").append(message).append("] and stateID[")
                    .append(currentState).append("]");
        }
    }
}
