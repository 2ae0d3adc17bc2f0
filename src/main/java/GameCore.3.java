import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Screen handlers take an action code: 0 prepares the screen, 1 advances one tick and reads keys,
 * and 2 paints. Other codes are handled as each method shows.
 */
public final class GameCore extends Canvas implements Runnable, Callback
{
    /**
     * Fixed indices into sprites for the font, the dialog font and the two player sheets.
     */
    private static final int CACHE_FONT = 118;
    private static final int CACHE_DIALOG = 119;
    private static final int CACHE_PLAYER = 60;
    private static final int CACHE_PLAYER2 = 127;
    private static boolean gameStarted;
    public static int bonusTotal;
    public static int cycleTimer;
    static int gCount;
    public static int dialogTimer;
    private static boolean exitRequested;
    private static boolean paused;
    private static boolean diagMode;
    public static int coins;
    public static int rowOffset;
    private static boolean rewardGiven;
    static int SPEED_UNIT;
    private static boolean blinkState;
    private static boolean blinkOn;
    private static long startTime;
    private static ButtonController gameData;
    public static String title;
    static MIDlet midlet;
    public static boolean busy;
    public static Metrics[] sprites;
    private static int availableSlots;
    private static int menuMode;
    private static boolean bonusMode;
    private static boolean forceRedraw;
    private static int cursorState;
    private static int cursorDelay;
    private static int currentLevel2;
    private static int returnState;
    public static int bValue;
    private static String bodyText;
    private static short cueIndex;
    public static boolean canDraw;
    private static PlayerState[] activeTracks;
    private static int delayTimer;
    private static int matchCount;
    private static int pairIndex;
    private static int lowThreshold;
    private static int highThreshold;
    private static int shakeX;
    private static int shakeY;
    private static int cameraX2;
    private static int cameraY2;
    private static int panelHeight;
    private static int cursorDir;
    private static long lastTick;
    private static MediaEngine closeButton;
    private static int bestValue;
    private static MediaEngine focusSprite;
    public static int[] actionQueue;
    private static MediaEngine cursorSprite;
    private static MediaEngine[] channelSet;
    public static int state;
    private static MediaEngine[] infoButtons;
    static int gValue;
    public static int nextState;
    public static int cursor2;
    public static int levelHeight;
    public static int loadStage;
    private static byte[] data;
    static int counter;
    public static boolean soundOn;
    public static boolean musicOn;
    static boolean drawPending;
    public static boolean fullscreen;
    public static Graphics screenGraphics = null;
    static int screenWidth = 800;
    static int screenHeight = 480;
    static int[][] tileMap;
    public static int currentMode;
    public static int transitionType;
    public static int cursorX;
    public static int transitionLength;
    private static int[] gameplayTypes;
    private static int[] dirKeysB;
    private static int[] dirKeysC;
    private static final int[] levelOrder;
    private static int[] savedState;
    private static int[] flagList;
    static short[][][] layerEntities;
    static MediaEngine[] menuItems;
    private static boolean canSave;
    private static boolean canLoad;
    private static int activeButton;
    private static int rowHeight;
    private static int buttonDelay;
    private static final int[] labelKeys;
    private static int[] counterValues;
    private static final int[] stepValues;
    private static final int[] speedSteps;
    private static final int[] distanceSteps;
    public static int lastStackIndex;
    private static int[] dialogStates;
    private static int[] iconIds;
    private static int[] laneTimers;
    private static int[] laneStates;
    private static int[] laneTargets;
    private static short[][] layerValues;
    private static int[] laneWidths;
    private static int[] laneHeights;
    private static int[] laneColors;
    private static int[] dialogCodes;
    private static int[] dialogArgs1;
    private static int[] activeSlots;
    private static int currentRow;
    private static int[] cursorOffsets;
    private static final int extraOffset;
    private static short[][] bankTable;
    private static int blinkX;
    public static int saveSlot;
    private int menuState;
    private int stepCounter;
    private int patternIndex;
    private int[] itemOffsets;
    private boolean menuOpen;

    private static void buildRows()
    {
        int start;
        int index = start = activeSlots[currentRow];
        lastStackIndex = start;
        laneTimers[index] = 0;
        laneStates[index] = 0;
        laneTargets[index] = 0;
        dialogStates[index] = dialogCodes[currentRow];
        iconIds[index] = dialogArgs1[currentRow];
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
        short[][] wrapped = layerValues;
        Metrics metrics1 = sprites[CACHE_FONT];
        int code3 = dialogStates[index];
        wrapped[index] = metrics1.wrapTextCodes(new StringBuffer(getString(code3)).toString(), width - 15, false);
        laneWidths[index] = cursorOffsets[index];
        int count;
        // wrapTextCodes puts a line count in element 0 followed by three shorts per line, so
        // count*3+1 shorts are used; two lines give 7. The bank array is grown only when too short
        // and is otherwise reused, so its tail past total can hold stale values.
        int total = count = layerValues[index][0] * 3 + 1;
        if (count > bankTable[index].length)
        {
            bankTable[index] = new short[total];
        }
        for (int n = 0; n < total; n++)
        {
            bankTable[index][n] = layerValues[index][n];
        }
        // From here layerValues[index] is the bank array, not the array wrapTextCodes returned, so
        // later wraps of this lane write into the same storage.
        layerValues[index] = bankTable[index];
        laneColors[index] = 0;
        if (index == 2)
        {
            int v;
            // Only lane 2 sets the vertical offset: lines times font width plus height. bestValue
            // keeps the unpadded value; rowOffset gets 23 more when under three lines, and
            // extraOffset more in bonus mode.
            rowOffset = v = layerValues[index][0] * (sprites[CACHE_FONT].getWidth() + sprites[CACHE_FONT].getHeight());
            bestValue = v;
            if (layerValues[index][0] < 3)
            {
                rowOffset += 23;
            }
            if (bonusMode)
            {
                rowOffset += extraOffset;
            }
        }
    }

    private static void buildLevelButtons(int level)
    {
        if (sprites[CACHE_PLAYER2] != null)
        {
            int slotsAvail;
            int avail = slotsAvail = availableSlots;
            int visible = 3 < slotsAvail ? 3 : avail;
            buttonDelay = 0;
            // Scrolls the window so the chosen level is the last visible row. With 3 visible rows
            // and level 4, buttonDelay becomes 2 and rows 2..4 are shown.
            if (0 + visible - 1 < level)
            {
                buttonDelay = level - visible + 1;
            }
            // A set top bit in flagList marks an entry that cannot be chosen; the cursor and
            // scroll then fall back to the first entry.
            if ((flagList[cursor2] & 0x80000000) == 0x80000000)
            {
                cursor2 = 0;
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
                channelSet[slot] = new MediaEngine(sprites[CACHE_PLAYER2], 0, 0);
                switch (slot)
                {

                    default:
                        if (slot % 2 == 0)
                        {
                            MediaEngine sprite;
                            MediaEngine sprite1 = sprite = channelSet[slot];
                            sprite.positionX = step + 400;
                            sprite1.positionY = y;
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
                            MediaEngine sprite;
                            MediaEngine sprite1 = sprite = channelSet[slot];
                            sprite.positionX = 400 - step;
                            sprite1.positionY = y;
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
                        MediaEngine sprite;
                        MediaEngine sprite1 = sprite = channelSet[slot];
                        sprite.positionX = 400;
                        sprite1.positionY = y;
                        y += rowHeight + 31;
                        break;
                }
            }
            // Highlights the chosen row by moving its button to the next sequence.
            // level+1-buttonDelay skips the header slot.
            channelSet[level + 1 - buttonDelay].setSequence(channelSet[level + 1 - buttonDelay].sequence + 1, -1);
            // Takes back the last row gap before the bottom button is placed 31 below.
            y -= 46;
            channelSet[slot] = new MediaEngine(sprites[CACHE_PLAYER2], 0, 0);
            MediaEngine sprite;
            MediaEngine sprite1 = sprite = channelSet[slot];
            sprite.positionX = 400;
            sprite1.positionY = y + 31;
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
            cursor2 = 0;
            setScreen(-1, -1, false);
            delayTimer = 150;
            blinkOn = false;
            queueCommand(5, true);
            infoButtons = new MediaEngine[2];
            if (sprites[CACHE_PLAYER2] != null)
            {
                short top = layerEntities[5][0][3];
                infoButtons[0] = new MediaEngine(sprites[CACHE_PLAYER2], 400, top);
                infoButtons[0].setSequence(32, -1);
                int bottom = top + layerEntities[5][0][6];
                infoButtons[1] = new MediaEngine(sprites[CACHE_PLAYER2], 400, bottom);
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
            int timeBand = cycleTimer < shakeX ? 0 : PlayerState.bonus > shakeY ? 3 : PlayerState.bonus < shakeX + shakeY >> 1 ? 1 : 2;
            // The first band counts double. grade is the first index whose distanceSteps entry is
            // above sum, and 3 if none is.
            int sum = (speedSteps[bonusBand] << 1) + speedSteps[timeBand];
            int grade = 0;
            while (true)
            {
                if (grade >= distanceSteps.length)
                {
                    grade = 3;
                    break;
                }
                if (sum < distanceSteps[grade])
                {
                    break;
                }
                grade++;
            }
            patternIndex = grade;
            // Row 8 of layer 5 is drawn with frame field 6, so this shows the grade.
            layerEntities[5][8][6] = (short) stepValues[patternIndex];
            for (int n = 0; n < counterValues.length; n++)
            {
                counterValues[n] = 0;
            }
            // Clamped so the counters never count past the maximum shown after the slash.
            if (bonusTotal > cameraX2)
            {
                bonusTotal = cameraX2;
            }
            if (PlayerState.bonus > cameraY2)
            {
                PlayerState.bonus = cameraY2;
            }
            matchCount = 0;
            pairIndex = 0;
            setMenuItem(3, false);
            if (gameStarted)
            {
                // gValue only ever rises to the highest level reached. bValue becomes the next
                // level, capped at the last levelOrder index, and both are saved.
                if (gValue < currentLevel2 + 1)
                {
                    gValue = currentLevel2 + 1;
                }
                bValue = currentLevel2 + 1;
                int maxLevel = levelOrder.length - 1;
                int current = bValue;
                int limit;
                int limitCopy = limit = maxLevel;
                bValue = limit < current ? limitCopy : current;
                saveSettings();
            }
        }
        if (action == 1 && !exitRequested)
        {
            int key = findLastFreeSlot();
            if (blinkOn)
            {
                // While blinkOn is set the panel shakes for 150 units of SPEED_UNIT time, then
                // restarts the timer for the next shake.
                if (delayTimer > 0)
                {
                    delayTimer -= SPEED_UNIT;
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
                    layerEntities[5][1][14] = (short) PlayerState.stepToward(layerEntities[5][1][14], 0, 1, 2);
                    if (layerEntities[5][1][14] == 0)
                    {
                        menuState = 2;
                    }
                    break;
                case 2:
                    // Rows start four ticks apart: row r moves once stepCounter>>2 reaches r, and
                    // row 8 once stepCounter reaches 16.
                    for (int row = 0; row < 3 && row <= stepCounter >> 2; row++)
                    {
                        layerEntities[5][3 + (row << 1)][13] = (short) PlayerState.stepToward(layerEntities[5][3 + (row << 1)][13], 0, 1, 2);
                    }
                    if (stepCounter >> 2 > 3)
                    {
                        layerEntities[5][8][13] = (short) PlayerState.stepToward(layerEntities[5][8][13], 0, 1, 2);
                    }
                    if (layerEntities[5][8][13] == 0 && layerEntities[5][6][13] == 0)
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
                        layerEntities[5][9 + pairIndex][14] = (short) PlayerState.stepToward(layerEntities[5][9 + pairIndex][14], 100, 1, 2);
                        layerEntities[5][9 + pairIndex][15] = (short) PlayerState.stepToward(layerEntities[5][9 + pairIndex][15], 0, 1, 2);
                        layerEntities[5][9 + pairIndex][16] = (short) PlayerState.stepToward(layerEntities[5][9 + pairIndex][16], 0, 1, 2);
                        if (layerEntities[5][9 + pairIndex][15] == 0 && layerEntities[5][9 + pairIndex][16] == 0 && layerEntities[5][9 + pairIndex][14] == 100)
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
                            // A badge is earned for more than half of cameraX2, for more than half
                            // of cameraY2, and for a time within shakeX.
                            if (bonusTotal << 1 > cameraX2)
                            {
                                matchCount++;
                            }
                            if (PlayerState.bonus << 1 > cameraY2)
                            {
                                matchCount++;
                            }
                            if (cycleTimer <= shakeX)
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
                    if (currentMode < levelOrder[levelOrder.length - 1])
                    {
                        actionQueue = dirKeysB;
                        nextState = 16;
                    }
                    else
                    {
                        actionQueue = dirKeysC;
                        nextState = 42;
                    }
                }
                else
                {
                    actionQueue = dirKeysC;
                    nextState = 6;
                }
                setSwitchTarget(4);
                PlayerState.resetPlayer();
            }
        }
        if (action == 2)
        {
            clearScreen2();
            int offsetX = 0;
            int offsetY = 0;
            // While shaking, the numbers and badges are drawn at a random offset of 2 to 8 pixels.
            if (blinkOn)
            {
                offsetX = randomInRange(2, 8);
                offsetY = randomInRange(2, 8);
            }
            if (layerEntities[5] != null)
            {
                short[] panel;
                short[] panel1 = panel = layerEntities[5][0];
                int x0 = panel[2] + 0;
                int y0 = panel1[3] + 0;
                short w = panel1[5];
                short h = panel1[6];
                int r = panel1[8] & 0xff;
                int g = panel1[9] & 0xff;
                int b = panel1[10] & 0xff;
                int a;
                int alpha = a = panel1[7] & 0xff;
                // The panel colour is packed as ARGB from the bytes in fields 7..10. Alpha 0 skips
                // the fill, 255 fills directly, and anything else goes through drawPanel for
                // blending.
                int color = a << 24 | r << 16 | g << 8 | b;
                if (alpha != 0)
                {
                    if (alpha == 255)
                    {
                        screenGraphics.setColor(color);
                        fillRectFromRight(screenGraphics, x0, y0, w, h);
                    }
                    else
                    {
                        drawPanel(x0, y0, w, h, color);
                    }
                }
                drawLabel(new StringBuffer(getString(171)).toString(), layerEntities[5][1], 0, 0, 1);
            }
            for (int row = 0; row < 3; row++)
            {
                int x = layerEntities[5][row + 9][2] + offsetX;
                int y = layerEntities[5][row + 9][3] + offsetY;
                short frame = layerEntities[5][row + 8][6];
                sprites[CACHE_PLAYER].drawFrame(screenGraphics, frame, x, y, 0, 0, 0);
            }
            for (int labelIndex = 0; labelIndex < labelKeys.length; labelIndex++)
            {
                int key = labelKeys[labelIndex];
                // Label row 2+2i holds each title and row 3+2i its "value/max" text. Alignment 3
                // instead of 4 marks a goal that was met, using the same tests as the badges.
                drawLabel(new StringBuffer(getString(key)).toString(), layerEntities[5][2 + (labelIndex << 1)], offsetX, offsetY, 0);
                String text = "";
                int align = 4;
                switch (labelIndex)
                {

                    case 1:
                        {
                            String prefix = new StringBuffer().append("").append(formatThousands(counterValues[1])).toString();
                            text = new StringBuffer().append(prefix).append("/").append(formatThousands(cameraY2)).toString();
                            if (counterValues[1] << 1 > cameraY2)
                            {
                                align = 3;
                            }
                            break;
                        }
                    case 2:
                        {
                            String prefix = new StringBuffer().append("").append(formatTime(counterValues[2])).toString();
                            text = new StringBuffer().append(prefix).append("/").append(formatTime(shakeX)).toString();
                            if (counterValues[2] <= shakeX)
                            {
                                align = 3;
                            }
                            break;
                        }
                    case 0:
                        {
                            String prefix = new StringBuffer().append("").append(formatThousands(counterValues[0])).toString();
                            text = new StringBuffer().append(prefix).append("/").append(formatThousands(cameraX2)).toString();
                            if (counterValues[0] << 1 > cameraX2)
                            {
                                align = 3;
                            }
                            break;
                        }
                }
                drawLabel(text, layerEntities[5][3 + (labelIndex << 1)], offsetX, offsetY, align);
            }
            if (matchCount > 0 && (menuState == 3 || menuState == 4))
            {
                for (int row = 0; row <= pairIndex; row++)
                {
                    int x = layerEntities[5][row + 9][2];
                    int y = layerEntities[5][row + 9][3];
                    short dx = layerEntities[5][row + 9][15];
                    short v;
                    short slide = v = layerEntities[5][row + 9][14];
                    // A badge shakes only once it has finished sliding in.
                    if (v == 100)
                    {
                        x += offsetX;
                        y += offsetY;
                    }
                    if (slide != 100)
                    {
                        markDirty(13, false);
                        tileMap[13][1] = slide;
                    }
                    sprites[CACHE_PLAYER].drawFrame(screenGraphics, 1, x + dx, y, 0, 0, 0);
                    if (canLoad && slide == 500)
                    {
                        if (canSave)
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
                        setFlag(13, false);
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
            resetAudio();
        }
    }

    private static void drawBlinkingText()
    {
        // Drawn steadily while the text is away from x=400, and blinking once it sits at the
        // centre. Anchor 17 is HCENTER|TOP.
        if (state == 16 && (blinkX != 400 || ((System.currentTimeMillis() & 0x200L) != 0L ? 1 : 0) != 0))
        {
            sprites[CACHE_FONT].setColorIndex(0);
            sprites[CACHE_FONT].drawText(screenGraphics, new StringBuffer(getString(123)).toString(), blinkX, 240, 17);
        }
    }

    private void refreshOnKey(int action)
    {
        // Clears only when drawing is enabled or a redraw is forced.
        if (action == 2 && (canDraw || forceRedraw))
        {
            clearScreen2();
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
            cursor2 = 0;
            setScreen(2, 0, false);
            if (!fullscreen)
            {
                int prev;
                int saved = prev = saveSlot;
                // Without fullscreen the saved slot is capped at 1.
                saveSlot = prev < 1 ? saved : 1;
            }
            cursor2 = saveSlot;
            cursorState = 1;
            cursorDelay = 0;
            canDraw = true;
            menuItems = new MediaEngine[6];
            for (int item = 0; item < 6; item++)
            {
                // Each button takes its sprite sheet from spriteIds via layer 10 field 5, and its
                // idle sequence from field 6.
                menuItems[item] = new MediaEngine(sprites[Callback.spriteIds[layerEntities[10][item][5]]], 0, 0);
                if (item != 0 && 1 != item)
                {
                    menuItems[item].setSequence(layerEntities[10][item][6], -1);
                }
                else
                {
                    menuItems[item].setSequence(layerEntities[10][item][6], -1);
                }
            }
            activeButton = -1;
        }
        if (action == 3)
        {
            // Keeps the cursor and drops the button references when the screen is left.
            savedState[3] = cursor2;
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
                        menuItems[activeButton].advance(SPEED_UNIT);
                        activeButton = -1;
                        return;
                    }
                    menuItems[activeButton].advance(SPEED_UNIT);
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
                    if (gameData.isButtonActive(item + 1))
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
                menuItems[item].advance(SPEED_UNIT);
            }
            int pressed;
            int key = pressed = findLastFreeSlot();
            // Key 19 backs out to the screen that opened this menu.
            if (pressed == 19)
            {

                refreshSlot(1);
                clearFlags();
                playSound(17, false);
                setSwitchTarget(returnState);
                return;
            }
            // Keys 7..9 choose slots 0..2 through buttons 2..4.
            if (key == 7 || key == 8 || key == 9)
            {
                menuOpen = true;
                activeButton = 2 + (key - 7);

                // Opened from state 39, picking a slot starts a new game from the first level. The
                // second assignment overrides the first, so play starts at levelOrder[0].
                if (returnState == 39)
                {
                    busy = false;
                    bValue = 0;
                    currentLevel2 = 0;
                    resetState(false);
                    saveSlot = activeButton - 2;
                    saveSettings();
                    currentMode = levelOrder[cursor2];
                    currentMode = levelOrder[bValue];
                    nextState = 16;
                    actionQueue = gameplayTypes;
                    resetAudio();
                }
                else
                {
                    saveSlot = activeButton - 2;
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
                if (returnState == 39)
                {
                    setSwitchTarget(4);
                }
                else
                {
                    setSwitchTarget(returnState);
                }
            }
            // With nothing hovered, the button of the saved slot shows its selected sequence.
            if (activeButton == -1 && !gameData.isButtonActive(1) && !gameData.isButtonActive(2) && !gameData.isButtonActive(3))
            {
                if (saveSlot + 2 == 2)
                {
                    menuItems[2].setSequence(17, -1);
                }
                else if (saveSlot + 2 == 3)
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
            handleState(10);
        }
        if (action == 4 && canSave)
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
        int width = (transitionType == 10 ? cursorX : transitionLength - cursorX) * 800 / (transitionLength - (transitionType == 9 ? 1 : 0));
        screenGraphics.setColor(0);
        fillRectFromRight(screenGraphics, 0, 0, width, 480);
        int remaining;
        // The wipe ends only when cursorX reaches exactly 0, so it must start positive.
        cursorX = remaining = cursorX - 1;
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
            menuMode = 0;
            cursorDelay = 0;
            cursorState = 1;
            loadStage = -1;
        }
        if (action == 1)
        {
            int pressed;
            int key = pressed = findLastFreeSlot();
            if (pressed == 11 || key == 5)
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
            fillBackground(screenGraphics, barX, 0, barWidth, barH, true);
            drawBackdrop(true);
            sprites[CACHE_DIALOG].setColorIndex(0);
            // Centres a panel of panelHeight on the 480-pixel screen and starts the text 20 below
            // its top.
            int textY = (480 - panelHeight >> 1) + 20;
            Metrics lm = sprites[CACHE_DIALOG];
            Graphics graphics = screenGraphics;
            String text = bodyText;
            lm.drawText(graphics, text, screenWidth >> 1, textY, 17, 0, text.length());
            sprites[CACHE_DIALOG].setTextTarget(new StringBuffer(getString(6)).toString(), null);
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

}
