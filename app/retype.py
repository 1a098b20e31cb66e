#!/usr/bin/env python3
"""Swaps the app's type ids 0x01 and 0x04 in what aapt linked.

The code inlines ids of a build that had anim at 0x7f01xxxx and attr at 0x7f04xxxx, but aapt 1
wants attr at 0x01 ("First type is not attr!"). So aapt gets public.xml with the two swapped
(swap_ids), and afterwards the .ap_ (resources.arsc and every compiled XML) and R.java get them
swapped back: whatever type aapt put at 0x04 goes to 0x01 and attr to 0x04.
Only package 0x7f ids change; the framework's (0x01xxxxxx) stay.
"""
import os, re, struct, zipfile

REFS = (1, 2, 7, 8)  # Res_value dataTypes: reference, attribute, dynamic reference, dynamic attribute


def swap(i):
    """0x7f01xxxx <-> 0x7f04xxxx (1 ^ 5 = 4, 4 ^ 5 = 1); other values as they are."""
    return i ^ 0x050000 if i >> 24 == 0x7f and (i >> 16) & 0xff in (1, 4) else i


def swap_ids(text):
    """The same on the hex literals of a text (public.xml, R.java)."""
    return re.sub(r'\b0x7f0([14])(?=[0-9a-fA-F]{4}\b)', lambda m: '0x7f0' + {'1': '4', '4': '1'}[m.group(1)], text)


def u32(b, at):
    b[at:at + 4] = struct.pack('<I', swap(struct.unpack_from('<I', b, at)[0]))


def value(b, at):
    """A Res_value: size u16, res0 u8, dataType u8, data u32."""
    if b[at + 3] in REFS:
        u32(b, at + 4)


def chunks(b, start, end):
    """(offset, type, header size, size) of the chunks from start to end."""
    while start < end:
        kind, head, size = struct.unpack_from('<HHI', b, start)
        yield start, kind, head, size
        start += size


def entries(b, at, head):
    """The entries of a type chunk (0x0201)."""
    count, start = struct.unpack_from('<II', b, at + 12)
    for i in range(count):
        off = struct.unpack_from('<I', b, at + head + 4 * i)[0]
        if off == 0xffffffff:
            continue
        e = at + start + off
        size, flags = struct.unpack_from('<HH', b, e)
        if flags & 1:  # a bag: parent, count, then (name, Res_value) maps
            u32(b, e + 8)
            for m in range(e + size, e + size + 12 * struct.unpack_from('<I', b, e + 12)[0], 12):
                u32(b, m)
                value(b, m + 4)
        else:
            value(b, e + size)


def arsc(b):
    for pkg, kind, head, size in chunks(b, struct.unpack_from('<H', b, 2)[0], len(b)):
        if kind != 0x0200 or struct.unpack_from('<I', b, pkg + 8)[0] != 0x7f:
            continue
        # type names: swap the string offsets of types 1 and 4
        names = pkg + struct.unpack_from('<I', b, pkg + 268)[0]
        o = names + struct.unpack_from('<H', b, names + 2)[0]
        b[o:o + 4], b[o + 12:o + 16] = b[o + 12:o + 16], b[o:o + 4]
        for at, k, h, _ in chunks(b, pkg + head, pkg + size):
            if k in (0x0201, 0x0202) and b[at + 8] in (1, 4):  # type, type spec: the id byte
                b[at + 8] ^= 5
            if k == 0x0201:
                entries(b, at, h)


def xml(b):
    for at, kind, head, size in chunks(b, 8, len(b)):
        if kind == 0x0180:  # resource map: the attribute names' ids
            for i in range(at + head, at + size, 4):
                u32(b, i)
        elif kind == 0x0102:  # start element: attributes of ns, name, raw value, Res_value
            start, asize, count = struct.unpack_from('<HHH', b, at + head + 8)
            for a in range(at + head + start, at + head + start + asize * count, asize):
                value(b, a + 12)
        elif kind == 0x0104:  # CDATA: data, Res_value
            value(b, at + head + 4)


def retype(apk, gen):
    """Swaps the ids in apk (in place, each entry compressed as it was) and the R.java under gen."""
    with zipfile.ZipFile(apk) as z:
        items = [(i, bytearray(z.read(i))) for i in z.infolist()]
    with zipfile.ZipFile(apk, 'w') as z:
        for info, b in items:
            if info.filename == 'resources.arsc':
                arsc(b)
            elif b[:4] == b'\x03\x00\x08\x00':  # a compiled XML
                xml(b)
            out = zipfile.ZipInfo(info.filename, info.date_time)
            out.compress_type, out.external_attr = info.compress_type, info.external_attr
            z.writestr(out, bytes(b))
    for folder, _, files in os.walk(gen):
        for name in files:
            path = os.path.join(folder, name)
            text = open(path, encoding='utf-8').read()
            with open(path, 'w', encoding='utf-8') as f:
                f.write(swap_ids(text))
