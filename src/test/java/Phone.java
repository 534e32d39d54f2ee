import javax.microedition.lcdui.Canvas;

// Starts GameMIDlet in MicroEmulator's headless host (once a JVM: Surefire forks one for each test class) and presses its keys.
public class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameUtils canvas;

    static void start() throws Exception {
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "GameMIDlet"});
        long end = System.currentTimeMillis() + 30000;
        while (!(Screen.canvas != null && Screen.canvas.currentScreen instanceof MenuList) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        canvas = Screen.canvas;
    }

    static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(200);
    }

    static void key(int gameAction) throws InterruptedException {
        press(canvas.getKeyCode(gameAction));
    }

    static void keys(int gameAction, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            key(gameAction);
        }
    }

    // waits for the game's loop to settle, at most ms
    static void waitFor(java.util.concurrent.Callable<Boolean> done, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    static <T> T field(Object o, String name) {
        try {
            java.lang.reflect.Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o instanceof Class ? null : o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
