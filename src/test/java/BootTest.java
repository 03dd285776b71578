import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void splashAnsweredWithLeftSoftKeyLeadsThroughTheIntroToTheMainMenu() throws Exception {
        Phone.boot(Phone.LEFT_SOFT);
        // Answering the prompt with the left soft key turns sound on.
        assertTrue(Engine.soundEnabled);
        // Every string id of the language data is loaded.
        assertEquals(Main.totalSize, Main.strings.length);
        assertEquals("开始游戏", Main.strings[63]);
        // The main menu has six items.
        assertEquals(6, Menu.items.length);

        // A splash that ends without painting its animation (here a second one, which has
        // nothing left to show) still hands the screen back to the game.
        LoadingScreen.show(GameCanvas.instance);
        assertNull(GameCanvas.loadingScreen);
    }
}
