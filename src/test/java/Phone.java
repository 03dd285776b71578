import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Boots the MIDlet in this JVM through MicroEmulator's Headless host and presses its keys.
 */
final class Phone {
    /**
     * The key codes the emulated device reports for its arrows, fire and soft keys.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /**
     * Starts the game, answers the splash's music prompt with the given soft key and waits for
     * the main menu.
     */
    static void boot(int answer) throws Exception {
        // A 240x320 screen, the size the game draws for.
        Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "Main", "--propertiesjad", "game.jad"});
        await(() -> LoadingScreen.splashing);
        GameCanvas.instance.keyPressed(answer);
        awaitScreen(3);
    }

    static void press(int... keys) {
        for (int key : keys) {
            GameCanvas.instance.keyPressed(key);
            // Each key is released again so that the next press counts as new.
            GameCanvas.instance.keyReleased(key);
        }
    }

    /**
     * Waits for the menus (mode 1) to have shown screen id for a frame.
     */
    static void awaitScreen(int id) throws Exception {
        // Both ids must match and a frame must have passed, so a screen still in transition does
        // not count.
        await(() -> Main.activeMode == 1 && Main.modeActive && Stage.screenId == id && Stage.screenTarget == id && Stage.screenTicks > 0);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Waits at most 20 seconds, checking every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
