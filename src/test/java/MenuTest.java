/*
 * Drives the title screen, the in-game soft-key menu and the pause screen through one running
 * game. It checks page changes, the settings kept in the record store, and saving followed by
 * continuing. The tests run in name order: c_ starts the game that d_ to g_ play in, e_ saves and
 * reloads it, and h_ ends the MIDlet, so h_ must stay last. record reads the stored bytes through
 * the MIDP RecordStore so the tests see what was written, not only the fields.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu, the in-game menu and the pause menu, in one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void title() throws Exception {
        Play.start();
    }

    static int[] record() throws Exception {
        // Opening with create set to true makes the store if it is missing; record 1 is read as
        // big-endian 4-byte ints, the first byte keeping its sign and the others masked to 0 to
        // 255, so the bytes 0, 0, 0, 2 give 2.
        RecordStore store = RecordStore.openRecordStore("savedata", true);
        byte[] b = store.getRecord(1);
        store.closeRecordStore();
        // Integer division drops any trailing bytes that do not fill a whole int.
        int[] v = new int[b.length / 4];
        for (int k = 0; k < v.length; k++)
            v[k] = (b[k * 4] << 24) | (b[k * 4 + 1] & 0xff) << 16 | (b[k * 4 + 2] & 0xff) << 8 | (b[k * 4 + 3] & 0xff);
        return v;
    }

    static void toTitle() throws Exception {
        // Setting screenState to 0 runs the title setup again, which reads the settings back from
        // the store, as b_ relies on.
        Play.set("screenState", 0);
        Play.until("state", 1);
        Play.frames(3);
    }

    @Test
    public void a_helpAndAboutPageAndGoBack() throws Exception {
        // menuCursor 3 opens the help pages in state 6; left at page 0 stays at 0, and eight
        // rights stop at page 6.
        Play.set("menuCursor", 3);
        Play.fire();
        assertEquals(6, Play.state());
        Play.left();
        assertEquals(0, Play.i("titlePage"));
        for (int k = 0; k < 8; k++) Play.right();
        assertEquals(6, Play.i("titlePage"));
        Play.soft2();
        assertEquals(1, Play.state());
        // menuCursor 4 opens state 6 with subState 2, where one right turns to page 1.
        Play.set("menuCursor", 4);
        Play.fire();
        Play.right();
        assertEquals(1, Play.i("titlePage"));
        assertEquals(2, Play.i("subState"));
        Play.soft2();
        assertEquals(1, Play.state());
    }

    @Test
    public void b_titleSettingsToggleAndAreKeptInTheRecordStore() throws Exception {
        // menuCursor 2 opens the settings in state 6000; fire toggles music, and down then fire
        // toggles sound; each toggle is written at once, with off stored as 2 in record ints 1 and
        // 2.
        Play.set("menuCursor", 2);
        Play.fire();
        assertEquals(6000, Play.state());
        Play.fire();
        assertFalse((Boolean) Play.get("musicOn"));
        Play.down();
        Play.fire();
        assertFalse((Boolean) Play.get("soundOn"));
        assertEquals(2, record()[1]);
        assertEquals(2, record()[2]);
        Play.soft2();
        // a restart reads them back
        Play.set("musicOn", true);
        Play.set("soundOn", true);
        toTitle();
        assertFalse((Boolean) Play.get("musicOn"));
        assertFalse((Boolean) Play.get("soundOn"));
        Play.set("menuCursor", 2);
        Play.fire();
        Play.fire();
        // Turning music on at the title plays currentTrack 0.
        assertTrue((Boolean) Play.get("musicOn"));
        assertEquals(0, Play.i("currentTrack"));
        Play.soft2();
    }

    @Test
    public void c_newGameRunsTheIntroAndStartsInTown() throws Exception {
        // No save exists yet, so savedMap is 0.
        assertEquals(0, Play.i("savedMap"));
        Play.set("menuCursor", 0);
        Play.fire();
        assertEquals(2, Play.state());
        // loadingSteps is 0 by state 13; after 500 ms textPos is above 0, and 3000 ms skips carry
        // the game through states 13 and 14 to scene 11 in state 3.
        Play.until("state", 13);
        assertEquals(14, Play.i("loadingSteps") == 0 ? 14 : -1);
        Play.skip(500);
        Play.frames(2);
        assertTrue(Play.i("textPos") > 0);
        while (Play.state() == 13 || Play.state() == 14) {
            Play.skip(3000);
            Play.frames(1);
        }
        assertEquals(3, Play.state());
        assertEquals(11, Play.i("currentScene"));
        Play.talk();
        Play.until("state", 4);
        assertEquals(0, Play.i("mode"));
        assertEquals(29, Play.hero().tileX);
    }

    @Test
    public void d_inGameMenuStopsTimeAndItsEntriesWork() throws Exception {
        // Game time stands still while the in-game menu is open, so after 600 ms of real time
        // currentTime must have moved less than 400 ms.
        Play.soft1();
        assertTrue((Boolean) Play.get("gameMenuOpen"));
        long opened = (Long) Play.get("currentTime");
        Thread.sleep(600);
        Play.fire();
        assertFalse((Boolean) Play.get("gameMenuOpen"));
        assertTrue((Long) Play.get("currentTime") - opened < 400);
        // settings, then help, from the menu
        Play.soft1();
        // gameMenuCursor 3 opens the settings sub-menu; b_ left sound off, so this toggle turns it
        // on and stores 1.
        Play.set("gameMenuCursor", 3);
        Play.fire();
        assertEquals(1, Play.i("subMenu"));
        Play.down();
        Play.fire();
        assertTrue((Boolean) Play.get("soundOn"));
        assertEquals(1, record()[2]);
        Play.soft2();
        // Entry 4 is help; two soft2 presses leave help and then the menu.
        Play.set("gameMenuCursor", 4);
        Play.fire();
        Play.right();
        assertEquals(1, Play.i("helpIndex"));
        Play.soft2();
        Play.soft2();
        assertFalse((Boolean) Play.get("gameMenuOpen"));
        assertEquals(4, Play.state());
        // new game from the menu starts over in town
        Play.hero().money = 5;
        Play.soft1();
        Play.set("gameMenuCursor", 1);
        Play.fire();
        Play.intro();
        assertEquals(300, Play.hero().money);
    }

    @Test
    public void e_saveThenContinueRestoresTheGame() throws Exception {
        // Star opens the field menu, and four rights reach the save entry.
        Play.place(20, 10, 2);
        Play.hero().money = 777;
        Play.set("endingVariant", 4);
        Play.star();
        for (int k = 0; k < 4; k++) Play.right();
        Play.fire();
        assertEquals(1, Play.i("savedMap"));
        // 2500 ms of game time lets the save page close before star shuts the menu; money is then
        // changed to 1 so the reload can be told apart.
        Play.skip(2500);
        Play.frames(2);
        Play.star();
        Play.hero().money = 1;
        // back to the title from the in-game menu; continue is offered
        Play.soft1();
        Play.set("gameMenuCursor", 2);
        Play.fire();
        Play.until("state", 1);
        Play.frames(3);
        // With a save present, the title cursor starts at 1, and fire loads the save.
        assertEquals(1, Play.i("menuCursor"));
        Play.fire();
        Play.until("state", 4);
        Play.frames(2);
        assertEquals(20, Play.hero().tileX);
        assertEquals(10, Play.hero().tileY);
        assertEquals(777, Play.hero().money);
        assertEquals(4, Play.i("endingVariant"));
        // After the reload, spellStacks 0 and 1 together hold 6.
        assertEquals(6, ((Segment[]) Play.get("spellStacks"))[0].count + ((Segment[]) Play.get("spellStacks"))[1].count);
    }

    @Test
    public void f_pauseMenuResumesTheGame() throws Exception {
        // hideNotify is called as the platform would when the application is hidden; game time
        // then stands still until fire resumes it.
        Play.game.hideNotify();
        Play.frames(2);
        assertTrue((Boolean) Play.get("hidden"));
        long hiddenAt = (Long) Play.get("currentTime");
        Thread.sleep(500);
        Play.fire();
        assertFalse((Boolean) Play.get("hidden"));
        assertTrue((Long) Play.get("currentTime") - hiddenAt < 400);
        assertEquals(4, Play.state());
    }

    @Test
    public void g_theEndingPictureReturnsToTheTitle() throws Exception {
        // the last story scene, at the start cell once the story is at its end
        Play.set("endingVariant", 6);
        Play.place(29, 7, 3);
        Play.step(javax.microedition.lcdui.Canvas.UP);
        assertEquals(8, Play.i("currentScene"));
        Play.talk();
        // Scene 8 ends in state 11, where fire returns to the title at state 1.
        Play.until("state", 11);
        Play.fire();
        Play.until("state", 1);
    }

    @Test
    public void h_theBackKeyOnTheTitleEndsTheMidlet() throws Exception {
        // soft2 on the title ends the MIDlet; after 300 ms the current MIDlet must no longer be
        // the one Play started.
        Play.soft2();
        Thread.sleep(300);
        assertNotSame(Play.midlet, Play.current());
    }
}
