/*
 * Starts the MIDlet and reaches the title menu in state 1. With no save, the menu cursor skips
 * continue. Picking the last item ends the MIDlet and its game thread.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashesLeadToTheTitleMenuAndExitEndsTheMidlet() throws Exception {
        Play.start();
        assertEquals(1, Play.state());
        String[] items = (String[]) Play.get("mainMenuItems");
        assertEquals(6, items.length);
        // no save yet: the cursor starts on new game and skips continue going down
        assertEquals(0, Play.i("menuCursor"));
        Play.down();
        assertEquals(2, Play.i("menuCursor"));
        Play.up();
        // From 2, going up skips 1 to reach 0, then wraps to 5.
        Play.up();
        assertEquals(5, Play.i("menuCursor"));
        Play.fire();
        Thread.sleep(500);
        assertNotSame(Play.midlet, Play.current());
        assertFalse(((Thread) Play.get("gameThread")).isAlive());
    }
}
