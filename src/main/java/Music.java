import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A MIDI tune read from a resource and played through the MIDP 2.0 media API, with the one sound
 * flag of the game behind the on/off calls.
 */
public final class Music {

    private static boolean soundOn = false;
    private static Player playing;
    Player player;

    /**
     * A tune that cannot be opened (no audio line, say) leaves the player null and stays silent,
     * so the game still starts.
     */
    public Music(String name, boolean loop) {
        try {
            InputStream is = getClass().getResourceAsStream(name);
            player = Manager.createPlayer(is, "audio/midi");
            if (loop) {
                // A loop count of -1 repeats the tune without end.
                player.setLoopCount(-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            player = null;
        }
    }

    /**
     * Starts the tune while sound is on; the tune that played before is stopped first.
     */
    public void play() {
        if (!soundOn || player == null) {
            return;
        }
        // Only one tune plays at a time. This stops whatever played last, even this same player.
        stop();
        try {
            player.start();
            playing = player;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stop() {
        if (playing != null) {
            try {
                playing.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when stop failed, so a broken player is not stopped again.
            playing = null;
        }
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    public static void setSoundEnabled(boolean on) {
        soundOn = on;
        // Turning sound on starts nothing; the next play() does.
        if (!on) {
            stop();
        }
    }

    public static void toggleSound() {
        setSoundEnabled(!soundOn);
    }
}
