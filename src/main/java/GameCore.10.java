import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable, Callback {
    private static boolean assetsReady;
    private static boolean loadDone;
    private static boolean aborted;
    private static long startTime;
    private static ButtonController gameData;
    private static Hashtable cacheTable;
    public static boolean busy;
    public static Metrics[] sprites;
    private static int totalSteps;
    private static int[] imageIds;
    private static int currentCell;
    private static String statusText;
    private static MediaEngine barPanel;
    private static Image[] images2;
    private static MediaEngine[] layers;
    private static int cinematicCount;
    private static short[] keys;
    public static int[] loadingSteps;
    private static int retries;
    public static int state;
    private static int[][] pixelBuffers;
    public static int globalIndex;
    public static int globalValue;
    private static MediaEngine hintSprite;
    private static MediaEngine hudBar;
    public static Graphics graphics = null;
    static int screenHeight = 480;
    static boolean initDone;
    static int[][] tileMap;
    private static int[] featureFlags;
    private static int leftSoftkey;
    private static int rightSoftkey;
    private static int[] defaultStates;
    private static int[] gameplayTypes;
    private static int[] dirKeysA;
    private static String detailText;
    private static String loadTypeName;
    private static String message;

    private static void drawHud() {
        if (sprites == null || sprites[119] == null) {
            return;
        }
        if (leftSoftkey != -1) {
            if (leftSoftkey == 5) {
                if (sprites[115] != null && PlayerState.promptVisible) {
                    // Frames 21 and 22 are a pair; the frame one higher is drawn while button 12
                    // is active. The prompt is hidden unless PlayerState.promptVisible is set.
                    sprites[115].drawFrame(graphics, 21 + (gameData.isButtonActive(12) ? 1 : 0), 700, 380, 0, 0, 0);
                }
            } else {
                if (layers[0] != null) {
                    layers[0].apply();
                }
                if (state == 16 && sprites[115] != null) {
                    sprites[115].drawFrame(graphics, 19 + (gameData.isButtonActive(13) ? 1 : 0), 14, 14, 0, 0, 0);
                }
            }
        }
        if (rightSoftkey != -1) {
            if (rightSoftkey == 5) {
                sprites[118].selectFont(0);
                // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, so the text's bottom-right corner
                // sits at (797, screenHeight - 3).
                sprites[118].drawString(graphics, new StringBuffer(getString(rightSoftkey)).toString(), 797, screenHeight - 3, 40);
                // Returns here, so layers[1] is not drawn when the right softkey is 5.
                return;
            }
            if (state == 16) {
                if (sprites[115] != null) {
                    sprites[115].drawFrame(graphics, 19 + (gameData.isButtonActive(13) ? 1 : 0), 14, 14, 0, 0, 0);
                }
                return;
            }
            if (layers[1] != null) {
                // The position is set again on every draw, before apply().
                layers[1].positionX = 550;
                layers[1].positionY = 153;
                layers[1].apply();
            }
        }
    }

    // Builds a 50x50 image filled with the given colour, reusing the single cache slot.
    public static void cacheImage(int n) {
        if (imageIds == null) {
            imageIds = new int[1];
            pixelBuffers = new int[1][];
            images2 = new Image[1];
        }
        int n2 = 0;
        while (true) {
            if (n2 >= imageIds.length) {
                n2 = -1;
                break;
            }
            if (imageIds[n2] == n) {
                break;
            }
            n2++;
        }
        int slot = n2;
        // On a miss the only slot is overwritten, so just the most recent colour stays cached.
        if (n2 == -1 || images2 == null) {
            retries++;
            slot = 0;
            imageIds[0] = n;
            // When Metrics.sharedPixels is non-null, that same array is filled below and its
            // contents are overwritten.
            pixelBuffers[0] = Metrics.sharedPixels;
            if (pixelBuffers[0] == null) {
                pixelBuffers[0] = new int[2500];
            }
            // 2500 = 50 * 50 pixels. Because alpha is processed, the top byte of n is the alpha:
            // 0xFF00FF00 gives opaque green, and 0x0000FF00 gives a fully transparent image.
            for (int i = 2500; i > 0; --i) {
                pixelBuffers[0][i - 1] = n;
            }
            images2[0] = Image.createRGBImage(pixelBuffers[0], 50, 50, true);
        }
        retries = slot;
    }

    private static int findKeyIndex(final int n) {
        if (n < 0) {
            return -1;
        }
        // Only the first cinematicCount entries of keys are searched, and the first match wins.
        for (int i = 0; i < cinematicCount; ++i) {
            if (keys[i] == n) {
                return i;
            }
        }
        return -1;
    }

    private static void resetLoading() {
        loadDone = false;
        assetsReady = true;
        currentCell = 0;
        // loadingSteps must be non-null before this call.
        totalSteps = loadingSteps.length;
        aborted = false;
        message = "";
        detailText = "";
        // Compares array identity, not contents, so an equal copy of a known table is reported as
        // unlisted.
        if (loadingSteps == defaultStates) {
            loadTypeName = "SYSTEM";
        } else if (loadingSteps == gameplayTypes) {
            loadTypeName = "GAMEPLAY ";
        } else if (loadingSteps == dirKeysA) {
            loadTypeName = "GENERIC UNLOADING";
        } else {
            loadTypeName = "UNLISTED LOADING TYPE!";
        }
        if (!initDone) {
            initLevels();
        }
    }

    /**
     * Needs tileMap to have at least 14 rows of at least 5 columns. Columns 0 and 2 are left
     * unchanged.
     */
    static final void setRowValue(final int n) {
        tileMap[13][4] = n;
        tileMap[13][3] = n;
        tileMap[13][1] = n;
    }

    /**
     * Paired inputs share one icon type, and any unlisted value maps to 0.
     */
    private static int mapIconType(final int n) {
        int n2 = 0;
        switch (n) {
            case 8:
            case 1:
                return 21;
            case 10:
            case 3:
                return 23;
            case 12:
            case 4:
                return 24;
            case 18:
            case 11:
            case 5:
                return 25;
            case 19:
                return 26;
            case 14:
            case 2:
                return 32;
        }
        return n2;
    }

    private static void initFlags() {
        // featureFlags must have at least 62 entries. Index 46 is cleared, and every other listed
        // index is set.
        featureFlags[61] = 1;
        featureFlags[16] = 1;
        featureFlags[27] = 1;
        featureFlags[22] = 1;
        featureFlags[9] = 1;
        featureFlags[21] = 1;
        featureFlags[34] = 1;
        featureFlags[46] = 0;
        featureFlags[60] = 1;
        featureFlags[17] = 1;
        featureFlags[18] = 1;
        featureFlags[0] = 1;
    }
}
