/*
 * Checks that progress survives a restart with the emulator's file record store. Setup removes the
 * store directory under the user's home and starts the game on it. The first test wins two levels,
 * leaves through the title menu, starts again and reads the unlocked table and the pop-up back.
 * The second test uses the store the first left behind, so name order matters.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Progress kept by the emulator's file record store across a restart of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedProgressTest {
    @BeforeClass
    public static void startWithNoStores() throws Exception {
        Path stores = new File(System.getProperty("user.home"), ".microemulator").toPath();
        if (Files.exists(stores)) {
            try (Stream<Path> files = Files.walk(stores)) {
                // Files.walk lists a directory before its contents, so the reverse order deletes
                // files before the folders that hold them.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Emulator.start("file");
    }

    @Test
    public void a_wonLevelStaysUnlockedAfterARestart() throws Exception {
        Emulator.answerMusic(false);
        assertEquals("a fresh game starts on the story", 0, Emulator.num("GameCanvas", "worldIndex"));
        Emulator.openFirstStageLevel(0);
        Emulator.playToWin();
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.FIRE);
        Emulator.enterLoadedLevel();
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("GameCanvas", "gameState", 3);
        Emulator.tap(Emulator.RIGHT);
        Emulator.waitFor("GameCanvas", "gameState", 3);
        Emulator.tap(Emulator.FIRE);
        Emulator.tap(Emulator.FIRE);
        Emulator.playToWin();
        Emulator.openPause();
        Emulator.pauseEntry(4);
        Emulator.waitFor("GameCanvas", "screenState", 3);
        Emulator.waitForMenu("stage", 9);
        while (Emulator.num("GameCanvas", "worldIndex") != 5) {
            Emulator.tap(Emulator.UP);
        }
        Emulator.press(Emulator.FIRE);

        Emulator.midlet = null;
        Emulator.start("file");
        // The second start reads the store the first run wrote, so the title cursor and the open
        // levels checked below come from it.
        Emulator.waitFor("GameCanvas", "screenState", 3);
        assertEquals("the title menu starts on start game", 1, Emulator.num("GameCanvas", "worldIndex"));
        boolean[][] unlocked = (boolean[][]) Emulator.get("GameCanvas", "unlockedLevels");
        assertTrue(unlocked[0][0] && unlocked[0][1] && !unlocked[0][2]);
        Emulator.answerMusic(false);
        Emulator.openTitleEntry(1);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitForMenu("stage", 8);
        // Three DOWNs stop at level index 2, one past the two saved levels, where a cleared game
        // stops at 1.
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.DOWN);
        assertEquals("the pop-up lets the cursor past the saved levels", 2, Emulator.num("GameCanvas", "level"));
    }

    @Test
    public void b_recordStoreIsCreatedLockedAndReadsBackASavedLevel() throws Exception {
        Emulator.waitFor("GameCanvas", "screenState", 3);
        assertArrayEquals(new int[] {0, 1, 1}, (int[]) Emulator.call("Inside", "saveRoundTrip"));
    }
}
