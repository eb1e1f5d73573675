package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.Test;

/**
 * Job 6: Fire on a headline opens its article, inline or fetched; its image loads on request
 * (placeholder first), "Read more" appends the rest, Left/Right open the neighbours, Back returns
 * to the row; the image-first article shows its title box for 2 s, or until Down.
 */
public class ArticleTest {

    @Test
    public void headlinesOpenTheirArticlesWithImageMoreAndNeighbours() throws Exception {
        Emulator.start();
        CategoriesScreen screen = Reading.openFirstPaper();
        // images take a while from here on, so the placeholder can be seen
        Files.write(new File(Emulator.data, "family.properties").toPath(), Arrays.asList("imageDelay=800"), StandardOpenOption.APPEND);

        // bridge: inline text, an image to load, a "more" link
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(ArticleScreen.class), 5000));
        String text = "The new river bridge opened to traffic this morning after two years of work.\n"
                + "City officials said the bridge will cut travel time between the two banks by half.";
        // labels[100] stands where the image goes until it is requested.
        assertEquals(Arrays.asList("New bridge opens to traffic", App.labels[100], text, "Read more"), Reading.items());
        // Position 1 of the page's 3 headlines.
        assertEquals("1/3", screen.pager.getCurrentPosition() + "/" + screen.pager.unreadCount);
        // a mid image ad without content (not shown) on the page does not stop Fire on the text
        Field page = ArticleScreen.class.getDeclaredField("page");
        page.setAccessible(true);
        LayoutSpec ad = new LayoutSpec();
        ad.layoutFlags = LayoutSpec.TYPE_IMG_LINK;
        ad.horizontalAlign = LayoutSpec.VALIGN_MIDDLE;
        ad.linkUrl = "Sponsor";
        ((ScreenSpec) page.get(MainCanvas.currentScreen)).items.insertElementAt(ad, 0);
        Emulator.press(Emulator.DOWN);
        // Down to the text scrolls less than the area's top: the scroll thumb stays on its track
        Emulator.press(Emulator.DOWN);
        ScrollScreen shown = (ScrollScreen) MainCanvas.currentScreen;
        // scrollY is positive but below area.y, the case the thumb check is about.
        assertTrue(shown.scrollY > 0 && shown.scrollY < shown.area.y);
        assertTrue("thumb on its track", FormLayout.menuScroll.barY > shown.area.y);
        Emulator.press(Emulator.UP);
        // Up back to the image; Fire requests it, so "placeholder" replaces the label until it
        // loads.
        Emulator.press(Emulator.FIRE);
        assertEquals(Arrays.asList("New bridge opens to traffic", "placeholder", text, "Read more"), Reading.items());
        assertTrue("image", Emulator.waitFor(() -> Reading.items().contains("image 160x100"), 5000));
        // Down through the text to "Read more"
        ArticleScreen article = (ArticleScreen) MainCanvas.currentScreen;
        // Bounded at 12 presses, so a missing "Read more" fails the asserts below instead of
        // looping.
        for (int i = 0; i < 12 && !(article.focusIndex >= 0 && article.contents.elementAt(article.focusIndex) instanceof FormText
                && ((FormText) article.contents.elementAt(article.focusIndex)).getText().equals("Read more")); i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        // keys while the spinner runs
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.UP);
        String more = text + "\nThe old bridge will close next month for repairs. Buses will use the new bridge from Monday.";
        assertTrue("more", Emulator.waitFor(() -> Reading.items().contains(more), 5000));
        // "Read more" is gone and the extra text joins the same item after a newline.
        assertEquals(Arrays.asList("New bridge opens to traffic", "image 160x100", more), Reading.items());
        assertTrue(Reading.log().contains("act=more&np=eng&ct=top&id=bridge"));

        // Right: the market headline carries only its link, so the article is fetched
        Emulator.press(Emulator.RIGHT);
        assertTrue("market", Emulator.waitFor(() -> Reading.items().contains("Markets close higher"), 5000));
        assertEquals(Arrays.asList("Markets close higher",
                "Share prices rose for the third day in a row as traders welcomed the new budget.\nBanks and car makers led the gains."),
                Reading.items());
        assertTrue(Reading.log().contains("act=article&np=eng&ct=top&id=market"));
        // The counter follows Right through the page's headlines.
        assertEquals("2/3", screen.pager.getCurrentPosition() + "/" + screen.pager.unreadCount);
        Emulator.press(Emulator.LEFT);
        assertEquals("New bridge opens to traffic", Reading.items().get(0));
        Emulator.press(Emulator.RIGHT);
        assertTrue(Emulator.waitFor(() -> Reading.items().contains("Markets close higher"), 5000));
        // Back: the list, on the market row
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(CategoriesScreen.class), 5000));
        // The list row follows the last article opened: market, at index 1.
        assertEquals(1, Reading.tab(screen).getSelectedIndex());

        // festival (level 7): image first, the title box goes after 2 s
        Emulator.press(Emulator.DOWN);
        // Two Downs pass the tips ad at row 2 and reach the festival at row 3.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(ArticleScreen.class), 5000));
        // The same ArticleScreen instance is reused for every article.
        assertTrue(MainCanvas.currentScreen == article);
        assertEquals(Arrays.asList("placeholder", "Festival of lights in pictures", "Thousands gathered in the old town for the festival of lights."),
                Reading.items());
        // dirty stays true while the title box is shown.
        assertTrue(article.dirty);
        assertTrue("image", Emulator.waitFor(() -> Reading.items().get(0).equals("image 160x100"), 5000));
        // The sleep plus the 1.5 s wait give up to 2.5 s after the image loaded for the box to
        // close.
        Thread.sleep(1000);
        assertTrue("title box closed", Emulator.waitFor(() -> !article.dirty, 1500));
        assertTrue(Emulator.screenIs(ArticleScreen.class));
        // again, and Down closes the title box at once
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(CategoriesScreen.class), 5000));
        assertEquals(3, Reading.tab(screen).getSelectedIndex());
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(ArticleScreen.class) && article.dirty, 5000));
        Emulator.press(Emulator.DOWN);
        // No wait: Down closes the box before press returns.
        assertFalse(article.dirty);
    }
}
