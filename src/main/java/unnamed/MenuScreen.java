/*
 * Provides the base for a phone screen that draws a title bar, a three-slot soft-key bar, and
 * either the subclass's body or a pop-up options list, and routes key codes between that list and
 * the subclass. assignItem and removeItem place commands into the right, centre and left soft-key
 * slots and keep any others in items, sorted by height; once items holds two or more, the left key
 * becomes an "Options" entry that opens the pop-up. handleCommand moves through the pop-up and its
 * nested children, using indexStack and depth, and reports a chosen element through
 * finishSelection to listener. Keys it does not consume go to onUnhandledCommand. flushScreen
 * repaints through paintFrame under two locks and then pushes the shared graphics to the display.
 * The static drawing helpers take their geometry and styles from FormLayout.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MenuScreen implements FormLayout {

    /**
     * Shared by every screen as the full-screen bounds: fillStripes restores its clip to them, and
     * drawItemList and paintSoftkeys size against screenWidth.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * flushScreen paints nothing while this is false; setShown resets the menu state whenever it
     * changes.
     */
    public boolean shown = false;
    /**
     * Static, and reassigned by each constructor from MainCanvas.getInstance(), so all screens
     * flush through the same canvas.
     */
    public static MainCanvas display;
    /**
     * The display's shared Graphics; every instance drawing helper draws here, while drawText and
     * drawBoxOn draw on whatever Graphics they are given.
     */
    public Graphics graphics;
    public TextRenderer textRenderer;
    /**
     * Receives the element chosen in finishSelection; while it is null, selections only reset the
     * menu state.
     */
    public CommandResultListener listener;
    public String title;
    public Image titleImage;
    /**
     * Holds commands not placed in a soft-key slot, kept in ascending height order. addOption and
     * removePendingItem never leave exactly one entry here, because a lone entry moves to
     * softKeyLeft.
     */
    public Vector items;
    public Element softKeyRight;
    public Element softKeyCenter;
    public Element softKeyLeft;
    private static String optionsLabel = "Options";
    private static String selectLabel = "Select";
    private static String cancelLabel = "Cancel";
    private static String unselectLabel = "Unselect";
    private static String editLabel = "Edit";
    public static Element selectItem = new Element(selectLabel, null, null, 4, 0);
    public static Image panelImage;
    public static Image cursorImage;
    public static Image gaugeImage;
    public static Image gaugeSliderImage;
    public static Image checkboxImage;
    public static Image radioImage;
    /**
     * True while the pop-up list is open. paintFrame draws the list instead of paintContent,
     * dispatchCommand routes keys to handleCommand, and the soft keys read Select and Cancel.
     */
    public boolean inSubmenu = false;
    /**
     * Index of the highlighted entry and the first visible row in the level currently open;
     * drawItemList recomputes scrollOffset from the selection on every paint.
     */
    public int selectedIndex;
    public int scrollOffset;
    /**
     * The list level being shown; it is null until paintFrame or the back step in handleCommand
     * points it at items, and keyRight swaps it for a child list.
     */
    public Vector currentItems;
    /**
     * Gates paintSoftkeys; paintFrame clears it together with titleDirty after each frame.
     */
    public boolean needsRedraw = false;
    public boolean titleDirty = false;
    /**
     * indexStack[k] saves the selected index of level k when keyRight descends, and depth counts
     * the saved levels, so ten slots bound how deep the menus can nest.
     */
    public int[] indexStack = new int[10];
    public int depth = 0;
    /**
     * When true, handleCommand hands every key except the two soft keys straight to
     * onUnhandledCommand unless the pop-up is open.
     */
    public boolean handlesKeysDirectly;
    /**
     * A cache that ensureMemory clears when free memory stays low after a collection.
     */
    public static ImageCache memoryMonitor;
    public boolean pendingRepaint;

    static {
        new Element(unselectLabel, null, null, 4, 0);
        new Element(editLabel, null, null, 4, 0);
    }

    /**
     * setTitle runs before anything is drawn, so the first flush paints the title; the item vector
     * starts with one slot and grows by one at a time.
     */
    public MenuScreen(final String s) {
        this.setTitle(s);
        display = MainCanvas.getInstance();
        this.graphics = display.getSharedGraphics();
        this.textRenderer = TextRenderer.create();
        this.items = new Vector(1, 1);
    }

    /**
     * Marks the title dirty, so the next paintFrame redraws the title bar, provided the pop-up is
     * closed.
     */
    public final void setTitle(final String s) {
        this.title = s;
        this.titleDirty = true;
    }

    /**
     * When titleImage is non-null, paintFrame draws it centred in the title bar instead of the
     * text.
     */
    public final void setTitleIcon(final String title, final Image titleImage) {
        this.title = title;
        this.titleImage = titleImage;
        this.titleDirty = true;
    }

    /**
     * Resets the menu to its closed root level and marks the title and soft keys for repainting,
     * so a screen shown again never reopens at a nested level.
     */
    public final void setShown(final boolean shown) {
        this.shown = shown;
        this.inSubmenu = false;
        this.titleDirty = true;
        this.needsRedraw = true;
        this.currentItems = null;
        this.depth = 0;
    }

    /**
     * notifyShown and notifyHidden forward to the overridable onShown and onHidden hooks, which do
     * nothing here.
     */
    public final void notifyShown() {

        this.onShown();
    }

    public final void notifyHidden() {
        this.onHidden();
    }

    /**
     * Opens or closes the pop-up and repaints at once. Marking the title dirty means that closing
     * redraws the title bar the list may have covered.
     */
    private void onToggle(final boolean subMenu) {
        this.inSubmenu = subMenu;
        this.titleDirty = true;
        this.needsRedraw = true;
        this.flushScreen();
    }

    /**
     * Keys are processed here when the screen does not handle keys itself, when the key is either
     * soft key, or when the pop-up is open; every other key goes to onUnhandledCommand.
     */
    public final void handleCommand(final int n) {
        if (!this.handlesKeysDirectly || n == KeyCodes.keySoftRight || n == KeyCodes.keySoftLeft || this.inSubmenu) {
            // In the pop-up, the right soft key at a nested level behaves like keyLeft and steps
            // up one level. At the root it closes the list without reporting, since
            // finishSelection(null) only resets state. With the pop-up closed, it reports
            // softKeyRight.
            if (n == KeyCodes.keySoftRight) {
                if (this.inSubmenu) {
                    if (this.depth > 0) {
                        this.handleCommand(KeyCodes.keyLeft);
                        return;
                    }
                    this.finishSelection(null);
                    this.onToggle(false);
                } else {
                    this.finishSelection(this.softKeyRight);
                }
            } else if (n == KeyCodes.keyFire || n == KeyCodes.keyAction) {
                if (this.inSubmenu) {
                    if (((Element) this.currentItems.elementAt(this.selectedIndex)).children != null) {
                        this.handleCommand(KeyCodes.keyRight);
                    } else {
                        this.onToggle(false);
                        this.finishSelection((Element) this.currentItems.elementAt(this.selectedIndex));
                    }
                } else {
                    this.onUnhandledCommand(n);
                }
            } else if (n == KeyCodes.keySoftLeft) {
                if (this.inSubmenu) {
                    if (((Element) this.currentItems.elementAt(this.selectedIndex)).children != null) {
                        this.handleCommand(KeyCodes.keyRight);
                    } else {
                        this.onToggle(false);
                        this.finishSelection((Element) this.currentItems.elementAt(this.selectedIndex));
                    }
                } else if ((this.items.size() >= 2 && !this.inSubmenu) || this.items.size() == 1) {
                    this.fillStripes(-1879048193, 0, 0, screenWidth, screenHeight);
                    this.onToggle(true);
                } else {
                    this.finishSelection(this.softKeyLeft);
                }
            } else if (this.inSubmenu) {
                // n2 is the number of 25-pixel rows that fit the sidebar; a height of 100 gives 4
                // rows.
                final int size = this.currentItems.size();
                final int n2 = FormLayout.sidebar.height / 25;
                // keyDown wraps from the last entry to the first. With 6 entries and 4 rows,
                // moving from 3 to 4 with scrollOffset 0 gives 4 >= 0+4, so scrollOffset becomes
                // 1; moving down from 5 returns to 0 with scrollOffset 0.
                if (n == KeyCodes.keyDown) {
                    if (this.selectedIndex == size - 1) {
                        this.selectedIndex = 0;
                        this.scrollOffset = 0;
                    } else if (this.selectedIndex < size - 1) {
                        ++this.selectedIndex;
                    }
                    if (this.selectedIndex >= this.scrollOffset + n2) {
                        ++this.scrollOffset;
                    }
                } else if (n == KeyCodes.keyRight) {
                    // Saves the current index at the present depth before swapping in the child
                    // list, so keyLeft can rebuild the path; an entry without children ignores the
                    // key.
                    if (((Element) this.currentItems.elementAt(this.selectedIndex)).children != null) {
                        this.indexStack[this.depth++] = this.selectedIndex;
                        this.currentItems = ((Element) this.currentItems.elementAt(this.selectedIndex)).children;
                        this.selectedIndex = 0;
                        this.scrollOffset = 0;
                    }
                } else if (n == KeyCodes.keyLeft) {
                    // Steps back one level by repainting from scratch under the same lock as
                    // flushScreen. The underlying frame is drawn with inSubmenu briefly false, so
                    // paintFrame paints the title and paintContent rather than the list; at depth
                    // 0 the key does nothing.
                    synchronized ("Eterno") {
                        if (this.depth == 0) {
                            return;
                        }
                        this.inSubmenu = false;
                        this.paintFrame();
                        // Overlays the band from footerBar.y down to bodyArea.height above the
                        // bottom of the screen, leaving the soft-key bar untouched.
                        this.fillStripes(-2130706433, 0, FormLayout.footerBar.y, screenWidth, screenHeight - FormLayout.bodyArea.height - FormLayout.footerBar.y);
                        this.inSubmenu = true;
                        this.currentItems = this.items;
                        if (this.depth > 0) {
                            --this.depth;
                        }
                        // Redraws each remaining level from the root down. For example, going from
                        // depth 2 to 1 draws items at indexStack[0], then switches to that entry's
                        // children and draws them at indexStack[1]. currentItems and selectedIndex
                        // end at the new innermost level.
                        this.focusIndex(this.indexStack[0]);
                        this.drawItemList(this.currentItems, this.indexStack[0], FormLayout.sidebar);
                        for (int i = 1; i <= this.depth; ++i) {
                            this.currentItems = ((Element) this.currentItems.elementAt(this.indexStack[i - 1])).children;
                            this.focusIndex(this.indexStack[i]);
                            this.drawItemList(this.currentItems, this.indexStack[i], FormLayout.sidebar);
                        }
                        this.needsRedraw = true;
                    }
                } else if (n == KeyCodes.keyUp) {
                    // keyUp wraps from the first entry to the last and scrolls so the last entry
                    // sits on the bottom row: with 6 entries and 4 rows it selects 5 with
                    // scrollOffset 2.
                    if (this.selectedIndex == 0) {
                        this.selectedIndex = size - 1;
                        if (size <= n2) {
                            this.scrollOffset = 0;
                        } else {
                            this.scrollOffset = size - n2;
                        }
                    } else if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    }
                    if (this.scrollOffset > this.selectedIndex) {
                        --this.scrollOffset;
                    }
                } else {
                    this.onUnhandledCommand(n);
                }
                // Every key that reaches this branch repaints, including keys passed on to
                // onUnhandledCommand.
                this.flushScreen();
            } else {
                this.onUnhandledCommand(n);
            }
            return;
        }
        this.onUnhandledCommand(n);
    }

    /**
     * While the pop-up is open, every key goes through handleCommand; otherwise the subclass gets
     * it first through onRootCommand.
     */
    public final void dispatchCommand(final int n) {
        if (this.inSubmenu) {
            this.handleCommand(n);
        } else {
            this.onRootCommand(n);
        }
    }

    /**
     * Fills the rectangle at (n2, n3), n4 wide and n5 tall, with ARGB colour n using 60 bands of
     * height ceil(n5/60), so the buffer only needs one band of pixels. For n5 = 320 the bands are
     * 6 pixels high, and from j = 54 onward the height clamps to 0. The clip is reset to the full
     * screen afterwards, replacing any clip the caller had.
     */
    public final void fillStripes(final int n, final int n2, final int n3, final int n4, final int n5) {
        this.graphics.setClip(n2, n3, n4, n5);
        final int[] array = new int[n4 * (((n5 + 59) / 60<<1) / 2)];
        for (int i = 0; i < array.length; ++i) {
            array[i] = n;
        }
        // Each step draws two adjacent bands, so 30 steps give 60 bands. A band that runs past the
        // bottom edge is cut to the area, as drawRGB may ignore the clip (MicroEmulator throws).
        for (int j = 0; j < 60; j += 2) {
            this.graphics.drawRGB(array, 0, n4, n2, n3 + j * ((n5 + 59) / 60), n4, Math.max(0, Math.min((n5 + 59) / 60, n5 - j * ((n5 + 59) / 60))), true);
            this.graphics.drawRGB(array, 0, n4, n2, n3 + (j + 1) * ((n5 + 59) / 60), n4, Math.max(0, Math.min((n5 + 59) / 60, n5 - (j + 1) * ((n5 + 59) / 60))), true);
        }
        this.graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void drawBox(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9, final boolean b, final int n10) {
        drawBoxOn(this.graphics, n, n2, n3, n4, n5, n6, n7, n8, n9, b, n10);
    }

    /**
     * Draws a box at (n, n2) of size n3 by n4 with corner arc n5, where 0 gives square corners.
     * When n6 is non-zero, the whole box is filled with color and the inner fill is inset by
     * border width n8. When b is set, the inner fill uses color2, and a non-zero n9 repaints its
     * top half. For 100x20 with border 1, the inner fill is 98x18 at (1,1) and the top band is
     * 98x9.
     */
    public static void drawBoxOn(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int color, final int n8, final int color2, final boolean b, final int n9) {
        int n10 = 0;
        if (n6 != 0) {
            graphics.setColor(color);
            if (n5 == 0) {
                graphics.fillRect(n, n2, n3, n4);
            } else {
                graphics.fillRoundRect(n, n2, n3, n4, n5, n5);
            }
            n10 = n8;
        }
        if (b) {
            graphics.setColor(color2);
            if (n5 == 0) {
                graphics.fillRect(n + n10, n2 + n10, n3 - (n10<<1), n4 - (n10<<1));
            } else {
                graphics.fillRoundRect(n + n10, n2 + n10, n3 - (n10<<1), n4 - (n10<<1), n5, n5);
            }
            if (n9 != 0) {
                graphics.setColor(n9);
                if (n5 == 0) {
                    graphics.fillRect(n + n10, n2 + n10, n3 - (n10<<1), (n4 >> 1) - n10);
                } else {
                    graphics.fillRoundRect(n + n10, n2 + n10, n3 - (n10<<1), (n4 >> 1) - n10, n5, n5);
                }
            }
        }
    }

    /**
     * The same box without the top-half colour, since n9 is passed as 0.
     */
    public final void drawBoxOnPlain(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9, final boolean b) {
        drawBoxOn(graphics, n, n2, n3, n4, n5, n6, n7, n8, n9, b, 0);
    }

    public final void drawBoxPlain(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9, final boolean b) {
        this.drawBoxOnPlain(this.graphics, n, n2, n3, n4, n5, n6, n7, n8, n9, b);
    }

    /**
     * Draws the track line centred in the bar column at the right edge of area, then the filled
     * and outlined thumb. With barWidth 6 and lineWidth 2, the track starts 4 pixels in from the
     * right edge. barY and the heights come from the caller, as drawItemList sets them.
     */
    public final void drawScrollBar(final Area area, final ScrollBar scrollBar) {
        this.graphics.setColor(scrollBar.lineColor);
        this.graphics.fillRect(area.x + area.width - scrollBar.barWidth + (scrollBar.barWidth - scrollBar.lineWidth>>1), area.y, scrollBar.lineWidth, scrollBar.lineHeight);
        this.graphics.setColor(scrollBar.barColor);
        this.graphics.fillRect(area.x + area.width - scrollBar.barWidth, scrollBar.barY, scrollBar.barWidth, scrollBar.barHeight);
        this.graphics.setColor(scrollBar.lineColor);
        this.graphics.drawRect(area.x + area.width - scrollBar.barWidth, scrollBar.barY, scrollBar.barWidth - 1, scrollBar.barHeight - 1);
    }

    /**
     * Draws the first n characters at (n2, n3) using the TextRenderer when n4 is 1 or a platform
     * Font when n4 is 0; any other value draws nothing, as does n = 0. height is either a Font
     * size constant or a pixel height, n6 is the colour, n7 the width limit, n8 == 4 asks for an
     * ellipsis, and n9 is the anchor.
     */
    public final void drawText(final Graphics graphics, String substring, int n, int n2, int n3, final int n4, int height, final int n5, final int n6, final int n7, final int n8, int n9) {
        // A vertically centred anchor becomes a top anchor with y moved up by half the line height
        if ((n9 & 0x2) != 0x0) {
            // SMALL, MEDIUM and LARGE are the Font size constants 8, 0 and 16, so for those the
            // real line height comes from the Font; any other value is taken as the height in
            // pixels.
            n3 -= ((height == 8 || height == 0 || height == 16) ? Font.getFont(0, n5, height).getHeight() : height) / 2;
            // The horizontal anchor bit is kept and TOP (0x10) is added in place of VCENTER.
            int anchor;
            if ((n9 & 0x4) != 0x0) {
                anchor = 4;
            } else if ((n9 & 0x1) != 0x0) {
                anchor = 1;
            } else if ((n9 & 0x8) != 0x0) {
                anchor = 8;
            } else {
                anchor = 0;
            }
            anchor |= 0x10;
            if ((n9 & 0x40) != 0x0) {
                anchor |= 0x40;
            } else if ((n9 & 0x20) != 0x0) {
                anchor |= 0x20;
            }
            n9 = anchor;
        }
        if (n == 0) {
            return;
        }
        if (n4 == 1) {
            this.textRenderer.setStyle(height, n5, n6);
            char[] charArray = substring.toCharArray();
            // n becomes the number of characters that fit. If the text was cut and n8 is 4, the
            // last visible character becomes an ellipsis, so "Settings" cut to 5 characters draws
            // as "Sett…".
            if ((n = this.textRenderer.fitText(charArray, 0, n, n7, true, true)) > 0 && n < charArray.length && n8 == 4) {
                charArray[n - 1] = '\u2026';
            }
            this.textRenderer.draw(graphics, charArray, 0, n, n2, n3, n9);
        } else if (n4 == 0) {
            final Font font = Font.getFont(0, n5, height);
            graphics.setFont(font);
            graphics.setColor(n6);
            final char[] charArray2 = substring.toCharArray();
            // The font path measures the whole string from index 0 with truncation on, so
            // measureFit may already have written ellipses into the array; the count passed in
            // only matters for the zero check above.
            if ((n = measureFit(charArray2, font, n7, 0, true, false)) > 0 && n < charArray2.length && n8 == 4) {
                charArray2[n - 1] = '\u2026';
            }
            final String s = new String(charArray2);
            graphics.drawSubstring(s, 0, n, n2, n3, n9);
        }
    }

    /**
     * Maps the long argument list onto drawText: n2 is the count, n3 and n4 the position, n5 the
     * face, n6 the size, n7 the style, n8 the colour, n10 the width limit, n11 the ellipsis mode
     * and n12 the anchor.
     */
    public final void drawTextOn(final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9, final int n10, final int n11, final int n12) {
        this.drawText(this.graphics, s, n2, n3, n4, n5, n6, n7, n8, n10, n11, n12);
    }

    /**
     * Draws s as lines no wider than n7 starting at (n, n2), where n3 is the face, n4 the style,
     * n5 the size, n6 the colour and n8 the anchor. Each pass draws the characters that fit from i
     * and then advances n9, the line index, so line k sits at n2 plus k line heights plus 2.
     */
    public final void drawWrappedText(final String s, int n, int n2, final int n3, final int n4, int n5, final int n6, final int n7, final int n8) {
        int i = 0;
        final char[] charArray = s.toCharArray();
        int n9 = 0;
        while (i < s.length()) {
            if (charArray[i] != '\n' && charArray[i] != '\r') {
                int fitText;
                if (n3 == 1) {
                    this.textRenderer.setStyle(n5, n4, n6);
                    // In the TextRenderer path, n5 itself is used as the line height.
                    fitText = this.textRenderer.fitText(charArray, i, charArray.length - i, n7, false, false);
                    this.textRenderer.draw(this.graphics, charArray, i, fitText, n, n2 + (n5 * n9) + 2, n8);
                } else {
                    final Font font = Font.getFont(0, n4, n5);
                    fitText = measureFit(charArray, font, n7, i, false, true);
                    final String s2 = new String(charArray);
                    this.graphics.setColor(n6);
                    int n10 = n8;
                    int n11 = n2;
                    // This is the same centre-to-top anchor rewrite as in drawText. It moves a
                    // copy of n2, so every line gets the same shift.
                    if ((n8 & 0x2) != 0x0) {
                        n11 -= ((n5 == 8 || n5 == 0 || n5 == 16) ? font.getHeight() : n5) / 2;
                        if ((n8 & 0x4) != 0x0) {
                            n10 = 4;
                        } else if ((n8 & 0x1) != 0x0) {
                            n10 = 1;
                        } else if ((n8 & 0x8) != 0x0) {
                            n10 = 8;
                        } else {
                            n10 = 0;
                        }
                        n10 |= 0x10;
                        if ((n8 & 0x40) != 0x0) {
                            n10 |= 0x40;
                        } else if ((n8 & 0x20) != 0x0) {
                            n10 |= 0x20;
                        }
                    }
                    this.graphics.drawSubstring(s2, i, fitText, n, n11 + (font.getHeight() * n9) + 2, n10);
                }
                i += fitText;
            } else {
                // Skipping a break character cancels the ++n9 below, so the break itself never
                // uses up a line.
                ++i;
                --n9;
            }
            ++n9;
        }
    }

    /**
     * Returns how many characters from n2 fit in n pixels. Widths are measured only at spaces,
     * line breaks and the last character, so words are counted without a call each. The loop stops
     * at a line break, or at the first measured point past n, so the count can include a whole
     * word that overflows.
     */
    public static int measureFit(final char[] array, final Font font, final int n, final int n2, boolean b, final boolean b2) {
        int stringWidth = 0;
        int i = 0;
        for (int pos = n2; pos < array.length
                && ((array[pos] != ' '
                && array[pos] != '\n'
                && array[pos] != '\r'
                && pos + 1 < array.length)
                || (stringWidth =
                font.charsWidth(array, n2, pos + 1 - n2)) <= n
                && array[pos] != '\n' && array[pos] != '\r'); ++pos) {
            ++i;
        }
        // Truncation writes an ellipsis over the last counted character and shrinks the count
        // until the width fits. For "hello world" cut at 10, "hello wor…" is tried first. This
        // modifies the caller's array.
        if (b && stringWidth > n && n2 + i > 0 && n2 + i < array.length) {
            while (true) {
                array[n2 + i - 1] = '\u2026';
                if ((stringWidth = font.charsWidth(array, n2, i)) <= n) {
                    break;
                }
                --i;
            }
        }
        // Wrapping backs up to the last space whose preceding text fits. If "hello world" only
        // fits up to "hello wo", the count becomes 5, and the next line starts at the space. When
        // no space works, it falls back to truncation with an ellipsis.
        if (b2 && stringWidth > n) {
            for (int j = n2 + i; j > n2; --j) {
                if (array[j] == ' ' && (stringWidth = font.charsWidth(array, n2, j - n2)) <= n) {
                    i = j - n2;
                    break;
                }
            }
            if (stringWidth > n) {
                i = measureFit(array, font, n, n2, true, false);
            }
            return i;
        }
        return i;
    }

    /**
     * Does nothing while the screen is not shown; otherwise flushGraphics pushes the frame drawn
     * into the shared graphics to the display.
     */
    public final void flushScreen() {
        // This locks the same interned string literal that the submenu back-navigation uses, so
        // painting and that redraw never overlap. The screen is locked first, in the order its
        // synchronized key handling takes the two locks: a screen flushed from a network thread
        // would otherwise hold the literal while its synchronized paintContent waits for a key.
        synchronized (this) {
        synchronized ("Eterno") {
            if (this.shown) {
                this.paintFrame();
                display.flushGraphics();
            }
        }
        }
    }

    /**
     * Paints one frame: the title bar when it is dirty, the pop-up is closed and there is a
     * non-empty title or an image, then the soft keys, then the list or the subclass body.
     * Clearing both flags at the end limits the title and soft-key repaint to frames that marked
     * them.
     */
    private void paintFrame() {
        if (this.titleDirty && !this.inSubmenu && ((this.title != null && !this.title.equals("")) || this.titleImage != null)) {
            String title = this.title;
            // Screens other than dialogs also repaint the soft-key bar whenever the title bar is
            // redrawn.
            if (!(this instanceof DialogScreen)) {
                this.needsRedraw = true;
            }
            if (FormLayout.titleBar.filled) {
                this.drawBoxPlain(FormLayout.titleBar.x, FormLayout.titleBar.y, FormLayout.titleBar.width, FormLayout.titleBar.height, FormLayout.titleBar.radius, FormLayout.titleBar.outlined, FormLayout.titleBar.outlineColor, FormLayout.titleBar.borderWidth, FormLayout.titleBar.fillColor, FormLayout.titleBar.filled);
            } else {
                this.drawPanel(FormLayout.titleBar.x, FormLayout.titleBar.y, FormLayout.titleBar.width, FormLayout.titleBar.height);
            }
            if (this.titleImage != null) {
                // Anchor 3 is HCENTER|VCENTER, which centres the image at (screenWidth/2,
                // titleBar.height/2).
                this.graphics.drawRegion(this.titleImage, 0, 0, this.titleImage.getWidth(), this.titleImage.getHeight(), 0, screenWidth / 2, FormLayout.titleBar.height / 2, 3);
            } else {
                this.graphics.setColor(13421772);
                this.graphics.fillRect(FormLayout.titleBar.x, FormLayout.titleBar.y + FormLayout.titleBar.height - 1, FormLayout.titleBar.width, 1);
                // Only reached with a non-empty title, because the outer test needs either text or
                // an image; anchor 6 is LEFT|VCENTER, which drawText rewrites to a top anchor.
                this.drawTextOn(title, 0, title.length(), FormLayout.titleBar.x + FormLayout.iconBack.x, FormLayout.titleBar.y + FormLayout.titleBar.height / 2, FormLayout.iconBack.face, FormLayout.iconBack.size, FormLayout.iconBack.style, FormLayout.iconBack.padding, FormLayout.iconBack.spacing, FormLayout.iconBack.lineGap, FormLayout.iconBack.extra, 6);
            }
        }
        this.paintSoftkeys();
        if (this.inSubmenu) {
            if (this.currentItems == null) {
                this.currentItems = this.items;
            }
            this.drawItemList(this.currentItems, this.selectedIndex, FormLayout.sidebar);
        } else {
            this.paintContent();
        }
        this.titleDirty = false;
        this.needsRedraw = false;
    }

    /**
     * Draws the screen body whenever the pop-up is closed.
     */
    public abstract void paintContent();

    /**
     * Receives keys that the menu logic does not consume.
     */
    public abstract void onUnhandledCommand(final int p0);

    /**
     * Receives every key while no pop-up is open, through dispatchCommand.
     */
    public abstract void onRootCommand(final int p0);

    public void onShown() {
    }

    public void onHidden() {
    }

    /**
     * Draws vector as a pop-up of 25-pixel rows placed above area.y, with selectedIndex
     * highlighted. The first loop finds the widest name, n3, and the widest label, n5, to size the
     * pop-up. Each nesting level shifts it 10 pixels right and up.
     */
    public final void drawItemList(final Vector vector, final int selectedIndex, final Area area) {
        final int rows = area.height / 25;
        final int n2 = vector.size();
        final int n = n2 > rows ? rows : n2;
        int n3 = 0;
        int n5 = 0;
        this.textRenderer.setStyle(FormLayout.iconHome.size, FormLayout.iconHome.style, FormLayout.iconHome.padding);
        for (int i = 0; i < vector.size(); ++i) {
            final Element element = (Element) vector.elementAt(i);
            final String sourceText = element.name;
            final String text = element.label;
            int n4 = 0;
            int n7;
            if (FormLayout.iconHome.face == 1) {
                n7 = this.textRenderer.measureWidth(sourceText.toCharArray(), 0, sourceText.length());
                if (text != null) {
                    n4 = this.textRenderer.measureWidth(text.toCharArray(), 0, text.length());
                }
            } else {
                n7 = Font.getFont(0, FormLayout.iconHome.style, FormLayout.iconHome.size).charsWidth(sourceText.toCharArray(), 0, sourceText.length());
                if (text != null) {
                    n4 = Font.getFont(0, FormLayout.iconMenu.style, FormLayout.iconMenu.size).charsWidth(text.toCharArray(), 0, text.length());
                }
            }
            if (n7 > n3) {
                n3 = n7;
            }
            if (n4 > n5) {
                n5 = n4;
            }
        }
        // Width is the widest name plus the widest label plus 25 pixels of padding, but no less
        // than area.width. For example, names of 60 and labels of 20 give 95, which rises to 120
        // for a 120-wide area; above screenWidth - 10 it is cut back, with 10 more removed per
        // depth.
        int n10 = n3 + 10 + 5 + n5 + 10;
        if (n10 < area.width) {
            n10 = area.width;
        }
        if (n10 > screenWidth - 10) {
            n10 = screenWidth - 10 - 10 * this.depth;
        }
        final Area popup = new Area(area.x + this.depth * 10, area.y - n * 25 - 1 - this.depth * 10, n10, n * 25, area.radius, area.outlined, area.outlineColor, area.borderWidth, area.fillColor, area.filled);
        if (popup.filled) {
            this.drawBoxPlain(popup.x, popup.y - 1, popup.width, popup.height + 2, popup.radius, popup.outlined, popup.outlineColor, popup.borderWidth, popup.fillColor, popup.filled);
        } else {
            this.drawPanel(popup.x, popup.y, popup.width, popup.height);
        }
        int j = 0;
        // Scrolls only once the selection passes the first page, keeping it on the last visible
        // row: with 4 rows and selectedIndex 5, rows 2 to 5 are shown.
        this.scrollOffset = ((selectedIndex < n) ? 0 : (selectedIndex - n + 1));
        final int n13 = this.scrollOffset + n > n2 ? n2 : this.scrollOffset + n;
        int n14 = this.scrollOffset;
        while (n14 < n13) {
            final Element element = (Element) vector.elementAt(n14);
            String name = element.name;
            final int n12 = j * 25;
            // Writes the row's text y into the shared iconHome and iconMenu styles, centring a
            // line in the 25-pixel row; a baseline anchor moves it down by 70% of the line height.
            FormLayout.iconMenu.y = (FormLayout.iconHome.y = n12 + (25 - FormLayout.iconHome.lineHeight) / 2);
            if ((FormLayout.iconHome.anchor & 0x40) != 0x0) {
                FormLayout.iconMenu.y += FormLayout.iconHome.lineHeight * 70 / 100;
                FormLayout.iconHome.y += FormLayout.iconHome.lineHeight * 70 / 100;
            }
            if (selectedIndex == n14) {
                if (FormLayout.tabBar.filled) {
                    this.drawBox(popup.x + FormLayout.tabBar.x, popup.y + n12 + FormLayout.tabBar.y, popup.width - FormLayout.scrollBar.barWidth - FormLayout.tabBar.width, FormLayout.tabBar.height, FormLayout.tabBar.radius, FormLayout.tabBar.outlined, FormLayout.tabBar.outlineColor, FormLayout.tabBar.borderWidth, FormLayout.tabBar.fillColor, FormLayout.tabBar.filled, FormLayout.tabBar.innerColor);
                } else {
                    // Without a filled tab style, the cursor image is drawn right-aligned and
                    // vertically centred (anchor 10) on the row.
                    this.graphics.drawRegion(cursorImage, 0, 0, popup.width - FormLayout.scrollBar.lineWidth, cursorImage.getHeight(), 0, popup.x + popup.width - FormLayout.scrollBar.lineWidth, popup.y + n12 + 12, 10);
                }
            }
            // Clamps the width limit for names so text starting at the row's inset cannot run past
            // the pop-up's right edge.
            if (n3 + popup.x + FormLayout.iconHome.x + 3 >= n10) {
                n3 = n10 - popup.x - FormLayout.iconHome.x - 3;
            }
            final int padding = FormLayout.iconHome.padding;
            int n16;
            if (selectedIndex == n14) {
                // The selected row uses colour -1, with all colour bits set; other rows use
                // iconHome.padding, which drawText receives as the colour.
                n16 = -1;
            } else {
                n16 = padding;
            }
            this.drawTextOn(name, 0, name.length(), popup.x + FormLayout.iconHome.x, popup.y + FormLayout.iconHome.y, FormLayout.iconHome.face, FormLayout.iconHome.size, FormLayout.iconHome.style, n16, FormLayout.iconHome.spacing, n3, FormLayout.iconHome.extra, FormLayout.iconHome.anchor);
            // The right column shows the entry's icon (anchor 24, TOP|RIGHT), or else its label,
            // or else ">>" when it has children.
            if (element.icon != null) {
                this.graphics.drawImage(element.icon, popup.x + popup.width - FormLayout.iconHome.x, popup.y + n12, 24);
            } else if (element.label != null) {
                final String text = element.label;
                this.drawTextOn(text, 0, text.length(), popup.x + popup.width - FormLayout.iconMenu.x, popup.y + FormLayout.iconMenu.y, FormLayout.iconMenu.face, FormLayout.iconMenu.size, FormLayout.iconMenu.style, n16, FormLayout.iconMenu.spacing, n5, FormLayout.iconMenu.extra, FormLayout.iconMenu.anchor);
            } else if (element.children != null) {
                name = ">>";
                this.drawTextOn(name, 0, name.length(), popup.x + popup.width - FormLayout.iconMenu.x, popup.y + FormLayout.iconMenu.y, FormLayout.iconMenu.face, FormLayout.iconMenu.size, FormLayout.iconMenu.style, n16, FormLayout.iconMenu.spacing, FormLayout.iconMenu.lineGap, FormLayout.iconMenu.extra, FormLayout.iconMenu.anchor);
            }
            ++n14;
            ++j;
        }
        // Shown only for more than one entry. The thumb is (popup.height + 1) / count tall, raised
        // to 4 when under 5, and is placed in proportion to the selection. With 8 entries in a
        // 100-pixel pop-up, the thumb is 12 pixels and selection 3 sits 37 pixels down. These
        // values are written into the shared FormLayout.scrollBar.
        if (n2 > 1) {
            int barHeight;
            int n17;
            if ((n17 = (((barHeight = popup.height) + 1) / n2)) < 5) {
                n17 = 4;
            }
            FormLayout.scrollBar.barHeight = n17;
            FormLayout.scrollBar.lineHeight = n2 * (barHeight + 1) / n2;
            FormLayout.scrollBar.barY = popup.y + selectedIndex * (barHeight + 1) / n2;
            this.drawScrollBar(popup, FormLayout.scrollBar);
        }
    }

    /**
     * Draws the footerBar box, or a panel when the bar is not filled, and places s in it using the
     * iconClose text style; a null s leaves the bar empty.
     */
    public final void drawTitleBar(final String s) {
        if (FormLayout.footerBar.filled) {
            this.drawBoxPlain(FormLayout.footerBar.x, FormLayout.footerBar.y, FormLayout.footerBar.width, FormLayout.footerBar.height, FormLayout.footerBar.radius, FormLayout.footerBar.outlined, FormLayout.footerBar.outlineColor, FormLayout.footerBar.borderWidth, FormLayout.footerBar.fillColor, FormLayout.footerBar.filled);
        } else {
            this.drawPanel(FormLayout.footerBar.x, FormLayout.footerBar.y, FormLayout.footerBar.width, FormLayout.footerBar.height);
        }
        if (s != null) {
            this.drawTextOn(s, 0, s.length(), FormLayout.footerBar.x + FormLayout.iconClose.x, FormLayout.footerBar.y + FormLayout.iconClose.y, FormLayout.iconClose.face, FormLayout.iconClose.size, FormLayout.iconClose.style, FormLayout.iconClose.padding, FormLayout.iconClose.spacing, FormLayout.iconClose.lineGap, FormLayout.iconClose.extra, FormLayout.iconClose.anchor);
        }
    }

    /**
     * Draws area as a filled box or a panel, then places s at the style's offset inside it.
     */
    public final void drawDialog(final String s, final Area area, final TextStyle textLayout2) {
        if (area.filled) {
            this.drawBoxPlain(area.x, area.y, area.width, area.height, area.radius, area.outlined, area.outlineColor, area.borderWidth, area.fillColor, area.filled);
        } else {
            this.drawPanel(area.x, area.y, area.width, area.height);
        }
        if (s != null) {
            this.drawTextOn(s, 0, s.length(), area.x + textLayout2.x, area.y + textLayout2.y, textLayout2.face, textLayout2.size, textLayout2.style, textLayout2.padding, textLayout2.spacing, textLayout2.lineGap, textLayout2.extra, textLayout2.anchor);
        }
    }

    /**
     * Elements whose width is 2, 3, 6 or 7 compete for the right soft key, and the lower height
     * wins. If the right key holds height 5 and a height-3 element arrives, the new one takes the
     * key and the old one moves to items. Other elements go to items. null and elements already in
     * a slot are ignored.
     */
    public void assignItem(final Element element) {
        if (element == null || this.softKeyRight == element || this.softKeyLeft == element || this.softKeyCenter == element) {
            return;
        }
        if (element.width == 2 || element.width == 3 || element.width == 7 || element.width == 6) {
            if (this.softKeyRight == null) {
                this.softKeyRight = element;
                // Taking the empty slot also removes the element from items, in case it was listed
                // there.
                this.removePendingItem(element);
            } else {
                if (element.height < this.softKeyRight.height || this.items.contains(element)) {
                    this.addOption(this.softKeyRight);
                    this.softKeyRight = element;
                }
                else
                {
                    this.addOption(element);
                }
            }
        } else {
            this.addOption(element);
        }
        // With two or more listed commands, the left key becomes a fresh Options entry that opens
        // the pop-up.
        if (this.items.size() >= 2) {
            this.softKeyLeft = null;
            this.softKeyLeft = new Element(optionsLabel, null, null, 4, 1);
        }
        // An element of a right-key type that ended up on the left key is moved into the list, and
        // Options takes its place.
        if (this.softKeyLeft != null && (this.softKeyLeft.width == 2 || this.softKeyLeft.width == 3 || this.softKeyLeft.width == 6 || this.softKeyLeft.width == 7)) {
            this.items.addElement(this.softKeyLeft);
            this.softKeyLeft = new Element(optionsLabel, null, null, 4, 1);
        }
        if (element != null && element.children != null) {
            sortByPriority(element.children);
        }
        this.needsRedraw = true;
    }

    /**
     * Adds the element once and keeps the list sorted. When the list was empty, the current left
     * key is moved in first, so a second command turns both into menu entries. Starting empty,
     * adding A leaves one entry, which moves to softKeyLeft; adding B then lists A and B.
     */
    private void addOption(final Element element) {
        if (!this.items.contains(element)) {
            if (this.items.isEmpty() && this.softKeyLeft != null) {
                this.items.addElement(this.softKeyLeft);
            }
            this.items.addElement(element);
            sortByPriority(this.items);
        }
        if (this.items.size() == 1) {
            this.softKeyLeft = (Element) this.items.elementAt(0);
            this.items.removeAllElements();
        }
    }

    /**
     * In-place bubble sort by ascending height; it swaps only when strictly greater, so equal
     * heights keep their order.
     */
    public static void sortByPriority(final Vector vector) {
        for (int i = 0; i < vector.size(); ++i) {
            for (int j = vector.size() - 1; j > i; --j) {
                if (((Element) vector.elementAt(j - 1)).height > ((Element) vector.elementAt(j)).height) {
                    final Element element = (Element) vector.elementAt(j - 1);
                    vector.setElementAt(vector.elementAt(j), j - 1);
                    vector.setElementAt(element, j);
                }
            }
        }
    }

    /**
     * Empties the slot holding the element, or removes it from the list. Any empty slot is then
     * refilled by passing the listed commands back through assignItem. An Options key left over an
     * empty list is dropped; it is recognised by its label text.
     */
    public void removeItem(final Element element) {
        if (this.softKeyRight == element) {
            this.softKeyRight = null;
        } else if (this.softKeyCenter == element) {
            this.softKeyCenter = null;
        } else if (this.softKeyLeft == element) {
            this.softKeyLeft = null;
        } else {
            this.removePendingItem(element);
        }
        if (this.softKeyCenter == null || this.softKeyLeft == null || this.softKeyRight == null) {
            for (int i = 0; i < this.items.size(); ++i) {
                this.assignItem((Element) this.items.elementAt(i));
            }
        }
        if (this.softKeyLeft != null && this.softKeyLeft.name.equals(optionsLabel) && this.items.size() == 0) {
            this.softKeyLeft = null;
        }
        sortByPriority(this.items);
        this.needsRedraw = true;
    }

    /**
     * Removal keeps the same rule as addOption: a single remaining entry moves to the left key and
     * the list is cleared.
     */
    private void removePendingItem(final Element element) {
        if (this.items.contains(element)) {
            this.items.removeElement(element);
        }
        if (this.items.size() == 1) {
            this.softKeyLeft = (Element) this.items.elementAt(0);
            this.items.removeAllElements();
        }
    }

    /**
     * Empties all three soft-key slots and the list, and schedules a soft-key repaint.
     */
    public void clearItems() {
        this.softKeyLeft = null;
        this.softKeyRight = null;
        this.softKeyCenter = null;
        this.items.removeAllElements();
        this.needsRedraw = true;
    }

    /**
     * Copies the same rectangle of panelImage to the same screen position (anchor 20, TOP|LEFT),
     * so the image acts as a full-screen backdrop.
     */
    public final void drawPanel(final int n, final int n2, final int n3, final int n4) {
        this.graphics.drawRegion(panelImage, n, n2, n3, n4, 0, n, n2, 20);
    }

    /**
     * Reports a non-null element to the listener, first marking a dialog inactive. The menu reset
     * runs after the callback, so any change the listener makes to the selection, depth or pop-up
     * state is overwritten.
     */
    private void finishSelection(final Element element) {
        if (this.listener != null && element != null) {
            if (this instanceof DialogScreen) {
                ((DialogScreen)this).active = false;
            }
            this.listener.onResult(element);
        }
        this.titleDirty = true;
        this.needsRedraw = true;
        this.currentItems = null;
        this.inSubmenu = false;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.depth = 0;
    }

    /**
     * Selects n, clamped to the last entry, and scrolls so it sits on the last visible row: with 4
     * rows, index 6 gives scrollOffset 3. An empty list leaves the selection at -1 and
     * scrollOffset at 0.
     */
    private void focusIndex(int n) {
        final int n2 = FormLayout.sidebar.height / 25;
        if (n > this.currentItems.size() - 1) {
            n = this.currentItems.size() - 1;
        }
        int scrollOffset;
        if (n < n2) {
            scrollOffset = 0;
        } else {
            scrollOffset = n - n2 + 1;
        }
        this.scrollOffset = scrollOffset;
        this.selectedIndex = n;
    }

    /**
     * Repaints the soft-key bar only when needsRedraw is set. The right slot shows Cancel while
     * the pop-up is open, or else softKeyRight, and the left slot shows Select, or else
     * softKeyLeft. Anchors 10, 3 and 6 place them right-, centre- and left-aligned, each
     * vertically centred.
     */
    public final void paintSoftkeys() {
        if (this.needsRedraw) {
            if (FormLayout.bodyArea.filled) {
                this.drawBox(FormLayout.bodyArea.x, FormLayout.bodyArea.y, FormLayout.bodyArea.width, FormLayout.bodyArea.height, FormLayout.bodyArea.radius, FormLayout.bodyArea.outlined, FormLayout.bodyArea.outlineColor, FormLayout.bodyArea.borderWidth, FormLayout.bodyArea.fillColor, FormLayout.bodyArea.filled, FormLayout.bodyArea.innerColor);
                // The left highlight is at least a third of the screen, plus 5 when a left key
                // exists. On a 240-pixel screen it is 80 with no left key, and a 95-pixel label
                // makes it 100.
                int n = MenuScreen.screenWidth / 3;
                if (this.softKeyLeft != null) {
                    int n4;
                    if (FormLayout.iconSelect.face == 1) {
                        this.textRenderer.setStyle(FormLayout.iconSelect.size, FormLayout.iconSelect.style, FormLayout.iconSelect.padding);
                        n4 = this.textRenderer.measureWidth(this.softKeyLeft.name.toCharArray(), 0, this.softKeyLeft.name.length()) + FormLayout.iconSelect.x;
                    } else {
                        n4 = Font.getFont(0, FormLayout.iconSelect.style, FormLayout.iconSelect.size).charsWidth(this.softKeyLeft.name.toCharArray(), 0, this.softKeyLeft.name.length());
                    }
                    n = n4;
                    if (n4 < MenuScreen.screenWidth / 3) {
                        n = MenuScreen.screenWidth / 3;
                    }
                    n += 5;
                }
                this.drawBox(FormLayout.bodyArea.x, FormLayout.bodyArea.y, n, FormLayout.bodyArea.height, FormLayout.bodyArea.radius, FormLayout.softKeyBar.outlined, FormLayout.softKeyBar.outlineColor, FormLayout.softKeyBar.borderWidth, FormLayout.softKeyBar.fillColor, FormLayout.softKeyBar.filled, FormLayout.softKeyBar.innerColor);
                this.graphics.setColor(14232877);
                this.graphics.fillRect(FormLayout.bodyArea.x, FormLayout.bodyArea.y, FormLayout.bodyArea.width, 1);
            } else {
                this.drawPanel(FormLayout.bodyArea.x, FormLayout.bodyArea.y, FormLayout.bodyArea.width, FormLayout.bodyArea.height);
            }
            String sourceText = "";
            if (this.inSubmenu) {
                sourceText = MenuScreen.cancelLabel;
            } else if (this.softKeyRight != null) {
                sourceText = this.softKeyRight.name;
            }
            // Clears the horizontal anchor bits (0xD) of the shared iconSearch style and sets the
            // one matching each slot before that slot is drawn.
            FormLayout.iconSearch.anchor = ((FormLayout.iconSearch.anchor & ~0xD) | 0x8);
            this.drawTextOn(sourceText, 0, sourceText.length(), FormLayout.bodyArea.x + FormLayout.bodyArea.width - FormLayout.iconSearch.x, FormLayout.bodyArea.y + FormLayout.bodyArea.height / 2, FormLayout.iconSearch.face, FormLayout.iconSearch.size, FormLayout.iconSearch.style, FormLayout.iconSearch.padding, FormLayout.iconSearch.spacing, FormLayout.iconSearch.lineGap, FormLayout.iconSearch.extra, 10);
            String sourceText2 = "";
            if (this.softKeyCenter != null) {
                sourceText2 = this.softKeyCenter.name;
            }
            FormLayout.iconSearch.anchor = ((FormLayout.iconSearch.anchor & ~0xD) | 0x1);
            this.drawTextOn(sourceText2, 0, sourceText2.length(), FormLayout.bodyArea.width / 2, FormLayout.bodyArea.y + FormLayout.bodyArea.height / 2, FormLayout.iconNext.face, FormLayout.iconNext.size, FormLayout.iconNext.style, FormLayout.iconNext.padding, FormLayout.iconNext.spacing, FormLayout.iconNext.lineGap, FormLayout.iconNext.extra, 3);
            String sourceText3 = "";
            if (this.inSubmenu) {
                sourceText3 = MenuScreen.selectLabel;
            } else if (this.softKeyLeft != null) {
                sourceText3 = this.softKeyLeft.name;
            }
            FormLayout.iconSearch.anchor = ((FormLayout.iconSearch.anchor & ~0xD) | 0x4);
            this.drawTextOn(sourceText3, 0, sourceText3.length(), FormLayout.bodyArea.x + FormLayout.iconSearch.x, FormLayout.bodyArea.y + FormLayout.bodyArea.height / 2, FormLayout.iconSearch.face, FormLayout.iconSearch.size, FormLayout.iconSearch.style, FormLayout.iconSelect.padding, FormLayout.iconSearch.spacing, FormLayout.iconSearch.lineGap, FormLayout.iconSearch.extra, 6);
        }
    }

    /**
     * Requests a garbage collection and clears the cache when free memory is still below n bytes;
     * with no cache set, only the collection runs.
     */
    public static void ensureMemory(final int n) {
        System.gc();
        if (Runtime.getRuntime().freeMemory() < n && MenuScreen.memoryMonitor != null) {
            MenuScreen.memoryMonitor.clear();
        }
    }
}
