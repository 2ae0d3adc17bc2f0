#!/usr/bin/env python3
"""Writes the resource packs into src/main/resources from the plain input files under data/.

  python3 data/packs.py           write every pack
  python3 data/packs.py --check   compare with the committed packs instead; exit 1 on a difference

Own packs: /0 (sound MIME types), /1 (math tables), /4 (sounds), /6 (promotion image), /19 (GUI layers, data/gui.txt),
/EN (text tables, data/text.txt). The sprite, font and level packs come from levelpacks.packs(h).
"""
import math
import os
import struct
import sys
import zlib

import levelpacks

DATA = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.normpath(os.path.join(DATA, '..', 'src', 'main', 'resources'))


def u8(*v):
    return bytes(x & 0xff for x in v)


def s16(*v):
    return b''.join(struct.pack('<H', x & 0xffff) for x in v)


def s32(*v):
    return b''.join(struct.pack('<I', x & 0xffffffff) for x in v)


def _tree(desc, vals, pack):
    # object tree (GameCore readObjectTree): descriptor, u8 length or u16 with bit 3, values
    wide = len(vals) > 255
    return u8(desc | (8 if wide else 0)) + (s16(len(vals)) if wide else u8(len(vals))) + pack(*vals)


def tree_bytes(vals):
    return _tree(0x00, vals, u8)


def tree_shorts(vals):
    return _tree(0x11, vals, s16)


def tree_ints(vals):
    return _tree(0x22, vals, s32)


def container(entries):
    """One pack, single segment: s16 N, s16 1, s16 0, (N+1) s32 absolute offsets, entries.
    A non-empty entry is the header byte 0 (raw) and its payload; an empty one has no bytes."""
    entries = [e or b'' for e in entries]
    pos = 6 + 4 * (len(entries) + 1)
    offsets, body = [], []
    for e in entries:
        offsets.append(pos)
        if e:
            body.append(b'\0' + e)
            pos += 1 + len(e)
    offsets.append(pos)
    return s16(len(entries), 1, 0) + s32(*offsets) + b''.join(body)


def lines(name):
    """Non-blank, non-comment lines of an input file."""
    with open(os.path.join(DATA, name), encoding='utf-8') as f:
        return [l.rstrip('\n') for l in f if l.strip() and not l.startswith('#')]


def text_pack():
    """/EN: entry k = text table k (0 common, 1..9 per mode), 1024 strings each. Chunk format read by
    GameCore.readChunk: u16 table id, u16 count, count x u16 byte length, then the UTF-8 bytes."""
    texts = {}
    for l in lines('text.txt'):
        i, s = l.split('=', 1)
        texts[int(i)] = s
    tables = []
    for t in range(10):
        strs = [texts.get((t << 10) + i, str((t << 10) + i)).encode('utf-8') for i in range(1024)]
        tables.append(s16(t, len(strs)) + s16(*[len(s) for s in strs]) + b''.join(strs))
    return tables


# params [5].. of each GUI element type: struct codes of GameCore.parseElement201..209
GUI_FIELDS = {201: 'hhBBBBB', 204: 'hhBBBBBhhh', 205: 'BBBBBBBBhhhhxx', 207: 'b' * 13,
              209: 'BBBBhhhhhBBBBBB'}


def gui_pack():
    """/19: entry L = GUI layer L, elements back to back: u8 type, s16 0, s16 x, s16 y, u8 0, params."""
    layers = {}
    for l in lines('gui.txt'):
        l = l.split('#')[0].split()
        if l[0].startswith('['):
            cur = layers.setdefault(int(l[0][1:-1]), [])
            continue
        t, x, y = (int(v) for v in l[:3])
        fmt = GUI_FIELDS[t]
        vals = [int(v) for v in l[3:]]
        vals += [0] * (len(fmt.replace('x', '')) - len(vals))
        cur.append(struct.pack('<BhhhB', t, 0, x, y, 0) + struct.pack('<' + fmt, *vals))
    return [b''.join(layers.get(i, [])) for i in range(max(layers) + 1)]


def math_pack():
    """/1: entry 0 = square roots (256 x 16*sqrt(i)), entry 1 = sine of a quarter turn in 64 steps
    (65 values, 1.0 = 256), both int[] object trees."""
    return [tree_ints([int(16 * math.sqrt(i) + 0.5) for i in range(256)]),
            tree_ints([int(256 * math.sin(i * math.pi / 128) + 0.5) for i in range(65)])]


def wav(ms, hz):
    """A short 8 kHz 8-bit mono PCM WAV: a quiet square tone of hz (0 = silence)."""
    n = 8 * ms
    pcm = bytes(0x80 if not hz or (i * hz * 2 // 8000) % 2 else 0x90 for i in range(n))
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return b'RIFF' + s32(36 + n) + b'WAVEfmt ' + s32(16) + fmt + b'data' + s32(n) + pcm


def png(w, h, rgb):
    """A flat w x h PNG of one colour (a blank placeholder)."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def sound_pack():
    """/4: 56 sounds (MediaEngine.initAudio(56)); ids below 17 are music (longer), the rest effects."""
    return [wav(200 if i < 17 else 60, 0 if i < 17 else 440 + 20 * i) for i in range(56)]


def all_packs():
    packs = {'/0': [b'audio/x-wav'], '/1': math_pack(), '/4': sound_pack(), '/19': gui_pack(),
             '/EN': text_pack(), '/6': [png(64, 64, (40, 40, 60))]}  # /6: the promotion module's image
    packs.update(levelpacks.packs(sys.modules[__name__]))
    return packs


def main():
    check = '--check' in sys.argv[1:]
    differ = []
    packs = all_packs()
    for path in sorted(packs):
        data = container(packs[path])
        f = os.path.join(OUT, path[1:])
        if check:
            old = open(f, 'rb').read() if os.path.exists(f) else None
            if old != data:
                differ.append(path)
        else:
            os.makedirs(OUT, exist_ok=True)
            with open(f, 'wb') as out:
                out.write(data)
    for p in differ:
        print('differs: ' + p)
    sys.exit(1 if differ else 0)


if __name__ == '__main__':
    main()
