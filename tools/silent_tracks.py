#!/usr/bin/env python3
"""Writes the silent placeholder music tracks src/main/resources/music/0.mid .. 9.mid.

MusicPlayer plays /music/<n>.mid as "audio/midi" (MicroEmulator plays audio/midi through
javax.sound.midi). Each file is a format-0 MIDI file with one track that holds nothing but its
end-of-track event, 8 seconds in (1536 ticks at 96 ticks a quarter note, 120 bpm), so a looping
player waits 8 seconds between loops instead of spinning.
Run from anywhere: python3 tools/silent_tracks.py
"""
import os
import struct

TRACKS = 10
TICKS_PER_QUARTER = 96
LENGTH_TICKS = 1536


def varlen(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, (n & 0x7F) | 0x80)
        n >>= 7
    return bytes(out)


def silent_midi():
    events = varlen(LENGTH_TICKS) + b"\xff\x2f\x00"  # end of track
    header = b"MThd" + struct.pack(">IHHH", 6, 0, 1, TICKS_PER_QUARTER)
    track = b"MTrk" + struct.pack(">I", len(events)) + events
    return header + track


def main():
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    folder = os.path.join(root, "src", "main", "resources", "music")
    os.makedirs(folder, exist_ok=True)
    data = silent_midi()
    for n in range(TRACKS):
        with open(os.path.join(folder, "%d.mid" % n), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
