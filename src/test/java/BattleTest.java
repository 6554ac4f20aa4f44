/*
 * Drives forest battles from start to finish through Play. The class setup walks a new game into
 * the forest once. Each test then either meets enemies by walking or forces an encounter with
 * fight, and steps the battle with fire, soft2 and Play.round while reading GameCanvas fields by
 * reflection. The tests run in name order on one shared game, so each must leave the hero in the
 * field at state 4. won() finishes any battle a test leaves in state 9, and healed() refills both
 * party members first. The boss tests depend on the story values that earlier steps of the same
 * game have set.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles in the forest: update states 8-10 and drawScreen state 9. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Starts the emulator and walks a new game into the forest once for the whole class, so every
     * test begins in the forest field.
     */
    @BeforeClass
    public static void forest() throws Exception {
        Play.start();
        Play.forest();
    }

    /**
     * Full life is constitution times two, the same measure that c_ and g_ compare against; index
     * 1 is refilled even while playerCount is 1.
     */
    @Before
    public void healed() throws Exception {
        Monster[] p = (Monster[]) Play.get("players");
        p[0].life = p[0].constitution * 2;
        p[1].life = p[1].constitution * 2;
    }

    /** Wins a battle a test leaves running, back to the field. */
    @After
    public void won() throws Exception {
        // Winning a battle left open and waiting for state 4 lets the next test place the hero
        // again; playerCount goes back to 1 because b_ raises it to 2.
        if (Play.state() == 9) {
            Play.winBattle();
            Play.until("state", 4);
        }
        Play.set("playerCount", 1);
    }

    static Unit[] enemies() throws Exception {
        return (Unit[]) Play.get("fighters");
    }

    static int sub() throws Exception {
        return Play.i("subState");
    }

    /** Sets the encounter as checkTriggers does and waits for the command menu. */
    static void fight(int first, int second) throws Exception {
        // The hero is placed first so the battle starts from a known field position; the one-enemy
        // fights below pass -1 as the second kind.
        Play.place(20, 20, 0);
        int[] vars = (int[]) Play.get("enemyKinds");
        vars[0] = first;
        vars[1] = second;
        // Setting screenState to 8 starts the encounter at once without the step counter; the
        // waits then pass into state 9 and return at subState 1, the command menu.
        Play.set("screenState", 8);
        Play.until("state", 9);
        Play.until("subState", 1);
    }

    @Test
    public void a_walkingInTheForestMeetsEnemies() throws Exception {
        Play.place(20, 20, 0);
        // encounterSteps is forced to 15 before each step so an encounter comes quickly; down and
        // up alternate to keep the hero near (20, 20), and the loop stops as soon as the state
        // leaves 4.
        for (int k = 0; k < 40 && Play.state() == 4; k++) {
            Play.set("encounterSteps", 15);
            Play.step(k % 2 == 0 ? Canvas.DOWN : Canvas.UP);
        }
        Play.until("state", 9);
        // The number of enemies met varies, but it must be one or two.
        int n = Play.i("enemyCount");
        assertTrue(n == 1 || n == 2);
        // Entering battle switches currentTrack to 1, drops the field board to null and loads a
        // mapData of 13 rows.
        assertEquals(1, Play.i("currentTrack"));
        assertNull(Play.get("board"));
        assertEquals(13, ((int[][]) Play.get("mapData")).length);
        // win it to go on
        Play.winBattle();
        Play.until("state", 4);
        assertEquals(2, Play.i("mode"));
    }

    @Test
    public void b_commandsTargetsSpellsAndTheSecondCharacter() throws Exception {
        // Two characters make both the target choice and the second character's turn appear.
        Play.set("playerCount", 2);
        fight(1, 2);
        // attack, then the target choice while two enemies stand
        Play.fire();
        // With two enemies standing, fire on the attack command opens subState 9; right moves to
        // the second enemy and fire stores 1 in heroActions[1].
        assertEquals(9, sub());
        Play.right();
        Play.fire();
        assertEquals(1, ((int[]) Play.get("heroActions"))[1]);
        // the second character's turn: its spell list
        assertEquals(1, Play.i("actorIndex"));
        assertEquals(1, sub());
        // Two rights reach the second character's spell entry, which opens subState 2; fire there
        // stores 5 in heroActions[2].
        Play.right();
        Play.right();
        Play.fire();
        assertEquals(2, sub());
        Play.fire();
        assertEquals(5, ((int[]) Play.get("heroActions"))[2]);
        // Called by hand to end this fight; it also sets playerCount back to 1, so the hero acts
        // alone in the next fight.
        won();
        // the hero's spell list skips what it has none of and spends a fire charm
        for (int id = 0; id < 4; id++)
            while (id != 1 && Play.game.getSpellCount(id) > 0) Play.game.consumeSpell(id);
        // Spells 0, 2 and 3 were used up just above, so the list opened by two rights puts
        // battleCursor at 3; fire there takes one of spell 4 and stores 4 in heroActions[0].
        fight(1, -1);
        Play.right();
        Play.right();
        Play.fire();
        assertEquals(2, sub());
        assertEquals(3, Play.i("battleCursor"));
        int charms = Play.game.getSpellCount(4);
        Play.fire();
        assertEquals(charms - 1, Play.game.getSpellCount(4));
        assertEquals(4, ((int[]) Play.get("heroActions"))[0]);
    }

    @Test
    public void c_aRoundDealsDamageBothWays() throws Exception {
        fight(2, -1);
        Monster hero = Play.hero();
        int life = enemies()[0].life;
        // An attack may miss, so up to five rounds are tried until the enemy's life drops.
        for (int k = 0; k < 5 && enemies()[0].life == life; k++) Play.round();
        assertTrue(enemies()[0].life < life);
        // The enemy is reset to 1000 life before each round so it survives to strike back; the
        // battle must still be running in state 9 at the end.
        for (int k = 0; k < 10 && hero.life == hero.constitution * 2; k++) {
            enemies()[0].life = 1000;
            Play.round();
        }
        assertTrue(hero.life < hero.constitution * 2);
        assertEquals(9, Play.state());
    }

    @Test
    public void d_victoryGivesMoneyExperienceAndSpells() throws Exception {
        fight(1, -1);
        Monster hero = Play.hero();
        int money = hero.money;
        long exp = hero.exp;
        int[] spells = new int[7];
        for (int k = 0; k < 7; k++) spells[k] = Play.game.getSpellCount(k);
        // With the enemy at 1 life, rounds run until subState 12, the reward box that round and
        // winBattle also treat as the end.
        enemies()[0].life = 1;
        while (Play.state() == 9 && sub() != 12) Play.round();
        assertEquals(12, sub());
        // Money and experience rise by exactly the defeated enemy's own gold and exp fields.
        assertEquals(money + enemies()[0].gold, hero.money);
        assertEquals(exp + enemies()[0].exp, hero.exp);
        // rewards[2] holds the id of the spell won, and its count must be one above the snapshot
        // taken before the fight.
        int won = ((int[]) Play.get("rewards"))[2];
        assertEquals(spells[won] + 1, Play.game.getSpellCount(won));
        Play.fire();
        Play.until("state", 4);
        assertEquals(2, Play.i("mode"));
    }

    @Test
    public void e_theFirstBossFightMovesTheStoryOn() throws Exception {
        // With endingVariant 2, facing up at (43, 9) is enough to start scene 3 without a step.
        Play.set("endingVariant", 2);
        Play.place(43, 9, 3);
        Play.until("state", 3);
        assertEquals(3, Play.i("currentScene"));
        Play.talk();
        Play.until("state", 9);
        // Talking through scene 3 leads into the boss battle; after the win, scene 4 sets
        // endingVariant to 4 and raises playerCount to 2, which the @After hook resets.
        assertEquals(-10, enemies()[0].exp);
        Play.winBattle();
        assertEquals(0, ((int[]) Play.get("rewards"))[1]);
        Play.until("state", 3);
        assertEquals(4, Play.i("currentScene"));
        Play.talk();
        Play.until("state", 4);
        assertEquals(4, Play.i("endingVariant"));
        assertEquals(2, Play.i("playerCount"));
    }

    @Test
    public void f_theSecondBossFightLeadsToTheEnding() throws Exception {
        // The second boss is met in town, so the hero first leaves by the forest's west zone at
        // (1, 14); endingVariant is set to 5 after the town loads.
        Play.place(37, 12, 2);
        Play.step(Canvas.LEFT); // the zone back to the town's east road is at tileX 0 in the forest
        Play.place(1, 14, 2);
        Play.step(Canvas.LEFT);
        Play.until("mode", 0);
        Play.until("state", 4);
        Play.set("endingVariant", 5);
        Play.place(9, 9, 3);
        Play.step(Canvas.UP);
        Play.until("state", 3);
        assertEquals(7, Play.i("currentScene"));
        Play.talk();
        Play.until("state", 9);
        assertEquals(-20, enemies()[0].exp);
        Play.winBattle();
        Play.until("state", 4);
        // Winning moves endingVariant from 5 to 6, the value MenuTest uses for the last scene.
        assertEquals(6, Play.i("endingVariant"));
    }

    @Test
    public void g_defeatShowsGameOverAndReturnsToTheTitle() throws Exception {
        // Each pass puts the hero at 1 life and the enemy at 1000, so any hit ends the party and
        // the enemy cannot fall; state 11 follows, and fire there returns to the title at state 1.
        fight(3, -1);
        Play.hero().life = 1;
        Play.set("playerCount", 1);
        for (int k = 0; k < 10 && Play.state() == 9; k++) {
            enemies()[0].life = 1000;
            Play.hero().life = 1;
            Play.round();
        }
        assertEquals(11, Play.state());
        Play.fire();
        Play.until("state", 1);
    }
}
