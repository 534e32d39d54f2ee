/*
 * Shows a scrollable list of items for the active unit and lets the player buy, swap or take one.
 * The list comes from the map's item list in mode 0 or from the shared Weapon.items store in mode
 * 1, filtered by one of the MODE_ constants. The constructor computes the layout, gives each row a
 * color and an enabled flag from weight and level checks, builds a hidden detail panel, and
 * installs itself as the canvas screen. handleInput moves the selection, refreshes the panel, and
 * on confirm moves items between the store and the unit's hand before returning to the
 * ItemSelectMenu reached through the parent MenuPanel. paint draws only the rows from scrollOffset
 * to scrollOffset + visibleRows.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class InventoryScreen extends Screen {

	/**
	 * Shared game instance that supplies the unit, map id, screen size and dialogs; the
	 * constructor reads it, so it must be set before any InventoryScreen is built.
	 */
	public static BattleScreen game;
	private int itemCount;
	private String title;
	private int listY;
	private int textX;
	private int rowPadding;
	private int rowHeight;
	private int listHeight;
	private int scrollOffset;
	private int selectedIndex;
	private boolean hasScrollbar;
	private int visibleRows;
	/**
	 * Per-row text color; 0 is the normal color, and checkRequirements treats any other value as a
	 * failed level check once the weight flag has passed.
	 */
	private int[] rowColors;
	/**
	 * Per-row flag, cleared when taking the item would push the unit's hand over its weight limit.
	 */
	private boolean[] rowEnabled;
	private int scrollbarWidth;
	/**
	 * Map item list fetched in mode 0, kept so a purchase can swap the replaced item into it.
	 */
	private Vector sourceItems;
	private MenuPanel detailBox;
	/**
	 * Width of string 33, used by paint to place the gold figure to the left of that label.
	 */
	private int priceWidth;
	public static byte MODE_EQUIPPABLE = 1;
	public static byte MODE_UNUSED = 2;
	public static byte MODE_FITS = 3;
	private Vector items;
	private byte mode;
	/**
	 * Screen height left after the title strip and the bottom reserve; it sets visibleRows and the
	 * scrollbar length.
	 */
	private int availableHeight;
	/**
	 * Confirm and back keys only act when this is a MenuPanel whose owner is an ItemSelectMenu.
	 */
	private Screen parent;

	/**
	 * mode picks the source list (0 map items, 1 weapon store, any other value an empty list), and
	 * filterMode picks the filterItems rule; a null title lets the list start at y = 0.
	 */
	public InventoryScreen(byte mode, String title, Screen parent, byte filterMode) {
		this.rowPadding = 1;
		this.priceWidth = GameUtils.font.stringWidth(Screen.getString(33));
		this.mode = mode;
		this.title = title;
		this.hasScrollbar = false;
		this.parent = parent;
		this.listY = 0;
		this.availableHeight = InventoryScreen.game.height;
		if (title != null) {
			// The title strip takes one line plus 10 pixels: with lineHeight 12 the list starts at
			// y = 22 and loses 22 pixels of height.
			int titleHeight = GameUtils.lineHeight + 10;
			this.availableHeight -= titleHeight;
			this.listY += titleHeight;
		}
		// Row height is lineHeight plus padding with a floor of 13, so lineHeight 10 gives 11,
		// raised to 13.
		this.rowHeight = GameUtils.lineHeight + this.rowPadding;
		if (this.rowHeight < 13) {
			this.rowHeight = 13;
		}
		// With lineHeight 12 this is 26; it is also taken off availableHeight on the next line.
		this.scrollbarWidth = (GameUtils.lineHeight << 1) + 2;
		// the item text stands above the soft keys' labels
		this.availableHeight -= this.scrollbarWidth + GameUtils.lineHeight;
		// For example, availableHeight 200 and rowHeight 13 give 15 rows; the count is clamped to
		// the item count further down.
		this.visibleRows = this.availableHeight / this.rowHeight;
		Vector source = new Vector();
		if (this.mode == 0) {
			source = ItemType.getItems(InventoryScreen.game.mapId);
			this.sourceItems = source;
		} else if (this.mode == 1) {
			source = Weapon.items;
		}
		// filterItems returns an empty Vector, not null, for a null unit or source, so an empty
		// source yields itemCount 0 rather than skipping this block.
		this.items = filterItems(InventoryScreen.game.activeUnit, source, filterMode);
		if (this.items != null) {
			this.itemCount = this.items.size();
			this.rowColors = new int[this.itemCount];
			this.rowEnabled = new boolean[this.itemCount];
			for (int idx = 0; idx < this.items.size(); idx++) {
				this.rowColors[idx] = 0;
				this.rowEnabled[idx] = true;
				// The source lists are assumed to hold only Weapon objects.
				Weapon wItem = (Weapon)this.items.elementAt(idx);
				// Only items whose template has primary bytes get the weight check, which compares
				// index 3 of those bytes plus the hand's sum against the unit's stat 3.
				if (wItem.template.hasPrimaryBytes()) {
						Player caster = InventoryScreen.game.activeUnit;
						Weapon item = wItem;
						boolean fits;
						if (caster != null && item != null) {
							int maxWeight = Player.getStat(caster, (byte)3);
							int current = sumWeight(caster);
							// The item picked in ItemSelectMenu leaves the hand in a swap, so its
							// load is removed first: stat 20, hand sum 18, picked 5 and candidate
							// 6 give 13 + 6 = 19, which fits.
							if (ItemSelectMenu.selectedItem != null && ItemSelectMenu.selectedItem.template.hasPrimaryBytes()) {
								current -= ItemSelectMenu.selectedItem.template.primaryBytes[3];
							}
							byte bytes = 0;
							if (item.template.hasPrimaryBytes()) {
								bytes = item.template.primaryBytes[3];
							}
							fits = current + bytes <= maxWeight;
						} else {
							fits = false;
						}
						if (!fits) {
							// The row is recolored and disabled, so checkRequirements reports the
							// weight message for it.
							this.rowColors[idx] = 16711680;
							this.rowEnabled[idx] = false;
						}
				}
				// The level check only recolors the row: a unit at level 3 passes items requiring
				// up to 4, and a requirement of 5 marks the row.
				if (InventoryScreen.game.activeUnit.level + 1 < wItem.template.requiredLevel) {
					this.rowColors[idx] = 16711680;
				}
			}
		}
		if (this.visibleRows > this.itemCount) {
			this.visibleRows = this.itemCount;
		}
		// A scrollbar is needed only when more items exist than rows fit.
		if (this.visibleRows < this.itemCount) {
			this.hasScrollbar = true;
		}
		this.listHeight = InventoryScreen.game.width;
		if (this.hasScrollbar) {
			this.listHeight -= 6;
		}
		// The detail panel exists only for a non-empty list; it starts with the first item's text
		// and is hidden.
		if (this.items != null && this.items.size() > 0) {
			this.detailBox = new MenuPanel((byte)10, 12, 15);
			String desc = ((Weapon)this.items.elementAt(0)).describe(true);
			// The panel height limit is two text lines plus padding, so lineHeight 12 and padY 3
			// give 24 + 6 + 2 = 32.
			int maxPanelH = (GameUtils.lineHeight << 1) + (MenuPanel.padY << 1) + 2;
			this.detailBox.showTitledText(null, null, desc, this.width, maxPanelH, (byte)2);
			// The panel sits at the bottom, one text line above the screen edge.
			this.detailBox.setPosition(0, this.height - this.detailBox.contentHeight - GameUtils.lineHeight, 0);
			MenuPanel detailBox = this.detailBox;
			detailBox.frameColor = (detailBox.backColor = 10140277);
			this.detailBox.roundCorners = false;
			this.detailBox.dismissable = true;
			this.detailBox.textColor = 0;
			this.detailBox.altKeys = true;
			this.detailBox.textX = 1;
			this.detailBox.visible = false;
		}
		// Constructing the screen also shows it, so callers do not call setScreen themselves.
		Screen.canvas.setScreen(this);
	}

	public final void handleInput() {
		// Either confirm key code does nothing on an empty list or when the parent chain does not
		// lead to an ItemSelectMenu.
		if (Screen.canvas.isKeyPressed(1024) || Screen.canvas.isKeyPressed(16)) {
			if (this.items == null || this.items.size() <= 0) {
				return;
			}
			MenuPanel parentMenu;
			if (this.parent != null && this.parent instanceof MenuPanel && (parentMenu = (MenuPanel)this.parent).owner != null && parentMenu.owner instanceof ItemSelectMenu) {
				ItemSelectMenu selectMenu = (ItemSelectMenu)parentMenu.owner;
				// Mode 0 is a purchase; gold is lowered only after the store size, gold and
				// requirement checks all pass.
				if (this.mode == 0) {
					if (ItemSelectMenu.selectedItem != null) {
						// The store is capped at 20 items; the message says the store is full.
						if (Weapon.items.size() >= 20) {
							InventoryScreen.game.addDialog("Склад переполнен!", this, this, 1200);
							return;
						}
						Weapon toBuy = (Weapon)this.items.elementAt(this.selectedIndex);
						// diff is the gold left after paying, so gold 50 and price 80 give -30 and
						// the purchase is refused.
						int diff = Player.gold - toBuy.template.price;
						if (diff < 0) {
							InventoryScreen.game.addDialog(Screen.getString(34), this, this, 1200);
							return;
						}
						if (!this.checkRequirements()){
							return;
						}
						// The bought item takes the picked item's slot in the hand, and the picked
						// item takes the bought item's slot in the map list and is also added to
						// the store.
						swapItems(toBuy, ItemSelectMenu.selectedItem, this.sourceItems, InventoryScreen.game.activeUnit.hand);
						Weapon.items.addElement(ItemSelectMenu.selectedItem);
						Player.gold = diff;
					} else {
						Weapon toBuy = (Weapon)this.items.elementAt(this.selectedIndex);
						int diff = Player.gold - toBuy.template.price;
						if (diff < 0) {
							InventoryScreen.game.addDialog(Screen.getString(34), this, this, 1200);
							return;
						}
						if (!this.checkRequirements()){
							return;
						}
						// With no item picked, the purchase is simply appended to the hand.
						InventoryScreen.game.activeUnit.hand.addElement(toBuy);
						Player.gold = diff;
					}
				} else if (ItemSelectMenu.selectedItem != null) {
					if (!this.checkRequirements()){
						return;
					}
					Weapon currentItem = (Weapon)this.items.elementAt(this.selectedIndex);
					// Outside mode 0 with an item picked, the chosen store item and the picked
					// hand item trade places.
					swapItems(currentItem, ItemSelectMenu.selectedItem, Weapon.items, InventoryScreen.game.activeUnit.hand);
				} else {
					if (!this.checkRequirements()){
						return;
					}
					Weapon currentItem = (Weapon)this.items.elementAt(this.selectedIndex);
					// With nothing picked, the item moves from the store to the end of the hand.
					Weapon.items.removeElement(currentItem);
					InventoryScreen.game.activeUnit.hand.addElement(currentItem);
				}

				// The slots are refreshed before control returns to the menu so it shows the new
				// hand.
				ItemSelectMenu.refreshSlots();
				Screen.canvas.setScreen(selectMenu);
			}
		} else if (Screen.canvas.isKeyPressed(2048) && this.parent != null && this.parent instanceof MenuPanel) {
			MenuPanel parentMenu;
			if ((parentMenu = (MenuPanel)this.parent).owner != null && parentMenu.owner instanceof ItemSelectMenu) {
				ItemSelectMenu ism = (ItemSelectMenu)parentMenu.owner;
				Screen.canvas.setScreen(ism);
			}
		}
		boolean changed = false;
		// Moving up from row 0 wraps to the last item and scrolls it onto the bottom row: 20 items
		// with 15 rows give offset 5.
		if (Screen.canvas.isKeyPressed(1)) {
			--this.selectedIndex;
			if (this.selectedIndex < 0) {
				this.selectedIndex = this.itemCount - 1;
				this.scrollOffset = this.itemCount - this.visibleRows;
				if (this.scrollOffset < 0) {
					this.scrollOffset = 0;
				}
			} else if (this.selectedIndex < this.scrollOffset) {
				--this.scrollOffset;
			}
			changed = true;
		} else if (Screen.canvas.isKeyPressed(2)) {
			// Moving down past the last item wraps to the top and resets the scroll.
			++this.selectedIndex;
			if (this.selectedIndex >= this.itemCount) {
				this.selectedIndex = 0;
				this.scrollOffset = 0;
			} else if (this.selectedIndex >= this.scrollOffset + this.visibleRows) {
				++this.scrollOffset;
			}
			changed = true;
		}
		// The detail text is rebuilt only when the selection moved; the panel then handles its own
		// keys, and any exception in this block is ignored.
		try {
			if (this.detailBox != null) {
				if (changed) {
					String desc = ((Weapon)this.items.elementAt(this.selectedIndex)).describe(true);
					int maxPanelH = (GameUtils.lineHeight << 1) + (MenuPanel.padY << 1) + 2;
					this.detailBox.showTitledText(null, null, desc, this.width, maxPanelH, (byte)2);
				}
				this.detailBox.handleInput();
			}
		} catch (Exception ex) {}
	}

	/**
	 * Checks the weight flag first (the message says carrying capacity is exceeded), then the row
	 * color (the message says the hero's level is too low); returns true only when both pass.
	 */
	private final boolean checkRequirements() {
		if (!this.rowEnabled[this.selectedIndex]) {
			InventoryScreen.game.addDialog("Превышена грузоподьёмность!", this, this, 1200);
			return false;
		}
		if (this.rowColors[this.selectedIndex] != 0) {
			InventoryScreen.game.addDialog("Недостаточный уровень героя!", this, this, 1200);
			return false;
		}
		return true;
	}

	public final void paint(Graphics g) {
		int rowTop = 0;
		g.setFont(GameUtils.font);
		InventoryScreen.game.drawBackground(g);
		InventoryScreen.game.drawMsgBar(g, 0, 0, 11);
		g.setColor(14671788);
		if (this.title != null) {
			g.drawString(this.title, 5, 10, 0);
		}
		// In shop mode the gold amount is drawn right-aligned just left of the string 33 label,
		// which ends 6 pixels from the right edge.
		if (this.mode == 0) {
			String gold = String.valueOf(Player.gold);
			int goldWidth = GameUtils.stringWidth((byte)0, gold) + 5;
			GameUtils.drawText(g, gold, this.width - 6 - this.priceWidth - goldWidth, 10, 0, 0);
			g.drawString(Screen.getString(33), this.width - 6 - this.priceWidth, 10, 0);
		}
		int yy = this.listY;
		g.setColor(15792073);
		g.fillRect(0, yy, this.width, this.height);
		this.textX = 2;
		// Only the visible window of rows is drawn, starting at scrollOffset.
		for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleRows; ++i) {
			if (i == this.selectedIndex) {
				g.setColor(16754688);
				g.fillRect(0, yy, this.width, this.rowHeight);
			}
			g.setColor(0);
			// Separator lines are drawn above and below each row in black.
			g.drawLine(rowTop, yy - 1, this.width, yy - 1);
			g.drawLine(rowTop, yy + this.rowHeight - 1, this.width, yy + this.rowHeight - 1);
			int imgX = 0;
			Weapon item;
			if (this.items != null && this.items.size() > 0 && (item = (Weapon)this.items.elementAt(i)) != null) {
				Sprite2 cardImg;
				// The card image is centered in the row height, e.g. rowHeight 13 and image height
				// 9 put it 2 pixels down; the name starts 2 pixels after its width.
				if ((cardImg = Player.getCardImage(item)) != null) {
					int imgH = cardImg.height;
					imgX = cardImg.width;
					int drawY = yy + (this.rowHeight - imgH >> 1);
					cardImg.draw(g, textX, drawY);
				}
				int nameY = yy + (this.rowHeight - 1 - GameUtils.fontHeight >> 1);
				// Rows marked by the weight or level checks draw their name in the warning color.
				g.setColor(this.rowColors[i]);
				g.drawString(item.template.name, textX + imgX + 2, nameY, 0);
			}
			yy += this.rowHeight;
		}
		if (this.hasScrollbar) {
			// The scrollbar is 6 pixels wide and spans availableHeight from listY.
			KitMenu.drawScrollBar(g, this.listY, this.availableHeight, this.width, 6, this.visibleRows, this.itemCount, this.scrollOffset);
		}
		if (this.detailBox != null) {
			this.detailBox.paint(g);
		}
		// Soft-key labels are drawn only while this screen is the canvas's current screen.
		if (Screen.canvas.currentScreen == this) {
			InventoryScreen.game.drawSoftKey(g, 0, Screen.canvas.leftSoftX, this.height);
			InventoryScreen.game.drawSoftKey(g, 1, Screen.canvas.rightSoftX, this.height);
		}
	}

	/**
	 * Builds a new Vector of the source items that pass the chosen rule; a mode that matches no
	 * MODE_ constant yields an empty result.
	 */
	public static Vector filterItems(Player unit, Vector source, byte mode) {
		Vector filtered = new Vector();
		if (unit == null) {
			return filtered;
		}
		if (source == null) {
			return filtered;
		}
		for (int i = 0; i < source.size(); ++i) {
			Weapon item = (Weapon)source.elementAt(i);
			if (mode == InventoryScreen.MODE_EQUIPPABLE) {
				if (unit.canUseType(item.getType())) {
					filtered.addElement(item);
				}
			} else if (mode == InventoryScreen.MODE_UNUSED) {
				if (!item.template.hasPrimaryBytes()) {
					filtered.addElement(item);
				}
			} else if (mode == InventoryScreen.MODE_FITS && Player.canUseCard(unit, item, (byte)3)) {
				filtered.addElement(item);
			}
		}
		return filtered;
	}

	/**
	 * Sums index 3 of the primary bytes over the unit's hand, skipping templates without them:
	 * items with 4, none and 7 give 11.
	 */
	public static int sumWeight(Player unit) {
		int weight = 0;
		for (int i = 0; i < unit.hand.size(); ++i) {
			Weapon w;
			if ((w = (Weapon)unit.hand.elementAt(i)).template.hasPrimaryBytes()) {
				weight += w.template.primaryBytes[3];
			}
		}
		return weight;
	}

	/**
	 * Puts the equipped item where picked was in storage, and picked where the equipped item was
	 * in the hand. Both must already be in their lists, because an index of -1 makes setElementAt
	 * throw; false is returned only for a null picked.
	 */
	private static boolean swapItems(Weapon picked, Weapon equippedItem, Vector storage, Vector equipped) {
		if (picked == null) {
			return false;
		}
		int storageIdx = storage.indexOf(picked);
		int equipIdx = equipped.indexOf(equippedItem);
		storage.setElementAt(equippedItem, storageIdx);
		equipped.setElementAt(picked, equipIdx);
		return true;
	}
}
