/*
 * A scrollable list screen drawn over the battle engine, whose behaviour is chosen by the mode
 * byte: 0 sets the first option flag from the picked item, 1 shows numbered save-slot rows and
 * saves or loads, 2 toggles option flags, 3 opens a mode-1 slot list, and 4 sends the engine to
 * screen 50 plus the cursor. The constructor fixes panel width, row height and the number of rows
 * that fit. paint draws the rows from firstVisible, and handleInput moves cursor and firstVisible
 * together and acts on the soft keys. The static engine must be set before any instance is built,
 * because the constructor reads its size and arrow sprite.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuList extends Screen {
    /**
     * Shared by every instance and read in the constructor, so it must be assigned before the
     * first MenuList is created.
     */
    public static BattleScreen engine;
    private Screen returnScreen;
    private String title;
    private String[] items;
    private String[] titles;
    private String[] descriptions;
    private String[] indexLabels;
    private String[] optionLabels;
    /**
     * Per-item index into optionLabels, used only in mode 2; 0 means the matching GameUtils option
     * is true and 1 means false.
     */
    private int[] checked;
    /**
     * Holds the slot submenu opened from a mode-3 list when the chosen item equals string 65; any
     * back press on any list clears it.
     */
    public static MenuList saveMenu;
    private byte mode;
    /**
     * Index of the item drawn in the top row; handleInput keeps the cursor within firstVisible to
     * firstVisible + visibleCount - 1.
     */
    private int firstVisible;
    public int cursor;
    private int visibleCount;
    private int itemCount;
    private int textOffsetY;
    private int rowHeight;
    private int panelWidth;
    private int startY;
    private int panelX;
    private boolean scrollable;
    private String leftCommand;
    private String rightCommand;
    /**
     * Width of the coloured bars on both sides of a normal row; computeLayout cuts it to 2 on
     * screens 128 pixels wide or less.
     */
    private byte arrowWidth = 10;
    /**
     * Horizontal shift of the cursor row's text, changed by 2 each paint while the text is too
     * wide and reset to 0 whenever the cursor moves.
     */
    private int scrollOffset;
    private boolean scrollingLeft = true;

    /**
     * Returns the widest string in the current font, or 0 for a null array, so callers can add a
     * margin to it.
     */
    private static int maxStringWidth(String[] strings) {
        int maxWidth = 0;
        if (strings != null) {
            for (int i = 0; i < strings.length; i++) {
                int w = GameUtils.font.stringWidth(strings[i]);
                if (w > maxWidth) {
                    maxWidth = w;
                }
            }
        }
        return maxWidth;
    }

    public final void setCommands(String left, String right) {
        this.leftCommand = left;
        this.rightCommand = right;
    }

    /**
     * Splits the text at its first newline into the cursor row's title and description, then
     * re-measures and re-centres the panel. Without a newline, substring(0, -1) throws before
     * anything is stored, and the catch leaves the row as it was; outside mode 1 the null arrays
     * throw the same way.
     */
    public final void setCurrentItemText(String text) {
        try {
            int newline = text.indexOf("\n");
            this.titles[this.cursor] = text.substring(0, newline);
            this.descriptions[this.cursor] = text.substring(newline + 1);
            this.computeLayout();
            // Repeats the constructor's clamp and centring, because computeLayout may have
            // produced a width wider than the screen.
            if (this.panelWidth >= this.width) {
                this.panelWidth = this.width;
            }
            this.panelX = (engine.width - this.panelWidth) / 2;
        } catch (Exception e) {}
    }

    /**
     * Sizes mode-1 panels from the wider of the titles and descriptions plus a 20-pixel margin; a
     * result of 50 or less falls back to 120. On a screen 128 wide this becomes 126 with 2-pixel
     * side bars, whatever the text measured.
     */
    private final void computeLayout() {
        this.panelWidth = Math.max(maxStringWidth(this.descriptions) + 20, maxStringWidth(this.titles) + 20);
        if (this.panelWidth <= 50) {
            this.panelWidth = 120;
        }
        if (this.width <= 128) {
            this.panelWidth = this.width - 2;
            this.arrowWidth = 2;
        }
    }

    public MenuList(byte mode, String title, String[] items) {
        this.mode = mode;
        this.scrollable = false;
        this.title = title;
        this.items = items;
        this.itemCount = this.items.length;

        // Reserves the arrow sprite's height at both top and bottom, so the up and down arrows
        // never overlap a row.
        engine.loadMsgBar();
        this.startY = engine.arrowSet.height;
        int contentHeight = engine.height - (engine.arrowSet.height << 1);
        if (title != null) {
            // A title takes one line plus 10 pixels from the row area and pushes the first row
            // down by the same amount.
            int titleH = GameUtils.lineHeight + 10;
            contentHeight -= titleH;
            this.startY += titleH;
        }
        this.panelWidth = maxStringWidth(items) + 20;

        if (this.mode == 2) {
            // Strings 10 and 11 label the two option states, and checked holds the index into
            // them. The panel is widened by the first label's width so the appended state text
            // fits.
            String[] opts = new String[]{Screen.getString(10), Screen.getString(11)};
            this.optionLabels = opts;
            this.checked = new int[this.itemCount];
            for (int i = 0; i < this.itemCount; i++) {
                this.checked[i] = GameUtils.options[i] ? 0 : 1;
            }
            this.panelWidth += GameUtils.font.stringWidth(" " + opts[0]);
        }

        this.rowHeight = GameUtils.lineHeight + 2;
        if (this.mode == 1) {
            // Save-slot rows are three lines high: an index header, a title and a description.
            this.rowHeight *= 3;
            this.titles = new String[this.items.length];
            this.descriptions = new String[this.items.length];
            this.indexLabels = new String[this.items.length];
            for (int i = 0; i < this.items.length; i++) {
                StringBuffer sb = new StringBuffer();
                // Zero-pads the slot number to two digits, so item 3 becomes "03" while item 12
                // stays "12".
                if (i + 1 < 10) {
                    sb.append('0');
                    sb.append(String.valueOf(i + 1));
                } else {
                    sb.append(String.valueOf(i + 1));
                }
                indexLabels[i] = sb.toString();
                String item = this.items[i];
                int newline = item.indexOf("\n");
                if (newline != -1) {
                    titles[i] = item.substring(0, newline);
                    descriptions[i] = item.substring(newline + 1);
                } else {
                    // An item without a newline gets string 7 as its description and an empty
                    // title; paint checks for the empty title to centre the description alone.
                    if (descriptions[i] == null) {
                        descriptions[i] = Screen.getString(7);
                    }
                    titles[i] = "";
                }
            }
            this.computeLayout();
        }

        if (this.panelWidth >= this.width) {
            this.panelWidth = this.width;
        }
        this.panelX = (engine.width - this.panelWidth) / 2;
        // Centres the font vertically in the row, minus one pixel.
        this.textOffsetY = (this.rowHeight - GameUtils.fontHeight) / 2 - 1;
        // Each row takes rowHeight plus a 5-pixel gap. For example, contentHeight 200 and
        // rowHeight 18 fit 200 / 23 = 8 rows.
        this.visibleCount = contentHeight / (this.rowHeight + 5);
        if (this.visibleCount > this.itemCount) {
            this.visibleCount = this.itemCount;
            // When every item fits, the block is centred in the spare space: 3 rows of 23 in 200
            // pixels add (200 - 69) >> 1 = 65 to startY.
            this.startY += (contentHeight - this.visibleCount * (this.rowHeight + 5)) >> 1;
        }
        // Only a list with more items than visible rows shows the up and down arrows.
        if (this.visibleCount < this.itemCount) {
            this.scrollable = true;
        }
    }

    public final void paint(Graphics g) {
        g.setFont(GameUtils.font);
        engine.drawBackground(g);
        engine.drawMsgBar(g, 0, 0, 11);
        g.setColor(16777215);
        g.drawString(this.title, 5, 10, 0);

        int y = this.startY;
        for (int i = this.firstVisible; i < this.firstVisible + this.visibleCount; i++) {
            // Mode-1 rows are a filled body, a darker header strip one line high holding the index
            // label, and a black rule under the header; the cursor row uses the lighter colour of
            // each pair.
            if (mode == 1) {
                g.setColor(4091981);
                if (i == this.cursor) {
                    g.setColor(15003813);
                }
                g.fillRect(this.panelX, y, this.panelWidth, this.rowHeight);
                g.setColor(4544056);
                if (i == this.cursor) {
                    g.setColor(11914291);
                }
                g.fillRect(this.panelX, y, this.panelWidth, GameUtils.lineHeight);
                g.setColor(0);
                g.drawLine(this.panelX, y + GameUtils.lineHeight, this.panelX + this.panelWidth, y + GameUtils.lineHeight);
                g.drawString(this.indexLabels[i], this.panelX + 5, y + 2, 20);
                // With a title, the title sits just under the header and the description near the
                // row bottom; otherwise the description alone is placed half a line lower.
                if (this.titles[i].length() != 0) {
                    g.drawString(this.titles[i], this.panelX + (this.panelWidth >> 1), y + (GameUtils.lineHeight + 5), 17);
                    g.drawString(this.descriptions[i], this.panelX + (this.panelWidth >> 1), y + this.rowHeight - 5 - GameUtils.lineHeight, 17);
                } else {
                    g.drawString(this.descriptions[i], this.panelX + (this.panelWidth >> 1), y + (GameUtils.lineHeight + 5) + (GameUtils.lineHeight >> 1), 17);
                }
                y += this.rowHeight + 5;
            } else {
                // Normal list item
                g.setColor(4544056);
                if (i == this.cursor) {
                    g.setColor(11914291);
                }
                // Normal rows get narrow bars just outside both edges of the panel, in the darker
                // colour.
                g.fillRect(this.panelX - this.arrowWidth, y, this.arrowWidth, this.rowHeight);
                g.fillRect(this.panelX + this.panelWidth, y, this.arrowWidth, this.rowHeight);
                g.setColor(4091981);
                if (i == this.cursor) {
                    g.setColor(15003813);
                }
                g.fillRect(this.panelX, y, this.panelWidth, this.rowHeight);
                g.setColor(0);
                String label = this.items[i];
                if (this.optionLabels != null) {
                    // In mode 2 the current state label is appended to the item text, e.g. the
                    // item followed by string 10 when its option is true.
                    label = label + " " + this.optionLabels[this.checked[i]];
                }
                if (i == this.cursor) {
                    // Overflow compares the label with the panel width minus both bar widths; only
                    // the cursor row can scroll.
                    int overflow = GameUtils.font.stringWidth(label) - this.panelWidth - (this.arrowWidth << 1);
                    if (overflow > 0) {
                        // Scrolling text
                        if (this.scrollingLeft) {
                            this.scrollOffset -= 2;
                        } else {
                            this.scrollOffset += 2;
                        }
                        if (this.scrollOffset > 0 || this.scrollOffset < -overflow - 10) {
                            this.scrollingLeft = !this.scrollingLeft;
                        }
                        // Scrolling text is left-anchored at the panel edge so that the offset
                        // moves its start.
                        g.drawString(label, this.panelX + this.scrollOffset, y + this.textOffsetY, 20);
                    } else {
                        g.drawString(label, this.panelX + (this.panelWidth >> 1) + this.scrollOffset, y + this.textOffsetY, 17);
                    }
                } else {
                    g.drawString(label, this.panelX + (this.panelWidth >> 1), y + this.textOffsetY, 17);
                }
                y += this.rowHeight + 5;
            }
        }

        // Navigation arrows
        if (this.scrollable) {
            // The arrows bob by 2 pixels in step with the engine's blink flag.
            int flash = 0;
            if (engine.blinkOn) {
                flash = 2;
            }
            // The arrows follow the cursor, not the visible window: up is hidden only on the first
            // item and down only on the last.
            if (this.cursor > 0) {
                engine.arrowSet.drawFrame(g, 1, this.halfWidth, this.startY + flash, 33);
            }
            if (this.cursor < this.itemCount - 1) {
                engine.arrowSet.drawFrame(g, 0, this.halfWidth, this.height - flash, 33);
            }
        }

        // Left / right command sprites
        if (canvas.currentScreen == this) {
            if (this.leftCommand != null) {
                engine.drawSoftKey(g, 0, canvas.leftSoftX, this.height);
            }
            if (this.rightCommand != null) {
                engine.drawSoftKey(g, 1, canvas.rightSoftX, this.height);
            }
        }
    }

    public final void handleInput() {
        engine.updateBlink();
        boolean selectPressed = false;
        // Select needs a left command and either of two key bits. The keys are cleared so that the
        // screen this opens does not see the same press.
        if (this.leftCommand != null && (canvas.isKeyPressed(1024) || canvas.isKeyPressed(16))) {
            selectPressed = true;
            canvas.clearKeys();
        }
        boolean backPressed = false;
        // Back works only when a right command exists; setReturnScreen supplies one by default.
        if (this.rightCommand != null && canvas.isKeyPressed(2048)) {
            backPressed = true;
        }

        // Moving up from the first item wraps to the last and shows the final page: with 10 items
        // and 4 visible rows, firstVisible becomes 6, clamped to 0 for short lists.
        if (canvas.isKeyPressed(1)) {
            this.cursor--;
            if (this.cursor < 0) {
                this.cursor = this.itemCount - 1;
                this.firstVisible = this.itemCount - this.visibleCount;
                if (this.firstVisible < 0) {
                    this.firstVisible = 0;
                }
            } else {
                if (this.cursor < this.firstVisible) {
                    this.firstVisible--;
                }
            }
            this.scrollOffset = 0;
            this.scrollingLeft = true;
        } else if (canvas.isKeyPressed(2)) {
            // Moving down past the last item wraps to the top with the window reset to 0.
            this.cursor++;
            if (this.cursor >= this.itemCount) {
                this.cursor = 0;
                this.firstVisible = 0;
            } else {
                if (this.cursor >= this.firstVisible + this.visibleCount) {
                    this.firstVisible++;
                }
            }
            this.scrollOffset = 0;
            this.scrollingLeft = true;
        }

        if (selectPressed) {
            switch (this.mode) {
                case 0:
                    canvas.setScreen(engine);
                    engine.setScreen((byte) 4);
                    // Picking the item equal to string 10 sets option 0 true and plays sound 0;
                    // any other item sets it false.
                    if (this.items[this.cursor].equals(Screen.getString(10))) {
                        GameUtils.options[0] = true;
                        GameUtils.playSound(0, 0);
                    } else {
                        GameUtils.options[0] = false;
                    }
                    return;

                case 1: {
                    // A list titled string 65 saves. A slot whose saveSlots entry is -1 is written
                    // at once, while an occupied slot first shows a confirmation dialog with this
                    // list as both of its screen arguments.
                    if (this.title.equals(Screen.getString(65))) {
                        // Empty slots are written directly, occupied ones ask first
                        if (BattleScreen.saveSlots[this.cursor] == -1) {
                            engine.saveToSlot(this.cursor, true);
                            return;
                        }
                        engine.confirmDialog = engine.showInfoDialog(null, Screen.getString(67), this, this, this.height);
                        return;
                    }
                    // Any other mode-1 list loads: slot n is read from record n + 2 of the "jijia"
                    // store, since record 0 holds the settings. Read or parse failures are ignored
                    // and the list stays shown.
                    byte[] data = null;
                    try {
                        data = GameUtils.loadRecord("jijia", this.cursor + 2);
                    } catch (Exception e) {}
                    if (data != null) {
                        try {
                            engine.loadState(data, true);
                        } catch (Exception e) {}
                        return;
                    }
                    return;
                }

                case 2:
                    // Flips the cursor item between 0 and 1. The GameUtils options stay unchanged
                    // until the list is left with back.
                    this.checked[this.cursor] = this.checked[this.cursor] + 1 & 1;
                    break;

                case 3: {
                    // Opens a slot list titled with the chosen item over the engine's save names;
                    // that title is what later makes case 1 save or load.
                    MenuList sub = new MenuList((byte) 1, this.items[this.cursor], BattleScreen.saveNames);
                    if (this.items[this.cursor].equals(Screen.getString(65))) {
                        saveMenu = sub;
                    }
                    sub.setCommands(Screen.getString(3), Screen.getString(4));
                    sub.setReturnScreen(this);
                    canvas.setScreen(sub);
                    return;
                }

                case 4:
                    canvas.setScreen(engine);
                    engine.setScreen((byte) (50 + this.cursor));
                    return;
            }
        } else if (backPressed) {
            // Settings are still applied below even when no return screen is set and the list
            // stays shown.
            if (this.returnScreen != null) {
                canvas.setScreen(this.returnScreen);
            }
            // The message bar loaded in the constructor is released only when the engine is in
            // state 11 with mode 0.
            if (engine.state == 11 && engine.mode == 0) {
                engine.unloadMsgBar();
            }
            if (this.mode == 2) {
                // Apply toggled option states
                MenuList self = this;
                boolean wasEnabled = GameUtils.options[0];
                boolean changed = false;
                // Copies each toggle back (0 means true) and notes whether any option differs from
                // before.
                for (int i = 0; i < self.checked.length; i++) {
                    boolean checked = self.checked[i] == 0;
                    if (checked != GameUtils.options[i]) {
                        GameUtils.options[i] = checked;
                        changed = true;
                    }
                }
                // Record 0 is rewritten only when something changed. Sound is then stopped or
                // restarted only if option 0 flipped, playing the engine's current music in state
                // 11 or sound 0 in state 4.
                if (changed) {
                    byte[] settings = BattleScreen.serializeSettings();
                    GameUtils.saveRecord("jijia", 0, settings);
                    if (wasEnabled != GameUtils.options[0]) {
                        if (!GameUtils.options[0]) {
                            GameUtils.stopSound();
                        } else {
                            if (engine.state == 11) {
                                GameUtils.playSound(engine.currentMusic(), 0);
                            } else if (engine.state == 4) {
                                GameUtils.playSound(0, 0);
                            }
                        }
                    }
                }
            }
            saveMenu = null;
        }
    }

    /**
     * Pushes this list's soft-key labels to the canvas each time the list becomes current.
     */
    public final void onEnter() {
        canvas.setCommands(this.leftCommand, this.rightCommand);
    }

    /**
     * Besides storing the target, this gives the list a right command of string 4 when it has
     * none, since back is ignored without one.
     */
    public final void setReturnScreen(Screen screen) {
        this.returnScreen = screen;
        if (screen != null && this.rightCommand == null) {
            this.rightCommand = Screen.getString(4);
        }
    }
}
