import javax.microedition.lcdui.Canvas;

// Starts GameMIDlet in MicroEmulator's headless host (once a JVM: Surefire forks one for each test class) and presses its keys.
public class Phone {
    /**
     * Raw key codes for keyPressed, not game actions, so they go to press() and not to key().
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameUtils canvas;
    static BattleScreen battle;
    // a bit that no key uses: the loop clears pendingKeys as each frame begins, so its going marks a frame begun
    static final int FRAME = 1 << 20;
    static java.lang.reflect.Field pendingKeys;

    static void start() throws Exception {
        pendingKeys = GameUtils.class.getDeclaredField("pendingKeys");
        pendingKeys.setAccessible(true);
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "GameMIDlet"});
        // Waits up to two minutes for the sound question's MenuList; canvas is read only after
        // that.
        long end = System.currentTimeMillis() + 120000;
        while (!(Screen.canvas != null && Screen.canvas.currentScreen instanceof MenuList) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        canvas = Screen.canvas;
    }

    // sound on, then New game: the first mission's map is shown
    static void newGame() throws Exception {
        start();
        // The first FIRE takes the sound question's first answer. The second takes New game, the
        // carousel's first item while there is nothing to continue.
        key(Canvas.FIRE);
        // battle is read between the two keys, once the main menu exists.
        battle = MainMenuScreen.battle;
        key(Canvas.FIRE);
        waitFor(() -> canvas.currentScreen == battle, 10000);
    }

    // fire through the opening's speech until the player has control
    static void playOpening() throws Exception {
        waitFor(() -> {
            if (canvas.currentScreen instanceof MenuPanel) {
                key(Canvas.FIRE);
            }
            // The panel is fired on every poll, so any number of speeches get passed.
            return LevelData.currentIndex > 0 && battle.playerHasControl && canvas.currentScreen == battle;
        }, 15000);
    }

    static Player unit(int side, int index) {
        // Throws ArrayIndexOutOfBoundsException when the side has fewer units than index + 1.
        return battle.unitsMatching(side, -1, (byte) side)[index];
    }

    // the key, then the frame that takes it and three more (some screens animate a few frames and take no key meanwhile)
    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        frames(4);
    }

    // waits until the loop has taken the keys pending and begun n frames since: the frames before have run whole
    static void frames(int n) throws Exception {
        // Pass 0 waits for the key already pending to be taken; each later pass sets FRAME and
        // waits for it to clear. frames(4) waits five times.
        for (int i = 0; i <= n; i++) {
            if (i > 0) {
                pendingKeys.setInt(canvas, FRAME);
            }
            for (long end = System.currentTimeMillis() + 60000; pendingKeys.getInt(canvas) != 0; Thread.sleep(5)) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the game's loop began no frame in a minute");
                }
            }
        }
    }

    static void key(int gameAction) throws Exception {
        press(canvas.getKeyCode(gameAction));
    }

    static void keys(int gameAction, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(gameAction);
        }
    }

    // waits for the game's loop to settle, at most ms of the game's time: ms / 50 frames, however slowly a busy
    // machine runs them (or a minute with no frame begun)
    static void waitFor(java.util.concurrent.Callable<Boolean> done, int ms) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // 5000 ms gives 100 frames. A frame counts only when the loop has cleared the mark, and
        // the minute restarts with each frame.
        for (int frames = 0; !done.call() && frames < ms / 50 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (pendingKeys.getInt(canvas) == 0) {
                frames++;
                end = System.currentTimeMillis() + 60000;
                pendingKeys.setInt(canvas, FRAME);
            }
        }
    }

    static <T> T field(Object o, String name) {
        try {
            // getDeclaredField sees only the class itself, not its superclasses.
            java.lang.reflect.Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            // The cast is unchecked: a wrong type shows up as ClassCastException at the caller.
            return (T) f.get(o instanceof Class ? null : o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
