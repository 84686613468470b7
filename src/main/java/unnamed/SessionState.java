/*
 * Keeps one global set of settings and session data in static fields behind plain accessors.
 * Music, effects volume, vibration, skin index and the loaded flag each have their own setter.
 * Server id, mode and the servers array change only together through loadSession, which also marks
 * the session loaded.
 */
package unnamed;

public final class SessionState {
    private static boolean musicEnabled = false;
    private static byte sfxVolume = -1;

    private static boolean vibrateOn = false;
    private static byte skinIndex = -1;

    private static boolean loaded = false;
    /**
     * Starts at -1 and is changed only by loadSession.
     */
    private static int serverId = -1;
    private static byte mode = -1;
    private static EquipmentItem[] servers = null;

    public static boolean isMusicEnabled() {
        return musicEnabled;
    }

    public static void setMusicEnabled(boolean enabled) {
        SessionState.musicEnabled = enabled;
    }

    public static byte getSfxVolume() {
        return sfxVolume;
    }

    public static void setSfxVolume(byte volume) {
        SessionState.sfxVolume = volume;
    }

    public static boolean isVibrateOn() {
        return vibrateOn;
    }

    public static void setVibrateOn(boolean on) {
        SessionState.vibrateOn = on;
    }

    public static byte getSkinIndex() {
        return skinIndex;
    }

    public static void setSkinIndex(byte index) {
        SessionState.skinIndex = index;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static void setLoaded(boolean value) {
        SessionState.loaded = value;
    }

    public static int getServerId() {
        return serverId;
    }

    public static byte getMode() {
        return mode;
    }

    /**
     * Returns the stored array reference itself, so callers share one array.
     */
    public static EquipmentItem[] getServers() {
        return servers;
    }

    /**
     * Drops only the array; loaded, serverId and mode keep their values.
     */
    public static void clearServers() {
        servers = null;
    }

    /** Stores the given values and marks the session as loaded. */
    public static void loadSession(int serverId, byte mode, EquipmentItem[] servers) {
        SessionState.serverId = serverId;
        SessionState.mode = mode;
        SessionState.servers = servers;
        // loaded is set after the three values are stored.
        loaded = true;
    }
}
