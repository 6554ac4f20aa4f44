/*
 * Starts the game as a MIDlet: the constructor creates a GameCanvas given this MIDlet, startApp
 * makes it the current screen, and pauseApp forwards to its pauseGame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class onmyoji extends MIDlet {
    Display display;
    GameCanvas game;
    public onmyoji() {
        try {
            display = Display.getDisplay(this);
            game = new GameCanvas(this);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
    public void startApp() throws MIDletStateChangeException {
        display.setCurrent(game);
    }
    public void quit() {
    destroyApp(true);
    // Tells the platform the MIDlet has ended, after destroyApp has run.
    notifyDestroyed();
    }
    public void destroyApp(boolean unconditional) {
    }    
    public void pauseApp() {
        game.pauseGame();
    }
}
