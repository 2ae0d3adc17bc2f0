/*
 * Sprite and bitmap-font data. Every sprite, tileset and font is one Metrics, built by
 * GameCore.createSprite from one pack entry (load), then palettes (loadPalette) and a font's char map.
 *
 * Entry format (given to load(data, 0)), little-endian like GameCore.readShort:
 *   u8  kind          0 = a tile id of a layer is a MODULE (drawModule), else a FRAME (drawFrame)
 *   u8  lineHeight    font line height; 0 = tallest frame
 *   s8  lineSpacing   font gap between lines (initial value of the lineSpacing field)
 *   s8  charSpacing   font extra advance after each glyph
 *   u8  nPalettes >=1, then per palette:  u8 n, n x u32 ARGB colour   (alpha 0 = not drawn)
 *   u16 nModules,      then per module:   u16 w, u16 h, u8 colour index into the selected palette
 *   u16 nFrames,       then per frame:    u8 nParts, per part: u16 module, s16 dx, s16 dy
 *                                          (offsets of the part's top-left from the frame's anchor)
 *   u16 nAnims,        then per anim:     u8 nSteps, per step: u16 frame, u8 duration
 *                                          (duration in MediaEngine ticks; 0 = hold the step)
 * A palette block (loadPalette(i, data), packs /21-/23) is one palette in the same form
 * (u8 n, n x u32), which becomes palette i.
 * Font: frame of a glyph = charMap[char] (short[] of /2 entry 2; -1 or past the end = no glyph).
 * A glyph advances by the right edge of its frame + charSpacing; a space is a glyph frame whose
 * module has a transparent colour. A missing frame, module or anim draws nothing and measures 0;
 * a missing anim has 1 step of 1 tick and no frame.
 *
 * Coordinates are logical 800x480; drawing turns them a quarter onto the 480x800 device:
 * (x, y, w, h) lands at (viewHeight - y - h, x, h, w). Draw flags: 1 flip x, 2 flip y, 4 quarter
 * turn, flips first, all about the anchor (as MediaEngine.drawLayer places frames).
 * A text layout is {n, then per line: end (exclusive), start, width in px}.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Metrics {
	/** Logical size of the current draw target; viewHeight is also the device width of the turn. */
	static int viewWidth = 800;
	static int viewHeight = 480;
	/** Shared temporary pixels (the 50x50 colour tile, line pixels). */
	static int[] scratch = new int[2500];
	private static int[] work;
	private static boolean caching;
	private static char breakChar = '\n';
	/** Layout, line count and pixel height of the text laid out or measured last. */
	static short[] lastBreaks;
	static int lineCount;
	static int lineHeight;
	// drawRegion transform for draw flags 0..7 combined with the device's quarter turn
	private static final int[] TURN = {5, 7, 4, 6, 3, 1, 2, 0};
	private static byte[] d;
	private static int at;
	private static int rx, ry, rw, rh;

	int lineSpacing;
	private int kind, lineH, charSpacing, pal;
	private int[][] pals;
	private int[] mods, box;
	private short[][] frames, anims;
	private short[] charMap;
	private Image[][] cache;
	private boolean direct, glow;

	private static int u8() {
		return d[at++] & 255;
	}

	private static int s16() {
		at += 2;
		return (short) ((d[at - 2] & 255) | d[at - 1] << 8);
	}

	private static int[] readPalette() {
		int[] c = new int[u8()];
		for (int i = 0; i < c.length; i++) {
			c[i] = s16() & 0xFFFF | s16() << 16;
		}
		return c;
	}

	void load(byte[] data, int off) {
		d = data;
		at = off;
		kind = u8();
		lineH = u8();
		lineSpacing = (byte) u8();
		charSpacing = (byte) u8();
		pals = new int[u8()][];
		for (int p = 0; p < pals.length; p++) {
			pals[p] = readPalette();
		}
		mods = new int[(s16() & 0xFFFF) * 3];
		for (int i = 0; i < mods.length; i += 3) {
			mods[i] = s16() & 0xFFFF;
			mods[i + 1] = s16() & 0xFFFF;
			mods[i + 2] = u8();
		}
		frames = new short[s16() & 0xFFFF][];
		box = new int[frames.length * 4];
		int tallest = 1;
		for (int f = 0; f < frames.length; f++) {
			short[] p = frames[f] = new short[u8() * 3];
			int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
			boolean none = true;
			for (int i = 0; i < p.length; i += 3) {
				p[i] = (short) s16();
				p[i + 1] = (short) s16();
				p[i + 2] = (short) s16();
				int m = (p[i] & 0xFFFF) * 3;
				if (m < mods.length) {
					// the frame box is the union of its parts
					int l = p[i + 1], t = p[i + 2], r = l + mods[m], b = t + mods[m + 1];
					if (none || l < x0) x0 = l;
					if (none || t < y0) y0 = t;
					if (none || r > x1) x1 = r;
					if (none || b > y1) y1 = b;
					none = false;
				}
			}
			box[f * 4] = x0;
			box[f * 4 + 1] = y0;
			box[f * 4 + 2] = x1 - x0;
			box[f * 4 + 3] = y1 - y0;
			if (y1 - y0 > tallest) tallest = y1 - y0;
		}
		if (lineH == 0) lineH = tallest;
		anims = new short[s16() & 0xFFFF][];
		for (int a = 0; a < anims.length; a++) {
			short[] s = anims[a] = new short[u8() * 2];
			for (int i = 0; i < s.length; i += 2) {
				s[i] = (short) s16();
				s[i + 1] = (short) u8();
			}
		}
		d = null;
	}

	/** A direct sprite keeps no cached images and draws from its data every time. */
	void setDirect(boolean on) {
		direct = on;
		if (on) cache = null;
	}

	/** Glow keeps the translucent pixels of cached images; without it they are either opaque or clear. */
	void setGlow(boolean on) {
		glow = on;
		for (int p = 0; cache != null && p < cache.length; p++) {
			if (cache[p] != null) buildCache(p, 0, -1, -1);
		}
	}

	static void setCaching(boolean on) {
		caching = on;
	}

	/** Pre-renders frames first..last (-1 = to the end) of palette p as images. */
	void buildCache(int p, int first, int last, int unused) {
		if (cache == null && caching && !direct) cache = new Image[pals.length][];
		if (cache == null || p < 0 || p >= cache.length) return;
		if (cache[p] == null) cache[p] = new Image[frames.length];
		if (last < 0 || last >= frames.length) last = frames.length - 1;
		for (int f = first; f <= last; f++) {
			int[] px = render(p, f);
			if (px != null) {
				for (int i = 0; !glow && i < px.length; i++) {
					px[i] = px[i] < 0 ? px[i] | 0xFF000000 : 0;
				}
				cache[p][f] = Image.createRGBImage(px, box[f * 4 + 2], box[f * 4 + 3], true);
			}
		}
	}

	/** Replaces palette i with a palette block (one palette, see the format above). */
	void loadPalette(int i, byte[] data) {
		if (data == null || data.length == 0) return;
		if (i >= pals.length) {
			int[][] n = new int[i + 1][];
			System.arraycopy(pals, 0, n, 0, pals.length);
			pals = n;
		}
		d = data;
		at = 0;
		pals[i] = readPalette();
		d = null;
		if (cache != null && i < cache.length && cache[i] != null) buildCache(i, 0, -1, -1);
	}

	void setCharMap(short[] map) {
		charMap = map;
	}

	void release() {
		cache = null;
		frames = anims = new short[0][];
		mods = box = new int[0];
	}

	void setPalette(int p) {
		pal = p;
	}

	int getPalette() {
		return pal;
	}

	int kind() {
		return kind;
	}

	private boolean has(int f) {
		return f >= 0 && f < frames.length;
	}

	int originX(int f) {
		return has(f) ? box[f * 4] : 0;
	}

	int originY(int f) {
		return has(f) ? box[f * 4 + 1] : 0;
	}

	int frameWidth(int f) {
		return has(f) ? box[f * 4 + 2] : 0;
	}

	int frameHeight(int f) {
		return has(f) ? box[f * 4 + 3] : 0;
	}

	/** Steps of animation a, at least 1. */
	int getFrameCount(int a) {
		return a >= 0 && a < anims.length && anims[a].length > 0 ? anims[a].length >> 1 : 1;
	}

	int frameTime(int a, int step) {
		return a >= 0 && a < anims.length && step >= 0 && step * 2 < anims[a].length ? anims[a][step * 2 + 1] : 1;
	}

	int frameId(int a, int step) {
		return a >= 0 && a < anims.length && step >= 0 && step * 2 < anims[a].length ? anims[a][step * 2] : -1;
	}

	private int colour(int p, int m) {
		int[] c = pals.length == 0 ? null : pals[p >= 0 && p < pals.length && pals[p] != null ? p : 0];
		return c != null && mods[m + 2] < c.length ? c[mods[m + 2]] : 0;
	}

	/** Frame f of palette p as ARGB pixels of its box, or null when empty. */
	private int[] render(int p, int f) {
		if (!has(f) || box[f * 4 + 2] * box[f * 4 + 3] == 0) return null;
		int w = box[f * 4 + 2];
		int[] px = new int[w * box[f * 4 + 3]];
		short[] parts = frames[f];
		for (int i = 0; i < parts.length; i += 3) {
			int m = (parts[i] & 0xFFFF) * 3, c = m < mods.length ? colour(p, m) : 0;
			if (c >>> 24 == 0) continue;
			int x0 = parts[i + 1] - box[f * 4], y0 = parts[i + 2] - box[f * 4 + 1];
			for (int y = y0; y < y0 + mods[m + 1]; y++) {
				for (int x = x0; x < x0 + mods[m]; x++) {
					px[y * w + x] = c;
				}
			}
		}
		return px;
	}

	/** Places the box (x, y, w, h), relative to an anchor, under the draw flags into rx..rh. */
	private static void place(int flags, int x, int y, int w, int h) {
		if ((flags & 1) != 0) x = -x - w;
		if ((flags & 2) != 0) y = -y - h;
		if ((flags & 4) != 0) {
			int t = x;
			x = -y - h;
			y = t;
			t = w;
			w = h;
			h = t;
		}
		rx = x;
		ry = y;
		rw = w;
		rh = h;
	}

	/** Fills a logical rectangle through the quarter turn; a clear colour draws nothing. */
	private static void fill(Graphics g, int x, int y, int w, int h, int argb) {
		if (argb >>> 24 != 0) {
			g.setColor(argb);
			g.fillRect(viewHeight - y - h, x, h, w);
		}
	}

	/**
	 * Draws frame f with its anchor at (x, y). While a GameCore effect is on, the frame goes through
	 * GameCore's pixel pipeline so the effect applies; otherwise it comes from the cache or is filled.
	 * The last two arguments (a clip size in MediaEngine) are not used by frames.
	 */
	void drawFrame(Graphics g, int f, int x, int y, int flags, int clipWidth, int clipHeight) {
		if (!has(f)) return;
		flags &= 7;
		int w = box[f * 4 + 2], h = box[f * 4 + 3];
		place(flags, box[f * 4], box[f * 4 + 1], w, h);
		int ax = x, ay = y;
		x += rx;
		y += ry;
		if (GameCore.effectFlags != 0) {
			int[] px = render(pal, f);
			if (px != null) GameCore.drawPixelsTransformed(g, px, 0, w, x, y, w, h, true, true, flags, -1, true);
			return;
		}
		Image[] c = cache != null && pal >= 0 && pal < cache.length ? cache[pal] : null;
		if (c != null && c[f] != null) {
			g.drawRegion(c[f], 0, 0, w, h, TURN[flags], viewHeight - y - rh, x, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int old = g.getColor();
		short[] parts = frames[f];
		for (int i = 0; i < parts.length; i += 3) {
			int m = (parts[i] & 0xFFFF) * 3;
			if (m < mods.length) {
				place(flags, parts[i + 1], parts[i + 2], mods[m], mods[m + 1]);
				fill(g, ax + rx, ay + ry, rw, rh, colour(pal, m));
			}
		}
		g.setColor(old);
	}

	/** Draws the frame of step `step` of animation a like drawFrame. */
	void drawAnimFrame(Graphics g, int a, long step, int x, int y, int flags, int clipWidth, int clipHeight) {
		drawFrame(g, frameId(a, (int) step), x, y, flags, clipWidth, clipHeight);
	}

	/** Draws module m with its top-left at (x, y), flipped inside a w x h cell when w, h > 0. */
	void drawModule(Graphics g, int m, int x, int y, int flags, int w, int h) {
		m *= 3;
		if (m < 0 || m >= mods.length) return;
		place(flags, 0, 0, w, h);
		int cx = rx, cy = ry;
		place(flags, 0, 0, mods[m], mods[m + 1]);
		int old = g.getColor();
		fill(g, x + rx - cx, y + ry - cy, rw, rh, colour(pal, m));
		g.setColor(old);
	}

	static int[] scratchBuffer(int[] buf) {
		return buf != null ? buf : scratch;
	}

	/** A work buffer of at least w * h pixels that is never src. */
	static int[] getPixelBuffer(int[] src, int w, int h) {
		if (work == null || work == src || work.length < w * h) work = new int[w * h];
		return work;
	}

	/** src flipped and turned by the draw flags; w, h are the size of the result. */
	static int[] transformPixels(int[] src, int w, int h, int flags, int[] dst) {
		if (dst == null) dst = new int[w * h];
		boolean turn = (flags & 4) != 0;
		int sw = turn ? h : w, sh = turn ? w : h;
		for (int y = 0; y < sh; y++) {
			for (int x = 0; x < sw; x++) {
				int fx = (flags & 1) != 0 ? sw - 1 - x : x, fy = (flags & 2) != 0 ? sh - 1 - y : y;
				dst[turn ? fx * w + sh - 1 - fy : fy * w + fx] = src[y * sw + x];
			}
		}
		return dst;
	}

	/** Text breaks lines at '\n' and at this character. */
	static void setLineBreakChar(char c) {
		breakChar = c;
	}

	int getLineHeight() {
		return lineH > 0 ? lineH : 1;
	}

	int getLineSpacing() {
		return lineSpacing;
	}

	private int glyph(char c) {
		return charMap != null && c < charMap.length ? charMap[c] : -1;
	}

	private int advance(char c) {
		int f = glyph(c);
		return has(f) ? box[f * 4] + box[f * 4 + 2] + charSpacing : 0;
	}

	/** Lays s out in lines of at most maxWidth px (0 = no limit), wrapping after spaces. */
	private short[] layout(String s, int maxWidth) {
		int len = s.length(), n = 0, start = 0, w = 0, space = -1, spaceW = 0;
		short[] r = new short[len * 3 + 4];
		for (int i = 0; i <= len; i++) {
			char c = i < len ? s.charAt(i) : '\n';
			int end = -1, next = 0;
			if (c == '\n' || c == breakChar) {
				end = i;
				next = i + 1;
			} else {
				int a = advance(c);
				if (c != ' ' && maxWidth > 0 && w + a > maxWidth && space >= start) {
					end = next = space + 1;
				} else {
					if (c == ' ') {
						space = i;
						spaceW = w + a;
					}
					w += a;
				}
			}
			if (end >= 0) {
				int lw = end == next ? spaceW : w;
				// trailing spaces do not count for alignment
				for (int k = end; k > start && s.charAt(k - 1) == ' '; k--) {
					lw -= advance(' ');
				}
				r[++n * 3 - 2] = (short) end;
				r[n * 3 - 1] = (short) start;
				r[n * 3] = (short) lw;
				w = end == next ? w - spaceW : 0;
				start = next;
				if (end == next) i--;
			}
		}
		r[0] = (short) n;
		short[] out = new short[n * 3 + 1];
		System.arraycopy(r, 0, out, 0, out.length);
		return out;
	}

	/** Publishes a layout as lastBreaks, lineCount and lineHeight (its height in px). */
	private short[] publish(short[] lines) {
		lastBreaks = lines;
		lineCount = lines[0];
		lineHeight = lineCount * getLineHeight() + (lineCount - 1) * lineSpacing;
		return lines;
	}

	/** The layout of s wrapped to maxWidth px; see the format above. */
	short[] layoutText(String s, int maxWidth, boolean unused) {
		return publish(layout(s, maxWidth));
	}

	/** Measures already wrapped text, or takes its layout when given. */
	void measureText(String s, short[] lines) {
		publish(lines != null ? lines : layout(s, 0));
	}

	/** s with the line-break character inserted where it wraps at maxWidth px. */
	String wrapText(String s, int maxWidth) {
		short[] l = layout(s, maxWidth);
		StringBuffer b = new StringBuffer(s);
		for (int i = l[0] - 1; i > 0; i--) {
			if (l[i * 3 + 2] == l[i * 3 - 2]) b.insert(l[i * 3 - 2], breakChar);
		}
		return b.toString();
	}

	void drawText(Graphics g, String s, int x, int y, int anchor) {
		drawText(g, s, x, y, anchor, 0, s.length());
	}

	/** Draws only characters start..end-1 of s, placed as the whole text would be. */
	void drawText(Graphics g, String s, int x, int y, int anchor, int start, int end) {
		drawLines(g, s, layout(s, 0), x, y, 0, 999, anchor, start, end);
	}

	/**
	 * Draws lines first..first+count-1 of a layout of s (null = s's own lines), anchored as a block.
	 * A spacing of 0 or more replaces lineSpacing.
	 */
	void drawTextLines(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor, int spacing, boolean unused) {
		if (spacing >= 0) lineSpacing = spacing;
		drawLines(g, s, lines != null ? lines : layout(s, 0), x, y, first, count, anchor, 0, s.length());
	}

	private void drawLines(Graphics g, String s, short[] l, int x, int y, int first, int count, int anchor, int from, int to) {
		if (first < 0) first = 0;
		if (count > l[0] - first) count = l[0] - first;
		int step = getLineHeight() + lineSpacing, h = count * step - lineSpacing;
		if ((anchor & Graphics.VCENTER) != 0) y -= h >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0) y -= h;
		for (int i = first * 3 + 1; count-- > 0; i += 3, y += step) {
			int lx = (anchor & Graphics.HCENTER) != 0 ? x - (l[i + 2] >> 1) : (anchor & Graphics.RIGHT) != 0 ? x - l[i + 2] : x;
			for (int k = l[i + 1]; k < l[i] && k < s.length(); k++) {
				if (k >= from && k < to) drawFrame(g, glyph(s.charAt(k)), lx, y, 0, 0, 0);
				lx += advance(s.charAt(k));
			}
		}
	}
}
