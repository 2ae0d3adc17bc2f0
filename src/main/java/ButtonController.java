/**
 * Turns touch input into key presses and releases sent to one GameCore host, through a lazily
 * created singleton. touchPressed, touchDragged and touchReleased only rotate the point with
 * transformPoint, store it in the static pointerX, pointerY and inputMode, and forward it to
 * InputListener. The button, region and sprite hit tests wait for the next updateScreen call. Each
 * updateScreen first counts down any delayed press, then releases keys tapped in the previous
 * frame, rebuilds the layout when GameCore.state changes or requestLayout was called, and runs the
 * block for the current screen. Its tail then tests the stored point against the buttons rows, the
 * regions records and the sprites records (which include the direction drag pad), in that order.
 * Taps last one frame because pressKey is paired with flagKeyHeld, whose flag leads to a
 * keyReleased at the start of the next frame.
 */
public final class ButtonController {
    /**
     * Created by the first getInstance call and then kept; every later call returns this same
     * object.
     */
    private static ButtonController instance;

    /**
     * Receives every keyPressed and keyReleased this class sends. It is static but assigned in the
     * constructor, so it holds the core passed to the first getInstance call.
     */
    private static GameCore host;

    /**
     * Last touch point in rotated screen coordinates, written by the three touch callbacks. -9999
     * in both means there is no pointer, as resetPointer sets it.
     */
    public static int pointerX;
    public static int pointerY;

    // Scratch buffer for frame bounds: x, y, width, height
    private static int[] spriteBounds = new int[4];

    /**
     * While true, updateScreen does nothing but count delayFrames down: no layout, no key releases
     * and no hit tests run, though the stored pointer stays in place.
     */
    static boolean delayActive = false;

    /**
     * With 330, the drag pad's top edge is 180 and its centre row is 350; both padCentreY and
     * placeDragPad derive from this value.
     */
    private static int layoutHeight = 330;
    // Key codes for the drag pad directions, three per quadrant
    private static int[] directionKeys = new int[]{54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54};
    /**
     * Static fields initialise in textual order, so layoutHeight must stay declared above this
     * line; declared below it, layoutHeight would read 0 here and this would be 20.
     */
    private static int padCentreY = layoutHeight + 20;

    /**
     * True while the drag pad is placed on screen 16. updateHoverKey and releaseHover return at
     * once when it is false, and a screen change clears it.
     */
    private static boolean dragActive = false;
    /**
     * Direction key under the drag pad pointer, before any mode 5 or 8 folding. -1 means none;
     * computeDirectionKey returns -9999 in the dead zone, which every check here treats as none
     * because it is negative.
     */
    public static int hoveredKey = -1;
    /**
     * Key code the drag pad currently holds down, after folding, so the matching release can be
     * sent when the direction changes. -1 means nothing is held.
     */
    private static int lastKey = -1;
    /**
     * Starts at -1 and placeDragPad sets it to 0. updateHoverKey only acts at 0, while
     * releaseHover only presses a key when it is not 0.
     */
    private static int pressState = -1;
    private static boolean armed = false;
    /**
     * Index of the region under the pointer during a press or drag, written by findRegion.
     */
    public static int selectedSlot = -1;
    /**
     * Index of the region on which the last counted release landed; nothing here clears it.
     */
    public static int pressedSlot = -1;
    /**
     * 0 for a press, 2 for a drag, 1 for a release and -1 for no pending touch. The touch
     * callbacks set it and resetPointer clears it; if several touch events arrive between frames,
     * only the last one survives.
     */
    public static int inputMode = -1;

    private int cursor;
    private Object activeScene;
    /**
     * Number of 5-int records in regions that are in use, from 0 to 20.
     */
    private int regionCount;
    /**
     * Region hit by the last press or drag, or -1. A release counts only when it lands on this
     * same region; if the region under the release differs, resetPointer drops the touch.
     */
    private int hoverRegion;

    /**
     * GameCore.state seen by the last updateScreen. Starting at -1 forces a rebuild on the first
     * frame whenever the state is not -1.
     */
    private int lastScreen = -1;
    /**
     * A value other than -1 in queuedScreen or queuedIndex makes updateScreen treat the frame as a
     * screen change, after which both go back to -1.
     */
    private int queuedScreen = -1;
    private int queuedIndex = -1;
    /**
     * True only for the frame in which updateScreen detected a screen change and cleared the
     * layout.
     */
    private boolean screenChanged = true;
    /**
     * One flag per buttons row. A set flag means that row's key was pressed as a tap, and it gets
     * a keyReleased at the start of the next updateScreen.
     */
    private boolean[] keyHeld = new boolean[14];
    /**
     * Set together with a keyHeld flag, so updateScreen scans keyHeld only when something is
     * waiting.
     */
    private boolean keysPending = false;
    /**
     * Frames left before a deferred press. The press fires once this drops below zero, so a delay
     * of 5 set during one frame fires on the sixth updateScreen call after it (4, 3, 2, 1, 0, then
     * -1).
     */
    private int delayFrames = -1;
    private int delayKind = 0;      // 0=none, 1=delayed button press, 2=delayed region press
    private boolean hitTestEnabled = false;
    /**
     * Starts at 0, and resetPointer sets it to -1. While it is zero or more it falls by one per
     * frame, and the per-screen pointer handling waits until it is negative.
     */
    private int cooldown = 0;
    /**
     * Set by requestLayout. The current screen block rebuilds its buttons and regions on the next
     * frame and clears this flag, without the full reset that a screen change performs.
     */
    private boolean layoutRequested = false;

    // Button rows: x, y, width, height, key code, state (0=hidden, 1=shown, 2=pressed), touch type, press delay
    private int[][] buttons = new int[][]{
        {-1,-1,-1,-1, 48, 0,0,0},
        {-1,-1,-1,-1, 49, 0,0,0},
        {-1,-1,-1,-1, 50, 0,0,0},
        {-1,-1,-1,-1, 51, 0,0,0},
        {-1,-1,-1,-1, 52, 0,0,0},
        {-1,-1,-1,-1, 53, 0,0,0},
        {-1,-1,-1,-1, 54, 0,0,0},
        {-1,-1,-1,-1, 55, 0,0,0},
        {-1,-1,-1,-1, 56, 0,0,0},
        {-1,-1,-1,-1, 57, 0,0,0},
        {-1,-1,-1,-1, 35, 0,0,0},
        {-1,-1,-1,-1, 42, 0,0,0},
        {-1,-1,-1,-1, -6, 0,0,0},
        {-1,-1,-1,-1, -7, 0,0,0},
    };
    /**
     * Buttons row whose key a delayed press of kind 1 sends when delayFrames runs out.
     */
    private int pendingButton;
    /**
     * State written back to pendingButton's row when the delay fires with bit 1 of pendingFlags
     * set; both delayed-button paths set it to 1.
     */
    private int pendingState;
    private int pendingFlags;      // bit0=resetPointer, bit1=restoreButtonState, bit2=flagKeyHeld
    /**
     * Row marked by setHoverButton, and how many frames it stays marked. setHoverButton sets
     * hoverFrames to 1 and handleButtons ages it, so the mark lasts until the next handleButtons
     * call; resetButtonTable zeroes it.
     */
    private int hoverButton;
    private int hoverFrames;
    /**
     * Region records of 5 ints each: x, y, width, height and key code. 100 ints hold exactly the
     * 20 records that addRegion accepts.
     */
    private int[] regions;
    /**
     * Frames to defer a region press on release. clearRegions resets it to 0, so the screen blocks
     * set it after any layoutButtonRow call.
     */
    private int pendingDelay;
    /**
     * Key code that a delayed press of kind 2 sends, copied from the released region's record.
     */
    private int pendingKey;

    /**
     * Sprite records of 6 ints: id, x, y, width, height and flags. Flag 1 marks the entry as in
     * use, flag 2 as touchable, and flag 4 as the entry updateDrag found under the pointer;
     * placeDragPad reuses an entry whose flag 1 is clear.
     */
    private int[] sprites;
    /**
     * Number of sprite records in use. updateDrag does nothing at 0, and a screen change sets it
     * back to 0.
     */
    private int spriteCount;
    /**
     * Last phase passed to updateDrag. After the first -1 phase, repeated -1 phases skip the
     * flag-clearing loop.
     */
    private int touchPhase;
    /**
     * touchX and touchY hold the last point passed to updateDrag, and computeDirectionKey reads
     * them against the pad centre. dragOriginX and dragOriginY hold the first contact point of the
     * current drag.
     */
    private int touchX;
    private int dragOriginX;
    private int touchY;
    private int dragOriginY;
    /**
     * Index of the sprite under the pointer in the last updateDrag call, or -1.
     */
    private int hitSprite;
    /**
     * The value hitSprite had at the previous check in a screen block. When the two differ and
     * this one was a real sprite, releaseHover runs before it is updated.
     */
    private int prevHit;
    /**
     * Id, not index, of the touchable sprite under the last release, or -1. The screen blocks
     * reset it after calling releaseHover.
     */
    private int releasedSprite;
    /**
     * Movement since dragOriginX and dragOriginY while a sprite is held. -9999 in either means no
     * drag has begun, and a release sets both back to -9999.
     */
    private int dragDeltaX;
    private int dragDeltaY;
    private Object[] slots;
    private int pendingIndex;

    private int cacheI;
    private int cacheJ;
    private int cacheK;
    private int cacheL;
    private int cacheM;
    private boolean dirty;

    private int[] cornerA;
    private int[] cornerB;

    private boolean showLeftSoftKey;
    private boolean showRightSoftKey;
    private boolean fadingOut;

    /**
     * Reached only through getInstance. -9999 marks coordinates and deltas as unset, and -1 marks
     * indexes as none.
     */
    private ButtonController(GameCore core) {
        this.pendingButton = -1;
        this.pendingState = -1;
        this.pendingFlags = 0;
        this.hoverButton = -1;
        this.hoverFrames = 0;
        this.regions = new int[100];
        this.pendingDelay = 0;
        this.pendingKey = 0;
        // Holds 20 sprites of 6 ints. placeDragPad stops at 20.
        this.sprites = new int[120];
        this.spriteCount = 0;
        // This is not -1, so the first updateDrag call with phase -1 still clears the touched
        // flags.
        this.touchPhase = -9999;
        this.touchX = -9999;
        this.dragOriginX = -9999;
        this.touchY = -9999;
        this.dragOriginY = -9999;
        this.hitSprite = -1;
        this.prevHit = -1;
        this.releasedSprite = -1;
        this.dragDeltaX = -9999;
        this.dragDeltaY = -9999;
        this.slots = new Object[20];
        this.pendingIndex = -1;
        this.cacheI = -9999;
        this.cacheJ = -9999;
        this.cacheK = -1;
        this.cacheL = -9999;
        this.cacheM = -9999;
        this.dirty = false;
        this.cornerA = new int[]{0, 0, 0, 0};
        this.cornerB = new int[]{0, 0, 0, 0};
        this.showLeftSoftKey = false;
        this.showRightSoftKey = false;
        this.fadingOut = false;
        // Assigns the static host from this instance, which is why only the first getInstance
        // argument is ever used.
        host = core;
        pointerX = -9999;
        pointerY = -9999;
    }

    /**
     * Region test at the shared pointer with the shared inputMode; returns the index hit, or -1.
     */
    private int findRegionAtPointer() {
        return this.findRegion(pointerX, pointerY, inputMode);
    }

    /**
     * Scans regions in insertion order and takes the first whose box holds the point: left and top
     * edges count as inside, right and bottom edges as outside. A press or drag (mode 0 or 2) only
     * records the hit. A release (mode 1) sends the region's key when it lands on the region
     * recorded earlier and strictly inside it. For example, a release at (20, 250) on a region at
     * (20, 217) sized 370 by 115 is found by the scan but fails the strict test, so no key is
     * sent.
     */
    private int findRegion(int x, int y, int mode) {
        int hit = -1;
        if (!this.hitTestEnabled) {
            return hit;
        }
        if (mode == -1) {
            return hit;
        }
        int offset = 0;
        for (int index = 0; index < this.regionCount; index++) {
            int left = this.regions[offset];
            int top = this.regions[offset + 1];
            int width = this.regions[offset + 2];
            int height = this.regions[offset + 3];
            // offset advances before the test, so after a break it points past the hit record; the
            // case code below reindexes with hit * 5.
            offset += 5;
            if (x >= left && y >= top && x < left + width && y < top + height) {
                hit = index;
                break;
            }
        }
        if (hit >= 0) {
            switch (mode) {
                case 0:
                case 2: {
                    this.hoverRegion = hit;
                    selectedSlot = hit;
                    if (GameCore.dialogOpen) {
                        // Region 0 maps to choice 1 and region 1 to choice 0. canDraw is
                        // raised only when the choice actually moves.
                        if (GameCore.dialogChoice != (hit + 1) % 2) {
                            GameCore.canDraw = true;
                            GameCore.dialogChoice = (hit + 1) % 2;
                        }
                        break;
                    }
                    // Outside a dialog, the region index becomes GameCore.selection directly.
                    GameCore.selection = hit;
                    break;
                }
                case 1: {
                    // A release over a different region than the one the press or drag recorded
                    // does not count; resetPointer drops the whole touch instead.
                    if (this.hoverRegion == hit) {
                        int left = this.regions[hit * 5];
                        int top = this.regions[hit * 5 + 1];
                        int width = this.regions[hit * 5 + 2];
                        int height = this.regions[hit * 5 + 3];
                        if (pointerX > left && pointerY > top && pointerX < left + width && pointerY < top + height) {
                            pressedSlot = hit;
                            if (GameCore.dialogOpen) {
                                GameCore.dialogChoice = (hit + 1) % 2;
                            } else if (GameCore.state == 12 && hit < 5) {
                                GameCore.selection = GameCore.pageScroll + hit;
                            }
                            // With pendingDelay set, the key is left to updateScreen as a kind 2
                            // delay, and the break skips the immediate press.
                            if (this.pendingDelay > 0) {
                                delayActive = true;
                                this.delayKind = 2;
                                this.delayFrames = this.pendingDelay;
                                this.pendingKey = this.regions[hit * 5 + 4];
                                break;
                            }
                            // Pressing and then flagging makes a tap: updateScreen sends the
                            // matching keyReleased on the next frame. flagKeyHeld only flags a key
                            // that some buttons row also carries, as it does for key 53 from
                            // layoutButtonRow.
                            this.pressKey(this.regions[hit * 5 + 4]);
                            this.flagKeyHeld(this.regions[hit * 5 + 4]);
                        }
                        break;
                    }
                    this.resetPointer();
                    break;
                }
                default:
                    break;
            }
        } else if (this.hoverRegion >= 0) {
            this.hoverRegion = hit;
        }
        return hit;
    }

    /**
     * The core argument is used only on the first call.
     */
    public static ButtonController getInstance(GameCore core) {
        if (instance == null) {
            instance = new ButtonController(core);
        }
        return instance;
    }

    /**
     * Every key event this class produces goes through pressKey and releaseKey to the host.
     */
    private void pressKey(int key) {
        host.keyPressed(key);
    }

    private void releaseKey(int key) {
        host.keyReleased(key);
    }

    /**
     * Button test at the shared pointer; while hitTestEnabled is false it only ages hoverFrames.
     */
    private void processPointer() {
        this.handleButtons(pointerX, pointerY, inputMode);
    }

    /**
     * Marks the first buttons row whose key code equals key, for release next frame. A key that no
     * row carries sets nothing, not even keysPending.
     */
    private void flagKeyHeld(int key) {
        for (int index = 0; index < this.buttons.length; ++index) {
            if (this.buttons[index][4] != key) continue;
            this.keysPending = true;
            this.keyHeld[index] = true;
            return;
        }
    }

    /**
     * Tests rows from 13 down to 0, so a higher row wins where two overlap; once a row has claimed
     * the point, the remaining rows are handled as missed. Edges count as inside on all four
     * sides. Type 0 holds its key while touched and releases it on lift or when the pointer
     * leaves; type 1 fires on a release over it; type 2 fires on a drag over it. Hidden rows
     * (state 0) are skipped.
     */
    private void handleButtons(int x, int y, int mode) {
        // Ages the marker set by setHoverButton. This runs even when hit testing is skipped
        // below.
        if (this.hoverFrames > 0 && --this.hoverFrames == 0) {
            this.hoverButton = -1;
        }
        if (!this.hitTestEnabled) return;
        if (mode == -1) {
            return;
        }
        int found = 0;
        for (int index = this.buttons.length - 1; index >= 0; --index) {
            int type = this.buttons[index][6];
            boolean visible = this.buttons[index][5] > 0;
            if (!visible) continue;
            switch (type) {
                case 0: {
                    if (found == 0 && x >= this.buttons[index][0] && x <= this.buttons[index][0] + this.buttons[index][2] && y >= this.buttons[index][1] && y <= this.buttons[index][1] + this.buttons[index][3]) {
                        found = 1;
                        // Lifting over a held type 0 button sends its release, shows it as up
                        // again and drops the pointer.
                        if (mode == 1) {
                            this.releaseKey(this.buttons[index][4]);
                            mode = -1;
                            this.buttons[index][5] = 1;
                            this.resetPointer();
                            continue;
                        }
                        if (mode != 2 && mode != 0) continue;
                        // The press goes out only on the change into state 2, so a drag that stays
                        // on the button does not repeat it.
                        if (this.buttons[index][5] != 2) {
                            this.pressKey(this.buttons[index][4]);
                        }
                        this.setHoverButton(index);
                        this.buttons[index][5] = 2;
                        continue;
                    }
                    // When the row was missed or claimed by another row while held, its key is
                    // released here; this is how sliding off a type 0 button lets go of it.
                    if (this.buttons[index][5] == 2) {
                        this.releaseKey(this.buttons[index][4]);
                    }
                    this.buttons[index][5] = 1;
                    continue;
                }
                case 2: {
                    if (found == 0 && x >= this.buttons[index][0] && x <= this.buttons[index][0] + this.buttons[index][2] && y >= this.buttons[index][1] && y <= this.buttons[index][1] + this.buttons[index][3]) {
                        found = 1;
                        // Type 2 fires on a drag over it, not on the first press or on the
                        // release.
                        if (mode == 2) {
                            // A non-zero column 7 defers the press. With pendingFlags 7, the
                            // expiry presses the key, drops the pointer, sets the row back to
                            // pendingState and flags the key for release.
                            if (this.buttons[index][7] > 0) {
                                delayActive = true;
                                this.delayKind = 1;
                                this.delayFrames = this.buttons[index][7];
                                this.pendingButton = index;
                                this.pendingState = 1;
                                this.pendingFlags = 7;
                            } else {
                                // Immediate tap: press, drop the pointer and flag the key so the
                                // next frame releases it.
                                this.pressKey(this.buttons[index][4]);
                                this.resetPointer();
                                this.flagKeyHeld(this.buttons[index][4]);
                                this.buttons[index][5] = 1;
                            }
                        }
                        // Reached after the press above as well, because only the local mode
                        // decides; the row is then shown as pressed.
                        if (mode != 2 && mode != 0) continue;
                        this.setHoverButton(index);
                        this.buttons[index][5] = 2;
                        continue;
                    }
                    // A type 2 row never holds its key, so going back to shown needs no release.
                    this.buttons[index][5] = 1;
                    continue;
                }
                case 1: {
                    if (found == 0 && x >= this.buttons[index][0] && x <= this.buttons[index][0] + this.buttons[index][2] && y >= this.buttons[index][1] && y <= this.buttons[index][1] + this.buttons[index][3]) {
                        found = 1;
                        // Type 1 fires on a release over it, with the same optional delay as type
                        // 2.
                        if (mode == 1) {
                            if (this.buttons[index][7] > 0) {
                                delayActive = true;
                                this.delayKind = 1;
                                this.delayFrames = this.buttons[index][7];
                                this.pendingButton = index;
                                this.pendingState = 1;
                                this.pendingFlags = 7;
                                // The continue skips the immediate press; updateScreen sends it
                                // when the delay ends.
                                continue;
                            }
                            this.pressKey(this.buttons[index][4]);
                            this.resetPointer();
                            this.buttons[index][5] = 1;
                            this.flagKeyHeld(this.buttons[index][4]);
                            // The row is already back at state 1, so this mark is what lets
                            // isButtonActive report the click for one more check.
                            this.setHoverButton(index);
                            continue;
                        }
                        if (mode != 2 && mode != 0) continue;
                        this.setHoverButton(index);
                        this.buttons[index][5] = 2;
                        continue;
                    }
                    this.buttons[index][5] = 1;
                    continue;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Shows a row as type 1, which fires on release. The key code and delay columns keep their
     * values.
     */
    private void setButton(int index, int x, int y, int width, int height) {
        this.setButtonWithType(index, x, y, width, height, 1);
    }

    /**
     * Fills the row's box, shows it (state 1) and sets its type. The key code column keeps its
     * value, and column 7 keeps any delay until resetButtonTable zeroes it on a rebuild.
     */
    private void setButtonWithType(int index, int x, int y, int width, int height, int type) {
        this.buttons[index][0] = x;
        this.buttons[index][1] = y;
        this.buttons[index][2] = width;
        this.buttons[index][3] = height;
        this.buttons[index][5] = 1;
        this.buttons[index][6] = type;
    }

    /**
     * Every region in the row sends key 53, the same code that button row 5 carries.
     */
    private void layoutButtonRow(int count, int x, int y, int width, int height, int stepX, int stepY) {
        this.layoutButtonGrid(count, x, y, width, height, stepX, stepY, 53);
    }

    /**
     * Replaces all regions with count boxes, each shifted by stepX and stepY from the one before.
     * For example, count 2 from (20, 217) with stepX 390 gives boxes at x 20 and x 410. Because
     * clearRegions runs first, pendingDelay is back at 0 afterwards, and addRegion drops any boxes
     * past the twentieth.
     */
    private void layoutButtonGrid(int count, int x, int y, int width, int height, int stepX, int stepY, int key) {
        this.clearRegions();
        for (int index = 0; index < count; ++index) {
            this.addRegion(x, y, width, height, key);
            x += stepX;
            y += stepY;
        }
        this.hoverRegion = -1;
    }

    /**
     * Only records the request; rows 12 and 13 change when layoutSoftKeys runs.
     */
    private void showSoftKeys(boolean left, boolean right) {
        this.showLeftSoftKey = left;
        this.showRightSoftKey = right;
    }

    /**
     * Reports whether updateScreen is counting down a deferred press.
     */
    public static boolean isDelayActive() {
        return delayActive;
    }

    /**
     * Tests the stored pointer against a box, but only while the pointer comes from a press or
     * drag; after a release or resetPointer it returns false.
     */
    public static boolean hitsRect(int x, int y, int width, int height) {
        if (inputMode != 2 && inputMode != 0) {
            return false;
        }
        return ButtonController.containsPoint(pointerX, pointerY, x, y, width, height);
    }

    /**
     * Strict on all four edges, so a point on the border is outside: x 20 against a box at x 20
     * fails. handleButtons counts all edges as inside, and findRegion counts only the left and top
     * edges.
     */
    public static boolean containsPoint(int px, int py, int x, int y, int width, int height) {
        return px > x && py > y && px < x + width && py < y + height;
    }

    // Rotates the point into landscape coordinates except on screen 44
    private static int[] transformPoint(int x, int y) {
        // A new array on each call, so callers may keep the result.
        int[] point = new int[2];
        point[0] = x;
        point[1] = y;
        // The swap maps (x, y) to (y, 480 - x): a touch at (100, 300) becomes (300, 380). On
        // screen 44 the point passes through unchanged.
        if (GameCore.state != 44) {
            int n = point[1];
            point[1] = 480 - point[0];
            point[0] = n;
        }
        return point;
    }

    // Maps the drag position relative to the pad centre to a direction key code
    private int computeDirectionKey() {
        // The pad centre is (130, padCentreY) = (130, 350), the middle of the 340-by-340 pad sprite
        // that placeDragPad places at x -40, top 180 (-40 + 170 = 130, 180 + 170 = 350).
        int deltaY = this.touchY - padCentreY;
        int deltaX = this.touchX - 130;
        int quadrant = 0;
        // Each branch turns the vector by a multiple of 90 degrees so both deltas end up
        // non-negative. The quadrant value picks which group of three entries in directionKeys is
        // used: 0, 3, 6 or 9.
        if (deltaX < 0 && deltaY < 0) {
            quadrant = 6;
            deltaX = -deltaX;
            deltaY = -deltaY;
        } else if (deltaX < 0) {
            quadrant = 3;
            int swap = -deltaX;
            deltaX = deltaY;
            deltaY = swap;
        } else if (deltaY < 0) {
            quadrant = 9;
            int swap = -deltaY;
            deltaY = deltaX;
            deltaX = swap;
        }
        // Square dead zone: when both turned deltas are under 20 the result is -9999, which
        // callers treat as no key. A touch at (230, 350) has deltas 100 and 0, stays in quadrant 0
        // and gets entry 0.
        if (deltaX < 20 && deltaY < 20) {
            return -9999;
        }
        // A zero deltaX would divide by zero below. After the turn this point lies straight along
        // the deltaY axis, so the third entry of the group is used.
        if (deltaX == 0) {
            return directionKeys[quadrant + 2];
        }
        // slope is deltaY/deltaX in 8.8 fixed point, and slopeSquared is 256 times the squared
        // ratio. A limit of 54 means a ratio up to about 0.46 (about 25 degrees), and 1200 means
        // up to about 2.17 (about 65 degrees). For example, deltaX 100 and deltaY 40 give slope
        // 102 and slopeSquared 40, so entry 0. Deltas 50 and 50 give 256, so entry 1. deltaX 40
        // and deltaY 100 give slope 640 and slopeSquared 1600, so entry 2.
        int slope = (deltaY << 8) / deltaX;
        int slopeSquared = slope * slope >> 8;
        if (slopeSquared <= 54) {
            return directionKeys[quadrant];
        }
        if (slopeSquared <= 1200) {
            return directionKeys[quadrant + 1];
        }
        return directionKeys[quadrant + 2];
    }

    /**
     * Hides the row by setting state 0. Its box, type and key stay, and no release is sent.
     */
    private void clearButton(int index) {
        this.buttons[index][5] = 0;
    }

    /**
     * Tests the point against touchable sprites, those with flags 1 and 2 both set. Phase -1
     * clears every touched flag once. A press or drag marks the first sprite containing the point
     * and tracks the drag deltas. A release records that sprite's id and drops the pointer.
     * hitSprite and releasedSprite are reset at the start of every call that gets past the guards,
     * so they describe that call only.
     */
    private void updateDrag(int x, int y, int phase) {
        if (!this.hitTestEnabled) return;
        if (this.spriteCount == 0) {
            return;
        }
        int offset = 0;
        this.touchX = x;
        this.touchY = y;
        this.hitSprite = -1;
        this.releasedSprite = -1;
        switch (phase) {
            case -1: {
                if (this.touchPhase == -1) break;
                this.touchPhase = -1;
                for (int index = 0; index < this.spriteCount; ++index) {
                    this.sprites[offset + 5] &= ~4;
                    offset += 6;
                }
                break;
            }
            case 0:
            case 2: {
                this.touchPhase = phase;
                int found = 0;
                for (int index = 0; index < this.spriteCount; ++index) {
                    if ((this.sprites[offset + 5] & 1) != 0 && (this.sprites[offset + 5] & 2) != 0) {
                        int left = this.sprites[offset + 1];
                        int top = this.sprites[offset + 2];
                        int width = this.sprites[offset + 3];
                        int height = this.sprites[offset + 4];
                        if (found == 0 && ButtonController.containsPoint(x, y, left, top, width, height)) {
                            // The first contact of a drag latches the origin, so the deltas start
                            // at 0 and grow from there.
                            if (this.dragDeltaX == -9999 || this.dragDeltaY == -9999) {
                                this.dragOriginX = this.touchX;
                                this.dragOriginY = this.touchY;
                            }
                            this.dragDeltaX = this.touchX - this.dragOriginX;
                            this.dragDeltaY = this.touchY - this.dragOriginY;
                            this.sprites[offset + 5] |= 4;
                            found = 1;
                            this.hitSprite = index;
                        } else {
                            // Every other touchable sprite loses flag 4, so after a press or drag
                            // at most one touchable sprite carries it.
                            this.sprites[offset + 5] &= ~4;
                        }
                    }
                    offset += 6;
                }
                break;
            }
            // On release releasedSprite takes the sprite's id, whereas hitSprite holds an index. The
            // deltas go back to -9999 so the next touch starts a new drag.
            case 1: {
                this.dragDeltaX = -9999;
                this.dragDeltaY = -9999;
                this.touchPhase = phase;
                for (int index = 0; index < this.spriteCount; ++index) {
                    if (this.releasedSprite < 0 && (this.sprites[offset + 5] & 1) != 0 && (this.sprites[offset + 5] & 2) != 0
                            && ButtonController.containsPoint(x, y, this.sprites[offset + 1], this.sprites[offset + 2], this.sprites[offset + 3], this.sprites[offset + 4])) {
                        this.releasedSprite = this.sprites[offset];
                    }
                    this.sprites[offset + 5] &= ~4;
                    offset += 6;
                }
                // A release on a sprite consumes the touch; a release elsewhere leaves the pointer
                // as it was.
                if (this.releasedSprite < 0) break;
                this.resetPointer();
                break;
            }
            default:
                break;
        }
    }

    // addRegion(x,y,w,h,key) — register a hot-region rectangle
    private void addRegion(int x, int y, int width, int height, int key) {
        // Extra regions are dropped without notice because regions holds exactly 20 records.
        if (this.regionCount >= 20) {
            return;
        }
        int offset = this.regionCount * 5;
        this.regions[offset] = x;
        this.regions[offset + 1] = y;
        this.regions[offset + 2] = width;
        this.regions[offset + 3] = height;
        this.regions[offset + 4] = key;
        ++this.regionCount;
    }

    /**
     * Marks a row as recently active for one frame; isButtonActive reads the mark.
     */
    private void setHoverButton(int index) {
        this.hoverButton = index;
        this.hoverFrames = 1;
    }

    // Places the drag pad sprite (id 10000) and sorts the sprites by id
    private void placeDragPad(int unused) {
        // Clears all drag pad key bookkeeping; setting pressState to 0 is what lets updateHoverKey
        // run.
        dragActive = false;
        hoveredKey = -1;
        lastKey = -1;
        pressState = 0;
        armed = false;
        // With layoutHeight 330 this is 180, the pad's top edge.
        int padTop = layoutHeight - 150 - 20 + 20;
        int slot = -1;
        int offset = 0;
        // Reuses an existing pad entry (id 10000) first, then any entry whose flag 1 is clear, and
        // only then appends while fewer than 20 are used. When all 20 entries hold other sprites,
        // no pad is placed, though the sort still runs.
        for (int index = 0; index < this.spriteCount; index++) {
            if (this.sprites[offset] == 10000) {
                slot = index;
                break;
            }
            offset += 6;
        }
        if (slot == -1) {
            int freeOffset = 0;
            for (int index = 0; index < this.spriteCount; index++) {
                if ((this.sprites[freeOffset + 5] & 1) == 0) {
                    slot = index;
                    break;
                }
                freeOffset += 6;
            }
        }
        if (slot == -1 && this.spriteCount < 20) {
            slot = this.spriteCount;
            this.spriteCount++;
        }
        if (slot >= 0) {
            int base = slot * 6;
            this.sprites[base] = 10000;
            this.sprites[base + 1] = -40;
            this.sprites[base + 2] = padTop;
            this.sprites[base + 3] = 340;
            this.sprites[base + 4] = 340;
            // Flags 3 mean in use and touchable, not yet touched.
            this.sprites[base + 5] = 3;
        }
        // Exchange sort of whole 6-int records by id, ascending, using temp for the swap.
        // updateHoverKey's search needs this order; with ids 10000 and 5 in that order, the two
        // records swap.
        int outer = 0;
        int[] temp = new int[6];
        for (int first = 0; first < this.spriteCount - 1; first++) {
            int inner = outer + 6;
            for (int second = first + 1; second < this.spriteCount; second++) {
                if (this.sprites[outer] > this.sprites[inner]) {
                    System.arraycopy(this.sprites, outer, temp, 0, 6);
                    System.arraycopy(this.sprites, inner, this.sprites, outer, 6);
                    System.arraycopy(temp, 0, this.sprites, inner, 6);
                }
                inner += 6;
            }
            outer += 6;
        }
    }

    /**
     * Places the two shared soft-key buttons (key codes -6 and -7). Row 12 goes bottom right. Row 13 goes bottom right by
     * default, top left on screen 16 and bottom left on screen 42. While fadingOut is set, hiding
     * either one ends it.
     */
    private void layoutSoftKeys() {
        if (this.fadingOut) {
            if (this.showLeftSoftKey) {
                if (GameCore.state == 16) {
                    this.setButton(12, 700, 380, 100, 100);
                } else {
                    this.setButton(12, 700, 380, 100, 100);
                }
            } else {
                this.clearButton(12);
                this.fadingOut = false;
            }
            if (this.showRightSoftKey) {
                // In this path row 13 is a 100-by-40 strip at the top right corner instead of a
                // 100-by-100 square.
                this.setButton(13, 700, 0, 100, 40);
            } else {
                this.clearButton(13);
                this.fadingOut = false;
            }
        } else {
            if (this.showLeftSoftKey) {
                if (GameCore.state == 16) {
                    this.setButton(12, 700, 380, 100, 100);
                } else {
                    this.setButton(12, 700, 380, 100, 100);
                }
            } else {
                this.clearButton(12);
            }
            if (this.showRightSoftKey) {
                // Screen 12 gets the same bottom-right square as the default branch.
                if (GameCore.state == 12) {
                    this.setButton(13, 700, 380, 100, 100);
                } else if (GameCore.state == 16) {
                    this.setButton(13, 14, 14, 80, 80);
                } else if (GameCore.state == 42) {
                    this.setButton(13, 0, 380, 100, 100);
                } else {
                    this.setButton(13, 700, 380, 100, 100);
                }
            } else {
                this.clearButton(13);
            }
        }
    }

    /**
     * Runs the drag pad on screen 16. When the pad entry carries flag 4, the touch angle becomes a
     * direction key, and a press goes out only when the sent code changes, after the previous code
     * is released. When the pad is not touched, whatever key it holds is released and both
     * trackers go back to -1. Nothing happens while a QTE is active.
     */
    private void updateHoverKey() {
        if (!dragActive) return;
        if (GameCore.qteActive) return;
        if (dragActive && pressState == 0) {
            // binary search for the drag pad sprite
            int low = 0;
            int high = this.spriteCount;
            int padIndex;
            while (true) {
                if (high <= low) {
                    padIndex = -1;
                    break;
                }
                // This search relies on the sprites being sorted by id, as placeDragPad leaves
                // them.
                padIndex = low + (high - low >> 1);
                int id = this.sprites[padIndex * 6];
                if (10000 > id) {
                    low = padIndex;
                    continue;
                }
                if (10000 >= id) {
                    break;
                }
                high = padIndex;
            }
            // Flag 4 comes from the last updateDrag, which sets it only when the pointer was on
            // the pad during a press or drag.
            if (padIndex >= 0 && (this.sprites[padIndex * 6 + 5] & 4) != 0) {
                hoveredKey = this.computeDirectionKey();
                // The code this sector sends (remapped in control modes 5 and 8, as below). The same
                // code as the last frame's: the key stays down and no new event is sent.
                int code = (GameCore.currentMode == 5 || GameCore.currentMode == 8) && (hoveredKey == 51 || hoveredKey == 57) ? 54
                        : (GameCore.currentMode == 5 || GameCore.currentMode == 8) && (hoveredKey == 49 || hoveredKey == 55) ? 52 : hoveredKey;
                if (lastKey == code) return;
                // Releasing the old code first means the pad holds at most one direction down.
                if (lastKey >= 0) {
                    this.releaseKey(lastKey);
                }
                // In the dead zone this is negative, so the next press of the same sector is sent.
                lastKey = hoveredKey;
                if (hoveredKey >= 0) {
                    // Modes 5 and 8 fold four sectors onto two codes: 51 and 57 become 54, and 49
                    // and 55 become 52. lastKey keeps the folded code, so a later frame in the
                    // same sector finds it equal and sends nothing; for example, sector 57 in mode
                    // 5 presses 54 once.
                    if (GameCore.currentMode == 5 || GameCore.currentMode == 8) {
                        if (hoveredKey == 51 || hoveredKey == 57) {
                            this.pressKey(54);
                            lastKey = 54;
                        } else if (hoveredKey == 49 || hoveredKey == 55) {
                            this.pressKey(52);
                            lastKey = 52;
                        } else {
                            this.pressKey(hoveredKey);
                        }
                    } else {
                        this.pressKey(hoveredKey);
                    }
                }
                return;
            }
            // Pad not touched: release the folded form of hoveredKey and then lastKey, and clear
            // both.
            if (hoveredKey >= 0) {
                if (GameCore.currentMode == 5 || GameCore.currentMode == 8) {
                    if (hoveredKey == 51 || hoveredKey == 57) {
                        this.releaseKey(54);
                    } else if (hoveredKey == 49 || hoveredKey == 55) {
                        this.releaseKey(52);
                    } else {
                        this.releaseKey(hoveredKey);
                    }
                } else {
                    this.releaseKey(hoveredKey);
                }
            }
            if (lastKey >= 0) {
                this.releaseKey(lastKey);
            }
            hoveredKey = -1;
            lastKey = -1;
        }
    }

    /**
     * pressState starts at -1, so before the first placeDragPad this sends a one-frame press for
     * the current angle. After that it only clears hoveredKey.
     */
    private void releaseHover() {
        if (!dragActive) return;
        if (dragActive && pressState != 0) {
            hoveredKey = this.computeDirectionKey();
            if (hoveredKey >= 0) {
                this.pressKey(hoveredKey);
                // Every direction key also appears in buttons rows 1 to 9, so each press here is
                // flagged and released on the next frame.
                this.flagKeyHeld(hoveredKey);
            }
        }
        hoveredKey = -1;
    }

    /**
     * Clears the pointer so no later test sees this touch again, and sets cooldown to -1 so the
     * per-screen handling runs.
     */
    public final void resetPointer() {
        pointerX = -9999;
        pointerY = -9999;
        inputMode = -1;
        this.cooldown = -1;
    }

    /**
     * Only stores the rotated point as a drag (mode 2) and forwards it; the hit tests run in the
     * next updateScreen.
     */
    final void touchDragged(int x, int y) {
        int[] point = ButtonController.transformPoint(x, y);
        pointerX = point[0];
        pointerY = point[1];
        inputMode = 2;
        InputListener.pointerDragged(pointerX, pointerY);
    }

    /**
     * True while the button is pressed. Also true for one frame after setHoverButton when the
     * button has already gone back to state 1, so a quick click still reads as active.
     */
    public final boolean isButtonActive(int index) {
        return this.buttons[index][5] == 2 || index == this.hoverButton && this.buttons[index][5] == 1 && this.hoverFrames > 0;
    }

    /**
     * Called once per frame. It handles a pending delay, which ends the frame; then releases last
     * frame's taps; then detects a screen change and does a full reset; then runs the current
     * screen's layout and bookkeeping; then updates the drag pad; and finally runs the hit tests
     * on the stored pointer.
     */
    public final void updateScreen() {
        if (delayActive) {
            this.delayFrames--;
            // The press fires on the call that takes delayFrames below zero, and that call returns
            // too, so its hit tests wait another frame.
            if (this.delayFrames < 0) {
                delayActive = false;
                // Kind 1 is a delayed button press. The flag bits decide whether it also drops the
                // pointer, resets the row state and flags the key for release.
                if (this.delayKind == 1) {
                    int button = this.pendingButton;
                    this.pressKey(this.buttons[button][4]);
                    if ((this.pendingFlags & 1) != 0) {
                        this.resetPointer();
                    }
                    if ((this.pendingFlags & 2) != 0) {
                        this.buttons[button][5] = this.pendingState;
                    }
                    if ((this.pendingFlags & 4) != 0) {
                        this.flagKeyHeld(this.buttons[button][4]);
                    }
                } else if (this.delayKind == 2) {
                    this.pressKey(this.pendingKey);
                    this.flagKeyHeld(this.pendingKey);
                }
            }
            return;
        }
        // Sends the release for every tap flagged in the last frame, which makes taps last one
        // frame. inputMode goes to -1, but the pointer coordinates stay.
        if (this.keysPending) {
            this.keysPending = false;
            for (int index = 0; index < this.buttons.length; index++) {
                if (this.keyHeld[index]) {
                    this.releaseKey(this.buttons[index][4]);
                    inputMode = -1;
                    this.keyHeld[index] = false;
                }
            }
        }
        int screen = GameCore.state;
        boolean changed;
        // A frame counts as a change when the state differs from last frame's or a queued value is
        // waiting.
        if (screen == this.lastScreen && -1 == this.queuedIndex && -1 == this.queuedScreen) {
            changed = false;
        } else {
            this.lastScreen = screen;
            this.queuedScreen = -1;
            this.queuedIndex = -1;
            changed = true;
        }
        this.screenChanged = changed;
        // A change throws away all layout: the pointer, regions, sprites, drag pad state and every
        // button row except its key code. The screen block below then rebuilds from nothing
        // because screenChanged is true.
        if (this.screenChanged) {
            this.resetPointer();
            this.clearRegions();
            this.resetButtonTable();
            this.spriteCount = 0;
            this.resetDragState();
            this.showSoftKeys(false, false);
            this.clearAllButtons();
            this.dirty = false;
            this.cacheI = -1;
            this.cacheJ = -1;
            this.cacheK = -1;
            this.cacheL = -1;
            this.cacheM = -1;
            dragActive = false;
        } else if (this.cooldown >= 0) {
            this.cooldown--;
        }
        // Each case rebuilds its layout on a change or a requested layout. Then, when cooldown is
        // negative, it reacts to the sprite results left by the previous frame's updateDrag.
        switch (this.lastScreen) {
            case 3: {
                if (this.screenChanged || this.layoutRequested) {
                    this.layoutRequested = false;
                    this.showSoftKeys(false, false);
                    // Two regions side by side at x 20 and 410, y 217, each 370 by 115.
                    // pendingDelay is set after the row because layoutButtonRow clears it.
                    this.layoutButtonRow(2, 20, 217, 370, 115, 390, 0);
                    this.pendingDelay = 5;
                    this.layoutSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.findRegionAtPointer();
                    // releaseHover returns at once unless dragActive is set, which only the screen
                    // 16 block does; releasedSprite is cleared either way.
                    if (this.prevHit != this.hitSprite) {
                        if (this.prevHit >= 0) {
                            this.releaseHover();
                        }
                        this.prevHit = this.hitSprite;
                    }
                    if (this.releasedSprite >= 0) {
                        this.releaseHover();
                        this.releasedSprite = -1;
                    }
                }
                break;
            }
            case 4: {
                if (this.screenChanged || this.layoutRequested) {
                    this.layoutRequested = false;
                    this.clearRegions();
                    // One region covering the whole 800-by-480 screen, so a tap anywhere sends key
                    // 53.
                    this.addRegion(0, 0, 800, 480, 53);
                    this.layoutSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.findRegionAtPointer();
                    if (this.prevHit != this.hitSprite) {
                        if (this.prevHit >= 0) {
                            this.releaseHover();
                        }
                        this.prevHit = this.hitSprite;
                    }
                    if (this.releasedSprite >= 0) {
                        this.releaseHover();
                        this.releasedSprite = -1;
                    }
                }
                break;
            }
            case 5: {
                if (this.screenChanged || this.layoutRequested) {
                    this.layoutRequested = false;
                    this.clearRegions();
                    this.addRegion(0, 0, 800, 480, 53);
                    this.layoutSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.findRegionAtPointer();
                    if (this.prevHit != this.hitSprite) {
                        if (this.prevHit >= 0) {
                            this.releaseHover();
                        }
                        this.prevHit = this.hitSprite;
                    }
                    if (this.releasedSprite >= 0) {
                        this.releaseHover();
                        this.releasedSprite = -1;
                    }
                }
                break;
            }
            case 6: {
                if (this.screenChanged || this.layoutRequested) {
                    this.layoutRequested = false;
                    // Only the right soft key, row 13, is shown.
                    this.showSoftKeys(false, true);
                    if (GameCore.dialogOpen) {
                        this.layoutButtonRow(2, 20, 217, 370, 115, 390, 0);
                        this.pendingDelay = 5;
                    } else {
                        this.clearRegions();
                        // Without image 126, no menu buttons are placed.
                        if (GameCore.sprites[126] != null) {
                            // There are 4 items, or 5 with igpEnabled, or 6 with altLayout too.
                            // Item 5 is measured on image 129, and item 6 gets no button.
                            for (int item = 1; item <= (GameCore.igpEnabled ? GameCore.altLayout ? 6 : 5 : 4); item++) {
                                short offsetY = GameCore.layouts[2][item][3];
                                short offsetX = GameCore.layouts[2][item][2];
                                if (item == 5) {
                                    GameCore.computeFrameRect(GameCore.sprites[129], spriteBounds, GameCore.layouts[2][item][6], 0, offsetX, offsetY);
                                } else {
                                    GameCore.computeFrameRect(GameCore.sprites[126], spriteBounds, GameCore.layouts[2][item][6], 0, offsetX, offsetY);
                                }
                                if (item != 6) {
                                    this.setButton(item, spriteBounds[0], spriteBounds[1], spriteBounds[2], spriteBounds[3]);
                                }
                            }
                        }
                    }
                    // On this screen, row 13's key is deferred by a 5-frame delay after its
                    // release.
                    this.buttons[13][7] = 5;
                    this.layoutSoftKeys();
                }
                if (this.cooldown < 0) {
                    // Screens 6 and 12 call the button test here instead of the region test.
                    this.processPointer();
                    if (this.prevHit != this.hitSprite) {
                        if (this.prevHit >= 0) {
                            this.releaseHover();
                        }
                        this.prevHit = this.hitSprite;
                    }
                    if (this.releasedSprite >= 0) {
                        this.releaseHover();
                        this.releasedSprite = -1;
                    }
                }
                break;
            }
            case 7: {
                if (this.screenChanged || this.layoutRequested) {
                    this.layoutRequested = false;
                    this.showSoftKeys(false, true);
                    this.pendingDelay = 5;
                    this.layoutSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.findRegionAtPointer();
                    if (this.prevHit != this.hitSprite) {
                        if (this.prevHit >= 0) {
                            this.releaseHover();
                        }
                        this.prevHit = this.hitSprite;
                    }
                    if (this.releasedSprite >= 0) {
                        this.releaseHover();
                        this.releasedSprite = -1;
                    }
                }
                break;
            }
            case 9: {
                if (this.screenChanged || this.layoutRequested) {
                    this.layoutRequested = false;
                    this.showSoftKeys(false, true);
                    if (!GameCore.dialogOpen) {
                        for (int item = 1; item <= 5; item++) {
                            short offsetY = GameCore.layouts[8][item][3];
                            short offsetX = GameCore.layouts[8][item][2];
                            GameCore.computeFrameRect(GameCore.sprites[134], spriteBounds, GameCore.layouts[8][item][6], 0, offsetX, offsetY);
                            // Item 3 is left out only when nextLevel is 0 and freshGame is set.
                            if (GameCore.nextLevel != 0 || !GameCore.freshGame || item != 3) {
                                this.setButton(item, spriteBounds[0], spriteBounds[1], spriteBounds[2], spriteBounds[3]);
                            }
                        }
                    } else if (GameCore.dialogChoice != 1 && GameCore.dialogType != 0) {
                        this.showSoftKeys(false, false);
                        this.layoutButtonRow(2, 20, 194, 370, 115, 390, 0);
                    } else {
                        this.showSoftKeys(true, false);
                    }
                    this.pendingDelay = 5;
                    this.layoutSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.findRegionAtPointer();
                    if (this.prevHit != this.hitSprite) {
                        if (this.prevHit >= 0) {
                            this.releaseHover();
                        }
                        this.prevHit = this.hitSprite;
                    }
                    if (this.releasedSprite >= 0) {
                        this.releaseHover();
                        this.releasedSprite = -1;
                    }
                }
                break;
            }
            case 10: {
                if (this.screenChanged || this.layoutRequested) {
                    this.layoutRequested = false;
                    this.showSoftKeys(false, true);
                    if (!GameCore.dialogOpen) {
                        // A 2-by-4 grid of rows 0 to 7 at x 67, 242, 417 and 592, with y 115 for
                        // the first line and 250 for the second, each 140 by 100.
                        for (int index = 0; index < 4; index++) {
                            this.setButton(index, 67 + index * 175, 115, 140, 100);
                        }
                        for (int index = 4; index < 8; index++) {
                            this.setButton(index, 67 + 175 * (index - 4), 250, 140, 100);
                        }
                    }
                    this.layoutSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.findRegionAtPointer();
                    if (this.prevHit != this.hitSprite) {
                        if (this.prevHit >= 0) {
                            this.releaseHover();
                        }
                        this.prevHit = this.hitSprite;
                    }
                    if (this.releasedSprite >= 0) {
                        this.releaseHover();
                        this.releasedSprite = -1;
                    }
                }
                break;
            }
            case 11: {
                if (this.screenChanged || this.layoutRequested) {
                    this.layoutRequested = false;
                    this.showSoftKeys(false, true);
                    // Two regions stacked at (190, 142) and (190, 242), each 420 by 100.
                    this.layoutButtonRow(2, 190, 142, 420, 100, 0, 100);
                    this.pendingDelay = 5;
                    this.layoutSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.findRegionAtPointer();
                    if (this.prevHit != this.hitSprite) {
                        if (this.prevHit >= 0) {
                            this.releaseHover();
                        }
                        this.prevHit = this.hitSprite;
                    }
                    if (this.releasedSprite >= 0) {
                        this.releaseHover();
                        this.releasedSprite = -1;
                    }
                }
                break;
            }
            case 12: {
                if (this.screenChanged || this.layoutRequested) {
                    this.layoutRequested = false;
                    this.showSoftKeys(false, false);
                    if (!GameCore.dialogOpen) {
                        // Five items, or six when urlDetected is set, taken from layout table 7 or
                        // 13 to match.
                        for (int item = 1; item <= (GameCore.urlDetected ? 6 : 5); item++) {
                            short offsetY = GameCore.layouts[GameCore.urlDetected ? 7 : 13][item][3];
                            short offsetX = GameCore.layouts[GameCore.urlDetected ? 7 : 13][item][2];
                            GameCore.computeFrameRect(GameCore.sprites[134], spriteBounds, GameCore.layouts[GameCore.urlDetected ? 7 : 13][item][6], 0, offsetX, offsetY);
                            this.setButton(item, spriteBounds[0], spriteBounds[1], spriteBounds[2], spriteBounds[3]);
                        }
                        // Row 9 is a type 2 button in the top left corner, so it fires on a drag.
                        this.setButtonWithType(9, 0, 0, 100, 80, 2);
                    } else {
                        this.layoutButtonRow(2, 20, 217, 370, 115, 390, 0);
                    }
                    this.pendingDelay = 5;
                    this.layoutSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.processPointer();
                    if (this.prevHit != this.hitSprite) {
                        if (this.prevHit >= 0) {
                            this.releaseHover();
                        }
                        this.prevHit = this.hitSprite;
                    }
                    if (this.releasedSprite >= 0) {
                        this.releaseHover();
                        this.releasedSprite = -1;
                    }
                }
                break;
            }
            case 13: {
                if (this.screenChanged || this.layoutRequested) {
                    this.layoutRequested = false;
                    this.showSoftKeys(false, true);
                    if (!GameCore.dialogOpen) {
                        // Menu items 0 to 2 go to rows 1 to 3.
                        for (int item = 0; item <= 2; item++) {
                            short offsetY = GameCore.layouts[11][item][3];
                            short offsetX = GameCore.layouts[11][item][2];
                            GameCore.computeFrameRect(GameCore.menuItems[item].source, spriteBounds, GameCore.layouts[11][item][6], 0, offsetX, offsetY);
                            this.setButton(item + 1, spriteBounds[0], spriteBounds[1], spriteBounds[2], spriteBounds[3]);
                        }
                    } else if (GameCore.dialogChoice == 1) {
                        this.showSoftKeys(true, false);
                    } else {
                        this.layoutButtonRow(2, 20, 217, 370, 115, 390, 0);
                    }
                    this.pendingDelay = 5;
                    this.layoutSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.findRegionAtPointer();
                    if (this.prevHit != this.hitSprite) {
                        if (this.prevHit >= 0) {
                            this.releaseHover();
                        }
                        this.prevHit = this.hitSprite;
                    }
                    if (this.releasedSprite >= 0) {
                        this.releaseHover();
                        this.releasedSprite = -1;
                    }
                }
                break;
            }
            case 14: {
                if (this.screenChanged || this.layoutRequested) {
                    this.layoutRequested = false;
                    this.showSoftKeys(false, true);
                    // Items 2 and 3, plus item 4 when thirdDifficultyUnlocked is set, go to rows 1
                    // to 3.
                    for (int item = 2; item <= (GameCore.thirdDifficultyUnlocked ? 4 : 3); item++) {
                        short offsetY = GameCore.layouts[10][item][3];
                        short offsetX = GameCore.layouts[10][item][2];
                        GameCore.computeFrameRect(GameCore.menuItems[item].source, spriteBounds, GameCore.layouts[10][item][6], 0, offsetX, offsetY);
                        this.setButton(1 + (item - 2), spriteBounds[0], spriteBounds[1], spriteBounds[2], spriteBounds[3]);
                    }
                    this.layoutSoftKeys();
                }
                if (this.cooldown < 0) {
                    // No region or button call here; only the sprite bookkeeping runs.
                    if (this.prevHit != this.hitSprite) {
                        if (this.prevHit >= 0) {
                            this.releaseHover();
                        }
                        this.prevHit = this.hitSprite;
                    }
                    if (this.releasedSprite >= 0) {
                        this.releaseHover();
                        this.releasedSprite = -1;
                    }
                }
                break;
            }
            case 15: {
                if (this.screenChanged || this.layoutRequested) {
                    this.layoutRequested = false;
                    this.showSoftKeys(false, true);
                    // The list starts 34 pixels above 282 per item, with rows 68 apart: four items
                    // give tops 146, 214, 282 and 350.
                    int top = 282 - GameCore.optionItems.length * 34;
                    this.layoutButtonGrid(GameCore.optionItems.length, 101, top, 600, Metrics.lineHeight, 0, 68, 53);
                    this.layoutSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.findRegionAtPointer();
                    if (this.prevHit != this.hitSprite) {
                        if (this.prevHit >= 0) {
                            this.releaseHover();
                        }
                        this.prevHit = this.hitSprite;
                    }
                    if (this.releasedSprite >= 0) {
                        this.releaseHover();
                        this.releasedSprite = -1;
                    }
                }
                break;
            }
            case 16: {
                if (this.screenChanged || this.layoutRequested) {
                    this.layoutRequested = false;
                    // This screen rebuilds from a cleared table on every requested layout, not
                    // only on a change, so rows from an earlier state of the screen do not linger.
                    this.resetButtonTable();
                    this.clearRegions();
                    this.showSoftKeys(false, false);
                    // During a running script with a dialog, both soft keys show, plus a type 0
                    // message button centred on x 400 while the dialog is visible; a width of 200
                    // gives x 300. With dialogMode 2, its top is GameCore.cursor and its height is
                    // altBarHeight + 30.
                    if (PlayerState.scriptRunning && GameCore.dialogId != -1) {
                        dragActive = false;
                        this.showSoftKeys(true, true);
                        if (GameCore.dialogVisible) {
                            if (GameCore.dialogMode != 2) {
                                this.setButtonWithType(5, 400 - (TouchLayout.messageButtonWidth >> 1), 0, TouchLayout.messageButtonWidth, TouchLayout.messageButtonHeight, 0);
                            } else {
                                this.setButtonWithType(5, 400 - (TouchLayout.messageButtonWidth >> 1), GameCore.cursor, TouchLayout.messageButtonWidth, GameCore.altBarHeight + 30, 0);
                            }
                        }
                        if (GameCore.qteActive) {
                            // GameCore.inputMode picks which row is used for the 120-by-120 button
                            // at (340, 180).
                            this.setButtonWithType(GameCore.inputMode, 340, 180, 120, 120, 0);
                        }
                    } else if (GameCore.dialogVisible && GameCore.bonusMode) {
                        this.showSoftKeys(false, true);
                        if (GameCore.dialogMode != 2) {
                            this.setButtonWithType(5, 400 - (TouchLayout.messageButtonWidth >> 1), 0, TouchLayout.messageButtonWidth, TouchLayout.messageButtonHeight, 0);
                        } else {
                            this.setButtonWithType(5, 400 - (TouchLayout.messageButtonWidth >> 1), GameCore.cursor, TouchLayout.messageButtonWidth, GameCore.altBarHeight + 30, 0);
                        }
                    } else if (GameCore.qteActive) {
                        // QTE: the drag pad plus a central 120-by-120 button; cinematic 3429
                        // during a script uses row 0 for it.
                        this.placeDragPad(0);
                        dragActive = true;
                        this.showSoftKeys(false, true);
                        if (PlayerState.scriptRunning && GameCore.cinematicId == 3429) {
                            this.setButtonWithType(0, 340, 180, 120, 120, 0);
                        } else {
                            this.setButtonWithType(GameCore.inputMode, 340, 180, 120, 120, 0);
                        }
                    } else {
                        // Normal play places the drag pad and row 10 at the top right. It adds row
                        // 5 when boss is null, and row 3 unless the player has type 51 with state
                        // 26, 25 or 29. Row 11 appears while bonusActive is set, and row 0 while
                        // events are pending and isSpecialActive is false. All of these are type 0
                        // and hold their keys.
                        this.placeDragPad(0);
                        dragActive = true;
                        this.setButtonWithType(10, 640, 0, 146, 85, 0);
                        if (PlayerState.boss == null) {
                            this.setButtonWithType(5, 630, TouchLayout.jumpButtonY, TouchLayout.jumpButtonWidth, TouchLayout.jumpButtonHeight, 0);
                        }
                        if (PlayerState.player.typeId != 51 || !PlayerState.player.hasState(26) && !PlayerState.player.hasState(25) && !PlayerState.player.hasState(29)) {
                            this.setButtonWithType(3, TouchLayout.menuButtonX, TouchLayout.menuButtonY, TouchLayout.menuButtonWidth, TouchLayout.menuButtonHeight, 0);
                        }
                        if (PlayerState.bonusActive) {
                            this.setButtonWithType(11, 480, TouchLayout.bonusButtonY, TouchLayout.bonusButtonWidth, TouchLayout.bonusButtonHeight, 0);
                        }
                        if (PlayerState.pendingEvents > 0 && !PlayerState.isSpecialActive()) {
                            this.setButtonWithType(0, TouchLayout.specialButtonX, 140, TouchLayout.specialButtonWidth, TouchLayout.specialButtonHeight, 0);
                        }
                        this.showSoftKeys(false, true);
                    }
                    this.layoutSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.updateHoverKey();
                    if (this.prevHit != this.hitSprite) {
                        if (this.prevHit >= 0) {
                            this.releaseHover();
                        }
                        this.prevHit = this.hitSprite;
                    }
                    if (this.releasedSprite >= 0) {
                        this.releaseHover();
                        this.releasedSprite = -1;
                    }
                }
                break;
            }
            case 17: {
                if (this.screenChanged || this.layoutRequested) {
                    this.layoutRequested = false;
                    this.showSoftKeys(false, true);
                    // levelOrder 1 places two buttons, at the top centre and the bottom centre;
                    // levelOrder 2 uses the drag tracking below.
                    if (GameCore.levelOrder == 1) {
                        this.setButtonWithType(2, 350, 30, 100, 100, 0);
                        this.setButtonWithType(8, 350, 375, 100, 100, 0);
                    }
                    this.pendingDelay = 5;
                    this.layoutSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.findRegionAtPointer();
                    if (GameCore.levelOrder == 2) {
                        // Drag tracking is skipped while either soft key reads as active.
                        if (!this.isButtonActive(12) && !this.isButtonActive(13)) {
                            this.updateDrag(pointerX, pointerY, inputMode);
                        }
                        // Re-latching the origin every frame makes dragDeltaY the vertical
                        // movement since the previous frame, while dragDeltaX is still measured
                        // from the first contact.
                        this.dragOriginY = this.touchY;
                    }
                    if (this.prevHit != this.hitSprite) {
                        if (this.prevHit >= 0) {
                            this.releaseHover();
                        }
                        this.prevHit = this.hitSprite;
                    }
                    if (this.releasedSprite >= 0) {
                        this.releaseHover();
                        this.releasedSprite = -1;
                    }
                }
                break;
            }
            case 38: {
                if (this.screenChanged || this.layoutRequested) {
                    this.layoutRequested = false;
                    this.showSoftKeys(false, true);
                    // The loop covers items 2 to last, so buttons 1 to 4 at most. itemCount 10 and
                    // pageStart 8 give last 4 and buttons 1 to 3.
                    int available = GameCore.itemCount - GameCore.pageStart + 2;
                    int last = available;
                    if (available > 5) {
                        last = 5;
                    }
                    for (int item = 2; item <= last; item++) {
                        short offsetY = GameCore.layouts[9][item][3];
                        short offsetX = GameCore.layouts[9][item][2];
                        GameCore.computeFrameRect(GameCore.menuItems[item].source, spriteBounds, GameCore.layouts[9][item][6], 0, offsetX, offsetY);
                        this.setButton(1 + (item - 2), spriteBounds[0], spriteBounds[1], spriteBounds[2], spriteBounds[3]);
                    }
                    // Rows 10 and 11 come from layout entries 7 and 8, both measured on
                    // menuItems[7].
                    short offsetY = GameCore.layouts[9][7][3];
                    short offsetX = GameCore.layouts[9][7][2];
                    GameCore.computeFrameRect(GameCore.menuItems[7].source, spriteBounds, GameCore.layouts[9][7][6], 0, offsetX, offsetY);
                    this.setButton(10, spriteBounds[0], spriteBounds[1], spriteBounds[2], spriteBounds[3]);
                    short nextOffsetY = GameCore.layouts[9][8][3];
                    short nextOffsetX = GameCore.layouts[9][8][2];
                    GameCore.computeFrameRect(GameCore.menuItems[7].source, spriteBounds, GameCore.layouts[9][8][6], 0, nextOffsetX, nextOffsetY);
                    this.setButton(11, spriteBounds[0], spriteBounds[1], spriteBounds[2], spriteBounds[3]);
                    this.layoutSoftKeys();
                }
                if (this.cooldown < 0) {
                    if (this.prevHit != this.hitSprite) {
                        if (this.prevHit >= 0) {
                            this.releaseHover();
                        }
                        this.prevHit = this.hitSprite;
                    }
                    if (this.releasedSprite >= 0) {
                        this.releaseHover();
                        this.releasedSprite = -1;
                    }
                }
                break;
            }
            case 39: {
                if (this.screenChanged || this.layoutRequested) {
                    this.layoutRequested = false;
                    this.showSoftKeys(false, true);
                    if (GameCore.dialogOpen) {
                        // The dialog row on this screen sits at y 214.
                        this.layoutButtonRow(2, 20, 214, 370, 115, 390, 0);
                    } else {
                        // freshGame leaves only item 2; otherwise items 2 and 3 go to rows 1 and
                        // 2.
                        for (int item = 2; item <= (GameCore.freshGame ? 2 : 3); item++) {
                            short offsetY = GameCore.layouts[12][item][3];
                            short offsetX = GameCore.layouts[12][item][2];
                            GameCore.computeFrameRect(GameCore.menuItems[item].source, spriteBounds, GameCore.layouts[12][item][6], 0, offsetX, offsetY);
                            this.setButton(1 + (item - 2), spriteBounds[0], spriteBounds[1], spriteBounds[2], spriteBounds[3]);
                        }
                    }
                    this.layoutSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.findRegionAtPointer();
                    if (this.prevHit != this.hitSprite) {
                        if (this.prevHit >= 0) {
                            this.releaseHover();
                        }
                        this.prevHit = this.hitSprite;
                    }
                    if (this.releasedSprite >= 0) {
                        this.releaseHover();
                        this.releasedSprite = -1;
                    }
                }
                break;
            }
            case 40: {
                if (this.screenChanged || this.layoutRequested) {
                    this.layoutRequested = false;
                    this.clearRegions();
                    this.addRegion(0, 0, 800, 480, 53);
                    this.layoutSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.findRegionAtPointer();
                    if (this.prevHit != this.hitSprite) {
                        if (this.prevHit >= 0) {
                            this.releaseHover();
                        }
                        this.prevHit = this.hitSprite;
                    }
                    if (this.releasedSprite >= 0) {
                        this.releaseHover();
                        this.releasedSprite = -1;
                    }
                }
                break;
            }
            case 42: {
                if (this.screenChanged || this.layoutRequested) {
                    this.layoutRequested = false;
                    this.showSoftKeys(false, true);
                    this.pendingDelay = 5;
                    this.layoutSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.findRegionAtPointer();
                    if (this.prevHit != this.hitSprite) {
                        if (this.prevHit >= 0) {
                            this.releaseHover();
                        }
                        this.prevHit = this.hitSprite;
                    }
                    if (this.releasedSprite >= 0) {
                        this.releaseHover();
                        this.releasedSprite = -1;
                    }
                }
                break;
            }
            case 43: {
                if (this.screenChanged || this.layoutRequested) {
                    this.layoutRequested = false;
                    this.clearRegions();
                    this.addRegion(0, 0, 800, 480, 53);
                    this.layoutSoftKeys();
                }
                if (this.cooldown < 0) {
                    this.findRegionAtPointer();
                    if (this.prevHit != this.hitSprite) {
                        if (this.prevHit >= 0) {
                            this.releaseHover();
                        }
                        this.prevHit = this.hitSprite;
                    }
                    if (this.releasedSprite >= 0) {
                        this.releaseHover();
                        this.releasedSprite = -1;
                    }
                }
                break;
            }
            default:
                break;
        }
        // The drag pad is updated after the screen block, from the flags the previous updateDrag
        // left.
        if (dragActive) {
            this.updateHoverKey();
        }
        // Hit testing runs only while hitTestEnabled is true, which is this tail alone. The
        // findRegionAtPointer and processPointer calls in the screen blocks above return before
        // testing because the flag is false there. processPointer still ages hoverFrames. The
        // order here is pad keys first, then buttons, then regions, then sprites.
        this.hitTestEnabled = true;
        // With no pending touch, both the button test and the region test are skipped.
        if (inputMode != -1) {
            this.handleButtons(pointerX, pointerY, inputMode);
            this.findRegion(pointerX, pointerY, inputMode);
        }
        // updateDrag runs even with no touch: mode -1 clears the sprites' touched flags once.
        if (this.spriteCount > 0) {
            this.updateDrag(pointerX, pointerY, inputMode);
        }
        this.hitTestEnabled = false;
    }

    /**
     * Stores the rotated point as a release (mode 1) and forwards it.
     */
    final void touchReleased(int x, int y) {
        int[] point = ButtonController.transformPoint(x, y);
        pointerX = point[0];
        pointerY = point[1];
        inputMode = 1;
        InputListener.pointerReleased(pointerX, pointerY);
    }

    /**
     * Asks the current screen block to rebuild its layout on the next updateScreen.
     */
    public final void requestLayout() {
        this.layoutRequested = true;
    }

    /**
     * Stores the rotated point as a press (mode 0) and forwards it.
     */
    final void touchPressed(int x, int y) {
        int[] point = ButtonController.transformPoint(x, y);
        pointerX = point[0];
        pointerY = point[1];
        inputMode = 0;
        InputListener.pointerPressed(pointerX, pointerY);
    }

    /**
     * Hides every row by setting state 0; no key releases are sent.
     */
    public final void clearAllButtons() {
        for (int index = 0; index < this.buttons.length; ++index) {
            this.clearButton(index);
        }
    }

    /**
     * Zeroes every column except the key code, so boxes, states, types and delays are gone while
     * each row keeps its key. Setting hoverFrames to 0 makes isButtonActive false for every row.
     */
    public final void resetButtonTable() {
        for (int row = 0; row < this.buttons.length; ++row) {
            for (int column = 0; column < this.buttons[row].length; ++column) {
                if (column == 4) continue;
                this.buttons[row][column] = 0;
            }
        }
        this.hoverFrames = 0;
    }

    // clearRegions() — remove all registered regions
    public final void clearRegions() {
        // Records stay in regions and are overwritten by later addRegion calls; pendingDelay also
        // returns to 0.
        this.regionCount = 0;
        this.hoverRegion = -1;
        this.pendingDelay = 0;
    }

    /**
     * Entries stay in sprites; placeDragPad only looks at the first spriteCount of them.
     */
    public final void clearSprites() {
        this.spriteCount = 0;
    }

    /**
     * Resets cursor and activeScene; the sprite table is not touched.
     */
    public final void resetDragState() {
        this.cursor = 0;
        this.activeScene = null;
    }
}
