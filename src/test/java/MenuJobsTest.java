/*
 * Drives one running game through its screens outside a level. The emulator starts once and the
 * tests run in name order, each starting where the previous one left the game, so the music
 * answer, the cleared progress table and the title cursor carry over. Steps tap keys and read game
 * fields back, covering the music prompt, the title menu, the story and help pictures, the music
 * question, help, credits, pausing and the world-map pop-up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The screens outside a level, in the order a player meets them, in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * Number keys are tapped as their character codes; in these screens 2 and 8 move cursors like
     * UP and DOWN, and 5 advances or opens.
     */
    static final int KEY_2 = '2', KEY_5 = '5', KEY_8 = '8';

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    /**
     * Reads GameUtil.bMusicing; a null value would fail the Boolean unboxing.
     */
    private static boolean playing() throws Exception {
        return (Boolean) Emulator.get("GameUtil", "bMusicing");
    }

    /**
     * Waits for the title menu (stage 9), then moves only down until worldIndex equals entry, and
     * fires. Reaching an entry below the cursor needs the cursor to wrap, and an entry outside 0
     * to 5 never matches, so the loop would not end.
     */
    private static void openEntry(int entry) throws Exception {
        Emulator.waitForMenu("stage", 9);
        while (Emulator.num("GameCanvas", "worldIndex") != entry) {
            Emulator.tap(Emulator.DOWN);
        }
        Emulator.tap(Emulator.FIRE);
    }

    @Test
    public void a_introThenMusicPromptTurnsMusicOn() throws Exception {
        Emulator.waitFor("GameCanvas", "screenState", 3);
        // Frame 55 is where the music prompt waits, and the left soft key answers yes.
        Emulator.waitForMenu("frame", 55);
        assertEquals(0, Emulator.menu("stage"));
        Emulator.tap(Emulator.SOFT_LEFT);
        assertTrue((Boolean) Emulator.get("GameUtil", "musicOn"));
        assertTrue("start.mid plays", playing());
        assertNotNull(Emulator.get("GameUtil", "mp"));
    }

    @Test
    public void b_titleMenuMovesAndWraps() throws Exception {
        Emulator.waitForMenu("stage", 9);
        assertEquals(0, Emulator.num("GameCanvas", "worldIndex"));
        Emulator.tap(Emulator.DOWN);
        assertEquals(1, Emulator.num("GameCanvas", "worldIndex"));
        // From entry 1, KEY_2 goes up to 0 and UP wraps to 5; KEY_8 from 5 wraps to 0, so the menu
        // has six entries.
        Emulator.tap(KEY_2);
        Emulator.tap(Emulator.UP);
        assertEquals(5, Emulator.num("GameCanvas", "worldIndex"));
        Emulator.tap(KEY_8);
        assertEquals(0, Emulator.num("GameCanvas", "worldIndex"));
    }

    @Test
    public void c_storyScrollsThenHelpPicturesThenWorldMap() throws Exception {
        openEntry(0);
        assertTrue((Boolean) Emulator.of(Emulator.get("GameCanvas", "menuScreen"), "showingStory"));
        int scroll = Emulator.menu("storyScroll");
        Thread.sleep(500);
        assertTrue("the story scrolls", Emulator.menu("storyScroll") > scroll);
        ((boolean[][]) Emulator.get("GameCanvas", "unlockedLevels"))[2][3] = true;
        Emulator.tap(KEY_5);
        assertFalse("the progress table is cleared", ((boolean[][]) Emulator.get("GameCanvas", "unlockedLevels"))[2][3]);
        // Picture pages run 1, 2, 0; page 0 opens the world map (demoMode), which the right soft
        // key leaves.
        assertEquals(1, Emulator.num("MenuScreen", "helpPage"));
        Emulator.tap(KEY_5);
        assertEquals(2, Emulator.num("MenuScreen", "helpPage"));
        Emulator.tap(KEY_5);
        assertEquals(0, Emulator.num("MenuScreen", "helpPage"));
        assertTrue("the world map shows", (Boolean) Emulator.get("GameCanvas", "demoMode"));
        Emulator.tap(Emulator.SOFT_RIGHT);
        assertFalse((Boolean) Emulator.get("GameCanvas", "demoMode"));
    }

    @Test
    public void d_musicQuestionAnswersAndLeaves() throws Exception {
        openEntry(2);
        assertEquals(13, Emulator.num("GameCanvas", "screenState"));
        assertFalse("the question stops the music", playing());
        // DOWN answers no, KEY_2 yes and KEY_8 no again; FIRE confirms that answer and goes back
        // to state 3 with no music.
        Emulator.tap(Emulator.DOWN);
        assertFalse((Boolean) Emulator.get("GameUtil", "musicOn"));
        Emulator.tap(KEY_2);
        assertTrue((Boolean) Emulator.get("GameUtil", "musicOn"));
        Emulator.tap(KEY_8);
        Emulator.tap(Emulator.FIRE);
        assertEquals(3, Emulator.num("GameCanvas", "screenState"));
        assertFalse("no music after no", playing());
        openEntry(2);
        // UP picks yes and the right soft key confirms it, which leaves music on for g_.
        Emulator.tap(Emulator.UP);
        Emulator.tap(Emulator.SOFT_RIGHT);
        assertEquals(3, Emulator.num("GameCanvas", "screenState"));
        assertTrue("music after yes", playing());
    }

    @Test
    public void e_helpPagesAndPictures() throws Exception {
        openEntry(3);
        assertEquals(6, Emulator.num("GameCanvas", "screenState"));
        Object help = Emulator.of(Emulator.canvas(), "helpScreen");
        Thread.sleep(200);
        // Text pages move in the help screen's own pageIndex; 5 switches to the picture pages,
        // where FIRE also advances.
        Emulator.tap(Emulator.DOWN);
        assertEquals(1, ((Number) Emulator.of(help, "pageIndex")).intValue());
        Emulator.tap(KEY_2);
        assertEquals(0, ((Number) Emulator.of(help, "pageIndex")).intValue());
        Emulator.tap(KEY_5);
        assertEquals(1, Emulator.num("MenuScreen", "helpPage"));
        Emulator.tap(Emulator.FIRE);
        assertEquals(2, Emulator.num("MenuScreen", "helpPage"));
        Emulator.tap(KEY_5);
        assertEquals(0, Emulator.num("MenuScreen", "helpPage"));
        Emulator.tap(Emulator.SOFT_RIGHT);
        assertEquals(3, Emulator.num("GameCanvas", "screenState"));
    }

    @Test
    public void f_creditsTwoPages() throws Exception {
        openEntry(4);
        assertEquals(17, Emulator.num("GameCanvas", "screenState"));
        Object credits = Emulator.of(Emulator.canvas(), "creditsScreen");
        Emulator.tap(Emulator.DOWN);
        assertEquals(1, ((Number) Emulator.of(credits, "page")).intValue());
        Emulator.tap(Emulator.UP);
        assertEquals(0, ((Number) Emulator.of(credits, "page")).intValue());
        Emulator.tap(Emulator.SOFT_RIGHT);
        assertEquals(3, Emulator.num("GameCanvas", "screenState"));
    }

    @Test
    public void g_pauseStopsAndResumeRestartsMusic() throws Exception {
        // Needs the music that d_ left on; a changed frame counter after half a second shows that
        // painting resumed.
        assertTrue(playing());
        MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp();
        assertFalse(playing());
        MIDletBridge.getMIDletAccess(Emulator.midlet).startApp();
        assertTrue(playing());
        int frame = Emulator.menu("frame");
        Thread.sleep(500);
        assertTrue("the game paints again", Emulator.menu("frame") != frame);
    }

    @Test
    public void h_worldMapPopUpAndLevelChoice() throws Exception {
        // With progress cleared by c_, only the first level of the first stage is open. UP cannot
        // move the world cursor to stage 2, and the level cursor goes one past level 1 and no
        // further.
        openEntry(1);
        assertTrue((Boolean) Emulator.get("GameCanvas", "demoMode"));
        assertEquals(0, Emulator.num("GameCanvas", "worldIndex"));
        Emulator.tap(Emulator.UP);
        assertEquals("stage 2 stays closed", 0, Emulator.num("GameCanvas", "worldIndex"));
        Emulator.tap(KEY_5);
        Emulator.waitForMenu("stage", 8);
        Emulator.tap(Emulator.DOWN);
        assertEquals("past the unlocked level 1", 1, Emulator.num("GameCanvas", "level"));
        Emulator.tap(Emulator.DOWN);
        assertEquals("not past the locked level 2", 1, Emulator.num("GameCanvas", "level"));
        Emulator.tap(Emulator.UP);
        // The first right soft key closes the pop-up and the second leaves the world map.
        Emulator.tap(Emulator.SOFT_RIGHT);
        assertEquals("the pop-up closes", 0, Emulator.menu("stage"));
        Emulator.tap(Emulator.SOFT_RIGHT);
        assertFalse("back to the title menu", (Boolean) Emulator.get("GameCanvas", "demoMode"));
        openEntry(1);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitForMenu("stage", 8);
        // Choosing the first level sets GameUtil.level to 11 and screen state 5.
        Emulator.tap(Emulator.FIRE);
        assertEquals(11, Emulator.num("GameUtil", "level"));
        assertEquals(5, Emulator.num("GameCanvas", "screenState"));
    }
}
