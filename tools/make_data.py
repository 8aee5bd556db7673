#!/usr/bin/env python3
"""Writes every data file the game reads into src/main/resources.

Formats follow the readers: StageData.loadData (/d0 /d1 /d2), Fighter/Hero/Enemy.readFrom (/hero.bin,
/enemy.bin), EnemyTeam (/EnemyTeam.bin), BattleParty.readHeader (/party.bin), Sprite (/a and /<name>.bin),
TileMap + MapLayer (/b), StageScene.readStage (/s<N>), GameUtils.loadMidiTrack (/s.bin). Images are palette
PNGs with PLTE right after IHDR, as GameUtils.loadFilteredImage recolours them.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

def write(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(bytes(data))

class Out:
    """Big-endian writer with java.io.DataOutputStream's encodings."""

    def __init__(self):
        self.data = bytearray()

    def _put(self, fmt, mask, values):
        for v in values:
            self.data += struct.pack('>' + fmt, v & mask)
        return self

    def byte(self, *v):
        return self._put('B', 0xff, v)

    def short(self, *v):
        return self._put('H', 0xffff, v)

    def int(self, *v):
        return self._put('I', 0xffffffff, v)

    def long(self, *v):
        return self._put('Q', 0xffffffffffffffff, v)

    def utf(self, *texts):
        for s in texts:
            b = s.encode('utf-8')
            self.short(len(b))
            self.data += b
        return self

    def shorts(self, values):
        """A short count, then the shorts."""
        return self.short(len(values), *values)

# ---------------------------------------------------------------- images

class Img:
    """A palette image; index 0 is transparent unless the image is filled."""

    def __init__(self, w, h, fill=None):
        self.w, self.h = w, h
        self.pal = [(255, 0, 255)]
        self.px = bytearray(w * h)
        self.opaque = fill is not None
        if fill is not None:
            self.rect(0, 0, w, h, fill)

    def ink(self, rgb):
        if rgb not in self.pal[1:]:
            self.pal.append(rgb)
        return self.pal.index(rgb, 1)

    def rect(self, x, y, w, h, rgb):
        i = self.ink(rgb)
        x0, x1 = max(0, x), min(self.w, x + w)
        for yy in range(max(0, y), min(self.h, y + h)):
            if x1 > x0:
                self.px[yy * self.w + x0:yy * self.w + x1] = bytes([i]) * (x1 - x0)

    def save(self, name):
        rows = b''.join(b'\0' + bytes(self.px[y * self.w:(y + 1) * self.w]) for y in range(self.h))
        chunks = [(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 3, 0, 0, 0)),
                  (b'PLTE', b''.join(bytes(c) for c in self.pal))]
        if not self.opaque:
            chunks.append((b'tRNS', b'\0'))
        chunks += [(b'IDAT', zlib.compress(rows, 9)), (b'IEND', b'')]
        write(name, b'\x89PNG\r\n\x1a\n' + b''.join(
            struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d)) for t, d in chunks))

def shade(rgb, f):
    return tuple(min(255, int(c * f)) for c in rgb)

DARK = (30, 24, 20)
SKIN = (240, 200, 160)

def person(img, ox, oy, s, look, face=1, pose='idle'):
    """A block figure on a 16x24 grid scaled by s; face 0 up, 1 down, 2 left, 3 right."""
    hair, body, legs = look
    if pose == 'hurt':
        body = (220, 60, 60)
    if pose == 'dead':
        img.rect(ox, oy + 18 * s, 16 * s, 6 * s, body)
        img.rect(ox + (11 if face == 2 else 0) * s, oy + 18 * s, 5 * s, 6 * s, SKIN)
        return
    dx = {'dodge': 3 if face == 2 else -3}.get(pose, 0)
    dy = {'idle2': 1, 'weak': 3}.get(pose, 0)

    def r(x, y, w, h, c):
        img.rect(ox + (x + dx) * s, oy + (y + dy) * s, w * s, h * s, c)

    if pose == 'cast':
        img.rect(ox, oy + 4 * s, 16 * s, 20 * s, (250, 240, 170))
    r(4, 1, 8, 7, SKIN)
    r(4, 0, 8, 8 if face == 0 else 3, hair)
    for ex in {1: (6, 9), 2: (5,), 3: (10,)}.get(face, ()):
        r(ex, 4, 1, 1, DARK)
    r(3, 8, 10, 9, body)
    r(1, 9, 2, 7, shade(body, 0.7))
    r(13, 9, 2, 7, shade(body, 0.7))
    step = pose in ('step', 'walk')
    r(4, 17 - step, 3, 6 - (pose == 'weak'), legs)
    r(9, 17, 3, 6 - (pose == 'weak'), legs)
    reach = {'atk0': 2, 'atk1': 5, 'atk2': 8}.get(pose)
    if reach:
        r(1 - reach if face == 2 else 15, 11, reach, 2, (210, 210, 225))
    if pose == 'item':
        r(1 if face == 2 else 12, 5, 3, 3, (60, 200, 90))

# ---------------------------------------------------------------- sprites

class Sheet:
    """Equal cells side by side in one image; each cell is one rect and one frame."""

    def __init__(self, name, cw, ch, count, anchor='feet'):
        self.name, self.cw, self.ch = name, cw, ch
        self.img = Img(cw * count, ch)
        self.rects = [(i * cw, 0, cw, ch) for i in range(count)]
        dy = -ch if anchor == 'feet' else -ch // 2
        self.frames = [[(i, -cw // 2, dy)] for i in range(count)]
        self.anims = []

    def cell(self, i):
        return i * self.cw, 0

    def body(self):
        """Rects, frames and animations: the part every sprite record shares."""
        o = Out()
        o.int(len(self.rects))
        for r in self.rects:
            o.int(*r)
        o.byte(len(self.frames))
        for parts in self.frames:
            o.short(0).byte(len(parts))
            for rect, fx, fy in parts:
                o.short(rect, 0, fx, fy)
        o.byte(len(self.anims))
        for seq in self.anims:
            o.byte(0, len(seq))
            for frame, ticks in seq:
                assert 0 < ticks < 64 and frame < len(self.frames)
                v = frame | ticks << 10
                o.byte(v & 0xff, v >> 8)
            o.short(0, 0)
        return o.data

    def table_entry(self):
        """An entry of /a: image name with '/' and '.png', not packed."""
        self.img.save(self.name + '.png')
        o = Out().utf(self.name + '.png').byte(0)
        o.data += self.body()
        return o.data

    def save_single(self):
        """A sprite file /<name>.bin: image name without '.png'."""
        self.img.save(self.name + '.png')
        o = Out().utf(self.name)
        o.data += self.body()
        write(self.name + '.bin', o.data)

def walker(name, look):
    """Field figure: 4 directions x 2 steps; anims 0-3 stand, 4-7 walk, 8-11 fly (up, down, left, right)."""
    sh = Sheet(name, 16, 24, 8)
    for d in range(4):
        for step in range(2):
            person(sh.img, *sh.cell(2 * d + step), 1, look, d, 'walk' if step else 'idle')
    stand = [[(2 * d, 4)] for d in range(4)]
    walk = [[(2 * d, 3), (2 * d + 1, 3)] for d in range(4)]
    sh.anims = stand + walk + walk
    return sh

def still(name, w, h, paint, frames=1, anims=12):
    """A sprite of `frames` cells that every animation plays in turn."""
    sh = Sheet(name, w, h, frames)
    for i in range(frames):
        paint(sh.img, *sh.cell(i), i)
    sh.anims = [[(i, 3) for i in range(frames)]] * anims
    return sh

def chest():
    def paint(img, x, y, opened):
        img.rect(x + 1, y + 4, 14, 11, (150, 90, 40))
        img.rect(x + 1, y + 8, 14, 2, (230, 190, 60))
        if opened:
            img.rect(x + 2, y + 1, 12, 4, (60, 35, 15))
    sh = still('/a_chest', 16, 16, paint, 2)
    sh.anims = [[(0, 4)], [(1, 4)]] + [[(0, 4)]] * 10
    return sh

POSES = ['idle', 'idle2', 'hurt', 'dodge', 'atk0', 'atk1', 'atk2', 'item', 'weak', 'dead', 'step', 'cast']
# 0 idle, 1 hurt, 2 dodge, 3 attack, 5 use item, 6 weak, 7 dead, 12 step, 13 cast; the rest idle
BATTLE_ANIMS = [[0, 1], [2, 2], [3, 3], [4, 5, 6], [0, 1], [7, 7], [8, 8], [9], [0, 1], [0, 1], [0, 1],
                [0, 1], [10, 10], [11, 7, 11]]

def fighter_sprite(name, look, face):
    sh = Sheet(name, 64, 48, len(POSES))  # a 32x48 figure with room for the weapon on either side
    for i, pose in enumerate(POSES):
        x, y = sh.cell(i)
        person(sh.img, x + 16, y, 2, look, face, pose)
    sh.anims = [[(f, 3) for f in seq] for seq in BATTLE_ANIMS]
    return sh

FX_COLOURS = [(230, 230, 230), (150, 150, 150), (255, 120, 30), (190, 90, 230), (120, 220, 255),
              (255, 60, 60), (255, 255, 255), (255, 230, 80), (90, 230, 120), (170, 160, 140),
              (160, 200, 255), (100, 200, 255), (255, 90, 20), (120, 255, 150), (200, 120, 255),
              (255, 215, 0)]

def effects():
    """Battle effects: animation k is three growing bursts of FX_COLOURS[k]."""
    sh = Sheet('/a_fx', 32, 32, 3 * len(FX_COLOURS))
    for k, c in enumerate(FX_COLOURS):
        for n, size in enumerate((10, 20, 30)):
            x, y = sh.cell(3 * k + n)
            o = (32 - size) // 2
            sh.img.rect(x + o, y + o + 1, size, size - 2, c)
            sh.img.rect(x + o + size // 4, y + o + size // 4, size // 2, size // 2, shade(c, 0.6))
        sh.anims.append([(3 * k, 2), (3 * k + 1, 2), (3 * k + 2, 3)])
    return sh

def gourd():
    """Anims 0 gourd, 1 breaking, 2 crosshair, 3 crosshair on target."""
    sh = Sheet('/a_gourd', 24, 24, 7, 'centre')
    img = sh.img
    for i in range(2):
        x, y = sh.cell(i)
        img.rect(x + 8 + i, y + 3, 7, 7, (230, 170, 40))
        img.rect(x + 5 + i, y + 10, 13, 11, (230, 170, 40))
        img.rect(x + 11 + i, y + 1, 2, 3, (90, 60, 20))
    for i in range(3):
        x, y = sh.cell(2 + i)
        for j in range(3 + i):
            img.rect(x + 2 + j * (6 + i) % 18, y + 4 + j * 5 % 16, 5 - i, 4, (230, 170, 40))
    for i, c in ((5, (255, 255, 255)), (6, (255, 40, 40))):
        x, y = sh.cell(i)
        img.rect(x + 11, y, 2, 24, c)
        img.rect(x, y + 11, 24, 2, c)
        img.rect(x + 6, y + 6, 12, 2, c)
        img.rect(x + 6, y + 16, 12, 2, c)
    sh.anims = [[(0, 3), (1, 3)], [(2, 2), (3, 2), (4, 3)], [(5, 4)], [(6, 4)]]
    return sh

def action_marker():
    def paint(img, x, y, i):
        c = (255, 220, 60) if i == 0 else (255, 255, 255)
        for row in range(4):
            img.rect(x + row, y + 2 * row, 12 - 2 * row, 2, c)
    sh = still('/a_act', 12, 8, paint, 2)
    sh.anims = [[(0, 4)], [(0, 3), (1, 3)]]
    return sh

# ---------------------------------------------------------------- figures of the game

HEROES = [  # name, look (hair, robe, legs), gender, battle sprite, description
    ('莫北', ((20, 20, 30), (40, 80, 200), (30, 40, 90)), 0, 'h_mobei', '剑客，队伍的首领。'),
    ('云星南', ((200, 200, 210), (60, 170, 200), (30, 70, 90)), 0, 'h_yunxingnan', '擅长冰系武学的侠士。'),
    ('残晓雪', ((60, 30, 20), (200, 50, 60), (90, 20, 30)), 1, 'h_canxiaoxue', '精通火系掌法与医术。'),
    ('柳莺', ((40, 25, 15), (60, 170, 80), (30, 80, 40)), 1, 'h_liuying', '以琴音惑敌的女侠。'),
]
ENEMY_LOOKS = [((90, 60, 30), (140, 100, 60), (70, 50, 30)), ((120, 120, 120), (160, 160, 160), (90, 90, 90)),
               ((240, 150, 40), (250, 200, 120), (200, 110, 30)), ((20, 20, 20), (110, 40, 40), (50, 20, 20)),
               ((10, 10, 10), (40, 40, 60), (20, 20, 30))]
# /a: sprite index = Actor.kind; kind 3 patrols with patrolRandomTeam, other patrols with patrolLevelTeam
K_HERO = [0, 1, 2, 4]
K_BANDIT, K_VILLAGER, K_WOMAN, K_MERCHANT, K_CHEST, K_MARK, K_WOLF = 3, 5, 6, 7, 8, 9, 10
K_FIG_A, K_FIG_B, K_DOOR, K_STELE, K_ELDER, K_CHILD, K_TAOIST, K_GAMBLER = 11, 12, 13, 14, 15, 16, 17, 18
NPC_LOOKS = {K_VILLAGER: ((60, 40, 20), (150, 120, 80), (80, 60, 40)),
             K_WOMAN: ((50, 30, 30), (220, 150, 170), (120, 80, 90)),
             K_MERCHANT: ((30, 30, 30), (160, 110, 40), (90, 60, 20)),
             K_ELDER: ((230, 230, 230), (120, 90, 60), (70, 50, 30)),
             K_CHILD: ((30, 20, 10), (240, 210, 90), (130, 100, 40)),
             K_TAOIST: ((40, 40, 40), (230, 230, 200), (90, 90, 80)),
             K_GAMBLER: ((80, 20, 20), (100, 30, 120), (50, 20, 60))}

def sprite_table():
    def door(img, x, y, i):
        img.rect(x, y, 32, 16, (110, 70, 30))
        img.rect(x + 3, y + 3, 26, 10, (70, 40, 15))

    def stele(img, x, y, i):
        img.rect(x + 2, y + 2, 12, 20, (150, 150, 160))
        img.rect(x + 5, y + 6, 6, 10, (90, 90, 100))

    def mark(img, x, y, i):
        c = (255, 230, 60) if i == 0 else (255, 255, 255)
        img.rect(x + 3, y, 4, 8, c)
        img.rect(x + 3, y + 10, 4, 2, c)

    def figure(look):
        return lambda img, x, y, i: person(img, x, y, 2, look, 1)

    sprites = {K_CHEST: chest(), K_MARK: still('/a_mark', 10, 12, mark, 2),
               K_BANDIT: walker('/a_mon0', ENEMY_LOOKS[0]), K_WOLF: walker('/a_mon1', ENEMY_LOOKS[1]),
               K_FIG_A: still('/a_fig0', 32, 48, figure(HEROES[1][1])),
               K_FIG_B: still('/a_fig1', 32, 48, figure(HEROES[3][1])),
               K_DOOR: still('/a_door', 32, 16, door), K_STELE: still('/a_stele', 16, 24, stele)}
    for j, kind in enumerate(K_HERO):
        sprites[kind] = walker('/a_hero%d' % j, HEROES[j][1])
    for kind, look in NPC_LOOKS.items():
        sprites[kind] = walker('/a_npc%d' % kind, look)
    blank = still('/a_blank', 4, 4, lambda img, x, y, i: None).table_entry()
    o = Out().short(42)
    for i in range(42):
        entry = sprites[i].table_entry() if i in sprites else blank
        o.short(len(entry))
        o.data += entry
    write('/a', o.data)

# ---------------------------------------------------------------- tables /d0 /d1 /d2

# The columns of each (table, record type), named as StageData.buildRecord hands them to Item's fields;
# '' is a column the game does not use.
LAYOUTS = {
    (0, 0): dict(b=['kind', 'classReq', 'genderReq', 'levelReq', 'maxHpRatio', 'maxMpRatio', 'hpCapRatio',
                    'mpCapRatio', 'hitBonus', '', ''],
                 s=['hpFlat', 'mpFlat', 'rageFlat', 'minDamageFlat', 'maxDamageFlat', 'armourFlat', 'dodgeFlat', 'critFlat',
                    'hitFlat', 'price'], bgrid=1, f=['', '', '']),
    (1, 0): dict(b=['kind', 'targetCount', 'hpDeltaPct', 'mpDeltaPct'],
                 s=['price', 'levelReq', 'hpDeltaFlat', 'mpDeltaFlat', 'rageDeltaFlat'],
                 z=['reviveFlag', 'skipReset'], f=['targetMode']),
    (1, 1): dict(b=['kind'], s=['price', 'levelReq', 'skillId'], f=['', 'classReq', '']),
    (1, 2): dict(b=['kind'], s=['price', 'levelReq'],
                 z=['clearsChill', 'clearsBurn', 'clearsFreeze', 'fleeable', 'battleUsable'], f=['targetMode']),
    (1, 3): dict(s=['price', 'levelReq'], z=[''], t=['note'], f=['kind']),
    (2, 0): dict(b=['targetMode', 'targetCount', 'hitOrder', 'castAnimId', 'hitAnimId', 'skillLevelReq',
                    'damageBonusPct', 'defenseIgnore', 'freezeChance', 'freezeTurns', 'burnChance', 'burnTurns',
                    'confuseChance', 'confuseTurns', '', '', '', 'animDelay'],
                 s=['', 'hpFlat', 'mpFlat', '', 'rageFlat'],
                 z=['followUp', 'resetOwnSprites', 'resetFoeSprites', 'reviveFlag', ''], t=['', ''],
                 f=['textColorMode', '', '', '', 'screenEffect', 'hpPct', 'mpPct', 'ragePct', '']),
    (2, 1): dict(b=['targetMode', 'hitAnimId', 'buffTurns', 'targetCount', 'hitOrder', 'castAnimId',
                    'skillLevelReq', 'buffHpPct', 'buffRagePct', 'armourRatePct', 'damageRatePct', 'animDelay'],
                 s=['buffHpFlat', 'buffRageFlat', '', 'hpFlat', 'mpFlat', '', 'rageFlat'],
                 z=['', 'followUp', 'resetOwnSprites', 'resetFoeSprites', 'reviveFlag', ''], t=['', ''],
                 f=['textColorMode', 'screenEffect', 'hpPct', 'mpPct', 'ragePct', '']),
    (2, 2): dict(b=['skillLevelReq', 'maxHpRatio', 'maxMpRatio', 'hpCapRatio', 'mpCapRatio', 'hitBonus'],
                 s=['armourFlat', 'dodgeFlat', 'critFlat', 'hitFlat', 'minDamageFlat', 'maxDamageFlat', 'hpFlat', 'mpFlat',
                    'rageFlat'], sgrid=2, t=['', ''], f=['', '']),
}

def record(table, code, rtype, title, desc, prereq=-1, **values):
    lay = LAYOUTS[(table, rtype)]
    unknown = set(values) - {n for k in 'bszft' for n in lay.get(k, [])}
    assert not unknown, (title, unknown)

    def col(key, empty=0):
        return [values.get(n, empty) if n else empty for n in lay.get(key, [])]

    o = Out().byte(rtype).utf(title, desc).short(code)
    for key in 'bs':
        v = col(key)
        o.byte(len(v))
        (o.byte if key == 'b' else o.short)(*v)
    o.byte(0)  # ints
    v = col('z', False)
    o.byte(len(v), *[int(x) for x in v])
    v = col('t', '')
    o.byte(len(v)).utf(*v)
    o.byte(lay.get('bgrid', 0), *[0] * lay.get('bgrid', 0))
    o.byte(lay.get('sgrid', 0), *[0] * lay.get('sgrid', 0))
    v = col('f')
    o.byte(len(v), *v)
    if table == 2:
        o.byte(prereq >> 8, prereq)
    return o.data

def table(name, tid, rows):
    o = Out().short(len(rows))
    for code, (rtype, title, desc, prereq, values) in enumerate(rows):
        o.data += record(tid, code, rtype, title, desc, prereq, **values)
    write(name, o.data)

ANY_CLASS, ANY_GENDER = 4, 2
EQUIPMENT = [  # kind = slot: 0 武器 1 防具 2 头盔 3 鞋子 4 饰品
    ('铁剑', '寻常铁剑，人人可用。伤害+3~5', dict(kind=0, minDamageFlat=3, maxDamageFlat=5, price=100)),
    ('布甲', '厚布缝制的护甲。护甲+10 生命+10', dict(kind=1, armourFlat=10, hpFlat=10, price=120)),
    ('铁盔', '结实的铁盔。生命+15', dict(kind=2, hpFlat=15, price=90)),
    ('轻靴', '轻便的快靴。闪避+3%', dict(kind=3, dodgeFlat=300, price=80)),
    ('护身符', '庙里求来的护符。暴击+3% 命中+5', dict(kind=4, critFlat=300, hitFlat=5, price=150)),
    ('寒冰剑', '云星南专用。伤害+5~8', dict(kind=0, classReq=1, minDamageFlat=5, maxDamageFlat=8, price=300)),
    ('霓裳', '女子专用。护甲+15 精气+20', dict(kind=1, genderReq=1, armourFlat=15, mpFlat=20, price=260)),
    ('玄铁重剑', '莫北专用，5级可用。伤害+10~15',
     dict(kind=0, classReq=0, levelReq=5, minDamageFlat=10, maxDamageFlat=15, price=600)),
]
ITEMS = [  # kind: 0 restoring, 1 skill book, 2 battle item, 3 story item
    (0, '金创药', '恢复50点生命。', dict(kind=0, targetCount=1, hpDeltaFlat=50, skipReset=True, price=30)),
    (0, '回气丹', '恢复30点精气。', dict(kind=0, targetCount=1, mpDeltaFlat=30, skipReset=True, price=40)),
    (0, '还魂丹', '复活一人并恢复一半生命。',
     dict(kind=0, targetCount=1, reviveFlag=True, hpDeltaPct=50, skipReset=True, price=200)),
    (2, '解毒散', '解除冰冻、灼烧与混乱。', dict(kind=2, clearsChill=True, clearsBurn=True, clearsFreeze=True,
                                              battleUsable=True, price=50)),
    (2, '遁地符', '战斗中使用可以逃跑。', dict(kind=2, fleeable=True, battleUsable=True, price=60)),
    (1, '剑气秘籍·贰', '莫北可学：剑气第二重。', dict(kind=1, skillId=7, classReq=0, price=300)),
    (1, '铁骨心法', '人人可学：被动技能铁骨。', dict(kind=1, skillId=4, classReq=ANY_CLASS, price=250)),
    (3, '玉佩', '一块温润的玉佩，似乎是谁丢失的。', dict(kind=3, note='老妇人的玉佩', price=500)),
]
LINES = [  # per job: skills 6+6j .. 11+6j, the status field each level raises
    ('剑气', None, 10, 7), ('寒冰诀', 'freeze', 11, 11), ('烈焰掌', 'burn', 12, 12), ('迷魂曲', 'confuse', 14, 3)]
LEVEL_REQ = [1, 2, 5, 8, 11, 14]

def strike(title, desc, mp=0, cast=10, hit=6, prereq=-1, **v):
    v.setdefault('targetMode', 3)
    v.setdefault('targetCount', 1)
    return (0, title, desc, prereq, dict(castAnimId=cast, hitAnimId=hit, mpFlat=-mp, animDelay=2, **v))

def skills():
    rows = [
        strike('普通一击', '对一名敌人的普通攻击。', cast=0, hit=6),
        (1, '护体', '三回合内我方全体护甲与伤害提升。', -1,
         dict(targetMode=2, targetCount=3, castAnimId=0, hitAnimId=8, mpFlat=-15, buffTurns=3, armourRatePct=30,
              damageRatePct=20, animDelay=2)),
        (1, '疗伤', '为我方一人恢复60点生命。', -1,
         dict(targetMode=0, targetCount=1, castAnimId=13, hitAnimId=13, mpFlat=-12, buffHpFlat=60, animDelay=2)),
        (1, '回春', '复活我方一人并恢复一半生命。', -1,
         dict(targetMode=0, targetCount=1, castAnimId=13, hitAnimId=13, mpFlat=-30, reviveFlag=True,
              buffHpPct=50, animDelay=2)),
        (2, '铁骨', '被动：生命+20，护甲+5。', -1, dict(skillLevelReq=1, hpFlat=20, armourFlat=5)),
        strike('毒爪', '妖物的毒爪，使目标灼烧。', mp=20, cast=12, hit=12, burnChance=40, burnTurns=3),
    ]
    for job, (name, status, cast, hit) in enumerate(LINES):
        for lv in range(6):
            v = dict(skillLevelReq=LEVEL_REQ[lv], damageBonusPct=30 + 15 * lv)
            if lv >= 3:
                v.update(targetMode=4, targetCount=2)
            if status:
                v.update({status + 'Chance': 30 + 5 * lv, status + 'Turns': 1 + lv // 3})
            code = 6 + 6 * job + lv
            rows.append(strike('%s·%s重' % (name, '一二三四五六'[lv]), '%s第%d重。' % (name, lv + 1),
                               mp=8 + 3 * lv, cast=cast, hit=hit, prereq=code - 1 if lv else -1, **v))
    for n in range(30, 111):
        rows.append(strike('技能%d' % n, '一记寻常的招式。', mp=5, damageBonusPct=10))
    rows.append(strike('终极·七杀', '同一场战斗第二次施展绝学时触发，攻击全体敌人。', cast=15, hit=5,
                       targetMode=5, targetCount=5, damageBonusPct=100))
    return rows

def tables():
    table('/d0', 0, [(0, t, d, -1, dict(dict(classReq=ANY_CLASS, genderReq=ANY_GENDER), **v))
                     for t, d, v in EQUIPMENT])
    table('/d1', 1, [(rtype, t, d, -1, v) for rtype, t, d, v in ITEMS])
    table('/d2', 2, skills())

# ---------------------------------------------------------------- heroes, enemies, teams, party

def fighter(o, name, desc, kind, hp, dmg, armour, dodge, crit, hit, level, exp, sprite, skill_ids):
    """Fighter.readFrom: damage range, armour, dodge and crit (of 10000), HP cap, hit %, armour divisor 5."""
    o.utf(name, desc).short(kind, 0)
    o.int(dmg[0], dmg[1], armour, dodge, crit, hp)
    o.short(0, hit, 0, 5, 0, 0)
    o.short(*[0] * 9)  # status chances, turns and resistances
    o.short(level, exp).utf(sprite).short(-1).utf('').short(0, 0)
    o.short(32, 48).shorts(skill_ids)

HERO_STATS = [  # HP, MP, damage, armour, dodge, crit, hit %, growth per level (HP, MP, min, max, armour, dodge, crit)
    (120, 60, (12, 18), 10, 500, 800, 90, (12, 5, 2, 3, 1, 20, 20)),
    (100, 80, (10, 16), 8, 600, 600, 90, (10, 7, 2, 3, 1, 20, 20)),
    (90, 100, (9, 14), 6, 700, 500, 88, (9, 9, 1, 2, 1, 25, 15)),
    (95, 90, (10, 15), 6, 900, 700, 90, (9, 8, 2, 2, 1, 30, 20)),
]

def heroes():
    o = Out().short(len(HEROES))
    for job, ((name, look, gender, sprite, desc), (hp, mp, dmg, armour, dodge, crit, hit, grow)) in \
            enumerate(zip(HEROES, HERO_STATS)):
        skill_ids = [6 + 6 * job] + ([2, 3] if job == 2 else [])
        fighter(o, name, desc, job, hp, dmg, armour, dodge, crit, hit, 1, 0, sprite, skill_ids)
        g_hp, g_mp, g_min, g_max, g_arm, g_dodge, g_crit = grow
        o.short(mp, 100, gender, 0, g_mp, job, g_min, g_max, g_arm, g_dodge, g_crit, g_hp)
        o.shorts([0, 1, 2, 3, 4]).shorts([]).utf('')
        fighter_sprite('/' + sprite, look, 2).save_single()
    write('/hero.bin', o.data)

ENEMIES = [  # name, sprite, HP, damage, level, exp, gold, (item ids, %), (equipment ids, %), (skills, use %)
    ('山贼', 'e_bandit', 40, (3, 6), 1, 15, 20, ([0, 1], [100, 20]), ([0], [5]), ([], [])),
    ('野狼', 'e_wolf', 35, (4, 6), 1, 12, 10, ([1], [25]), ([3], [5]), ([], [])),
    ('妖狐', 'e_fox', 50, (5, 9), 2, 25, 40, ([3], [30]), ([4], [8]), ([5], [30])),
    ('山贼头目', 'e_chief', 90, (8, 12), 3, 50, 80, ([2], [15]), ([1], [20]), ([], [])),
    ('黑风寨主', 'e_boss', 200, (12, 18), 6, 150, 300, ([2], [50]), ([7], [50]), ([5], [25])),
]

def enemies():
    o = Out().short(len(ENEMIES))
    for i, (name, sprite, hp, dmg, level, exp, gold, items, equips, skill) in enumerate(ENEMIES):
        fighter(o, name, '', i, hp, dmg, 2, 300, 300, 80, level, exp, sprite, skill[0])
        o.short(gold, 0).shorts(items[0]).shorts(items[1]).shorts(equips[0]).shorts(equips[1])
        o.shorts(skill[1]).short(0, 0, 0)
        fighter_sprite('/' + sprite, ENEMY_LOOKS[i], 3).save_single()
    write('/enemy.bin', o.data)

TEAM_OFFSETS = [2, 8, 16, 26, 36, 46, 58, 66, 76, 86, 96, 106, 116, 126, 138, 148, 162, 172, 186, 200, 214, 228,
                242, 256, 270, 284, 298, 312, 326, 340, 354, 368, 382, 396, 410, 424, 438, 452, 466, 480, 490, 496,
                502, 508, 514, 520, 534, 540, 554, 560, 566, 572, 578, 586, 594, 600, 610, 616, 622, 628, 634, 640,
                646, 652, 658, 664, 670]  # StageData.offsetTable

def teams():
    """Team i at StageData.offsetTable[i]; its size is what the next offset leaves room for."""
    o = Out().short(1)
    for i, at in enumerate(TEAM_OFFSETS):
        size = (TEAM_OFFSETS[i + 1] - at - 4) // 2 if i + 1 < len(TEAM_OFFSETS) else 1
        ids = [[0], [0, 1], [0, 1, 2]][i] if i < 3 else \
            [3 + i % 2] if size == 1 else [(i + j) % 4 for j in range(size)]
        assert len(o.data) == at
        o.short(1).shorts(ids)
    write('/EnemyTeam.bin', o.data)

def party():
    write('/party.bin', Out().short(1).shorts([0]).short(0).shorts([0, 1, 2]).shorts([5, 2, 2])
          .shorts([0]).shorts([1]).data)

# ---------------------------------------------------------------- maps /b

TILES = [('/b_1.png', [((90, 170, 70), (70, 140, 60)), ((200, 180, 130), (170, 150, 100)),
                       ((130, 130, 140), (90, 90, 100)), ((60, 110, 210), (140, 180, 240)),
                       ((170, 50, 40), (120, 30, 30)), ((150, 100, 60), (120, 80, 50)),
                       ((70, 40, 50), (55, 30, 40)), ((30, 110, 60), (20, 80, 40))]),
         ('/b_3.png', [((100, 180, 80), (80, 150, 60)), ((180, 150, 100), (150, 120, 80)),
                       ((40, 110, 50), (20, 70, 30)), ((60, 110, 210), (140, 180, 240)),
                       ((140, 140, 130), (100, 100, 95)), ((30, 25, 25), (10, 10, 10))])]

WALL, GROUND = 0, 4  # collision codes: 0 blocks, 4 ground facing 0
TOWN_KEY = {'#': (2, WALL), '.': (0, GROUND), '=': (1, GROUND), '~': (3, WALL), 'R': (4, WALL)}
FIELD_KEY = {'#': (2, WALL), '.': (0, GROUND), '=': (1, GROUND), '~': (3, WALL), 'o': (4, WALL), 'C': (5, WALL)}
CASINO_KEY = {'#': (2, WALL), 'f': (6, GROUND), 'T': (7, WALL)}

TOWN = [
    '##############################',
    '#RRRRRR...RRRRRR....RRRRRRR..#',
    '#RRRRRR...RRRRRR....RRRRRRR..#',
    '#RRRRRR...RRRRRR....RRRRRRR..#',
    '#............................#',
    '#============================#',
    '#.............==.............#',
    '#..RRRR.......==.......RRRR..#',
    '#..RRRR.......==.......RRRR..#',
    '#.............==.............#',
    '#.....~~......==.............#',
    '#.....~~......==.............#',
    '#.............==.............#',
    '#============================#',
    '#.............==.............#',
    '#..RRRR.......==.......RRRR..#',
    '#..RRRR.......==.......RRRR..#',
    '#.............==.............#',
    '#.............==.............#',
    '#============================#',
] + ['#.............==.............#'] * 9 + ['#' * 30]

FIELD = [
    '##############==##############',
    '#.............==.............#',
    '#..##.........==.......##....#',
    '#..##.........==.......##....#',
    '#.............==.............#',
    '#.......~~~...==.............#',
    '#.......~~~...==.....o.......#',
    '#.............==.............#',
    '#....##.......==.........##..#',
    '#....##.......==.........##..#',
    '#.............==.............#',
    '#.............==......o......#',
    '#..o..........==.............#',
    '#.............==.............#',
    '#......##.....==.....##......#',
    '#......##.....==.....##......#',
    '#.............==.............#',
    '#.............==.............#',
    '#.............==.............#',
    '#.............=============..#',
    '#..##.....................=..#',
    '#..##.....~~~.............=..#',
    '#.........~~~.............=..#',
    '#.........................=..#',
    '#.....o...................=..#',
    '#.........................=..#',
    '#.........................=..#',
    '#........................CCC.#',
    '#............................#',
    '#' * 30,
]

CASINO = ['#' * 15, '#' + 'f' * 13 + '#', '#fTTTfffffTTTf#', '#fTTTfffffTTTf#'] + \
         ['#' + 'f' * 13 + '#'] * 15 + ['#' * 15]

def tilesets():
    for name, tiles in TILES:
        img = Img(16 * len(tiles), 16, tiles[0][0])
        for i, (base, accent) in enumerate(tiles):
            img.rect(16 * i, 0, 16, 16, base)
            for x, y in ((2, 3), (10, 1), (6, 9), (12, 12), (1, 13)):
                img.rect(16 * i + x, y, 3, 2, accent)
        img.save(name)

def grid_map(rows, key, tileset):
    """A tile layer and the collision layer under it, from one character per cell."""
    assert all(len(r) == len(rows[0]) for r in rows)
    cells = [key[c] for r in rows for c in r]
    return len(rows[0]), len(rows), [(2, tileset, 0, 0, [t for t, _ in cells]), (3, '', 0, 0, [c for _, c in cells])]

def image_map(image, x, y):
    """A 240x320 map whose only layer is a picture at (x, y)."""
    return 15, 20, [(1, image, x, y, None)]

def maps():
    """/b: map count, each map's end offset (from after the table), then the maps:
    0 town, 1 field, 2 title picture, 3 the vision's picture, 4 casino."""
    all_maps = [grid_map(TOWN, TOWN_KEY, '/b_1.png'), grid_map(FIELD, FIELD_KEY, '/b_3.png'),
                image_map('/b_0.png', 0, 0), image_map('/b_6.png', 16, 112),
                grid_map(CASINO, CASINO_KEY, '/b_1.png')]
    blobs = []
    for mid, (cols, rows, layers) in enumerate(all_maps):
        o = Out().byte(0).int(mid).byte(16, 16, cols, rows).short(len(layers))
        for ltype, path, x, y, cells in layers:
            o.byte(ltype).utf(path).short(x, y)
            if ltype == 2:
                o.short(*cells)
            elif ltype == 3:
                o.byte(*cells)
        blobs.append(o.data)
    o = Out().short(len(blobs))
    end = 0
    for b in blobs:
        end += len(b)
        o.int(end)
    write('/b', o.data + b''.join(blobs))

# ---------------------------------------------------------------- stage scripts

def lit(v):
    """A literal value (a str stands for its index in the stage's string table)."""
    return [0, v]

def var(i):
    return [2, i]

def sysvar(i):
    return [1, i]

# the stage's frame count, the actor a touch or collision event is about, the timer that ran out, FIRE this frame
FRAME, TOUCHED, TIMER_SLOT, FIRE = sysvar(0), sysvar(2), sysvar(10), sysvar(19)

def compare(op):
    return lambda a, b: [0, *a, op, *b]

eq, ne, lt, gt, le, ge = (compare(op) for op in range(6))
ALWAYS = eq(lit(0), lit(0))

def all_of(*conds):
    return [1, len(conds)] + [x for c in conds for x in c]

def flat(args):
    out = []
    for a in args:
        out += flat(a) if isinstance(a, (list, tuple)) else [a]
    return out

def cmd(code, *args):
    """One command: its size in bytes (the command and its argument shorts), the code, the arguments."""
    a = flat(args)
    return [2 * (1 + len(a)), code] + a

def block(cmds):
    body = flat(cmds)
    return [2 * len(body), len(cmds)] + body

def if_(cond, then, otherwise=()):
    return cmd(4, 2 * len(cond), cond, block(then), block(list(otherwise)))

# variables (GameData.varValues)
V_ASKED, V_CHOICE, V_LAST, V_PICK, V_OK, V_GIFT, V_RICH, V_JADE, V_JOINED, V_ELDER, V_TIMER, V_WINS, V_PUZZLE = \
    range(13)

# Commands whose arguments are all values, by name. door: stage, x, y, facing (the stand animation 0-3);
# give: kind (0 equipment, 1 item), id, count (negative takes); exp: hero (-1 every member), amount;
# effect_on/off: bit 1 rain, 2 snow, 4 focus; portrait_left/right: an image at the bottom of the screen.
CODES = dict(kill=21, track=24, door=25, say=26, note=27, big_portrait=28, effect_on=34, effect_off=35, save=44,
             new_game=45, portrait_left=46, portrait_right=47, load=48, give=52, take_all=53, exp=54, task=59,
             join=61, shop=67, banner=69, credits=74, timer=78, gourd_lesson=84, wear=87, vision=93)
# Commands that first name the variable their result goes to.
RESULTS = dict(confirm=38, has_item=51, battle=57, gold=66, challenge=71, puzzle=82, gourds=83, dice=92)

def do(name, *values):
    return cmd(CODES[name], [lit(v) for v in values])

def into(name, v, *values):
    return cmd(RESULTS[name], 2, v, [lit(x) for x in values])

def set_var(v, value):
    return cmd(1, 2, v, value)

def calc(v, a, op, b):  # op 0 +, 1 -, 2 *, 3 /
    return cmd(3, 2, v, a, lit(op), b)

def choose(v, title, options):  # options separated by '|'; the chosen index goes to v
    return cmd(37, 2, v, 0, 0, lit(title), lit(options))

def teach(hero, skill):
    return cmd(55, 0, 0, lit(hero), lit(skill))

def say(who, text, left=False):
    return do('say', 0, who, text, int(left))

def note(text, frames=20):
    return do('note', frames, text)

def battle(v, team, background):  # then the argument and nine flags, all off
    return into('battle', v, team, background, *[0] * 10)

class Stage:
    """A stage file. Trigger events: 0 entered, 1 after the first draw, 3 every frame, 4 an actor's hit box meets
    the leader's, 5 the leader is in an actor's touch box, 12 a timer ran out, 13 a patrol's battle ended."""
    NPC = 4 | 8 | 512  # alive, idle, blocks the party
    BODY, TOUCH = (-8, -14, 16, 16), (-20, -30, 40, 44)

    def __init__(self, name, map_id, layers=()):
        self.name, self.map_id, self.layers = name, map_id, list(layers)
        self.strings, self.actors, self.tracks, self.triggers = [], [], [], []

    def actor(self, kind, x, y, flags, params=(), hit=BODY, touch=(0, 0, 0, 0), anim=1):
        self.actors.append((kind, anim, flags, x, y, hit, touch, list(params)))
        return len(self.actors) - 1

    def party(self, x, y):
        """The four heroes, registered by kind (params[0]); 莫北 leads, the others show up when they join."""
        for job, kind in enumerate(K_HERO):
            self.actor(kind, x, y, 32 | 8 | (4 if job == 0 else 0), [job])

    def npc(self, kind, x, y):
        return self.actor(kind, x, y, Stage.NPC, touch=Stage.TOUCH)

    def door(self, x, y, to):
        """A mat that sends the party to another stage when stepped on."""
        i = self.actor(K_DOOR, x, y, 4 | 8, hit=(-16, -14, 32, 16))
        self.on([4], eq(TOUCHED, lit(i)), to)
        return i

    def on(self, events, cond, *cmds):
        self.triggers.append((events, cond + [len(cmds)] + flat(cmds)))

    def talk(self, who, *cmds):
        """FIRE inside the actor's touch box; the frame guard lets one press run it once."""
        self.on([5], all_of(eq(TOUCHED, lit(who)), eq(FIRE, lit(1)), ne(var(V_LAST), FRAME)),
                set_var(V_LAST, FRAME), *cmds)

    def track(self, who, keys):
        """keys: (frame, x, y, anim, command or None); a key with a command runs it when reached."""
        assert keys[0][0] == 0
        shorts, marked = [who], []
        for frame, x, y, anim, command in keys:
            shorts += [frame, x, y, anim, -1 if command is None else 0]
            if command is not None:
                marked.append(command)
        self.tracks.append(([shorts], [len(marked)] + flat(marked)))
        return len(self.tracks) - 1

    def sid(self, x):
        if not isinstance(x, str):
            return x
        if x not in self.strings:
            self.strings.append(x)
        return self.strings.index(x)

    def save(self, stage_id):
        resolve = lambda seq: [self.sid(x) for x in seq]
        scripts = [(ids, resolve(s)) for ids, s in self.triggers]
        tracks = [(keys, resolve(params)) for keys, params in self.tracks]
        mask = 0
        for a in self.actors:
            mask |= 1 << a[0]
        o = Out().utf(self.name).short(self.map_id).byte(1).long(mask)
        o.byte(len(self.layers), *self.layers).short(len(self.strings)).utf(*self.strings)
        o.short(len(self.actors))
        for kind, anim, flags, x, y, hit, touch, params in self.actors:
            o.short(28 + 2 * len(params)).byte(kind, anim, 0).int(flags).byte(0)
            o.short(x, y, *hit, *touch, *params)
        o.short(len(tracks))
        for keys, _ in tracks:
            o.byte(len(keys))
            for k in keys:
                o.short(2 * len(k), *k)
        for _, params in tracks:
            o.short(2 * len(params), *params)
        o.short(len(scripts))
        for ids, s in scripts:
            o.byte(len(ids), *ids).short(2 * len(s), *s)
        write('/s%d' % stage_id, o.data)

def at(col, row):
    """The feet of an actor standing on a map cell."""
    return col * 16 + 8, row * 16 + 13

TOWN_START, TOWN_FROM_CASINO = (240, 424), (392, 180)
FIELD_START, FIELD_FROM_VISION = (240, 72), (424, 380)
UP, DOWN = 0, 1

def opening_stage():
    s = Stage('开场', 2)
    s.on([0], ALWAYS, set_var(V_ASKED, lit(0)))
    s.on([3], all_of(eq(var(V_ASKED), lit(0)), gt(FRAME, lit(3))),  # the title shows a moment first
         set_var(V_ASKED, lit(1)),
         choose(V_CHOICE, '双龙传之情错生死劫', '新的游戏|读取进度'),
         if_(eq(var(V_CHOICE), lit(0)),
             [do('new_game'), do('door', 1, *TOWN_START, DOWN)],
             [do('load'), set_var(V_ASKED, lit(0))]))
    s.save(0)

def town_stage():
    s = Stage('扬州城', 0, [1, 1, 1])
    s.party(*TOWN_START)
    s.actor(K_MARK, 0, 0, 16384, hit=(0, 0, 0, 0))
    yao = s.npc(K_CHILD, 240, 376)
    s.talk(yao, if_(eq(var(V_GIFT), lit(0)),
                    [say('药童', '师父让我把这些金创药送给你，路上小心。'), do('give', 1, 0, 3), note('获得金创药×3'),
                     set_var(V_GIFT, lit(1))],
                    [say('药童', '金创药要省着用哦。')]))
    keeper = s.npc(K_MERCHANT, *at(4, 17))
    s.talk(keeper, choose(V_PICK, '掌柜：客官要买点什么？', '药品|装备|不买了'),
           if_(eq(var(V_PICK), lit(0)), [do('shop', 0, 0)]),
           if_(eq(var(V_PICK), lit(1)), [do('shop', 0, 1)]))
    rich = s.npc(K_VILLAGER, *at(10, 22))
    s.talk(rich, if_(eq(var(V_RICH), lit(0)),
                     [say('富翁', '年轻人，拿去买点好东西吧。'), into('gold', V_OK, 200), note('获得200两'),
                      set_var(V_RICH, lit(1))],
                     [say('富翁', '城东的寺庙正在募捐，你也来尽一份心意吧。'),
                      into('confirm', V_PICK, '捐出100两？'),
                      if_(eq(var(V_PICK), lit(1)),
                          [into('gold', V_OK, -100),
                           if_(eq(var(V_OK), lit(1)), [note('捐出100两，善哉。'), do('exp', -1, 20)],
                               [note('银两不足')])])]))
    old = s.npc(K_WOMAN, *at(24, 17))
    s.talk(old, if_(eq(var(V_JADE), lit(0)),
                    [into('has_item', V_OK, 1, 7, 1),
                     if_(eq(var(V_OK), lit(1)),
                         [say('老妇', '这正是我丢的玉佩！多谢少侠。'), do('take_all', 1, 7), into('gold', V_OK, 150),
                          do('exp', -1, 30), note('获得150两'), set_var(V_JADE, lit(1))],
                         [say('老妇', '我的玉佩丢在东边的箱子附近了……'), do('task', '帮老妇人找回玉佩（城东的箱子）')])],
                    [say('老妇', '好人有好报。')]))
    s.actor(K_CHEST, *at(27, 11), 4 | 8 | 4096, [1, 7, 0], hit=(-10, -14, 20, 18))
    s.actor(K_CHEST, *at(27, 9), 4 | 8 | 4096, [0, 7, 1], hit=(-10, -14, 20, 18))
    s.actor(K_CHEST, *at(2, 22), 4 | 8 | 4096, [0, 6, 0], hit=(-10, -14, 20, 18))
    stele = s.npc(K_STELE, *at(17, 24))
    s.talk(stele, do('save'))
    coach = s.npc(K_VILLAGER, *at(4, 9))
    s.talk(coach, choose(V_PICK, '教头：要切磋还是去剿匪？', '切磋（挑战）|剿匪（战斗）|算了'),
           if_(eq(var(V_PICK), lit(0)), [into('challenge', V_OK, 100, 50, 2)]),
           if_(eq(var(V_PICK), lit(1)),
               [battle(V_OK, 1, '/battle_1.png'),
                if_(eq(var(V_OK), lit(1)), [into('gold', V_OK, 100), note('剿匪成功，赏银100两')],
                    [note('胜败乃兵家常事')])]))
    sage = s.npc(K_ELDER, *at(10, 9))
    s.talk(sage, say('智叟', '在时限内拼好这幅图，老夫有赏。'),
           into('puzzle', V_OK, 60, 3, 'a_pintu'),
           if_(all_of(eq(var(V_OK), lit(1)), eq(var(V_PUZZLE), lit(0))),
               [do('give', 1, 2, 1), note('获得还魂丹'), set_var(V_PUZZLE, lit(1))]))
    juggler = s.npc(K_CHILD, *at(19, 10))
    s.talk(juggler, choose(V_PICK, '杂耍艺人：来打葫芦吧！', '开始游戏|看看教程|不玩了'),
           if_(eq(var(V_PICK), lit(0)),
               [into('gourds', V_OK, 10, 'battle_2'),
                if_(ge(var(V_OK), lit(5)), [into('gold', V_PICK, 100), note('好身手！赏你100两')])]),
           if_(eq(var(V_PICK), lit(1)), [do('gourd_lesson')]))
    gambler = s.npc(K_GAMBLER, *at(22, 9))
    s.talk(gambler, into('dice', V_PICK, 1))
    s.door(392, 152, do('door', 28, 120, 250, UP))
    taoist = s.npc(K_TAOIST, *at(3, 26))
    s.talk(taoist, choose(V_PICK, '道士：贫道可呼风唤雨。', '下雨|下雪|聚焦|放晴'),
           *[if_(eq(var(V_PICK), lit(i)), [do('effect_on', bit)]) for i, bit in enumerate((1, 2, 4))],
           if_(eq(var(V_PICK), lit(3)), [do('effect_off', bit) for bit in (1, 2, 4)]))
    watchman = s.npc(K_VILLAGER, *at(26, 26))
    s.talk(watchman,
           if_(eq(var(V_TIMER), lit(0)),
               [say('更夫', '一炷香后再来找我，有好东西给你。'), do('timer', 0, 100, 1), set_var(V_TIMER, lit(1))],
               [if_(eq(var(V_TIMER), lit(1)), [say('更夫', '香还没烧完呢。')]),
                if_(eq(var(V_TIMER), lit(2)),
                    [say('更夫', '守信之人！这顶铁盔给你。'), do('give', 0, 2, 1), note('获得铁盔'),
                     set_var(V_TIMER, lit(3))])]))
    s.on([12], all_of(eq(TIMER_SLOT, lit(0)), eq(var(V_TIMER), lit(1))),
         set_var(V_TIMER, lit(2)), note('一炷香烧完了，去找更夫吧'))
    teller = s.npc(K_ELDER, *at(20, 22))
    child = s.npc(K_CHILD, *at(23, 22))
    cx, cy = at(23, 22)
    run = s.track(child, [(0, cx, cy, 4, None), (10, cx, cy - 48, 7, None), (20, cx + 48, cy - 48, 5, None),
                          (30, cx + 48, cy, 6, None), (40, cx, cy, 1, note('小童跑了一圈，气都不喘'))])
    s.talk(teller, say('说书人', '看我徒弟的轻功！'), do('track', 1, run), say('说书人', '如何？'))
    poet = s.npc(K_WOMAN, *at(8, 26))
    s.talk(poet, choose(V_PICK, '吟游诗人：听一段故事吗？', '双龙往事|江湖名录|不听了'),
           if_(eq(var(V_PICK), lit(0)),
               [say('残晓雪', '（诗人学着残晓雪的口吻）莫北，你还记得那年的雪吗？'),
                say('柳莺', '（又学柳莺）琴声若在，故人便在。', True)]),
           if_(eq(var(V_PICK), lit(1)),
               [do('credits', 0, '双龙传之情错生死劫||莫北  云星南|残晓雪  柳莺||感谢游玩', 0)]))
    elder = s.npc(K_ELDER, *at(12, 4))
    s.talk(elder,
           if_(eq(var(V_ELDER), lit(0)),
               [say('村长', '莫北，你来得正好。城外山贼横行，野狼出没。'), do('portrait_left', '/a_t1.png'),
                say('莫北', '村长放心，我这就去城外看看。', True),
                do('task', '去城外击退山贼，再回来找村长'), do('banner', '新任务：城外剿匪'),
                set_var(V_ELDER, lit(1))],
               [if_(all_of(eq(var(V_ELDER), lit(1)), ge(var(V_WINS), lit(1))),
                    [say('村长', '干得好！这些银两和经验是你应得的。'), into('gold', V_OK, 300), do('exp', -1, 100),
                     do('task', '四处走走，帮帮城里的人'), set_var(V_ELDER, lit(2))],
                    [say('村长', '城外的山贼还在作乱，小心行事。')])]))
    yun = s.npc(K_HERO[1], *at(17, 10))
    s.talk(yun, if_(eq(var(V_JOINED), lit(0)),
                    [do('big_portrait', 0, '/a_t2.png'), do('portrait_right', '/a_t2.png'),
                     say('云星南', '在下云星南，愿与莫兄同行。'),
                     say('莫北', '好！有云兄相助，何愁山贼不除。', True), do('join', 1), do('kill', yun),
                     do('exp', 1, 50), teach(1, 1), do('give', 0, 5, 1), do('wear', 1, 5), note('云星南加入了队伍'),
                     set_var(V_JOINED, lit(1))]))
    s.on([0], ALWAYS, if_(eq(var(V_TIMER), lit(1)), [set_var(V_TIMER, lit(0))]),
         if_(ne(var(V_JOINED), lit(0)), [do('kill', yun)]))
    s.door(240, 462, do('door', 2, *FIELD_START, DOWN))
    s.save(1)

def field_stage():
    s = Stage('城外山野', 1, [1, 1, 1])
    s.party(*FIELD_START)
    for kind, cell, params in ((K_BANDIT, (6, 11), [1, 0, 1]), (K_BANDIT, (19, 8), [1, 0, 1]),
                               (K_WOLF, (20, 23), [1, 0])):
        s.actor(kind, *at(*cell), 2048 | 4 | 8, params)
    s.on([13], ALWAYS, calc(V_WINS, var(V_WINS), 0, lit(1)))
    s.door(240, 30, do('door', 1, *TOWN_START, UP))
    s.door(424, 429, do('door', 3, -1, -1, -1))
    s.save(2)

def vision_stage():
    s = Stage('幻境', 3)
    s.actor(K_FIG_A, 200, 208, 0)
    s.actor(K_FIG_B, 60, 208, 0)
    s.on([1], ALWAYS, do('vision', 0), do('door', 2, *FIELD_FROM_VISION, UP))
    s.save(3)

def casino_stage():
    s = Stage('赌场', 4, [1, 1, 1])
    s.party(120, 250)
    dealer = s.npc(K_GAMBLER, *at(7, 6))
    s.talk(dealer, into('dice', V_PICK, 2))
    s.door(120, 296, do('door', 1, *TOWN_FROM_CASINO, DOWN))
    s.save(28)

# ---------------------------------------------------------------- pictures

def pictures():
    for i, (hair, robe, legs) in enumerate(h[1] for h in HEROES):
        img = Img(60, 80, shade(robe, 0.5))
        person(img, 6, 8, 3, (hair, robe, legs), 1)
        img.save('/a_t%d.png' % (i + 1))
    for n, (sky, hills, ground) in enumerate([((150, 200, 240), (70, 130, 70), (110, 170, 80)),
                                              ((170, 190, 210), (120, 110, 100), (170, 150, 120)),
                                              ((90, 60, 120), (60, 40, 80), (80, 70, 90))], 1):
        img = Img(240, 320, sky)
        img.rect(0, 110, 240, 50, hills)
        img.rect(0, 160, 240, 160, ground)
        img.rect(0, 160, 240, 4, shade(ground, 0.7))
        img.save('/battle_%d.png' % n)
    img = Img(36, 36)
    for y in range(36):
        for x in range(36):
            if (35.5 - x) ** 2 + (35.5 - y) ** 2 > 36 ** 2:
                img.rect(x, y, 1, 1, (0, 0, 0))
    img.save('/u_circlemark.png')
    img = Img(96, 16)
    pips = {1: [(7, 7)], 2: [(3, 3), (11, 11)], 3: [(3, 3), (7, 7), (11, 11)],
            4: [(3, 3), (11, 3), (3, 11), (11, 11)], 5: [(3, 3), (11, 3), (7, 7), (3, 11), (11, 11)],
            6: [(3, 3), (11, 3), (3, 7), (11, 7), (3, 11), (11, 11)]}
    for face, spots in pips.items():
        x = 16 * (face - 1)
        img.rect(x, 0, 16, 16, (60, 60, 60))
        img.rect(x + 1, 1, 14, 14, (250, 250, 245))
        for px, py in spots:
            img.rect(x + px, py, 2, 2, (200, 30, 30) if face in (1, 4) else (20, 20, 20))
    img.save('/u_roll.png')
    img = Img(120, 120, (0, 0, 0))
    for i in range(9):
        img.rect(i % 3 * 40, i // 3 * 40, 40, 40, ((i * 80) % 256, (i * 50 + 90) % 256, (255 - i * 25)))
    for i in range(118):
        img.rect(i, i, 3, 3, (255, 255, 255))
    img.save('/a_pintu.png')
    img = Img(240, 320, (20, 20, 50))
    img.rect(0, 200, 240, 120, (40, 40, 80))
    img.rect(40, 60, 70, 24, (200, 60, 40))
    img.rect(130, 90, 70, 24, (60, 140, 220))
    img.save('/b_0.png')
    img = Img(128, 96, (120, 160, 220))
    img.rect(0, 40, 128, 20, (90, 110, 140))
    img.rect(0, 60, 128, 36, (80, 130, 70))
    img.save('/b_6.png')

# ---------------------------------------------------------------- music /s.bin

def vlq(n):
    """A MIDI variable-length quantity."""
    out = [n & 0x7f]
    while n > 0x7f:
        n >>= 7
        out.insert(0, n & 0x7f | 0x80)
    return bytes(out)

def midi(notes, program):
    """A format 0 Standard MIDI File: tempo, instrument, then the notes (pitch, ticks) one after another."""
    ev = bytearray(b'\x00\xff\x51\x03\x07\xa1\x20' + bytes([0, 0xc0, program]))
    for pitch, ticks in notes:
        ev += bytes([0, 0x90, pitch, 90]) + vlq(ticks) + bytes([0x80, pitch, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + bytes(ev)

def music():
    """Track count + 1, the start of each track and the end of the last, then the tracks."""
    tracks = [midi([(n, 96) for n in (62, 65, 69, 67, 65, 62, 60, 62)], 73),
              midi([(n, 48) for n in (67, 69, 72, 74, 72, 69, 67, 64, 67, 69, 67, 64, 62, 60)], 0),
              midi([(n, 24) for n in (50, 50, 53, 50, 55, 50, 57, 55) * 2], 48),
              midi([(72, 48), (76, 48), (79, 48), (84, 192)], 56)]
    o = Out().int(len(tracks) + 1)
    pos = 4 + 4 * (len(tracks) + 1)
    for t in tracks + [b'']:
        o.int(pos)
        pos += len(t)
    write('/s.bin', o.data + b''.join(tracks))

def main():
    tables()
    heroes()
    enemies()
    teams()
    party()
    sprite_table()
    for sh in (effects(), gourd(), action_marker()):
        sh.save_single()
    tilesets()
    maps()
    opening_stage()
    town_stage()
    field_stage()
    vision_stage()
    casino_stage()
    pictures()
    music()


if __name__ == '__main__':
    main()
