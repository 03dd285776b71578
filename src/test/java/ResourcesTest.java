/*
 * Checks resource loading and text handling in a game booted with the right soft key. A repaint
 * listener on the emulator's display samples the loading overlay's red bar while the main menu
 * reloads. The help screen's wrapped page is compared with its source string. The language file is
 * parsed directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

public class ResourcesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.boot(Phone.RIGHT_SOFT);
    }

    @Test
    public void loadingBarGrowsWithEachResourceOfTheList() throws Exception {
        List<int[]> frames = new ArrayList<>();
        // For each repaint made while the overlay is up, records how many resources are done and
        // how wide the bar is in that frame.
        DisplayRepaintListener listener = image -> {
            if (Options.overlayActive) {
                frames.add(new int[]{Options.loadTick, barWidth(image)});
            }
        };
        Object deviceDisplay = DeviceFactory.getDevice().getDeviceDisplay();
        // The display's context field is private, so reflection reaches it to register the
        // listener on the display component.
        Field context = deviceDisplay.getClass().getDeclaredField("context");
        context.setAccessible(true);
        ((EmulatorContext) context.get(deviceDisplay)).getDisplayComponent().addDisplayRepaintListener(listener);
        // Back from the play menu, the main menu loads its twelve resources.
        Phone.press(Phone.FIRE);
        Phone.awaitScreen(4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(3);
        ((EmulatorContext) context.get(deviceDisplay)).getDisplayComponent().removeDisplayRepaintListener(listener);

        assertEquals(12, Options.loadTotal);
        assertEquals(12, frames.size());
        for (int i = 0; i < frames.size(); i++) {
            // There is one repaint per resource, counted 1 to 12, and each one has a wider bar
            // than the one before.
            assertEquals(i + 1, frames.get(i)[0]);
            assertTrue(i == 0 || frames.get(i)[1] > frames.get(i - 1)[1]);
        }
        // After all twelve resources, the bar spans 130 pixels on the sampled row.
        assertEquals(130, frames.get(11)[1]);
        assertFalse(Options.overlayActive);
    }

    /** The red bar's width on the row under the loading text (strings are loaded). */
    private static int barWidth(MutableImage image) {
        int[] row = new int[image.getWidth()];
        // Reads the single pixel row at y 165.
        image.getRGB(row, 0, row.length, 0, 165, row.length, 1);
        int width = 0;
        for (int x = 0; x < row.length; x++) {
            // Counts the pixels whose red channel is full.
            if ((row[x] >> 16 & 0xff) == 0xff) {
                ++width;
            }
        }
        return width;
    }

    @Test
    public void helpPageWrapsToTheWidthItIsGiven() throws Exception {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.awaitScreen(7);
        Phone.press(Phone.RIGHT);
        // Page 2 is a heading, a blank line and a paragraph.
        Phone.await(() -> Options.textLayout.size() > 0 && Main.strings[89].equals(Options.textLayout.elementAt(0)));
        List<?> lines = new ArrayList<>(Options.textLayout);
        assertEquals("", lines.get(1));
        assertTrue(lines.size() > 3);
        StringBuilder paragraph = new StringBuilder();
        for (Object line : lines) {
            // No line is wider than 192 pixels in font 1, the width the help page wraps to.
            assertTrue(Options.stringWidth(1, (String) line) <= 192);
        }
        for (Object line : lines.subList(2, lines.size())) {
            paragraph.append(line);
        }
        // Joining the lines after the heading and the blank line rebuilds string 90 exactly, so
        // wrapping drops no characters.
        assertEquals(Main.strings[90], paragraph.toString());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(3);
    }

    @Test
    public void langDataHoldsEveryStringWithCaretsAsLineBreaks() {
        String[] strings = Main.loadLangData("lang.dat");
        assertEquals(Main.totalSize, strings.length);
        // String 88 holds a line break and no '^', because the loader turns the file's carets into
        // '\n'.
        assertTrue(strings[88].indexOf('\n') > 0);
        assertEquals(-1, strings[88].indexOf('^'));
        // A file that is not in the jar gives null rather than an exception.
        assertNull(Main.loadLangData("missing.dat"));
    }
}
