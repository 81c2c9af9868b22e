#!/usr/bin/env python3
"""Writes the data files and placeholder images of src/main/resources from tools/data.
Run from anywhere: python3 tools/makeres.py   (standard library only)

Source formats (tools/data/*.txt, UTF-8, '#' starts a comment line):
  strings  one string per line ('\\n' is not used; '#' inside a line is a text line break
           only where the game wraps text, so string files have no comment lines)
  b2 / s2  one row per line, numbers separated by blanks, '-' for an empty row
  b3 / s3  b2 blocks separated by a line '---'
  b4       b3 blocks separated by a line '==='
Binary forms (read by GameView.loadResource / readStrings / readByteArray2..4 / readShortArray2..3):
  every count and length is one signed byte stored 100 below its value;
  a string is its char count n, then n UTF-16 chars, low byte first;
  shorts are little-endian; bytes are signed.
  A whole-file resource (hello, menu_*, help, h0.., gamb, amp, sms_help) starts with a
  big-endian short of the byte count that follows. An entry file (2.dat, mon.i) starts with
  one byte (the entry count), then each entry as a big-endian short length and its bytes.
"""
import os, struct, zlib

TOOLS = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(TOOLS, 'data')
RES = os.path.join(TOOLS, '..', 'src', 'main', 'resources')

def lines(name):
    with open(os.path.join(DATA, name + '.txt'), encoding='utf-8') as f:
        return [l.rstrip('\n') for l in f]

def numlines(name):
    return [l.strip() for l in lines(name) if not l.lstrip().startswith('#') and l.strip() != '']

def count(n):
    assert 0 <= n <= 227, n
    return struct.pack('b', n - 100)

def enc_strings(items):
    out = count(len(items))
    for s in items:
        u = s.encode('utf-16-le')
        assert len(s) <= 127 and len(u) == 2 * len(s), s
        out += struct.pack('b', len(s)) + u
    return out

def rows(ls, fmt):
    out = count(len(ls))
    for l in ls:
        v = [] if l == '-' else [int(x) for x in l.split()]
        assert all(-128 <= x <= 127 for x in v) or fmt != 'b', l
        out += count(len(v)) + b''.join(struct.pack(fmt, x) for x in v)
    return out

def split(ls, sep):
    blocks, cur = [], []
    for l in ls:
        if l == sep:
            blocks.append(cur); cur = []
        else:
            cur.append(l)
    return blocks + [cur]

# Columns that the code reads 100 above the stored value; the sources hold the plain values.
OFFSETS = {'ui_rects': [100] * 4, 'menu_m': [100] * 4, 'menu_u': [0, 100, 100], 'skill_anims': [100]}

def table(kind, name):
    if kind == 'str':
        return enc_strings(lines(name))
    ls = numlines(name)
    off = OFFSETS.get(name)
    if off:
        ls = [l if l in ('-', '---', '===') else ' '.join(
            str(int(v) - (off[i] if i < len(off) else 0)) for i, v in enumerate(l.split())) for l in ls]
    fmt = '<h' if kind[0] == 's' else 'b'
    if kind[1] == '2':
        return rows(ls, fmt)
    if kind[1] == '3':
        bl = split(ls, '---')
        return count(len(bl)) + b''.join(rows(b, fmt) for b in bl)
    bl4 = split(ls, '===')
    return count(len(bl4)) + b''.join(
        count(len(b3)) + b''.join(rows(b, fmt) for b in b3) for b3 in [split(b, '---') for b in bl4])

def whole(data):
    assert len(data) <= 32767
    return struct.pack('>h', len(data)) + data

def entries(datas):
    return struct.pack('b', len(datas)) + b''.join(struct.pack('>h', len(d)) + d for d in datas)

def write(path, data):
    path = os.path.join(RES, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)

def png(w, h, rgb=(128, 128, 128), alpha=0):
    """A blank w x h RGBA PNG of one colour and the given alpha with a faint 1-pixel outline."""
    raw = b''
    for y in range(h):
        raw += b'\0'
        for x in range(w):
            edge = x in (0, w - 1) or y in (0, h - 1)
            raw += bytes(rgb) + bytes([96 if edge else alpha])
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

# The tables of `hello` in the order of GameView.loadData.
HELLO = [('b3', 'map_tiles'), ('b2', 'recipes'), ('b2', 'species'), ('b2', 'skills'),
         ('s3', 'npc_data'), ('str', 'effect_names'), ('str', 'skill_names'),
         ('str', 'element_names'), ('str', 'skill_groups'), ('str', 'pet_names'),
         ('str', 'item_descriptions'), ('str', 'item_names'), ('b2', 'pet_areas'),
         ('b4', 'skill_anims'), ('b2', 'item_stats'), ('s3', 'event_scripts'),
         ('str', 'area_names'), ('b2', 'area_data'), ('str', 'pet_descriptions'),
         ('str', 'status_texts'), ('str', 'quest_texts'), ('b2', 'shop_table')]
# The entries of `2.dat` (GameView.loadDataEntry / readDataSection).
DAT2 = [('str', 'labels'), ('b2', 'ui_rects'), ('b2', 'shop_lists'), ('s2', 'prices'),
        ('b2', 'prize_table'), ('str', 'ending'), ('b3', 'drop_tables'), ('b2', 'level_choices'),
        ('s3', 'ui_layout')]

def main():
    write('hello', whole(b''.join(table(k, n) for k, n in HELLO)))
    write('2.dat', entries([table(k, n) for k, n in DAT2]))
    for n, k in [('menu_m', 's2'), ('menu_u', 's3'), ('menu_a', 'b3'), ('help', 'str'),
                 ('gamb', 'str'), ('amp', 'str')] + [('h%d' % i, 'str') for i in range(7)]:
        write(n, whole(table(k, n)))
    sms = split(lines('sms_help'), '---')
    write('sms_help', whole(count(len(sms)) + b''.join(enc_strings(b) for b in sms)))
    # Images: one line per file or series: "<path> <w> <h> [r g b [alpha]]", a path with {a-b}
    # stands for the numbers a..b. mon.i gets one PNG entry per species.
    for l in numlines('images'):
        p = l.split()
        w, h = int(p[1]), int(p[2])
        col = tuple(int(x) for x in p[3:6]) if len(p) >= 6 else (128, 128, 128)
        alpha = int(p[6]) if len(p) > 6 else 0
        if p[0] == 'mon.i':
            write('mon.i', entries([png(w, h, col, alpha)] * int(p[7])))
        elif '{' in p[0]:
            a, b = p[0][p[0].index('{') + 1:p[0].index('}')].split('-')
            for i in range(int(a), int(b) + 1):
                write(p[0][:p[0].index('{')] + str(i) + p[0][p[0].index('}') + 1:], png(w, h, col, alpha))
        else:
            write(p[0], png(w, h, col, alpha))

main()
