import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's main canvas.
 */
public final class GameCore extends Canvas implements Runnable, Callback {
	private static boolean gameStarted;
	static int currentScene;
	private static boolean exitRequested;
	public static int coins;
	public static int mapOffsetY;
	public static int currentScreen;
	public static int currentLevel;
	private static int[] tileIndices;
	public static int cursor;
	public static int altBarHeight;
	private static boolean fireHeld;
	private static boolean cinematicLoaded;
	static int hoverIndex;
	private static int[] accX;
	private static int[] accY;
	static int SPEED_UNIT;
	static int animTick;
	private static long frameStartTime;
	private static ButtonController gameData;
	private static InputStream dataStream;
	public static String title;
	private static Hashtable cacheTable;
	private static Display display;
	static MIDlet midlet;
	private static RecordStore recordStore;
	private static short pendingEvent;
	public static boolean busy;
	private static byte[] cinematicData;
	private static PlayerState[] actors;
	public static Metrics[] sprites;
	private static short[] layoutData;
	private static boolean[] sectionLoaded;
	private static String[][] stringTable;
	private static int currentStage;
	private static boolean bossFight;
	private static boolean bonusMode;
	private static boolean forceRedraw;
	private static int cursorState;
	private static int cursorDelay;
	private static int currentLevel2;
	private static int mapWidth;
	private static int mapHeight;
	private static int[] colorTable;
	private static int[] chunkIds;
	private static int[] chunkSizes;
	private static int currentCell;
	public static int bValue;
	private static String bodyText;
	private static Hashtable assetTable;
	private static short checksumSeed;
	public static boolean canDraw;
	private static PlayerState[] activeTracks;
	private static int screenState;
	private static int lineCount2;
	private static int bannerOffset;
	private static int textLimit;
	private static int firstLine;
	private static long lastTick;
	private static int lastArg;
	private static int loadMode;
	private static int bytesLoaded;
	private static int readLimit;
	private static int textWaitTicks;
	private static int charIndex;
	private static int lineRowOffset;
	private static int layoutScale;
	private static int waitTicks;
	private static int counterTicks;
	private static int barHeight;
	private static int layoutY;
	private static int bestValue;
	public static int[] actionQueue;
	private static byte[][] chunkData;
	private static MediaEngine cursorSprite;
	private static byte[] cinematicTrackCounts;
	private static MediaEngine[] channelSet;
	private static int[][] chunkTables;
	private static short[] textLayout;
	static int lives;
	private static MediaEngine menuSprite;
	public static boolean backRequested;
	private static short[] headerValues;
	public static int cooldown2;
	private static String bannerText;
	public static int cursor2;
	private static byte[] activeFlags2;
	public static int selection;
	private static MediaEngine hintSprite;
	private static byte[] resourceBytes;
	public static int confirmResult;
	private static byte[] skipBuffer;
	private static byte[] readBuffer;
	static int modeValue;
	static boolean cinematicDone;
	public static boolean redrawRequested;
	public static boolean soundMuted;
	public static boolean needsRedraw;
	public static boolean hasSpecialAbility;
	static boolean paused;
	public static Graphics screenGraphics = null;
	private static int flagCount = 25;
	static int[][] tileMap;
	public static int currentMode;
	public static boolean igpReady;
	private static int lastSection;
	private static int[] gameplayTypes;
	private static int[] slotValues;
	private static final int[] modeIds;
	private static final int[] indexAlias;
	private static int[] savedState;
	static short[][][] layerEntities;
	static MediaEngine[] entityLayers;
	private static boolean levelLoaded;
	private static boolean canLoad;
	private static int popupId;
	static int skillLevel;
	private static int activeButton;
	private static int menuIndex;
	private static int[] channelTrack;
	private static int[] channelTime;
	private static int[] channelTimer;
	static int cinematicId2;
	private static int maxHeightBar;
	private static int leftX;
	private static int[] dialogStates;
	private static int[] iconIds;
	private static int[] laneTimers;
	private static int[] laneStates;
	private static int[] laneTargets;
	private static short[][] laneShapes;
	private static int[] laneOffsets;
	private static int[] laneWidths;
	private static int[] laneHeights;
	private static int[] laneColors;
	private static int[] activeSlots;
	private static boolean cinematicSkipped;
	private static int cinematicStep;
	private static int currentRow;
	private static final int[] baseXYs;
	private static boolean adFlag;
	private static byte noticeShown;
	public static int saveSlot;
	private int pendingInput;

	/**
	 * Runs the scrolling text screen: first scrolls the intro text, then the
	 * version text, and leaves when both have scrolled past or on request.
	 */
	private void runScreenStep(final int step) {
		if (step == 0) {
			final MediaEngine vC;

			screenState = 1;
			createPopup(popupId);
			setScreen(-1, 0, false);
			setupButtons(1);
			bodyText = new StringBuffer(getString(172)).toString();
			bodyText = new StringBuffer().append(bodyText).append("\n")
					.append(new StringBuffer(getString(173)).toString()).toString();
			// String 180 is appended only the first time. The flag is saved so later visits leave
			// it out.
			if (!hasSpecialAbility) {
				bodyText = new StringBuffer().append(bodyText).append("\n")
						.append(new StringBuffer(getString(180)).toString()).toString();
				hasSpecialAbility = true;
				saveSettings();
			}
			bodyText = sprites[119].wrapText(bodyText, 780);
			currentCell = 240;
			savedState[0] = 0;
			if (sprites[126] != null) {
				menuSprite = vC = new MediaEngine(sprites[126], 400, 240);
				vC.setSequence(43, -1);
			}
			textLimit = 999;
			bannerOffset = 0;
			firstLine = 0;
			setMenuItem(0, true);
		}
		if (step == 3) {
			if (igpReady) {
				resumeScreen();
			}
		}
		if (step == 1) {
			// Slot 19 leaves the screen at once, going to screen 43 when igpReady is set and to
			// screen 6 otherwise.
			if (findLastFreeSlot() == 19) {
				refreshSlot(0);
				queueCommand(19, false);
				if (igpReady) {
					setSwitchTarget(43);
				} else {
					setSwitchTarget(6);
				}
			}
			if (1 == screenState) {
				// State 1 scrolls the intro text up from 240 until currentCell drops below
				// -bannerOffset, which is 0 in this state. The version text then replaces it.
				if (currentCell >= -bannerOffset) {
					// Holding the button scrolls faster.
					if ((ButtonController.inputMode == 2 || ButtonController.inputMode == 0)
							&& !gameData.isButtonActive(13)) {
						currentCell -= 8;
					}
					currentCell -= 4;
				} else {
					bodyText = null;
					bodyText = new StringBuffer(getString(164)).toString();
					bodyText = sprites[118].wrapText(bodyText, 770);
					final String version = midlet.getAppProperty("MIDlet-Version");
					String[] tmp = new String[1];
					tmp[0] = version;
					bodyText = formatString(bodyText, tmp);
					layoutData = sprites[118].layoutText(bodyText, 800, false);
					lineCount2 = layoutData[0];
					// The start position is 480 plus half the text height, so the text begins
					// below the screen. For example, 10 lines of height 20 with spacing 4 give 480
					// + 120 = 600. Scrolling stops below -600 + 480 = -120.
					bannerOffset = 480 + ((lineCount2 * (sprites[118].getLineHeight() + sprites[118].getLineSpacing())) >> 1);
					currentCell = bannerOffset;
					screenState = 2;
				}
			} else if (2 == screenState) {
				if (currentCell >= -bannerOffset + 480) {
					if ((ButtonController.inputMode == 2 || ButtonController.inputMode == 0)
							&& !gameData.isButtonActive(13)) {
						currentCell -= 8;
					}
					currentCell -= 4;
				} else {
					if (igpReady) {
						setSwitchTarget(43);
					} else {
						setSwitchTarget(6);
					}
				}
			}
		}
		if ((step == 2) && (canDraw || forceRedraw)) {
			setClipFromRight(screenGraphics, 0, 65, 800, 355, true);
			if (2 == screenState) {
				final int rightX = 400, midY = currentCell;
				sprites[118]
						.drawTextLines(screenGraphics, bodyText, layoutData, rightX, midY, firstLine, textLimit, 3, -1, false);
			} else if ((1 == screenState) || (screenState == 3)) {
				final int rightX = 400, midY = currentCell;
				sprites[119].setPalette(1);
				sprites[119].drawText(screenGraphics, bodyText, rightX, midY, 3);
			}
			setClipFromRight(screenGraphics, 0, 0, 800, 480, true);
			if (2 == screenState) {
				menuSprite.positionX = 400;
				menuSprite.positionY = 310;
				menuSprite.apply();
			}
			drawPanel(false);
		}
		if (step == 4) {
			if (levelLoaded) {
				setMenuItem(0, true);
			}
		}
	}

	private void enterFullScreen() {
		setFullScreenMode(true);
		if (display != null) {
			// The canvas is made current only when it is not current already.
			if (display.getCurrent() != this) {
				display.setCurrent(this);
			}
		}
	}

	/**
	 * Runs the mode selection screen: animates its buttons and, once a
	 * pressed button's animation has finished, starts play or opens the
	 * chosen screen.
	 */
	private void updateGameplay(final int step) {
		int value;

		if (step == 0) {
			pendingInput = -1;
			menuIndex = 0;
			cursor2 = 0;
			setScreen(2, 0, false);
			setPath(2, indexAlias, 3);
			if (busy) {
				if (lives == 0) {
					clearFlag(74, true);
				}
			}
			cursorState = 1;
			cursorDelay = 0;
			canDraw = true;
			gameStarted = true;
			entityLayers = new MediaEngine[5];
			for (int ii = 0; ii < 5; ii++) {
				entityLayers[ii] = new MediaEngine(sprites[Callback.spriteIds[layerEntities[12][ii][5]]],
						0, 0);
				if (ii == 0 || 1 == ii) {
					entityLayers[ii].setSequence(layerEntities[12][ii][6], -1);
				} else {
					entityLayers[ii].setSequence(layerEntities[12][ii][6], -1);
				}
			}
			activeButton = -1;
			skillLevel = 0;
			setMenuItem(0, true);
		}
		if (step == 3) {
			// The cursor is kept in savedState[3] before the layers are dropped.
			savedState[3] = cursor2;
			entityLayers = null;
			channelSet = null;
		}
		if (step == 1) {
			if (exitRequested) {
				exitRequested = false;
				cursorDelay = 0;
				cursorState = 1;
				if (currentStage == 53 && confirmResult == 1) {
					resetState(false);
					setSwitchTarget(14);
				}
				if (currentStage == 53 && confirmResult == 0) {
					entityLayers[2].setSequence(16, 1);
				}
			} else {
				if (activeButton != -1) {
					value = getLevelValue(12, activeButton, 8);
					// Column 8 holds the pressed sequence. Until it finishes, only that layer
					// advances and the rest of the update is skipped.
					if (entityLayers[activeButton].sequence == value) {
						if (entityLayers[activeButton].isDone()) {
							// For example, skillLevel 0 with layer 3 gives cursor2 1.
							cursor2 = skillLevel + (activeButton - 2);
							if (pendingInput == 7) {
								// With bValue at or below 0 while busy, play starts directly in
								// mode modeIds[0]. Otherwise stage 53 loads and the result is
								// handled on a later tick through exitRequested.
								if ((bValue <= 0) && busy) {
									bValue = 0;
									currentLevel2 = 0;
									currentMode = modeIds[bValue];
									cooldown2 = 16;
									actionQueue = gameplayTypes;
									setSwitchTarget(14);
								} else {
									loadLevel(53, 0, false, false);
									resetScene();
									cursorDelay = 0;
									backRequested = true;
									exitRequested = true;
								}
							} else if (pendingInput == 8) {
								setSwitchTarget(38);
							}
							entityLayers[activeButton].advance(SPEED_UNIT);
							activeButton = -1;
							return;
						}
						entityLayers[activeButton].advance(SPEED_UNIT);
						return;
					}
					entityLayers[activeButton].setSequence(value, 1);
				}
				for (int ii = 0; ii < 3; ii++) {
					// Layers 2 to 4 follow buttons 1 to 3. Column 7 is the active look and column
					// 6 the idle look, except on the layer currently playing its press.
					if (activeButton != (ii + 2)) {
						if (gameData.isButtonActive(ii + 1)) {
							entityLayers[ii + 2].setSequence(getLevelValue(12, ii + 2, 7), -1);
						} else {
							entityLayers[ii + 2].setSequence(getLevelValue(12, ii + 2, 6), -1);
						}
					}
				}
				for (int ii = 2; ii < 5; ii++) {
					entityLayers[ii].advance(SPEED_UNIT);
				}
				int id;
				if ((id = findLastFreeSlot()) == 19) {
					refreshSlot(1);
					clearFlags();
					queueCommand(17, false);
					setSwitchTarget(6);
					return;
				}
				if (id == 7 || id == 8) {
					pendingInput = id;
					// Input 7 selects button layer 2 and input 8 selects layer 3. The chosen layer
					// plays its pressed sequence before any action runs.
					activeButton = (2 + (id - 7));
					queueCommand(19, false);
				}
			}
		}
		if (step == 2) {
			if (!backRequested) {
				setBackdropMode(12);
			} else {
				setBackdropMode(2);
				final int i = 38;
				sprites[126].drawModule(screenGraphics, i, 401, 315, 0, 0, 0);
			}
		}
		if (step == 4) {
			if (levelLoaded) {
				setMenuItem(0, true);
			}
		}
	}

	/**
	 * Reads the current section's color entries, each as a little-endian
	 * 32-bit int.
	 */
	private static void loadColorTable() {
		int nn;

		// The entry count comes from the gap between this section's header offset and the next
		// one; the last section uses pendingEvent as its end. The array holds that gap plus one
		// entries.
		if (readLimit == (checksumSeed - 1)) {
			nn = pendingEvent - headerValues[readLimit];
		} else {
			nn = headerValues[readLimit + 1] - headerValues[readLimit];
		}
		colorTable = new int[nn + 1];
		for (int ii = 0; ii < (nn + 1); ii++) {
			final int b = (readByte()) & 0xFF;
			final int g = (readByte()) & 0xFF;
			final int r = (readByte()) & 0xFF;
			final int a = (readByte()) & 0xFF;
			// Bytes arrive as blue, green, red, alpha. For example, 0x10, 0x20, 0x30, 0xFF becomes
			// 0xFF302010.
			colorTable[ii] = b | g << 8 | r << 16 | a << 24;
		}
	}

	/**
	 * Frees the sections used by a channel and ends any cinematic state it
	 * was running.
	 */
	private static void resetTask(final int i) {
		channelTrack[i] = -1;
		// Frees channelTime[i] consecutive sections, starting at channelTimer[i].
		for (int ii = 0; ii < channelTime[i]; ii++) {
			unloadSectionEntry(channelTimer[i] + ii);
		}
		if (cinematicSkipped) {
			if (!hasAnyPressed()) {
				setScreen(-1, -2, false);
			}
			resetScene();
			cinematicSkipped = false;
		}
		if (adFlag) {
			if (cinematicId2 != 3429) {
				resetScene();
				adFlag = false;
			}
		}
		if (currentMode == 6) {
			if (cinematicId2 == 1978) {
				resetScene();
			}
		}
		// Cleared last because the checks above still compare against the old cinematic id.
		cinematicId2 = -1;
	}

	private static void releaseResources() {
		closeStream();
		// The resource bytes are kept in load modes other than 3.
		if (loadMode == 3) {
			resourceBytes = null;
		}
		System.gc();
	}

	/**
	 * Marks the section at index {@code channel} as no longer loaded and
	 * deactivates/clears any actor attached to it.
	 */
	private static void unloadSectionEntry(final int channel) {
		sectionLoaded[channel] = false;
		PlayerState actor;
		if ((actor = actors[channel]) != null) {
			// The actor is deactivated before its slot is cleared. The track slot is cleared even
			// when no actor was attached.
			actor.deactivate();
		}
		actors[channel] = null;
		activeTracks[channel] = null;
	}

	/**
	 * Closes the data stream, if open, and resets the byte counter.
	 */
	private static final void closeStream() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception ex) {
			}
			dataStream = null;
		}
		// The counter is reset even when no stream was open. A failure on close is ignored and the
		// stream is dropped anyway.
		bytesLoaded = 0;
	}

	/**
	 * Prepares a timed banner message from the given string id.
	 */
	private static void loadDataFile(final int id) {
		// Skipped once the cinematic is done. The banner waits 2000 ticks and restarts its
		// character reveal at 0.
		if (!cinematicDone) {
			bossFight = true;
			bannerText = new StringBuffer(getString(id)).toString();
			bannerText = sprites[118].wrapText(bannerText, 760);
			textWaitTicks = 2000;
			charIndex = 0;
			textLayout = sprites[118].layoutText(bannerText, 400, false);
			lineRowOffset = textLayout[0];
		}
	}

	/**
	 * Closes the currently opened record store, if any.
	 */
	private static void closeRecordStore() {
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreException e) {
			}
			// A failure on close is ignored and the reference is dropped anyway.
			recordStore = null;
		}
	}

	/**
	 * Ticks one message lane: slides it into place, reveals its text page by
	 * page, and in interactive mode moves on to the next message when the
	 * player confirms.
	 */
	private static void updateSlot(final int slot) {
		// The lane slides toward laneWidths[slot]. Text starts revealing, 2 characters per tick,
		// only once both the slide and the scroll target have arrived.
		laneOffsets[slot] = PlayerState.stepToward(laneOffsets[slot], laneWidths[slot], 1, 2);
		if (soundMuted) {
			final int barWidth = laneStates[slot] * (sprites[118].getLineHeight() + sprites[118]
					.getLineSpacing());
			laneTargets[slot] = PlayerState.approach(laneTargets[slot], barWidth, 0, 1, 2);
			if ((laneTargets[slot] == barWidth) && (laneOffsets[slot] == laneWidths[slot])) {
				laneTimers[slot] += 2;
			}
			if (laneShapes[slot] != null) {
				// nn is the last line of the current page: (page + 1) * layoutScale, capped at the
				// total line count in laneShapes[slot][0]. For example, page 0 with layoutScale 3
				// and 7 lines gives 3. Slot 2 always uses the whole text.
				int nn = Math.min((laneColors[slot] + 1) * (layoutScale), laneShapes[slot][0]);
				int kk = laneHeights[slot];
				if (slot == 2) {
					nn = laneShapes[slot][0];
				}
				if ((laneTimers[slot]) > (laneShapes[slot][nn * 3 - 2] + kk)) {
					laneTimers[slot] = laneShapes[slot][nn * 3 - 2] + kk;
					waitTicks += SPEED_UNIT;
				} else {
					waitTicks = 0;
				}
				if (!bonusMode) {
					// In non-interactive mode, a fully shown page moves to the next page after
					// more than 2500 ticks of waiting. The last page never advances.
					if ((waitTicks > 2500) && (nn != laneShapes[slot][0])) {
						laneColors[slot] += 1;
						laneStates[slot] += layoutScale;
						laneTargets[slot] = laneStates[slot] * (sprites[118].getLineHeight() + sprites[118]
								.getLineSpacing());
					}
				}
			}
			if (!bonusMode) {
				if (slot == activeSlots[currentRow]) {
					// The current row's lane closes once its last page is fully revealed and
					// counterTicks passes the limit. The limit is lastArg for slot 2 and 2500
					// otherwise.
					if ((laneTimers[slot]) == (laneShapes[slot][(laneShapes[slot][0]) * 3 - 2] + laneHeights[slot])) {
						counterTicks += SPEED_UNIT;
						final int aa = (slot == 2) ? lastArg : 2500;
						if (counterTicks > aa) {
							cinematicStep = 0;
							soundMuted = false;
							needsRedraw = false;
							laneWidths[0] = baseXYs[0];
							laneWidths[1] = baseXYs[1];
						}
					}
				}
			} else {
				final int aa = findActiveFlag();
				boolean finish = false;
				// In section 5, flag 19 ends the whole message sequence and sends both lanes off
				// screen at -240.
				if (lastSection == 5 && aa == 19) {
					if (canLoad) {
						queueCommand(19, false);
					}
					cinematicDone = true;
					finish = true;
					cinematicStep = 0;
					soundMuted = false;
					laneWidths[0] = -240;
					laneWidths[1] = -240;
				}
				if (slot == activeSlots[currentRow]) {
					if (finish || aa == 11 || aa == 5) {
						if (canLoad) {
							queueCommand(18, false);
						}
						boolean item = true;
						int nn = Math.min((laneColors[slot] + 1) * (layoutScale), laneShapes[slot][0]);
						int kk = laneHeights[slot];
						if (slot == 2) {
							nn = laneShapes[slot][0];
						}
						// The first confirm only completes a partly revealed page. A later confirm
						// turns to the next page. Only a confirm on the fully shown last page
						// moves to the next row.
						if ((laneTimers[slot]) < (laneShapes[slot][nn * 3 - 2] + kk)) {
							laneTimers[slot] = laneShapes[slot][nn * 3 - 2] + kk;
							item = false;
						} else {
							if (nn != laneShapes[slot][0]) {
								item = false;
								laneColors[slot] += 1;
								laneStates[slot] += layoutScale;
								laneTargets[slot] = laneStates[slot] * (sprites[118].getLineHeight() + sprites[118]
										.getLineSpacing());
							}
						}
						resetScene();
						if (item) {
							currentRow += 1;
							// After the last row, messages end and the player is resumed.
							// Otherwise the next row is built.
							if (currentRow >= cinematicStep) {
								cinematicStep = 0;
								soundMuted = false;
								adFlag = true;
								needsRedraw = false;
								PlayerState.player.resumeAfterMessages();
								laneWidths[0] = -240;
								laneWidths[1] = -240;
							} else {
								buildRows();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Renders one message lane: its frame, an optional icon, the clipped
	 * text and, in interactive mode, the animated continue marker.
	 */
	private static void drawLane(final int slot) {
		// Slot 2 takes its height, position and clip height from altBarHeight, cursor and
		// bestValue instead of the shared lane values.
		int barHeight1 = barHeight;
		int barY = laneOffsets[slot];
		int clipHeight = layoutY;
		if (slot == 2) {
			barHeight1 = altBarHeight;
			barY = cursor;
			clipHeight = bestValue;
		}
		if (soundMuted) {
			if (slot != 2) {
				if (activeSlots[currentRow] != 2) {
					// Frames are drawn only when some part lies within the 480-pixel-high screen.
					// Slots other than 2 are hidden while slot 2 owns the current row.
					if ((barY + barHeight1) > 0) {
						if (barY < 480) {
							drawDialogFrame(400, barY, barHeight1);
						}
					}
				}
			}
			if (soundMuted) {
				if (slot == 2) {
					if (activeSlots[currentRow] == 2) {
						drawDialogFrame(400, barY, barHeight1);
					}
				}
				if (dialogStates[slot] >= 0) {
					if (new StringBuffer(getString(dialogStates[slot])).toString() != null) {
						if (iconIds[slot] >= 0) {
							hintSprite.setSequence(iconIds[slot], 1);
							hintSprite.positionX = 180;
							hintSprite.positionY = barY + (barHeight >> 1) + 12;
							hintSprite.apply();
						}
						// An icon narrows the wrap width from 400 to 320 and moves the text start
						// from leftX to maxHeightBar.
						final int bv = (iconIds[slot] < 0) ? 400 : 320;
						final int av = (iconIds[slot] < 0) ? leftX : maxHeightBar;
						title = sprites[118].wrapText(new StringBuffer(getString(dialogStates[slot])).toString(), bv
								- 15);
						sprites[118].measureText(title, null);
						setClipFromRight(screenGraphics, 0, barY + 12 + 10, 800, clipHeight, true);
						sprites[118].setPalette(0);
						sprites[118].drawTextPartial(screenGraphics, title, av, barY + 12 - laneTargets[slot]
								+ 10, 20, 0, laneTimers[slot]);
					}
				}
				// Restores the full 800x480 clip after the text was clipped to the lane.
				setClipFromRight(screenGraphics, 0, 0, 800, 480, true);
				if (bonusMode) {
					if (activeSlots[currentRow] == slot) {
						final int n = sprites[115].getFrameCount(11);
						// The continue marker changes frame every 8 animTick steps and wraps at
						// the sequence's frame count.
						sprites[115].drawFrame(screenGraphics, 11, (animTick >> 3) % n, 600, laneOffsets[slot]
								+ 48 + 6 + cursor, 0, 0, 0);
					}
				}
			}
		}
	}

	/**
	 * Runs the text page screen showing string 47 and marks it as seen.
	 */
	private static void updateOptionsScreen(final int step) {
		if (step == 0) {
			setScreen(-1, -1, false);
			FrameParser.showText(new StringBuffer(getString(47)).toString(), 0);
			// The notice is recorded as shown and saved right away.
			noticeShown = 1;
			saveSettings();
		}
		if (step == 1) {
			if (FrameParser.update(mapIconType(findActiveFlag()))) {
				setSwitchTarget(6);
			}
		}
		if (step == 2) {
			FrameParser.paint(screenGraphics);
		}
	}

	/**
	 * Runs the default text page screen.
	 */
	private static void updateSettingsScreen(final int step) {
		if (step == 0) {
			setScreen(-1, -1, false);
			FrameParser.showDefault();
		}
		if (step == 1) {
			if (FrameParser.update(mapIconType(findActiveFlag()))) {
				setSwitchTarget(6);
			}
		}
		if (step == 2) {
			FrameParser.paint(screenGraphics);
		}
		// Steps 4 and 5 resume and pause the text page.
		if (step == 4) {
			FrameParser.setPaused(false);
		}
		if (step == 5) {
			FrameParser.setPaused(true);
		}
	}

	/**
	 * Skips bytes from the stream, either incrementally via the stream's
	 * skip method or by reading and discarding pages.
	 */
	private static void skipBytes(int count) {
		if (count != 0) {
			if (loadMode == 3) {
				// In mode 3 the whole count is added up front, even if skip later throws. skip may
				// return fewer bytes than asked, so the call repeats until the remainder reaches
				// 0.
				bytesLoaded += count;
				while (count > 0) {
					final long skipped = count;
					try {
						count = (int) (skipped - dataStream.skip(count));
					} catch (Exception ex) {
						return;
					}
				}
				return;
			}
			if (skipBuffer == null) {
				skipBuffer = new byte[256];
			}
			final int l = 256;
			// Other modes read and discard data in 256-byte pages. For example, 600 bytes are read
			// as 256, 256 and 88.
			while (count > l) {
				readStreamBytes(skipBuffer, 0, l);
				count -= l;
			}
			if (count > 0) {
				readStreamBytes(skipBuffer, 0, count);
			}
		}
	}

	/**
	 * Decodes every string of a chunk into the string table and drops the
	 * chunk's raw data.
	 */
	private static void loadSectionStrings(final int cell) {
		String[] strings;

		if (chunkSizes[cell] != 0) {
			strings = new String[chunkSizes[cell]];
			for (int ii = 0; ii < chunkSizes[cell]; ii++) {
				// String ids are the chunk index shifted left by 10 plus the position. For
				// example, chunk 2, string 5 gives 2053.
				strings[ii] = getString(ii + (cell << 10));
			}
			stringTable[cell] = strings;
			chunkTables[cell] = null;
			chunkData[cell] = null;
			System.gc();
		}
	}

	/**
	 * Frees the strings and data of the chunk registered at slot
	 * {@code cell}, if a chunk is occupying that slot.
	 */
	private static void unloadSectionStrings(final int cell) {
		if (chunkIds != null) {
			final int kk;
			// chunkIds maps a slot to its chunk, and -1 marks an empty slot. The slot is reset to
			// -1 once the chunk is freed.
			if ((kk = chunkIds[cell]) != -1) {
				if (stringTable[kk] != null) {
					for (int ii = 0; ii < chunkSizes[kk]; ii++) {
						stringTable[kk][ii] = null;
					}
					stringTable[kk] = null;
				}
				chunkTables[kk] = null;
				chunkData[kk] = null;
				chunkSizes[kk] = 0;
				chunkIds[cell] = -1;
			}
		}
	}

	/**
	 * Writes the default values of one style row into the style table.
	 */
	private static void setStyleDefaults(final int type) {
		// Only the listed rows and columns are written. Other rows keep their current values.
		switch (type) {
		case 0: {
			tileMap[0][4] = 250;
			break;
		}
		case 1: {
			tileMap[1][3] = 250;
			break;
		}
		case 5: {
			tileMap[5][0] = 255;
			break;
		}
		case 6: {
			tileMap[6][0] = 255;
			break;
		}
		case 9: {
			tileMap[9][1] = -1;
			tileMap[9][0] = -1;
			tileMap[9][2] = 0;
			break;
		}
		case 10: {
			tileMap[10][1] = 0;
			tileMap[10][2] = 40;
			tileMap[10][3] = 0xffffff;
			tileMap[10][4] = 0;
			tileMap[10][5] = 8;
			tileMap[10][0] = -1;
			break;
		}
		case 11: {
			tileMap[11][0] = 172;
			tileMap[11][1] = 104;
			tileMap[11][2] = 2;
			tileMap[11][3] = 0;
			tileMap[11][4] = 0;
			tileMap[11][5] = 0;
			tileMap[11][6] = 256;
			tileMap[11][7] = 512;
			tileMap[11][8] = 4;
			tileMap[11][9] = 4;
			tileMap[11][10] = 16;
			tileMap[11][11] = 112;
			tileMap[11][12] = 64;
			tileMap[11][13] = 72;
			tileMap[11][14] = 3;
			break;
		}
		case 12: {
			tileMap[12][1] = 255;
			tileMap[12][0] = -1;
			break;
		}
		case 13: {
			tileMap[13][1] = 100;
			tileMap[13][2] = -1;
			tileMap[13][0] = -1;
			tileMap[13][3] = 100;
			tileMap[13][4] = 100;
			break;
		}
		case 14: {
			tileMap[14][0] = 0xff000000;
			break;
		}
		case 16: {
			tileMap[16][0] = 0;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Looks up the value for {@code key} in {@link #cacheTable} first,
	 * falling back to {@link #assetTable}; returns 0 if not found or if
	 * {@link #cacheTable} is not set.
	 */
	private static byte getMappedByte(final int key) {
		final Integer hashKey = new Integer(key);
		if (cacheTable == null) {
			return 0;
		}
		Integer hower;
		// cacheTable takes priority over assetTable. Only the low 8 bits are returned, so 300
		// gives 44.
		if ((hower = (Integer) cacheTable.get(hashKey)) != null) {
			return hower.byteValue();
		} else {
			if ((hower = (Integer) assetTable.get(hashKey)) != null) {
				return hower.byteValue();
			}
		}
		return 0;
	}

	public static int findActiveFlag() {
		// Scans downward from flagCount - 1, so the highest set flag wins. Returns -1 when none is
		// set.
		for (int ii = flagCount; (--ii) >= 0;) {
			if (activeFlags2[ii] == 1) {
				return ii;
			}
		}
		return -1;
	}

	public static int scaleByMode(final int a) {
		int nn;

		// Slot 0 halves and slot 2 adds half. For example, 7 gives 3 and 10; other slots keep 7.
		switch (saveSlot) {
		case 0:
			nn = (a >> 1);
			break;
		case 2:
			nn = a + (a >> 1);
			break;
		default:
			nn = a;
			break;
		}
		return nn;
	}

	/**
	 * Returns the tile byte at map cell (x, y), or 20 when out of bounds.
	 */
	public static int getTile(final int x, final int y) {
		// Cells are stored row by row. For example, with mapWidth 20, cell (3, 2) is byte 43.
		return ((x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) ? cinematicData[x + y
				* mapWidth]
				: 20);
	}

	private static int getLevelValue(final int nn, final int ii, final int tt) {
		// Returns 0 when the layer table has not been loaded.
		return layerEntities[nn] == null ? 0 : layerEntities[nn][ii][tt];
	}
}
