/*
 * Tests the sprite and level rules inside the game. Setup opens the first stage's first level and
 * pauses it with the right soft key (screen state 12), and before each test Inside.smallLevel lays
 * out a fresh small level. Each test drives Inside helpers that place or step sprites and return
 * results as arrays, so the assertions read positions, actions and flags by index.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the level jobs rest on, run inside the game on its loaded sprites while the game
 * sits in the pause menu, where nothing of the level updates.
 */
public class RulesTest {
    @BeforeClass
    public static void openLevelThenPause() throws Exception {
        Emulator.start();
        Emulator.openFirstStageLevel(0);
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.waitFor("GameCanvas", "screenState", 12);
    }

    @Before
    public void freshLevel() throws Exception {
        Emulator.call("Inside", "smallLevel");
    }

    /**
     * Places the hero at x, y in the given action and facing, steps it, and returns its state; the
     * tests read index 0 as x, 1 as y, 2 as the action and 4 as the flip flag.
     */
    private static int[] hero(int x, int y, int action, boolean flipped, int steps) throws Exception {
        return (int[]) Emulator.call("Inside", "hero", x, y, action, flipped, steps);
    }

    /**
     * Steps the hero for up to 60 updates until it enters the action; the tests treat a positive
     * result as reached.
     */
    private static int until(int action) throws Exception {
        return ((Number) Emulator.call("Inside", "heroUntil", action, 60)).intValue();
    }

    @Test
    public void actionsChainLoopAndHold() throws Exception {
        // Each value reads as frame × 100 + action. The star's action 0 holds its frames 6, 4 and
        // 20 updates, 30 in all, so the chain to action 1 shows at index 29. 501 is frame 5, the
        // last entry of the launcher's action 1.
        int[] star = (int[]) Emulator.call("Inside", "frames", 35, 0, 0, 30);
        assertEquals("action 0 until its 30 updates are shown", 0, star[28] % 100);
        assertEquals("then the chain to action 1", 1, star[29] % 100);
        assertArrayEquals("the hero's wait loops back to its first entry",
                new int[] {0, 0, 0, 100, 100, 100, 100, 0, 0, 0, 0, 100},
                (int[]) Emulator.call("Inside", "frames", 0, 0, 0, 12));
        int[] launcher = (int[]) Emulator.call("Inside", "frames", 15, 0, 1, 20);
        assertEquals("the launcher holds its last entry", 501, launcher[19]);
    }

    @Test
    public void spawnsTakeTheNextFreeSlotRoundRobinAndNoneWhenFull() throws Exception {
        assertArrayEquals(new int[] {12, 11, 10}, (int[]) Emulator.call("Inside", "slots"));
    }

    @Test
    public void heroFallsLandsOnTheTileTopAndWaitsOnGround() throws Exception {
        assertEquals("no ground: the wait turns into a fall", 5, hero(40, 200, 0, false, 1)[2]);
        // 352 is 22 × 16, the top of a tile row, so a hero there stands on ground while one at 200
        // does not.
        assertEquals("on ground it keeps waiting", 0, hero(40, 352, 0, false, 3)[2]);
        hero(40, 300, 5, false, 0);
        assertTrue(until(6) > 0);
        assertEquals("the feet snap onto the tile top", 352, ((int[]) Emulator.call("Inside", "heroNow"))[1]);
        assertTrue("the landing leads into walking", until(1) > 0);
    }

    @Test
    public void heroJumpsAtALedgeByItsMode() throws Exception {
        // Walking right from x 140 reaches the ledge. The hero's right edge, x + 6 with its ±6 hit
        // box, ends at 160 or beyond, and heroMode picks small jump, big jump or turn back.
        hero(140, 352, 1, false, 0);
        assertTrue("mode 0: small jump", until(4) > 0);
        assertTrue(((int[]) Emulator.call("Inside", "heroNow"))[0] + 6 >= 160);
        Emulator.set("GameCanvas", "heroMode", (byte) 1);
        hero(140, 352, 12, false, 0);
        assertTrue("mode 1: big jump", until(18) > 0);
        Emulator.set("GameCanvas", "heroMode", (byte) -1);
        hero(140, 352, 14, false, 0);
        assertTrue("mode -1: stops at the edge", until(15) > 0);
        assertTrue(until(14) > 0);
        assertEquals("and walks back", 1, ((int[]) Emulator.call("Inside", "heroNow"))[4]);
    }

    @Test
    public void modeMinusOneHeroTurnsBackAtBothEdgesOfAStone() throws Exception {
        assertTrue("walking right, it turns left", (Boolean) Emulator.call("Inside", "onStone", 205, false, 4));
        assertFalse("walking left, it turns right", (Boolean) Emulator.call("Inside", "onStone", 195, true, 4));
    }

    @Test
    public void heroTurnsAtAWall() throws Exception {
        // Twenty walking steps from x 440 reach the wall. The hero turns, and its right edge stays
        // at most 3 pixels past 480, one walking step's dx.
        int[] hero = hero(440, 352, 1, false, 20);
        assertEquals("flipped", 1, hero[4]);
        assertTrue(hero[0] + 6 <= 480 + 3);
    }

    @Test
    public void cardChangesTheHerosMode() throws Exception {
        assertArrayEquals("touch, card gone, mode 1, walking in mode 1", new int[] {2, 1, 1, 12},
                (int[]) Emulator.call("Inside", "card", 10));
        // The level is reset between the two cards, so the second card is tested on a fresh level.
        Emulator.call("Inside", "smallLevel");
        assertArrayEquals("card 11: mode -1", new int[] {2, 1, -1, 14}, (int[]) Emulator.call("Inside", "card", 11));
    }

    @Test
    public void goalWinsAndStartsTheWinAnimation() throws Exception {
        assertArrayEquals(new int[] {-1, 1, 35, 10}, (int[]) Emulator.call("Inside", "goal"));
    }

    @Test
    public void flowerBitesUnlessTheOrderCardWasTaken() throws Exception {
        assertArrayEquals(new int[] {1, 1}, (int[]) Emulator.call("Inside", "trap", false));
        Emulator.call("Inside", "smallLevel");
        assertArrayEquals(new int[] {3, 0}, (int[]) Emulator.call("Inside", "trap", true));
    }

    @Test
    public void explosionShakesFreesPlatformsAndPigsExplodeOnWalls() throws Exception {
        assertArrayEquals(new int[] {1, 1, 1, 1, 101}, (int[]) Emulator.call("Inside", "explosion"));
    }

    @Test
    public void handPicksUpOnlyThePlayersTools() throws Exception {
        assertArrayEquals("state 6, type 11 on the cursor, slot freed, tool slot 1; the map's stays",
                new int[] {6, 11, 1, 1, 8}, (int[]) Emulator.call("Inside", "pickUp"));
    }

    @Test
    public void viewStaysWithinTheMap() throws Exception {
        assertArrayEquals(new int[] {480, 0, 160, 0}, (int[]) Emulator.call("Inside", "scrollClamps"));
    }

    @Test
    public void obstacleFileGivesEachSpawnItsSheetAndStartAction() throws Exception {
        // Each record reads padding 32, 32, then the sheet and the start action. A bomb of kind k
        // starts in action k, and a kind missing from the table yields zeros.
        assertArrayEquals("the pig fired left: padding, sheet 15, action 1", new byte[] {32, 32, 15, 1},
                (byte[]) Emulator.call("Inside", "obstacle", 18, 2));
        assertArrayEquals("a bomb set to 6: action 6", new byte[] {32, 32, 16, 6},
                (byte[]) Emulator.call("Inside", "obstacle", 14, 6));
        assertArrayEquals("an unknown kind: all zero, the hero's", new byte[] {0, 0, 0, 0},
                (byte[]) Emulator.call("Inside", "obstacle", 18, 7));
    }
}
