/*
 * Drives the main menu of a game booted with the left soft key, using simulated key presses. Each
 * item opens its screen, and the right soft key comes back with the selection reset. The selection
 * wraps. The exit question, answered with the left soft key, returns to the menu. The options
 * screen's two toggles switch sound and vibration. The tests share one game and each ends on the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.boot(Phone.LEFT_SOFT);
    }

    @Test
    public void mainMenuItemsLeadToTheScreensTheyName() throws Exception {
        // play, modes, (more games), options, help, about
        int[] targets = {4, 5, -1, 6, 7, 8};
        for (int item = 0; item < targets.length; item++) {
            // -1 marks the more-games item, which opens no screen; it is checked after the loop.
            if (targets[item] == -1) {
                continue;
            }
            // Moves down item times from item 0, which the previous round left selected, as the
            // assertion below confirms.
            for (int i = 0; i < item; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            Phone.awaitScreen(targets[item]);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.awaitScreen(3);
            assertEquals(0, Menu.selected);
        }
        // More games asks the phone to open a page and stays on the main menu.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(3, Stage.screenTarget);
        assertTrue(Menu.closing);
        // Brings the selection from item 2 back to item 0 for the other tests.
        Phone.press(Phone.UP, Phone.UP);
    }

    @Test
    public void upFromTheFirstItemWrapsToTheLast() throws Exception {
        assertEquals(0, Menu.selected);
        Phone.press(Phone.UP);
        assertEquals(5, Menu.selected);
        Phone.press(Phone.DOWN);
        assertEquals(0, Menu.selected);
    }

    @Test
    public void exitQuestionAnsweredNoReturnsToTheMainMenu() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(9);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitScreen(3);
    }

    @Test
    public void optionToggleFlipsSoundAndVibrationAndSavesVibration() throws Exception {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.awaitScreen(6);
        // Sound starts on because boot answered the music prompt with the left soft key, so the
        // first toggle reads 1.
        assertEquals(1, Menu.toggleValues[0]);

        // On a toggle, fire flips the value and sets changed instead of confirmed.
        Phone.press(Phone.FIRE);
        assertFalse(Menu.confirmed);
        assertEquals(0, Menu.toggleValues[0]);
        assertFalse(Engine.soundEnabled);
        assertNull(Engine.player);
        Phone.press(Phone.RIGHT);
        assertTrue(Engine.soundEnabled);
        // Turning sound back on with right starts sound id 3 at once.
        assertEquals(3, Engine.playingId);

        Phone.press(Phone.DOWN, Phone.LEFT);
        assertEquals(0, Menu.toggleValues[1]);
        assertFalse(GameCanvas.vibrationEnabled);
        GameCanvas.vibrationEnabled = true;
        // Setting the flag true and reloading slot 0 brings back false, which shows the toggle
        // already saved vibration off.
        assertTrue(Main.loadState(0));
        assertFalse(GameCanvas.vibrationEnabled);
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.vibrationEnabled);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(3);
    }
}
