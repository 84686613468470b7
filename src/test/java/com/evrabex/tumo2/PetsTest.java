package com.evrabex.tumo2;

import static com.evrabex.tumo2.Emulator.DOWN;
import static com.evrabex.tumo2.Emulator.FIRE;
import static com.evrabex.tumo2.Emulator.LEFT;
import static com.evrabex.tumo2.Emulator.RIGHT;
import static com.evrabex.tumo2.Emulator.SOFT_LEFT;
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
 * The pet jobs of issue 17 (and the pet view of issue 14): the pet NPC (Укротитель, tile 22,5: its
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
        emu.press(FIRE); // yes
        answered("-28392", "-28391/3", 1);
        shows("dialogLines", "Недостаточно");
        assertEquals("0:", Pets.pets(world, me));
        emu.press(FIRE); // back to the NPC menu
        world.addMoney(me, 450);
        option(4);
        emu.press(FIRE);
        answered("-28392", "-28391/0", 1);
        shows("dialogLines", "осталось 50");
        assertEquals(1, ((Number) emu.state(PETS, "selectedIndex")).intValue()); // the client's pet places
        assertEquals("1:", Pets.pets(world, me));
        emu.press(FIRE);
        option(3); // Деньги: PetFeedScreen, what hatches from stones
        emu.waitFor("hatch list", () -> ((Number) emu.state(PETS, "mode")).intValue() == 2, WAIT);
        assertEquals("Лисёнок Волчонок",
                String.join(" ", (String[]) emu.state(PETS, "labels")));
        emu.press(RIGHT);
        emu.press(FIRE); // the wolf: 2 stones, one in the bag
        shows("dialogLines", "недостаточно очищающих камней");
        emu.press(FIRE); // the message
        emu.press(LEFT);
        emu.press(FIRE); // the fox: 1 stone
        emu.press(FIRE); // yes
        answered("-28414", "-28413/0", 1);
        assertEquals("1: Лисёнок 0 1 0 0 0", Pets.pets(world, me));
        assertEquals("2817x5 2818x5", Town.bag(world, me));
        assertEquals(Town.bag(world, me), bag());
        emu.press(FIRE); // the message
        emu.press(SOFT_RIGHT); // the NPC menu
        emu.press(SOFT_RIGHT); // the map
        emu.waitState("unnamed.GameManager", "screen", 1, WAIT);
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
        emu.press(FIRE); // the fox
        shows("listLines", "Состояние идентификации");
        emu.press('1'); // identify
        answered("-28398", "-28397/0", 1);
        shows("dialogLines", "Питомец идентифицирован");
        shows("listLines", "Сила:5/11");
        assertEquals("Лисёнок 1, Волчонок 1", clientPets());
        assertEquals("2: Лисёнок 1 1 0 0 0 Волчонок 1 1 0 0 0", Pets.pets(world, me));
        assertEquals("2817x5 2818x5", Town.bag(world, me));
        assertEquals(Town.bag(world, me), bag());
        emu.press(FIRE); // the message
        emu.press('1'); // the pet's menu: rename
        emu.press(FIRE);
        emu.waitFor("the name form", () -> emu.current() instanceof Form, WAIT);
        emu.fill("");
        emu.command("ОК");
        emu.waitAlert("Поле не может быть пустым", WAIT);
        emu.command("OK"); // the alert's dismiss command
        emu.waitFor("the name form again", () -> emu.current() instanceof Form, WAIT);
        emu.fill("Искра");
        emu.command("ОК");
        answered("-28396", "-28395/0", 1);
        shows("dialogLines", "Имя питомца");
        assertEquals("Искра 1, Волчонок 1", clientPets());
        assertEquals("2: Искра 1 1 0 0 0 Волчонок 1 1 0 0 0", Pets.pets(world, me));
        emu.press(FIRE); // the message
        emu.press(SOFT_RIGHT); // the pet's page
        emu.press('3'); // release?
        emu.press(FIRE); // yes
        answered("-28400", "-28399/0", 1);
        assertEquals("Волчонок 1", clientPets());
        assertEquals("2: Волчонок 1 1 0 0 0", Pets.pets(world, me));
    }

    /**
     * The pet on the character (8448) and the character's pets in the Items screen's pet slot (ClothesShop, issue 14),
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
        assertEquals(true, emu.state(PETS, "ready")); // 8448 brought the wolf
        assertEquals("Волчонок", ClanPanelsTest.get(emu.state(PETS, "readyBuff"), "name"));
        userMenu(2); // Вещи
        emu.waitFor("equipment loaded", () -> (Integer) ClanPanelsTest.get(ClanPanelsTest.get(screens(), "shopScreen"),
                "state") == 1, WAIT);
        emu.press(DOWN, 2);
        emu.press(LEFT); // helmet -> armour -> treasure -> pet
        assertEquals(8, ((Number) emu.state("unnamed.ClothesShop", "selected")).intValue());
        emu.press(FIRE); // the pet along: its page
        shows("listLines", "Волчонок");
        emu.press('1'); // another: the pet list
        answered("-28412", "-28411/0", 1);
        emu.waitFor("the pet grid", () -> (Integer) ClanPanelsTest.get(ClanPanelsTest.get(screens(), "shopScreen"),
                "state") == 7, WAIT);
        assertEquals("Лисёнок 1, Волчонок 1", clientPets());
        emu.press(FIRE); // the fox
        answered("5376", "5392/0", 1);
        assertEquals("Лисёнок", ClanPanelsTest.get(emu.state(PETS, "readyBuff"), "name"));
        assertEquals("2: Лисёнок 1 1 0 0 0 * Волчонок 1 1 0 0 0", Pets.pets(world, me));
        emu.press(SOFT_RIGHT); // the user menu
        emu.waitFor("user menu", () -> (Integer) ClanPanelsTest.get(screens(), "screenId") == 0, WAIT);
        emu.press(DOWN, 4);
        emu.press(FIRE); // Питомцы
        emu.waitFor("the pet list", () -> (Byte) ClanPanelsTest.get(controller(), "state") == 1, WAIT);
        emu.press(FIRE); // the fox
        emu.press('1'); // its menu
        emu.press(DOWN, 2);
        emu.press(FIRE); // feed
        emu.press(FIRE); // yes: the items it eats
        emu.press(FIRE); // the sword
        shows("choiceLines", "Использовать сироп");
        emu.press(FIRE); // with food: the food
        emu.press(FIRE); // Корм для питомца
        answered("-28408", "-28407/0", 1);
        shows("dialogLines", "Питомец накормлен");
        assertEquals("2: Лисёнок 1 1 60 40 0 * Волчонок 1 1 0 0 0", Pets.pets(world, me));
        assertEquals(60, ((Number) ClanPanelsTest.get(((Object[]) emu.state(PETS, "buffs"))[0], "level")).intValue());
        assertEquals("2817x5 2818x5", Town.bag(world, me));
        assertEquals(Town.bag(world, me), bag());
        emu.press(FIRE); // the message
        emu.press(UP);
        emu.press(FIRE); // next level
        emu.press(FIRE); // yes
        answered("-28406", "-28405/0", 1);
        shows("dialogLines", "Питомец улучшился");
        assertEquals("2: Лисёнок 1 2 10 40 0 * Волчонок 1 1 0 0 0", Pets.pets(world, me));
        assertEquals(2, ((Number) ClanPanelsTest.get(((Object[]) emu.state(PETS, "buffs"))[0], "classId")).intValue());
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
        for (int id : new int[] {4630, 3585, 3584, 3840, 3840, 4631}) {
            Pets.give(world, me, id, 1);
        }
        world.addMoney(me, 400);
        talkToTamer(1); // Развитие: PetEvolution
        emu.press(FIRE); // the gem slot
        emu.press(FIRE); // Камень эволюции
        emu.press(RIGHT);
        emu.press(FIRE); // the formula slot
        emu.press(FIRE); // Формула волчонка: not the fox's
        emu.press(DOWN);
        emu.press(LEFT);
        emu.press(FIRE); // the auxiliary slot
        emu.press(FIRE); // Кристалл роста
        emu.press(RIGHT);
        emu.press(FIRE); // the pet slot: the pet list
        answered("-28412", "-28411/0", 1);
        emu.waitFor("the pet grid", () -> (Byte) ClanPanelsTest.get(ClanPanelsTest.get(canvas(), "petEvolution"),
                "state") == 3, WAIT);
        emu.press(FIRE); // the fox
        emu.press(DOWN);
        emu.press(FIRE); // evolve
        answered("-28404", "-28403/4", 1);
        shows("dialogLines", "Эволюционная формула не соответствует");
        assertEquals("2: Лисёнок 1 1 0 0 0 Волчонок 2 1 0 0 0", Pets.pets(world, me));
        emu.press(FIRE); // the message
        emu.press(UP, 2);
        emu.press(RIGHT);
        emu.press(FIRE); // the formula slot
        emu.press(RIGHT);
        emu.press(FIRE); // Формула лисёнка
        emu.press(DOWN, 2);
        emu.press(FIRE); // evolve
        answered("-28404", "-28403/0", 1);
        shows("dialogLines", "Питомец эволюционировал");
        assertEquals("2: Лисёнок 2 1 0 0 0 Волчонок 2 1 0 0 0", Pets.pets(world, me));
        assertEquals("Лисёнок 2, Волчонок 2", clientPets());
        assertEquals("2817x5 2818x5 3585x1 3840x1 4631x1", Town.bag(world, me));
        assertEquals(Town.bag(world, me), bag());
        assertEquals(300, money());
        emu.press(FIRE); // the message
        emu.press(SOFT_RIGHT); // the NPC menu
        option(2); // Zhuansheng: PetPlacementScreen
        emu.press(FIRE); // the pet slot: the pet list
        answered("-28412", "-28411/0", 2);
        emu.waitFor("the pet grid", () -> (Byte) ClanPanelsTest.get(ClanPanelsTest.get(canvas(), "petPlacementScreen"),
                "state") == 3, WAIT);
        emu.press(FIRE); // the fox
        emu.press(RIGHT);
        emu.press(FIRE); // the material pet slot
        emu.press(RIGHT);
        emu.press(FIRE); // the wolf
        emu.press(DOWN);
        emu.press(FIRE); // the auxiliary slot
        emu.press(FIRE); // Кристалл роста
        emu.press(LEFT);
        emu.press(FIRE); // the rebirth stone slot
        emu.press(FIRE); // Камень перерождения
        emu.press(DOWN);
        emu.press(FIRE); // rebirth: with the remedy?
        emu.press(FIRE); // yes, though there is none
        answered("-28402", "-28401/15", 1);
        shows("dialogLines", "Никакой сироп");
        emu.press(FIRE); // the message
        emu.press(FIRE); // rebirth
        emu.press(SOFT_RIGHT); // without the remedy
        answered("-28402", "-28401/0", 1);
        shows("dialogLines", "Успех");
        assertEquals("2: Лисёнок 3 1 0 0 1", Pets.pets(world, me)); // two places, one pet
        assertEquals("Лисёнок 3", clientPets());
        assertEquals(1, ((Number) ClanPanelsTest.get(((Object[]) emu.state(PETS, "items"))[0], "tier")).intValue());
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
        world.online(other);
        way.play();
        userMenu(5); // Аудитория локации
        emu.waitFor("the player list", () -> (Integer) ClanPanelsTest.get(screens(), "screenId") == 5, WAIT);
        emu.press(FIRE); // Друг: what to do
        emu.press(RIGHT);
        emu.press(FIRE); // Показ инфы
        answered("5380", "5381/0", 1);
        emu.waitFor("the card", () -> emu.state("unnamed.GameState", "quest") != null, WAIT);
        assertEquals("Волчонок", ClanPanelsTest.get(emu.state("unnamed.GameState", "quest"), "name"));
    }

    // ------------------------------------------------------------------ steps and the game's state

    /** Walks to the pet NPC (x 352), talks, and picks its menu entry. */
    void talkToTamer(int entry) {
        way.play();
        Object feet = Array.get(emu.state("unnamed.EntrySlots", "slots"), 0);
        emu.waitFor("a map frame", () -> (Integer) ClanPanelsTest.get(feet, "timer") == -1, WAIT);
        emu.hold(Emulator.RIGHT, () -> (Integer) ClanPanelsTest.get(feet, "startX") >= 352, WAIT);
        emu.hold(Emulator.UP, () -> (Integer) ClanPanelsTest.get(feet, "startY") <= 110, WAIT);
        emu.press('#');
        emu.waitState("unnamed.GameManager", "screen", 4, WAIT);
        option(entry);
    }

    /** The NPC menu's entry (the menu on display, its cursor at the top). */
    void option(int entry) {
        emu.waitFor("the NPC menu", () -> (Integer) ClanPanelsTest.get(canvas(), "screen") == 0, WAIT);
        emu.press(DOWN, entry);
        emu.press(FIRE);
    }

    Object canvas() {
        return emu.state("unnamed.MainCanvas", "instance");
    }

    /** Left soft key on the map: the user menu; then its entry. */
    void userMenu(int entry) {
        emu.press(SOFT_LEFT);
        emu.waitState("unnamed.GameManager", "screen", 2, WAIT);
        emu.waitFor("user menu", () -> (Integer) ClanPanelsTest.get(screens(), "screenId") == 0, WAIT);
        emu.press(DOWN, entry);
        emu.press(FIRE);
    }

    /** The user menu's Pets (PetController), its list loaded. */
    void pets() {
        userMenu(6);
        emu.waitFor("the pet list", () -> {
            Object c = ClanPanelsTest.get(screens(), "rankScreen");
            return c != null && (Byte) ClanPanelsTest.get(c, "state") == 1;
        }, WAIT);
    }

    Object controller() {
        return ClanPanelsTest.get(screens(), "rankScreen");
    }

    Object screens() {
        return emu.state(TownTest.SCREENS, "instance");
    }

    /** Waits until the stand-in has answered request id with the reply the given number of times. */
    void answered(String id, String reply, int times) {
        emu.waitFor(id + " answered " + reply + " x" + times, () -> {
            int n = 0;
            synchronized (way.server.log) {
                for (String line : way.server.log) {
                    n += line.startsWith("<- " + id + " ") && line.contains("-> " + reply) ? 1 : 0;
                }
            }
            return n == times;
        }, WAIT);
    }

    /** Waits until the lines of the game's message, choice or list show the words (spaces aside: lines break in words). */
    String shows(String lines, String words) {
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
            Object pet = kinds[i] < 2 ? ((Object[]) emu.state(PETS, "buffs"))[i] : ((Object[]) emu.state(PETS, "items"))[i];
            s.append(i == 0 ? "" : ", ").append(ClanPanelsTest.get(pet, kinds[i] < 2 ? "name" : "label")).append(' ')
                    .append(kinds[i]);
        }
        return s.toString();
    }

    Object player() {
        return emu.state(TownTest.PLAYER, "instance");
    }

    /** "id x count" of each bag item, as Town.bag gives the stand-in's. */
    String bag() {
        int n = ((Number) ClanPanelsTest.get(player(), "bagCount")).intValue();
        Object[] items = (Object[]) ClanPanelsTest.get(player(), "bagItems");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(i == 0 ? "" : " ").append(ClanPanelsTest.get(items[i], "itemId")).append('x')
                    .append(ClanPanelsTest.get(items[i], "subType"));
        }
        return s.toString();
    }

    int money() {
        return (Integer) ClanPanelsTest.get(ClanPanelsTest.get(player(), "pet"), "exp");
    }
}
