/*
 * Runs the game's front-end screens as a state machine keyed by integer screen ids: intro logos,
 * language and sound prompts, the main menu, options, help and about pages, stage-select grids,
 * and exit or confirm screens. Input and menu choices only request a screen through setNextScreen.
 * The next updateScreen sees screenTarget differ from screenId and calls loadScreen, which builds
 * that screen's menu arrays and soft-button indices. paintScreen and handleInput then branch on
 * screenId and share static cursor state (stageSlot, rowIndex, colIndex, pageIndex, subMode).
 * startGame must run first so resources are loaded and both screen ids are set.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage {
    /**
     * While true, handleInput returns at once and ignores every key.
     */
    public static boolean paused;
    /**
     * Starts at -1; loading screen 18 stores the screen it was opened from here.
     */
    public static int returnScreen;
    /**
     * Screen currently loaded; screenTarget is the requested one, and the two differ only until
     * the next updateScreen.
     */
    public static int screenId;
    public static int screenTarget;
    /**
     * Screen that was current before the latest loadScreen; 0 means the intro, which changes how
     * the language screen behaves and whether menu titles are drawn.
     */
    public static int prevScreen;
    /**
     * Reset by every loadScreen and incremented once per updateScreen, so it counts updates spent
     * on the current screen.
     */
    public static int screenTicks;
    public static int drawTicks;
    public static int selectedLanguage;
    public static int resumeTimer;
    /**
     * Time the current intro logo appeared; updateScreen advances to the next logo once more than
     * 2000 ms have passed.
     */
    public static long introStartMillis;
    public static long nowMillis;
    public static int introIndex;
    /**
     * Per intro step, the image and frame index to show; introColors gives the matching background
     * fill.
     */
    public static final int[] introOrder;
    public static final int[] introColors;
    /**
     * Last valid intro step, derived from introColors' length (4 entries give 3).
     */
    public static final byte introLastIndex;
    /**
     * Half the current logo's size, cached so paintScreen can centre it at (120, 160) without
     * querying the image each frame.
     */
    public static int logoHalfW;
    public static int logoHalfH;
    public static int iconHalfW;
    /**
     * Indexed by screen id: the frame ids of that screen's menu items; screens 0, 7 and 8 have
     * null because they build no menu.
     */
    public static final short[][][] screenFrames;
    public static final short[][] menuIconSet;
    /**
     * Parallel to screenFrames: the screen each menu item leads to, with -1 for items that only
     * toggle a setting.
     */
    public static final short[][] screenFrameIds;
    /**
     * Hint string ids for the main menu, indexed like screenFrames[3].
     */
    public static final short[][] mainMenuHints;
    /**
     * Back target per screen id 0 to 14, used when key 5 is pressed; -1 means no back step.
     */
    public static final short[] nextScreenTable;
    /**
     * Title string id per screen id, or -1 where no title is drawn.
     */
    public static final short[] labelIds;
    /**
     * The menu actually shown; loadScreen either points these at the static tables or builds a
     * subset, so indices here need not match screenFrames.
     */
    public static short[][] currentFrames;
    public static short[] currentNextIds;
    public static short[][] currentHints;
    public static byte currentItemCount;
    /**
     * Set when the intro loads; it adds the extra main-menu entry and sends the language screen
     * back to options rather than the main menu.
     */
    public static boolean hasExtraItem;
    public static int pageIndex;
    /**
     * Each help page is a list of string ids laid out as wrapped text.
     */
    public static short[][] helpPages;
    public static final int pageCount;
    public static int itemIndex;
    public static final short[][] aboutPages;
    /**
     * For stage screens it mirrors the selected menu item and tells screen 16 where to place the
     * cursor; it is forced to 2 on screens 12, 13 and 15.
     */
    public static int subMode;
    /**
     * Current level cursor in the stage grid of stageSlot, zero-based row and column.
     */
    public static int rowIndex;
    public static int colIndex;
    /**
     * Which of the five stage grids is in use, 0 to 4, chosen from screens 4, 11, 12, 13 or 14.
     */
    public static int stageSlot;
    public static int colCount;
    /**
     * Rows and columns of each slot's grid; the score and time arrays below are sized from these.
     */
    public static final byte[] gridRows;
    public static final byte[] gridCols;
    /**
     * Per slot, the number of fully unlocked rows; gridLimits holds the last unlocked column of
     * the following row, with -1 meaning none.
     */
    public static byte[] gridCounts;
    public static byte[] gridLimits;
    public static int[][] slot0Scores;
    public static int[][] slot0Times;
    public static int[][] slot1Times;
    public static int[][] slot2Scores;
    public static int[][] slot3Scores;
    public static int[][] slot4Times;
    /**
     * Whether a slot shows a score row; stageScoreRows holds that slot's per-level scores, null
     * where the flag is false.
     */
    public static boolean[] hasScoreRow;
    public static int[][][] stageScoreRows;
    public static boolean[] hasTimeRow;
    public static int[][][] stageTimeRows;
    public static int[] stageProgress;
    public static short[] stageFlags;
    public static int[] stageBest;
    /**
     * Cursor for screen 10 when pendingCount is 2; keys 2 and 3 keep it within 0 to 2, or 0 to 3
     * when ms_iTimer is not 0.
     */
    public static int secondCursor;
    /**
     * scrollOffset is kept between 0 and scrollMax - 4 by keys 0 and 1 on screen 10.
     */
    public static int scrollMax;
    public static int scrollOffset;
    /**
     * Twelve key ids that must arrive in order on the about screen; cheatIndex counts how many
     * have matched so far.
     */
    public static final int[] cheatSequence;
    public static int cheatIndex;
    public static boolean cheatUnlocked;
    public static int animCounter;
    public static final int[] animOrigin;
    /**
     * Set by screen 17 so that loading screen 99 first makes a platform request before exiting.
     */
    public static boolean platformPending;

    /**
     * Only records the target; the switch happens in the next updateScreen, so a screen never
     * changes partway through input handling or painting.
     */
    private static void setNextScreen(int screen) {
        screenTarget = screen;
    }

    /**
     * Picks a resource list by Main.modeParam, then loads that screen directly; screenId and
     * screenTarget are both set first so updateScreen does not load it a second time, which also
     * makes prevScreen equal to the new screen.
     */
    public static void startGame() {
        Main.setFps(Main.FPS_MENU);
        if (Main.modeParam == 0) {
            short[] ids = new short[]{4, 5, 6, 0, 1, 2, 3, 7, 8, 9, 10};
            Options.setResourceList(ids);
            Options.loadResources();
        } else {
            Options.keepLoaded = true;
            short[] ids = new short[]{4, 5, 6, 7, 8, 9, 10, 11, 12, 35, 36, 37};
            Options.setResourceList(ids);
            Options.loadResources();
        }

        screenId = Main.modeParam;
        screenTarget = Main.modeParam;
        loadScreen(Main.modeParam);
        Menu.closing = false;
    }

    /**
     * Resets state common to all screens, then sets up the screen-specific menu and cursors; every
     * case may override the default soft-button indices 1 and 2.
     */
    private static void loadScreen(int screen) {
        GameCanvas.leftButtonIndex = 1;
        GameCanvas.rightButtonIndex = 2;
        // Must run before screenId is overwritten, or the previous screen would be lost and the
        // intro and return-to checks would misfire.
        prevScreen = screenId;
        screenId = screen;
        screenTicks = 0;
        // Screens 0, 1 and 2 load without starting sound 0; every higher screen starts it.
        if (screen > 2 && screen != 100) {
            Engine.playSound((byte)0, true, 0);
        }

        Image demoLogo;
        switch(screen) {
        case 0:
            // Caches the half size of the current intro logo and of the icon frame shown later on
            // the main menu.
            demoLogo = (Image)Options.images[introOrder[introIndex]][0];
            logoHalfW = demoLogo.getWidth() / 2;
            logoHalfH = demoLogo.getHeight() / 2;
            Image iconImage = (Image)Options.images[7][0];
            iconHalfW = iconImage.getWidth() / 2;

            // probe whether the device can vibrate
            try {
                // The flag is cleared first and only set after startVibra returns, so any
                // exception leaves it false and vibration is switched off as well.
                GameCanvas.vibrationSupported = false;
                DeviceControl.startVibra(1, 1L);
                GameCanvas.vibrationSupported = true;
                DeviceControl.stopVibra();
            } catch (Exception ex) {
                if (!GameCanvas.vibrationSupported) {
                    GameCanvas.vibrationEnabled = false;
                }
            }

            hasExtraItem = true;
            Main.loadState(1);
            Main.loadState(0);
            Main.strings = Main.loadLangData("lang.dat");
            introStartMillis = System.currentTimeMillis();
            // No soft-button labels are shown while the intro plays.
            GameCanvas.leftButtonIndex = 0;
            GameCanvas.rightButtonIndex = 0;
            break;
        case 1:
            // Only when entered from the intro does the language screen switch modes and load the
            // full resource list; when reached from options these steps are skipped.
            if (prevScreen == 0) {
                Main.switchMode((byte)0);
                Main.switchMode((byte)1);
                Options.keepLoaded = true;
                short[] resumeIds = new short[]{4, 5, 6, 7, 8, 9, 10, 11, 12, 35, 37};
                Options.setResourceList(resumeIds);
                Options.loadResources();
            }

            currentFrames = screenFrames[screen];
            currentNextIds = screenFrameIds[screen];
            Menu.setup(currentFrames, 120, 176, 0, 0);
            if (prevScreen == 0) {
                GameCanvas.rightButtonIndex = 0;
            }

            // Requests screen 2 at once, so unless handleInput sets another target first, the next
            // updateScreen moves on to it.
            setNextScreen(2);
            break;
        case 2:
            currentFrames = screenFrames[screen];
            currentNextIds = screenFrameIds[screen];
            Menu.setup(currentFrames, 120, 176, 0, 0);
            GameCanvas.leftButtonIndex = 1;
            GameCanvas.rightButtonIndex = 0;
            break;
        case 3: {
            short[] mainIds = new short[]{4, 5, 6, 7, 8, 9, 10, 11, 12, 35, 36, 37};
            Options.setResourceList(mainIds);
            Options.loadResources();
            // Builds the main menu from the seven-entry table: base 7 - 2 = 5 items, 6 with
            // hasExtraItem. With the extra item, slots 0 to 5 take table entries 0, 1, 6, 2, 3, 4;
            // without it, entries 0, 1, 6, 3, 4. Entry 5 is never used.
            currentItemCount = (byte)(screenFrames[screen].length - 2);
            if (hasExtraItem) {
                currentItemCount = (byte)(currentItemCount + 1);
            }

            currentFrames = new short[currentItemCount][];
            currentNextIds = new short[currentItemCount];
            currentHints = new short[currentItemCount][];
            int slot = 0;
            currentFrames[0] = screenFrames[screen][0];
            currentNextIds[0] = screenFrameIds[screen][0];
            currentHints[0] = mainMenuHints[0];
            ++slot;
            currentFrames[1] = screenFrames[screen][1];
            currentNextIds[1] = screenFrameIds[screen][1];
            currentHints[1] = mainMenuHints[1];
            ++slot;
            currentFrames[2] = screenFrames[screen][6];
            currentNextIds[2] = screenFrameIds[screen][6];
            currentHints[2] = mainMenuHints[6];
            if (hasExtraItem) {
                // slot moves from 2 to 3 here, so the later increments land the last two entries
                // in slots 4 and 5; without this branch they go to 3 and 4.
                ++slot;
                currentFrames[3] = screenFrames[screen][2];
                currentNextIds[3] = screenFrameIds[screen][2];
                currentHints[3] = mainMenuHints[2];
            }

            ++slot;
            currentFrames[slot] = screenFrames[screen][3];
            currentNextIds[slot] = screenFrameIds[screen][3];
            currentHints[slot] = mainMenuHints[3];
            ++slot;
            currentFrames[slot] = screenFrames[screen][4];
            currentNextIds[slot] = screenFrameIds[screen][4];
            currentHints[slot] = mainMenuHints[4];
            Menu.setupWithHints(currentFrames, currentHints, 0);
            GameCanvas.leftButtonIndex = 1;
            GameCanvas.rightButtonIndex = 0;
            break;
        }
        case 4:
        case 11:
        case 12:
        case 13:
        case 14:
            // screenId already equals screen here, since loadScreen set it above.
            if (screenId == 4) {
                stageSlot = 0;
            } else if (screenId == 11) {
                stageSlot = 1;
            } else if (screenId == 12) {
                stageSlot = 2;
                // Screens 12 and 13 raise the menu by half of frame 22's height; paintScreen draws
                // frames 22 and 23 stacked from Menu.panelY.
                Menu.posY -= Options.frameInfo[22][4] / 2;
            } else if (screenId == 13) {
                stageSlot = 3;
                Menu.posY -= Options.frameInfo[22][4] / 2;
            } else if (screenId == 14) {
                stageSlot = 4;
            }

            subMode = 0;
            if (screenId == 12 || screenId == 13) {
                subMode = 2;
            }

            if (screenId != 12 && screenId != 13) {
                // With no progress in this slot, only one item remains, leading to 16. Once any
                // level beyond the first is unlocked there are three: item 0 leads to 18
                // (screenFrameIds[4][3]), item 1 to 16 and item 2 to 15.
                currentItemCount = (byte)(screenFrames[screen].length - 2);
                if (gridCounts[stageSlot] > 0 || gridLimits[stageSlot] > -1) {
                    currentItemCount += 2;
                }

                currentFrames = new short[currentItemCount][];
                currentNextIds = new short[currentItemCount];
                currentFrames[0] = screenFrames[screen][0];
                currentNextIds[0] = screenFrameIds[screen][0];
                if (gridCounts[stageSlot] > 0 || gridLimits[stageSlot] > -1) {
                    currentFrames[0] = screenFrames[screen][0];
                    currentNextIds[0] = screenFrameIds[screen][3];
                    currentFrames[1] = screenFrames[screen][1];
                    currentNextIds[1] = screenFrameIds[screen][1];
                    currentFrames[2] = screenFrames[screen][2];
                    currentNextIds[2] = screenFrameIds[screen][2];
                }
            } else {
                // Screens 12 and 13 use their full static tables unchanged.
                currentFrames = screenFrames[screen];
                currentNextIds = screenFrameIds[screen];
            }

            // Cursor starts on the first level each time a stage screen loads.
            colIndex = 0;
            rowIndex = 0;
            Menu.setup(currentFrames, 120, 176, 0, 0);
            break;
        case 5:
            currentFrames = screenFrames[screen];
            currentNextIds = screenFrameIds[screen];
            Menu.setup(currentFrames, 120, 176, 0, 0);
            break;
        case 6:
            // One item for sound, plus a second for vibration only when supported; vibration is
            // always the last item, at currentItemCount - 1.
            currentItemCount = 0;
            currentItemCount = (byte)(currentItemCount + 1);
            if (GameCanvas.vibrationSupported) {
                currentItemCount = (byte)(currentItemCount + 1);
            }

            currentFrames = new short[currentItemCount][];
            currentNextIds = new short[currentItemCount];
            currentFrames[0] = screenFrames[screen][0];
            currentNextIds[0] = screenFrameIds[screen][0];
            if (GameCanvas.vibrationSupported) {
                currentFrames[currentItemCount - 1] = screenFrames[screen][1];
                currentNextIds[currentItemCount - 1] = screenFrameIds[screen][1];
            }

            Menu.setup(currentFrames, 120, 176, 0, 0);
            // Toggles are seeded from the current settings so the menu opens showing their real
            // state.
            Menu.setToggle(0, Engine.soundEnabled ? 1 : 0);
            if (GameCanvas.vibrationSupported) {
                Menu.setToggle(currentItemCount - 1, GameCanvas.vibrationEnabled ? 1 : 0);
            }
            break;
        case 7:
            pageIndex = 0;
            break;
        case 8:
            itemIndex = 0;
            break;
        case 9:
            currentFrames = screenFrames[screen];
            currentNextIds = screenFrameIds[screen];
            Menu.setup(currentFrames, 120, 176, 0, 0);
            if (Main.pendingCount != 0 && Main.ms_iDelay == 2) {
                screenFrameIds[9][0] = 17;
            }

            // Preselects the second item after setup.
            Menu.selected = 1;
            break;
        case 10:
            if (Main.gmgType.equals("WAP") && !Main.gmgType.equals("Static")) {
                GameCanvas.rightButtonIndex = 5;
            }
            break;
        case 15:
            // Entering the grid view fixes its width for the slot and lifts a colIndex of -1 to 0
            // so a real level is shown.
            colCount = gridCols[stageSlot];
            if (colIndex < 0) {
                colIndex = 0;
            }

            subMode = 2;
            break;
        case 16:
            // subMode 0 starts from row 0 with column -1; subMode 1 starts at the furthest
            // unlocked level (gridCounts, gridLimits); any other value keeps the cursor picked on
            // screen 15.
            if (subMode == 0) {
                rowIndex = 0;
                colIndex = -1;
            } else if (subMode == 1) {
                rowIndex = gridCounts[stageSlot];
                colIndex = gridLimits[stageSlot];
            }

            Main.StartMode(2, 0);
            break;
        case 17:
            GameCanvas.leftButtonIndex = 1;
            GameCanvas.rightButtonIndex = 0;
            break;
        case 18:
            // Remembers where to go back to when this screen is left with key 13.
            returnScreen = prevScreen;
            break;
        case 99:
            // The flag is cleared before the request, so one pending request is made at most once;
            // a thrown exception is ignored and the app exits in both branches.
            if (platformPending) {
                try {
                    platformPending = false;
                    Main.ms_Main.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                } catch (Exception ex) {
                }

                Main.ms_Main.exitApp();
            } else {
                Main.ms_Main.exitApp();
            }
        }

        // Cleared again after setup so screen-specific work in loadScreen does not count toward
        // the new screen's ticks.
        screenTicks = 0;
    }

    /**
     * Loads any requested screen first, so the per-screen step below always runs for the screen
     * that is now current.
     */
    public static void updateScreen() {
        if (screenTarget != screenId) {
            loadScreen(screenTarget);
        }

        switch(screenId) {
        case 0:
            // Once the step index passes the last logo, the intro ends by requesting the main
            // menu. With the initial introIndex of 3, the single logo stays about 2 s, the index
            // becomes 4, and the following update requests screen 3.
            if (introIndex > introLastIndex) {
                setNextScreen(3);
                return;
            }

            nowMillis = System.currentTimeMillis();
            if (nowMillis - introStartMillis > 2000L) {
                ++introIndex;
                // The image is read only while a step remains, because introOrder has no entry
                // past introLastIndex.
                if (introIndex <= introLastIndex) {
                    Image logo = (Image)Options.images[introOrder[introIndex]][0];
                    logoHalfW = logo.getWidth() / 2;
                    logoHalfH = logo.getHeight() / 2;
                }

                introStartMillis = System.currentTimeMillis();
            }
            break;
        case 10:
            Menu.opening = false;
            Menu.closing = false;
            break;
        case 12:
        case 13:
            // On screens 12 and 13 the level shown follows the menu selection, always in row 0.
            rowIndex = 0;
            colIndex = Menu.selected;
        }

        ++screenTicks;
    }

    public static void paintScreen(Graphics g) {
        // Draws by screenId; the intro case falls through into the empty default.
        switch(screenId) {
        case 0:
            // Each intro step fills the whole 240 by 320 screen with its colour and centres its
            // logo using the cached half sizes.
            if (introIndex <= introLastIndex) {
                g.setColor(introColors[introIndex]);
                g.fillRect(0, 0, 240, 320);
                Options.drawFrame(introOrder[introIndex], 120 - logoHalfW, 160 - logoHalfH, 0, 0);
            }
        case 1:
        default:
            break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 11:
        case 12:
        case 13:
        case 14:
            drawBackground();
            if (screenId == 3) {
                Options.drawFrame(7, 120 - iconHalfW, 17, 0, 0);
            }

            drawMenuLabel(g);
            // Screens 12 and 13 add a two-part panel and, once the menu has finished opening or
            // closing, the score of the selected level.
            if (screenId == 12 || screenId == 13) {
                Options.drawFrame(22, Menu.centerX, Menu.panelY, 0, 0);
                Options.drawFrame(23, Menu.centerX, Menu.panelY + Options.frameInfo[22][4], 0, 0);
                if (!Menu.opening && !Menu.closing) {
                    Options.drawString(g, Main.strings[54], Menu.posX - Options.frameInfo[24][5] + 1, Menu.posY + Menu.height + 10, 0);
                    Options.drawString(g, new StringBuffer().append(stageScoreRows[stageSlot][rowIndex][colIndex]).append("").toString(), Menu.posX + Options.frameInfo[24][5] - 1, Menu.posY + Menu.height + 10, 8);
                }
            }

            // subMode is refreshed from the selection on every paint, so the item highlighted when
            // the screen is left decides how screen 16 places the cursor.
            if (screenId == 4 || screenId == 11 || screenId == 12 || screenId == 13 || screenId == 14) {
                subMode = Menu.selected;
                if (screenId == 12 || screenId == 13) {
                    subMode = 2;
                }
            }
            break;
        case 6:
            drawBackground();
            drawMenuLabel(g);
            break;
        case 7: {
            drawBackground();
            Options.drawFrame(24, 120, 16, 0, 0);
            Options.drawString(g, Main.strings[labelIds[screenId]].toUpperCase(), 120, 16, 3);
            // The help text panel runs from under the title bar to above the bottom bar and page
            // line.
            int panelTop = 16 + Options.frameInfo[24][4];
            Options.drawPanel(g, -2, panelTop, 240 + 4, 320 - Options.frameInfo[24][4] - Options.lineHeights[1] - panelTop);
            // Text is laid out to a 192-pixel width before drawing; the counter below shows the
            // one-based page, e.g. "3/10".
            Options.textLayout = Options.layoutText(helpPages[pageIndex], 192);
            Options.drawTextBlock(g, 1, helpPages[pageIndex], 120, 65, Options.lineHeights[1] - 1, 17, 1000);
            Options.drawFrame(24, 120, 320 - Options.frameInfo[24][4] / 2 + 1, 0, 0);
            Options.drawString(g, new StringBuffer().append(pageIndex + 1).append("/").append(pageCount).toString(), 120, 318, 65);
            // The last page shows soft button 0 and earlier pages show 4.
            if (pageIndex == pageCount - 1) {
                GameCanvas.leftButtonIndex = 0;
            } else if (pageIndex < pageCount) {
                GameCanvas.leftButtonIndex = 4;
            } else {
                GameCanvas.leftButtonIndex = 1;
            }
            break;
        }
        case 8: {
            drawBackground();
            Options.drawFrame(24, 120, 16, 0, 0);
            Options.drawString(g, Main.strings[labelIds[screenId]].toUpperCase(), 120, 16, 3);
            int panelTop = 16 + Options.frameInfo[24][4];
            Options.drawPanel(g, -2, panelTop, 240 + 4, 320 - Options.frameInfo[24][4] - Options.lineHeights[1] - panelTop);
            int lineStep = Options.lineHeights[1] - 2;
            // Centres the lines about y = 160: with 7 lines and a step of 14, the first line sits
            // at 160 - 49 = 111.
            int startY = 160 - aboutPages[itemIndex].length * lineStep / 2;

            for(int line = 0; line < aboutPages[itemIndex].length; ++line) {
                Options.drawString(g, Main.strings[aboutPages[itemIndex][line]], 120, startY + line * lineStep, 3);
            }

            GameCanvas.leftButtonIndex = 0;
            break;
        }
        case 9:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            Options.drawString(g, Main.strings[190], 120, 160, 3);
            break;
        case 10:
            drawBackground();
            Options.drawPanel(g, -10, 80, 240 + 12, 160);
            Options.drawString(g, Main.strings[69], 120, 160, 3);
            break;
        case 15: {
            drawBackground();
            // Shows the level as "<label> row-column", one-based, so cursor (1, 2) reads as "2-3".
            Options.drawString(g, Main.strings[labelIds[screenId]].toUpperCase(), 120, Options.fontHeights[1] * 2, 3);
            String levelText = new StringBuffer().append(Main.strings[49]).append(" ").append(rowIndex + 1).append("-").append(colIndex + 1).toString();
            int textWidth = Options.stringWidth(1, levelText);
            Options.drawFrame(24, 120, 106, 0, 0);
            Options.drawString(g, levelText, 120, 106, 3);
            // The arrows appear only when more than the first level is unlocked, since gridCounts
            // 0 with gridLimits 0 leaves level (0,0) alone.
            if (gridLimits[stageSlot] > 0 || gridCounts[stageSlot] > 0) {
                // arrows pulse sideways with the frame counter
                int arrowOffset = textWidth / 2 + Options.frameInfo[14][3] * (Main.ms_iFrame / 2 % 10) / 10;
                // The offset grows by tenths of frame 14's width, cycling every 20 frames; e.g.
                // with text width 60, frame width 10 and frame 14, 30 + 10 * 7 / 10 = 37, so the
                // arrows sit at 120 - 74 and 120 + 74.
                Options.drawFrame(14, 120 - 2 * arrowOffset, 105, 0, 0);
                Options.drawFrame(15, 120 + 2 * arrowOffset, 105, 0, 0);
            }

            // The panel is one line tall plus one line for each of the score and time rows this
            // slot shows.
            int panelHeight = Options.lineHeights[1];
            if (hasScoreRow[stageSlot]) {
                panelHeight += Options.lineHeights[1];
            }

            if (hasTimeRow[stageSlot]) {
                panelHeight += Options.lineHeights[1];
            }

            Options.drawPanel(g, -2, 160, 240 + 4, panelHeight);
            int rowY = 160 + Options.lineHeights[1];
            if (hasScoreRow[stageSlot]) {
                Options.drawString(g, Main.strings[54], Menu.posX - Options.frameInfo[24][5] - 10, rowY, 2);
                Options.drawString(g, new StringBuffer().append(stageScoreRows[stageSlot][rowIndex][colIndex]).append("").toString(), Menu.posX + Options.frameInfo[24][5] + 10, rowY, 10);
                rowY += Options.lineHeights[1];
            }

            if (hasTimeRow[stageSlot]) {
                // Stored times are whole seconds shown as mm:ss, e.g. 125 gives "02:05".
                int seconds = stageTimeRows[stageSlot][rowIndex][colIndex] % 60;
                int minutes = stageTimeRows[stageSlot][rowIndex][colIndex] / 60;
                String timeText;
                if (minutes < 10) {
                    timeText = new StringBuffer().append("0").append(minutes).append(":").toString();
                } else {
                    timeText = new StringBuffer().append(minutes).append(":").toString();
                }

                if (seconds < 10) {
                    timeText = new StringBuffer().append(timeText).append("0").append(seconds).toString();
                } else {
                    timeText = new StringBuffer().append(timeText).append(String.valueOf(seconds)).toString();
                }

                Options.drawString(g, Main.strings[53], Menu.posX - Options.frameInfo[24][5] - 10, rowY, 2);
                Options.drawString(g, timeText, Menu.posX + Options.frameInfo[24][5] + 10, rowY, 10);
            }
            break;
        }
        case 17:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            // Shows the last captured image centred on a black screen.
            g.drawImage(GameCanvas.lastImage, 120, 160, 3);
            break;
        case 18:
            drawBackground();
            Options.drawPanel(g, -10, 80, 240 + 12, 160);
            Options.drawString(g, Main.strings[85], 120, 160, 3);
        }

        ++drawTicks;
    }

    /**
     * Draws full-screen frame 9, then one of the animated frames 16 to 20 at animOrigin, changing
     * to the next every 5 frames.
     */
    private static void drawBackground() {
        ++animCounter;
        Options.drawFrame(9, 0, 0, 0, 0);
        Options.drawFrame(16 + Main.ms_iFrame / 5 % 5, animOrigin[0], animOrigin[1], 0, 0);
    }

    /**
     * While the menu is closing, the title of the screen being left stays up; no title is drawn
     * for screens with label -1 or right after the intro.
     */
    private static void drawMenuLabel(Graphics g) {
        Menu.paint(g);
        if (labelIds[screenId] != -1 && prevScreen != 0) {
            if (Menu.closing) {
                Options.drawString(g, Main.strings[labelIds[prevScreen]], Menu.centerX, Menu.topY - Options.fontHeights[1] * 2, 65);
            } else {
                Options.drawString(g, Main.strings[labelIds[screenId]], Menu.centerX, Menu.topY - Options.fontHeights[1] * 2, 65);
            }

        }
    }

    /**
     * Key 5 is a generic back step for screens with a back target; the listed screens handle it
     * themselves. Those exclusions are tested before the table lookup, so screens 15, 17 and 18,
     * which lie past the end of nextScreenTable, are never looked up there.
     */
    public static void handleInput() {
        if (!paused) {
            if (screenId != 1 && screenId != 15 && screenId != 10 && screenId != 3 && screenId != 9 && screenId != 17 && screenId != 18 && Main.isKeyPressed(5, true) && nextScreenTable[screenId] != -1) {
                if (screenId != 3) {
                    Menu.close();
                }

                setNextScreen(nextScreenTable[screenId]);
            } else {
                switch(screenId) {
                case 0:
                    break;
                case 1:
                    // Opened from options, key 5 leaves without changing the language, returning
                    // to options when hasExtraItem is set.
                    if (prevScreen != 0 && Main.isKeyPressed(5, true)) {
                        setNextScreen(hasExtraItem ? 6 : 3);
                    }

                    Menu.update();
                    if (Menu.confirmed) {
                        selectedLanguage = Menu.selected;
                        Main.switchMode((byte)1);
                        if (prevScreen == 0) {
                            // From the intro, a confirmed language leads to the sound prompt (2)
                            // if GameCanvas.loaded, otherwise straight to the main menu.
                            setNextScreen(GameCanvas.loaded ? 2 : 3);
                        } else {
                            setNextScreen(hasExtraItem ? 6 : 3);
                        }
                    }
                    break;
                case 2:
                    Menu.update();
                    if (Menu.confirmed) {
                        // Choosing the first item turns sound off and any other item turns it on.
                        Engine.soundEnabled = Menu.selected != 0;
                        if (currentNextIds[Menu.selected] != -1) {
                            // With ms_iDelay 0 and a nonzero pendingCount, confirming leads to
                            // screen 10 instead of the item's own target.
                            if (Main.ms_iDelay == 0 && Main.pendingCount != 0) {
                                if (Main.ms_iDelay == 0) {
                                    setNextScreen(10);
                                }
                                break;
                            }

                            setNextScreen(currentNextIds[Menu.selected]);
                        }
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    // Key 13 on the main menu leads to screen 9.
                    if (screenId == 3 && Main.isKeyPressed(13, true)) {
                        setNextScreen(9);
                    }

                    if (screenId == 10) {
                        // Screen 10 is resolved by pendingCount and ms_iTimer and never reaches
                        // the menu code below. With pendingCount 1 and timer 0, key 5 acts on
                        // ms_iDelay (2 exits, 0 returns to the main menu, otherwise the back
                        // target), keys 0 and 1 scroll, and key 4 exits.
                        if (screenId == 10 && Main.pendingCount == 1 && Main.ms_iTimer == 0) {
                            if (Main.isKeyPressed(5, true)) {
                                if (Main.ms_iDelay == 2) {
                                    setNextScreen(99);
                                } else if (Main.ms_iDelay == 0) {
                                    setNextScreen(3);
                                } else if (nextScreenTable[screenId] != -1) {
                                    if (screenId != 3) {
                                        Menu.close();
                                    }

                                    setNextScreen(nextScreenTable[screenId]);
                                }
                                break;
                            }

                            if (Main.isKeyPressed(11, true)) {
                                if (Main.ms_iDelay == 2) {
                                    setNextScreen(99);
                                }
                                break;
                            }

                            if (!Main.isKeyPressed(0, true)) {
                                if (Main.isKeyPressed(1, true)) {
                                    if (scrollOffset < scrollMax - 4) {
                                        ++scrollOffset;
                                    }
                                    break;
                                }

                                if (Main.isKeyPressed(4, true)) {
                                    setNextScreen(99);
                                }
                                break;
                            }

                            if (scrollOffset > 0) {
                                --scrollOffset;
                            }
                            break;
                        }

                        // Entered unless pendingCount is 1 with ms_iTimer 1; in that case the
                        // modeLocation string decides the keys below.
                        if (screenId != 10 || Main.pendingCount != 1 || Main.ms_iTimer != 1) {
                            if (screenId == 10 && Main.pendingCount == 2) {
                                if (Main.isKeyPressed(2, true)) {
                                    if (secondCursor > 0) {
                                        --secondCursor;
                                    }
                                } else if (Main.isKeyPressed(3, true)) {
                                    if (Main.ms_iTimer == 0) {
                                        if (secondCursor < 2) {
                                            ++secondCursor;
                                        }
                                    } else if (secondCursor < 3) {
                                        ++secondCursor;
                                    }
                                } else if (Main.isKeyPressed(4, true)) {
                                    if (Main.ms_iTimer == 0) {
                                        setNextScreen(99);
                                    }
                                } else if (Main.isKeyPressed(5, true)) {
                                    if (Main.ms_iDelay == 2) {
                                        setNextScreen(99);
                                    } else if (Main.ms_iDelay == 0) {
                                        setNextScreen(3);
                                    } else if (nextScreenTable[screenId] != -1) {
                                        if (screenId != 3) {
                                            Menu.close();
                                        }

                                        setNextScreen(nextScreenTable[screenId]);
                                    }
                                }
                            }
                            break;
                        }

                        if (!Main.modeLocation.equals("Boot")) {
                            if (Main.modeLocation.equals("Exit")) {
                                if (Main.isKeyPressed(5, true)) {
                                    System.out.println("aaaaaaaaaaaaaaaaa");
                                } else if (Main.isKeyPressed(4, true)) {
                                    setNextScreen(99);
                                }
                            } else {
                                if (Main.isKeyPressed(5, true)) {
                                    if (Main.ms_iDelay == 2) {
                                        setNextScreen(99);
                                        break;
                                    }

                                    if (Main.ms_iDelay == 0) {
                                        setNextScreen(3);
                                        break;
                                    }

                                    if (nextScreenTable[screenId] != -1) {
                                        if (screenId != 3) {
                                            Menu.close();
                                        }

                                        setNextScreen(nextScreenTable[screenId]);
                                    }
                                }
                            }
                        } else if (Main.isKeyPressed(4, true)) {
                            setNextScreen(3);
                        }
                        break;
                    }

                    Menu.update();
                    if (Menu.confirmed) {
                        if (currentNextIds[Menu.selected] != -1) {
                            if (screenId == 3) {
                                Menu.closeMain();
                            } else {
                                Menu.close();
                            }

                            // A main-menu item leading to 10 makes a platform request and stays
                            // put, with confirmed cleared so it is not handled again.
                            if (screenId == 3 && currentNextIds[Menu.selected] == 10) {
                                try {
                                    Menu.confirmed = false;
                                    Main.ms_Main.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                                } catch (Exception ex) {
                                }
                                break;
                            }

                            setNextScreen(currentNextIds[Menu.selected]);
                        }
                        break;
                    }

                    // Options toggles act at once: vibration is read from the last item and saved.
                    if (Menu.changed && screenId == 6) {
                        // the vibration toggle is the last item of the options menu
                        if (GameCanvas.vibrationSupported) {
                            GameCanvas.vibrationEnabled = Menu.toggleValues[currentItemCount - 1] != 0;
                            Main.saveState(0);
                        }

                        // A short vibration confirms that item 1 was turned on.
                        if (GameCanvas.vibrationEnabled && Menu.selected == 1) {
                            GameCanvas.vibrate(150);
                        }

                        // Turning sound on plays sound 3 as feedback; turning it off stops
                        // playback.
                        if (Menu.selected == 0) {
                            Engine.soundEnabled = Menu.toggleValues[0] != 0;
                            if (Engine.soundEnabled) {
                                Engine.playSound((byte)3, false, 0);
                                break;
                            }

                            Engine.stopSound();
                        }
                    }
                    break;
                case 7:
                    if (Main.isKeyPressed(2, true)) {
                        // Key 2 pages back, never below 0; keys 3 and 4 page forward, and stepping
                        // past the last page returns to the main menu.
                        pageIndex = Math.max(0, pageIndex - 1);
                    } else if (Main.isKeyPressed(3, true) || Main.isKeyPressed(4, true)) {
                        ++pageIndex;
                        if (pageIndex == pageCount) {
                            setNextScreen(3);
                        }
                    }
                    break;
                case 8:
                    if (!cheatUnlocked) {
                        // Each call either advances cheatIndex because the expected key for this
                        // position is reported, or resets it to 0, so the twelve keys must come in
                        // consecutive calls. Once unlocked the flag stays set, and the same
                        // presses still move pages below.
                        if (Main.isKeyPressed(0, true) && cheatSequence[cheatIndex] == 0 || Main.isKeyPressed(1, true) && cheatSequence[cheatIndex] == 1 || Main.isKeyPressed(2, false) && cheatSequence[cheatIndex] == 2 || Main.isKeyPressed(3, false) && cheatSequence[cheatIndex] == 3) {
                            ++cheatIndex;
                        } else {
                            cheatIndex = 0;
                        }

                        if (cheatIndex == cheatSequence.length) {
                            cheatUnlocked = true;
                        }
                    }

                    if (Main.isKeyPressed(2, true)) {
                        itemIndex = Math.max(0, itemIndex - 1);
                    } else if (Main.isKeyPressed(3, true) || Main.isKeyPressed(4, true)) {
                        ++itemIndex;
                        // Only about page 0 is ever shown, because reaching 1 leaves for screen 3.
                        if (itemIndex == 1) {
                            setNextScreen(3);
                        }
                    }
                    break;
                case 9:
                    if (Main.isKeyPressed(12, true)) {
                        setNextScreen(3);
                    } else if (Main.isKeyPressed(13, true)) {
                        setNextScreen(17);
                    }
                    break;
                case 15:
                    // The reachable levels are full rows 0 to gridCounts-1, with colCount
                    // columns each, plus row gridCounts up to column gridLimits. Example: with 5
                    // columns, gridCounts 2 and gridLimits 3, left from (0,0) wraps to (2,3) and
                    // right from (2,3) wraps to (0,0).
                    if (Main.isKeyPressed(2, true)) {
                        --colIndex;
                        if (colIndex < 0) {
                            colIndex = colCount - 1;
                            --rowIndex;
                            if (rowIndex < 0) {
                                colIndex = gridLimits[stageSlot];
                                rowIndex = gridCounts[stageSlot];
                            }
                        }
                    } else if (Main.isKeyPressed(3, true)) {
                        ++colIndex;
                        if (rowIndex < gridCounts[stageSlot] && colIndex > colCount - 1 || rowIndex == gridCounts[stageSlot] && colIndex > gridLimits[stageSlot]) {
                            colIndex = 0;
                            ++rowIndex;
                            if (rowIndex > gridCounts[stageSlot]) {
                                rowIndex = 0;
                            }
                        }
                    } else if (Main.isKeyPressed(5, true)) {
                        // Key 5 returns to the stage screen of the current slot; key 4 starts the
                        // selected level through screen 16.
                        if (stageSlot == 0) {
                            setNextScreen(4);
                        } else if (stageSlot == 1) {
                            setNextScreen(11);
                        } else if (stageSlot == 2) {
                            setNextScreen(12);
                        } else if (stageSlot == 3) {
                            setNextScreen(13);
                        } else if (stageSlot == 4) {
                            setNextScreen(14);
                        }
                    } else if (Main.isKeyPressed(4, true)) {
                        setNextScreen(16);
                    }
                    break;
                case 17:
                    if (Main.isKeyPressed(12, true)) {
                        // Key 12 exits with a pending platform request; key 13 exits without one.
                        platformPending = true;
                        setNextScreen(99);
                    } else if (Main.isKeyPressed(13, true)) {
                        setNextScreen(99);
                    }
                    break;
                case 18:
                    // Key 4 starts a level through screen 16; key 13 returns to the screen that
                    // opened this one.
                    if (Main.isKeyPressed(4, true)) {
                        setNextScreen(16);
                    } else if (Main.isKeyPressed(13, true)) {
                        setNextScreen(prevScreen);
                    }
                }

            }
        }
    }

    static {
        returnScreen = -1;
        // Starting at the last step shows only the final intro logo.
        introIndex = 3;
        introOrder = new int[]{0, 1, 2, 3};
        introColors = new int[]{16777215, 0, 16777215, 5592575};
        // Four colours make this 3.
        introLastIndex = (byte)(introColors.length - 1);
        // Indexed by screen id 0 to 14, matching screenFrameIds; the two-frame entries of screen 6
        // are the toggle items.
        screenFrames = new short[][][]{null, new short[][]{{1}, {2}, {3}, {4}, {5}, {35}, {36}}, new short[][]{{44}, {43}}, new short[][]{{63}, {64}, {65}, {66}, {67}, {68}, {69}}, new short[][]{{70}, {71}, {78}}, new short[][]{{74}, {75}, {76}, {77}}, new short[][]{{44, 43}, {42, 41}, {72}}, null, null, new short[][]{{39}, {40}}, new short[][]{{39}, {40}}, new short[][]{{70}, {71}, {78}}, new short[][]{{79}, {80}, {81}}, new short[][]{{82}, {83}, {84}}, new short[][]{{70}, {71}, {78}}};
        menuIconSet = new short[][]{{39}, {40}};
        screenFrameIds = new short[][]{null, {2, 2, 2, 2, 2, 2, 2}, {3, 3, 3, 3}, {4, 5, 6, 7, 8, 9, 10}, {16, 16, 15, 18}, {11, 12, 13, 14}, {-1, -1, 1}, null, null, {17, 3}, {99, 3}, {16, 16, 15, 18}, {16, 16, 16}, {16, 16, 16}, {16, 16, 15, 18}};
        mainMenuHints = new short[][]{{155}, {156}, {157}, {158}, {159}, {160}, {161}};
        // Screens 4 to 10 step back to the main menu (3); the grid screens 11 to 14 step back to
        // screen 5.
        nextScreenTable = new short[]{-1, -1, -1, -1, 3, 3, 3, 3, 3, 3, 3, 5, 5, 5, 5};
        labelIds = new short[]{-1, 72, -1, -1, 63, 64, 65, 66, 67, 68, 69, 74, 75, 76, 77, 78};
        helpPages = new short[][]{{88}, {89, 0, 90}, {89, 0, 91}, {92, 0, 93}, {92, 0, 94}, {95, 0, 96}, {97, 0, 98}, {99, 0, 100}, {101, 102, 103, 104, 105}, {101, 106, 0, 107, 108, 109, 110}};
        // Ten help pages, so the page counter ends at "10/10".
        pageCount = helpPages.length;
        aboutPages = new short[][]{{113, 114, 0, 115, 116, 117, 118}, {114, 7, 0, 115, 8}, {7, 9, 0, 8, 10}, {126, 127, 128, 129, 130, 131, 132}, {133, 134, 135, 136, 137, 138, 139}, {116, 0, 117, 19, 18, 17, 0}, {116, 0, 123, 20, 21, 22, 23, 0}, {116, 0, 124, 24, 25, 26, 27, 28, 29}, {116, 0, 124, 31, 32, 33, 34, 0}, {118, 0, 119, 11, 0, 121, 12, 16, 0}, {118, 0, 120, 13, 0, 122, 14, 0, 123, 15}};
        gridRows = new byte[]{6, 6, 1, 1, 6};
        gridCols = new byte[]{5, 5, 3, 3, 5};
        // All zero at start, so with the gridLimits of -1 below only level (0,0) is reachable
        // until progress is set.
        gridCounts = new byte[gridRows.length];
        gridLimits = new byte[]{-1, -1, -1, -1, -1, -1};
        slot0Scores = new int[gridRows[0]][gridCols[0]];
        slot0Times = new int[gridRows[0]][gridCols[0]];
        slot1Times = new int[gridRows[1]][gridCols[1]];
        slot2Scores = new int[gridRows[2]][gridCols[2]];
        slot3Scores = new int[gridRows[3]][gridCols[3]];
        slot4Times = new int[gridRows[4]][gridCols[4]];
        hasScoreRow = new boolean[]{true, false, true, true, false};
        // Per slot, this entry is null exactly where hasScoreRow is false.
        stageScoreRows = new int[][][]{slot0Scores, null, slot2Scores, slot3Scores, null};
        hasTimeRow = new boolean[]{true, true, false, false, true};
        // Per slot, this entry is null exactly where hasTimeRow is false.
        stageTimeRows = new int[][][]{slot0Times, slot1Times, null, null, slot4Times};
        stageProgress = new int[gridRows.length];
        stageFlags = new short[gridRows.length];
        stageBest = new int[gridRows.length];
        scrollMax = 0;
        scrollOffset = 0;
        cheatSequence = new int[]{0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};
        cheatUnlocked = false;
        animCounter = 80;
        // Position of the animated frame drawn by drawBackground.
        animOrigin = new int[]{170, 187};
        platformPending = false;
    }
}
