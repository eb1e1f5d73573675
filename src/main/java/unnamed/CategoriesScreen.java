package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The headline screen of the open paper: one BaseScreen tab per category, filled by the pager with
 * the headlines, ads and next/previous entries of the category's page. Rows map one to one to the
 * items of pager.currentPage.
 */
public final class CategoriesScreen extends ScrollMenu implements ScreenListener, Runnable
{
    /**
     * Time in ms a fetched page stays valid; 0 keeps it until the cache drops it.
     */
    public static int refreshInterval;
    public PageManager pager;
    /**
     * Lists the tabs of App.currentPage and shows the screen (App.runCommand(10)).
     */
    public Element chooseItem;
    private Element backItem;
    private Element aboutItem;
    private Element updateItem;
    private Element exitItem;
    private Image logo;


    public CategoriesScreen()
    {
        super(null, false, 1);
        // The pager calls back into this screen through the ScreenListener methods.
        pager = new PageManager(this);
        chooseItem = new Element(null, null, null, 4, 1);
        backItem = new Element(App.labels[1], null, null, 2, 1);
        aboutItem = new Element(App.labels[12], null, null, 4, 1);
        updateItem = new Element(App.labels[13], null, null, 4, 2);
        exitItem = new Element(App.labels[2], null, null, 4, 100);

        assignItem(MenuScreen.selectItem);
        assignItem(backItem);
        assignItem(aboutItem);
        assignItem(updateItem);
        assignItem(exitItem);
    }

    /**
     * Builds one tab per category of the paper, selects the category opened last and opens it.
     */
    public void load(FamilyMember paper, boolean show)
    {
        Vector entries = pager.loadEntries(paper);
        // Clears the tabs of the previous paper, or the new tabs would be added after them.
        paintFrame();

        for (int i = 0; i < entries.size(); i++)
        {
            BaseScreen tab = new BaseScreen(((CacheRecord)entries.elementAt(i)).group, 0, null);
            tab.setColors(FormLayout.checkIcon2.padding, 0xFF000000, FormLayout.checkIcon.padding, FormLayout.checkIcon.padding);
            // Lets each tab fetch row images through getItemImage and report to this screen.
            tab.iconSource = this;
            tab.listener = this;
            addItem(tab);
        }

        logo = FamilyListScreen.decodeImage(paper.photo);
        setTitleIcon(paper.title, logo);

        // Index of the category opened last, 0 when none is found.
        int current = pager.findCurrentEntry();
        focusIndex(current);

        // focusIndex reports only a change of tab, and the first tab is selected already.
        if (current == 0)
            pager.openEntry(0, -1, false, true);

        if (show)
            App.setScreen(this);
    }

    public void showPage(FamilyMember paper, boolean show)
    {
        load(paper, show);
    }

    /**
     * Runs before another paper is opened: drops the tabs of the last one.
     */
    public void paintFrame()
    {
        clearItems2();
    }

    /**
     * A tab shown opens its category.
     */
    public void onFocusChanged(int oldIndex, int newIndex)
    {
        super.onFocusChanged(oldIndex, newIndex);
        pager.openEntry(newIndex, -1, false, true);
    }

    /**
     * The empty tab of a page still being fetched shows the loading message instead of its empty
     * text.
     */
    public boolean paintLoadingOverlay()
    {
        if (pager.currentPage != null)
            return false;

        // The label marks its line breaks with "##". Anchor 17 is Graphics.TOP | Graphics.HCENTER,
        // centred across the body panel. The colour is the same opaque black passed to setColors.
        drawWrappedText(StringUtil.replaceAll(App.labels[30], "##", "\n"), FormLayout.bodyPanel.width / 2, FormLayout.bodyPanel.y + 5,
                FormLayout.checkIcon2.face, FormLayout.checkIcon.style, FormLayout.checkIcon2.size, -16777216, FormLayout.checkIcon.lineGap, 17);
        return true;
    }

    /**
     * The thumbnail of a headline or the image of an ad, once the cache holds it.
     */
    public Image getItemImage(int row)
    {
        Object item = pager.itemAt(row);

        // The cache key is the thumbnail link or the ad's text; the result stays null until the
        // image is cached.
        return (Image)pager.get(0, item instanceof ResponseRecord ? ((ResponseRecord)item).thumbnailLink
                : item instanceof LayoutSpec ? ((LayoutSpec)item).text : null);
    }

    /**
     * Lists the page in its tab; a null page (still being fetched) leaves the tab empty.
     */
    public void onSelect(ScreenSpec spec, int tab)
    {
        // A negative tab is ignored.
        if (tab < 0)
            return;

        BaseScreen list = (BaseScreen)getItem(tab);

        // The rows are rebuilt under the tab's own lock.
        synchronized (list)
        {
            // Removes the old rows before the page's items are added again.
            list.paintFrame();

            for (int i = 0; spec != null && i < spec.items.size(); i++)
            {
                Object item = spec.items.elementAt(i);

                if (item instanceof ResponseRecord)
                {
                    ResponseRecord record = (ResponseRecord)item;
                    // Next and previous entries are link rows; headlines leave room for a
                    // thumbnail when they have one. A headline of a fetched article has no title:
                    // its row shows the thumbnail alone (a null title would give it no height).
                    list.addItem(new ItemSlot(record.title == null ? "" : record.title, null, null,
                            record.isPageTurn ? 6 : record.thumbnailLink != null ? 2 : 1,
                            record.width, record.height, true, false));
                }
                else
                {
                    LayoutSpec ad = (LayoutSpec)item;
                    // An image ad (layoutFlags 2) shows its link as the row text when it has one.
                    String text = ad.layoutFlags == 2 && ad.linkUrl != null ? ad.linkUrl : ad.text;
                    list.addItem(new ItemSlot(text == null ? "" : text, null, null, 4, 0, ad.offsetY, true, false));
                }
            }
        }

        // Only the tab on screen is repainted.
        if (tab == selectedTab)
            new Thread(this).start();
    }

    /**
     * A response for the page on screen: a fetched page gets its expiry, a page whose ads were
     * refreshed is listed again, and an image only needs a repaint.
     */
    public void onSelect(ScreenSpec spec, NetMessage message)
    {
        // Type 2 is a fetched page: with an interval of 600000 it expires ten minutes after
        // arrival.
        if (message.type == 2 && refreshInterval > 0)
            ((CacheRecord)pager.entries.elementAt(selectedTab)).expiry = System.currentTimeMillis() + refreshInterval;

        // Type 4 means the ads changed, so the page is listed again.
        if (message.type == 4)
            onSelect(spec, selectedTab);

        new Thread(this).start();
    }

    /**
     * The page of a tab left the cache; the tab is listed again when it is next shown.
     */
    public void onKey(int tab)
    {
    }

    /**
     * Repaints on a thread of its own: the pager calls back while it holds its lock, which a key
     * on this screen may be waiting for. This screen is locked before the paint lock, in the order
     * key handling takes them. The bar under the title shows the title of the page on screen.
     * The page's title-bar ad (its image once loaded, or its text) stands in the title bar in
     * place of the paper logo; when it has a link, Up from the first row highlights it.
     */
    public void run()
    {
        synchronized (this)
        {
            synchronized ("Eterno")
            {
                // parent holds the page's title-bar ad, if any.
                LayoutSpec ad = pager.currentPage == null ? null : pager.currentPage.parent;
                Image banner = ad == null || ad.layoutFlags != 2 ? null : (Image)pager.get(0, ad.text);
                BaseScreen tab = (BaseScreen)getSelectedItem();

                if (ad != null && ad.layoutFlags != 2)
                    setTitleIcon(ad.text, null);
                else
                    setTitleIcon(App.currentPage.title, banner == null ? logo : banner);

                // banner is set only when ad is non-null, so ad.texts is only read when ad exists.
                // Only an ad with a link (texts[0] or style) can be highlighted.
                tab.expandable = (banner != null || ad != null && ad.layoutFlags != 2) && (ad.texts[0] != null || ad.style != null);
                // A highlight is dropped once the new ad cannot take one.
                tab.expanded = tab.expanded && tab.expandable;

                if (shown)
                {
                    // The tabs start under topBar, which is taller than footerBar (the layout sizes
                    // each to its font): its rows under drawTitleBar's bar are filled first.
                    graphics.setColor(FormLayout.footerBar.fillColor);
                    graphics.fillRect(FormLayout.topBar.x, FormLayout.topBar.y, FormLayout.topBar.width, FormLayout.topBar.height);
                    drawTitleBar(pager.currentPage == null ? null : pager.getPageTitle());
                }

                flushScreen();
            }
        }
    }

    public void onShown()
    {
        super.onShown();
        run();
    }

    /**
     * Replaces ScrollMenu.onResult, which only passes results on to the selected item's listener.
     */
    public void onResult(Element source)
    {
        // An expanded tab means the title-bar ad is highlighted, so Select opens the ad.
        if (source == MenuScreen.selectItem && ((BaseScreen)getSelectedItem()).expanded)
            App.handleEvent(pager.currentPage.parent);
        else if (source == MenuScreen.selectItem)
        {
            int row = ((BaseScreen)getSelectedItem()).getSelectedIndex();
            Object item = pager.itemAt(row);

            if (item instanceof ResponseRecord && ((ResponseRecord)item).isPageTurn)
            {
                // A next or previous entry lists its page in the same tab.
                pager.renameEntry(selectedTab, ((ResponseRecord)item).url);
                pager.openEntry(selectedTab, -1, false, true);
            }
            else
            {
                // Set before handleEvent, so the item opened knows its row in the page.
                pager.currentIndex = row;
                App.handleEvent(item);
            }
        }
        else if (source == chooseItem)
            load(App.currentPage, true);
        else if (source == backItem)
            App.runCommand(5);
        else if (source == aboutItem)
            App.runCommand(8);
        else if (source == updateItem)
            new UpgradeCheck((short)1, true);
        else if (source == exitItem)
            App.runCommand(-1);
        else
            // App.helpCommand of a network error alert
            App.setScreen(MainCanvas.previousScreen);
    }
}
