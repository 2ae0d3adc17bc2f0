import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas keeps its state in static fields, so every instance shares one game state.
 */
public final class GameCore extends Canvas implements Runnable, Callback {

    static int sceneState;
    public static int dialogTimer;
    public static int coins;
    public static int mapOffsetY;
    public static int currentScreen;
    public static int currentLevel;
    private static long lastTick;
    private static Display display;
    private static Image[] images;
    public static Sprite[] sprites;
    private static boolean cinematicActive;
    private static boolean bonusMode;
    private static String pendingText;
    private static short storedShort;
    public static boolean statusFlag;
    private static int lowThreshold;
    private static int highThreshold;
    private static int shakeX;
    private static int shakeY;
    private static int cameraX2;
    private static int cameraY2;
    private static int currentSlot;
    private static int fadeDuration;
    private static int fadeTarget;
    private static int fadeStart;
    private static int fadeOffset;
    private static int cinematicPhase;
    private static int fadeDirection;
    private static int previousMode;
    private static byte[][] dataBlocks;
    private static int cinematicLength;
    private static int cinematicStage;
    private static int activeSlot;
    private static int cinematicCommand;
    private static int cueStartA;
    private static int cueStartB;
    private static int overlayAlpha;
    private static int overlayMode;
    private static int timeCounter;
    private static MediaEngine[] channelSet;
    private static MediaEngine largeSpriteA;
    static boolean hasOverlay;
    private static MediaEngine largeSpriteB;
    public static int frameIndex;
    static int counter;
    static boolean cinematicDone;
    public static boolean cinematicRunning;
    public static boolean dialogVisible;
    public static boolean blocked;
    static int dirtyFlags;
    private static Image backgroundImage;
    private static int dirtyMask;
    private static int frameRate;
    public static int transitionType;
    public static int cursorX;
    public static int transitionLength;
    private static int fadeLevel;
    private static String detailText;
    private static String message;
    static short[][][] layoutTable;
    private static boolean canLoad;
    private static boolean redraw;
    static boolean deathFlashActive;
    public static boolean gameOver2;
    private static int[] channelTrack;
    private static int[] dialogStates;
    private static boolean cinematicSkipped;
    private static int currentRow;

	public static boolean autoPlay;
	public static int[] actionQueue;
	static int deathFlashTimer;
	/**
	 * Indexed by sound id and passed as the last argument of playSound in playCue.
	 */
	private static final int[] cinematicDelays;

    public static Graphics screenGraphics = null;

	public static int bValue;
	private static int[] channelFlag;
	private static int[] activeSlots;
	private static int[] cutSceneCharId;
	private static int[] cutSceneTransition;
	private static int[] cutSceneBackgroundOption;
		
	private static void playCue(int soundId, int n)
    {
        if (canLoad || isMenuKey(soundId)) {
            int n2;
            // If the same sound is still playing on channel 0, it is left running instead of being
            // restarted. Sound 44 is always restarted. If isPlaying throws, the sound is restarted
            // as well.
            if ((n2 = MediaEngine.getCurrentSound(0)) == soundId && n2 != 44) {
                try {
                    if (MediaEngine.isPlaying(0)) {
                        return;
                    }
                } catch (Exception ignored) {
                }
            }
            // The current player on channel 0 is released before the new one starts, so only one
            // cue occupies the channel.
            MediaEngine.releaseFirstPlayer(0);
            // soundId also indexes cinematicDelays, so it must be inside that array's bounds.
            MediaEngine.playSound(0, soundId, 1, 100, GameCore.cinematicDelays[soundId]);
        }
    }
	
	private static void drawDialogFrame(int n, int n2, int n3)
    {
        // The panel starts 6 px below n2 and is n3 + 20 px tall. For example, n2 = 100 and n3 =
        // 120 give a top strip at 100–112, a body at 112–232 and a bottom strip at 232–244.
        drawPanel(163, n2 + 6, 475, n3 + 12 + 8, -868786325);
        setClipFromRight(screenGraphics, 0, n2, 800, 12, true);
        sprites[46].drawFrame(screenGraphics, 175, 400, n2, 0, 0, 0);
        int n4 = n2 + 12;
        setClipFromRight(screenGraphics, 0, n4, 800, n3, true);
        // Side pieces are tiled every 50 px down the body's height. n3 = 0 draws none.
        for (int i = 0; i < n3; i += 50) {
            sprites[46].drawFrame(screenGraphics, 177, 0, n4 + i, 0, 0, 0);
            sprites[46].drawFrame(screenGraphics, 178, 800, n4 + i, 0, 0, 0);
        }
        int n5 = n4 + n3;
        setClipFromRight(screenGraphics, 0, n5, 800, 12, true);
        sprites[46].drawFrame(screenGraphics, 176, 400, n5, 0, 0, 0);
        // The clip is restored to the full 800 × 480 screen so later drawing is not cut to the
        // bottom strip.
        setClipFromRight(screenGraphics, 0, 0, 800, 480, true);
    }
	
    // Executes one script command with its parameters
    static void runCommand(int n, int n2, int n3, int n4)
    {
        switch (n) {
            case 1: { //Start Countdown
                // resetScene runs only when the countdown is starting fresh. A second start just
                // reloads the timer, scaled by 1000 (n2 = 30 gives 30000).
                if (!Actor.attacking2) {
                    Actor.attacking2 = true;
                    resetScene();
                }
                final int n5;
                Actor.timeLeft = (n5 = (Actor.timeLimit = n2 * 1000));
                break;
            }
            case 2: { //Stop Countdown
                // Only a running countdown is turned off and notified. Both timer fields still
                // become -1 even when no countdown was running.
                if (Actor.attacking2) {
                    if (Actor.attacking2 && Actor.facing < 0) {
                        Actor.current.turnAround();
                    }
                    Actor.attacking2 = false;
                    resetScene();
                    Actor.onCountdownStopped();
                }
                Actor.timeLeft = (Actor.timeLimit = -1);
                break;
            }
            case 5: { //set debug mode on and the level
                Actor.debugMode2 = true;
                Actor.debugLevel = n2;
                break;
            }
            case 6: { //set debug mode off and level
                Actor.debugMode2 = false;
                Actor.debugCounter = 0;
                Actor.debugLevel = n2;
                break;
            }
            case 7: { //set game state variable
                Actor.setGameState(n3);
                break;
            }
            case 30: { //transition in/out
            	// Transition commands are ignored once the cinematic is done. n2 selects in (0),
            	// out (1) or in/out (2, which also takes fadeLevel from n4). n3 selects the
            	// effect.
            	if(!cinematicDone)
                {
                	new StringBuffer().append("CALLING TRANSITION IN/OUT ? ").append(n2);
                	new StringBuffer().append("CALLING TRANSITION EFFECT ").append(n3);
                	switch (n2) {
                        case 0: {
                            switch (n3) {
                                case 0: {
                                    transitionType = 0;
                                    break;
                                }
                                case 1: {
                                    transitionType = 3;
                                    cursorX = 10;
                                    transitionLength = 10;
                                    break;
                                }
                                case 2: {
                                    transitionType = 5;
                                    cursorX = (transitionLength = frameRate);
                                    break;
                                }
                                case 3: {
                                    transitionType = 9;
                                    cursorX = 5;
                                    transitionLength = 5;
                                    break;
                                }
                                case 4: {
                                    transitionType = 5;
                                    cursorX = 5;
                                    transitionLength = 5;
                                    break;
                                }
                                case 5: {
                                    transitionType = 15;
                                    cursorX = 4;
                                    transitionLength = 5;
                                    break;
                                }
                                case 6: {
                                    transitionType = 17;
                                    cursorX = 4;
                                    transitionLength = 5;
                                    break;
                                }
                                case 7: {
                                    transitionType = 19;
                                    cursorX = 4;
                                    transitionLength = 5;
                                    break;
                                }
                                case 8: {
                                    // This effect sets only cursorX and keeps whatever
                                    // transitionLength was set earlier.
                                    transitionType = 21;
                                    cursorX = 4;
                                    break;
                                }
                                case 9: {
                                    transitionType = 23;
                                    cursorX = 6;
                                    transitionLength = 6;
                                    break;
                                }
                                case 10: {
                                    transitionType = 25;
                                    cursorX = (transitionLength = 25);
                                    break;
                                }
                                case 11: {
                                    transitionType = 27;
                                    cursorX = (transitionLength = frameRate);
                                    break;
                                }
                                case 12: {
                                    transitionType = 27;
                                    cursorX = (transitionLength = frameRate);
                                    break;
                                }
                                case 13: {
                                    transitionType = 30;
                                    cursorX = 0;
                                    break;
                                }
                                // Effect 14 leaves the previous transition settings as they are.
                                case 14: {
                                    break;
                                }
                                case 15: {
                                    transitionType = 33;
                                    cursorX = (transitionLength = 25);
                                    break;
                                }
                                default: {
                                    new StringBuffer().append("INVALID EFFECT # SPECIFIED FOR TRANSITION IN ").append(n4);
                                    break;
                                }
                            }
                            break;
                        }
                        case 1: {
                            switch (n3) {
                                case 0: {
                                    transitionType = 1;
                                    break;
                                }
                                case 1: {
                                    transitionType = 4;
                                    cursorX = 10;
                                    transitionLength = 10;
                                    break;
                                }
                                case 2: {
                                    transitionType = 6;
                                    cursorX = (transitionLength = frameRate);
                                    break;
                                }
                                case 3: {
                                    transitionType = 10;
                                    cursorX = 5;
                                    transitionLength = 5;
                                    break;
                                }
                                case 4: {
                                    transitionType = 13;
                                    cursorX = 5;
                                    transitionLength = 5;
                                    break;
                                }
                                case 5: {
                                    transitionType = 16;
                                    cursorX = 4;
                                    transitionLength = 5;
                                    break;
                                }
                                case 6: {
                                    transitionType = 18;
                                    cursorX = 4;
                                    transitionLength = 5;
                                    break;
                                }
                                case 7: {
                                    transitionType = 20;
                                    cursorX = 4;
                                    transitionLength = 5;
                                    break;
                                }
                                case 8: {
                                    transitionType = 22;
                                    cursorX = 4;
                                    break;
                                }
                                case 9: {
                                    transitionType = 24;
                                    cursorX = 6;
                                    transitionLength = 6;
                                    break;
                                }
                                case 10: {
                                    transitionType = 26;
                                    cursorX = (transitionLength = 25);
                                    break;
                                }
                                case 11: {
                                    transitionType = 28;
                                    cursorX = (transitionLength = frameRate);
                                    break;
                                }
                                case 12: {
                                    transitionType = 29;
                                    cursorX = (transitionLength = frameRate);
                                    break;
                                }
                                case 13: {
                                    transitionType = -1;
                                    break;
                                }
                                case 14: {
                                    break;
                                }
                                default: {
                                    new StringBuffer().append("INVALID EFFECT # SPECIFIED FOR TRANSITION OUT ").append(n4);
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            transitionType = 11;
                            cursorX = 10;
                            transitionLength = 10;
                            fadeLevel = n4;
                            break;
                        }
                        default: {
                            new StringBuffer().append("MUST BE IN (0), OUT (1) or IN/OUT (for transition IN/OUT ").append(n2);
                            break;
                        }
                    }
            	}
                break;
            }
            case 51: {
            	if(!cinematicDone)
            	{
	            	cinematicRunning = true;
	            	resetScene();
	                // A duration of 0 means no fade. Only a positive n2 also resets fadeStart and
	                // fadeOffset.
	                fadeDuration = 0; 
	                if (n2 > 0)
	                {
	                    fadeDuration = n2;
	                    fadeStart = n2;
	                    fadeOffset = 0;
	                }
	                fadeTarget = 0 + n3;
	                cinematicPhase = 1;
	                fadeDirection = n4;
	                dialogTimer = n3;
	                // With no positive fade duration and no positive n4, the fade phase is skipped
	                // and the sequence goes straight to phase 2.
	                if (n4 <= 0 && fadeDuration == 0) 
	                    cinematicPhase = 2;
	                cinematicCommand = 0;
	                cinematicActive = true;
	                cinematicLength = 1363;
	                activeSlot = currentSlot;
            	}
                break;
            }
            case 52: {
                // This is assigned before any test, so every check of cinematicCommand below sees
                // 1.
                cinematicCommand = 1;
                cueStartA = n2;
                cueStartB = n3;
            	// If the phase was 1 or 2, it is forced to 4 first, so the branch below starts
            	// cueStartB rather than cueStartA. A negative cue starts nothing. The phase always
            	// ends at 5.
            	if (cinematicRunning)
                {
                    if (cinematicCommand != 2 && (cinematicPhase == 2 || cinematicPhase == 1))
                    {
                        largeSpriteA.setSequence(11, 1);
                        MediaEngine s;
                        (s = largeSpriteB).setSequence(MediaEngine.noValue, 1);
                        s.setSequence(12, 1);
                        cinematicPhase = 4;
                        cinematicStage = 2;
                        Actor.current.onCinematicBreak();
                    }
                    switch (cinematicCommand)
                    {
                        default:
                        {
                            break;
                        }
                        case 4:
                        {
                            if (cinematicPhase == 3 && cueStartA >= 0) {
                                channelFlag[currentSlot] = n2;
                            } else if (cinematicPhase == 4 && cueStartB >= 0) {
                                channelFlag[currentSlot] = n3;
                            }
                            cinematicPhase = 5;
                            break;
                        }
                        case 1:
                        case 3:
                        {
                        	if (cinematicCommand == 3)  
                        		loadGameState();
                        	new StringBuffer().append("start a new cinematic?s_nQTEState: ").append(cinematicPhase);
                        	
                            if (cinematicPhase == 3 && cueStartA >= 0) {
                                startCinematic(cueStartA, false);
                            }  
                            else if (cinematicPhase == 4 && cueStartB >= 0) {
                                startCinematic(cueStartB, false);
                            }
                            cinematicPhase = 5;
                            break;
                        }
                    }
                }
                break;
            }
            case 53: {
            	// After the cinematic is done, only scene 0 may still be requested.
            	if (cinematicDone && n2 != 0) {
                    return;
                }
                Actor.changeScene(n2);
                break;
            }
            case 54:{
            	setScale(n2, n3);
                break;
            }
            case 55: {
                // The meter empty path runs only when the subtraction goes below zero. For
                // example, meter 5 with n2 = 5 leaves 0 with no callback, while n2 = 7 clamps to 0
                // and reloads state. A meter that is already 0 is ignored.
                if (Actor.meter > 0) {
                    Actor.meter -= n2;
                    if (Actor.meter < 0) {
                        Actor.meter = 0;
                        loadGameState();
                        Actor.current.onMeterEmpty();
                    }
                }
                break;
            }
            case 56: {
                loadDataFile(n2);
                break;
            }
            case 57: {
                startCinematic(n2, n3 > 0);
                break;
            }
            case 58: {
                loadGameState(); 
                break;
            }
            case 59: {
                // The id is reset to -1 first, so n2 <= 0 leaves no cinematic selected.
                cinematicId = -1;
                if (n2 > 0) {
                    cinematicId = channelTrack[currentSlot];
                    setScreen(5, -2, false);
                    resetScene();
                    cinematicSkipped = true;
                }
                break;
            }
            case 60: {
                if (n3 == 0) {
                    Actor.bonusCount = 0;
                }
                else if (n3 == 1) {
                    // n2 << 8 converts whole units to 8-bit fixed point; for example, 3 becomes
                    // 768. An n3 outside 0–4 does nothing.
                    Actor.scrollBy(-(n2 << 8), 0);
                }
                else if (n3 == 2) {
                    Actor.scrollBy(n2 << 8, 0);
                }
                else if (n3 == 3) {
                    Actor.scrollBy(0, -(n2 << 8));
                }
                else if (n3 == 4) {
                    Actor.scrollBy(0, n2 << 8);
                }
                break;
            }
            case 62: {
                coins = n2;
                mapOffsetY = n3;
                break;
            }
            case 64: {
                // The parameter is doubled (n2 * 200 / 100 is exact for ints) and shifted into
                // 8-bit fixed point, so n2 = 10 gives 20 << 8 = 5120. Values above about 4,194,303
                // overflow int after the shift.
                Actor.viewTarget.posX = ((n2 * 200 / 100) << 8);
                Actor.viewTarget.posY = ((n3 * 200 / 100) << 8);
                break;
            }
            case 65: {
                final Actor actorById;
                if ((actorById = Actor.getActorById(n2)) != null) {
                    switchScene(actorById);
                }
                break;
            }
            case 66: {
                Actor.current.addEffect(n2);
                break;
            }
            case 68: {
                // min and max make the order of the two bounds irrelevant.
                lowThreshold = Math.min(n2, n3);
                highThreshold = Math.max(n2, n3);
                break;
            }
            case 69: {
                shakeX = n2 * 1000;
                shakeY = n3 * 1000;
                break;
            }
            case 70: {
                // An |n3| of 1 selects a horizontal-only shift of -2 * n2. For example, n2 = 5
                // with n3 = -1 shifts x by -2560. Any other n3 is itself the doubled y offset.
                if ((n3 < 0 ? (-n3) : n3) == 1) {
                    Actor.shiftActors(-n2 * 200 / 100 << 8, 0);
                }
                else {
                    Actor.shiftActors(n2 * 200 / 100 << 8, n3 * 200 / 100 << 8);
                }
                break;
            }
            case 71: {
                final int n6 = n2 * 200 / 100;
                final int n7 = n3 * 200 / 100;
                currentScreen = n6;
                currentLevel = n7;
                soundOn = true;
                overlayAlpha = 0;
                overlayMode = 0;
                break;
            }
            case 72: {
                final Actor actorById;
                if ((actorById = Actor.getActorById(n2)) != null) {
                    actorById.active = true;
                }
                break;
            }
            case 73: {
                overlayMode = 2;
                break;
            }
            case 74: {
                Actor.rival = null;
                resetScene();
                break;
            }
            case 75: {
                // Effect 26 is added only if it is absent, so repeated direction commands never
                // stack it. Cases 76–78 differ only in the direction value (0–3).
                if (!Actor.current.hasEffect(26)) {
                    Actor.current.addEffect(26);
                }
                Actor.direction = 0;
                break;
            }
            case 76: {
                if (!Actor.current.hasEffect(26)) {
                    Actor.current.addEffect(26);
                }
                Actor.direction = 1;
                break;
            }
            case 77: {
                if (!Actor.current.hasEffect(26)) {
                    Actor.current.addEffect(26);
                }
                Actor.direction = 2;
                break;
            }
            case 78: {
                if (!Actor.current.hasEffect(26)) {
                    Actor.current.addEffect(26);
                }
                Actor.direction = 3;
                break;
            }
            case 79: {
                // Every effect is cleared, but only when effect 26 is active.
                if (Actor.current.hasEffect(26)) {
                    Actor.current.clearEffects(0, 0);
                }
                Actor.bonusCount = 0;
                break;
            }
            case 83: {
                Actor.current.interact(Actor.current, 20);
                break;
            }
            case 85: {
                Actor.setMapStart(n2, n3 * 200 / 100);
                break;
            }
            case 88: {
                new StringBuffer().append("set map limit p2:").append(n2).append("  p3:").append(n3);
                Actor.setMapLimit(n2, n3 * 200 / 100);
                break;
            }
            case 89: {
                if (n2 == 1) {
                    Actor.setupStage();
                    Actor.frameCounter = n3;
                    Actor.anchor = Actor.getActorById(n4);
                }
                else if (n2 == 0) {
                    Actor.resetStatics2();
                }
                break;
            }
            case 90: {
                Actor.spawnEffect(n2);
                break;
            }
            case 91: {
                Actor.hasShield = true;
                if (Actor.current != null && Actor.current.typeId == 88) {
                    Actor.current.setAnimation(15, -1);
                    // Flag 256 guards the half-span and half-height position shift, so a repeated
                    // command 91 never shifts the actor twice. Case 92 undoes the shift only while
                    // that flag is still set.
                    if (!Actor.current.hasFlag(256)) {
                        Actor.current.velocityX = 0;
                        Actor.current.velocityY = 0;
                        Actor.current.addFlag(256);
                        Actor.current.addFlag(134217728);
                        Actor.current.setFlag(1);
                        Actor.current.setFlag(2);
                        Actor.angle = 90;
                        Actor.exitFlag = false;
                        final Actor c;
                        (c = Actor.current).posX += Actor.current.getSpan() >> 1;
                        final Actor c2;
                        (c2 = Actor.current).posY -= Actor.current.getHeight() >> 1;
                        if (Actor.current.target != null) {
                            Actor.current.target.addFlag(256);
                            Actor.current.target.setFlag(1);
                            Actor.current.target.setFlag(2);
                            Actor.current.target.setAnimation(2, -1);
                        }
                        // The loop rotates the velocity of every target hanging off anchor2, but
                        // not anchor2 itself: (vx, vy) becomes (vy, -vx). Case 92 applies the
                        // inverse, so (3, 1) turns into (1, -3) and back into (3, 1).
                        if (Actor.anchor2 != null) {
                            for (Actor g = Actor.anchor2; g.target != null; g = g.target) {
                                final int velocityX = g.target.velocityX;
                                g.target.velocityX = g.target.velocityY;
                                g.target.velocityY = -velocityX;
                            }
                        }
                    }
                    Actor.current.refreshState(0);
                    break;
                }
                break;
            }
            case 92: {
                Actor.hasShield = false;
                if (Actor.current != null && Actor.current.typeId == 88) {
                    Actor.current.setAnimation(0, -1);
                    if (Actor.current.hasFlag(256)) {
                        final Actor c3;
                        (c3 = Actor.current).posX -= Actor.current.getSpan() >> 1;
                        final Actor c4;
                        (c4 = Actor.current).posY += Actor.current.getHeight() >> 1;
                        Actor.angle = 0;
                    }
                    Actor.current.setFlag(256);
                    Actor.current.setFlag(134217728);
                    Actor.current.setFlag(1);
                    Actor.current.setFlag(2);
                    if (Actor.current.target != null) {
                        Actor.current.target.setFlag(256);
                        Actor.current.target.setFlag(1);
                        Actor.current.target.setFlag(2);
                        Actor.current.target.setAnimation(2, -1);
                    }
                    if (Actor.anchor2 != null) {
                        for (Actor g2 = Actor.anchor2; g2.target != null; g2 = g2.target) {
                            final int velocityX2 = g2.target.velocityX;
                            g2.target.velocityX = -g2.target.velocityY;
                            g2.target.velocityY = velocityX2;
                        }
                    }
                    Actor.current.refreshState(0);
                    break;
                }
                break;
            }
            case 93: {
                Actor.current.setFlag(268435456);
                break;
            }
            case 94: {
                Actor.current.addFlag(268435456);
                break;
            }
            case 95: {
                Actor.bossMode = true;
                break;
            }
            case 96: {
                Actor.bossMode = false;
                break;
            }
            case 97: {
                cameraX2 = n2;
                cameraY2 = n3;
                break;
            }
            case 99: {
                Actor.controlEnabled = false;
                break;
            }
            case 100: {
                Actor.controlEnabled = true;
                break;
            }
            case 101: {
                Actor.current.addFlag(536870912);
                break;
            }
            case 102: {
                Actor.current.setFlag(536870912);
                break;
            }
            case 103: {
                Actor.current.addFlag(1073741824);
                break;
            }
            case 104: {
                Actor.current.setFlag(1073741824);
                break;
            }
            case 105: {
                runSpecialAction();
                break;
            }
            case 106: {
                // Any n2 other than 0 or 1 leaves autoPlay unchanged.
                if (n2 == 0) {
                    autoPlay = false;
                }
                else if (n2 == 1) {
                    autoPlay = true;
                    if (currentMode == 1) {
                        Actor.score = 200;
                    }
                }
                break;
            }
            case 107: {
                Actor.effectTarget = null;
                break;
            }
            case 108: {
                // n2 is scaled by 1000. A result of zero or below turns the flash off; anything
                // else keeps it and clears redraw.
                if ((deathFlashTimer = n2 * 1000) <= 0) {
                    deathFlashActive = false;
                    break;
                }
                redraw = false;
                break;
            }
            case 109: {
                if (n3 == 1) {
                    Actor.lastFace = n2 * 200 / 100 << 8;
                }
                else {
                    Actor.lastCheckpoint = n2 * 200 / 100 << 8;
                }
                // This check must come after the assignments above. Otherwise -1 would be stored
                // as -1 * 2 << 8 = -512 rather than as the -1 value that clears both fields.
                if (n2 == -1) {
                    Actor.lastCheckpoint = -1;
                    Actor.lastFace = -1;
                }
                break;
            }
            case 111: {
                Actor.current.addFlag(Integer.MIN_VALUE);
                break;
            }
            case 112: {
                Actor.current.setFlag(Integer.MIN_VALUE);
                break;
            }
            case 113: {
                Actor.blockingActor = Actor.getActorById(n2);
                break;
            }
            case 114: {
                GameCore.gameOver2 = true;
                break;
            }
            case 115: {
                GameCore.gameOver2 = false;
                break;
            }
            case 117: {
                counter = n2;
                hasOverlay = true;
                break;
            }
        }
    }
    
    static int cinematicId;
    private static int cinematicStep;
    public static boolean soundOn;
    public static int currentMode;
    public static int dialogMode;
    public static int cursor;
    private static Hashtable assetTable;
    
    private static void drawLocalizedText(final int n, final int n2, final int n3, int n4, int n5) {
        // The offsets passed in are replaced by 0 before drawLabel, so the text is always placed
        // at the layoutTable[n2][n3] entry.
        n4 = 0;
        n5 = 0;
        drawLabel(new StringBuffer(getString(n)).toString(), layoutTable[n2][n3], n4, n5, -1);
    }
    
    static void switchScene(final Actor c) {
        // Saves the outgoing actor's meter into its per-type slot, then loads the incoming actor's
        // slot. Types other than 50, 51 and 88 carry the current meter over unchanged.
        // Actor.current and c must both be non-null.
        if (Actor.current.typeId == 51) {
            Actor.meterType51 = Actor.meter; 
        }
        else if (Actor.current.typeId == 50) {
            Actor.meterType50 = Actor.meter;
        }
        else if (Actor.current.typeId == 88) {
            Actor.meterType88 = Actor.meter;
        }
        Actor.current = c;
        if (c.typeId == 51) {
            Actor.meter = Actor.meterType51;
        }
        else if (Actor.current.typeId == 50) {
            Actor.meter = Actor.meterType50;
        }
        else if (Actor.current.typeId == 88) {
            Actor.meter = Actor.meterType88;
        }
        // Keeps the displayed meter equal to the real one after the swap.
        Actor.shownMeter = Actor.meter;
    }
    
    private static void openDialog(final int n, final int n2, final int n3, final int n4, final boolean blocked) {
        new StringBuffer().append("Show Dialog1:").append(n);
        GameCore.bonusMode = blocked;
        if (GameCore.blocked = blocked) {
            // The mode is saved only when it is not already 2. This keeps a second blocking dialog
            // from overwriting previousMode with 2.
            if (GameCore.dialogMode != 2) {
                previousMode = GameCore.dialogMode;
                GameCore.dialogMode = 2;
            }
        }
        else {
            timeCounter = 0;
        }
        // The dialog's parameters are stored at index cinematicStep, which only ever grows here.
        // Every dialog opened needs a free slot in these three arrays, or the write throws
        // ArrayIndexOutOfBoundsException.
        GameCore.cutSceneCharId[GameCore.cinematicStep] = n;
        GameCore.cutSceneTransition[GameCore.cinematicStep] = n2;
        GameCore.cutSceneBackgroundOption[GameCore.cinematicStep] = n3;
        GameCore.dialogVisible = true;
        resetScene();
        GameCore.cinematicStep++;
        GameCore.currentRow = 0;
        // All three dialog states are cleared to -1 before buildRows runs.
        GameCore.dialogStates[1] = -1;
        GameCore.dialogStates[0] = -1;
        GameCore.dialogStates[2] = -1;
        buildRows();
        GameCore.cursor = n4;
        queueCommand(18, false);
    }
    
    /**
     * Moves channel n to the end of its animation group (n2 = 1, played with 1) or the start of it
     * (n2 = 0 or 2, played with -1). Groups are 12–14, 17–19, 22–24 and 27–29, and sequences
     * outside them pass through unchanged. When b is set, the sequence first swaps between groups,
     * and n2 = 2 then adds 10. For example, 13 with b and n2 = 2 becomes 18, then 28, then 27. Any
     * other n2 leaves the channel untouched.
     */
    private static void setChannelAnimation(final int n, final int n2, final boolean b) {
        int sequence2 = GameCore.channelSet[n].sequence;
        if (b) {
            if (sequence2 > 21 && sequence2 < 25) {
                sequence2 = 17;
            }
            else if (sequence2 > 26 && sequence2 < 30) {
                sequence2 = 12;
            }
            else if (sequence2 > 11 && sequence2 < 15) {
                sequence2 += 5;
            }
            else if (sequence2 > 16 && sequence2 < 20) {
                sequence2 -= 5;
            }
            if (n2 == 2) {
                sequence2 += 10;
            }
        }
        if (n2 == 1) {
            switch (sequence2) {
                case 12:
                case 13:
                case 14: {
                    sequence2 = 14;
                    break;
                }
                case 17:
                case 18:
                case 19: {
                    sequence2 = 19;
                    break;
                }
                case 22:
                case 23:
                case 24: {
                    sequence2 = 24;
                    break;
                }
                case 27:
                case 28:
                case 29: {
                    sequence2 = 29;
                    break;
                }
            }
            GameCore.channelSet[n].setSequence(sequence2, 1);
        }
        else if (n2 == 0) {
            switch (sequence2) {
                case 12:
                case 13:
                case 14: {
                    sequence2 = 12;
                    break;
                }
                case 17:
                case 18:
                case 19: {
                    sequence2 = 17;
                    break;
                }
                case 22:
                case 23:
                case 24: {
                    sequence2 = 22;
                    break;
                }
                case 27:
                case 28:
                case 29: {
                    sequence2 = 27;
                    break;
                }
            }
            GameCore.channelSet[n].setSequence(sequence2, -1);
        }
        else if (n2 == 2) {
            switch (sequence2) {
                case 12:
                case 13:
                case 14: {
                    sequence2 = 12;
                    break;
                }
                case 17:
                case 18:
                case 19: {
                    sequence2 = 17;
                    break;
                }
                case 22:
                case 23:
                case 24: {
                    sequence2 = 22;
                    break;
                }
                case 27:
                case 28:
                case 29: {
                    sequence2 = 27;
                    break;
                }
            }
            GameCore.channelSet[n].setSequence(sequence2, -1);
        }
    }
    
    private static void setMessage(String s) {
        // detailText becomes message followed by s, and message itself stays unchanged. A null
        // message is appended as the text "null" by StringBuffer.
        s = new StringBuffer().append(GameCore.message).append(s).toString();
        GameCore.detailText = s;
    }
    
    /**
     * Sets bit n of dirtyFlags. Java masks the shift count to its low five bits, so n = 32 acts as
     * n = 0. Bits 0–4 (mask 0x1F) are also recorded in dirtyMask; for example, n = 3 sets bit
     * value 8 in both fields.
     */
    static final void markDirty(final int n, final boolean b) {
        GameCore.dirtyFlags |= 1 << n;
        if ((1 << n & 0x9FF) != 0x0) {
            GameCore.dirtyFlags &= ~0x9FF;
        }
        if ((1 << n & 0x1F) != 0x0) {
            GameCore.dirtyMask |= 1 << n;
        }
    }
}
