#!/usr/bin/env python3
"""Pack the program's data files src/main/resources/1., 3., 5., 6. and 7.

Inputs are the plain files in tools/res/ (texts, sheet frame lists, the font palette).
Run from anywhere: python3 tools/pack.py   (--check: compare instead of writing; exit 1 on a
difference). Python 3 standard library only; the output depends on nothing but the inputs.

Archive file /N. holds resource ids N*1024 + index (ResourceArchive.readHeader): a first byte
(bit 0 set: entry sizes take 4 bytes, else 2), a big-endian char entry count, the entry sizes,
one flag byte per entry, an int total length and the entries back to back.

Sheet entry (ResourceLoader.decodeSprites): char index of the sheet's PNG entry in the same
archive, a byte (unused), short 4 + length of the frame table, char field mask (0: all ten fields
present, 2 bytes each), char frame count, then the frame table: ten columns of big-endian shorts,
one per frame, in the order originX, originY, regionX, regionY, width, height, sheetX, sheetY,
frameIndex, duration (SpriteFrame.loadFromArray). The PNG: 1-bit palette, one transparent colour,
stored (uncompressed) deflate blocks.

Text entry (TextBundle): char count, then each text as writeUTF writes it (char byte length,
then the bytes).

A font entry is empty: with no glyph data decodeSprites answers null and TextFont draws with the
system font.
"""

import os
import re
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, 'tools', 'res')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
SHEET_WIDTH = 384  # frames are laid out in rows no wider than this


def lines(name):
    """Yield the non-blank, non-comment lines of tools/res/<name>."""
    with open(os.path.join(RES, name), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n').rstrip()
            if line and not line.startswith('#'):
                yield line


def text_entry(name):
    """A text bundle: 'INDEX TEXT' lines; unlisted indexes up to the highest are empty."""
    texts = {}
    for line in lines(name):
        m = re.match(r'(\d+)(?: (.*))?$', line)
        if not m:
            sys.exit('%s: bad line: %r' % (name, line))
        index = int(m.group(1))
        if index in texts:
            sys.exit('%s: index %d given twice' % (name, index))
        text = (m.group(2) or '').replace('\\n', '\n')
        if any(not 0 < ord(c) < 0x10000 for c in text):
            sys.exit('%s: index %d: character writeUTF cannot hold' % (name, index))
        texts[index] = text
    count = max(texts) + 1
    out = struct.pack('>H', count)
    for i in range(count):
        data = texts.get(i, '').encode('utf-8')
        out += struct.pack('>H', len(data)) + data
    return out


def frames(name):
    """Frames (width, height, originX, originY) of a sheet, from 'FRAMES W H OX OY what' lines."""
    result = []
    for line in lines(name):
        m = re.match(r'(\d+)(?:-(\d+))?\s+(\d+)\s+(\d+)\s+(-?\d+)\s+(-?\d+)(\s|$)', line)
        if not m:
            sys.exit('%s: bad line: %r' % (name, line))
        first = int(m.group(1))
        last = int(m.group(2) or first)
        if first != len(result) or last < first:
            sys.exit('%s: frames must run on from %d: %r' % (name, len(result), line))
        result += [tuple(int(v) for v in m.group(3, 4, 5, 6))] * (last - first + 1)
    return result


def layout(sheet):
    """Place frames left to right in rows; answer their regions and the image size."""
    regions = []
    x = y = row = width = 0
    for w, h, ox, oy in sheet:
        if x > 0 and x + w > SHEET_WIDTH:
            x, y, row = 0, y + row, 0
        regions.append((x, y))
        x += w
        row = max(row, h)
        width = max(width, x)
    return regions, width, y + row


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(width, height):
    """A fully transparent image: 1-bit palette, stored deflate blocks."""
    raw = (b'\0' + bytes((width + 7) // 8)) * height  # filter 0, then all pixels index 0
    stream = b'\x78\x01'
    for start in range(0, len(raw), 0xffff):
        block = raw[start:start + 0xffff]
        last = 1 if start + 0xffff >= len(raw) else 0
        stream += struct.pack('<BHH', last, len(block), len(block) ^ 0xffff) + block
    stream += struct.pack('>I', zlib.adler32(raw))
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 1, 3, 0, 0, 0))
            + chunk(b'PLTE', b'\0\0\0')
            + chunk(b'tRNS', b'\0')
            + chunk(b'IDAT', stream)
            + chunk(b'IEND', b''))


def sheet_entries(name, image_index):
    """The sheet entry and its PNG entry."""
    sheet = frames(name)
    regions, width, height = layout(sheet)
    columns = [
        [f[2] for f in sheet], [f[3] for f in sheet],      # originX, originY
        [r[0] for r in regions], [r[1] for r in regions],  # regionX, regionY
        [f[0] for f in sheet], [f[1] for f in sheet],      # width, height
    ] + [[0] * len(sheet)] * 4                             # sheetX, sheetY, frameIndex, duration
    table = b''.join(struct.pack('>%dh' % len(sheet), *c) for c in columns)
    entry = struct.pack('>HBhHH', image_index, 0, len(table) + 4, 0, len(sheet)) + table
    return [entry, png(width, height)]


def palette(name):
    data = bytes(int(v, 16) for line in lines(name) for v in line.split())
    if len(data) % 3:
        sys.exit('%s: not whole RGB triples' % name)
    return data


def archive(entries):
    sizes = [len(e) for e in entries]
    wide = max(sizes) > 0xffff
    return (bytes([1 if wide else 0]) + struct.pack('>H', len(entries))
            + b''.join(struct.pack('>I' if wide else '>H', s) for s in sizes)
            + bytes(len(entries))
            + struct.pack('>I', sum(sizes)) + b''.join(entries))


def archives():
    return {
        # 1024-1026 fonts (empty), 1027-1030 unused, 1031 palette of font 3
        '1.': archive([b''] * 7 + [palette('1031.txt')]),
        # 3072 splash sheet, 3073 its image
        '3.': archive(sheet_entries('3072.txt', 1)),
        # 5120 help, about and legend texts, 5121 game texts, 5122 menu and key texts
        '5.': archive([text_entry('5120.txt'), text_entry('5121.txt'), text_entry('5122.txt')]),
        # 6144 board sheet, 6145 its image
        '6.': archive(sheet_entries('6144.txt', 1)),
        # 7168 ending animation, 7169 its image
        '7.': archive(sheet_entries('7168.txt', 1)),
    }


def main():
    check = sys.argv[1:] == ['--check']
    differ = False
    for name, data in sorted(archives().items()):
        path = os.path.join(OUT, name)
        if check:
            with open(path, 'rb') as f:
                if f.read() != data:
                    print('differs: ' + path)
                    differ = True
        else:
            os.makedirs(OUT, exist_ok=True)
            with open(path, 'wb') as f:
                f.write(data)
            print('wrote %s (%d bytes)' % (path, len(data)))
    sys.exit(1 if differ else 0)


if __name__ == '__main__':
    main()
