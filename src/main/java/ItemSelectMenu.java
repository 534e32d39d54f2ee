/*
 * Shows one unit's hand weapons in a fixed seven-row list. Row 0 is a header with the carried
 * weight against a stat, rows 1–2 show weapons whose template hasPrimaryBytes, row 3 is a second
 * header and rows 4–6 show the other weapons. refreshSlots splits the hand into the static filled
 * and free arrays, and the constructor sizes the rows and steps the selection off row 0.
 * handleInput opens a command popup whose command set and selectedItem depend on whether the
 * chosen row holds a weapon. model, filled, free and selectedItem are static and shared with the
 * static refreshSlots; battle must be set before construction.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemSelectMenu extends Screen {

    // ── instance ──────────────────────────────────────────────────────────────
    public  static BattleScreen battle;

    private Screen  parent;
    private int     top, rowH, lstW, avail, vis, cnt, offset;
    public  int     sel;
    private boolean scroll;
    private static Player  model;
    private Sprite2 ico;

    private String[] selectedCommands = { Screen.getString( 39),  Screen.getString( 40), Screen.getString( 38),  Screen.getString( 99) };
    private String[] commands         = { Screen.getString( 39),  Screen.getString( 38) };
    private int pad = 1;
    
    /**
     * Hand weapons whose template hasPrimaryBytes, in hand order; only indices 0 and 1 appear, on
     * rows 1 and 2.
     */
    private static Weapon[] filled;
    /**
     * The other hand weapons, shown on rows grpFree to cnt - 1, which are indices 0 to 2.
     */
    private static Weapon[] free;
    /**
     * Index of the first free-weapon row; the row just above it is that group's header.
     */
    public static int    grpFree  = 4;
    /**
     * The weapon on the cursor row when the popup opened, or null when that row is empty.
     */
    public static Weapon selectedItem;

    // ─────────────────────────────────────────────────────────────────────────

    public final void onEnter() {
        Screen.canvas.setCommands( Screen.getString( 3),  Screen.getString( 4));
    }

    /**
     * Keeps the hand weapons that refreshSlots leaves out: those whose template has no primary
     * bytes, in hand order.
     */
    private static Weapon[] collectFree( Player p ) {
        Vector v = new Vector();
        for( int i = 0; i < p.hand.size(); i++ ) {
            Weapon weapon;
            if( !(weapon = ( Weapon )p.hand.elementAt( i )).template.hasPrimaryBytes() )
                v.addElement( weapon );
        }
        Weapon[] arr = new Weapon[ v.size() ];
        v.copyInto( arr );
        return arr;
    }

    public ItemSelectMenu( Player unit, Sprite2 ico, Screen parent ) {
        // A null unit returns before any state or screen changes, so the menu is not shown.
        if( unit == null ) return;
        grpFree = 4;
        model = unit;
        battle.activeUnit = unit;
        this.scroll = false;
        this.parent = parent;
        this.ico    = ico;

        refreshSlots();
        this.avail = battle.height;
        // Takes the title band and then one more row for the header band from avail. For example,
        // height 200 and lineHeight 14 give avail 176, rowH 15, avail 161 and vis 10, which is
        // clamped to 7 with no scroll bar.
        int h3 =  GameUtils.lineHeight + 10;
        this.avail -= h3;
        this.top += h3;

        this.rowH = GameUtils.lineHeight + this.pad;
        if( this.rowH < 13 ) this.rowH = 13;

        this.avail -= this.rowH;
        this.vis    = this.avail / this.rowH;
        this.cnt = 7;
        if( this.vis > this.cnt ) this.vis = this.cnt;
        if( this.vis < this.cnt ) this.scroll = true;

        this.lstW  = battle.width;
        if( this.scroll ) this.lstW -= 6; 

        // sel starts at 0, a header row, so one step down puts it on row 1.
        moveDown();

        Screen.canvas.setScreen( this );
    }

    /**
     * Clears selectedItem and rebuilds both groups from model's current hand, so model must be
     * non-null.
     */
    public static void refreshSlots() {
        selectedItem = null;
        filled = null;
        free = null;
        Player p = model;
        Vector v = new Vector();
        for( int i = 0; i < p.hand.size(); i++ ) {
            Weapon w;
            if( (w  = (Weapon)p.hand.elementAt( i )).template.hasPrimaryBytes() )
                v.addElement( w );
        }
        Weapon[] arr = new Weapon[ v.size() ];
        v.copyInto( arr );
        filled = arr;
        free = collectFree( model );
    }

    // ── input ─────────────────────────────────────────────────────────────────

    public final void handleInput() {
        if( Screen.canvas.isKeyPressed( 1024 ) || Screen.canvas.isKeyPressed( 16 ) ) {
            selectedItem = null;
            final String[] cmds;
            // Rows 1–2 map to filled[ sel - 1 ] and rows grpFree to 6 map to free[ sel - grpFree
            // ]. An occupied row gets the four-command set and sets selectedItem, and an empty row
            // gets the two-command set.
            if( sel >= 1 && sel <= 2 ) {
                if( hasItem( filled, sel, 1 )) {
                    cmds  = selectedCommands;
                    selectedItem = filled[ sel - 1 ];
                }
                else cmds = commands;
            }
            else if( sel >= grpFree && sel <= cnt - 1 ) {
                if( hasItem( free, sel, grpFree )) {
                    cmds  = selectedCommands;
                    selectedItem = free[ sel - grpFree ];
                }
                else cmds = commands;
            }
            else cmds = commands;

            MenuPanel kit; ( kit = new MenuPanel( (byte)11, 0, 15 ) ).textColor  = 0;
            kit.backColor   = 14801599;
            kit.frameColor  = 14801599;
            kit.roundCorners = false;
            kit.highlight    = true;
            kit.setItemsFull( cmds, null, null, false, halfWidth, halfHeight, -1, -1, 3, 0, null, false, GameUtils.lineHeight );
            kit.underlay = this;
            kit.setOwner( this );
            kit.setSoftKey( (byte)0, true );
            BattleScreen.positionPopupDefault( kit );
            Screen.canvas.setScreen( kit );
        }
        else if( Screen.canvas.isKeyPressed( 2048 ) ) {
            // The static lists and model are cleared only when there is a parent to return to.
            if( parent != null ) {
                Screen.canvas.setScreen( parent );
                filled = null;
                free = null;
                model = null;
            }
        }

        // rows 0 and 3 are group headers and are skipped
        if( Screen.canvas.isKeyPressed( 1 ) ) {
            moveUp();
            // Headers 0 and 3 are never adjacent, so one extra step clears them. For example, sel
            // 4 goes to 3 and then to 2, and sel 1 goes to 0 and then wraps to 6.
            if( sel == 0 || sel == 3 ) moveUp();
        }
        else if( Screen.canvas.isKeyPressed( 2 ) ) {
            moveDown();
            if( sel == 0 || sel == 3 ) moveDown();
        }
    }

    /**
     * Wrapping from the top places the last row at the bottom of the window, with offset cnt - vis
     * but never below 0; otherwise the window scrolls up only when sel passes above offset.
     */
    private void moveUp() {
        sel--;
        if( sel < 0 ) {
            sel = cnt - 1;
            offset = cnt - vis;
            if( offset < 0 ) offset = 0;
        } else if( sel < offset ) {
            offset--;
        }
    }

    /**
     * Wrapping from the bottom returns to row 0 and resets the window; otherwise the window slides
     * down once sel reaches offset + vis.
     */
    private void moveDown() {
        sel++;
        if( sel >= cnt ) {
            sel = 0;
            offset = 0;
        } else if( sel >= offset + vis ) {
            offset++;
        }
    }

    // ── rendering ─────────────────────────────────────────────────────────────

    public final void paint( final Graphics g ) {
        g.setFont( GameUtils.font );
        battle.drawBackground( g );
        battle.drawMsgBar( g, 0, 0, 7 );
        g.setColor( 14671788 );
        g.drawString( model.unitType.hint, 5, 10, 0 );

        g.setColor( 0x414F2E );
        g.fillRect( 0, top, width, rowH );
        g.setColor( 0xC4BFAC );
        g.drawString( "Арсенал", halfWidth, top, Graphics.HCENTER | Graphics.TOP );

        g.setColor( 0 );
        g.drawLine( 0, top + rowH - 1, width, top + rowH - 1 );

        if( ico != null )
            ico.draw( g, width - ico.width, 2 );

        // List rows begin one rowH below top, under the header band, and every case advances row
        // by rowH.
        int row = top + rowH;
        for( int i = offset; i < offset + vis; i++ ) {
            switch( i ) {
                case 0: {
                    g.setColor( 0x5B6B46 );
                    g.fillRect( 0, row, width, rowH );
                    g.setColor( 0 );
                    g.drawLine( 0, row + rowH - 1, width, row + rowH - 1 );
                    g.setColor( 0xC4BFAC );
                    // Shows InventoryScreen.sumWeight against Player.getStat( model, 3 ) in
                    // parentheses.
                    g.drawString( 
                        "Тоннаж("+InventoryScreen.sumWeight( model ) + '/'+
                        Player.getStat( model, (byte)3 ) +')', 
                    2, row, 0 );
                    row += rowH;
                }
                    break;

                case 3: 
                    g.setColor( 0x5B6B46 );
                    g.fillRect( 0, row, width, rowH );
                    g.setColor( 0 );
                    g.drawLine( 0, row + rowH - 1, width, row + rowH - 1 );
                    g.setColor( 0xC4BFAC );
                    int itemY = row;
                    g.drawString( "Аптечка", 2, itemY, 0 );
                    row += rowH;
                    break;

                default: // item row
                    if( i == sel ) {
                        g.setColor( 0xFFA800 );
                        g.fillRect( 0, row, width, rowH );
                        g.setColor( 0 );
                        g.drawLine( 0, row + rowH - 1, width, row + rowH - 1 );
                    } else {
                        g.setColor( 14801599 );
                        g.fillRect( 0, row, width, rowH );
                        g.setColor( 0 );
                        g.drawLine( 0, row + rowH - 1, width, row + rowH - 1 );
                    }

                    g.setColor( 0 );
                    if( i >= 1 && i <= 2 ) {
                        // An empty slot gets only its fill. An occupied slot draws its card image,
                        // if there is one, centred vertically, and its name 2 pixels after it.
                        // Shift binds looser than minus, so with rowH 15 and fontHeight 12 the
                        // text y is row + 1.
                        if( hasItem( filled, i, 1 ) ) {
                            final Sprite2 bpImg = Player.getCardImage( filled[ i - 1 ] );
                            int dx = 0;
                            int dy = 0;
                            if( bpImg != null ) {
                                dy = bpImg.height;
                                dx = bpImg.width;
                                bpImg.draw( g, 2, row + ( rowH - dy >> 1 ) );
                            }
                            g.drawString( filled[ i - 1 ].template.name, 2 + dx + 2, row + ( rowH - 1 - GameUtils.fontHeight >> 1 ), 0 );
                        }
                    } else if( i >= grpFree && i <= cnt - 1 ) {
                        if( hasItem( free, i, grpFree ) ) {
                            final Sprite2 bpImg = Player.getCardImage( free[ i - grpFree ] );
                            int dx = 0;
                            int dy = 0;
                            if( bpImg != null ) {
                                dy = bpImg.height;
                                dx = bpImg.width;
                                bpImg.draw( g, 2, row + ( rowH - dy >> 1 ) );
                            }
                            g.drawString( free[ i - grpFree ].template.name, 2 + dx + 2, row + ( rowH - 1 - GameUtils.fontHeight >> 1 ), 0 );
                        }
                    }
                    row += rowH;
                    break;
            }
        }
        if( scroll )
            KitMenu.drawScrollBar( g, top + rowH, avail, width, 6, vis, cnt, offset );

        if( Screen.canvas.currentScreen == this ) {
            battle.drawSoftKey( g, 0, Screen.canvas.leftSoftX, height );
            battle.drawSoftKey( g, 1, Screen.canvas.rightSoftX, height );
        }
    }

    /**
     * Returns true when arr holds index sel - grp. For example, free of length 2 with grp 4 gives
     * true for sel 5 (index 1) and false for sel 6 (index 2). A null array gives false, and
     * callers check sel's range before calling.
     */
    private static boolean hasItem( final Weapon[] arr, final int sel, final int grp ) {
        if( arr == null ) return false;
        int n;
        return !( ( n = arr.length ) <= 0 || n <= sel - grp );
    }
}
