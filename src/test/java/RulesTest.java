/*
 * Tests the canvas's rules by calling its methods directly on one canvas, built once by
 * Play.detached, with private fields read and written through Play.get and Play.set. The canvas is
 * shared, so most tests first call resetGame or a helper that does, then set only the fields the
 * rule reads. The helpers maze, blast and battle set up a board, an explosion and a fight. Key
 * input is faked by writing keysPressed directly.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on a canvas whose loop has ended. */
public class RulesTest {
    /**
     * Shared by every test, so a field one test changes is seen by the next unless it is reset.
     */
    static GameCanvas c;

    @BeforeClass
    public static void canvas() throws Exception {
        c = Play.detached();
    }

    /**
     * Writes the mask straight into keysPressed, so the rule under test sees those keys as newly
     * pressed without any pollInput.
     */
    static void keys(int mask) throws Exception {
        Play.set(c, "keysPressed", mask);
    }

    static Object get(String name) throws Exception {
        return Play.get(c, name);
    }

    @Test
    public void wrapIndexStepsClampsAndWraps() throws Exception {
        // With mask 0x1000 the index steps down. In a count of 5, index 0 wraps to 4 when wrap is
        // true and clamps at 0 when it is false, and 2 becomes 1.
        keys(0x1000);
        assertEquals(4, c.wrapIndex(0x1000, 0x2000, 0, 5, true));
        assertEquals(0, c.wrapIndex(0x1000, 0x2000, 0, 5, false));
        assertEquals(1, c.wrapIndex(0x1000, 0x2000, 2, 5, true));
        // Mask 0x2000 steps up, so 4 wraps to 0 or clamps at 4. With a count of 0, index 3 comes
        // back unchanged.
        keys(0x2000);
        assertEquals(0, c.wrapIndex(0x1000, 0x2000, 4, 5, true));
        assertEquals(4, c.wrapIndex(0x1000, 0x2000, 4, 5, false));
        assertEquals(3, c.wrapIndex(0x1000, 0x2000, 3, 0, true));
    }

    @Test
    public void pollInputLatchesAPressReleasedBetweenFrames() throws Exception {
        // Clears the pressed, held and latched keys, so the masks asserted below come only from
        // the calls that follow.
        c.clearInput();
        c.keyPressed(c.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        c.keyReleased(c.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        // The press and the release both come before this poll, yet the latch still reports FIRE
        // once, as 0x4000, and is then emptied.
        c.pollInput();
        assertEquals(0x4000, get("keysPressed"));
        assertEquals(0, get("latchedKey"));
        c.pollInput();
        assertEquals(0, get("keysPressed"));
        // a held key is new on one frame only, and stays in keysHeld
        c.keyPressed(c.getKeyCode(javax.microedition.lcdui.Canvas.LEFT));
        c.pollInput();
        c.pollInput();
        assertEquals(0, get("keysPressed"));
        assertEquals(0x400, get("keysHeld"));
        c.keyReleased(c.getKeyCode(javax.microedition.lcdui.Canvas.LEFT));
        c.pollInput();
        c.pollInput();
        assertEquals(0, get("keysHeld"));
    }

    @Test
    public void saveGameAndLoadGameRoundTrip() throws Exception {
        c.resetGame();
        Monster[] p = (Monster[]) get("players");
        p[0].tileX = 12;
        p[0].tileY = 9;
        p[0].money = 4321;
        // Five billion is beyond the int range, so this checks that exp is saved and loaded as a
        // full long.
        p[0].exp = 5000000000L;
        p[1].life = 17;
        c.addCard(7);
        Play.set(c, "mode", 2);
        Play.set(c, "endingVariant", 5);
        Play.set(c, "playerCount", 2);
        c.saveGame(true, false);
        // Resetting the game and clearing mode before the load means the values read afterwards
        // must come from the store.
        c.resetGame();
        Play.set(c, "mode", 0);
        c.loadGame(true);
        p = (Monster[]) get("players");
        assertEquals(1, get("savedMap"));
        assertEquals(2, get("mode"));
        assertEquals(5, get("endingVariant"));
        assertEquals(2, get("playerCount"));
        assertEquals(12, p[0].tileX);
        assertEquals(9, p[0].tileY);
        assertEquals(4321, p[0].money);
        assertEquals(5000000000L, p[0].exp);
        assertEquals(17, p[1].life);
        // attack was never set here, yet it reads 20 after the load. The spell counts (5 and 1),
        // the first equip slot (4) and the 40-row board for mode 2 also come back.
        assertEquals(20, p[0].attack);
        assertEquals(1, get("handCardCount"));
        assertEquals(7, ((Card[]) get("handCards"))[0].index);
        assertEquals(5, c.getSpellCount(4));
        assertEquals(1, c.getSpellCount(6));
        assertEquals(4, ((Card[]) get("equipSlots"))[0].index);
        assertEquals(40, ((int[][]) get("board")).length);
    }

    @Test
    public void anEmptyRecordStoreMeansNoSave() throws Exception {
        // Deletes the store and ignores the error when there is none, so the load below finds no
        // saved data.
        try {
            RecordStore.deleteRecordStore("savedata");
        } catch (Exception e) {
        }
        Play.set(c, "savedMap", 0);
        Play.set(c, "musicOn", false);
        // Finding no save, loadGame(false) leaves savedMap and musicOn as they were set. The
        // asserts after it show that the store now exists, holding one record of 400 bytes.
        c.loadGame(false);
        assertEquals(0, get("savedMap"));
        assertEquals(false, get("musicOn"));
        RecordStore store = RecordStore.openRecordStore("savedata", false);
        assertEquals(1, store.getNumRecords());
        assertEquals(400, store.getRecordSize(1));
        store.closeRecordStore();
    }

    /** The maze board with the hero far from (x, y). */
    static int[][] maze() throws Exception {
        // Mode 1 with an empty 20 by 20 board and map, no walkers and no pickups, so only the
        // blocks a test places can stop a move or a ray.
        c.resetGame();
        Play.set(c, "mode", 1);
        int[][] board = new int[20][20];
        Play.set(c, "board", board);
        Play.set(c, "mapData", new int[20][20]);
        Play.set(c, "walkerCount", 0);
        Play.set(c, "pickupCount", 0);
        Monster hero = ((Monster[]) get("players"))[0];
        // At 16 pixels a cell this puts the hero on cell (15, 15).
        hero.pixelX = 15 * 16;
        hero.pixelY = 15 * 16;
        return board;
    }

    static int[] blast(int x, int y) throws Exception {
        Play.set(c, "blastX", x);
        Play.set(c, "blastY", y);
        // Phase 2 with 3001 ms between stateStartTime and currentTime. The test expects one
        // updateBlast to move it to phase 3 and fill blastReach.
        Play.set(c, "blastPhase", 2);
        Play.set(c, "stateStartTime", 0L);
        Play.set(c, "currentTime", 3001L);
        c.updateBlast();
        return (int[]) get("blastReach");
    }

    @Test
    public void blastRaysRunBlastRangeCellsAndStopAtTheFirstBlock() throws Exception {
        int[][] board = maze();
        // The board is indexed [row][column]. These blocks sit right of the bomb at distance 1,
        // left at distance 2 and above at distance 1. Each ray's reach counts the blocking cell,
        // and an open ray runs the full blastRange.
        board[5][6] = 1;
        board[5][3] = 1;
        board[4][5] = 1;
        Play.set(c, "blastRange", 2);
        int[] rays = blast(5, 5);
        assertEquals(3, get("blastPhase"));
        assertEquals(2, rays[0]); // down: open
        assertEquals(1, rays[1]); // right: the block next to the bomb
        assertEquals(2, rays[2]); // left: the block two cells away
        assertEquals(1, rays[3]); // up
        Play.set(c, "blastRange", 3);
        // From corner (0, 0) the left and up rays leave the board at once and reach 0, while down
        // and right run all 3 cells.
        rays = blast(0, 0);
        assertEquals(0, rays[2]);
        assertEquals(0, rays[3]);
        assertEquals(3, rays[0]);
        assertEquals(3, rays[1]);
    }

    @Test
    public void canPlayerMoveStopsAtTheMapEdgesAndBlocks() throws Exception {
        int[][] board = maze();
        Monster hero = ((Monster[]) get("players"))[0];
        // eventPending is set to true before each call, and the last assert shows that a call
        // leaves it false.
        Play.set(c, "eventPending", true);
        // Facing 1 moves right and facing 2 moves left. A hero already on the last column, or at x
        // -4 past the left edge, is refused.
        hero.facing = 1;
        hero.pixelX = 19 * 16 + 4;
        hero.pixelY = 5 * 16;
        assertFalse(c.canPlayerMove());
        Play.set(c, "eventPending", true);
        hero.facing = 2;
        hero.pixelX = -4;
        assertFalse(c.canPlayerMove());
        Play.set(c, "eventPending", true);
        hero.facing = 0;
        hero.pixelX = 5 * 16;
        hero.pixelY = 18 * 16 + 4; // the footprint would leave the bottom row
        assertFalse(c.canPlayerMove());
        Play.set(c, "eventPending", true);
        hero.pixelY = 5 * 16 + 4;
        assertTrue(c.canPlayerMove());
        // With the hero at y 84, a block at row 7, column 5 refuses the downward move that passed
        // just above.
        board[7][5] = 1;
        assertFalse(c.canPlayerMove());
        assertEquals(false, get("eventPending"));
    }

    /** A battle of the hero against two enemies of the given base (hp) and evasion (speed). */
    static Unit[] battle(int hp, int speed) throws Exception {
        c.resetGame();
        Unit[] f = (Unit[]) get("fighters");
        // Both enemies are built from this one table, whose third and fourth entries carry the hp
        // and speed arguments.
        int[] table = {0, 10, hp, speed, 0, 0};
        f[0] = new Unit(0, table, 0);
        f[1] = new Unit(0, table, 0);
        Play.set(c, "enemyCount", 2);
        Play.set(c, "actorIndex", 0);
        Play.set(c, "summoned", false);
        Play.set(c, "targetIndex", -1);
        int[] types = (int[]) get("heroActions");
        types[0] = 0;
        types[1] = 0;
        return f;
    }

    @Test
    public void calculateDamageBranches() throws Exception {
        battle(20, 0);
        Monster hero = ((Monster[]) get("players"))[0];
        hero.attack = 100; // 100 - 20 * 3 / 2 = 70: 60 to 70
        int d = c.calculateDamage(0);
        assertTrue(d >= 60 && d <= 70);
        hero.attack = 35; // 5: as it is
        assertEquals(5, c.calculateDamage(0));
        hero.attack = 0; // below 1: 5 to 10
        d = c.calculateDamage(0);
        assertTrue(d >= 5 && d <= 10);
        d = c.calculateDamage(3); // no case: the same fallback
        assertTrue(d >= 5 && d <= 10);
        // the second character's earth spell costs half its life first
        Monster second = ((Monster[]) get("players"))[1];
        Play.set(c, "actorIndex", 1);
        ((int[]) get("heroActions"))[3] = 0;
        second.life = 41;
        // 41 halved with integer division leaves 20.
        c.calculateDamage(7);
        assertEquals(20, second.life);
        // an enemy never hits a hero whose evasion is capped at 1000
        Play.set(c, "actorIndex", 2);
        int[] plans = (int[]) get("enemyActions");
        plans[1] = 0;
        hero.evasion = 5000;
        // The cap is written back to the hero, so evasion reads 1000 after the call.
        assertEquals(0, c.calculateDamage(9));
        assertEquals(1000, hero.evasion);
        // an enemy evades with speed * 3 / 2 percent
        battle(0, 700);
        // Speed 700 gives 700 * 3 / 2 = 1050 percent, so the enemy always evades and the damage is
        // 0.
        assertEquals(0, c.calculateDamage(0));
    }

    @Test
    public void applyDamageTellsWhoFell() throws Exception {
        Unit[] f = battle(20, 0);
        Play.set(c, "damage", 10);
        // Enemies built from base 20 start with 40 life here, so 10 damage leaves 30, and 0 means
        // no one fell.
        assertEquals(0, c.applyDamage());
        assertEquals(30, f[0].life);
        Play.set(c, "damage", 100);
        // 100 damage stops life at 0 rather than going negative, and 1 means the target fell while
        // another enemy still stands.
        assertEquals(1, c.applyDamage());
        assertEquals(0, f[0].life);
        ((int[]) get("heroActions"))[1] = 1;
        assertEquals(2, c.applyDamage());
        battle(20, 0);
        Play.set(c, "enemyCount", 1);
        Play.set(c, "damage", 100);
        // With only one enemy, its fall returns 2.
        assertEquals(2, c.applyDamage());
        // enemies: the second character falling is 1, the hero falling is 3
        Monster[] p = (Monster[]) get("players");
        // Actor 3 is an enemy. Its plan in enemyActions[3] aims at the second character when it is
        // 1 and at the hero when it is 0.
        Play.set(c, "actorIndex", 3);
        int[] plans = (int[]) get("enemyActions");
        plans[3] = 1;
        assertEquals(1, c.applyDamage());
        assertEquals(0, p[1].life);
        plans[3] = 0;
        Play.set(c, "damage", 5);
        assertEquals(0, c.applyDamage());
        // The hero has 60 life here, so 5 damage leaves 55.
        assertEquals(55, p[0].life);
        Play.set(c, "damage", 100);
        assertEquals(3, c.applyDamage());
        // the summon strikes its target and hands the turn back
        f = battle(20, 0);
        // targetIndex 1 makes the summon hit the second enemy. Afterwards actorIndex drops from 2
        // to 1.
        Play.set(c, "summoned", true);
        Play.set(c, "targetIndex", 1);
        Play.set(c, "actorIndex", 2);
        Play.set(c, "damage", 100);
        assertEquals(1, c.applyDamage());
        assertEquals(0, f[1].life);
        assertEquals(1, get("actorIndex"));
        assertEquals(-1, get("targetIndex"));
    }

    @Test
    public void playerLevelUpRaisesOneLevelAtTheThreshold() throws Exception {
        c.resetGame();
        Monster hero = ((Monster[]) get("players"))[0];
        // 99 stays below the threshold. 1000 passes it, yet one call raises only one level, and
        // the next threshold becomes 1150.
        hero.exp = 99;
        c.playerLevelUp();
        assertEquals(1, hero.level);
        hero.exp = 1000;
        c.playerLevelUp();
        assertEquals(2, hero.level);
        assertEquals(32, hero.constitution);
        assertEquals(64, hero.life);
        assertEquals(12, hero.strength);
        assertEquals(56, hero.spirit);
        assertEquals(84, hero.evasion);
        assertEquals(1150, hero.nextExp);
        // Level 50 does not rise even with 5000 exp.
        hero.level = 50;
        hero.exp = 5000;
        c.playerLevelUp();
        assertEquals(50, hero.level);
    }

    @Test
    public void everySceneStartsAfterATerminatorAndRunsToItsEnd() throws Exception {
        int[] starts = (int[]) get("sceneStarts");
        int[] script = (int[]) get("scriptData");
        assertEquals(0, starts[0]);
        // Each scene start after the first must directly follow a 0xFFE0 word, which ends the
        // scene before it.
        for (int k = 1; k < starts.length; k++) assertEquals(0xFFE0, script[starts[k] - 1]);
        c.resetGame();
        Monster[] p = (Monster[]) get("players");
        // All scenes run in order on one reset game, so the checks after the loop see what the
        // scenes left behind. Setting life to 1 and recording money lets scenes 9 and 10 show a
        // heal to 60 and a gain of 1000.
        for (int scene = 0; scene < starts.length; scene++) {
            p[0].life = 1;
            int money = p[0].money;
            c.loadScene(scene);
            // No pollInput runs here, so mask 0x4000 stays pressed through every step and answers
            // each wait in the script.
            keys(0x4000);
            int k = 0;
            while (!c.stepScript()) assertTrue("scene " + scene, ++k < 100);
            // A finished scene rests on the terminator before the next start, or on the last word
            // for the final scene.
            assertEquals(starts.length == scene + 1 ? script.length - 1 : starts[scene + 1] - 1, get("scriptPos"));
            if (scene == 3) assertArrayEquals(new int[] {0, -1}, (int[]) get("enemyKinds"));
            if (scene == 4) assertEquals(2, get("playerCount"));
            if (scene == 9) assertEquals(60, p[0].life);
            if (scene == 10) assertEquals(money + 1000, p[0].money);
        }
        assertEquals(0, p[0].facing); // 1002 in scene 6
        assertEquals(7, get("endingVariant")); // 3000 7 in scene 8
        assertEquals(4, get("nextState"));
    }

    @Test
    public void typeDialogueLineBreaksAtAtNAndWaitsAtAtP() throws Exception {
        c.loadScene(0);
        String[] lines = (String[]) get("lines");
        keys(0);
        // @n moves to the next line and @P pauses the text, so one call shows ab and cd and holds
        // ef back.
        assertFalse(c.typeDialogueLine("ab@ncd@Pef"));
        assertEquals("ab", lines[0]);
        assertEquals("cd", lines[1]);
        // Mask 0x10 passes the pause and clears the lines.
        keys(0x10);
        assertFalse(c.typeDialogueLine("ab@ncd@Pef"));
        assertEquals("", lines[0]);
        keys(0);
        assertFalse(c.typeDialogueLine("ab@ncd@Pef"));
        assertEquals("ef", lines[0]);
        assertFalse(c.typeDialogueLine("ab@ncd@Pef"));
        // At the end of the text, calls with no key keep returning false. Mask 0x20000 ends the
        // text, clearing the line and setting charIndex back to 0.
        keys(0x20000);
        assertTrue(c.typeDialogueLine("ab@ncd@Pef"));
        assertEquals("", lines[0]);
        assertEquals(0, get("charIndex"));
    }

    @Test
    public void checkEventZonesNeedsModeCellFacingAndStory() throws Exception {
        c.resetGame();
        Monster hero = ((Monster[]) get("players"))[0];
        // Each check starts from screenState 4, so a change to 7 shows that the zone fired.
        Play.set(c, "screenState", 4);
        Play.set(c, "mode", 0);
        hero.tileX = 38;
        hero.tileY = 11;
        hero.facing = 0;
        c.checkEventZones();
        assertEquals(4, get("screenState"));
        // Cell (38, 11) in mode 0 fires only when facing 1. It sets mode 2 with start tile (1, 14)
        // and camera (0, 7).
        hero.facing = 1;
        c.checkEventZones();
        assertEquals(7, get("screenState"));
        assertEquals(2, get("mode"));
        assertArrayEquals(new int[] {1, 14}, (int[]) get("startTile"));
        assertArrayEquals(new int[] {0, 7}, (int[]) get("cameraStart"));
        // forest to maze only while the story is at 1
        Play.set(c, "screenState", 4);
        // Mode is still 2 from the zone above, as this cell needs.
        hero.tileX = 40;
        hero.tileY = 4;
        hero.facing = 3;
        Play.set(c, "endingVariant", 2);
        c.checkEventZones();
        assertEquals(4, get("screenState"));
        Play.set(c, "endingVariant", 1);
        c.checkEventZones();
        assertEquals(1, get("mode"));
        // the maze's exit takes any facing
        Play.set(c, "screenState", 4);
        // This zone fires with facing 2 and sets endingVariant to 2, so the forest zone above no
        // longer fires.
        hero.tileX = 19;
        hero.tileY = 14;
        hero.facing = 2;
        c.checkEventZones();
        assertEquals(2, get("mode"));
        assertEquals(2, get("endingVariant"));
    }

    @Test
    public void useSelectedSlotSwapsEachKindIntoItsOwnSlot() throws Exception {
        c.resetGame();
        // Each card kind goes into its own one of the four equip slots, and the card that was
        // there goes back into the hand.
        Card[] deck = (Card[]) get("equipSlots");
        Card[] hand = (Card[]) get("handCards");
        int[] kinds = {7, 15, 3, 11};
        for (int k = 0; k < 4; k++) c.addCard(kinds[k]);
        for (int k = 0; k < 4; k++) {
            Play.set(c, "menuCol", k);
            // menuCol k picks hand card k. Using it swaps that card with the one in its slot, so
            // the hand keeps its length and order.
            c.useSelectedSlot(false);
        }
        // the second character's slots stay while it is not in the party
        assertEquals(7, deck[0].index);
        assertEquals(15, deck[1].index);
        assertEquals(0, deck[2].index);
        // Kinds 3 and 11 stay in the hand while playerCount is 1, so slots 2 and 3 keep 0 and 8.
        assertEquals(8, deck[3].index);
        assertEquals(4, hand[0].index);
        Play.set(c, "playerCount", 2);
        for (int k = 2; k < 4; k++) {
            Play.set(c, "menuCol", k);
            c.useSelectedSlot(false);
        }
        assertEquals(3, deck[2].index);
        assertEquals(11, deck[3].index);
        // in battle (end) cards stay, and the healing spell still works
        Play.set(c, "menuCol", 0);
        // useSelectedSlot(true) leaves the equip slots alone, so deck[0] keeps 7.
        c.useSelectedSlot(true);
        assertEquals(7, deck[0].index);
        Monster hero = ((Monster[]) get("players"))[0];
        hero.life = 3;
        Play.set(c, "menuCol", 5); // 4 cards, then spell stacks 4 and 6
        // The second spell stack holds one of spell 6. Using it raises the hero from 3 to 60 life
        // and empties the stack.
        c.useSelectedSlot(true);
        assertEquals(60, hero.life);
        assertEquals(0, c.getSpellCount(6));
        // With the slots holding 7, 15, 3 and 11, calPlayerStats gives an equipAttack of 45.
        c.calPlayerStats();
        assertEquals(45, hero.equipAttack);
    }
}
