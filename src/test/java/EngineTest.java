/*
 * Checks the sound engine against one game booted with the left soft key, which leaves sound on.
 * The main menu's looped sound keeps one player across screens. Hiding the canvas stops the sound,
 * and showing it brings the sound back at least half a second later. With sound off, nothing
 * starts. Each test ends on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.boot(Phone.LEFT_SOFT);
    }

    @Test
    public void loopedMenuSoundKeepsItsPlayerFromScreenToScreen() throws Exception {
        Player player = Engine.player;
        assertNotNull(player);
        assertEquals(0, Engine.playingId);
        Phone.press(Phone.FIRE);
        Phone.awaitScreen(4);
        // The same object shows the player was neither closed nor recreated on the way to screen 4
        // and back.
        assertSame(player, Engine.player);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(3);
        assertSame(player, Engine.player);
    }

    @Test
    public void hidingStopsTheSoundAndShowingRestartsItHalfASecondLater() throws Exception {
        GameCanvas.instance.hideNotify();
        assertNull(Engine.player);
        long shown = System.currentTimeMillis();
        GameCanvas.instance.showNotify();
        // Right after showNotify nothing plays yet; the player appears only once the delay has
        // passed.
        assertNull(Engine.player);
        Phone.await(() -> Engine.player != null);
        assertTrue(System.currentTimeMillis() - shown >= 500);
        assertEquals(0, Engine.playingId);
    }

    @Test
    public void nothingPlaysWithSoundOff() throws Exception {
        Engine.soundEnabled = false;
        Engine.stopSound();
        Phone.press(Phone.FIRE);
        Phone.awaitScreen(4);
        Engine.playSound((byte) 3, false, 0);
        // With soundEnabled false, playSound returns before creating any player.
        assertNull(Engine.player);
        Engine.soundEnabled = true;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(3);
        assertNotNull(Engine.player);
    }
}
