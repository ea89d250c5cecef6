/*
 * Starts the game, skips the music prompt with the right soft key, moves UP once from the ready
 * title menu and presses FIRE with no release. The test then expects the game loop to have
 * stopped, Midlet.instance to be null and the emulator to have a different current MIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title menu's last entry ends the MIDlet and its game loop. */
public class ExitTest {
    @Test
    public void exitEndsTheMidletAndTheLoop() throws Exception {
        Emulator.start();
        Emulator.waitFor("GameCanvas", "screenState", 3);
        Emulator.waitForMenu("frame", 55);
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu("stage", 9);
        Emulator.tap(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertFalse((Boolean) Emulator.get("GameCanvas", "isRunning"));
        assertNull(Emulator.get("Midlet", "instance"));
        assertNotSame("the emulator has let the game go", Emulator.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
