# Generates src/main/resources/: lang (from strings.txt), placeholder PNG images and sprite sheets, silent WAV sounds.
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def make_lang():
    with open(os.path.join(HERE, "strings.txt"), encoding="utf-8") as f:
        lines = f.read().split("\n")
    if lines and lines[-1] == "":
        lines.pop()
    out = struct.pack(">i", len(lines))
    for line in lines:
        b = line.replace("\\n", "\n").encode("utf-8")
        out += struct.pack(">H", len(b)) + b
    write("lang", out)


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def png(w, h, rgb):
    rows = b"".join(b"\0" + b"\0" * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", bytes(rgb))
            + chunk(b"IDAT", zlib.compress(rows))
            + chunk(b"IEND", b""))


IMAGES = [("logo%d" % i, 120, 60) for i in range(5)] \
    + [("gilbu_%d" % i, 100, 80) for i in range(4)] + [("gil", 100, 80)] \
    + [("ticon%d" % i, 32, 32) for i in range(9)] \
    + [("tpanel", 150, 70), ("tText", 176, 18), ("ticon_l", 24, 24), ("ticon_s", 16, 16)]


def make_images():
    for n, (name, w, h) in enumerate(IMAGES):
        rgb = ((n * 97 + 40) % 256, (n * 53 + 120) % 256, (n * 181 + 200) % 256)
        write(name + ".png", png(w, h, rgb))


# Sprite(String) sheets: name, frame count, frame width, height; each frame is its own cell of the sheet
SHEETS = [("frame", 9, 4, 4), ("arrow", 2, 8, 6), ("sarrow", 2, 6, 8)]


def make_sheets():
    for n, (name, count, w, h) in enumerate(SHEETS):
        write(name + ".png", png(w * count, h, (90 + n * 60, 200 - n * 40, 120)))
        sp = bytes([count, w, h]) + b"".join(bytes([k, 0]) for k in range(count)) + b"\0\0\xff\xff"
        write(name + ".sp", sp)


def make_sounds():
    rate, samples = 8000, 800
    data = b"\x80" * samples
    wav = (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVE"
           + b"fmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
           + b"data" + struct.pack("<I", len(data)) + data)
    for i in range(7):
        write("m%d.wav" % i, wav)


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    make_lang()
    make_images()
    make_sheets()
    make_sounds()
