import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

public final class GameCore extends Canvas implements Runnable, Callback {

    private static final String APP_SHORT_NAME = "Men_In_Black_3";

    private static boolean loadingDone;
    private static boolean hasMoreSteps;
    public static int counter;
    public static int auxInt;
    private static boolean bonusUnlocked;
    private static int[] rowOffsets;
    static int data1;
    private static long startTime;
    private static InputStream dataStream;
    public static String title;
    public static boolean busy;
    public static Metrics[] sprites;
    private static int actionIndex;
    private static int bytesLoaded;
    private static int bytesToRead;
    private static int numItems;
    private static int visibleItems;
    static int entryHeader;
    private static int gameProgress;
    private static boolean entryCompressed;
    private static int[] colorTable;
    private static int mode;
    private static int totalSteps;
    public static int bonusValue;
    private static short checksumSeed;
    public static boolean canDraw;
    private static MediaEngine[] layer;
    private static int streamPos;
    private static int currentSegment;
    public static int[] actionQueue;
    private static int readPos;
    private static MediaEngine cursorSprite;
    public static int state;
    static int goalValue;
    private static long elapsed;
    private static short[] headerValues;
    private static long code;
    private static short[] probs;
    public static int cursor2;
    private static String basePath;
    public static int lastKey2;
    private static byte[] data;
    private static byte[] buffer;
    static int data2;
    private static int[] menuItemIds;
    public static boolean fullscreen;
    public static boolean altItemEnabled;
    public static boolean altLayout;
    private static int[] activeActions;
    private static String loadTypeName;
    private static String message;
    private static int[] flagList;
    static short[][][] layoutTable;
    static MediaEngine[] menuItems;
    private static boolean canSave;
    private static byte optionByte;
    public static int scaleMode;
    private int lastMoveDir;

    /**
     * headerValues holds the first entry index of each segment, in ascending order. The scan goes
     * down from the last segment to the first one starting at or below v.
     */
    private static int locateSegment(int v) {
        // first, find the needed segment
        int seg = checksumSeed - 1;
        while ((seg >= 0) && (headerValues[seg] > v)) {
           seg--;
        }

       // The open stream is dropped only when v lies in a different segment. Entries in the same
       // segment reuse it.
       if (currentSegment != seg) {
                  // new segment
                  currentSegment = seg;
                  closeSegment();
                  if (currentSegment == 0) {
                     // read from base file
                     String s = basePath;
                     basePath = null;
                     loadResource(s);
                  } else {
                     // read from segment
                     dataStream = openResource(basePath +
                                                             "." + currentSegment);
                     loadColorTable();
                  }
               } else if (dataStream == null) {
                  // same segment, but no stream to read
                  if (currentSegment == 0) {
                     // read from base file
                     String s = basePath;
                     basePath = null;
                     loadResource(s);
                  } else {
                     // read from segment
                     dataStream = openResource(basePath +
                                                             "." + currentSegment);
                  }
               }

        // adjust v depending on the segment
        v -= headerValues[currentSegment];
        int actualPos = colorTable[v];
        int vLength = colorTable[v + 1] - colorTable[v];

        if (streamPos != actualPos) {
           // if need to rewind, close and open to read from segment start
           if (streamPos > actualPos) {
              closeStream();
              if (currentSegment == 0) {
                 dataStream = openResource(basePath);
              } else {
                 dataStream = openResource(basePath +
                                                         "." + currentSegment);
              }

           // need to skip n bytes to reach V
           } else {
              actualPos -= streamPos;
           }
           skipBytes(actualPos);
        }

        entryCompressed = false;

        if (vLength > 0) {
           entryHeader = readByte() & 0xff;

           // Compressed?
           if (entryHeader >= 0x7f) {
              entryHeader -= 0x7f;
              entryCompressed = true;
           }

           // The returned length excludes the header byte just read.
           vLength--;
        }

        return vLength;
    }

    /**
     * Runs one queued load action per call, so the caller can draw progress between calls. The
     * timer starts only on the very first step.
     */
    private static void loadNextStep() {
        if (totalSteps == 0) {
           startTime = System.currentTimeMillis();
           new StringBuffer().append("-------------- Loading Starting (").append(loadTypeName).append(")");
        }

           message = new StringBuffer().append("Step [").append(totalSteps)
                   .append("/").append(actionIndex).append("] - ").toString();
           if (hasMoreSteps) {
              message = new StringBuffer().append(message).append("[")
                      .append(bytesLoaded).append("/").append(bytesToRead)
                      .append("] - ").toString();
           }

        // A failing step is swallowed, and the counters below still move on. One bad action cannot
        // stall loading.
        try {
              runLoadStep(actionQueue[totalSteps]);
        } catch (Exception ex) {
              new StringBuffer().append("Exception during loading at step ").append(totalSteps);
        }

        {
            // step 47 does not advance here
            if (totalSteps == 47) {
               // do nothing
            } else if (hasMoreSteps) {
               bytesLoaded++;
            } else {
               totalSteps++;
               bytesLoaded = 0;

               // update properly the loading status
               if (totalSteps >= actionIndex) {
                  loadingDone = true;
                  int lt = (int)(System.currentTimeMillis() - startTime);
                  new StringBuffer().append("-------------- Loading Finished (").append(lt).append("ms)");
               }
            }
        }
    }

    private static void pressLayerButton(int index) {
        int key = findLastFreeSlot();
        // The frame advances only while the layer's animCounter is negative.
        if ((key == 19 || key == 18) && (mode == 1 && layer != null && layer[index] != null)
                && layer[index].animCounter < 0) {
            layer[index].setFrame(layer[index].currentFrame + 1, 1);
        }
    }

    /**
     * Adaptive binary range decoder step. elapsed is the current range, code the offset inside it,
     * and probs[v] the chance of a 0 bit out of 2048 (0x800).
     */
    private static int decodeBit(int v) {
        // Splits the range in proportion to probs[v]. Example: elapsed 0x10000000 and probs[v]
        // 1024 give bound 0x8000000, exactly half.
        long bound = (elapsed >> 0xb) * probs[v];

        if (code < bound) {
          elapsed = bound;
          // A 0 bit moves the probability 1/32 of the way toward 2048. Example: 1024 becomes 1056.
          probs[v] += ((0x800 - probs[v]) >> 5);
          // Once the range drops below 2^24, one more input byte is shifted in to keep precision.
          // data must therefore hold bytes past the last decoded bit.
          if (elapsed < 0x1000000L) {
             code = (code << 8) | (data[readPos++] & 0xff);
             elapsed <<= 8;
          }
          return 0;  // bit=0

        } else {
          elapsed -= bound;
          code -= bound;
          // A 1 bit lowers the probability by 1/32 of itself. Example: 1024 becomes 992.
          probs[v] -= (probs[v] >> 5);
          if (elapsed < 0x1000000L) {
             code = (code << 8) | (data[readPos++] & 0xff);
             elapsed <<= 8;
          }
          return 1;  // bit=1
        }
    }

private static void setupButtons(int setup) {

        // Layers are rebuilt only when the mode changes or none exist. State 16 always forces a
        // rebuild.
        if (state != 16 && mode == setup && layer != null) {
           return;
        }

        mode = setup;
        if (layer == null) {
           layer = new MediaEngine[2];
        }

        short[][] layout = layoutTable[4];


        // If the sprite is absent, layer keeps whatever entries it held before.
        if (setup == 1) {
           if (sprites[134] != null) {
              short x1 = layout[0][2];
              short y1 = layout[0][3];
              short th = layout[0][6];
              layer[0] = new MediaEngine(sprites[134], x1, y1);
              layer[0].setFrame(th, -1);
              x1 = layout[1][2];
              y1 = layout[1][3];
              th = state != 6 && state != 3 && state != 12 ? layout[1][6] : (short) 7;
              layer[1] = new MediaEngine(sprites[134], x1, y1);
              layer[1].setFrame(th, -1);
           }
        } else if (setup == 2) {
            if (sprites[127] != null) {
                short X1 = layout[0][2];
                short Y1 = layout[0][3];
                layer[0] = new MediaEngine(sprites[127], X1, Y1);
                layer[0].setFrame(0x0, -1);

                X1 = layout[1][2];
                Y1 = layout[1][3];
                layer[1] = new MediaEngine(sprites[127], X1, Y1);
                layer[1].setFrame(0x2, -1);
            }
        }
    }

    private void processKey() {
        int response = findLastFreeSlot();
        if (response == 1 || response == 8) { // up
           lastMoveDir = cursor2;
           // skip entries that have the high bit set
           do {
                cursor2--;
                // lastKey2 is the first visible row. It scrolls so the cursor stays inside the
                // visibleItems window.
                if (cursor2 < lastKey2) {
                   lastKey2--;
                }
                if (cursor2 < 0) {
                   cursor2++;
                   lastKey2 = (numItems - visibleItems) < 0 ? 0 : (numItems - visibleItems);
                }
            } while ((flagList[cursor2] & 0x80000000) != 0);
           // In state 6, moving off certain item ids undoes the move. lastMoveDir = -1 then
           // suppresses the frame swap below.
           if (state == 6) {
                switch (menuItemIds[lastMoveDir]) {
                    case 87:
                        cursor2 = lastMoveDir;
                        lastMoveDir = -1;
                        break;
                }
           }
           canDraw = true;
        }
        if (response == 2 || response == 14) { // down
           lastMoveDir = cursor2;
           do {
                cursor2++;
                if (cursor2 > (lastKey2 + visibleItems - 1)) {
                   lastKey2++;
                }
                // The cursor stops at the last item, numItems - 1.
                if (cursor2 == numItems) {
                   cursor2--;
                   lastKey2 = 0;
                }
            } while ((flagList[cursor2] & 0x80000000) != 0);
           if (state == 6) {
                switch (menuItemIds[lastMoveDir]) {
                    case 75:
                        if (!altLayout) {
                            cursor2 = lastMoveDir;
                            lastMoveDir = -1;
                        }
                        break;
                    case 78:
                        cursor2 = lastMoveDir;
                        lastMoveDir = -1;
                        break;
                    case 81:
                        if (!altItemEnabled) {
                            cursor2 = lastMoveDir;
                            lastMoveDir = -1;
                        }
                        break;
                }
           }
           canDraw = true;
        }

        if (state == 6 || state == 12) {
        if (response == 3 || response == 10) {
            lastMoveDir = cursor2;
            switch (menuItemIds[cursor2]) {
                case 75:
                case 73:
                    lastMoveDir = -1;
                    break;
                case 81:
                    cursor2--;
                    break;
                case 78:
                case 87:
                    lastMoveDir = -1;
                    break;
            }
        }
        if (response == 4 || response == 12) {
            lastMoveDir = cursor2;
            switch (menuItemIds[cursor2]) {
                case 73:
                    cursor2++;
                    queueCommand(18, false);
                    break;
                case 78:
                case 87:
                    lastMoveDir = -1;
                    break;
                case 81:
                case 75:
                    lastMoveDir = -1;
                    break;
            }
        }
        if (response == 7) {
            cursor2=0;
        }
        if (response == 8) {
            cursor2=1;
        }
        if (response == 9) {
            cursor2=2;
        }
        if (response == 10) {
            cursor2=3;
        }
        if (response == 11) {
            cursor2=4;
        }
        if (response == 12) {
            cursor2=5;
        }
            if (lastMoveDir != -1 && state != 12) {
                short layerFrame = -1;


                // menuItems is indexed one past the cursor. Item 1 uses special frames when
                // bonusValue is positive or not busy.
                if (lastMoveDir + 1 <= 5) {
                    if ((lastMoveDir + 1) == 1 && (bonusValue > 0 || !busy)) {
                        layerFrame = 11;
                    } else {
                        layerFrame = layoutTable[2][lastMoveDir + 1][6];
                    }

                    menuItems[lastMoveDir  + 1].setFrame(layerFrame, -1);
                }
                if (cursor2 +1 <= 5) {
                    if((cursor2 + 1) == 1 && (bonusValue > 0 || !busy)){
                        layerFrame = 14;
                    }else{
                        layerFrame = layoutTable[2][cursor2 + 1][8];
                    }
                }
                menuItems[cursor2 + 1].setFrame(layerFrame, 1);
            }
        }
        // Cleared so the next key press starts without a pending frame swap.
        lastMoveDir = -1;
    }

    private static void saveSettings() {
        try {
            // Fixed 12-byte record. Byte 5 is never written and stays 0. Each value keeps only its
            // low 8 bits, so 300 is stored as 44.
            byte[] buffer = new byte[12];
            buffer[0] = 2;
            buffer[1] = (byte)gameProgress;
            buffer[2] = (byte)(canSave ? 1 : 0);
            buffer[3] = (byte)MediaEngine.masterVolume;
            buffer[4] = (byte)(bonusUnlocked ? 1 : 0);
            buffer[6] = (byte)goalValue;
            buffer[7] = (byte)bonusValue;
            buffer[8] = (byte)(busy ? 1 : 0);
            buffer[10] = optionByte;
            buffer[9] = (byte)scaleMode;
            buffer[11] = (byte)(fullscreen ? 1 : 0);

            byte[] tmpBuff = !"".equals("") && "" != null ? "".getBytes(System.getProperty("microedition.encoding")) : null;
            saveRecord(APP_SHORT_NAME, buffer, 0, buffer.length, tmpBuff);
        } catch (Throwable ex) {
            // Any failure, checked or not, reaches the caller unchecked.
            throw rethrowUnchecked(ex);
        }
    }
}
