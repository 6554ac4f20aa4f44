/*
 * Test driver shared by every test class. start launches the onmyoji MIDlet once in
 * MicroEmulator's headless launcher. The other helpers reach the running GameCanvas only through
 * reflection on its declared fields and through its keyPressed and keyReleased calls. Because the
 * game runs on its own thread, every helper waits: until polls a field for up to 20 s, frames
 * waits for currentTime to change, and press lets two frames pass after both the press and the
 * release. skip hurries timed game steps by lowering timeOffset instead of sleeping, and newGame,
 * town, forest, round and winBattle chain these steps.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless launcher, presses keys on its
 * canvas and reads or sets GameCanvas fields by reflection. Each test class runs in its own JVM.
 */
class Play {
    /**
     * Set by start; both stay null until then and are reused by every later call.
     */
    static onmyoji midlet;
    static GameCanvas game;

    /** Starts the emulator once per JVM and waits for the title menu (state 1). */
    static void start() throws Exception {
        // Repeated calls return at once, so every class setup and detached can call start.
        if (midlet != null) return;
        System.setProperty("java.awt.headless", "true");
        // Records are kept in memory, so each JVM begins with an empty record store; MenuTest's
        // savedMap of 0 depends on this.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "onmyoji"});
        // Waits up to 20 s of real time for the onmyoji MIDlet to become current.
        long end = System.currentTimeMillis() + 20000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof onmyoji) && System.currentTimeMillis() < end) Thread.sleep(20);
        midlet = (onmyoji) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
        // State -1 comes first; 8000 ms of skipped game time then carries the opening screens on
        // to the title at state 1.
        until("state", -1);
        skip(8000);
        until("state", 1);
    }

    /** From the title menu: new game, through the intro and the controls scene, into the town. */
    static void newGame() throws Exception {
        set("menuCursor", 0);
        fire();
        intro();
    }

    /** After a new game is chosen: the loading bar, the intro text and the controls scene. */
    static void intro() throws Exception {
        // Skips of 3000 ms and one frame repeat until a scene runs in state 3, and that scene is
        // then talked through.
        until("state", 13);
        while (state() != 3) {
            skip(3000);
            frames(1);
        }
        talk();
        until("state", 4);
    }

    /** Presses confirm at each line and menu of the running scene (state 3) until it is over. */
    static void talk() throws Exception {
        // The opcode at scriptPos decides each pass: 2000 or 2001 waits for confirm, so fire is
        // pressed, while anything else needs only a frame; 200 passes are the limit.
        int[] script = (int[]) get("scriptData");
        for (int k = 0; k < 200 && state() == 3; k++) {
            int code = script[i("scriptPos")];
            if (code == 2000 || code == 2001) fire();
            else frames(1);
        }
    }

    /** New game and its first scene, on the first step in town. */
    static void town() throws Exception {
        newGame();
        step(Canvas.DOWN);
        talk();
        frames(8);
    }

    /** The town, then the forest through the zone of eventZones row 0. */
    static void forest() throws Exception {
        town();
        // Facing 1 at (37, 11), a step right enters the zone, and the waits end in mode 2 at state
        // 4.
        place(37, 11, 1);
        step(Canvas.RIGHT);
        until("mode", 2);
        until("state", 4);
    }

    /** Plain attacks for each character, on the first enemy standing, until the round ends. */
    static void round() throws Exception {
        // Each pass presses fire at the command menu or target choice, backs out of lists with
        // soft2, or waits a frame. It stops when the battle ends, at the reward box (subState 12),
        // or when the command menu is back with actor 0 after more than five passes, which is a
        // full round; 400 passes are the limit.
        for (int k = 0; k < 400; k++) {
            int sub = i("subState");
            if (state() != 9 || sub == 12) return;
            if (sub == 1 || sub == 9) fire();
            else if (sub == 2 || sub == 13) soft2(); // back from a list to the commands
            else frames(1);
            if (k > 5 && i("subState") == 1 && i("actorIndex") == 0) return;
        }
    }

    /** Wins the running battle, the enemies at 1 life and no evasion, then closes the reward box. */
    static void winBattle() throws Exception {
        // On every pass both enemies are capped at 1 life with speed 0 and the hero is healed,
        // since a round may change them; slot 1 is written even in one-enemy fights, and the last
        // fire closes the reward box.
        Unit[] enemies = (Unit[]) get("fighters");
        Monster[] party = (Monster[]) get("players");
        for (int k = 0; k < 30 && state() == 9 && i("subState") != 12; k++) {
            enemies[0].life = Math.min(enemies[0].life, 1);
            enemies[1].life = Math.min(enemies[1].life, 1);
            enemies[0].speed = 0;
            enemies[1].speed = 0;
            party[0].life = party[0].constitution * 2;
            round();
        }
        fire();
    }

    static Monster hero() throws Exception {
        return ((Monster[]) get("players"))[0];
    }

    /** Puts the hero on tile (tileX, tileY) facing dir, with the camera around it. */
    static void place(int tileX, int tileY, int dir) throws Exception {
        // The pixel position is the tile times 16. The camera goes five tiles up and left of the
        // hero, clamped between 0 and board size minus view size, so tileX 3 gives max(0, -2) = 0;
        // dirty and two frames make the game draw the new view.
        Monster p = hero();
        int[][] board = (int[][]) get("board");
        p.tileX = tileX;
        p.tileY = tileY;
        p.pixelX = tileX * 16;
        p.pixelY = tileY * 16;
        p.facing = dir;
        set("cameraX", Math.max(0, Math.min(tileX - 5, board[0].length - i("viewCols"))));
        set("cameraY", Math.max(0, Math.min(tileY - 5, board.length - i("viewRows"))));
        set("dirty", true);
        frames(2);
    }

    /** One walking step: a press of the arrow, then the frames the step takes. */
    static void step(int gameAction) throws Exception {
        // press already waits four frames; eight more let the walk finish.
        action(gameAction);
        frames(8);
    }

    static MIDlet current() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Field field(String name) throws Exception {
        // getDeclaredField finds only fields declared on GameCanvas itself, including private ones
        // once setAccessible is called; inherited fields are not found.
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(game);
    }

    static Object get(GameCanvas canvas, String name) throws Exception {
        return field(name).get(canvas);
    }

    static void set(GameCanvas canvas, String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    /**
     * A second canvas for the rules that the running game's loop would race: its loop is ended
     * once the screen is set up, so only the test calls its methods.
     */
    static GameCanvas detached() throws Exception {
        start();
        // Building the canvas starts its own gameThread. The empty handler keeps that thread's
        // exceptions quiet. Once loading is over, running set to false ends the loop, and join
        // waits for it.
        GameCanvas canvas = new GameCanvas(null);
        Thread loop = (Thread) get(canvas, "gameThread");
        loop.setUncaughtExceptionHandler((t, e) -> { });
        while ((Boolean) get(canvas, "loading")) Thread.sleep(5);
        set(canvas, "running", false);
        loop.join();
        return canvas;
    }

    static int i(String name) throws Exception {
        // Reads any numeric field and narrows longs to int.
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(game, value);
    }

    /** Moves game time on by ms, as if that much time had passed. */
    static void skip(long ms) throws Exception {
        set("timeOffset", (Long) get("timeOffset") - ms);
    }

    static int state() throws Exception {
        return i("screenState");
    }

    /** Waits until the int field reaches the value (state means screenState). */
    static void until(String name, int value) throws Exception {
        // "state" stands for screenState; after 20 s of real time an AssertionError reports the
        // field's actual value.
        String f = name.equals("state") ? "screenState" : name;
        long end = System.currentTimeMillis() + 20000;
        while (i(f) != value) {
            if (System.currentTimeMillis() > end) throw new AssertionError(f + " is " + i(f) + ", not " + value);
            Thread.sleep(10);
        }
    }

    /** Waits for n more game frames (each frame sets a new currentTime) while the game runs. */
    static void frames(int n) throws Exception {
        // A frame counts as done when currentTime changes; the wait ends early if the game thread
        // has died, and each frame waits at most 20 s.
        Thread loop = (Thread) get("gameThread");
        for (int k = 0; k < n && loop.isAlive(); k++) {
            Object t = get("currentTime");
            long end = System.currentTimeMillis() + 20000;
            while (t.equals(get("currentTime")) && loop.isAlive() && System.currentTimeMillis() < end) Thread.sleep(2);
        }
    }

    /** Presses and releases a raw key code; the game sees it on its next frame. */
    static void press(int keyCode) throws Exception {
        // Two frames after the press let the game read the key before it is released.
        game.keyPressed(keyCode);
        frames(2);
        game.keyReleased(keyCode);
        frames(2);
    }

    static void action(int gameAction) throws Exception {
        // getKeyCode turns the Canvas game action into the device key code that keyPressed
        // expects.
        press(game.getKeyCode(gameAction));
    }

    static void up() throws Exception { action(Canvas.UP); }
    static void down() throws Exception { action(Canvas.DOWN); }
    static void left() throws Exception { action(Canvas.LEFT); }
    static void right() throws Exception { action(Canvas.RIGHT); }
    static void fire() throws Exception { action(Canvas.FIRE); }
    /**
     * The soft keys have no game action, so their raw key codes are pressed directly.
     */
    static void soft1() throws Exception { press(-6); }
    static void soft2() throws Exception { press(-7); }
    static void star() throws Exception { press(Canvas.KEY_STAR); }
}
