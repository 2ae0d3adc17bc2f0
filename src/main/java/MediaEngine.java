/*
 * Renders scrolling tile-map layers, queues sound commands onto MIDP players, and steps
 * per-instance sprite animations. Layer state lives in static per-slot arrays: allocateLayers
 * sizes them, loadObject fills a slot, setPosition scrolls it, and drawObject draws the visible
 * tiles either straight to the target or through an off-screen buffer that wraps around in both
 * axes. drawFrame paints sprites into that buffer, limited to the clip regions recorded by the
 * last tile redraw. Audio calls made after initAudio enqueue commands into per-channel ring
 * buffers, and processQueue drains them, building players from byte arrays kept by storeSoundData.
 * Each instance holds a source, sequence and frame; advance steps them by ticks and apply draws
 * them to the screen graphics.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class MediaEngine implements Runnable {
  /**
   * Per sound id, the format code passed to GameCore.mimeTypeOf when a player is built; set
   * together with soundData by storeSoundData.
   */
  private static int[] mimeTypes;
  /**
   * One player per channel; null while the channel is closed.
   */
  private static Player[] players;
  /**
   * Per slot, the Metrics that draws tiles; drawTiles replaces it with the chosen frame set when
   * the slot has frame sets.
   */
  private static Metrics[] layers;
  /**
   * Per sound id, the encoded bytes a player is built from; releaseSoundData clears an entry.
   */
  private static byte[][] soundData;
  /**
   * Ticks per unit of source frame time; setSequence copies it into ticksPerFrame.
   */
  private static int defaultFrameTime = 66;
  /**
   * Sequence value meaning none; most frame methods test sequence < 0, so any negative value acts
   * the same.
   */
  public static int noValue = -1;
  /**
   * Per slot, 18 ints: 0 and 1 must both be 1 for drawObject to draw; 2 and 3 map size in tiles; 4
   * frame-set bit count; 5 and 6 map size in pixels; 7 and 8 buffer size; 9 to 12 first column,
   * first row, last column and last row held in the buffer; 13 and 14 scroll position; 15 flag
   * bits; 16 and 17 extra offsets added when drawing.
   */
  static int[][] layerStates;
  /**
   * One-element holders per slot for the buffer Graphics and image; loadObject with another slot
   * as imageSource copies the elements across.
   */
  private static Graphics[][] layerGraphics;
  private static Image[][] layerImages;
  /**
   * Per slot, an optional frame-set table; when present, the low bits of each tile value pick a
   * set.
   */
  private static Metrics[][] frameSets;
  /**
   * Per slot, [0] holds 16-bit tile values and [1] optional per-tile flag bytes.
   */
  private static byte[][][] layerData;
  /**
   * Per slot, clipSlots rectangles of x, y, width and height in buffer coordinates, filled by
   * addClipRegion.
   */
  private static int[][][] clipRegions;
  private static int soundCapacity;
  /**
   * Count of valid clipRegions entries; one counter for all slots, reset by drawObject before
   * redrawing a slot with flag 128.
   */
  private static int regionCount;
  private static boolean ready;
  /**
   * Channel count, set to 1 in the static block; the queue, player and state arrays are sized from
   * it.
   */
  private static int activeChannels;
  /**
   * Per channel: 0 no player, 1 prepared or stopped, 2 playing, 3 paused.
   */
  private static int[] states;
  /**
   * Priority of the sound playing on each channel; a playing sound blocks requests with a larger
   * priority number.
   */
  private static int[] priorities;
  private static int[] currentSound;
  private static int[] volumes;
  private static int[] loopCounts;
  /**
   * Percentage that getVolume scales the player level by; starts at 100.
   */
  static int masterVolume;
  /**
   * False until initAudio finishes; the audio calls return early or do nothing while it is false.
   */
  private static boolean enabled;
  /**
   * Index of the oldest queued command and number of queued commands, per channel.
   */
  private static int[] queueHeads;
  private static int[] queueSizes;
  /**
   * Scratch for dequeueCommand: five command ints, then at index 5 the queue size before the
   * dequeue.
   */
  private static int[] currentCommand;
  // Ring buffer of 15 commands per channel, 5 ints per command.
  private static int[] commandQueue;
  /**
   * Length of each layerStates row.
   */
  private static final int stateSlots;
  private static int[] screenMetrics;
  /**
   * Clip rectangles kept per slot.
   */
  private static final int clipSlots;
  private static short[] stepIndexTable;
  private static short[] stepTable;
  private static boolean initialized;
  /**
   * Number of layer slots, so slot numbers run 0 to 3.
   */
  private static int objectLimit;
  private static int lastSlot;
  /**
   * Slot that drawObject with index -1 skips; -1 skips none.
   */
  private static int excludedSlot;
  private static int tickCounter;
  /**
   * Animation data for this instance; null means nothing to draw.
   */
  Metrics source;
  /**
   * Set when a sequence runs out of repeats; also true after reset.
   */
  private boolean finished;
  /**
   * Selected sequence in source, noValue for none.
   */
  int sequence;
  int frameIndex;
  /**
   * Repeats left after the current pass; a negative value repeats forever.
   */
  int repeatCount;
  private int transform;
  /**
   * Ticks accumulated toward the current frame's duration.
   */
  private int elapsed;
  /**
   * Multiplier for source frame times; setSequence resets it to defaultFrameTime.
   */
  private int ticksPerFrame;
  /**
   * Alpha handed to the sprite effect, -1 for none.
   */
  private int alpha;
  /**
   * Scale percentage; -1 or 100 draws at normal size.
   */
  private int scalePercent;
  /**
   * Palette used while drawing; -1 keeps the source's own.
   */
  private int alternatePalette;
  int positionX;
  int positionY;
  
  static {
    ready = false;
    activeChannels = 1;
    stateSlots = 18;
    clipSlots = 6;
    stepIndexTable = new short[]{-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
    stepTable = new short[]{7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 
      31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 
      190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 
      963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 
      4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 
      18500, 20350, 22385, 24623, 27086, 29794, 32767};
    initialized = false;
    objectLimit = 4;
    lastSlot = -1;
    excludedSlot = -1;
    tickCounter = 0;
  }
  
  MediaEngine() {
    reset();
  }
  
  /**
   * Resets first, then takes the position; setSource runs last and leaves no sequence selected, so
   * setSequence is still needed before apply draws anything.
   */
  MediaEngine(Metrics source, int positionX, int positionY) {
    reset();
    this.positionX = positionX;
    this.positionY = positionY;
    setSource(source);
  }
  
  /**
   * With flag 8 the y axis runs up from the bottom of the map: map height 1200, view height 480
   * and y 100 give 620. The formula is its own inverse, which adjustedY uses to read the value
   * back.
   */
  private static final int mirroredY(int slot, int y) {
    return hasFlag(slot, 8) ? layerStates[slot][6] - screenMetrics[1] - y : y;
  }
  
  /**
   * Reads entry offset of data array index as unsigned: wide reads a 16-bit value at byte offset
   * times two, otherwise one byte.
   */
  private static int readLayerValue(int slot, int index, int offset, boolean wide) {
    return wide ? GameCore.readShort(layerData[slot][index], offset << 1) & 0xffff : layerData[slot][index][offset] & 0xff;
  }
  
  /**
   * time is not read; the player seeks to 0. Returns the media time the player reports, or -1 when
   * audio is off or the call throws, which covers a channel with no player.
   */
  static long rewindPlayer(int slot, long time) {
    if (!enabled) {
      return -1L;
    }
    try {
      return players[slot].setMediaTime(0L);
    } catch (Exception exception) {
      return -1L;
    }
  }
  
  static final void setPosition(int slot, int x, int y) {
    layerStates[slot][13] = x;
    layerStates[slot][14] = mirroredY(slot, y);
    // Flag 16 holds the view inside the map: with a 2000-pixel map and an 800-pixel view, x is
    // kept between 0 and 1199.
    if (hasFlag(slot, 16)) {
      if (layerStates[slot][13] < 0)
        layerStates[slot][13] = 0; 
      else if (layerStates[slot][13] + screenMetrics[0] >= layerStates[slot][5])
        layerStates[slot][13] = layerStates[slot][5] - screenMetrics[0] - 1; 
    } 
    // Flag 32 does the same vertically against the map height in state 6.
    if (hasFlag(slot, 32)) {
      if (layerStates[slot][14] < 0)
        layerStates[slot][14] = 0; 
      else if (layerStates[slot][14] + screenMetrics[1] >= layerStates[slot][6])
        layerStates[slot][14] = layerStates[slot][6] - screenMetrics[1] - 1; 
    } 
  }
  
  /**
   * Must run before any layer call, since until then loadObject, drawObject and allocateLayer
   * return at once. screenMetrics 0 and 1 hold the view size, and 2 and 5 the tile width and
   * height.
   */
  static void allocateLayers(int viewWidth, int viewHeight, int tileWidth, int tileHeight) {
    screenMetrics = new int[8];
    layerStates = new int[objectLimit][stateSlots];
    layerImages = new Image[objectLimit][1];
    layerGraphics = new Graphics[objectLimit][1];
    layerData = new byte[objectLimit][2][];
    layers = new Metrics[objectLimit];
    frameSets = new Metrics[objectLimit][];
    screenMetrics[2] = 40;
    screenMetrics[4] = 0;
    screenMetrics[5] = 40;
    screenMetrics[7] = 0;
    clipRegions = new int[objectLimit][clipSlots][4];
    screenMetrics[0] = 800;
    screenMetrics[1] = 480;
    initialized = true;
  }
  
  /**
   * Plays once (extra 1) at volume 100 on channel 0, whatever channel, loops and volume say.
   * Negative ids are ignored.
   */
  static void playSound(int channel, int sound, int loops, int volume, int priority) {
    if (sound < 0)
      return; 
    enqueueCommand(0, 3, sound, priority, 100, 1);
  }
  
  /**
   * Appends at the tail, head plus size wrapped into 0 to 14. Superseded entries are zeroed rather
   * than removed, so they keep their place in the count, and processQueue's switch passes over
   * them as command 0.
   */
  private static void enqueueCommand(int slot, int command, int soundId, int priority, int volume, int extra) {
    if (!enabled)
      return; 
    int head = queueHeads[slot];
    int size = queueSizes[slot];
    int index = wrapIndex(head + size);
    int position = 0;
    // Drop queued commands of the same kind that the new one supersedes.
    for (position = 0; position < size; position++) {
      int pos = slot * 15 * 5 + wrapIndex(index - position - 1) * 5;
      if (commandQueue[pos] == command)
        if (command == 3 || command == 1) {
          // For prepare and play, a queued entry with a smaller priority number survives and one
          // at the same or a larger number is cleared: new priority 2 clears queued plays at 2 or
          // 5 but keeps one at 1.
          if (commandQueue[pos + 2] < priority)
            continue; 
          commandQueue[pos] = 0;
        } else {
          commandQueue[pos] = 0;
        }  
    } 
    int cmdIndex = slot * 15 * 5 + index * 5;
    commandQueue[cmdIndex] = command;
    commandQueue[cmdIndex + 1] = soundId;
    commandQueue[cmdIndex + 2] = priority;
    commandQueue[cmdIndex + 3] = volume;
    commandQueue[cmdIndex + 4] = extra;
    queueSizes[slot] = queueSizes[slot] + 1;
  }
  
  /**
   * Draws frameIndex of metrics into layer index's buffer at map position originX, originY. Unless
   * useRaw is set, only pixels inside the clip regions recorded by the last tile redraw are
   * touched.
   */
  private static void drawLayer(int slot, int index, Metrics metrics, int mode, int frameIndex, int originX, int originY, int clipWidth, int clipHeight, int drawFlags, boolean useRaw) {
    int offsetX = 0, offsetY = 0, width = 0, height = 0;
    // With no recorded regions the buffer has not changed since the last redraw, so a clipped draw
    // has nothing to cover.
    if (regionCount == 0 && !useRaw)
      return; 
    int[] layerState = layerStates[index];
    int savedClipX = -1;
    int savedClipY = -1;
    int savedClipWidth = -1;
    int savedClipHeight = -1;
    if (0 == 0) {
      offsetX = metrics.originX(frameIndex);
      offsetY = metrics.originY(frameIndex);
      width = metrics.frameWidth(frameIndex);
      height = metrics.frameHeight(frameIndex);
      // Bit 0x2000 scales the frame by GameCore.effectParams[13][1] percent: at 50, a 64-pixel
      // frame becomes 32.
      if ((GameCore.effectFlags & 0x2000) != 0) {
        int scale = GameCore.effectParams[13][1];
        offsetX = offsetX * scale / 100;
        offsetY = offsetY * scale / 100;
        width = width * scale / 100;
        height = height * scale / 100;
      } 
    } else if (0 == 1 || 0 == 2 || 0 == 3) {
      width = clipWidth;
      height = clipHeight;
    } 
    // Bits 1 and 2 reflect the frame offset about its size: offset 10 with width 32 becomes -42.
    if ((drawFlags & 1) != 0)
      offsetX = -offsetX - width; 
    if ((drawFlags & 2) != 0)
      offsetY = -offsetY - height; 
    // Bit 4 swaps the axes, moving the x offset into y and exchanging width and height.
    if ((drawFlags & 4) != 0) {
      int tempOffset = 0;
      tempOffset = offsetX;
      offsetX = -offsetY - height;
      offsetY = tempOffset;
      int tempDim = width;
      width = height;
      height = tempDim;
    } 
    originY = mirroredY(index, originY);
    // Rounds the scroll position down to a whole tile, negatives included: x -10 with 40-pixel
    // tiles gives remainder -10 and aligned x -40.
    int remainderX = layerState[13] % screenMetrics[2];
    int remainderY = layerState[14] % screenMetrics[5];
    int alignedX = layerState[13] - ((remainderX < 0) ? (screenMetrics[2] + remainderX) : remainderX);
    int alignedY = layerState[14] - ((remainderY < 0) ? (screenMetrics[5] + remainderY) : remainderY);
    // Sprite position relative to the tile-aligned corner of the buffered area.
    int screenX = originX - alignedX;
    int screenY = originY - alignedY;
    // With a flag in mask 273 and a negative aligned x, the value is brought into buffer range:
    // aligned -40 with an 840-pixel buffer gives 800.
    int clampedX = (hasFlag(index, 273) && alignedX < 0) ? (layerState[7] + alignedX % layerState[7]) : alignedX;
    int clampedY = (hasFlag(index, 290) && alignedY < 0) ? (layerState[8] + alignedY % layerState[8]) : alignedY;
    // Where the aligned view corner sits inside the wrapped buffer; remainingWidth and
    // remainingHeight are the distances to its far edges. Aligned x 880 in an 840 buffer gives 40,
    // with 800 remaining.
    int offsetInTileX = clampedX % layerState[7];
    int offsetInTileY = clampedY % layerState[8];
    int remainingWidth = layerState[7] - offsetInTileX;
    int remainingHeight = layerState[8] - offsetInTileY;
    Graphics g = layerGraphics[index][0];
    Metrics.viewWidth = layerStates[index][7];
    Metrics.viewHeight = layerStates[index][8];
    // The caller's clip is saved so it can be reset before each clipped draw and restored at the
    // end.
    savedClipX = GameCore.clipEdge(g, true);
    savedClipY = GameCore.getClipOffset(g, true);
    savedClipWidth = GameCore.getClipExtent(g, true);
    savedClipHeight = GameCore.clipSize(g, true);
    // A raw draw makes one pass with no region test.
    int repeatCount = useRaw ? 1 : regionCount;
    int imageWidth = layerState[7];
    int imageHeight = layerState[8];
    int viewWidth = Metrics.viewWidth;
    int viewHeight = Metrics.viewHeight;
    Metrics.viewWidth = imageWidth;
    Metrics.viewHeight = imageHeight;
    int drawX = screenX + offsetX;
    int drawY = screenY + offsetY;
    int drawRight = drawX + width;
    int drawBottom = drawY + height;
    int tileX = 0;
    int tileY = 0;
    int tileCount = 1;
    int rowCount = 1;
    for (; tileY < rowCount; tileY++) {
      for (tileX = 0; tileX < tileCount; tileX++) {
        int left = drawX;
        int top = drawY;
        int right = drawRight;
        int bottom = drawBottom;
        // Skips a sprite lying wholly outside the buffer's span.
        if (left > imageWidth || bottom < 0 || right < 0 || top > imageHeight)
          continue; 
        int regionIndex = repeatCount;
        // The buffer wraps around, so the sprite may need up to four clipped draws.
        while (--regionIndex >= 0) {
          if (!useRaw) {
            int[] region = clipRegions[index][regionIndex];
            // Moves region x into the sprite's frame of reference; a region left of the corner
            // lies in the wrapped part and is shifted by one buffer width.
            int regionX = region[0] - offsetInTileX;
            if (region[0] < offsetInTileX)
              regionX += layerState[7]; 
            if (left >= regionX + region[2] || right < regionX)
              continue; 
            int regionY = region[1] - offsetInTileY;
            if (region[1] < offsetInTileY)
              regionY += layerState[8]; 
            if (top >= regionY + region[3] || bottom < regionY)
              continue; 
          } 
          // The piece before the horizontal wrap point is drawn at the corner offset; any part
          // past the bottom wrap point goes to the top strip of the buffer, shifted up by
          // remainingHeight.
          if (left < remainingWidth) {
            if (top < remainingHeight) {
              GameCore.setClipFromRight(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight, true);
              GameCore.clipRect(g, offsetInTileX, offsetInTileY, remainingWidth, remainingHeight, true);
              if (!useRaw)
                GameCore.clipRect(g, clipRegions[index][regionIndex][0], clipRegions[index][regionIndex][1], clipRegions[index][regionIndex][2], clipRegions[index][regionIndex][3], true); 
              if (0 == 0) {
                metrics.drawFrame(g, frameIndex, offsetInTileX + left - offsetX, offsetInTileY + top - offsetY, drawFlags, clipWidth, clipHeight);
              } else if (0 == 1) {
                GameCore.fillRectFromRight(g, offsetInTileX + left - offsetX, offsetInTileY + top - offsetY, clipWidth, clipHeight);
              } else if (0 == 2) {
                GameCore.drawRect(g, offsetInTileX + left - offsetX, offsetInTileY + top - offsetY, clipWidth, clipHeight);
              } else if (0 == 3) {
                GameCore.fillArea(g, offsetInTileX + left - offsetX, offsetInTileY + top - offsetY, clipWidth, clipHeight);
              } 
            } 
            if (bottom >= remainingHeight && offsetInTileY != 0) {
              GameCore.setClipFromRight(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight, true);
              GameCore.clipRect(g, offsetInTileX, 0, remainingWidth, offsetInTileY, true);
              if (!useRaw)
                GameCore.clipRect(g, clipRegions[index][regionIndex][0], clipRegions[index][regionIndex][1], clipRegions[index][regionIndex][2], clipRegions[index][regionIndex][3], true); 
              if (0 == 0) {
                metrics.drawFrame(g, frameIndex, offsetInTileX + left - offsetX, top - offsetY - remainingHeight, drawFlags, clipWidth, clipHeight);
              } else if (0 == 1) {
                GameCore.fillRectFromRight(g, offsetInTileX + left - offsetX, top - offsetY - remainingHeight, clipWidth, clipHeight);
              } else if (0 == 2) {
                GameCore.drawRect(g, offsetInTileX + left - offsetX, top - offsetY - remainingHeight, clipWidth, clipHeight);
              } else if (0 == 3) {
                GameCore.fillArea(g, offsetInTileX + left - offsetX, top - offsetY - remainingHeight, clipWidth, clipHeight);
              } 
            } 
          } 
          // Parts past the horizontal wrap point go to the buffer's left strip, shifted left by
          // remainingWidth; with a zero offset there is no wrap to cross.
          if (right < remainingWidth || offsetInTileX == 0)
            continue; 
          if (top < remainingHeight) {
            GameCore.setClipFromRight(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight, true);
            GameCore.clipRect(g, 0, offsetInTileY, offsetInTileX, remainingHeight, true);
            if (!useRaw)
              GameCore.clipRect(g, clipRegions[index][regionIndex][0], clipRegions[index][regionIndex][1], clipRegions[index][regionIndex][2], clipRegions[index][regionIndex][3], true); 
            if (0 == 0) {
              metrics.drawFrame(g, frameIndex, left - offsetX - remainingWidth, offsetInTileY + top - offsetY, drawFlags, clipWidth, clipHeight);
            } else if (0 == 1) {
              GameCore.fillRectFromRight(g, left - offsetX - remainingWidth, offsetInTileY + top - offsetY, clipWidth, clipHeight);
            } else if (0 == 2) {
              GameCore.drawRect(g, left - offsetX - remainingWidth, offsetInTileY + top - offsetY, clipWidth, clipHeight);
            } else if (0 == 3) {
              GameCore.fillArea(g, left - offsetX - remainingWidth, offsetInTileY + top - offsetY, clipWidth, clipHeight);
            } 
          } 
          if (bottom >= remainingHeight && offsetInTileY != 0) {
            GameCore.setClipFromRight(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight, true);
            GameCore.clipRect(g, 0, 0, offsetInTileX, offsetInTileY, true);
            if (!useRaw)
              GameCore.clipRect(g, clipRegions[index][regionIndex][0], clipRegions[index][regionIndex][1], clipRegions[index][regionIndex][2], clipRegions[index][regionIndex][3], true); 
            if (0 == 0) {
              metrics.drawFrame(g, frameIndex, left - offsetX - remainingWidth, top - offsetY - remainingHeight, drawFlags, clipWidth, clipHeight);
              continue;
            } 
            if (0 == 1) {
              GameCore.fillRectFromRight(g, left - offsetX - remainingWidth, top - offsetY - remainingHeight, clipWidth, clipHeight);
              continue;
            } 
            if (0 == 2) {
              GameCore.drawRect(g, left - offsetX - remainingWidth, top - offsetY - remainingHeight, clipWidth, clipHeight);
              continue;
            } 
            if (0 == 3)
              GameCore.fillArea(g, left - offsetX - remainingWidth, top - offsetY - remainingHeight, clipWidth, clipHeight); 
          } 
        } 
      } 
    } 
    // Restores the caller's clip and sets Metrics' view size back to GameCore's.
    GameCore.setClipFromRight(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight, true);
    Metrics.viewWidth = viewWidth;
    Metrics.viewHeight = viewHeight;
    Metrics.viewWidth = GameCore.viewWidth;
    Metrics.viewHeight = GameCore.viewHeight;
  }
  
  /**
   * Bits in state 15: 1 and 2 make drawTiles wrap columns and rows, 4 marks a buffered layer, 8
   * mirrors y, 16 and 32 make setPosition clamp x and y, 64 marks a slot owning its buffer, 128
   * makes drawTiles record clip regions.
   */
  private static final void setFlag(int slot, int mask, boolean enabled) {
    if (enabled) {
      layerStates[slot][15] = layerStates[slot][15] | mask;
    } else {
      layerStates[slot][15] = layerStates[slot][15] & ~mask;
    } 
  }
  
  /**
   * Stores a new array of the first size entries of sets as slot 0's frame-set table, read by
   * drawTiles.
   */
  static void setFrameSets(int slot, int size, Metrics[] sets) {
    frameSets[0] = null;
    frameSets[0] = new Metrics[size];
    for (int i = 0; i < size; i++)
      frameSets[0][i] = sets[i]; 
  }
  
  /**
   * Draws a sprite into slot's buffer clipped to the recorded regions; nothing is drawn until a
   * buffered redraw has recorded some.
   */
  static final void drawFrame(int slot, Metrics metrics, int frameIndex, int originX, int originY, int drawFlags) {
    drawLayer(0, slot, metrics, 0, frameIndex, originX, originY, 0, 0, drawFlags, false);
  }
  
  /**
   * newBuffer true also replaces the image and graphics holders, dropping any buffer. loadObject
   * passes false, so a buffer of the right size survives reloads.
   */
  private static void allocateLayer(int slot, boolean newBuffer) {
    if (!initialized)
      return; 
    // A fresh state row clears the flags, scroll position and cached tile range.
    layerStates[slot] = new int[stateSlots];
    if (newBuffer) {
      layerImages[slot] = new Image[1];
      layerGraphics[slot] = new Graphics[1];
    } 
    layerData[slot] = new byte[2][];
    layers[slot] = null;
    if (frameSets[slot] != null)
      frameSets[slot] = null; 
  }
  
  /**
   * header holds the map width and height and an optional frame-set bit count, all as shorts.
   * tileValues holds the tile values and tileFlags optional per-tile flags. imageSource -1 gives an
   * unbuffered layer. If it equals slot, the slot owns a buffer. Any other value copies that slot's
   * buffer references as they stand.
   */
  static void loadObject(int slot, byte[] header, byte[] tileValues, byte[] tileFlags, Metrics metrics, int imageSource, int mirrorMode, int edgeModeX, int edgeModeY, boolean reuseGraphics) {
    if (!initialized)
      return; 
    // false keeps the current buffer image for the size check below to reuse.
    allocateLayer(slot, false);
    layerData[slot][0] = tileValues;
    layerData[slot][1] = tileFlags;
    layerStates[slot][2] = GameCore.readShort(header, 0);
    layerStates[slot][3] = GameCore.readShort(header, 2);
    // The bit count in state slot 4 stays 0 when header has only four bytes.
    if (header.length > 4)
      layerStates[slot][4] = GameCore.readShort(header, 4); 
    // Map size in pixels: 50 tiles of 40 pixels give 2000.
    layerStates[slot][5] = layerStates[slot][2] * screenMetrics[2];
    layerStates[slot][6] = layerStates[slot][3] * screenMetrics[5];
    layers[slot] = metrics;
    if (imageSource > -1) {
      // Buffer size is the view rounded up to whole tiles plus one spare tile: 800 by 480 with
      // 40-pixel tiles gives 840 by 520, and a 790-pixel view would also give 840.
      layerStates[slot][7] = screenMetrics[0] - screenMetrics[0] % screenMetrics[2] + (1 + ((screenMetrics[0] % screenMetrics[2] != 0) ? 1 : 0)) * screenMetrics[2];
      layerStates[slot][8] = screenMetrics[1] - screenMetrics[1] % screenMetrics[5] + (1 + ((screenMetrics[1] % screenMetrics[5] != 0) ? 1 : 0)) * screenMetrics[5];
      if (imageSource == slot) {
        // The image is rebuilt only when missing or of another size; a failed create is ignored
        // and leaves the old image.
        if (layerImages[slot][0] == null || 
          layerImages[slot][0].getWidth() != layerStates[slot][8] || layerImages[slot][0].getHeight() != layerStates[slot][7])
          try {
            layerImages[slot][0] = Image.createImage(layerStates[slot][8], layerStates[slot][7]);
            layerGraphics[slot][0] = layerImages[slot][0].getGraphics();
          } catch (Exception exception) {} 
        // Flag 64 marks this slot as owner of its buffer; flag 4 then marks the layer buffered,
        // and flag 128 turns on clip-region recording.
        setFlag(slot, 64, true);
      } else {
        layerImages[slot][0] = layerImages[imageSource][0];
        layerGraphics[slot][0] = layerGraphics[imageSource][0];
      } 
      setFlag(slot, 4, true);
      if (reuseGraphics || hasFlag(slot, 64))
        setFlag(slot, 128, true); 
    } 
    // A cached tile range of -1 makes the first buffered drawObject redraw every row.
    layerStates[slot][9] = -1;
    layerStates[slot][10] = -1;
    layerStates[slot][11] = -1;
    layerStates[slot][12] = -1;
    // Both visibility slots start at 1, so the layer draws as soon as it is loaded.
    layerStates[slot][0] = 1;
    layerStates[slot][1] = 1;
    layerStates[slot][13] = 0;
    layerStates[slot][14] = 0;
    layerStates[slot][16] = 0;
    layerStates[slot][17] = 0;
    // edgeModeX 1 wraps horizontally and 0 clamps scrolling; other values set neither. edgeModeY
    // does the same vertically, and mirrorMode 32 mirrors the vertical axis.
    setFlag(slot, 1, (edgeModeX == 1));
    setFlag(slot, 16, (edgeModeX == 0));
    setFlag(slot, 2, (edgeModeY == 1));
    setFlag(slot, 32, (edgeModeY == 0));
    setFlag(slot, 8, (mirrorMode == 32));
  }
  
  /**
   * Loads into slot 2 with no buffer, no y mirroring and wrapping on both axes; only header, tile
   * data and metrics come from the arguments.
   */
  static void loadObjectDefault(int slot, byte[] header, byte[] tileValues, byte[] tileFlags, Metrics metrics, boolean reuseGraphics, int mirrorMode, int edgeModeX, int edgeModeY) {
    loadObject(2, header, tileValues, tileFlags, metrics, -1, 16, 1, 1, false);
  }
  
  /**
   * Copies the oldest command into target and advances the head. target[5] gets the size before
   * removal, so 0 means nothing was taken and target's other entries are left from before.
   */
  private static void dequeueCommand(int slot, int[] target) {
    target[5] = queueSizes[slot];
    if (queueSizes[slot] > 0) {
      int position = slot * 15 * 5 + queueHeads[slot] * 5;
      System.arraycopy(commandQueue, position, target, 0, 5);
      queueHeads[slot] = wrapIndex(queueHeads[slot] + 1);
      queueSizes[slot] = queueSizes[slot] - 1;
    } 
  }
  
  /**
   * soundId is both the id passed to GameCore.loadCompressedData and the storage index; the named
   * resource is loaded first.
   */
  static void loadSoundByName(String name, int soundId, boolean unused) {
    if (!enabled)
      return; 
    if (soundId < 0)
      return; 
    GameCore.loadResource(name);
    storeSoundData(GameCore.loadCompressedData(soundId), GameCore.soundMimeType, soundId, false, 1);
  }
  
  /**
   * index -1 draws every slot except excludedSlot, in slot order.
   */
  static void drawObject(Graphics g, int originX, int originY, int index) {
    if (!initialized)
      return; 
    int screenWidth = screenMetrics[0];
    int screenHeight = screenMetrics[1];
    if (index == -1) {
      for (int slot = 0; slot < objectLimit; slot++) {
        if (slot == excludedSlot)
          continue; 
        drawObject(g, originX, originY, slot);
      } 
      return;
    } 
    if (layerStates[index][0] != 1 || layerStates[index][1] != 1)
      return; 
    // Draw position is the scroll position plus the extra offsets in states 16 and 17.
    int drawX = layerStates[index][13] + layerStates[index][16];
    int drawY = layerStates[index][14] + layerStates[index][17];
    // Unbuffered layers are drawn tile by tile straight to g, enough columns and rows to cover the
    // view.
    if (!hasFlag(index, 4)) {
      if (g != null) {
        // Stepping back one tile for negatives makes the division land on the tile to the left: x
        // -10 becomes -50, column -1, where -10/40 gives 0.
        int startX = (drawX < 0) ? (drawX - screenMetrics[2]) : drawX;
        int startY = (drawY < 0) ? (drawY - screenMetrics[5]) : drawY;
        int firstColumn = startX / screenMetrics[2];
        int firstRow = startY / screenMetrics[5];
        // Tiles across the view, rounded up: 800/40 is 20, and drawTiles draws one more than its
        // count, covering the partial tile at the edge.
        int columnCount = screenWidth / screenMetrics[2];
        if (columnCount * screenMetrics[2] < screenWidth)
          columnCount++; 
        int rowCount = screenHeight / screenMetrics[5];
        if (rowCount * screenMetrics[5] < screenHeight)
          rowCount++; 
        // Negative shift by how far the draw position lies into its first tile: x 50 gives column
        // 1 and shift -10.
        int drawOffsetX = firstColumn * screenMetrics[2] - drawX;
        int drawOffsetY = firstRow * screenMetrics[5] - drawY;
        drawTiles(g, index, firstColumn, firstRow, columnCount, rowCount, originX + drawOffsetX, originY + drawOffsetY);
      } 
      return;
    } 
    int savedClipX = 0;
    int savedClipY = 0;
    int savedClipWidth = 0;
    int savedClipHeight = 0;
    if ((g != null ? 1 : 0) != 0) {
      savedClipX = GameCore.clipEdge(g, true);
      savedClipY = GameCore.getClipOffset(g, true);
      savedClipWidth = GameCore.getClipExtent(g, true);
      savedClipHeight = GameCore.clipSize(g, true);
    } 
    // Regions are collected afresh for this redraw.
    if (hasFlag(index, 128))
      regionCount = 0; 
    int tileStartX = (drawX < 0) ? (drawX - screenMetrics[2]) : drawX;
    int tileStartY = (drawY < 0) ? (drawY - screenMetrics[5]) : drawY;
    // Last buffered column is first plus buffer width in tiles minus one, so an 840-pixel buffer
    // holds 21 columns.
    int tileEndX = tileStartX / screenMetrics[2] + layerStates[index][7] / screenMetrics[2] - 1;
    int tileEndY = tileStartY / screenMetrics[5] + layerStates[index][8] / screenMetrics[5] - 1;
    int firstTileX = tileStartX / screenMetrics[2];
    int firstTileY = tileStartY / screenMetrics[5];
    int newEndTileY = 0;
    int newStartTileY = 0;
    // Only the tile rows and columns that scrolled into view are redrawn into the buffer.
    if (layerStates[index][10] != firstTileY || layerStates[index][12] != tileEndY) {
      // Old range starting at or after the new one means a scroll up. If the old first row lies
      // past the new last row nothing overlaps and all rows are redrawn; otherwise only rows above
      // the old first: cached 3 to 15 and new 2 to 14 give row 2 alone.
      if (layerStates[index][10] >= firstTileY && layerStates[index][12] >= tileEndY) {
        if (layerStates[index][10] > tileEndY) {
          newStartTileY = firstTileY;
          newEndTileY = tileEndY;
        } else {
          newStartTileY = firstTileY;
          newEndTileY = layerStates[index][10] - 1;
        } 
      } else if (layerStates[index][12] < firstTileY) {
        newStartTileY = firstTileY;
        newEndTileY = tileEndY;
      } else {
        // Scrolled down with overlap: rows after the old last one, so cached 2 to 14 and new 3 to
        // 15 give row 15.
        newStartTileY = layerStates[index][12] + 1;
        newEndTileY = tileEndY;
      } 
    } 
    // New columns are found the same way and drawn over the visible rows, minus those the row pass
    // below draws across the full width.
    if (layerStates[index][9] != firstTileX || layerStates[index][11] != tileEndX) {
      int newStartTileX = 0;
      int newEndTileX = 0;
      int rowCount = 0;
      int rowStart = 0;
      if (layerStates[index][9] >= firstTileX && layerStates[index][11] >= tileEndX) {
        if (layerStates[index][9] > tileEndX) {
          newStartTileX = firstTileX;
          newEndTileX = tileEndX;
        } else {
          newStartTileX = firstTileX;
          newEndTileX = layerStates[index][9] - 1;
        } 
      } else if (layerStates[index][11] < firstTileX) {
        newStartTileX = firstTileX;
        newEndTileX = tileEndX;
      } else {
        newStartTileX = layerStates[index][11] + 1;
        newEndTileX = tileEndX;
      } 
      // rowCount is rows minus one, matching the inclusive counts drawTiles takes.
      rowCount = tileEndY - firstTileY;
      rowStart = firstTileY;
      // When rows also changed, the newly exposed rows are left out, at the top by moving rowStart
      // and at the bottom by shortening. If every row is new the count drops below 0 and the
      // column pass is skipped: rows 0 to 12 give 12 minus 13.
      if (layerStates[index][10] != firstTileY || layerStates[index][12] != tileEndY) {
        if (layerStates[index][10] >= firstTileY && layerStates[index][12] >= tileEndY) {
          rowCount -= newEndTileY - newStartTileY + 1;
          rowStart += newEndTileY - newStartTileY + 1;
        } else {
          rowCount -= newEndTileY - newStartTileY + 1;
        } 
      } 
      if (rowCount >= 0)
        drawTiles(layerGraphics[index][0], index, newStartTileX, rowStart, newEndTileX - newStartTileX, rowCount, 0, 0); 
      layerStates[index][9] = firstTileX;
      layerStates[index][11] = tileEndX;
    } 
    // Both passes read the old row cache, so it is updated last.
    if (layerStates[index][10] != firstTileY || layerStates[index][12] != tileEndY) {
      drawTiles(layerGraphics[index][0], index, firstTileX, newStartTileY, tileEndX - firstTileX, newEndTileY - newStartTileY, 0, 0);
      layerStates[index][10] = firstTileY;
      layerStates[index][12] = tileEndY;
    } 
    if (g != null) {
      // Without a flag in mask 273, the view is held inside the map and origin moves by the amount
      // cut so the map edge stays put; with one, negatives are raised into buffer range by whole
      // buffer widths.
      if (!hasFlag(index, 273)) {
        if (drawX < 0) {
          originX -= drawX;
          drawX = 0;
        } else if (drawX > layerStates[index][5] - screenWidth) {
          originX -= drawX - (layerStates[index][5] - screenWidth);
          drawX = layerStates[index][5] - screenWidth;
        } 
      } else if (drawX < 0) {
        for (; drawX < 0; drawX += layerStates[index][7]);
      }  
      if (!hasFlag(index, 290)) {
        if (drawY < 0) {
          originY -= drawY;
          drawY = 0;
        } else if (drawY > layerStates[index][6] - screenHeight) {
          originY -= drawY - (layerStates[index][6] - screenHeight);
          drawY = layerStates[index][6] - screenHeight;
        } 
      } else if (drawY < 0) {
        for (; drawY < 0; drawY += layerStates[index][8]);
      } 
      // splitX is where the view's left edge falls in the buffer and remainderX where its right
      // edge falls. If remainder is not past split the view crosses the wrap: x 100 with an 840
      // buffer and 800 view gives 100 and 60, so 740 pixels come from 100 on and 60 from 0, placed
      // at 740.
      int splitX = drawX % layerStates[index][7];
      int splitY = drawY % layerStates[index][8];
      int remainderX = (drawX + screenWidth) % layerStates[index][7];
      int remainderY = (drawY + screenHeight) % layerStates[index][8];
      GameCore.setClipFromRight(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight, true);
      // One, two or four blits follow, with the saved clip reset between them because drawTile
      // clips to its own target.
      if (remainderX > splitX) {
        if (remainderY > splitY) {
          drawTile(g, index, splitX, splitY, screenWidth, screenHeight, originX + 0, originY + 0, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        } else {
          drawTile(g, index, splitX, splitY, screenWidth, screenHeight - remainderY, originX + 0, originY + 0, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
          GameCore.setClipFromRight(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight, true);
          drawTile(g, index, splitX, 0, screenWidth, remainderY, originX + 0, originY + 0 + screenHeight - remainderY, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        } 
      } else if (remainderY > splitY) {
        drawTile(g, index, splitX, splitY, screenWidth - remainderX, screenHeight, originX + 0, originY + 0, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        GameCore.setClipFromRight(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight, true);
        drawTile(g, index, 0, splitY, remainderX, screenHeight, originX + 0 + screenWidth - remainderX, originY + 0, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
      } else {
        drawTile(g, index, splitX, splitY, screenWidth - remainderX, screenHeight - remainderY, originX + 0, originY + 0, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        GameCore.setClipFromRight(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight, true);
        drawTile(g, index, splitX, 0, screenWidth - remainderX, remainderY, originX + 0, originY + 0 + screenHeight - remainderY, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        GameCore.setClipFromRight(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight, true);
        drawTile(g, index, 0, splitY, remainderX, screenHeight - remainderY, originX + 0 + screenWidth - remainderX, originY + 0, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        GameCore.setClipFromRight(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight, true);
        drawTile(g, index, 0, 0, remainderX, remainderY, originX + 0 + screenWidth - remainderX, originY + 0 + screenHeight - remainderY, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
      } 
      GameCore.setClipFromRight(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight, true);
    } 
  }
  
  /**
   * Draws tilesWide+1 by tilesHigh+1 tiles from map tile startX, startY to g at originX, originY.
   * For buffered layers positions are taken modulo the buffer size so tiles land in its wrapped
   * layout, and with flag 128 the painted areas become clip regions.
   */
  private static void drawTiles(Graphics g, int index, int startX, int startY, int tilesWide, int tilesHigh, int originX, int originY) {
    boolean wrap = hasFlag(index, 4);
    boolean wrapX = hasFlag(index, 1);
    boolean wrapY = hasFlag(index, 2);
    int totalTilesX = layerStates[index][2];
    int totalTilesY = layerStates[index][3];
    int tileWidth = screenMetrics[2];
    int tileHeight = screenMetrics[5];
    int tileCount = totalTilesX * totalTilesY;
    if (wrap) {
      Metrics.viewWidth = layerStates[index][7];
      Metrics.viewHeight = layerStates[index][8];
    } 
    if (wrap) {
      // Buffer position of the first tile: column 25 at 40 pixels in an 840 buffer gives 1000 %
      // 840, 160, plus origin.
      originX = startX * screenMetrics[2] % layerStates[index][7] + originX;
      originY = startY * screenMetrics[5] % layerStates[index][8] + originY;
      if (originX < 0)
        originX += layerStates[index][7]; 
      if (originY < 0)
        originY += layerStates[index][8]; 
    } 
    // With flag 1 the start column is brought into the map by whole map widths; with flag 16 set
    // instead, neither that nor the trimming below runs.
    if (wrapX) {
      for (; startX < 0; startX += totalTilesX);
      for (; startX >= totalTilesX; startX -= totalTilesX);
    } else if (!hasFlag(index, 16)) {
      if (startX < 0) {
        // Tiles left of the map are dropped and origin moves right by their width.
        originX -= startX * tileWidth;
        tilesWide += startX;
        startX = 0;
        if (wrap && originX >= layerStates[index][7])
          originX = 0; 
      } 
      // Caps the last column at the map's last: 30 columns, start 25 and count 20 leave 4, drawing
      // 25 to 29.
      if (startX + tilesWide >= totalTilesX)
        tilesWide = totalTilesX - startX - 1; 
      // Nothing left to draw; Metrics' view size is restored on this exit as on the normal one.
      if (tilesWide < 0) {
        Metrics.viewWidth = GameCore.viewWidth;
        Metrics.viewHeight = GameCore.viewHeight;
        return;
      } 
    } 
    if (wrapY) {
      for (; startY < 0; startY += totalTilesY);
      for (; startY >= totalTilesY; startY -= totalTilesY);
    } else if (!hasFlag(index, 32)) {
      if (startY < 0) {
        originY -= startY * tileHeight;
        tilesHigh += startY;
        startY = 0;
        if (wrap && originY >= layerStates[index][8])
          originY = 0; 
      } 
      if (startY + tilesHigh >= totalTilesY)
        tilesHigh = totalTilesY - startY - 1; 
      if (tilesHigh < 0) {
        Metrics.viewWidth = GameCore.viewWidth;
        Metrics.viewHeight = GameCore.viewHeight;
        return;
      } 
    } 
    int posX = originX;
    int posY = originY;
    // Mask for the frame-set bits: 2 bits give 3.
    int tileMask = (1 << layerStates[index][4]) - 1;
    // Post-decrement tests make each loop run one more time than its count.
    while (tilesHigh-- >= 0) {
      posX = originX;
      int columnsLeft = tilesWide;
      int column = startX;
      while (columnsLeft-- >= 0) {
        // Row-major index into the tile arrays.
        int tileIndex = column + startY * totalTilesX;
        if (tileIndex < tileCount) {
          boolean isTileEmpty;
          int spriteId;
          if (frameSets[index] != null) {
            spriteId = readLayerValue(index, 0, tileIndex, true);
            // 65535 marks an empty tile.
            isTileEmpty = (spriteId == 65535);
            if (!isTileEmpty) {
              // Low bits select the frame set, the rest is the sprite id.
              layers[index] = frameSets[index][spriteId & tileMask];
              // Value 19 with 2 bits picks set 3 and sprite 4; the chosen set stays in
              // layers[index] afterwards.
              spriteId >>= layerStates[index][4];
            } 
          } else {
            spriteId = readLayerValue(index, 0, tileIndex, true);
            isTileEmpty = (spriteId == 65535);
          } 
          if (!isTileEmpty) {
            int tileX = tileIndex % layerStates[index][2];
            int tileY = tileIndex / layerStates[index][2];
            int flags;
            if (layerData[index][1] == null) {
              flags = 0;
            } else {
              flags = readLayerValue(index, 1, tileIndex, false);
            } 
            // Kind 0 metrics draw the id as a module at the tile position; others draw a frame,
            // moved a tile right or down when flag bits 1 or 2 are set.
            if (layers[index].kind() == 0) {
              layers[index].drawModule(g, spriteId, posX, posY, flags, tileWidth, tileHeight);
            } else {
              int adjustedX = posX, adjustedY = posY;
              if ((flags & 1) != 0)
                adjustedX += tileWidth; 
              if ((flags & 2) != 0)
                adjustedY += tileHeight; 
              layers[index].drawFrame(g, spriteId, adjustedX, adjustedY, flags, 0, 0);
            } 
          } 
        } 
        posX += tileWidth;
        column++;
        // At the map's right edge a non-wrapping row ends, while a wrapping one continues from
        // column 0.
        if (column >= totalTilesX) {
          if (!wrapX)
            break; 
          column = 0;
        } 
        // In the buffer, x wraps back to 0 at its width.
        if (wrap && posX >= layerStates[index][7])
          posX = 0; 
      } 
      posY += tileHeight;
      startY++;
      if (startY >= totalTilesY) {
        if (!wrapY)
          break; 
        startY = 0;
      } 
      if (wrap && posY >= layerStates[index][8])
        posY = 0; 
    } 
    // Records the areas just redrawn in the wrapped buffer as clip regions.
    if (hasFlag(index, 128)) {
      int clipWidth, clipHeight;
      // posX and posY now hold where drawing stopped. Past the origin means nothing wrapped and
      // one rectangle from origin to there is recorded; otherwise the area was split by the wrap
      // into up to four rectangles, those beyond it starting at 0.
      if (posX > originX) {
        clipWidth = posX;
        posX = 0;
      } else {
        clipWidth = layerStates[index][7];
      } 
      if (posY > originY) {
        clipHeight = posY;
        posY = 0;
      } else {
        clipHeight = layerStates[index][8];
      } 
      for (int part = 0; part < 4; part++) {
        if (((part != 1 && part != 3) || posX != 0) && ((part != 2 && part != 3) || posY != 0))
          addClipRegion(index,
              (part != 0 && part != 2) ? 0 : originX,
              (part != 0 && part != 1) ? 0 : originY,
              (part != 0 && part != 2) ? posX : clipWidth - originX,
              (part != 0 && part != 1) ? posY : clipHeight - originY); 
      } 
    } 
    Metrics.viewWidth = GameCore.viewWidth;
    Metrics.viewHeight = GameCore.viewHeight;
  }
  
  /**
   * Returns without drawing when the target rectangle lies wholly outside the saved clip;
   * otherwise clips to the target and passes the buffer image to GameCore.drawImage with offsets
   * built from the source corner, the target and Metrics.viewHeight.
   */
  private static void drawTile(Graphics g, int index, int startX, int startY, int width, int height, int drawX, int drawY, int clipX, int clipY, int clipWidth, int clipHeight) {
    if (drawX > clipX + clipWidth || drawY > clipY + clipHeight || drawX + width < clipX || drawY + height < clipY)
      return; 
    GameCore.clipRect(g, drawX, drawY, width, height, true);
    GameCore.drawImage(g, layerImages[index][0], startY - drawY + Metrics.viewHeight - layerStates[index][8], drawX - startX, 20, false);
  }
  
  /**
   * Keeps data for players built later; null or empty data is ignored, and soundIndex must be
   * below soundCapacity, 56.
   */
  static void storeSoundData(byte[] data, int mimeType, int soundIndex, boolean unused, int slot) {
    if (!enabled)
      return; 
    if (data == null || data.length <= 0)
      return; 
    soundData[soundIndex] = data;
    mimeTypes[soundIndex] = mimeType;
  }
  
  /**
   * False while audio is off or the channel has no player.
   */
  protected static boolean isPlaying(int slot) {
    if (!enabled)
      return false; 
    if (slot >= activeChannels)
      return false; 
    if (players[slot] == null)
      return false; 
    return (players[slot].getState() == Player.STARTED);
  }
  
  private static boolean hasFlag(int slot, int mask) {
    return ((layerStates[slot][15] & mask) != 0);
  }
  
  /**
   * Scales channel 0's level by masterVolume: level 50 gives 50 at master 100 and 100 at master
   * 50. A master of 0 throws and gives 0, as does a missing player or control; the argument is not
   * read.
   */
  static int getVolume(int volume) {
    if (!enabled)
      return 0; 
    try {
      return (players[0] == null) ? 0 : (
        ((VolumeControl)players[0].getControl("VolumeControl")).getLevel() * 100 * 100 / (masterVolume * 100));
    } catch (Exception exception) {
      return 0;
    } 
  }
  
  static void setVolume(int slot, int volume) {
    if (!enabled)
      return; 
    // The volume is not applied to the player.
    if (players[slot] != null) {
    } 
  }
  
  /**
   * Readies channel slot to play soundId, loading a new player only when the sound differs or the
   * channel is closed.
   */
  private static void preparePlayer(int slot, int soundId, int priority) throws IOException, MediaException {
    // A playing sound with a smaller priority number blocks this one: playing at 1, a request at 3
    // is dropped, one at 0 or 1 goes on.
    if (states[slot] == 2 && priorities[slot] < priority)
      return; 
    // The same sound already loaded is kept, so a replay while it still plays leaves state 2 and
    // the play command stops short.
    if (currentSound[slot] == soundId && states[slot] != 0)
      return; 
    closePlayer(slot);
    if (players[slot] == null) {
      // Without stored bytes the channel stays closed, state 0.
      if (soundData[soundId] == null)
        return; 
      players[slot] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]), GameCore.mimeTypeOf(mimeTypes[soundId]));
    } 
    if (players[slot] != null) {
      // The player is brought to prefetched so the play command can set its loop count and start
      // it.
      players[slot].realize();
      players[slot].prefetch();
      states[slot] = 1;
      currentSound[slot] = soundId;
    } 
  }
  
  /**
   * Appends at the shared regionCount.
   */
  private static final void addClipRegion(int slot, int x, int y, int width, int height) {
    clipRegions[slot][regionCount][0] = x;
    clipRegions[slot][regionCount][1] = y;
    clipRegions[slot][regionCount][2] = width;
    clipRegions[slot][regionCount][3] = height;
    regionCount++;
  }
  
  /**
   * Channel 0's sound id; -1 when audio is off, before initAudio or when the channel is closed.
   */
  static int getCurrentSound(int unused) {
    if (!enabled)
      return -1; 
    if (currentSound != null)
      return currentSound[0]; 
    return -1;
  }
  
  /**
   * Runs each channel's queued commands in order through the player state machine.
   */
  static void processQueue() {
    if (!enabled)
      return; 
    for (int slot = 0; slot < activeChannels; slot++) {
      dequeueCommand(slot, currentCommand);
      if (currentCommand[5] > 0) {
        // A sound that ended on its own still reads state 2; setting 1 lets larger-number
        // priorities through and lets the same sound restart.
        if (states[slot] == 2) {
          boolean playing = false;
          try {
            playing = isPlaying(slot);
          } catch (Exception exception) {}
          if (!playing)
            states[slot] = 1; 
        } 
        // Drains the whole queue in this call; each command's exceptions are swallowed so a
        // failure does not stop the rest.
        while (currentCommand[5] > 0) {
          try {
            int soundId, priority, loopCount, channelVolume;
            switch (currentCommand[0]) {
              case 1:
                preparePlayer(slot, currentCommand[1], currentCommand[2]);
                break;
              case 3:
                soundId = currentCommand[1];
                priority = currentCommand[2];
                loopCount = currentCommand[4];
                channelVolume = currentCommand[3];
                // While GameCore is paused, play commands are consumed without playing.
                if (GameCore.paused)
                  break; 
                preparePlayer(slot, soundId, priority);
                if (GameCore.paused || states[slot] != 1 || players[slot] == null)
                  break; 
                // Loop count 0 plays forever, since MMAPI setLoopCount(-1) loops indefinitely.
                if (loopCount == 0) {
                  players[slot].setLoopCount(-1);
                } else {
                  players[slot].setLoopCount(loopCount);
                } 
                // Rewinds so a reused player for the same sound starts from the beginning.
                players[slot].setMediaTime(0L);
                players[slot].start();
                states[slot] = 2;
                volumes[slot] = channelVolume;
                loopCounts[slot] = loopCount;
                priorities[slot] = priority;
                currentSound[slot] = soundId;
                break;
              case 4:
                if (players[slot] != null) {
                  players[slot].stop();
                  states[slot] = 1;
                } 
                break;
              case 5:
                // 5 pauses only a playing channel and 6 resumes only a paused one, so states 2 and
                // 3 alternate.
                if (states[slot] == 2 && players[slot] != null) {
                  players[slot].stop();
                  states[slot] = 3;
                } 
                break;
              case 6:
                if (states[slot] == 3 && players[slot] != null) {
                  players[slot].start();
                  states[slot] = 2;
                } 
                break;
              case 2:
                closePlayer(slot);
                break;
            } 
          } catch (Exception exception) {}
          dequeueCommand(slot, currentCommand);
        } 
      } 
    } 
  }
  
  /**
   * Must run before other audio calls, since enabled turns true only at the end. Queues hold 15
   * five-int commands per channel, and 56 sound ids can be stored.
   */
  static void initAudio(int unused) {
    players = new Player[activeChannels];
    currentSound = new int[activeChannels];
    priorities = new int[activeChannels];
    states = new int[activeChannels];
    volumes = new int[activeChannels];
    loopCounts = new int[activeChannels];
    commandQueue = new int[activeChannels * 15 * 5];
    queueHeads = new int[activeChannels];
    queueSizes = new int[activeChannels];
    currentCommand = new int[6];
    for (int i = 0; i < activeChannels; i++) {
      currentSound[i] = -1;
      queueHeads[i] = 0;
      queueSizes[i] = 0;
    } 
    soundCapacity = 56;
    soundData = new byte[soundCapacity][];
    mimeTypes = new int[soundCapacity];
    masterVolume = 100;
    enabled = true;
  }
  
  /**
   * Scroll y as the caller gave it: the flag-8 formula undoes the mirroring setPosition applied.
   */
  static final int adjustedY(int index) {
    return hasFlag(index, 8) ? (layerStates[index][6] - screenMetrics[1] - layerStates[index][14]) : layerStates[index][14];
  }
  
  /**
   * Stops are appended behind what is queued, so queued plays start and are then stopped in the
   * same drain.
   */
  static void processAll() {
    try {
      for (int slot = 0; slot < activeChannels; slot++)
        stopChannel(slot); 
      processQueue();
    } catch (Exception exception) {}
  }
  
  /**
   * Only the stored bytes go; a player already built from them is left alone.
   */
  static void releaseSoundData(int soundId) {
    if (!enabled)
      return; 
    if (soundId >= 0) {
      soundData[soundId] = null;
      System.gc();
    } 
  }
  
  /**
   * Brings a ring position into 0 to 14: 17 gives 2 and -1 gives 14.
   */
  private static final int wrapIndex(int position) {
    for (; position >= 15; position -= 15);
    for (; position < 0; position += 15);
    return position;
  }
  
  /**
   * Queues a close on channel 0 whatever channel is passed.
   */
  static final void releaseFirstPlayer(int channel) {
    enqueueCommand(0, 2, -1, -1, -1, -1);
  }
  
  /**
   * Queues a stop; an earlier stop still queued on the channel is cleared.
   */
  static final void stopChannel(int channel) {
    enqueueCommand(channel, 4, -1, -1, -1, -1);
  }
  
  /**
   * Stores the percentage getVolume scales by, then calls setVolume for each channel.
   */
  static void setMasterVolume(int volume) {
    if (!enabled)
      return; 
    masterVolume = volume;
    try {
      for (int slot = 0; slot < activeChannels; slot++)
        setVolume(slot, volumes[slot]); 
    } catch (Exception exception) {}
  }
  
  /**
   * Clears the slot and its buffer holders; drawObject skips it until loadObject sets its
   * visibility.
   */
  static void initLayer(int slot) {
    allocateLayer(slot, true);
  }
  
  /**
   * Stops, deallocates and closes in that order, then drops the player; state and current sound
   * are reset even with no player.
   */
  private static void closePlayer(int slot) throws MediaException {
    if (!enabled)
      return; 
    if (players[slot] != null) {
      players[slot].stop();
      players[slot].deallocate();
      players[slot].close();
      players[slot] = null;
      System.gc();
    } 
    states[slot] = 0;
    currentSound[slot] = -1;
  }
  
  /**
   * -1 without source or sequence, otherwise the source's frame id for the current frame.
   */
  final int currentFrameId() {
    return !((source == null) | (sequence == noValue)) ? source.frameId(sequence, frameIndex) : -1;
  }
  
  /**
   * Frame numbers at or above the count are brought down by whole counts: 12 with 5 frames gives
   * 2, and 5 gives 0. Without a sequence nothing changes and -1 is returned.
   */
  final int setFrame(int targetFrame) {
    if (sequence < 0) {
      targetFrame = -1;
    } else {
      int totalFrames = getFrameCount();
      for (; targetFrame >= totalFrames; targetFrame -= totalFrames);
      frameIndex = targetFrame;
      elapsed = 0;
    } 
    return targetFrame;
  }
  
  /**
   * repeatCount 1 and finished true leave nothing running; -1 turns off scale, alpha and palette.
   */
  final void reset() {
    positionX = 0;
    positionY = 0;
    sequence = noValue;
    frameIndex = 0;
    source = null;
    transform = 0;
    elapsed = 0;
    repeatCount = 1;
    alternatePalette = -1;
    finished = true;
    scalePercent = -1;
    alpha = -1;
  }
  
  /**
   * Swaps codes 1 and 2, 4 and 5, 6 and 7; 0 and 3 stay, and other values leave the transform
   * unchanged.
   */
  final void setTransform(int transformValue) {
    switch (transformValue) {
      case 0:
        transform = 0;
        break;
      case 1:
        transform = 2;
        break;
      case 2:
        transform = 1;
        break;
      case 3:
        transform = 3;
        break;
      case 4:
        transform = 5;
        break;
      case 5:
        transform = 4;
        break;
      case 6:
        transform = 7;
        break;
      case 7:
        transform = 6;
        break;
    } 
  }
  
  /**
   * Reselecting the running sequence keeps its progress. loopCount 1 plays once with repeatCount
   * 0, 3 plays three times, and 0 gives -1, which repeats forever.
   */
  final void setSequence(int targetSequence, int loopCount) {
    if (!finished && targetSequence == sequence)
      return; 
    sequence = targetSequence;
    ticksPerFrame = defaultFrameTime;
    setFrame(0);
    repeatCount = loopCount - 1;
    finished = false;
  }
  
  /**
   * With a source, setSequence clears the sequence and marks it running; without one, only the
   * sequence is cleared.
   */
  final void setSource(Metrics src) {
    source = src;
    if (src != null) {
      setSequence(noValue, -1);
    } else {
      sequence = noValue;
    } 
  }
  
  /**
   * True with no sequence, false for endless repeats, otherwise whether the last pass ended.
   */
  final boolean isDone() {
    return (sequence < 0) ? true : ((repeatCount < 0) ? false : this.finished);
  }
  
  /**
   * Number of frames in the sequence, -1 without one.
   */
  final int getFrameCount() {
    if (sequence < 0)
      return -1; 
    int totalFrames = 0;
    if (1 != 0)
      return source.getFrameCount(sequence); 
    for (int i = 0; i < source.getFrameCount(sequence); i++)
      totalFrames += source.frameTime(sequence, i); 
    return totalFrames;
  }
  
  /**
   * Effect state in GameCore is set just before the draw and these effect bits are cleared after
   * it, so they do not carry into later draws. Scale other than 100 uses effect 13 with alpha as
   * its third parameter; alpha alone uses effect 12.
   */
  final void apply() {
    if (sequence < 0)
      return; 
    if (scalePercent != -1 && scalePercent != 100) {
      GameCore.beginSpriteEffect(13, false);
      GameCore.setRowValue(scalePercent);
      if (alpha != -1)
        GameCore.effectParams[13][2] = alpha; 
    } else if (alpha != -1) {
      GameCore.beginSpriteEffect(12, false);
      GameCore.effectParams[12][1] = alpha;
    } 
    // The alternate palette is swapped in for this draw only and the source's own restored.
    if (alternatePalette != -1) {
      int originalPalette = source.getPalette();
      source.setPalette(alternatePalette);
      source.drawAnimFrame(GameCore.screenGraphics, sequence, frameIndex, positionX, positionY, transform, 0, 0);
      source.setPalette(originalPalette);
    } else {
      source.drawAnimFrame(GameCore.screenGraphics, sequence, frameIndex, positionX, positionY, transform, 0, 0);
    } 
    GameCore.effectFlags &= ~0x3f7e0;
  }
  
  /**
   * Steps at most one frame per call, and the ticks passed are added after the check, so they
   * count from the next call. Frame time 2 at 66 ticks lasts 132: with elapsed 140 the frame steps
   * and 8 carry over.
   */
  final void advance(int elapsedTicks) {
    if (finished || sequence < 0)
      return; 
    int duration = (sequence >= 0) ? source.frameTime(sequence, frameIndex) * ticksPerFrame : 0;
    // A zero frame time halts the animation on that frame.
    if (duration == 0)
      return; 
    if (elapsed >= duration) {
      elapsed -= duration;
      if (frameIndex < source.getFrameCount(sequence) - 1) {
        frameIndex++;
      } else if (repeatCount == 0) {
        // Out of repeats: the last frame stays and the sequence is finished.
        finished = true;
      } else {
        // Positive counts run down; negative ones are left as they are, so they loop forever.
        if (repeatCount > 0)
          repeatCount--; 
        frameIndex = 0;
      } 
    } 
    elapsed += elapsedTicks;
  }
  
  @Override
  public final void run() {}
}
