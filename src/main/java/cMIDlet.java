/*
 * The first startApp builds the game canvas and later calls resume it; pauseApp pauses the game
 * and shows an empty form in its place.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    static cMIDlet instance;
    static MainGameCanvas canvas;

    public cMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainGameCanvas();
        } else {
            canvas.resumeGame();
        }
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.pauseGame();
            // a paused game is in the background: the canvas is hidden until startApp (resumeGame) shows it again
            Display.getDisplay(this).setCurrent(new Form(""));
        }
    }

    public void destroyApp(boolean unconditional) {
        // Ends the MIDlet whatever unconditional says.
        notifyDestroyed();
    }
}
