/*
 * Checks resource loading inside the running game against the packs that ResourceGenerator writes,
 * once setup has waited for screen state 3. Each test calls an Inside helper that reads a pack
 * entry and returns the decoded values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
        // hero.cmu lists four 12 by 24 modules side by side, as x, y, w, h at x 0, 12, 24 and 36.
        assertArrayEquals(new short[] {0, 0, 12, 24, 12, 0, 12, 24, 24, 0, 12, 24, 36, 0, 12, 24}, modules);
    }

    @Test
    public void readsAMapItsTilesAndItsEntities() throws Exception {
        assertArrayEquals(new int[] {1, 30, 45, 1, 0, 16, 0, 0, 3, 0, 48, 344, 1, 24, 0},
                (int[]) Emulator.call("Inside", "levelPack"));
    }

    @Test
    public void laysOutFramesAndActions() throws Exception {
        byte[][] data = (byte[][]) Emulator.call("Inside", "heroFramesAndActions");
        byte[] frames = data[0];
        // Counts and offsets are two little-endian bytes. The dx is masked in its low byte and
        // sign-extended from its high byte, so 0xFA, 0xFF reads as -6.
        assertEquals("frame count", 73, frames[0] | frames[1] << 8);
        int part = (frames[2] & 0xff) | frames[3] << 8;
        assertEquals("frame 0 has one part", 1, frames[4]);
        assertEquals("its dx, negative", -6, (short) ((frames[part + 2] & 0xff) | frames[part + 3] << 8));
        byte[] actions = data[1];
        assertEquals("action count", 28, actions[0] | actions[1] << 8);
        // Each action takes 8 bytes after the 2-byte count, so action 4 starts at byte 34. Bytes
        // 0-1 hold its entry offset, 4 the next action, 5 the chain flag and 7 the entry count,
        // and each 12-byte entry matches the hero's "C5 7/6/3/-3".
        int slot = 4 * 8 + 2;
        int entry = (actions[slot] & 0xff) | actions[slot + 1] << 8;
        assertEquals("action 4 chains", 1, actions[slot + 5]);
        assertEquals("to action 5", 5, actions[slot + 4]);
        assertEquals("one entry", 1, actions[slot + 7]);
        assertArrayEquals("frame 7 held 6, dx 3, dy -3, the hit box", new byte[] {7, 6, 3, -3, -6, -24, 12, 24, -6, -24, 12, 24},
                java.util.Arrays.copyOfRange(actions, entry, entry + 12));
    }
}
