# Generates src/main/resources/: lang (from strings.txt), placeholder PNG images and sprite sheets, silent WAV sounds,
# the game tables (tables), the first mission's map (map0), the unit sprites (mov.fr, <n>.png, <n>.pl, <n>.spr) and the
# event scripts (world.e, ev0).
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


def sheet(w, h, colours, border=0):
    """one w x h cell per colour, side by side; with border > 0 only a frame that wide, the inside transparent"""
    rows = b""
    for y in range(h):
        row = bytearray(b"\0")
        for k in range(len(colours)):
            for x in range(w):
                edge = not border or min(x, y, w - 1 - x, h - 1 - y) < border
                row.append(k + 1 if edge else 0)
        rows += bytes(row)
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", w * len(colours), h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", bytes(3) + b"".join(bytes(c) for c in colours))
            + chunk(b"tRNS", b"\0")
            + chunk(b"IDAT", zlib.compress(rows))
            + chunk(b"IEND", b""))


# Sprite(String) sheets that BattleScreen loads, one flat colour a frame: name, frame width, height, colours, border
BATTLE_SHEETS = [
    ("tiles", 24, 24, [(150, 190, 90), (30, 100, 40), (150, 120, 70), (50, 90, 200)], 0),  # frame = TileData.variant
    ("cursor", 24, 24, [(255, 230, 0), (255, 255, 255)], 2),
    ("cards", 14, 14, [(200, 200, 200), (160, 120, 60), (120, 120, 120)] + [(90, 90, 90)] * 7 + [(220, 60, 60)], 0),  # weaponIcons, by weapon category
    ("icons", 14, 14, [(80, 160, 220), (220, 180, 60)], 0),  # skillIcons, by ItemTemplate image index
    ("backdrop", 16, 8, [(70, 110, 90)] * 4, 0),  # DuelScreen's corner tabs, frames 0 and 3
    ("miss", 30, 10, [(255, 255, 255)], 0),  # the "miss" label MoveTask lets float up
    ("bar", 16, 16, [(57, 89, 89)] * 2, 0),  # actionPanel: StatsScreen's rows are at least its height
]

# single images: life and ap icons before the bars, the mark under the selected unit, DuelScreen's three icons,
# KitMenu's two tabs and four labels, ChoiceMenu's bar, portraits face<kind>
SINGLES = [("life", 9, 9), ("ap", 9, 9), ("done", 24, 4), ("atc", 39, 13), ("kitbag", 80, 16), ("kitbagText", 48, 48),
           ("macbar0", 8, 20), ("macbar1", 8, 20), ("mac", 20, 20), ("face1", 32, 32), ("face2", 32, 32), ("face3", 32, 32)]


def make_battle_images():
    for name, w, h, colours, border in BATTLE_SHEETS:
        write(name + ".png", sheet(w, h, colours, border))
        write(name + ".sp", bytes([len(colours), w, h]) + b"".join(bytes([k, 0]) for k in range(len(colours))) + b"\0\0\xff\xff")
    for n, (name, w, h) in enumerate(SINGLES):
        write(name + ".png", png(w, h, ((n * 71 + 90) % 256, (n * 37 + 150) % 256, (n * 113 + 60) % 256)))


# Unit sprites. ImageCache.images[n] is <n>.png (200 + n its mirror); image 0 takes palette <slot>.pl when
# BattleScreen.selectedSlot is not 0. mov.fr pieces: x, y, w, h, image. A .spr: byte frame count, per frame
# byte piece count and 4 bytes a piece (piece index short, dx, dy from the cell's bottom centre); byte sequence
# count, per sequence byte pair count, byte id, byte hit frame (-1 none), pairs (frame, delay).
UNIT_COLOURS = [(210, 50, 40), (90, 90, 90)]  # race 0 (our side), race 1 (the enemy): image 0 and 1
PIECES = [(0, 0, 20, 20, 0), (0, 0, 20, 20, 1), (0, 0, 16, 16, 2), (0, 0, 8, 8, 2)]


def spr(frames, sequences):
    out = bytes([len(frames)])
    for pieces in frames:
        out += bytes([len(pieces)]) + b"".join(struct.pack(">Hbb", p, dx, dy) for p, dx, dy in pieces)
    out += bytes([len(sequences)])
    for sid, hit, pairs in sequences:
        out += struct.pack(">Bbb", len(pairs), sid, hit) + b"".join(bytes(p) for p in pairs)
    return out


def make_unit_sprites():
    for i, rgb in enumerate(UNIT_COLOURS):
        write("%d.png" % i, png(20, 20, rgb))
        write("%d.png" % (200 + i), png(20, 20, rgb))
    write("2.png", png(16, 16, (255, 220, 0)))
    # ImageCache.loadLevelImages loads images 11 and 12 with every map
    for i in (11, 12):
        write("%d.png" % i, png(20, 20, (90, 90, 90)))
    for slot in range(1, 5):
        write("%d.pl" % slot, bytes((210 - slot * 40, 50 + slot * 30, 40 + slot * 30)))
    write("mov.fr", b"".join(bytes(p) for p in PIECES))
    # sequence ids as SpriteAnimation.mapAction asks them: 0 idle, 1 walk, 2..11 attacks by weapon type, 12 hit
    seqs = [(0, -1, [(0, 10)]), (1, -1, [(1, 2), (0, 2)])] + [(k, 0, [(1, 3), (0, 3)]) for k in range(2, 12)] \
        + [(12, -1, [(1, 2), (0, 2)])]
    # 100 + race plain units; 200 + race elite ones and side 2's copies (Player's constructor)
    for race in range(len(UNIT_COLOURS)):
        for base in (100, 200):
            write("%d.spr" % (base + race), spr([[(race, -10, -22)], [(race, -10, -24)]], seqs))
    # effects: SpriteAnimation.create(x, y, id) plays sequence id 13..22 once
    write("99.spr", spr([[(2, -8, -20)], [(3, -4, -16)]], [(k, -1, [(0, 2), (1, 2)]) for k in range(13, 23)]))


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def table(records):
    return bytes([len(records)]) + b"".join(records)


def b(*values):
    return struct.pack(">%db" % len(values), *values)


# the string pool Item.read indexes: unit names, then their classes
ITEM_STRINGS = ["Сержант Петров", "Рядовой Иванов", "Ефрейтор Ганс", "Солдат Фриц", "Стрелок", "Штурмовик", "Пулемётчик"]
# Item: id, name index, hint index, kind (face<kind>), level (0 plain, 1 elite)
ITEMS = [(0, 0, 4, 1, 0), (1, 1, 5, 2, 0), (2, 2, 6, 3, 0), (3, 3, 5, 2, 0)]
# by Item id: life (maxLife) and stats 0..10: armour, evasion, move, tonnage, view, melee, shooting,
# accuracy, reaction, max action points, action points a turn
UNIT_STATS = [(0, 100, [5, 10, 4, 10, 5, 10, 25, 30, 15, 6, 2]), (1, 120, [8, 15, 5, 10, 4, 25, 10, 20, 20, 6, 2]),
              (2, 90, [5, 5, 3, 12, 5, 10, 25, 25, 10, 6, 2]), (3, 100, [5, 10, 4, 10, 4, 20, 10, 20, 15, 6, 2])]
# UnitInfo (Weapon.create id): id, category, name, description, level, apCost, requiredLevel (unit level needed),
# price, power, defense, primary bytes (damage, hit, shots, weight, min range, max range, ammo, crit, damage a level,
# 0, 0, 0) or secondary bytes (stat, bonus, heal/10, gold lo/100, gold hi/100, action points), flags
WEAPONS = [(0, 0, "Штык", "Удар штыком в ближнем бою.", 1, 2, 1, 50, -1, 0, [35, 60, 1, 1, 1, 1, -1, 10, 3, 0, 0, 0], 0),
           (1, 1, "Винтовка", "Трёхлинейка образца 1891 года.", 1, 3, 1, 200, -1, 0, [30, 70, 1, 4, 2, 5, 10, 15, 3, 0, 0, 0], 0),
           (2, 2, "Пулемёт", "Ручной пулемёт, три выстрела за ход.", 1, 4, 1, 400, -1, 0, [15, 50, 3, 8, 1, 4, 30, 5, 2, 0, 0, 0], 0),
           (3, 10, "Аптечка", "Восстанавливает 30 здоровья.", 2, 2, 1, 100, -1, 0, [0, 0, 3, 0, 0, 0], 0),
           (4, 1, "Снайперская винтовка", "Бьёт далеко и метко. Нужен 3-й уровень.", 1, 3, 3, 600, -1, 0, [40, 90, 1, 2, 3, 7, 5, 30, 4, 0, 0, 0], 0)]
# UnitInfo.cacheBytes lists (id, bytes); ItemType (id = mission, list id, name): what the mission's store sells
LISTS = [(0, [0, 1, 2, 3, 4])]
# ItemType 0..4 are also the base's places (BattleScreen mode 20; cursor at ItemType.VALUES): ItemType.NAMES names
# 0..3, the table names 4, the way on to the next mission
ITEM_TYPES = [(0, 0, "Склад"), (1, 0, "Арсенал"), (2, 0, "Учения"), (3, 0, "Сохранение"), (4, 0, "В бой")]
# ItemTemplate: id, image, name, description, apCost, power (level it comes at), weight (skill level), defense
# (stat it raises), speed (by how much), range, durability, value (bonuses to shots, hit, crit), healPower (heals ten times it), rank, tier,
# rarity, flags, weapon categories it is for (with flag 4)
TEMPLATES = [(0, 0, "Марш-бросок", "+1 к ходу.", 0, 2, 1, 2, 1, 0, 0, 0, 0, 0, 0, 1, 0, []),
             (1, 1, "Меткий глаз", "+10 к попаданию и +5 к критическому удару из винтовки и пулемёта.", 0, 3, 1, -1, 0, 0, 10, 5, 0, 0, 0, 1, 1 << 4, [1, 2]),
             (2, 2, "Перевязка", "Боец восстанавливает 20 здоровья за 2 ОД.", 2, 1, 1, -1, 0, 0, 0, 0, 2, 0, 0, 1, 0, [])]
# Trait (race): id, flags (bit n: may use weapon category n), move kind (TileData cost column), skill ids, name
TRAITS = [(0, 1 << 0 | 1 << 1 | 1 << 2 | 1 << 10, 0, [0, 1, 2], "Красная армия"),
          (1, 1 << 0 | 1 << 1 | 1 << 2 | 1 << 10, 0, [], "Вермахт")]
# TileData.tileTables[group]: defense, evasion, depth (AI value), move cost for move kind 0 (foot), 1 (vehicle)
TILE_TABLES = [[0, 0, 0, 1, 1], [10, 20, 4, 2, 4], [5, 10, 6, 3, 99], [0, 0, 0, 99, 99]]  # plain, forest, hill, water
# TileData: id, group, layer, variant (frame of tiles.sp); no extra data
TILES = [(0, 0, 0, 0), (1, 1, 0, 1), (2, 2, 0, 2), (3, 3, 0, 3)]


def make_tables():
    out = bytes([len(ITEM_STRINGS)]) + b"".join(utf(s) for s in ITEM_STRINGS)
    out += table([b(*r) for r in ITEMS])
    out += table([b(i) + struct.pack(">h", life) + b(*s) for i, life, s in UNIT_STATS])
    recs = []
    for i, cat, name, desc, level, rarity, rng, price, power, defense, data, flags in WEAPONS:
        recs.append(b(i, cat) + utf(name) + utf(desc) + b(level, rarity, rng) + struct.pack(">h", price)
                    + b(power, defense, 0 if len(data) == 12 else 1) + b(*data) + b(flags))
    out += table(recs)
    out += table([b(i, len(ids)) + b(*ids) for i, ids in LISTS])
    out += table([b(i, lst) + utf(name) for i, lst, name in ITEM_TYPES])
    out += table([b(t[0], t[1]) + utf(t[2]) + utf(t[3]) + b(*t[4:16]) + struct.pack(">i", t[16]) + b(len(t[17]), *t[17])
                  for t in TEMPLATES])
    out += table([b(i, 0) + struct.pack(">h", flags) + b(kind, len(ids), *ids) + utf(name) for i, flags, kind, ids, name in TRAITS])
    out += table([b(g, len(t), *t) for g, t in enumerate(TILE_TABLES)])
    out += table([b(i, g, layer, v, 0) for i, g, layer, v in TILES])
    write("tables", out)


# map<N>: byte cols, rows, layer count, tile ids [layer][y][x], byte unit count, per unit byte Item id, race, side, x, y,
# card count, the cards (UnitInfo ids). "." plain, "F" forest, "H" hill, "W" water
MAP0 = [".....FF.....",
        ".F...FF..H..",
        ".F.......HH.",
        "...WWW......",
        "...WWW..FF..",
        "........FF..",
        ".HH....WW...",
        ".H.....WW...",
        "....FF......",
        "....FF...H..",
        ".........H..",
        "............"]
MAP0_UNITS = [(0, 0, 0, 2, 10, 1, 1), (1, 0, 0, 3, 9, 2, 0, 3), (2, 1, 1, 9, 2, 1, 2), (3, 1, 1, 8, 1, 1, 0)]


def make_maps():
    ids = {".": 0, "F": 1, "H": 2, "W": 3}
    out = bytes([len(MAP0[0]), len(MAP0), 1]) + bytes(ids[c] for row in MAP0 for c in row)
    write("map0", out + table([b(*u) for u in MAP0_UNITS]))


# Event scripts (LevelData.loadEvent): byte flag count, byte section count, per section a short byte length and the
# section: byte sequencer count, per sequencer a short step count and its steps, each an opcode byte and its arguments
# as Action.read takes them. A section's sequencers run side by side each frame; the next section starts when one of
# them ends the section. Jumps ("to", "no": where a condition goes when false) are step indexes of the sequencer.
# Argument kinds: b byte, h short, u UTF string.
OPS = {
    "goto": (0, "h"),  # to
    "camera_to": (22, "b"),  # unit (Item id): the cursor and camera go to it
    "say": (6, "bbu"),  # unit, 1 always (0: only with the camera option), text: the camera goes to it, it speaks
    "flag": (9, "bb"),  # flag, value (LevelData.dataBytes)
    "wait": (10, "b"),  # frames
    "at_cell": (16, "hbbb"),  # no, unit, x, y: the unit stands there and has acted
    "weapon": (23, "bb"),  # unit, weapon (UnitInfo id): given to the unit and shown
    "count": (37, "hbbh"),  # no, side mask (1 all, 2 ours, 4 enemy, 8 others), compare (0 ==, 2 <, 5 >=), number alive
    "gold": (39, "bbh"),  # 0, 6 add (7 take, 0 set), amount: shown
    "lock": (41, "b"),  # 1 the script takes the field from the player, 0 gives it back
    "end_section": (42, ""),
    "end": (43, ""),  # this sequencer is done
    "defeat": (44, ""),
    "victory": (47, ""),
    "notice": (64, "u"),  # text, shown a moment
}


def step(name, *args):
    code, kinds = OPS[name]
    out = b(code)
    for kind, arg in zip(kinds, args):
        out += utf(arg) if kind == "u" else struct.pack(">" + kind, arg)
    return out


def events(flags, sections):
    out = bytes([flags, len(sections)])
    for sequencers in sections:
        body = bytes([len(sequencers)]) + b"".join(struct.pack(">h", len(steps)) + b"".join(step(*s) for s in steps)
                                                   for steps in sequencers)
        out += struct.pack(">h", len(body)) + body
    return out


# the first mission; units by Item id: 0 Петров, 1 Иванов (ours), 2 Ганс, 3 Фриц (the enemy). Flag 0: the hill is taken.
EV0 = [
    # the opening: the camera goes to the enemy and stays a moment, the sergeant speaks, then the player has control
    [[("lock", 1), ("camera_to", 2), ("wait", 10), ("say", 0, 1, "Фрицы заняли высоту у реки! Взвод, за мной, вперёд!"),
      ("lock", 0), ("end_section",)]],
    [
        # Иванов ends a move on the hill (9, 9): 300 roubles and a machine gun
        [("at_cell", 0, 1, 9, 9), ("flag", 0, 1), ("gold", 0, 6, 300), ("wait", 1), ("weapon", 1, 2), ("end",)],
        # no enemy left: victory; none of ours: defeat
        [("count", 0, 4, 0, 0), ("notice", "Высота взята! Победа!"), ("victory",), ("end_section",)],
        [("count", 0, 2, 0, 0), ("notice", "Взвод погиб. Поражение."), ("defeat",), ("end_section",)],
    ],
]
# the world (the base): no events
WORLD = [[[("end",)]]]


def make_events():
    write("world.e", events(8, WORLD))
    write("ev0", events(4, EV0))


def make_sounds():
    rate, samples = 8000, 800
    data = b"\x80" * samples
    wav = (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVE"
           + b"fmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
           + b"data" + struct.pack("<I", len(data)) + data)
    for i in range(7):
        write("m%d.wav" % i, wav)


# the base's picture (BattleScreen mode 20), a flat fill; its places are 24 x 24 at ItemType.VALUES from its corner
def make_base_images():
    write("base.png", png(140, 108, (96, 112, 72)))


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    make_lang()
    make_images()
    make_sheets()
    make_sounds()
    make_battle_images()
    make_unit_sprites()
    make_tables()
    make_maps()
    make_base_images()
    make_events()
