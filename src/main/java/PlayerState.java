import javax.microedition.lcdui.Graphics;

/**
 * One actor of the level (player, enemy, boss, hazard, trigger, camera, effect pool) and, in its
 * statics, the world that holds them: the entity grid, the camera, the player's HUD values.
 * Positions are 24.8 fixed point (1 px = 256), the actor's feet (bottom centre).
 *
 * Level records: entry 0 of the level pack (resourcePaths[mode - 1], or "/18" for the title
 * scene), read by GameCore.loadItems, records back to back to the entry end,
 * all s16 little-endian:
 *   u8 type | s16 x | s16 y | s16 id | u8 n (0..127) | n x s16 p
 * giving define(type, {type, x, y, id, p0 .. p(n-1)}). x, y are world pixels (the tile layers'
 * pixels, 40 px tiles), the feet point; id is the actorId for getActorById and cinematic tracks
 * (negative = none). The params p are the actor's script values (getValue(i) = p_i, cinematic
 * command 62 sets them). Types:
 *   50, 51, 88  playable character, sprite 10; the first one is the player. Others wait for
 *               GameCore.switchScene. Sequences 0 idle, 1 walk, 2 jump, 3 attack, 4 hurt,
 *               5 dead, up to 15 for script commands (every sequence at least one frame).
 *               They also request sprite 34, the overlay GameCore shows after a respawn.
 *   20  enemy, sprite 98 (sequences 0 idle, 1 walk, 5 dead): p0 hp, p1 damage on touch,
 *       p2 patrol range in px (walks back and forth from x).
 *   21  boss, sprite 99 (as enemy): p0 hp, p1 damage, p2 cinematic started when it dies
 *       (-1 none). Shown in the boss bar while it is within the view.
 *   22  hazard, drawn as a flat box: p0 damage, p1 width, p2 height in px (x, y = its
 *       bottom centre). Touching it costs health.
 *   23  trigger, not drawn: p0 armed (non-zero), p1 width, p2 height in px, p3 cinematic
 *       (-1 none). When the player's feet enter it while armed, p0 becomes 0, the respawn
 *       point moves there and GameCore.startCinematic(p3, false) runs (QTE, boss fight, level
 *       end with script command 57 0). With p0 = 0 it is a plain marker for getActorById.
 *       Mode 1 needs triggers with ids 3409, 2560 and 3493 (armed; the tutorial hints follow
 *       which ones the player has passed).
 *   24  a picture that a screen draws at the actor's position, not drawn here: p0 its sprite,
 *       requested with the actor. /18 needs id 14 at 0,0 with sprite 112 (the title logo).
 * Built-ins made by loading step 44 (v = {0, 0, k, -100}, values unused): 13 the camera
 * (also made for /18), and the owners of the effects: 10 sparks, 11 damage numbers, 14 debris,
 * 15 explosions. define(-5, null) makes the first playable actor the player.
 * Map: layers 0 and 1 are drawn behind the actors, layer 2 (entries 8-10) in front of them; a
 * collision byte (GameCore.getTile) above 0 is solid, 0 or below is free. HUD sprite 15:
 * frames 0-9 are the digits of drawNumber.
 */
final class PlayerState {
	// The world: actors bucketed per grid cell of cellSize px (cell = px / cellSize + 1, col and
	// row 0 take negative coordinates); extras are always walked (playable characters); entries
	// are the effect owners, walked after the camera actor.
	static TileList[][] cells;
	static TileList extras;
	static TileList entries;
	static PlayerState cameraActor;
	static int cellSize = 400;
	static int cols;
	static int rows;
	static GridCursor cursor;
	static ListCursor entryCursor;
	/** Effect pool: kind (0 = free), x, y, vx, vy (fixed, per second), life (ms), value. */
	static int[][] slots;
	private static TileList moved = new TileList();
	private static java.util.Random random = new java.util.Random();

	static PlayerState player;
	static PlayerState boss;
	static PlayerState rival;
	static PlayerState leader;
	static PlayerState viewTarget;
	static PlayerState anchor;
	static PlayerState anchor2;
	static PlayerState effectTarget;
	static PlayerState blockingActor;
	static PlayerState grabbedObject;

	// player and HUD values
	static int health;
	static int displayedHealth;
	static int meterType50;
	static int meterType51;
	static int meterType88;
	static int energy;
	static int score;
	static int scoreOffset;
	static int bonus;
	static int bonusTimer = -1;
	static int bonusType = -1;
	static boolean bonusActive;
	static int bossHealthPercent;
	static int frameCounter;
	static int frameCounter2;
	static int frameCounter3;
	static boolean flashScreen;
	static boolean weaponLocked;
	static boolean inputConsumed;
	static boolean promptVisible;
	static boolean scriptRunning;
	static int pendingEvents;
	static int lastTouchX = -1;
	static int lastTouchY = -1;
	static int facing = 1;

	// script state
	static boolean countdownRunning;
	static int timeLeft = -1;
	static int timeLimit = -1;
	static boolean locked;
	static boolean controlEnabled = true;
	static boolean firstFrame = true;
	static boolean paused;
	static boolean clampToBounds = true;
	static boolean aiming;
	static boolean blocked;
	static boolean debugMode;
	static int debugLevel;
	static int debugCounter;
	static boolean hasShield;
	static boolean exitFlag;
	static int angle;
	static int direction;
	static int panCount;
	static int fixedCameraX = -1;
	static int fixedCameraY = -1;

	// camera: view top-left, its target, bounds {startX, startY, limitX, limitY}
	static int cameraX;
	static int cameraY;
	static int cameraTargetX;
	static int cameraTargetY;
	private static int[] bounds = new int[4];
	private static int viewX;
	private static int viewY;

	int posX;
	int posY;
	int velocityX;
	int velocityY;
	int typeId;
	int actorId;
	boolean active = true;
	MediaEngine sprite;
	PlayerState target;
	/** Height above the feet (fixed point), drawn upwards. */
	int elevation;
	private int mode;
	private int modeTime;
	/** Bits: 1 gravity, 2 tile collision, 8 drawn; scripts set others (addFlag sets, clearFlag clears). */
	private int flags = 1 | 2 | 8;
	private int face = 1;
	private int w = 40;
	private int h = 80;
	private int hp;
	private int homeX;
	private int homeY;
	private int timer;
	private int anim;
	private int spriteSlot = -1;
	private int[] vals;
	private boolean controllable = true;
	private boolean onGround;
	private boolean dead;

	/**
	 * Creates one actor from a level record (see the top of this file) or a built-in; type -5
	 * (after all records) makes the first playable actor the player.
	 */
	static void createByType(int type, int[] v) {
		if (cells == null)
			resetWorld();
		if (type == -5) {
			player = each(5, 0);
			meterType50 = meterType51 = meterType88 = 100;
			return;
		}
		PlayerState a = new PlayerState();
		a.typeId = type;
		if (v[0] != 0) {
			a.posX = a.homeX = v[1] << 8;
			a.posY = a.homeY = v[2] << 8;
		}
		a.actorId = v[3];
		a.vals = new int[v.length > 8 ? v.length - 4 : 4];
		for (int i = 4; i < v.length; i++)
			a.vals[i - 4] = v[i];
		if (type == 20 || type == 21) {
			a.hp = a.vals[0];
			a.spriteSlot = 78 + type;
			a.h = 60 * (type - 19);
			a.w = 40 * (type - 19);
		} else if (type == 22 || type == 23) {
			a.w = a.vals[1];
			a.h = a.vals[2];
		} else if (type == 24) {
			a.spriteSlot = a.vals[0];
		} else if (type >= 50) {
			a.spriteSlot = 10;
			GameCore.spriteRequested[34] = 1;
			GameCore.spriteMasks[34] |= 1;
		}
		if (a.spriteSlot >= 0) {
			// the sprite is built by the sprite requests of loading step 140
			GameCore.spriteRequested[a.spriteSlot] = 1;
			GameCore.spriteMasks[a.spriteSlot] |= 1;
		}
		if (type == 13) {
			cameraActor = viewTarget = GameCore.cameraActor = a;
		} else if (type >= 10 && type <= 15) {
			entries.add(a);
		} else if (type >= 50) {
			extras.add(a);
		} else {
			cells[cell(a.posX, cols)][cell(a.posY, rows)].add(a);
		}
	}

	private static int cell(int p, int n) {
		p = p < 0 ? 0 : (p >> 8) / cellSize + 1;
		return p < n ? p : n - 1;
	}

	/**
	 * Walks every actor of the grid and extras. Ops: 0 find actorId arg, 2 enemies back to their
	 * spawn, 3 halt, 4 drop sprites, 5 find the first playable, 6 bucket the grid anew.
	 */
	private static PlayerState each(int op, int arg) {
		if (cells == null)
			return null;
		boolean rebuild = op == 2 || op == 6;
		if (rebuild)
			moved.count = 0;
		for (int c = 0; c <= cols; c++) {
			TileList l = c < cols ? null : extras;
			for (int r = 0; r < (c < cols ? rows : 1); r++) {
				if (c < cols)
					l = cells[c][r];
				for (int i = 0; i < l.count; i++) {
					PlayerState a = l.items[i];
					if (op == 0 && a.actorId == arg || op == 5 && a.typeId >= 50)
						return a;
					if (op == 2 && (a.typeId == 20 || a.typeId == 21)) {
						a.posX = a.homeX;
						a.posY = a.homeY;
						a.hp = a.vals[0];
						a.setState(0);
					}
					if (op == 3)
						a.velocityX = a.velocityY = 0;
					if (op == 4)
						a.sprite = null;
					if (rebuild && c < cols)
						moved.add(a);
				}
				if (rebuild && c < cols)
					l.count = 0;
			}
		}
		// ops 2 and 6: bucket the grid's actors by their positions again
		for (int i = 0; i < moved.count; i++)
			place(moved.items[i]);
		return null;
	}

	private static void place(PlayerState a) {
		cells[cell(a.posX, cols)][cell(a.posY, rows)].add(a);
	}

	static PlayerState getActorById(int id) {
		PlayerState a = each(0, id);
		for (int i = 0; a == null && entries != null && i < entries.count; i++)
			if (entries.items[i].actorId == id)
				a = entries.items[i];
		return a;
	}

	/** Empty grid and lists sized to the map in layer 2 (MediaEngine slot 2). */
	static void resetWorld() {
		int[][] s = MediaEngine.layerStates;
		cols = (s != null ? s[2][5] : 800) / cellSize + 3;
		rows = (s != null ? s[2][6] : 480) / cellSize + 3;
		cells = new TileList[cols][rows];
		for (int c = 0; c < cols; c++)
			for (int r = 0; r < rows; r++)
				cells[c][r] = new TileList();
		extras = new TileList();
		entries = new TileList();
		cameraActor = null;
		slots = new int[32][7];
		cursor = new GridCursor();
		entryCursor = new ListCursor();
	}

	/** Drops every actor; the callers clear the other references. */
	static void releaseResources() {
		cells = null;
		extras = entries = null;
		cameraActor = viewTarget = anchor = anchor2 = effectTarget = blockingActor = grabbedObject = null;
	}

	/** Sprites were released: the actors build their players again when drawn. */
	static void resetAll() {
		each(4, 0);
	}

	/** Loading step 48: the player, HUD values, camera and respawn point of the new level. */
	static void resetLevel() {
		if (player == null)
			player = each(5, 0);
		GameCore.maxHealth = 100;
		GameCore.specialReady = true;
		health = displayedHealth = 100;
		energy = 0;
		boss = rival = null;
		controlEnabled = true;
		int[][] s = MediaEngine.layerStates;
		bounds[0] = bounds[1] = 0;
		bounds[2] = (s != null ? s[2][5] : 800) << 8;
		bounds[3] = (s != null ? s[2][6] : 480) << 8;
		fixedCameraX = fixedCameraY = -1;
		panCount = 0;
		resetPlayer();
		resetEffects();
		GameCore.respawnX = player.posX;
		GameCore.respawnY = player.posY;
		GameCore.respawnCameraOffset = -(300 << 8);
		firstFrame = true;
		updateCamera();
	}

	/** Per-level statistics of the results screen. */
	static void resetPlayer() {
		bonus = 0;
		score = 0;
		GameCore.cycleTimer = 0;
	}

	/** Pause dialog 119: halts every actor ... */
	static void stopAll() {
		each(3, 0);
	}

	/** ... and gives up the player's life, so it restarts at the last checkpoint. */
	static void giveUpLife() {
		health = 0;
	}

	/** After the death fade: full health, control back, a short blink of invulnerability. */
	static void respawnPlayer() {
		health = displayedHealth = GameCore.maxHealth;
		player.controllable = controlEnabled = true;
		locked = false;
		player.setState(32);
	}

	static void resetEnemies() {
		each(2, 0);
	}

	static void resetEffects() {
		suspend();
		bonusTimer = bonusType = -1;
		bonusActive = false;
	}

	/** A cinematic skip starts: the effects on screen go. */
	static void suspend() {
		slots = new int[32][7];
		flashScreen = false;
	}

	/** One world tick in play (GameCore.timeDelta is already time-scaled). */
	static void updateWorld() {
		if (cells == null || player == null)
			return;
		// the level's script slots step with the world
		GameCore.updateSlots();
		GameCore.cycleTimer += GameCore.timeDelta;
		// a countdown started by the script runs as the HUD alarm, which kills at 0
		if (countdownRunning && timeLeft > 0) {
			GameCore.alarmTime = timeLeft;
			timeLeft = 0;
		}
		boss = null;
		walk(true);
		if (boss != null)
			bossHealthPercent = boss.hp * 100 / (boss.vals[0] > 0 ? boss.vals[0] : 1);
		aim();
		cameraX = firstFrame ? cameraTargetX : stepToward(cameraX, cameraTargetX, 1, 4);
		cameraY = firstFrame ? cameraTargetY : stepToward(cameraY, cameraTargetY, 1, 4);
		clampCamera();
		firstFrame = false;
		pendingEvents = energy == 200 && health > 0 ? 1 : 0;
		weaponLocked = locked || player.mode == 26;
		scriptRunning = promptVisible = player.mode == 30;
		boolean touching = ButtonController.pointerX >= 0 && ButtonController.inputMode != 1;
		lastTouchX = touching ? ButtonController.pointerX : -1;
		lastTouchY = touching ? ButtonController.pointerY : -1;
	}

	/** After GameCore moved the cinematic tracks' actors: their new grid cells (n is not used). */
	static void finishFrame(int n) {
		each(6, n);
	}

	/** Actors of the title scene ("/18"). */
	static void updateActors() {
		walk(true);
	}

	/** Updates (or draws) the actors around the view, then the extras. */
	private static void walk(boolean update) {
		if (cells == null)
			return;
		view();
		cursor.setBounds(viewX + 400, viewY + 240);
		moved.count = 0;
		PlayerState a;
		while ((a = (PlayerState) cursor.next()) != null) {
			if (!a.active)
				continue;
			if (!update) {
				a.draw();
				continue;
			}
			int c = cell(a.posX, cols) * rows + cell(a.posY, rows);
			if (a.sprite != null)
				a.sprite.advance(GameCore.timeDelta);
			a.processAction();
			if (a.dead) {
				cursor.remove();
				GameCore.removeEntity(a);
			} else if (cursor.isGridPhase() && c != cell(a.posX, cols) * rows + cell(a.posY, rows)) {
				cursor.remove();
				moved.add(a);
			}
		}
		for (int i = 0; i < moved.count; i++)
			place(moved.items[i]);
	}

	/** Effects and the trailing health bar; also runs during cinematics. */
	static void updateEffects() {
		frameCounter++;
		displayedHealth = health > displayedHealth ? health : stepToward(displayedHealth, health, 1, 8);
		if (entryCursor == null)
			return;
		entryCursor.reset();
		PlayerState a;
		while ((a = entryCursor.nextActor()) != null)
			if (a != cameraActor)
				a.processAction();
	}

	/** Background layers 0 and 1, then the actors, seen from the camera actor. */
	static void drawWorld() {
		view();
		if (MediaEngine.layerStates != null)
			for (int i = 0; i < 3; i++)
				MediaEngine.setPosition(i, viewX, viewY);
		MediaEngine.drawObject(GameCore.screenGraphics, 0, 0, 0);
		MediaEngine.drawObject(GameCore.screenGraphics, 0, 0, 1);
		walk(false);
	}

	/** The view's top-left in px: the camera actor, which cinematics move too. */
	private static void view() {
		PlayerState c = cameraActor;
		viewX = (c != null ? c.posX : cameraX) >> 8;
		viewY = (c != null ? c.posY : cameraY) >> 8;
	}

	/** Layer 2, the solid tiles, in front of the actors. */
	static void drawForeground() {
		MediaEngine.drawObject(GameCore.screenGraphics, 0, 0, 2);
	}

	static void renderAll() {
		drawWorld();
		drawForeground();
	}

	static void drawParticles() {
		drawEffects(false);
	}

	static void drawDamageNumbers() {
		drawEffects(true);
	}

	private static void drawEffects(boolean numbers) {
		if (entries != null)
			for (int i = 0; i < entries.count; i++)
				if (entries.items[i].typeId == 11 == numbers)
					entries.items[i].draw();
	}

	/** The fighting enemy's health over its head. */
	static void drawHudExtras() {
		PlayerState r = rival;
		if (r != null && r != boss && r.mode != 5 && r.vals[0] > 0) {
			Graphics g = GameCore.screenGraphics;
			int x = (r.posX >> 8) - viewX - 20;
			int y = (r.posY >> 8) - viewY - r.h - 12;
			g.setColor(0x400000);
			g.fillRect(x, y, 40, 6);
			g.setColor(0xff3030);
			g.fillRect(x, y, 40 * r.hp / r.vals[0], 6);
		}
	}

	/** A box where the screen is touched. */
	static void drawTouchIndicators() {
		if (lastTouchX >= 0) {
			GameCore.screenGraphics.setColor(0xffffff);
			GameCore.screenGraphics.drawRect(lastTouchX - 20, lastTouchY - 20, 40, 40);
		}
	}

	/** Digits of HUD sprite 15 (frames 0-9) with a Graphics anchor (LEFT, HCENTER or RIGHT). */
	static void drawNumber(int v, int x, int y, int anchor) {
		Metrics m = GameCore.sprites[15];
		String s = String.valueOf(v);
		int width = 0;
		for (int i = 0; i < s.length(); i++)
			width += m.frameWidth(s.charAt(i) - '0');
		x -= (anchor & Graphics.RIGHT) != 0 ? width : (anchor & Graphics.HCENTER) != 0 ? width >> 1 : 0;
		for (int i = 0; i < s.length(); i++) {
			m.drawFrame(GameCore.screenGraphics, s.charAt(i) - '0', x, y, 0, 0, 0);
			x += m.frameWidth(s.charAt(i) - '0');
		}
	}

	/**
	 * Moves cur by (target - cur) * num / den, at least 1 and never past target, so a caller
	 * waiting for == target gets it. 10 toward 0 by 1/2: 5, 2, 1, 0.
	 */
	static int stepToward(int cur, int target, int num, int den) {
		int d = (target - cur) * num / den;
		if (d == 0)
			d = target > cur ? 1 : target < cur ? -1 : 0;
		return cur + d;
	}

	/** stepToward a + b: (y, 400, 1200, 1, 2) slides the combo panel out to 1600. */
	static int stepTowardSum(int cur, int a, int b, int num, int den) {
		return stepToward(cur, a + b, num, den);
	}

	// camera

	/** Sets the camera target. */
	static void setCameraTarget(int x, int y) {
		cameraTargetX = x;
		cameraTargetY = y;
	}

	/** Keeps the camera target inside the map bounds. */
	static void clampCameraTarget() {
		cameraTargetX = clamp(cameraTargetX, bounds[0], bounds[2] - (800 << 8));
		cameraTargetY = clamp(cameraTargetY, bounds[1], bounds[3] - (480 << 8));
	}

	private static int clamp(int v, int lo, int hi) {
		return v > hi ? (hi > lo ? hi : lo) : v < lo ? lo : v;
	}

	/** Camera target: the player's feet at (400, 300) of the view, or the stage anchor. */
	private static void aim() {
		PlayerState f = blocked && anchor != null ? anchor : player;
		// scrollBy pans hold the view until script commands 60 0 or 79
		if (f != null && panCount == 0)
			setCameraTarget(f.posX - (400 << 8), f.posY - (300 << 8));
		if (fixedCameraX >= 0)
			cameraTargetX = fixedCameraX;
		if (fixedCameraY >= 0)
			cameraTargetY = fixedCameraY;
		clampCameraTarget();
	}

	/** Places the camera on its target at once. */
	static void updateCamera() {
		aim();
		cameraX = cameraTargetX;
		cameraY = cameraTargetY;
		clampCamera();
	}

	/** Keeps the view in the map and the camera actor (and so the tile layers) on it. */
	static void clampCamera() {
		if (clampToBounds) {
			cameraX = clamp(cameraX, bounds[0], bounds[2] - (800 << 8));
			cameraY = clamp(cameraY, bounds[1], bounds[3] - (480 << 8));
		}
		if (cameraActor != null) {
			cameraActor.posX = cameraX;
			cameraActor.posY = cameraY;
		}
	}

	/** Script command 85: axis 0 = x, 1 = y, px. */
	static void setMapStart(int axis, int px) {
		bounds[axis & 1] = px << 8;
	}

	static void setMapLimit(int axis, int px) {
		bounds[2 + (axis & 1)] = px << 8;
	}

	/** Script command 60: pans the view; the camera stops following until panCount is 0. */
	static void scrollBy(int dx, int dy) {
		panCount++;
		cameraTargetX += dx;
		cameraTargetY += dy;
		clampCameraTarget();
	}

	/** Moves every actor and the view (script command 70). */
	static void shiftActors(int dx, int dy) {
		moved.count = 0;
		for (int c = 0; cells != null && c < cols; c++)
			for (int r = 0; r < rows; r++) {
				for (int i = 0; i < cells[c][r].count; i++)
					moved.add(cells[c][r].items[i]);
				cells[c][r].count = 0;
			}
		for (int i = 0; i < moved.count; i++) {
			moved.items[i].posX += dx;
			moved.items[i].posY += dy;
			place(moved.items[i]);
		}
		for (int i = 0; extras != null && i < extras.count; i++) {
			extras.items[i].posX += dx;
			extras.items[i].posY += dy;
		}
		cameraX += dx;
		cameraY += dy;
		clampCamera();
	}

	// script hooks

	/** Script command 89 (1): a stage section; the view holds on the anchor, the player stays in it. */
	static void setupStage() {
		blocked = true;
	}

	/** Script command 89 (0): the stage section ends. */
	static void endStage() {
		blocked = false;
		anchor = null;
	}

	/** Script command 7: a non-zero game state freezes everything but the player. */
	static void setGameState(int s) {
		paused = s != 0;
	}

	/** Script command 53: the player goes to the actor with id n (0: the respawn point). */
	static void changeScene(int n) {
		PlayerState a = n != 0 ? getActorById(n) : null;
		player.posX = a != null ? a.posX : GameCore.respawnX;
		player.posY = a != null ? a.posY : GameCore.respawnY;
		firstFrame = true;
	}

	/** The countdown was stopped in time: the alarm ends. */
	static void onCountdownStopped() {
		GameCore.alarmTime = 0;
		GameCore.alarmExpired = false;
	}

	static boolean isSpecialActive() {
		return player != null && player.mode == 6;
	}

	/** No charging while the script holds the player or input is locked. */
	static boolean isEnergyLocked() {
		return locked || player.mode == 30;
	}

	/** The respawn banner shows the second character's frame for types 51 and 88. */
	static boolean isAltSkin() {
		return player.typeId != 50;
	}

	// effects

	private static void spawn(int kind, int x, int y, int vx, int vy, int life, int value) {
		for (int i = 0; slots != null && i < slots.length; i++)
			if (slots[i][0] == 0) {
				int[] e = slots[i];
				e[0] = kind;
				e[1] = x;
				e[2] = y;
				e[3] = vx;
				e[4] = vy;
				e[5] = life;
				e[6] = value;
				return;
			}
	}

	/** n sparks of the given kind flying from (x, y) at up to p * 20 px/s. */
	static void spawnEffect(int x, int y, int kind, int n, int p) {
		for (int s = p * 20 + 1; n-- > 0;)
			spawn(kind, x, y, random.nextInt() % s << 8, -((random.nextInt() & 0x7fff) % s) << 8, 600, 0);
	}

	/** Script command 90: effect id at the actor whose trigger ran the script (or the player). */
	static void spawnEffect(int id) {
		PlayerState a = effectTarget != null ? effectTarget : player;
		spawnEffect(a.posX, a.posY - (a.h << 7), id, 8, 15);
	}

	/** A piece of falling debris. */
	static void spawnDebris(int x, int y) {
		spawn(14, x, y, 0, 100 << 8, 1500, 0);
	}

	/** An explosion at the owner, z above its feet, moving (vx, vy), for life ms; flash: white frame. */
	static void spawnExplosion(PlayerState owner, int vx, int vy, int life, boolean flash, int z) {
		spawn(15, owner.posX, owner.posY - z, vx, vy, life > 0 ? life : 500, 0);
		flashScreen |= flash;
	}

	/** Damage of one hit dealt by the player; the bonus after a special doubles it. */
	private void damage(int d) {
		if (timer > 0 || mode == 5)
			return;
		d = bonusActive ? d << 1 : d;
		hp -= d;
		timer = 400;
		rival = this;
		spawn(11, posX, posY - (h << 8), 0, -(60 << 8), 800, d);
		energy = energy + 20 < 200 ? energy + 20 : 200;
		score += 10;
		if (hp <= 0) {
			setState(5);
			bonus++;
			score += 100;
			if (typeId == 21 && vals[2] >= 0)
				GameCore.startCinematic(vals[2], false);
		}
	}

	/** The player loses d health (scaled by difficulty), unless it is blinking or dead. */
	private static void hurt(int d) {
		PlayerState p = player;
		if (p.timer > 0 || p.mode == 5 || p.mode == 56)
			return;
		health -= GameCore.scaleByMode(d);
		if (health < 0)
			health = 0;
		p.timer = 1000;
		p.setState(4);
		p.velocityX = -p.face * (120 << 8);
	}

	private boolean overlaps(PlayerState o, int reach) {
		int dx = posX - o.posX;
		return (dx < 0 ? -dx : dx) < (w + o.w << 7) + reach && posY - (h << 8) < o.posY && o.posY - (o.h << 8) < posY;
	}

	private static boolean solid(int x, int y) {
		x >>= 8;
		y >>= 8;
		return GameCore.getTile(x < 0 ? -1 : x / 40, y < 0 ? -1 : y / 40) > 0;
	}

	// actor

	/** One tick of this actor. */
	void processAction() {
		int dt = GameCore.timeDelta;
		modeTime += dt;
		if (timer > 0)
			timer -= dt;
		if (paused && typeId < 50)
			return;
		PlayerState p = player;
		switch (typeId) {
		case 10:
		case 11:
		case 14:
		case 15:
			// the owner ages its kind of effects (10 owns every other kind)
			for (int i = 0; slots != null && i < slots.length; i++) {
				int[] e = slots[i];
				if (e[0] != 0 && (e[0] == 11 || e[0] == 14 || e[0] == 15 ? e[0] : 10) == typeId) {
					e[1] += e[3] * dt / 1000;
					e[2] += e[4] * dt / 1000;
					e[4] += e[0] == 11 ? 0 : 3 * dt << 8;
					if ((e[5] -= dt) <= 0)
						e[0] = 0;
				}
			}
			return;
		case 20:
		case 21:
			if (mode == 5) {
				dead = modeTime > 600;
				break;
			}
			if (typeId == 21 && (posX - cameraX >> 8) > -100 && (posX - cameraX >> 8) < 900)
				boss = this;
			int range = typeId == 20 ? vals[2] << 8 : 200 << 8;
			if (posX > homeX + range && face > 0 || posX < homeX - range && face < 0 || velocityX == 0 && modeTime > 200)
				setFacing(-face);
			velocityX = face * ((typeId == 20 ? 60 : 90) << 8);
			if (mode != 1)
				setState(1);
			if (p != null && overlaps(p, 0))
				hurt(vals[1]);
			// the player's attack (mode 2, first 200 ms) or special (mode 6) hits it
			if (p != null && (p.mode == 2 && p.modeTime < 200 && p.face * (posX - p.posX) >= 0 && overlaps(p, 40 << 8)
					|| p.mode == 6 && (posX - cameraX >> 8) > 0 && (posX - cameraX >> 8) < 800))
				damage(p.mode == 6 ? 3 : 1);
			break;
		case 22:
			if (p != null && overlaps(p, 0))
				hurt(vals[0]);
			return;
		case 23:
			if (p != null && vals[0] != 0 && p.posX > posX - (w << 7) && p.posX < posX + (w << 7) && p.posY > posY - (h << 8) && p.posY <= posY) {
				vals[0] = 0;
				effectTarget = this;
				GameCore.respawnX = p.posX;
				GameCore.respawnY = p.posY;
				if (vals[3] >= 0)
					GameCore.startCinematic(vals[3], false);
			}
			return;
		default:
			if (this == p)
				control();
			else if (typeId < 50)
				return;
			else
				velocityX = 0;
		}
		move(dt);
	}

	/** The player's keys, touch buttons (through their keys) and death. */
	private void control() {
		if (health <= 0 && mode != 5) {
			setState(5);
			velocityX = 0;
			// GameCore carries the fade on: hold, respawnPlayer, place at respawnX/Y, fade in
			GameCore.fadeState = 1;
			GameCore.fadeTimer = 0;
			GameCore.fadeOut = false;
			GameCore.fadeDuration = 500;
			GameCore.fadeTarget = 0;
		}
		if (mode == 5 || mode == 56 || mode == 30)
			return;
		if (mode == 26) {
			velocityX = direction == 0 ? -(200 << 8) : direction == 1 ? 200 << 8 : 0;
			if (direction >= 2)
				velocityY = direction == 2 ? -(200 << 8) : 200 << 8;
			return;
		}
		boolean in = controllable && controlEnabled && !locked && mode != 4;
		int mv = in ? (GameCore.isKeyHeld(10) || GameCore.isKeyHeld(3) ? -1 : 0) + (GameCore.isKeyHeld(12) || GameCore.isKeyHeld(4) ? 1 : 0) : 0;
		if (mode != 2 && mode != 6 && mode != 4) {
			velocityX = mv * (220 << 8);
			if (mv != 0)
				setFacing(mv);
		}
		if (in && onGround && (GameCore.isFlagSet(8) || GameCore.isFlagSet(1) || GameCore.isFlagSet(9)))
			velocityY = -(620 << 8);
		if (in && !inputConsumed && mode != 2 && (GameCore.isFlagSet(11) || GameCore.isFlagSet(5) || GameCore.isFlagSet(16))) {
			inputConsumed = true;
			setState(2);
		}
		if (in && energy == 200 && mode != 6 && GameCore.isFlagSet(6)) {
			setState(6);
			energy = 0;
			flashScreen = true;
			bonusTimer = 5000;
			bonusType = 0;
			bonusActive = true;
		}
		if ((mode == 2 || mode == 6 || mode == 4) && modeTime < (mode == 6 ? 800 : 350))
			return;
		int m = !onGround ? 9 : velocityX != 0 ? 1 : 0;
		if (m != mode)
			setState(m);
	}

	/** Gravity (flag 1), tile collision (flag 2), blocking actor and stage bounds. */
	private void move(int dt) {
		int x = posX + velocityX * dt / 1000;
		if (hasFlag(1))
			velocityY = velocityY + (1500 << 8) * dt / 1000 < 900 << 8 ? velocityY + (1500 << 8) * dt / 1000 : 900 << 8;
		int y = posY + velocityY * dt / 1000;
		int side = (w << 7) * (x > posX ? 1 : -1);
		if (hasFlag(2) && (solid(x + side, posY - 256) || solid(x + side, posY - (h << 7)))) {
			x = posX;
			velocityX = 0;
		}
		PlayerState b = blockingActor;
		if (this == player && b != null && b.active && (posX < b.posX) != (x < b.posX))
			x = posX;
		if (this == player && blocked)
			x = clamp(x, cameraX + (20 << 8), cameraX + (780 << 8));
		onGround = false;
		if (hasFlag(2) && velocityY >= 0 && solid(x, y)) {
			y = (y >> 8) / 40 * 40 << 8;
			// A long frame can carry the feet more than a tile into the ground: they stand on its top.
			while (y > posY && solid(x, y - 256))
				y -= 40 << 8;
			velocityY = 0;
			onGround = true;
		} else if (hasFlag(2) && velocityY < 0 && solid(x, y - (h << 8))) {
			y = posY;
			velocityY = 0;
		}
		posX = x;
		posY = y;
	}

	/** Draws this actor (or its effects) at its place in the view. */
	void draw() {
		Graphics g = GameCore.screenGraphics;
		int x = (posX >> 8) - viewX;
		int y = (posY - elevation >> 8) - viewY;
		if (typeId >= 10 && typeId <= 15) {
			for (int i = 0; slots != null && i < slots.length; i++) {
				int[] e = slots[i];
				if (e[0] == 0 || (e[0] == 11 || e[0] == 14 || e[0] == 15 ? e[0] : 10) != typeId)
					continue;
				x = (e[1] >> 8) - viewX;
				y = (e[2] >> 8) - viewY;
				if (e[0] == 11) {
					if (GameCore.sprites[119] != null)
						GameCore.sprites[119].drawText(g, String.valueOf(e[6]), x, y, Graphics.HCENTER | Graphics.BOTTOM);
				} else {
					int s = e[0] == 15 ? e[5] / 20 + 8 : e[0] == 14 ? 10 : 6;
					g.setColor(e[0] == 15 ? 0xff8000 : e[0] == 14 ? 0x808080 : 0xffff40);
					g.fillRect(x - (s >> 1), y - (s >> 1), s, s);
				}
			}
			return;
		}
		if (typeId == 22) {
			g.setColor(0xc02020);
			g.fillRect(x - (w >> 1), y - h, w, h);
		}
		if (typeId < 20 || typeId == 22 || typeId == 23 || typeId == 24 || !hasFlag(8) || mode == 56 || timer > 0 && this == player && (frameCounter & 2) != 0)
			return;
		if (sprite == null && spriteSlot >= 0 && GameCore.sprites[spriteSlot] != null) {
			sprite = new MediaEngine(GameCore.sprites[spriteSlot], 0, 0);
			sprite.setSequence(anim, -1);
		}
		if (sprite != null) {
			sprite.positionX = x;
			sprite.positionY = y;
			sprite.setTransform(face < 0 ? 2 : 0);
			sprite.apply();
		} else {
			g.setColor(typeId >= 50 ? 0x3060ff : 0x30a030);
			g.fillRect(x - (w >> 1), y - h, w, h);
		}
	}

	/**
	 * Enters a state: 0 idle, 1 walk, 2 attack, 4 hurt, 5 dead, 6 special, 9 in the air, 26 moved
	 * by the script in `direction`, 30 held by a script or QTE, 32 back after a respawn (a
	 * blinking idle), 56 hidden while the respawn fade places the player.
	 */
	void setState(int s) {
		if (s == 32) {
			timer = 2000;
			s = 0;
		}
		mode = s;
		modeTime = 0;
		if (s == 26)
			s = 1;
		if (s == 6)
			s = 2;
		if (s == 9)
			s = 2;
		else if (s == 2)
			s = 3;
		if (s <= 5)
			setAnimation(s, s == 3 || s == 5 ? 1 : -1);
	}

	boolean hasState(int s) {
		return mode == s;
	}

	/** Leaves the script's forced move: state s, horizontal speed vx. */
	void endForcedMove(int s, int vx) {
		setState(s);
		velocityX = vx;
	}

	/** Plays sequence anim of the actor's sprite, loops times (-1 for ever). */
	void setAnimation(int anim, int loops) {
		this.anim = anim;
		if (sprite != null)
			sprite.setSequence(anim, loops);
	}

	void addFlag(int f) {
		flags |= f;
	}

	/** Clears flag bits (addFlag sets them). */
	void clearFlag(int f) {
		flags &= ~f;
	}

	boolean hasFlag(int f) {
		return (flags & f) != 0;
	}

	void setFacing(int f) {
		face = f < 0 ? -1 : 1;
		if (this == player)
			facing = face;
	}

	void toggleDirection() {
		setFacing(-face);
	}

	/** Speed in fixed px per second; z >= 0 also sets the height above the feet. */
	void setVelocity(int vx, int vy, int z) {
		velocityX = vx;
		velocityY = vy;
		if (z >= 0)
			elevation = z;
	}

	void snapToGround() {
		posY += getGroundOffset(posX, posY, true);
	}

	/** Distance from y down to the ground at x (up out of solid tiles first if up), 0 if none. */
	int getGroundOffset(int x, int y, boolean up) {
		int n = 0;
		int r = (y >> 8) / 40;
		while (up && n < 40 && solid(x, r * 40 - 1 << 8)) {
			r--;
			n++;
		}
		while (n < 40 && !solid(x, r * 40 << 8)) {
			r++;
			n++;
		}
		return n < 40 ? (r * 40 << 8) - y : 0;
	}

	int getSpan() {
		return w << 8;
	}

	int getHeight() {
		return h << 8;
	}

	/** A hit of strength d from src (script command 83 hurts the player itself). */
	void interact(PlayerState src, int d) {
		if (this == player)
			hurt(d);
		else
			damage(d);
	}

	/** A broken cinematic gives the player back. */
	void onCinematicBreak() {
		if (mode == 30)
			setState(0);
	}

	/** Health was emptied by a script: the death starts at once. */
	void onMeterEmpty() {
		health = 0;
		control();
	}

	void resumeAfterMessages() {
		controllable = true;
		onCinematicBreak();
	}

	/** Its cinematic track ended: it stops and leaves script control. */
	void deactivate() {
		velocityX = velocityY = 0;
		onCinematicBreak();
	}

	boolean isStunned() {
		return mode == 5 || mode == 56;
	}

	void setControllable(boolean b) {
		controllable = b;
	}

	void setValue(int i, int v) {
		if (i >= vals.length) {
			int[] old = vals;
			vals = new int[i + 1];
			System.arraycopy(old, 0, vals, 0, old.length);
		}
		vals[i] = v;
	}

	int getValue(int i) {
		return i < vals.length ? vals[i] : 0;
	}

	/** Places the actor's box, top-left (x, y), in px. */
	void setRect(int x, int y, int rw, int rh) {
		posX = x + (rw >> 1) << 8;
		posY = y + rh << 8;
		w = rw;
		h = rh;
	}
}
