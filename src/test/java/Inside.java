import javax.microedition.lcdui.Image;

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
}
