"""Sprite, font and level packs from the plain input files in data/sprites/ and data/levels/.

packs.py calls packs(h) and writes each pack it returns. The input formats are described at the top
of sprites/sprites.txt and levels/9.txt; the entry bytes follow src/main/java/Metrics.java (sprites,
fonts, palette parts), src/main/java/PlayerState.java (level records) and GameCore's
loadCinematicData (scripts).
"""
import os
import re

# Every palette after the first is the first with its colour channels rotated, so boxes differ.
def rotate(c, p):
    a, r, g, b = c >> 24 & 255, c >> 16 & 255, c >> 8 & 255, c & 255
    for _ in range(p):
        r, g, b = g, b, r
    return a << 24 | r << 16 | g << 8 | b

def span(s):
    """'3' -> [3], '2-5' -> [2..5], '1,4' -> [1, 4]"""
    out = []
    for part in s.split(','):
        a, _, b = part.partition('-')
        out += range(int(a), int(b or a) + 1)
    return out

def size(s):
    w, h = s.split('x')
    return int(w), int(h)

def lines(path):
    for line in open(path, encoding='utf-8'):
        line = line.split('#')[0].split()
        if line:
            yield line

def sprite(h, o):
    """One Metrics entry from the options of a sprite line (the format at the top of Metrics.java)."""
    cols = [int(c, 16) for c in o.get('col', 'FF8890A0').split(',')]
    pal = int(o.get('pal', 1))
    out = h.u8(*[int(o.get(k, d)) for k, d in (('kind', 1), ('line', 0), ('gap', 0), ('sp', 0))], pal)
    for p in range(pal):
        out += h.u8(len(cols)) + b''.join(h.s32(rotate(c, p)) for c in cols)
    mods, frames = [], []
    if 'font' in o:  # frame 0 = space (transparent box), frame 1 = glyph box, both top-left anchored
        w, hh = size(o['font'])
        mods = [(w, hh, 0), (w, hh, 1)]
        frames = [(0, 0, 0), (1, 0, 0)]
    elif 'tiles' in o:  # tileset: module m is a 40x40 tile of colour m, frame m shows it
        mods = [(40, 40, m % len(cols)) for m in range(int(o['tiles']))]
        frames = [(m, 0, 0) for m in range(len(mods))]
    else:  # frame f shows module f, a box of the default size or of the size an fr= option gives it
        sizes = [size(o.get('box', '48x48'))] * int(o.get('frames', 1))
        offs = {}  # fr=I-J:WxH+X+Y: frames I..J have their top-left at X,Y from the anchor, whatever at= says
        for fr in o.get('fr', []):
            ids, _, wh = fr.partition(':')
            wh, *xy = re.split(r'(?=[+-])', wh)
            for f in span(ids):
                sizes += [sizes[0]] * (f + 1 - len(sizes))
                sizes[f] = size(wh)
                offs[f] = [int(v) for v in xy]
        at = o.get('at', 'tl')
        for f, (w, hh) in enumerate(sizes):
            dx, dy = offs.get(f) or {'tl': (0, 0), 'bc': (-(w // 2), -hh), 'c': (-(w // 2), -(hh // 2))}[at]
            frames.append((len(mods), dx, dy))
            mods.append((w, hh, 0))
    out += h.s16(len(mods)) + b''.join(h.s16(w, hh) + h.u8(c) for w, hh, c in mods)
    out += h.s16(len(frames)) + b''.join(h.u8(1) + h.s16(m, dx, dy) for m, dx, dy in frames)
    anims = int(o.get('anims', 1))  # anim a = one step of frame a (or a wrapped into the frames)
    out += h.s16(anims) + b''.join(h.u8(1) + h.s16(a % len(frames)) + h.u8(4) for a in range(anims))
    return out

def sprite_packs(h):
    """data/sprites/sprites.txt: 'pack entries key=value ...'; later lines override earlier ones."""
    packs = {}
    for line in lines(os.path.join(h.DATA, 'sprites', 'sprites.txt')):
        pack, ids, opts = line[0], span(line[1]), line[2:]
        entries = packs.setdefault(pack, {})
        for e in ids:
            o = dict(entries.get(e) or {})
            if 'fr' in o:
                o['fr'] = list(o['fr'])
            for kv in opts:
                k, _, v = kv.partition('=')
                if k == 'fr':
                    o.setdefault('fr', []).append(v)
                else:
                    o[k] = v
            entries[e] = None if 'empty' in o else o
    out = {}
    for pack, entries in sorted(packs.items()):
        out[pack] = [None] * (max(entries) + 1)
        for e, o in sorted(entries.items()):
            if o is None:
                continue
            if 'part' in o:  # a palette block for loadPalette: u8 n, n x u32
                cols = [int(c, 16) for c in o['part'].split(',')]
                out[pack][e] = h.u8(len(cols)) + b''.join(h.s32(c) for c in cols)
            elif 'charmap' in o:  # short[] char code -> glyph frame: space 0, printable 1, else -1
                out[pack][e] = h.tree_shorts([0 if c == 32 else 1 if 32 < c < 127 or c > 160 else -1 for c in range(256)])
            else:
                out[pack][e] = sprite(h, o)
    return out

# Argument bytes of each script command, as GameCore.updateCinematic reads them: a count of s16, or 'i'
# for one s32.
ARGS = {11: 2, 12: 2, 21: 2, 53: 2, 22: 1, 23: 'i', 24: 'i', 31: 2, 32: 1, 34: 2, 35: 3, 36: 4, 37: 1, 38: 2,
        39: 3, 50: 2, 51: 3, 52: 2, 54: 2, 56: 2, 57: 1, 58: 1, 59: 1, 60: 1, 61: 1, 62: 3, 63: 5, 64: 4,
        65: 3, 66: 3}

def command(h, words):
    cmd, args = int(words[0]), [int(a) for a in words[1:]]
    n = ARGS[cmd]
    if n == 'i':
        assert len(args) == 1, words
        return h.u8(cmd) + h.s32(args[0])
    assert len(args) == n, words
    return h.u8(cmd) + h.s16(*args)

def level(h, path):
    """One level pack (entries 0..10) from a data/levels/<pack>.txt file."""
    w = ht = 0
    layers = [{}, {}, {}]
    recs, cins = b'', []
    for line in lines(path):
        op, a = line[0], line[1:]
        if op == 'map':
            w, ht = int(a[0]), int(a[1])
        elif op == 'tiles':  # layer, columns, rows, tile value
            for x in span(a[1]):
                for y in span(a[2]):
                    layers[int(a[0])][x, y] = int(a[3])
        elif op == 'rec':  # type x y id params...
            v = [int(x) for x in a]
            recs += h.u8(v[0]) + h.s16(*v[1:4]) + h.u8(len(v) - 4) + h.s16(*v[4:])
        elif op == 'cin':
            cins.append([])
        elif op == 'track':  # type flags actor
            cins[-1].append(([int(x) for x in a], []))
        elif op == 'at':  # time, then commands separated by ';'
            cmds = [c.split() for c in ' '.join(a[1:]).split(';')]
            step = h.s16(int(a[0])) + h.u8(len(cmds)) + b''.join(command(h, c) for c in cmds)
            cins[-1][-1][1].append(step)
    tracks = [t for c in cins for t in c]
    cin = h.u8(len(cins)) + bytes(len(c) for c in cins)
    cin += b''.join(h.u8(t[0], t[1]) + h.s16(t[2]) + h.s16(len(b''.join(s))) for t, s in tracks)
    cin += b''.join(b''.join(s) for t, s in tracks)
    out = [recs, cin]
    for tiles in layers:
        out += [h.s16(w, ht), h.s16(*[tiles.get((i % w, i // w), -1) for i in range(w * ht)]), bytes(w * ht)]
    return out

def packs(h):
    out = sprite_packs(h)
    d = os.path.join(h.DATA, 'levels')
    for name in sorted(os.listdir(d)):
        if name.endswith('.txt'):
            out['/' + name[:-4]] = level(h, os.path.join(d, name))
    return out
