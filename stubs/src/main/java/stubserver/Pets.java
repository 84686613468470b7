/*
 * The stand-in's pets (see GameServer: a stand-in, not the real server). A character has pet places
 * (bought at the pet NPC, ShopDialog) and pets in them: hatched with hatching stones (PetFeedScreen),
 * identified, renamed, fed with an item, raised a level, released (PetController, user menu Pets),
 * evolved into their grown form (PetEvolution) and reborn (PetPlacementScreen). The active pet is
 * chosen on the equipment screen (5376, slot 8) and goes with the character (8448, 5381).
 * Reply forms follow ServerPacketHandler's pet handlers (−28415 … −28391) and StructCodec.readRecord
 * (a young pet, kinds 0 unidentified / 1 identified) and readTrailer (a grown pet, kinds 2 / 3 reborn).
 */
package stubserver;

import stubserver.GameServer.Pkt;
import stubserver.GameServer.Rd;
import stubserver.GameServer.Wr;
import stubserver.World.Ch;
import stubserver.World.Item;

import java.util.List;

public final class Pets {

    /** Items (tools/data.md): identify scroll, rename stone, evolution gem, rebirth stone, hatching stone, remedy. */
    static final int IDENTIFY = 4627, RENAME = 4628, EVOLVE_GEM = 4630, REBIRTH_STONE = 4631, HATCH_STONE = 4633,
            REMEDY = 4641;
    /** Pet food (PetController.itemIdA..D; only 4632 is in the data). */
    static final int[] FOOD = {4632, 4638, 4639, 4640};
    /** A pet place costs PLACE_PRICE times the places then held; at most MAX_PLACES. */
    static final int PLACE_PRICE = 500, MAX_PLACES = 6;
    static final int MAX_LEVEL = 10, UPGRADE_PRICE = 100, EVOLVE_PRICE = 200, REBIRTH_PRICE = 300;

    /**
     * Pet classes: name, hatching stones, strength, agility, intellect, evolution formula (an item of kind 14),
     * the grown form's skill (skill.bin).
     */
    static final Object[][] CLASSES = {
        {"Лисёнок", 1, 5, 7, 6, 3584, 6},
        {"Волчонок", 2, 8, 6, 3, 3585, 7},
    };

    /** A pet as the stand-in keeps it. */
    static final class Pet implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        int cls;
        String name;
        byte kind; // 0 unidentified, 1 identified, 2 grown, 3 reborn
        int level = 1, exp, fed, tier;
        int str, agi, intl;
        boolean active, renamed;

        int expNext() {
            return level * 50;
        }

        /** byte kind, then readRecord (kinds 0, 1) or readTrailer (2, 3), as ItemGrid.buildPetInfo / buildMonsterInfo show them. */
        void write(Wr w) {
            w.u8(kind);
            if (kind < 2) {
                int max = 10 + level;
                w.str(name).u8(level).s32(exp).s32(expNext()).u8(fed);
                w.u8(str).u8(max).u8(agi).u8(max).u8(intl).u8(max);
                w.u8(active ? 1 : 0).u8(kind); // identified pets show their maxima
            } else {
                w.str(name).u8(level).s32(exp).s32(expNext());
                w.s16(str * 2).u8(0).s16(intl * 2).u8(0).s16(agi).u8(0).s16(agi / 2).u8(0);
                w.s16(40 + str * 5).u8(0).s16(20 + intl * 3).u8(0).u8(0);
                w.s16((Integer) CLASSES[cls][6]).u8(active ? 1 : 0).u8(tier).u8(0);
            }
        }
    }

    private Pets() {
    }

    /** A hatched pet of the class, unidentified, in a new place, as hatching makes it. */
    static Pet hatch(int cls) {
        Pet p = new Pet();
        p.cls = cls;
        p.name = (String) CLASSES[cls][0];
        p.str = (Integer) CLASSES[cls][2];
        p.agi = (Integer) CLASSES[cls][3];
        p.intl = (Integer) CLASSES[cls][4];
        return p;
    }

    static void handle(World world, Ch me, Pkt p, Rd r, List<Pkt> out) {
        switch (p.id) {
            case -28394: { // 0x9116 the pet place offer
                boolean more = me.petPlaces < MAX_PLACES;
                out.add(reply(-28393, more ? 0 : 1, more ? new Wr().s32(me.petPlaces).s32(placePrice(me)) : new Wr()));
                break;
            }
            case -28392: { // 0x9118 buy a place: b the place (held + 1)
                byte place = r.u8();
                int price = placePrice(me);
                int status = me.petPlaces >= MAX_PLACES ? 1 : place != me.petPlaces + 1 ? 2 : me.money < price ? 3 : 0;
                Wr w = new Wr();
                if (status == 0) {
                    me.money -= price;
                    me.petPlaces++;
                    w.u8(me.petPlaces).s32(me.money);
                }
                out.add(reply(-28391, status, w));
                if (status == 0) {
                    out.add(world.playerStats(me));
                }
                break;
            }
            case -28416: { // 0x9100 what hatches: the classes with their stones
                Wr w = new Wr().u8(CLASSES.length);
                for (Object[] c : CLASSES) {
                    w.str((String) c[0]).u8((Integer) c[1]);
                }
                out.add(reply(-28415, 0, w));
                break;
            }
            case -28414: { // 0x9102 hatch: b class
                byte cls = r.u8();
                int status = me.pets.size() >= me.petPlaces ? 1 : cls < 0 || cls >= CLASSES.length ? 2
                        : me.countInBag(HATCH_STONE) < (Integer) CLASSES[cls][1] ? 3 : 0;
                if (status == 0) {
                    me.takeFromBag(HATCH_STONE, (Integer) CLASSES[cls][1]);
                    me.pets.add(hatch(cls));
                }
                out.add(reply(-28413, status, new Wr()));
                break;
            }
            case -28412: { // 0x9104 the pet list
                Wr w = new Wr().u8(me.pets.size());
                for (Pet pet : me.pets) {
                    pet.write(w);
                }
                out.add(reply(-28411, 0, w));
                break;
            }
            case -28408: // 0x9108 an item fed to a pet: b pet, b slot, frame, b with food [, b slot, frame]
                feed(me, r, out);
                break;
            case -28406: { // 0x910a a pet's next level: b pet
                Pet pet = pet(me, r.u8());
                int status = pet == null ? 1 : pet.level >= MAX_LEVEL ? 2 : pet.exp < pet.expNext() ? 3
                        : me.money < UPGRADE_PRICE * pet.level ? 4 : 0;
                Wr w = new Wr();
                if (status == 0) {
                    me.money -= UPGRADE_PRICE * pet.level;
                    pet.exp -= pet.expNext();
                    pet.level++;
                    pet.str++;
                    pet.agi++;
                    pet.intl++;
                    pet.write(w);
                    w.s32(me.money);
                }
                out.add(reply(-28405, status, w));
                if (status == 0) {
                    out.add(world.playerStats(me));
                }
                break;
            }
            case -28400: { // 0x9110 release: b pet (not the active one)
                Pet pet = pet(me, r.u8());
                int status = pet == null ? 1 : pet.active ? 2 : 0;
                if (status == 0) {
                    me.pets.remove(pet);
                }
                out.add(reply(-28399, status, new Wr()));
                break;
            }
            case -28398: { // 0x9112 identify: b pet; takes an identify scroll
                Pet pet = pet(me, r.u8());
                int status = pet == null ? 1 : pet.kind != 0 ? 2 : me.countInBag(IDENTIFY) < 1 ? 3 : 0;
                Wr w = new Wr();
                if (status == 0) {
                    me.takeFromBag(IDENTIFY, 1);
                    pet.kind = 1;
                    pet.write(w);
                }
                out.add(reply(-28397, status, w));
                break;
            }
            case -28396: { // 0x9114 rename: b pet, str name; the first name is free, another takes a rename stone
                Pet pet = pet(me, r.u8());
                String name = r.str();
                boolean stone = pet != null && pet.renamed;
                int status = pet == null ? 1 : stone && me.countInBag(RENAME) < 1 ? 2
                        : name.length() == 0 || name.length() > 8 ? 3 : 0;
                Wr w = new Wr();
                if (status == 0) {
                    if (stone) {
                        me.takeFromBag(RENAME, 1);
                    }
                    pet.name = name;
                    pet.renamed = true;
                    w.str(name).u8(stone ? 1 : 0);
                }
                out.add(reply(-28395, status, w));
                break;
            }
            case -28404: // 0x910c evolve: b pet, b slot x3 (gem, formula, auxiliary), 3 frames
                evolve(world, me, r, out);
                break;
            case -28402: // 0x910e rebirth: b pet, b material pet, b slot x2 (rebirth stone, auxiliary), 2 frames, b remedy
                rebirth(world, me, r, out);
                break;
            default:
                break;
        }
    }

    private static int placePrice(Ch me) {
        return PLACE_PRICE * (me.petPlaces + 1);
    }

    private static void feed(Ch me, Rd r, List<Pkt> out) {
        Pet pet = pet(me, r.u8());
        Item item = at(me, r.u8(), r.bytes(28));
        Item food = null;
        boolean withFood = r.u8() == 1;
        if (withFood) {
            food = at(me, r.u8(), r.bytes(28));
        }
        int status = pet == null ? 1 : pet.fed >= 100 ? 2 : item == null ? 3 : withFood && !isFood(food) ? 4
                : item.id >= 2500 || pet.kind > 1 ? 5 : 0;
        Wr w = new Wr();
        if (status == 0) {
            pet.exp += item.price / 10 * (withFood ? 2 : 1);
            pet.fed = Math.min(100, pet.fed + (withFood ? 40 : 20));
            takeOne(me, item);
            if (withFood) {
                takeOne(me, food);
            }
            pet.write(w);
        }
        out.add(reply(-28407, status, w));
    }

    private static void evolve(World world, Ch me, Rd r, List<Pkt> out) {
        Pet pet = pet(me, r.u8());
        byte[] slots = r.bytes(3);
        Item[] items = new Item[3];
        for (int i = 0; i < 3; i++) {
            items[i] = at(me, slots[i], r.bytes(28));
        }
        int status = pet == null ? 1 : pet.kind != 1 ? 3 : items[0] == null || items[1] == null || items[2] == null ? 2
                : items[0].id != EVOLVE_GEM || items[1].id >> 8 != 14 || items[2].id >> 8 != 15 ? 2
                : items[1].id != (Integer) CLASSES[pet.cls][5] ? 4 : me.money < EVOLVE_PRICE ? 5 : 0;
        Wr w = new Wr();
        if (status == 0) {
            me.money -= EVOLVE_PRICE;
            for (Item it : items) {
                takeOne(me, it);
            }
            pet.kind = 2;
            w.s32(me.money);
            pet.write(w);
        }
        out.add(reply(-28403, status, w));
        if (status == 0) {
            out.add(world.playerStats(me));
        }
    }

    private static void rebirth(World world, Ch me, Rd r, List<Pkt> out) {
        Pet pet = pet(me, r.u8());
        Pet material = pet(me, r.u8());
        byte[] slots = r.bytes(2);
        Item stone = at(me, slots[0], r.bytes(28));
        Item aux = at(me, slots[1], r.bytes(28));
        boolean remedy = r.u8() == 1;
        int status = pet == null ? 1 : pet.kind < 2 ? 3 : material == null || material == pet ? 10 : material.kind < 2 ? 11
                : stone == null || aux == null || stone.id != REBIRTH_STONE || aux.id >> 8 != 15 ? 2
                : me.money < REBIRTH_PRICE ? 5 : remedy && me.countInBag(REMEDY) < 1 ? 15 : 0;
        Wr w = new Wr();
        if (status == 0) {
            me.money -= REBIRTH_PRICE;
            takeOne(me, stone);
            takeOne(me, aux);
            if (remedy) {
                me.takeFromBag(REMEDY, 1);
            }
            me.pets.remove(material);
            pet.kind = 3;
            pet.tier++;
            pet.level = 1;
            pet.exp = 0;
            pet.str += material.str / 2;
            pet.agi += material.agi / 2;
            pet.intl += material.intl / 2;
            w.s32(me.money);
            pet.write(w);
        }
        out.add(reply(-28401, status, w));
        if (status == 0) {
            out.add(world.playerStats(me));
        }
    }

    /** 5376 with the pet slot (8): b index of the pet to take along; an index past the list takes it off. */
    static boolean choose(Ch me, byte index) {
        for (int i = 0; i < me.pets.size(); i++) {
            me.pets.get(i).active = i == index;
        }
        return true;
    }

    /** The active pet, or null. */
    static Pet active(Ch me) {
        for (Pet p : me.pets) {
            if (p.active) {
                return p;
            }
        }
        return null;
    }

    /** byte hasPet [; kind; record/trailer] of 8448 and 5381. */
    static void writeActive(Ch c, Wr w) {
        Pet p = active(c);
        w.u8(p == null ? 0 : 1);
        if (p != null) {
            p.write(w);
        }
    }

    private static Pet pet(Ch me, byte i) {
        return i >= 0 && i < me.pets.size() ? me.pets.get(i) : null;
    }

    /** The bag item at the slot when it is the one the frame names (s16 id first), else null. */
    private static Item at(Ch me, byte slot, byte[] frame) {
        short id = (short) ((frame[0] & 0xff) | frame[1] << 8);
        Item it = slot >= 0 && slot < me.bag.size() ? me.bag.get(slot) : null;
        return it != null && it.id == id ? it : null;
    }

    private static boolean isFood(Item it) {
        for (int f : FOOD) {
            if (it != null && it.id == f) {
                return true;
            }
        }
        return false;
    }

    /** One of a stack, or the whole item (as PlayerState.reduceBagItem with 1). */
    private static void takeOne(Ch me, Item it) {
        if (it.stacks() && it.count > 1) {
            it.count--;
        } else {
            me.bag.remove(it);
        }
    }

    // ------------------------------------------------------------------ for tests: state set up as a player would

    /** Items in the character's bag, as bought or found. */
    public static void give(World world, int charId, int itemId, int count) {
        synchronized (world) {
            world.chars.get(charId).addToBag(Item.of(itemId, count));
        }
    }

    /** A pet of the class in a new place, hatched (kind 0), identified (1), grown (2); active if asked. */
    public static void give(World world, int charId, int cls, int kind, boolean active) {
        synchronized (world) {
            Ch c = world.chars.get(charId);
            Pet p = hatch(cls);
            p.kind = (byte) kind;
            c.petPlaces++;
            c.pets.add(p);
            if (active) {
                choose(c, (byte) (c.pets.size() - 1));
            }
        }
    }

    /** "name kind level exp fed tier (active)" of each pet, and the places: for checks. */
    public static String pets(World world, int charId) {
        synchronized (world) {
            Ch c = world.chars.get(charId);
            StringBuilder s = new StringBuilder().append(c.petPlaces).append(':');
            for (Pet p : c.pets) {
                s.append(' ').append(p.name).append(' ').append(p.kind).append(' ').append(p.level).append(' ')
                        .append(p.exp).append(' ').append(p.fed).append(' ').append(p.tier).append(p.active ? " *" : "");
            }
            return s.toString();
        }
    }

    private static Pkt reply(int id, int status, Wr body) {
        return new Pkt(id, 0, (byte) status, body.done());
    }
}
