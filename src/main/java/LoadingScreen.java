/*
 * Runs the startup sequence on the calling thread. show creates an instance and stores it in
 * GameCanvas.loadingScreen, so the canvas forwards paint calls and key presses to it; it then runs
 * the instance and releases its images. run first shows the logo and title for two seconds. When
 * sound is supported, it then waits on a sound prompt until onKey receives -6 (yes) or -7 (no).
 * After that it steps through animationSteps, repainting once per row and sleeping for the row's
 * hold time. The static fields screen, step, splashing, running and soundOn are shared by onKey,
 * paint and run, so paint draws whatever screen and row run has reached; the MIDI player made in
 * the constructor is started or closed at step 0 and stopped in run's finally block.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class LoadingScreen implements Runnable {
    /**
     * Fixed to 240 by 320 in the constructor. The logo, prompt and column layout are computed from
     * these values.
     */
    public int width;
    public int height;
    public GameCanvas canvas;
    /**
     * The answer to the sound prompt. At step 0, updateMusic starts the player when this is true
     * and closes it when false.
     */
    public static boolean soundOn = false;
    /**
     * Keeps run's animation loop going. It is cleared when the rows run out or when the background
     * images fail to load.
     */
    public static boolean running = true;
    /**
     * True until the first two-second logo display ends. Because it is static, a later show skips
     * that display.
     */
    public static boolean splashPending = true;
    /**
     * True while run waits for onKey to answer the sound prompt.
     */
    public static boolean splashing = false;
    public Image soundPromptImage = null;
    /**
     * 0 shows the logo, 1 the logo with the sound prompt and 2 the animation; the value is -1
     * before the first instance.
     */
    private static int screen = -1;
    /**
     * Prefix for every resource name. The empty default gives names such as /logo.png.
     */
    public String resourcePath = "";
    /**
     * Nothing assigns it after initialization, so the sound prompt and music paths are taken.
     */
    private static boolean soundSupported = true;
    public Image logoImage = null;
    public Image titleImage = null;
    private volatile Thread thread;
    /**
     * 0 means no frame has been shown yet, so the first pass skips the frame-rate wait.
     */
    public long lastFrameTime = 0L;
    /**
     * While true, step does not advance and the same row is repeated.
     */
    public boolean animationPaused = false;
    /**
     * The minimum spacing of frames in milliseconds, and also the hold time of most animation
     * rows.
     */
    public static int frameDelay = 40;
    public Image logoPart51 = null;
    public Image logoPart52 = null;
    public Player music;
    public Image backgroundImage = null;
    public Image[] logoFrames;
    /**
     * The current animationSteps row, shared by run and paintAnimation.
     */
    public static int step = 0;
    /**
     * Codes that select the logo part drawn in a frame 5 column.
     */
    public int[] partCodes;
    /**
     * Column centre x values for screens at least 240 pixels wide; narrowX holds the values for
     * narrower screens.
     */
    public int[] wideX;
    /**
     * y offsets added to 134 for frames other than 5.
     */
    public int[] yOffsets;
    public int[] narrowX = new int[]{35, 88, 140};

    public int[][] animationSteps;

    private static void setScreen(int screenId) {
        if (screen != screenId) {
            screen = screenId;
        }

    }

    /**
     * Loads logo.png and b.png once and keeps them. On failure both are dropped and false is
     * returned, which makes paint switch to the sound prompt.
     */
    private boolean loadLogoImages() {
        try {
            if (logoImage == null) {
                logoImage = Image.createImage(new StringBuffer().append(resourcePath).append("/logo.png").toString());
            }

            if (titleImage == null) {
                titleImage = Image.createImage(new StringBuffer().append(resourcePath).append("/b.png").toString());
            }

            return true;
        } catch (IOException e) {
            logoImage = null;
            titleImage = null;
            System.out.println(new StringBuffer().append("asd").append(e).toString());
            return false;
        }
    }

    /**
     * Blocks the caller until the whole sequence ends, because run is called directly rather than
     * on a new thread. The canvas sends paint and key calls here only while
     * GameCanvas.loadingScreen is set.
     */
    public static void show(GameCanvas canvas) {
        GameCanvas.loadingScreen = new LoadingScreen(canvas);
        GameCanvas.loadingScreen.run();
        GameCanvas.loadingScreen.releaseImages();
        GameCanvas.loadingScreen = null;
        System.gc();
    }

    /**
     * Returns false when soundAsk.png cannot be loaded, so paint writes the prompt as text.
     */
    private boolean loadSoundPrompt() {
        try {
            if (soundPromptImage == null) {
                soundPromptImage = Image.createImage(new StringBuffer().append(resourcePath).append("/soundAsk.png").toString());
            }

            return true;
        } catch (IOException e) {
            soundPromptImage = null;
            return false;
        }
    }

    private void releaseImages() {
        soundPromptImage = null;
        resourcePath = null;
        logoImage = null;
        titleImage = null;
        backgroundImage = null;

        // logoFrames is created by loadBackground. If the animation screen was never painted, it
        // is still null and there is nothing to clear.
        for(byte i = 0; logoFrames != null && i < logoFrames.length; ++i) {
            logoFrames[i] = null;
        }

        logoPart51 = null;
        logoPart52 = null;
        music = null;
    }

    /**
     * The music player is created before the first screen is set, so it exists by the time run
     * reaches step 0.
     */
    private LoadingScreen(GameCanvas canvas) {
        this.wideX = new int[]{48, 119, 191};
        // With yOffsets[6] = 2, the first row draws frames 2, 0 and 1 at y 136 in the three
        // columns and holds them for 1500 ms. Rows that use yOffsets[0] = 16 draw at y 150.
        this.yOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
        this.partCodes = new int[]{18, 15, -2, 0};
        // Each row is three (frame, value) pairs followed by a hold time. The frame is a
        // logoFrames index, or -1 to draw nothing. For frames other than 5, the value is a y
        // offset added to 134. For frame 5, the value picks logoPart51, logoFrames[5] or
        // logoPart52 by matching partCodes. A few rows carry an extra eighth entry that run()
        // and paint() never read.
        this.animationSteps = new int[][]{{2, this.yOffsets[6], 0, this.yOffsets[6], 1, this.yOffsets[6], 1500}, {2, this.yOffsets[2], 0, this.yOffsets[2], 1, this.yOffsets[2], frameDelay}, {2, this.yOffsets[1], 0, this.yOffsets[1], 1, this.yOffsets[1], frameDelay}, {2, this.yOffsets[0], 0, this.yOffsets[0], 1, this.yOffsets[0], frameDelay, 2}, {-1, this.partCodes[0], -1, this.partCodes[0], -1, this.partCodes[0], frameDelay}, {-1, this.partCodes[0], 5, this.partCodes[0], -1, this.partCodes[0], frameDelay}, {-1, this.partCodes[0], 5, this.partCodes[1], -1, this.partCodes[0], frameDelay}, {-1, this.partCodes[0], 5, this.partCodes[2], -1, this.partCodes[0], frameDelay}, {-1, this.partCodes[0], 5, this.partCodes[3], -1, this.partCodes[0], frameDelay}, {-1, this.partCodes[0], 5, this.partCodes[0], -1, this.partCodes[0], frameDelay}, {-1, this.partCodes[0], 5, this.partCodes[1], 5, this.partCodes[0], frameDelay, 1}, {-1, this.partCodes[0], 5, this.partCodes[2], 5, this.partCodes[1], frameDelay}, {5, this.partCodes[0], 5, this.partCodes[3], 5, this.partCodes[2], frameDelay}, {5, this.partCodes[1], 5, this.partCodes[0], 5, this.partCodes[3], frameDelay}, {5, this.partCodes[2], 5, this.partCodes[1], 5, this.partCodes[0], frameDelay}, {5, this.partCodes[3], 5, this.partCodes[2], 5, this.partCodes[1], frameDelay}, {5, this.partCodes[0], 5, this.partCodes[3], 5, this.partCodes[2], frameDelay}, {5, this.partCodes[1], 5, this.partCodes[0], 5, this.partCodes[3], frameDelay}, {5, this.partCodes[2], 2, this.yOffsets[0], 5, this.partCodes[0], frameDelay}, {5, this.partCodes[3], 2, this.yOffsets[1], 5, this.partCodes[1], frameDelay}, {5, this.partCodes[0], 2, this.yOffsets[2], 5, this.partCodes[2], frameDelay}, {5, this.partCodes[1], 2, this.yOffsets[3], 5, this.partCodes[3], frameDelay}, {5, this.partCodes[2], 2, this.yOffsets[4], 5, this.partCodes[0], frameDelay}, {5, this.partCodes[3], 2, this.yOffsets[5], 5, this.partCodes[1], frameDelay}, {3, this.yOffsets[0], 2, this.yOffsets[6], 5, this.partCodes[2], frameDelay}, {3, this.yOffsets[1], 2, this.yOffsets[6], 5, this.partCodes[3], frameDelay}, {3, this.yOffsets[2], 2, this.yOffsets[6], 5, this.partCodes[0], frameDelay}, {3, this.yOffsets[3], 2, this.yOffsets[6], 5, this.partCodes[1], frameDelay}, {3, this.yOffsets[4], 2, this.yOffsets[6], 5, this.partCodes[2], frameDelay}, {3, this.yOffsets[5], 2, this.yOffsets[6], 5, this.partCodes[3], frameDelay}, {4, this.yOffsets[0], 2, this.yOffsets[6], 3, this.yOffsets[6], frameDelay}, {4, this.yOffsets[1], 2, this.yOffsets[6], 3, this.yOffsets[6], frameDelay}, {4, this.yOffsets[2], 2, this.yOffsets[6], 3, this.yOffsets[6], frameDelay}, {4, this.yOffsets[6], 2, this.yOffsets[6], 3, this.yOffsets[6], 1000}};
        this.canvas = canvas;
        this.width = 240;
        this.height = 320;
        if (soundSupported) {
            this.startMusic();
        }

        setScreen(0);
    }

    /**
     * Acts only while the sound prompt waits: -6 turns sound on and -7 turns it off. Either key
     * copies the answer to Engine.soundEnabled, moves to screen 2 and drops the title and prompt
     * images. Other keys are ignored, and clearing splashing ends run's wait loop.
     */
    public final void onKey(int keyCode) {
        if (splashing) {
            if (keyCode == -6) {
                soundOn = true;
                running = true;
                splashing = false;
                Engine.soundEnabled = true;
            } else if (keyCode == -7) {
                soundOn = false;
                running = true;
                splashing = false;
                Engine.soundEnabled = false;
            }

            if (keyCode == -6 || keyCode == -7) {
                setScreen(2);
                this.titleImage = null;
                this.soundPromptImage = null;
            }
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);
        switch(screen) {
            case 0:
            case 1:
                if (this.loadLogoImages()) {
                    // The logo is centred horizontally and ends 5 pixels above the middle. For
                    // example, a logo 60 pixels high has its top at 160 - 60 - 5 = 95.
                    g.drawImage(this.logoImage, this.width / 2 - this.logoImage.getWidth() / 2, this.height / 2 - this.logoImage.getHeight() - 5, 0);
                    int centerY = this.height / 2;
                    // extraY applies only to heights from 129 to 176, so it is 0 at 320. Anchor 3
                    // centres the title, which puts its top 10 pixels below the middle.
                    int extraY = this.height > 128 && this.height <= 176 ? this.titleImage.getHeight() : 0;
                    g.drawImage(this.titleImage, this.width / 2, centerY + extraY + this.titleImage.getHeight() / 2 + 10, 3);
                } else {
                    // A missing logo skips straight to the prompt screen, and loading is retried
                    // on each paint.
                    setScreen(1);
                }

                // Without sound support there is no prompt, so screen 2 is chosen and the logo
                // images are dropped.
                if (!soundSupported) {
                    setScreen(2);
                    this.logoImage = null;
                    this.titleImage = null;
                    return;
                }

                if (screen == 1) {
                    // The prompt image is anchored at the bottom-left corner (anchor 36). The text
                    // fallback puts the question 25 pixels above the bottom, yes at the left
                    // corner and no at the right, matching -6 and -7 in onKey.
                    if (this.loadSoundPrompt()) {
                        g.drawImage(this.soundPromptImage, 0, this.height, 36);
                    } else {
                        g.setColor(255, 255, 255);
                        g.drawString("是否开启音乐", this.width / 2, this.height - 25, 33);
                        g.drawString("是", 1, this.height - 1, 36);
                        g.drawString("否", this.width - 1, this.height - 1, 40);
                    }
                    break;
                }
                break;
            case 2:
                // If any animation image fails to load, running is cleared so run's loop stops
                // after this pass.
                if (!this.loadBackground()) {
                    running = false;
                    return;
                }

                // Once running is false, screen 2 shows only the black fill.
                if (running) {
                    this.paintAnimation(g);
                    return;
                }
        }

    }

    private synchronized void clearThread() {
        if (this.thread != null) {
            this.thread = null;
        }

    }

    // 开屏动画主循环
    public final void run() {
        try {
            // The splash is painted at once through serviceRepaints and then held for 2 seconds
            // before the prompt or the animation.
            if (splashPending) {
                this.canvas.repaint();
                this.canvas.serviceRepaints();
                Thread.sleep(2000L);
                if (soundSupported) {
                    setScreen(1);
                }

                splashPending = false;
                if (soundSupported) {
                    splashing = true;
                } else {
                    running = true;
                }
            }

            // Repaints every 200 ms until onKey answers the prompt.
            while(splashing) {
                this.canvas.repaint();
                this.canvas.serviceRepaints();
                Thread.sleep(200L);
            }

            while(running) {
                // At step 0 the music is started or closed, depending on the prompt answer.
                if (step == 0 && soundSupported) {
                    this.updateMusic();
                }

                this.canvas.repaint();
                this.canvas.serviceRepaints();
                // Column 6 of each row is its hold time in milliseconds.
                Thread.sleep(this.animationSteps[step][6]);
                if (!this.animationPaused) {
                    ++step;
                }

                long elapsed;
                // Tops up the wait so frames are at least frameDelay apart. For example, if 30 ms
                // have passed since the last frame, it sleeps 10 ms more.
                if (this.lastFrameTime != 0L && (elapsed = System.currentTimeMillis() - this.lastFrameTime) < frameDelay) {
                    Thread.sleep(frameDelay - elapsed);
                }

                this.lastFrameTime = System.currentTimeMillis();
                // The loop ends after the last row has been shown.
                if (step >= this.animationSteps.length) {
                    running = false;
                }
            }
        } catch (Exception e) {
        } finally {
            // Any exception, including an interrupt while sleeping, ends the loop. The player is
            // then stopped and closed, the images are dropped and the thread reference is cleared.
            if (this.music != null) {
                try {
                    this.music.stop();
                    this.music.close();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (MediaException e) {
                    e.printStackTrace();
                }

                this.music = null;
            }

            this.stopMusic();
            this.clearThread();
        }

    }

    /**
     * Loads the background, logo0.png to logo5.png and the two logo halves, each only if it is not
     * already loaded. Any failure returns false and keeps whatever had loaded.
     */
    private boolean loadBackground() {
        try {
            if (this.backgroundImage == null) {
                this.backgroundImage = Image.createImage(new StringBuffer().append(this.resourcePath).append("/bg0.png").toString());
            }

            if (this.logoFrames == null) {
                this.logoFrames = new Image[6];

                for(int i = 0; i < 6; ++i) {
                    this.logoFrames[i] = Image.createImage(new StringBuffer().append(this.resourcePath).append("/logo").append(i).append(".png").toString());
                }
            }

            if (this.logoPart51 == null) {
                this.logoPart51 = Image.createImage(new StringBuffer().append(this.resourcePath).append("/logo51.png").toString());
            }

            if (this.logoPart52 == null) {
                this.logoPart52 = Image.createImage(new StringBuffer().append(this.resourcePath).append("/logo52.png").toString());
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Prepares sound1.mid as a MIDI player and realizes it without starting it; a loop count of 1
     * plays it once. Failures are ignored and leave music null.
     */
    private void startMusic() {
        try {
            this.music = Manager.createPlayer(this.getClass().getResourceAsStream(new StringBuffer().append(this.resourcePath).append("/sound1.mid").toString()), "audio/midi");
            this.music.realize();
            this.music.setLoopCount(1);
        } catch (Exception e) {
        }

    }

    /**
     * Any exception here is swallowed.
     */
    private void updateMusic() {
        try {
            if (!soundOn) {
                this.music.close();
                this.music = null;
            } else if (this.music != null) {
                this.music.start();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Drops the prompt, background and logo-half images before stopping and closing the player.
     */
    private void stopMusic() {
        this.soundPromptImage = null;
        this.backgroundImage = null;
        this.logoPart51 = null;
        this.logoPart52 = null;
        if (soundSupported) {
            try {
                if (this.music != null) {
                    this.music.stop();
                    this.music.close();
                    this.music = null;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Fills the clip with white, draws the background at the origin, then draws up to three
     * columns from the current row. A frame of -1 leaves its column empty.
     */
    private void paintAnimation(Graphics g) {
        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(16777215);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.drawImage(this.backgroundImage, 0, 0, 0);

        for(int i = 0; i < 3; ++i) {
            if (this.animationSteps[step][i * 2] != -1) {
                // Screens narrower than 240 pixels use the narrowX column positions. All others use
                // wideX.
                int x = this.width < 240 ? this.narrowX[i] : this.wideX[i];
                // Frame 3 is always drawn in the left column and frame 4 in the right column,
                // whichever slot holds them.
                if (this.animationSteps[step][i * 2] == 3) {
                    x = this.width < 240 ? this.narrowX[0] : this.wideX[0];
                } else if (this.animationSteps[step][i * 2] == 4) {
                    x = this.width < 240 ? this.narrowX[2] : this.wideX[2];
                }

                if (this.animationSteps[step][i * 2] == 5) {
                    // Columns 1 and 2 draw the halves one pixel left of their centre.
                    int[] offsets = new int[]{0, -1, -1};
                    // In frame 5 rows, partCodes[0] and partCodes[2] draw the two halves of
                    // the logo, and partCodes[1] draws logoFrames[5] at y 134. Any other value
                    // draws nothing.
                    if (this.animationSteps[step][i * 2 + 1] == this.partCodes[0]) {
                        // Anchor 17 centres the half horizontally with its top at y 107;
                        // logoPart52 uses y 106.
                        g.drawImage(this.logoPart51, x + offsets[i], 107, 17);
                    } else if (this.animationSteps[step][i * 2 + 1] == this.partCodes[1]) {
                        g.drawImage(this.logoFrames[this.animationSteps[step][i * 2]], x, 134, 3);
                    } else if (this.animationSteps[step][i * 2 + 1] == this.partCodes[2]) {
                        g.drawImage(this.logoPart52, x + offsets[i], 106, 17);
                    }
                } else {
                    // Anchor 3 centres the frame on its column at 134 plus the row's offset, so
                    // offset 16 gives y 150.
                    g.drawImage(this.logoFrames[this.animationSteps[step][i * 2]], x, this.animationSteps[step][i * 2 + 1] + 134, 3);
                }
            }
        }

    }
}
