import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class FieldTest {
    @BeforeClass
    public static void town() throws Exception {
        Play.start();
        Play.newGame();
    }

    @Test
    public void theHeroWalksTheTownAndStopsAtBlocks() throws Exception {
        assertEquals(0, Play.i("mode"));
        int[][] board = (int[][]) Play.get("board");
        assertEquals(30, board.length);
        assertEquals(40, board[0].length);
        assertEquals(0, board[7][29]);
        // the first step starts the first scene
        Play.step(Canvas.DOWN);
        assertEquals(3, Play.state());
        Play.talk();
        Play.frames(8);
        assertEquals(4, Play.state());
        Play.place(20, 6, 0);
        Play.step(Canvas.UP);
        Play.step(Canvas.UP);
        assertEquals(4, Play.hero().score);
        // the row above is the town's north wall
        Play.step(Canvas.UP);
        assertEquals(4, Play.hero().score);
        assertEquals(4 * 16, Play.hero().cost);
        Play.place(1, 8, 2);
        Play.step(Canvas.LEFT);
        assertEquals(1, Play.hero().rank);
    }

    @Test
    public void theForestZoneLoadsMapTwo() throws Exception {
        Play.place(37, 11, 1);
        Play.step(Canvas.RIGHT);
        Play.until("mode", 2);
        Play.until("state", 4);
        int[][] board = (int[][]) Play.get("board");
        assertEquals(40, board.length);
        assertEquals(60, board[0].length);
        assertEquals(1, Play.hero().rank);
        assertEquals(14, Play.hero().score);
    }
}
