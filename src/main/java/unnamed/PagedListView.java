/*
 * Shows LinkItems as a scrolling page of at most pageSize rows. addItem appends items and places
 * the list above the body area; paintContent draws the visible rows, highlights selectedRow and
 * adds a scroll bar when items exceed a page; onUnhandledCommand moves the selection with
 * wraparound and reports fire to the listener. lastVisible is recomputed after each change as
 * firstVisible + pageSize, capped at itemCount.
 */
package unnamed;

import java.util.Vector;

public final class PagedListView extends MenuScreen {
    private Vector links;
    /**
     * The window runs from firstVisible inclusive to lastVisible exclusive.
     */
    private int firstVisible;
    private int lastVisible;
    public int selectedRow;
    public int itemCount;
    private int pageSize;
    private Area bounds;
    private TextStyle itemStyle;
    private ScrollBar scrollBar;

    public PagedListView(Area bounds, TextStyle itemStyle, ScrollBar scrollBar, int pageSize) {
        super(null);
        this.bounds = bounds;
        this.itemStyle = itemStyle;
        this.scrollBar = scrollBar;
        this.pageSize = pageSize;
        this.links = new Vector(1, 1);
    }

    public final synchronized void paintContent() {
        int m_nx = this.bounds.x;
        int m_ny = this.bounds.y;

        for(int i = this.firstVisible; i < this.lastVisible; ++i) {
            LinkItem item = (LinkItem)this.links.elementAt(i);
            // The selected row is filled with the bottom bar's colour and its text drawn in opaque
            // black (0xFF000000); other rows use the list's own fill and pass itemStyle.padding in
            // the text colour slot.
            if (i == this.selectedRow) {
                this.drawBoxPlain(m_nx, m_ny, this.bounds.width, this.bounds.height, this.bounds.radius, this.bounds.outlined, this.bounds.outlineColor, this.bounds.borderWidth, FormLayout.bottomBar.fillColor, this.bounds.filled);
                this.drawTextOn(item.label, 0, item.label.length(), m_nx + this.itemStyle.x + 5, m_ny + this.itemStyle.y + this.bounds.height / 2, this.itemStyle.face, this.itemStyle.size, this.itemStyle.style, -16777216, this.itemStyle.spacing, this.itemStyle.lineGap, this.itemStyle.extra, 6);
            } else {
                this.drawBoxPlain(m_nx, m_ny, this.bounds.width, this.bounds.height, this.bounds.radius, this.bounds.outlined, this.bounds.outlineColor, this.bounds.borderWidth, this.bounds.fillColor, this.bounds.filled);
                this.drawTextOn(item.label, 0, item.label.length(), m_nx + this.itemStyle.x + 5, m_ny + this.itemStyle.y + this.bounds.height / 2, this.itemStyle.face, this.itemStyle.size, this.itemStyle.style, this.itemStyle.padding, this.itemStyle.spacing, this.itemStyle.lineGap, this.itemStyle.extra, 6);
            }

            // Rows overlap by borderWidth pixels so adjacent borders are shared.
            m_ny += this.bounds.height - this.bounds.borderWidth;
        }

        if (this.itemCount > this.pageSize) {
            // h below is the painted list height plus one. Example: five rows of height 30 with
            // border 2 give h 141; with 10 items the bar is 14 high (any value under 5 becomes 4)
            // and row 3 puts it 42 pixels down. lineHeight works out to h.
            this.scrollBar.barHeight = (m_ny - this.bounds.y + 1) / this.itemCount < 5 ? 4 : (m_ny - this.bounds.y + 1) / this.itemCount;
            this.scrollBar.lineHeight = this.itemCount * (m_ny - this.bounds.y + 1) / this.itemCount;
            this.scrollBar.barY = this.bounds.y + this.selectedRow * (m_ny - this.bounds.y + 1) / this.itemCount;
            this.drawScrollBar(new Area(this.bounds.x, this.bounds.y, this.bounds.width, m_ny - this.bounds.y, 0, 0, 0, 0, 0, false), this.scrollBar);
        }

    }

    public final void onUnhandledCommand(int command) {
        if (command == KeyCodes.keyDown) {
            // Down from the last row wraps to the top and resets the window; otherwise the window
            // scrolls by one once the selection passes its end. With no items nothing moves.
            if (this.selectedRow == this.itemCount - 1) {
                this.selectedRow = 0;
                this.firstVisible = 0;
            } else if (this.selectedRow < this.itemCount - 1) {
                this.selectedRow++;
                if (this.selectedRow >= this.lastVisible) {
                    this.firstVisible++;
                }
            }
        } else if (command == KeyCodes.keyUp) {
            // Up from row 0 wraps to the last item and shows the final page. Example: 8 items and
            // page 5 give row 7 and firstVisible 3.
            if (this.selectedRow == 0 && this.itemCount > 0) {
                this.selectedRow = this.itemCount - 1;
                if (this.itemCount <= this.pageSize) {
                    this.firstVisible = 0;
                } else {
                    this.firstVisible = this.selectedRow - (this.pageSize - 1);
                }
            } else if (this.selectedRow > 0) {
                this.selectedRow--;
            }

            if (this.firstVisible > this.selectedRow) {
                this.firstVisible--;
            }
        } else if (command == KeyCodes.keyFire && this.itemCount > 0) {
            this.listener.onResult(MenuScreen.selectItem);
        }

        this.lastVisible = this.firstVisible + this.pageSize > this.itemCount ? this.itemCount : this.firstVisible + this.pageSize;
        this.flushScreen();
    }

    public final void onRootCommand(int command) {
    }

    public final void addItem(LinkItem item) {
        if (null != item) {
            ++this.itemCount;
            this.links.addElement(item);
            this.lastVisible = this.firstVisible + this.pageSize > this.itemCount ? this.itemCount : this.firstVisible + this.pageSize;
        }

        // A null item changes only bounds.y. itemCount full row heights end at the body area's
        // top: body y 280, height 30 and 3 items give 190.
        this.bounds.y = FormLayout.bodyArea.y - this.itemCount * this.bounds.height;
    }
}
