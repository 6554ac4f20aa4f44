/*
 * Drives the town shops through the running game with simulated keys, using one game that is
 * started and walked into town once for the whole class. enter brings the hero to a counter, steps
 * into shop state 12 and opens buy or sell. leave backs out until field state 4 returns. Money and
 * bag carry over between tests, so each test sets the money it needs, and the test that fills the
 * bag empties the hand afterwards.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The town's two shops: equipment below SWITCH_POSITIONS[1], charms below [0]. */
public class ShopTest {
    @BeforeClass
    public static void town() throws Exception {
        Play.start();
        Play.town();
    }

    /** Walks up to the shop counter and takes the first entry (0 buy, 1 sell). */
    static void enter(int tileX, int entry) throws Exception {
        Play.place(tileX, 5, 3);
        // One step up from this spot enters the shop, state 12, and the first entry is buy.
        Play.step(Canvas.UP);
        assertEquals(12, Play.state());
        if (entry == 1) Play.down();
        Play.fire();
    }

    static void leave() throws Exception {
        while (Play.i("subState") > 3) Play.soft2();
        Play.soft2();
        assertEquals(4, Play.state());
    }

    static int handCardCount() throws Exception {
        return Play.i("handCardCount");
    }

    @Test
    public void buyEquipmentAddsTheCardAndTakesItsPrice() throws Exception {
        Play.hero().money = 1000;
        enter(33, 0);
        assertEquals(4, Play.i("subState"));
        int before = handCardCount();
        Play.fire(); // cursor 0: equipment 1, price 500
        assertEquals(before + 1, handCardCount());
        assertEquals(1, ((Card[]) Play.get("handCards"))[before].index);
        assertEquals(500, Play.hero().money);
        leave();
    }

    @Test
    public void buyCharmsAddsToTheStackAndTakesThePrice() throws Exception {
        Play.hero().money = 1000;
        enter(29, 0);
        assertEquals(5, Play.i("subState"));
        Play.right();
        Play.right();
        Play.right();
        Play.right(); // charm 4, price 50, 5 held
        int held = Play.game.getSpellCount(4);
        Play.fire();
        assertEquals(held + 1, Play.game.getSpellCount(4));
        assertEquals(950, Play.hero().money);
        leave();
    }

    @Test
    public void tooLittleMoneyAndAFullBagSayNo() throws Exception {
        Play.hero().money = 10;
        enter(33, 0);
        // 10 money is short of the 500 price, so subState 10 opens and nothing is bought.
        Play.fire();
        assertEquals(10, Play.i("subState"));
        Play.soft2();
        assertEquals(4, Play.i("subState"));
        Play.hero().money = 100000;
        while (handCardCount() + Play.i("spellStackCount") < 15) Play.game.addCard(1);
        Play.fire();
        assertEquals(8, Play.i("subState"));
        assertEquals(100000, Play.hero().money);
        Play.soft2();
        assertEquals(4, Play.i("subState"));
        leave();
        while (handCardCount() > 0) Play.game.removeCard(0);
    }

    @Test
    public void sellingTakesHalfThePriceForACardOrACharm() throws Exception {
        Play.game.addCard(2); // price 1000
        Play.hero().money = 0;
        enter(33, 1);
        assertEquals(6, Play.i("subState"));
        int cards = handCardCount();
        // Moves right cards - 1 times, onto the card just added.
        for (int k = 1; k < cards; k++) Play.right();
        Play.fire();
        assertEquals(cards - 1, handCardCount());
        assertEquals(500, Play.hero().money);
        // the cursor now stands on the first charm stack, 5 of charm 4 at 50
        int held = Play.game.getSpellCount(4);
        Play.fire();
        assertEquals(held - 1, Play.game.getSpellCount(4));
        // Half of 50 adds 25.
        assertEquals(525, Play.hero().money);
        leave();
    }

    @Test
    public void leavingReturnsToTheFieldAndTheShopWaitsForAStepAway() throws Exception {
        enter(29, 0);
        Play.soft2();
        Play.down();
        Play.down();
        Play.fire();
        assertEquals(4, Play.state());
        // The hero still stands at the counter, yet five frames do not reopen the shop. One step
        // away and back does reopen it.
        Play.frames(5);
        assertEquals(4, Play.state());
        Play.step(Canvas.DOWN);
        Play.step(Canvas.UP);
        assertEquals(12, Play.state());
        leave();
    }
}
