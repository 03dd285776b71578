/*
 * Plays races through the menus of a game booted with the right soft key, and checks what
 * finishing writes to Stage's arrays and the record store. The first test races level 1-1,
 * continues through 1-2 to 1-5, replays 1-1 more slowly with a lower score, then reloads the saved
 * state. The second sets a furthest level and checks the level picker's wrap both ways. The third
 * pauses a challenge race and leaves it without any record. Each test returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.boot(Phone.RIGHT_SOFT);
    }

    /** Play, then its third item: the level picker. */
    private static void openLevelPicker() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.awaitScreen(4);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.awaitScreen(15);
    }

    private static void race(int presses, long millis) throws Exception {
        // Waits until mode 2 is running its race screen, so that the fire presses count towards
        // the score.
        Phone.await(() -> Main.activeMode == 2 && Main.modeActive && MenuScreen.screenId == MenuScreen.RACE);
        for (int i = 0; i < presses; i++) {
            Phone.press(Phone.FIRE);
        }
        // The sleep sets the raced time: over 1100 ms gives at least one whole second, and 0
        // finishes at once.
        Thread.sleep(millis);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitScreen(3);
    }

    @Test
    public void finishedRacesKeepTheBestTimeAndScoreMarkTheLevelReachedAndSave() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.awaitScreen(4);
        // The play menu shows one item before any race is finished and three afterwards, as
        // checked below.
        assertEquals(1, Menu.items.length);
        Phone.press(Phone.FIRE);
        race(3, 1100);
        // Finishing 1-1 with five columns gives next = 0*5+0+1 = 1, which is row 0, column 1.
        assertEquals(0, Stage.gridCounts[0]);
        assertEquals(1, Stage.gridLimits[0]);
        assertEquals(3, Stage.stageScoreRows[0][0][0]);
        int time = Stage.stageTimeRows[0][0][0];
        // The exact time is kept to compare with the slower rerun of 1-1 below.
        assertTrue(time >= 1);

        // Continue runs 1-2 to 1-5; the row's last level opens the next row's first.
        for (int column = 1; column < 5; column++) {
            Phone.press(Phone.FIRE);
            Phone.awaitScreen(4);
            assertEquals(3, Menu.items.length);
            // Down highlights the second item, continue, which must become subMode 1 before fire
            // starts it.
            Phone.press(Phone.DOWN);
            // The highlighted item becomes the start mode on the next frame.
            Phone.await(() -> Stage.subMode == 1);
            Phone.press(Phone.FIRE);
            race(0, 0);
            // Each continue races the level after the one last finished, so the column climbs from
            // 1 to 4.
            assertEquals(column, MenuScreen.column);
        }
        // Finishing 1-5 gives next = 0*5+4+1 = 5, which is row 1, column 0.
        assertEquals(1, Stage.gridCounts[0]);
        assertEquals(0, Stage.gridLimits[0]);

        // The level picker: left from 1-1 wraps to 2-1. Then 1-1 again, slower and with a lower
        // score: the records and the furthest level stay.
        openLevelPicker();
        Phone.press(Phone.LEFT);
        assertEquals(1, Stage.rowIndex);
        assertEquals(0, Stage.colIndex);
        // Right moves back from 2-1 to 1-1 before fire starts the race.
        Phone.press(Phone.RIGHT, Phone.FIRE);
        // Sleeping the recorded time plus 1.1 s makes this run at least a second slower, and one
        // press scores below 3, so neither record changes.
        race(1, time * 1000 + 1100);
        assertEquals(0, MenuScreen.column);
        assertEquals(3, Stage.stageScoreRows[0][0][0]);
        assertEquals(time, Stage.stageTimeRows[0][0][0]);
        // Here next is 1, row 0, which is behind the furthest row 1, so the furthest level stays.
        assertEquals(1, Stage.gridCounts[0]);

        // Six finishes have each saved, yet the store holds a single record.
        RecordStore store = RecordStore.openRecordStore("TVR", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // Zeroes the values in memory so that loadState(1) has to restore them from the record.
        Stage.gridCounts[0] = 0;
        Stage.stageScoreRows[0][0][0] = 0;
        Stage.stageTimeRows[0][0][0] = 0;
        assertTrue(Main.loadState(1));
        assertEquals(1, Stage.gridCounts[0]);
        assertEquals(3, Stage.stageScoreRows[0][0][0]);
        assertEquals(time, Stage.stageTimeRows[0][0][0]);
    }

    @Test
    public void levelPickerWrapsAsStagesExampleSays() throws Exception {
        byte counts = Stage.gridCounts[0];
        byte limits = Stage.gridLimits[0];
        // Sets the furthest level to 3-4 (row 2, column 3): left from 1-1 wraps back to it, and
        // right from it wraps to 1-1.
        Stage.gridCounts[0] = 2;
        Stage.gridLimits[0] = 3;
        openLevelPicker();
        Phone.press(Phone.LEFT);
        assertEquals(2, Stage.rowIndex);
        assertEquals(3, Stage.colIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(0, Stage.rowIndex);
        assertEquals(0, Stage.colIndex);
        // Two right soft presses back out through the play menu; the real values are then put
        // back.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(3);
        Stage.gridCounts[0] = counts;
        Stage.gridLimits[0] = limits;
    }

    @Test
    public void pausedRaceResumesOrLeavesWithoutARecord() throws Exception {
        // Modes, the first challenge, its third level.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.awaitScreen(5);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.awaitScreen(12);
        Phone.press(Phone.DOWN, Phone.DOWN);
        // The highlighted level becomes the chosen one on the next frame.
        Phone.await(() -> Stage.colIndex == 2);
        Phone.press(Phone.FIRE);
        Phone.await(() -> Main.activeMode == 2 && Main.modeActive && MenuScreen.screenId == MenuScreen.RACE);
        assertEquals(2, MenuScreen.column);
        Phone.press(Phone.FIRE, Phone.FIRE);
        // Hiding the canvas pauses a running race, as the right soft key would.
        GameCanvas.instance.hideNotify();
        assertEquals(MenuScreen.PAUSED, MenuScreen.screenId);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(MenuScreen.RACE, MenuScreen.screenId);
        // The first press pauses again and the second leaves from the pause screen without
        // finishing, so slot 2 still has no level reached (-1) and score 0.
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.awaitScreen(3);
        assertEquals(-1, Stage.gridLimits[2]);
        assertEquals(0, Stage.stageScoreRows[2][0][2]);
    }
}
