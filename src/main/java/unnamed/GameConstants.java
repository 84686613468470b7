/*
 * Keeps game-wide values as public static fields that any class can read or overwrite. It also
 * holds messageTable, the tips PendingRequest shows for a nonzero server result code, using the
 * code as the index.
 */
package unnamed;

/**
 * Only static members are used, so the public constructor builds an empty object that is not
 * needed to reach them.
 */
public final class GameConstants {
    public GameConstants() {
    }

    /**
     * Each field keeps the value given here until some code assigns a new one, and nothing here
     * checks ranges.
     */
    public static short levelCap = 20;
    public static short maxPlayers = 50;
    public static short statusCode = 0;
    public static short roundTimer = 0;
    public static byte sortMode = 0;
    public static short frameCounter = 0;

    // System messages, indexed by server result code
    public static final String[] messageTable = {
        "Успех ",
        "Сверхурочное поражение ",
        " Игрока нет в игре, вы неможете его пригласить ",
        " Игрок занят ",
        "У вас полная команда",
        " Игрок вступил в команду ",
        " У вас враждебный лагерь ",
        "Вы не можете в этой карте pk ",
        " Аудитория не приглашена на эту карту ",
        " Игрок вступил в клан",
        "Игрок без приглашения",
        "Нельзя пригласить этого человека",
        "Вы не имеете дело с квестом",
        "Приглашение терпело неудачу, у вас полный клан ",
        " На ней нельзя жениться ",
        " Ваша цель смешана, Яонв женится на нем, если не символ брака, Вы не сможете жениться на нем, я послал Вам. ",
        " Единственный поклоник ",
        "Вам нельзя иметь 2 брака",
        "Вы женитесь на нем, предмет брака не был красной линией? Брак только красная линия, Вы не можете жениться на нем. ",
        " Брак невозможно атестировать, нужно 15 "
    };

    public static byte mode = 0;
    public static boolean enabled = true;

}
