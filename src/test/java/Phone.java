import javax.microedition.lcdui.Canvas;

// Starts GameMIDlet in MicroEmulator's headless host (once a JVM: Surefire forks one for each test class) and presses its keys.
public class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameUtils canvas;
    static BattleScreen battle;

    static void start() throws Exception {
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "GameMIDlet"});
        long end = System.currentTimeMillis() + 30000;
        while (!(Screen.canvas != null && Screen.canvas.currentScreen instanceof MenuList) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        canvas = Screen.canvas;
    }

    // sound on, then New game: the first mission's map is shown
    static void newGame() throws Exception {
        start();
        key(Canvas.FIRE);
        battle = MainMenuScreen.settings;
        key(Canvas.FIRE);
        waitFor(() -> canvas.currentScreen == battle, 10000);
    }

    // fire through the opening's speech until the player has control
    static void playOpening() throws Exception {
        waitFor(() -> {
            if (canvas.currentScreen instanceof MenuPanel) {
                key(Canvas.FIRE);
            }
            return LevelData.currentIndex > 0 && battle.busy && canvas.currentScreen == battle;
        }, 15000);
    }

    static Player unit(int side, int index) {
        return battle.unitsMatching(side, -1, (byte) side)[index];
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
