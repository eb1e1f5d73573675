package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** ResponseParser on the stub server's category pages, whole and cut off. */
public class ParserTest {

    @BeforeClass
    public static void boot() throws Exception {
        // the parser writes the MIDlet's statics, which need the MIDP runtime
        Emulator.start();
        // the screen first: reading App before the MIDlet has set the device up would initialise App too early
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(ScrollScreen.class) && App.labels != null, 20000));
    }

    @Test
    public void pagesGiveItemsAdsByPositionAndPaging() throws Exception {
        ScreenSpec page = ResponseParser.parsePage(answer("act=page&np=eng&ct=top&n=1"));
        assertEquals("ok", page.name);
        assertEquals("Top Stories", page.title);
        assertTrue(page.secure);
        // The parser also sets this static refresh interval: 600000 ms, which is ten minutes.
        assertEquals(600000, CategoriesScreen.refreshInterval);
        // three items and the next page entry; the mid ad goes in at 2, the top ad to the title bar
        assertEquals(5, page.items.size());
        ResponseRecord bridge = (ResponseRecord) page.items.elementAt(0);
        assertEquals("New bridge opens to traffic", bridge.title);
        assertEquals(101, bridge.uid);
        assertEquals(1, bridge.kind);
        assertEquals(3, bridge.level); // action "edit": a normal article
        assertEquals("act=img&f=photo_bridge.png", bridge.imageLink);
        assertEquals("act=img&f=th_city.png", bridge.thumbnailLink);
        assertEquals(40, bridge.width);
        assertEquals(30, bridge.height);
        assertEquals("act=article&np=eng&ct=top&id=bridge", bridge.url);
        assertTrue(new String(bridge.payload, "UTF-8").startsWith("The new river bridge opened"));
        assertFalse(bridge.compressed);
        assertEquals("act=more&np=eng&ct=top&id=bridge", bridge.entries.elementAt(0));
        assertEquals("Read more", bridge.extras.elementAt(0));
        ResponseRecord market = (ResponseRecord) page.items.elementAt(1);
        assertEquals(102, market.uid);
        assertNull(market.title); // a headline with only its link: the article is fetched
        assertNull(market.payload);
        LayoutSpec tips = (LayoutSpec) page.items.elementAt(2);
        // The ad's position word is held in horizontalAlign and its element type in layoutFlags.
        assertEquals(LayoutSpec.VALIGN_MIDDLE, tips.horizontalAlign);
        assertEquals(LayoutSpec.TYPE_TEXT, tips.layoutFlags);
        assertEquals("Send us your news tips", tips.text);
        assertEquals("News tips", tips.linkUrl);
        assertNotNull(tips.style); // its form
        ResponseRecord festival = (ResponseRecord) page.items.elementAt(3);
        assertEquals(7, festival.level); // action "imgLink": the image-first article
        ResponseRecord next = (ResponseRecord) page.items.elementAt(4);
        assertTrue(next.isPageTurn);
        assertEquals("act=page&np=eng&ct=top&n=2", next.url);
        // Headlines are numbered from 1 and ads are skipped. A page-turn entry has position 0.
        assertEquals(Arrays.asList(1, 2, 3, 0), Arrays.asList(bridge.position, market.position, festival.position, next.position));
        LayoutSpec offer = page.parent;
        assertEquals(LayoutSpec.VALIGN_TOP, offer.horizontalAlign);
        assertEquals(LayoutSpec.TYPE_IMG_LINK, offer.layoutFlags);
        assertEquals("act=img&f=banner_top.png", offer.text);
        assertEquals(176, offer.offsetX);
        assertEquals(30, offer.offsetY);
        // Index 1 of texts holds the ad's link, with its sms destination URL-encoded; index 1 of
        // images holds the text shown.
        assertEquals("act=adlink&ad=offer&n=2&oadest=sms%3A56767%3Fbody%3DNEWS%20ON", offer.texts[1]);
        assertEquals("SMS NEWS to 56767", offer.images[1]);
        assertEquals(2, offer.verticalAlign); // not shown yet
        // act=showAds sends each position back under its word; words the pages do not use are no position, type or level
        for (String position : new String[] {"top", "listTop", "mid", "bot", "wait"}) {
            // Each position word must parse and map back to the same word, because act=showAds
            // reports positions by word.
            assertEquals(position, LayoutSpec.verticalAlignName(LayoutSpec.parseVerticalAlign(position)));
        }
        assertEquals(LayoutSpec.VALIGN_NONE, LayoutSpec.parseVerticalAlign("bottom"));
        assertEquals(LayoutSpec.TYPE_NONE, LayoutSpec.parseElementType("image"));
        // Capital "Edit" is no type.
        assertEquals(-1, FormElement.parseType("Edit"));

        // page 2: the previous entry is not counted, the items count from 1 again; with three
        // entries the mid ad goes in the middle
        page = ResponseParser.parsePage(answer("act=page&np=eng&ct=top&n=2"));
        ResponseRecord previous = (ResponseRecord) page.items.elementAt(0);
        assertTrue(previous.isPageTurn);
        assertEquals("act=page&np=eng&ct=top&n=1", previous.url);
        // With three entries, the mid ad sits at index 1, between the previous entry and the two
        // headlines.
        assertTrue(page.items.elementAt(1) instanceof LayoutSpec);
        ResponseRecord rain = (ResponseRecord) page.items.elementAt(2);
        ResponseRecord council = (ResponseRecord) page.items.elementAt(3);
        assertEquals(104, rain.uid);
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(previous.position, rain.position, council.position));
    }

    @Test(timeout = 20000)
    public void aCutOffPageEndsTheParseInsteadOfLooping() throws Exception {
        byte[] page = answer("act=page&np=eng&ct=top&n=1");
        // Half a page must end the parse with null. The timeout fails the test if the parser loops
        // on the cut-off input.
        assertNull(ResponseParser.parsePage(Arrays.copyOf(page, page.length / 2)));
    }

    private static byte[] answer(String query) throws Exception {
        // The stub answers as a String; it is encoded again as UTF-8 to give the bytes a download
        // would carry.
        return Emulator.server(query).getBytes("UTF-8");
    }
}
