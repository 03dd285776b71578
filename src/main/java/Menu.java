import javax.microedition.lcdui.Graphics;

/**
 * The menu list that Stage drives, all static. An item is a list of string ids; an item of two
 * ids is a toggle that shows ids[toggleValues[i]], where value 1 is on.
 */
public final class Menu {
    public static short[][] items;
    public static short[][] hints;
    public static int[] toggleValues;
    public static int selected;
    public static boolean confirmed;
    public static boolean changed;
    public static boolean opening;
    public static boolean closing;
    public static int posX;
    public static int posY;
    public static int height;
    public static int centerX;
    public static int topY;
    public static int panelY;

    /**
     * Lays the items out centred on (x, y), with the first one selected.
     */
    public static void setup(short[][] list, int x, int y, int unusedA, int unusedB) {
        items = list;
        hints = null;
        // Every toggle starts at 0, so setToggle must come after setup.
        toggleValues = new int[list.length];
        selected = 0;
        posX = x;
        posY = y;
        centerX = x;
        // Needs Options.init to have run. With 6 items and a line height of 20, height is 120.
        height = list.length * Options.lineHeights[1];
        // Centres the list on y: a height of 120 and a y of 176 give a topY of 116.
        topY = y - height / 2;
        panelY = topY;
        opening = true;
        closing = false;
    }

    /**
     * As setup, and the selected item's hint is shown under the list.
     */
    public static void setupWithHints(short[][] list, short[][] itemHints, int unused) {
        setup(list, 120, 176, 0, 0);
        hints = itemHints;
    }

    public static void setToggle(int item, int value) {
        toggleValues[item] = value;
    }

    public static void close() {
        closing = true;
    }

    public static void closeMain() {
        close();
    }

    /**
     * Up and down move the selection, wrapping. Select confirms a plain item; on a toggle, select,
     * left and right flip it and set changed instead.
     */
    public static void update() {
        // Both flags hold for one frame only.
        confirmed = false;
        changed = false;
        if (Main.isKeyPressed(0, true)) {
            // Adding length - 1 keeps the value non-negative before the %. With 6 items, up from 0
            // gives 5.
            selected = (selected + items.length - 1) % items.length;
        } else if (Main.isKeyPressed(1, true)) {
            selected = (selected + 1) % items.length;
        } else if (items[selected].length == 2) {
            if (Main.isKeyPressed(2, true) || Main.isKeyPressed(3, true) || Main.isKeyPressed(4, true)) {
                // Toggle values are 0 or 1, and 1 - v flips between them.
                toggleValues[selected] = 1 - toggleValues[selected];
                changed = true;
            }
        } else if (Main.isKeyPressed(4, true)) {
            confirmed = true;
        }
    }

    public static void paint(Graphics g) {
        int lineHeight = Options.lineHeights[1];
        for (int i = 0; i < items.length; i++) {
            int y = topY + i * lineHeight;
            if (i == selected) {
                Options.drawDivider(g, 20, y, 200, lineHeight);
            }
            // A plain item keeps the value 0 and shows its only id.
            Options.drawString(g, Main.strings[items[i][toggleValues[i]]], centerX, y + lineHeight / 2, 3);
        }
        if (hints != null) {
            Options.drawString(g, Main.strings[hints[selected][0]], centerX, topY + height + lineHeight, 3);
        }
        // opening and closing last until the next paint.
        opening = false;
        closing = false;
    }
}
