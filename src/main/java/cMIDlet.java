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
            canvas.onMemoryUpdate();
        }
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.pauseGame();
        }
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
