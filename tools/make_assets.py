#!/usr/bin/env python3
"""Writes every file under src/main/assets in the format its reader takes: res/shaders, the data
tables res/4096 (animation sets), 4097 (meshes), 4098 (text layouts), 4099 (the record table),
4100 (strings), 4114 (tile maps), and the placeholder images (PNG) and sounds (WAV) they name.
Usage: tools/make_assets.py [ASSETS_DIR]   (default src/main/assets)"""
import colorsys, math, os, struct, sys, zlib

OUT = os.path.join(sys.argv[1] if len(sys.argv) > 1 else "src/main/assets", "res")


def save(name, data):
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


class W:
    """Mirrors mojo.BitStreamReader: big-endian bytes, plus bits taken LSB-first from 32-bit words."""
    def __init__(self):
        self.d, self.bits = bytearray(), []

    def bit(self, v):
        self.bits.append(1 if v else 0)
        return v

    def bitn(self, v, n):
        self.bits.extend((v >> i) & 1 for i in range(n))

    def b(self, v): self.d += struct.pack(">B", v & 0xFF)
    def h(self, v):
        self.d += struct.pack(">H", v & 0xFFFF)
        return self
    def i(self, v): self.d += struct.pack(">I", v & 0xFFFFFFFF)

    def var(self, n):
        self.h(n) if n < 0x8000 else self.d.extend(struct.pack(">HB", 0x8000 | n & 0x7FFF, n >> 15))

    def a(self, s):
        self.h(len(s))
        self.d += s.encode("latin-1")

    def strs(self, l):
        self.h(len(l))
        for s in l:
            self.a(s)

    def shorts(self, l):
        self.var(len(l))
        for v in l:
            self.h(v)

    def ints(self, l):
        self.var(len(l))
        for v in l:
            self.i(v)

    def bytes(self, l):
        self.var(len(l))
        self.d += bytes(v & 0xFF for v in l)

    def opt(self, v, put):
        """A presence bit, then the value when present (None = absent)."""
        if self.bit(v is not None):
            put(v)

    def words(self):
        return [sum(self.bits[w * 32 + k] << k for k in range(min(32, len(self.bits) - w * 32)))
                for w in range((len(self.bits) + 31) // 32)]


def fixed(x):
    return int(round(x * 65536))


# ---------------------------------------------------------------- images
def colour(i, alpha=255):
    r, g, b = colorsys.hsv_to_rgb((i * 0.618034) % 1.0, 0.65, 0.95)
    return (int(r * 255), int(g * 255), int(b * 255), alpha)


def png(w, h, shapes, background=(0, 0, 0, 0)):
    """shapes: (x, y, w, h, rgba, ellipse?) drawn in order over the background."""
    rows = [bytearray(bytes(background) * w) for _ in range(h)]
    for x0, y0, sw, sh, c, ellipse in shapes:
        for y in range(y0, y0 + sh):
            for x in range(x0, x0 + sw):
                if not ellipse or ((x - x0 + .5) / sw * 2 - 1) ** 2 + ((y - y0 + .5) / sh * 2 - 1) ** 2 <= 1:
                    rows[y][x * 4:x * 4 + 4] = bytes(c)

    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    raw = b"".join(b"\0" + bytes(r) for r in rows)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


# Animation sets (4096): name, first image id, page size, frames (x, y, w, h); one page each, one
# solid square per frame in its own colour.
def grid(cell, cols, rows, top=0):
    return [((k % cols) * cell, top + (k // cols) * cell, cell, cell) for k in range(cols * rows)]


SETS = [("font", 1000, 64, 64, grid(8, 8, 8)), ("image", 1010, 256, 320, grid(32, 8, 10)),
        ("figure", 1020, 384, 384, grid(48, 8, 8)),
        ("sprite", 1030, 512, 320, grid(128, 4, 2) + grid(32, 16, 2, 256))]  # ground tiles, markers
FIGURES = 64


def animation_sets():
    out = W()
    out.h(len(SETS))
    out.d += bytes(2 * len(SETS) + 2)
    for name, base, pw, ph, frames in SETS:
        save("%d.png" % base, png(pw, ph, [f + (colour(k), False) for k, f in enumerate(frames)]))
        out.a(name)
        out.h(base)
        out.h(1)
        out.h(pw)
        out.h(ph)
        out.h(len(frames))
        for f in frames:
            for v in (0,) + f:
                out.h(v)
    save("4096", bytes(out.d))


# Single images by id: (width, height, colour, ellipse, background)
IMAGES = {
    1055: (64, 64, (90, 20, 20, 255), True, (17, 10, 19, 255)),   # splash (UiTheme.splashSprite)
    1056: (256, 144, (40, 60, 90, 255), False, None),             # menu backdrop (TiledBackground)
    1057: (64, 64, (70, 90, 130, 255), True, (40, 60, 90, 255)),  # menu backdrop strip
    1059: (48, 48, (230, 200, 60, 255), True, None),              # sign-in dialog icon
    1060: (256, 96, (200, 40, 40, 255), False, None),             # logo 16:9
    1061: (256, 128, (200, 40, 40, 255), False, None),            # logo 4:3
    1062: (320, 96, (200, 40, 40, 255), False, None),             # logo wide
    1063: (512, 512, (60, 110, 50, 255), False, None),            # Wilderness map
    1064: (1024, 1024, (60, 110, 50, 255), False, None),          # Wilderness map at 2x
    1070: (128, 128, (30, 30, 60, 255), False, None),             # Dark Harvest sky
    1071: (256, 144, (60, 30, 30, 255), False, None),             # story page picture
    1072: (64, 64, (220, 220, 220, 255), True, (40, 40, 120, 255)),   # controls help, touch
    1073: (64, 64, (220, 220, 220, 255), False, (40, 120, 40, 255)),  # controls help, gamepad
    1074: (96, 96, (150, 60, 200, 255), True, None),              # more-games pictures
    1075: (96, 96, (60, 160, 90, 255), True, None),
}


def images():
    for id, (w, h, c, ellipse, bg) in IMAGES.items():
        inset = 0 if bg is None and not ellipse else min(w, h) // 8
        save("%d.png" % id, png(w, h, [(inset, inset, w - 2 * inset, h - 2 * inset, c, ellipse)],
                                bg or (0, 0, 0, 0)))


# ---------------------------------------------------------------- tile maps (4114)
# Map 0: the ground tiles, sprite frames 0..7, 128x128 and anchored at their centre; maps 40 and 41:
# the store's page and tier markers (sprite frames 8..10 and 11..13); the others one marker each.
def tile_maps():
    out = W()
    maps = [range(8)] + [[8]] * 39 + [range(8, 11), range(11, 14)]
    out.h(len(maps))
    out.d += bytes(2 * len(maps) + 2)
    for frames in maps:
        out.h(0)
        out.h(len(frames))
        for k in frames:
            half = SETS[3][4][k][2] // 2
            for v in (-half, -half, k, 0, 0, 0):
                out.h(v)
        out.h(0)
        out.h(0)
    save("4114", bytes(out.d))


# ---------------------------------------------------------------- meshes (4097)
# Every clip is one group of GROUP consecutive meshes (AnimatedMesh.category) and draws one figure
# frame, a solid square, for FRAMES frames; its outline is the collision polygon.
MESHES, GROUP, FRAMES = 1388, 4, 8


def meshes():
    out = W()
    for v in (0, MESHES, 0, MESHES * FRAMES, 0):
        out.i(v)
    out.h(FRAMES)                         # spare: the most frames of one mesh
    out.h(1)                              # cell stride: the most cells of one mesh
    for v in (0, 0, 0):
        out.i(v)
    out.shorts([])                        # key times
    out.var(0)                            # key values
    out.shorts([])                        # channel ops
    out.shorts([])                        # channel index
    out.var(0)                            # channel runs
    out.shorts([0, FRAMES])               # one key range, frames 0..FRAMES
    out.ints([2 << 24, 2 << 24] * MESHES)  # per mesh: range word, key word
    out.shorts([0, 0, 48, 0, 48, 48, 0, 48])  # the square's outline
    out.h(FIGURES)
    for f in range(FIGURES):
        out.h(f)
        out.i(4 << 24)
    out.h(26)                             # tempA[25]: the hero's clip groups 101..106 (clips 404..427)
    for card in [5] + [4] * 24 + [6]:
        out.h(card)
    out.h(MESHES // GROUP)
    for g in range(MESHES // GROUP):
        out.h(GROUP)
    out.h(FIGURES)
    for f in range(FIGURES):
        out.h(f)
        out.i(0)
    out.h(MESHES)
    for m in range(MESHES):
        for v in (0, FRAMES - 1, 1, FRAMES, 1):  # first and last frame, repeats, frames, cells
            out.h(v)
        out.bitn(0, 9)                    # no optional cell fields: root, white, scale 1, at 0,0
        for v in (m % FIGURES, 24, 24):   # figure frame, pivot at the square's centre
            out.h(v)
    save("4097", with_bits(out, W().h(0)))


def with_bits(body, head):
    """head, then the bit words, then the bytes: the order the table readers take them in."""
    head.ints(body.words())
    return bytes(head.d + body.d)


# ---------------------------------------------------------------- the record table (4099)
EMPTY = 81                                # EmptyRecord: reads nothing


class Table:
    """Datum.table: entries by index, each a type id and a body writer; the rest are empty."""
    def __init__(self):
        self.types, self.bodies, self.cursor = {}, {}, 20

    def put(self, index, type, body=None):
        assert index not in self.types, index
        self.types[index], self.bodies[index] = type, body
        return index

    def add(self, type, body=None):
        while self.cursor in self.types or self.cursor in RESERVED:
            self.cursor += 1
        return self.put(self.cursor, type, body)

    def data(self):
        n = max(self.types) + 1
        head, body = W().h(n), W()
        for k in range(n):
            head.h(self.types.get(k, EMPTY))
        ends = []
        for k in range(n):
            if self.bodies.get(k):
                self.bodies[k](body)
            ends.append((k, self.types.get(k, EMPTY), len(body.d), len(body.bits)))
        data = with_bits(body, head)
        if os.environ.get("ASSET_MAP"):  # where each entry should end, to find a misread entry
            with open(os.environ["ASSET_MAP"], "w") as f:
                f.writelines("%d %d %d %d\n" % (k, t, len(data) - len(body.d) + e, b) for k, t, e, b in ends)
        return data


# indexes the code reads by constant (every other entry is placed by Table.add)
CURVES = {6: ([0, 30], [1.0, 1.0]), 7: ([0, 30], [1.0, 1.0]), 8: ([0, 15, 30], [0.4, 1.0, 0.4]),
          9: ([0, 60], [100.0, 160.0]), 10: ([0, 15, 30], [0.7, 0.8, 0.7])}
ENDING, INTRO, NORMAL_HIT, SPECIAL_HIT = 11, 14, 16, 24      # IntroScreen pages; StatModifier
DEFAULT_BATTLE, START_LOCATION, LANDMARK, MENU_BACKDROP, GAME_MUSIC, MENU_MUSIC = 571, 617, 726, 744, 745, 746
HERO, TUTORIAL, SECOND_QUEST, NEW_GAME, STORE, HINTS = 765, 1040, 1064, 1084, 1238, 1240
CONTROLS = (591, 592, 593, 594)                 # MenuButton: touch, touch on SHIELD, pad, pad on SHIELD
TEXT_TABLES = (596, 598, 599, 600, 595, 601)    # TextTable.DATA_IDS 1..6
WAVES = (608, 612, 613)                         # WaveTable: what a chance creature drops, by mode
TIER_SCRIPTS = (1112, 1113, 1114)               # SlotListData 1111 + tier
UI_SOUNDS = range(1183, 1194)
GAME_SOUNDS = [1116, 1146, 1147, 1165, 1166, *range(1196, 1204), 1211, 1236, 1237]
RESERVED = set(CURVES) | {ENDING, INTRO, NORMAL_HIT, SPECIAL_HIT, DEFAULT_BATTLE, START_LOCATION, LANDMARK,
                          MENU_BACKDROP, GAME_MUSIC, MENU_MUSIC, HERO, TUTORIAL, SECOND_QUEST, NEW_GAME,
                          STORE, HINTS, *CONTROLS, *TEXT_TABLES, *WAVES, *TIER_SCRIPTS, *UI_SOUNDS,
                          *GAME_SOUNDS}
MOVERS = 254                              # UnitMover.pool is walked whole by GameController.newGame


def sprite(w, x, y, type=39, clip=None):
    """A TransformSprite read inline (readDatum: type | 0x8000): position only, then its clip."""
    w.h(0x8000 | type)
    w.bitn(0, 5)
    w.i(fixed(x))
    w.i(fixed(y))
    if clip is not None:
        w.h(clip)


def modifier0(w, duration, power, scale=None, offset=None):
    w.h(duration)
    w.i(power)
    w.opt(scale, w.i)
    w.opt(offset, w.i)


def modifier1(w, stat, levels, mode, value):
    """Modifier mode 1: stat index, applied at the level bit, then set (0), add (1) or multiply (2)."""
    w.b(stat)
    w.bitn(1 | 2 << mode, 4)
    w.b(levels)
    w.i(value)


def refs(w, l):
    w.h(len(l))
    for r in l:
        w.h(r)


def script(t, *records, index=None):
    """A SlotListData of script records (type, body), at index or the next free one; returns it."""
    l = [t.add(type, body) for type, body in records]
    return t.add(76, lambda w: refs(w, l)) if index is None else t.put(index, 76, lambda w: refs(w, l))


def encounter(w, width, timeout, coords, indices, board, layer=None):
    """A SpriteData (an encounter) in its reader's order and names; layer is optional."""
    w.b(width)
    w.b(timeout)
    w.shorts(coords)
    w.shorts(indices)
    w.opt(layer, w.b)
    w.h(board)


def say(text):
    return 85, lambda w: w.a(text)


def record_table():
    t = Table()
    t.put(1, 8, lambda w: (w.h(1), w.strs([]), w.h(7), [(w.h(k), w.b(k)) for k in range(1, 8)]))
    t.put(2, 9, products)
    t.put(3, 16, game_data)
    t.put(4, 55, items)                   # read before every SelectionTable, which looks items up
    menus(t)
    for k, (keys, values) in CURVES.items():
        t.put(k, 3, lambda w, keys=keys, values=values: (
            w.shorts(keys), w.var(len(values)), [w.d.extend(struct.pack(">f", v)) for v in values], w.b(0), w.b(0)))
    for k in (NORMAL_HIT, SPECIAL_HIT):   # damage types: every armour bit keeps 100 %
        t.put(k, 52, lambda w: (w.bitn(0, 3), w.h(7), [(w.b(s), w.h(100)) for s in range(7)]))
    # sounds: sample 3072 for the menus, 3073 for the game; music 3300 in game, 3301 in menus
    for sounds, sample in ((UI_SOUNDS, 3072), (GAME_SOUNDS, 3073)):
        for k in sounds:
            t.put(k, 72, lambda w, sample=sample: (w.bit(0), w.bit(0), w.h(1), w.h(sample), w.bit(0)))
    for k, track in ((GAME_MUSIC, 3300), (MENU_MUSIC, 3301)):
        t.put(k, 73, lambda w, track=track: (w.bitn(0, 1), w.h(1), w.h(track), w.bitn(0, 1)))
    t.put(HERO, 53, hero)
    shop = t.add(56, lambda w: stock(w))
    loot = drops(t)
    field = dark_harvest(t, shop, loot)
    wilderness(t, shop, field)
    save("4099", t.data())


def products(w):
    l = [("tier1", 1), ("tier2", 2), ("tier3", 3), ("tier21", 1), ("tier31", 2), ("tier32", 1),
         ("trial", 0), ("pass", 3)]
    w.h(len(l))
    for name, tier in l:
        w.b(0)
        w.b(tier)
        w.a(name)
        w.a(name.upper())
        w.bitn(0, 2)


def game_data(w):
    goals = [3, 1, 5, 1, 10, 1, 1000, 1000, 300000, 1, 60]
    w.b(len(goals))
    for id, goal in enumerate(goals):
        w.b(id)
        w.i(goal)
        w.a("achievement_%d" % id)
    w.b(2)
    for category in (0, 1):
        w.b(category)
        w.a("leaderboard_%d" % category)


def menus(t):
    def entries(w, l):
        w.i(len(l))
        for label, link in l:
            w.bitn(1 | (2 if link else 0), 2)
            w.a(label)
            w.b(0)
            if link:
                w.a(link)
    t.put(5, 12, lambda w: (w.bitn(0, 1), w.a("ABOUT"), w.a("1.0"), w.a("Placeholder art and sound"),
                            entries(w, [("Credits", None), ("Home page", "http://localhost/")])))
    t.add(13, lambda w: entries(w, [("Are you sure?", None)]))
    t.add(14, lambda w: w.strs(["Try it", "Not now"]))

    def carousel(w):
        w.a("")
        w.a("reaper")
        l = [("reaper", 1074, "REAPER", "This game", "http://localhost/"),
             ("harvest", 1075, "HARVEST", "Another game", "http://localhost/harvest")]
        w.i(len(l))
        for v in sum(l, ()):
            w.i(v) if isinstance(v, int) else w.a(v)
    t.put(13, 15, carousel)
    t.put(INTRO, 24, lambda w: (w.h(1071), w.strs(["The harvest has begun.", "Fight your way through."])))
    t.put(ENDING, 24, lambda w: (w.h(1071), w.strs(["The harvest is over.", "Thank you for playing."])))
    t.put(MENU_BACKDROP, 22, lambda w: (w.i(fixed(30)), w.h(2), w.h(40), w.h(40), w.shorts([960, 961]),
                                        w.h(200), w.h(60), w.shorts([962])))
    for k, image in zip(CONTROLS, (1072, 1072, 1073, 1073)):
        t.put(k, 26, lambda w, image=image: (w.i(-1), w.h(image)))
    for k, (name, value) in zip(TEXT_TABLES, [("Walk", 2), ("Attack", 1), ("Jump", 1), ("Block", 1),
                                              ("Dash", 2), ("Slam", 1)]):
        t.put(k, 25, lambda w, name=name, value=value: (w.h(1), w.b(0), w.h(value), w.bit(0), w.a(name)))

    def store(w):
        w.h(3)
        for tier in (1, 2, 3):
            w.b(tier)
            w.a("TIER %d" % tier)
            w.a("Unlocks chapter %d of the Wilderness." % tier)
            w.i(0xFF000000 | colour(tier)[0] << 16 | colour(tier)[1] << 8 | colour(tier)[2])
        w.h(1)
        w.i(-1)
        w.a("PREMIUM")
        w.a("Every tier, and more to come.")
    t.put(STORE, 68, store)

    # tutorial hints (TriggerPlacement): GameScreen2.triggerEvent(n) shows the n-th from the end
    hints = ["Walk with the arrows.", "Tap ahead to attack.", "Swipe up to jump.", "Hold to block.",
             "Double tap to dash.", "Attack in the air to slam.", "A weak spot! Strike it again."]
    t.put(HINTS, 27, lambda w, l=[t.add(23, hint(text, k + 1)) for k, text in enumerate(hints)]: refs(w, l))


def hint(text, style=0, x=0):
    return lambda w: (sprite(w, x, 0, 39, 970), w.h(971), w.a("HINT"), w.a(text), w.b(style))


# Items by id: category id / 100 - 1; x00 is the empty slot (Hero starts from 200 and 800).
ITEMS = [(100, "No Hood"), (101, "Hood"), (200, "Bare Hands"), (201, "Scythe"), (202, "Long Scythe"),
         (300, "No Cloak"), (301, "Cloak"), (400, "No Boots"), (401, "Boots"), (500, "No Ring"),
         (501, "Ring"), (600, "No Amulet"), (601, "Amulet"), (700, "No Charm"), (701, "Charm"),
         (800, "No Lantern"), (801, "Lantern"), (889, "Golden Lantern")]
# what an item adds: hero stat index, amount (16.16); 2 health, 4 strength, 9 walk speed, 13 block
BONUS = {1: (2, 10), 2: (4, 3), 3: (13, 5), 4: (9, 0.5), 5: (4, 2), 6: (2, 20), 7: (13, 10), 8: (2, 5)}


def items(w):
    w.h(len(ITEMS))
    for id, title in ITEMS:
        w.bitn(0, 3)
        w.h(id)
        w.h(id % 100 * 50)                 # price
        w.h(800 + id // 100 * 4)           # icon clip
        w.a(title)
        w.h(0)
        parts = [BONUS[id // 100] + (id % 100,)] if id % 100 else []
        w.h(len(parts))
        for stat, amount, rank in parts:
            w.b(stat)
            w.bitn(4, 4)
            w.i(fixed(amount * rank))


def stock(w):
    """SelectionTable: every item but the empty slots, offered from level 0 to 60."""
    offers = [id for id, _ in ITEMS if id % 100]
    w.h(len(offers))
    for id in offers:
        w.h(id)
        w.b(0)
        w.b(60)
        w.shorts([10, 10])


def drops(t):
    """What a killed enemy drops: a few coins (Vehicle 50) flung upwards (WaveTable 51)."""
    coin = t.add(50, lambda w: (w.h(10), w.h(610), w.h(611)))
    fling = lambda w: (w.h(1), w.h(1), w.i(fixed(6)), w.h(0), w.h(30), w.bit(1), w.h(100), w.h(coin))
    for k in WAVES:
        t.put(k, 51, fling)
    return t.add(51, fling)


def dark_harvest(t, shop, loot):
    """Board 571 (the first fight, from START), a field Board for the Wilderness encounters and the
    Dark Harvest hub, the ghoul, the archer and its shots, the spawn table, and BattleScreen and
    GameScreen2."""
    ghoul = t.add(59, lambda w: enemy(w, loot))
    # an arrow, and a wisp (HomingProjectile) that turns at most 5 degrees a frame from its tenth on
    shots = [t.add(64, lambda w: shot(w, 60, 508)), t.add(65, lambda w: (shot(w, 90, 509), w.h(10), w.h(0), w.h(5)))]
    archer = t.add(62, lambda w: bowman(w, loot, shots))
    table = t.add(49, lambda w: (w.a("ghouls"), w.h(1), w.h(1), w.b(0), w.h(0), w.h(60), w.shorts([1, 2]),
                                 w.shorts([10, 10]), w.h(ghoul)))
    columns = 16
    sky = t.add(31, lambda w: (w.h(0x8000 | 41), w.bitn(8, 5), w.i(0), w.i(0), w.i(-1), w.h(1070),
                               w.bit(0), w.bit(0)))
    ground = t.add(30, lambda w: (w.h(0x8000 | 42), w.bitn(0, 5), w.i(0), w.i(0),
                                  w.h(128), w.h(128), w.h(0), w.h(8), w.d.extend(bytes(8)),
                                  w.bit(1), w.h(0), w.h(0), w.h(columns), w.h(1),
                                  w.bytes([1 + c % 8 for c in range(columns)])))
    start = t.add(29, lambda w: sprite(w, 200, 0, 39, 412))
    zone = t.add(48, lambda w: (sprite(w, 1400, 0, 39, 412), w.b(0), w.bit(1), w.h(400), w.h(0)))
    tips = [t.add(23, hint("Walk with the arrows.", 1, 300)), t.add(23, hint("Tap ahead to attack.", 2, 900))]
    first = t.add(27, lambda w: refs(w, [sky, ground, start, zone] + tips))
    open_field = t.add(27, lambda w: refs(w, [sky, ground, start, zone]))

    def board(name, items, placed):
        def body(w):
            w.a(name)
            w.h(items)
            w.i(0xFF203050)                # clear colour
            w.h(50)                        # far and near parallax, percent
            w.h(80)
            w.h(len(placed))               # enemies placed on lane 0 at these columns
            for column, k in placed:
                w.b(0)
                w.bit(0)
                w.bit(1)
                w.b(column)
                w.h(k)
            w.h(1)                         # lane 0 draws from the spawn table
            w.b(0)
            w.h(table)
            w.bit(0)
        return body
    t.put(DEFAULT_BATTLE, 47, board("harvest", first, [(4, ghoul), (8, ghoul), (12, ghoul), (10, archer)]))
    field = t.add(47, board("field", open_field, ()))
    # the hub's targets: levels, weights, budget, the share of it held back (let in as others fall)
    t.put(17, 44, lambda w: (w.shorts([shop, shop]), w.bytes([3, 4, 5]), w.h(2),
                             encounter(w, 0, 60, [10, 10], [96, 640], field, 50),
                             encounter(w, 5, 60, [5, 10], [160, 960], DEFAULT_BATTLE, 50)))
    t.put(18, 46, lambda w: w.shorts([table]))
    return field


XP = 35                                   # what a kill is worth: three ghouls a fight, 300 to level 1


def actor(w, name, curves, idle, moves, loot, look=0):
    """The Actor part of an enemy: a ground actor, mirrored with its facing, that sees 300 ahead
    (and turns about, look % of the times it may, while it sees no one), is worth XP and drops
    coins."""
    w.a(name)
    w.a(name.title())
    w.h(0)                                 # flags: a ground actor, mirrored with its facing
    w.bit(0)                               # size 1.0
    for v in curves:                       # mass, walk speed, friction, charge speed, health, hit
        w.i(fixed(v))
    w.bit(0)
    w.i(fixed(XP))
    w.h(0)                                 # no level keyframes
    w.h(0)                                 # armour front, back
    w.h(0)
    w.bit(0)                               # no animation modifier
    w.bitn(1 << 3 | 1 << 4 | 1 << 10 | (2 if look else 0), 11)  # stop distance, turn speed, drops
    w.h(300)                               # sight distance (and health bar)
    if look:
        w.b(look)
    w.h(10)                                # stop distance
    w.h(40)                                # turn speed
    for v in (100, 1, 3):                  # drops: chance %, 1 to 3 of them
        w.b(v)
    w.h(loot)
    w.h(0)                                 # hover, height, shadow offsets
    w.h(40)
    w.h(0)
    w.bit(0)
    w.h(600)                               # hit and kill effect clips
    w.h(601)
    w.shorts(idle)                         # idle and walk clips
    w.shorts(moves)
    w.bitn(1, 5)                           # growl now and then
    w.h(1236)


def enemy(w, loot):
    """A ghoul (Enemy, type 59): walks, charges the hero when it sees him, hits on contact and
    drops coins."""
    actor(w, "ghoul", (1, 2, 1, 6, 30, 128), [500, 501], [502], loot)
    w.h(3)                                 # charge velocity
    # collider: Actor.checkCollision takes its power as the damage type and duration x curveC
    # (16.16, the ghoul's "hit" above) as the damage: 4096 x 128.0 >> 16 = 8.0
    modifier0(w, 4096, NORMAL_HIT)
    w.h(503)                               # charge and wind-up clips
    w.h(502)
    w.h(504)                               # death and hurt clips
    w.h(505)
    w.bit(1)
    w.h(1237)


def bowman(w, loot, shots):
    """An archer (ChaseState, type 62): keeps 150 to 300 from the hero and, facing him, draws its
    bow and looses an arrow at him and a wisp that homes on him."""
    actor(w, "archer", (1, 2, 1, 3, 20, 0), [506], [502], loot, 50)
    w.bit(1)                               # its Emitter:
    w.bitn(1 | 4 | 16 | 32, 8)             # kind, angle, reload and wind-up given
    w.b(1)                                 # kind 1: aimed at the hero when within the angle
    w.h(507)                               # the bow's clip
    w.h(45)                                # angle, degrees
    w.h(60)                                # reload, frames
    w.b(2)                                 # wind-up frames, then the frames it shoots over
    w.h(4)
    w.h(len(shots))                        # its shots: frame, from (20, -40), direction and speed
    for time, (dx, dy), k in zip((0, 2), ((8, 0), (4, -4)), shots):
        w.b(time)
        for v in (20, -40, dx, dy):
            w.i(fixed(v))
        w.h(k)
    w.h(300)                               # range, up to 300 (from half of it)
    w.bit(0)
    for clip in (502, 504, 505):           # walk, death and hurt clips
        w.h(clip)


def shot(w, lifetime, clip):
    """A Projectile (type 64): flies straight, breaks on the ground, hits for 5."""
    w.bitn(0, 3)                           # turns with its flight, no bounce, no pull
    w.h(lifetime)
    w.bit(0)                               # no blast
    modifier0(w, NORMAL_HIT, fixed(5))     # the hit: damage type and damage
    w.bitn(0, 5)                           # no effects
    w.h(clip)


def wilderness(t, shop, field):
    """GameController: four places on the 512x512 map, the start quest, an encounter, a shop, a
    fortune teller, the new-game and tier scripts, and the quest pool."""
    places = [(START_LOCATION, "village", "Village", 120, 400, 960), (LANDMARK, "tower", "Old Tower", 380, 120, 961),
              (t.add(28), "crossroads", "Crossroads", 250, 260, 962), (t.add(28), "graveyard", "Graveyard", 420, 380, 963)]
    for k, id, name, x, y, clip in places:
        t.types[k] = 28
        t.bodies[k] = lambda w, id=id, name=name, x=x, y=y, clip=clip: (
            w.a(id), sprite(w, x, y, 39, clip), w.a(name), w.a("A place in the Wilderness."))
    village, tower, crossroads, graveyard = [k for k, *_ in places]
    world = t.add(27, lambda w: refs(w, [k for k, *_ in places]))
    nothing = t.add(76, lambda w: w.h(0))
    goals = {TUTORIAL: graveyard, SECOND_QUEST: tower}
    # the tutorial asks (a script dialog, 78, and its one choice, 79); taken, it activates and
    # places ghouls and an archer at the graveyard (EntityRecord 87: its flags are bytes; levels 0
    # to 60, the budget, half of it held back)
    ghouls = t.add(87, lambda w: (w.b(1), w.h(graveyard), w.h(DEFAULT_BATTLE), w.shorts([96, 640]), w.b(0),
                                  w.h(50), w.a("The dead"), w.b(0)))
    go = [t.add(82, lambda w: w.bit(0)), ghouls]
    starts = {TUTORIAL: script(t, (78, lambda w: (w.bit(0), w.a("GRAVEYARD"), w.a("The dead walk in the graveyard."),
                                                  w.bit(0))), (79, lambda w: (w.a("I will go."), refs(w, go)))),
              SECOND_QUEST: nothing}
    ends = {TUTORIAL: script(t, (84, lambda w: (w.bit(1), w.i(100), w.bit(1), w.i(50))), say("The graveyard is quiet.")),
            SECOND_QUEST: script(t, (84, lambda w: (w.bit(1), w.i(200), w.bit(1), w.i(100))))}
    movers = [t.put(TUTORIAL, 74), t.put(SECOND_QUEST, 74)] + [t.add(74) for _ in range(MOVERS - 2)]
    for n, k in enumerate(movers):
        steps = [t.add(96, lambda w, e=goals[k]: w.h(e))] if k in goals else []
        t.bodies[k] = lambda w, n=n, k=k, steps=steps: (
            w.a("quest%d" % n), w.bit(0), w.bit(0), w.h(starts.get(k, nothing)), w.h(ends.get(k, nothing)),
            refs(w, steps), w.a(["Clear the graveyard", "Find the old tower"][n] if n < 2 else "Quest %d" % n))
    script(t, say("Welcome to the Wilderness."),
           (89, lambda w: (w.h(crossroads), w.bit(0))),
           (89, lambda w: (w.h(village), w.bit(1), w.h(TUTORIAL))), index=NEW_GAME)
    for tier, k in enumerate(TIER_SCRIPTS, 1):
        script(t, say("Chapter %d of the Wilderness is open." % tier), index=k)
    fortune = [t.add(*say("The fortune teller sees a long harvest ahead."))]

    def controller(w):
        w.h(world)
        w.var(200)                         # encounter distance
        w.i(10)                            # encounter chance: base, and per encounter distance
        w.i(20)
        w.var(1)                           # one encounter: ghouls on the field, from level 0, half held back
        encounter(w, 0, 50, [10, 10], [96, 640], field)
        w.var(1)                           # the village shop
        w.h(village)
        w.h(shop)
        w.a("VILLAGE SHOP")
        w.a("Gear for the road.")
        w.var(1)                           # the fortune teller at the crossroads
        w.h(crossroads)
        refs(w, fortune)
        w.var(len(places))
        for k in (village, tower, crossroads, graveyard):
            w.h(k)
    t.put(15, 43, controller)


def frame_set(w, n, sound):
    w.h(n)
    for k in range(n):
        modifier0(w, NORMAL_HIT, fixed(1), fixed(4), fixed(6))
        w.bitn(0, 6)
        w.h(0)
        w.h(sound)
        w.h(sound)


PERK_STATS = [(2, 10), (4, 1), (13, 3), (9, 0.25)]    # hero stat index, added per rank


def hero(w):
    """MapData 765: the hero's base values, attack frames, perks and difficulty tables."""
    for v in (100, 10):                    # health, strength
        w.h(v)
    for v in (4, 10, 1, 1, 2, 4, 12):      # walk, jump, double jump, gravity, jump height, knockback, speed cap
        w.i(fixed(v))
    w.h(120)                               # attack reach
    w.h(2)                                 # step height in tiles
    w.i(fixed(0.1))                        # fall damage factor
    w.i(fixed(1))                          # landing friction
    for k in range(6):                     # idle, walk, jump, fall, hurt, death attack frames
        frame_set(w, 1, 1196 + k)
    w.h(0)                                 # no base triggers
    w.h(30)                                # perks: three ranks each
    for k in range(30):
        stat, amount = PERK_STATS[k % len(PERK_STATS)]
        w.b(3)
        w.b(k)
        w.h(880 + k)
        w.a("Perk %d" % (k + 1))
        w.strs(["Rank 1", "Rank 2", "Rank 3"])
        w.strs(["", "", ""])
        w.h(3)
        for rank in range(3):
            modifier1(w, stat, rank + 1, 1, fixed(amount))
    for third in range(3):                 # perk offer order, slots 0..29
        w.bytes(range(third * 10, third * 10 + 10))
    for table in ([-1, -10], [1, 10, 2, 20]):  # difficulty: level shift, power %
        w.h(len(table) // 2)
        w.d.extend(bytes(v & 0xFF for v in table))


# ---------------------------------------------------------------- shaders (res/shaders)
# GLSL ES 1.00 sources as blobs, then the programs Toolkit.startDeferred links by name
SPRITE_V = """uniform mat4 u_matrix;
uniform mat3 u_transform;
uniform mat3 u_texMatrix;
attribute vec2 a_position;
attribute vec4 a_color;
attribute vec2 a_texcoord;
varying vec4 v_color;
varying vec2 v_texcoord;
void main() {
    vec3 p = u_transform * vec3(a_position, 1.0);
    gl_Position = u_matrix * vec4(p.xy, 0.0, 1.0);
    v_color = a_color;
    v_texcoord = (u_texMatrix * vec3(a_texcoord, 1.0)).xy;
}
"""
SPRITE_F = """precision mediump float;
uniform sampler2D u_texture;
uniform vec4 u_color;
uniform mat4 u_colorMatrix;
varying vec4 v_color;
varying vec2 v_texcoord;
void main() {
    gl_FragColor = u_colorMatrix * (texture2D(u_texture, v_texcoord) * v_color * u_color);
}
"""
# separable resampling: u_params.xy is the direction, u_params.zw the source size in pixels
def resample(weights):
    taps = "\n".join("    c += texture2D(u_texture, v_texcoord + step * %.1f) * %s;" % (o, w) for o, w in weights)
    return """precision mediump float;
uniform sampler2D u_texture;
uniform vec4 u_params;
varying vec2 v_texcoord;
void main() {
    vec2 step = u_params.xy / u_params.zw;
    vec4 c = vec4(0.0);
%s
    gl_FragColor = c;
}
""" % taps
MAGIC_F = resample([(-1.0, "0.125"), (0.0, "0.75"), (1.0, "0.125")])
BICUBIC_F = resample([(-1.5, "-0.0625"), (-0.5, "0.5625"), (0.5, "0.5625"), (1.5, "-0.0625")])
# contrast adaptive sharpening: u_params.x strength, zw the size; u_params2.x the noise phase
def sharpen(dither):
    return """precision mediump float;
uniform sampler2D u_texture;
uniform vec4 u_params;
uniform vec4 u_params2;
varying vec2 v_texcoord;
void main() {
    vec2 px = 1.0 / u_params.zw;
    vec4 c = texture2D(u_texture, v_texcoord);
    vec4 n = texture2D(u_texture, v_texcoord + vec2(px.x, 0.0)) + texture2D(u_texture, v_texcoord - vec2(px.x, 0.0))
        + texture2D(u_texture, v_texcoord + vec2(0.0, px.y)) + texture2D(u_texture, v_texcoord - vec2(0.0, px.y));
    vec4 lo = min(c, n * 0.25);
    vec4 hi = max(c, n * 0.25);
    float amount = u_params.x * clamp(1.0 - (hi.g - lo.g), 0.0, 1.0);
    gl_FragColor = clamp(c + (c - n * 0.25) * amount, 0.0, 1.0);%s
}
""" % ("""
    float noise = fract(sin(dot(gl_FragCoord.xy, vec2(12.9898, 78.233)) + u_params2.x) * 43758.547);
    gl_FragColor.rgb += (noise - 0.5) / 255.0;""" if dither else "")
# figures: the pose of a vertex moves from its start to its end as u_params.x goes from 0 to 1
FIGURES_V = """uniform mat4 u_matrix;
uniform mat3 u_transform;
uniform vec4 u_params;
attribute vec4 a_position;
attribute vec4 a_color0;
attribute vec4 a_color1;
attribute vec4 a_pose0;
attribute vec4 a_pose1;
varying vec4 v_color;
varying vec2 v_texcoord;
void main() {
    float t = u_params.x;
    vec2 scale = 1.0 + a_pose1.xy * t;
    float angle = a_pose0.y * t;
    vec2 q = a_position.xy - a_pose0.zw;
    q = vec2(q.x * scale.x + q.y * a_pose0.x * t, q.y * scale.y);
    q = vec2(q.x * cos(angle) - q.y * sin(angle), q.x * sin(angle) + q.y * cos(angle));
    vec3 p = u_transform * vec3(a_pose0.zw + a_pose1.zw * t + q, 1.0);
    gl_Position = u_matrix * vec4(p.xy, 0.0, 1.0);
    v_color = mix(a_color0, a_color1, t);
    v_texcoord = a_position.zw;
}
"""
FIGURES_F = """precision mediump float;
uniform sampler2D u_texture;
uniform vec4 u_color;
varying vec4 v_color;
varying vec2 v_texcoord;
void main() {
    gl_FragColor = texture2D(u_texture, v_texcoord) * v_color * u_color;
}
"""
blobs = [SPRITE_V, SPRITE_F, MAGIC_F, BICUBIC_F, sharpen(False), sharpen(True), FIGURES_V, FIGURES_F]
SPRITE_KEYS = [("a_position", 0), ("a_color", 1), ("a_texcoord", 3)]
COMMON = [("u_matrix", 0), ("u_transform", 1), ("u_color", 2), ("u_colorMatrix", 4), ("u_texMatrix", 5)]
FILTER = [("u_params", 6), ("u_params2", 7)]
TAGS = [("u_texture", 0)]
programs = [
    ("sprite", 0, 1, SPRITE_KEYS, COMMON, TAGS),
    ("resample_magic", 0, 2, SPRITE_KEYS, COMMON + FILTER, TAGS),
    ("resample_bicubic", 0, 3, SPRITE_KEYS, COMMON + FILTER, TAGS),
    ("sharpen_cas", 0, 4, SPRITE_KEYS, COMMON + FILTER, TAGS),
    ("sharpen_cas_dither", 0, 5, SPRITE_KEYS, COMMON + FILTER, TAGS),
    ("figures", 6, 7, [("a_position", 0), ("a_color0", 1), ("a_color1", 2), ("a_pose0", 3), ("a_pose1", 4)],
     [("u_matrix", 0), ("u_transform", 1), ("u_color", 2), ("u_params", 6)], TAGS),
]


def shaders():
    w = W().h(len(blobs))
    for b in blobs:
        w.i(len(b))
        w.d += b.encode("ascii")
    w.h(len(programs))
    # motionCount shorts and 2 more bytes are skipped before the records
    w.d += b"\0\0" * len(programs) + b"\0\0"
    for name, v, f, keys, events, tags in programs:
        w.a(name)
        w.h(v)
        w.h(f)
        for table in (keys, events, tags):
            w.h(len(table))
            for n, slot in table:
                w.a(n)
                w.b(slot)
                w.b(0)
    save("shaders", bytes(w.d))


# ---------------------------------------------------------------- text (4100 strings, 4098 layouts)
# 4100: group i -> the strings TextTable.getString(i, j) returns (ASCII; NLS may translate them)
GROUPS = {
    1: ["A newer saved game was found online (level $1; this device: level $2). Load it?"],
    2: ["An older saved game was found online (level $1; this device: level $2). Load it?"],
    4: ["This is the last level of the free edition.", "Upgrade to play on."],
    8: ["This needs premium access.", "Get premium access now?"],
    9: ["Thank you! Tier 1 is unlocked."],
    10: ["Thank you! Tier 2 is unlocked."],
    11: ["Thank you! Tier 3 is unlocked."],
    12: ["You are ambushed!", "Enemies block the way.", "Something stirs nearby."],
    13: ["Are you sure?"],
    14: ["SIGN IN", "Sign in to use achievements and leaderboards."],
    15: ["Choose an upgrade."],
    16: ["SKILLS"],
    17: ["LEVEL UP!"],
    18: ["The free edition ends at level 10.", "Upgrade to keep going."],
    19: ["UPGRADE"],
}

# 4098: one Android-font layout (type 7, PaintFont) per TextLayout.layouts index: ascent, descent
LAYOUTS = [(20, 5), (16, 4), (24, 6), (24, 6), (20, 5), (28, 7), (32, 8), (18, 5), (40, 10),
           (22, 6), (22, 6), (22, 6), (18, 5)]


def strings():
    n = max(GROUPS) + 1
    w = W().h(n)
    for i in range(n):
        w.b(len(GROUPS.get(i, [])))
    for i in range(n):
        for text in GROUPS.get(i, []):
            w.a(text)
    return bytes(w.d)


def layouts():
    head, body = W().h(len(LAYOUTS)), W()
    for ascent, descent in LAYOUTS:
        head.h(7)
        body.bitn(2, 6)                    # six presence bits each; value 2 says "descent given"
        body.h(1)                          # one variant: ascent, descent bytes
        body.b(ascent)
        body.b(descent)
    return with_bits(body, head)


# ---------------------------------------------------------------- sounds (RIFF WAVE, 16-bit PCM, mono)
# effects at 22050 Hz, music at 44100 Hz (whole cycles, so a looped track joins without a click)
# id: (sample rate, seconds, frequency Hz, amplitude, decays)
SOUNDS = {
    3072: (22050, 0.08, 880, 12000, True),   # menu and UI effects
    3073: (22050, 0.15, 220, 12000, True),   # game effects
    3300: (44100, 1.0, 220, 3000, False),    # music in game (playlist 745)
    3301: (44100, 1.0, 330, 3000, False),    # music in menus (playlist 746)
}


def wav(rate, seconds, freq, amp, decays):
    n = int(rate * seconds)
    pcm = b"".join(struct.pack("<h", int(amp * (1 - i / n if decays else 1) *
                                         math.sin(2 * math.pi * freq * i / rate))) for i in range(n))
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate * 2, 2, 16)
    body = b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt + b"data" + struct.pack("<I", len(pcm)) + pcm
    return b"RIFF" + struct.pack("<I", len(body)) + body


def main():
    shaders()
    save("4100", strings())
    save("4098", layouts())
    for id, spec in SOUNDS.items():
        save("%d.wav" % id, wav(*spec))
    animation_sets()
    images()
    tile_maps()
    meshes()
    record_table()


main()
