/*
 * Lets the player buy up to five upgrade levels per row, either for four unit rows (mode 1) or for
 * two weapon rows (mode 2). The constructor takes a snapshot of the current values and owned
 * levels. Left and right keys change a pending level; adjustValue then updates the previewed
 * value, and recalculateCost prices the pending levels and sets the affordable flag. Confirm opens
 * a dialog when there is a cost and it can be paid. applyChanges writes the levels and values
 * back, takes the gold and takes a new snapshot. screenRenderer must be set before construction,
 * and player and dialog are static, so they are shared by all instances.
 */
import javax.microedition.lcdui.Graphics;

public final class UpgradeScreen extends Screen {
   // Static fields
   public static BattleScreen screenRenderer;
   /**
    * Both spacings are static, so the values chosen for a wider screen stay in place for later
    * instances on a narrower one.
    */
   private static int barSpacing = 2;
   private static int barGap = 2;
   /**
    * Each entry is the price of going up from that level, so 0 to 1 costs 2000, 4 to 5 costs
    * 30000, and a full 0 to 5 costs 60000.
    */
   private static final int[] costTable = new int[]{2000, 4000, 8000, 16000, 30000};
   /**
    * Damage added per weapon level, taken from the template's byte 8.
    */
   private static int damagePerLevel = 0;
   private static Player player;
   public static MenuPanel dialog;
   
   // Instance fields
   private Screen parentScreen;
   private String title;
   private int topY;
   private int rowHeight;
   private int contentHeight;
   private int padding = 2;
   private int availableHeight;
   private int visibleRows;
   private int rowCount;
   private int scrollOffset;
   private int selectedRow;
   private boolean needsScroll;
   private Weapon unitData;
   private byte mode;
   private Sprite2 icon;
   private String[] rowLabels;
   /**
    * currentValues holds the previewed values and originalValues the snapshot, while levels holds
    * pending levels and ownedLevels the bought ones; a row has changes whenever the pair differs.
    */
   private int[] currentValues;
   private int[] originalValues;
   private int[] levels;
   private int[] ownedLevels;
   private int[] costs;
   private int footerY;
   private int totalCost;
   private int unitWidth;
   private int labelWidth;
   private boolean affordable;
   private String costText;
   private int costTextWidth;

   public UpgradeScreen(Player playerData, String titleStr, Sprite2 iconSprite, Screen parent, byte modeType, Weapon data) {
      // The label column is as wide as the string literal's four characters, each counted at the
      // width of a wide glyph.
      this.unitWidth = GameUtils.font.charWidth('金');
      this.labelWidth = this.unitWidth * "Удар".length();
      // Both are derived again from totalCost on every paint.
      this.costText = String.valueOf(this.totalCost);
      this.costTextWidth = GameUtils.stringWidth((byte)0, this.costText) + 5;
      // With a null player nothing else is set up and the screen is not shown.
      if(playerData != null) {
    	  player = playerData;
    	  this.mode = modeType;
    	  this.unitData = data;
    	  this.affordable = true;
    	  this.needsScroll = false;
    	  this.parentScreen = parent;
    	  this.title = titleStr;
    	  this.topY = 0;
    	  this.totalCost = 0;
    	  this.availableHeight = screenRenderer.height;
    	  this.icon = iconSprite;
         // Screens at least 200 pixels wide get 8/16, those at least 176 get 4/8, and narrower
         // screens keep whatever the static fields already hold.
         if (screenRenderer.width >= 200) {
        	 barSpacing = 8;
        	 barGap = 16;
         } else if(screenRenderer.width >= 176) {
        	 barSpacing = 4;
        	 barGap = 8;
         }

         int titleHeight = GameUtils.fontHeight + 10;
         this.availableHeight -= titleHeight;
         this.topY += titleHeight;
         this.rowHeight = GameUtils.fontHeight + this.padding;
         // Rows must fit the 12-pixel bars plus padding on both sides; fontHeight 12 gives 14,
         // which is raised to 16.
         int minRowHeight = 12 + (this.padding << 1);
         if(this.rowHeight < minRowHeight) {
        	 this.rowHeight = minRowHeight;
         }

         // the footer (money and cost) stands above the soft keys' labels
         this.availableHeight -= this.rowHeight + GameUtils.lineHeight;
         this.footerY = height - this.rowHeight - GameUtils.lineHeight;
         // Another row is reserved for the title row drawn at topY.
         this.availableHeight -= this.rowHeight;
         // With height 208, fontHeight 14 and lineHeight 16: 208 - 24 = 184, minus 32 is 152,
         // minus 16 is 136, and 136 / 16 = 8 rows.
         this.visibleRows = this.availableHeight / this.rowHeight;
         int i;
         if (this.mode == 1) {
            this.rowCount = 4;
            this.rowLabels = new String[this.rowCount];
            this.currentValues = new int[this.rowCount];
            this.originalValues = new int[this.rowCount];
            this.levels = new int[this.rowCount];
            this.ownedLevels = new int[this.rowCount];
            this.costs = new int[this.rowCount];

            for(i = 0; i < this.rowCount; ++i) {
               this.costs[i] = 0;
               switch(i) {
               case 0:
                  this.rowLabels[0] = "Жизнь";
                  this.originalValues[0] = player.maxLife;
                  this.ownedLevels[0] = player.lifeUpgrades;
                  break;
               case 1:
                  // Rows 1 to 3 pair type names 0, 1 and 3 with the same stats indices and with
                  // their own upgrade counters.
                  this.rowLabels[1] = Player.getTypeName((byte)0);
                  this.originalValues[1] = player.stats[0];
                  this.ownedLevels[1] = player.armourUpgrades;
                  break;
               case 2:
                  this.rowLabels[2] = Player.getTypeName((byte)1);
                  this.originalValues[2] = player.stats[1];
                  this.ownedLevels[2] = player.evasionUpgrades;
                  break;
               case 3:
                  this.rowLabels[3] = Player.getTypeName((byte)3);
                  this.originalValues[3] = player.stats[3];
                  this.ownedLevels[3] = player.tonnageUpgrades;
                  break;
               default:
                  break;
               }

               this.currentValues[i] = this.originalValues[i];
               this.levels[i] = this.ownedLevels[i];
            }
         } else if(this.mode == 2) {
            // Without a weapon the arrays stay null and the screen is never shown.
            if(this.unitData == null) {
               return;
            }

            damagePerLevel = this.unitData.template.primaryBytes[8];
            this.rowCount = 2;
            this.rowLabels = new String[this.rowCount];
            this.currentValues = new int[this.rowCount];
            this.originalValues = new int[this.rowCount];
            this.levels = new int[this.rowCount];
            this.ownedLevels = new int[this.rowCount];
            this.costs = new int[this.rowCount];

            for(i = 0; i < this.rowCount; ++i) {
               this.costs[i] = 0;
               switch(i) {
               case 0:
                  this.rowLabels[0] = "Удар";
                  // Byte 0 is read unsigned; base 200, level 2 and 5 per level give 210.
                  this.originalValues[0] = (this.unitData.template.primaryBytes[0] & 255) + this.unitData.level * damagePerLevel;
                  this.ownedLevels[0] = this.unitData.level;
                  break;
               default:
                  this.rowLabels[1] = "Точность";
                  // Byte 1 is signed, and each bonus level adds 5.
                  this.originalValues[1] = this.unitData.template.primaryBytes[1] + this.unitData.bonus * 5;
                  this.ownedLevels[1] = this.unitData.bonus;
                  break;
               }

               this.currentValues[i] = this.originalValues[i];
               this.levels[i] = this.ownedLevels[i];
            }
         }

         // Rows that all fit need no scrolling; with fewer visible rows than rows, a 6-pixel
         // scroll bar takes width from the content.
         if(this.visibleRows > this.rowCount) {
            this.visibleRows = this.rowCount;
         }

         if(this.visibleRows < this.rowCount) {
            this.needsScroll = true;
         }

         this.contentHeight = screenRenderer.width;
         if (this.needsScroll) {
            this.contentHeight -= 6;
         }

         if(this.visibleRows > this.rowCount) {
            this.visibleRows = this.rowCount;
         }

         if (this.visibleRows < this.rowCount) {
            this.needsScroll = true;
         }

         this.contentHeight = screenRenderer.width;
         if(this.needsScroll) {
            this.contentHeight -= 6;
         }

         canvas.setScreen(this);
      }
   }

   public final void handleInput() {
      // The gold check comes first, so a zero cost opens nothing; an unaffordable cost shows
      // message 34 for 1200 instead of the confirmation.
      if(canvas.isKeyPressed(1024) || canvas.isKeyPressed(16)) {
         if(player.gold - this.totalCost >= 0) {
            if(this.totalCost == 0) {
               return;
            }

            dialog = screenRenderer.showInfoDialog((Screen)null, "Желаете подтвердить преобразование?", this, this, height);
         } else {
            screenRenderer.addDialog(getString(34), this, this, 1200);
         }
      } else if(canvas.isKeyPressed(2048) && this.parentScreen != null) {
         canvas.setScreen(this.parentScreen);
      }

      if(canvas.isKeyPressed(1)) {
         // Going up from the first row wraps to the last row and scrolls so that it is visible,
         // never to a negative offset.
         --this.selectedRow;
         if(this.selectedRow < 0) {
            this.selectedRow = this.rowCount - 1;
            this.scrollOffset = this.rowCount - this.visibleRows;
            if(this.scrollOffset < 0) {
               this.scrollOffset = 0;
               return;
            }
         } else if(this.selectedRow < this.scrollOffset) {
            --this.scrollOffset;
         }

      } else if(canvas.isKeyPressed(2)) {
         // Going down past the visible window scrolls by one, and wrapping to the first row resets
         // the scroll.
         ++this.selectedRow;
         if(this.selectedRow < this.rowCount) {
            if(this.selectedRow >= this.scrollOffset + this.visibleRows) {
               ++this.scrollOffset;
            }

         } else {
            this.selectedRow = 0;
            this.scrollOffset = 0;
         }
      } else if(canvas.isKeyPressed(4)) {
         // A level can go down only to the owned level, and never on a row already owned at level
         // 5.
         if(this.ownedLevels[this.selectedRow] != 5 && this.levels[this.selectedRow] > this.ownedLevels[this.selectedRow] && this.levels[this.selectedRow] > 0 && this.levels[this.selectedRow] <= 5) {
            // The level is lowered before adjustValue, which rebuilds the life value from the
            // remaining pending levels.
            --this.levels[this.selectedRow];
            this.adjustValue((byte)-1);
            this.recalculateCost();
         }
      } else if(canvas.isKeyPressed(8) && this.ownedLevels[this.selectedRow] != 5 && this.levels[this.selectedRow] >= 0 && this.levels[this.selectedRow] < 5) {
    	  ++this.levels[this.selectedRow];
    	  this.adjustValue((byte)1);
    	  this.recalculateCost();
      }

   }

   public final void paint(Graphics g) {
      g.setFont(GameUtils.font);
      screenRenderer.drawBackground(g);
      screenRenderer.drawMsgBar(g, 0, 0, 7);
      g.setColor(14671788);
      g.drawString(player.unitType.hint, 5, 10, 0);
      g.setColor(15792073);
      g.fillRect(0, this.topY, width, height);
      g.setColor(0);
      g.drawLine(0, this.topY, width, this.topY);
      g.drawString(this.title, halfWidth, this.topY + this.padding, 17);
      int tmpY = this.topY + this.rowHeight;
      g.drawLine(0, tmpY, width, tmpY);
      int footerX;
      int footerTextY;
      if(this.icon != null) {
         this.icon.draw(g, width - this.icon.width, 2);
      }

      tmpY = this.topY + this.rowHeight;

      // Only the window of visibleRows rows from scrollOffset is drawn.
      for(int i = this.scrollOffset; i < this.scrollOffset + this.visibleRows; ++i) {
         if(i == this.selectedRow) {
            g.setColor(16754688);
            g.fillRect(0, tmpY + 1, width, this.rowHeight);
         }

         g.setColor(0);
         int drawX = this.padding;
         int drawY = tmpY + (this.rowHeight - GameUtils.fontHeight) / 2;
         g.setColor(0);
         g.drawString(this.rowLabels[i], drawX, drawY, 0);
         int signWidth = GameUtils.glyphWidth((byte)0, 1);
         int glyphHeight = GameUtils.glyphHeight((byte)0);
         int barX;
         drawX += this.labelWidth + barGap;
         int signY = tmpY + (this.rowHeight - glyphHeight) / 2;
         GameUtils.drawText(g, "-", drawX, signY, 0, 0);
         drawX += signWidth + barGap;
         int barY = tmpY + (this.rowHeight - 12) / 2;

         int j;
         // All five slots are filled as empty, then pending levels are painted over them, then
         // owned levels on top, so owned, pending and empty slots are told apart by color before
         // the outlines are drawn.
         for(j = 0; j < 5; ++j) {
        	 barX = drawX + j * (barSpacing + 6);
        	 g.setColor(5391668);
        	 g.fillRect(barX, barY, 6, 12);
         }

         for(j = 0; j < this.levels[i]; ++j) {
        	 barX = drawX + j * (barSpacing + 6);
        	 g.setColor(16769866);
        	 g.fillRect(barX, barY, 6, 12);
         }

         for(j = 0; j < this.ownedLevels[i]; ++j) {
        	 barX = drawX + j * (barSpacing + 6);
        	 g.setColor(16138240);
        	 g.fillRect(barX, barY, 6, 12);
         }

         g.setColor(0);

         for(j = 0; j < 5; ++j) {
            barX = drawX + j * (barSpacing + 6);
            g.drawRect(barX, barY, 6, 12);
         }

         // This skips five 6-pixel bars with four gaps of barSpacing between them, plus barGap
         // before the plus sign.
         drawX += 6 * 5 + (barSpacing << 2) + barGap;
         GameUtils.drawText(g, "+", drawX, signY, 0, 0);
         drawX += signWidth + barGap;
         g.setColor(0);
         // A value that differs from the snapshot is drawn in a different color.
         if(this.currentValues[i] != this.originalValues[i]) {
            g.setColor(255);
         }

         g.drawString(String.valueOf(this.currentValues[i]), drawX, drawY, 0);
         tmpY += this.rowHeight;
      }

      g.setColor(4280110);
      g.fillRect(0, this.footerY, width, this.rowHeight);
      g.setColor(12894124);
      footerTextY = this.footerY;
      footerX = this.padding << 1;
      GameUtils.drawText(g, String.valueOf(player.gold), footerX, footerTextY + this.padding, 0, 0);
      this.costText = String.valueOf(this.totalCost);
      // The cost is right-aligned against the padding; when it cannot be paid, the affordable flag
      // switches drawText's style from 0 to 1.
      this.costTextWidth = GameUtils.stringWidth((byte)0, this.costText);
      g.setColor(12894124);
      footerX = width - this.costTextWidth - (this.padding << 1);
      footerTextY = this.footerY;
      if(this.affordable) {
         GameUtils.drawText(g, this.costText, footerX, footerTextY + this.padding, 0, 0);
      } else {
         GameUtils.drawText(g, this.costText, footerX, footerTextY + this.padding, 1, 0);
      }

      if(this.needsScroll) {
         int scrollTop = this.topY + this.rowHeight;
         int scrollHeight = this.availableHeight;
         KitMenu.drawScrollBar(g, scrollTop, scrollHeight, width, 6, this.visibleRows, this.rowCount, this.scrollOffset);
      }

      if(canvas.currentScreen == this) {
         screenRenderer.drawSoftKey(g, 0, canvas.leftSoftX, height);
         screenRenderer.drawSoftKey(g, 1, canvas.rightSoftX, height);
      }

   }

   private void adjustValue(byte delta) {
      int value;
      if(this.mode == 1) {
         switch(this.selectedRow) {
         case 0:
            if(delta == 1) {
               // Each life step adds a twentieth of the current preview, truncated: 100 becomes
               // 105, then 110, then 115.
               value = this.currentValues[this.selectedRow] / 20;
               this.currentValues[this.selectedRow] += delta * value;
               return;
            }

            if(delta == -1) {
               // Because of the truncation a step cannot be undone by subtracting, so the value is
               // rebuilt from the snapshot with one step for each remaining pending level; 100
               // with one level left gives 105.
               value = this.levels[this.selectedRow] - this.ownedLevels[this.selectedRow];
               this.currentValues[this.selectedRow] = this.originalValues[this.selectedRow];

               for(int i = 0; i < value; ++i) {
                  this.currentValues[this.selectedRow] += this.currentValues[this.selectedRow] / 20;
               }
            }
            break;
         case 1:
            // Each stat row moves by 2 per level.
            this.currentValues[this.selectedRow] += delta << 1;
            break;
         case 2:
            this.currentValues[this.selectedRow] += delta << 1;
            break;
         case 3:
            this.currentValues[this.selectedRow] += delta << 1;
         }
      } else if(this.mode == 2) {
         switch(this.selectedRow) {
         case 0:
            // Weapon rows move by the same amounts the constructor's formulas use, so the preview
            // matches the value recalculated after applyChanges.
            this.currentValues[this.selectedRow] += delta * damagePerLevel;
            return;
         case 1:
            this.currentValues[this.selectedRow] += delta * 5;
            return;
         default:
            return;
         }
      }

   }

   private void recalculateCost() {
      this.totalCost = 0;

      for(int i = 0; i < this.costs.length; ++i) {
         // When a row has pending levels the target becomes the absolute pending level; a row
         // without changes has target 0 and adds nothing to the total.
         int targetLevel = this.levels[i] - this.ownedLevels[i];
         if(this.levels[i] != this.ownedLevels[i]) {
            targetLevel = this.levels[i];
         }

         if(targetLevel != 0) {
            int cost = 0;

            // sum the price of every level between the owned one and the chosen one
            for(int j = this.ownedLevels[i]; j < targetLevel; ++j) {
               if(j >= 0 && j < costTable.length) {
                  cost += costTable[j];
               }
            }

            this.costs[i] = cost;
            this.totalCost += this.costs[i];
         }
      }

      // The flag only sets the footer color; handleInput checks the gold separately.
      if(player.gold - this.totalCost >= 0) {
         this.affordable = true;
      } else {
         this.affordable = false;
      }

   }

   public final void applyChanges() {
	   int i;
	  if(this.mode == 1) {
		  for(i = 0; i < 4; ++i) {
			  switch(i) {
				  case 0:
					  player.lifeUpgrades = (byte)this.levels[0];
					  // The values are narrowed to short and byte, so they keep only their low
					  // bits.
					  player.maxLife = (short)this.currentValues[0];
					  break;
				  case 1:
					  player.armourUpgrades = (byte)this.levels[1];
					  player.stats[0] = (byte)this.currentValues[1];
					  break;
				  case 2:
					  player.evasionUpgrades = (byte)this.levels[2];
					  player.stats[1] = (byte)this.currentValues[2];
					  break;
				  case 3:
					  player.tonnageUpgrades = (byte)this.levels[3];
					  player.stats[3] = (byte)this.currentValues[3];
					  break;
					  default:
					  break;
			  }
		  }
	  } else if(this.mode == 2) {
		  // Only the weapon's level and bonus are stored, and its displayed damage and accuracy
		  // come from the template formulas.
		  for(i = 0; i < 2; ++i) {
			  switch(i) {
				  case 0:
					  this.unitData.level = (byte)this.levels[0];
					  break;
				  default:
					  this.unitData.bonus = (byte)this.levels[1];
					  break;
			  }
		  }
	  }

      // The cost is deducted, then everything is read back from the player or weapon, so owned and
      // pending match and no row shows a pending change.
      player.gold -= this.totalCost;
      this.totalCost = 0;
      if(this.mode == 1) {
    	  for(i = 0; i < 4; ++i) {
    		  this.costs[i] = 0;
    		  switch(i) {
    		  case 0:
    			  this.originalValues[0] = player.maxLife;
    			  this.ownedLevels[0] = player.lifeUpgrades;
    			  break;
    		  case 1:
    			  this.originalValues[1] = player.stats[0];
    			  this.ownedLevels[1] = player.armourUpgrades;
    			  break;
    		  case 2:
    			  this.originalValues[2] = player.stats[1];
    			  this.ownedLevels[2] = player.evasionUpgrades;
    			  break;
    		  case 3:
    			  this.originalValues[3] = player.stats[3];
    			  this.ownedLevels[3] = player.tonnageUpgrades;
    			  break;
    			  default:
    			  break;
    		  }

    		  this.currentValues[i] = this.originalValues[i];
    		  this.levels[i] = this.ownedLevels[i];
    	  }
      } else if(this.mode == 2 && this.unitData != null) {
    	  damagePerLevel = this.unitData.template.primaryBytes[8];

    	  for(i = 0; i < 2; ++i) {
    		  this.costs[i] = 0;
    		  switch(i) {
    		  case 0:
    			  this.originalValues[0] = (this.unitData.template.primaryBytes[0] & 255) + this.unitData.level * damagePerLevel;
    			  this.ownedLevels[0] = this.unitData.level;
    			  break;
    		  default:
    			  this.originalValues[1] = this.unitData.template.primaryBytes[1] + this.unitData.bonus * 5;
    			  this.ownedLevels[1] = this.unitData.bonus;
    			  break;
    		  }

    		  this.currentValues[i] = this.originalValues[i];
    		  this.levels[i] = this.ownedLevels[i];
    	  }
      }

   }
}
