import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, Callback {
    private static long startTime;
    private static InputStream resourceStream;
    static Random random;
    public static boolean restarted;
    private static boolean compressed;
    private static int[] atanTable;
    public static int bValue;
    private static GameObject[] objects;
    private static Image[] images;
    private static MediaEngine[] engines;
    private static long elapsed;
    private static MediaEngine currentEngine;
    private static MediaEngine[] engineQueue;
    private static short[] shortValues;
    private static byte[][] byteTables;
    private static int bytesLoaded;
    public static int[] actionQueue;
    private static int dataLength;
    private static int readPos;
    private static MediaEngine engine;
    static int gValue;
    private static long range;
    private static long code;
    private static short[] probs;
    private static byte[] activeFlags2;
    public static int counter;
    private static MediaEngine musicEngine;
    private static byte[] inputBuffer;
    private static byte[] outputBuffer;
    static int mode;
    public static boolean paused;
    static int screenHeight = 480;
    private static int atanSteps = 256;
    static final int angle90;
    private static int angle180;
    private static int angle270;
    private static int angle360;
    static int[][] tileMap;
    private static Image bufferImage;
    public static int[] unlocked;
    public static int[] upgrades;
    private static int[] stageFlags;
    public static int levelNumber;
    public static int frameCounter;
    private static int[] defaultStates;
    private static byte[][] levelItems;
    private static byte[] itemIds;
    private static int limit;
    private static int limitedValue;
    public static int scaleNumerator;
    public static int scaleDenominator;
    private static int scrollX;
    private static int scrollY;
    public static int scaleMode;

    private static void drawPeriodic(Graphics graphics) {
        int count;
        // The counter advances every call, but the tiles are redrawn only on every third frame.
        frameCounter = count = frameCounter + 1;
        if (count % 3 == 0) {
            cacheImage(-1140850689);
            drawClippedTiles(graphics, 0, 0, 800, 480);
        }
    }

    /**
     * Mirrors x against the screen width. For example, with a width of 800, right 10 and width 100
     * give x 690.
     */
    static final void fillRectFromRight(Graphics graphics, int y, int right, int height, int width) {
        graphics.fillRect(Metrics.screenWidth - right - width, y, width, height);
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
            int[] colors = Metrics.scratchBuffer((int[]) null);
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
        graphics.setClip(Metrics.screenWidth - right - width, y, width, height);
    }

    /**
     * Fields are reset before initState runs. A false argument keeps the current pause state.
     */
    private static void resetState(boolean clearPause) {
        gValue = 0;
        bValue = 0;
        scaleMode = 1;
        restarted = true;
        if (clearPause) {
            paused = false;
        }
        initState();
    }

    // Reads the object records and then sets up unlocked items and upgrades for the current level.
    private static void loadItems(byte[] data) {
        int[] unlockedItems = unlocked;
        for (int index = 0; index < unlockedItems.length; index++) {
            unlockedItems[index] = 0;
        }
        int[] upgradeLevels = upgrades;
        for (int index = 0; index < upgradeLevels.length; index++) {
            upgradeLevels[index] = 0;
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
            GameObject.define(type, values);
        }
        // Only when the action queue is the default states is the first stage flag set. Otherwise,
        // the fixed items and this level's items are unlocked.
        if (actionQueue == defaultStates) {
            stageFlags[0] = 1;
        } else {
            GameObject.define(-5, null);
            unlocked[10] = 1;
            upgrades[10] = 7;
            unlocked[98] = 1;
            upgrades[98] = 1;
            unlocked[99] = 1;
            upgrades[99] = 3;
            for (int item = 0; item < levelItems[levelNumber - 1].length; item++) {
                if (levelItems[levelNumber - 1][item] != 0) {
                    unlocked[itemIds[item]] = 1;
                    upgrades[itemIds[item]] = 1;
                    int bit = 0;
                    // Each unlocked level item also sets a bit in upgrades[99]. Items 86 and 100
                    // set bit 2, and all others set bit 0.
                    switch (itemIds[item]) {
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
                    upgrades[99] = upgrades[99] | 1 << bit;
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
        if (!isSupported(MediaEngine.getCurrentSound(0))) {
            supported = false;
        } else {
            supported = false;
            try {
                // An exception while opening is treated as no audio support.
                supported = MediaEngine.open(0);
            } catch (Exception e) {
            }
        }
        return supported;
    }

    public static boolean isFlagSet(int i) {
        return activeFlags2[i] == 1;
    }

    // Loads a resource; compressed resources are LZMA streams decoded in place.
    private static byte[] loadCompressedData(int id) {
        int size = resourceSize(id);
        byte[] result = null;
        if (compressed) {
            try {
                InputStream stream = resourceStream;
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
            readBytes(raw, 0, result.length);
        }
        return result;
    }

    static final int getStatValue() {
        int value = tileMap[13][1];
        // A value of 100 in column 1 defers to column 4 of the same row.
        return value != 100 ? value : tileMap[13][4];
    }

    /**
     * Mode 0 scales by 1.5 (10 becomes 15), mode 2 halves (10 becomes 5), and any other mode
     * returns the value unchanged.
     */
    public static int scaleValue(int value) {
        switch (scaleMode) {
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
        // interpolating between 0 and angle90.
        if (atanTable == null) {
            atanTable = new int[atanSteps + 1];
            for (int step = 0; step < atanSteps + 1; step++) {
                int[] table = atanTable;
                int steps;
                int divisor = steps = atanSteps;
                table[step] = steps > 0 ? step > 0 ? interpolate(0, angle90, step * atanSteps / divisor) : step == 0 ? 0 : interpolate(angle270, angle360, step * atanSteps / divisor)
                        : divisor == 0 ? step > 0 ? angle90 : step == 0 ? 0 : angle270
                        : step > 0 ? interpolate(angle90, angle180, step * atanSteps / divisor) : step == 0 ? angle180 : interpolate(angle180, angle270, step * atanSteps / divisor);
            }
        }
        int angle;
        // x of 0 gives angle90 or angle270 by the sign of y, and 0 when both are 0.
        if (x == 0) {
            angle = y > 0 ? angle90 : y == 0 ? 0 : angle270;
        } else if (x > 0) {
            if (y >= 0) {
                if (x >= y) {
                    int index = y * atanSteps / x;
                    angle = atanTable[index];
                } else {
                    int index = x * atanSteps / y;
                    angle = angle90 - atanTable[index];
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
                    angle = angle90 + atanTable[index];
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
    private static int parseRecord(byte[] data, int offset, short[] values) {
        int pos = parseRecordHeader(data, offset, values);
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
        drawStrip(0, y, 800, height, color);
    }

    private static void setObjectRect(int id, int x, int y, int width, int height) {
        GameObject object = GameObject.get(id);
        if (object != null) {
            object.setRect(x, y, width, height);
        }
    }
}
