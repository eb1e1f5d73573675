/*
 * Shows a vertical, selectable list of ItemSlot rows inside one Area, with a scroll bar and an
 * optional highlighted title bar. addItem runs layoutItem first, which uses wrapText to fix each
 * row's height and line breaks while the matching font is set, then appends the row. paintContent
 * reads only those stored results: it recomputes visibleCount, paints rows from firstVisible
 * through paintItem and drawWrapped, and draws the scroll bar. Key handling moves selectedRow and
 * keeps firstVisible so the selection stays on screen. paintFrame clears the rows and scroll state
 * before the list is refilled.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrolling list of ItemSlot rows drawn inside the style area. selectedRow is the current
 * row, firstVisible the top row, and visibleCount how many rows fit from there.
 */
public class BaseScreen extends MenuScreen
{
    /**
     * ItemSlot rows in display order; a row's index here is the index used by selectedRow,
     * firstVisible and the icon lookup in paintItem.
     */
    private Vector rows;
    /**
     * Zero-based selected row; onUnhandledCommand lifts a negative value to 0 before use, and
     * getSelectedIndex reports -1 while the list is empty.
     */
    private int selectedRow;
    /**
     * Kept equal to the size of rows by addItem and paintFrame.
     */
    public int itemCount;
    /**
     * Index of the row painted at contentY; the scroll logic only changes it along with
     * visibleCount.
     */
    private int firstVisible;
    /**
     * Number of rows from firstVisible whose heights, each plus one pixel, fit in style.height;
     * updateVisibleCount recomputes it.
     */
    private int visibleCount;
    /**
     * Drawn centred near the top of the area when there are no rows and no loading overlay is
     * painted.
     */
    public String emptyText;
    /**
     * When false, requestRedraw does nothing, so several rows can be added without a request after
     * each.
     */
    public boolean repaintOnAdd;
    /**
     * While true no row gets the selected background, and paintContent frames the title bar; Up on
     * row 0 sets it and Down clears it when expandable.
     */
    public boolean expanded;
    public boolean expandable;
    /**
     * Shared fallback icon for kind 7, 2 and 3 rows that have no icon of their own and get none
     * from iconSource.
     */
    public static Image defaultIcon;
    /**
     * Area the list and its scroll bar occupy; its y and height bound the painting and the
     * visible-row count.
     */
    private Area style;
    /**
     * Supplies row images by index when ItemSlot.icon is null, and may paint a loading overlay in
     * place of emptyText.
     */
    public CategoriesScreen iconSource;
    public int contentY;
    /**
     * Starts at 5 and grows by each added row's height, so it holds 5 plus the sum of all row
     * heights; paintFrame resets it.
     */
    public int contentHeight;
    /**
     * Side strip tiles for kind 7 rows; highlightImage replaces stripImage on the selected row.
     */
    public Image stripImage;
    public Image highlightImage;
    /**
     * Left strip x, set from bottomBar.x each time a kind 7 row is painted.
     */
    public int leftX;
    /**
     * Right strip x, set by layoutItem for kind 7 rows; strips there use a top-right anchor, so
     * their right edge sits on it.
     */
    public int rightX;
    /**
     * Left edge of the kind 7 text column, including the row's originX; icons are centred around
     * half of it.
     */
    public int textX;
    /**
     * Images drawn as row backgrounds when bottomBar is not filled, clipped to bar width by row
     * height: selectedMarker for the selected selectable row, markerImage for the others.
     */
    public static Image selectedMarker;
    public static Image markerImage;
    /**
     * Text colours set by setColors: selected and normal for titles, the Alt pair for detail text.
     */
    private int selectedColor;
    private int normalColor;
    private int selectedAltColor;
    private int normalAltColor;
    
    /**
     * The area falls back to FormLayout.bodyPanel when null; contentHeight starts at the same 5
     * that paintFrame restores.
     */
    public BaseScreen(final String title, final int kind, final Area area) {
        super(title);
        this.emptyText = "No Items";
        this.repaintOnAdd = true;
        this.leftX = 0;
        this.rightX = 0;
        this.textX = 0;
        this.rows = new Vector(1, 1);
        this.style = ((area == null) ? FormLayout.bodyPanel : area);
        this.stripImage = (Image)MainCanvas.images.get("strip");
        this.highlightImage = (Image)MainCanvas.images.get("highlighter");
        this.contentY = this.style.y;
        this.contentHeight = 5;
    }
    
    /**
     * A row uses the selected colour of each pair when its index equals selectedRow, otherwise the
     * normal one; titles use the first pair and detail text the Alt pair.
     */
    public final void setColors(final int selectedColor, final int normalColor, final int selectedAltColor, final int normalAltColor) {
        this.selectedColor = selectedColor;
        this.normalColor = normalColor;
        this.selectedAltColor = selectedAltColor;
        this.normalAltColor = normalAltColor;
    }
    
    /**
     * Synchronized so painting never sees rows, itemCount and the scroll fields half-changed by
     * another synchronized caller.
     */
    @Override
    public final synchronized void paintContent() {
        // Refreshed first, since rows or firstVisible may have changed since the last key press or
        // addItem.
        this.updateVisibleCount();
        if (this.style.filled) {
            super.drawBoxPlain(this.style.x, this.style.y, this.style.width, this.style.height, this.style.radius, this.style.outlined, this.style.outlineColor, this.style.borderWidth, this.style.fillColor, this.style.filled);
        }
        else {
            super.drawPanel(this.style.x, this.style.y, this.style.width, this.style.height);
        }
        // Rows are stacked with no gap here, though updateVisibleCount counts one extra pixel per
        // row.
        int y = this.contentY;
        for (int i = this.firstVisible; i < this.itemCount; ++i) {
            final ItemSlot itemSlot = (ItemSlot)this.rows.elementAt(i);
            this.paintItem(itemSlot, i, super.graphics, 0, y);
            // The row that crosses the bottom of the area is still painted in full; only then does
            // the loop stop, flag a redraw and repaint the softkeys over it.
            if ((y += itemSlot.rowHeight) > this.style.y + this.style.height) {
                super.needsRedraw = true;
                super.paintSoftkeys();
                break;
            }
        }
        // A scroll bar is only drawn for two or more rows.
        if (this.itemCount > 1) {
            // Bar height is the area height plus one split evenly over the rows, replaced by 4
            // when that share is under 5: with 199 pixels and 10 rows it is 20, with 60 rows
            // 200/60 is 3, so 4.
            FormLayout.bottomScroll.barHeight = ((this.style.height + 1) / this.itemCount < 5) ? 4 : ((this.style.height + 1) / this.itemCount);
            // For any row count above one this evaluates to style.height + 1, as long as the
            // product does not overflow.
            FormLayout.bottomScroll.lineHeight = this.itemCount * (this.style.height + 1) / this.itemCount;
            // The bar top moves in proportion to the selected row: row 3 of 10 in a 199-pixel area
            // puts it at style.y + 3 * 200 / 10 = style.y + 60.
            FormLayout.bottomScroll.barY = this.style.y + this.selectedRow * (this.style.height + 1) / this.itemCount;
            super.drawScrollBar(this.style, FormLayout.bottomScroll);
        }
        // The empty text is skipped when iconSource reports that it painted its loading overlay;
        // the font depends on pendingRepaint and anchor 17 is HCENTER|TOP.
        if (this.itemCount <= 0 && (this.iconSource == null || !this.iconSource.paintLoadingOverlay())) {
            super.drawWrappedText(this.emptyText, this.style.width / 2, this.style.y + 5, (super.pendingRepaint ? FormLayout.checkIcon3 : FormLayout.checkIcon2).face, FormLayout.checkIcon.style, (super.pendingRepaint ? FormLayout.checkIcon3 : FormLayout.checkIcon2).size, -16777216, FormLayout.checkIcon.lineGap, 17);
        }
        // Two nested one-pixel rectangles frame the title bar while the focus is there instead of
        // on a row.
        if (this.expanded) {
            super.graphics.setColor(-16754524);
            super.graphics.drawRect(0, 0, MenuScreen.screenWidth - 1, FormLayout.titleBar.height - 1);
            super.graphics.drawRect(1, 1, MenuScreen.screenWidth - 3, FormLayout.titleBar.height - 3);
        }
    }
    
    /**
     * Handles Up, Down and Fire or Action; other keys change nothing but still reach the
     * flushScreen calls at the end.
     */
    @Override
    public final void onUnhandledCommand(final int keyCode) {
        this.selectedRow = ((this.selectedRow < 0) ? 0 : this.selectedRow);
        if (keyCode == KeyCodes.keyDown) {
            // When the title bar holds focus, Down only returns focus to the list without moving
            // the row.
            if (this.expanded && this.expandable) {
                this.expanded = false;
            }
            else {
                // Down on the last row wraps to the first and resets scrolling; with no rows
                // neither branch matches, since 0 is not equal to or below -1.
                if (this.selectedRow == this.itemCount - 1) {
                    this.firstVisible = (this.selectedRow = 0);
                }
                else if (this.selectedRow < this.itemCount - 1) {
                    ++this.selectedRow;
                }
                // Scrolls forward one row at a time, recomputing visibleCount each step because
                // rows differ in height, until the selected row is in the window.
                while (this.selectedRow >= this.firstVisible + this.visibleCount) {
                    ++this.firstVisible;
                    this.updateVisibleCount();
                }
            }
        }
        else if (keyCode == KeyCodes.keyUp) {
            // Up on the first row either moves focus to the title bar, when expandable and not yet
            // there, or wraps to the last row.
            if (this.selectedRow == 0 && this.itemCount > 0) {
                if (this.expandable && !this.expanded) {
                    this.expanded = true;
                }
                else {
                    this.expanded = false;
                    this.selectedRow = this.itemCount - 1;
                    // If every row fits from the current top, the list is shown from row 0;
                    // otherwise focusIndex finds the smallest top that shows the last row.
                    if (this.itemCount <= this.visibleCount) {
                        this.firstVisible = 0;
                    }
                    else {
                        this.focusIndex(this.selectedRow);
                    }
                }
            }
            else if (this.selectedRow > 0) {
                --this.selectedRow;
                // Moving up past the top row scrolls back by exactly one row.
                if (this.firstVisible > this.selectedRow) {
                    --this.firstVisible;
                }
            }
        }
        else if ((keyCode == KeyCodes.keyFire || keyCode == KeyCodes.keyAction) && super.listener != null && !this.rows.isEmpty() && ((ItemSlot)this.rows.elementAt(this.selectedRow)).selectable) {
            super.listener.onResult(MenuScreen.selectItem);
        }
        super.flushScreen();
        super.flushScreen();
    }
    
    @Override
    public final void onRootCommand(final int keyCode) {
        // Root-level keys are handled exactly like unhandled ones.
        this.onUnhandledCommand(keyCode);
    }
    
    /**
     * Layout must come first: it fills rowHeight and the break arrays that painting and scrolling
     * read, and it also sets leftover state such as textX and rightX for kind 7. A slot should be
     * added once, since layout adds padding to originX and originY in place.
     */
    public final void addItem(final ItemSlot itemSlot) {
        this.layoutItem(itemSlot);
        this.rows.addElement(itemSlot);
        this.contentHeight += itemSlot.rowHeight;
        ++this.itemCount;
        this.requestRedraw();
    }
    
    /**
     * Indexes at or past itemCount give null; a negative index goes straight to Vector.elementAt,
     * which throws ArrayIndexOutOfBoundsException.
     */
    public final ItemSlot itemAt(final int index) {
        if (index < this.itemCount) {
            return (ItemSlot)this.rows.elementAt(index);
        }
        return null;
    }
    
    /**
     * Empties the list and resets selection, scroll position and contentHeight to their
     * constructor values; expanded and visibleCount are left as they are.
     */
    public final void paintFrame() {
        this.selectedRow = 0;
        this.itemCount = 0;
        this.firstVisible = 0;
        this.contentHeight = 5;
        this.contentY = this.style.y;
        this.rows.removeAllElements();
    }
    
    /**
     * Only indexes from 1 to itemCount - 1 scroll; 0 resets to the top and any other value is
     * ignored.
     */
    public final void focusIndex(final int selectedRow) {
        if (selectedRow > 0 && selectedRow < this.itemCount) {
            this.selectedRow = selectedRow;
            this.visibleCount = 0;
            int first = 0;
            // scroll forward until the selected item fits on screen
            while (true) {
                this.firstVisible = first;
                this.updateVisibleCount();
                if (this.selectedRow < this.firstVisible + this.visibleCount) {
                    break;
                }
                first = this.firstVisible + 1;
            }
        }
        else if (selectedRow == 0) {
            this.firstVisible = (this.selectedRow = 0);
        }
    }
    
    /**
     * -1 means no rows; otherwise the stored row, which may still be out of range if focusIndex
     * was never called after a clear.
     */
    public final int getSelectedIndex() {
        if (this.itemCount == 0) {
            return -1;
        }
        return this.selectedRow;
    }
    
    /**
     * Passes MenuScreen.selectItem to assignItem, gated by repaintOnAdd.
     */
    public final void requestRedraw() {
        if (this.repaintOnAdd) {
            super.assignItem(MenuScreen.selectItem);
        }
    }
    
    /**
     * Computes the row height into rowHeight and the line breaks into values (title) and
     * offsets (detail). The value of width selects the branch. It must run before the row is
     * stored, because paint and scroll code read these fields.
     */
    private void layoutItem(final ItemSlot itemSlot) {
        // Icon column width, icon column height, and the extra height an icon adds beyond the
        // title text; only kinds 2 and 3 set them to non-zero.
        int originX = 0;
        int originY = 0;
        int heightSlack = 0;
        // Kind 7 is a strip row: fixed height, at most two title lines, no detail text.
        if (itemSlot.width == 7) {
            this.rightX = FormLayout.bottomBar.width;
            this.textX = FormLayout.bottomBar.x + 12 + itemSlot.originX;
            int rowHeight;
            // The row height is originY or dialogOk.height, whichever is larger.
            if (itemSlot.originY > FormLayout.dialogOk.height) {
                rowHeight = itemSlot.originY;
            }
            else {
                rowHeight = FormLayout.dialogOk.height;
            }
            itemSlot.rowHeight = rowHeight;
            if (itemSlot.title != null) {
                itemSlot.title = normalizeText(itemSlot.title);
                // The font or renderer style is set before wrapping because wrapText measures with
                // whatever is current: the system font of graphics for face 0, textRenderer for
                // face 1.
                if (itemSlot.style.face == 1) {
                    super.textRenderer.setStyle(itemSlot.style.size, FormLayout.checkIcon2.style, this.selectedColor);
                }
                else {
                    super.graphics.setFont(Font.getFont(0, FormLayout.checkIcon2.style, itemSlot.style.size));
                }
                // The wrap starts two strip widths plus textX plus 2 from the left and ends at
                // checkIcon2.x plus its lineGap.
                itemSlot.values = this.wrapText(itemSlot.title, this.stripImage.getWidth() + this.textX + 2 + this.stripImage.getWidth(), FormLayout.checkIcon.x, FormLayout.checkIcon2.x + FormLayout.checkIcon2.lineGap, 0, 2, itemSlot.style.lineHeight, false, itemSlot.style);
                final int lastBreak = itemSlot.values[itemSlot.values.length - 1];
                // shorten text that did not fit and mark it with an ellipsis
                if (lastBreak < itemSlot.title.length()) {
                    itemSlot.title = new StringBuffer().append(itemSlot.title.substring(0, lastBreak - 1)).append('\u2026').toString();
                }
            }
            return;
        }
        // Kind 4 rows are at least dialogOk.height tall; a taller originY gets four border widths
        // added to it.
        if (itemSlot.width == 4) {
            int rowHeight;
            if (itemSlot.originY > FormLayout.dialogOk.height) {
                rowHeight = itemSlot.originY + (FormLayout.bottomBar.borderWidth << 2);
            }
            else {
                rowHeight = FormLayout.dialogOk.height;
            }
            itemSlot.rowHeight = rowHeight;
            // Bold face (style 1) is set before wrapping into at most four lines.
            if (itemSlot.style.face == 1) {
                super.textRenderer.setStyle(itemSlot.style.size, 1, itemSlot.style.padding);
            }
            else {
                super.graphics.setFont(Font.getFont(0, 1, itemSlot.style.size));
            }
            if (itemSlot.title != null) {
                itemSlot.values = this.wrapText(itemSlot.title, FormLayout.checkIcon2.x + 0, FormLayout.checkIcon.x, FormLayout.checkIcon2.x + FormLayout.checkIcon2.lineGap, 0, 4, itemSlot.style.lineHeight, false, itemSlot.style);
            }
            // Text height is the number of lines, breaks minus one, times lineHeight; it raises
            // the row height when larger.
            final int textHeight = (itemSlot.values.length - 1) * itemSlot.style.lineHeight;
            if (textHeight > itemSlot.rowHeight) {
                itemSlot.rowHeight = textHeight;
            }
            return;
        }
        // Kind 5 rows size purely from their wrapped title, up to four lines.
        if (itemSlot.width == 5) {
            if (itemSlot.style.face == 1) {
                super.textRenderer.setStyle(itemSlot.style.size, 1, itemSlot.style.padding);
            }
            else {
                super.graphics.setFont(Font.getFont(0, 1, itemSlot.style.size));
            }
            if (itemSlot.title != null) {
                itemSlot.values = this.wrapText(itemSlot.title, FormLayout.checkIcon2.x + 0, FormLayout.checkIcon.x, FormLayout.checkIcon2.x + FormLayout.checkIcon2.lineGap, 0, 4, itemSlot.style.lineHeight, false, itemSlot.style);
            }
            itemSlot.rowHeight = (itemSlot.values.length - 1) * itemSlot.style.lineHeight;
            // Kind 5 rows are never shorter than dialogPanel.height.
            if (itemSlot.rowHeight < FormLayout.dialogPanel.height) {
                itemSlot.rowHeight = FormLayout.dialogPanel.height;
            }
            return;
        }
        // Kind 6 has no icon column, so its text starts at checkIcon2.x and wraps up to four
        // lines, bold and in the colour paintItem uses for it.
        if (itemSlot.width == 6) {
            itemSlot.originX = 0;
            itemSlot.originY = 0;
        }
        // Kinds 2 and 3 reserve an icon column: a non-positive size defaults to the spinner size
        // plus 2, a given size gets 2 added. Running layout twice on one slot would add the 2
        // again.
        if (itemSlot.width == 2 || itemSlot.width == 3) {
            if (itemSlot.originX <= 0) {
                originX = FormLayout.spinner.width + 2;
                itemSlot.originX = originX;
            }
            else {
                originX = (itemSlot.originX += 2);
            }
            if (itemSlot.originY <= 0) {
                originY = FormLayout.spinner.height + 2;
                itemSlot.originY = originY;
            }
            else {
                originY = (itemSlot.originY += 2);
            }
        }
        if (itemSlot.title != null) {
            // Normalized before measuring so the stored breaks index into the same string that is
            // drawn.
            itemSlot.title = normalizeText(itemSlot.title);
            if (itemSlot.width == 6) {
                if (itemSlot.style.face == 1) {
                    super.textRenderer.setStyle(itemSlot.style.size, 1, -16776961);
                }
                else {
                    super.graphics.setFont(Font.getFont(0, 1, itemSlot.style.size));
                }
                itemSlot.values = this.wrapText(itemSlot.title, FormLayout.checkIcon2.x + originX, FormLayout.checkIcon.x, FormLayout.checkIcon2.x + FormLayout.checkIcon2.lineGap, originY, 4, itemSlot.style.lineHeight, false, itemSlot.style);
            }
            else {
                if (itemSlot.style.face == 1) {
                    super.textRenderer.setStyle(itemSlot.style.size, FormLayout.checkIcon2.style, this.selectedColor);
                }
                else {
                    super.graphics.setFont(Font.getFont(0, FormLayout.checkIcon2.style, itemSlot.style.size));
                }
                itemSlot.values = this.wrapText(itemSlot.title, FormLayout.checkIcon2.x + originX, FormLayout.checkIcon.x, FormLayout.checkIcon2.x + FormLayout.checkIcon2.lineGap, originY, 2, itemSlot.style.lineHeight, false, itemSlot.style);
            }
            // Row height is the title lines times lineHeight plus the checkIcon2.y margin above
            // and below.
            itemSlot.rowHeight = (itemSlot.values.length - 1) * itemSlot.style.lineHeight + (FormLayout.checkIcon2.y << 1);
            // Icon rows are at least as tall as the icon column; heightSlack keeps the difference.
            // With originY 40 and one 16-pixel line, a 20-pixel row grows to 40 and heightSlack is
            // 24.
            if (itemSlot.rowHeight < originY && (itemSlot.width == 2 || itemSlot.width == 3)) {
                itemSlot.rowHeight = originY;
                heightSlack = originY - (itemSlot.values.length - 1) * itemSlot.style.lineHeight;
            }
            final int lastBreak = itemSlot.values[itemSlot.values.length - 1];
            if (lastBreak < itemSlot.title.length()) {
                itemSlot.title = new StringBuffer().append(itemSlot.title.substring(0, lastBreak - 1)).append('\u2026').toString();
            }
        }
        // Detail text is only kept for kinds 1 and 3. Removing heightSlack first means the detail
        // lines are added below the title text, not below the icon column.
        if (itemSlot.detail != null && (itemSlot.width == 1 || itemSlot.width == 3)) {
            itemSlot.rowHeight -= heightSlack;
            itemSlot.offsets = new int[0];
            itemSlot.detail = normalizeText(itemSlot.detail);
            if (itemSlot.style.face == 1) {
                super.textRenderer.setStyle(itemSlot.style.size, FormLayout.checkIcon.style, this.selectedColor);
            }
            else {
                super.graphics.setFont(Font.getFont(0, FormLayout.checkIcon.style, itemSlot.style.size));
            }
            // Icon height left beside the title; wrapText starts detail lines beside the icon
            // while this stays positive and at checkIcon.x, under the icon, once it runs out.
            final int heightLeft = originY - (itemSlot.values.length - 1) * itemSlot.style.lineHeight;
            itemSlot.offsets = this.wrapText(itemSlot.detail, FormLayout.checkIcon2.x + originX, FormLayout.checkIcon.x, FormLayout.checkIcon2.x + FormLayout.checkIcon.lineGap, heightLeft, 2, FormLayout.checkIcon.lineHeight, true, itemSlot.style);
            // Each detail line adds checkIcon.lineHeight to the row.
            itemSlot.rowHeight += (itemSlot.offsets.length - 1) * FormLayout.checkIcon.lineHeight;
            final int lastBreak = itemSlot.offsets[itemSlot.offsets.length - 1];
            if (lastBreak < itemSlot.detail.length()) {
                itemSlot.detail = new StringBuffer().append(itemSlot.detail.substring(0, lastBreak - 1)).append('\u2026').toString();
            }
        }
        // Other kinds drop their detail so paintItem never draws it.
        if (itemSlot.width != 1 && itemSlot.width != 3) {
            itemSlot.detail = null;
        }
        // A positive bar border width is added once to each row's height.
        if (FormLayout.bottomBar.borderWidth > 0) {
            itemSlot.rowHeight += FormLayout.bottomBar.borderWidth;
        }
    }
    
    /**
     * Draws one row at y: first its background by selection state, then icon and text at the
     * positions layoutItem measured; kind 7 and kinds 4 and 5 each have their own layout path.
     */
    private void paintItem(final ItemSlot itemSlot, final int index, final Graphics graphics, final int x, final int y) {
        int lineX = 0;
        int wrapX = 0;
        int textY = 0;
        int titleHeight = 0;
        Image image = itemSlot.icon;
        // With a filled bottom bar the background is a box whose colours depend on selection,
        // selectability and kind 7; the unselected non-strip case fills with the area's own fill
        // colour.
        if (FormLayout.bottomBar.filled) {
            graphics.setColor(FormLayout.bottomBar.fillColor);
            if (index == this.selectedRow && !this.expanded && itemSlot.selectable && itemSlot.width == 7) {
                MenuScreen.drawBoxOn(graphics, FormLayout.bottomBar.x, y, FormLayout.bottomBar.width, itemSlot.rowHeight, FormLayout.bottomBar.radius, FormLayout.bottomBar.outlined, -5807261, FormLayout.bottomBar.borderWidth, -5807261, FormLayout.bottomBar.filled, -5807261);
            }
            else if (index == this.selectedRow && !this.expanded && itemSlot.selectable) {
                MenuScreen.drawBoxOn(graphics, FormLayout.bottomBar.x, y, FormLayout.bottomBar.width, itemSlot.rowHeight, FormLayout.bottomBar.radius, FormLayout.bottomBar.outlined, FormLayout.bottomBar.outlineColor, FormLayout.bottomBar.borderWidth, FormLayout.bottomBar.fillColor, FormLayout.bottomBar.filled, FormLayout.bottomBar.innerColor);
            }
            else if (index == this.selectedRow && !this.expanded && !itemSlot.selectable) {
                super.drawBoxOnPlain(graphics, FormLayout.bottomBar.x, y, FormLayout.bottomBar.width, itemSlot.rowHeight, FormLayout.bottomBar.radius, 0, FormLayout.bottomBar.outlineColor, FormLayout.bottomBar.borderWidth, 13421772, true);
            }
            else if (itemSlot.width == 7) {
                super.drawBoxOnPlain(graphics, FormLayout.bottomBar.x, y, FormLayout.bottomBar.width, itemSlot.rowHeight, FormLayout.bottomBar.radius, FormLayout.bottomBar.outlined, -4605511, FormLayout.bottomBar.borderWidth, -4605511, FormLayout.bottomBar.filled);
            }
            else {
                super.drawBoxOnPlain(graphics, FormLayout.bottomBar.x, y, FormLayout.bottomBar.width, itemSlot.rowHeight, FormLayout.bottomBar.radius, FormLayout.bottomBar.outlined, FormLayout.bottomBar.fillColor, FormLayout.bottomBar.borderWidth, this.style.fillColor, FormLayout.bottomBar.filled);
            }
        }
        else if (index == this.selectedRow && !this.expanded && itemSlot.selectable) {
            if (BaseScreen.selectedMarker != null) {
                graphics.drawRegion(BaseScreen.selectedMarker, 0, 0, FormLayout.bottomBar.width, itemSlot.rowHeight, 0, FormLayout.bottomBar.x, y, 20);
            }
        }
        else if (index == this.selectedRow && !this.expanded && !itemSlot.selectable) {
            MenuScreen.drawBoxOn(graphics, FormLayout.bottomBar.x, y, FormLayout.bottomBar.width, itemSlot.rowHeight, FormLayout.bottomBar.radius, FormLayout.bottomBar.outlined, FormLayout.bottomBar.outlineColor, FormLayout.bottomBar.borderWidth, 13421772, true, 13421772);
        }
        else if (BaseScreen.markerImage != null) {
            graphics.drawRegion(BaseScreen.markerImage, 0, 0, FormLayout.bottomBar.width, itemSlot.rowHeight, 0, FormLayout.bottomBar.x, y, 20);
        }
        // originY serves as the icon column height for vertical centring of text below.
        int areaHeight = itemSlot.originY;
        int originX = itemSlot.originX;
        if (itemSlot.width == 7) {
            if (this.stripImage != null && this.highlightImage != null) {
                // tile the side strips over the row height, spreading the leftover pixels between them
                final int stripCount = itemSlot.rowHeight / this.stripImage.getHeight();
                final int remainder = itemSlot.rowHeight % this.stripImage.getHeight();
                int startOffset = 0;
                int step = 0;
                if (remainder > 0) {
                    step = remainder / stripCount;
                    startOffset = ((remainder / stripCount % 2 == 0) ? (remainder / stripCount / 2) : (remainder / stripCount / 2 + 1));
                }
                int stripY = y + startOffset;
                this.leftX = FormLayout.bottomBar.x;
                for (int i = 0; i < stripCount; ++i) {
                    graphics.drawImage((index == this.selectedRow) ? this.highlightImage : this.stripImage, this.leftX, stripY + i * this.stripImage.getHeight(), 20);
                    graphics.drawImage((index == this.selectedRow) ? this.highlightImage : this.stripImage, this.rightX, stripY + i * this.stripImage.getHeight(), 24);
                    stripY += step;
                }
            }
            if (itemSlot.icon == null && this.iconSource != null) {
                image = this.iconSource.getItemImage(index);
            }
            graphics.setColor(-1);
            // The icon is centred at strip width + 2 + textX / 2 and mid-row, over a filled
            // rectangle 3 pixels larger on each side.
            if (image != null) {
                graphics.fillRect(this.stripImage.getWidth() + 2 + this.textX / 2 - image.getWidth() / 2 - 3, y + itemSlot.rowHeight / 2 - image.getHeight() / 2 - 3, image.getWidth() + 6, image.getHeight() + 6);
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, this.stripImage.getWidth() + 2 + this.textX / 2, y + itemSlot.rowHeight / 2, 3);
            }
            else if (BaseScreen.defaultIcon != null) {
                graphics.fillRect(this.stripImage.getWidth() + 2 + this.textX / 2 - BaseScreen.defaultIcon.getWidth() / 2 - 3, y + itemSlot.rowHeight / 2 - BaseScreen.defaultIcon.getHeight() / 2 - 3, BaseScreen.defaultIcon.getWidth() + 6, BaseScreen.defaultIcon.getHeight() + 6);
                graphics.drawRegion(BaseScreen.defaultIcon, 0, 0, BaseScreen.defaultIcon.getWidth(), BaseScreen.defaultIcon.getHeight(), 0, this.stripImage.getWidth() + 2 + this.textX / 2, y + itemSlot.rowHeight / 2, 3);
            }
            // layoutItem measured these lines from one strip width further right than this x.
            final int titleX = this.stripImage.getWidth() + this.textX + 2;
            int titleY = y + 1;
            // Text shorter than the icon column is centred in it: a 40-pixel column and one
            // 16-pixel line give y + 12 + checkIcon2.y.
            if (areaHeight > (itemSlot.values.length - 1) * itemSlot.style.lineHeight) {
                titleY = y + (areaHeight - (itemSlot.values.length - 1) * itemSlot.style.lineHeight >> 1) + FormLayout.checkIcon2.y;
            }
            if (itemSlot.title != null) {
                if (itemSlot.style.face == 1) {
                    super.textRenderer.setStyle(itemSlot.style.size, FormLayout.checkIcon2.style, (index == this.selectedRow) ? this.selectedColor : this.normalColor);
                }
                else {
                    graphics.setFont(Font.getFont(0, FormLayout.checkIcon2.style, FormLayout.checkIcon2.size));
                    graphics.setColor((index == this.selectedRow) ? this.selectedColor : this.normalColor);
                }
                this.drawWrapped(graphics, itemSlot.title, itemSlot.values, titleX, 0, titleY, areaHeight, itemSlot.style.lineHeight, false, itemSlot.style, 20);
                // Kind 7 painting ends after its title.
                if (itemSlot.values.length > 0) {
                    return;
                }
            }
        }
        else {
            // Icon rows centre the image in the icon column, half of originX across and half of
            // originY down plus the top margin.
            if (itemSlot.width == 2 || itemSlot.width == 3) {
                originX = itemSlot.originX;
                areaHeight = itemSlot.originY;
                if (itemSlot.icon == null && this.iconSource != null) {
                    image = this.iconSource.getItemImage(index);
                }
                if (image != null) {
                    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, FormLayout.bottomBar.x + (itemSlot.originX >> 1), y + (itemSlot.originY >> 1) + FormLayout.checkIcon2.y, 3);
                }
                else if (BaseScreen.defaultIcon != null) {
                    graphics.drawRegion(BaseScreen.defaultIcon, 0, 0, BaseScreen.defaultIcon.getWidth(), BaseScreen.defaultIcon.getHeight(), 0, FormLayout.bottomBar.x + (itemSlot.originX >> 1), y + (itemSlot.originY >> 1) + FormLayout.checkIcon2.y, 3);
                }
            }
            if (itemSlot.width == 4 || itemSlot.width == 5) {
                Image itemImage;
                if ((itemImage = itemSlot.icon) == null && this.iconSource != null) {
                    itemImage = this.iconSource.getItemImage(index);
                }
                // A kind 4 row with an image shows only the image, centred in the row; otherwise
                // the title is centred horizontally (anchor 17) and vertically, bold on the
                // selected row.
                if (itemImage != null && itemSlot.width == 4) {
                    graphics.drawImage(itemImage, FormLayout.bottomBar.x + (FormLayout.bottomBar.width >> 1), y + (itemSlot.rowHeight >> 1), 3);
                }
                else if (itemSlot.title != null) {
                    if (itemSlot.style.face == 1) {
                        super.textRenderer.setStyle(itemSlot.style.size, (index == this.selectedRow) ? 1 : itemSlot.style.style, (index == this.selectedRow) ? this.selectedColor : this.normalColor);
                    }
                    else {
                        graphics.setFont(Font.getFont(0, (index == this.selectedRow) ? 1 : itemSlot.style.style, itemSlot.style.size));
                        graphics.setColor((index == this.selectedRow) ? this.selectedColor : this.normalColor);
                    }
                    final int textHeight = (itemSlot.values.length - 1) * itemSlot.style.lineHeight;
                    this.drawWrapped(graphics, itemSlot.title, itemSlot.values, FormLayout.bottomBar.width >> 1, 0, y + (itemSlot.rowHeight - textHeight >> 1), 0, itemSlot.style.lineHeight, false, itemSlot.style, 17);
                }
            }
            // Left-aligned text starts beside the icon at lineX; wrapX is where lines go once they
            // pass below the icon. textY starts half a font leading below the top margin.
            if (itemSlot.width != 4 && itemSlot.width != 5) {
                lineX = FormLayout.bottomBar.x + originX + FormLayout.checkIcon2.x;
                wrapX = FormLayout.bottomBar.x + FormLayout.checkIcon.x;
                titleHeight = 0;
                final int fontHeight = ((itemSlot.style.face == 0) ? TextLayout.getFontLeading(itemSlot.style.size) : TextLayout.getCustomFontLeading(itemSlot.style.size));
                textY = y + FormLayout.checkIcon2.y + (fontHeight >> 1);
            }
            // Centred vertically in the icon column only for kind 2 titles, or kind 3 rows without
            // detail.
            if ((itemSlot.width == 2 && itemSlot.values.length > 0) || (itemSlot.width == 3 && itemSlot.detail == null)) {
                if (areaHeight > (itemSlot.values.length - 1) * itemSlot.style.lineHeight) {
                    textY = y + (areaHeight - (itemSlot.values.length - 1) * itemSlot.style.lineHeight >> 1) + FormLayout.checkIcon2.y;
                }
            }
            if (itemSlot.title != null && itemSlot.width != 4 && itemSlot.width != 5) {
                if (itemSlot.style.face == 1) {
                    super.textRenderer.setStyle(itemSlot.style.size, FormLayout.checkIcon2.style, (index == this.selectedRow) ? this.selectedColor : this.normalColor);
                }
                else {
                    graphics.setFont(Font.getFont(0, itemSlot.style.style, itemSlot.style.size));
                    graphics.setColor((index == this.selectedRow) ? this.selectedColor : this.normalColor);
                }
                // Kind 6 overrides the colour and makes the title bold, matching the style used
                // when it was measured.
                if (itemSlot.width == 6) {
                    if (itemSlot.style.face == 1) {
                        super.textRenderer.setStyle(itemSlot.style.size, 1, -16776961);
                    }
                    else {
                        graphics.setFont(Font.getFont(0, 1, itemSlot.style.size));
                        graphics.setColor(-16776961);
                    }
                }
                this.drawWrapped(graphics, itemSlot.title, itemSlot.values, lineX, wrapX, textY, areaHeight, itemSlot.style.lineHeight, false, itemSlot.style, 20);
                // Kept so the detail text starts right below the last title line.
                if (itemSlot.values.length > 0) {
                    titleHeight = (itemSlot.values.length - 1) * itemSlot.style.lineHeight;
                }
            }
            if (itemSlot.detail != null && (itemSlot.width == 1 || itemSlot.width == 3)) {
                if (itemSlot.style.face == 1) {
                    super.textRenderer.setStyle(itemSlot.style.size, FormLayout.checkIcon.style, (index == this.selectedRow) ? this.selectedAltColor : this.normalAltColor);
                }
                else {
                    graphics.setFont(Font.getFont(0, FormLayout.checkIcon.style, itemSlot.style.size));
                    graphics.setColor((index == this.selectedRow) ? this.selectedAltColor : this.normalAltColor);
                }
                // Icon height still unused after the title; drawWrapped switches detail lines to
                // wrapX when it is used up, as wrapText did while measuring.
                int detailHeight = areaHeight;
                if (itemSlot.values.length > 0) {
                    detailHeight -= (itemSlot.values.length - 1) * itemSlot.style.lineHeight;
                }
                this.drawWrapped(graphics, itemSlot.detail, itemSlot.offsets, lineX, wrapX, textY + titleHeight, detailHeight, FormLayout.checkIcon.lineHeight, true, itemSlot.style, 20);
            }
        }
    }
    
    /**
     * Counts rows from firstVisible until their heights, each plus one pixel, exceed style.height:
     * rows of 30 in a 90-pixel area give 31, 62, then 93, so 2.
     */
    private void updateVisibleCount() {
        int usedHeight = 0;
        this.visibleCount = 0;
        for (int i = this.firstVisible; i < this.itemCount; ++i) {
            if ((usedHeight += ((ItemSlot)this.rows.elementAt(i)).rowHeight + 1) > this.style.height) {
                break;
            }
            ++this.visibleCount;
        }
    }
    
    // Splits text into at most maxLines lines; returns the start offsets of the lines followed by the end offset.
    private int[] wrapText(final String text, final int x, final int wrapX, final int right, int heightLeft, final int maxLines, final int lineHeight, final boolean wrapBelow, final TextStyle layout) {
        // Room for four lines plus the final offset; callers ask for at most four lines.
        final int[] breaks = new int[5];
        int count = 0;
        // end is the index of the last character placed, so end + 1 is where the next line starts.
        int end = -1;
        breaks[count++] = 0;
        for (int line = 0; line < maxLines; ++line) {
            final char[] chars = text.toCharArray();
            // With wrapBelow, lines start at x while heightLeft is positive and at wrapX after
            // that; the width is from that start to right.
            int availableWidth = (heightLeft > 0 || !wrapBelow) ? x : wrapX;
            availableWidth = right - availableWidth;
            final int lineStart = end + 1;
            int fitted = 0;
            if (layout.face == 1) {
                if (line < maxLines - 1) {
                    fitted = super.textRenderer.fitText(chars, end + 1, chars.length - (end + 1), availableWidth, true, false);
                }
                else {
                    // The last allowed line is fitted with the final flag set and gives back one
                    // more character when text remains after it.
                    fitted = super.textRenderer.fitText(chars, end + 1, chars.length - (end + 1), availableWidth, true, true);
                    if (end + fitted < chars.length - 1) {
                        --fitted;
                    }
                }
            }
            else if (layout.face == 0) {
                final Font font = super.graphics.getFont();
                if (line < maxLines - 1) {
                    fitted = MenuScreen.measureFit(chars, font, availableWidth, end + 1, false, true);
                }
                else {
                    fitted = MenuScreen.measureFit(chars, font, availableWidth, end + 1, true, false);
                }
            }
            end += fitted;
            // A break is only placed when something fitted and characters remain. If the next
            // character is a space, it joins this line; otherwise the break moves back to the last
            // space after lineStart, or stays mid-word if none. In "hello world foo" with 9
            // characters fitting, end is 8 and moves back to the space at 5, so the next line
            // starts at 6.
            if (fitted > 0 && end < chars.length - 1) {
                if (end + 1 < chars.length && chars[end + 1] == ' ') {
                    ++end;
                }
                else {
                    // move the break back to the last space of the line
                    for (int k = end; k > lineStart; --k) {
                        if (chars[k] == ' ') {
                            end = k;
                            break;
                        }
                    }
                }
                breaks[count++] = end + 1;
                heightLeft -= lineHeight;
            }
            else {
                // When nothing fits or the text is used up, the final offset is the full length;
                // if the line limit ends the loop first, the last entry stays short of the length,
                // which layoutItem treats as cut text.
                breaks[count++] = text.length();
                break;
            }
        }
        final int[] result = new int[count];
        System.arraycopy(breaks, 0, result, 0, count);
        return result;
    }
    
    /**
     * Draws each line between consecutive break offsets, lineHeight apart from y, choosing x or
     * wrapX per line by the same heightLeft rule as wrapText.
     */
    private void drawWrapped(final Graphics graphics, final String text, final int[] breaks, final int x, final int wrapX, final int y, int heightLeft, final int lineHeight, final boolean wrapBelow, final TextStyle layout, final int anchor) {
        for (int i = 0; i < breaks.length - 1; ++i) {
            final int start = breaks[i];
            final int end = breaks[i + 1];
            final int lineX = (heightLeft > 0 || !wrapBelow) ? x : wrapX;
            if (layout.face == 1) {
                super.textRenderer.draw(graphics, text.toCharArray(), start, end - start, lineX, y + i * lineHeight, anchor);
            }
            else if (layout.face == 0) {
                final char[] charArray = text.toCharArray();
                graphics.drawSubstring(new String(charArray), start, end - start, lineX, y + i * lineHeight, anchor);
            }
            heightLeft -= lineHeight;
        }
    }
    
    // Turns line breaks and tabs into spaces, collapses repeated spaces and trims the result.
    private static String normalizeText(final String text) {
        String result = text;
        if (text != null) {
            result = StringUtil.replaceAll(text, "\r\n", " ").replace('\n', ' ').replace('\t', ' ');
        }
        // Repeats until no double space is left, so a run of any length ends as one space.
        while (result.indexOf("  ") >= 0) {
            result = StringUtil.replaceAll(result, "  ", " ");
        }
        return result.trim();
    }
}
