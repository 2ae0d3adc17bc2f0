import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.util.ContextHolder;

public final class GameCore extends Canvas implements Runnable, Callback {
    private static boolean pendingSwitch;
    private static boolean paused;
    private static boolean confirmPending;
    public static int frameCount;
    public static int tickCount;
    public static int stepCount;
    private static int[] valueTable;
    private static int[] indexTable;
    private static long startTime;
    public static PlayerState currentPlayer;
    static GameCore instance;
    private static InputStream dataStream;
    public static String message;
    private static Hashtable cacheTable;
    static Random random;
    private static Display display;
    static MIDlet midlet;
    private static RecordStore recordStore;
    static Sprite currentLayer;
    private static short headerId;
    public static boolean debugMode;
    private static PlayerState[] actors;
    public static SpriteSheet[] sprites;
    private static String[][] stringTable;
    private static int availableSlots;
    private static int ringOffset;
    private static int currentStage;
    private static boolean useChunkBuffer;
    private static int currentScreen;
    private static int[] chunkIds;
    private static int[] chunkSizes;
    public static int sharedValue;
    private static String bodyText;
    private static Sprite barPanel;
    private static short checksumSeed;
    public static boolean canDraw;
    private static Sprite[] layerSprites;
    private static long lastTick;
    private static byte[][] levelData;
    private static int loadMode;
    private static int dataOffset;
    private static int bytesLoaded;
    private static int readLimit;
    public static int[] actionQueue;
    private static byte[][] chunkData;
    private static Sprite hudBar;
    private static int[][] chunkTables;
    public static int state;
    private static String levelName;
    private static short[] headerValues;
    public static int cursor2;
    private static String basePath;
    public static int lastKey2;
    private static Sprite cursorSprite;
    public static int loadStage;
    private static byte[] resourceBytes;
    public static int confirmResult;
    public static Graphics screenGraphics = null;
    static int screenHeight = 480;
    private static int bytesRead;
    public static int transitionType;
    public static int cursorX;
    public static int transitionLength;
    private static int lastTouch;
    private static int lastSection;
    private static boolean keyHeld;
    private static int[] savedState;
    private static int[] flagList;
    private static boolean needsRedraw;
    static Sprite[] menuItems;
    private static boolean canSave;
    private static boolean dirty;
    private static int bossHp;
    private static int bossMaxHp;
    private static int bossX;
    private static int bossY;
    private static int[] channelTrack;
    private static int[] channelTime;
    private static int[] channelTimer;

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
        if (useChunkBuffer) {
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
            // Step 1: Read descriptor byte
            int descriptor = readByte(is);
            // High nibble selects value width for flat arrays and nesting depth for object arrays,
            // the low three bits pick the type, and bit 3 asks for a wide length. Example: 0x12 is
            // an int[] of 16-bit values with a one-byte length.
            int nibbleHigh = descriptor >> 4;
            int typeCode = descriptor & 0x07;
            int rank = descriptor & 0x08;
            int arrayLength;

            // Step 2: Read the array length, in wide form when bit 3 is set
            if (rank != 0)
                arrayLength = readWord(is);
            else
                arrayLength = readByte(is);

            // Step 3: Decode based on type code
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
                            shorts[i] = (short) readWord(is);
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
                            ints[i] = (short) readWord(is);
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
    static String getText(int index) {
        String str;

        // An index past the table or text that fails to decode gives "".
        if (index >= levelData.length) {
            str = "";
        } else {
            str = "";
            try {
                str = new String(levelData[index], "UTF-8");
            } catch (Exception e) {
            }
        }

        return str;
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
    private static SpriteSheet createSprite(int segmentId, int frameMask, int transparentColor, int glowColor, boolean enableTransparency, boolean enableGlow, boolean flipFrames) {
        SpriteSheet sprite = new SpriteSheet();

        byte[] segmentData = loadCompressedData(segmentId);
        sprite.load(segmentData, 0);

        if (flipFrames) {
            sprite.setFlipped(true);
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
    private static SpriteSheet createSpriteDefault(int segmentId, int frameMask, boolean flipFrames, boolean enableAltBlend) {
        return createSprite(segmentId, frameMask, 0, 0, true, true, false);
    }
    private static SpriteSheet createSpriteFlagged(int segmentId, int frameMask, boolean enableTransparency, boolean enableGlow, boolean flipFrames) {
        return createSprite(segmentId, frameMask, 0, 0, enableTransparency, enableGlow, flipFrames);
    }
    static short readShort(byte[] data, int offset) {
        // Little-endian and sign-extended by the cast: FF FF gives -1, 10 00 gives 16.
        return (short) ((data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8));
    }
    static void resetLast() {
        bossHp = -1;
        bossMaxHp = -1;
    }
    public static void setSwitchTarget(int targetScene) {
        currentScreen = targetScene;
        pendingSwitch = true;
    }
    static void setMultiplier(int min, int max) {
        bossX = 34;
        bossY = max;
    }
    private static void drawDigit(int digit, int x, int y) {
        // Digit values map to frames from 34 upward.
        sprites[45].paintFrame(screenGraphics, digit + 34, x, y, 0, 0, 0);
    }
    static void drawFrame(int spriteId, int frame, int x, int y) {
        notifySprite(spriteId, frame, x, y, -1);
    }
    public static void fillRegion(int x, int y, int w, int h, int color) {
        setClipArea(screenGraphics, x, y, w, h, true);
        cacheImage(color);
        fillArea(screenGraphics, x, y, w, h);
        // The clip is put back to the full 800x480 screen afterwards.
        setClipArea(screenGraphics, 0, 0, 800, 480, true);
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
        lastTouch = lastThree;
        lastSection = next;
        if (next == 5) {
            resetScene();
        }
        // lastTouch survives only in states 16 and 0x2a.
        if (state != 16 && state != 0x2a) {
            lastTouch = -1;
        }
        keyHeld = busyFlag;
    }
    private static void loadLevel(int levelId, int introAnim, boolean loadAssets, boolean showPopup) {
        loadStage = 1;
        confirmPending = false;
        paused = loadAssets;

        currentStage = levelId;
        levelName = new StringBuffer(getString(levelId)).toString();

        confirmResult = 0;

        barPanel = new Sprite(sprites[134], 0, 0);
        // Text wraps to 772 px.
        bodyText = sprites[119].wrapText(levelName, 772);
        sprites[119].prepareLines(bodyText, null);

        layoutText(false);
        canDraw = true;
        needsRedraw = false;
    }
    public static void setMenuItem(int menuId, boolean useHardware) {
        if (canSave) {
            // Menu 0 is queued once until dirty is cleared; other menus are queued every time, and
            // nothing is queued unless canSave.
            if (menuId == 0 && !dirty) {
                queueCommand(menuId, useHardware);
                dirty = true;
            } else if (menuId != 0) {
                queueCommand(menuId, useHardware);
            }
        }
    }
    private static void setPath(int activeIndex, int[] path, int clampL) {
        // flagList must hold at least path.length entries.
        availableSlots = path.length;
        for (int i = 0; i < availableSlots; i++) {
            flagList[i] = path[i];
        }

        lastKey2 = 0;
        ringOffset = clampL;
        // A negative index starts at 0; a saved value past the slot count is reset.
        cursor2 = activeIndex < 0 ? 0 : savedState[activeIndex];
        if (cursor2 > availableSlots) {
            cursor2 = 0;
        }
        // Scrolls so the cursor stays inside a window of ringOffset rows: ringOffset 4 with
        // cursor2 6 gives lastKey2 3.
        if (cursor2 > ringOffset - 1) {
            lastKey2 = cursor2 - (ringOffset - 1);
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

            Sprite layer = menuItems[slot];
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
        headerId = (short) readStreamShort();
        // The second short is the count of header shorts that follow.
        headerValues = new short[(checksumSeed = (short) readStreamShort())];
        for (int i = 0; i < headerValues.length; i++) {
            headerValues[i] = (short) readStreamShort();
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

        if (useChunkBuffer) {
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
            openStore(key);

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
            drawRightRect(screenGraphics, drawX, drawY, w, h);
        } else {
            sprites[spriteIndex].drawString(screenGraphics, text, drawX, drawY, anchor);
        }
        // The palette is restored even when it was not changed.
        sprites[spriteIndex].setPalette(old);
    }
    private static void drawFadeIn(Graphics graphics) {
        // transitionLength must be nonzero. The colour runs from 0x80E1F6 at cursorX 0 to 0xFFFFFF
        // at cursorX equal to transitionLength, since 0x80+127, 0xE1+30 and 0xF6+9 all give 0xFF.
        int r = (0x80 + 127 * cursorX / transitionLength) & 0xff;
        int g = (0xe1 + 30 * cursorX / transitionLength) & 0xff;
        int b = (0xf6 + 9 * cursorX / transitionLength) & 0xff;

        drawFade(graphics, (r << 16) | (g << 8) | b);
    }
    private static void drawFade(Graphics graphics, int color) {
        // Alpha is capped at 204: cursorX equal to transitionLength gives 255, capped to 204; half
        // of it gives 127.
        int a = (255 * cursorX / transitionLength) > 204 ? 204 : (255 * cursorX / transitionLength);

        // Each call steps the transition down one; at zero transitionType is set to -1.
        cursorX--;
        cacheImage((a << 24) + color);
        fillArea(graphics, 0, 0, 800, 480);
        if (cursorX <= 0) transitionType = -1;
    }
    // coordinates are rotated: x runs down the screen, y runs right to left
    static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(SpriteSheet.screenSize - y1 - 1, x1, SpriteSheet.screenSize - y2 - 1, x2);
    }
    static void drawFrameBox(Graphics graphics, int x, int y, int w, int h, int color) {
        // Alpha is the top byte of color; the four edges are drawn as separate lines with that
        // alpha at both ends.
        int alpha = (color >>> 24);
        color = 0xFFFFFF & color;
        drawBlendLine(graphics, x + 1, y, x + w, y, color, alpha, alpha);
        drawBlendLine(graphics, x, y, x, y + h, color, alpha, alpha);
        drawBlendLine(graphics, x + w, y + h, x + w, y, color, alpha, alpha);
        drawBlendLine(graphics, x + w + 1, y + h, x, y + h, color, alpha, alpha);
    }
    // coordinates are rotated, like drawLine
    static final void drawRoundBox(Graphics graphics, int x, int y, int w, int h, int arcW, int arcH) {
        graphics.drawRoundRect(screenHeight - y - h, x, h, w, arcH, arcW);
    }
}
