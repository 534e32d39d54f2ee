import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Starts GameMIDlet once in MicroEmulator's headless host and plays the main menu with the phone's keys.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameUtils canvas;

    @BeforeClass
    public static void startGame() throws Exception {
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

    static MainMenuScreen menu() {
        return (MainMenuScreen) canvas.currentScreen;
    }

    // turns the carousel right until the item titled getString(id) is under it
    static void turnTo(int id) throws InterruptedException {
        for (int i = 0; i < 10 && !Screen.getString(id).equals(title()); i++) {
            key(Canvas.RIGHT);
        }
        assertEquals(Screen.getString(id), title());
    }

    static String title() {
        return (String) field(menu(), "itemTitles", String[].class)[(Integer) field(menu(), "selectedIndex", Integer.class)];
    }

    static int music() {
        return field(null, "music", Integer.class);
    }

    static <T> T field(Object o, String name, Class<T> type) {
        try {
            java.lang.reflect.Field f = (o == null ? GameUtils.class : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void a_splashThenSoundQuestionThenCarousel() throws Exception {
        assertEquals(2, Splash.state);
        assertTrue(canvas.currentScreen instanceof MenuList);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertTrue(canvas.currentScreen instanceof MainMenuScreen);
        assertFalse("the second answer turns the sound off", GameUtils.options[0]);
        assertEquals(4, MainMenuScreen.settings.state);
    }

    @Test
    public void b_leftAndRightTurnTheCarouselAndItsTitle() throws Exception {
        String first = title();
        key(Canvas.RIGHT);
        assertFalse(first.equals(title()));
        key(Canvas.LEFT);
        assertEquals(first, title());
        key(Canvas.LEFT);
        assertEquals(Screen.getString(19), title());
    }

    @Test
    public void c_helpAboutAndAuthorOpenTheirTextAndCloseBack() throws Exception {
        int[] items = {20, 18, 96};
        for (int i = 0; i < items.length; i++) {
            turnTo(items[i]);
            MainMenuScreen before = menu();
            key(Canvas.FIRE);
            assertTrue(canvas.currentScreen instanceof MenuPanel);
            assertSame(before, ((MenuPanel) canvas.currentScreen).overlay);
            press(RIGHT_SOFT);
            assertSame(before, canvas.currentScreen);
        }
    }

    @Test
    public void d_settingsAreKeptInTheRecordStoreAndDriveTheMusic() throws Exception {
        turnTo(17);
        key(Canvas.FIRE);
        assertTrue(canvas.currentScreen instanceof MenuList);
        key(Canvas.FIRE);
        press(RIGHT_SOFT);
        assertTrue(canvas.currentScreen instanceof MainMenuScreen);
        assertTrue(GameUtils.options[0]);
        assertArrayEquals(new byte[]{1, 1}, GameUtils.loadRecord("jijia", 0));
        assertEquals("sound on starts the menu music", 0, music());
        GameUtils.options[0] = false;
        GameUtils.loadSettings();
        assertTrue("a restart reads record 0 back", GameUtils.options[0]);

        turnTo(17);
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        press(RIGHT_SOFT);
        assertEquals(-1, music());
        assertArrayEquals(new byte[]{0, 1}, GameUtils.loadRecord("jijia", 0));
    }

    @Test
    public void e_continueIsOfferedOnlyWithAGameToContinue() throws Exception {
        assertFalse(BattleScreen.autoSaveEnabled);
        String[] titles = field(menu(), "itemTitles", String[].class);
        for (int i = 0; i < titles.length; i++) {
            assertFalse(Screen.getString(14).equals(titles[i]));
        }
        BattleScreen.autoSaveEnabled = true;
        try {
            assertEquals(Screen.getString(14), field(new MainMenuScreen(), "itemTitles", String[].class)[0]);
        } finally {
            BattleScreen.autoSaveEnabled = false;
        }
    }

    @Test
    public void f_exitAsksNoStaysYesEnds() throws Exception {
        turnTo(19);
        MainMenuScreen before = menu();
        key(Canvas.FIRE);
        assertSame(MainMenuScreen.settings.exitDialog, canvas.currentScreen);
        press(RIGHT_SOFT);
        assertSame(before, canvas.currentScreen);
        key(Canvas.FIRE);
        press(LEFT_SOFT);
        Thread.sleep(300);
        assertNotSame(GameMIDlet.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
