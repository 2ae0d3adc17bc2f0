import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements Runnable, Callback {
    public static int currentScreen;
    private static long startTime;
    public static PlayerState currentStage2;
    private static Hashtable cacheTable;
    static Random random;
    private static String[][] stringTable;
    static int bufferWidth;
    static int bufferHeight;
    static int outWidth;
    static int outHeight;
    public static int bValue;
    private static String bodyText;
    private static Hashtable assetTable;
    private static MediaEngine barPanel;
    private static int currentSlot;
    private static long lastTick;
    private static byte[][] chunkData;
    private static int[][] chunkTables;
    public static int lastKey2;
    static boolean dirty3;
    private static String encoding;
    static int dirtyFlags;
    static int[][] tileMap;
    public static int scaleMode;

    /**
     * Filters or scales a pixel array according to dirtyFlags and tileMap. It returns the filtered
     * pixels, or null when they were drawn directly, clipped away entirely or no filter applied.
     * Callers read bufferWidth, bufferHeight, outWidth, outHeight and dirty3 afterwards as side
     * results, so they are set before any early return.
     */
    static final int[] drawFiltered(Graphics graphics, int[] pixels, int x, int y, int srcWidth, int srcHeight, int transform,
            boolean transparent, boolean antiAliasDefault, boolean draw) {
        int[] filter = pixels;
        dirty3 = transparent;
        bufferWidth = srcWidth;
        bufferHeight = srcHeight;
        outWidth = srcWidth;
        outHeight = srcHeight;
        // This mask covers the bits (512, 1024, 4096, 16384) that lead to applyGrayscale,
        // applyFadeMask, applyAlpha and applyTint, so those filters see pixels with the transform
        // already applied. The scaling path (8192) applies its own transform below instead.
        if ((dirtyFlags & 22016) != 0) {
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
        if ((dirtyFlags & 8192) != 0) {
            // tileMap[13][0] equal to 1 forces anti-aliasing off, 2 forces it on, and any other
            // value keeps antiAliasDefault. The same rule applies to rows 12, 9 and 10 below.
            boolean antiAlias = tileMap[13][0] == 1 ? false : (tileMap[13][0] == 2 ? true : antiAliasDefault);
            int scaleX = getScaleLimit();
            int scaleY = getScaleLimitY();
            int rotation = tileMap[13][2];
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
                int clipWidth = getClipSize(graphics, false);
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
                    if (rotation < 0) {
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
                            // tileMap[13][2] supplies the output alpha byte on this path,
                            // replacing each source pixel's alpha.
                            int alphaLevel = (rotation & 0xff) << 24;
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
                            int alphaLevel = (rotation & 0xff) << 24;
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
                                    // The source alpha is scaled by tileMap[13][2] / 256. For
                                    // example, 255 with 128 gives 127.
                                    int alpha = ((filter[index] >>> 24) * rotation >> 8 & 255) << 24;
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
            if ((dirtyFlags & 131072) == 0 && (dirtyFlags & 65536) == 0) {
                if ((dirtyFlags & 4096) != 0) {
                    boolean antiAlias = tileMap[12][0] == 1 ? false : (tileMap[12][0] == 2 ? true : antiAliasDefault);
                    return applyAlpha(filter, tempBuffer, srcWidth * srcHeight, tileMap[12][1], transparent, antiAlias);
                }
                if ((dirtyFlags & 512) != 0) {
                    boolean antiAlias = tileMap[9][0] == 1 ? false : (tileMap[9][0] == 2 ? true : antiAliasDefault);
                    return applyGrayscale(filter, tempBuffer, srcWidth * srcHeight, tileMap[9][2], tileMap[9][1], transparent, antiAlias);
                }
                if ((dirtyFlags & 1024) != 0) {
                    boolean antiAlias = tileMap[10][0] == 1 ? false : (tileMap[10][0] == 2 ? true : antiAliasDefault);
                    return applyFadeMask(graphics, filter, tempBuffer, x, y, srcWidth, srcHeight, antiAlias);
                }
                if ((dirtyFlags & 32) != 0) {
                    return drawFilteredTiles(graphics, filter, tempBuffer, x, y, srcWidth, srcHeight, transform, dirtyFlags & 480, tileMap[5][0], 0, true);
                }
                if ((dirtyFlags & 64) != 0) {
                    return drawFilteredTiles(graphics, filter, tempBuffer, x, y, srcWidth, srcHeight, transform, dirtyFlags & 480, tileMap[6][0], 0, true);
                }
                if ((dirtyFlags & 128) == 0 && (dirtyFlags & 256) == 0 && (dirtyFlags & 16384) != 0) {
                    return applyTint(filter, tempBuffer, srcWidth * srcHeight, tileMap[14][0]);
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
        int maskW = getClipSize(graphics, true);
        int maskH = clipSize(graphics, true);
        int maskOffsetX = Metrics.displayWidth - maskY - maskH;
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
                    blendPixels2(pixels, startX, colStart, incX, tempBuffer, startX, incX, endX, lastCol, colStride, max);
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
                    blendPixels2(pixels, rowStart, colStart, rowStride, tempBuffer, startY, incY, endY, lastCol, colStride, max);
                }
            }
            bufferWidth = dstW1;
            bufferHeight = height;
            // The result needs alpha blending unless max is at least 255.
            dirty3 = max < 255;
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
        int bandStart = tileMap[10][1];
        int bandWidth = tileMap[10][2];
        int color = tileMap[10][3] & 0xffffff;
        int shift = tileMap[10][5];
        // The peak alpha is 2^shift - 1. The result is masked to 8 bits, so a shift above 8 wraps.
        int maxAlpha = (1 << shift) - 1;
        int index = 0;
        // When tileMap[10][4] is non-zero, bandStart marks the band's centre in screen coordinates
        // and is converted to a local left edge.
        if (tileMap[10][4] != 0) {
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
        dirty3 = true;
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
        // Blending is flagged only when color is not fully opaque. Otherwise dirty3 keeps the
        // caller's value.
        if ((color & 0xff000000) != -16777216) {
            dirty3 = true;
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
            dirty3 = true;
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
        dirty3 = true;
        return tempBuffer;
    }

    static final int getScaleLimit() {
        int scale = tileMap[13][1];
        // The value 100 in tileMap[13][1] means no override, so tileMap[13][3] is used instead.
        return scale != 100 ? scale : tileMap[13][3];
    }

    /**
     * Mode 0 scales to two thirds, rounding down (10 gives 6). Mode 2 doubles the value, and other
     * modes return it unchanged.
     */
    public static int scaleByMode2(int val) {
        switch (scaleMode) {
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
            int value = random.nextInt();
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
            return Metrics.displayWidth - graphics.getClipX() - graphics.getClipWidth();
        }
        return graphics.getClipY();
    }

    private static int readHeader2(byte[] data, int offset, short[] header) {
        // parseRecord fills the earlier entries, then two shorts go to slots 5 and 6 and five
        // unsigned bytes to slots 7 to 11. The header needs at least 12 slots. The returned
        // position is 9 bytes past the record.
        int pos = parseRecord(data, offset, header);
        header[5] = readShortAt(data, pos);
        pos += 2;
        header[6] = readShortAt(data, pos);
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
        PlayerState.cameraX = currentStage2.posX;
        PlayerState.lives = currentStage2.posX;
        PlayerState.cameraY = currentStage2.posY;
        PlayerState.spawnY = currentStage2.posY;
    }

    public static void setMode(int menuIndex) {
        queueCommand(menuIndex, false);
    }
}
