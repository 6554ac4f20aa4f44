/*
 * Plays one new game through the town and into the forest, checking story scenes, walking, the
 * field menu, a switch and the zones between maps. The tests run in name order on the same
 * GameCanvas, and each starts from what the one before left. a_ plays the first scene and sets
 * endingVariant to 1, c_ puts that value back after moving the story ahead, and f_ ends in the
 * forest so that g_ and h_ can use the forest's switch and west zone. Scenes run in state 3 and
 * are driven to their end with Play.talk, after which each test waits for state 4, the field.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The field: story scenes, walking, triggers, healing, the field menu, switches and zones. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
    /**
     * Only newGame runs here, not Play.town, so a_ can take the first step itself.
     */
    @BeforeClass
    public static void town() throws Exception {
        Play.start();
        Play.newGame();
    }

    static String[] lines() throws Exception {
        return (String[]) Play.get("lines");
    }

    @Test
    public void a_theFirstStepRunsTheFirstSceneLineByLine() throws Exception {
        // board is indexed by row, then column, so [7][29] is tile (29, 7), the town start that
        // e_'s wind charm returns to; it holds 0.
        assertEquals(0, Play.i("mode"));
        assertEquals(0, ((int[][]) Play.get("board"))[7][29]);
        Play.step(Canvas.DOWN);
        assertEquals(3, Play.state());
        assertEquals(0, Play.i("currentScene"));
        Play.until("speakerIndex", 0);
        Play.frames(3);
        // "@n" starts the second line, "@P" waits for a key
        assertEquals("\u80fd\u52a8\u4e86\u5417\uff1f\u4f60\u7684\u540d\u5b57", lines()[0]);
        assertEquals("\u662f\u5b89\u500d\u6cf0\u660e,", lines()[1]);
        Play.frames(3);
        assertEquals("\u662f\u5b89\u500d\u6cf0\u660e,", lines()[1]);
        Play.fire();
        assertEquals("\u6211\u662f\u4f60\u7684\u7236\u4eb2\u5b89\u500d\u6674\u660e", lines()[0]);
        Play.fire();
        // Two confirms reach the line of speaker 2, and talk runs the rest of the scene.
        assertEquals(2, Play.i("speakerIndex"));
        Play.talk();
        // 1002 turned the hero, 3000 moved the story on, 4000 went back to the field
        assertEquals(1, Play.i("endingVariant"));
        Play.until("state", 4);
        // Eight frames let the scene's turn of the hero take effect before facing is read.
        Play.frames(8);
        assertEquals(0, Play.hero().facing);
    }

    @Test
    public void b_theHeroWalksScrollsAndStopsAtBlocks() throws Exception {
        Play.place(20, 6, 0);
        // Each Play.step must end on a whole tile, which pixelY equal to tileY times 16 confirms.
        assertEquals(4, Play.i("walkStep"));
        Play.step(Canvas.DOWN);
        assertEquals(7, Play.hero().tileY);
        assertEquals(7 * 16, Play.hero().pixelY);
        Play.step(Canvas.UP);
        Play.step(Canvas.UP);
        Play.step(Canvas.UP);
        assertEquals(4, Play.hero().tileY);
        // the row above is the town's north wall
        Play.step(Canvas.UP);
        // A refused move changes neither the tile nor the pixel position.
        assertEquals(4, Play.hero().tileY);
        assertEquals(4 * 16, Play.hero().pixelY);
        Play.place(1, 8, 2);
        Play.step(Canvas.LEFT);
        assertEquals(1, Play.hero().tileX);
        // near the right edge of the view the camera jumps on
        Play.place(20, 10, 1);
        // Six steps right from x 20 must take the hero past the point where cameraX moves; only a
        // rise is checked, not its size.
        int camera = Play.i("cameraX");
        for (int k = 0; k < 6; k++) Play.step(Canvas.RIGHT);
        assertTrue(Play.i("cameraX") > camera);
    }

    @Test
    public void c_eachStoryStateHasItsSceneCells() throws Exception {
        // At (29, 7) facing up, the scene depends on endingVariant: 1, left by a_, gives scene 1,
        // and 4 gives scene 5, which sets endingVariant to 5.
        Play.place(29, 7, 3);
        Play.step(Canvas.UP);
        assertEquals(1, Play.i("currentScene"));
        Play.talk();
        Play.until("state", 4);
        Play.set("endingVariant", 4);
        Play.place(29, 7, 3);
        Play.step(Canvas.UP);
        assertEquals(5, Play.i("currentScene"));
        Play.talk();
        Play.until("state", 4);
        assertEquals(5, Play.i("endingVariant"));
        // Scene 7 at (9, 9) needs the 5 that scene 5 left.
        Play.place(9, 9, 3);
        Play.step(Canvas.UP);
        assertEquals(7, Play.i("currentScene"));
        // scene 7 starts the second boss fight
        Play.talk();
        Play.until("state", 9);
        Play.winBattle();
        Play.until("state", 4);
        // Putting endingVariant back to 1 lets d_ onward see the story as a_ left it.
        Play.set("endingVariant", 1);
    }

    @Test
    public void d_aHurtPartyIsHealedOnTheHealingGround() throws Exception {
        // The hero is hurt to 10 life; the step down onto the ground below (27, 17) runs scene 9,
        // which brings life to 60, and a further step down must not start another scene.
        Play.hero().life = 10;
        Play.place(27, 17, 0);
        Play.step(Canvas.DOWN);
        assertEquals(9, Play.i("currentScene"));
        Play.talk();
        Play.until("state", 4);
        assertEquals(60, Play.hero().life);
        Play.step(Canvas.DOWN);
        assertEquals(4, Play.state());
    }

    @Test
    public void e_theFieldMenuPages() throws Exception {
        Play.place(20, 10, 0);
        Play.star();
        assertEquals(5, Play.state());
        // settings
        Play.fire();
        Play.fire();
        assertFalse((Boolean) Play.get("musicOn"));
        Play.fire();
        assertTrue((Boolean) Play.get("musicOn"));
        Play.soft2();
        // status: one character, the second page stays shut
        Play.set("menuCursor", 3);
        // With playerCount 1, right on the status page leaves menuCol at 0.
        Play.fire();
        Play.right();
        assertEquals(0, Play.i("menuCol"));
        Play.soft2();
        // equipment: a card changes places with the equipped one of its kind
        Play.game.addCard(6); // charm of attack +35 for the hero's weapon slot
        Play.set("menuCursor", 2);
        Play.fire();
        // The added card is the last one in hand, so menuCol is set to handCardCount minus 1; fire
        // swaps it with equipSlots[0], and the card that was equipped, index 4, takes its cell in
        // the hand.
        int cell = Play.i("handCardCount") - 1;
        Play.set("menuCol", cell);
        Play.fire();
        Card[] deck = (Card[]) Play.get("equipSlots");
        assertEquals(6, deck[0].index);
        assertEquals(4, ((Card[]) Play.get("handCards"))[cell].index);
        Play.soft2();
        // The new card's attack is in force once the menu is shut, so equipAttack reads 35.
        Play.star();
        assertEquals(4, Play.state());
        assertEquals(35, Play.hero().equipAttack);
        // map: the marker stands at the hero's tile (drawn without fault)
        Play.star();
        Play.set("menuCursor", 5);
        Play.fire();
        // Two frames let the map page draw while the menu stays in state 5.
        Play.frames(2);
        assertEquals(5, Play.state());
        Play.soft2();
        // save: the page closes after 2 s
        Play.set("menuCursor", 4);
        // Saving sets savedMap to 1; skipping 2100 ms of game time passes the page's 2 s timer, so
        // it is shut after the next frames.
        Play.fire();
        assertEquals(1, Play.i("savedMap"));
        assertTrue((Boolean) Play.get("menuOpen"));
        Play.skip(2100);
        Play.frames(2);
        assertFalse((Boolean) Play.get("menuOpen"));
        // spells: a wind charm carries the party back to the town's start
        Play.game.addSpell(1);
        Play.set("menuCursor", 1);
        Play.fire();
        Play.fire();
        Play.until("state", 4);
        assertEquals(0, Play.game.getSpellCount(1));
        assertEquals(29, Play.hero().tileX);
        assertEquals(7, Play.hero().tileY);
    }

    @Test
    public void f_theForestZoneLoadsMapTwo() throws Exception {
        // The same zone that Play.forest uses; the forest board is 40 rows of 60 columns, and the
        // hero arrives at (1, 14).
        Play.place(37, 11, 1);
        Play.step(Canvas.RIGHT);
        Play.until("mode", 2);
        Play.until("state", 4);
        int[][] board = (int[][]) Play.get("board");
        assertEquals(40, board.length);
        assertEquals(60, board[0].length);
        assertEquals(1, Play.hero().tileX);
        assertEquals(14, Play.hero().tileY);
    }

    @Test
    public void g_aLiveSwitchGivesMoneyOnce() throws Exception {
        int money = Play.hero().money;
        Play.place(19, 5, 3);
        // action is a bare press without step's eight walking frames; facing up at (19, 5), it
        // starts scene 10.
        Play.action(Canvas.UP);
        Play.until("state", 3);
        assertEquals(10, Play.i("currentScene"));
        Play.talk();
        Play.until("state", 4);
        assertEquals(money + 1000, Play.hero().money);
        // After use, switchActive[1] is 0, so the second press leaves the game in state 4 with no
        // scene.
        assertEquals(0, ((int[]) Play.get("switchActive"))[1]);
        Play.frames(3);
        Play.action(Canvas.UP);
        Play.frames(6);
        assertEquals(4, Play.state());
    }

    @Test
    public void h_theWestZoneLeadsBackToTown() throws Exception {
        // The west zone takes the hero back to (37, 11), the town tile that f_ left from.
        Play.place(1, 14, 2);
        Play.step(Canvas.LEFT);
        Play.until("mode", 0);
        Play.until("state", 4);
        assertEquals(37, Play.hero().tileX);
        assertEquals(11, Play.hero().tileY);
    }
}
