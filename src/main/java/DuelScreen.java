/*
 * Shows a modal duel preview before an attack, drawn as a panel over the battle screen that
 * compares attacker and defender. The constructor slices three stat icons from one sheet, decides
 * whether the defender's counter values are shown or replaced by "--", and puts itself on the
 * canvas at once. The paint method renders the battle screen first, then the panel, with attacker
 * values right-aligned against a 13-pixel icon column and defender values to its right. In
 * handleInput, a confirm key commits the attack through the shared static BattleScreen, while key
 * 2048 returns to the parent screen. The screenRenderer field must be set before an instance is
 * built, and isActive stays true while the preview is up.
 */
import javax.microedition.lcdui.Graphics;

public final class DuelScreen extends Screen {
   // Static fields
   public static BattleScreen screenRenderer;
   public static boolean isActive = false;
   
   // Instance fields
   private Screen parentScreen;
   private Player attacker;
   private Player defender;
   private Sprite2[] iconSprites;
   private int iconWidth;
   private int iconHeight;
   private boolean canHit;
   private int panelHeight;
   private boolean defenderIdle = false;
   private int valueWidth;
   
   public DuelScreen(Player attacker, Player defender, Screen parent) {
      isActive = true;
      // Two text lines hold the names at top and bottom, with four 13-pixel rows between them for
      // life, damage, hit and crit; with fontHeight 14 the panel is 28 + 52 = 80 pixels high.
      this.panelHeight = (GameUtils.fontHeight << 1) + 52;
      Sprite2 sheet;
      this.iconHeight = (sheet = Sprite2.loadImage("atc")).height;
      // The sheet holds the three icons side by side, so each is a third of its width; a 39-pixel
      // sheet gives 13-pixel icons.
      this.iconWidth = sheet.width / 3;
      this.iconSprites = new Sprite2[3];

      for(int i = 0; i < 3; ++i) {
    	  iconSprites[i] = new Sprite2(sheet, i, 0, this.iconWidth, this.iconHeight);
      }

      this.attacker = attacker;
      this.defender = defender;
      // a type 9 card leaves the defender without counter values
      if(this.defender.activeCard != null && this.defender.activeCard.getType() == 9) {
    	  defenderIdle = true;
      }

      // The width is measured once, from the attacker's life at construction, and is used to place
      // that life number to the left of the bar.
      this.valueWidth = GameUtils.stringWidth((byte)0, "" + this.attacker.life);
      // The defender shows counter values only if it can reach the attacker's grid cell with its
      // active card and canUseCard passes with mode 3; otherwise its columns read "--".
      this.canHit = this.defender.canAttackTarget(this.defender.activeCard, this.attacker, this.attacker.gridX, this.attacker.gridY) && Player.canUseCard(this.defender, this.defender.activeCard, (byte)3);
      this.parentScreen = parent;
      canvas.setScreen(this);
   }

   public final void paint(Graphics g) {
      screenRenderer.paint(g);
      g.setFont(GameUtils.font);
      // The 119-pixel panel is centred; on a 176-pixel screen x is 28.
      int x = (width - 119) / 2;
      int y = (height - this.panelHeight) / 2;
      MenuPanel.drawNinePatch(g, x, y, 119, this.panelHeight, 15, 7237464, 7237464, (byte)0, 5, false);
      // The clip is reset to the whole screen so the outline and the backdrop frames, which stick
      // out above and below the panel, are drawn in full.
      g.setClip(0, 0, width, height);
      g.setColor(0);
      g.drawRect(x, y, 118, this.panelHeight - 1);
      // Frame 0 sits above the top-left corner with its bottom edge at y + 1, and frame 3 hangs
      // below the bottom-right corner; anchor 20 is TOP|LEFT.
      screenRenderer.backdrop.drawFrame(g, 0, x, y + 1 - screenRenderer.backdrop.height, 20);
      screenRenderer.backdrop.drawFrame(g, 3, x + 119 - screenRenderer.backdrop.width, y + this.panelHeight - 1, 20);
      g.setColor(16777215);
      g.drawString(this.attacker.unitType.name, x + 2, y, 0);
      g.setColor(16724736);
      // Anchor 24 is TOP|RIGHT, so the defender's name ends at the panel's right edge on the last
      // text line.
      g.drawString(this.defender.unitType.name, x + 119, y + this.panelHeight - GameUtils.fontHeight, 24);
      // From here x is the left edge of the 13-pixel icon column: attacker values end at x and
      // defender values start at x + 13, and y + 6 is each row's vertical middle.
      x += 53;
      y += GameUtils.fontHeight;
      Player.drawBar(g, this.attacker.life, this.attacker.maxLife, x - 24, y + 6 - 3, (byte)0);
      this.attacker.drawLife(g, x - this.valueWidth - 24, y + 6 - (GameUtils.glyphHeight((byte)0) >> 1), 0, this.attacker.life, false, false, true, false);
      screenRenderer.lifeImage.draw(g, x + (13 - screenRenderer.lifeImage.width >> 1), y + 6 - (screenRenderer.lifeImage.height >> 1));
      this.defender.drawLife(g, x + 13, y + 6 - (GameUtils.glyphHeight((byte)0) >> 1), 0, this.defender.life, false, true, true, false);
      y += 13;
      // The text reads "damage*stat", where stat is card stat 2 plus the skill bonus of kind 30;
      // damage 12 with stat 3 gives "12*3".
      int statTotal = Player.getCardStat(this.attacker.activeCard, 2) + Skill.sumBonus(this.attacker, this.attacker.activeCard, (byte)30);
      String text = String.valueOf(Player.calculateDamage(this.attacker, this.attacker.activeCard, this.defender, false)) + "*" + statTotal;
      GameUtils.drawText(g, text, x - GameUtils.stringWidth((byte)0, text), y + 6 - (GameUtils.glyphHeight((byte)0) >> 1), 0, 0);
      this.iconSprites[0].draw(g, x + (13 - this.iconWidth >> 1), y + (13 - this.iconHeight >> 1));
      if (!this.defenderIdle) {
         String damageText = "--";
         if(this.canHit) {
            statTotal = Player.getCardStat(this.defender.activeCard, 2) + Skill.sumBonus(this.defender, this.defender.activeCard, (byte)30);
            damageText = String.valueOf(Player.calculateDamage(this.defender, this.defender.activeCard, this.attacker, false)) + "*" + statTotal;
         }

         GameUtils.drawText(g, damageText, x + 13, y + 6 - (GameUtils.glyphHeight((byte)0) >> 1), 0, 0);
      }

      y += 13;
      text = (String.valueOf(Player.calculateHitChance(this.attacker, this.attacker.activeCard, this.defender)) + ".");
      GameUtils.drawText(g, text, x - GameUtils.stringWidth((byte)0, text), y + 6 - (GameUtils.glyphHeight((byte)0) >> 1), 0, 0);
      this.iconSprites[1].draw(g, x + (13 - this.iconWidth >> 1), y + (13 - this.iconHeight >> 1));

      if (!this.defenderIdle) {
         String defenseText = "--";
         if(this.canHit) {
            defenseText = String.valueOf(Player.calculateHitChance(this.defender, this.defender.activeCard, this.attacker)) + ".";
         }

         GameUtils.drawText(g, defenseText, x + 13, y + 6 - (GameUtils.glyphHeight((byte)0) >> 1), 0, 0);
      }

      y += 13;
      text = (String.valueOf(Player.calculateCritChance(this.attacker, this.attacker.activeCard)) + ".");
      GameUtils.drawText(g, text, x - GameUtils.stringWidth((byte)0, text), y + 6 - (GameUtils.glyphHeight((byte)0) >> 1), 0, 0);
      this.iconSprites[2].draw(g, x + (13 - this.iconWidth >> 1), y + (13 - this.iconHeight >> 1));

      if (!this.defenderIdle) {
         String accuracyText = "--";
         if(this.canHit) {
            accuracyText = (String.valueOf(Player.calculateCritChance(this.defender, this.defender.activeCard))) + ".";
         }

         GameUtils.drawText(g, accuracyText, x + 13, y + 6 - (GameUtils.glyphHeight((byte)0) >> 1), 0, 0);
      } else {
    	  g.setColor(16724736);
    	  g.drawString("Щит", x + 13, y - 6 - (GameUtils.fontHeight >> 1) - 1, 0);
      }

      // Soft keys are drawn only while this screen is current, so they do not appear when it is
      // painted under another screen.
      if(canvas.currentScreen == this) {
    	  screenRenderer.drawSoftKey(g, 0, canvas.leftSoftX, height);
    	  screenRenderer.drawSoftKey(g, 1, canvas.rightSoftX, height);
      }
   }

   public final void handleInput() {
	  // The battle screen's blink keeps advancing while this overlay takes the input.
	  screenRenderer.updateBlink();
      // On confirm the battle screen is restored, the attack pair is set from the active unit and
      // the currently targeted reachable unit, and pending phase, dialog and windows are cleared
      // before the refresh.
      if(canvas.isKeyPressed(1024) || canvas.isKeyPressed(16)) {
    	  isActive = false;
    	  canvas.setScreen(screenRenderer);
    	  screenRenderer.setAttackPair(screenRenderer.activeUnit, screenRenderer.reachableUnits[screenRenderer.targetIndex]);
    	  screenRenderer.waitingForPhase = false;
    	  screenRenderer.activeDialog = null;
    	  screenRenderer.clearWindows();
    	  canvas.refresh();
      } else if(canvas.isKeyPressed(2048)) {
    	  isActive = false;
         // With no parent the flag is cleared but the preview remains the current screen.
         if(this.parentScreen != null) {
        	 canvas.setScreen(this.parentScreen);
         }
      }
   }

   public final void onEnter() {
	   // The soft key labels come from string entries 3 and 4.
	   canvas.setCommands(getString(3), getString(4));
   }
}
