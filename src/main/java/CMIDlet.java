/*
 * MIDlet entry point that creates the shared screen and engine once, starts the engine on its own
 * thread, and shows the screen when started.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
    
    public static GameEngine worker;
    public static GameScreen canvas;
    public static CMIDlet instance;
    /**
     * Lifecycle code: -1 constructed, 0 running, 1 paused, 2 destroyed.
     */
    public static int state;

    public CMIDlet() {
        state = -1;
        CMIDlet.instance = this;
        CMIDlet.canvas = GameScreen.getInstance();
        CMIDlet.worker = GameEngine.createEngine();
        new Thread(CMIDlet.worker).start();
    }

    public void startApp()
    {
        state = 0;
        Display.getDisplay(this).setCurrent(CMIDlet.canvas);
    }

    public void pauseApp()
    {
        state = 1;
    }

    public void destroyApp(boolean condition)
    {
        state = 2;
        GameEngine.stopMusic();
        super.notifyDestroyed();
    }
}
