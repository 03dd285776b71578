import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sound, all static. Sound id n is the resource "/sound<n>.mid"; nothing plays while
 * soundEnabled is false.
 */
public final class Engine {
    public static boolean soundEnabled;
    public static Player player;
    public static byte playingId = -1;
    public static boolean playingLoop;
    private static byte pendingId = -1;
    private static boolean pendingLoop;
    private static long pendingTime;

    /**
     * Plays sound id, after delayMs when it is above 0. Asking for the looped sound that is
     * already playing keeps it playing.
     */
    public static void playSound(byte id, boolean loop, int delayMs) {
        // A looped sound that is still playing is left alone, so a screen that asks again for its
        // music keeps the same player. A player that has stopped does not count.
        if (!soundEnabled || loop && playingLoop && id == playingId && player != null && player.getState() == Player.STARTED) {
            return;
        }
        if (delayMs > 0) {
            pendingId = id;
            pendingLoop = loop;
            // Only one delayed sound is held, so a later request replaces an earlier one.
            pendingTime = System.currentTimeMillis() + delayMs;
        } else {
            start(id, loop);
        }
    }

    /**
     * Stops what plays, and a delayed sound that has not started yet.
     */
    public static void stopSound() {
        pendingId = -1;
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * Each frame: starts a delayed sound once its time has come.
     */
    public static void update() {
        if (pendingId >= 0 && System.currentTimeMillis() >= pendingTime) {
            byte id = pendingId;
            // Cleared first so it fires only once. If sound was turned off in the meantime, the
            // sound is dropped.
            pendingId = -1;
            if (soundEnabled) {
                start(id, pendingLoop);
            }
        }
    }

    public static void pause() {
        stopSound();
    }

    public static void shutdown() {
        stopSound();
    }

    /**
     * A player that cannot be made is skipped.
     */
    private static void start(byte id, boolean loop) {
        // This also cancels any delayed sound that is still waiting.
        stopSound();
        try {
            player = Manager.createPlayer(Engine.class.getResourceAsStream(new StringBuffer().append("/sound").append(id).append(".mid").toString()), "audio/midi");
            // A loop count of -1 repeats until the player is stopped; 1 plays once.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
            playingId = id;
            playingLoop = loop;
        } catch (Exception e) {
            // playingId and playingLoop still hold the last sound that did start.
            player = null;
        }
    }
}
