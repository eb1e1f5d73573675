/*
 * Shows a horizontal strip of tabs, each a MenuScreen, and forwards keys to the selected tab. Left
 * and right move the selection between tabs unless that tab is in a submenu; all other keys go to
 * the tab itself. alignSelectionLeft and alignSelectionRight compute the visible window
 * (firstVisible to lastVisible), the scroll offset, and whether one extra tab is drawn at either
 * edge; paintItems draws exactly that range. Each selection change rebuilds the element
 * registrations in the base class: this menu's own elements plus the selected tab's softkeys and
 * items. onResult uses these to route each result.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * A horizontal scroll menu style component built from MenuScreen items.
 * Handles focus, scrolling, and user interaction.
 */
public class ScrollMenu extends MenuScreen implements CommandResultListener
{

    /**
     * Lower bound for measured widths, a quarter of the screen; with a 240 pixel screen it is 60.
     */
    public static final int minItemWidth = MenuScreen.screenWidth / 4;
    private Vector tabs;
    /**
     * Only ever emptied, by clearItems2.
     */
    private Vector history;
    public int selectedTab;
    /**
     * When set, every tab takes the fixed infoHeader.width instead of the width of its title.
     */
    private boolean compact;
    /**
     * First tab fully inside the strip, inclusive; set by the align methods.
     */
    private int firstVisible;
    private int lastVisible;
    /**
     * Only the value 1 lets left and right wrap between the first and the last tab.
     */
    private int wrap;
    /**
     * X position, relative to infoPanel.x, where the first drawn tab starts; it may be negative
     * when a partial tab shows on the left.
     */
    private int scrollOffset;
    /**
     * 1 when the tab just before firstVisible is drawn partly under the left arrow, otherwise 0;
     * paintItems subtracts it from its start index.
     */
    private byte scrollDirection;
    /**
     * 1 when a tab exists after lastVisible and is drawn as well, otherwise 0; paintItems adds it
     * to its end index.
     */
    private byte hasMore;
    /**
     * Set when Left is pressed inside a submenu, so the next paintContent redraws the tab strip.
     */
    private boolean pendingRefresh;
    private Image arrowIcon;
    /**
     * Width kept free at each end of the strip for the arrows; it stays 0 when the arrow image is
     * missing.
     */
    private int arrowWidth;
    /**
     * Optional image whose left and right halves are joined to form the selected tab's background
     * when the header is not filled.
     */
    public static Image focusedBackground;
    public static Image itemBackground;
    /**
     * Elements registered directly with this menu. They are kept apart so rebuildListeners can
     * restore them after clearing the base class registrations.
     */
    private Vector listeners;


    public ScrollMenu(String title, boolean compact, int wrap)
    {
        super(title);
        tabs = new Vector(1, 1);
        history = new Vector(1, 1);
        firstVisible = 0;
        lastVisible = 0;
        this.listeners = new Vector(1, 1);

        // This menu takes raw key codes itself and passes them to the selected tab in
        // onUnhandledCommand.
        this.handlesKeysDirectly = true;

        this.compact = compact;
        this.wrap = wrap;
        // Makes this menu receive results first, so onResult can route them to the right tab.
        this.listener = this;

        arrowIcon = (Image) MainCanvas.images.get("arrow");

        if (arrowIcon != null)
            arrowWidth = arrowIcon.getWidth();
    }


    public final void addItem(MenuScreen item)
    {
        if (item == null)
            return;

        if (!tabs.contains(item))
        {
            // Duplicates are ignored; each new tab recomputes the window starting from the current
            // selection.
            tabs.addElement(item);
            alignSelectionLeft();
        }
    }

    public final void setItemAt(MenuScreen item, int index)
    {
        if (item == null)
            return;

        if (!tabs.contains(item))
        {
            // Replaces a tab in place without realigning the window; the index must already exist,
            // and an item already in the list is ignored.
            tabs.setElementAt(item, index);
        }
    }

    public final void clearItems2()
    {
        tabs.removeAllElements();
        history.removeAllElements();

        // scrollOffset, scrollDirection and hasMore keep their old values until the next align
        // call.
        firstVisible = 0;
        lastVisible = 0;
        selectedTab = 0;
    }

    /**
     * An index outside the list leaves the selection unchanged and sends no notification, because
     * old and selectedTab stay equal.
     */
    public final void focusIndex(int index)
    {
        int old = selectedTab;

        if (index >= 0 && index < tabs.size())
        {
            old = selectedTab;
            // Laying out from tab 0 first makes the window start at the beginning, before the real
            // target is chosen. Example: with tabs 0 to 5 and a window of 0 to 2, focusing 4 gives
            // 4 >= 2, so the window is realigned to end at tab 4.
            selectedTab = 0;

            alignSelectionLeft();
            selectedTab = index;

            if (selectedTab >= lastVisible)
                alignSelectionRight();
        }

        if (old != selectedTab)
            notifySelection(old, selectedTab);
    }


    public final MenuScreen getSelectedItem()
    {
        // Assumes selectedTab is within range; an empty list gives null.
        return tabs.size() > 0 ? (MenuScreen)tabs.elementAt(selectedTab) : null;
    }

    public final MenuScreen getItem(int index)
    {
        // The index must be in range whenever the list is not empty.
        return tabs.size() > 0 ? (MenuScreen)tabs.elementAt(index) : null;
    }


    public synchronized void onUnhandledCommand(int command)
    {
        if (tabs == null || tabs.size() == 0)
            return;

        // Get currently selected horizontal item (tab/category)
        MenuScreen currentItem = (MenuScreen)tabs.elementAt(selectedTab);

        // Left and right scroll the tabs only at top level; inside a submenu they belong to the
        // tab.
        if ((command == KeyCodes.keyRight || command == KeyCodes.keyLeft) && !currentItem.inSubmenu)
        {
            // When at top level, left/right moves focus left/right
            moveSelection(command);
            titleDirty = true;
            needsRedraw = true;
        }
        else
        {
            // Otherwise pass the command into the currently selected item
            if (tabs == null || tabs.size() <= 0)
                return;

            // Reset title dirty flag and let child handle the key
            currentItem.titleDirty = false;
            // titleDirty is cleared first, so any title change shown afterwards comes from this
            // command.
            currentItem.handleCommand(command);

            // Left while in a submenu: redraw the item strip on the next paint
            if (currentItem.inSubmenu && command == KeyCodes.keyLeft)
                pendingRefresh = true;

            // Outside a submenu these keys need a full redraw
            if (!currentItem.inSubmenu)
            {
                if (command == KeyCodes.keySoftRight
                        || command == KeyCodes.keySoftLeft
                        || command == KeyCodes.keyFire
                        || command == KeyCodes.keyAction
                        || command == KeyCodes.keyUp
                        || command == KeyCodes.keyDown)
                {
                    titleDirty = true;
                    needsRedraw = true;
                }
            }
        }

        // Runs for every handled command, whichever branch was taken.
        flushScreen();
    }

    public final void onRootCommand(int command)
    {
        onUnhandledCommand(command);
    }


    public final synchronized void paintContent()
    {
        MenuScreen item = null;

        if (tabs != null && tabs.size() > 0)
        {
            item = (MenuScreen)tabs.elementAt(selectedTab);

            // While the tab shows a submenu, it draws itself; this menu only redraws the strip
            // when pendingRefresh is set.
            if (!item.inSubmenu)
            {
                if (FormLayout.pageBody.filled)
                {
                    drawBoxPlain(
                            FormLayout.pageBody.x,
                            FormLayout.pageBody.y,
                            FormLayout.pageBody.width,
                            FormLayout.pageBody.height,
                            FormLayout.pageBody.radius,
                            FormLayout.pageBody.outlined,
                            FormLayout.pageBody.outlineColor,
                            FormLayout.pageBody.borderWidth,
                            FormLayout.pageBody.fillColor,
                            FormLayout.pageBody.filled);
                }
                else
                {
                    drawPanel(
                            FormLayout.pageBody.x,
                            FormLayout.pageBody.y,
                            FormLayout.pageBody.width,
                            FormLayout.pageBody.height);
                }

                // Order matters: the body background, then the strip, then the tab's own content
                // on top, then the softkeys.
                paintItems();
                item.paintContent();
                needsRedraw = true;
                paintSoftkeys();
            }
        }

        if (pendingRefresh)
        {
            pendingRefresh = false;
            // Redraws the strip on its own and overlays it with a striped layer across the header
            // area.
            paintItems();

            fillStripes(
                    -1879048193,
                    FormLayout.infoPanel.x,
                    FormLayout.infoHeader.y,
                    FormLayout.infoPanel.width,
                    FormLayout.infoHeader.height + 1);
        }
    }


    private void moveSelection(int command)
    {
        int old = selectedTab;

        if (command == KeyCodes.keyLeft)
        {
            // At the first tab, Left does nothing unless wrap is 1; old then equals selectedTab,
            // so no notification is sent.
            if (selectedTab <= 0)
            {
                if (wrap == 1)
                {
                    selectedTab = tabs.size() - 1;
                    alignSelectionRight();
                }
            }
            else
            {
                selectedTab--;

                // Moving onto or before the first fully visible tab lays out a new window starting
                // at the selection.
                if (selectedTab <= firstVisible)
                    alignSelectionLeft();
            }
        }
        else if (command == KeyCodes.keyRight)
        {
            if (selectedTab < tabs.size() - 1)
            {
                selectedTab++;

                // Moving onto or past lastVisible lays out a new window ending at the selection,
                // because the last tab may be only partly visible.
                if (selectedTab >= lastVisible)
                    alignSelectionRight();
            }
            else if (wrap == 1)
            {
                selectedTab = 0;
                alignSelectionLeft();
            }
        }

        if (old != selectedTab)
            notifySelection(old, selectedTab);
    }

    /**
     * Walks left from the selection, adding item widths until the strip (less two arrow widths) is
     * full, and right-aligns the last item against the right arrow: scrollOffset = panel width -
     * arrowWidth - accumulated width. If the walk reaches index 0 without filling the strip,
     * scrollOffset keeps its earlier value.
     */
    private void alignSelectionRight()
    {
        int totalWidth = 0;
        MenuScreen item = null;
        hasMore = 0;
        scrollDirection = 0;

        // The walk starts at the header's x position plus one, not at zero.
        totalWidth = FormLayout.infoHeader.x + 1;
        firstVisible = lastVisible = selectedTab;

        for (int i = lastVisible; i >= 0; --i)
        {
            item = (MenuScreen)tabs.elementAt(i);

            String t = item.title;
            // measureText already raises the title width to minItemWidth, and twice infoIcon.x
            // plus 1 is added for padding. Example: measured 60 with infoIcon.x 4 gives 60 + 8 + 1
            // = 69.
            totalWidth += measureText(t.toCharArray(), 0, t.length(), i == selectedTab) + (FormLayout.infoIcon.x << 1) - 1 + 2;

            // The floor applies to the running total, not to the single tab.
            if (totalWidth < minItemWidth)
                totalWidth = minItemWidth;

            firstVisible = i;

            if (lastVisible < tabs.size() - 1)
            {
                if (totalWidth >= FormLayout.infoPanel.width - 2 * arrowWidth)
                {
                    scrollOffset = FormLayout.infoPanel.width - arrowWidth - totalWidth;
                    break;
                }
            }
            else if (totalWidth >= FormLayout.infoPanel.width - arrowWidth * 2)
            {
                scrollOffset = FormLayout.infoPanel.width - arrowWidth - totalWidth;
                break;
            }
        }

        // When tabs exist to the right of the selection, one more is drawn so it peeks in from the
        // right.
        hasMore = (byte)(lastVisible < tabs.size() - 1 ? 1 : 0);
    }

    private void alignSelectionLeft()
    {
        int usedWidth = 0;
        MenuScreen item = null;
        hasMore = 0;
        scrollDirection = 0;

        // The first tab starts just right of the left arrow.
        scrollOffset = FormLayout.infoHeader.x + arrowWidth;
        firstVisible = lastVisible = selectedTab;

        for (int i = firstVisible; i < tabs.size(); ++i)
        {
            item = (MenuScreen)tabs.elementAt(i);

            String t = item.title;
            usedWidth += measureText(t.toCharArray(), 0, t.length(), i == selectedTab) + (FormLayout.infoIcon.x << 1) - 1 + 2;

            if (usedWidth < minItemWidth)
                usedWidth = minItemWidth;

            // The tab that overflows the strip is still counted, so it is drawn partly cut off.
            lastVisible = i;

            if ((firstVisible == 0 && usedWidth > FormLayout.infoPanel.width - arrowWidth * 2)
                    || (firstVisible > 0 && usedWidth > FormLayout.infoPanel.width - arrowWidth * 2))
            {
                break;
            }
        }

        // When the window does not start at tab 0, the tab before it is drawn too. The offset
        // moves left by that tab's width so it ends at the left arrow. Example: offset 12 and a
        // previous width of 69 give -57.
        if (firstVisible > 0)
        {
            scrollDirection = 1;
            MenuScreen prev = (MenuScreen)tabs.elementAt(firstVisible - scrollDirection);
            String pt = prev.title;
            scrollOffset -= measureText(pt.toCharArray(), 0, pt.length(), true) + (FormLayout.infoIcon.x << 1) - 1 + 2;
        }
        else
        {
            scrollDirection = 0;
        }
    }


    private void paintItems()
    {
        MenuScreen item = null;
        int itemWidth = 0;
        // Local copy of the offset, advanced per tab so that scrollOffset stays as laid out for
        // the next paint.
        int offset = this.scrollOffset;
        int selectedX = 0;
        int selectedWidth = 0;
        String selectedTitle = "";
        int textPadding = FormLayout.infoIcon.x;


        int headerHeight = FormLayout.infoHeader.height + 1;


        if (FormLayout.infoPanel.filled)
        {
            graphics.setColor(FormLayout.infoPanel.fillColor);
            graphics.fillRect(FormLayout.infoPanel.x, FormLayout.infoHeader.y, FormLayout.infoPanel.width, headerHeight);
        }
        else
        {
            drawPanel(FormLayout.infoPanel.x, FormLayout.infoHeader.y, FormLayout.infoPanel.width, FormLayout.infoHeader.height);
        }


        // Covers the visible window plus the partial tab at each edge that scrollDirection and
        // hasMore allow.
        for (int i = firstVisible - scrollDirection; i <= lastVisible + hasMore; ++i)
        {
            item = (MenuScreen)tabs.elementAt(i);
            String title = item.title;

            if (compact)
            {
                itemWidth = FormLayout.infoHeader.width;
            }
            else
            {
                // Title width plus padding on both sides plus 2, floored to minItemWidth; compact
                // mode uses the fixed header width instead.
                itemWidth = 2 + (textPadding << 1)
                        + measureText(title.toCharArray(), 0, title.length(), i == selectedTab);

                if (itemWidth < minItemWidth)
                    itemWidth = minItemWidth;
            }

            // The selected tab's position is only recorded here and its background is drawn after
            // the loop, so it overlays the neighbours it overlaps.
            if (selectedTab == i)
            {
                selectedX = FormLayout.infoPanel.x + offset;
                selectedWidth = itemWidth;
                selectedTitle = title;
            }
            else
            {
                if (FormLayout.infoHeader.filled)
                {
                    graphics.setColor(-394500);
                    graphics.fillRoundRect(
                            FormLayout.infoPanel.x + offset,
                            FormLayout.infoHeader.y,
                            itemWidth,
                            headerHeight + FormLayout.infoHeader.radius,
                            FormLayout.infoHeader.radius,
                            FormLayout.infoHeader.radius);

                    graphics.setColor(-2105377);
                    graphics.fillRoundRect(
                            FormLayout.infoPanel.x + offset + 1,
                            FormLayout.infoHeader.y + 1,
                            itemWidth - 2,
                            headerHeight - 2 + FormLayout.infoHeader.radius,
                            FormLayout.infoHeader.radius,
                            FormLayout.infoHeader.radius);

                    graphics.setColor(-2105377);
                    graphics.fillRoundRect(
                            FormLayout.infoPanel.x + offset + 1,
                            FormLayout.infoHeader.y + 1,
                            itemWidth - 2,
                            headerHeight - 2 >> 1,
                            FormLayout.infoHeader.radius,
                            FormLayout.infoHeader.radius);
                }
                else if (itemBackground != null)
                {
                    // The left half of the image supplies the left half of the tab and the image's
                    // right edge supplies the right half, so any tab up to the image's width keeps
                    // both rounded ends.
                    graphics.drawRegion(
                            itemBackground,
                            0,
                            0,
                            itemWidth / 2,
                            headerHeight,
                            0,
                            FormLayout.infoPanel.x + offset,
                            FormLayout.infoHeader.y,
                            20);

                    graphics.drawRegion(
                            itemBackground,
                            itemBackground.getWidth() - itemWidth / 2,
                            0,
                            itemWidth / 2,
                            headerHeight,
                            0,
                            FormLayout.infoPanel.x + offset + itemWidth / 2,
                            FormLayout.infoHeader.y,
                            20);
                }
            }


            // Every title is drawn here centred in its tab, the selected one included; the
            // selected title is drawn again after the loop on top of its own background.
            drawTextOn(
                    title,
                    0,
                    title.length(),
                    FormLayout.infoPanel.x + offset + itemWidth / 2,
                    FormLayout.infoPanel.y + FormLayout.infoPanel.height / 2 + 1,
                    FormLayout.infoIcon.face,
                    FormLayout.infoIcon.size,
                    FormLayout.infoIcon.style,
                    FormLayout.infoIcon.padding,
                    FormLayout.infoIcon.lineGap,
                    itemWidth,
                    FormLayout.infoIcon.extra,
                    3);

            // Each step is one pixel short of the tab width, so adjacent tabs share a border
            // pixel.
            offset += itemWidth - 1;
        }


        if (FormLayout.infoHeader.filled)
        {
            graphics.setColor(-2544339);
            graphics.fillRoundRect(
                    selectedX,
                    FormLayout.infoHeader.y,
                    selectedWidth,
                    headerHeight + FormLayout.infoHeader.radius,
                    FormLayout.infoHeader.radius,
                    FormLayout.infoHeader.radius);

            graphics.setColor(-3208182);
            graphics.fillRoundRect(
                    selectedX + 1,
                    FormLayout.infoHeader.y + 1,
                    selectedWidth - 2,
                    headerHeight - 2 + FormLayout.infoHeader.radius,
                    FormLayout.infoHeader.radius,
                    FormLayout.infoHeader.radius);

            graphics.setColor(-500389);
            graphics.fillRoundRect(
                    selectedX + 1,
                    FormLayout.infoHeader.y + 1,
                    selectedWidth - 2,
                    headerHeight - 2 >> 1,
                    FormLayout.infoHeader.radius,
                    FormLayout.infoHeader.radius);
        }
        else if (focusedBackground != null)
        {
            graphics.drawRegion(
                    focusedBackground,
                    0,
                    0,
                    selectedWidth / 2,
                    headerHeight,
                    0,
                    selectedX,
                    FormLayout.infoHeader.y,
                    20);

            graphics.drawRegion(
                    focusedBackground,
                    focusedBackground.getWidth() - selectedWidth / 2,
                    0,
                    selectedWidth / 2,
                    headerHeight,
                    0,
                    selectedX + selectedWidth / 2,
                    FormLayout.infoHeader.y,
                    20);
        }


        // The selected title uses the infoIcon2 font settings and a width narrowed by the padding
        // on both sides.
        drawTextOn(
                selectedTitle,
                0,
                selectedTitle.length(),
                selectedX + selectedWidth / 2,
                FormLayout.infoPanel.y + FormLayout.infoPanel.height / 2 + 1,
                FormLayout.infoIcon2.face,
                FormLayout.infoIcon2.size,
                FormLayout.infoIcon2.style,
                FormLayout.infoIcon2.padding,
                FormLayout.infoIcon.lineGap,
                selectedWidth - (FormLayout.infoIcon.x << 1),
                FormLayout.infoIcon.extra,
                3);


        // Fills a band of header-radius height below the strip, hiding the lower rounded corners
        // of the tab backgrounds drawn with extra height.
        if (FormLayout.infoPanel.filled)
        {
            graphics.setColor(FormLayout.infoPanel.fillColor);
            graphics.fillRect(0, FormLayout.infoHeader.y + headerHeight + 1, FormLayout.infoHeader.width, FormLayout.infoHeader.radius);
        }
        else
        {
            drawPanel(0, FormLayout.infoHeader.y + headerHeight, FormLayout.infoHeader.width, FormLayout.infoHeader.radius);
        }

        graphics.setColor(-2544339);
        // One-pixel line across the full screen width at the bottom edge of the strip.
        graphics.fillRect(0, FormLayout.infoHeader.y + headerHeight - 1, MenuScreen.screenWidth, 1);


        // The arrow areas are painted over last, covering the parts of partial tabs that run under
        // them.
        if (FormLayout.infoPanel.filled)
        {
            graphics.setColor(-2105377);
            graphics.fillRect(FormLayout.infoPanel.x, FormLayout.infoPanel.y, arrowWidth, headerHeight - 1);
            graphics.fillRect(FormLayout.infoPanel.x + FormLayout.infoPanel.width - arrowWidth, FormLayout.infoPanel.y, arrowWidth, headerHeight - 1);
        }
        else
        {
            drawPanel(FormLayout.infoPanel.x, FormLayout.infoPanel.y, arrowWidth, headerHeight);
            drawPanel(FormLayout.infoPanel.x + FormLayout.infoPanel.width - arrowWidth, FormLayout.infoPanel.y, arrowWidth, headerHeight);
        }


        if (arrowIcon != null)
        {
            // The same arrow image is drawn mirrored (transform 2) at the left edge and unchanged
            // at the right edge, both centred vertically in the strip.
            graphics.drawRegion(
                    arrowIcon,
                    0,
                    0,
                    arrowIcon.getWidth(),
                    arrowIcon.getHeight(),
                    2,
                    FormLayout.infoPanel.x,
                    FormLayout.infoPanel.y + headerHeight / 2,
                    6);

            graphics.drawImage(
                    arrowIcon,
                    FormLayout.infoPanel.x + FormLayout.infoPanel.width,
                    FormLayout.infoPanel.y + headerHeight / 2,
                    10);
        }
    }


    /**
     * Compact mode returns the fixed header width. Otherwise face 1 measures with the text
     * renderer and face 0 with a MIDP system font; any other face measures 0. The width is capped
     * at lineGap and then raised to minItemWidth, so the floor wins when lineGap is smaller.
     * Example: with lineGap 100 and a floor of 60, 130 becomes 100 and 30 becomes 60.
     */
    private int measureText(char[] text, int offset, int length, boolean selected)
    {
        int width = 0;

        if (compact)
        {
            width += FormLayout.infoHeader.width;
        }
        else
        {
            if (FormLayout.infoIcon.face == 1)
            {
                textRenderer.setStyle(FormLayout.infoIcon.size, FormLayout.infoIcon.style, FormLayout.infoIcon.padding);
                width += textRenderer.measureWidth(text, offset, length);
            }
            else if (FormLayout.infoIcon.face == 0)
            {
                Font f = Font.getFont(0, FormLayout.infoIcon.style, FormLayout.infoIcon.size);
                // Setting the font on graphics also changes the font used by later text drawing on
                // it.
                graphics.setFont(f);
                width += f.charsWidth(text, offset, length);
            }

            if (width > FormLayout.infoIcon.lineGap)
                width = FormLayout.infoIcon.lineGap;
        }

        if (width < minItemWidth)
            width = minItemWidth;

        return width;
    }

    public void onFocusChanged(int oldIndex, int newIndex)
    {
        removeItem(null);
    }

    private void notifySelection(int oldIndex, int newIndex)
    {
        // Registrations are rebuilt before the hook runs, so the hook already sees the elements of
        // the new tab.
        rebuildListeners();
        onFocusChanged(oldIndex, newIndex);
    }


    public final void assignItem(Element e)
    {
        // Recorded as this menu's own element both here and in the base class, so onResult routes
        // it to this menu.
        listeners.addElement(e);
        super.assignItem(e);
    }

    public final void removeItem(Element e)
    {
        listeners.removeElement(e);
        super.removeItem(e);
    }

    public final void clearItems()
    {
        // Clears only this menu's own elements; the selected tab's elements come back on the next
        // rebuildListeners.
        listeners.removeAllElements();
        super.clearItems();
    }

    /**
     * Elements registered directly with this menu go to its own listener; all others are sent to
     * the listener of the selected item. A listener that is this menu itself is not called again.
     */
    public void onResult(Element source)
    {
        CommandResultListener target = (listeners.contains(source) ? this : getSelectedItem()).listener;
        if (target != this)
            target.onResult(source);
    }

    /**
     * The registered set is the menu's own elements plus the selected item's right softkey,
     * left softkey and items; with an empty list only the menu's own elements.
     */
    private void rebuildListeners()
    {
        super.clearItems();

        for (int i = 0; i < listeners.size(); ++i)
            super.assignItem((Element)listeners.elementAt(i));

        MenuScreen item = getSelectedItem();
        if (item == null)
            return;
        super.assignItem(item.softKeyRight);
        super.assignItem(item.softKeyLeft);

        for (int i = 0; i < item.items.size(); ++i)
            super.assignItem((Element)item.items.elementAt(i));
    }


    public void onShown()
    {
        // Registrations are rebuilt each time the menu is shown, so they match the tab selected at
        // that moment.
        rebuildListeners();
    }
}
