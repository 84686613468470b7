/*
 * Reads the jar's data files through the game's own readers and checks the decoded values: wrapped
 * help texts, item and skill records, a town and a field map, sprites and settings. Wrapping
 * measures text, so the fixed-width device font is installed before the class and the saved device
 * restored after. load ties a TileMap to BuddyList's shared instance and loads a level. It then
 * hands that data to a GameLoader through its private levelData field and runs the named private
 * loaders. The loaders leave their results in static pools (IconPool, EntityPool, SlotPool), which
 * the map tests read afterwards.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The jar's data files (tools/make_resources.py) read through the game's own readers.
public class DataFilesTest {

    // wrapping measures text, so it needs a device font (ScreenUtilTest's fixed-width one)
    @BeforeClass
    public static void font() throws Exception {
        ScreenUtilTest.fixedWidthFont();
    }

    @AfterClass
    public static void restoreDevice() throws Exception {
        // Puts back the device saved before the font was replaced, so later test classes measure
        // with it.
        ScreenUtilTest.restoreDevice();
    }

    // loads the map, then runs GameLoader's private loaders on its data (the game sets it in prepare())
    private static TileMap load(int mapId, String... loaders) throws Exception {
        TileMap tiles = new TileMap();
        // The map data is BuddyList's shared instance, the same object the loader gets through
        // levelData below.
        tiles.mapData = BuddyList.getInstance();
        tiles.loadLevel((short) mapId);
        GameLoader loader = new GameLoader(null);
        Field f = GameLoader.class.getDeclaredField("levelData");
        f.setAccessible(true);
        f.set(loader, tiles.mapData);
        for (String name : loaders) {
            // Each loader takes one boolean and is called with true, in the order the names are
            // given.
            Method m = GameLoader.class.getDeclaredMethod(name, new Class[] { boolean.class });
            m.setAccessible(true);
            m.invoke(loader, new Object[] { Boolean.TRUE });
        }
        return tiles;
    }

    @Test
    public void textsLoadAndWrapAtLineMarks() {
        // as GameLoader wraps the tips: at "/m" only
        String[] help = ScreenUtil.wrapText(TextResources.getInstance().loadText("txt/help.txt"), ScreenUtil.defaultFont, 50000);
        assertEquals(11, help.length);
        assertEquals("Управление", help[0]);
        String[] faq = ScreenUtil.wrapText(TextResources.getInstance().loadText("txt/faq.txt"), ScreenUtil.defaultFont, 50000);
        assertEquals(5, faq.length);
        assertEquals("Нажмите 5 рядом с NPC, чтобы поговорить с ним.", faq[0]);
    }

    @Test
    public void itemsGiveNamesDescriptionsAndRecords() throws Exception {
        TextResources texts = TextResources.getInstance();
        assertEquals("Зелье здоровья", texts.findItemName((short) 2817));
        assertEquals("Восстанавливает ману (MP).", texts.findItemDescription((short) 2818));
        assertEquals("Яйцо питомца", texts.findItemName((short) 4097));
        // level, class group / sub, image item/<n>, durability, one 1-based equip slot
        MapInfo staff = MapScreen.loadItem((short) 258), armour = MapScreen.loadItem((short) 516);
        // Fields compared in the order of the comment above: level is flagA, class group flagC,
        // sub flagB, image width, durability frameCount and the equip slot attributes[0].
        assertArrayEquals(new int[] { 1, 1, 2, 4, 100, 1 }, new int[] { staff.flagA, staff.flagC, staff.flagB, staff.width, staff.frameCount, staff.attributes[0] });
        assertArrayEquals(new int[] { 1, 2, 2, 10, 100, 3 }, new int[] { armour.flagA, armour.flagC, armour.flagB, armour.width, armour.frameCount, armour.attributes[0] });
        // An id with no item record gives null.
        assertNull(MapScreen.loadItem((short) 1));
    }

    @Test
    public void skillsOfEachKind() {
        ItemStats attack = MapScreen.loadSkill((short) 1);
        assertEquals("Удар мечом", attack.itemName);
        // The plain attack is the only skill whose cooldown is checked; the active skill below is
        // compared on six fields and its extraB pair.
        assertArrayEquals(new int[] { 0, 1, 1, 0, 1, 0, 3328 }, new int[] { attack.classType, attack.weight, attack.slotType, attack.price, attack.attackType, attack.cooldown, attack.bonusRange });
        ItemStats active = MapScreen.loadSkill((short) 6);
        assertEquals("Огненный шар", active.itemName);
        assertArrayEquals(new int[] { 0, 1, 2, 5, 2, 3333 }, new int[] { active.classType, active.weight, active.slotType, active.price, active.attackType, active.bonusRange });
        assertArrayEquals(new short[] { 201, 1 }, active.extraB);
        ItemStats passive = MapScreen.loadSkill((short) 12);
        assertEquals("Концентрация", passive.itemName);
        assertEquals(1, passive.classType);
    }

    @Test
    public void townHoldsTheNpcsAndAnExitToTheField() throws Exception {
        // Only loadNpcs runs for map 69, filling town's arrays and IconPool.
        TileMap tiles = load(69, "loadNpcs");
        BuddyList town = tiles.mapData;
        assertEquals("Город Моюнь", town.title);
        assertArrayEquals(new int[] { 24, 24, 11, 0, 1 }, new int[] { town.kind, town.level, town.dirtyFlag, town.pendingFlag, town.selectionFlag });
        // exitPoints packs two values a byte apart: 3 | 12 << 8 is 3 + 3072 = 3075.
        assertArrayEquals(new int[] { 22, 12, 15, 3 | 12 << 8 }, new int[] { town.groups[0], town.levels[0], town.exitMaps[0], town.exitPoints[0] });
        // border and NPC 2 block, the start tile is free; exit 0
        assertArrayEquals(new int[] { -1, -1, 1, 100 }, new int[] { tiles.walkableAt(0, 5 * 16), tiles.walkableAt(4 * 16, 5 * 16),
                tiles.walkableAt(12 * 16, 10 * 16), tiles.teleportAt(22 * 16, 12 * 16) });
        // One pass per NPC, 11 as town.dirtyFlag says: slot k holds NPC id k + 1, colour 2 + 2k (k
        // = 3 gives 8) and size 5. Its label matches what loadNpcName gives for that id.
        for (byte k = 0; k < 11; k++) {
            assertEquals(2 + 2 * k, town.colors[k]);
            assertEquals(5, town.sizes[k]);
            assertEquals(k + 1, IconPool.get(k).id);
            assertEquals(MapScreen.loadNpcName((short) (k + 1)), IconPool.get(k).label);
        }
        // Slot 10, NPC id 11, is the last one.
        assertEquals("Укротитель", IconPool.get((byte) 10).label);
    }

    @Test
    public void fieldHoldsMonstersWithEliteVariantsAndAnExitToTown() throws Exception {
        // Map 15 runs loadMonsters and then loadMonsterStats; the stats fill EntityPool and
        // SlotPool.
        BuddyList field = load(15, "loadMonsters", "loadMonsterStats").mapData;
        assertEquals("Ночной ветер", field.title);
        assertArrayEquals(new int[] { 0, 6, 2, 1, 3 }, new int[] { field.dirtyFlag, field.pendingFlag, field.mode, field.xs[0], field.xs[1] });
        // Six spawn entries, ys splitting them into two groups of three, with types and states
        // given per entry.
        assertArrayEquals(new short[] { 0, 0, 0, 1, 1, 1 }, field.ys);
        assertArrayEquals(new byte[] { 6, 16, 10, 18, 8, 20 }, field.types);
        assertArrayEquals(new byte[] { 6, 8, 18, 16, 12, 4 }, field.states);
        assertArrayEquals(new int[] { 1, 12, 69, 20 | 12 << 8 }, new int[] { field.groups[0], field.levels[0], field.exitMaps[0], field.exitPoints[0] });
        // typeId, level, maxHp, maxMp, sprite image, elite id; then the elite's record
        ItemTemplate tree = EntityPool.getSlot((byte) 0), wolf = EntityPool.getSlot((byte) 1);
        assertEquals("Огненное дерево", tree.name);
        // Per the comment above, attack and defense hold max HP and MP, duration the sprite image
        // and imageId the elite id: 2 for the tree, 4 for the wolf.
        assertArrayEquals(new int[] { 1, 1, 60, 20, 101, 2 }, new int[] { tree.typeId, tree.tier, tree.attack, tree.defense, tree.duration, tree.imageId });
        assertEquals("Ночной волк", wolf.name);
        assertArrayEquals(new int[] { 3, 2, 90, 20, 103, 4 }, new int[] { wolf.typeId, wolf.tier, wolf.attack, wolf.defense, wolf.duration, wolf.imageId });
        // SlotPool slot 1 holds the elite record whose typeId 4 matches the wolf's elite id.
        ItemTemplate elite = SlotPool.getSlot((byte) 1);
        assertEquals("Вожак волков", elite.name);
        assertArrayEquals(new int[] { 4, 4, 400 }, new int[] { elite.typeId, elite.tier, elite.attack });
        assertEquals("Огненное дерево-вожак", MapScreen.loadMonsterName((short) 2));
    }

    @Test
    public void classAndMonsterSpritesHaveOneModuleFrameAndEightActions() {
        // Samurai body with its png1 modules, Magichka's weapon overlay, Night wolf
        for (Sprite s : new Sprite[] { new Sprite("a1", "1"), new Sprite("a41", "7"), new Sprite("3") }) {
            assertArrayEquals(new short[] { 0, 0, 24, 32 }, s.modules[0]);
            assertArrayEquals(new short[] { 0, -12, -32 }, s.frames[0][0]);
            assertArrayEquals(new short[] { 24, 32 }, s.frameBounds[0]);
            assertEquals(8, s.actions.length);
        }
    }

    @Test
    public void settingsTurnSmsRegistrationOn() throws Exception {
        // Seeds both statics with other values so the assertions prove loadSettings wrote them;
        // the method is private, static and takes no arguments, so it is invoked on null.
        GameConstants.mode = 5;
        GameConstants.enabled = false;
        Method m = GameCanvas.class.getDeclaredMethod("loadSettings", new Class[0]);
        m.setAccessible(true);
        m.invoke(null, new Object[0]);
        assertEquals(0, GameConstants.mode);
        assertTrue(GameConstants.enabled);
    }
}
