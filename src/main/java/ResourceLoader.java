/*
 * Reads files packed in the application jar. loadImage turns a name into an Image and gives null
 * when createImage throws IOException. The lazily created single instance's loadResource copies a
 * named resource into a byte array. Both methods put a leading slash on the name, so the lookup
 * starts at the jar's root.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's images and data files from the jar.
 */
public final class ResourceLoader {
    private static ResourceLoader instance;

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    /**
     * Returns the image, or null when it is missing.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(new StringBuffer().append("/").append(name).toString());
        } catch (IOException e) {
            return null;
        }
    }

    public byte[] loadResource(String name) throws IOException {
        InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1 at end of stream; the finally
            // closes the stream even when a read throws.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
