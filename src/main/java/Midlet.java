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
        // The first start skips showNotify; only a resume after pauseApp calls it, pairing with
        // the hideNotify issued there. The canvas stays current while paused, so only the first
        // start sets it: setting it again makes the host hide it once more after the resume.
        if (this.firstStart) {
            Display.getDisplay(this).setCurrent(this.canvas);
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
