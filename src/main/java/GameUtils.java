/*
 * Runs the game's canvas. The constructor sets up the display, the strings and the saved options,
 * then starts a thread. That thread's loop polls keys, advances either the splash or the current
 * Screen, repaints and sleeps, at about 20 frames a second. Key events from the system thread are
 * merged into a pending bitmask that the loop copies once per frame, and screens read only that
 * copy. Static helpers give the screens shared text drawing, random numbers, resource and record
 * store access, big-endian decoding and a cache of sound players, of which at most one is tracked
 * as playing.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores this instance in Screen.canvas and GameMIDlet.engine, so screens reach it
 * without a reference being passed around.
 */
public final class GameUtils extends Canvas implements Runnable {
    public static int displayWidth;
    public static int displayHeight;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
    public static int lineHeight = fontHeight + 2;
    // the number and label fonts: 0 plain, 1 the other colour
    private static Font numberFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Picked by fontId & 1 in drawText, so any even id draws in the first colour and any odd id in
     * the second.
     */
    private static int[] numberColors = {0xFFFFFF, 0xFF5030};
    public static boolean loadingFlag = true;
    // settings kept in record 0: sound, camera follows the speaker
    public static boolean[] options = {true, true};
    public static String[] optionNames = {"\u0417\u0432\u0443\u043a", "\u041a\u0430\u043c\u0435\u0440\u0430"};
    private static Random random = new Random();
    /**
     * One player slot per sound id, 0 to 7; playSound ignores ids outside that range.
     */
    private static javax.microedition.media.Player[] sounds = new javax.microedition.media.Player[8];
    // the music id that plays, -1 for none; a phone without sound leaves its player null
    private static int music = -1;

    public Screen currentScreen;
    public int leftSoftX;
    public int rightSoftX;
    public String leftCommand;
    public String rightCommand;
    /**
     * keys holds the bits of the frame being processed and only the game thread touches it;
     * pendingKeys gathers event bits under this object's lock until the next frame copies them.
     */
    private int keys;
    private int pendingKeys;
    private boolean running = true;

    public GameUtils(GameMIDlet midlet) {
        // Full-screen mode is set before getWidth and getHeight are read, so the stored sizes
        // cover the whole screen.
        setFullScreenMode(true);
        Screen.canvas = this;
        displayWidth = getWidth();
        displayHeight = getHeight();
        rightSoftX = displayWidth;
        Display.getDisplay(midlet).setCurrent(this);
        try {
            Screen.loadStrings("/lang");
        } catch (IOException e) {
            logError("strings: " + e);
        }
        // Options are read before the thread starts, so the first frame already sees the saved
        // sound setting.
        loadSettings();
        GameMIDlet.engine = this;
        new Thread(this).start();
    }

    /**
     * Reads record 0 of the "jijia" store, one byte per option, with non-zero meaning on. A
     * missing record keeps the defaults. A shorter record sets only its leading options: one byte
     * of 0 turns sound off and leaves the camera on. Extra bytes are ignored.
     */
    public static void loadSettings() {
        byte[] settings = loadRecord("jijia", 0);
        for (int i = 0; settings != null && i < settings.length && i < options.length; i++) {
            options[i] = settings[i] != 0;
        }
    }

    public void run() {
        // The shared BattleScreen is built on this thread before the first frame, and the same
        // instance goes into every screen class's static field.
        Splash.loadImages();
        BattleScreen battle = new BattleScreen();
        Action.battle = ChoiceMenu.battle = DuelScreen.screenRenderer = ImageCache.scene = battle;
        InventoryScreen.game = ItemSelectMenu.battle = ItemTemplate.game = KitMenu.hud = battle;
        MainMenuScreen.battle = MenuList.engine = MenuPanel.rootMenu = MoveTask.battle = battle;
        Player.game = StatsScreen.battle = TileData.worldState = UpgradeScreen.screenRenderer = battle;
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                // Copying and clearing under the lock that keyPressed uses means a press lands in
                // one frame and is not seen again in the next.
                keys = pendingKeys;
                pendingKeys = 0;
            }
            try {
                if (Splash.state < 2) {
                    Splash.updateState();
                    // When the splash reaches state 2, the first screen is a menu titled with
                    // string 0, offering strings 10 and 11.
                    if (Splash.state == 2) {
                        MenuList sound = new MenuList((byte) 0, Screen.getString(0), new String[]{Screen.getString(10), Screen.getString(11)});
                        sound.setCommands(Screen.getString(3), null);
                        setScreen(sound);
                    }
                } else if (currentScreen != null) {
                    currentScreen.handleInput();
                }
            } catch (Exception e) {
                logError("frame: " + e);
                e.printStackTrace();
            }
            refresh();
            // Sleeps the rest of a 50 ms frame, but at least 5 ms. A 30 ms frame sleeps 20 ms,
            // while a 48 ms or 70 ms frame sleeps 5 ms.
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {}
        }
    }

    protected void paint(Graphics g) {
        g.setFont(font);
        if (Splash.state < 2) {
            Splash.drawSplash(g);
        } else if (currentScreen != null) {
            currentScreen.paint(g);
        }
    }

    // the screen coming in sets its soft keys in onEnter; the one going out is told by onLeave to redraw when it is back
    public void setScreen(Screen screen) {
        if (currentScreen != null) {
            currentScreen.onLeave();
        }
        currentScreen = screen;
        // A null screen would throw here, after the old screen has already been told to leave.
        screen.onEnter();
    }

    public void setCommands(String left, String right) {
        leftCommand = left;
        rightCommand = right;
    }

    public void refresh() {
        // serviceRepaints blocks until paint has run, so each frame is drawn before the loop
        // measures its time.
        repaint();
        serviceRepaints();
    }

    public void quit() {
        // The loop checks running once per pass, so the current frame finishes before the thread
        // ends.
        running = false;
        stopSound();
        GameMIDlet.instance.destroyApp(true);
    }

    protected synchronized void keyPressed(int keyCode) {
        // OR-ing keeps several keys pressed in one frame, and the same key pressed twice in a
        // frame counts once.
        pendingKeys |= keyBit(keyCode);
    }

    protected synchronized void keyRepeated(int keyCode) {
        pendingKeys |= keyBit(keyCode);
    }

    private int keyBit(int keyCode) {
        // Raw codes are matched before getGameAction, so these four keys give their own bits and
        // never count as a direction or fire; unmapped keys give 0 and are dropped.
        switch (keyCode) {
            case -6: return 1024;
            case -7: return 2048;
            case KEY_NUM3: return 128;
            case KEY_NUM9: return 512;
        }
        switch (getGameAction(keyCode)) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 4;
            case RIGHT: return 8;
            case FIRE: return 16;
        }
        return 0;
    }

    /**
     * Tests the frame copy, not pendingKeys; a mask of several bits is true if any one of them is
     * set.
     */
    public boolean isKeyPressed(int mask) {
        return (keys & mask) != 0;
    }

    /**
     * pressKey, releaseKey and clearKeys change only this frame's copy, which the next frame
     * overwrites, so a screen can inject or consume a key for the rest of the frame.
     */
    public void pressKey(int mask) {
        keys |= mask;
    }

    public void releaseKey(int mask) {
        keys &= ~mask;
    }

    public void clearKeys() {
        keys = 0;
    }

    /**
     * All three measures use the bold number font, whatever fontId is passed.
     */
    public static int stringWidth(byte fontId, String s) {
        return numberFont.stringWidth(s);
    }

    public static int glyphHeight(byte fontId) {
        return numberFont.getHeight();
    }

    public static int glyphWidth(byte fontId, int count) {
        // Assumes equal-width digits: three digits measure three times the width of '0'.
        return numberFont.charWidth('0') * count;
    }

    public static void drawText(Graphics g, String s, int x, int y, int fontId, int anchor) {
        // Anchors are applied by hand and the string is drawn TOP|LEFT. With HCENTER, a 20-pixel
        // string at x 50 starts at 40; with RIGHT it starts at 30.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= numberFont.stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= numberFont.stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= numberFont.getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= numberFont.getHeight();
        }
        g.setFont(numberFont);
        g.setColor(numberColors[fontId & 1]);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setFont(font);
    }

    // in the current (system) font
    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.drawString(s, x, y, anchor);
    }

    public static int nextRandom() {
        return random.nextInt();
    }

    public static int random(int bound) {
        // >>> 1 clears the sign bit so the remainder is never negative: nextInt -6 becomes
        // 2147483645, and random(10) then gives 5. A bound of 0 throws ArithmeticException.
        return (nextRandom() >>> 1) % bound;
    }

    public static int randomRange(int low, int high) {
        // high is exclusive: randomRange(3, 7) gives 3 to 6, and a high not above low returns low.
        return high <= low ? low : low + random(high - low);
    }

    public static DataInputStream openResource(String name) {
        // The leading slash makes name an absolute resource path; a missing resource gives null
        // instead of an exception.
        InputStream in = "".getClass().getResourceAsStream("/" + name);
        return in == null ? null : new DataInputStream(in);
    }

    public static byte[] loadBytes(String name) {
        InputStream in = openResource(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Copies 1 KB at a time until read reports no more bytes; a missing resource or a read
            // error gives null.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    // record n of a store is its record id n + 1
    public static byte[] loadRecord(String store, int index) {
        try {
            // Opening with create true makes the store if it is absent, so a first run reads null
            // instead of failing.
            RecordStore rs = RecordStore.openRecordStore(store, true);
            byte[] data = null;
            // An id below getNextRecordID may have been deleted; getRecord then throws, and the
            // catch returns null as for any other failure.
            if (index + 1 < rs.getNextRecordID()) {
                data = rs.getRecord(index + 1);
            }
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord(String store, int index, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            // Empty records are added until id index + 1 exists: saving index 1 into a new store
            // adds ids 1 and 2, then overwrites 2. Null data stores an empty record.
            while (rs.getNextRecordID() <= index + 1) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(index + 1, data, 0, data == null ? 0 : data.length);
        } catch (Exception e) {
            logError("save: " + e);
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {}
        }
    }

    public static int readInt(byte[] data, int offset) {
        // Big-endian: bytes 00 00 01 02 give 258.
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
    }

    public static int readShort(byte[] data, int offset) {
        // The cast sign-extends: FF FE gives -2, while 01 00 gives 256.
        return (short) ((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF);
    }

    public static String readString(DataInputStream in) throws IOException {
        return in.readUTF();
    }

    // loads and prefetches sound id so that it starts at once
    public static void prepareSound(byte id) {
        // An existing player is kept, so repeated plays reuse one prefetched player.
        if (sounds[id] == null) {
            try {
                sounds[id] = Manager.createPlayer(openResource("m" + id + ".wav"), "audio/x-wav");
                sounds[id].prefetch();
            } catch (Exception e) {
                logError("sound " + id + ": " + e);
                // Closes a player that was created but failed to prefetch, leaving the slot null
                // so that a later call retries.
                keepSound(false, id);
            }
        }
    }

    // keep == false releases sound id
    public static void keepSound(boolean keep, int id) {
        if (!keep && sounds[id] != null) {
            if (id == music) {
                music = -1;
            }
            sounds[id].close();
            sounds[id] = null;
        }
    }

    // loops == 0 plays it over and over
    public static void playSound(int id, int loops) {
        // Returning before stopSound means that with sound off, a sound already playing is not
        // stopped.
        if (!options[0] || id < 0 || id >= sounds.length) {
            return;
        }
        stopSound();
        prepareSound((byte) id);
        // music is set even when the player stays null; stopSound then skips it.
        music = id;
        if (sounds[id] != null) {
            try {
                // -1 is the MMAPI count for endless looping; loops 2 plays twice.
                sounds[id].setLoopCount(loops == 0 ? -1 : loops);
                sounds[id].start();
            } catch (Exception e) {
                logError("sound: " + e);
            }
        }
    }

    public static void stopSound() {
        if (music != -1 && sounds[music] != null) {
            try {
                // The player is stopped but not closed, so it can start again without reloading.
                sounds[music].stop();
            } catch (Exception e) {}
        }
        music = -1;
    }

    public static void logError(String message) {
        System.out.println(message);
    }
}
