package com.evrabex.tumo2;

import static com.evrabex.tumo2.Emulator.DOWN;
import static com.evrabex.tumo2.Emulator.FIRE;
import static com.evrabex.tumo2.Emulator.LEFT;
import static com.evrabex.tumo2.Emulator.RIGHT;
import static com.evrabex.tumo2.Emulator.SOFT_RIGHT;
import static com.evrabex.tumo2.Emulator.UP;
import static com.evrabex.tumo2.WayInTest.WAIT;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import stubserver.Pets;
import stubserver.Town;

/**
 * The pet jobs (and the pet view): the pet NPC (Укротитель, tile 22,5: its
 * menu Спросить, Развитие, Zhuansheng, Деньги, Область) and the user menu's Pets (PetController) and
 * Items (ClothesShop's pet slot). Each result is checked in the game's state and in the stand-in's.
 */
public class PetsTest extends DevilAccount {

    static final String PETS = "unnamed.GameState2", UI = "unnamed.UiRenderer";

    /**
     * Getting a pet: a pet place bought (ShopDialog, refused first for want of money), then a pet hatched from a stone
     * into it (PetFeedScreen, one that takes more stones than the bag holds refused), in the user menu's pet list.
     */
    @Test
    public void placeBoughtAndPetHatched() {
        Pets.give(world, me, 4633, 1);
        talkToTamer(4); // Область: ShopDialog
        shows("choiceLines", "Взять 500");
        until(() -> f(screen("shopDialog"), "phase") != 1, FIRE); // yes
        // The first answer carries a non-zero result (/3), and no place is added; the same
        // exchange at /0 further on is the purchase.
        answered("-28392", "-28391/3", 1);
        shows("dialogLines", "Недостаточно");
        assertEquals("0:", Pets.pets(world, me));
        until(() -> f(canvas(), "screen") == 0, FIRE); // back to the NPC menu
        // Money is added only after the refusal, so the same offer is then taken.
        world.addMoney(me, 450);
        option(4);
        emu.waitFor("the offer", () -> f(screen("shopDialog"), "phase") == 1, WAIT);
        until(() -> f(screen("shopDialog"), "phase") != 1, FIRE);
        answered("-28392", "-28391/0", 1);
        shows("dialogLines", "осталось 50");
        // The client's count of pet places has to match the "1:" the server keeps.
        assertEquals(1, ((Number) emu.state(PETS, "selectedIndex")).intValue()); // the client's pet places
        assertEquals("1:", Pets.pets(world, me));
        until(() -> f(canvas(), "screen") == 0, FIRE);
        option(3); // Деньги: PetFeedScreen, what hatches from stones
        emu.waitFor("hatch list", () -> f(screen("petFeedScreen"), "state") == 1, WAIT);
        assertEquals("Лисёнок Волчонок", String.join(" ", (String[]) emu.state(PETS, "labels")));
        until(() -> f(null, "unnamed.ItemGrid.selectedIndex") == 1, RIGHT);
        until(() -> f(screen("petFeedScreen"), "state") == 4, FIRE); // the wolf: 2 stones, one in the bag
        shows("dialogLines", "недостаточно очищающих камней");
        until(() -> f(screen("petFeedScreen"), "state") == 1, FIRE); // the message
        until(() -> f(null, "unnamed.ItemGrid.selectedIndex") == 0, LEFT);
        until(() -> f(screen("petFeedScreen"), "state") == 2, FIRE); // the fox: 1 stone
        until(() -> f(screen("petFeedScreen"), "state") != 2, FIRE); // yes
        answered("-28414", "-28413/0", 1);
        shows("dialogLines", "Деньги потрачены");
        assertEquals("1: Лисёнок 0 1 0 0 0", Pets.pets(world, me));
        assertEquals("2817x5 2818x5", Town.bag(world, me));
        // The bag is checked on both sides, so a client that failed to apply the server's change
        // shows up here.
        assertEquals(Town.bag(world, me), bag());
        until(() -> f(screen("petFeedScreen"), "state") == 1, FIRE); // the message
        until(() -> f(canvas(), "screen") == 0, SOFT_RIGHT); // the NPC menu
        until(() -> emu.intState("unnamed.GameManager", "screen") == 1, SOFT_RIGHT); // the map
        pets(); // the new pet in the list of the user menu's Pets
        assertEquals("Лисёнок 0", clientPets());
    }

    /** Identify (with its scroll), rename (an empty name refused by the form), release, from the user menu's Pets. */
    @Test
    public void identifyRenameRelease() {
        Pets.give(world, me, 0, 0, false); // a hatched fox
        Pets.give(world, me, 1, 1, false); // an identified wolf
        Pets.give(world, me, 4627, 1);
        way.play();
        pets();
        assertEquals("Лисёнок 0, Волчонок 1", clientPets());
        until(() -> f(controller(), "state") == 2, FIRE); // the fox
        shows("listLines", "Состояние идентификации");
        // The check is "left state 2" rather than a later state, so pressing stops as soon as the
        // client sends the request and is not repeated while it waits for the reply.
        until(() -> f(controller(), "state") != 2, '1'); // identify
        answered("-28398", "-28397/0", 1);
        shows("dialogLines", "Питомец идентифицирован");
        shows("listLines", "Сила:5/11");
        assertEquals("Лисёнок 1, Волчонок 1", clientPets());
        assertEquals("2: Лисёнок 1 1 0 0 0 Волчонок 1 1 0 0 0", Pets.pets(world, me));
        assertEquals("2817x5 2818x5", Town.bag(world, me));
        assertEquals(Town.bag(world, me), bag());
        until(() -> f(controller(), "state") == 2, FIRE); // the message
        until(() -> f(controller(), "state") == 8, '1'); // the pet's menu: rename
        until(() -> emu.current() instanceof Form, FIRE);
        // An empty name is refused by the form itself; no request reaches the server before the
        // second, non-empty fill.
        emu.fill("");
        emu.command("ОК");
        emu.waitAlert("Поле не может быть пустым", WAIT);
        // Command labels are matched by their exact text, and the form's label and the alert's
        // label are written differently.
        emu.command("OK"); // the alert's dismiss command
        emu.waitFor("the name form again", () -> emu.current() instanceof Form, WAIT);
        emu.fill("Искра");
        emu.command("ОК");
        answered("-28396", "-28395/0", 1);
        shows("dialogLines", "Имя питомца");
        assertEquals("Искра 1, Волчонок 1", clientPets());
        assertEquals("2: Искра 1 1 0 0 0 Волчонок 1 1 0 0 0", Pets.pets(world, me));
        until(() -> f(controller(), "state") == 8, FIRE); // the message
        until(() -> f(controller(), "state") == 2, SOFT_RIGHT); // the pet's page
        until(() -> f(controller(), "state") == 4, '3'); // release?
        until(() -> f(controller(), "state") != 4, FIRE); // yes
        answered("-28400", "-28399/0", 1);
        shows("dialogLines", "Питомец оставел успех");
        assertEquals("Волчонок 1", clientPets());
        assertEquals("2: Волчонок 1 1 0 0 0", Pets.pets(world, me));
    }

    /**
     * The pet on the character (8448) and the character's pets in the Items screen's pet slot (ClothesShop),
     * another chosen there (5376); then in the user menu's Pets an item fed to it with food (0x9108) and its next
     * level bought (0x910a).
     */
    @Test
    public void activePetChosenFedAndRaised() {
        Pets.give(world, me, 0, 1, false); // an identified fox
        Pets.give(world, me, 1, 1, true); // an identified wolf, along with the character
        Pets.give(world, me, 257, 1);
        Pets.give(world, me, 4632, 1);
        way.play();
        // Only the wolf was given with the last flag true, so it is the pet brought in with the
        // character.
        assertEquals(true, emu.state(PETS, "ready")); // 8448 brought the wolf
        assertEquals("Волчонок", ClanPanelsTest.get(emu.state(PETS, "readyBuff"), "name"));
        userMenu(2); // Вещи
        emu.waitFor("equipment loaded", () -> f(ClanPanelsTest.get(screens(), "shopScreen"), "state") == 1, WAIT);
        until(() -> f(null, "unnamed.ClothesShop.selected") == 2, DOWN);
        until(() -> f(null, "unnamed.ClothesShop.selected") == 9, DOWN);
        // The cursor goes 2 -> 9 -> 8 by DOWN, DOWN, LEFT; the order follows the Items screen's
        // layout.
        until(() -> f(null, "unnamed.ClothesShop.selected") == 8, LEFT); // helmet -> armour -> treasure -> pet
        until(() -> f(ClanPanelsTest.get(screens(), "shopScreen"), "state") == 2, FIRE); // the pet along: its page
        shows("listLines", "Волчонок");
        until(() -> f(ClanPanelsTest.get(screens(), "shopScreen"), "state") != 2, '1'); // another: the pet list
        answered("-28412", "-28411/0", 1);
        emu.waitFor("the pet grid", () -> f(ClanPanelsTest.get(screens(), "shopScreen"), "state") == 7, WAIT);
        assertEquals("Лисёнок 1, Волчонок 1", clientPets());
        until(() -> f(ClanPanelsTest.get(screens(), "shopScreen"), "state") == 1, FIRE); // the fox
        answered("5376", "5392/0", 1);
        assertEquals("Лисёнок", ClanPanelsTest.get(emu.state(PETS, "readyBuff"), "name"));
        assertEquals("2: Лисёнок 1 1 0 0 0 * Волчонок 1 1 0 0 0", Pets.pets(world, me));
        until(() -> f(screens(), "screenId") == 0, SOFT_RIGHT); // the user menu
        until(() -> f(null, "unnamed.UserMenu2.cursor") == 6, DOWN);
        until(() -> f(screens(), "screenId") == 25, FIRE); // Питомцы
        emu.waitFor("the pet list", () -> f(controller(), "state") == 1, WAIT);
        until(() -> f(controller(), "state") == 2, FIRE); // the fox
        until(() -> f(controller(), "state") == 8, '1'); // its menu
        until(() -> f(controller(), "menuIndex") == 2, DOWN);
        until(() -> f(controller(), "state") == 10, FIRE); // feed
        until(() -> f(controller(), "state") == 14, FIRE); // yes: the items it eats
        until(() -> f(controller(), "state") == 16, FIRE); // the sword
        shows("choiceLines", "Использовать сироп");
        until(() -> f(controller(), "state") == 17, FIRE); // with food: the food
        until(() -> f(controller(), "state") != 17, FIRE); // Корм для питомца
        answered("-28408", "-28407/0", 1);
        shows("dialogLines", "Питомец накормлен");
        assertEquals("2: Лисёнок 1 1 60 40 0 * Волчонок 1 1 0 0 0", Pets.pets(world, me));
        // The client's buff level matches the third number of the server's entry (60).
        assertEquals(60, f(((Object[]) emu.state(PETS, "buffs"))[0], "level"));
        assertEquals("2817x5 2818x5", Town.bag(world, me));
        assertEquals(Town.bag(world, me), bag());
        until(() -> f(controller(), "state") == 8, FIRE); // the message
        until(() -> f(controller(), "menuIndex") == 1, UP);
        until(() -> f(controller(), "state") == 10, FIRE); // next level
        until(() -> f(controller(), "state") != 10, FIRE); // yes
        answered("-28406", "-28405/0", 1);
        shows("dialogLines", "Питомец улучшился");
        // The next level moves the second number from 1 to 2 (the client's classId below) and
        // takes the level from 60 to 10.
        assertEquals("2: Лисёнок 1 2 10 40 0 * Волчонок 1 1 0 0 0", Pets.pets(world, me));
        assertEquals(2, f(((Object[]) emu.state(PETS, "buffs"))[0], "classId"));
        assertEquals(0, money());
        assertEquals(Town.money(world, me), money());
    }

    /**
     * Evolution at the pet NPC (Развитие: gem, formula, auxiliary item, the pet), refused with another class's
     * formula; then rebirth (Zhuansheng: the pet, a grown pet as material, rebirth stone, auxiliary item), refused
     * when the remedy is asked for and not in the bag.
     */
    @Test
    public void evolvedThenReborn() {
        Pets.give(world, me, 0, 1, false); // an identified fox
        Pets.give(world, me, 1, 2, false); // a grown wolf
        // 3840 is given twice, so one copy is still in the bag after evolution uses one.
        for (int id : new int[] {4630, 3585, 3584, 3840, 3840, 4631}) {
            Pets.give(world, me, id, 1);
        }
        // 400 in all: evolution leaves 300, so it costs 100, and rebirth leaves 0, so it costs
        // 300.
        world.addMoney(me, 400);
        talkToTamer(1); // Развитие: PetEvolution
        emu.waitFor("evolution", () -> f(canvas(), "screen") == 42, WAIT);
        slot("petEvolution", "cursorX", "cursorY", 0, 0, 0); // Камень эволюции
        slot("petEvolution", "cursorX", "cursorY", 1, 0, 0); // Формула волчонка: not the fox's
        slot("petEvolution", "cursorX", "cursorY", 0, 1, 0); // Кристалл роста
        move("petEvolution", "cursorX", "cursorY", 1, 1);
        until(() -> f(screen("petEvolution"), "state") != 0, FIRE); // the pet slot: the pet list
        answered("-28412", "-28411/0", 1);
        emu.waitFor("the pet grid", () -> f(screen("petEvolution"), "state") == 3, WAIT);
        until(() -> f(screen("petEvolution"), "state") == 0, FIRE); // the fox
        move("petEvolution", "cursorX", "cursorY", 0, 2);
        until(() -> f(screen("petEvolution"), "state") != 0, FIRE); // evolve
        answered("-28404", "-28403/4", 1);
        shows("dialogLines", "Эволюционная формула не соответствует");
        // The refusal (/4) leaves both pets on the server unchanged.
        assertEquals("2: Лисёнок 1 1 0 0 0 Волчонок 2 1 0 0 0", Pets.pets(world, me));
        until(() -> f(screen("petEvolution"), "state") == 0, FIRE); // the message
        slot("petEvolution", "cursorX", "cursorY", 1, 0, 1); // Формула лисёнка
        move("petEvolution", "cursorX", "cursorY", 0, 2);
        until(() -> f(screen("petEvolution"), "state") != 0, FIRE); // evolve
        answered("-28404", "-28403/0", 1);
        shows("dialogLines", "Питомец эволюционировал");
        assertEquals("2: Лисёнок 2 1 0 0 0 Волчонок 2 1 0 0 0", Pets.pets(world, me));
        assertEquals("Лисёнок 2, Волчонок 2", clientPets());
        assertEquals("2817x5 2818x5 3585x1 3840x1 4631x1", Town.bag(world, me));
        assertEquals(Town.bag(world, me), bag());
        assertEquals(300, money());
        until(() -> f(screen("petEvolution"), "state") == 0, FIRE); // the message
        until(() -> f(canvas(), "screen") == 0, SOFT_RIGHT); // the NPC menu
        option(2); // Zhuansheng: PetPlacementScreen
        emu.waitFor("rebirth", () -> f(canvas(), "screen") == 43, WAIT);
        until(() -> f(screen("petPlacementScreen"), "state") != 0, FIRE); // the pet slot: the pet list
        answered("-28412", "-28411/0", 2);
        emu.waitFor("the pet grid", () -> f(screen("petPlacementScreen"), "state") == 3, WAIT);
        until(() -> f(screen("petPlacementScreen"), "state") == 0, FIRE); // the fox
        move("petPlacementScreen", "cursorColumn", "cursorRow", 1, 0);
        until(() -> f(screen("petPlacementScreen"), "state") == 3, FIRE); // the material pet slot
        until(() -> f(null, "unnamed.ItemGrid.selectedIndex") == 1, RIGHT);
        until(() -> f(screen("petPlacementScreen"), "state") == 0, FIRE); // the wolf
        slot("petPlacementScreen", "cursorColumn", "cursorRow", 1, 1, 0); // Кристалл роста
        slot("petPlacementScreen", "cursorColumn", "cursorRow", 0, 1, 0); // Камень перерождения
        move("petPlacementScreen", "cursorColumn", "cursorRow", 0, 2);
        until(() -> f(screen("petPlacementScreen"), "state") == 9, FIRE); // rebirth: with the remedy?
        until(() -> f(screen("petPlacementScreen"), "state") != 9, FIRE); // yes, though there is none
        answered("-28402", "-28401/15", 1);
        shows("dialogLines", "Никакой сироп");
        until(() -> f(screen("petPlacementScreen"), "state") == 0, FIRE); // the message
        until(() -> f(screen("petPlacementScreen"), "state") == 9, FIRE); // rebirth
        // SOFT_RIGHT at the remedy question rebirths without it; FIRE above asked for it and got
        // /15.
        until(() -> f(screen("petPlacementScreen"), "state") != 9, SOFT_RIGHT); // without the remedy
        answered("-28402", "-28401/0", 1);
        shows("dialogLines", "Успех");
        // The wolf was consumed as material, so two places now hold one pet.
        assertEquals("2: Лисёнок 3 1 0 0 1", Pets.pets(world, me)); // two places, one pet
        assertEquals("Лисёнок 3", clientPets());
        // The reborn pet is a kind above 1, so the client keeps it in items; its tier matches the
        // server's last number (1).
        assertEquals(1, f(((Object[]) emu.state(PETS, "items"))[0], "tier"));
        assertEquals("2817x5 2818x5 3585x1", Town.bag(world, me));
        assertEquals(Town.bag(world, me), bag());
        assertEquals(0, money());
    }

    /** Another player's card (the player list's "Показ инфы", 5380) shows the pet along with that player. */
    @Test
    public void petOnAnotherPlayersCard() {
        world.addAccount("13800000009", WayInTest.PASSWORD);
        int other = world.addCharacter("13800000009", "Друг", 2, 1);
        Pets.give(world, other, 1, 1, true);
        // The other character must be online to appear in the location's player list.
        world.online(other);
        way.play();
        userMenu(5); // Аудитория локации
        emu.waitFor("the player list", () -> f(screens(), "screenId") == 5, WAIT);
        until(() -> f(ClanPanelsTest.get(screens(), "selectScreen"), "mode") == 1, FIRE); // Друг: what to do
        until(() -> f(ClanPanelsTest.get(screens(), "selectScreen"), "actionIndex") == 1, RIGHT);
        until(() -> f(screens(), "screenId") == 20, FIRE); // Показ инфы
        answered("5380", "5381/0", 1);
        // The card is in only when GameState.quest is set by the reply.
        emu.waitFor("the card", () -> emu.state("unnamed.GameState", "quest") != null, WAIT);
        assertEquals("Волчонок", ClanPanelsTest.get(emu.state("unnamed.GameState", "quest"), "name"));
    }

    // ------------------------------------------------------------------ steps and the game's state

    /** Walks to the pet NPC (x 352), talks, and picks its menu entry. */
    void talkToTamer(int entry) {
        way.play();
        // The first entry slot is read once; both waits below poll that same object.
        Object feet = Array.get(emu.state("unnamed.EntrySlots", "slots"), 0);
        // A timer of -1 is taken as the map having drawn a frame; movement before that may be
        // lost.
        emu.waitFor("a map frame", () -> (Integer) ClanPanelsTest.get(feet, "timer") == -1, WAIT);
        // Held keys walk the character until it reaches the coordinates next to the pet NPC.
        emu.hold(Emulator.RIGHT, () -> (Integer) ClanPanelsTest.get(feet, "startX") >= 352, WAIT);
        emu.hold(Emulator.UP, () -> (Integer) ClanPanelsTest.get(feet, "startY") <= 110, WAIT);
        until(() -> emu.intState("unnamed.GameManager", "screen") == 4, '#'); // talk
        option(entry);
    }

    /** The NPC menu's entry (the menu on display, its cursor at the top). */
    void option(int entry) {
        emu.waitFor("the NPC menu", () -> f(canvas(), "screen") == 0, WAIT);
        // This assumes the cursor starts at the top and only moves down to the entry, so entry
        // must be reachable by DOWN alone.
        until(() -> f(ClanPanelsTest.get(canvas(), "npcMenu2"), "cursor") == entry, DOWN);
        until(() -> f(canvas(), "screen") != 0, FIRE);
    }

    /**
     * Presses the key until the check holds: a key taken in a frame where the screen does not yet read keys
     * (loading, changing screens) is pressed again. Only for steps the client makes on its own.
     */
    void until(Emulator.Check done, int key) {
        // At most 8 presses, each followed by up to 1500 ms of polling every 50 ms; after that
        // waitFor gives the last word. A check that becomes true only after a slow server reply
        // may get extra presses, which is why steps that wait for the server check "left the
        // state" instead.
        for (int i = 0; i < 8 && !holds(done); i++) {
            emu.press(key);
            long end = System.currentTimeMillis() + 1500;
            while (!holds(done) && System.currentTimeMillis() < end) {
                Emulator.sleep(50);
            }
        }
        // This gives a readable failure when the check never held.
        emu.waitFor("a key " + key + " taken", done, WAIT);
    }

    /**
     * A check that throws counts as not yet true. For example, f unboxes a field of a screen that
     * has not been built yet, and the resulting exception means "keep waiting".
     */
    static boolean holds(Emulator.Check c) {
        try {
            return c.ok();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** An int (or byte) field of a game object; with a null object, "class.field" of a static one. */
    int f(Object o, String name) {
        if (o == null) {
            // With a null object the last dot splits class from field:
            // "unnamed.ItemGrid.selectedIndex" reads static selectedIndex of unnamed.ItemGrid.
            int dot = name.lastIndexOf('.');
            return ((Number) emu.state(name.substring(0, dot), name.substring(dot + 1))).intValue();
        }
        return ((Number) ClanPanelsTest.get(o, name)).intValue();
    }

    /** A pet screen of the NPC (a MainCanvas field). */
    Object screen(String field) {
        return ClanPanelsTest.get(canvas(), field);
    }

    /** Moves the cursor of a slot grid (PetEvolution, PetPlacementScreen) to (x, y): up to the row, then across. */
    void move(String screen, String xField, String yField, int x, int y) {
        // Rows are set before columns. Each check is "at or past" the target, so a cursor already
        // in place gets no key.
        until(() -> f(screen(screen), yField) <= y, UP);
        until(() -> f(screen(screen), yField) >= y, DOWN);
        until(() -> f(screen(screen), xField) <= x, LEFT);
        until(() -> f(screen(screen), xField) >= x, RIGHT);
    }

    /** Puts the item-th fitting bag item into the slot at (x, y). */
    void slot(String screen, String xField, String yField, int x, int y, int item) {
        move(screen, xField, yField, x, y);
        // State 5 is the list of bag items that fit the slot; RIGHT steps through it to index
        // item.
        until(() -> f(screen(screen), "state") == 5, FIRE); // what fits
        until(() -> f(null, "unnamed.UiRenderer.bagSelected") == item, RIGHT);
        until(() -> f(screen(screen), "state") == 0, FIRE);
    }

    Object canvas() {
        return emu.state("unnamed.MainCanvas", "instance");
    }

    /** The user menu's Pets (PetController), its list loaded. */
    void pets() {
        userMenu(6);
        emu.waitFor("the pet list", () -> {
            Object c = ClanPanelsTest.get(screens(), "rankScreen");
            // The rank screen is null until the menu opens; state is a byte field, hence the Byte
            // cast.
            return c != null && (Byte) ClanPanelsTest.get(c, "state") == 1;
        }, WAIT);
    }

    Object controller() {
        return ClanPanelsTest.get(screens(), "rankScreen");
    }

    /** Waits until the lines of the game's message, choice or list show the words (spaces aside: lines break in words). */
    String shows(String lines, String words) {
        // Spaces are dropped on both sides, so words broken across lines still match.
        emu.waitFor(words, () -> text(lines).contains(words.replace(" ", "")), WAIT);
        return text(lines);
    }

    String text(String lines) {
        return String.join("", (String[]) emu.state(UI, lines)).replace(" ", "");
    }

    /** "name kind" of each pet of the client's list (GameState2). */
    String clientPets() {
        int n = ((Number) emu.state(PETS, "count")).intValue();
        byte[] kinds = (byte[]) emu.state(PETS, "kinds");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Kinds 0 and 1 come from buffs (their name); higher kinds come from items (their
            // label). Both arrays are indexed by the same position i.
            Object pet = kinds[i] < 2 ? ((Object[]) emu.state(PETS, "buffs"))[i] : ((Object[]) emu.state(PETS, "items"))[i];
            // For example, a fox of kind 3 at position 0 gives "Лисёнок 3".
            s.append(i == 0 ? "" : ", ").append(ClanPanelsTest.get(pet, kinds[i] < 2 ? "name" : "label")).append(' ')
                    .append(kinds[i]);
        }
        return s.toString();
    }
}
