/*
 * Plays the main menu through the emulated phone's keys: the splash and sound question, turning
 * the carousel, the text panels, settings kept in the record store, the Continue entry and
 * exiting. Tests run in name order on one started game, and each begins on the screen the one
 * before left. The sound-off answer in a_ is what d_'s first toggle turns back on.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The main menu, played with the phone's keys.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends Phone {
    @BeforeClass
    public static void startGame() throws Exception {
        // start only waits for the first MenuList, the sound question, and answers nothing.
        start();
    }

    static MainMenuScreen menu() {
        return (MainMenuScreen) canvas.currentScreen;
    }

    // turns the carousel right until the item titled getString(id) is under it
    static void turnTo(int id) throws Exception {
        // Makes at most ten turns, so an item that never appears fails the assertion instead of
        // looping forever.
        for (int i = 0; i < 10 && !Screen.getString(id).equals(title()); i++) {
            key(Canvas.RIGHT);
        }
        assertEquals(Screen.getString(id), title());
    }

    static String title() {
        // itemTitles and selectedIndex are private, so both are read by reflection.
        return ((String[]) field(menu(), "itemTitles"))[((Integer) field(menu(), "selectedIndex")).intValue()];
    }

    static int music() {
        // A private static of GameUtils; it is -1 while no music plays.
        return ((Integer) field(GameUtils.class, "music")).intValue();
    }

    @Test
    public void a_splashThenSoundQuestionThenCarousel() throws Exception {
        assertEquals(2, Splash.state);
        assertTrue(canvas.currentScreen instanceof MenuList);
        // DOWN moves to the second answer before FIRE picks it.
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertTrue(canvas.currentScreen instanceof MainMenuScreen);
        assertFalse("the second answer turns the sound off", GameUtils.options[0]);
        assertEquals("and starts no music", -1, music());
        assertEquals(4, MainMenuScreen.battle.state);
    }

    @Test
    public void b_leftAndRightTurnTheCarouselAndItsTitle() throws Exception {
        String first = title();
        key(Canvas.RIGHT);
        assertFalse(first.equals(title()));
        key(Canvas.LEFT);
        assertEquals(first, title());
        // Turning left from the first item wraps round to the last one, string 19, which f_ uses
        // to exit.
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
            // The panel keeps the menu it opened from as its underlay, and the right soft key
            // returns to that same instance.
            assertSame(before, ((MenuPanel) canvas.currentScreen).underlay);
            press(RIGHT_SOFT);
            assertSame(before, canvas.currentScreen);
        }
    }

    @Test
    public void d_settingsAreKeptInTheRecordStoreAndDriveTheMusic() throws Exception {
        turnTo(17);
        key(Canvas.FIRE);
        assertTrue(canvas.currentScreen instanceof MenuList);
        // FIRE toggles the first option, which a_ left off; the right soft key then leaves the
        // list.
        key(Canvas.FIRE);
        press(RIGHT_SOFT);
        assertTrue(canvas.currentScreen instanceof MainMenuScreen);
        assertTrue(GameUtils.options[0]);
        // Record 0 of the jijia store holds one byte for each option.
        assertArrayEquals(new byte[]{1, 1}, GameUtils.loadRecord("jijia", 0));
        assertEquals("sound on starts the menu music", 0, music());
        // The flag is cleared in memory, so reloading shows that the value came from record 0.
        GameUtils.options[0] = false;
        GameUtils.loadSettings();
        assertTrue("a restart reads record 0 back", GameUtils.options[0]);

        // A second toggle turns the sound off again: record 0 becomes {0,1} and the music stops.
        turnTo(17);
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        press(RIGHT_SOFT);
        assertEquals(-1, music());
        assertArrayEquals(new byte[]{0, 1}, GameUtils.loadRecord("jijia", 0));
    }

    @Test
    public void e_continueIsOfferedOnlyWithAGameToContinue() throws Exception {
        assertFalse(BattleScreen.canContinue);
        String[] titles = (String[]) field(menu(), "itemTitles");
        for (int i = 0; i < titles.length; i++) {
            assertFalse(Screen.getString(14).equals(titles[i]));
        }
        BattleScreen.canContinue = true;
        try {
            // A new MainMenuScreen is built after the flag is set, and Continue must be its first
            // title.
            assertEquals(Screen.getString(14), ((String[]) field(new MainMenuScreen(), "itemTitles"))[0]);
        } finally {
            // Reset so that later code sees no game to continue.
            BattleScreen.canContinue = false;
        }
    }

    @Test
    public void f_exitAsksNoStaysYesEnds() throws Exception {
        turnTo(19);
        MainMenuScreen before = menu();
        key(Canvas.FIRE);
        assertSame(MainMenuScreen.battle.exitDialog, canvas.currentScreen);
        // The right soft key answers no and returns to the same menu.
        press(RIGHT_SOFT);
        assertSame(before, canvas.currentScreen);
        // The exit item is still selected, so FIRE opens the dialog again for the yes answer.
        key(Canvas.FIRE);
        // the loop ends with the MIDlet: no frame comes after the key
        canvas.keyPressed(LEFT_SOFT);
        waitFor(() -> GameMIDlet.instance != org.microemu.MIDletBridge.getCurrentMIDlet(), 5000);
        assertNotSame(GameMIDlet.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
