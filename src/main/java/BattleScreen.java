import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Screen {
    // record 1 holds the game to continue, records 2.. the save slots
    public static boolean autoSaveEnabled;
    public static byte[] pendingSave;
    public static String[] saveNames = new String[5];
    public static int[] saveSlots = new int[5];
    public static Vector queuedEffects = new Vector();
    public static Vector eventQueue = new Vector();

    // chrome shared by all screens
    public Sprite arrowSet;
    public Sprite frameTiles;
    public Sprite selectorArrows;
    public Sprite scrollArrows;
    public Sprite titleBar;
    public int viewWidth;
    public int viewHeight;
    public boolean blinkOn;
    private int blinkTicks;
    private int msgBarColor = -1;

    // dialogs
    public MenuPanel exitDialog;
    public MenuPanel confirmDialog;
    public MenuPanel activeDialog;
    public MenuPanel inventoryDialog;

    // game state and flow: state 4 is the main menu, 11 a mission, mode 20 the base
    public int state;
    public int mode;
    public int phase;
    public int difficulty;
    public int extraCounter;
    public boolean aiTurn;
    public int aiSide;
    public int flags;
    public boolean checkFlag;
    public boolean cancelRequested;
    public int lastKey;
    public boolean busy;
    public boolean busy2;
    public boolean animating;
    public boolean inputEnabled = true;
    public boolean transitioning;
    public boolean fullRedraw;
    public long currentTime;
    public int selectedSlot;

    // map, camera and units
    public byte mapId;
    public int mapCols;
    public int mapRows;
    public byte[][][] mapLayers;
    public int layerCount;
    public byte[][] overlayMap;
    public Player[][] unitGrid;
    public int cameraX;
    public int cameraY;
    public int cursorX;
    public int cellY;
    public Sprite cursorSprite;
    public boolean flashing;
    public Vector units = new Vector();
    public Vector drawList = new Vector();
    public int[] unitGroups = {0, 1, 1, 0};
    public Player activeUnit;
    public Player activeUnit2;
    public Player currentUnit;
    public Player hoverUnit;
    public Player hoveredUnit;
    public Player focusedUnit;
    public Player movingUnit;

    // fights
    public Player[] reachableUnits;
    public int menuIndex;
    public Player attacker;
    public Player defender;
    public boolean attackPending;
    public Sprite focusSprite;
    public Sprite backdrop;
    public Sprite2 backgroundImage;
    public Sprite2 apImage;
    public Sprite2 equipImage;
    public Sprite descPanel;
    public Sprite nameLabel;
    public Sprite actionPanel;

    public BattleScreen() {
        viewWidth = width;
        viewHeight = height;
        frameTiles = new Sprite("frame");
        selectorArrows = new Sprite("sarrow");
        scrollArrows = new Sprite("arrow");
        for (int i = 0; i < saveSlots.length; i++) {
            byte[] data = GameUtils.loadRecord("jijia", i + 2);
            saveSlots[i] = data == null || data.length == 0 ? -1 : i;
            saveNames[i] = saveSlots[i] == -1 ? "" : readSaveName(data);
        }
        byte[] last = GameUtils.loadRecord("jijia", 1);
        autoSaveEnabled = last != null && last.length > 0;
    }

    public static byte[] serializeSettings() {
        byte[] data = new byte[GameUtils.options.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (GameUtils.options[i] ? 1 : 0);
        }
        return data;
    }

    public void setScreen(byte id) {
        if (id == 4) {
            state = 4;
            GameUtils.playSound(0, 0);
            new MainMenuScreen();
        }
    }

    public int getBattleResult() {
        return state == 11 ? 1 : 0;
    }

    public void onShow() {
        fullRedraw = true;
    }

    public void update() {
        currentTime += 50;
        updateBlink();
    }

    public void updateBlink() {
        if (++blinkTicks >= 6) {
            blinkTicks = 0;
            blinkOn = !blinkOn;
        }
    }

    public void paint(Graphics g) {
        drawBackground(g);
    }

    public void drawBackground(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x28361E);
        g.fillRect(0, 0, width, height);
    }

    public void loadMsgBar() {
        if (arrowSet == null) {
            arrowSet = new Sprite("arrow");
        }
        msgBarColor = 0x3E6B3D;
    }

    public void unloadMsgBar() {
        arrowSet = null;
        msgBarColor = -1;
    }

    // a bar as wide as the screen, one text line high with room around it
    public void drawMsgBar(Graphics g, int x, int y, int style) {
        if (msgBarColor == -1) {
            return;
        }
        int h = GameUtils.lineHeight + 10;
        g.setColor(msgBarColor);
        g.fillRect(x, y, width - x, h);
        g.setColor(0xA5C57C);
        g.drawLine(x, y + h - 1, width, y + h - 1);
    }

    // the label of soft key side (0 left, 1 right) that the shown screen set
    public void paintSprites(Graphics g, int side, int x, int y) {
        String label = side == 0 ? canvas.leftCommand : canvas.rightCommand;
        if (label == null) {
            return;
        }
        int w = GameUtils.font.stringWidth(label) + 6;
        int h = GameUtils.fontHeight + 2;
        int left = side == 0 ? x : x - w;
        g.setClip(0, 0, width, height);
        g.setColor(0x203020);
        g.fillRect(left, y - h, w, h);
        drawOutlinedText(g, label, left + 3, y - h + 1, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
    }

    public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int color, int outline) {
        g.setFont(GameUtils.font);
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    // colour step of steps on the way from a to b
    public static int blendColor(int a, int b, int step, int steps) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int from = a >> shift & 0xFF;
            int to = b >> shift & 0xFF;
            result |= (from + (to - from) * step / steps & 0xFF) << shift;
        }
        return result;
    }

    // moves a shown value a step towards its target
    public static int lerpInt(int from, int to, boolean fast) {
        int step = (to - from) / (fast ? 2 : 4);
        if (step == 0) {
            return to;
        }
        return from + step;
    }

    public static Sprite2 getIcon(int index) {
        return Sprite2.loadImage("icon" + index);
    }

    public static void drawCustomBackground(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x395959);
        g.fillRect(x, y, w, h);
    }

    public static void drawImageFrame(Graphics g, int x, int y, int w, int h, Sprite2 fill) {
        g.setClip(x, y, w, h);
        for (int ty = y; ty < y + h; ty += fill.height) {
            for (int tx = x; tx < x + w; tx += fill.width) {
                fill.draw(g, tx, ty);
            }
        }
    }

    public static void positionPopupDefault(MenuPanel panel) {
        panel.setPosition(MenuPanel.rootMenu.halfWidth, MenuPanel.rootMenu.halfHeight, 3);
    }

    // a text with yes (fire, left soft key) and no (right soft key); every caller passes a null parent
    public MenuPanel showInfoDialog(Screen parent, String text, Screen owner, Screen overlay) {
        return showInfoDialog(parent, text, owner, overlay, -1);
    }

    public MenuPanel showInfoDialog(Screen parent, String text, Screen owner, Screen overlay, int maxHeight) {
        MenuPanel panel = openPanel(null, null, text, owner, overlay, maxHeight);
        panel.setKeyPressed((byte) 0, true);
        return panel;
    }

    // a titled text that any of fire and the right soft key closes
    public MenuPanel showResultDialog(String title, String text, byte style, Screen back) {
        MenuPanel panel = openPanel(null, title, text, back, back, viewHeight - 20);
        panel.dismissable = true;
        return panel;
    }

    // a notice that goes back to owner after ms
    public MenuPanel addDialog(String text, Screen owner, Screen overlay, int ms) {
        MenuPanel panel = openPanel(null, null, text, owner, overlay, -1);
        panel.countdown = ms;
        return panel;
    }

    private MenuPanel openPanel(Sprite2 icon, String title, String text, Screen owner, Screen overlay, int maxHeight) {
        MenuPanel panel = new MenuPanel((byte) 0, 0, 0);
        panel.showTitledText(icon, title, text, viewWidth - 20, maxHeight, (byte) 2);
        panel.setPosition(halfWidth, halfHeight, 3);
        panel.setOwner(owner);
        panel.overlay = overlay;
        activeDialog = panel;
        canvas.setScreen(panel);
        return panel;
    }

    // MenuPanel calls this for every pick (kind 0), close (1) and move (2, 3)
    public void onMenuAction(MenuPanel panel, int index, String label, byte kind) {
        if (panel == exitDialog) {
            exitDialog = null;
            if (kind == 0) {
                canvas.quit();
            }
        } else if (kind == 0 && panel == activeDialog) {
            canvas.setScreen(panel.owner);
        }
        if (canvas.currentScreen != panel && panel == activeDialog) {
            activeDialog = null;
        }
    }

    // the unit whose script id is id
    public Player loadPortrait(byte id) {
        for (int i = 0; i < units.size(); i++) {
            Player p = (Player) units.elementAt(i);
            if (p.unitType != null && p.unitType.id == id) {
                return p;
            }
        }
        return null;
    }

    // the portrait of unit kind kind
    public Sprite2 loadPortrait(int kind) {
        return Sprite2.loadImage("face" + kind);
    }

    public Player findUnitByKind(byte id) {
        return loadPortrait(id);
    }

    public Player cellAt(int x, int y) {
        if (unitGrid == null || x < 0 || y < 0 || x >= mapCols || y >= mapRows) {
            return null;
        }
        return unitGrid[y][x];
    }

    public Player[] unitsMatching(int side, int kind, byte team) {
        Vector found = new Vector();
        for (int i = 0; i < units.size(); i++) {
            Player p = (Player) units.elementAt(i);
            if ((side == -1 || p.side == side) && (kind == -1 || p.getUnitType() == kind) && unitGroups[p.side] == team) {
                found.addElement(p);
            }
        }
        Player[] result = new Player[found.size()];
        found.copyInto(result);
        return result;
    }

    // orders sprites or units top to bottom so that the lower ones are drawn over the upper
    public static Vector sortByPosition(Vector list) {
        Vector sorted = new Vector();
        for (int i = 0; i < list.size(); i++) {
            Object o = list.elementAt(i);
            int y = yOf(o);
            int at = sorted.size();
            while (at > 0 && yOf(sorted.elementAt(at - 1)) > y) {
                at--;
            }
            sorted.insertElementAt(o, at);
        }
        return sorted;
    }

    private static int yOf(Object o) {
        return o instanceof Player ? ((Player) o).gridY * 24 : ((Sprite) o).y;
    }

    // experience a unit needs to reach level + 1
    public static int expForLevel(Player unit, int level) {
        return (level + 1) * (level + 2) * 50;
    }

    // in reach of a ranged weapon: not next to the target
    public static boolean isInReach(int x, int y, Player target, Player unit) {
        return Math.abs(x - target.gridX) + Math.abs(y - target.gridY) > 1;
    }

    // on a line with the target, right next to it
    public static boolean isAdjacentInDirection(int x, int y, Player target, Player unit) {
        return Math.abs(x - target.gridX) + Math.abs(y - target.gridY) == 1;
    }

    public static Sprite createSprite(Sprite source, int x, int y, int offsetX, int speed, int lifetime, int phase, byte animType) {
        Sprite sprite = new Sprite(source);
        sprite.setPosition(x, y);
        sprite.offsetX = (byte) offsetX;
        sprite.speed = (short) speed;
        sprite.lifetime = (byte) lifetime;
        sprite.phase = phase;
        sprite.animType = animType;
        return sprite;
    }

    // on screen with the camera at camX, camY
    public boolean hitTest(Sprite sprite, int camX, int camY) {
        int x = sprite.x + camX;
        int y = sprite.y + camY;
        return x + 24 > 0 && y + 24 > 0 && x < viewWidth && y < viewHeight;
    }

    public void setCursor(int x, int y) {
        cursorX = x;
        cellY = y;
        if (cursorSprite != null) {
            cursorSprite.setPosition(x * 24, y * 24);
        }
        flashing = false;
    }

    public void selectCell(int x, int y) {
        setCursor(x, y);
        hoverUnit = cellAt(x, y);
    }

    public void updateCursor() {
        selectCell(cursorX, cellY);
    }

    public void clearSelection() {
        activeUnit = null;
        hoverUnit = null;
        reachableUnits = null;
        overlayMap = null;
    }

    public void clearWindows() {
        activeDialog = null;
    }

    public void beginTransition(int ms, boolean fadeIn) {
        transitioning = true;
        transitionEnd = currentTime + ms;
    }

    private long transitionEnd;

    public boolean advanceTiles(int x, int y) {
        return cellAt(x, y) != null;
    }

    public void giveWeapon(Player unit, Weapon weapon) {
        if (unit == null || !unit.addCard(weapon)) {
            Weapon.addItem(weapon);
        }
    }

    public void setAttackPair(Player a, Player d) {
        attacker = a;
        defender = d;
        attackPending = true;
    }

    public void resolveFight(Player a, Player d) {
        attackPending = false;
    }

    public void awardExperience(Player unit, Player target, boolean kill, boolean used, boolean show) {
    }

    public void queueEvent(String title, String text, Player unit, Sprite2 icon, int color, int time) {
        eventQueue.addElement(new Object[]{title, text, unit, icon});
    }

    public MenuPanel addMessage(Sprite2 icon, String text, int maxHeight, int time) {
        MenuPanel panel = new MenuPanel((byte) 0, 0, 0);
        panel.showTitledText(icon, null, text, viewWidth - 20, -1, (byte) 2);
        panel.setPosition(halfWidth, maxHeight - 2, 33);
        panel.countdown = time;
        return panel;
    }

    public void showNotice(Sprite2 icon, String text) {
        addDialog(text, this, this, 1500);
    }

    public void openDialog(Player speaker, String text) {
        showInfoDialog(null, text, this, this);
    }

    public void addLabel(String text, byte kind, int value) {
    }

    public void addUnitLabel(String text, Player unit) {
    }

    public void startPending(byte id, int delay) {
    }

    public void setSelection(byte id) {
    }

    public void setPaused() {
        Player.paused = true;
    }

    public void showVictory() {
    }

    public void showDefeat() {
    }

    public void restartLevel() {
    }

    public void saveToSlot(int slot, boolean show) {
    }

    public void loadState(byte[] data, boolean show) {
    }

    private static String readSaveName(byte[] data) {
        try {
            return new java.io.DataInputStream(new java.io.ByteArrayInputStream(data)).readUTF();
        } catch (Exception e) {
            return "";
        }
    }
}
