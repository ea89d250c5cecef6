/*
 * Plays levels 1-1 to 1-4 in one running game, sending keys to the canvas and checking the game's
 * statics, the canvas's fields and painted pixels. The tests run in name order and each starts
 * where the one before left off: a opens 1-1, d wins it, e loses 1-2, f wins it with the card, and
 * g wins 1-3 and then orients tools on 1-4. The gameState values the tests move through are 0
 * (browsing), 1 (playing), -1 (won), -2 (lost), -3 (level select), 3 (tool bar), 6 (a tool in the
 * cursor), 7 (orienting) and 8 (the hand).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Levels 1-1 to 1-4 played with the keys, in one game, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelJobsTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    private static int state() throws Exception {
        return Emulator.num("GameCanvas", "gameState");
    }

    /**
     * Reads slot 0 of the static GameCanvas.hero through Emulator.ask.
     */
    private static int heroX() throws Exception {
        return Emulator.ask("GameCanvas", "hero", "getPosX", 0);
    }

    private static int viewX() throws Exception {
        return ((Number) Emulator.call("TileMap", "getViewX")).intValue();
    }

    private static int viewY() throws Exception {
        return ((Number) Emulator.call("TileMap", "getViewY")).intValue();
    }

    private static void waitForState(final int state) throws Exception {
        Emulator.waitFor("GameCanvas", "gameState", state);
    }

    /**
     * toolCount is an instance field of the canvas. Entry 0 counts the card: 1 before it is taken
     * and 0 while it rides the cursor.
     */
    private static byte[] tools() throws Exception {
        return (byte[]) Emulator.of(Emulator.canvas(), "toolCount");
    }

    /** Whether the radar blip (red or yellow) shows at a point. */
    private static boolean radar(int x, int y) throws Exception {
        // Each call paints a new frame through Inside.frame, which masks off alpha, so only exact
        // red or yellow values match.
        int colour = Emulator.pixel(x, y);
        return colour == 0xff0000 || colour == 0xffff00;
    }

    /** Holds a key until the condition holds, then lets it go. */
    private static void hold(int key, Callable<Boolean> until) throws Exception {
        // The key is released only once the condition holds, within Emulator's 90 s limit, and the
        // 150 ms wait afterwards matches the one tap leaves after a release.
        Emulator.press(key);
        Emulator.waitFor("the key's effect", until);
        Emulator.release(key);
        Thread.sleep(150);
    }

    @Test
    public void a_loadingShowsTheTipThenAKeyOpensTheLevel() throws Exception {
        Emulator.openFirstStageLevel(0);
        assertEquals(11, Emulator.num("GameUtil", "level"));
        assertTrue("the tip is drawn", (Boolean) Emulator.get("GameCanvas", "bStarted"));
        assertEquals(0, state());
    }

    @Test
    public void b_browsingScrollsWithinTheEdgesAndTheRadarPoints() throws Exception {
        assertEquals(0, viewX());
        // At viewX 0 the blip sits at (230, 150); once the view reaches the right edge it shows at
        // (8, 150) instead.
        assertTrue("the goal is off to the right: the radar blip", radar(230, 150));
        boolean arrow = false;
        boolean map = false;
        // The six samples follow one another with no pause, each painting its own frame. Among
        // them there must be both a yellow and a non-yellow pixel at (13, 110).
        for (int i = 0; i < 6; i++) {
            arrow |= Emulator.pixel(13, 110) == 0xffff00;
            map |= Emulator.pixel(13, 110) != 0xffff00;
        }
        assertTrue("the edge arrow blinks", arrow && map);
        // Holding the key and then waiting 300 ms more shows that the view stops at 480, and later
        // at 160 at the bottom. '4' and '8' are the MIDP number-key codes and scroll the same ways
        // as LEFT and DOWN.
        hold(Emulator.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return viewX() >= 480;
            }
        });
        Thread.sleep(300);
        assertEquals("clamped at the right edge", 480, viewX());
        assertTrue("the goal is off to the left", radar(8, 150));
        assertFalse(radar(230, 150));
        hold('4', new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return viewX() == 0;
            }
        });
        hold(Emulator.UP, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return viewY() == 0;
            }
        });
        hold('8', new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return viewY() >= 160;
            }
        });
        Thread.sleep(300);
        assertEquals("clamped at the bottom edge", 160, viewY());
    }

    @Test
    public void c_playMovesTheHeroAndStopPutsItBack() throws Exception {
        final int start = heroX();
        Emulator.tap(Emulator.SOFT_LEFT);
        assertEquals(1, state());
        Emulator.waitFor("the hero walks", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return heroX() > start + 30;
            }
        });
        // During play, FIRE turns cameraFollows on and a second FIRE turns it off.
        Emulator.tap(Emulator.FIRE);
        assertTrue("the camera follows", (Boolean) Emulator.get("GameCanvas", "cameraFollows"));
        Emulator.tap(Emulator.FIRE);
        assertFalse((Boolean) Emulator.get("GameCanvas", "cameraFollows"));
        Emulator.tap(Emulator.SOFT_LEFT);
        assertEquals(0, state());
        assertEquals(start, heroX());
    }

    @Test
    public void d_wonPlaysTheTrackAndOpensLevelSelect() throws Exception {
        // 1-1 is won with nothing placed: gameState goes to -1 with track 7, then to -3 with
        // unlocked[0][0] set. Two DOWN taps then stop on index 1.
        Emulator.tap(Emulator.SOFT_LEFT);
        waitForState(-1);
        Emulator.waitFor("GameUtil", "currentMusic", 7);
        waitForState(-3);
        assertTrue(((boolean[][]) Emulator.get("GameCanvas", "unlockedLevels"))[0][0]);
        Thread.sleep(600);
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.DOWN);
        assertEquals("stage 1: only past the unlocked level 1", 1, Emulator.num("GameCanvas", "level"));
    }

    @Test
    public void e_lostOpensTryAgainWhichRetriesOrSelects() throws Exception {
        // FIRE opens index 1, which is level 12, and playing it untouched loses with track 8. On
        // the try-again menu GameCanvas.level serves as the cursor: entry 0 restores the state and
        // hero from before play, and entry 1 opens the level select, where FIRE reopens 12.
        Emulator.tap(Emulator.FIRE);
        Emulator.enterLoadedLevel();
        assertEquals(12, Emulator.num("GameUtil", "level"));
        final int start = heroX();
        Emulator.tap(Emulator.SOFT_LEFT);
        waitForState(-2);
        Emulator.waitFor("GameUtil", "currentMusic", 8);
        Emulator.tap(Emulator.DOWN);
        assertEquals(1, Emulator.num("GameCanvas", "level"));
        Emulator.tap(Emulator.UP);
        assertEquals(0, Emulator.num("GameCanvas", "level"));
        Emulator.tap(Emulator.FIRE);
        assertEquals("back to the snapshot", 0, state());
        assertEquals(start, heroX());
        Emulator.tap(Emulator.SOFT_LEFT);
        waitForState(-2);
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.FIRE);
        assertEquals("the level select", -3, state());
        Thread.sleep(600);
        Emulator.tap(Emulator.FIRE);
        Emulator.enterLoadedLevel();
        assertEquals(12, Emulator.num("GameUtil", "level"));
    }

    @Test
    public void f_toolBarTakesCancelsDropsAndTheHandCarriesTheCardToAWin() throws Exception {
        // The bar opens on slot 8, the hand. RIGHT wraps to slot 0, the card, and DOWN and '6'
        // show that empty rows and slots are passed over.
        Emulator.tap(Emulator.FIRE);
        waitForState(3);
        assertEquals("the hand slot", 8, Emulator.num("GameCanvas", "selectedTool"));
        Emulator.tap(Emulator.RIGHT);
        waitForState(3);
        assertEquals("wraps to the card", 0, Emulator.num("GameCanvas", "selectedTool"));
        Emulator.tap(Emulator.DOWN);
        assertEquals("row 2 is empty", 0, Emulator.num("GameCanvas", "selectedTool"));
        Emulator.tap('6');
        waitForState(3);
        assertEquals("skips the empty slots", 8, Emulator.num("GameCanvas", "selectedTool"));
        Emulator.tap(Emulator.LEFT);
        waitForState(3);
        Emulator.tap(Emulator.FIRE);
        assertEquals(6, state());
        assertEquals(0, tools()[0]);
        assertEquals(10, Emulator.ask("GameCanvas", "cursorObject", "getTypeId", 0));
        Emulator.tap(Emulator.SOFT_RIGHT);
        assertEquals("the card goes back", 1, tools()[0]);
        assertEquals(3, state());
        Emulator.tap(Emulator.FIRE);
        // x is the cursor's x after the card is taken again. Both holds stop 20 px right of it, so
        // the hand comes back over the dropped card.
        final int x = Emulator.num("GameCanvas", "cursorX");
        hold(Emulator.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.num("GameCanvas", "cursorX") >= x + 20;
            }
        });
        Emulator.tap(Emulator.FIRE);
        assertEquals("dropped at once", 0, state());
        assertFalse((Boolean) Emulator.ask(Emulator.get("GameCanvas", "placedTools"), "isFree", 0));
        Emulator.tap(Emulator.FIRE);
        waitForState(3);
        Emulator.tap(Emulator.FIRE);
        assertEquals("the hand", 8, state());
        hold(Emulator.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.num("GameCanvas", "cursorX") >= x + 20;
            }
        });
        // The hand lifts the card only while FIRE is held, moving it out of placedTools into the
        // cursor.
        hold(Emulator.FIRE, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return state() == 6;
            }
        });
        assertTrue("picked up", (Boolean) Emulator.ask(Emulator.get("GameCanvas", "placedTools"), "isFree", 0));
        assertEquals(10, Emulator.ask("GameCanvas", "cursorObject", "getTypeId", 0));
        Emulator.tap(Emulator.FIRE);
        assertEquals(0, state());
        // Playing with the card placed wins 1-2, sets heroMode 1 and unlocked[0][1], and writes
        // record 1 of dbs2, whose two leading 1s match the two levels won so far.
        Emulator.tap(Emulator.SOFT_LEFT);
        waitForState(-1);
        assertEquals("the card changed the hero's mode", 1, Emulator.num("GameCanvas", "heroMode"));
        waitForState(-3);
        assertTrue(((boolean[][]) Emulator.get("GameCanvas", "unlockedLevels"))[0][1]);
        assertEquals("saved in dbs2", "[1, 1, 0, 0, 0, 0, 0]",
                Arrays.toString((byte[]) Emulator.call("Inside", "record", "dbs2", 1)));
        assertEquals("the cursor is on the next level", 2, Emulator.num("GameCanvas", "level"));
    }

    @Test
    public void g_orientingTurnsTheBombTimerAndTheArrowBeforePlacing() throws Exception {
        // 1-3 is opened after the level select's 600 ms wait and won untouched, then 1-4 is
        // opened.
        Thread.sleep(600);
        Emulator.tap(Emulator.FIRE);
        Emulator.enterLoadedLevel();
        Emulator.tap(Emulator.SOFT_LEFT);
        waitForState(-3);
        Thread.sleep(600);
        Emulator.tap(Emulator.FIRE);
        Emulator.enterLoadedLevel();
        assertEquals(14, Emulator.num("GameUtil", "level"));
        Emulator.tap(Emulator.FIRE);
        waitForState(3);
        Emulator.tap(Emulator.RIGHT);
        waitForState(3);
        assertEquals("the bomb slot", 4, Emulator.num("GameCanvas", "selectedTool"));
        Emulator.tap(Emulator.UP);
        assertEquals("row 1 is empty", 4, Emulator.num("GameCanvas", "selectedTool"));
        // The first FIRE takes the bomb and the second starts orienting, where the cursor's action
        // id is the timer and RIGHT raises it by one.
        Emulator.tap(Emulator.FIRE);
        Emulator.tap(Emulator.FIRE);
        assertEquals("orienting", 7, state());
        int timer = Emulator.ask("GameCanvas", "cursorObject", "getActionId", 0);
        Emulator.tap(Emulator.RIGHT);
        assertEquals(timer + 1, Emulator.ask("GameCanvas", "cursorObject", "getActionId", 0));
        // Stepping back with SOFT_RIGHT keeps the raised timer, so the bomb placed after two more
        // FIREs still has kind timer + 1.
        Emulator.tap(Emulator.SOFT_RIGHT);
        assertEquals("one step back", 6, state());
        Emulator.tap(Emulator.FIRE);
        Emulator.tap(Emulator.FIRE);
        assertEquals(0, state());
        assertEquals(14, Emulator.ask("GameCanvas", "placedItems", "getTypeId", 0));
        assertEquals("the timer is its kind", timer + 1, Emulator.ask("GameCanvas", "placedItems", "getSpriteKind", 0));
        Emulator.tap(Emulator.FIRE);
        waitForState(3);
        Emulator.tap(Emulator.LEFT);
        waitForState(3);
        assertEquals("the arrow slot", 7, Emulator.num("GameCanvas", "selectedTool"));
        Emulator.tap(Emulator.FIRE);
        // The arrow is carried left to cursorX 60 or less. FIRE then orients it, UP turns it, and
        // FIRE places it in slot 1.
        hold(Emulator.LEFT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.num("GameCanvas", "cursorX") <= 60;
            }
        });
        Emulator.tap(Emulator.FIRE);
        Emulator.tap(Emulator.UP);
        Emulator.tap(Emulator.FIRE);
        assertEquals(0, state());
        assertEquals(100, Emulator.ask("GameCanvas", "placedItems", "getTypeId", 1));
        assertEquals("up is kind 3", 3, Emulator.ask("GameCanvas", "placedItems", "getSpriteKind", 1));
    }
}
