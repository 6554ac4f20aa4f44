/*
 * Tests the bomb maze reached through the forest gate: entering it, a bomb's blast and its four
 * rays, walkers, pick-ups and the exit. The class starts in the forest and runs in name order on
 * one game, so b_ to d_ work in the maze that a_ opened, e_ leaves it and f_ enters it again.
 * stillWalkers stops every walker before each test, and a test wakes one by hand where it needs
 * it. blastTo moves the bomb along by shifting game time instead of waiting in real time.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The bomb maze (mode 1), entered from the forest once the story allows it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MazeTest {
    @BeforeClass
    public static void forest() throws Exception {
        Play.start();
        Play.forest();
    }

    static Slot[] walkers() throws Exception {
        return (Slot[]) Play.get("walkers");
    }

    static int[][] board() throws Exception {
        return (int[][]) Play.get("board");
    }

    /** Walkers stay still unless a test wakes one. */
    @Before
    public void stillWalkers() throws Exception {
        // Walkers are stopped only while in the maze, mode 1; elsewhere the array is left as it
        // is.
        if (Play.i("mode") == 1)
            for (int k = 0; k < Play.i("walkerCount"); k++) walkers()[k].alive = false;
    }

    /** Runs the bomb's clock on to the given phase. */
    static void blastTo(int phase) throws Exception {
        // Each pass moves game time on 100 ms and waits one frame, so up to 10 s of game time can
        // pass before the assert fails. As b_ and c_ use it, the phase is 1 once a bomb is set and
        // passes 2 and 3 before returning to 0.
        for (int k = 0; k < 100 && Play.i("blastPhase") != phase; k++) {
            Play.skip(100);
            Play.frames(1);
        }
        assertEquals(phase, Play.i("blastPhase"));
    }

    @Test
    public void a_theForestGateOpensTheMazeOnceTheStoryAllowsIt() throws Exception {
        // With endingVariant 2 the gate at (40, 5) does nothing and the mode stays 2; at 1 the
        // gate opens the maze and scene 2.
        Play.set("endingVariant", 2);
        Play.place(40, 5, 3);
        Play.step(Canvas.UP);
        assertEquals(2, Play.i("mode"));
        Play.set("endingVariant", 1);
        Play.place(40, 5, 3);
        Play.step(Canvas.UP);
        Play.until("mode", 1);
        Play.until("state", 3);
        assertEquals(2, Play.i("currentScene"));
        Play.talk();
        Play.until("state", 4);
        // Every walker starts on an open cell, value 0, and every pick-up lies under a cell above
        // 0, so only a blast can uncover it.
        assertTrue(Play.i("walkerCount") > 0);
        for (int k = 0; k < Play.i("walkerCount"); k++) {
            Slot w = walkers()[k];
            assertEquals(0, board()[w.tileY][w.tileX]);
        }
        Rect[] pickups = (Rect[]) Play.get("pickups");
        assertTrue(Play.i("pickupCount") > 0);
        for (int k = 0; k < Play.i("pickupCount"); k++) assertTrue(board()[pickups[k].y][pickups[k].x] > 0);
        // Called by hand because the @Before hook ran while the hero was still in the forest.
        stillWalkers();
    }

    @Test
    public void b_aBombBlastsFourRaysThatClearTheBlocksTheyHit() throws Exception {
        Play.place(3, 4, 1);
        // From (3, 4) facing 1, the bomb is set at (3, 5); the hero then steps left and up, out of
        // the bomb's row and column, so no ray reaches it.
        Play.fire();
        assertEquals(1, Play.i("blastPhase"));
        assertEquals(3, Play.i("blastX"));
        assertEquals(5, Play.i("blastY"));
        // out of the bomb's row and column
        Play.step(Canvas.LEFT);
        Play.step(Canvas.UP);
        assertEquals(2, Play.hero().tileX);
        assertEquals(3, Play.hero().tileY);
        blastTo(3);
        // blastReach gives each ray's length at phase 3: three rays run 2 tiles, while the right
        // ray stops after 1.
        int[] rays = (int[]) Play.get("blastReach");
        assertEquals(1, rays[1]); // the room's east wall stops the right ray
        assertEquals(2, rays[2]);
        assertEquals(2, rays[3]);
        assertEquals(2, rays[0]);
        // The right ray of length 1 from (3, 5) reaches (4, 5), so cell [5][4] is cleared in both
        // board and mapData once the blast ends at phase 0.
        blastTo(0);
        assertEquals(0, board()[5][4]);
        assertEquals(0, ((int[][]) Play.get("mapData"))[5][4]);
        assertEquals(4, Play.state());
    }

    @Test
    public void c_walkersTurnAtBlocksAndDieInABlast() throws Exception {
        // The walker is set at pixel (80, 64), left of the pillar, facing right; over 30 frames it
        // must never pass x 80 yet must move, so it turned.
        Slot w = walkers()[0];
        w.pixelX = 5 * 16;
        w.pixelY = 4 * 16;
        w.dir = 1; // right, into the pillar at (6, 4)
        w.alive = true;
        boolean moved = false;
        for (int k = 0; k < 30; k++) {
            Play.frames(1);
            assertTrue(w.pixelX <= 5 * 16);
            moved |= w.pixelX != 5 * 16 || w.pixelY != 4 * 16;
        }
        assertTrue(moved);
        w.alive = false;
        // a walker in a ray of the blast dies
        Play.place(1, 4, 1);
        Play.fire();
        Play.step(Canvas.RIGHT);
        Play.step(Canvas.UP);
        w.pixelX = 1 * 16;
        w.pixelY = 5 * 16;
        w.dir = 3;
        // The walker is woken only at phase 2, so it cannot walk off before the rays are out, and
        // by phase 0 it must be dead.
        blastTo(2);
        w.alive = true;
        blastTo(0);
        assertFalse(w.alive);
    }

    @Test
    public void d_aBlastUncoversAPickUpThatTheHeroTakes() throws Exception {
        Rect[] pickups = (Rect[]) Play.get("pickups");
        Rect range = null;
        // range ends up as the last pick-up of kind 0 in the list.
        for (int k = 0; k < Play.i("pickupCount"); k++) if (pickups[k].kind == 0) range = pickups[k];
        int spans = Play.i("blastRange");
        // as the blast leaves it: the cell cleared and the item shown
        ((int[][]) Play.get("mapData"))[range.y][range.x] = 0;
        board()[range.y][range.x] = 0;
        // State 1 marks the item as shown; stepping down onto it from two rows above sets state 2
        // and raises blastRange by one.
        range.state = 1;
        Play.place(range.x, range.y - 2, 0);
        Play.step(Canvas.DOWN);
        assertEquals(2, range.state);
        assertEquals(spans + 1, Play.i("blastRange"));
    }

    @Test
    public void e_theExitLeadsBackToTheForestAndOnInTheStory() throws Exception {
        // The exit below (19, 13) leads back to the gate tile (40, 5) and moves endingVariant from
        // 1 to 2, the value that kept the gate shut in a_.
        Play.place(19, 13, 0);
        Play.step(Canvas.DOWN);
        Play.until("mode", 2);
        Play.until("state", 4);
        assertEquals(2, Play.i("endingVariant"));
        assertEquals(40, Play.hero().tileX);
        assertEquals(5, Play.hero().tileY);
    }

    @Test
    public void f_aWalkerTouchingTheHeroEndsTheGame() throws Exception {
        // endingVariant goes back to 1 so the gate opens again.
        Play.set("endingVariant", 1);
        Play.place(40, 5, 3);
        Play.step(Canvas.UP);
        Play.until("mode", 1);
        Play.talk();
        Play.until("state", 4);
        // The @Before hook ran in the forest, so the new maze's walker 0 is still moving; it is
        // put one tile below the hero, and the touch leads to state 11.
        Slot w = walkers()[0];
        w.pixelX = Play.hero().pixelX;
        w.pixelY = Play.hero().pixelY + 16;
        Play.until("state", 11);
        Play.fire();
        Play.until("state", 1);
    }
}
