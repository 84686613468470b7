/*
 * The stand-in's NPC services beside World: what each NPC says (its talk), and the storage.
 */
package stubserver;

import java.util.List;

import stubserver.World.Ch;
import stubserver.World.Item;

public final class Services {

    /**
     * Each NPC's words by npc id: the text of its 5888 entry, which the client keeps per NPC
     * (GameData.getStringValue) and shows when the player talks to it (MessageScreen).
     */
    static final String[] WORDS = {"",
        "Торговец: зелья и оружие, всё для дороги. Загляните в мой товар.",
        "Кладовщик: оставьте вещи у меня, я сберегу их до вашего возвращения.",
        "Стражник: проход охраняется. Не ищите ссоры.",
        "Кузнец: соберу, починю и улучшу ваше снаряжение, были бы деньги.",
        "Мудрец: отвечу на вопросы и обменяю рецепты.",
        "Старейшина: городу нужна помощь. Возьмите у меня задание.",
        "Глава кланов: здесь создают кланы и улучшают клановые вещи.",
        "Смотритель наград: доска наград открыта для смелых.",
        "Сваха: помогу найти пару и сыграть свадьбу.",
        "Полководец: осада города и поле битвы ждут кланы.",
        "Укротитель: питомцы растут, если их кормить.",
        "Путник: я здесь проездом."};

    /** The store's size: the client's PlayerState.storeItems. */
    static final int STORE_SIZE = 50;

    private Services() {
    }

    /**
     * Puts an item in the store the way the client's TradeMenu.addToStore does (stacks of one id up to
     * 99, the rest in a new slot); false, and nothing changed, when the store is full
     * (PlayerState.canAddStoreItem).
     */
    static boolean toStore(Ch me, Item it) {
        int room = me.store.size() < STORE_SIZE ? 99 : 0;
        for (Item s : me.store) {
            room += it.stacks() && s.id == it.id ? 99 - s.count : 0;
        }
        if (room < (it.stacks() ? it.count : 1)) {
            return false;
        }
        int left = it.stacks() ? it.count : 0;
        for (Item s : me.store) {
            if (left > 0 && s.id == it.id && s.count < 99) {
                int n = Math.min(99 - s.count, left);
                s.count += n;
                left -= n;
            }
        }
        if (left > 0 || !it.stacks()) {
            it.count = (byte) (it.stacks() ? left : it.count);
            me.store.add(it);
        }
        return true;
    }

    /** n of a stack (or the whole item) out of a list. */
    static void take(List<Item> from, Item it, int n) {
        if (it.stacks() && it.count > n) {
            it.count -= n;
        } else {
            from.remove(it);
        }
    }

    // ------------------------------------------------------------------ for tests

    /** "id x count" of each stored item, in store order. */
    public static String store(World world, int charId) {
        synchronized (world) {
            StringBuilder s = new StringBuilder();
            for (Item i : world.chars.get(charId).store) {
                s.append(s.length() == 0 ? "" : " ").append(i.id).append('x').append(i.count);
            }
            return s.toString();
        }
    }

    /** Items in the character's store, as an earlier visit to the storekeeper would have left them. */
    public static void addToStore(World world, int charId, int itemId, int count) {
        synchronized (world) {
            world.chars.get(charId).store.add(Item.of(itemId, count));
        }
    }
}
