import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
    Game canvas: trigonometry and square root tables, bit-level resource decoding,
    GUI layer loading, sound playback rules and screen transitions.
*/
public final class GameCore extends Canvas implements Runnable, Callback {
    static int dialogId;
    public static int inputMode;
    private static boolean busyFlag;
    public static int gameState;
    static int tickCount;
    static int frameCount;
    private static long startTime;
    private static InputStream resourceStream;
    static Random random;
    private static RecordStore recordStore;
    static MediaEngine popupSprite;
    public static boolean optionEnabled;
    private static PlayerState[] playerStates;
    private static int[] sineTable;
    private static int[] sqrtTable;
    public static int score;
    private static MediaEngine[] sprites;
    private static int cinematicPhase;
    private static long lastTime;
    private static int bytesRead;
    private static int currentPhase;
    public static int[] sharedValues;
    private static short[] refCounts;
    private static int viewWidth;
    private static int viewHeight;
    private static MediaEngine overlaySprite;
    public static boolean activeFlag;
    private static byte[] byteBuffer;
    public static int gameSubState;
    private static long pauseTime;
    private static String titleText;
    private static long frameTime;
    private static String messageText;
    public static int menuIndex;
    private static long lastFrameTime;
    private static String promptText;
    private static MediaEngine largeSpriteA;
    public static int selectedItem;
    private static long elapsedTime;
    private static String infoText;
    private static byte[] slotStates;
    public static int itemCount;
    private static byte[] slotValues;
    private static byte[] dataBuffer;
    public static boolean cinematicRunning;
    public static boolean repaintNeeded;
    public static boolean dialogVisible;
    public static boolean dialogActive;
    static boolean popupShown;
    static boolean soundInitialized;
    public static Graphics screenGraphics = null;
    static int screenWidth = 800;
    static int screenHeight = 480;
    private static int slotCount = 25;
    static final int QUARTER_TURN;
    private static int halfTurn;
    private static int threeQuarterTurn;
    private static int fullTurn;
    static boolean layoutReady;
    static int layoutIndex;
    static int[][] layoutTable;
    private static Image cachedImage;
    private static int layoutCounter;
    public static int gameMode;
    public static int transitionType;
    public static int transitionFrame;
    public static int transitionLength;
    static short[][][] guiElements;
    private static short[][][] guiElementParams;
    private static boolean musicOn;
    private static boolean soundOn;
    public static int currentSound;
    private static final int[] soundPriorities;
    static int lastSoundFrame;
    private static int[] pendingEvents;
    static int eventId;
    private static final int[][] allowedKeys;
    private static final int[][] diagonalKeyPairs;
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
        } while (slotStates[index] >= 0);
        return index;
    }

    // Table-based sine; the table covers one quarter turn
    static int sin(int angle) {
        int index;
        // The mask needs fullTurn to be a power of two. The folded index can equal QUARTER_TURN,
        // so sineTable needs QUARTER_TURN + 1 entries.
        int wrapped = index = (angle < 0 ? -angle : angle) & fullTurn - 1;
        int result;
        if (index <= QUARTER_TURN) {
            result = sineTable[wrapped];
        } else if (wrapped < halfTurn) {
            // Each later quadrant is folded back into 0..QUARTER_TURN by mirroring around the half
            // or full turn.
            int mirrored = halfTurn - wrapped;
            result = -sineTable[mirrored];
        } else if (wrapped <= threeQuarterTurn) {
            int mirrored = wrapped - halfTurn;
            result = -sineTable[mirrored];
        } else {
            int mirrored = fullTurn - wrapped;
            result = sineTable[mirrored];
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
        int index5;
        // Extra params 5..19 take 4 bytes, 5 shorts and 6 bytes, 20 bytes in all. This must agree
        // with elementParamSize(209) = 20 and elementExtraParamCount(209) = 15, or the counting
        // pass and this parse drift apart.
        int offset5 = index5 = parseCommonParams(data, start, params);
        params[5] = (short) (data[index5] & 0xff);
        int index6;
        int offset6 = index6 = offset5 + 1;
        params[6] = (short) (data[index6] & 0xff);
        int index7;
        int offset7 = index7 = offset6 + 1;
        params[7] = (short) (data[index7] & 0xff);
        int index8;
        int offset8 = index8 = offset7 + 1;
        params[8] = (short) (data[index8] & 0xff);
        int index9;
        int offset9 = index9 = offset8 + 1;
        params[9] = readShort(data, index9);
        int index10;
        int offset10 = index10 = offset9 + 2;
        params[10] = readShort(data, index10);
        int index11;
        int offset11 = index11 = offset10 + 2;
        params[11] = readShort(data, index11);
        int index12;
        int offset12 = index12 = offset11 + 2;
        params[12] = readShort(data, index12);
        int index13;
        int offset13 = index13 = offset12 + 2;
        params[13] = readShort(data, index13);
        int index14;
        int offset14 = index14 = offset13 + 2;
        params[14] = (short) (data[index14] & 0xff);
        int index15;
        int offset15 = index15 = offset14 + 1;
        params[15] = (short) (data[index15] & 0xff);
        int index16;
        int offset16 = index16 = offset15 + 1;
        params[16] = (short) (data[index16] & 0xff);
        int index17;
        int offset17 = index17 = offset16 + 1;
        params[17] = (short) (data[index17] & 0xff);
        int index18;
        int offset18 = index18 = offset17 + 1;
        params[18] = (short) (data[index18] & 0xff);
        int index19;
        int offset19 = index19 = offset18 + 1;
        params[19] = (short) (data[index19] & 0xff);
        int end = offset19 + 1;
        for (int idx = 0; idx < params.length; idx++) {
            new StringBuffer().append("\t").append(idx).append(" = ").append(params[idx]);
        }
        return end;
    }

    static void retainResource(int id) {
        int slot;
        // Ids with no slot are ignored.
        int index = slot = findResourceSlot(id);
        if (slot >= 0) {
            refCounts[index]++;
        }
    }

    private static void loadGuiLayer(int layerId, boolean forceReload) {
        if (guiElements[layerId] != null) {
            applyGuiLayer(layerId);
        } else {
            openResource("/19");
            byte[] data = readResourceEntry(layerId);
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
            // The arrays are sized by the counting pass. A non-null guiElements[layerId] marks the
            // layer as loaded, and the next call only reapplies it.
            guiElementParams[layerId] = new short[count][];
            guiElements[layerId] = new short[count][];
            for (int element = 0; element < count; element++) {
                int typeId;
                int type = typeId = data[offset] & 0xff;
                int paramCount = 5 + elementExtraParamCount(typeId);
                guiElementParams[layerId][element] = new short[paramCount];
                switch (type) {
                    case 201:
                        offset = parseElement201(data, offset, guiElementParams[layerId][element]);
                        break;
                    case 202:
                        offset = parseElement202(data, offset, guiElementParams[layerId][element]);
                        break;
                    case 204:
                        offset = parseElement204(data, offset, guiElementParams[layerId][element]);
                        break;
                    case 205:
                        offset = parseElement205(data, offset, guiElementParams[layerId][element]);
                        break;
                    case 207:
                        offset = parseElement207(data, offset, guiElementParams[layerId][element]);
                        break;
                    case 209:
                        offset = parseElement209(data, offset, guiElementParams[layerId][element]);
                        break;
                    default:
                        break;
                }
            }
            applyGuiLayer(layerId);
            onLayerLoaded();
        }
    }

    private static void openRecordStore(String name) throws RecordStoreException {
        // The true argument creates the store if it does not exist.
        recordStore = RecordStore.openRecordStore(name, true);
    }

    private static void drawTriangleWipe(Graphics graphics) {
        int progressX;
        // Type 18 grows with transitionFrame and type 17 shrinks with it. Type 17 divides by
        // transitionLength - 1, so it needs a length above 1.
        int progressY = progressX = transitionType == 18 ? transitionFrame : transitionLength - transitionFrame;
        int width = progressX * 800 / (transitionLength - (transitionType == 17 ? 1 : 0));
        int height = progressY * 480 / (transitionLength - (transitionType == 17 ? 1 : 0));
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
        drawLineRotated(graphics, x1, y1, x2, y2);
        drawLineRotated(graphics, x1, y1, x3, y3);
        drawLineRotated(graphics, x3, y3, x2, y2);
        // Maps (x, y) to (rotatedWidth - y - 1, x), a quarter turn. With rotatedWidth 480, (0, 0)
        // lands at (479, 0).
        graphics.fillTriangle(ScreenInfo.rotatedWidth - y1 - 1, x1, ScreenInfo.rotatedWidth - y2 - 1, x2, ScreenInfo.rotatedWidth - y3 - 1, x3);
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
            value = resourceStream.read();
        } catch (Exception ignored) {}
        bytesRead++;
        return value;
    }

    // Cotangent in 8-bit fixed point
    static int cot(int angle) {
        int sine;
        int divisor = sine = sin(angle);
        // The result is in 8-bit fixed point, so 256 means 1.0. sin(QUARTER_TURN - angle) acts as
        // the cosine. A zero sine returns Integer.MAX_VALUE instead of dividing by zero.
        return sine == 0 ? Integer.MAX_VALUE : (sin(QUARTER_TURN - angle) << 8) / divisor;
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
        int index5;
        int offset5 = index5 = parseCommonParams(data, start, params);
        params[5] = (short) (data[index5] & 0xff);
        int index6;
        int offset6 = index6 = offset5 + 1;
        params[6] = (short) (data[index6] & 0xff);
        int index7;
        int offset7 = index7 = offset6 + 1;
        params[7] = (short) (data[index7] & 0xff);
        int index8;
        int offset8 = index8 = offset7 + 1;
        params[8] = (short) (data[index8] & 0xff);
        int index9;
        int offset9 = index9 = offset8 + 1;
        params[9] = (short) (data[index9] & 0xff);
        int index10;
        int offset10 = index10 = offset9 + 1;
        params[10] = (short) (data[index10] & 0xff);
        int index11;
        int offset11 = index11 = offset10 + 1;
        params[11] = (short) (data[index11] & 0xff);
        int index12;
        int offset12 = index12 = offset11 + 1;
        params[12] = (short) (data[index12] & 0xff);
        int index13;
        int offset13 = index13 = offset12 + 1;
        params[13] = readShort(data, index13);
        int index14;
        int offset14 = index14 = offset13 + 2;
        params[14] = readShort(data, index14);
        int index15;
        int offset15 = index15 = offset14 + 2;
        params[15] = readShort(data, index15);
        int index16;
        int offset16 = index16 = offset15 + 2;
        params[16] = readShort(data, index16);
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
            // The flag is set before the call, so initSound runs at most once, even if it fails.
            soundInitialized = true;
            MediaEngine.initSound();
        }
    }

    static void decrementResource(int id) {
        int slot;
        int index = slot = findResourceSlot(id);
        if (slot >= 0) {
            refCounts[index]--;
        }
    }

    // Plays a sound on channel 0 if the settings allow it and its priority beats the current one
    private static void playSound(int soundId, boolean loop) {
        // Music ids need musicOn and other ids need soundOn. In game modes 5 and 8 at sub-state 16
        // with music on, only sounds 55 and 3 pass.
        if ((musicOn || !isMusic(soundId)) && (soundOn || isMusic(soundId))
                && (gameMode != 5 && gameMode != 8 || !musicOn || gameSubState != 16 || soundId == 55 || soundId == 3)) {
            try {
                int current = MediaEngine.getCurrentSound(0);
                // Sound 3 always restarts channel 0 and leaves currentSound unchanged.
                if (soundId == 3) {
                    MediaEngine.stop(0);
                    MediaEngine.play(0, soundId, 1, 100, soundPriorities[soundId]);
                } else if (soundId != 36 && (!MediaEngine.isPlaying(0) || current != soundId && (soundPriorities[current] > soundPriorities[soundId] || soundId == 3))
                        && (lastSoundFrame != frameCount || soundPriorities[currentSound] > soundPriorities[soundId])) {
                    lastSoundFrame = frameCount;
                    MediaEngine.stop(0);
                    MediaEngine.play(0, soundId, 1, 100, soundPriorities[soundId]);
                    currentSound = soundId;
                }
            } catch (Exception ignored) {}
        }
    }

    private static void drawGridTransition(Graphics graphics) {
        int progressX;
        int progressY = progressX = transitionType == 20 ? transitionFrame : transitionLength - transitionFrame;
        int width = progressX * 800 / (transitionLength - (transitionType == 19 ? 1 : 0));
        int height = progressY * 480 / (transitionLength - (transitionType == 19 ? 1 : 0));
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
                    fillRectRotated(screenGraphics, column * 40 + 20 - (cellWidth >> 1), row * 40 + 20 - (cellHeight >> 1), cellWidth, cellHeight);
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
        int pressed = getPressedKey();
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
        int index5;
        int offset5 = index5 = parseCommonParams(data, start, params);
        // Unlike the other element types, these 13 bytes are read signed (-128..127), and there
        // are no shorts, giving elementParamSize(207) = 13.
        params[5] = (short) data[index5];
        int index6;
        int offset6 = index6 = offset5 + 1;
        params[6] = (short) data[index6];
        int index7;
        int offset7 = index7 = offset6 + 1;
        params[7] = (short) data[index7];
        int index8;
        int offset8 = index8 = offset7 + 1;
        params[8] = (short) data[index8];
        int index9;
        int offset9 = index9 = offset8 + 1;
        params[9] = (short) data[index9];
        int index10;
        int offset10 = index10 = offset9 + 1;
        params[10] = (short) data[index10];
        int index11;
        int offset11 = index11 = offset10 + 1;
        params[11] = (short) data[index11];
        int index12;
        int offset12 = index12 = offset11 + 1;
        params[12] = (short) data[index12];
        int index13;
        int offset13 = index13 = offset12 + 1;
        params[13] = (short) data[index13];
        int index14;
        int offset14 = index14 = offset13 + 1;
        params[14] = (short) data[index14];
        int index15;
        int offset15 = index15 = offset14 + 1;
        params[15] = (short) data[index15];
        int index16;
        int offset16 = index16 = offset15 + 1;
        params[16] = (short) data[index16];
        int index17;
        int offset17 = index17 = offset16 + 1;
        params[17] = (short) data[index17];
        int end = offset17 + 1;
        for (int idx = 0; idx < params.length; idx++) {
            new StringBuffer().append("\t").append(idx).append(" = ").append(params[idx]);
        }
        return end;
    }

    static void releaseResource(int id) {
        int slot;
        int index = slot = findResourceSlot(id);
        if (slot >= 0) {
            refCounts[index]--;
            // Unloads once the count falls to zero or below. decrementResource lowers the count
            // without ever unloading.
            if (refCounts[index] <= 0) {
                unloadResource(index, id, false);
            }
        }
    }

    private static void drawCornerTransition(Graphics graphics) {
        int progressX;
        int progressY = progressX = transitionType == 22 ? transitionFrame : transitionLength - transitionFrame;
        int width = progressX * 800 / (transitionLength - (transitionType == 21 ? 1 : 0));
        int height = progressY * 480 / (transitionLength - (transitionType == 21 ? 1 : 0));
        // Each corner gets a rectangle of half the scaled size, anchored to the 800 by 480
        // corners.
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        if (transitionType == 22 && transitionFrame == transitionLength || transitionType == 21 && transitionFrame == 1) {
            finishTransition();
        } else {
            screenGraphics.setColor(0);
            fillRectRotated(screenGraphics, 0, 0, halfWidth, halfHeight);
            fillRectRotated(screenGraphics, 800 - halfWidth, 0, halfWidth, halfHeight);
            fillRectRotated(screenGraphics, 0, 480 - halfHeight, halfWidth, halfHeight);
            fillRectRotated(screenGraphics, 800 - halfWidth, 480 - halfHeight, halfWidth, halfHeight);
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
        if (slotStates != null && slotValues != null) {
            for (int i = 0; i < slotCount; i++) {
                slotStates[i] = 0;
                slotValues[i] = 0;
            }
        }
    }

    private static void onMenuChoice(int choice) {
        // Choices outside 0..2 leave the sprite's sequence unchanged, but the cinematic still
        // starts.
        switch (choice) {
            case 0:
                largeSpriteA.setSequence(41, 1);
                break;

            case 1:
                largeSpriteA.setSequence(39, 1);
                break;

            case 2:
                largeSpriteA.setSequence(40, 1);
                break;

            default:
                break;
        }

        currentPhase = -1;

        cinematicPhase = 5;
        cinematicRunning = true;

        PlayerState playerState = PlayerState.player;
        // Effect 30 keeps the scene. canAcceptInput also lets input through during a cinematic
        // under that effect.
        if (!playerState.hasEffect(30)) {
            resetScene();
        }
    }

    private static void drawCheckerTransition(Graphics graphics) {
        // Type 23 ends at frame 0, not at frame 1 as the other shrinking types do.
        if (transitionType == 24 && transitionFrame == transitionLength || transitionType == 23 && transitionFrame == 0) {
            finishTransition();
        } else {
            screenGraphics.setColor(0);
            // Each step fills one more column of 40-pixel squares. Alternate rows fill from
            // opposite ends, and the second half of the steps covers the remaining columns.
            for (int step = 0; step <= transitionLength - transitionFrame; step++) {
                if (step < transitionLength / 2) {
                    for (int row = 0; row < 8; row += 2) {
                        fillRectRotated(screenGraphics, (step << 1) * 40, row * 40, 40, 40);
                        int x = ((transitionLength / 2 - step << 1) - 1) * 40;
                        fillRectRotated(screenGraphics, x, (row + 1) * 40, 40, 40);
                    }
                } else {
                    for (int row = 0; row < 8; row += 2) {
                        int x = ((step - transitionLength / 2 << 1) + 1) * 40;
                        fillRectRotated(screenGraphics, x, row * 40, 40, 40);
                        int mirroredX = (transitionLength - step - 1 << 1) * 40;
                        fillRectRotated(screenGraphics, mirroredX, (row + 1) * 40, 40, 40);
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
        layoutTable = table = new int[18][];
        table[0] = new int[5];
        resetLayoutRow(0);
        layoutTable[1] = new int[6];
        resetLayoutRow(1);
        layoutTable[9] = new int[3];
        resetLayoutRow(9);
        layoutTable[10] = new int[6];
        resetLayoutRow(10);
        layoutTable[11] = new int[20];
        resetLayoutRow(11);
        layoutTable[12] = new int[2];
        resetLayoutRow(12);
        layoutTable[13] = new int[5];
        resetLayoutRow(13);
        layoutTable[14] = new int[1];
        resetLayoutRow(14);
        layoutTable[5] = new int[1];
        resetLayoutRow(5);
        layoutTable[6] = new int[1];
        resetLayoutRow(6);
        layoutCounter = 0;
        layoutReady = true;
    }

    public static void showPopup(int index) {
        if (index >= 0) {
            popupShown = true;
            MediaEngine sprite;
            MediaEngine target = sprite = popupSprite;
            sprite.setSequence(MediaEngine.defaultSequence, 1);
            // Popup index 0 uses sequence 14. Negative indices show nothing.
            target.setSequence(index + 14, 5);
        }
    }

    private static boolean canAcceptInput() {
        // Input is allowed when the first two event slots are empty or no dialog is set; no dialog
        // is both active and visible; any cinematic has effect 30 on the player; the player is not
        // locked; and event 449 is not pending in mode 8.
        return (pendingEvents[0] == -1 && pendingEvents[1] == -1 || dialogId == -1) && (!dialogActive || !dialogVisible) && (!cinematicRunning || PlayerState.player.hasEffect(30)) && !PlayerState.locked
                && (eventId != 449 || gameMode != 8);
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
}
