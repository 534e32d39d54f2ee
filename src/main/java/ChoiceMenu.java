/*
 * Lists the battle units returned by battle.unitsMatching( -1, -1, 0 ) as a scrolling menu. Style
 * 1 draws each unit as a sprite bar, and style 0 draws a portrait row with name and level. The
 * constructor fits whole rows into battle.height and shows the screen. handleInput moves sel and
 * offset together so the selection stays inside the visible window, and on confirm it opens a
 * command popup through createDialog for the chosen unit. The static battle field must be set
 * before any instance is built, because the constructor, input and painting all read it.
 */
import javax.microedition.lcdui.Graphics;

public final class ChoiceMenu extends Screen {

    // ── instance ──────────────────────────────────────────────────────────────
    public static BattleScreen battle;
    private Screen  parent;
    private String[] primaryCommands   = { Screen.getString( 24),  Screen.getString( 31) };
    private String[] secondaryCommands   = { Screen.getString( 28),  Screen.getString( 29), Screen.getString( 30) };
    public static MenuPanel dialog;
    private byte    style;
    private String  title;
    /**
     * top is the y of the first row, avail the pixel height left for rows, vis how many rows fit,
     * cnt the unit count, and offset the index of the first visible row.
     */
    private int     top, rowH, lstW, avail, vis, cnt, offset;
    public  int     sel;
    private boolean scroll;
    /**
     * pad is the list's horizontal inset and edge the vertical gap added to each row; the
     * constructor overwrites both for the chosen style.
     */
    private int     pad = 1, edge = 4;

    private Sprite2 bgL;
    private Sprite2 bgM;

    public Sprite2 img;
    private Player[] heroes;

    Sprite2[] chrs;

    // ─────────────────────────────────────────────────────────────────────────

    public final void onEnter() {
        Screen.canvas.setCommands( Screen.getString( 3),  Screen.getString( 4));
    }

    public ChoiceMenu( byte style, final String title, Screen parent ) {
        this.style  = style;
        this.title  = title;
        this.scroll = false;
        this.parent = parent;
        heroes = battle.unitsMatching( -1, -1, (byte)0 );
        // With no matching units it returns before setScreen, so the menu is never shown.
        if( heroes == null || heroes.length == 0 ) return;
        cnt = heroes.length;
        top = 0;
        this.avail = battle.height;
        // A title takes a band of one line plus 10 pixels; for example, lineHeight 14 leaves avail
        // = height - 24 and puts the first row at y 24.
        if( title != null ) {
            int h3 =  GameUtils.lineHeight + 10;
            avail -= h3;
            top += h3;
        }
        if( style == 1 ) {
            bgL = Sprite2.loadImage( "macbar0" );
            bgM = Sprite2.loadImage( "macbar1" );
            img = Sprite2.loadImage( "mac" );
            pad = 1;
            edge = 0;
            rowH = bgL.height + edge;
        } else {
            pad = 0;
            edge = 4;
            rowH = GameUtils.lineHeight << 1;
            chrs  = new Sprite2[ heroes.length ];
            for( int i = 0; i < chrs.length; i++ ) {
                chrs[ i ] = battle.loadPortrait( (int)heroes[ i ].getUnitType() );
            }
            // The first portrait's height sets the height of every row. For example, lineHeight 14
            // gives 28, a 32-pixel portrait raises that to 32, and edge 4 makes it 36.
            if( chrs != null ) {
                if( chrs[ 0 ] != null ) {
                    final int h4 = chrs[ 0 ].height;
                    if( h4 > rowH )
                        rowH = h4;
                }
            }
            rowH += edge;
        }
        // Only whole rows count: avail 176 with rowH 36 gives vis 4, and with 6 units the list
        // scrolls, so 6 pixels come off lstW for the scroll bar.
        this.vis    = this.avail / this.rowH;
        if( this.vis > this.cnt ) this.vis = this.cnt;
        if( this.vis < this.cnt ) this.scroll = true;
        
        this.lstW  = battle.width - ( this.pad << 1 );
        if( this.scroll ) this.lstW -= 6; 
        Screen.canvas.setScreen( this );
    }

    /**
     * Builds a command popup over parent and makes it the current screen; with null or empty items
     * nothing is shown and null is returned.
     */
    public static MenuPanel createDialog( final String[] items, Screen parent, int cx, int cy ) {
        if( items == null || items.length == 0 ) return null;
        MenuPanel kit; ( kit = new MenuPanel( (byte)11, 0, 15 ) ).textColor = 0;
        kit.backColor    = 14801599;
        kit.frameColor   = 14801599;
        kit.roundCorners = false;
        kit.highlight    = true;
        kit.setItemsFull( items, null, null, false, cx, cy, -1, -1, 3, 0, null, false, GameUtils.lineHeight );
        kit.underlay = parent;
        kit.setOwner( parent );
        kit.setSoftKey( (byte)0, true );
        BattleScreen.positionPopupDefault( kit );
        Screen.canvas.setScreen( kit );
        return kit;
    }

    // ── input ─────────────────────────────────────────────────────────────────

    public final void handleInput() {
        if( Screen.canvas.isKeyPressed( 1024 ) || Screen.canvas.isKeyPressed( 16 ) ) {
            // Stores the chosen unit in battle.activeUnit before the popup opens. Style 0 gets the
            // two-command set, and any other style gets the three-command set.
            battle.activeUnit = heroes[ sel ];
            createDialog( style == 0 ? primaryCommands : secondaryCommands, this, halfWidth, halfHeight );
        }
        else if( Screen.canvas.isKeyPressed( 2048 ) && parent != null ) Screen.canvas.setScreen( parent );

        // Wrapping above the first row jumps to the last row and scrolls it to the bottom of the
        // window; for example, cnt 6 and vis 4 give sel 5 and offset 2. Otherwise the window moves
        // up one row only when sel passes its top.
        if( Screen.canvas.isKeyPressed( 1 ) ) {
            sel--;
            if( sel < 0 ) {
                sel = cnt - 1;
                offset = cnt - vis;
                if( offset < 0 ) offset = 0;
            }
            else if( sel < offset ) offset--;
        }
        else if( Screen.canvas.isKeyPressed( 2 ) ) {
            // Passing the last row wraps to row 0 and resets the window; otherwise the window
            // slides down once sel reaches offset + vis.
            sel++;
            if( sel >= cnt ) {
                sel = 0;
                offset = 0;
            }
            else if( sel >= offset + vis ) offset++;
        }
    }

    // ── rendering ─────────────────────────────────────────────────────────────

    public final void paint( final Graphics g ) {
        g.setFont( GameUtils.font );
        battle.drawBackground( g );
        battle.drawMsgBar( g, 0, 0, 11 );
        g.setColor( 0xffffff );
        if( title != null ) g.drawString( title, 5, 10, 0 );
        final int lx = pad;
        
        int ly = top;
        int tx = lx + 3;

        for( int i = offset; i < offset + vis; i++ ) {
            if( style == 1 ) {
                final int ty = ly + 6;
                bgL.draw( g, pad, ly );
                int lX = pad + bgL.width;
                int m = lstW - pad - bgL.width;
                int sy = ly;
                final int x = lX, y = sy;
                final int end = x + m;
                // middle part of the bar is tiled
                if( bgM != null ) {
                    // The middle piece is tiled across m pixels under a clip so the last tile
                    // cannot spill past the bar, and then the clip goes back to the full screen.
                    g.setClip( x, y, m, bgM.height );
                    for( int j = x; j < end; j += bgM.width )
                        bgM.draw( g, j, y );
                    g.setClip( 0, 0, width, height );
                }
                if( i == sel ) {
                    g.setColor( 0xffa800 );
                    g.fillRect( tx, ty, lstW - tx, 20 );
                    g.setColor( 0xffffff );
                } else g.setColor( 0 );
                g.drawString( heroes[ i ].unitType.name, tx + 2, ty, 0 );
                if( img != null ) img.draw( g, pad + lstW - img.width, ly );

            } else if( style == 0 ) {
                tx = lx + 2;

                if( i == sel )
                    g.setColor( 0xffa800 );
                else
                    g.setColor( 0x72815F );
                // The row fill is inset by edge / 2 + 2 at the top and by edge + 4 in total, which
                // leaves a gap between rows.
                g.fillRect( 0, ly + edge / 2 + 2, width, rowH - edge - 4 );

                if( chrs[ i ] != null ) {
                    // Centres the portrait vertically in the row, 2 pixels higher, and pushes the
                    // text right by the portrait's width.
                    chrs[ i ].draw( g, tx, ly - 2 + ( rowH >> 1 ) - ( chrs[ i ].height >> 1 ) );
                    tx += chrs[ i ].width;
                }

                g.setColor( 0 );
                // Shift binds looser than minus, so this is ( lineHeight - fontHeight ) >> 1, half
                // the line's spare height.
                final int lh3 = GameUtils.lineHeight - GameUtils.fontHeight >> 1;

                final int msgY = ly + ( edge >> 1 ) + lh3;
                g.drawString( heroes[ i ].unitType.name, tx, msgY, 0 );
                // The second text line sits half a row lower and shows the zero-based level plus
                // one with a fixed suffix.
                g.drawString( ( heroes[ i ].level + 1 ) + "УР", tx, msgY + rowH / 2, 0 );
            }

            ly += rowH;
        } // end for

        if( scroll )
            KitMenu.drawScrollBar( g, top, avail, width, 6, vis, cnt, offset );

        // Soft keys are drawn only while this menu is the canvas's current screen.
        if( Screen.canvas.currentScreen == this ) {
            battle.drawSoftKey( g, 0, Screen.canvas.leftSoftX, height );
            battle.drawSoftKey( g, 1, Screen.canvas.rightSoftX, height );
        }
    } // end paint()

} // END final class ChoiceMenu
