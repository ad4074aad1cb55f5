#!/usr/bin/env python3
"""Stand-in for the app's audio server, which this machine does not have.

Makes the sample tracks that src/main/res/values/arrays.xml names (playlist_files) as short
sine tones in WAV, generated here, and serves them over HTTP on 127.0.0.1 (port 8765 unless
given), the address that the app's setting audio_base_url names by default.
"""
import math, os, struct, sys, tempfile, wave
import xml.etree.ElementTree as ET
from functools import partial
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

RATE = 8000
root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
arrays = ET.parse(os.path.join(root, "src/main/res/values/arrays.xml")).getroot()
files = [item.text for item in arrays.find("string-array[@name='playlist_files']")]
folder = tempfile.mkdtemp(prefix="audio-server-")
for number, name in enumerate(files):
    pitch = 440 * (1 + number / 2)
    with wave.open(os.path.join(folder, name), "wb") as track:
        track.setnchannels(1)
        track.setsampwidth(2)
        track.setframerate(RATE)
        track.writeframes(b"".join(struct.pack("<h", int(12000 * math.sin(2 * math.pi * pitch * i / RATE)))
                                   for i in range(RATE)))
port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
server = ThreadingHTTPServer(("127.0.0.1", port), partial(SimpleHTTPRequestHandler, directory=folder))
print(f"audio server: {', '.join(files)} on http://127.0.0.1:{port}/", flush=True)
server.serve_forever()
