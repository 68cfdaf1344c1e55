#!/usr/bin/env python3
"""Writes audio.aut (GAUD), the built-in voice pack AudioPlayer reads from /res/audio.aut.

Layout (little-endian): 48-byte header ("GAUD", 13, 1, version[8] = JAD AppAudioVersion,
format u16 @14 (1 = WAV), table offset u32 @16, entry count u16 @20, body offset u32 @22,
index offset u32 @28, sample count u16 @32, data offset u32 @34, segment length/count u8 @38/39,
samples flag u8 @40); table of 7-byte entries (key u32, 0, body start u16); index of 9-byte
entries (data offset u32, length u24, flags u16); body (sample numbers per entry, running up to
the data); data (the WAV samples one after another).
Run: python3 src/main/resources/res/make_audio.py
"""
import math, os, struct

VERSION = b"00000001"
RATE = 8000


def wav(parts):
    """8-bit mono PCM WAV of (frequency Hz, milliseconds) tones; frequency 0 is silence."""
    pcm = bytearray()
    for freq, ms in parts:
        for i in range(RATE * ms // 1000):
            v = math.sin(2 * math.pi * freq * i / RATE) if freq else 0.0
            pcm.append(int(128 + 90 * v) & 255)
    return (b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt " +
            struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE, 1, 8) + b"data" + struct.pack("<I", len(pcm)) + bytes(pcm))


# Sample 0 has flags 0: AudioPlayer.restart plays it. The others are cached (flags 0x100).
samples = [(wav([(660, 120), (0, 40), (880, 160)]), 0),   # start chime
           (wav([(990, 180)]), 0x100),                      # manoeuvre
           (wav([(520, 90)]), 0x100)]                       # cue
entries = [(3044, [2]), (0x3E0, [2, 2]), (0x3E1, [2]), (996, [1]), (997, [1]), (999, [1])]
# Manoeuvres: symbol type (bits 0-9) with the near distance steps 0-10 (bits 15-26); far ones use 6.
for sym in range(32):
    for esc in range(11):
        entries.append((sym | esc << 15, [1]))

table_off = 48
index_off = table_off + 7 * len(entries)
body_off = index_off + 9 * len(samples)
body = bytearray()
table = bytearray()
for key, seq in entries:
    table += struct.pack("<IBH", key, 0, len(body))
    body += bytes(seq)
data_off = body_off + len(body)
index = bytearray()
data = bytearray()
for sample, flags in samples:
    index += struct.pack("<I", data_off + len(data)) + struct.pack("<I", len(sample))[:3] + struct.pack("<H", flags)
    data += sample
header = bytearray(48)
header[0:6] = b"GAUD" + bytes([13, 1])
header[6:14] = VERSION
struct.pack_into("<HIH", header, 14, 1, table_off, len(entries))
struct.pack_into("<I", header, 22, body_off)
struct.pack_into("<IHI", header, 28, index_off, len(samples), data_off)
here = os.path.dirname(os.path.abspath(__file__))
# The same pack is the voice "en" (8-bit PCM) that the stand-in web server offers for download.
for out in ("audio.aut", "../../../../stubs/server/data/n4adata/audio_00000001/en_pcm8.dat"):
    os.makedirs(os.path.dirname(os.path.join(here, out)), exist_ok=True)
    with open(os.path.join(here, out), "wb") as f:
        f.write(bytes(header) + table + index + body + data)
