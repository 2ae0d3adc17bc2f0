import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas. updateCinematic advances the script tracks of one slot per call, and each track
 * reads its steps from rawData.
 */
public final class GameCore extends Canvas implements Runnable, Callback {
  static int currentSound;
  private static int[] tileIndices;
  private static int[] prevPos;
  private static boolean inBattle;
  /**
   * Byte offset of each track's next step in rawData. It is -1 once the track has run past
   * scriptEnd.
   */
  private static int[] scriptPos;
  private static int[] scriptEnd;
  private static int[] trackRemaining;
  private static int[] trackStep;
  private static int[] accX;
  private static int[] accY;
  static int animSpeed;
  private static int[] startX;
  private static int[] startY;
  private static long startTime;
  static MIDlet midlet;
  private static Actor[] actors;
  private static Image[] images;
  private static boolean cinematicActive;
  private static boolean bossFight;
  public static int gameState;
  private static Hashtable resourceTable;
  private static int currentSlot;
  private static int fadeDuration;
  private static int animFrame2;
  private static long elapsedTime;
  private static int lastArg;
  private static int cinematicLength;
  private static int activeSlot;
  public static int[] globalValues;
  private static short[] shortData;
  private static byte[] rawData;
  private static byte[] trackTypes;
  private static byte[] slotFlags;
  public static int counter;
  public static boolean levelReady;
  static boolean cinematicDone;
  public static boolean cinematicRunning;
  private static int[] channelTrack;
  private static int[] channelTime;
  private static int[] channelTimer;
  private static int[] channelFlag;
  /**
   * Each call adds this to every running track's counter. Script step times are multiplied by it
   * before they are compared.
   */
  public static final int TICKS_PER_SECOND;

  /**
   * Advances every track of currentSlot by one call. Returns true when the slot has no tracks or
   * all of them have finished. In that case loadGameState runs, and then the cinematic queued by
   * command 50 starts, if one was queued.
   */
  private static boolean updateCinematic() {
    boolean finished;
    if (GameCore.channelTrack[GameCore.currentSlot] == -1) { // no tracks in slot
      finished = true;
    } else {
      boolean allDone = true;
      // A slot's tracks are the indices from channelTimer[slot] to channelTimer[slot] +
      // channelTime[slot] - 1. All per-track arrays use that index.
      for (int tidx = 0; tidx < GameCore.channelTime[GameCore.currentSlot]; ++tidx) {
        int track = GameCore.channelTimer[GameCore.currentSlot] + tidx; // pos of track
        boolean trackDone;
        if (GameCore.scriptPos[track] == -1) { // track finished
          trackDone = true;
        } else {
          // A track is frozen while a cinematic is running with fadeDuration 2 on this same slot.
          // Its counter stays still and no step or interpolation runs, but it still counts as
          // unfinished.
          if (!GameCore.cinematicRunning || GameCore.fadeDuration != 2 || GameCore.activeSlot != GameCore.currentSlot) {
            // The counter is not reset when a step fires, so step times count from the track's
            // start, not from the previous step.
            GameCore.tileIndices[track] += GameCore.TICKS_PER_SECOND;
            if (GameCore.levelReady) {
              // The counter is capped at 60 times TICKS_PER_SECOND, and reaching the cap sets
              // inBattle. animFrame2 therefore stays a whole number from 0 to 60.
              if (GameCore.tileIndices[track] >= 60 * GameCore.TICKS_PER_SECOND) {
                GameCore.inBattle = true;
                GameCore.tileIndices[track] = 60 * GameCore.TICKS_PER_SECOND;
              }
              GameCore.animFrame2 = GameCore.tileIndices[track] / GameCore.TICKS_PER_SECOND;
            }

            // A step starts with a signed little-endian 16-bit time, then one count byte, then the
            // commands. Bytes 0x2C, 0x01 give a time of 300.
            short time = (short) ((GameCore.rawData[GameCore.scriptPos[track] + 1] & 255) << 8 | GameCore.rawData[GameCore.scriptPos[track]] & 255);
            // With the counter starting from zero, a step with time 3 fires on the third call.
            if (GameCore.tileIndices[track] >= time * GameCore.TICKS_PER_SECOND) { // current time for track expired?
              int v54 = GameCore.scriptPos[track] + 2; // skip time
              int v7 = v54 + 1; // skip command count
              int v55 = GameCore.rawData[v54] & 255; // number of commands in this step
              // On a type 1 track, a step at time 0 snaps the actor onto tiles before its commands
              // run.
              if (time == 0) {
                switch (GameCore.trackTypes[track]) {
                  case 1: {
                    Actor.moveTo(GameCore.actors[track].posX, GameCore.actors[track].posY);
                    Actor.snapToTile();
                    // The snapped position is read back from Actor.lives and Actor.spawnY after
                    // snapToTile.
                    GameCore.actors[track].posX = Actor.lives;
                    GameCore.actors[track].posY = Actor.spawnY;
                    break;
                  }
                  default:
                    break;
                }
              }
              // Every command must move v7 past exactly its own arguments. Otherwise the next
              // command id and the next step header are read from the wrong byte.
              for (v54 = 0; v54 < v55; ++v54) { // run commands of the current step
                int v56 = GameCore.rawData[v7++] & 255; // command id
                switch (v56) {
                  case 11:
                  case 12: {
                    // Actor positions are stored shifted left by 8, while script coordinates are
                    // whole units. Command 12 first subtracts 400 and 240, so 500, 300 becomes
                    // 100, 60.
                    int v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    int v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    if (v56 == 12) {
                      v10 -= 400;
                      v11 -= 240;
                    }

                    if (GameCore.actors[track] != null) {
                      // negative coordinates keep the actor's current position
                      if (v10 < 0) {
                        v10 = GameCore.actors[track].posX >> 8;
                      }
                      if (v11 < 0) {
                        v11 = GameCore.actors[track].posY >> 8;
                      }
                      Actor.moveTo(v10 << 8, v11 << 8);
                      Actor.snapToTile();
                      GameCore.actors[track].posX = Actor.lives;
                      GameCore.actors[track].posY = Actor.spawnY;
                    }
                    break;
                  }
                  case 21:
                  case 53: { // place actor at x, y
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    if (GameCore.actors[track] != null) {
                      // Unlike 11 and 12, these commands set the position directly, with no
                      // snapping and no negative check.
                      GameCore.actors[track].posX = v10 << 8;
                      GameCore.actors[track].posY = v11 << 8;
                      if (v56 == 53) {
                        GameCore.actors[track].adjustY();
                      }
                    }
                    break;
                  }
                  case 22: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    if (GameCore.actors[track] != null) {
                      // setAction runs with animSpeed forced to 0, and the previous value is
                      // restored right after.
                      int sp = GameCore.animSpeed;
                      GameCore.animSpeed = 0;
                      GameCore.actors[track].setAction(v10, -1);
                      GameCore.animSpeed = sp;
                    }
                    break;
                  }
                  case 23: {
                    // Commands 23 and 24 mirror each other. For bits 0x800000 and 0x20000000 one
                    // calls setFlag and the other addFlag, and for bits 1 and 2 it is the other
                    // way round. The argument is 4 bytes long.
                    int flags = readInt(GameCore.rawData, v7);
                    v7 += 4;
                    if (GameCore.actors[track] != null) {
                      if ((flags & 0x800000) != 0) {
                        GameCore.actors[track].setFlag(8);
                      }
                      if ((flags & 0x20000000) != 0) {
                        GameCore.actors[track].setFlag(16);
                      }
                      if ((flags & 1) != 0) {
                        GameCore.actors[track].addFlag(1);
                      }
                      if ((flags & 2) != 0) {
                        GameCore.actors[track].addFlag(2);
                      }
                    }
                    break;
                  }
                  case 24: {
                    int flags = readInt(GameCore.rawData, v7);
                    v7 += 4;
                    if (GameCore.actors[track] != null) {
                      if ((flags & 0x800000) != 0) {
                        GameCore.actors[track].addFlag(8);
                      }
                      if ((flags & 0x20000000) != 0) {
                        GameCore.actors[track].addFlag(16);
                      }
                      if ((flags & 1) != 0) {
                        GameCore.actors[track].setFlag(1);
                      }
                      if ((flags & 2) != 0) {
                        GameCore.actors[track].setFlag(2);
                      }
                    }
                    break;
                  }
                  case 31:
                    // Commands 31 and 54 carry two 16-bit arguments and 32 carries one. They are
                    // skipped only to keep the read position aligned.
                    v7 += 2;
                    v7 += 2;
                    break;
                  case 32:
                    v7 += 2;
                    break;
                  case 34: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    GameCore.drawFrame(v10, v11, -1, -1);
                    break;
                  }
                  case 35: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v13 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    GameCore.drawFrame(v10, v11, v13, -1);
                    break;
                  }
                  case 36: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v13 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v21 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    GameCore.drawFrame(v10, v11, v13, v21);
                    break;
                  }
                  case 37: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    runCommand(v10, -1, -1, -1);
                    break;
                  }
                  case 38: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    runCommand(v10, v11, -1, -1);
                    break;
                  }
                  case 39: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v13 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    runCommand(v10, v11, v13, -1);
                    break;
                  }
                  case 50: { // cinematic to start once this slot is done
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    new StringBuffer().append("START CINEMATIC CCMD CALL  ").append(v10);
                    new StringBuffer().append("Starting ").append(v11);
                    // The id is stored for this slot and started once every track of the slot has
                    // finished. A negative id starts nothing.
                    GameCore.channelFlag[GameCore.currentSlot] = v11;
                    break;
                  }
                  case 51: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v13 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    if (!GameCore.cinematicDone) {
                      // The third argument is doubled, so 3 becomes 6. This call is skipped once
                      // cinematicDone is set, but its bytes are still consumed.
                      GameCore.openDialog(v10, v11, v13 * 200 / 100, 0, true);
                    }
                    break;
                  }
                  case 52: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v73 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    GameCore.runCommand(30, v10, v73, -1);
                    break;
                  }
                  case 54:
                    v7 += 2;
                    v7 += 2;
                    break;
                  case 56: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;

                    // A first argument of 0 forces the second to 0. The facing check runs after
                    // resetScene. A second argument of 0 leaves the player facing positive and a
                    // non-zero one facing negative; a facing of 0 is never toggled.
                    if (v10 == 0) {
                      v11 = 0;
                    }

                    Actor.attacking2 = !(v10 == 0);
                    GameCore.resetScene();
                    if (v11 == 0 && Actor.facing < 0 || v11 != 0 && Actor.facing > 0) {
                      Actor.player.toggleDirection();
                    }
                    break;
                  }
                  case 57: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    switch (v10) {
                      case 0:
                        GameCore.setSwitchTarget(40);
                        break;
                      default:
                        break;
                    }
                    break;
                  }
                  case 58: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    GameCore.loadDataFile(v10);
                    if (v10 == 0) {
                      bossFight = false;
                    }
                    break;
                  }
                  case 59: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    Actor.player.setState(v10);
                    break;
                  }
                  case 60: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    if (GameCore.actors[track] != null) {
                      GameCore.actors[track].comboLayer = v10 << 8;
                    }
                    break;
                  }
                  case 61: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    if (v10 >= 0) {
                      int sound = v10;
                      // some ids are replaced by a random one of a group
                      if (sound <= 16 && sound >= 12) {
                        sound = 12 + randomInt(0, 5);
                      } else if (sound <= 11 && sound >= 7 || sound <= 6 && sound >= 5
                          || sound == 54 || sound == 1) {
                        sound = 7 + randomInt(0, 5);
                      }
                      // Ids below 17 go to playSound, passing true only for ids under 7 other than
                      // 3. Ids of 17 and above go to playSoundEffect, but not once cinematicDone
                      // is set. Negative ids are ignored.
                      if (sound < 17) {
                        if (sound < 7 && sound != 3) {
                          playSound(sound, true);
                        } else {
                          playSound(sound, false);
                        }
                        if (sound < 3 && sound > 3) {
                          currentSound = sound;
                        }
                        break;
                      }
                      if (!GameCore.cinematicDone) {
                        playSoundEffect(sound, false);
                      }
                    }
                    break;
                  }
                  case 62: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    Actor v29 = Actor.getActorById((short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255));
                    v7 += 2;
                    if (v29 != null) {
                      v29.setValues(v10, (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255));
                    }
                    // v7 still moves past the third argument when no actor has the id, so later
                    // commands stay aligned.
                    v7 += 2;
                    break;
                  }
                  case 63: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v13 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v21 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v27 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    GameCore.notifySprite(v10, v11, v13, v21, v27);
                    break;
                  }
                  case 64: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v13 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v21 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    GameCore.runCommand(v10, v11, v13, v21);
                    break;
                  }
                  case 65: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v13 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    GameCore.openDialog(v10, v11, v13 * 200 / 100, 0, false);
                    break;
                  }
                  case 66: {
                    short v10 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v11 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    short v13 = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                    v7 += 2;
                    // The last argument sets the final parameter, true when it is 0 or negative,
                    // and is also stored in lastArg.
                    GameCore.openDialog(v10, -1, 2, v11 * 200 / 100, v13 <= 0);
                    lastArg = v13;
                    break;
                  }
                  default: {
                    // Inside the loop, continue acts like break and the next command is read. An
                    // unknown id consumes only its id byte.
                    continue; // ignore unknown commands and continue with next
                  }
                }
              }
              // Velocities and accumulators are cleared, and the start point moves to where the
              // commands left the actor. If nothing below sets up movement, the actor stays put
              // until the next step fires.
              GameCore.trackRemaining[track] = (GameCore.trackStep[track] = (GameCore.accX[track] = (GameCore.accY[track] = 0x0)));
              if (GameCore.actors[track] != null) {
                GameCore.startX[track] = GameCore.actors[track].posX;
                GameCore.startY[track] = GameCore.actors[track].posY;
              }
              GameCore.prevPos[track] = GameCore.scriptPos[track];
              // The commands reached the track's end, so from now on the track counts as finished.
              if (v7 >= GameCore.scriptEnd[track]) {
                GameCore.scriptPos[track] = -1;
              } else {

                GameCore.scriptPos[track] = v7;
                // This looks ahead into the next step without running it. Its time is at v7, its
                // first command id at v7 + 3, and that command's first argument at v7 + 4.
                int high_end = (short) ((GameCore.rawData[v7 + 1] & 255) << 8 | GameCore.rawData[v7] & 255);
                int current_elapsed = GameCore.tileIndices[track];
                int end_time = high_end * GameCore.TICKS_PER_SECOND;
                int dt = end_time - current_elapsed;
                if (dt > 0) {
                  // Movement is only prepared when the next step is more than one call away.
                  // Otherwise the actor jumps when that step fires.
                  if (dt > GameCore.TICKS_PER_SECOND) {
                    // prepare the interpolated movement towards the next step's target
                    switch (GameCore.trackTypes[track]) {
                      case 0:
                        // Only the first step with such a gap is examined, and cinematicActive is
                        // cleared either way. cinematicLength gets half the gap only if that step
                        // opens with command 37, 38 or 39 whose first argument is 52.
                        if (cinematicActive) {
                          if (GameCore.rawData[v7 + 3] == 37 || GameCore.rawData[v7 + 3] == 38 || GameCore.rawData[v7 + 3] == 39) {
                            if ((short) ((GameCore.rawData[v7 + 5] & 255) << 8 | GameCore.rawData[v7 + 4] & 255) == 52) {
                              cinematicLength = dt / 2;
                            }
                          }
                          cinematicActive = false;
                        }
                        break;

                      case 1: {
                        if (GameCore.rawData[v7 + 3] != 11 && GameCore.rawData[v7 + 3] != 12) {
                          break;
                        }
                        int newTielX = (short) ((GameCore.rawData[v7 + 5] & 255) << 8 | GameCore.rawData[v7 + 4] & 255);
                        int newTielY = (short) ((GameCore.rawData[v7 + 7] & 255) << 8 | GameCore.rawData[v7 + 6] & 255);
                        if (GameCore.rawData[v7 + 3] == 12) {
                          newTielX -= 400;
                          newTielY -= 240;
                        }
                        // As for commands 11 and 12, a negative target keeps the current
                        // coordinate on that axis.
                        if (newTielX < 0) {
                          newTielX = GameCore.actors[track].posX >> 8;
                        }
                        if (newTielY < 0) {
                          newTielY = GameCore.actors[track].posY >> 8;
                        }
                        if (GameCore.actors[track] == null) {
                          GameCore.trackRemaining[track] = 0;
                          GameCore.trackStep[track] = 0;
                        } else {
                          // The velocity is the shifted distance times 1024, divided by the gap.
                          // Moving 10 units (2560) over a gap of 4 * TICKS_PER_SECOND gives about
                          // 640 per call.
                          int ddx = (((newTielX << 8) - GameCore.actors[track].posX) << 10) / dt;
                          int ddy = (((newTielY << 8) - GameCore.actors[track].posY) << 10) / dt;
                          GameCore.trackRemaining[track] = ddx;
                          GameCore.trackStep[track] = ddy;
                          GameCore.accX[track] = (GameCore.accY[track] = 0x0);
                          GameCore.startX[track] = GameCore.actors[track].posX;
                          GameCore.startY[track] = GameCore.actors[track].posY;
                        }
                        break;
                      }
                      case 2: {
                        if (GameCore.rawData[v7 + 3] != 21 && GameCore.rawData[v7 + 3] != 53) {
                          break;
                        }
                        short newTielX = (short) ((GameCore.rawData[v7 + 5] & 255) << 8 | GameCore.rawData[v7 + 4] & 255);
                        short newTielY = (short) ((GameCore.rawData[v7 + 7] & 255) << 8 | GameCore.rawData[v7 + 6] & 255);
                        if (GameCore.actors[track] == null) {
                          GameCore.trackRemaining[track] = 0;
                          GameCore.trackStep[track] = 0;
                        } else {
                          int dy = newTielY << 8;
                          if (GameCore.rawData[v7 + 3] == 53) {
                            // For command 53, the ground offset at the target is added before the
                            // velocity is worked out.
                            dy += GameCore.actors[track].getGroundOffset(newTielX << 8, dy, true);
                          }
                          int dx = (((newTielX << 8) - GameCore.actors[track].posX) << 10) / dt;
                          dy = ((dy - GameCore.actors[track].posY) << 10) / dt;
                          GameCore.trackRemaining[track] = dx;
                          GameCore.trackStep[track] = dy;
                          GameCore.accX[track] = (GameCore.accY[track] = 0x0);
                          GameCore.startX[track] = GameCore.actors[track].posX;
                          GameCore.startY[track] = GameCore.actors[track].posY;
                        }
                        break;
                      }
                      default:
                        break;
                    }
                  }
                }
              }
            } else if ((GameCore.slotFlags[track] & 1) != 0) { // interpolate movement between steps
              switch (GameCore.trackTypes[track]) {
                case 2:
                case 1:
                  if (GameCore.actors[track] != null) {
                    GameCore.accX[track] += GameCore.trackRemaining[track] * GameCore.TICKS_PER_SECOND;
                    GameCore.accY[track] += GameCore.trackStep[track] * GameCore.TICKS_PER_SECOND;
                    // The position is rebuilt from the start point plus the running total each
                    // call, so the >> 10 rounding does not build up.
                    GameCore.actors[track].posX = GameCore.startX[track] + (GameCore.accX[track] >> 10);
                    GameCore.actors[track].posY = GameCore.startY[track] + (GameCore.accY[track] >> 10);
                    // Type 1 tracks snap onto tiles after every interpolated move, while type 2
                    // tracks move freely.
                    if (GameCore.trackTypes[track] == 1) {
                      Actor.moveTo(GameCore.actors[track].posX, GameCore.actors[track].posY);
                      Actor.snapToTile();
                      GameCore.actors[track].posX = Actor.lives;
                      GameCore.actors[track].posY = Actor.spawnY;
                    }
                  }
                  break;
                default:
                  break;
              }
            }
            if ((GameCore.actors[track] != null) && (GameCore.actors[track].actorId == 729)) {
              new StringBuffer().append("move position in cinematic:").append(GameCore.actors[track].posY >> 8);
            }
          }
          // A track that finished during this call still counts as unfinished, so the slot
          // completes on the next call at the earliest.
          trackDone = false;
        }
        allDone &= trackDone;
      }
      finished = allDone;
      if (allDone) {
        // loadGameState runs before the queued cinematic is started.
        GameCore.loadGameState();
        if (GameCore.channelFlag[GameCore.currentSlot] >= 0) {
          GameCore.startCinematic(GameCore.channelFlag[GameCore.currentSlot], false);
        }
      }
    }
    return finished;
  }
}
