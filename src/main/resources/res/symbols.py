#!/usr/bin/env python3
"""Writes symbols.dat, the manoeuvre symbols SymbolRenderer.drawSymbol draws:  python3 symbols.py

Layout (little-endian, as game.IO.Connection reads it):
  16-byte header, byte 8 = number of symbols
  6 bytes a symbol: key u16, lane s8, mirror u8, record offset u16 (from the end of this table)
  a record: element count, box x0 y0 x1 y1, then per element:
    code (bit 0x10 fill color, 0x40 line color, neither: 3 color bytes B G R follow;
          0x04 filled polygon, low bits 1 arc; 0x20 not mirrored), line width,
    a point list (count, then x y pairs) or an arc (cx cy rx ry inner-rx inner-ry, start/2 end/2)
  All coordinates are percent of the symbol's box.
"""
import math
import os
import struct

FILL = 0x10 | 0x04        # filled polygon in the symbol's color
GREY = 0x04               # filled polygon in its own color (the other road)


def band(a, b, w):
    """A straight band of width w from point a to point b."""
    (x1, y1), (x2, y2) = a, b
    length = math.hypot(x2 - x1, y2 - y1)
    nx, ny = -(y2 - y1) / length * w / 2, (x2 - x1) / length * w / 2
    return [(x1 + nx, y1 + ny), (x2 + nx, y2 + ny), (x2 - nx, y2 - ny), (x1 - nx, y1 - ny)]


def arrow(tail, tip, w=22, head=38):
    """An arrow from tail to tip: shaft width w, head head long and twice w wide."""
    (x1, y1), (x2, y2) = tail, tip
    length = math.hypot(x2 - x1, y2 - y1)
    ux, uy = (x2 - x1) / length, (y2 - y1) / length
    nx, ny = -uy, ux
    bx, by = x2 - ux * head, y2 - uy * head
    return [(x1 + nx * w / 2, y1 + ny * w / 2), (bx + nx * w / 2, by + ny * w / 2), (bx + nx * w, by + ny * w),
            (x2, y2), (bx - nx * w, by - ny * w), (bx - nx * w / 2, by - ny * w / 2), (x1 - nx * w / 2, y1 - ny * w / 2)]


STRAIGHT = [(FILL, arrow((50, 100), (50, 0)))]
TURN = [(FILL, band((66, 100), (66, 30), 22)), (FILL, arrow((77, 41), (2, 41)))]
UTURN = [(FILL, band((66, 100), (66, 9), 22)), (FILL, band((77, 20), (23, 20), 22)), (FILL, arrow((34, 9), (34, 95)))]
RAMP = [(GREY, band((72, 100), (72, 0), 16)), (FILL, arrow((72, 85), (12, 15)))]
FORK = [(FILL, band((50, 100), (50, 55), 22)), (GREY, band((50, 62), (88, 5), 16)), (FILL, arrow((50, 62), (12, 5)))]
SIDE = [(GREY, band((70, 100), (70, 0), 16)), (FILL, arrow((62, 100), (25, 0)))]
LANE = [(FILL, arrow((50, 100), (50, 45), 14, 24))]
FLAG = [(FILL, band((25, 100), (25, 4), 8)), (FILL, [(28, 4), (92, 24), (28, 46)]), ('arc', (25, 96, 16, 4, 0, 0, 0, 180))]

# key, lane, mirror, record
SYMBOLS = [
    (2, 0, 0, STRAIGHT),      # straight on; also what an unknown key draws (the first symbol)
    (17, 0, 0, TURN),         # turn left
    (20, 0, 1, TURN),         # turn right
    (38, 0, 0, UTURN),        # turn back
    (41, 0, 0, RAMP),         # exit left
    (42, 0, 1, RAMP),         # exit right
    (48, 0, 0, FORK),         # fork left
    (49, 0, 1, FORK),         # fork right
    (53, 0, 0, SIDE),         # keep left
    (54, 0, 1, SIDE),         # keep right
    (82, 0, 0, LANE),         # lane arrow beside a roundabout
    (83, 0, 1, LANE),
    (210, 0, 0, FLAG),        # destination
    (308, 0, 0, FLAG),        # destination in the route list
]


def s8(v):
    return struct.pack('b', int(round(v)))


def record(elements):
    xs = [x for code, pts in elements if code != 'arc' for x, y in pts]
    ys = [y for code, pts in elements if code != 'arc' for x, y in pts]
    out = bytes([len(elements)]) + s8(min(xs)) + s8(min(ys)) + s8(max(xs)) + s8(max(ys))
    for code, pts in elements:
        if code == 'arc':
            out += bytes([0x10 | 0x01, 1]) + bytes(pts)
            continue
        out += bytes([code])
        if code & 0x50 == 0:
            out += bytes([0x90, 0x90, 0x90])        # B G R
        pts = pts + pts[:1]                        # fillPolygon does not close the outline itself
        out += bytes([1, len(pts)]) + b''.join(s8(x) + s8(y) for x, y in pts)
    return out


def build():
    offsets = {}
    body = b''
    for key, lane, mirror, elements in SYMBOLS:
        if id(elements) not in offsets:
            offsets[id(elements)] = len(body)
            body += record(elements)
    header = bytearray(16)
    header[8] = len(SYMBOLS)
    table = b''.join(struct.pack('<HbBH', key, lane, mirror, offsets[id(elements)])
                     for key, lane, mirror, elements in SYMBOLS)
    return bytes(header) + table + body


if __name__ == '__main__':
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'symbols.dat'), 'wb') as f:
        f.write(build())
