/*
 * Keeps the category records for one member, opens one of them as the current page, and refreshes
 * that page from network responses. openEntry takes the page from cache kind 2 when it is cached
 * and not expired. Otherwise it schedules a FetchTask one second later, and the reply comes back
 * through onResponse. onResponse caches the parsed page and, only if it still matches App.pageId,
 * makes it current and tells the ScreenListener. openEntry and the tail of onResponse lock the
 * same interned string literal, so they cannot run at once. Cursor methods walk currentPage.items
 * and stop on ResponseRecord items that are not page turns.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

/**
 * Manages navigation, loading, and displaying screens.
 * Coordinates caches, entries, and UI switching.
 */
public final class PageManager extends ImageCache
{
    /**
     * CacheRecord list rebuilt by loadEntries; every index passed to openEntry, renameEntry and
     * pageView refers to this list.
     */
    public Vector entries;
    private ScreenListener pageView;
    public ScreenSpec currentPage;
    /**
     * Holds the delayed fetch; openEntry cancels it first, so only the most recent request is
     * still pending.
     */
    private Timer loadTimer;
    /**
     * Index into currentPage.items, moved by moveCursor and read by getCurrentPosition; it is not
     * reset when currentPage changes.
     */
    public int currentIndex;
    /**
     * Number of ResponseRecord items on the current page that are not page turns, recomputed by
     * countUnread after each page change.
     */
    public int unreadCount;


    public PageManager(ScreenListener listener)
    {
        pageView = listener;
        // Created here so that the first openEntry has a timer to cancel.
        loadTimer = new Timer();
    }

    /**
     * Only records not marked checked are kept. Replaces entries entirely, so earlier indexes no
     * longer apply.
     */
    public final Vector loadEntries(FamilyMember member)
    {
        entries = new Vector(1, 1);

        Vector dbEntries = RmsStore.loadCategories(member.id);

        for (int i = 0; i < dbEntries.size(); i++)
        {
            CacheRecord entry = (CacheRecord)dbEntries.elementAt(i);

            if (!entry.checked)
                entries.addElement(dbEntries.elementAt(i));
        }

        return entries;
    }

    public final ScreenSpec openEntry(int index, int reason, boolean forceReload, boolean notify)
    {
        ScreenSpec result;

        // String literals are interned, so this block and the one in onResponse share one monitor.
        synchronized ("Brightwater")
        {
            loadTimer.cancel();

            CacheRecord entry = (CacheRecord)entries.elementAt(index);

            // Only reason -1 resolves or fetches the page; any other reason keeps the current
            // currentPage and only preloads and notifies.
            if (reason == -1)
            {
                if (App.currentPage.inFamily)
                    App.pageSubtitle = entry.title;

                App.pageId = entry.title;

                currentPage = (ScreenSpec)get(2, entry.label);

                // An expiry of zero or less means the entry never expires; a positive expiry at or
                // before now forces a reload, just like forceReload.
                if (forceReload
                        || (entry.expiry > 0 && entry.expiry <= new Date().getTime()))
                {
                    currentPage = null;

                    // Purges every key recorded for this entry (see renameEntry), not only the
                    // current label, so no stale page survives a reload.
                    Enumeration keys = entry.pendingKeys.keys();
                    while (keys.hasMoreElements())
                        remove(2, (String)keys.nextElement());
                }

                // A cancelled java.util.Timer cannot schedule again, so a fresh one is needed
                // before the fetch below.
                loadTimer = new Timer();

                if (currentPage == null)
                {
                    remove(2, entry.label);
                    // The page is fetched after 1000 ms; opening another entry within that time
                    // cancels this fetch.
                    loadTimer.schedule(new FetchTask(entry.title, entry.label), 1000L);
                }
                else
                {
                    applyPlainPage();
                }
            }

            // Runs even when currentPage is null or a fetch is pending; the result comes back
            // through onResponse.
            preload(currentPage, true, true, entry.title);

            if (notify)
                pageView.onSelect(currentPage, index);

            // With no page yet, unreadCount keeps its old value until onResponse recomputes it.
            if (currentPage != null)
                unreadCount = countUnread();

            result = currentPage;
        }

        return result;
    }

    /**
     * Moves the page tag from the old cached value to the new key. A null newKey falls back to
     * subtitle. The key is then recorded so an expiry purge removes it.
     */
    public final void renameEntry(int index, String newKey)
    {
        CacheRecord entry = (CacheRecord)entries.elementAt(index);

        if (entry.label != null)
        {
            NamedValue old = (NamedValue)diskCache.get(entry.label);

            if (old != null)
                old.tag = "";
        }

        entry.label = (newKey != null) ? newKey : entry.subtitle;

        NamedValue added = (NamedValue)diskCache.get(entry.label);

        if (added != null)
            added.tag = App.pageId;

        entry.pendingKeys.put(entry.label, "");
    }

    /**
     * Reports the page as shown only when none of its items is a LayoutSpec; a page with no items
     * is reported as well.
     */
    private void applyPlainPage()
    {
        boolean showAds = true;

        for (int i = 0; i < currentPage.items.size(); i++)
        {
            if (currentPage.items.elementAt(i) instanceof LayoutSpec)
            {
                showAds = false;
                break;
            }
        }

        if (showAds)
            reportShown(currentPage, null, true);
    }

    public final void onResponse(NetMessage response)
    {
        // Stays null except after a successful type 2 parse; the tail below uses it to decide
        // whether to replace currentPage.
        ScreenSpec parsed = null;

        switch (response.type)
        {
            case 2:
            {
                parsed = ResponseParser.parsePage(response.payload);
                // Releases the raw bytes once parsed, so the message no longer holds the payload.
                response.payload = null;

                if (parsed != null)
                {
                    put(2, new NamedValue(response.name, parsed, response.pageName));
                    preload(parsed, true, true, response.pageName);
                    pageView.onSelect(parsed, indexOfEntry(response.pageName));
                }
                break;
            }

            // Type 0 carries an image; it is decoded and cached under kind 0 with the owning page
            // id as its tag.
            case 0:
            {
                byte[] bytes = response.payload;

                put(0, new NamedValue(response.name, FamilyListScreen.decodeImage(bytes), response.pageName));
                break;
            }

            // Type 4 refreshes ads: the new page is merged into the one cached under the entry's
            // subtitle. An unknown entry, no cached page, or an empty or failed parse ends the
            // handler before the shared tail.
            case 4:
            {
                int index = indexOfEntry(response.pageName);

                if (index == -1)
                    return;

                ScreenSpec existing = (ScreenSpec)get(2, ((CacheRecord)entries.elementAt(index)).subtitle);

                if (existing == null)
                    return;

                ScreenSpec refreshed = ResponseParser.parsePage(response.payload);

                if (refreshed == null || refreshed.items.size() <= 0)
                    return;

                mergeAds(refreshed, existing);
                // A null page tells the view to refresh the entry at that index without replacing
                // what it shows.
                pageView.onSelect((ScreenSpec)null, indexOfEntry(response.pageName));
                preload(existing, true, true, response.pageName);
                break;
            }
        }

        try
        {
            // Responses for a page that is no longer the one on screen only update caches; the
            // current page and view are left alone. Any other type value also reaches this point.
            if (!App.pageId.equals(response.pageName))
                return;

            synchronized ("Brightwater")
            {
                boolean popupShown = false;

                if (parsed != null)
                    currentPage = parsed;

                unreadCount = countUnread();
                pageView.onSelect(currentPage, response);
                applyPlainPage();

                RecordEntry entry = null;

                if (currentPage.label != null)
                    entry = PopupRegistry.find(currentPage.label);

                // A popup is tried only when the page has a label that is registered and whose
                // extra record is not enabled. When no popup is shown, the item queue is
                // processed.
                if (entry != null && entry.extra != null && currentPage != null
                        && currentPage.label != null && !entry.extra.enabled)
                {
                    popupShown = PopupRegistry.handlePopup(currentPage.label, false);
                }

                if (!popupShown)
                    ItemQueue.processQueue();
            }
        }
        catch (Exception e)
        {
        }
    }

    public final Object itemAt(int index)
    {
        // Returns null instead of throwing for a missing page or an out-of-range index.
        return (currentPage != null && index >= 0 && index < currentPage.items.size())
                ? currentPage.items.elementAt(index) : null;
    }

    /**
     * Returns -1 when no entry's title matches, and also when the search throws, for example on a
     * null entries list or a null title.
     */
    private int indexOfEntry(String pageId)
    {
        try
        {
            for (int i = 0; i < entries.size(); i++)
            {
                CacheRecord entry = (CacheRecord)entries.elementAt(i);

                if (entry.title.equals(pageId))
                    return i;
            }
            return -1;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Unlike indexOfEntry, this falls back to 0 when no title matches App.pageSubtitle, so callers
     * always get a usable index as long as entries is not empty.
     */
    public final int findCurrentEntry()
    {
        for (int i = 0; i < entries.size(); i++)
        {
            CacheRecord entry = (CacheRecord)entries.elementAt(i);

            if (entry.title.equals(App.pageSubtitle))
                return i;
        }
        return 0;
    }

    public final void onLoaded(String pageId)
    {
        if (pageId != null)
            pageView.onKey(indexOfEntry(pageId));
    }

    public final void onError(Exception e, NetMessage response)
    {
        App.handleException(e, response);
    }

    /**
     * Direction 0 steps forward and 1 steps backward, wrapping at both ends. Example with 3 items:
     * forward from index 2 goes to 0, and backward from 0 goes to 2. Steps repeat until the item
     * is a ResponseRecord that is not a page turn.
     */
    public final ResponseRecord moveCursor(int direction)
    {
        do
        {
            switch (direction)
            {
                case 0:
                    currentIndex++;

                    if (currentIndex >= currentPage.items.size())
                        currentIndex = 0;
                    break;

                case 1:
                    currentIndex--;

                    if (currentIndex < 0)
                        currentIndex = currentPage.items.size() - 1;
                    break;
            }

            if (currentPage.items.elementAt(currentIndex) instanceof ResponseRecord)
            {
                ResponseRecord record = (ResponseRecord)currentPage.items.elementAt(currentIndex);

                if (!record.isPageTurn)
                    return record;
            }
        }
        while (true);
    }

    public final int getCurrentPosition()
    {
        // The cast relies on currentIndex pointing at a ResponseRecord, as moveCursor leaves it.
        ResponseRecord record = (ResponseRecord)currentPage.items.elementAt(currentIndex);
        return record.position;
    }

    public final String getPageTitle()
    {
        return currentPage.title;
    }

    /**
     * Returns 0 when there is no current page.
     */
    private int countUnread()
    {
        int count = 0;

        if (currentPage != null)
        {
            for (int i = 0; i < currentPage.items.size(); i++)
            {
                if (currentPage.items.elementAt(i) instanceof ResponseRecord)
                {
                    ResponseRecord record = (ResponseRecord)currentPage.items.elementAt(i);

                    if (!record.isPageTurn)
                        count++;
                }
            }
        }

        return count;
    }


}
