/*
 * Drives one running game through the pause menu, the level select, the music switch, the exits to
 * the world map and the title, a won stage and the ending. It reads and sets the game's statics
 * through Emulator. The methods run in name order and share that one game, so each starts where
 * the one before left it: e and f build on the map and the progress table as the earlier tests
 * leave them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The pause menu, the level select, music in levels, stages won and the ending, in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AroundLevelTest {
    /**
     * Answering yes to the music prompt is what lets test a find the stage's track already
     * playing.
     */
    @BeforeClass
    public static void startGameWithMusic() throws Exception {
        Emulator.start();
        Emulator.answerMusic(true);
        Emulator.openFirstStageLevel(0);
    }

    private static int screen() throws Exception {
        return Emulator.num("GameCanvas", "screenState");
    }

    private static int pauseIndex() throws Exception {
        return ((Number) Emulator.of(Emulator.canvas(), "pauseMenuIndex")).intValue();
    }

    private static boolean playing() throws Exception {
        return (Boolean) Emulator.get("GameUtil", "bMusicing");
    }

    /**
     * Reflection hands back the game's own array, so the writes in e and f change the progress
     * that the game itself checks.
     */
    private static boolean[][] unlocked() throws Exception {
        return (boolean[][]) Emulator.get("GameCanvas", "unlockedLevels");
    }

    @Test
    public void a_pauseMenuScrollsAndItsEntriesReturnToIt() throws Exception {
        assertTrue("the stage's track plays", playing());
        Emulator.openPause();
        assertEquals(0, pauseIndex());
        Emulator.tap(Emulator.UP);
        // UP from entry 0 lands on 5, so the menu has six entries, 0 to 5, and pauseEntry reaches
        // any of them with DOWN taps alone.
        assertEquals("wraps", 5, pauseIndex());
        Emulator.tap(Emulator.DOWN);
        assertEquals(0, pauseIndex());
        Emulator.pauseEntry(2);
        assertEquals("the music question", 13, screen());
        Emulator.tap(Emulator.FIRE);
        assertEquals(12, screen());
        Emulator.pauseEntry(3);
        assertEquals("help", 6, screen());
        Emulator.tap(Emulator.SOFT_RIGHT);
        assertEquals(12, screen());
        Emulator.pauseEntry(0);
        assertEquals("resumed", 2, screen());
        assertEquals(0, Emulator.num("GameCanvas", "gameState"));
    }

    /**
     * Entry 1 switches to gameState -3, the level select, and keys are sent only after a 600 ms
     * pause, as playToWin also waits after -3.
     */
    @Test
    public void b_levelSelectFromThePauseMenu() throws Exception {
        Emulator.openPause();
        Emulator.pauseEntry(1);
        assertEquals(-3, Emulator.num("GameCanvas", "gameState"));
        Thread.sleep(600);
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.DOWN);
        assertEquals("stage 1: only past the unlocked level", 1, Emulator.num("GameCanvas", "level"));
        Emulator.tap(Emulator.UP);
        assertEquals(0, Emulator.num("GameCanvas", "level"));
        Emulator.tap(Emulator.SOFT_RIGHT);
        assertEquals("the right soft key opens the pause menu", 12, screen());
        Emulator.pauseEntry(0);
        assertEquals("resuming keeps the level select", -3, Emulator.num("GameCanvas", "gameState"));
        // FIRE opens the index under the cursor. The asserted levels follow stage * 10 + index +
        // 1: 11 here, 17 for index 6 of stage 1, and 57 for index 6 of stage 5.
        Emulator.tap(Emulator.FIRE);
        Emulator.enterLoadedLevel();
        assertEquals(11, Emulator.num("GameUtil", "level"));
    }

    @Test
    public void c_musicFollowsTheAnswerAndTheAppsVisibility() throws Exception {
        assertTrue(playing());
        MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp();
        assertFalse("pausing the app stops it", playing());
        Thread.sleep(1000);
        MIDletBridge.getMIDletAccess(Emulator.midlet).startApp();
        assertTrue("resuming starts it again", playing());
        Emulator.openPause();
        Emulator.pauseEntry(2);
        // On the music question, DOWN then FIRE answers off and UP then FIRE answers on. FIRE goes
        // back to the pause menu, so pauseEntry(0) resumes the level.
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.FIRE);
        Emulator.pauseEntry(0);
        assertFalse("music off: nothing plays", playing());
        Emulator.openPause();
        Emulator.pauseEntry(2);
        Emulator.tap(Emulator.UP);
        Emulator.tap(Emulator.FIRE);
        assertTrue(playing());
        Emulator.pauseEntry(0);
    }

    @Test
    public void d_worldMapAndMainMenuEntriesDropTheLevel() throws Exception {
        Emulator.openPause();
        // Both exits end on screenState 3 and are told apart by demoMode. chooseOnMap(0) reopens a
        // level so that entry 4 is also chosen from a running level.
        Emulator.pauseEntry(5);
        Emulator.waitFor("GameCanvas", "screenState", 3);
        assertTrue("the world map", (Boolean) Emulator.get("GameCanvas", "demoMode"));
        assertEquals("on the current stage", 0, Emulator.num("GameCanvas", "worldIndex"));
        assertFalse((Boolean) Emulator.get("GameCanvas", "bStarted"));
        Emulator.chooseOnMap(0);
        Emulator.openPause();
        Emulator.pauseEntry(4);
        Emulator.waitFor("GameCanvas", "screenState", 3);
        Emulator.waitForMenu("stage", 9);
        assertFalse("the title menu", (Boolean) Emulator.get("GameCanvas", "demoMode"));
        assertFalse((Boolean) Emulator.get("GameCanvas", "bStarted"));
    }

    @Test
    public void e_stageWonReturnsToTheMapOnTheNextStage() throws Exception {
        Emulator.openTitleEntry(1);
        // Only index 6 of stage 1 stays unwon, so UP on the map cannot leave stage 1.
        for (int l = 0; l < 6; l++) {
            unlocked()[0][l] = true;
        }
        Emulator.tap(Emulator.UP);
        assertEquals("stage 2 needs all 7 of stage 1", 0, Emulator.num("GameCanvas", "worldIndex"));
        // SOFT_LEFT then plays the level, which is won with nothing placed.
        Emulator.chooseOnMap(6);
        assertEquals(17, Emulator.num("GameUtil", "level"));
        Emulator.tap(Emulator.SOFT_LEFT);
        Emulator.waitFor("GameCanvas", "screenState", 3);
        assertTrue("the world map", (Boolean) Emulator.get("GameCanvas", "demoMode"));
        assertEquals("on stage 2", 1, Emulator.num("GameCanvas", "worldIndex"));
        assertTrue(unlocked()[0][6]);
    }

    @Test
    public void f_allLevelsWonShowTheEndingOnce() throws Exception {
        for (int s = 0; s < 5; s++) {
            for (int l = 0; l < 7; l++) {
                // Stages 0 to 3 get all seven levels and stage 4 gets levels 0 to 5, which is 34
                // of 35. From worldIndex 1, where e left the map, three UP taps reach 4.
                unlocked()[s][l] = s < 4 || l < 6;
            }
        }
        for (int s = 1; s < 4; s++) {
            Emulator.tap(Emulator.UP);
        }
        assertEquals("stage 5, opened by the map's rule", 4, Emulator.num("GameCanvas", "worldIndex"));
        Emulator.chooseOnMap(6);
        assertEquals(57, Emulator.num("GameUtil", "level"));
        Emulator.tap(Emulator.SOFT_LEFT);
        // The last win brings screenState 15. Once its music plays, FIRE leads to screen 3 with
        // endingStage 2, and winning 57 again leaves endingStage at 2.
        Emulator.waitFor("GameCanvas", "screenState", 15);
        Emulator.waitFor("GameUtil", "bMusicing", true);
        Emulator.tap(Emulator.FIRE);
        assertEquals(3, screen());
        assertEquals(2, Emulator.num("GameCanvas", "endingStage"));
        Emulator.chooseOnMap(6);
        Emulator.tap(Emulator.SOFT_LEFT);
        Emulator.waitFor("GameCanvas", "gameState", -3);
        Emulator.waitFor("GameCanvas", "screenState", 3);
        assertEquals("no second ending", 2, Emulator.num("GameCanvas", "endingStage"));
    }
}
