/*
 * Lets the player spend stat points on four stats and on pending effects before committing them to
 * a Player. The constructor copies stats 5 to 8 and statPoints into local fields. handleInput
 * edits only those copies and learnedState, and saveStats writes them back and applies each effect
 * marked learned. Rows 0 to 3 are the stats and each later row is one pending effect; cursor,
 * scrollOffset and visibleRows keep the selected row in view. paint draws the header beside an
 * optional portrait, then the row list and a status line that scrolls back and forth.
 */
import javax.microedition.lcdui.Graphics;

public final class StatsScreen extends Screen {
  /**
   * Must be assigned before construction, since the constructor reads battle.actionPanel.
   */
  public static BattleScreen battle;

  /**
   * Screen restored on back or on finishing; when it is a MenuPanel, a back soft key is offered as
   * well.
   */
  public Screen parent;

  private String leftLabel;

  private String rightLabel;

  private Sprite2 background;

  private int lineHeight;

  private int textY;

  /**
   * stat5 to stat8 are working copies of character.stats[5..8]. Key 4 never lowers them below the
   * saved values, and key 8 never raises them past Player.getStatCap.
   */
  private byte stat5;

  private byte stat6;

  private byte stat7;

  private byte stat8;

  private Player character;

  private String caption = "\u0420\u0430\u0441\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u0438\u0435 \u0441\u0442\u0430\u0442\u043e\u0432 (\u0432\u043b\u0435\u0432\u043e/\u0432\u043f\u0440\u0430\u0432\u043e) \u043d\u0430 ";

  private String hintActivateSkill = "\u0414\u043b\u044f \u0430\u043a\u0442\u0438\u0432\u0430\u0446\u0438\u0438 \u043d\u0430\u0432\u044b\u043a\u0430 \u0440\u0430\u0441\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u0435 \u0441\u0442\u0430\u0442\u044b (\u0432\u043b\u0435\u0432\u043e/\u0432\u043f\u0440\u0430\u0432\u043e) \u043d\u0430 ";

  // indexed by learnedState: 0 = not learned, 1 = learned
  private String[] learnedLabels = {"<-->", "<\u0418\u0437\u0443\u0447\u0435\u043d>"};

  private String statusLabel = "";

  /**
   * One flag per pending effect, 0 or 1, also used as the index into learnedLabels; a 1 has
   * already been paid for from pointsLeft.
   */
  private byte[] learnedState;

  private int listTop;

  private int cursor;

  private int textOffsetY;

  private int listHeight;

  private int rowHeight;

  private int itemCount;

  private int visibleRows;

  /**
   * First visible row, kept so that cursor lies between scrollOffset and scrollOffset +
   * visibleRows - 1.
   */
  private int scrollOffset;

  private int textScroll;

  private boolean scrollingLeft = true;

  private boolean hasScrollbar;

  public static MenuPanel pendingDialog;

  /**
   * Points not yet spent in this session. Each stat step or learn toggle moves exactly one stat
   * point or effect.rarity points between this and the working state.
   */
  private int pointsLeft;

  private String separator = "   ";

  private void setLabels(String left, String right) {
    leftLabel = left;
    rightLabel = right;
  }

  public final void onEnter() {
    canvas.setCommands(leftLabel, rightLabel);
  }

  // rows 0..3 are stats, the rest are pending skills
  private final void updateStatusText() {
    // Stat rows name their stat from KitMenu.descriptions 2 to 5; effect rows append the effect's
    // description in brackets to the hint.
    if (cursor < 4) {
      String skillName = "";
      switch (cursor) {
        case 0:
          skillName = KitMenu.descriptions[2];
          break;
        case 1:
          skillName = KitMenu.descriptions[3];
          break;
        case 2:
          skillName = KitMenu.descriptions[4];
          break;
        case 3:
          skillName = KitMenu.descriptions[5];
          break;
        default:
          break;
      }
      statusLabel = new StringBuffer().append(caption).append(skillName).toString();
    } else {
      statusLabel = hintActivateSkill;
      int idx = cursor - 4;
      ItemTemplate effect;
      if ((effect = (ItemTemplate) character.pendingEffects.elementAt(idx)) != null) {
        statusLabel = new StringBuffer().append(statusLabel).append("[").append(effect.description).append("]").toString();
      }
    }
    textScroll = 0;
    scrollingLeft = true;
  }

  public StatsScreen(Player character, Sprite2 background, Screen parent) {
    // With a null character the constructor returns at once, leaving parent, labels and layout at
    // their defaults.
    if (character == null) {
      return;
    }
    this.character = character;
    pointsLeft = this.character.statPoints;
    stat5 = this.character.stats[5];
    stat6 = this.character.stats[6];
    stat7 = this.character.stats[7];
    stat8 = this.character.stats[8];
    learnedState = new byte[this.character.pendingEffects.size()];
    itemCount = 4 + this.character.pendingEffects.size();

    updateStatusText();

    // The portrait is kept only on screens wider than 128 pixels.
    if (width > 128) {
      this.background = background;
    }

    lineHeight = GameUtils.lineHeight;
    listTop = lineHeight << 1;
    // A portrait taller than two text lines makes the header as tall as the portrait, and each
    // header line takes half of it.
    if (this.background != null && listTop < this.background.height) {
      listTop = this.background.height;
      lineHeight = listTop / 2;
    }
    // Shift binds more loosely than minus, so this is (lineHeight - fontHeight) / 2, which centres
    // the text in a header line.
    textY = lineHeight - GameUtils.fontHeight >> 1;

    rowHeight = GameUtils.lineHeight;
    if (rowHeight < battle.actionPanel.height) {
      rowHeight = battle.actionPanel.height;
    }
    textOffsetY = (rowHeight - GameUtils.fontHeight) / 2;
    // Space between the header and the status bar, which is one line tall at the bottom.
    listHeight = height - listTop - GameUtils.lineHeight;
    // Example: listHeight 148 and rowHeight 20 give 7 rows; with 5 effects itemCount is 9, so a
    // scroll bar is shown.
    visibleRows = listHeight / rowHeight;
    if (visibleRows > itemCount) {
      visibleRows = itemCount;
    }
    hasScrollbar = false;
    if (visibleRows < itemCount) {
      hasScrollbar = true;
    }
    this.parent = parent;
    if (parent instanceof MenuPanel) {
      setLabels(getString(3), getString(4));
    } else {
      setLabels(getString(3), null);
    }
  }

  /**
   * Acts on the effect under the cursor, so it requires cursor >= 4. Learning costs effect.rarity
   * points and, when too few remain, shows a message instead; unlearning refunds the same amount.
   */
  private final void toggleLearn() {
    int i = cursor - 4;
    ItemTemplate effect = (ItemTemplate) character.pendingEffects.elementAt(i);
    if (learnedState[i] == 0) {
      if (pointsLeft >= effect.rarity) {
        pointsLeft -= effect.rarity;
        learnedState[i] = 1;
        return;
      }
      // This message stays in the status line until the cursor next moves up or down and
      // updateStatusText replaces it.
      statusLabel = "\u0427\u0442\u043e\u0431\u044b \u043e\u0441\u0432\u043e\u0438\u0442\u044c, \u043a\u043e\u043b-\u0432\u043e \u0441\u0442\u0430\u0442\u043e\u0432 \u043d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e.";
      return;
    }
    learnedState[i] = 0;
    pointsLeft += effect.rarity;
  }

  public final void handleInput() {
    boolean pressedSelect = false;
    if (leftLabel != null && (canvas.isKeyPressed(1024) || canvas.isKeyPressed(16))) {
      pressedSelect = true;
      canvas.clearKeys();
    }
    boolean pressedBack = false;
    // The back key counts only when a right label exists, that is when the parent is a MenuPanel.
    if (rightLabel != null && canvas.isKeyPressed(2048)) {
      pressedBack = true;
    }

    // left: take a point back, but never below the saved value
    if (canvas.isKeyPressed(4)) {
      if (cursor < 4) {
        switch (cursor) {
          case 0:
            if (stat5 > character.stats[5]) {
              stat5--;
              pointsLeft++;
            }
            break;
          case 1:
            if (stat6 > character.stats[6]) {
              stat6--;
              pointsLeft++;
            }
            break;
          case 2:
            if (stat7 > character.stats[7]) {
              stat7--;
              pointsLeft++;
            }
            break;
          case 3:
            if (stat8 > character.stats[8]) {
              stat8--;
              pointsLeft++;
            }
            break;
          default:
            break;
        }
      } else {
        // On an effect row, key 4 toggles the effect just as key 8 does.
        toggleLearn();
      }
    } else
    // right: spend a point, up to the stat cap
    if (canvas.isKeyPressed(8)) {
      if (cursor < 4) {
        // A stat can rise only while a spare point remains.
        if (pointsLeft > 0) {
          switch (cursor) {
            case 0:
              if (stat5 < Player.getStatCap((byte) 5)) {
                stat5++;
                pointsLeft--;
              }
              break;
            case 1:
              if (stat6 < Player.getStatCap((byte) 6)) {
                stat6++;
                pointsLeft--;
              }
              break;
            case 2:
              if (stat7 < Player.getStatCap((byte) 7)) {
                stat7++;
                pointsLeft--;
              }
              break;
            case 3:
              if (stat8 < Player.getStatCap((byte) 8)) {
                stat8++;
                pointsLeft--;
              }
              break;
            default:
              break;
          }
        }
      } else {
        toggleLearn();
      }
    } else if (canvas.isKeyPressed(1)) {
      cursor--;
      if (cursor < 0) {
        cursor = itemCount - 1;
        // Wrapping to the last row scrolls so that it is the bottom visible row: 9 items and 7
        // visible rows give offset 2.
        scrollOffset = itemCount - visibleRows;
        if (scrollOffset < 0) {
          scrollOffset = 0;
        }
      } else if (cursor < scrollOffset) {
        scrollOffset--;
      }
      updateStatusText();
    } else if (canvas.isKeyPressed(2)) {
      cursor++;
      if (cursor >= itemCount) {
        cursor = 0;
        scrollOffset = 0;
      } else if (cursor >= scrollOffset + visibleRows) {
        scrollOffset++;
      }
      updateStatusText();
    }

    if (pressedSelect) {
      // points still unspent: ask for confirmation
      if (character.statPoints > 0) {
        pendingDialog = battle.showInfoDialog(null, "\u0417\u0430\u043a\u043e\u043d\u0447\u0438\u0442\u044c \u0440\u0430\u0441\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u0438\u0435?", this, this, height);
      } else {
        if (parent != null) {
          canvas.setScreen(parent);
        }
      }
    } else if (pressedBack) {
      if (parent != null) {
        canvas.setScreen(parent);
      }
    }
  }

  /**
   * Commits the working copies and the learned effects to the character, which is left untouched
   * until this runs. Effects are applied from the last index down, each read with learnedState at
   * the same index.
   */
  public final void saveStats() {
    character.statPoints = (short) pointsLeft;
    character.stats[5] = stat5;
    character.stats[6] = stat6;
    character.stats[7] = stat7;
    character.stats[8] = stat8;
    for (int i = character.pendingEffects.size() - 1; i >= 0; i--) {
      ItemTemplate effect = (ItemTemplate) character.pendingEffects.elementAt(i);
      if (learnedState[i] == 1) {
        character.applyEffect(effect);
      }
    }
  }

  public final void paint(Graphics g) {
    g.setFont(GameUtils.font);
    battle.drawBackground(g);
    int column1 = 0;
    if (background != null) {
      // The portrait is clipped to the header height and centred vertically in it, and the clip is
      // then restored to the full screen. Header text starts one pixel to the right of the
      // portrait.
      g.setClip(0, 0, background.width, listTop);
      background.draw(g, 0, (listTop >> 1) - (background.height >> 1));
      g.setClip(0, 0, width, height);
      column1 += background.width + 1;
    }
    int y = textY;

    g.setColor(16777215);
    // Anchor 20 is TOP | LEFT; the level is shown one higher than the stored value.
    g.drawString(new StringBuffer().append(character.unitType.name).append(separator).append(character.level + 1).append("\u0423\u0420").toString(), column1, y, 20);

    y += lineHeight;
    g.setColor(16776960);
    g.drawString(new StringBuffer().append("\u0421\u0442\u0430\u0442\u044b ").append(pointsLeft).append(" \u0435\u0434.").toString(), column1, y, 20);

    int lineY = listTop;
    g.setColor(0);
    // A black frame with a lighter fill one pixel inside, two pixels wider than the screen so the
    // side edges fall off-screen.
    g.fillRect(-1, lineY, width + 2, listHeight);
    g.setColor(0xf0f7c9);
    g.fillRect(-1, lineY + 1, width + 2, listHeight - 2);
    int nameY = lineY + textOffsetY;

    for (int i = scrollOffset; i < scrollOffset + visibleRows; i++) {
      if (i == cursor) {
        g.setColor(16754688);
        // The highlight ends 6 pixels short of the right edge, where the 6-pixel scroll bar is
        // drawn.
        g.fillRect(2, lineY + 1, width - 6 - 2, rowHeight - 2);
      }
      if (i < 4) {
        // The - and + markers sit on either side of the value drawn at x 62, and (rowHeight -
        // glyphHeight) >> 1 centres them vertically in the row.
        GameUtils.drawText(g, "-", 62 - GameUtils.glyphWidth((byte) 0, 1) - 10, lineY + 1 + (rowHeight - GameUtils.glyphHeight((byte) 0) >> 1), 0, 4);
        GameUtils.drawText(g, "+", 2 + GameUtils.font.stringWidth("999") + 1 + 60, lineY + 1 + (rowHeight - GameUtils.glyphHeight((byte) 0) >> 1), 0, 4);
        // changed values are drawn in blue
        switch (i) {
          case 0:
            g.setColor(0);
            g.drawString(Player.getTypeName((byte) 5), 2, nameY, 0);
            if (stat5 != character.stats[5]) {
              g.setColor(255);
            }
            g.drawString(String.valueOf(stat5), 62, nameY, 0);
            break;
          case 1:
            g.setColor(0);
            g.drawString(Player.getTypeName((byte) 6), 2, nameY, 0);
            if (stat6 != character.stats[6]) {
              g.setColor(255);
            }
            g.drawString(String.valueOf(stat6), 62, nameY, 0);
            break;
          case 2:
            g.setColor(0);
            g.drawString(Player.getTypeName((byte) 7), 2, nameY, 0);
            if (stat7 != character.stats[7]) {
              g.setColor(255);
            }
            g.drawString(String.valueOf(stat7), 62, nameY, 0);
            break;
          case 3:
            // separator line below the last stat row
            g.setColor(0);
            g.drawLine(0, lineY + rowHeight, width, lineY + rowHeight);
            g.drawString(Player.getTypeName((byte) 8), 2, nameY, 0);
            if (stat8 != character.stats[8]) {
              g.setColor(255);
            }
            g.drawString(String.valueOf(stat8), 62, nameY, 0);
            break;
          default:
            break;
        }
      } else {
        int idx = i - 4;
        ItemTemplate effect;
        if ((effect = (ItemTemplate) character.pendingEffects.elementAt(idx)) != null) {
          Sprite2 image;
          if ((image = effect.getImage()) != null) {
            // The icon is centred in the row as if it were 14 pixels tall, and the name starts at
            // x 18, to its right.
            image.drawAligned(g, 2, lineY + (rowHeight >> 1) - 7 + 1, 0);
          }

          int x = 0;

          g.setColor(0);
          g.drawString(effect.name, 18, nameY, 0);
          x = 18;
          x += GameUtils.font.stringWidth(effect.name);
          g.drawString(new StringBuffer().append(separator).append(effect.rarity).toString(), x, nameY, 0);
          // The learned marker follows the cost after 5 pixels of spacing.
          x += GameUtils.font.stringWidth(new StringBuffer().append(separator).append(effect.rarity).toString()) + 5;
          if (learnedState[idx] == 1) {
            g.setColor(255);
          }
          g.drawString(learnedLabels[learnedState[idx]], x, nameY, 0);
        }
      }
      lineY += rowHeight;
      nameY += rowHeight;
    }
    if (hasScrollbar) {
      KitMenu.drawScrollBar(g, listTop, listHeight, width, 6, visibleRows, itemCount, scrollOffset);
    }
    g.setColor(0x9aba75);
    g.fillRect(-1, height - GameUtils.lineHeight, width + 2, GameUtils.lineHeight);
    // status line scrolls back and forth when wider than the screen
    g.setColor(0);
    // Example: status text 40 pixels wider than the screen makes textScroll move 2 pixels per
    // frame between 0 and -40, turning when it passes either end.
    int diff = GameUtils.font.stringWidth(statusLabel) - width;
    if (diff > 0) {
      if (scrollingLeft) {
        textScroll -= 2;
      } else {
        textScroll += 2;
      }

      if (textScroll > 0 || textScroll < -diff) {
        scrollingLeft = !scrollingLeft;
      }
    }
    // Anchor 36 is BOTTOM | LEFT, so the text rests on the bottom edge inside the status bar.
    g.drawString(statusLabel, textScroll, height, 36);

    if (canvas.currentScreen == this) {
      if (leftLabel != null) {
        battle.drawSoftKey(g, 0, canvas.leftSoftX, height);
      }
      if (rightLabel != null) {
        battle.drawSoftKey(g, 1, canvas.rightSoftX, height);
      }
    }
  }
}
