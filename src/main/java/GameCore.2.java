import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Screen handlers share one event protocol: 0 sets the screen up, 1 handles input, 2 draws and 3
 * stores the selection. Some handlers react to 4 by restarting music when canSave is set.
 */
public final class GameCore extends Canvas implements Runnable, Callback {
    private static boolean levelChosen;
    public static int globalCounter;
    public static int globalTotal;
    static int shownValue;
    private static boolean pendingRedraw;
    private static boolean pendingExit;
    static int levelScore;
    private static boolean confirmPending;
    private static boolean vibrationOn;
    private static boolean skipRequested;
    private static boolean optionChanged;
    static int frameDelta;
    private static long startTime;
    private static Core gameData;
    public static String wrappedText;
    private static Display display;
    static MIDlet midlet;
    public static boolean gameInProgress;
    private static Actor[] actors;
    public static Metrics[] metrics;
    private static int transitionType;
    private static int confirmAction;
    private static boolean messageVisible;
    private static boolean forceRedraw;
    private static int titleId;
    private static int cursorState;
    private static int cursorDelay;
    private static int selectedLevel;
    private static int lastKey;
    private static int optionType;
    private static int scrollY;
    public static int stageValue;
    private static String bodyText;
    private static MediaEngine barPanel;
    private static short soundId;
    public static boolean canDraw;
    private static MediaEngine[] effects;
    private static int lineCount2;
    private static int lineRowOffset;
    private static int visibleLines;
    private static int scrollLine;
    private static int lineSpacing;
    private static long currentTime;
    private static MediaEngine[] arrows;
    private static int messageTimer;
    private static int messageChars;
    private static int messageLines;
    public static int[] pendingMenu;
    private static MediaEngine cursorSprite;
    private static MediaEngine[] menuSprites;
    public static int gameState;
    private static MediaEngine optionArrow;
    static int unlockedLevel;
    public static boolean wasPaused;
    public static int nextState;
    private static String messageText;
    private static MediaEngine hintFrame;
    public static int selection;
    private static long vibrateUntil;
    private static MediaEngine hintSprite;
    public static int menuColumn;
    private static MediaEngine tooltipSprite;
    public static int soundPrompt;
    private static MediaEngine tooltipFrame;
    private static byte[] saveData;
    static int frameCount;
    public static int inputValue;
    public static boolean running;
    public static boolean soundReady;
    static boolean interrupted;
    public static boolean vibraSupported;
    static boolean paused;
    public static int levelOrder;
    public static Graphics screenGraphics = null;
    static int screenWidth = 800;
    static int screenHeight = 480;
    static final boolean touchScreen;
    static boolean debugMode;
    public static int currentMode;
    private static int[] optionsMenu;
    private static int[] gameMenu;
    private static int[] menuLayout;
    private static final int[] levelMenuItems;
    private static final int[] levelModes;
    private static final int[] levelItems;
    public static final int[] optionItems;
    private static int[] settingsItems;
    private static int[] savedSelection;
    private static int[] menuItems;
    static short[][][] layouts;
    static MediaEngine[] buttons;
    private static boolean canSave;
    private static boolean soundOn;
    private static short[] textBreaks;
    private static int panelHeight2;
    static int pageStart;
    private static int pressedButton;
    private static int menuDepth;
    private static int[] groupSizes;
    private static int[] groupStarts;
    public static final int speedScale;
    public static int speedNum;
    public static int speedDen;
    private int pendingLevel;
    private boolean leaving;

    // event 0 sets the screen up, 1 handles input, 2 draws, 3 stores the selection
    private void handleHelp(int event) {
        if (event == 0) {
            setupSoftkeys(2, -1, false);
            setBackground(1);
            arrows = new MediaEngine[2];
            arrows[0] = new MediaEngine(metrics[127], 400, 53);
            arrows[0].setSequence(32, -1);
            arrows[1] = new MediaEngine(metrics[127], 400, 396);
            arrows[1].setSequence(33, -1);
            // If the stored setting is neither 84 nor 82, titleId and the body text keep their
            // previous values.
            if (settingsItems[savedSelection[6]] == 84) {
                titleId = 84;
                loadVersionText(new StringBuffer(getString(164)).toString());
            } else if (settingsItems[savedSelection[6]] == 82) {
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
            visibleLines = 318 / (metrics[118].getHeight() + metrics[118].getSpacing());
        }
        if (event == 3) {
            titleId = selection;
        }
        if (event == 1) {
            int key = pollKey();
            // Keys 1 and 8 scroll up and keys 2 and 14 scroll down. Scrolling stops at lineCount2
            // - visibleLines, so a text that fits the area never scrolls.
            if (key != 1 && key != 8) {
                if ((key == 2 || key == 14) && scrollLine < lineCount2 - visibleLines) {
                    scrollLine++;
                }
            } else if (scrollLine > 0) {
                scrollLine--;
            }
            if (pollAction() == 19) {
                queueCommand(17, false);
                startTransition(1);
                transitionType = 4;
                nextState = 13;
            }
            animateMenu(true);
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
                fillTranslucent(screenWidth - width >> 1, 53, width, 345, 1996890434);
                setClipFromRight(screenGraphics, screenWidth - width >> 1, 0, width, 398, true);
                if (titleId != -1) {
                    metrics[119].setStyle(1);
                    metrics[119].drawString(screenGraphics, formatText(new StringBuffer(getString(titleId)).toString()), 5, 33, 6);
                }
                metrics[118].drawParagraph(screenGraphics, bodyText, textBreaks, 400, 78, scrollLine, visibleLines, 17, -1, false);
                screenGraphics.setColor(-1);
                if (scrollLine > 0) {
                    drawTriangle(screenGraphics, (screenWidth >> 1) - 5, 68, (screenWidth >> 1) + 5, 68, screenWidth >> 1, 63);
                }
                if (scrollLine < lineCount2 - visibleLines) {
                    drawTriangle(screenGraphics, (screenWidth >> 1) - 5, 387, (screenWidth >> 1) + 5, 387, screenWidth >> 1, 392);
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
                    if (actors[index].sprite != null && gameState == 16) {
                        // The scale is multiplied before dividing so a ratio such as 3/2 is not
                        // truncated to 1. With speedScale 10 that ratio gives 15. Sprites advance
                        // only in game state 16.
                        actors[index].sprite.advance(speedScale * speedNum / speedDen);
                    }
                    actors[index].processAction();
                }
            }
        }
        // This runs once per frame, after every group has processed its actions.
        Actor.finishFrame(9);
    }

    private void handleTextScreen(int event) {
        if (event == 0) {
            skipRequested = false;
            menuDepth = 0;
            selection = 0;
            scrollLine = 0;
            visibleLines = 999;
            if (menuItems[savedSelection[4]] == 84) {
                levelOrder = 2;
                prepareText(43);
            } else if ((lastKey == 13 ? menuItems[savedSelection[6]] : menuItems[savedSelection[0]]) == 82) {
                levelOrder = 1;
                if (lastKey != 13) {
                    prepareText(44);
                }
                // The visible line count comes from the panel height minus 27 px of padding. For
                // example, a panel of 300 with 20 px lines and 4 px spacing gives (300 - 27) / 24
                // = 11 lines. lineSpacing is then 24 * 10 - 16 = 224.
                visibleLines = (panelHeight2 - 22 - 5) / (metrics[118].getHeight() + metrics[118].getSpacing());
                lineSpacing = metrics[118].getHeight() + metrics[118].getSpacing();
                lineSpacing = lineSpacing * (visibleLines - 1);
                lineSpacing = lineSpacing - (metrics[118].getHeight() - 4);
            } else if (currentMode >= 10) {
                levelOrder = 2;
                prepareText(43);
            }
            if (lastKey != 13) {
                // The auto-scrolling text gets a panel 120 px taller than the paged one.
                openPanel(panelHeight2 + (levelOrder == 2 ? 120 : 0));
            }
            setupSoftkeys(-1, 2, false);
            barPanel = new MediaEngine(metrics[134], 0, 0);
            cursorState = 1;
            cursorDelay = 0;
            canDraw = true;
            if (menuItems[savedSelection[4]] == 84) {
                loadVersionText(new StringBuffer(getString(164)).toString());
            } else if ((lastKey == 13 ? menuItems[savedSelection[6]] : menuItems[savedSelection[0]]) == 82) {
                loadVersionText(new StringBuffer(getString(165)).toString());
                // Metrics.lastBreaks holds the breaks of the text just loaded, so this line must
                // stay after loadVersionText.
                textBreaks = Metrics.lastBreaks;
            }
            // The text starts below the screen bottom by half its own height. For example, 10
            // lines of 24 px give 480 + (240 >> 1) = 600. The multiplication happens before the
            // shift.
            scrollY = 480 + (lineCount2 * (metrics[118].getHeight() + metrics[118].getSpacing()) >> 1);
            if (levelOrder == 1) {
                scrollY = 240;
            }
            lineRowOffset = scrollY;
        }
        if (event == 1) {
            int action = pollAction();
            if (skipRequested && !effects[1].isDone()) {
                setState(lastKey);
            }
            if (action == 19) {
                startTransition(1);
                queueCommand(17, false);
                skipRequested = true;
            }
            int key = pollKey();
            if (levelOrder == 2) {
                // automatic scrolling, faster while the pointer holds the screen
                if (scrollY >= -lineRowOffset + 540) {
                    // In input modes 0 and 2, while key 13 is not held, 8 px are added to the base
                    // 4 px, so the text moves 12 px per frame.
                    if ((Core.inputMode == 2 || Core.inputMode == 0) && !gameData.isKeyDown(13)) {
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
                        && (!Core.isInside(Core.pointerX, Core.pointerY, 350, 30, 100, 100) || Core.inputMode != 0 && Core.inputMode != 2)) {
                    if ((key == 2 || key == 14
                            || Core.isInside(Core.pointerX, Core.pointerY, 350, 375, 100, 100) && (Core.inputMode == 0 || Core.inputMode == 2))
                            && scrollLine < lineCount2 - visibleLines) {
                        scrollLine++;
                        queueCommand(18, false);
                    }
                } else if (scrollLine > 0) {
                    scrollLine--;
                    queueCommand(18, false);
                }
            }
        }
        if (event == 2) {
            if (lastKey != 13) {
                drawScreen(6);
            } else {
                clearScreen();
                metrics[119].setStyle(1);
                metrics[119].drawString(screenGraphics, new StringBuffer(getString(82)).toString(), screenWidth >> 1, 50, 3);
            }
            if (lastKey != 13) {
                drawSoftkeys(false);
            }
            // The text is clipped to the band from y 78 to 408. The clip is reset before the
            // arrows are drawn, so they can sit outside it.
            setClipFromRight(screenGraphics, 0, 78, 800, 330, true);
            if (levelOrder == 2) {
                metrics[118].drawSubstring(screenGraphics, bodyText, 400, scrollY, 3, 0, bodyText.length());
            } else if (levelOrder == 1) {
                // The top of the text is the centred panel top plus 21 px. For example, a panel of
                // 300 gives (480 - 300 >> 1) + 21 = 111.
                metrics[118].drawParagraph(screenGraphics, bodyText, textBreaks, 400, (480 - panelHeight2 >> 1) + 10 + 6 + 5, scrollLine, visibleLines, 17, -1, false);
            }
            setClipFromRight(screenGraphics, 0, 0, 800, 480, true);
            if (levelOrder == 1) {
                screenGraphics.setColor(-1);
                if (scrollLine > 0) {
                    barPanel.setSequence(10, 1);
                    barPanel.positionX = 350;
                    barPanel.positionY = 30;
                    barPanel.applyAnimation();
                    // When the pointer is inside an arrow's box, a pressed frame is drawn over the
                    // normal arrow: sequence 12 or 15 in modes 0 and 2, and 11 or 14 in mode 1.
                    if (Core.isInside(Core.pointerX, Core.pointerY, 350, 30, 100, 100)) {
                        if (Core.inputMode != 0 && Core.inputMode != 2) {
                            if (Core.inputMode == 1) {
                                barPanel.setSequence(11, 1);
                            } else {
                                barPanel.setSequence(10, 1);
                            }
                        } else {
                            barPanel.setSequence(12, 1);
                        }
                        barPanel.positionX = 350;
                        barPanel.positionY = 30;
                        barPanel.applyAnimation();
                    }
                }
                if (scrollLine < lineCount2 - visibleLines) {
                    barPanel.setSequence(13, 1);
                    barPanel.positionX = 350;
                    barPanel.positionY = 375;
                    barPanel.applyAnimation();
                    if (Core.isInside(Core.pointerX, Core.pointerY, 350, 375, 100, 100)) {
                        if (Core.inputMode != 0 && Core.inputMode != 2) {
                            if (Core.inputMode == 1) {
                                barPanel.setSequence(14, 1);
                            } else {
                                barPanel.setSequence(13, 1);
                            }
                        } else {
                            barPanel.setSequence(15, 1);
                        }
                        barPanel.positionX = 350;
                        barPanel.positionY = 375;
                        barPanel.applyAnimation();
                    }
                }
            }
        }
        // On event 4 the music restarts only if the music switch is on.
        if (event == 4 && canSave) {
            playMusic(0, true);
        }
    }

    private static void releaseHints() {
        hintFrame = null;
        hintSprite = null;
    }

    private static void handleSoundPrompt(int event) {
        if (event == 0) {
            pendingMenu = optionsMenu;
            setState(4);
            canSave = true;
            soundOn = true;
        }
        if (event == 1) {
            if (confirmPending) {
                confirmPending = false;
                // Only confirmAction 28 is acted on: a prompt answer of 1 turns music and sound on
                // and starts the music, and any other answer turns both off.
                if (confirmAction == 28) {
                    if (soundPrompt == 1) {
                        canSave = true;
                        soundOn = true;
                        playMusic(0, true);
                    } else {
                        canSave = false;
                        soundOn = false;
                    }
                }
            } else {
                pendingMenu = optionsMenu;
                setState(4);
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
            setupSoftkeys(-1, 0, false);
            setMenuItems(6, settingsItems, 6);
            cursorState = 1;
            cursorDelay = 0;
            canDraw = true;
            buttons = new MediaEngine[3];
            for (int n = 0; n <= 2; n++) {
                // Each button's sprite source is chosen through RESOURCE_SLOTS from layout column
                // 5, and its idle sequence comes from column 6.
                buttons[n] = new MediaEngine(metrics[Callback.RESOURCE_SLOTS[layouts[11][n][5]]], 0, 0);
                buttons[n].setSequence(layouts[11][n][6], -1);
            }
            pressedButton = -1;
            wrappedText = metrics[119].wrap(new StringBuffer(getString(81)).toString(), 600);
            metrics[119].measureLines(wrappedText, null);
        }
        if (event == 3) {
            savedSelection[6] = selection;
            buttons = null;
            menuSprites = null;
        }
        if (event == 1) {
            // While a button plays its press sequence (layout column 8), input is ignored and the
            // method returns early. Once that sequence is done, pressedButton is cleared so the
            // buttons react again.
            if (pressedButton != -1) {
                int target = layoutValue(11, pressedButton, 8);
                if (buttons[pressedButton].sequence == target) {
                    if (buttons[pressedButton].isDone()) {
                        buttons[pressedButton].advance(frameDelta);
                        pressedButton = -1;
                        return;
                    }
                    buttons[pressedButton].advance(frameDelta);
                    return;
                }
                // On the first frame after a press only the sequence is switched; the rest of this
                // frame's handling still runs.
                buttons[pressedButton].setSequence(target, 1);
            }
            for (int n = 0; n <= 2; n++) {
                if (pressedButton != n + 0) {
                    // Key n+1 held in input modes 0 or 2 shows the held frame (column 7);
                    // otherwise the idle frame (column 6) is shown.
                    if (gameData.isKeyDown(n + 1) && (Core.inputMode == 2 || Core.inputMode == 0)) {
                        buttons[n + 0].setSequence(layoutValue(11, n + 0, 7), -1);
                    } else {
                        buttons[n + 0].setSequence(layoutValue(11, n + 0, 6), -1);
                    }
                }
                if (pressedButton == -1 && Core.inputMode == 1) {
                    buttons[n + 0].setSequence(layoutValue(11, n + 0, 6), -1);
                }
            }
            for (int n = 0; n <= 2; n++) {
                buttons[n].advance(frameDelta);
            }
            int action = pollAction();
            if (action == 19) {
                queueCommand(17, false);
                transitionType = 4;
                nextState = 12;
                setState(12);
                return;
            }
            // Actions 7, 8 and 9 map to buttons 0, 1 and 2 through action - 7.
            if (action == 7 || action == 8 || action == 9) {
                if (action == 7) {
                    // canSave serves as the music switch on this screen and is shown under string
                    // 30. Turning it off stops the music; turning it on queues command 4.
                    if (canSave) {
                        stopMusic();
                        canSave = false;
                    } else {
                        canSave = true;
                        queueCommand(4, false);
                    }
                    saveSettings();
                } else if (action == 8) {
                    if (soundOn) {
                        soundOn = false;
                    } else {
                        soundOn = true;
                        stopMusic();
                        MediaEngine.resetSounds();
                        playSound(19, 0);
                    }
                    saveSettings();
                } else if (action == 9) {
                    // Action 9 maps to selection 2, which is stored before leaving.
                    selection = action - 7;
                    transitionType = 4;
                    nextState = 7;
                    savedSelection[6] = selection;
                    // Leaving is deferred: state 17 is entered only after the button's press
                    // animation has finished and pressedButton has been cleared.
                    leaving = true;
                    queueCommand(19, false);
                }
                pressedButton = 0 + (action - 7);
            }
            if (leaving && pressedButton == -1) {
                leaving = false;
                setState(17);
            }
        }
        if (event == 2) {
            clearScreen();
            metrics[119].setStyle(1);
            metrics[119].drawString(screenGraphics, new StringBuffer(getString(81)).toString(), screenWidth >> 1, 50, 3);
            metrics[119].setStyle(0);
            drawScreen(11);
            StringBuffer buffer = new StringBuffer().append(new StringBuffer(getString(30)).toString()).append(": ");
            String musicState;
            if (canSave) {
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
            metrics[118].setStyle(0);
            // The message sits above the bottom margin by its own height. For example, 2 lines of
            // 24 px start at y 412.
            metrics[118].drawSubstring(screenGraphics, messageText, 20, 460 - messageLines * (metrics[118].getHeight() + metrics[118].getSpacing()), 20, 0, messageChars);
            // Characters are revealed one per frame, and the display timer counts down, only in
            // game state 16. In other states the message stays frozen but is still drawn.
            if (gameState == 16) {
                messageChars++;
            }
            if (messageChars >= messageText.length()) {
                messageChars = messageText.length();
                if (gameState == 16) {
                    messageTimer -= frameDelta;
                }
                if (messageTimer <= 0) {
                    messageVisible = false;
                }
            }
        }
    }

    private void handleOption(int event) {
        if (event == 0) {
            setMenuItems(-1, optionItems, 3);
            setupSoftkeys(2, 0, false);
            setBackground(1);
            optionChanged = false;
            switch (optionType) {
                case 1:
                    // Selection 0 means on and 1 means off, matching the order of the option
                    // items.
                    selection = canSave ? 0 : 1;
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
            optionArrow = new MediaEngine(metrics[127], 400, 60);
            optionArrow.setSequence(32, -1);
            cursorState = 1;
            cursorDelay = 300;
            canDraw = true;
        }
        if (event == 1) {
            beginInput();
            int action = pollAction();
            // Actions 18, 5 and 11 confirm the highlighted option; action 19 leaves without
            // changing it.
            if (action != 18 && action != 5 && action != 11) {
                if (action == 19) {
                    queueCommand(17, false);
                    startTransition(1);
                    transitionType = 4;
                    nextState = 13;
                    cursorState = -1;
                    cursorDelay = 0;
                    titleId = optionItems[selection];
                }
            } else {
                startTransition(0);
                // The top four bits are masked off before comparing with 34 and 35, the same ids
                // used for the two switch states on the settings screen.
                if ((menuItems[selection] & 0xfffffff) == 34) {
                    switch (optionType) {
                        case 1:
                            canSave = true;
                            playSound(4, 0);
                            saveSettings();
                            break;
                        case 2:
                            queueCommand(19, false);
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
                            stopAllSounds();
                            MediaEngine.resetSounds();
                            playSound(19, 0);
                            saveSettings();
                            break;
                        default:
                            break;
                    }
                } else if ((menuItems[selection] & 0xfffffff) == 35) {
                    switch (optionType) {
                        case 1:
                            stopMusic();
                            canSave = false;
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
                transitionType = 4;
                nextState = 13;
                cursorState = -1;
                cursorDelay = 0;
                titleId = optionItems[selection];
            }
            endInput();
            animateMenu(true);
        }
        if (event == 2 && (canDraw || forceRedraw)) {
            clearScreen();
            drawMenu(menuItems);
            optionArrow.applyAnimation();
            metrics[119].setStyle(1);
            int labelId = -1;
            switch (optionType) {
                case 1:
                    labelId = 30;
                    break;
                case 4:
                    labelId = 36;
                    break;
                default:
                    break;
            }
            metrics[119].drawString(screenGraphics, new StringBuffer(getString(labelId)).toString(), 5, 35, 20);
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
            setupSoftkeys(2, 0, false);
            // The number of level items is 1 when unlockedLevel is 0, otherwise unlockedLevel + 1
            // capped at 10, and never below 1. For example, 3 gives 4 and 12 gives 10.
            int count = unlockedLevel + 1;
            int capped = 10 < count ? 10 : count;
            int shown = unlockedLevel == 0 ? 1 : capped;
            int size = 1 > shown ? 1 : shown;
            int[] items = new int[size];
            for (int n = 0; n < size; n++) {
                items[n] = levelItems[n];
            }
            setMenuItems(3, levelMenuItems, 3);
            cursorState = 1;
            cursorDelay = 0;
            canDraw = true;
            buttons = new MediaEngine[9];
            for (int n = 0; n < 9; n++) {
                buttons[n] = new MediaEngine(metrics[Callback.RESOURCE_SLOTS[layouts[9][n][5]]], 0, 0);
                if (n != 0 && 1 != n) {
                    buttons[n].setSequence(layouts[9][n][6], -1);
                } else {
                    buttons[n].setSequence(layouts[9][n][6], -1);
                }
            }
            pressedButton = -1;
            pageStart = 0;
            if (selection >= 4 && selection <= 7) {
                pageStart = 4;
            } else if (selection >= 8) {
                pageStart = 8;
            }
            updateLevelButtons();
            playMusic(0, true);
        }
        if (event == 3) {
            savedSelection[3] = selection;
            buttons = null;
            menuSprites = null;
        }
        if (event == 1) {
            // buttons 7 and 8 page through the levels, 2 to 6 pick one
            if (pressedButton != -1 && (pendingLevel <= unlockedLevel || pressedButton == 7 || pressedButton == 8)) {
                int target = layoutValue(9, pressedButton, 8);
                if (buttons[pressedButton].sequence == target) {
                    if (buttons[pressedButton].isDone()) {
                        if (pressedButton != 7 && pressedButton != 8) {
                            // The level index comes from the page start plus the button's offset
                            // from 2. For example, pageStart 4 with button 3 selects level 5.
                            selection = pageStart + (pressedButton - 2);
                            gameInProgress = false;
                            selectedLevel = selection;
                            currentMode = levelModes[selection];
                            nextState = 16;
                            pendingMenu = gameMenu;
                            setState(4);
                            stopAllSounds();
                        } else {
                            buttons[pressedButton].setSequence(layoutValue(9, pressedButton, 6), -1);
                        }
                        buttons[pressedButton].advance(frameDelta);
                        pressedButton = -1;
                        return;
                    }
                    buttons[pressedButton].advance(frameDelta);
                    return;
                }
                updateLevelButtons();
                buttons[pressedButton].setSequence(target, 1);
            }
            for (int n = 0; n < 7; n++) {
                if (pressedButton != n + 2) {
                    if (!gameData.isKeyDown(n + 1) && (!gameData.isKeyDown(11) || 8 != n + 2) && (!gameData.isKeyDown(10) || 7 != n + 2)) {
                        buttons[n + 2].setSequence(layoutValue(9, n + 2, 6), -1);
                    } else {
                        buttons[n + 2].setSequence(layoutValue(9, n + 2, 7), -1);
                    }
                }
            }
            for (int n = 2; n < 9; n++) {
                buttons[n].advance(frameDelta);
            }
            int action = pollAction();
            if (action == 19) {
                startTransition(1);
                releaseLevelSelect();
                queueCommand(17, false);
                setState(39);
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
                        queueCommand(18, false);
                    }
                } else if (action == 16) {
                    pageStart -= 4;
                    pressedButton = 8;
                    if (pageStart >= 0) {
                        queueCommand(18, false);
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
                if ((action != 9 || layoutValue(9, 4, 19) != 0) && (action != 10 || layoutValue(9, 5, 19) != 0)) {
                    pressedButton = 2 + (action - 7);
                }
                // pendingLevel is checked against unlockedLevel on the following frames to decide
                // whether the press animation may run.
                pendingLevel = pageStart + (pressedButton - 2);
                queueCommand(19, false);
            }
        }
        if (event == 2) {
            drawScreen(9);
        }
        if (event == 4 && canSave) {
            playMusic(0, true);
        }
    }
}
