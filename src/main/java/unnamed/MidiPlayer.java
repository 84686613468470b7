/*
 * Plays a MIDI file from the jar root as background music: the constructor loads, prefetches and
 * starts it with a loop count of 9999, and stop releases it. Exceptions during loading are
 * swallowed, so the object is built even when nothing plays.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {
  public Player player = null;

  public MidiPlayer(String name) {
    try {
      InputStream stream = new GameConstants().getClass()
          .getResourceAsStream(new StringBuffer("/").append(name).toString());
      this.player = Manager.createPlayer(stream, "audio/midi");
      this.player.prefetch();
      this.player.setLoopCount(9999);
      this.player.start();
      stream.close();
      return;
    } catch (Exception exception) {
      return;
    }
  }

  public final void stop() {
    try {
      // player is nulled afterwards, so calling stop again does nothing.
      if (this.player != null) {
        this.player.stop();
        this.player.deallocate();
        this.player.close();
        this.player = null;
        return;
      }
      return;
    } catch (MediaException e) {
      return;
    }
  }
}
