#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources (Python 3 stdlib only).

Run from anywhere: python3 tools/gendata.py. Every file is rewritten on each run, so the
output depends only on this script. Formats follow the Java code that reads them:
  images       blank PNGs (transparent, or one flat grey), sized as the drawing code slices them
  /spx/*.sprite  short frameWidth, short frameHeight, short frameCount (big-endian); the paired
               PNG holds the frames side by side (frameWidth*frameCount x frameHeight)
  /font.kdmf   MatrixFont.load
  /heros.bin   GameAssets.loadTroops (7 records); /enemys.bin GameAssets.loadRoles (135 records)
  /map/<n>.map TileMap.loadMap; /map/addh<n>.bin loadHeroMap; /map/adde<n>.bin loadEnemyMap
  /event/ms<n>.bin EventScript (little-endian jump table and ints, big-endian string lengths)
  /music/*.mid MusicPlayer: silent Standard MIDI files (format 0, one track with only its end)
"""
import os
import random
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

CLEAR = (0, 0, 0, 0)


def grey(v):
    return (v, v, v, 255)


def write(path, data):
    full = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def png(path, w=16, h=16, colour=CLEAR):
    """A w x h RGBA PNG filled with one colour (16x16 transparent by default)."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = (b"\0" + bytes(colour) * w) * h
    write(path, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def series(fmt, indices, w=16, h=16, colour=CLEAR):
    for i in indices:
        png(fmt % i, w, h, colour)


def silent_midi(path):
    """The plainest valid Standard MIDI file: header (format 0, one track, 96 ticks a beat) and
    one track chunk holding only the end-of-track meta event; 26 bytes."""
    write(path, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4)
          + b"\x00\xff\x2f\x00")


def utf(s):
    """DataOutputStream.writeUTF (plain UTF-8 equals modified UTF-8 for the text used here)."""
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


# ---------------------------------------------------------------- unit tables
# Troop types (GameCanvas troopTypeNames): 0 infantry 甲士, 1 crossbow 弩手, 2 cavalry 骑兵, 3 engineer 工兵
# (type 3 builds traps instead of attacking). rank is the strategy pattern (computeRange uses
# rank 1..7) and indexes characterImages[rank - 1] (6 images), so heroes keep rank 1..6.
# Unit.defense is the general's defence; hp is troop strength (the code adds 500 per chapter).
ENGINEER = 3
# id, type, rank, attack, defence, skill (1..12, the detail panel shows detailImages[34+skill]),
# mp, the general's brain power (a strategy needs and costs 20)
TROOPS = [(0, 0, 1, 120, 60, 7, 40), (1, 1, 2, 110, 45, 2, 20), (2, 2, 3, 130, 50, 1, 60),
          (3, ENGINEER, 4, 60, 40, 11, 20), (4, 0, 5, 140, 70, 9, 40), (5, 1, 6, 125, 50, 8, 30),
          (6, 2, 1, 150, 55, 4, 40)]
TROOP_HP = 3000
ROLE_COUNT = 135
UNIT_DEFAULT_RANK = 6  # Unit.rank's initializer; enemies keep it (loadRoles reads no rank)


def role(rid):
    """Enemy role rid (1..135): stats grow with the tier the campaign uses it in."""
    tier = (rid - 1) // 8  # chapters 0..15 use ids 8c+1.., free maps use 125..135
    return dict(id=rid, kind=1 + min(tier, 15), hp=1500 + 250 * tier, attack=80 + 8 * tier,
                defence=30 + 3 * tier, type=(rid - 1) % 3, knap=0, belong=(rid - 1) % 46)


def heros_bin():
    out = b""
    for tid, typ, rank, atk, dfn, skill, knap in TROOPS:
        out += struct.pack(">b", tid) + utf("H%d" % (tid + 1)) + struct.pack(
            ">biibiibbb", 1, TROOP_HP, TROOP_HP, rank, atk, dfn, typ, skill, knap)
    return out


def enemys_bin():
    out = b""
    for rid in range(1, ROLE_COUNT + 1):
        r = role(rid)
        out += struct.pack(">i", rid) + utf("E%d" % rid) + struct.pack(
            ">biiibbb", r["kind"], r["hp"], r["attack"], r["defence"], r["type"], r["knap"], r["belong"])
    return out


# ---------------------------------------------------------------- levels
CAMPAIGN = list(range(16))     # chapters 0..15 (handleLevelKey, opcode 23)
FREE = list(range(50, 60))     # 50 + bonusTable[cat] + row
COLS, ROWS, TILE = 16, 20, 18  # 288 x 360 px covers the 240 x 320 view
# tile id -> image name; TileMap takes the terrain from the first letter
TILES = [(1, "t"), (2, "m"), (3, "w"), (4, "s"), (5, "r"), (6, "j")]  # plain hill river forest rock barracks
TILE_GREY = {"t": 200, "m": 150, "w": 110, "s": 90, "r": 40, "j": 230}
TILESET = "tile"               # images at /tile/<letter>.png
HERO_ROW, ENEMY_ROW, RIVER_ROW = 12, 8, 10


def level_units(n):
    """Hero troop ids and enemy role ids of level n, with their tiles (row, col)."""
    shift = n % 3
    nh, ne = 2 + n % 3, 2 + (n + 1) % 3
    heroes = [(n + k) % 7 for k in range(nh)]
    if ENGINEER not in heroes:
        heroes[-1] = ENGINEER
    if n < 50:
        enemies = [8 * n + 1 + k for k in range(ne)]
    else:
        enemies = [125 + (n - 50 + k) % 11 for k in range(ne)]
    return ([(h, HERO_ROW, 4 + 2 * k + shift) for k, h in enumerate(heroes)],
            [(e, ENEMY_ROW, 5 + 2 * k + shift) for k, e in enumerate(enemies)])


def level_grid(n, occupied):
    rng = random.Random(n)
    g = [["t"] * COLS for _ in range(ROWS)]
    for c in range(1, COLS - 1):
        g[RIVER_ROW][c] = "w"
    for c in rng.sample(range(2, COLS - 2), 3):  # fords
        g[RIVER_ROW][c] = "t"
    for letter, count in (("m", 3), ("s", 3), ("r", 2)):
        for _ in range(count):
            r0, c0 = rng.randrange(2, ROWS - 3), rng.randrange(2, COLS - 3)
            for r in (r0, r0 + 1):
                for c in (c0, c0 + 1):
                    if r != RIVER_ROW:
                        g[r][c] = letter
    g[HERO_ROW + 3][rng.randrange(2, COLS - 2)] = "j"
    g[ENEMY_ROW - 4][rng.randrange(2, COLS - 2)] = "j"
    for r in range(ROWS):
        for c in range(COLS):
            if r in (0, ROWS - 1) or c in (0, COLS - 1):
                g[r][c] = "r"  # impassable border: buildPath reads neighbours unchecked
    for r, c in occupied:
        g[r][c] = "t"
    return g


def map_file(grid):
    ids = dict((name, tid) for tid, name in TILES)
    out = struct.pack(">i", 0) + utf("tileset") + struct.pack(">b", 1 + 1)  # one group, stored +1
    out += utf(TILESET) + struct.pack(">h", len(TILES))
    for tid, name in TILES:
        out += struct.pack(">h", tid) + utf(name + ".png") + struct.pack(">i", 0)
    out += utf("map") + struct.pack(">iibbbbb", COLS, ROWS, TILE, TILE, 1, 0, 0)
    out += struct.pack(">b", -6) + b"".join(struct.pack(">h", ids[ch]) for row in grid for ch in row)
    out += struct.pack(">bi", -5, 0) + struct.pack(">bi", -5, 0)  # no objects, no sprites
    return out + struct.pack(">b", 0)


def addh_file(heroes):
    return struct.pack(">i", len(heroes)) + b"".join(
        struct.pack(">biib", h, r, c, 0) for h, r, c in heroes)


def adde_file(enemies):
    return struct.pack(">i", len(enemies)) + b"".join(
        struct.pack(">iiib", e, r, c, 1 + k % 2) for k, (e, r, c) in enumerate(enemies))


def le32(v):
    return struct.pack("<i", v)


def sstr(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


VICTORY_ENTRY = 1
DIALOG_HEAD = 0  # dialog type 0 shows /head/h_<DIALOG_HEAD>.png


def script_file(n):
    """Entry 0: set the victory trigger, one dialog line, end. Entry 1 (victory): next chapter
    (opcode 23, which also saves progress), or back to the menu (opcode 25) after the last
    chapter and on free maps; then end."""
    start = (bytes([24, VICTORY_ENTRY])
             + bytes([3, 0]) + le32(0) + bytes([DIALOG_HEAD, 0]) + sstr("...") + sstr("...")
             + bytes([1]))
    if n < 50 and n + 1 in CAMPAIGN:
        victory = bytes([23, n + 1, 1])
    else:
        victory = bytes([25, 1])
    entries = [start, victory]
    pos, table = 2 * len(entries), b""
    for k, code in enumerate(entries):
        table += struct.pack("<H", pos - (2 * k + 2))  # entry k jumps to 2k + 2 + offset
        pos += len(code)
    return table + b"".join(entries)


# ---------------------------------------------------------------- font
def font_kdmf():
    rows, cols = 12, 2
    chars = (" 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.,:;!?-+/%()"
             "\u25a1")  # last glyph: the fallback for every character not listed

    def box(w, top, bottom):  # outlined box w px wide between rows top..bottom
        bits = [[0] * 16 for _ in range(rows)]
        for r in range(top, bottom + 1):
            for c in range(w):
                if r in (top, bottom) or c in (0, w - 1):
                    bits[r][c] = 1
        return bytes(sum(bits[r][8 * b + i] << (7 - i) for i in range(8))
                     for r in range(rows) for b in range(cols))
    glyphs = b"".join(bytes(rows * cols) if ch == " " else box(5, 2, 10) if ch < "\x7f"
                      else box(11, 0, 11) for ch in chars)
    return (bytes([rows, cols, len(chars) >> 8, len(chars) & 255])
            + b"".join(struct.pack(">H", ord(ch)) for ch in chars)
            + bytes([7, 12, 12]) + glyphs)  # ascii advance, wide advance, height


# ---------------------------------------------------------------- images
def sprite(name, w=24, h=24, frames=4):
    write("/spx/%s.sprite" % name, struct.pack(">hhh", w, h, frames))
    png("/spx/%s.png" % name, w * frames, h)


def images(portraits):
    # GameAssets.loadResources
    for i, v in enumerate((170, 120, 100)):  # map units: 30x30 cells, row = type 0..3, column = frame 0..16
        png("/role/role_%d.png" % i, 30 * 17, 30 * 4, grey(v))
    png("/num01.png", 80, 10)  # digit strips: ten equal cells (width / 10)
    png("/num02.png", 80, 10)
    png("/rect.png", TILE, TILE)
    png("/rect2.png", TILE, TILE)
    series("/ui/hl_%d.png", range(2), TILE, TILE)
    series("/cha_%d.png", range(1, 7), 64, 64)
    png("/chakuang.png", 64, 64)
    png("/sz.png")
    # GameCanvas loading steps (subState 0, 1, 2)
    series("/ui/y_%d.png", range(2), 40, 20)  # loading bar: tiled by (w0 + w1 - 10)
    series("/ui/y_%d.png", range(2, 4))
    png("/aa/binzhong.png", 40, 64)  # four strips, one per troop type (height / 4)
    png("/aa/chuzhen.png")
    png("/aa/fanhui.png")
    png("/aa/num.png", 60, 7)  # digits, width / 10
    png("/ui/f_0.png", 20, 20, grey(128))  # menu backdrop, tiled 12 x 12
    png("/ui/f_1.png", 20, 28, grey(128))
    series("/ui/f_%d.png", range(2, 13))
    series("/aa/aa_%d.png", range(5))
    series("/aa/add_%d.png", range(4))
    series("/aa/ccc_%d.png", range(6))
    png("/ui/cover.png", 240, 320, grey(128))
    png("/ui/zou1.png")
    png("/ui/zou2.png")
    series("/ui/menu_%d.png", range(6))
    series("/aa/button_%d.png", range(2))
    png("/ui/index.png")
    png("/ui/dian.png")
    series("/ui/a_%d.png", range(5), 50, 8)  # a_2 and a_3 are hp/mp bars cut by value / max
    series("/aa/a_%d.png", range(1, 17))
    series("/aa/b_%d.png", range(1, 17))
    series("/ui/x_%d.png", range(48))
    png("/select.png", 24, 24)
    series("/ui/m_%d.png", range(20))
    png("/ui/bai.png")
    png("/ui/wan.png")
    png("/ui/hp.png", 53, 18)  # 53x10 frame at (0,0) over a 50x8 fill read from (1,10)
    series("/ui/p_%d.png", range(18))
    series("/ui/m2_%d.png", range(13))
    png("/ui/num1.png", 60, 7)  # 6x7 digit cells
    png("/ui/num2.png", 60, 7)
    png("/ui/num3.png", 110, 13)  # 11x13 digit cells
    series("/ui/jt_%d.png", range(2))
    series("/ui/xjj_%d.png", range(5))
    series("/name/v5_%d.png", range(46))  # indexed by an enemy's belongId
    series("/logo/a_%d.png", range(5))
    png("/sp.png", 240, 320, grey(128))
    # DialogBox: frame pieces (their sizes drive drawFrame's loops) and the speaker portrait
    for name in ("chat1", "chat2", "com_1", "com_2"):
        png("/ui/%s.png" % name, 8, 8)
    png("/head/h_%d.png" % DIALOG_HEAD, 48, 48)
    # detail panel / battle portraits, indexed by the unit's rank
    series("/ui/h_%d.png", portraits, 48, 48)
    series("/ui/e_%d.png", portraits, 48, 48)
    for _, name in TILES:
        png("/%s/%s.png" % (TILESET, name), TILE, TILE, grey(TILE_GREY[name]))


def main():
    write("/heros.bin", heros_bin())
    write("/enemys.bin", enemys_bin())
    ranks = sorted(set(t[2] for t in TROOPS))
    portraits = sorted(set(ranks) | {UNIT_DEFAULT_RANK})
    images(portraits)
    for name in ["spr", "xs", "hlSpx", "build", "removeFlash", "hit"] + ["xj%d" % i for i in range(1, 6)] \
            + ["spr%d" % r for r in ranks]:
        sprite(name)
    write("/font.kdmf", font_kdmf())
    for name in ("cover", "bg0", "dian", "win", "lose"):  # MusicPlayer.musicFiles
        silent_midi("/music/%s.mid" % name)
    for n in CAMPAIGN + FREE:
        heroes, enemies = level_units(n)
        write("/map/%d.map" % n, map_file(level_grid(n, [(r, c) for _, r, c in heroes + enemies])))
        write("/map/addh%d.bin" % n, addh_file(heroes))
        write("/map/adde%d.bin" % n, adde_file(enemies))
        write("/event/ms%d.bin" % n, script_file(n))
    print("resources written to", os.path.normpath(OUT))


if __name__ == "__main__":
    main()
