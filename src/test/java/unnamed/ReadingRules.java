package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules under jobs 5-7, run by ReadingRulesTest in a JVM with a 64 MB heap, with the MIDlet on
 * the first paper's categories (the pagers below are the test's own, the caches are shared).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReadingRules {

    static final String PAGE1 = "act=page&np=eng&ct=top&n=1", PAGE2 = "act=page&np=eng&ct=top&n=2";
    /** what a pager told its screen */
    final List<String> told = Collections.synchronizedList(new ArrayList<String>());
    final ScreenListener screen = new ScreenListener() {
        public void onSelect(ScreenSpec spec, NetMessage message) {
            told.add("response " + message.type);
        }

        public void onSelect(ScreenSpec spec, int tab) {
            told.add("tab " + tab + " " + (spec == null ? null : spec.title));
        }

        public void onKey(int tab) {
            told.add("unloaded " + tab);
        }
    };

    @BeforeClass
    public static void openThePaper() throws Exception {
        Emulator.start();
        CategoriesScreen screen = Reading.openFirstPaper();
        assertTrue(Emulator.waitFor(() -> screen.getItemImage(0) != null && screen.getItemImage(1) != null, 5000));
        Thread.sleep(500);
    }

    @Test
    public void cacheKeepsTheOpenPageAndDropsOthersWhenMemoryIsLow() throws Exception {
        ImageCache.clearAll();
        PageManager pager = new PageManager(screen);
        pager.loadEntries(App.currentPage);
        assertEquals("top", App.pageId);
        Image image = Image.createImage(8, 8);
        pager.put(0, new NamedValue("top.png", image, "top"));
        pager.put(0, new NamedValue("sports.png", image, "sports"));
        // Together with the line above, two images are kept (memoryCache 2), and the two pages
        // below are kept too (diskCache 2).
        pager.put(0, new NamedValue("none.png", null, "top")); // an image that did not decode is not kept
        pager.put(2, new NamedValue(PAGE1, new ScreenSpec(), "top"));
        pager.put(2, new NamedValue("act=page&np=eng&ct=sports&n=1", new ScreenSpec(), "sports"));
        // memory to spare: nothing goes
        pager.collectGarbage();
        assertEquals(2, ImageCache.memoryCache.size());
        assertEquals(2, ImageCache.diskCache.size());
        // 307200 bytes is 300 × 1024.
        assertEquals(307200, ImageCache.memoryLimit);
        assertTrue(ImageCache.highMemory);

        // free memory at or under memoryLimit: images of other pages go, then pages of other tabs
        // (their tab is told), then, memory still low, every image; the open page stays. Memory is
        // filled to half the limit, so that garbage freed by other threads keeps it low
        Vector ballast = new Vector();
        // The loop starts with 1 MB chunks and stops once free memory is at most half the limit,
        // 153600 bytes. A chunk is halved when allocation fails, or, while above 256, when two
        // more chunks would reach that mark. This way the heap nears the target without
        // overshooting it.
        for (int chunk = 1 << 20; free() > ImageCache.memoryLimit / 2;) {
            try {
                ballast.addElement(new byte[chunk]);
            } catch (OutOfMemoryError full) {
                chunk /= 2;
            }
            if (chunk > 256 && free() < ImageCache.memoryLimit / 2 + 2 * chunk) {
                chunk /= 2;
            }
        }
        pager.collectGarbage();
        // The ballast is released only after collectGarbage, so memory is low while it runs. Later
        // tests then get the heap back.
        ballast = null;
        assertEquals(Collections.emptySet(), ImageCache.memoryCache.keySet());
        assertEquals(Collections.singleton(PAGE1), ImageCache.diskCache.keySet());
        // Only tab 1 (sports) lost a page; the open tab 0 is never told.
        assertEquals(Arrays.asList("unloaded 1"), told);
    }

    private static long free() {
        // Collecting first makes freeMemory leave out garbage that is no longer reachable.
        System.gc();
        return Runtime.getRuntime().freeMemory();
    }

    @Test
    public void pagerCountsUnreadHeadlinesAndPagesOverThem() throws Exception {
        ImageCache.clearAll();
        PageManager pager = new PageManager(screen);
        pager.loadEntries(App.currentPage);
        pager.onResponse(page(pager, PAGE1, "top"));
        // Only the first two calls are checked; later callbacks may add more.
        assertEquals(Arrays.asList("tab 0 Top Stories", "response 2"), told.subList(0, 2));
        assertEquals("Top Stories", pager.getPageTitle());
        // bridge, market, the mid ad, festival, next: the ad and the next entry are not counted
        assertEquals(5, pager.currentPage.items.size());
        // Five items but three unread, since the ad and the next entry are not counted.
        assertEquals(3, pager.unreadCount);
        assertSame(pager.currentPage, pager.get(2, PAGE1));

        // Right from bridge: market, festival (over the ad), bridge again (over Next); Left: festival
        pager.currentIndex = 0;
        assertEquals(102, pager.moveCursor(0).uid);
        assertEquals(2, pager.getCurrentPosition());
        assertEquals(103, pager.moveCursor(0).uid);
        // Index 3 is position 3 because the ad at index 2 has no position.
        assertEquals(Arrays.asList(3, 3), Arrays.asList(pager.currentIndex, pager.getCurrentPosition()));
        assertEquals(101, pager.moveCursor(0).uid);
        assertEquals(0, pager.currentIndex);
        // moveCursor(1) goes Left: from bridge it wraps back to festival.
        assertEquals(103, pager.moveCursor(1).uid);

        // the next entry renames the tab's page, and back to the category's own link
        CacheRecord top = (CacheRecord) pager.entries.elementAt(0);
        pager.renameEntry(0, PAGE2);
        assertEquals(PAGE2, top.label);
        // After the rename, the new link waits in pendingKeys until its page arrives.
        assertTrue(top.pendingKeys.containsKey(PAGE2));
        pager.onResponse(page(pager, PAGE2, "top"));
        // previous, the mid ad, rain, council: two headlines, counted from 1 again
        assertEquals(4, pager.currentPage.items.size());
        assertEquals(2, pager.unreadCount);
        pager.currentIndex = 0;
        assertEquals(104, pager.moveCursor(0).uid);
        assertEquals(1, pager.getCurrentPosition());
        pager.renameEntry(0, null);
        assertEquals(PAGE1, top.label);

        // opening the tab takes page 1 from the cache; once expired, it is dropped to be fetched
        assertSame(pager.get(2, PAGE1), pager.openEntry(0, -1, false, false));
        assertEquals(3, pager.unreadCount);
        // An expiry 1 ms in the past is enough to make the entry expired.
        top.expiry = System.currentTimeMillis() - 1;
        assertNull(pager.openEntry(0, -1, false, false));
        // Once expired, both of the tab's pages leave the cache, not only the one opened.
        assertNull(pager.get(2, PAGE1));
        assertNull(pager.get(2, PAGE2));
    }

    private static NetMessage page(PageManager pager, String link, String tab) throws Exception {
        // The pager is the message's listener, so onResponse can tell the screen, and pageName is
        // the tab's key.
        NetMessage message = new NetMessage(2, link, "GET", null, 1, pager, false);
        message.pageName = tab;
        message.payload = Network.getInstance().download(message);
        return message;
    }

    @Test
    public void reportRecordsWrapTheReadArticlesOfThePaper() throws Exception {
        RmsStore.deleteStore("USAGE_REPORTS");
        // With the store deleted and nothing read, the report body is empty.
        assertEquals("", App.buildUsageReport());
        assertEquals("eng", App.reportKey);
        App.usageBuffer = new StringBuffer("<ctKey>top</ctKey><uid>101</uid><ctKey>top</ctKey><uid>102</uid>");
        App.flushUsageReports();
        assertEquals("", App.usageBuffer.toString());
        App.flushUsageReports(); // nothing read: no record
        // no paper open: nothing stored, the entries wait
        App.reportKey = "";
        App.usageBuffer.append("<ctKey>sports</ctKey><uid>201</uid>");
        App.flushUsageReports();
        assertEquals("<ctKey>sports</ctKey><uid>201</uid>", App.usageBuffer.toString());
        App.reportKey = "eng";
        App.flushUsageReports();
        String first = "<np><npKey>eng</npKey><ctKey>top</ctKey><uid>101</uid><ctKey>top</ctKey><uid>102</uid></np>";
        String second = "<np><npKey>eng</npKey><ctKey>sports</ctKey><uid>201</uid></np>";
        List<String> stored = Reading.storedReports();
        // Compared as sets, because the record order is not fixed. The report below follows
        // whatever order the store gives.
        assertEquals(new java.util.HashSet<>(Arrays.asList(first, second)), new java.util.HashSet<>(stored));
        // the body of the next check: the client, then the records in the store's order
        assertEquals("report=<clientId>stub-1</clientId><fKey>news</fKey><brand>generic</brand><appVer>1.0.0</appVer><report>"
                + stored.get(0) + stored.get(1) + "</report>", App.buildUsageReport());
        // Deleted again so that the records do not reach later runs.
        RmsStore.deleteStore("USAGE_REPORTS");
    }
}
