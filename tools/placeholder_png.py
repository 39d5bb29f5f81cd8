#!/usr/bin/env python3
"""Writes plain placeholder art: one solid-colour PNG each.
Usage: placeholder_png.py RRGGBB WIDTH HEIGHT path/to/name.png [more paths...]"""
import struct, sys, zlib

colour, w, h = bytes.fromhex(sys.argv[1]), int(sys.argv[2]), int(sys.argv[3])
raw = b''.join(b'\x00' + colour * w for _ in range(h))
def chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
for path in sys.argv[4:]:
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))
