import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Test code that the tests load through the MIDlet class loader, so that it works on the same
 * game classes and statics as the running game. It answers with plain JDK values.
 */
public final class Inside {
    private Inside() {
    }

    /** Width and height of an image entry of a pack, or null when the pack lacks it. */
    public static int[] imageSize(String pack, String entry) {
        ResourceLoader.loadResource(pack);
        Image image = ResourceLoader.loadImage(entry);
        ResourceLoader.releaseResources();
        return image == null ? null : new int[] {image.getWidth(), image.getHeight()};
    }

    public static short[] modules(String pack, String entry) {
        ResourceLoader.loadResource(pack);
        short[] modules = ResourceLoader.loadModule(entry);
        ResourceLoader.releaseResources();
        return modules;
    }

    /** One frame of the canvas, painted into an image: 240 x 320 RGB values. */
    public static int[] frame(Object canvas) {
        Image image = Image.createImage(240, 320);
        ((GameCanvas) canvas).paint(image.getGraphics());
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    /** A record of a record store of the game. */
    public static byte[] record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(id);
        rs.closeRecordStore();
        return data;
    }
}
