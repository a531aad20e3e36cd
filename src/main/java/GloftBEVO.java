/*
 * The MIDlet: the game's entry point. Creates the one GameCanvas
 * (which runs its own thread) and puts it on the display.
 */

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftBEVO extends MIDlet {

    static GloftBEVO instance;

    private GameCanvas canvas;

    public GloftBEVO() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
