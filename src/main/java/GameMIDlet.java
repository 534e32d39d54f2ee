/*
 * MIDlet entry point: the first startApp stores this instance and builds the shared GameUtils
 * engine once; destroyApp only tells the platform to exit.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    public static GameUtils engine;
    public static GameMIDlet instance;

    protected void startApp() {
        if (engine == null)
        {
            instance = this;
            engine = new GameUtils(this);
        }
    }
    
    protected void pauseApp() {}
    
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
