import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the race (mode 2), which the game's sources do not hold. It runs the level that
 * Stage chose, counts the race's whole seconds and the fire presses as its score, and shows level,
 * time and score. The left soft key finishes: the next level (the slot's last one stays last) is
 * marked reached, the raced level's best time and score are kept where the slot has them, the
 * records are saved and the menu comes back. The right soft key pauses (screen 13); there the left
 * soft key resumes and the right one leaves unrecorded.
 */
public final class MenuScreen {
    public static final int RACE = 7;
    public static final int PAUSED = 13;
    public static int screenId;
    public static int row;
    public static int column;
    public static int millis;
    public static int score;

    public static void init() {
        row = Stage.rowIndex;
        // A new game arrives with column -1, which is the first level of the row.
        column = Math.max(0, Stage.colIndex);
        millis = 0;
        score = 0;
        show(RACE);
    }

    public static void show(int screen) {
        screenId = screen;
    }

    public static void update() {
        if (screenId == RACE) {
            // Time counts only while racing, not while paused.
            millis += Main.ms_iFrameTicks * Main.MILLISPERTICK;
        }
    }

    public static void handleInput() {
        if (screenId == RACE) {
            // One key is handled per frame, and fire is checked before the soft keys.
            if (Main.isKeyPressed(6, true)) {
                ++score;
            } else if (Main.isKeyPressed(12, true)) {
                finish();
            } else if (Main.isKeyPressed(13, true)) {
                show(PAUSED);
            }
        } else if (Main.isKeyPressed(12, true)) {
            show(RACE);
        } else if (Main.isKeyPressed(13, true)) {
            // This leaves without finish, so nothing is marked reached or saved.
            Main.StartMode(1, 3);
        }
    }

    /**
     * Marks the level after the one raced reached by the level picker's rule (after a row's last
     * column, the next row's first; the slot's last level stays), keeps the raced level's lowest
     * time (0 is no record) and highest score, saves and goes back to the main menu.
     */
    private static void finish() {
        int slot = Stage.stageSlot;
        // Truncated to whole seconds, so 1999 ms counts as 1.
        int seconds = millis / 1000;
        int columns = Stage.gridCols[slot];
        // With 5 columns, row 0 column 4 gives 5, which is row 1 column 0. The cap keeps the
        // slot's last level from moving on.
        int next = Math.min(row * columns + column + 1, Stage.gridRows[slot] * columns - 1);
        // Compares (row, column) with the furthest level reached, so racing an earlier level never
        // moves it back.
        if (next / columns > Stage.gridCounts[slot] || next / columns == Stage.gridCounts[slot] && next % columns > Stage.gridLimits[slot]) {
            Stage.gridCounts[slot] = (byte) (next / columns);
            Stage.gridLimits[slot] = (byte) (next % columns);
        }
        if (Stage.hasTimeRow[slot]) {
            int[] times = Stage.stageTimeRows[slot][row];
            // 0 means no record, so the first finished time is always kept.
            if (times[column] == 0 || seconds < times[column]) {
                times[column] = seconds;
            }
        }
        if (Stage.hasScoreRow[slot]) {
            int[] scores = Stage.stageScoreRows[slot][row];
            scores[column] = Math.max(scores[column], score);
        }
        // Saved before leaving for the menus.
        Main.saveState(1);
        Main.StartMode(1, 3);
    }

    public static void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Levels are shown 1-based, so row 0 column 2 reads "1-3".
        Options.drawString(g, new StringBuffer().append(Main.strings[49]).append(" ").append(row + 1).append("-").append(column + 1).toString(), 120, 60, 3);
        Options.drawString(g, new StringBuffer().append(Main.strings[53]).append(" ").append(millis / 1000).toString(), 120, 160, 3);
        Options.drawString(g, new StringBuffer().append(Main.strings[54]).append(" ").append(score).toString(), 120, 200, 3);
        if (screenId == PAUSED) {
            Options.drawString(g, "暂停", 120, 110, 3);
        }
    }
}
