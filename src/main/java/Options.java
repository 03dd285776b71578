import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Resources by id, frames, panels and text, all static. Resource id n is the image "n.png";
 * images[id][0] holds it while it is loaded.
 */
public final class Options {
    public static boolean active;
    /**
     * Resource ids run from 0 to 37, and 37 is the highest source used in frameInfo.
     */
    public static Object[][] images = new Object[38][1];
    public static short[] resourceList = new short[0];
    public static boolean keepLoaded;

    // The loading overlay that GameCanvas.paintLoading draws while loadResources runs.
    public static boolean overlayActive;
    public static boolean showLoadingText;
    public static int loadTick;
    public static int loadTotal = 1;
    // The loading text is drawn layoutOffsets[0] above the bar, which sits layoutOffsets[1] below
    // the centre of the screen.
    public static int[] layoutOffsets = new int[]{30, 0};

    public static Font[] fonts;
    public static int[] fontHeights;
    public static int[] lineHeights;
    public static Vector textLayout = new Vector();

    private static Graphics graphics;

    /**
     * A row per frame id that is drawn: source resource, x, y, width, height, pivot x, pivot y.
     * Frames up to 12 are whole images of the resource with the same id; the others are regions of
     * resources 35 (bars, arrows, labels), 36 (background animation) and 37 (panels).
     */
    public static final short[][] frameInfo = new short[209][];

    static {
        frameInfo[3] = new short[]{3, 0, 0, 80, 40, 0, 0};
        frameInfo[7] = new short[]{7, 0, 0, 120, 40, 0, 0};
        frameInfo[9] = new short[]{9, 0, 0, 240, 320, 0, 0};
        // The pivot puts (x, y) at a corner: (0, 20) of a 40x20 frame is its bottom-left, and (40,
        // 20) its bottom-right.
        frameInfo[10] = new short[]{10, 0, 0, 40, 20, 0, 20};
        frameInfo[11] = new short[]{11, 0, 0, 40, 20, 40, 20};
        frameInfo[12] = new short[]{12, 0, 0, 40, 20, 40, 20};
        frameInfo[13] = new short[]{35, 0, 24, 40, 20, 0, 20};
        frameInfo[14] = new short[]{35, 160, 24, 10, 12, 5, 6};
        frameInfo[15] = new short[]{35, 170, 24, 10, 12, 5, 6};
        frameInfo[24] = new short[]{35, 0, 0, 200, 24, 100, 12};
        frameInfo[207] = new short[]{35, 40, 24, 40, 20, 40, 20};
        frameInfo[208] = new short[]{35, 80, 24, 40, 20, 40, 20};
        for (int i = 0; i < 5; i++) {
            // Five 40x40 cells sit side by side, so frame 18 starts at x 80.
            frameInfo[16 + i] = new short[]{36, (short) (i * 40), 0, 40, 40, 0, 0};
        }
        frameInfo[22] = new short[]{37, 0, 0, 200, 30, 100, 0};
        frameInfo[23] = new short[]{37, 0, 30, 200, 30, 100, 0};
    }

    public static void init() {
        fonts = new Font[]{Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)};
        fontHeights = new int[fonts.length];
        lineHeights = new int[fonts.length];
        for (int i = 0; i < fonts.length; i++) {
            fontHeights[i] = fonts[i].getHeight();
            // Lines get two pixels of spacing on top of the font height.
            lineHeights[i] = fontHeights[i] + 2;
        }
    }

    public static void setResourceList(short[] ids) {
        resourceList = ids;
    }

    /**
     * Loads the listed resources and, unless keepLoaded is set, frees the others; keepLoaded is
     * cleared afterwards. The canvas shows the loading overlay, repainted after each resource.
     */
    public static void loadResources() {
        showLoadingText = Main.strings[37] == null;
        loadTotal = resourceList.length;
        loadTick = 0;
        overlayActive = true;
        // With keepLoaded set, nothing is freed.
        for (int id = 0; id < images.length && !keepLoaded; id++) {
            boolean listed = false;
            for (int i = 0; i < resourceList.length; i++) {
                listed |= resourceList[i] == id;
            }
            if (!listed) {
                images[id][0] = null;
            }
        }
        for (int i = 0; i < resourceList.length; i++) {
            int id = resourceList[i];
            // An image still loaded is not read again. One that failed stays null and is tried
            // again on the next load.
            if (images[id][0] == null) {
                images[id][0] = ResourceLoader.loadImage(new StringBuffer().append(id).append(".png").toString());
            }
            ++loadTick;
            // serviceRepaints waits for the paint, so the overlay is shown once per resource with
            // loadTick already counted.
            GameCanvas.instance.repaint();
            GameCanvas.instance.serviceRepaints();
        }
        // keepLoaded applies to one load only.
        keepLoaded = false;
        overlayActive = false;
    }

    /**
     * The first call of every paint: keeps g as the Graphics that drawFrame draws on.
     */
    public static void drawOverlay(Graphics g) {
        // drawFrame draws on this Graphics, so every paint must call this before drawing any
        // frame.
        graphics = g;
    }

    /**
     * Draws frame id with its pivot at (x, y). A frame whose resource is not loaded is skipped.
     */
    public static void drawFrame(int id, int x, int y, int transform, int anchor) {
        // Only ids that have a row in frameInfo may be drawn.
        short[] frame = frameInfo[id];
        Image image = (Image) images[frame[0]][0];
        if (image != null) {
            // The pivot is subtracted from the position. Frame 24 has pivot (100, 12), so drawn at
            // (120, 60) its top-left lands at (20, 48).
            graphics.drawRegion(image, frame[1], frame[2], frame[3], frame[4], Sprite.TRANS_NONE,
                    x - frame[5], y - frame[6], Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x102040);
        g.fillRect(x, y, w, h);
    }

    public static void drawDivider(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x305080);
        g.fillRect(x, y, w, h);
    }

    public static void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawText(g, fonts[1], s, x, y, anchor);
    }

    /**
     * Draws s in white. Graphics' anchors apply, with VCENTER centring the text on y; a missing
     * horizontal or vertical part of the anchor counts as LEFT or TOP.
     */
    private static void drawText(Graphics g, Font font, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            // MIDP's drawString does not take VCENTER. Instead, y moves up half the font height
            // and TOP is used.
            y -= font.getHeight() / 2;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        // drawString does not accept an anchor with only one part, so the missing part is filled
        // in.
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, anchor);
    }

    public static int stringWidth(int font, String s) {
        return fonts[font].stringWidth(s);
    }

    /**
     * Wraps the strings of ids to width, in lines of font 1. Id 0 is a blank line and '\n' breaks a
     * line.
     */
    public static Vector layoutText(short[] ids, int width) {
        Vector lines = new Vector();
        for (int i = 0; i < ids.length; i++) {
            String text = ids[i] == 0 ? "" : Main.strings[ids[i]];
            int start = 0;
            // end runs up to the length so the last piece is added, and an empty string gives one
            // empty line.
            for (int end = 0; end <= text.length(); end++) {
                if (end == text.length() || text.charAt(end) == '\n') {
                    lines.addElement(text.substring(start, end));
                    // Skips the '\n' itself.
                    start = end + 1;
                } else if (end > start && fonts[1].substringWidth(text, start, end - start + 1) > width) {
                    lines.addElement(text.substring(start, end));
                    // The overflowing character starts the next line, so no character is lost.
                    start = end;
                }
            }
        }
        return lines;
    }

    /**
     * Draws the lines of textLayout, as layoutText made them, from y down, at most maxLines.
     */
    public static void drawTextBlock(Graphics g, int font, short[] ids, int x, int y, int lineHeight, int anchor, int maxLines) {
        // Draws whatever textLayout holds, so layoutText's result must be stored there first.
        for (int i = 0; i < textLayout.size() && i < maxLines; i++) {
            drawText(g, fonts[font], (String) textLayout.elementAt(i), x, y + i * lineHeight, anchor);
        }
    }
}
