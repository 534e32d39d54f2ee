/*
 * Shows a unit's details screen over the battle HUD held in the static hud field. The screen has a
 * header with portrait, name, race name and hint, then four tabs of list rows, a hint bar and soft
 * keys. The constructor loads the tab art, computes the layout and the row count of each tab, then
 * makes itself the canvas's current screen. Each frame, handleInput advances a blink timer, moves
 * between tabs or rows and keeps scrollPos following the cursor, while paint draws only the rows
 * from scrollPos to scrollPos + visibleRows. The confirm keys open a MenuPanel popup with text for
 * the selected row, and the close key returns to the screen passed in.
 */
import javax.microedition.lcdui.Graphics;

public final class KitMenu extends Screen
{

  private static boolean loaded   = false; 
  
  private Sprite2    portrait;
  /**
   * Height of the header band above the tabs; once constructed it is always two lineHeight units.
   */
  private int        topHeight;
  private int        titleY;
  /**
   * Height of one header line; it starts at the global line height and may be raised to half the
   * portrait height.
   */
  private int        lineHeight;
  private Player     unit;
  private String     leftLabel;
  private String     rightLabel;
  private Screen     returnScreen;

/* Tab sprites. */
  private Sprite2   slotSprites[];
  private int        labelWidth;
  private int        labelHeight;
  private Sprite2    labelSprites[];
  /**
   * Selected tab, from 0 to 3; it also indexes counts and labelSprites.
   */
  private byte       tabIndex;
  /**
   * Horizontal step between the left edges of the tabs; it can be smaller than slotWidth, so the
   * tabs overlap.
   */
  private int        tabSpacing;
  private int        slotWidth;
  private int        slotHeight;

/* List. */
  private int       equippedCount = 0;  
  private int        rowHeight;
  private int        itemCount;
  private int        listHeight;
  /**
   * Vertical distance from the bottom of the header to the top of the list, equal to the tab
   * sprite height.
   */
  private int        listOffset;
  /**
   * Index of the first list row drawn; the cursor moves keep it between 0 and itemCount -
   * visibleRows.
   */
  private int        scrollPos;
  /**
   * Rows that fit in the list area, capped at itemCount.
   */
  private int        visibleRows; 
  private boolean    scrollable;
  private int        cursor;
  /**
   * Row count for each tab, filled in by the constructor; it is static, so constructing another
   * KitMenu replaces the values this one reads.
   */
  private static byte[] counts;  
  private int        learnedCount;
  private int        unlearnedCount;

  /**
   * Counts frames from 0 to 11; on reaching 12 it resets and blinkPhase flips, and paint feeds it
   * into the colour blend of pending effect rows.
   */
  private int frameCounter = 0;     
  private boolean   blinkPhase = true;  
  private String   separator = "   ";
  
  /**
   * Shared battle HUD that supplies the background, the blink update and the soft key drawing; it
   * must be assigned before handleInput or paint runs.
   */
  public static BattleScreen hud;
  
  /**
   * Info texts for the stats tab rows, indexed by cursor; the nine entries match counts[0].
   */
  public static final String[] descriptions = 
  {

    /* Stat descriptions. */
    "\u0427\u0435\u043c \u0432\u044b\u0448\u0435 \u0443\u0440\u043e\u0432\u0435\u043d\u044c \u0440\u0430\u0437\u0432\u0438\u0442\u0438\u044f \u0433\u0435\u0440\u043e\u044f, \u0442\u0435\u043c \u043b\u0443\u0447\u0448\u0435 \u0435\u0433\u043e \u043b\u0438\u0447\u043d\u044b\u0435 \u0438 \u0430\u0442\u0430\u043a\u0443\u044e\u0449\u0438\u0435 \u0445\u0430\u0440\u0430\u043a\u0442\u0435\u0440\u0438\u0441\u0442\u0438\u043a\u0438.",
    "\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u044f \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u043e\u0432 \u043e\u0446\u0435\u043d\u0438\u0432\u0430\u044e\u0442\u0441\u044f \u043d\u0430\u0447\u0438\u0441\u043b\u0435\u043d\u0438\u0435\u043c \u0435\u0434\u0438\u043d\u0438\u0446 \u043e\u043f\u044b\u0442\u0430, \u043f\u043e\u0441\u043b\u0435 \u0447\u0435\u0433\u043e \u043f\u043e\u0432\u044b\u0448\u0430\u0435\u0442\u0441\u044f \u0443\u0440\u043e\u0432\u0435\u043d\u044c \u0440\u0430\u0437\u0432\u0438\u0442\u0438\u044f \u0433\u0435\u0440\u043e\u044f.",
    "\u0423\u043c\u0435\u043d\u0438\u0435 \u0432\u043e\u0435\u0432\u0430\u0442\u044c, \u0431\u043e\u0440\u043e\u0442\u044c\u0441\u044f, \u0437\u0430\u0449\u0438\u0449\u0430\u0442\u044c\u0441\u044f \u0438 \u0430\u0442\u0430\u043a\u043e\u0432\u0430\u0442\u044c.",
    "\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u0435\u043b\u044c \u0443\u0434\u0430\u0440\u0430 \u0441 \u043f\u043e\u0432\u044b\u0448\u0435\u043d\u043d\u044b\u043c \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435\u043c \u0443\u0440\u043e\u043d\u0430.",
    "\u0412\u0435\u0440\u043e\u044f\u0442\u043d\u043e\u0441\u0442\u044c \u043d\u0430\u043d\u0435\u0441\u0435\u043d\u0438\u044f \u0443\u0434\u0430\u0440\u0430, \u0438 \u0435\u0433\u043e \u0442\u043e\u0447\u043d\u043e\u0441\u0442\u044c.",
    "\u0423\u043a\u043b\u043e\u043d\u0435\u043d\u0438\u0435 \u043e\u0442 \u0430\u0442\u0430\u043a\u0438, \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440 \u0440\u0435\u0430\u043a\u0446\u0438\u0438.",
    "\u0412\u0435\u043b\u0438\u0447\u0438\u043d\u0430 \u044d\u043d\u0435\u0440\u0433\u0438\u0438, \u043a\u043e\u0442\u043e\u0440\u043e\u0439 \u0432\u043b\u0430\u0434\u0435\u0435\u0442 \u044e\u043d\u0438\u0442 \u0434\u043b\u044f \u0441\u043e\u0432\u0435\u0440\u0448\u0435\u043d\u0438\u044f \u043c\u0430\u043d\u0451\u0432\u0440\u043e\u0432.",
    "\u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u044d\u043d\u0435\u0440\u0433\u0438\u0438, \u0432\u043e\u0437\u043c\u0435\u0449\u0430\u0435\u043c\u043e\u0435 \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u0430\u043c\u0438 \u0441 \u043d\u0430\u0447\u0430\u043b\u043e\u043c \u043a\u0430\u0436\u0434\u043e\u0433\u043e \u0440\u0430\u0443\u043d\u0434\u0430.",
    "\u0423\u0441\u043b\u043e\u0432\u043d\u044b\u0435 \u0435\u0434\u0438\u043d\u0438\u0446\u044b \u043f\u043e\u043e\u0449\u0440\u0435\u043d\u0438\u044f \u043f\u0440\u0438 \u043f\u043e\u0432\u044b\u0448\u0435\u043d\u0438\u0438 \u0443\u0440\u043e\u0432\u043d\u044f."

  };

  /**
   * Info texts for the rows of tab 2, one per row; the five entries match counts[2].
   */
  private static String[] statDescriptions = 
  {
    "\u0412\u0435\u043b\u0438\u0447\u0438\u043d\u0430 \u0437\u0434\u043e\u0440\u043e\u0432\u044c\u044f; \u043d\u0443\u043b\u0435\u0432\u043e\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \u043f\u0440\u0438\u0432\u043e\u0434\u0438\u0442 \u043a \u0441\u043c\u0435\u0440\u0442\u0438.",
    "\u0425\u0430\u0440\u0430\u043a\u0442\u0435\u0440\u0435\u0437\u0443\u0435\u0442 \u043e\u0431\u043e\u0440\u043e\u043d\u0443; \u0432\u0435\u043b\u0438\u0447\u0438\u043d\u0430 \u0443\u043c\u0435\u043d\u044c\u0448\u0435\u043d\u0438\u044f \u043f\u043e\u0432\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0439 \u043e\u0442 \u0443\u0434\u0430\u0440\u0430.",
    "\u0423\u043c\u0435\u043d\u0438\u0435 \u0430\u043a\u043a\u0443\u043c\u0443\u043b\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0438 \u0432\u0437\u0430\u0438\u043c\u043e\u0434\u0435\u0439\u0441\u0442\u0432\u043e\u0432\u0430\u0442\u044c \u0441 \u043d\u0430\u0432\u044b\u043a\u0430\u043c\u0438",
    "\u041a\u043e\u043b-\u0432\u043e \u043a\u043b\u0435\u0442\u043e\u043a \u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0435\u043d\u0438\u044f.",
    "\u0412\u0435\u043b\u0438\u0447\u0438\u043d\u0430 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0439 \u0433\u0440\u0443\u0437\u043e\u043f\u043e\u0434\u044c\u0451\u043c\u043d\u043e\u0441\u0442\u0438 \u0441\u043d\u0430\u0440\u044f\u0436\u0435\u043d\u0438\u044f."
  };
  
  /**
   * Resets the cursor and scroll for the current tab and recomputes the list size; it is called
   * whenever tabIndex changes. Example: height 320, topHeight 40, listOffset 20 and a line height
   * of 20 give listHeight 240 and 12 rows; with 9 items, visibleRows drops to 9 and scrollable
   * stays false.
   */
  private void updateScrollLimits()
  {  
    cursor    = 0;
    scrollPos = 0;
    
    itemCount = counts[tabIndex];   
    // The final line height subtracted is the hint bar that paint draws at the bottom.
    listHeight = height - topHeight - listOffset - GameUtils.lineHeight;
      
    visibleRows = listHeight / rowHeight;
    if (visibleRows > itemCount) visibleRows = itemCount;
    scrollable = false;
    if (visibleRows < itemCount) scrollable = true;
  } 
  
  /**
   * Publishes this screen's soft key labels to the canvas.
   */
  public final void onEnter()
  {
    Screen.canvas.setCommands(leftLabel, rightLabel);
  }
  
  /**
   * Builds the layout from the unit, its portrait (may be null) and the screen to return to. When
   * back is null, the close key does nothing. When unit is null, it returns early with nothing set
   * up.
   */
  public KitMenu(Player unit, Sprite2 portrait, Screen back)
  {
    if (unit == null) return;
    
    this.unit = unit;
    System.gc();
    
  //Load page tab images.
    Sprite2 s = Sprite2.loadImage("kitbag");
    // The kitbag sheet holds two tab frames side by side: frame 0 is drawn for the selected tab,
    // frame 1 for the others.
    slotWidth  = s.width / 2;
    slotHeight = s.height;
    slotSprites = new Sprite2[2];
    for (int i = 0; i < 2; i++)
      slotSprites[i] = new Sprite2(s, i, 0, slotWidth, slotHeight);

    Sprite2 l = Sprite2.loadImage("kitbagText");
    labelWidth  = l.width;
    // The kitbagText sheet holds four label frames stacked vertically, one per tab in tab order.
    labelHeight = l.height / 4;
    labelSprites = new Sprite2[4];
    for (int i = 0; i < 4; i++)
      labelSprites[i] = new Sprite2(l, 0, i, labelWidth, labelHeight);

  //Assign unit portrait.
    this.portrait = portrait;

  //Setup tab index.
    tabIndex   = 0;
    // Spreads the four tabs so the last one ends at the right edge, but caps the step at slotWidth
    // - 10 so neighbours overlap by at least 10 pixels. Example: width 240 and slotWidth 60 give
    // 60, which is capped to 50.
    tabSpacing = (width - slotWidth) / 3;
    if (tabSpacing >= (slotWidth - 10))
      tabSpacing = slotWidth - 10;

  //Title area.
    lineHeight = GameUtils.lineHeight;
    // The header is two lines tall unless the portrait is taller. In that case it grows to the
    // portrait height, at most 45, split into two equal lines. Example: a line height of 16 and a
    // portrait of 50 give topHeight 45, then lineHeight 22 and a final topHeight of 44.
    topHeight  = lineHeight << 1;
    if (portrait != null && topHeight < portrait.height)
    {
      topHeight = portrait.height;
      if (topHeight > 45) topHeight = 45;
      lineHeight = topHeight / 2;
    }
    // Centres the font vertically inside one header line.
    titleY    = (lineHeight - GameUtils.fontHeight) >> 1;
    // Recomputed from lineHeight, so the odd pixel lost in halving is dropped and both header
    // lines are equal.
    topHeight = lineHeight << 1;

    listOffset = slotHeight;

  //Item count per tab.
    counts = new byte[4];
    // The stats tab has nine rows and tab 2 has five, matching the cases drawn in paint; the
    // weapons tab follows the hand size.
    counts[0] = 9;
    counts[2] = 5;
    counts[3] = (byte)unit.hand.size();

    learnedCount   = unit.activeEffects.size();
    unlearnedCount = unit.pendingEffects.size();
    equippedCount = 0;
    
    // All statuses share a single row, drawn as a strip of icons.
    if (unit.statuses.size() > 0) equippedCount = 1;
    
    counts[1] = (byte)(learnedCount + unlearnedCount + equippedCount);

    rowHeight = GameUtils.lineHeight;
    // Must come after rowHeight and listOffset are set, because it divides by the first and
    // subtracts the second.
    updateScrollLimits(); 

    String left  = Screen.getString(3);
    String right = Screen.getString(4);

    leftLabel  = left;
    rightLabel = right;
    returnScreen  = back; 
    if (back != null) if (rightLabel == null)
    {
      rightLabel = Screen.getString(4);
    }
      
    // Constructing the menu also shows it.
    canvas.setScreen(this);
  }

  /**
   * Runs once per frame: blink timing, then key handling, then at most one screen change.
   */
  public final void handleInput()
  {
    hud.updateBlink();
    frameCounter++;
    // Each blink phase lasts twelve frames, so a full pulse of the pending rows takes 24 frames.
    if (frameCounter >= 12)
    {
      frameCounter = 0;
      blinkPhase = !blinkPhase;
    }
 
    boolean doShowInfo = false;
    // Key codes 1024 and 16 open the info popup only when a left label exists; the pressed keys
    // are then cleared.
    if ((leftLabel != null))
      if (canvas.isKeyPressed(1024) || canvas.isKeyPressed(16))
      {
        doShowInfo = true;
        canvas.clearKeys();
      }
    
    boolean doClose = false;
    if (rightLabel != null) if (canvas.isKeyPressed(2048))
    {
      doClose = true;
    }

    // Only one direction key is handled per frame, checked in the order shown.
    if (canvas.isKeyPressed(4)) // left
    {
    //Update selected tab.  
      if (tabIndex > 0)
      {
        tabIndex--;
        updateScrollLimits();
      }
    }else if (canvas.isKeyPressed(8)) // right
    {
    //Update selected tab.  
      if (tabIndex < 3)
      {
        tabIndex++;
        updateScrollLimits();
      }
    }else if (canvas.isKeyPressed(1)) // up
    {
    //Move cursor up.
      cursor--;
      // Moving up from the first row wraps to the last row and scrolls so it is the bottom visible
      // row. Example: 20 items and 8 visible rows give cursor 19 and scrollPos 12.
      if (cursor < 0)
      {
        cursor    = itemCount - 1;
        scrollPos = itemCount - visibleRows;
        if (scrollPos < 0) scrollPos = 0;
      }else if (cursor < scrollPos)
        scrollPos--;
    }else if (canvas.isKeyPressed(2)) // down
    {
    //Move cursor down.
      cursor++;
      // Moving down past the last row wraps to the top; otherwise the view scrolls one row once
      // the cursor passes the bottom visible row.
      if (cursor >= itemCount)
      {
        cursor    = 0;
        scrollPos = 0;
      }else if (cursor >= (scrollPos + visibleRows)) scrollPos++;
    }
    
  //Show item info popup.
    if (doShowInfo && itemCount > 0)
    {
      // A new popup is built on each request; its text starts from a default string and is
      // replaced per tab.
      MenuPanel menu = new MenuPanel((byte)0x0A, 12, 15);

    //Get comment text.
      String comment = Screen.getString(7);
      switch (tabIndex)
      {
      case 0: //Stats tab.
        if (cursor >= 0 && cursor < descriptions.length)
          comment = descriptions[cursor];
        break;

      case 1: //Effects tab.
        ItemTemplate it = null;

        // Cursor rows follow the same layout as paint: the status strip row first, then the active
        // effects, then the pending effects, each mapped back to an index in its own vector.
        if (cursor < equippedCount)
        {
          comment = "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u043d\u044b\u0435 \u043d\u0430\u0432\u044b\u043a\u0438.";
        }else if (cursor < (learnedCount + equippedCount))
        {
          // Example: equippedCount 1 and cursor 3 read activeEffects element 2.
          it = (ItemTemplate)unit.activeEffects.elementAt(cursor - equippedCount);
          comment = Screen.wrapTag("[\u041d\u0430\u0432\u044b\u043a \u043e\u0441\u0432\u043e\u0435\u043d]", 0x68031D);
        }else
        {
          it = (ItemTemplate)unit.pendingEffects
            .elementAt(cursor - learnedCount - equippedCount);
          comment = Screen.wrapTag("[\u041d\u0430\u0432\u044b\u043a \u043d\u0435 \u043e\u0441\u0432\u043e\u0435\u043d]", 0x68031D);
        }
        if (it != null)
          comment += ("\n" + it.describe());
        break;

      case 2:
        if (cursor >= 0 && cursor < descriptions.length)
          comment = statDescriptions[cursor];
        break;

      case 3:
        Weapon weapon = (Weapon)unit.hand.elementAt(cursor);
        if (weapon != null)
          comment = weapon.describe(false);
        break;
      }

      // Popup height is two text lines, plus vertical padding on both sides, plus 2 pixels.
      int  h = (GameUtils.lineHeight << 1)
             + (MenuPanel.padY << 1) + 2;
      menu.showTitledText(null, null, comment, width, h, (byte)0x02);
      // Anchors the popup to the bottom edge using its computed content height.
      menu.setPosition(0, height - menu.contentHeight, 0);
      menu.backColor   = 0x9ABA75;
      menu.frameColor  = 0x9ABA75;
      menu.roundCorners = false;
      menu.dismissable  = true;

      menu.textColor = 0x000000;
      menu.textX     = 1;

      menu.underlay = this;
      menu.setOwner(this);

      menu.visible = false;
      canvas.setScreen(menu);
    }else
    if (doClose && returnScreen != null) //not using a panel, just closing
    {
      // With no popup opened, the close key hands control back to the screen given to the
      // constructor.
      canvas.setScreen(returnScreen);
    }
  }

  /**
   * Draws in layers: HUD background, header, tabs, list with cursor highlight, scrollbar, hint bar
   * and soft keys. All positions come from the fields set by the constructor and
   * updateScrollLimits.
   */
  public final void paint(Graphics g)
  {
  //Draw background screen.
    hud.drawBackground(g);
    
    g.setFont(GameUtils.font);
    
    //*****UNIT INFO*****

    int x = 0;
    int y = 0;

  //Paint unit portrait box.
    if (portrait != null)
    {
      // Clips the portrait to the header band and centres it vertically, so a portrait taller than
      // 45 is cut off.
      g.setClip(0, 0, portrait.width, topHeight);
      portrait.draw(g, 0, (topHeight >> 1) - (portrait.height >> 1));
      g.setClip(0, 0, width, height);
      
      // Header text starts one pixel right of the portrait.
      x += (portrait.width + 1);
    }

  //Write unit name (and title).
    if (unit.side == 2)
      g.setColor(0xFF3300);
    else
      g.setColor(0xFFFFFF);
    
    int tx = x;
    int ty = y + titleY;
    g.drawString(unit.unitType.name, tx, ty, 
                 Graphics.LEFT | Graphics.TOP);

    // The race name follows the unit name on the same line in the title colour; the hint goes on
    // the second line.
    tx += GameUtils.font.stringWidth(unit.unitType.name);
    g.setColor(0xF7E73A); //title color
    
    g.drawString(unit.race.name, tx, ty, 0);
    ty += lineHeight;

 //Unit descriptor.
    tx = x;
    g.setColor(0xFFFFFF);
    g.drawString(unit.unitType.hint, tx, ty, 
                 Graphics.LEFT | Graphics.TOP);

    //*****TAB SPRITES*****

    y = topHeight;
    x = 0;
    int selectedTabX = 0;
    // The selected tab is skipped here and drawn after the loop, so it sits on top of its
    // overlapping neighbours.
    for (int i = 0; i < 4; i++)
    {
      if (i != tabIndex)
      {
      //Draw the unselected tab sprite.
        slotSprites[1].draw(g, x, y);
      //Draw tab text.
        labelSprites[i].draw(g, x + ((slotWidth - labelWidth) >> 1),
                                y + ((slotHeight - labelHeight) >> 1));
      }else
        selectedTabX = x;

      x += tabSpacing;
    }

  //Draw the selected tab sprite.
    slotSprites[0].draw(g, selectedTabX, y);
  //Draw selected tab text.
    labelSprites[tabIndex].draw(g, selectedTabX + ((slotWidth - labelWidth) >> 1),
                                   y + ((slotHeight - labelHeight) >> 1));

    //***** LIST *****

    y += listOffset;

    g.setColor(0x000000);
    // A black rectangle with a lighter one inset one pixel at top and bottom gives the list a
    // border; both extend one pixel past each side of the screen.
    g.fillRect(-1, y, width + 2, listHeight);
    g.setColor(0xF0F7C9);
    g.fillRect(-1, y + 1, width + 2, listHeight - 2);

  //Paint visible items.
    int yd = (rowHeight - GameUtils.fontHeight) / 2; // vertical offset of text within a row
    // The text offset centres the font within a row; the cursor and icon code subtract yd again to
    // get back to the row top.
    y += yd;
    // Because visibleRows is capped at itemCount and scrollPos stays in range, the loop never
    // reads past the last item.
    for (int i = scrollPos; i < (scrollPos + visibleRows); i++)
    {
    //Paint cursor.
      if (i == cursor)
      {
        g.setColor(0xFFA800);
        // The highlight leaves room on the right for the 6-pixel scrollbar.
        g.fillRect(2, y - yd + 1, width - 6 - 2, rowHeight - 2);
      }
      g.setColor(0x000000);

      int iconOffset = 2;
      
      switch (tabIndex)
      {
      case 0:

        switch (i)
        {
          case 0:
          // Level is stored zero-based and shown plus one.
          g.drawString("\u0423\u0420" + separator + (unit.level + 1), 2, y, 0);

            break;
           case 1:
           // Shows current experience and, in brackets, the value from expForLevel for the current
           // level; the bracket holds "--" once the shown level reaches 20.
           String nextStr = ("" + BattleScreen.expForLevel(unit, unit.level));
           if (unit.level + 1 >= 20)
             nextStr = "--";

               g.drawString("\u041e\u043f\u044b\u0442" + separator + unit.experience
               + "(" + nextStr + ")", 2, y, 0);

               break;
            case 2:
            g.drawString(Player.getTypeName((byte)5) + separator + 
      Player.getStat(unit, (byte)5), 2, y, 0);
                       break;
            case 3:
    g.drawString(Player.getTypeName((byte)6) + separator + 
                       Player.getStat(unit, (byte)6), 2, y, 0);
                       break;
            case 4:
    g.drawString(Player.getTypeName((byte)7) + separator + 
                       Player.getStat(unit, (byte)7), 2, y, 0);
                       break;
            case 5:
      g.drawString(Player.getTypeName((byte)8) + separator + 
                       Player.getStat(unit, (byte)8), 2, y, 0);
                       break;
            case 6:
           g.drawString(Player.getTypeName((byte)9) + separator 
                        + Player.getStat(unit, (byte)9),
                        2, y, 0);
                        break;
            case 7:
            g.drawString(Player.getTypeName((byte)10) 
                         + separator + Player.getStat(unit, (byte)10),
                         2, y, 0);
                         break;
            case 8:
            g.drawString("\u041f\u0440\u0438\u0437\u043e\u0432\u044b\u0435 \u0441\u0442\u0430\u0442\u044b" + separator + unit.statPoints,
                         2, y, 0);
                         break;
        }
        break;

      case 1:
    //Draw the effect's icon.
        ItemTemplate it = null;

        // The single status row draws every status icon from left to right, 15 pixels apart; a
        // status without an image takes no space.
        if (i < equippedCount) { 
                int skillIconOffset = iconOffset;
                
                for (int j = 0; j < unit.statuses.size(); j++) {
                  Skill  statusSkill = (Skill)unit.statuses.elementAt(j);
                  Sprite2 equippedImg;
 
                    if (statusSkill != null && (equippedImg = statusSkill.template.getImage()) != null) {
                            equippedImg.drawAligned(g, skillIconOffset,  y - yd + (rowHeight >> 1) - 7 + 1, 0);
                            skillIconOffset += 15;
                    }
                } //for all equipped statuses
         
        } else if (i < (learnedCount + equippedCount))
        {
          it = (ItemTemplate)unit.activeEffects.elementAt(i - equippedCount);
        }else
        {
          // Pending effect rows get a text colour blended between 0xFF and the list background
          // using frameCounter. The argument order swaps each phase, so the text pulses.
          if (blinkPhase)
            g.setColor(BattleScreen.blendColor(0xFF, 0xF0F7C9,  frameCounter, 11));
          else
            g.setColor(BattleScreen.blendColor(0xF0F7C9, 0xFF,  frameCounter, 11));

          it = (ItemTemplate)unit.pendingEffects
            .elementAt(i - learnedCount - equippedCount);
        }

          if (it != null)
          {
            Sprite2 img = it.getImage(); // effect icon
            if (img != null)
              img.drawAligned(g, 2, y - yd + (rowHeight >> 1) - 7 + 1, 0);
    //Draw the effect's name.
          g.drawString(it.name, 18, y, 0);
          }
        break;

      case 2:
        switch (i)
        {
        case 0:
        g.drawString("\u0416\u0438\u0437\u043d\u044c" + separator + unit.maxLife, 2, y, 0);
                       break;
          case 1:
        g.drawString(Player.getTypeName((byte)0) + separator + 
                       Player.getStat(unit, (byte)0), 2, y, 0);
                       break;
       case 2:
        g.drawString(Player.getTypeName((byte)1) + separator + 
                       Player.getStat(unit, (byte)1), 2, y, 0);
                       break;
        case 3:
        g.drawString(Player.getTypeName((byte)2) + separator + 
                       Player.getStat(unit, (byte)2), 2, y, 0);
                       break;
         case 4:
         g.drawString(Player.getTypeName((byte)3) + separator + 
                       Player.getStat(unit, (byte)3), 2, y, 0);
                       break;
         case 5:
         g.drawString(Player.getTypeName((byte)4) + separator + 
                       Player.getStat(unit, (byte)4), 2, y, 0);
                       break;
        }
        break;

      case 3:
        // Weapon rows show the card image, with the template name at x 34 to leave room for an
        // image wider than the effect icons.
        Weapon weapon = (Weapon)unit.hand.elementAt(i);
        if (weapon != null)
        {
          Sprite2 img = Player.getCardImage(weapon);
          if (img != null)
            img.drawAligned(g, 2, y - yd + (rowHeight >> 1) - 6 + 1, 0);
          g.drawString(weapon.template.name, 34, y, 0);
        }
          break;
      }

      y += rowHeight;
    }

  //Draw scrollbar.  
    if (scrollable)
      drawScrollBar(g, listOffset + topHeight, listHeight, width,
                    6, visibleRows, itemCount, scrollPos);

    //***** MESSAGE BOX *****

  //Paint hint box.  
    g.setColor(0x9ABA75);
    // The hint bar takes the last line height, the same amount updateScrollLimits keeps free below
    // the list.
    y = height - GameUtils.lineHeight;
    g.fillRect(-1, y, width + 2, GameUtils.lineHeight);

  //Hint text.
    g.setColor(0x000000);
    g.drawString("\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u041e\u041a \u0434\u043b\u044f \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u0430", 
                 halfWidth, height - GameUtils.lineHeight,
                 Graphics.HCENTER | Graphics.TOP);

    //***** SOFT KEYS *****

    if (canvas.currentScreen == this)
    {
    //Draw left soft key button.
     if (leftLabel != null)
       hud.drawSoftKey(g, 0, canvas.leftSoftX, height);

    //Draw right soft key button.
     if (rightLabel != null)
       hud.drawSoftKey(g, 1, canvas.rightSoftX, height);
    }
  }

  /**
   * Draws a vertical scrollbar at the right edge: a black frame, a dark track of AH - 2 pixels,
   * and a thumb whose size and position are proportional to visRows and pos over totalRows.
   */
  public static void drawScrollBar(Graphics g, int topY, int AH, int screenWidth,
                                   int barWidth, int visRows, int totalRows,
                                   int pos)
  {
    int trackHeight = AH - 2;
    int barX = screenWidth - 6;
    // Nothing is drawn when the track would be 2 pixels or less.
    if (trackHeight > 2)
    {
      g.setColor(0x000000);
      g.fillRect(barX - 1, topY, 8, trackHeight + 2);
      g.setColor(0x314D3C); 
      g.fillRect(barX, topY + 1, 6, trackHeight);

      // Example: AH 100 gives trackHeight 98; 5 of 20 rows visible give a thumb of 96*5/20 = 24,
      // and pos 15 places it at 96*15/20 + 2 = 74 below topY, ending at 98 inside the track. The
      // minimum of 1 keeps a thumb visible when there are very many rows.
      int barHeight = (((trackHeight - 2) * visRows) / totalRows);
      if (barHeight < 1) barHeight = 1;
      g.setColor(0xA7C14D);
      g.fillRect(barX + 1,
                 topY + ((trackHeight - 2) * pos) / totalRows + 2,
                 4, barHeight);
    }
  }
}
