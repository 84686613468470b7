/*
 * Manages seven track slots with at most one player alive at a time. play stops every slot before
 * creating a MidiPlayer for "sound/<id>.mid". It does nothing while sound is disabled or when that
 * slot already holds a player. toggle flips enabled, stopping everything when turned off. When
 * turned on, it plays track 0 if GameLoop.state is 1, or otherwise the last track played. Valid
 * ids are 0..6.
 */
package unnamed;

public final class SoundManager {

    private static MidiPlayer[] tracks = new MidiPlayer[7];
    public static boolean enabled = false;

    public static byte currentTrack;

    public static void play(final int soundId) {
        if (enabled && tracks[soundId] == null) {
            stopAll();
            tracks[soundId] = new MidiPlayer(new StringBuffer().append("sound/").append(soundId).append(".mid").toString());
            currentTrack = (byte) soundId;
        }
    }

    private static void stopTrack(final byte soundId) {
        if (tracks[soundId] != null) {
            tracks[soundId].stop();
            tracks[soundId] = null;
        }
    }

    public static void stopAll() {
        for (byte i = 0; i < 7; ++i) {
            stopTrack(i);
        }
    }

    public static void toggle() {
        // Assigns the flipped value and tests it in the same expression; the branch runs when
        // sound has just been turned off.
        if (!(enabled = !enabled)) {
            stopAll();
            return;
        }
        if (GameLoop.state == 1) {
            play(0);
            return;
        }
        play(currentTrack);
    }

}
