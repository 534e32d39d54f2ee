/*
 * Shows one configurable popup panel: a framed text box, a message that reveals its text a
 * character at a time, a scrolling list, a left/right value selector, or a container that splits
 * child panels into vertical pages. A setup call (showMessage, showTitledText, setItemsFull,
 * setSelectorItems or addChild) wraps or measures the text and runs layoutLines to fix the size,
 * line counts and scroll window. Each frame handleInput runs updateState. It reads key bit masks
 * from Screen.canvas, moves the selection or scroll position, and sends events to the shared
 * rootMenu through onMenuAction, with code 0 for activate, 1 for commit, 2 for a step back and 3
 * for a step forward. paint draws rootMenu, the underlay and the nine-patch background, then the
 * body for the panel's type. rootMenu must be assigned before any panel is built or laid out,
 * because the constructor, layout, input and drawing all read it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The type field picks the layout and input rules: 7 is set by showMessage, 10 by layoutLines, 11
 * by setItemsFull, 14 by setSelectorItems and 15 by the constructor. The state field picks the
 * life-cycle step: 0 grows the panel, 2 is interactive, 4 shrinks the panel, and 3 hides it and
 * stops its updates.
 */
public final class MenuPanel extends Screen
{
    /**
     * Shared by every panel: it gives the view size, title bar, sprites and the painted
     * background, and it receives every onMenuAction event.
     */
    public static BattleScreen rootMenu;
    /**
     * Screen that commitSelection and an expired countdown switch the canvas to; setOwner also
     * shows the right soft key only while this is set.
     */
    public Screen owner;
    private Sprite2 headerIcon;
    private Sprite2[] itemIcons;
    /**
     * Drawn just left of the first line when text is centered, that is when textX is negative.
     */
    public Sprite2 marker;
    private Sprite2 cursor;
    private boolean showCursor = true;
    private Sprite2 trailingIcon;
    /**
     * Painted under this panel on each render; if it is a MenuPanel, onLeave switches it back to
     * active.
     */
    public Screen underlay;
    /**
     * Index 0 is the left soft key and index 1 the right. They control the activate key, the
     * right-soft-key commit and close, and which labels are registered and drawn.
     */
    private boolean[] softKeys = {false, false};
    private boolean centered = false;

    /**
     * Strings drawn right-aligned at each row's right edge, indexed in the same way as lines.
     */
    private String[] trailingText;

    public Vector entries;

    /**
     * Reveal state for type 7: typeIndex is the line being revealed and typedChars is how many of
     * its characters show; typeIndex -1 turns the reveal off so all lines draw in full.
     */
    private int typeIndex;
    private int typedChars;

    private boolean drawBackground;

    /**
     * When true, BattleScreen.drawCustomBackground replaces the nine-patch background.
     */
    public boolean customBackground;
    public int textColor;
    /**
     * backColor is passed to drawNinePatch as the top gradient color and frameColor as the base
     * fill; the gradient only runs when the two differ, and both start equal.
     */
    public int backColor;
    public int frameColor;

    /**
     * State 2 takes input and draws contents; 0 grows toward collapsedWidth/Height; 4 shrinks
     * toward them and then commits; 1 changes to 3 on the next update; 3 hides the panel and
     * returns from update and paint at once.
     */
    public byte state;

    /**
     * Bobbing timer: animFrame flips between 0 and 2 every animPeriod updates and offsets the list
     * cursor and the page arrows.
     */
    private short animPeriod;
    private int animTicks;
    private int animFrame;

    private boolean bobbing;

    private boolean animating;

    public boolean highlight;

    /**
     * Wrapped text or item labels on display; selected and the scroll fields index into this
     * array.
     */
    private String[] lines;
    /**
     * drawX/drawY is the live top-left corner used for drawing and animation; anchorX/anchorY is
     * the resting corner that setPosition derives from the align bits.
     */
    public int drawX;
    public int drawY;
    public int anchorX;
    public int anchorY;
    /**
     * Current panel size; the open and close animations change it until it reaches
     * collapsedWidth/collapsedHeight.
     */
    public int contentWidth;
    public int contentHeight;
    /**
     * Target size for the size animations: state 0 grows up to it and state 4 shrinks down to it.
     */
    public int collapsedWidth;
    public int collapsedHeight;
    private int lineHeight;
    private Font font;
    /**
     * Index of the highlighted list or selector entry.
     */
    public int selected;
    /**
     * lineCount is the total number of lines. visibleLines is how many rows are drawn, capped at
     * the line count. maxVisible is the window size before that cap, and list scrolling and list
     * drawing use it.
     */
    private int lineCount;
    private int visibleLines;
    private int maxVisible;


    /**
     * Index of the first line in the visible window.
     */
    private int scrollTop;

    public byte type;
    /**
     * Only phase 0 draws the selector body; setSelectorItems sets it to 0.
     */
    private byte phase;

    /**
     * Forces rootMenu to repaint behind this panel on the next render, even when it isn't visible;
     * rendering clears it.
     */
    public boolean needsRepaint;

    public boolean visible;

    /**
     * textPad is the line height minus the font height; textInset is half of it and centers text
     * vertically inside each row.
     */
    private int textPad;
    /**
     * Vertical offset of the first body row inside the content area, set by layoutLines from the
     * align argument.
     */
    private int scrollOffset;
    private int textInset;
    /**
     * Pixels kept free on the left of the text; layoutLines adds the header icon width to it.
     */
    private int leftMargin;
    /**
     * Pixels left of a scroll animation; update moves it one step toward zero each frame, and text
     * input waits until it is zero.
     */
    private int scrollPixels;
    /**
     * Wrapped title lines drawn centered above the body.
     */
    private String[] titleLines;
    /**
     * Auto-close timer, lowered by 50 each interactive update; when it is no longer positive the
     * canvas switches to owner, and -1 disables it.
     */
    public int countdown;
    /**
     * Shade level out of 5 passed to drawNinePatch; it rises while a type 10 countdown is between
     * 1 and 250 and otherwise falls back to zero.
     */
    private int blinkCounter;
    private boolean scrollable;
    /**
     * Child panels of a type 15 container in the order they were added.
     */
    private Vector children;
    /**
     * Focused child of a container, -1 when none; focus keys are handled only while it is
     * non-negative.
     */
    private int focusIndex;
    private boolean focusable;
    /**
     * When set, the container ignores focus keys and updates every child as if it were focused.
     */
    public boolean locked;
    /**
     * activeGroup is the page on display; groupCount is one past the highest page that a child has
     * cut short.
     */
    private int activeGroup;
    private int groupCount;
    /**
     * Heights of up to five pages; a child's page is found by subtracting these in order from its
     * anchorY.
     */
    private int[] groupHeights;
    private static int scale = GameUtils.displayWidth > 143 ? 2 : 1;
    /**
     * Page height of a type 15 container: the root view height minus its title bar.
     */
    public int baseHeight;

    /**
     * Left x of item text inside the content area; a negative value centers the text instead.
     */
    public int textX;
    private boolean iconOnLeft = true;


    /**
     * Width of the icon column kept to the left of the text when item icons are given.
     */
    public int iconColumnWidth = 30;


    /**
     * Icon height, used to center an icon in its row and to raise the line height when it exceeds
     * it.
     */
    public int iconSize = 13;


    /**
     * A non-zero value draws beveled item boxes and is added to the measured label width.
     */
    public int borderStyle;


    /**
     * When set, key 16 also simulates key 2048, so it runs the right-soft-key path in the same
     * update.
     */
    boolean dismissable;
    /**
     * When set, the right soft key first runs the state 4 shrink animation and commits at the end,
     * rather than committing at once.
     */
    boolean expandable;
    int animStep;
    /**
     * Switches scrolling to key masks 128 and 512 instead of 1 and 2, and draws glyph markers in
     * place of the scroll bar.
     */
    public boolean altKeys;

    /**
     * Edge bits: 1 top, 2 bottom, 4 left, 8 right. A set bit removes the padding and frame tiles
     * on that side, so 15 draws no frame at all.
     */
    private int flags;

    /**
     * Padding applied on each framed side, horizontal here and vertical in padY.
     */
    public static byte padX = 4;

    public static byte padY = 2;

    boolean roundCorners;

    /**
     * Each entry is an int[3] of start position, end position and color from parseEscapes;
     * positions count characters of the parsed text without newlines.
     */
    private Vector highlights;

    /**
     * Every panel starts interactive (state 2) with white text, equal frame and back colors and
     * bobbing on; the third argument becomes flags.
     */
    public MenuPanel(byte type, int i, int j)
    {
    	blinkCounter = 4;
        dismissable = false;
        expandable = false;
        animStep = 10;

        animating = true;
        highlight = true;
        
        // -1 turns the auto-close timer off until a caller sets countdown.
        int cd = -1;

        textColor = 0xffffff;
        backColor = 0x5c7eb7;
        frameColor = 0x5c7eb7;

        state = 2;
        
        animPeriod = 3;

        font = GameUtils.font;

        needsRepaint = false;

        visible = true;

        countdown = cd;

        bobbing = true;

        scrollable = false;

        drawBackground = true;

        customBackground = false;

        roundCorners = true;

        focusIndex = -1;

        textX = -1;

        this.type = type;
        flags = i;

        // A container takes its page height from the root view less the title bar and returns
        // before the soft key setup.
        if(type == 15)
        {
            baseHeight = rootMenu.viewHeight;
            if(rootMenu.titleBar != null)
                baseHeight -= rootMenu.titleBar.height;
            
            bobbing = true;
            return;
        }
        // Lists show both soft keys, so the activate key and the right-soft-key commit both work
        // on them.
        if(type == 11) {
            softKeys[0] = true;
            
            softKeys[1] = true;
        }
    }

    /**
     * Places a child panel and adds it to the container; a child that would cross the bottom of a
     * page moves the page break up, so the child starts the next page.
     */
    public final void addChild(MenuPanel menu, int dx, int dy, int align)
    {
        if(children == null) {
            children = new Vector();
        }
        
        // The page table is built on the first child. Page 0 uses baseHeight, and pages 1 to 4
        // also subtract the title bar height again.
        if(groupHeights == null)
        {

            groupHeights = new int[5];
            for(int i = 0; i < 5; i++)
            {
                groupHeights[i] = baseHeight;
                if(i > 0 && rootMenu.titleBar != null)
                    groupHeights[i] -= rootMenu.titleBar.height;
            }
        }

        // The child is placed first so that its anchorY and contentHeight are known to the page
        // search below.
        menu.setPosition(dx, dy, align);

        // Shrink the page that the child would overflow so the child starts the next page
        int j = menu.anchorY;
        // Example: page heights 100 and 100, child at anchorY 80 with height 30. At k=0, 80 is
        // less than 100 and 80+30 is more than 100, so page 0 shrinks to 80 and groupCount becomes
        // 1. The child then sits at offset 0 of page 1.
        for(int k = 0; k < 5; k++)
        {
            if(j >= groupHeights[k])
            {
                j -= groupHeights[k];
                continue;
            }
            if(j + menu.contentHeight > groupHeights[k])
            {
                groupHeights[k] = j;
                if(k + 1 > groupCount)
                    groupCount = k + 1;
            }
            break;
        }

        // Children start with both soft keys hidden; onEnter shows the container's labels only
        // when the container or a child later has one set.
        boolean off = false;
        int left = 0;
        menu.softKeys[left] = off;
        boolean off2 = false;
        int right = 1;
        menu.softKeys[right] = off2;

        children.addElement(menu);

        return;
    }

    /**
     * Turns a point and Graphics-style anchor bits into the top-left corner. Example: nx 100,
     * width 40 and align 1 gives anchorX 80. It needs contentWidth and contentHeight already set,
     * and it resets drawX/drawY to the anchor.
     */
    public final void setPosition(int nx, int ny, int align)
    {
        anchorX = nx;
        anchorY = ny;
        
        if((align & 1) != 0)        
            anchorX -= contentWidth >> 1;
                        else
        if((align & 8) != 0)        
            anchorX -= contentWidth;
        
        if((align & 2) != 0) 
            anchorY -= contentHeight >> 1;
                        else
        if((align & 0x20) != 0)        
            anchorY -= contentHeight;
        
        drawX = anchorX;
        drawY = anchorY;
        return;
    }

    /**
     * Sets up an auto-wrapped message with an optional icon drawn above the panel. textX 2
     * left-aligns the text, and the type is set to 7 after layout.
     */
    public final void showMessage(String s, int maxWidth, int maxHeight, byte icon, boolean iconLeft)
    {
        textX = 2;

        iconOnLeft = iconLeft;

        if(icon != -1)
            trailingIcon = BattleScreen.getIcon((int) icon);

        // The wrap width is the panel width less the left margin, 2 pixels and padX for each
        // framed side.
        int wrapWidth = maxWidth - leftMargin - 2;

        if((flags & 4) == 0)
            wrapWidth -= padX;

        if((flags & 8) == 0)
            wrapWidth -= padX;

        // Markers are removed before wrapping, so they take no width and the highlight positions
        // match the displayed characters.
        s = parseEscapes(s);
        
        String temp[] = Screen.wrapText(s, wrapWidth, GameUtils.font);
        
        lines = temp;
        // layoutLines sets the type to 10, so the message type 7 has to be set after this call.
        layoutLines(null, temp, maxWidth, maxHeight, GameUtils.lineHeight, (byte) 0);

        scrollable = false;

        bobbing = true;
        
        type = 7;

        return;
    }

    /**
     * Wraps the message, and the title inside layoutLines, to the panel width; if the text then
     * needs scrolling, it wraps again 8 pixels narrower so the scroll bar doesn't cover it.
     */
    public final void showTitledText(Sprite2 icon, String title, String message, int maxWidth, int maxHeight, byte align)
    {
        headerIcon = icon;

        int wrapWidth = maxWidth - leftMargin;

        if((flags & 4) == 0)
            wrapWidth -= padX;

        if((flags & 8) == 0)
            wrapWidth -= padX;

        message = parseEscapes(message);

        String sa[] = Screen.wrapText(message, wrapWidth, GameUtils.font);
        lines = sa;
        layoutLines(title, sa, maxWidth, maxHeight, GameUtils.lineHeight, align);

        // Leave room for the scroll bar and wrap again
        if(scrollable)
        {
            wrapWidth -= 8;
            
            sa = Screen.wrapText(message, wrapWidth, GameUtils.font);
            lines = sa;
            layoutLines(title, sa, maxWidth, maxHeight, GameUtils.lineHeight, align);
        }
        return;
    }

    /**
     * Align 3 centers the body rows vertically inside the panel.
     */
    public final void showText(String title, String message, int maxWidth, int maxHeight)
    {
        showTitledText(null, title, message, maxWidth, maxHeight, (byte) 3);
    }

    /**
     * Fits wrapped lines into the panel. It sets the line metrics and the number of rows that fit,
     * sizes the panel when contentHeight is negative, otherwise sets scrollOffset for top or
     * centered alignment, and resets the selection and scroll to the top. It leaves the type at 10
     * and the state at 2.
     */
    private void layoutLines(String header, String sa[], int maxWidth, int maxHeight, int lh, byte align)
    {
        bobbing = false;
        contentWidth = maxWidth;
        contentHeight = maxHeight;
        lineCount = sa.length;

        selected = 0;
        scrollTop = 0;
        scrollPixels = 0;
        scrollable = false;
        
        // Width usable for the title: the panel width less leftMargin and padding on both sides,
        // whatever the edge flags are.
        maxWidth = contentWidth - leftMargin - (padX << 1);

        // A header icon narrows the title and pushes the body right by its width.
        if(headerIcon != null)
        {
            maxWidth -= headerIcon.width;
            leftMargin += headerIcon.width;
        }

        if(header != null)
            titleLines = Screen.wrapText(header, maxWidth, GameUtils.font);
        
        lines = sa;
        lineHeight = lh;

        textPad = lineHeight - GameUtils.fontHeight;
        textInset = textPad / 2;
        
        // A height of zero or less means the whole root view; framed edges and title rows are
        // taken off before rows are counted.
        maxHeight = contentHeight;
        if(maxHeight <= 0)
            maxHeight = rootMenu.viewHeight;
        if((flags & 1) == 0)
            maxHeight -= padY;
        if((flags & 2) == 0)
            maxHeight -= padY;
        
        if(header != null)
            maxHeight -= titleLines.length * lineHeight;
        
        // Example: height 60, no edge flags, padY 2 and lineHeight 12 gives 56, and (56-2)/12
        // makes 4 rows.
        visibleLines = (maxHeight - 2) / lineHeight;

        // The type tested here is the one set before this call, since it is overwritten with 10
        // below. A panel that is already a list snaps its height to whole rows; with the example
        // above that is 2+4*12+2+2 = 54.
        if(type == 11 && contentHeight >= 0)
        {
            contentHeight = 2 + visibleLines * lineHeight;
            if((flags & 1) == 0)
                contentHeight += padY;
            if((flags & 2) == 0)
                contentHeight += padY;
        }
        
        // maxVisible keeps the full window size. visibleLines drops to the line count when fewer
        // lines exist, and scrolling turns on when more lines exist than fit.
        maxVisible = visibleLines;
        if(visibleLines > lines.length) 
            visibleLines = lines.length;
        else
        if(visibleLines < lines.length)
            scrollable = true;
        
        // A negative height means the panel fits its content: title plus visible rows, at least
        // the header icon height, plus padding, and never more than the view height.
        if(contentHeight < 0)
        {
            if(titleLines != null)
                contentHeight = titleLines.length * lineHeight;
            contentHeight += visibleLines * lineHeight;
            if(headerIcon != null && contentHeight < headerIcon.height)
                contentHeight = headerIcon.height + textPad;
            if((flags & 1) == 0)
                contentHeight += padY;
            if((flags & 2) == 0)
            {
                contentHeight += padY;
                contentHeight += textInset;
            }
            if(contentHeight > rootMenu.viewHeight)
                contentHeight = rootMenu.viewHeight;
        } else
        if(align == 2)
        {
            // Align 2 puts the body right under the title, or just textInset from the top when
            // there is no title.
            if(header != null)
                scrollOffset = titleLines.length * lineHeight + textInset;
                else
                scrollOffset = textInset;
        } else
        {
            // Any other align centers the visible rows in the remaining height. Example: 56 pixels
            // and 4 rows of 12 gives an offset of 4.
            scrollOffset = (maxHeight - visibleLines * lineHeight) / 2;
        }

        type = 10;
        
        state = 2;

        return;
    }

    /**
     * Fills a plain list with no icons, trailing text, cursor or minimum width, left-aligned and
     * auto-positioned.
     */
    public final void setItems(String sa[], int drawX, int drawY, int width, int maxHeight, int anchor, int spare, 
            Sprite2 header, int itemHeight)
    {
        setItemsFull(sa, null, null, false, drawX, drawY, -1, maxHeight, anchor, 0, null, false, itemHeight);
    }

    /**
     * Builds a list panel. The width is the widest label plus borderStyle, padding, an optional
     * cursor column and icon column, kept between minWidth and the screen width. The height is all
     * rows plus padding, capped by maxHeight. Then layoutLines, the list type and setPosition
     * follow.
     */
    public final void setItemsFull(String list[], Sprite2 icons[], String trail[], boolean center, int drawX, int drawY, int minWidth, int maxHeight, int anchor, int align, 
                                    Sprite2 cursorIcon, boolean animIn, int itemHeight)
    {
        this.lines = list;
        this.trailingText = trail;
        this.itemIcons = icons;
        
        lineCount = this.lines.length;
        
        centered = false;
        
        // textPad is taken from the requested item height before icons can raise lineHeight below.
        lineHeight = itemHeight;

        textPad = lineHeight - GameUtils.fontHeight;

        // Icons taller than the rows raise the row height to the icon size plus 2.
        if(itemIcons != null && iconSize > lineHeight)
            lineHeight = iconSize + 2;

        int maxItemWidth = measureMaxWidth(this.lines) + borderStyle;

        contentWidth = maxItemWidth + 4 + (padX * 2);
        
        // With a cursor, two cursor widths replace the side padding and the text starts one cursor
        // width in.
        if(cursorIcon != null)
        {
            this.cursor = cursorIcon;
            contentWidth = maxItemWidth + 4 + cursorIcon.width * 2;
            textX = cursorIcon.width;
        }
        
        // Example without a cursor: label width 60, padX 4 and an icon column of 30 gives width
        // 60+4+30+8 = 102 and textX 30+4+2 = 36.
        if(icons != null)
        {
            if(cursorIcon == null)
            {
                contentWidth = maxItemWidth + 4 + iconColumnWidth + (padX * 2);
                textX = iconColumnWidth + padX + 2;
            } else
            {
                contentWidth += iconColumnWidth;
                textX += iconColumnWidth;
            }
        }
        
        // width here is the Screen width field, so a list never grows wider than the screen.
        if(contentWidth > width)
            contentWidth = width;
                else
        if(contentWidth < minWidth)
        {
            // When widened to minWidth, align 4 sets textX to half the extra width, which centers
            // the text block, and align 0 sets textX back to the left columns.
            if(align == 4)
            {
                textX = (minWidth - contentWidth) / 2;
            } else
            if(align == 0)
            {
                textX = padX;
                if(cursorIcon != null)
                    textX = cursorIcon.width;
                
                if(icons != null)
                    if(cursorIcon == null)
                    {
                        textX = iconColumnWidth;
                    } else
                    {
                        textX = iconColumnWidth + cursorIcon.width;
                    }
                
                
            }
            contentWidth = minWidth;
        }
        
        // Extra height: textPad for plain rows, 2 for beveled rows.
        int j = borderStyle == 0 ? textPad : 2;
        
        contentHeight = j + lineHeight * lines.length + (padY * 2);
        
        if(contentHeight > maxHeight && maxHeight > 0)
            contentHeight = maxHeight;
        
        layoutLines(null, lines, contentWidth, contentHeight, lineHeight, (byte) 3);
        
        // If the rows need scrolling and there is room on screen, 8 pixels are added for the
        // scroll bar.
        if(contentWidth < width && scrollable)
            contentWidth += 8;
        
        type = 11;

        setPosition(drawX, drawY, anchor);
        return;
    }

    /**
     * Builds a one-line selector that shows a single entry between two arrow sprites.
     * contentHeight -1 makes the panel fit its content.
     */
    public final void setSelectorItems(String sa[], int cx, int cy)
    {
        contentHeight = -1;
        
        lines = sa;
        
        lineCount = lines.length;
        
        selected = 0;
        
        phase = 0;

        focusable = true;

        bobbing = false;
        
        // Width is the widest entry plus 16 plus both arrow widths, and at least cx.
        contentWidth = measureMaxWidth(lines) + 16;

        contentWidth += rootMenu.selectorArrows.width << 1;

        if(contentWidth < cx)
            contentWidth = cx;

        lineHeight = GameUtils.lineHeight;

        // Height is one text line or the arrow height, whichever is larger, plus padding on framed
        // sides.
        if(contentHeight < 0)
        {
            contentHeight = lineHeight;
            if(rootMenu.selectorArrows.height > contentHeight)
                contentHeight = rootMenu.selectorArrows.height;
            if((flags & 1) == 0)
                contentHeight += padY;
            if((flags & 2) == 0)
                contentHeight += padY;
        }
        
        type = 14;
        
        state = 2;

        return;
    }

    /**
     * Called when this panel loses the screen. It flags a background repaint, notifies rootMenu,
     * reactivates a MenuPanel underlay and deactivates this container's children.
     */
    public final void onLeave()
    {
        needsRepaint = true;

        if(rootMenu != null) {
            rootMenu.onLeave();
        }

        if(underlay != null &&(underlay instanceof MenuPanel))
        {

            ((MenuPanel)underlay).setGroupActive(true);
        }

        setGroupActive(false);

        return;
    }

    /**
     * Only affects containers. On deactivation each child gets onLeave; in both cases the
     * children's repaint flags are then cleared.
     */
    private final void setGroupActive(boolean activate)
    {
        if(type == 15)
        {

            for(int i = 0; i < children.size(); i++)
            {
                MenuPanel menu = (MenuPanel)children.elementAt(i);
                if(!activate)

                    menu.onLeave();
                
                // Cleared after the child's onLeave, which had just set it, so children don't
                // force root repaints of their own.
                menu.needsRepaint = false;
            }

        }
            return;
    }

    /**
     * Registers soft key labels for this panel. A container shows a label when it or any child has
     * that soft key on.
     */
    public final void onEnter()
    {
        // Commands are cleared first so labels from the previous screen don't remain.
        Screen.canvas.setCommands(null, null);
        boolean showLeft = softKeys[0];
        boolean showRight = softKeys[1];
        if(type == 15)
        {

            for(int i = 0; i < children.size(); i++)
            {
                MenuPanel m = (MenuPanel)children.elementAt(i);
                if(m.softKeys[0])
                    showLeft = true;
                
                if(m.softKeys[1])
                    showRight = true;
            }

        }
        String leftLabel = showLeft ? Screen.getString(3) : null;
        String rightLabel = showRight ? Screen.getString(4) : null;
        Screen.canvas.setCommands(leftLabel, rightLabel);
        return;
    }

    public final void setSoftKey(byte side, boolean shown)
    {
        softKeys[side] = shown;
        return;
    }

    /**
     * The right soft key commits or closes, so it is shown only when there is an owner to return
     * to.
     */
    public final void setOwner(Screen owner)
    {
        this.owner = owner;
        softKeys[1] = owner != null;
    }

    /**
     * Steps from focusIndex by i, wrapping at both ends, and returns the first focusable child.
     * Moving back below 0 wraps to the last child; running past the end wraps to 0 only when a
     * child was focused, and otherwise returns -1. It returns only on a focusable child or that
     * -1, so at least one child must be focusable.
     */
    private int findNextFocusable(int i)
    {
        int j = focusIndex;
        int k = j;
        int l = children.size();
        for(;;)
        {
            if((j += i) < 0)
                j = l - 1;
            else
    		if(j >= l)
            {
    			if(k >= 0)
                {
    				j = 0;
                } else
                {
    				return -1;
                }   
            }
    		if(((MenuPanel)children.elementAt(j)).focusable)
                return j;
        }
    }

    /**
     * Finds the page holding the target child's anchorY by subtracting page heights. If that page
     * differs from the active one, it runs onLeave, which deactivates the children, and then
     * switches pages.
     */
    private void moveToGroup(MenuPanel target)
    {
        int dy = target.anchorY;        
        
        for(int i = 0; i < 5; i++)
        {
            if(dy >= groupHeights[i])
            {
                dy -= groupHeights[i];
            } else
            {
                if(activeGroup != i)
                {
                    onLeave();                    
                    activeGroup = i;
                }
                break;
            }
        }

        return;
    }

    /**
     * Per-frame entry point: updates this panel as the focused one.
     */
    public final void handleInput()
    {

        updateState(true);

        return;
    }

    /**
     * Returns to owner if there is one, then reports code 1 with the selected line. An empty or
     * missing line array reports index -1 and null.
     */
    private void commitSelection()
    {
            if(owner != null)
                Screen.canvas.setScreen(owner);

            if(lines != null && lines.length != 0)
            {
                rootMenu.onMenuAction(this, selected, lines[selected], (byte) 1);
                return;
            }
            rootMenu.onMenuAction(this, -1, null, (byte) 1);
            return;
    }

    /**
     * Advances timers and animations. In state 2 with focus it also handles keys for the panel
     * type, then runs one step of the open or close animation. Containers pass the update on to
     * their children with focus set for the focused child only, or for all children when locked.
     */
    private void updateState(boolean focused)
    {
        if(state == 3)
                return;
            
        // rootMenu is updated first on every frame, even when this panel is not animating.
        rootMenu.update();

        // The shade rises each frame while a type 10 panel's countdown is between 1 and 250, and
        // otherwise falls back toward zero.
        if(type == 10 && countdown > 0 && countdown <= 250)
            blinkCounter++;
                        else
        if(blinkCounter > 0)
            blinkCounter--;

        if(!animating)
    		return;

        // With animPeriod 3, animFrame reads 0,0,0,2,2,2,0 and so on, giving a two-pixel bob.
        if(bobbing)
        {
            animTicks++;
            if(animTicks >= animPeriod)
               {
              if(animFrame == 0)
                  animFrame = 2;
              else
                  animFrame = 0;
              animTicks = 0;
            }
        }

        // Keys are read only by the focused panel in the interactive state.
        if(focused && state == 2) {
                boolean activated = false;

                // Key masks 1024 and 16 activate only while the left soft key is shown; clearKeys
                // consumes the press.
                if(softKeys[0])
                {
                          if(Screen.canvas.isKeyPressed(1024) || Screen.canvas.isKeyPressed(16))
                      {
                    activated = true;

                    Screen.canvas.clearKeys();
                }
            }

            // The simulated 2048 press is handled by the right-soft-key block later in this
            // update.
            if(dismissable && Screen.canvas.isKeyPressed(16))
            {
                Screen.canvas.pressKey(2048);
            }

            if(type == 15)
            {
                // focusIndex is non-negative here, so findNextFocusable never returns -1 in these
                // branches.
                if(!locked && focusIndex >= 0)
                {
                    if(type == 15 && Screen.canvas.isKeyPressed(1))
                    {
                                if(type == 15)
                        {
                            children.elementAt(focusIndex);
				        	// Key 1 moves focus to the previous focusable child and switches to
				        	// that child's page.
				        	focusIndex = findNextFocusable(-1);

							moveToGroup((MenuPanel)children.elementAt(focusIndex)); 
                        }
                    }
        				else if(type == 15 && Screen.canvas.isKeyPressed(2))
                    {
       					        children.elementAt(focusIndex);
       					        focusIndex = findNextFocusable(1);

       						MenuPanel next = (MenuPanel)children.elementAt(focusIndex);
                        if(type == 15)
                        {
                            moveToGroup(next);
                        }
                    }
                }

    			// Activation in a container reports the focused child's index with an empty string
    			// and skips the child updates.
    			if(activated)
                {
                    rootMenu.onMenuAction(this, focusIndex, "", (byte) 0);
                    return;
    			}

                // Children are updated after focus moves, so the newly focused child gets input in
                // this same frame.
                for(int k = 0; k < children.size(); k++)
                {
                    MenuPanel m = (MenuPanel)children.elementAt(k);
                    m.updateState(locked ? true : k == focusIndex);
                }

            }
            else if(type == 14)
            {
                // Key 4 steps back and key 8 forward, wrapping at both ends and reporting codes 2
                // and 3; activation reports code 0 with the entry.
                if(Screen.canvas.isKeyPressed(4))
                {
                    selected--;
                    if(selected < 0)
                        selected = lineCount - 1;
                    
                    if(type == 14)
                        rootMenu.onMenuAction(this, selected, null, (byte) 2);
                    
                } else if(Screen.canvas.isKeyPressed(8))
                {
                    selected++;
                    if(selected >= lineCount)
                        selected = 0;
                    
                    if(type == 14)
                        rootMenu.onMenuAction(this, selected, null, (byte) 3);
                    
                } else if(activated)
                {
                    rootMenu.onMenuAction(this, selected, lines[selected], (byte) 0);
                    
                return;
            }
            } else
            if(type == 10 || type == 7 || type == 11)
            {

    			// Example: countdown 250 reaches 0 after five updates, and on the sixth update the
    			// canvas switches to owner.
    			if(countdown != -1)
                    if(countdown > 0)
                    {
    					countdown -= 50;

    				} else
    				    Screen.canvas.setScreen(owner);
                
                // Example: lineHeight 12 gives a step of 5, so scrollPixels goes 12, 7, 2, 0 over
                // three frames.
                if(scrollPixels > 0)
                {
					scrollPixels -= lineHeight / 3 + 1;
					if(scrollPixels < 0)
						scrollPixels = 0;
				} else if(scrollPixels < 0)
                {
					scrollPixels += lineHeight / 3 + 1;
					if(scrollPixels > 0)
						scrollPixels = 0;
				}

				// Keys are handled only once the scroll animation has finished, so one press moves
				// one line at a time.
				if(scrollPixels == 0)
                {

					// Types 10 and 11 report code 0 with the selected line on activation; an empty
					// line array ignores it.
					if((type == 11 || type == 10) && activated)
                    {
                            if(lines.length == 0)
                                return;
                            
							rootMenu.onMenuAction(this, selected, lines[selected], (byte) 0);
							
						return;
					}

					// Type 7 can't scroll up with key 1; with altKeys set, key 128 scrolls up for
					// every type.
					if((type != 7 && !altKeys && Screen.canvas.isKeyPressed(1)) || (altKeys && Screen.canvas.isKeyPressed(128)))
                    {
						// A list moves the selection. Wrapping from the top jumps to the last
						// entry and scrolls so the last maxVisible rows show; otherwise the window
						// follows the selection up.
						if(type == 11)
                        {
							selected--;
							if(selected < 0)
                            {
								selected = lineCount - 1;
								scrollTop = lineCount - maxVisible;
								if(scrollTop < 0)
									scrollTop = 0;
							} else if(selected < scrollTop) {
								scrollTop--;
                        }
                            
							rootMenu.onMenuAction(this, selected, null, (byte) 2);

						} else
                        {
							// Text panels scroll up one line with no slide animation.
							if(scrollTop > 0)
								scrollTop--;
                        }
                        Screen.canvas.clearKeys();
                    }

    				// Type 7 also accepts keys 2048 and 16 to move on.
    				if((!altKeys && Screen.canvas.isKeyPressed(2)) || (altKeys && Screen.canvas.isKeyPressed(512)) || (type == 7 && (Screen.canvas.isKeyPressed(2048) || Screen.canvas.isKeyPressed(16))))
                    {
    					// A list moves the selection down. Wrapping past the end goes back to the
    					// top, and otherwise the window scrolls once the selection passes its last
    					// row.
    					if(type == 11)
                        {
    						selected++;
    						if(selected >= lineCount)
                            {
    							selected = 0;
    							scrollTop = 0;
    						} else if(selected >= scrollTop + maxVisible)
                                scrollTop++;
                            
                            rootMenu.onMenuAction(this, selected, null, (byte) 3);
    					
                    } else
                    {
    						// More lines below: the text scrolls one line. Type 7 first ends a
    						// partly revealed line and sets scrollPixels to one row, so the text
    						// slides up into place.
    						if(scrollTop + visibleLines < lines.length)
                            {
    		                    if(type == 7)
                                {
    	                            if(typedChars != 0)
                                    {
    	                                typeIndex++;
    	                                typedChars = 0;
    	                            }
    	                            scrollPixels = lineHeight;
    	                        }
    	                        scrollTop++;
    		            } else if(type == 7)
                        {
    		                // At the end of a message, the first press shows any unfinished text
    		                // in full and the next press reports code 0.
    		                if(typedChars != 0)
                            {
    		                    typeIndex = -1;
    		                    typedChars = 0;
    		                    return;
    		                }
    		                rootMenu.onMenuAction(this, 0, null, (byte) 0);
    		                return;
    		            }
                    }
    		            Screen.canvas.clearKeys();
    		        }
                }
            }

            // Key 2048 with the right soft key shown closes the panel: at once with
            // commitSelection, or through the state 4 shrink animation when expandable.
            if(state == 2 && softKeys[1])
            {
                        if(Screen.canvas.isKeyPressed(2048))
                {
                        Screen.canvas.releaseKey(2048);
                          Screen.canvas.clearKeys();
                    
                if(expandable)
                    {
                        // Moves the anchor so a 12 by 6 box sits centered on the panel. Example:
                        // anchorX 40 and width 100 become 40+50-6 = 84, so the box covers 84 to
                        // 96.
                        anchorX += contentWidth >> 1;
                        anchorX -= 6;
                        anchorY += contentHeight >> 1;
                        anchorY -= 3;
                        collapsedHeight = 6;
                        collapsedWidth = 12;
                        animStep = 16;
                        state = 4;
                    } else
                        commitSelection();
                  }
            }
        }

        switch(state)
        {

        default:
            return;

        case 1:

            state = 3;
            return;

        // Grows the panel, width first and then height, by half the remaining gap on each side and
        // at least 3 pixels, then snaps to the target and anchor. Example: width 96 toward 100
        // gives a step of 2, raised to 3, so width becomes 102 and is snapped to 100.
        case 0:

            boolean complete = true;
            if(contentWidth < collapsedWidth)
            {
                int si = (collapsedWidth - contentWidth) / 2;
                
                if(si < 3)
                    si = 3;
                
                drawX -= si;                
                
                contentWidth += si << 1;
                
                animStep <<= 1;
                
                if(contentWidth >= collapsedWidth)
                {

                    drawX = anchorX;
                    
                    contentWidth = collapsedWidth;
                    
                    animStep = 10;
                } 
                // Width steps always leave the animation incomplete, so the height starts on a
                // later frame.
                complete = false;
            } else
            if(contentHeight < collapsedHeight)
            {
                int si = (collapsedHeight - contentHeight) / 2;
                
                if(si < 3)
                    si = 3;
                
                drawY -= si;
                
                contentHeight += si << 1;
                
                animStep <<= 1;
                
                if(contentHeight >= collapsedHeight)
                {

                    drawY = anchorY;
                    
                    contentHeight = collapsedHeight;
                } else
                {
                    complete = false;
                }
            }

            // Input resumes only when both dimensions have reached their targets.
            if(complete)

                state = 2;

            return;

        // Shrinks the height and then the width, each step twice animStep pixels on each side;
        // animStep doubles every frame, so the close speeds up. Example: animStep 16 removes 64
        // pixels of height in the first frame and 128 in the second.
        case 4:

                complete = true;
                if(contentHeight > collapsedHeight)
            {
                int si = animStep << 1;
                
                drawY += si;
                
                contentHeight -= si << 1;
                
                animStep <<= 1;
                
                if(contentHeight <= collapsedHeight)
                {

                    drawY = anchorY;

                    contentHeight = collapsedHeight;

                    // The step resets to 16 so the width shrink starts slowly again.
                    animStep = 16; 
                    
            }
                complete = false;
            } else
            if(contentWidth > collapsedWidth)
            {
                int si = animStep << 1;
                
                drawX += si;
                
                contentWidth -= si << 1;
                
                animStep <<= 1;
                
                if(contentWidth <= collapsedWidth)
                {

                    drawX = anchorX;

                    contentWidth = collapsedWidth;
                } else
                {
                    complete = false;
                }
            }
                
            // Once both dimensions reach the collapsed size the selection is committed.
            if(complete)
                    commitSelection();
            break;
        }
        
        return;
    }

    public final void paint(Graphics g)
    {
        renderContents(g, 0, 0, false);
        return;
    }

    /**
     * Draws the panel offset down by contentY. Containers pass a page shift here, and forceFocus
     * marks the focused child. The body is drawn only outside the open and close animations.
     */
    private void renderContents(Graphics g, int contentX, int contentY, boolean forceFocus)
    {
        if(state == 3)
        {
            return;
        }

        // The root screen is repainted behind the current panel when it is visible or a repaint
        // was requested.
        if(Screen.canvas.currentScreen == this && (visible || needsRepaint))
        {
            rootMenu.paint(g);
        }

        needsRepaint = false;

        g.setClip(0, 0, width, height);
        
        if(underlay != null)
            underlay.paint(g);
        
        int x = drawX;

        // contentX is not added to x; only the vertical offset shifts the panel.
        int y = drawY + contentY;
        
        if(customBackground)
        {
            BattleScreen.drawCustomBackground(g, x, y, contentWidth, contentHeight);
        } else
        if(drawBackground)
        {
            // frameColor is the base fill, backColor the gradient top, blinkCounter the shade and
            // roundCorners selects the scaled image frame.
            drawNinePatch(g, x, y, contentWidth, contentHeight, flags, frameColor, backColor, blinkCounter, 5, roundCorners);

            g.setClip(0, 0, width, height);
            
        }
        // During the size animations only the background is drawn, so the text doesn't spill out
        // of a partly sized panel.
        if(state != 0 && state != 4)
        {
            int w = contentWidth;
            int h = contentHeight;
            if((flags & 1) == 0)
            {
                h -= padY;
                y += padY;
            }
            if((flags & 2) == 0)
                h -= padY;
            
            if((flags & 4) == 0)
            {
                x += padX;
                w -= padX;
            }
            
            if((flags & 8) == 0)
                w -= padX;
            
            // From here coordinates are relative to the padded content origin, until the matching
            // translate back.
            g.translate(x, y);
            g.setFont(font);
            // The header icon is drawn only when there are no lines or the first line leaves at
            // least two icon widths free.
            if(headerIcon != null && (lines == null || font.stringWidth(lines[0]) < w - (headerIcon.width << 1)))
            {
                headerIcon.drawAligned(g, 0, (h / 2) - (headerIcon.height >> 1), Graphics.TOP | Graphics.LEFT);
            }
            // A focused container child gets an orange band one text line tall, centered
            // vertically, or as tall as the panel if it is shorter.
            if(forceFocus)
            {
                g.setColor(0xffa800);
                if(h > GameUtils.lineHeight)
                    drawHighlightRect(g, 0, (h - GameUtils.lineHeight) >> 1, w, GameUtils.lineHeight);
                else
                    drawHighlightRect(g, 0, 0, w, h);
            }
            contents:
            switch(type)
            {
            case 7: 
            case 10: 
            case 11: 
            {
                g.setFont(font);
                if(trailingIcon != null)
                {
                    if(type == 7)
                    {
                        // A message icon is drawn above the panel's top edge, clipped to a band as
                        // tall as the icon, at the left or right end.
                        g.setClip(-padX, 0 - padY - trailingIcon.height, rootMenu.viewWidth + (padX << 1), trailingIcon.height);
                        if(iconOnLeft)
                            trailingIcon.drawAligned(g, -padX, -padY, Graphics.BOTTOM | Graphics.LEFT);
                        else
                            trailingIcon.drawAligned(g, w + padX, -padY, Graphics.BOTTOM | Graphics.RIGHT);
                    } else
                        trailingIcon.drawAligned(g, -8, h, Graphics.BOTTOM | Graphics.LEFT);
                }
                int textTop = 0;
                int lineY = 0;
                int clipWidth = w - leftMargin;
                // This clip is replaced before the body rows draw; the title uses it.
                g.setClip(0, 0, clipWidth, contentHeight - 10);
                if(titleLines != null)
                {
                    g.setColor(0xffffff);
                    for(int k = 0; k < titleLines.length; k++)
                    {
                        GameUtils.drawText(g, titleLines[k], leftMargin + clipWidth / 2, lineY + textInset, Graphics.TOP | Graphics.HCENTER);
                        lineY += lineHeight;
                    }
                    g.setColor(0x9fa79b);
                    textTop = lineY;
                }
                g.setColor(textColor);
                // Lists draw the full maxVisible window; text panels draw only visibleLines rows.
                int first = scrollTop;
                int last = scrollTop + visibleLines;
                if(type == 11)
                    last = scrollTop + maxVisible;
                // While scrolling, one extra line is drawn above or below
                if(scrollPixels > 0)
                {
                    first--;
                    lineY -= lineHeight;
                } else
                if(scrollPixels < 0)
                    last++;
                if(last > lineCount)
                    last = lineCount;
                // Rows start below the title, moved by the scroll animation and the alignment
                // offset.
                int itemY = lineY + (scrollPixels + scrollOffset);
                g.setClip(leftMargin, textTop, clipWidth, h - textTop);
                int itemWidth = clipWidth;
                if(scrollable)
                    itemWidth -= 8;
                int centerX = leftMargin + itemWidth / 2;
                int charIndex = 0;
                // charIndex starts at the text position of the first drawn line, so highlight
                // ranges line up with the text.
                if(highlights != null)
                {
                    for(int k = 0; k < first; k++)
                        charIndex += lines[k].length();
                }
                for(int k = first; k < last; k++)
                {
                    // Each list row gets a box: three nested beveled fills when borderStyle is
                    // set, otherwise a black outline.
                    if(type == 11)
                    {
                        if(borderStyle != 0)
                        {
                            g.setColor(0x373824);
                            g.fillRect(textX, itemY, itemWidth - textX, lineHeight);
                            g.setColor(0xdbdaa1);
                            g.fillRect(textX + 1, itemY + 1, itemWidth - textX - 2, lineHeight - 2);
                            g.setColor(0x797c4d);
                            g.fillRect(textX + 2, itemY + 2, itemWidth - textX - 4, lineHeight - 4);
                        } else
                        {
                            g.setColor(0);
                            g.drawRect(1, itemY, itemWidth - 2, lineHeight);
                        }
                    }
                    int color;
                    if(type == 11 && k == selected)
                    {
                        g.setColor(0xffa800);
                        // The cursor removes scrollPixels from its y so it stays fixed while rows
                        // slide, and animFrame bobs it sideways. Icons taller than 20 pixels
                        // center it on the row; otherwise it sits on the row's bottom.
                        if(cursor != null && showCursor)
                        {
                            if(iconSize > 20)
                            {
                                cursor.drawAligned(g, 0 + animFrame, (itemY - scrollPixels) + (lineHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
                            } else
                            {
                                cursor.drawAligned(g, 0 + animFrame, (itemY - scrollPixels) + lineHeight, Graphics.BOTTOM | Graphics.LEFT);
                            }
                        }
                        if(highlight)
                        {
                            if(borderStyle != 0)
                            {
                                g.setColor(0x373824);
                                g.fillRect(textX, itemY, itemWidth - textX, lineHeight);
                                g.setColor(0xc4be79);
                                g.fillRect(textX + 1, itemY + 1, itemWidth - textX - 2, lineHeight - 2);
                                g.setColor(0xf1f5c8);
                                g.fillRect(textX + 2, itemY + 2, itemWidth - textX - 4, lineHeight - 4);
                            } else
                            {
                                g.fillRect(2, itemY + 1, itemWidth - 3, lineHeight - 2);
                            }
                            // Breaking out of the whole switch also skips the scroll bar.
                            if(lines.length == 0)
                                break contents;
                        }
                        if(lineCount > lines.length && k == lineCount - 1)
                            continue;
                        color = textColor;
                    } else
                    {
                        if(lineCount > lines.length && k == lineCount - 1)
                            continue;
                        color = textColor;
                    }
                    g.setColor(color);
                    if(textX >= 0)
                    {
                        // Typewriter effect: reveal the current line one character per frame
                        if(type == 7 && typeIndex == k)
                        {
                            g.drawString(lines[k].substring(0, typedChars), textX, itemY + textInset, Graphics.TOP | Graphics.LEFT);
                            if(++typedChars >= lines[k].length())
                            {
                                typeIndex++;
                                typedChars = 0;
                            }
                            // This break ends the row loop, so lines after the one being revealed
                            // stay hidden until they are reached.
                            break;
                        }
                        drawItemText(g, k, itemY, charIndex, centerX);
                    } else
                    {
                        // With textX negative, type 10 text can be centered on the row's middle;
                        // other rows center horizontally through drawItemText.
                        if(type == 10 && centered)
                            GameUtils.drawText(g, lines[k], centerX, itemY + (lineHeight >> 1), 0, Graphics.HCENTER | Graphics.VCENTER);
                        else
                            drawItemText(g, k, itemY, charIndex, centerX);
                        // The marker sits just left of the centered first line, placed from half
                        // that line's pixel width.
                        if(marker != null && k == 0)
                            marker.drawAligned(g, (centerX - 1) - (font.stringWidth(lines[k]) >> 1), itemY + textInset, Graphics.TOP | Graphics.RIGHT);
                    }
                    // Trailing text is right-aligned at the item width, so it stays left of the
                    // scroll bar when there is one.
                    if(trailingText != null)
                    {
                        if(centered)
                            GameUtils.drawText(g, trailingText[k], leftMargin + itemWidth, itemY + (lineHeight >> 1), 0, Graphics.RIGHT | Graphics.VCENTER);
                        else
                            GameUtils.drawText(g, trailingText[k], leftMargin + itemWidth, itemY + textInset, Graphics.TOP | Graphics.RIGHT);
                    }
                    itemY += lineHeight;
                    charIndex += lines[k].length();
                }
                // Draws a scroll bar on the right edge, or, with altKeys, the glyph strings "3"
                // and "9" at top and bottom when more lines lie above or below.
                if(scrollable)
                {
                    int arrowTop = textTop;
                    int arrowBottom = h;
                    int barHeight = h - 2;
                    int barX = clipWidth - 6;
                    if(barHeight > 2 && !altKeys)
                    {
                        g.setColor(0);
                        drawHighlightRect(g, barX - 1, 0, 6, barHeight + 2);
                        g.setColor(0x314d3c);
                        drawHighlightRect(g, barX, 1, 4, barHeight);
                        // Example: barHeight 50, 4 visible of 12 lines gives a thumb of 48*4/12 =
                        // 16 pixels; scrollTop 3 puts it at 48*3/12+2 = 14.
                        int thumbHeight = (barHeight - 2) * visibleLines / lineCount;
                        if(thumbHeight < 1)
                            thumbHeight = 1;
                        g.setColor(0xa7c14d);
                        drawHighlightRect(g, barX + 1, 0 + (barHeight - 2) * scrollTop / lineCount + 2, 2, thumbHeight);
                        // This break leaves the switch, so the glyph markers are not drawn when
                        // the bar is.
                        break;
                    }
                    if(scrollTop > 0 && altKeys)
                        GameUtils.drawText(g, "3", clipWidth - 1 - (GameUtils.glyphWidth((byte)1, 1) >> 1), arrowTop, 1, Graphics.HCENTER | Graphics.TOP);
                    if(scrollTop + visibleLines < lineCount && altKeys)
                        GameUtils.drawText(g, "9", clipWidth - 1 - (GameUtils.glyphWidth((byte)1, 1) >> 1), arrowBottom - 8, 1, Graphics.HCENTER | Graphics.BOTTOM);
                }
                break;
            }

            case 14: 
                g.setFont(font);
                // The chosen entry is centered, with arrow frame 0 at the left edge and frame 1 at
                // the right, both on the vertical middle.
                if(phase == 0)
                {
                    g.setColor(textColor);
                    int midY = h / 2;
                    GameUtils.drawText(g, lines[selected], w / 2, (h - GameUtils.fontHeight) / 2 - 1, Graphics.HCENTER | Graphics.TOP);
                    rootMenu.selectorArrows.drawFrame(g, 0, 0, midY, Graphics.VCENTER | Graphics.LEFT);
                    rootMenu.selectorArrows.drawFrame(g, 1, w, midY, Graphics.VCENTER | Graphics.RIGHT);
                }
                break;

            case 15: 
            {
                // Finds the active page's top and bottom by adding page heights. Example: heights
                // 80 and 100 with activeGroup 1 give top 80 and bottom 180, and shiftY -80 draws
                // that page from the top.
                int shiftY = 0;
                int groupTop = 0;
                int groupBottom = groupHeights[0];
                for(int j3 = 1; j3 <= activeGroup; j3++)
                {
                    groupTop = groupBottom;
                    groupBottom += groupHeights[j3];
                }

                if(activeGroup > 0)
                    shiftY = -groupTop;
                for(int j2 = 0; j2 < children.size(); j2++)
                {
                    MenuPanel m = (MenuPanel)children.elementAt(j2);
                    // Only children whose anchor lies on the active page are drawn; the focused
                    // one gets the focus band.
                    if(m.anchorY >= groupTop && m.anchorY < groupBottom)
                        m.renderContents(g, 0, shiftY, j2 == focusIndex);
                }

                g.setClip(0, 0, rootMenu.viewWidth, rootMenu.viewHeight);
                if(activeGroup > 0)
                    rootMenu.scrollArrows.drawFrame(g, 1, rootMenu.viewWidth / 2, -animFrame, Graphics.HCENTER | Graphics.TOP);
                // While later pages exist, the area below the current page is filled dark to hide
                // the next page's children, and a down arrow bobs at the bottom.
                if(activeGroup < groupCount)
                {
                    g.setColor(0x242a45);
                    // Later pages end a title bar lower, matching the height taken off when the
                    // pages were built.
                    int fillY = groupHeights[activeGroup];
                    if(activeGroup > 0 && rootMenu.titleBar != null)
                        fillY += rootMenu.titleBar.height;
                    g.fillRect(0, fillY, width, rootMenu.viewHeight - fillY);
                    rootMenu.scrollArrows.drawFrame(g, 0, rootMenu.viewWidth / 2, rootMenu.viewHeight + animFrame, Graphics.HCENTER | Graphics.BOTTOM);
                }
                break;
            }
            default:
                break;
            }

            g.translate(-x, -y);
            
            g.setClip(0, 0, width, height);

            // Soft key labels are drawn only for the current, interactive panel.
            if(Screen.canvas.currentScreen == this && state == 2)
            {
                if(softKeys[0])
                    rootMenu.drawSoftKey(g, 0, Screen.canvas.leftSoftX, height);
                
                if(softKeys[1])
                    rootMenu.drawSoftKey(g, 1, Screen.canvas.rightSoftX, height);
                
            }

            return;
        }
    }

    /**
     * Draws one row's label. With highlights, the label is drawn and then redrawn in each
     * overlapping color range, clipped to that range's characters. Without highlights, the row's
     * icon is drawn in the column left of textX, then the label is drawn at textX or centered.
     */
    private void drawItemText(Graphics g, int itemIndex, int y, int startChar, int centerX)
    {
        if(highlights != null)
        {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            // Highlighted text is centered unless textX gives a fixed left edge.
            int x = centerX - (font.stringWidth(lines[itemIndex]) >> 1);
            
            if(textX >= 0)
                x = textX;
            
            g.drawString(lines[itemIndex], x, y + textInset, Graphics.TOP | Graphics.LEFT);

            // k is the text position just past this line, so the line covers the positions from
            // startChar up to k.
            int k = startChar + lines[itemIndex].length();

            // Redraw the colored parts of the line clipped to their character ranges
            for(int l = 0; l < highlights.size(); l++)
            {
                int range[] = (int[])highlights.elementAt(l);
                
                int start = range[0];
                int end = range[1];
                // A range applies when it overlaps this line; it is then cut to the line's span.
                boolean flag = end > startChar && start < k;
                
                if(flag)
                {
                    if(start < startChar)
                            start = startChar;
                    
                    if(end > k)
                            end = k;
                    
                    // Example: line "Hello" at startChar 10 with range 12 to 14. The clip starts
                    // at the width of "He" and spans the width of "ll", so only those letters
                    // change color.
                    g.clipRect(x + font.stringWidth(lines[itemIndex].substring(0, start - startChar)), y + textInset, font.stringWidth(lines[itemIndex].substring(start - startChar, end - startChar)), lineHeight);
                    
                    g.setColor(range[2]);
                    
                    g.drawString(lines[itemIndex], x, y + textInset, Graphics.TOP | Graphics.LEFT);
                    
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }

            return;
        }
            // Any exception while drawing an icon is caught, so the label still draws.
            try 
            {
                if(itemIcons != null && itemIcons[itemIndex] != null)
                    itemIcons[itemIndex].drawAligned(g, textX - iconColumnWidth, (y + (lineHeight >> 1) + 1) - (iconSize / 2), 0);
            } catch(Exception e) {
                
            }
        if(textX >= 0)
        {
            g.drawString(lines[itemIndex], textX, y + textInset, Graphics.TOP | Graphics.LEFT);
            return;
        }
            g.drawString(lines[itemIndex], centerX, y + textInset, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Returns the widest string's pixel width in GameUtils.font; a null array measures 0.
     */
    private final int measureMaxWidth(String sa[])
    {
        int useBitmapFont = 0;
        
        if(sa == null)
            return 0;
        
        int max = 0;
        
        for(int i = 0, l = sa.length; i < l; i++)
        {
            int temp;
            if(useBitmapFont != 0)
                temp = GameUtils.stringWidth((byte)0, sa[i]);
            else
                temp = GameUtils.font.stringWidth(sa[i]);
            
            if(temp > max)
                max = temp;
        } 

        return max;
    }

    /**
     * For heights above 2, two overlapping fills leave the four corner pixels undrawn, giving a
     * slightly rounded box. Example: a 6 by 4 box fills rows 1 and 2 at full width and columns 1
     * to 4 at full height.
     */
    public static void drawHighlightRect(Graphics g, int x, int y, int w, int h)
    {
        if(h <= 2)
            g.fillRect(x, y, w, h);
        else
        {
            g.fillRect(x, y + 1, w, h - 2);
            g.fillRect(x + 1, y, w - 2, h);
        }
        return;
    }

    // Fills the panel, shades its top with a color gradient and draws the tiled frame on the sides not excluded by flags
    public static void drawNinePatch(Graphics g, int x, int y, int w, int h, int flags, int bgColor, int topColor, int shade, int style, boolean scaled)
    {
            // Frame tiles used here: 0 to 2 top-left, top and top-right; 3 and 4 the sides; 5 to 7
            // bottom-left, bottom and bottom-right; 8 the full image frame for scaled mode.
            Sprite tiles = rootMenu.frameTiles;
            int gradientY = y;
            if((flags & 1) == 0)
                gradientY += 4;
            
            // Scaled mode draws an image frame only for panels larger than 16 by 16; otherwise the
            // area is clipped and filled with the base color.
            if(scaled)
            {
                if(w > 16 && h > 16)
                    BattleScreen.drawImageFrame(g, x, y, w, h, tiles.frames[8]);
            }
            else
            {
                g.setClip(x, y, w, h);
                g.setColor(bgColor);
                g.fillRect(x, y, w, h);
            }

            // The gradient covers the top quarter of the panel in up to 12 bands. Example: h 96
            // gives 24 pixels in 12 bands of 2; h 40 gives 10 one-pixel bands.
            int gradientSteps = 12;
            if(topColor != bgColor && !scaled)
            {
                int gradientRange = h / 4;
                int gradientHeight = gradientRange / 12;
                if(12 > gradientRange)
                {
                gradientSteps = gradientRange;
                gradientHeight = 1;
            }
                for(int step = 0; step < gradientSteps; step++)
            {
                // Each band is a BattleScreen.blendColor step between the two colors, blended
                // again with the base color by shade out of 5.
                int blended = BattleScreen.blendColor(topColor, bgColor, step, gradientSteps);
                g.setColor(BattleScreen.blendColor(blended, bgColor, shade, 5));
                g.fillRect(x, gradientY, w, gradientHeight);
                gradientY += gradientHeight;
            }

            }
            
            if(flags != 15)
            {
                boolean drawLeft = (flags & 4) == 0;
                boolean drawRight = (flags & 8) == 0;
                boolean drawTop = (flags & 1) == 0;
                boolean drawBottom = (flags & 2) == 0;

                // Counts the edge tiles between the corners: one more for a partial tile and one
                // more for each excluded side that has no corner. Example: w 50 with 8-pixel tiles
                // gives 6-2 = 4, plus 1 for the remainder, so 5.
                int cols = w / tiles.width - 2;
                if(w % tiles.width != 0)
                    cols++;
                if(!drawLeft)
                    cols++;
                if(!drawRight)
                    cols++;

                int rows = h / tiles.height - 2;
                if(h % tiles.height != 0)
                    rows++;
                if(!drawTop)
                    rows++;
                if(!drawBottom)
                    rows++;

                // Edge tiles start after the left corner; corners drawn later cover any overlap at
                // the far end.
                int tileX = x;
                if(drawLeft)
                    tileX += tiles.width;
                int bottomY = (y + h) - tiles.height;
                for(int col = 0; col < cols; col++)
                {
                    if(drawTop)
                        tiles.drawFrame(g, 1, tileX, y, 0);
                    if(drawBottom)
                        tiles.drawFrame(g, 6, tileX, bottomY, 0);
                    tileX += tiles.width;
                }

                int tileY = y;
                if(drawTop)
                    tileY += tiles.height;
                int rightX = (x + w) - tiles.width;
                for(int row = 0; row < rows; row++)
                {
                    if(drawLeft)
                        tiles.drawFrame(g, 3, x, tileY, 0);
                    if(drawRight)
                        tiles.drawFrame(g, 4, rightX, tileY, 0);
                    tileY += tiles.height;
                }

                g.setClip(0, 0, rootMenu.width, rootMenu.height);
                // Corners are skipped on panels 16 pixels or smaller in either direction.
                if(w <= 16 || h <= 16)
                    return;

                // A corner is drawn only where both of its edges are framed.
                if(drawLeft && drawTop)
                    tiles.drawFrame(g, 0, x, y, 0);
                if(drawRight && drawTop)
                    tiles.drawFrame(g, 2, rightX, y, 0);
                if(drawLeft && drawBottom)
                    tiles.drawFrame(g, 5, x, bottomY, 0);
                if(drawRight && drawBottom)
                    tiles.drawFrame(g, 7, rightX, bottomY, 0);
            }
            return;
        }

    // Splits the text at "/c" markers; a segment written as <color>/i<text> becomes a colored character range
    private String parseEscapes(String text)
    {
        StringBuffer sb = new StringBuffer();
        
        // Null and empty text return at once without resetting highlights.
        if(text == null || text.equals(""))
            return text;
        
        highlights = null;
        
        String tag = "/c";
        
        int len = tag.length();
        
        int j = -1;
        
        Vector v = new Vector();
        
        // Cuts the text at every "/c" and keeps the non-empty pieces in order; text without a
        // marker stays one piece.
        do
        {
            
            int tagIndex;

            if((tagIndex = text.indexOf(tag)) != -1)
            {
                
                String sub = text.substring(0, tagIndex);
                
                if(sub.length() > 0)
                    v.addElement(sub);
                
                text = text.substring(tagIndex + len);
            }
            
            
            if((j = text.indexOf(tag)) != -1)
            {
                String sub = text.substring(0, j);
                
                if(sub.length() > 0)
                    v.addElement(sub);
                
                text = text.substring(j + len);
            }
            
        } while(text.indexOf(tag) != -1);

        if(text.length() > 0)
        {

            v.addElement(text);
        }

        int pos = 0;
        
        for(int k = 0; k < v.size(); k++)
        {
            
            String substring = (String)v.elementAt(k);
            
            int tagIndex;
            
            // A piece without "/i" is copied as it is, and the position advances by its length
            // less its newlines.
            if((tagIndex = substring.indexOf("/i")) == -1)
            {
                sb.append(substring);
                
                pos += substring.length() - Screen.countOccurrences(substring, "\n");
                
            } else
            {
                
                if(highlights == null)
                    highlights = new Vector();
                
                int visibleLength;
                
                String rest = substring.substring(tagIndex + len);
                
                // After "/i" comes the shown text; a range is recorded only when it has visible
                // characters. Example: "Hit /c16711680/iFire/c now" gives "Hit Fire now" with
                // range 4 to 8.
                if((visibleLength = rest.length() - Screen.countOccurrences(rest, "\n")) > 0)
                {
                    
                    int range[] = new int[3];
                    
                    range[0] = pos;
                    
                    range[1] = pos + visibleLength;
                    
                    // The text before "/i" is read as a decimal color; anything else makes
                    // Integer.parseInt throw NumberFormatException.
                    range[2] = Integer.parseInt(substring.substring(0, tagIndex));
                    
                    highlights.addElement(range);
                    
                    sb.append(rest);
                    
                    pos += visibleLength;
                }
            }
        }

        return sb.toString();
    }
}
