import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Screen {
    // record 1 holds the game to continue, records 2.. the save slots
    public static boolean canContinue;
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
    public MenuPanel scriptMessage;

    // game state and flow: state 4 is the main menu, 11 a mission, mode 20 the base
    public int state;
    public int mode;
    public int phase;
    public int difficulty;
    public int turnCount;
    public boolean aiTurn;
    public int aiSide;
    public int flags;
    public boolean checkFlag;
    public boolean cancelRequested;
    public int lastPlace;
    public boolean playerHasControl;
    public boolean waitingForPhase;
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
    public int cursorY;
    public Sprite cursorSprite;
    public boolean cameraArrived;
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
    public int targetIndex;
    public Player attacker;
    public Player defender;
    public boolean attackPending;
    public Sprite missSprite;
    public Sprite backdrop;
    public Sprite2 lifeImage;
    public Sprite2 apImage;
    public Sprite2 doneImage;
    public Sprite weaponIcons;
    public Sprite skillIcons;
    public Sprite actionPanel;

    public BattleScreen() {
        viewWidth = width;
        viewHeight = height;
        frameTiles = new Sprite("frame");
        selectorArrows = new Sprite("sarrow");
        scrollArrows = new Sprite("arrow");
        for (int i = 0; i < saveSlots.length; i++) {
            byte[] data = GameUtils.loadRecord("jijia", i + 2);
            // Slot i is record i + 2. An empty or missing record marks the slot -1 with an empty
            // name.
            saveSlots[i] = data == null || data.length == 0 ? -1 : i;
            saveNames[i] = saveSlots[i] == -1 ? "" : readSaveName(data);
        }
        byte[] last = GameUtils.loadRecord("jijia", 1);
        canContinue = last != null && last.length > 0;
    }

    public static byte[] serializeSettings() {
        byte[] data = new byte[GameUtils.options.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (GameUtils.options[i] ? 1 : 0);
        }
        return data;
    }

    public void setScreen(byte id) {
        // Ids 50 and up start duel id - 50, so 51 is the second duel.
        if (id >= 50) { startDuel(id - 50); }
        if (id == 4) {
            // at the sound question (state still 0) MenuList starts the music itself, once it has the answer
            if (state != 0) {
                GameUtils.playSound(0, 0);
            }
            state = 4;
            new MainMenuScreen();
        }
    }

    public int currentMusic() {
        // The base (state 11, mode 20) plays the mission's music too.
        return state == 11 ? 1 : 0;
    }

    public void onLeave() {
        fullRedraw = true;
    }

    public void updateBlink() {
        // blinkOn flips every 6 calls.
        if (++blinkTicks >= 6) {
            blinkTicks = 0;
            blinkOn = !blinkOn;
        }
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
        // -1 means the bar is not loaded (unloadMsgBar), and then nothing is drawn.
        if (msgBarColor == -1) {
            return;
        }
        // With a lineHeight of 14 the bar is 24 px high.
        int h = GameUtils.lineHeight + 10;
        g.setColor(msgBarColor);
        g.fillRect(x, y, width - x, h);
        g.setColor(0xA5C57C);
        g.drawLine(x, y + h - 1, width, y + h - 1);
    }

    // the label of soft key side (0 left, 1 right) that the shown screen set
    public void drawSoftKey(Graphics g, int side, int x, int y) {
        String label = side == 0 ? canvas.leftCommand : canvas.rightCommand;
        if (label == null) {
            return;
        }
        // There are 3 px of padding on each side. The left key grows right from x and the right
        // key ends at x; y is the label's bottom.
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
        // Four copies 1 px off in each direction, then the text over them, give a 1 px outline.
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
        // Blue, green and red are blended channel by channel, and the top byte is dropped. steps
        // must be non-zero. From 0x000000 to 0xFF0000 at step 1 of 2 gives 0x7F0000.
        for (int shift = 0; shift <= 16; shift += 8) {
            int from = a >> shift & 0xFF;
            int to = b >> shift & 0xFF;
            result |= (from + (to - from) * step / steps & 0xFF) << shift;
        }
        return result;
    }

    // moves a shown value a step towards its target
    public static int lerpInt(int from, int to, boolean fast) {
        // Integer division truncates toward zero, so a gap smaller than the divisor snaps to the
        // target from either side.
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
        // The clip cuts the last row and column of tiles to the frame and is left set. fill must
        // be at least 1 px in each direction or the loops never end.
        for (int ty = y; ty < y + h; ty += fill.height) {
            for (int tx = x; tx < x + w; tx += fill.width) {
                fill.draw(g, tx, ty);
            }
        }
    }

    public static void positionPopupDefault(MenuPanel panel) {
        panel.setPosition(MenuPanel.rootMenu.halfWidth, MenuPanel.rootMenu.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
    }

    // a text with yes (fire, left soft key) and no (right soft key); every caller passes a null parent
    public MenuPanel showInfoDialog(Screen parent, String text, Screen owner, Screen underlay) {
        return showInfoDialog(parent, text, owner, underlay, -1);
    }

    public MenuPanel showInfoDialog(Screen parent, String text, Screen owner, Screen underlay, int maxHeight) {
        return openPanel(null, null, text, owner, underlay, maxHeight, true);
    }

    // a titled text that any of fire and the right soft key closes
    public MenuPanel showResultDialog(String title, String text, byte style, Screen back) {
        MenuPanel panel = openPanel(null, title, text, back, back, viewHeight - 20, false);
        panel.dismissable = true;
        return panel;
    }

    // a notice that goes back to owner after ms
    public MenuPanel addDialog(String text, Screen owner, Screen underlay, int ms) {
        MenuPanel panel = openPanel(null, null, text, owner, underlay, -1, false);
        panel.countdown = ms;
        return panel;
    }

    // fire: the left soft key and fire answer yes
    private MenuPanel openPanel(Sprite2 icon, String title, String text, Screen owner, Screen underlay, int maxHeight, boolean fire) {
        MenuPanel panel = new MenuPanel((byte) 0, 0, 0);
        panel.showTitledText(icon, title, text, viewWidth - 20, maxHeight, (byte) 2);
        panel.setPosition(halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
        panel.setOwner(owner);
        panel.setSoftKey((byte) 0, fire);
        panel.underlay = underlay;
        activeDialog = panel;
        canvas.setScreen(panel);
        return panel;
    }

    // MenuPanel calls this for every pick (kind 0), close (1) and move (2, 3)
    public void onMenuAction(MenuPanel panel, int index, String label, byte kind) {
        // baseMenuAction claims the UpgradeScreen dialog and every pick on a ChoiceMenu or
        // ItemSelectMenu panel, so none of those reach the branches below.
        if (baseMenuAction(panel, label, kind)) { return; }
        if (panel == exitDialog) {
            exitDialog = null;
            if (kind == 0) {
                canvas.quit();
            }
        } else if (panel == StatsScreen.pendingDialog) {
            StatsScreen.pendingDialog = null;
            if (kind == 0) {
                StatsScreen stats = (StatsScreen) panel.owner;
                stats.saveStats();
                canvas.setScreen(stats.parent);
            }
        } else if (panel == battleMenu && kind == 0) {
            onBattleMenu(label);
        } else if (panel == confirmDialog) {
            confirmDialog = null;
            if (kind == 0) {
                canvas.setScreen(panel.owner);
                saveToSlot(((MenuList) panel.owner).cursor, true);
            }
        } else if (state == 12 && panel == activeDialog && kind != 2 && kind != 3) {
            openBase();
        } else if (state == 13 && panel == activeDialog && kind != 2 && kind != 3) {
            setScreen((byte) 4);
        } else if (panel == actionMenu && kind == 0) {
            canvas.setScreen(this);
            onAction(label);
        } else if (panel == actionMenu && kind == 1) {
            // back: the unit goes back to where it stood
            canvas.setScreen(this);
            activeUnit.setPosition(startX, startY);
            activeUnit.state = 0;
            clearSelection();
        } else if (panel == itemMenu && kind == 0) {
            canvas.setScreen(this);
            // index follows the list onAction built from usables, so both calls must list the same
            // things in the same order.
            Object thing = usables(activeUnit).elementAt(index);
            if (thing instanceof ItemTemplate) {
                // a skill: MoveTask 7 plays it on the unit, gives the experience and ends the unit
                ItemTemplate skill = (ItemTemplate) thing;
                // The skill's action points are paid here, before MoveTask 7 plays it.
                Player.setActionPoints(activeUnit, activeUnit.actionPoints - skill.apCost);
                MoveTask task = new MoveTask((byte) 7);
                task.item = skill;
                task.user = task.target = activeUnit;
                fightTasks.addElement(task);
            } else if (Player.playCard(activeUnit, (Weapon) thing, true)) {
                awardExperience(activeUnit, null, false, true, true);
                endUnit(activeUnit);
            } else {
                phase = 2; // refused: back to the action menu
            }
        } else if (panel == itemMenu && kind == 1) {
            canvas.setScreen(this);
            phase = 2;
        } else if (kind == 0 && panel == activeDialog) {
            canvas.setScreen(panel.owner);
        }
        // The active dialog is forgotten only once it is no longer the shown screen.
        if (canvas.currentScreen != panel && panel == activeDialog) {
            activeDialog = null;
        }
    }

    // the unit whose script id is id
    public Player findUnit(byte id) {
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

    public Player[] unitsMatching(int side, int kind, byte team) {
        Vector found = new Vector();
        for (int i = 0; i < units.size(); i++) {
            Player p = (Player) units.elementAt(i);
            // -1 matches any side or kind. team is tested against unitGroups[p.side], so sides 0
            // and 3 form team 0 and sides 1 and 2 form team 1.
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
        // The insertion is stable: equal rows keep their input order. The input is left as it is.
        // Units sort by row (gridY * 24), sprites by their pixel y.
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
        // The totals rise quadratically: level 0 needs 20, level 1 needs 60, level 2 needs 120.
        return (level + 1) * (level + 2) * 10;
    }

    // in reach of a ranged weapon: not next to the target
    public static boolean isInReach(int x, int y, Player target, Player unit) {
        // Manhattan distance over 1, e.g. (3, 3) against a target at (3, 5).
        return Math.abs(x - target.gridX) + Math.abs(y - target.gridY) > 1;
    }

    // on a line with the target, right next to it
    public static boolean isAdjacentInDirection(int x, int y, Player target, Player unit) {
        // Manhattan distance of exactly 1 means an orthogonal neighbour, e.g. (3, 4) next to (3,
        // 5).
        return Math.abs(x - target.gridX) + Math.abs(y - target.gridY) == 1;
    }

    public static Sprite createSprite(Sprite source, int x, int y, int offsetX, int speed, int lifetime, int phase, byte animType) {
        Sprite sprite = new Sprite(source);
        sprite.setPosition(x, y);
        // The casts wrap values outside the byte and short ranges.
        sprite.offsetX = (byte) offsetX;
        sprite.speed = (short) speed;
        sprite.lifetime = (byte) lifetime;
        sprite.phase = phase;
        sprite.animType = animType;
        // update advances the effect every frame and drops it once it is no longer alive.
        queuedEffects.addElement(sprite);
        return sprite;
    }

    // on screen with the camera at camX, camY
    public boolean isOnScreen(Sprite sprite, int camX, int camY) {
        int x = sprite.x + camX;
        int y = sprite.y + camY;
        // The 24 px sprite counts as shown while any part of it lies in the view.
        return x + 24 > 0 && y + 24 > 0 && x < viewWidth && y < viewHeight;
    }

    public void clearWindows() {
        activeDialog = null;
    }

    public void beginTransition(int ms, boolean fadeIn) {
        transitioning = true;
        transitionEnd = currentTime + ms;
    }

    private long transitionEnd;

    public boolean isOccupied(int x, int y) {
        return cellAt(x, y) != null;
    }

    // the weapon goes to the unit (to the store when it has no room) and a notice tells so
    public void giveWeapon(Player unit, Weapon weapon) {
        if (weapon == null) {
            return;
        }
        // No unit, or one with no room, sends the weapon to the store. The notice still names the
        // unit.
        if (unit == null || !unit.addCard(weapon)) {
            Weapon.addItem(weapon);
        }
        queueEvent(getString(32), weapon.template.name, unit, Player.getCardImage(weapon), 0xFFFF00, -1);
    }

    public void queueEvent(String title, String text, Player unit, Sprite2 icon, int color, int time) {
        eventQueue.addElement(new Object[]{title, text, unit, icon});
    }

    public MenuPanel addMessage(Sprite2 icon, String text, int bottom, int time) {
        MenuPanel panel = new MenuPanel((byte) 0, 0, 0);
        panel.showTitledText(icon, null, text, viewWidth - 20, -1, (byte) 2);
        panel.setPosition(halfWidth, bottom - 2, Graphics.HCENTER | Graphics.BOTTOM);
        panel.countdown = time;
        panel.setOwner(this);
        return panel;
    }

    public void showNotice(Sprite2 icon, String text) {
        addDialog(text, this, this, 1500);
    }

    // a unit of the map speaks (opcode 7; plain text without one)
    public void openDialog(Player speaker, String text) {
        if (speaker == null) {
            speak(null, null, text);
        } else {
            speakAsUnit(text, speaker);
        }
    }

    // someone off the map speaks: portrait face<kind>, none for kind -1 (opcode 6)
    public void speakWithFace(String text, byte kind, int value) {
        speak(kind < 0 ? null : loadPortrait(kind), null, text);
    }

    // the unit speaks: its portrait, its name and the text, until fire or back (opcode 6)
    public void speakAsUnit(String text, Player unit) {
        speak(loadPortrait(unit.getUnitType()), unit.unitType.name, text);
    }

    // opcode 4: the script waits (waitingForPhase) while the player plays until the turn reaches phase id
    // (1 a unit is selected, 2 it has walked, 3 it aims, 4 it attacks: DuelScreen clears waitingForPhase itself)
    public void startPending(byte id, int delay) {
        pendingPhase = id;
        waitingForPhase = true;
    }

    // the base (mode 20): the cursor goes to ItemType place id (opcode 54)
    public void setSelection(byte id) {
        selectPlace(id);
    }

    public void setPaused() {
        Player.paused = true;
    }


    // ---- the mission: state 11 ----
    // phase 0 free cursor, 1 a unit is selected and its reach shown, 2 it walks, 3 choosing a target, 4 a fight plays
    private Sprite tiles;
    private int startX;
    private int startY;
    private MenuPanel actionMenu;
    private MenuPanel itemMenu;
    private Vector fightTasks = new Vector();
    private static final String[] ACTIONS = {"\u0410\u0442\u0430\u043a\u0430", "\u041f\u0440\u0435\u0434\u043c\u0435\u0442", "\u0418\u043d\u0444\u043e", "\u0416\u0434\u0430\u0442\u044c"};

    public void startNewGame() {
        // A new game starts at mission 0 with 5000 gold and an empty store, and is saved at once
        // so it can be continued.
        Player.gold = 5000;
        Weapon.items = new Vector();
        restartLevel(0);
        autoSave();
        canvas.setScreen(this);
    }

    private void restartLevel(int mission) {
        state = 11;
        mode = 0;
        phase = 0;
        aiTurn = false;
        attackPending = false;
        turnCount = 0;
        mapId = (byte) mission;
        units = new Vector();
        queuedEffects = new Vector();
        eventQueue = new Vector();
        fightTasks = new Vector();
        Action.actions = new Vector();
        // The tables must load before the map, because loadMap reads unitStats from them.
        loadBattleImages();
        loadTables();
        loadMap(mapId);
        drawList = sortByPosition(units);
        placeUnits();
        // The mission's map must hold at least one own unit of team 0.
        Player first = unitsMatching(0, -1, (byte) 0)[0];
        setCursor(first.gridX, first.gridY);
        // The camera jumps to the cursor instead of easing there.
        cameraX = cameraTargetX();
        cameraY = cameraTargetY();
        loadEvents();
    }

    private void loadBattleImages() {
        if (tiles == null) {
            tiles = new Sprite("tiles");
            cursorSprite = new Sprite("cursor");
            backdrop = new Sprite("backdrop");
            missSprite = new Sprite("miss");
            skillIcons = new Sprite("icons");
            weaponIcons = new Sprite("cards");
            actionPanel = new Sprite("bar");
            lifeImage = Sprite2.loadImage("life");
            apImage = Sprite2.loadImage("ap");
            doneImage = Sprite2.loadImage("done");
        }
        loadMsgBar();
    }

    // the grid of units on the board, by [x][y]; the dead (exhausted) leave it
    private void placeUnits() {
        unitGrid = new Player[mapCols][mapRows];
        for (int i = 0; i < units.size(); i++) {
            Player p = (Player) units.elementAt(i);
            // Exhausted and off-board units stay out of the grid. Of two units on one cell, the
            // later in units wins.
            if (!p.isExhausted((byte) 1) && p.gridX >= 0 && p.gridY >= 0 && p.gridX < mapCols && p.gridY < mapRows) {
                unitGrid[p.gridX][p.gridY] = p;
            }
        }
    }

    public Player cellAt(int x, int y) {
        // Off the board, or before any map is loaded, a cell is empty.
        if (unitGrid == null || x < 0 || y < 0 || x >= mapCols || y >= mapRows) {
            return null;
        }
        return unitGrid[x][y];
    }

    private int cameraTargetX() {
        // The camera centres the cursor tile (12 is half of 24) and is clamped so no gap shows
        // past a map edge. With viewWidth 240 and 20 columns (480 px), cursor 0 gives 0 and cursor
        // 19 gives -240. A map narrower than the view stays at 0.
        int x = (viewWidth >> 1) - cursorX * 24 - 12;
        return Math.max(Math.min(x, 0), Math.min(viewWidth - mapCols * 24, 0));
    }

    private int cameraTargetY() {
        int y = (viewHeight >> 1) - cursorY * 24 - 12;
        return Math.max(Math.min(y, 0), Math.min(viewHeight - mapRows * 24, 0));
    }

    // the camera scrolls to the cursor; cameraArrived tells that it is there
    public void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
        if (cursorSprite != null) {
            cursorSprite.setPosition(x * 24, y * 24);
        }
        // setCursor never moves the camera; update eases it towards the target.
        cameraArrived = cameraX == cameraTargetX() && cameraY == cameraTargetY();
    }

    public void selectCell(int x, int y) {
        setCursor(x, y);
        hoverUnit = cellAt(x, y);
    }

    public void updateCursor() {
        selectCell(cursorX, cursorY);
    }

    public void clearSelection() {
        activeUnit = null;
        hoverUnit = null;
        reachableUnits = null;
        overlayMap = null;
        phase = 0;
    }

    public void update() {
        currentTime += 50;
        updateBlink();
        if (state != 11) {
            return;
        }
        // Easing halves the gap each frame, snapping in the end: 0 to 100 goes 50, 75, 87, 93, 96,
        // 98, 99, 100.
        cameraX = lerpInt(cameraX, cameraTargetX(), true);
        cameraY = lerpInt(cameraY, cameraTargetY(), true);
        cameraArrived = cameraX == cameraTargetX() && cameraY == cameraTargetY();
        if (transitioning && currentTime >= transitionEnd) {
            transitioning = false;
        }
        // The grid is rebuilt after every unit refreshes, so cellAt reflects this frame's
        // positions and deaths.
        for (int i = 0; i < units.size(); i++) {
            ((Player) units.elementAt(i)).refreshState();
        }
        placeUnits();
        // The loop runs backwards so removing a dead effect does not skip the next one.
        for (int i = queuedEffects.size() - 1; i >= 0; i--) {
            Sprite effect = (Sprite) queuedEffects.elementAt(i);
            effect.update();
            if (!effect.alive) {
                queuedEffects.removeElementAt(i);
            }
        }
        // At most one queued event a frame, and only while the map is shown, so each notice waits
        // for the last to close.
        if (eventQueue.size() > 0 && canvas.currentScreen == this) {
            Object[] event = (Object[]) eventQueue.elementAt(0);
            eventQueue.removeElementAt(0);
            String title = (String) event[0];
            addDialog(title == null ? (String) event[1] : title + ": " + event[1], this, this, 1200);
        }
    }

    /**
     * The order matters. The base and the duel result go first, then queued moves, scripts, one
     * fight task at a time, death animations, the mission end, the enemy, and only then the
     * player's input.
     */
    public void handleInput() {
        if (mode == 20) { handleBase(); return; }
        // Duels (mode 50 and up) test for their own end before the map's frame runs.
        if (mode >= 50 && duelOver()) { return; }
        update();
        if (state != 11) {
            return;
        }
        if (Action.hasActions()) {
            Action.runNext();
            return;
        }
        if (runEvents()) {
            return;
        }
        if (fightTasks.size() > 0) {
            // Only the head task advances; it is dropped when update reports it finished.
            if (((MoveTask) fightTasks.elementAt(0)).update()) {
                fightTasks.removeElementAt(0);
            }
            return;
        }
        if (attackPending) {
            if (dying()) {
                return;
            }
            finishFight();
            return;
        }
        if (checkMissionEnd()) {
            return;
        }
        if (aiTurn) {
            playEnemy();
            return;
        }
        // no own unit is left to act: the turn ends by itself
        if (phase == 0 && alive(0, true).size() == 0) {
            endTurn();
            return;
        }
        if (phase == 2) {
            // once a notice that update has just shown is gone
            if (canvas.currentScreen == this) {
                openActionMenu();
            }
            return;
        }
        if (phase == 3) {
            chooseTarget();
            return;
        }
        int x = cursorX;
        int y = cursorY;
        // One direction per frame, up taking precedence over down, left and right. Key 16 or 1024
        // is fire, 2048 is back.
        if (canvas.isKeyPressed(1)) {
            y--;
        } else if (canvas.isKeyPressed(2)) {
            y++;
        } else if (canvas.isKeyPressed(4)) {
            x--;
        } else if (canvas.isKeyPressed(8)) {
            x++;
        }
        // The cursor never leaves the board.
        if (x >= 0 && y >= 0 && x < mapCols && y < mapRows && (x != cursorX || y != cursorY)) {
            selectCell(x, y);
        }
        if (canvas.isKeyPressed(16) || canvas.isKeyPressed(1024)) {
            // The keys are cleared so the same press does not also reach the menu or the next
            // phase.
            canvas.clearKeys();
            if (phase == 0 && cellAt(cursorX, cursorY) == null) {
                openBattleMenu();
            } else if (phase == 0) {
                selectUnit(cellAt(cursorX, cursorY));
            } else {
                // In phase 1, fire on any cell tries to walk there, including an empty one.
                moveUnit(cursorX, cursorY);
            }
        } else if (canvas.isKeyPressed(2048) && phase == 1) {
            clearSelection();
        }
    }

    // fire on an own unit that has not acted marks where it can go
    private void selectUnit(Player unit) {
        // state 2 marks a unit that has acted; alive(side, true) leaves such units out.
        if (unit == null || unit.side != 0 || unit.state == 2) {
            return;
        }
        activeUnit = unit;
        startX = unit.gridX;
        startY = unit.gridY;
        // overlayMap is indexed [y][x], while unitGrid is [x][y].
        overlayMap = new byte[mapRows][mapCols];
        unit.markReachable(overlayMap);
        phase = 1;
    }

    // a marked cell that no other unit holds: the unit walks there
    private void moveUnit(int x, int y) {
        Player there = cellAt(x, y);
        // The unit's own cell is allowed, so it may act without walking. The cell must be marked
        // above 0 and hold no other unit.
        if (overlayMap[y][x] <= 0 || there != null && there != activeUnit) {
            return;
        }
        Action.enqueueMove(activeUnit, activeUnit.findPathTo(x, y, true), (byte) 0);
        movingUnit = activeUnit;
        // Phase 2 waits for the walk. The Action queue runs first in handleInput, so
        // openActionMenu only comes after it.
        phase = 2;
    }

    private void openActionMenu() {
        overlayMap = null;
        reachableUnits = activeUnit.getTargets(activeUnit.gridX, activeUnit.gridY, (byte) 0);
        Vector items = new Vector();
        for (int i = 0; i < ACTIONS.length; i++) {
            // The first entry is only offered with a target in reach and a usable active card; the
            // second only when usables has something. The other two always show.
            if (i == 0 && (reachableUnits.length == 0 || !Player.canUseCard(activeUnit, activeUnit.activeCard, (byte) 3)) || i == 1 && usables(activeUnit).size() == 0) {
                continue;
            }
            items.addElement(ACTIONS[i]);
        }
        String[] labels = new String[items.size()];
        items.copyInto(labels);
        // Phase goes back to 0 so the menu opens only once. The pick then sets the next phase
        // through onAction.
        phase = 0;
        actionMenu = ChoiceMenu.createDialog(labels, this, halfWidth, halfHeight);
    }

    // what the item entry offers: the cards it can use up, then its skills that cost action points it has
    private static Vector usables(Player unit) {
        Vector found = consumables(unit);
        for (int i = 0; i < unit.activeEffects.size(); i++) {
            ItemTemplate skill = (ItemTemplate) unit.activeEffects.elementAt(i);
            if (skill.apCost > 0 && unit.actionPoints >= skill.apCost) {
                found.addElement(skill);
            }
        }
        return found;
    }

    // the cards a unit can use up (those without weapon values)
    private static Vector consumables(Player unit) {
        Vector found = new Vector();
        for (int i = 0; i < unit.hand.size(); i++) {
            Weapon w = (Weapon) unit.hand.elementAt(i);
            if (!w.template.hasPrimaryBytes() && w.upgrade > 0) {
                found.addElement(w);
            }
        }
        return found;
    }

    private void onAction(String label) {
        if (label.equals(ACTIONS[0])) {
            overlayMap = new byte[mapRows][mapCols];
            activeUnit.markRange(overlayMap, activeUnit.gridX, activeUnit.gridY, -1, -1, activeUnit.activeCard);
            targetIndex = 0;
            phase = 3;
            // reachableUnits is non-empty here, because openActionMenu only offers this entry when
            // it is.
            setCursor(reachableUnits[0].gridX, reachableUnits[0].gridY);
        } else if (label.equals(ACTIONS[1])) {
            Vector things = usables(activeUnit);
            String[] names = new String[things.size()];
            for (int i = 0; i < names.length; i++) {
                Object thing = things.elementAt(i);
                names[i] = thing instanceof Weapon ? ((Weapon) thing).template.name : ((ItemTemplate) thing).name;
            }
            itemMenu = ChoiceMenu.createDialog(names, this, halfWidth, halfHeight);
        } else if (label.equals(ACTIONS[2])) {
            new KitMenu(activeUnit, loadPortrait(activeUnit.getUnitType()), actionMenu);
        } else {
            endUnit(activeUnit);
        }
    }

    private void endUnit(Player unit) {
        unit.markDone();
        clearSelection();
    }

    // left / right / up / down step through the targets, fire shows the fight to come
    private void chooseTarget() {
        if (canvas.isKeyPressed(4) || canvas.isKeyPressed(1)) {
            // Stepping back wraps round: with 3 targets, index 0 goes to (0 + 3 - 1) % 3 = 2.
            targetIndex = (targetIndex + reachableUnits.length - 1) % reachableUnits.length;
        } else if (canvas.isKeyPressed(8) || canvas.isKeyPressed(2)) {
            targetIndex = (targetIndex + 1) % reachableUnits.length;
        }
        Player target = reachableUnits[targetIndex];
        if (target.gridX != cursorX || target.gridY != cursorY) {
            setCursor(target.gridX, target.gridY);
        }
        if (canvas.isKeyPressed(16) || canvas.isKeyPressed(1024)) {
            canvas.clearKeys();
            new DuelScreen(activeUnit, target, this);
        } else if (canvas.isKeyPressed(2048)) {
            canvas.clearKeys();
            overlayMap = null;
            // Back returns to phase 2, so the action menu opens again on the next frame.
            phase = 2;
        }
    }

    public void setAttackPair(Player a, Player d) {
        attacker = a;
        defender = d;
        attackPending = true;
        overlayMap = null;
        // All shots are rolled now. The queued tasks only play them out, and paint hides the unit
        // bar while they run.
        phase = 4;
        resolveFight(a, d);
    }

    // the attacker's shots, then the defender's answer where its weapon reaches
    public void resolveFight(Player a, Player d) {
        fightTasks.addElement(strike(a, d));
        // The counter is judged after the attacker's shots are applied, so a defender killed by
        // them never answers.
        if (d.life > 0 && d.state != 4 && d.canAttackTarget(d.activeCard, a, a.gridX, a.gridY) && Player.canUseCard(d, d.activeCard, (byte) 3)) {
            fightTasks.addElement(strike(d, a));
        }
    }

    // each shot hits with calculateHitChance percent, doubles up as a critical one with calculateCritChance percent;
    // the attack costs the weapon's action points, each shot a round of a loaded weapon
    private MoveTask strike(Player a, Player d) {
        Weapon weapon = a.activeCard;
        // Action points are paid once per attack, not per shot.
        Player.setActionPoints(a, a.actionPoints - weapon.template.apCost);
        MoveTask task = new MoveTask((byte) 3);
        task.attacker = a;
        task.weapon = weapon;
        task.attackKind = weapon.getType();
        int shots = Player.getCardStat(weapon, 2) + Skill.sumBonus(a, weapon, (byte) 30);
        int hit = Player.calculateHitChance(a, weapon, d);
        int critical = Player.calculateCritChance(a, weapon);
        // At least one shot is fired, and the volley stops as soon as the target's life reaches 0.
        for (int i = 0; i < (shots < 1 ? 1 : shots) && d.life > 0; i++) {
            // Ammo is spent on every shot, hit or miss.
            if (weapon.usesAmmo()) {
                weapon.useAmmo(1, false);
            }
            if (GameUtils.random(100) < hit) {
                boolean crit = GameUtils.random(100) < critical;
                int damage = Player.calculateDamage(a, weapon, d, crit);
                Player.setLife(d, d.life - damage);
                // The outcome byte is 0 for a hit, 1 for a miss and 2 for the hit that killed.
                task.addUnit(d, (byte) (d.life <= 0 ? 2 : 0), damage, (byte) 0, crit);
                a.pendingPoints += damage;
                // Experience is given per hit. kill is true only for the hit that drops life to 0.
                awardExperience(a, d, d.life <= 0, false, false);
            } else {
                task.addUnit(d, (byte) 1, 0, (byte) 0, false);
            }
        }
        return task;
    }

    // a unit that was hit to death plays its end before the fight is over
    private boolean dying() {
        return attacker.deathAnim != null || defender.deathAnim != null || attacker.sprite.action == 2 || defender.sprite.action == 2;
    }

    private void finishFight() {
        attackPending = false;
        // The attacker is ended even when it is the enemy, since playEnemy set activeUnit to it. A
        // dead attacker only clears the selection.
        if (attacker.life > 0) {
            endUnit(attacker);
        } else {
            clearSelection();
        }
        showLevelUps();
    }

    // a unit that reached a new level says so, then spends its stat points in StatsScreen
    private void showLevelUps() {
        // One level-up per call. Its notice hands over to StatsScreen, and the next queued unit
        // waits for the next call.
        if (levelUps.size() > 0) {
            Player unit = (Player) levelUps.elementAt(0);
            levelUps.removeElementAt(0);
            StatsScreen stats = new StatsScreen(unit, loadPortrait(unit.getUnitType()), this);
            addDialog(unit.unitType.name + ": " + "\u043d\u043e\u0432\u044b\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c " + (unit.level + 1), stats, this, 1500);
        }
    }

    private Vector levelUps = new Vector();

    // experience for a hit, a kill or a used card (Player.experienceFor); each new level gives three stat points to spend in StatsScreen
    public void awardExperience(Player unit, Player target, boolean kill, boolean used, boolean show) {
        // Only the player's side (side 0) gains experience.
        if (unit.side != 0) {
            return;
        }
        unit.experience += unit.experienceFor(target, kill, true, used);
        // The thresholds are totals, since experience is never reset. From level 0 with 70
        // experience the unit passes 20 and 60 and stops at 120: two levels, 6 stat points.
        while (unit.experience >= expForLevel(unit, unit.level)) {
            unit.level++;
            unit.statPoints += 3;
            // the race's skill of the new level waits in StatsScreen to be learnt
            unit.tryPlayCard(true);
            // A unit is queued once, even when it gains several levels at once.
            if (!levelUps.contains(unit)) {
                levelUps.addElement(unit);
            }
        }
        if (show) {
            showLevelUps();
        }
    }

    public void paint(Graphics g) {
        if (mode == 20) { paintBase(g); return; }
        if (state != 11) {
            drawBackground(g);
            return;
        }
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        for (int layer = 0; layer < layerCount; layer++) {
            for (int y = 0; y < mapRows; y++) {
                for (int x = 0; x < mapCols; x++) {
                    TileData tile = TileData.fromId(mapLayers[layer][y][x]);
                    if (tile != null) {
                        // Layers are drawn in file order, so later layers cover earlier ones. Ids
                        // that TileData does not know are skipped.
                        tiles.drawFrame(g, tile.variant, x * 24 + cameraX, y * 24 + cameraY, 0);
                    }
                }
            }
        }
        if (overlayMap != null) {
            g.setColor(0x4080FF);
            for (int y = 0; y < mapRows; y++) {
                for (int x = 0; x < mapCols; x++) {
                    if (overlayMap[y][x] > 0) {
                        g.drawRect(x * 24 + cameraX + 1, y * 24 + cameraY + 1, 21, 21);
                    }
                }
            }
        }
        // drawList is only sorted when units are placed (new level, load, heroes placed), not each
        // frame.
        for (int i = 0; i < drawList.size(); i++) {
            ((Player) drawList.elementAt(i)).draw(g, cameraX, cameraY);
        }
        g.setClip(0, 0, width, height);
        // The cursor sprite sits in map pixels, so it is drawn at the camera offset.
        cursorSprite.drawFrame(g, blinkOn ? 1 : 0, cameraX, cameraY, 0);
        for (int i = 0; i < queuedEffects.size(); i++) {
            ((Sprite) queuedEffects.elementAt(i)).drawSprite(g, cameraX, cameraY);
        }
        g.setClip(0, 0, width, height);
        Player shown = cellAt(cursorX, cursorY);
        if (shown != null && fightTasks.size() == 0) {
            g.setColor(0x3E6B3D);
            g.fillRect(0, 0, width, 2 * GameUtils.lineHeight + 10);
            g.setColor(shown.side == 0 ? 0xFFFFFF : 0xFF4030);
            g.drawString(shown.unitType.name, 4, 5, 0);
            shown.drawLife(g, width - 60, 5, 0, shown.life, true, false, true, false);
            // its action points under its life
            shown.drawActionPoints(g, width - 60, GameUtils.lineHeight + 5, 0, shown.actionPoints, false, false, false, false);
        }
        // The soft keys show only when no dialog covers the map.
        if (canvas.currentScreen == this) {
            drawSoftKey(g, 0, canvas.leftSoftX, height);
            drawSoftKey(g, 1, canvas.rightSoftX, height);
        }
    }

    // by Item id: life (a short, 2 bytes) then stats[0..10]; loadTables fills it, loadMap gives it to each unit
    private byte[][] unitStats = new byte[200][];

    // reads resource "tables": the Item string pool, then each table as a byte count followed by its records
    private void loadTables() {
        try {
            java.io.DataInputStream in = GameUtils.openResource("tables");
            Item.loadStrings(in);
            // Counts are signed bytes, so each table holds 0 to 127 records. Tables come in this
            // fixed order, and a read error skips all those after it.
            int count = in.readByte();
            for (int i = 0; i < count; i++) {
                Item.read(in);
            }
            count = in.readByte();
            for (int i = 0; i < count; i++) {
                byte id = in.readByte();
                unitStats[id & 0xFF] = new byte[13];
                in.readFully(unitStats[id & 0xFF]);
            }
            count = in.readByte();
            for (int i = 0; i < count; i++) {
                UnitInfo.read(in);
            }
            count = in.readByte();
            for (int i = 0; i < count; i++) {
                UnitInfo.cacheBytes(in);
            }
            count = in.readByte();
            for (int i = 0; i < count; i++) {
                ItemType.readEntry(in);
            }
            count = in.readByte();
            for (int i = 0; i < count; i++) {
                ItemTemplate.read(in);
            }
            count = in.readByte();
            for (int i = 0; i < count; i++) {
                Trait.readEntry(in);
            }
            count = in.readByte();
            for (int i = 0; i < count; i++) {
                TileData.readTable(in);
            }
            count = in.readByte();
            for (int i = 0; i < count; i++) {
                TileData.readRecord(in);
            }
            in.close();
        } catch (Exception e) {
            GameUtils.logError("tables: " + e);
        }
    }

    // reads resource "map<mission>": byte cols, rows, layer count, the tile ids [layer][y][x], then a byte unit
    // count and per unit byte Item id, race (Trait id), side, x, y, card count, the cards (UnitInfo ids)
    private void loadMap(int mission) {
        mapId = (byte) mission;
        units.removeAllElements();
        try {
            java.io.DataInputStream in = GameUtils.openResource("map" + mission);
            mapCols = in.readByte();
            mapRows = in.readByte();
            layerCount = in.readByte();
            mapLayers = new byte[layerCount][mapRows][mapCols];
            for (int layer = 0; layer < layerCount; layer++) {
                for (int y = 0; y < mapRows; y++) {
                    in.readFully(mapLayers[layer][y]);
                }
            }
            int count = in.readByte();
            for (int i = 0; i < count; i++) {
                byte type = in.readByte();
                byte race = in.readByte();
                byte side = in.readByte();
                // Cells and sizes are signed bytes.
                int x = in.readByte();
                int y = in.readByte();
                byte[] weapons = new byte[in.readByte()];
                in.readFully(weapons);
                Player unit = Player.createPlayer(type, race, side, x, y);
                // A unit createPlayer refuses is skipped after its bytes are read, so the stream
                // stays aligned.
                if (unit == null) {
                    continue;
                }
                byte[] stats = unitStats[type & 0xFF];
                if (stats != null) {
                    // Bytes 0..1 hold the life as stat 11, and bytes 2..12 hold stats 0..10.
                    Player.setStat(unit, (byte) 11, GameUtils.readShort(stats, 0));
                    for (byte k = 0; k < 11; k++) {
                        Player.setStat(unit, k, stats[k + 2]);
                    }
                }
                for (int k = 0; k < weapons.length; k++) {
                    unit.addCard(Weapon.create(weapons[k]));
                }
                // full life and action points, and the first weapon the race may use becomes activeCard
                Player.prepareUnit(unit);
                // the race's skills up to the unit's level
                unit.tryPlayCard(false);
            }
            in.close();
        } catch (Exception e) {
            GameUtils.logError("map" + mission + ": " + e);
        }
        // These images load even when reading the map failed.
        ImageCache.loadImage(40); // mov.fr: the pieces the unit sprites are made of
        ImageCache.loadLevelImages(mapId);
    }

    // ---- turns, the enemy, the end of a mission ----
    private static final String[] BATTLE_MENU = {"\u041a\u043e\u043d\u0435\u0446 \u0445\u043e\u0434\u0430", "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "\u0413\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e"};
    private MenuPanel battleMenu;
    private Player aiUnit;
    private Player aiTarget;

    // the units of side that stand; ready: only those that have not acted yet
    private Vector alive(int side, boolean ready) {
        Vector found = new Vector();
        for (int i = 0; i < units.size(); i++) {
            Player p = (Player) units.elementAt(i);
            if (p.side == side && !p.isExhausted((byte) 1) && p.life > 0 && (!ready || p.state != 2)) {
                found.addElement(p);
            }
        }
        return found;
    }

    private void openBattleMenu() {
        battleMenu = ChoiceMenu.createDialog(BATTLE_MENU, this, halfWidth, halfHeight);
    }

    private void onBattleMenu(String label) {
        if (label.equals(BATTLE_MENU[0])) {
            canvas.setScreen(this);
            endTurn();
        } else if (label.equals(BATTLE_MENU[1])) {
            MenuList list = new MenuList((byte) 3, label, new String[]{getString(65), getString(15)});
            list.setCommands(getString(3), getString(4));
            list.setReturnScreen(this);
            canvas.setScreen(list);
        } else if (label.equals(BATTLE_MENU[2])) {
            MenuList list = new MenuList((byte) 2, label, GameUtils.optionNames);
            list.setCommands(getString(3), getString(4));
            list.setReturnScreen(this);
            canvas.setScreen(list);
        } else {
            setScreen((byte) 4);
        }
    }

    // the player's side is done: the computer's side plays its units one by one
    public void endTurn() {
        clearSelection();
        aiTurn = true;
        aiSide = 1;
        aiTarget = aiUnit = null;
        startTurn(aiSide);
    }

    // a side's units may act again with their action points back; the player's turn clears the enemy's «done» marks
    private void startTurn(int side) {
        // The player's turn (side 0) resets every unit's state, while only the side whose turn it
        // is gets its action points back from stats[9].
        for (int i = 0; i < units.size(); i++) {
            Player p = (Player) units.elementAt(i);
            if (p.side == side || side == 0) {
                p.state = 0;
            }
            if (p.side == side) {
                Player.setActionPoints(p, p.stats[9]);
            }
        }
    }

    /**
     * The enemy plays in two passes. The first pass picks the first ready unit and queues its
     * walk. handleInput runs the Action queue before it comes back here, so the second pass
     * (aiUnit set) only runs once the walk is over.
     */
    private void playEnemy() {
        // The unit is marked done whether or not it strikes. aiTarget is null when it only healed
        // or found nobody, and then it just ends.
        if (aiUnit != null) {
            // its walk is over: it is done, and strikes if it can
            aiUnit.markDone();
            if (aiTarget != null && aiTarget.life > 0 && aiUnit.canAttackTarget(aiUnit.activeCard, aiTarget, aiTarget.gridX, aiTarget.gridY) && Player.canUseCard(aiUnit, aiUnit.activeCard, (byte) 3)) {
                activeUnit = aiUnit;
                setAttackPair(aiUnit, aiTarget);
            }
            aiTarget = aiUnit = null;
            return;
        }
        Vector ready = alive(aiSide, true);
        if (ready.size() == 0) {
            aiTurn = false;
            turnCount++;
            startTurn(0);
            // a duel is not a game to continue: the base's autosave stays
            if (mode < 50) {
                autoSave();
            }
            // checkMissionEnd runs earlier in the same frame and found an own unit standing, so
            // elementAt(0) exists here.
            Player first = (Player) alive(0, false).elementAt(0);
            setCursor(first.gridX, first.gridY);
            return;
        }
        Player unit = aiUnit = (Player) ready.elementAt(0);
        // Below half life it tries a kit first. For maxLife 45 that means life 21 or less (45 >> 1
        // = 22).
        if (unit.life < unit.maxLife >> 1) {
            Vector kits = consumables(unit);
            for (int i = 0; i < kits.size(); i++) {
                // A used kit ends the unit's turn without moving. aiUnit stays set and aiTarget is
                // null, so the next pass only marks it done.
                if (Player.canUseCard(unit, (Weapon) kits.elementAt(i), (byte) 0) && Player.playCard(unit, (Weapon) kits.elementAt(i), true)) {
                    // done next frame, as aiUnit
                    return;
                }
            }
        }
        planEnemy(unit);
    }

    // of the cells it can reach, the one from which it hits the target that scores best; else the one nearest a target
    private void planEnemy(Player unit) {
        // The reach is marked in overlayMap only while planning. It is cleared again below so
        // paint never shows the enemy's reach.
        overlayMap = new byte[mapRows][mapCols];
        unit.markReachable(overlayMap);
        int bestX = unit.gridX, bestY = unit.gridY, best = -1, nearest = 10000;
        Vector targets = alive(0, false);
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {
                Player there = cellAt(x, y);
                if (overlayMap[y][x] <= 0 || there != null && there != unit) {
                    continue;
                }
                Player[] found = unit.getTargets(x, y, (byte) 0);
                for (int i = 0; i < found.length; i++) {
                    int score = Player.scoreTarget(found[i], x, y, unit);
                    // best starts at -1, so any target scoring 0 or more is taken. A strictly
                    // greater score is needed to replace it, so on a tie the first cell in
                    // row-major order wins.
                    if (found[i].state != 4 && score > best) {
                        best = score;
                        aiTarget = found[i];
                        bestX = x;
                        bestY = y;
                    }
                }
                // The nearest-cell fallback only counts while no target has been found. A later
                // target overwrites any cell chosen by distance.
                for (int i = 0; best < 0 && i < targets.size(); i++) {
                    Player t = (Player) targets.elementAt(i);
                    int d = Math.abs(t.gridX - x) + Math.abs(t.gridY - y);
                    if (d < nearest) {
                        nearest = d;
                        bestX = x;
                        bestY = y;
                    }
                }
            }
        }
        if (bestX != unit.gridX || bestY != unit.gridY) {
            Action.enqueueMove(unit, unit.findPathTo(bestX, bestY, true), (byte) 0);
        }
        overlayMap = null;
    }

    // no enemy left: victory; no own unit left: defeat
    private boolean checkMissionEnd() {
        // Victory is checked first, so a board with no unit of either side counts as a win.
        if (alive(1, false).size() == 0) {
            showVictory();
            return true;
        }
        if (alive(0, false).size() == 0) {
            showDefeat();
            return true;
        }
        return false;
    }

    public void showVictory() {
        state = 12;
        aiTurn = false;
        Vector own = alive(0, false);
        for (int i = 0; i < own.size(); i++) {
            Player.restoreUnit((Player) own.elementAt(i));
        }
        showResultDialog("\u041f\u043e\u0431\u0435\u0434\u0430!", "\u0412\u0440\u0430\u0433 \u0440\u0430\u0437\u0431\u0438\u0442. \u0425\u043e\u0434\u043e\u0432: " + (turnCount + 1), (byte) 1, this);
    }

    public void showDefeat() {
        // State 13: onMenuAction sends any pick or close of the result dialog to the main menu.
        // State 12 (victory) sends it to the base instead.
        state = 13;
        aiTurn = false;
        canContinue = false;
        // An empty record 1 turns Continue off on the next start as well, because the constructor
        // needs length > 0.
        GameUtils.saveRecord("jijia", 1, new byte[0]);
        showResultDialog("\u041f\u043e\u0440\u0430\u0436\u0435\u043d\u0438\u0435", "\u041e\u0442\u0440\u044f\u0434 \u043f\u043e\u0433\u0438\u0431.", (byte) 1, this);
    }

    // ---- saves: record 1 the game to continue, slot + 2 the save slots; a save begins with its name ----
    private void autoSave() {
        pendingSave = saveState();
        GameUtils.saveRecord("jijia", 1, pendingSave);
        canContinue = true;
    }

    public void saveToSlot(int slot, boolean show) {
        byte[] data = saveState();
        GameUtils.saveRecord("jijia", slot + 2, data);
        // Slot 0..4 is record 2..6. A slot's value equal to its index marks it used.
        saveSlots[slot] = slot;
        saveNames[slot] = readSaveName(data);
        // An open save list shows the new name on the saved slot.
        if (MenuList.saveMenu != null) {
            MenuList.saveMenu.cursor = slot;
            MenuList.saveMenu.setCurrentItemText(saveNames[slot]);
        }
        if (show) {
            addDialog("\u0418\u0433\u0440\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430", canvas.currentScreen, canvas.currentScreen, 1000);
        }
    }

    /**
     * The layout here must match loadState field for field. The name comes first so readSaveName
     * can read it alone. Counts and the flag length are signed bytes, so they must stay at 127 or
     * below to read back.
     */
    private byte[] saveState() {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeUTF("\u041c\u0438\u0441\u0441\u0438\u044f " + (mapId + 1) + "\n\u0425\u043e\u0434 " + (turnCount + 1) + ", " + Player.gold + getString(33));
            out.writeByte(mapId);
            out.writeShort(turnCount);
            out.writeInt(Player.gold);
            out.writeByte(difficulty);
            out.writeByte(mode);
            writeWeapons(out, Weapon.items);
            out.writeByte(units.size());
            for (int i = 0; i < units.size(); i++) {
                Player p = (Player) units.elementAt(i);
                out.writeByte(p.unitType.id);
                out.writeByte(p.race.id);
                out.writeByte(p.side);
                out.writeByte(p.gridX);
                out.writeByte(p.gridY);
                out.writeShort(p.life);
                out.writeShort(p.maxLife);
                out.writeByte(p.actionPoints);
                out.writeByte(p.state);
                out.writeByte(p.flags);
                out.writeByte(p.level);
                out.writeShort(p.experience);
                out.writeShort(p.statPoints);
                out.write(p.stats);
                writeWeapons(out, p.hand);
                // indexOf gives -1 when the active card is not in the hand; loadState turns that
                // back into null.
                out.writeByte(p.hand.indexOf(p.activeCard));
                // the levels UpgradeScreen sold the hero, then its skills and those waiting to be learnt
                out.write(new byte[]{p.lifeUpgrades, p.armourUpgrades, p.evasionUpgrades, p.tonnageUpgrades});
                writeSkills(out, p.activeEffects);
                writeSkills(out, p.pendingEffects);
            }
            out.writeByte(LevelData.currentIndex);
            out.writeByte(LevelData.dataBytes == null ? 0 : LevelData.dataBytes.length);
            out.write(LevelData.dataBytes == null ? new byte[0] : LevelData.dataBytes);
            // in a duel: the base it was started from
            out.writeByte(baseMapId);
            out.writeShort(baseTurnCount);
            out.close();
            return bytes.toByteArray();
        } catch (java.io.IOException e) {
            return null;
        }
    }

    private static void writeWeapons(java.io.DataOutputStream out, Vector weapons) throws java.io.IOException {
        out.writeByte(weapons.size());
        for (int i = 0; i < weapons.size(); i++) {
            Weapon w = (Weapon) weapons.elementAt(i);
            out.writeByte(w.template.id);
            out.writeByte(w.upgrade);
            out.writeByte(w.level);
            out.writeByte(w.bonus);
            out.writeByte(w.ammo);
        }
    }

    private static void writeSkills(java.io.DataOutputStream out, Vector skills) throws java.io.IOException {
        out.writeByte(skills.size());
        for (int i = 0; i < skills.size(); i++) {
            out.writeByte(((ItemTemplate) skills.elementAt(i)).id);
        }
    }

    private static Vector readSkills(java.io.DataInputStream in) throws java.io.IOException {
        Vector skills = new Vector();
        for (int n = in.readByte(); n > 0; n--) {
            skills.addElement(ItemTemplate.byId(in.readByte()));
        }
        return skills;
    }

    private static Vector readWeapons(java.io.DataInputStream in) throws java.io.IOException {
        Vector weapons = new Vector();
        for (int n = in.readByte(); n > 0; n--) {
            Weapon w = Weapon.create(in.readByte());
            w.upgrade = in.readByte();
            w.level = in.readByte();
            w.bonus = in.readByte();
            w.ammo = in.readByte();
            weapons.addElement(w);
        }
        return weapons;
    }

    // the game as saveState wrote it: the mission's map with the saved units, gold, turn and store
    public void loadState(byte[] data, boolean show) {
        if (data == null || data.length == 0) {
            return;
        }
        try {
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
            in.readUTF();
            // restartLevel resets the mission (mode 0, empty queues, the map's own units). Mode
            // and units are then overwritten with the saved ones.
            restartLevel(in.readByte());
            turnCount = in.readShort();
            Player.gold = in.readInt();
            difficulty = in.readByte();
            mode = in.readByte();
            Weapon.items = readWeapons(in);
            units.removeAllElements();
            for (int n = in.readByte(); n > 0; n--) {
                Player p = Player.createPlayer(in.readByte(), in.readByte(), in.readByte(), in.readByte(), in.readByte());
                p.life = in.readShort();
                p.maxLife = in.readShort();
                p.actionPoints = in.readByte();
                p.state = in.readByte();
                p.flags = in.readByte();
                p.level = in.readByte();
                p.experience = in.readShort();
                p.statPoints = in.readShort();
                // readFully reads exactly p.stats.length bytes, so createPlayer must give the same
                // stats length that was saved.
                in.readFully(p.stats);
                p.hand = readWeapons(in);
                int active = in.readByte();
                p.activeCard = active < 0 ? null : (Weapon) p.hand.elementAt(active);
                p.lifeUpgrades = in.readByte();
                p.armourUpgrades = in.readByte();
                p.evasionUpgrades = in.readByte();
                p.tonnageUpgrades = in.readByte();
                p.activeEffects = readSkills(in);
                p.addLearntStatuses();
                p.pendingEffects = readSkills(in);
            }
            // the mission's script goes on from the section it had reached, with its flags; a duel keeps the base's
            int section = in.readByte();
            byte[] flags = new byte[in.readByte()];
            in.readFully(flags);
            LevelData.reset();
            // A duel (mode 50 and up) takes the world events (-1), as the base does. The saved
            // flags replace whatever loadEvent set up.
            LevelData.loadEvent(mode >= 50 ? -1 : mapId, section, false);
            LevelData.dataBytes = flags;
            baseMapId = in.readByte();
            baseTurnCount = in.readShort();
            drawList = sortByPosition(units);
            placeUnits();
            ImageCache.loadLevelImages(mapId);
            // A base save opens the base, and openBase writes record 1 again.
            if (mode == 20) {
                openBase();
                return;
            }
            Player first = (Player) alive(0, false).elementAt(0);
            setCursor(first.gridX, first.gridY);
            canvas.setScreen(this);
        } catch (java.io.IOException e) {
            GameUtils.logError("load: " + e);
        }
    }

    private static String readSaveName(byte[] data) {
        try {
            // Only the leading UTF name is read. Any failure gives an empty name.
            return new java.io.DataInputStream(new java.io.ByteArrayInputStream(data)).readUTF();
        } catch (Exception e) {
            return "";
        }
    }

    // ---- the base between missions: state 11, mode 20 ----
    // its places are ItemType 0..4, the cursor on place n at ItemType.getValue(n, 0/1) from the picture's corner:
    // 0 the command centre, 1 the arsenal, 2 training and duels for money, 3 save / load, 4 on to the next mission
    public int baseSlot;
    private Sprite2 baseImage;
    private int baseX;
    private int baseY;
    private byte baseMapId;
    private int baseTurnCount;
    // MenuList mode 4: entry n is fought as setScreen(50 + n) and a win pays DUEL_PAY[n]
    private static final String[] DUELS = {"\u0423\u0447\u0435\u043d\u0438\u044f", "\u041f\u043e\u0435\u0434\u0438\u043d\u043e\u043a"};
    private static final int[] DUEL_PAY = {100, 300};

    // on to the next mission (the same one again when there is no next map), with the heroes as they are
    public void startMission() {
        Player[] heroes = unitsMatching(0, -1, (byte) 0);
        // The same mission is played again when no next map exists. The heroes are taken before
        // restartLevel replaces units.
        restartLevel(GameUtils.loadBytes("map" + (mapId + 1)) != null ? mapId + 1 : mapId);
        placeHeroes(heroes, unitsMatching(1, -1, (byte) 1));
        autoSave();
        canvas.setScreen(this);
    }

    // the heroes take the start cells of the map's own units, against the enemies given
    private void placeHeroes(Player[] heroes, Player[] enemies) {
        // The start cells are the map's own side-0 units, which are then dropped. Heroes wrap
        // round them, so with 3 heroes and 2 starts the third stands on the first start. starts
        // and heroes must both be non-empty.
        Player[] starts = unitsMatching(0, -1, (byte) 0);
        units.removeAllElements();
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].setPosition(starts[i % starts.length].gridX, starts[i % starts.length].gridY);
            heroes[i].state = 0;
            // each fights with the weapon it holds while it still carries it, else with the first it may use
            if (heroes[i].hand.contains(heroes[i].activeCard)) {
                heroes[i].prioritizeCard(heroes[i].activeCard);
            } else {
                heroes[i].selectPlayableCard();
            }
            units.addElement(heroes[i]);
        }
        for (int i = 0; i < enemies.length; i++) {
            units.addElement(enemies[i]);
        }
        drawList = sortByPosition(units);
        placeUnits();
        setCursor(heroes[0].gridX, heroes[0].gridY);
    }

    // the heroes come back whole; the others leave
    public void openBase() {
        // Every team-0 unit is kept whatever its side (unitGroups maps sides 0 and 3 to team 0).
        // All the others leave.
        Player[] heroes = unitsMatching(-1, -1, (byte) 0);
        units.removeAllElements();
        for (int i = 0; i < heroes.length; i++) {
            Player.restoreUnit(heroes[i]);
            units.addElement(heroes[i]);
        }
        clearSelection();
        state = 11;
        mode = 20;
        // the base is the game to continue
        autoSave();
        loadBattleImages();
        if (baseImage == null) {
            baseImage = Sprite2.loadImage("base");
        }
        // The picture is centred, just under the message bar (lineHeight + 10) with a small gap.
        baseX = halfWidth - (baseImage.width >> 1);
        baseY = GameUtils.lineHeight + 14;
        for (byte i = 0; i < 5; i++) {
            if (ItemType.getById(i) != null) {
                ItemType.getById(i).active = 1;
            }
        }
        selectPlace(ItemType.findNextSelectable(1, 4));
        canvas.setScreen(this);
        loadEvents();
    }

    // the base has no way back; on the map the right soft key goes back a step
    public void onEnter() {
        // The base has no right command, so it offers no way back.
        canvas.setCommands(getString(3), mode == 20 ? null : getString(4));
    }

    private void selectPlace(int slot) {
        baseSlot = slot;
        // Place coordinates are relative to the picture, and paintBase adds baseX and baseY when
        // drawing. The base never scrolls, so the camera counts as arrived.
        cursorSprite.setPosition(ItemType.getValue(slot, (byte) 0), ItemType.getValue(slot, (byte) 1));
        cameraArrived = true;
    }

    // fire on a place, or a script (Action 58), opens it
    public void openPlace(int slot) {
        lastPlace = slot;
        selectPlace(slot);
        // Places 0 and 1 open a ChoiceMenu of that kind. Any slot above 3 goes on to the next
        // mission.
        if (slot <= 1) {
            new ChoiceMenu((byte) slot, ItemType.NAMES[slot], this);
        } else if (slot == 2) {
            openList((byte) 4, DUELS);
        } else if (slot == 3) {
            openList((byte) 3, new String[]{getString(65), getString(15)});
        } else {
            startMission();
        }
    }

    private void openList(byte kind, String[] items) {
        MenuList list = new MenuList(kind, ItemType.NAMES[baseSlot], items);
        list.setCommands(getString(3), getString(4));
        list.setReturnScreen(this);
        canvas.setScreen(list);
    }

    // up / left and down / right step through the active places, fire opens one
    private void handleBase() {
        currentTime += 50;
        updateBlink();
        // Unlike the map, scripts run before queued Actions here. update is not called, so effects
        // and queued events do not advance in the base.
        if (runEvents()) {
            return;
        }
        if (Action.hasActions()) {
            Action.runNext();
        } else if (canvas.isKeyPressed(1) || canvas.isKeyPressed(4)) {
            selectPlace(ItemType.findNextSelectable(-1, baseSlot));
        } else if (canvas.isKeyPressed(2) || canvas.isKeyPressed(8)) {
            selectPlace(ItemType.findNextSelectable(1, baseSlot));
        } else if (canvas.isKeyPressed(16) || canvas.isKeyPressed(1024)) {
            canvas.clearKeys();
            openPlace(baseSlot);
        }
    }

    private void paintBase(Graphics g) {
        drawBackground(g);
        baseImage.draw(g, baseX, baseY);
        for (byte i = 0; i < 5; i++) {
            ItemType place = ItemType.getById(i);
            g.setColor(place != null && place.active != 0 ? 0xA5C57C : 0x505050);
            // An 18 px square inset 3 px in each 24 px cell; inactive places are grey.
            g.fillRect(baseX + ItemType.getValue(i, (byte) 0) + 3, baseY + ItemType.getValue(i, (byte) 1) + 3, 18, 18);
        }
        cursorSprite.drawFrame(g, blinkOn ? 1 : 0, baseX, baseY, 0);
        drawMsgBar(g, 0, 0, 0);
        String name = ItemType.NAMES[baseSlot];
        g.setColor(0xFFFFFF);
        // An empty NAMES entry falls back to the ItemType's own name.
        g.drawString(name.length() > 0 ? name : ItemType.getName((byte) baseSlot), 4, 5, 0);
        g.drawString(getString(36) + " " + Player.gold + getString(33), 4, baseY + baseImage.height + 4, 0);
        if (canvas.currentScreen == this) {
            drawSoftKey(g, 0, canvas.leftSoftX, height);
        }
    }

    // the commands of a hero (ChoiceMenu) and of a weapon (ItemSelectMenu), and UpgradeScreen's yes
    private boolean baseMenuAction(MenuPanel panel, String label, byte kind) {
        if (panel == UpgradeScreen.dialog) {
            UpgradeScreen.dialog = null;
            activeDialog = null;
            if (kind == 0) {
                ((UpgradeScreen) panel.owner).applyChanges();
                canvas.setScreen(panel.owner);
            }
            return true;
        }
        // Only picks (kind 0) on hero or weapon panels are handled; activeUnit is taken as the
        // hero.
        if (kind != 0 || !(panel.owner instanceof ChoiceMenu || panel.owner instanceof ItemSelectMenu)) {
            return false;
        }
        Player hero = activeUnit;
        Sprite2 face = loadPortrait(hero.getUnitType());
        Weapon w = ItemSelectMenu.selectedItem;
        if (panel.owner instanceof ChoiceMenu) {
            if (label.equals(getString(24)) || label.equals(getString(30))) {
                new KitMenu(hero, face, panel);
            } else if (label.equals(getString(31))) {
                canvas.setScreen(new StatsScreen(hero, face, panel));
            } else if (label.equals(getString(28))) {
                new ItemSelectMenu(hero, face, panel);
            } else if (label.equals(getString(29))) {
                new UpgradeScreen(hero, label, face, panel, (byte) 1, null);
            }
        } else if (label.equals(getString(39)) || label.equals(getString(38))) {
            // Entries at or past grpFree list unused store items, the others the equippable ones.
            byte filter = ((ItemSelectMenu) panel.owner).sel >= ItemSelectMenu.grpFree ? InventoryScreen.MODE_UNUSED : InventoryScreen.MODE_EQUIPPABLE;
            new InventoryScreen((byte) (label.equals(getString(39)) ? 0 : 1), label, panel, filter);
        } else if (label.equals(getString(40)) && w.template.hasPrimaryBytes()) {
            new UpgradeScreen(hero, w.template.name, face, panel, (byte) 2, w);
        } else if (label.equals(getString(99)) && Weapon.addItem(w)) {
            hero.removeCard(w, false, false);
            ItemSelectMenu.refreshSlots();
            canvas.setScreen(panel.owner);
        }
        // A pick that matches no label is still claimed, so it does nothing.
        return true;
    }

    // a duel: the heroes at the map's start against its n-th enemy on mission 0's map
    private void startDuel(int n) {
        // Continue gives back the base the duel is started from
        autoSave();
        baseMapId = mapId;
        baseTurnCount = turnCount;
        // The heroes must be taken before loadMap empties units. The enemy list then comes from
        // mission 0's map, and n must be below its team-1 count.
        Player[] heroes = unitsMatching(-1, -1, (byte) 0);
        // Only loadMap runs, not restartLevel: tables, images and events stay as the base left
        // them. mapId becomes 0 until duelOver restores baseMapId.
        loadMap(0);
        placeHeroes(heroes, new Player[]{unitsMatching(-1, -1, (byte) 1)[n]});
        mode = 50 + n;
        phase = 0;
        turnCount = 0;
        // no fight of the mission goes on in it
        attackPending = false;
        fightTasks = new Vector();
        canvas.setScreen(this);
    }

    // over when a side has no one standing: a win pays, then back to the base
    private boolean duelOver() {
        // The result waits until no fight is pending or playing and no dialog covers the map.
        if (attackPending || fightTasks.size() > 0 || canvas.currentScreen != this) {
            return false;
        }
        int heroes = alive(0, false).size();
        if (heroes > 0 && alive(1, false).size() > 0) {
            return false;
        }
        // mode 51 pays DUEL_PAY[1] = 300. A loss pays 0, but the notice still shows it.
        int pay = heroes > 0 ? DUEL_PAY[mode - 50] : 0;
        Player.addGold(pay);
        mapId = baseMapId;
        turnCount = baseTurnCount;
        openBase();
        addDialog(getString(32) + ": " + pay + getString(33), this, this, 1500);
        return true;
    }

    // ---- the event scripts (LevelData, Sequencer, Action) ----
    // playerHasControl: the player has control, false while a script plays a scene; waitingForPhase: the script waits for the player
    // (opcode 4); animating: no move or fight plays
    private int pendingPhase;

    // the events of the world (world.e, in the base: mode 20) or of the mission (ev<mapId>)
    public void loadEvents() {
        LevelData.reset();
        LevelData.loadEvent(mode == 20 ? -1 : mapId);
        // A fresh script starts with the player in control and nothing waiting, fading or
        // cancelled.
        playerHasControl = animating = true;
        waitingForPhase = transitioning = cancelRequested = false;
    }

    // a frame of the current section's sequencers; true while a script holds the field: it plays a scene and
    // does not wait for the player, or a death waits for it (LevelData.anyPaused)
    private boolean runEvents() {
        // The wait of opcode 4 ends on the frame the turn's phase equals pendingPhase.
        waitingForPhase &= phase != pendingPhase;
        // A back press during a scene sticks until the player has control again, and is then
        // dropped.
        cancelRequested = !playerHasControl && (cancelRequested || canvas.isKeyPressed(2048));
        LevelData.updateCurrentAll();
        if (scriptMessage != null && canvas.currentScreen == scriptMessage) {
            activeDialog = scriptMessage; // opcode 11 shows it: fire closes it as the active dialog
        }
        // Either condition holds the field: a scene playing without waiting, or a paused death.
        return !playerHasControl && !waitingForPhase || LevelData.anyPaused;
    }

    private void speak(Sprite2 face, String name, String text) {
        // Fire and the left soft key answer yes, and the text returns to this screen.
        openPanel(face, name, text, this, this, -1, true);
    }
}
