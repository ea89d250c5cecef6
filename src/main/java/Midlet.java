import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    public static Midlet instance;
    private GameCanvas canvas = new GameCanvas();
    private boolean firstStart;

    public Midlet() {
        Midlet.instance = this;
        this.firstStart = true;
    }

    public void startApp() {
        this.canvas.startLoop();
        Display.getDisplay(this).setCurrent(this.canvas);
        // The first start skips showNotify; only a resume after pauseApp calls it, pairing with
        // the hideNotify issued there.
        if (this.firstStart) {
            this.firstStart = false;
            return;
        }
        this.canvas.showNotify();
    }

    public void pauseApp() {
        this.canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent((Displayable)null);
    }
}
