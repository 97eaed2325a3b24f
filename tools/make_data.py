#!/usr/bin/env python3
"""Writes the game's data files, placeholder art and music into src/main/resources.
Each binary follows the layout of the code that reads it. Run from the project root."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def put(path, data):
    path = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def be(fmt, *values):
    return struct.pack(">" + fmt, *values)


def png(w, h, rgb):
    """A flat-colour placeholder."""
    row = b"\0" + bytes(rgb) * w
    def chunk(kind, data):
        return be("I", len(data)) + kind + data + be("I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", be("IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def utf(s):
    data = s.encode("utf-8")
    return be("H", len(data)) + data


def string_table(lines):
    """SceneManager.readStringTable: header length 4, payload length, three bytes, count, UTFs."""
    payload = b"\0\0\0" + be("b", len(lines)) + b"".join(utf(s) for s in lines)
    return be("hi", 4, len(payload)) + payload


def le16(v):
    return struct.pack("<H", v)


def sb(*values):
    return struct.pack("%db" % len(values), *values)


def bsprite(w, h, dx, dy):
    """SpriteLoader.loadSprite: one region drawn as one part, one frame of two positions."""
    return (le16(0) + bytes(4)
            + le16(1) + sb(0, 0, w, h)
            + le16(1) + sb(0, dx, dy, 0)
            + le16(1) + le16(1) + le16(0)
            + sb(0, 0, 0, 0)
            + le16(2) + sb(0, 0, 0, 0, 0) * 2
            + le16(1) + le16(2) + le16(0))


def midi():
    track = bytes([0, 0x90, 60, 64, 0x60, 0x80, 60, 64, 0, 0xFF, 0x2F, 0])
    return b"MThd" + be("IHHH", 6, 0, 1, 96) + b"MTrk" + be("I", len(track)) + track


def records(size, recs):
    for r in recs:
        assert len(r) == size, (len(r), size)
    return b"".join(recs)


# /bin/equipment.bin: count, a skipped short; each record a skipped short, kind, level, state,
# hp, attack, defense, speed, exp, gold, mp, maxHp, maxMp.
ITEMS = [  # kind, attack, defense, speed
    (0, 5, 0, 0), (1, 0, 3, 0), (2, 0, 1, 0), (3, 0, 0, 2)]
put("bin/equipment.bin", be("hh", len(ITEMS), 23) + records(23, [
    be("hbbb", 0, k, 1, 0) + be("9h", 0, a, d, s, 0, 10, 0, 0, 0) for k, a, d, s in ITEMS]))

# /bin/skill.bin: count, record size; SceneManager.parseSkillRecord's layout.
put("bin/skill.bin", be("hh", 2, 22) + records(22, [
    be("hbbb", 0, e, 1, 0) + be("hhbhbbhbbb", 1, 0, 0, p, 1, 0, 0, 0, 1, 1) + sb(0, 0, 0)
    for e, p in ((1, 20), (2, 30))]))

# /bin/general.bin: count, record size; StartAssets.loadGeneralData's layout.
GENERALS = [  # job, level, hp, attack, defense, magic, speed, dodge, equipment, defaults
    (0, 1, 120, 20, 8, 6, 10, 5, (-1, 1, -1, 3), (0, 1, -1, -1)),
    (1, 3, 150, 24, 10, 4, 8, 5, (0, 1, 2, -1), (0, 1, -1, -1))]
general = []
for job, level, hp, atk, dfn, mag, spd, dodge, equip, defaults in GENERALS:
    general.append(be("h5hb", 0, job, 0, 1, 1, 50, level) + be("ih", hp, 20)
                   + be("6h", atk, dfn, mag, spd, 90, dodge) + sb(2, 2, 1, 1)
                   + be("4h", *defaults) + be("4h", *equip) + sb(0)
                   + b"".join(be("3h", i % 2, 0, 0) for i in range(6)))
put("bin/general.bin", be("hh", len(general), 88) + records(88, general))

# /bin/monster.bin: a skipped short, record size; LoadScene.readMonsterRecord's layout.
MONSTERS = [  # sprite, exp, hp, attack, defense, speed, evade
    (100, 60, 30, 12, 4, 8, 5), (101, 100, 200, 60, 30, 30, 5)]
put("bin/monster.bin", be("hh", len(MONSTERS), 58) + records(58, [
    be("hhhhbb", 0, s, s, 0, 0, 1) + be("ih", e, hp) + be("8h", a, d, sp, 0, 0, 0, ev, 10)
    + be("9h", *[0] * 9) + be("4h", -1, 0, -1, 0) for s, e, hp, a, d, sp, ev in MONSTERS]))

# /bin/eventNPC.bin: a skipped short, record size; MapLoader.loadMap's layout, with the two
# per-event values of Npc.states. Event 0 stays empty.
EVENTS = [  # level, monster, sprite, pixel offset, grid size
    (0, 0, 100, 0, 0), (1, 0, 100, 0, 1), (2, 1, 101, 8, 2)]
put("bin/eventNPC.bin", be("hh", len(EVENTS), 18) + records(18, [
    be("hbbhh", 0, lv, kind, s, s) + sb(off, off, 2, grid, grid, 0) + be("hh", 0, 0)
    for lv, kind, s, off, grid in EVENTS]))

# The thirteen string tables SceneManager.loadStringTables reads.
HELP = [
    "游戏简介", "你将率领", "一队英雄", "走遍天下", "讨伐群雄。",
    "地图移动", "方向键在", "地图上移动,", "右软键返回", "主菜单。",
    "战斗", "走到怪物身上", "开始战斗,", "左软键攻击,", "右软键逃跑。",
    "升级", "战斗胜利", "获得经验,", "经验足够", "即可升级。",
    "存档", "每次进入地图", "自动存档,", "读取进度可从", "存档继续。",
    "设置", "在设置中", "可以打开", "或关闭", "音乐。"]
TABLES = {
    "generalName": ["刘备", "关羽"],
    "monsterName": ["山贼", "猛虎"],
    "skillName": ["火计", "落石"],
    "skillDiscription": ["以火攻敌", "以石击敌"],
    "equipmentName": ["铁剑", "皮甲", "铁盔", "疾风靴"],
    "equipmentDiscription": ["攻击+5", "防御+3", "防御+1", "速度+2"],
    "tip": ["请按确定键继续"],
    "systemMenu": ["继续", "返回主菜单"],
    "music": ["标题", "地图", "战斗"],
    "about": ["角色扮演游戏", "版本 1.0", "方向键移动", "确定键选择"],
    "help": HELP,
    "over": ["胜败乃兵家常事", "请重新来过"],
    "task": ["讨伐山贼"],
}
for name, lines in TABLES.items():
    put("bin/" + name, string_table(lines))

# /map/1.ff (MapLoader.loadMap): image 0 is the blank image whose rects are drawn ahead into
# layer images; rect 0 grass (image 0), rect 1 wall and rect 2 the house object (image 1).
COLS, ROWS = 20, 24
WALLS = [(1, 0)] + [(5, c) for c in range(3, 9)] + [(r, c) for r in (2, 3) for c in (11, 12)]
tiles = bytearray(ROWS * COLS)
for r, c in WALLS:
    tiles[r * COLS + c] = 1
ff = (b"\0\0" + be("h", 0) + be("hhh", 2, 0, 1)
      + be("h", 3) + sb(5) + be("5h", 0, 0, 0, 16, 16) + sb(5) + be("5h", 1, 0, 0, 16, 16)
      + sb(6) + be("6h", 1, 0, 0, 32, 32, 0)
      + be("h", 1) + be("hh", 0, 3) + be("3h", 2, 0, 0)
      + sb(ROWS, COLS) + bytes(tiles)
      + be("h", 1) + be("h", 0) + sb(3, 12))
put("map/1.ff", ff)
# /map/1.npc: the blocked cells as (row, col), then each NPC's event and cell.
put("map/1.npc", be("h", len(WALLS)) + b"".join(sb(r, c) for r, c in WALLS)
    + be("h", 2) + be("h", 1) + sb(0, 3) + be("h", 2) + sb(8, 2))

# Placeholder art, as large as the largest region the code cuts from each image.
ART = {
    "logo/bg.png": (240, 120), "logo/logo0.png": (40, 40), "logo/logo1.png": (40, 40),
    "logo/logo2.png": (40, 40), "logo/logo3.png": (40, 40), "logo/logo4.png": (40, 40),
    "logo/logo5.png": (40, 40), "logo/logo51.png": (40, 40), "logo/logo52.png": (40, 40),
    "logo/bgs.png": (200, 60), "logo/soundAsk.png": (240, 40), "logo/last.png": (240, 100),
    "startUI/0.png": (16, 16), "startUI/1.png": (240, 320), "startUI/2.png": (120, 17),
    "startUI/3.png": (94, 30), "startUI/4.png": (96, 105), "startUI/5.png": (112, 23),
    "startUI/6.png": (112, 23), "startUI/7.png": (112, 23), "startUI/8.png": (200, 80),
    "startUI/9.png": (43, 66), "startUI/10.png": (27, 15), "startUI/11.png": (21, 22),
    "startUI/12.png": (21, 22),
    "head/0.png": (32, 32), "head/1.png": (100, 60), "head/2.png": (100, 60),
    "head/3.png": (100, 60), "head/5.png": (100, 60), "head/100.png": (32, 32),
    "mapImg/0.png": (16, 16), "mapImg/1.png": (32, 32), "worldUI/0.png": (240, 20),
}
for i in (0, 1, 2, 5, 7, 11, 16, 19, 20, 21, 22):
    ART["normalUI/%d.png" % i] = (16, 16)
ART["normalUI/3.png"] = ART["normalUI/8.png"] = (12, 12)
for i in range(8):
    ART["battel/%d.png" % i] = (16, 16)
for i in range(4):
    ART["battelBg/%d.png" % i] = (240, 320)
SPRITES = {0: (12, 20, -4, -14), 1: (12, 20, -4, -14), 100: (32, 32, -16, -16),
           101: (32, 32, -16, -16), 399: (12, 20, -4, -14)}
for sid, (w, h, dx, dy) in SPRITES.items():
    ART["sprite/%d.png" % sid] = (w, h)
    put("sprite/%d.bsprite" % sid, bsprite(w, h, dx, dy))
for n, (path, (w, h)) in enumerate(sorted(ART.items())):
    put(path, png(w, h, ((n * 67 + 40) % 200 + 30, (n * 131 + 90) % 200 + 30, (n * 29 + 150) % 200 + 30)))

for mid in (0, 1, 6, 14):
    put("music/%d.mid" % mid, midi())
