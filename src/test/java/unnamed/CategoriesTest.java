package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.Test;

/**
 * Job 5: a tab per category, each listing its page's headlines with thumbnails and the page's ads;
 * Left/Right change tab, Up/Down move between rows, Next/Previous list the other pages, and a
 * listed page is fetched again once refreshInterval has passed.
 */
public class CategoriesTest {

    @Test
    public void tabsListHeadlinesThumbnailsAdsAndPages() throws Exception {
        Emulator.start();
        // the sports tab without its subscription popup, which job 9 covers
        Files.write(new File(Emulator.data, "eng/sports/category.properties").toPath(), Arrays.asList("subscription="), StandardOpenOption.APPEND);
        CategoriesScreen screen = Reading.openFirstPaper();
        assertEquals(Arrays.asList("Top Stories", "Sports"), Reading.tabTitles(screen));
        // page 1 of 2: three headlines (the fetched article's row has no title, only its thumbnail),
        // the mid ad in the middle, the next page entry; the top ad stands in the title bar
        assertEquals(Arrays.asList("New bridge opens to traffic", "", "Send us your news tips", "Festival of lights in pictures", "Next"),
                Reading.rows(screen));
        // Only headlines count; the ad and Next rows are not in unreadCount.
        assertEquals(3, screen.pager.unreadCount);
        assertTrue("thumbnails", Emulator.waitFor(() -> screen.getItemImage(0) != null && screen.getItemImage(1) != null, 5000));
        // Thumbnails arrive 40 px wide.
        assertEquals(40, screen.getItemImage(0).getWidth());
        assertTrue(Reading.log().contains("act=img&f=th_city.png") && Reading.log().contains("act=img&f=th_market.png"));
        // 176 px wide: the title-bar ad image, loaded apart from the rows.
        assertTrue("title-bar ad", Emulator.waitFor(() -> screen.titleImage != null && screen.titleImage.getWidth() == 176, 5000));

        // Up from the first row highlights the title-bar ad, Fire opens its links
        Emulator.press(Emulator.UP);
        // expanded is set while the title-bar ad is highlighted.
        assertTrue(Reading.tab(screen).expanded);
        Emulator.press(Emulator.FIRE);
        assertTrue("ad links", Emulator.waitFor(() -> Emulator.screenIs(PagedListView.class), 5000));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(CategoriesScreen.class), 5000));

        // Down to the next page entry, which lists page 2 in the same tab
        Emulator.press(Emulator.DOWN);
        // One Down back to row 0, then four more to Next at index 4.
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(4, Reading.tab(screen).getSelectedIndex());
        Emulator.press(Emulator.FIRE);
        assertTrue("page 2", Emulator.waitFor(() -> Reading.rows(screen).contains("Council approves new park"), 10000));
        assertEquals(Arrays.asList("Previous", "Send us your news tips", "Heavy rain expected this week", "Council approves new park"),
                Reading.rows(screen));
        // Page 2 has two headlines; Previous and the ad row do not count.
        assertTrue(Emulator.waitFor(() -> screen.pager.unreadCount == 2, 5000));
        // its first headline shows page counter 1/2
        Emulator.press(Emulator.DOWN);
        // Two Downs from Previous pass the ad at row 1 to the first headline at row 2.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(ArticleScreen.class), 5000));
        assertEquals("1/2", screen.pager.getCurrentPosition() + "/" + screen.pager.unreadCount);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(CategoriesScreen.class), 5000));

        // Previous lists page 1 again, from the cache
        Emulator.press(Emulator.UP);
        // Up twice reaches Previous at row 0.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertTrue("page 1 again", Emulator.waitFor(() -> Reading.rows(screen).contains("Next"), 5000));
        // Right and Left change tab. The sports page says refreshTime 1 s, top's says 600 s: top
        // comes back from the cache, sports is fetched again once its second is over
        Files.write(new File(Emulator.data, "eng/sports/category.properties").toPath(), Arrays.asList("refreshTime=1"), StandardOpenOption.APPEND);
        Emulator.press(Emulator.RIGHT);
        assertTrue("sports", Emulator.waitFor(() -> Reading.rows(screen).contains("Local girl wins chess title"), 10000));
        assertEquals(1, screen.selectedTab);
        assertEquals(Arrays.asList("Home team wins the cup final", "City marathon in pictures", "Local girl wins chess title"), Reading.rows(screen));
        // 1000 ms: the 1 s refreshTime in milliseconds.
        assertEquals(1000, CategoriesScreen.refreshInterval);
        // Waits for the sports entry's expiry, so the later fetch comes from expiry and not from a
        // missing entry.
        assertTrue(Emulator.waitFor(() -> ((CacheRecord) screen.pager.entries.elementAt(1)).expiry > 0, 5000));
        Emulator.press(Emulator.LEFT);
        assertTrue(Emulator.waitFor(() -> Reading.rows(screen).contains("Next"), 5000));
        assertEquals(0, screen.selectedTab);
        // 1.2 s is past the 1 s interval.
        Thread.sleep(1200);
        Emulator.press(Emulator.RIGHT);
        // Exactly two sports fetches: the first visit and the one after expiry.
        assertTrue(Emulator.waitFor(() -> Reading.count(Reading.log(), "act=page&np=eng&ct=sports&n=1\n") == 2, 10000));
        assertTrue(Emulator.waitFor(() -> Reading.rows(screen).contains("Local girl wins chess title"), 5000));
        // Top was fetched once only; Left and Previous came from the cache.
        assertEquals(1, Reading.count(Reading.log(), "act=page&np=eng&ct=top&n=1\n"));
    }
}
