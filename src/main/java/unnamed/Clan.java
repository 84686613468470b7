package unnamed;

/** Clan tag of a player on the map; the room data carries it but no code reads it yet. */
public final class Clan {
}
