/*
 * Shows the title menu as a carousel of icons on an ellipse, with the focused entry's title in a
 * bottom bar and its label in the header. The constructor picks which entries appear, loads their
 * icons and sizes the ellipse from the panel image. It calls into the static battle at once, so
 * that field must be set first. handleInput turns keys 4 and 8 into a selection step plus a spin
 * offset that decays each frame, and on select dispatches by comparing the focused title with
 * localized strings. paint reads rotation, spinVelocity and selectedIndex to place the icons.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen extends Screen {
  /**
   * Shared screen that supplies the background, message bar, soft keys and dialogs; it must be
   * assigned before the constructor runs.
   */
  public static BattleScreen battle;

  private String leftLabel;

  private String rightLabel;

  private int panelOffset;

  private int textOffsetY;

  private int centerX;

  private int centerY;

  /**
   * Degrees between neighbouring items, 360 / itemCount with the remainder dropped: 7 items give
   * 51, so the last item sits at 306 and 3 degrees are left over.
   */
  private int angleStep;

  /**
   * Kept so that itemAngles[selectedIndex] + rotation is a multiple of 360, which puts the
   * selected item at angle 0, the front of the ellipse.
   */
  private int rotation;

  /**
   * Extra angle added on top of rotation. A key press sets it to cancel the step just applied, so
   * the carousel is first drawn where it was and then glides into place as this decays.
   */
  private int spinVelocity;

  private int radiusX;

  private int radiusY;

  private int selectedIndex;

  private int itemCount;

  private String[] itemTitles;

  private String[] itemLabels;

  private Sprite2[] itemIcons;

  /**
   * handleInput identifies the chosen entry by comparing its title with these same getString
   * calls, not by its index.
   */
  private String[] menuItems = {
    /* 0*/ getString(14),
    /* 1*/ getString(15),
    /* 2*/ getString(16),
    /* 3*/ getString(20),
    /* 4*/ getString(17),
    /* 5*/ "\u62c9\u9614\u793e\u533a",
    /* 6*/ getString(96),
    /* 7*/ getString(18),
    /* 8*/ getString(19),
  };

  public final void onEnter() {
    canvas.setCommands(leftLabel, rightLabel);
  }

  // shown above the carousel, same indices as menuItems
  private static String[] localizedLabels = {
    /* 0*/ "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c",
    /* 1*/ "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430",
    /* 2*/ "\u0418\u0433\u0440\u0430",
    /* 3*/ "\u041f\u043e\u043c\u043e\u0449\u044c",
    /* 4*/ "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438",
    /* 5*/ "",
    /* 6*/ "\u0410\u0432\u0442\u043e\u0440",
    /* 7*/ "\u041e\u0431 \u0438\u0433\u0440\u0435",
    /* 8*/ "\u0412\u044b\u0445\u043e\u0434",
  };

  public MainMenuScreen() {
    GameUtils.keepSound(false, 5);
    GameUtils.keepSound(false, 6);
    battle.loadMsgBar();
    MainMenuScreen self = this;

    // selected collects indices into menuItems and localizedLabels in display order, and index
    // counts them. The arrays below are sized by index, giving 8 entries when a game can be
    // continued and 7 otherwise.
    int index = 0;
    byte[] selected = new byte[self.menuItems.length];

    // the first entry is only offered when there is something to continue
    if (BattleScreen.canContinue) {
      index++;
      selected[0] = 0;
    }
    selected[index++] = 2;
    selected[index++] = 1;
    selected[index++] = 3;
    selected[index++] = 4;
    selected[index++] = 6;
    selected[index++] = 7;
    selected[index++] = 8;

    itemTitles = new String[index];
    itemLabels = new String[index];
    itemIcons = new Sprite2[index];

    for (int i = 0; i < self.itemTitles.length; i++) {
      self.itemTitles[i] = self.menuItems[selected[i]];
      self.itemLabels[i] = localizedLabels[selected[i]];
      // The icon name is "ticon" followed by the menu index, for example ticon2 for entry 2.
      self.itemIcons[i] = Sprite2.loadImage(new StringBuffer().append("ticon").append(selected[i]).toString());
    }

    self.panelImage = Sprite2.loadImage("tpanel");
    self.textImage = Sprite2.loadImage("tText");

    self.iconFocusNear = Sprite2.loadImage("ticon_l");
    self.iconFocusFar = Sprite2.loadImage("ticon_s");

    GameUtils.prepareSound((byte) 5);
    GameUtils.prepareSound((byte) 6);

    // Distance from the screen bottom to the top of the message bar; paint draws the bar at height
    // - panelOffset.
    self.panelOffset = 20 + GameUtils.lineHeight + 10;

    self.textOffsetY = 10 + GameUtils.lineHeight - GameUtils.fontHeight;

    self.itemCount = self.itemTitles.length;
    self.itemAngles = new short[self.itemCount];

    // items are spread evenly around the carousel
    self.angleStep = 360 / self.itemCount;
    // With 8 entries the angles are 0, 45, ... 315; with 7 they are 0, 51, ... 306.
    for (int i = 0; i < self.itemCount; i++) {
      self.itemAngles[i] = (short) (self.angleStep * i);
    }

    // The ellipse stays inside the panel image: 4 pixels in horizontally, the full half-height
    // vertically.
    self.radiusX = self.panelImage.width / 2 - 4;

    self.radiusY = self.panelImage.height / 2;

    self.centerX = battle.halfWidth;

    self.centerY = battle.halfHeight - 2 - 10;

    // Must run before the first paint, which indexes sinTable.
    self.buildSinTable();

    leftLabel = getString(3);
    rightLabel = null;
    // The screen is made current only after every field used by paint and handleInput is set.
    canvas.setScreen(this);
  }

  public final void handleInput() throws IOException {
    boolean pressedSelect = false;
    if (leftLabel != null && (canvas.isKeyPressed(1024) || canvas.isKeyPressed(16))) {
      pressedSelect = true;
      canvas.clearKeys();
    }

    if (canvas.isKeyPressed(4)) {
      // Rotation grows by one step to bring the previous item to the front, while spinVelocity
      // cancels that for the first frame.
      spinVelocity -= angleStep;

      rotation += angleStep;

      selectedIndex--;
      // Example with 7 items: stepping left from index 0 makes rotation 360 - 306 = 54, which
      // absorbs the 3 spare degrees.
      if (selectedIndex < 0) {
        selectedIndex = itemCount - 1;
        // the selected item in front again: 360 / itemCount may leave a few degrees over
        rotation = 360 - itemAngles[selectedIndex];
      }

      // A new label starts its header scroll from the left edge.
      textScroll = 0;

      scrollingLeft = true;
    } else if (canvas.isKeyPressed(8)) {
      spinVelocity += angleStep;

      rotation -= angleStep;
      if (rotation < 0) {
        rotation += 360;
      }

      selectedIndex++;
      if (selectedIndex >= itemCount) {
        selectedIndex = 0;
        rotation = 360 - itemAngles[selectedIndex];
      }
      textScroll = 0;

      scrollingLeft = true;
    }

    // the spin offset decays by half each frame
    if (spinVelocity != 0) {
      // Example: after one step of 51, spinVelocity goes -51, -26, -13, -7, -4, -2, -1, and then
      // delta is 0, so it is cleared; halving alone would leave -1 forever.
      int delta = -spinVelocity / 2;
      if (delta == 0) {
        spinVelocity = 0;
      } else {
        spinVelocity += delta;
      }
    }

    String key = itemTitles[selectedIndex];

    BattleScreen bs = battle;
    MenuList list;
    if (pressedSelect) {
      if (key.equals(getString(14))) {
        canvas.setScreen(battle);
        byte[] state;
        // An in-memory pending save takes precedence over the stored record.
        if ((state = BattleScreen.pendingSave) == null) {
          state = GameUtils.loadRecord("jijia", 1);
        }

        battle.loadState(state, false);
        return;
      } else if (key.equals(getString(15))) {
        // The list of save names returns to this screen when closed.
        list = new MenuList((byte) 1, key, BattleScreen.saveNames);
        list.setCommands(getString(3), getString(4));
        list.setReturnScreen(this);
        canvas.setScreen(list);

      } else if (key.equals(getString(16))) {
        canvas.setScreen(battle);
        bs.startNewGame();

      } else if (key.equals(getString(20))) {
        // help
        battle.showResultDialog(getString(20), getString(53), (byte) 1, this);

      } else if (key.equals(getString(17))) {
        // settings
        list = new MenuList((byte) 2, key, GameUtils.optionNames);
        list.setCommands(getString(3), getString(4));
        list.setReturnScreen(this);
        canvas.setScreen(list);

      } else if (key.equals(getString(18))) {
        String description = getString(52);
        description = null;

        bs.showResultDialog(getString(18),
                "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0438\u0433\u0440\u044b: \n" +
                " \"\u0424\u0440\u043e\u043d\u0442. \u041f\u0440\u043e\u0440\u044b\u0432\" \n" +
                " \n" +
                " v3.2 \n" +
                " \n" +
                " \u0420\u0443\u0441\u0441\u043a\u0430\u044f \u043b\u043e\u043a\u0430\u043b\u0438\u0437\u0430\u0446\u0438\u044f \u0438 \n" +
                "\u043f\u0435\u0440\u0435\u0432\u043e\u0434 by A.N. Other \n" +
                " E-mail: translator@mail.example \n" +
                " \n" +
                " \u0420\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a: \n" +
                " Example Studio \n" +
                " E-mail: support@studio.example \n" +
                " \u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u0430\u044f \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f \u043d\u0430 \u0441\u0430\u0439\u0442\u0435 \n" +
                " www.studio.example",
                (byte) 3, this);

      } else if (key.equals(getString(96))) {
        String description = getString(97);
        battle.showResultDialog(getString(96), description, (byte) 2, this);

      } else if (key.equals(getString(19))) {
        // exit
        battle.exitDialog = battle.showInfoDialog(null,
                getFormattedArgs(44, new String[]{key, ""}),
                this, this);
      }
    }
  }

  public final void paint(Graphics g) {

    battle.drawBackground(g);

    // header
    if (textImage != null) {
      textImage.draw(g, battle.halfWidth - (textImage.width >> 1), 0);
    }
    // The header label is shown only on screens at least 160 pixels wide.
    if (width >= 160) {
      int y = 0;
      if (textImage != null) {
        y = textImage.height;
      }
      g.setColor(0xffffff);
      // labels wider than the screen scroll back and forth
      int diff = GameUtils.font.stringWidth(itemLabels[selectedIndex]) - width;
      if (diff > 0) {
        if (scrollingLeft) {
          textScroll -= 2;
        } else {
          textScroll += 2;
        }
        if (textScroll > 0 || textScroll < -diff) {
          scrollingLeft = !scrollingLeft;
        }

        g.drawString(itemLabels[selectedIndex], textScroll, y, 0);
      } else {
        // Anchor 17 is TOP | HCENTER, centring the label on halfWidth.
        g.drawString(itemLabels[selectedIndex], halfWidth, y, 17);
      }
    }

    // base panel
    if (panelImage != null) {
      panelImage.draw(g, centerX - (panelImage.width >> 1),
              centerY + 2 - (panelImage.height >> 1));
    }

    // menu items
    int currentAngle = rotation + spinVelocity;

    // Items are drawn from the last index down to 0, so where icons overlap, lower indices end up
    // on top.
    for (int i = itemAngles.length - 1; i >= 0; i--) {

      // Java's % keeps the sign of the dividend, so a negative sum stays negative here.
      int angle = (itemAngles[i] + currentAngle) % 360;
      // convert to 0-360
      if (angle < 0) {
        angle += 360;
      }

      // item position from angle: x = rx * sin(angle), y = ry * cos(angle)
      int x = centerX + ((radiusX * (sinTable[(angle) % 360])) >> 10 /* bitwise for divide 1024 */);

      // Adding 90 reads cosine from the sine table, so angle 0 lands at centerY + radiusY, the
      // bottom of the ellipse where the selected item sits, and angle 180 lands at the top.
      int y = centerY + ((radiusY * (sinTable[(angle + 90) % 360])) >> 10 /* bitwise for divide 1024 */);

      int diff = Math.abs(selectedIndex - i);

      if (selectedIndex == i) {
        itemIcons[i].drawAligned(g, x - (itemIcons[i].width >> 1),
                y - (itemIcons[i].height >> 1), 0);
      }
      // neighbours of the selected item, including wrap-around
      else if (diff == 1 || diff == itemCount - 1) {
        iconFocusNear.drawAligned(g, x - (iconFocusNear.width >> 1),
                y - (iconFocusNear.height >> 1), 0);

      } else {
        iconFocusFar.drawAligned(g, x - (iconFocusFar.width >> 1),
                y - (iconFocusFar.height >> 1), 0);
      }
    }

    battle.drawMsgBar(g, 0, battle.height - panelOffset, 0);
    g.setColor(0xffffff);
    // The title is centred with anchor 17 and drawn with an outline colour.
    BattleScreen.drawOutlinedText(g, itemTitles[selectedIndex], battle.halfWidth, battle.height - panelOffset + textOffsetY - 1, 17, 0xffffff, 0xa757c);

    if (canvas.currentScreen == this && leftLabel != null) {
      battle.drawSoftKey(g, 0, canvas.leftSoftX, height);
    }
  }

  private int textScroll;

  private boolean scrollingLeft = true;

  private Sprite2 panelImage;

  private Sprite2 textImage;

  private Sprite2 iconFocusNear;

  private Sprite2 iconFocusFar;

  /**
   * Fixed angle of each item in degrees; rotation and spinVelocity are added at paint time.
   */
  private short[] itemAngles;

  // sine table for whole degrees, scaled by 1024
  private short[] sinTable = null;

  private static final int ANGLE_SCALE = 1024;

  /**
   * ANGLE_STEP * 20 gives the 360 table entries, one per degree.
   */
  private static final int ANGLE_STEP = 18;

  // builds the table by an incremental rotation with a step of about 1/57 rad
  private void buildSinTable() {
    sinTable = new short[ANGLE_STEP * 20];

    // dec starts as cosine 0 scaled by 1024 and by 57. Each pass subtracts the current sine from
    // dec and adds dec / 57 to val. The first entries are 0 and then 1024 / 57 = 17.
    int dec = ANGLE_SCALE * 57;
    int val = 0;

    for (int j = 0; j < 20f * ANGLE_STEP; j++) {
      sinTable[j] = (short) (val / 57);
      dec -= sinTable[j];
      val += dec / 57;
    }

    // Entries 180 and 270 are pinned to sin 180 = 0 and sin 270 = -1024, overriding whatever the
    // recurrence produced there.
    sinTable[180] = 0;
    sinTable[270] = -ANGLE_SCALE;
  }

}
