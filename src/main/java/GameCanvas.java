/*
 * A full-screen Nokia canvas that loads its shared images once and then routes painting and input
 * for the whole game. When loadingScreen is set, paint calls and key presses go to it, and key
 * releases are ignored. Otherwise paint draws the loading overlay, or the Stage or MenuScreen
 * screen chosen by Main.activeMode, followed by the bottom soft-key labels. Key presses set bits
 * in softKeyDown, keyBits and actionBits and then call the active mode's handleInput; game code
 * reads and clears those bits through the consume methods. Taps in two bottom corner rectangles
 * become soft key codes -6 and -7, and hideNotify and showNotify pause and resume the game.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏画布类，处理渲染、输入与虚拟按键
public final class GameCanvas extends FullCanvas {
    /**
     * Set by the constructor, so it holds the most recently created canvas.
     */
    public static GameCanvas instance = null;

    /**
     * Pressed flags for soft key codes -6, -7 and -8, kept in slots 0, 1 and 2. In this class only
     * consumeSoftKey clears a slot, so each press is reported once.
     */
    public static boolean[] softKeyDown = new boolean[5];
    /**
     * Fixed seed 0, so every run draws the same number sequence.
     */
    public static Random random = new Random(0L);
    /**
     * vibrate checks both flags, and the first exception from the device clears both.
     */
    public static boolean vibrationEnabled = true;
    public static boolean vibrationSupported = true;

    /**
     * Options.drawFrame frame ids for the soft-key labels, picked by leftButtonIndex and
     * rightButtonIndex. Index 0 means no label, so entry 0 is never drawn.
     */
    public static final int[] buttonFrames = new int[]{0, 10, 11, 12, 13, 207, 208};
    public static byte leftButtonIndex = 0;
    public static byte rightButtonIndex = 0;

    /**
     * Holds button1.png to button6.png, drawn as left and right pairs on Stage screens 3, 9 and
     * 17.
     */
    public static Image[] buttonImages = new Image[6];
    public static boolean loaded = true;
    public static byte stage = 2;
    /**
     * Stays null, and shadeHeight stays 0, if /Shade.png cannot be loaded.
     */
    public static Image shadeImage;
    public static int shadeHeight;
    public static Image starsImage;
    public static boolean hasStars;
    /**
     * Two icon frames that paintLoading alternates on each loadTick.
     */
    public static Image[] loadingImages = new Image[2];
    public static Image dictImage;
    public static Image lastImage;

    /**
     * Non-null only while LoadingScreen.show runs; during that time it receives paint calls and
     * key presses in place of the game.
     */
    public static LoadingScreen loadingScreen;

    /**
     * Game action flags stored as a bit set at word action/64, bit action%64, so the two words
     * cover actions 0 to 127.
     */
    public static long[] actionBits = new long[]{0L, 0L};
    /**
     * Four 64-bit words cover key codes 0 to 255.
     */
    public static long[] keyBits = new long[]{0L, 0L, 0L, 0L};

    /**
     * Tap rectangles as {x, y, width, height}. Index 0 at the bottom-left acts as soft key -6, and
     * index 1 at the bottom-right acts as -7.
     */
    private static final int[][] touchAreas = new int[][]{
        {0, 295, 48, 25},
        {192, 295, 48, 25}
    };

    public GameCanvas() {
        instance = this;
        setFullScreenMode(true);
        Options.init();
        // A missing /Shade.png is ignored and construction continues.
        try {
            shadeImage = Image.createImage("/Shade.png");
            shadeHeight = shadeImage.getHeight();
        } catch (Exception e) {
        }

        hasStars = false;

        // hasStars is cleared first and set only after the load succeeds, so a failed load leaves
        // it false.
        try {
            starsImage = Image.createImage("/Xango_stars.png");
            hasStars = true;
        } catch (Exception e) {
            hasStars = false;
        }

        loadingImages[0] = ResourceLoader.loadImage("loading01.png");
        loadingImages[1] = ResourceLoader.loadImage("loading02.png");

        // Names run from button1.png for i = 0 to button6.png for i = 5.
        for(int i = 0; i < buttonImages.length; ++i) {
            buttonImages[i] = ResourceLoader.loadImage(new StringBuffer().append("button").append(i + 1).append(".png").toString());
        }

        dictImage = ResourceLoader.loadImage("PngDict.png");
        lastImage = ResourceLoader.loadImage("last.png");
    }

    /**
     * Any exception silently ends the paint and leaves whatever was already drawn.
     */
    public final void paint(Graphics g) {
        if (loadingScreen != null) {
            loadingScreen.paint(g);
        } else {
            try {
                // The overlay is drawn on every paint, before the check below.
                Options.drawOverlay(g);

                try {
                    // While the overlay is active, only the loading screen is drawn, and the game
                    // screen and buttons are skipped.
                    if (Options.overlayActive) {
                        paintLoading(g);
                        return;
                    }

                    // Mode 1 paints the stage and mode 2 the menu. Other positive modes draw no
                    // screen but still fall through to the button labels.
                    if (Main.activeMode > 0 && Main.modeActive) {
                        switch (Main.activeMode) {
                            case 1:
                                Stage.paintScreen(g);
                                break;
                            case 2:
                                try {
                                    MenuScreen.draw(g);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            default:
                                break;
                        }

                        // Screen 99 shows no soft-key labels.
                        if (!Options.overlayActive && Stage.screenId != 99) {
                            if (Stage.screenId == 3) {
                                // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so each pair
                                // sits in the bottom corners of the 240x320 screen.
                                g.drawImage(buttonImages[0], 0, 320, 36);
                                g.drawImage(buttonImages[1], 240, 320, 40);
                            } else if (Stage.screenId == 9) {
                                g.drawImage(buttonImages[2], 0, 320, 36);
                                g.drawImage(buttonImages[3], 240, 320, 40);
                            } else if (Stage.screenId == 17) {
                                g.drawImage(buttonImages[4], 0, 320, 36);
                                g.drawImage(buttonImages[5], 240, 320, 40);
                            } else {
                                // Other screens draw frame 24 as a backing and then the label
                                // frame from buttonFrames, on each side whose index is non-zero.
                                // The backing is shifted sideways by a quarter of frameInfo[24][3]
                                // and raised by half of frameInfo[24][4].
                                if (leftButtonIndex != 0) {
                                    Options.drawFrame(24, -(Options.frameInfo[24][3] / 4), 320 - Options.frameInfo[24][4] / 2 + 1, 0, 0);
                                    Options.drawFrame(buttonFrames[leftButtonIndex], 1, 319, 0, 0);
                                }

                                if (rightButtonIndex != 0) {
                                    Options.drawFrame(24, 240 + Options.frameInfo[24][3] / 4, 320 - Options.frameInfo[24][4] / 2 + 1, 0, 0);
                                    Options.drawFrame(buttonFrames[rightButtonIndex], 239, 319, 0, 0);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    return;
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Draws a black screen, a caption, an icon that alternates each tick and a bar that grows with
     * Options.loadTick; x is the bar length. For example, loadTick 30 of loadTotal 60 gives
     * 30*120/60+10 = 70, so strips at i = 0 to 68 fill x 60 to 129, and a full load gives 130 and
     * fills up to x 189. loadTotal must not be zero.
     */
    private static void paintLoading(Graphics g) {
        int x;
        int y;
        int i;
        // The text-only layout puts the bar at y 214. The panel layout puts it at 160 plus
        // layoutOffsets[1] and lifts the caption above it by layoutOffsets[0].
        if (Options.showLoadingText) {
            y = 214;
            x = Options.loadTick * 120 / Options.loadTotal + 10;
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            Options.drawString(g, "载入中...", 120, 140, 3);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            y = 160 + Options.layoutOffsets[1];
            x = Options.loadTick * 120 / Options.loadTotal + 10;
            Options.drawPanel(g, 0, 0, 240, 107);
            Options.drawPanel(g, 0, 106, 240, 215);
            Options.drawDivider(g, -2, 107, 244, 106);
            Options.drawString(g, Main.strings[37], 120, y - Options.layoutOffsets[0], 3);
        }

        // Even ticks show loading01.png and odd ticks loading02.png, 14 pixels above the bar.
        if (Options.loadTick % 2 == 0) {
            g.drawImage(loadingImages[0], 39, y - 14, 0);
        } else {
            g.drawImage(loadingImages[1], 39, y - 14, 0);
        }

        for(i = 0; i < x; i += 2) {
            // Green and blue rise by 3 per pixel, so the strips fade from red at the left to white
            // from i = 86 on.
            g.setColor(255, Math.min(255, i * 3), Math.min(255, i * 3));
            g.fillRect(60 + i, y, 2, 12);
        }

    }

    /**
     * Records the key and then forwards it to the active mode, unless input is blocked. Code -10
     * is dropped.
     */
    public final void keyPressed(int keyCode) {
        boolean handled = false;
        if (loadingScreen != null) {
            loadingScreen.onKey(keyCode);
        } else if (keyCode != -10) {
            // On Stage screen 7 at its last page, only codes 52, -3, -7, -22 and 22 get through,
            // and every other key is dropped.
            if (keyCode == 52 || keyCode == -3 || keyCode == -7 || keyCode == -22 || keyCode == 22 || Stage.screenId != 7 || Stage.pageIndex != Stage.pageCount - 1) {
                // On Stage screen 8 with itemIndex 0, only codes -7, -22 and 22 get through.
                if (keyCode == -7 || keyCode == -22 || keyCode == 22 || Stage.screenId != 8 || Stage.itemIndex != 0) {
                    if (keyCode >= 0) {
                        if (keyCode == -6) {
                            softKeyDown[0] = true;
                            handled = true;
                        } else if (keyCode == -7) {
                            softKeyDown[1] = true;
                            handled = true;
                        } else if (keyCode >> 6 < keyBits.length) {
                            // Key codes are packed into 64-bit words: word keyCode/64, bit
                            // keyCode%64. Codes past the last word set no bit.
                            keyBits[keyCode >> 6] |= 1L << keyCode % 64;
                        }
                    } else {
                        // Negative codes -8, -7 and -6 set soft key slots 2, 1 and 0 and skip the
                        // game action bit.
                        switch(keyCode) {
                            case -8:
                                softKeyDown[2] = true;
                                handled = true;
                                break;
                            case -7:
                                softKeyDown[1] = true;
                                handled = true;
                                break;
                            case -6:
                                softKeyDown[0] = true;
                                handled = true;
                        }
                    }

                    // Every other key also sets the bit of its game action. For example, FIRE
                    // (action 8) sets bit 8 of actionBits[0].
                    if (!handled) {
                        int action = this.getGameAction(keyCode);
                        actionBits[action >> 6] |= 1 << action % 64;
                    }

                    try {
                        // Handlers run only when the game is not loading and a mode is active, and
                        // their exceptions are swallowed here.
                        if (Main.loadingFlag || Main.activeMode <= 0 || !Main.modeActive) {
                            return;
                        }

                        switch (Main.activeMode) {
                            case 1:
                                Stage.handleInput();
                                break;
                            case 2:
                                MenuScreen.handleInput();
                        }
                    } catch (Exception e) {
                    }

                }
            }
        }
    }

    /**
     * Clears the bits that keyPressed set. While a loading screen is up, releases are ignored
     * entirely.
     */
    public final void keyReleased(int keyCode) {
        if (loadingScreen == null) {
            super.keyReleased(keyCode);
            if (keyCode >= 0) {
                if (keyCode == -6) {
                    softKeyDown[0] = false;
                } else if (keyCode == -7) {
                    softKeyDown[1] = false;
                } else if (keyCode >> 6 < keyBits.length) {
                    // -1L - mask equals ~mask, so only that bit is cleared. For example, key 65
                    // gives word 1 and mask 1L << 1.
                    keyBits[keyCode >> 6] &= -1L - (1L << keyCode % 64);
                }
            }

            int action = this.getGameAction(keyCode);
            actionBits[action >> 6] &= -1L - (1 << action % 64);
        }
    }

    /**
     * A tap in area 0 acts as soft key -6 and a tap in area 1 as -7. Taps elsewhere, where
     * touchedArea returns -1, are ignored.
     */
    public final void pointerPressed(int x, int y) {
        int touchIndex;
        if ((touchIndex = touchedArea(x, y)) == 0) {
            keyPressed(-6);
        } else if (touchIndex == 1) {
            keyPressed(-7);
        }
    }

    public final void pointerReleased(int x, int y) {
        int touchIndex;
        if ((touchIndex = touchedArea(x, y)) == 0) {
            keyReleased(-6);
        } else if (touchIndex == 1) {
            keyReleased(-7);
        }
    }

    /**
     * Strict comparisons leave out the edges, so area 0 accepts x 1 to 47 and y 296 to 319.
     */
    private static boolean inRect(int px, int py, int rx, int ry, int rw, int rh) {
        return px > rx && px < rx + rw && py > ry && py < ry + rh;
    }

    /**
     * Returns the index of the first area that contains the point, or -1.
     */
    private int touchedArea(int x, int y) {
        int result = -1;

        for(int i = 0; i < touchAreas.length; ++i) {
            if (inRect(x, y, touchAreas[i][0], touchAreas[i][1], touchAreas[i][2], touchAreas[i][3])) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Read-and-clear, so a press is reported only to the first caller. index must be 0 to 4.
     */
    public static final boolean consumeSoftKey(int index) {
        boolean result = softKeyDown[index];
        softKeyDown[index] = false;
        return result;
    }

    /**
     * Tests the action's bit. When prev is true the bit is also cleared; otherwise it is only
     * peeked. The word index is action >> 6, so action must be 0 to 127.
     */
    public static final boolean consumeAction(int action, boolean prev) {
        boolean result = (actionBits[action >> 6] & 1 << action % 64) != 0L;
        if (prev) {
            actionBits[action >> 6] &= -1L - (1 << action % 64);
        }

        return result;
    }

    /**
     * Works like consumeAction but over keyBits, so key must be 0 to 255.
     */
    public static final boolean consumeKeyBit(int key, boolean prev) {
        boolean result = (keyBits[key >> 6] & 1L << key % 64) != 0L;
        if (prev) {
            keyBits[key >> 6] &= -1L - (1L << key % 64);
        }

        return result;
    }

    public final void hideNotify() {
        // If the canvas is hidden while the menu shows screen 7, 8, 9, 11, 12, 17 or 18, the menu
        // is switched to screen 13 before the engine pauses.
        if (Main.activeMode == 2 && (MenuScreen.screenId == 7 || MenuScreen.screenId == 8 || MenuScreen.screenId == 11 || MenuScreen.screenId == 18 || MenuScreen.screenId == 9 || MenuScreen.screenId == 12 || MenuScreen.screenId == 17)) {
            MenuScreen.show(13);
        }

        Engine.pause();
    }

    public final void showNotify() {
        Main.unpauseGame();
        this.repaint();
        // MicroEmulator calls showNotify before the canvas is current on its first show, when
        // serviceRepaints would fail; the repaint above is still done.
        if (this.isShown()) {
            this.serviceRepaints();
        }
    }

    /**
     * Vibrates at level 50 for duration milliseconds through the Nokia DeviceControl API. Any
     * exception clears both flags, so later calls do nothing unless a flag is set again.
     */
    public static void vibrate(int duration) {
        try {
            if (vibrationSupported && vibrationEnabled) {
                DeviceControl.startVibra(50, duration);
            }
        } catch (Exception e) {
            vibrationEnabled = false;
            vibrationSupported = false;
        }

    }
}
