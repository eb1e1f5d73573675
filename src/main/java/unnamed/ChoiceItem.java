/*
 * Lays out and paints a labelled list of wrapped text entries, each with a radio or check box, and
 * moves a cursor through the list with the keys while scrolling the owning screen. The constructor
 * wraps the label through the owner's shared titleLayout and sets depth to the label height. Each
 * addEntry wraps its text, places the entry at the current depth and grows depth by the entry's
 * height. Selection flags sit in a vector kept parallel to entries, and handleKey and paint both
 * place entries from lastY, owner.scrollY and each entry's y offset. Because titleLayout is
 * shared, its font style is set before each use and restored afterwards.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceItem extends Widget {
    /**
     * y is the entry's offset from the top of the item: the label height plus the heights of all
     * earlier entries. height is lines times the layout's line advance.
     */
    private static class Entry {
        public String text;
        public int y;
        public int height;
        public int lines;
    }

    public String label;
    /**
     * Position of the cursor entry within entries, moved by handleKey and toggled by fire or
     * action.
     */
    public int index;
    public Vector entries;
    /**
     * One "0" or "1" string per entry, at the same index as in entries.
     */
    public Vector selections;
    public int itemHeight;
    /**
     * Value 1 makes select exclusive and draws radio images; any other value allows several
     * selections and draws check boxes.
     */
    public int selectType;

    /**
     * Label line count, saved so paint can lay the label out again without re-wrapping it.
     */
    private int rowCount;
    private Vector textLines;
    private boolean scrolling;
    private boolean done;
    /**
     * Wrapped line vectors, one per entry, appended by layoutEntry in addEntry order so paint can
     * read them at the entry's index.
     */
    private Vector entryLines = new Vector(1, 1);

    public ChoiceItem(String label, int selectType, ScrollScreen owner) {
        this.index = 0;
        this.entries = new Vector(1, 1);
        this.selections = new Vector(1, 1);
        this.owner = owner;
        this.label = label;
        this.selectType = selectType;
        this.scrolling = false;
        this.done = false;
        char[] chars = label.toCharArray();
        // Measures the label in style 1, the same style paint uses to draw it, so the wrapped
        // lines and height agree with what is drawn.
        owner.titleLayout.setFontStyle(FormLayout.leftButton.size, 1, FormLayout.leftButton.padding);
        this.textLines = owner.titleLayout.setTextLines(chars, chars.length);
        // Label height is line count times line advance; for example 2 lines at an advance of 14
        // give 28. depth starts there, so the first entry sits just below the label.
        this.itemHeight = owner.titleLayout.lineCount * owner.titleLayout.getLineAdvance();
        this.rowCount = owner.titleLayout.lineCount;
        this.depth = this.itemHeight;
    }

    /**
     * Adds an entry whose selection flag starts at "0". With a label of 28, entries of heights 14
     * and 28 get y values 28 and 42, and depth ends at 70.
     */
    public final void addEntry(String name, Image icon) {
        Entry entry = new Entry();
        entry.text = name;
        this.entries.addElement(entry);
        this.selections.addElement("0");
        entry.y = this.depth;
        // Must run before depth grows, because it fills in entry.height and appends the entry's
        // wrapped lines to entryLines.
        this.layoutEntry(entry);
        this.depth += entry.height;
    }

    public final int getEntryCount() {
        if (this.scrolling && this.done) {
            return 1;
        }
        return this.entries.size();
    }

    /**
     * Selecting an entry that is already "1" clears it. Otherwise, when selectType is 1, every
     * flag is cleared first, so at most one entry stays selected.
     */
    public final void select(int item) {
        if (this.selections.elementAt(item) == "1") {
            this.selections.setElementAt("0", item);
        } else {
            if (this.selectType == 1) {
                for (int i = 0; i < this.selections.size(); ++i) {
                    this.selections.setElementAt("0", i);
                }
            }
            this.selections.setElementAt("1", item);
        }
    }

    /**
     * indexOf compares with equals and returns the first selected position, or -1 when nothing is
     * selected.
     */
    public final int getSelectedIndex() {
        return this.selections.indexOf("1");
    }

    public final boolean isSelected(int item) {
        // While scrolling, reads the flag one slot after item.
        if (this.scrolling) {
            if (this.selections.elementAt(item + 1) == "1") {
                return true;
            }
        } else if (this.selections.elementAt(item) == "1") {
            return true;
        }
        return false;
    }

    public final String getEntryText(int item) {
        return ((Entry) this.entries.elementAt(item)).text;
    }

    /**
     * When scrolling, collapses the item's heights to zero. Otherwise it restores the regular font
     * style on the shared layout.
     */
    public final void update() {
        if (this.scrolling) {
            this.itemHeight = 0;
            this.depth = 0;
        } else {
            this.owner.titleLayout.setFontStyle(FormLayout.leftButton.size, FormLayout.leftButton.style, FormLayout.leftButton.padding);
        }
    }

    /**
     * Returns true when the key was handled inside this list. checkOnly stops the cursor moving
     * only in the branches that need no scrolling; the scroll branches still change scrollY and
     * index.
     */
    public final boolean handleKey(final int keyCode, final boolean checkOnly) {
        boolean result = false;
        if (keyCode == KeyCodes.keyFire || keyCode == KeyCodes.keyAction) {
            this.select(this.index);
            result = true;
        } else if (keyCode == KeyCodes.keyDown) {
            Entry nextEntry = null;
            // Marks this item as the focused one on the owner, which paint checks before drawing
            // the cursor.
            this.owner.focusIndex = this.owner.selected;
            if (this.index < this.entries.size() - 1) {
                nextEntry = (Entry) this.entries.elementAt(this.index + 1);
                // The next entry counts as visible if its top plus one row lies above the area
                // bottom. For example, scrollY -20, lastY 100, next y 60 and rowHeight 16 give
                // 156, which is below 160 for an area at y 0 with height 160, so the cursor moves
                // without scrolling.
                if (this.owner.scrollY + this.lastY + nextEntry.y + ScrollScreen.rowHeight < this.owner.area.y + this.owner.area.height) {
                    if (!checkOnly) {
                        ++this.index;
                    }
                    result = true;
                } else {
                    // Otherwise scrolls the content up one row and moves the cursor only if the
                    // next entry has now come into view.
                    this.owner.scrollY -= ScrollScreen.rowHeight;
                    if (this.owner.scrollY + this.lastY + nextEntry.y + ScrollScreen.rowHeight < this.owner.area.y + this.owner.area.height
                            && this.index < this.entries.size() - 1) {
                        ++this.index;
                        result = true;
                    }
                }
            } else {
                // On the last entry, keeps scrolling while its bottom is still below the area.
                // Once it fits, focus passes to the owner's next item.
                final Entry lastEntry = (Entry) this.entries.elementAt(this.index);
                if (this.owner.scrollY + this.lastY + lastEntry.y + lastEntry.height > this.owner.area.y + this.owner.area.height) {
                    this.owner.scrollY -= ScrollScreen.rowHeight;
                } else {
                    this.owner.selectNext();
                }
            }
        } else if (keyCode == KeyCodes.keyUp) {
            if (this.index > 0) {
                Entry prevEntry = (Entry) this.entries.elementAt(this.index - 1);
                // The previous entry's top is at or above the area top, so the content scrolls
                // down a row, and the cursor moves only once the entry's top is inside the area.
                if (this.owner.scrollY + this.lastY + prevEntry.y <= this.owner.area.y) {
                    this.owner.scrollY += ScrollScreen.rowHeight;
                    if (this.owner.scrollY + this.lastY + prevEntry.y > this.owner.area.y) {
                        if (!checkOnly) {
                            --this.index;
                        }
                        result = true;
                    }
                } else {
                    --this.index;
                    result = true;
                }
            } else if (this.owner.scrollY + this.lastY < this.owner.area.y) {
                final Entry firstEntry = (Entry) this.entries.elementAt(0);
                int extraY = 0;
                if (this.owner.scrollY + this.lastY < 0) {
                    extraY -= this.owner.scrollY + this.lastY;
                    extraY += this.owner.area.y;
                } else {
                    extraY -= this.owner.scrollY + this.lastY;
                    extraY += this.owner.area.y;
                }
                this.owner.scrollY += extraY;
            } else {
                // The item is fully in view at its first entry, so focus moves to the owner's
                // previous item.
                this.owner.selectPrevious();
            }
        }
        return result;
    }

    /**
     * index is this item's position on the owner. The cursor is drawn only when it equals
     * owner.focusIndex.
     */
    public final void paint(Graphics g, final int index) {
        int cornerRadius = 0;
        // Screen y of the item's top; each entry is drawn at this value plus its own y offset.
        final int yStart = this.lastY + this.owner.scrollY;
        Image checkboxImg = BaseScreen.checkboxImage;
        final Image radioImg = BaseScreen.radioImage;
        if (!this.scrolling) {
            final char[] chars = this.label.toCharArray();
            this.owner.titleLayout.setFontStyle(FormLayout.leftButton.size, 1, FormLayout.leftButton.padding);
            this.owner.titleLayout.setLayout(chars, this.textLines, this.rowCount);
            // The right edge leaves room for the scroll bar plus 2 pixels, matching the width that
            // layoutEntry wrapped with.
            this.owner.titleLayout.setBounds(this.owner.area.x, yStart, this.owner.area.width - FormLayout.menuScroll.barWidth - 2, yStart + this.itemHeight + this.owner.titleLayout.getLineAdvance());
            this.owner.titleLayout.paint(g);
            this.owner.titleLayout.setFontStyle(FormLayout.leftButton.size, FormLayout.leftButton.style, FormLayout.leftButton.padding);
        }
        if (this.selectType == 1) {
            // Radio lists round their boxes by ScrollScreen.spare; check boxes keep square corners
            // with a radius of 0.
            cornerRadius = ScrollScreen.spare;
        }
        for (int i = 0; i < this.getEntryCount(); ++i) {
            final Entry entry = (Entry) this.entries.elementAt(i);
            final char[] entryChars = entry.text.toCharArray();
            final int entryY = yStart + entry.y;
            int txtX = FormLayout.headerPanel.x;
            if (this.scrolling && i == 0) {
                txtX = this.owner.area.x + ScrollScreen.rowHeight;
                this.owner.titleLayout.setFontStyle(FormLayout.leftButton.size, 1, FormLayout.leftButton.padding);
                this.owner.titleLayout.setLayout(entryChars, (Vector) this.entryLines.elementAt(i), entry.lines);
                this.owner.titleLayout.setBounds(txtX, entryY, this.owner.area.width - FormLayout.menuScroll.barWidth - 2, entryY + entry.height);
            } else {
                this.owner.titleLayout.setLayout(entryChars, (Vector) this.entryLines.elementAt(i), entry.lines);
                this.owner.titleLayout.setBounds(txtX, entryY, this.owner.area.width - FormLayout.menuScroll.barWidth - 2, entryY + entry.height);
            }
            this.owner.titleLayout.paint(g);
            this.owner.titleLayout.setFontStyle(FormLayout.leftButton.size, FormLayout.leftButton.style, FormLayout.leftButton.padding);
            // Draws columns of radioImg, each rowHeight wide. The column at offset rowHeight is
            // drawn under the cursor, the one at 0 is the normal box, and the one at twice
            // rowHeight is the selected mark, layered in that order.
            if (this.selectType == 1 && radioImg != null) {
                if (i == this.index && index == this.owner.focusIndex) {
                    g.drawRegion(radioImg, ScrollScreen.rowHeight, 0, ScrollScreen.rowHeight, radioImg.getHeight(), 0, ScrollScreen.rowGap, entryY, 0);
                }
                g.setColor(16777215);
                if (this.scrolling && i == 0) {
                    g.fillRoundRect(this.owner.area.x + 2, entryY + 2, ScrollScreen.rowHeight - 2, ScrollScreen.rowHeight - 2, cornerRadius, cornerRadius);
                } else {
                    g.drawRegion(radioImg, 0, 0, ScrollScreen.rowHeight, radioImg.getHeight(), 0, ScrollScreen.rowGap, entryY, 0);
                }
                if (this.selections.elementAt(i) == "1") {
                    g.drawRegion(radioImg, ScrollScreen.rowHeight * 2, 0, ScrollScreen.rowHeight, radioImg.getHeight(), 0, ScrollScreen.rowGap, entryY, 0);
                }
            } else {
                // Check box: a filled colored square, then a white inner square inset by 2 for the
                // cursor entry and by 1 otherwise, which gives the cursor a thicker border.
                g.setColor(-2479058);
                g.fillRoundRect(ScrollScreen.rowGap, entryY, ScrollScreen.rowHeight, ScrollScreen.rowHeight, cornerRadius, cornerRadius);
                g.setColor(16777215);
                if (this.scrolling && i == 0) {
                    g.fillRoundRect(this.owner.area.x + 1, entryY, ScrollScreen.rowHeight, ScrollScreen.rowHeight, cornerRadius, cornerRadius);
                } else if (i == this.index && index == this.owner.focusIndex) {
                    g.fillRoundRect(ScrollScreen.rowGap + 2, entryY + 2, ScrollScreen.rowHeight - 4, ScrollScreen.rowHeight - 4, cornerRadius, cornerRadius);
                } else {
                    g.fillRoundRect(ScrollScreen.rowGap + 1, entryY + 1, ScrollScreen.rowHeight - 2, ScrollScreen.rowHeight - 2, cornerRadius, cornerRadius);
                }
                if (this.selections.elementAt(i) == "1") {
                    // Anchor 3 is HCENTER and VCENTER together, so the check image is centered on
                    // the box.
                    g.drawRegion(checkboxImg, 0, 0, checkboxImg.getWidth(), checkboxImg.getHeight(), 0, ScrollScreen.rowGap + (ScrollScreen.rowHeight >> 1), entryY + (ScrollScreen.rowHeight >> 1), 3);
                }
            }
            // Stops after the first entry whose top lies past the area bottom; that entry has
            // already been drawn.
            if (entryY > this.owner.area.y + this.owner.area.height) {
                break;
            }
        }
    }

    /**
     * Wraps an entry at the same width paint uses, so the stored lines and line count match the
     * drawing. Returns and stores the entry's height.
     */
    private int layoutEntry(final Entry entry) {
        this.owner.titleLayout.setBounds(FormLayout.headerPanel.x, this.owner.area.y, this.owner.area.width - FormLayout.menuScroll.barWidth - 2, this.owner.area.height);
        final char[] chars = entry.text.toCharArray();
        this.owner.titleLayout.setFontStyle(FormLayout.leftButton.size, FormLayout.leftButton.style, FormLayout.leftButton.padding);
        final Vector lines = this.owner.titleLayout.setTextLines(chars, chars.length);
        this.entryLines.addElement(lines);
        entry.lines = this.owner.titleLayout.lineCount;
        entry.height = this.owner.titleLayout.lineCount * this.owner.titleLayout.getLineAdvance();
        return entry.height;
    }
}
