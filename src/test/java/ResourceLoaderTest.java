import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** ResourceLoader on the generated packs, inside the running game. */
public class ResourceLoaderTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
        Emulator.waitFor("GameCanvas", "screenState", 3);
    }

    @Test
    public void findsAnEntryByName() throws Exception {
        assertArrayEquals(new int[] {12, 12}, (int[]) Emulator.call("Inside", "imageSize", "menu.MID", "m4.png"));
    }

    @Test
    public void answersNullForAMissingName() throws Exception {
        assertNull(Emulator.call("Inside", "imageSize", "menu.MID", "nothing.png"));
    }

    @Test
    public void readsLittleEndianShorts() throws Exception {
        short[] modules = (short[]) Emulator.call("Inside", "modules", "hero.MID", "hero.cmu");
        assertArrayEquals(new short[] {0, 0, 12, 24, 12, 0, 12, 24, 24, 0, 12, 24, 36, 0, 12, 24}, modules);
    }
}
