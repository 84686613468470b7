#!/usr/bin/env python3
"""Writes the jar's data files and blank placeholder art into src/main/resources.
Layouts follow the game's readers: TextResources, MapScreen.loadItem/loadSkill,
GameLoader, TileMap, Sprite, ScreenUtil (image paths, readShortString, readUtfString).
Ids are listed for the server stand-in in tools/data.md."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

def put(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)

# ---- words: each text is one word.table entry; a "words" field is byte n + n x u16 BE index
WORDS = []
def words(text):
    if text not in WORDS:
        WORDS.append(text)
    return struct.pack('>bh', 1, WORDS.index(text))

def arr(fmt, xs):  # byte count, then the values (big-endian)
    return struct.pack('>b', len(xs)) + b''.join(struct.pack('>' + fmt, x) for x in xs)

# ---- items: id = kind << 8 | n (kind = high byte, EquipmentItem.getKind)
# (id, name, level, class group (flagC), sub-class (flagB), equip slots (1-based), durability, description)
ITEMS = [
    (2817, 'Зелье здоровья', 1, 3, 3, [], 0, 'Восстанавливает здоровье (HP).'),
    (2818, 'Зелье маны', 1, 3, 3, [], 0, 'Восстанавливает ману (MP).'),
    (257, 'Меч самурая', 1, 1, 1, [1], 100, 'Оружие самурая.'),
    (258, 'Посох волшебницы', 1, 1, 2, [1], 100, 'Оружие волшебницы.'),
    (259, 'Коса дьявола', 1, 2, 1, [1], 100, 'Оружие дьявола.'),
    (260, 'Жезл магички', 1, 2, 2, [1], 100, 'Оружие магички.'),
    (513, 'Доспех самурая', 1, 1, 1, [3], 100, 'Броня самурая.'),
    (514, 'Мантия волшебницы', 1, 1, 2, [3], 100, 'Броня волшебницы.'),
    (515, 'Панцирь дьявола', 1, 2, 1, [3], 100, 'Броня дьявола.'),
    (516, 'Платье магички', 1, 2, 2, [3], 100, 'Броня магички.'),
    (4609, 'Свиток забвения', 1, 3, 3, [], 0, 'Снимает уровень навыка.'),
    (4612, 'Драгоценный камень', 1, 3, 3, [], 0, 'Вставляется в вещь.'),
    (4616, 'Сундук', 1, 3, 3, [], 0, 'Открывается ключом от сундука.'),
    (4617, 'Ключ от сундука', 1, 3, 3, [], 0, 'Открывает сундук.'),
    (4632, 'Корм для питомца', 1, 3, 3, [], 0, 'Им кормят питомца.'),
    (4097, 'Яйцо питомца', 1, 3, 3, [], 0, 'Из яйца вылупится питомец.'),
    (5633, 'Букет цветов', 1, 3, 3, [], 0, 'Подарок: его можно подарить игроку рядом.'),
    (4627, 'Свиток опознания', 1, 3, 3, [], 0, 'Опознаёт питомца.'),
    (4628, 'Камень имени', 1, 3, 3, [], 0, 'Даёт питомцу новое имя.'),
    (4630, 'Камень эволюции', 1, 3, 3, [], 0, 'Нужен для эволюции питомца.'),
    (4631, 'Камень перерождения', 1, 3, 3, [], 0, 'Нужен для перерождения питомца.'),
    (4633, 'Камень вылупления', 1, 3, 3, [], 0, 'Из него вылупляется питомец.'),
    (4641, 'Снадобье', 1, 3, 3, [], 0, 'Помогает при перерождении питомца.'),
    (3584, 'Формула лисёнка', 1, 3, 3, [], 0, 'Формула эволюции лисёнка.'),
    (3585, 'Формула волчонка', 1, 3, 3, [], 0, 'Формула эволюции волчонка.'),
    (3840, 'Кристалл роста', 1, 3, 3, [], 0, 'Вспомогательный материал для питомца.'),
    (4620, 'Камень очистки', 1, 3, 3, [], 0, 'Кузнец очищает им вещь: её уровень растёт.'),
    (4622, 'Камень улучшения', 1, 3, 3, [], 0, 'Кузнец улучшает им качество вещи.'),
    (4642, 'Камень закалки', 1, 3, 3, [], 0, 'Кузнец закаляет им вещь девятого уровня.'),
    (3329, 'Железная руда', 1, 3, 3, [], 0, 'Руда для кузнеца: три на одну вещь.'),
    (4353, 'Рисунок меча', 1, 3, 3, [], 0, 'По нему кузнец соединяет из руды меч самурая.'),
    (4615, 'Рецепт мудреца', 1, 3, 3, [], 0, 'Мудрец задаёт по нему вопросы за опыт и репутацию.'),
    (4621, 'Штанга Нюйвы', 1, 3, 3, [], 0, 'Кузнец поднимает ею уровень вещи.'),
    (5387, 'Обручальное кольцо', 1, 3, 3, [], 0, 'С ним делают предложение у Свахи.'),
    (4624, 'Свадебный жетон', 1, 3, 3, [], 0, 'Плата за место свадьбы.'),
    (4625, 'Книга развода', 1, 3, 3, [], 0, 'С ней разводятся у Свахи.'),
    (3186, 'Грамота оружия', 1, 3, 3, [], 0, 'Отдаётся в запасы клана: оружие.'),
    (3187, 'Грамота материала', 1, 3, 3, [], 0, 'Отдаётся в запасы клана: материал.'),
    (3188, 'Грамота фондов', 1, 3, 3, [], 0, 'Отдаётся в запасы клана: фонды.'),
    (3295, 'Знак осады', 1, 3, 3, [], 0, 'Им глава клана платит за осаду города.'),
    (4611, 'Рупор', 1, 3, 3, [], 0, 'С ним говорят в чат мира: одно сообщение.'),
    (4626, 'Амулет Сянцзян', 1, 3, 3, [], 0, 'С ним Сваха сватает и к другой расе.'),
]

def item_bin():
    out = struct.pack('>h', len(ITEMS))
    for n, (iid, name, lvl, cls, sub, slots, dura, desc) in enumerate(ITEMS):
        out += struct.pack('>h', iid) + words(name)
        out += struct.pack('>bhhhbbb', lvl, 0, 0, 0, cls, sub, 0)    # level, 3 stat needs, class, sub, heal ticks
        out += struct.pack('>bh', 1, n + 1)                          # one image: item/<n+1>
        out += words(desc) + struct.pack('>i', dura) + arr('b', slots) + struct.pack('>b', 0)
    return out

# ---- skills: ids 1-4 attack skills, 5-8 active (b1/c1 effects, image 201), 9-12 passive, 13-16 second active
CLASSES = [(1, 1, 'самурая'), (1, 2, 'волшебницы'), (2, 1, 'дьявола'), (2, 2, 'магички')]
SKILLS = [(i + 1, n, 0, c) for i, (n, c) in enumerate(
    [('Удар мечом', CLASSES[0]), ('Удар посохом', CLASSES[1]), ('Удар косой', CLASSES[2]), ('Удар жезлом', CLASSES[3])])]
SKILLS += [(i + 5, n, 1, c) for i, (n, c) in enumerate(
    [('Рассекающий удар', CLASSES[0]), ('Огненный шар', CLASSES[1]), ('Теневой удар', CLASSES[2]), ('Ледяная стрела', CLASSES[3])])]
SKILLS += [(i + 9, n, 2, c) for i, (n, c) in enumerate(
    [('Закалка', CLASSES[0]), ('Мудрость', CLASSES[1]), ('Ярость', CLASSES[2]), ('Концентрация', CLASSES[3])])]
SKILLS += [(i + 13, n, 1, c) for i, (n, c) in enumerate(
    [('Вихрь клинков', CLASSES[0]), ('Молния', CLASSES[1]), ('Кровавая жатва', CLASSES[2]), ('Снежная буря', CLASSES[3])])]

def skill_bin():
    out = struct.pack('>h', len(SKILLS))
    for sid, name, kind, (group, sub, who) in SKILLS:
        passive = kind == 2
        mana = 5 if kind == 1 else 0
        desc = ('Пассивный навык ' if passive else 'Атака ') + who + '.'
        out += struct.pack('>h', sid) + words(name) + words(desc)
        out += struct.pack('>7b', 1, 1 if passive else 0, group, sub, mana, mana, 0 if passive else 1)
        stat, mode = (8, 2) if passive else (1, 1)                  # +attack / extra damage to the enemy
        out += arr('b', [stat]) + struct.pack('>b', 1) + arr('b', [mode]) + arr('h', [10, 20, 30])
        out += struct.pack('>bb', 2 if sub == 2 else 1, 0)              # attack type (1 physical, 2 magic), cooldown
        out += arr('b', [1, 5, 10]) + struct.pack('>bb', 0, 1)
        out += arr('b', []) + arr('b', [2, 2, 2]) + arr('b', [2, 2, 2]) + arr('h', [])
        fx = [201, 1] if kind == 1 else []                          # sprite image 201, sprites b1 / c1
        out += arr('h', fx) + struct.pack('>h', 3328 + sid - 1)      # skill/skill icon number
        out += arr('b', []) + struct.pack('>i', 0) + arr('h', []) + struct.pack('>b', 1 if passive else 0)
        out += arr('h', fx) + struct.pack('>bb', 0, 0) + arr('h', []) + arr('h', [])
    return out

# ---- monsters: record k is monster id k; the count must exceed every id used (loadMonsterName)
# (name, level, maxHp, maxMp, sprite image, elite id[, attack: 6 + 2 x level when not given])
MONSTERS = [
    ('Огненное дерево', 1, 60, 20, 101, 2),
    ('Огненное дерево-вожак', 3, 300, 60, 101, 0),
    ('Ночной волк', 2, 90, 20, 103, 4),
    ('Вожак волков', 4, 400, 80, 103, 0),
    ('Дикий кабан', 2, 400, 20, 105, 6, 200),                   # hits hard: one bite fells a level 1 character
    ('Вожак кабанов', 4, 800, 80, 105, 0, 250),
    ('Лесной дух', 1, 50, 20, 101, 0),                          # spare: the record count must exceed the ids used
]

def monster_bin():
    out = struct.pack('>h', len(MONSTERS))
    for k, (name, lvl, hp, mp, img, elite, *attack) in enumerate(MONSTERS):
        out += struct.pack('>h', k + 1) + words(name)
        # level, maxHp, maxMp, attack, accuracy, defence (per mille), magic resist (%), evasion, aggressive, range (tiles)
        out += struct.pack('>bb6hbbbb3b', 0, lvl, hp, mp, attack[0] if attack else 6 + 2 * lvl, 2 + lvl, 5, 5, 1, 1, 0, 3,
                           0, 0, 0)
        out += struct.pack('>b', 0) + struct.pack('>hbbhh', img, 1, 2, elite, 0)  # image, attack type, step px, elite
    return out

# ---- NPCs: record k is npc id k (portrait and battle sprite use the same number); last one is spare
NPCS = ['Торговец', 'Кладовщик', 'Стражник', 'Кузнец', 'Мудрец', 'Старейшина', 'Глава кланов',
        'Смотритель наград', 'Сваха', 'Полководец', 'Укротитель', 'Путник']

def npc_bin():
    out = struct.pack('>h', len(NPCS))
    for k, name in enumerate(NPCS):
        out += struct.pack('>h', k + 1) + words(name) + struct.pack('>bhbb', 0, k + 1, 0, 0)
    return out

def word_table():
    out = struct.pack('>h', len(WORDS))
    for w in WORDS:
        b = w.encode('utf-8')                                       # DataInput.readUTF (no NUL/supplementary chars)
        out += struct.pack('>H', len(b)) + b
    return out

# ---- maps: 24 x 24 tiles, walls (tile 1 | blocked) round a floor (tile 0); tileset map/1
def map_file(cols=24, rows=24):
    grid = bytes(0x81 if x in (0, cols - 1) or y in (0, rows - 1) else 0 for y in range(rows) for x in range(cols))
    return struct.pack('<bbbH', 0, cols, rows, 1) + grid

def mdp_file(title, npcs, monsters, exits):
    t = struct.pack('<H', len(title)) + title.encode('utf-16-le')
    out = b'\0\0\0' + t + struct.pack('<5b', 0, len(npcs), len(monsters), len(exits), 0)
    out += b''.join(struct.pack('<bHbb', 0, i, x, y) for i, x, y in npcs)
    out += b''.join(struct.pack('<Hbb', i, x, y) for i, x, y in monsters)
    out += b''.join(struct.pack('<bbHbb', x, y, m, dx, dy) for x, y, m, dx, dy in exits)  # exit tile; to map, arrival tile (exitPoint = x | y << 8)
    return out

TOWN, FIELD, POOL = 69, 15, 14
MAPS = {
    TOWN: ('Город Моюнь', [(k + 1, 2 + 2 * k, 5) for k in range(11)], [], [(22, 12, FIELD, 3, 12)]),
    FIELD: ('Ночной ветер', [], [(1, 6, 6), (1, 16, 8), (1, 10, 18), (3, 18, 16), (3, 8, 12), (3, 20, 4)],
            [(1, 12, TOWN, 20, 12), (22, 12, POOL, 3, 12)]),
    POOL: ('Бассейн Юй-Сяо', [], [(5, 7, 12), (5, 16, 16)], [(1, 12, FIELD, 20, 12)]),
}

# ---- sprites (little-endian u16, 2 leading zero words): one 24x32 module, one frame, 8 actions x 4 frames
def u16s(xs):
    return struct.pack('<%dh' % (len(xs) + 2), 0, 0, *xs)

MOD = u16s([1, 0, 0, 24, 32])
FRAME = u16s([1, 1, 0, -12, -32])
ACT = u16s([8] + [4, 0, 0, 0, 0] * 8)
ACT24 = u16s([1, 24] + [0] * 24)                                  # chongwu: 24 frames in action 0

def sprites():
    names = ['a1', 'a15', 'a27', 'a40', 'a2', 'a16', 'a28', 'a41']    # classes; weapon overlays (png1/3/5/7 modules)
    for n in names:
        put('sprite/bin/%s_act.bin' % n, ACT)
        put('sprite/bin/%s_frame.bin' % n, FRAME)
    for n in ['png1', 'png3', 'png5', 'png7']:
        put('sprite/bin/%s_mod.bin' % n, MOD)
    for n in ['1', '3', '5', 'n3', 'b1', 'c1', 'dandan', 'chongwu']:  # monsters 1, 3, 5, battle NPC 3, effects, egg, pet
        put('sprite/bin/%s_mod.bin' % n, MOD)
        put('sprite/bin/%s_act.bin' % n, ACT24 if n == 'chongwu' else ACT)
        put('sprite/bin/%s_frame.bin' % n, FRAME)

# ---- blank PNGs, sized to the regions the code draws from them (default 16 x 16); transparent, except
# one flat colour for the tileset, bodies, monsters, NPCs, pet, egg, effect and items, so units show on the map
def png(w, h, rgba=(0, 0, 0, 0)):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')

def rng(prefix, ids):
    return [prefix + str(i) for i in ids]

IMAGES = (rng('main/', list(range(1, 6)) + list(range(10, 29))) + ['main/num', 'main/nohero', 'main/point']
          + rng('sysmenu/', list(range(0, 10)) + list(range(11, 18)) + [19, 30, 91, 92, 93, 94])
          + rng('usermenu/', [42, 43, 44, 45, 46, 47, 51, 52, 65, 66, 67, 68, 85, 89, 90, 92, 93]) + ['usermenu/pet', 'usermenu/di']
          + rng('npcmenu/', list(range(0, 6)) + [45, 47] + list(range(53, 76)) + list(range(78, 84)) + list(range(110, 115)))
          + ['npcmenu/di'] + rng('small/', list(range(20, 38)) + [86, 87])
          + rng('item/', range(1, len(ITEMS) + 1)) + ['item/noitem', 'map/1', 'telpoint', 'effect/1', 'effect/shine']
          + rng('info/', range(1, 15)) + ['info/num1', 'info/num2'] + rng('hit', range(3)) + rng('rageHit', range(3))
          + ['inBattle', 'inRun', 'star', 'seven', 'pound', 'minimap', 'maparrow', 'isPKb', 'isPKs',
             'battle_pk', 'timer', 'lifeframe', 'life', 'battleStart', 'battleEnd', 'win',
             'coin', 'metal', 'gantan', 'wenhao', 'load', 'loadframe', 'ui', 'hp', 'mp', 'exp', 'face', 'face0', 'face1',
             'face2', 'face3', 'faceframe', 'petequip', 'button', 'wait', 'skill/skill', 'skill/select', 'skill/shortcut',
             'arrow', 'qiankuang', 'qiankuang2', 'addpoint', 'subpoint', 'dead', 'compose/do', 'compose/cancel',
             'compose/arrow', 'compose/box', 'teamleader', 'dianshu', 'equip/back', 'posion', 'stun', 'num', 'message',
             'rankname', 'prop/back', 'prop/num', 'prop/phy', 'prop/magic', 'faction/manager', 'faction/assistant',
             'faction/appointbig', 'faction/appointsmall', 'faction/excludebig', 'faction/excludesmall']
          + ['0', '1', '13', '14', '69', '70', '71', '83', '84']                         # loadImageById
          + rng('npc/', range(1, len(NPCS) + 1))                                          # loadNpcImage
          + rng('sprite/', ['1', '2', '3', '4', '5', '6', '7', '8', '101', '103', '105', 'n3', '201', 'chongwu', 'dandan']))
SIZES = {'0': (240, 320), '1': (240, 320), '13': (22, 22), '14': (22, 22), 'map/1': (32, 16), 'telpoint': (16, 32),
         'main/num': (70, 9), 'num': (8, 55), 'prop/num': (5, 91), 'info/num1': (80, 8), 'info/num2': (80, 8),
         'effect/1': (130, 22), 'effect/shine': (36, 9), 'skill/skill': (270, 15), 'button': (25, 52),
         'arrow': (11, 36), 'minimap': (176, 160), 'metal': (30, 15), 'coin': (30, 15), 'load': (150, 4), 'loadframe': (160, 14)}

COLOURS = {'map/1': (40, 90, 40, 255), 'sprite/1': (200, 60, 60, 255), 'sprite/3': (200, 120, 220, 255),
           'sprite/5': (120, 60, 160, 255), 'sprite/7': (80, 160, 220, 255), 'sprite/101': (180, 90, 30, 255),
           'sprite/103': (130, 130, 130, 255), 'sprite/105': (110, 70, 40, 255), 'sprite/n3': (60, 60, 200, 255),
           'sprite/201': (255, 160, 0, 255), 'sprite/chongwu': (230, 210, 60, 255), 'sprite/dandan': (240, 240, 240, 255)}

def images():
    for name in IMAGES:
        w, h = SIZES.get(name, (32, 32) if name.startswith('sprite/') else
                         (24, 32) if name.startswith('npc/') else (20, 20) if name.startswith('item/') else (16, 16))
        colour = COLOURS.get(name, (70, 110, 200, 255) if name.startswith('npc/') else
                             (200, 180, 90, 255) if name.startswith('item/') else (0, 0, 0, 0))
        put('img/%s.png' % name, png(w, h, colour))

def text(s):  # 2-byte header, then UTF-16LE; "/m" breaks lines
    return b'\xff\xfe' + s.encode('utf-16-le')

HELP = ('Управление/m2, 4, 6, 8 или джойстик - ходьба/m5 - атака, разговор с NPC рядом/m1 - зелье здоровья/m'
        '3 - зелье маны/m7 - открыть или закрыть панель навыков/m*, 0, # - навыки 1-3 при открытой панели/m'
        '* - показать имена, 0 - рюкзак, 9 - чат (панель закрыта)/m9 - карта мира (панель открыта)/m'
        'Левая софт-клавиша - меню персонажа/mПравая софт-клавиша - системное меню')
FAQ = ('Нажмите 5 рядом с NPC, чтобы поговорить с ним./mЗелья здоровья и маны продаёт торговец в городе./m'
       'Клавиша 7 открывает панель навыков./mСломанные вещи чинит кузнец./mВ клане вместе веселее!')

def midi():  # silent, 4 seconds long
    track = b'\0\xff\x51\x03\x07\xa1\x20' + b'\x86\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track

if __name__ == '__main__':
    put('gs.ini', bytes([0, 1]))                                     # mode 0; SMS registration on (as when absent)
    put('txt/help.txt', text(HELP))
    put('txt/faq.txt', text(FAQ))
    for name, f in [('item.bin', item_bin), ('skill.bin', skill_bin), ('monster.bin', monster_bin), ('npc.bin', npc_bin)]:
        put('bin/' + name, f())
    put('bin/word.table', word_table())
    for mid, (title, npcs, mons, exits) in MAPS.items():
        put('map/%04d.map' % mid, map_file())
        put('map/%04d.mdp' % mid, mdp_file(title, npcs, mons, exits))
    sprites()
    images()
    for i in range(7):
        put('sound/%d.mid' % i, midi())
