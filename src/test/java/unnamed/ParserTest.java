package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** ResponseParser on the stub server's answers: the update check's settings, category pages, and cut-off answers. */
public class ParserTest {

    @BeforeClass
    public static void boot() throws Exception {
        // parseSettings writes App's statics, and App needs the MIDP runtime
        Emulator.start();
        // the screen first: reading App before the MIDlet has set the device up would initialise App too early
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(ScrollScreen.class) && App.labels != null, 20000));
    }

    @Test
    public void settingsGiveTheFamilyItsPapersAndTheirCategories() throws Exception {
        UpgradeCheck upg = check();
        Vector papers = ResponseParser.parseSettings(answer("act=upgradeCheck&fKey=demo&npKey=&npListVer=&ctListVer=&splashId=&clientId=c42"), upg);
        assertEquals("Success", upg.status);
        assertTrue(upg.isFamily);
        assertFalse(upg.isNewsPaper);
        assertEquals("c42", App.clientId);
        assertEquals("s1", App.accountKey);
        assertEquals("act=img&f=splash.png", upg.extraUrl);
        assertEquals("Read the news on your phone with Demo News", UpgradeCheck.reportParams);
        assertEquals("Demo News", App.pendingMessage);
        assertEquals("1", App.lastError);
        assertTrue(App.imagesLoaded);
        assertFalse(App.loggingEnabled);

        assertEquals(2, papers.size());
        FamilyMember eng = (FamilyMember) papers.elementAt(0);
        FamilyMember guj = (FamilyMember) papers.elementAt(1);
        assertEquals(Arrays.asList("eng", "Daily Herald", "Daily Herald", "English", "1", "en", "act=img&f=logo_eng.png"),
                Arrays.asList(eng.id, eng.title, eng.detail, eng.group, eng.note, eng.extra, eng.subtitle));
        assertTrue(eng.inFamily);
        assertFalse(eng.hidden || eng.pinned);
        assertEquals(0, eng.position);
        assertEquals("ગુજરાતી ખબર", guj.detail);
        assertEquals(1, guj.position);
        assertEquals(2, eng.categories.size());
        CacheRecord sports = (CacheRecord) eng.categories.elementAt(1);
        assertEquals(Arrays.asList("sports", "Sports", "Sports", "act=page&np=eng&ct=sports&n=1"),
                Arrays.asList(sports.title, sports.detail, sports.group, sports.subtitle));
        assertEquals(1, sports.index);
        assertFalse(sports.checked);
        assertEquals("રમતગમત", ((CacheRecord) guj.categories.elementAt(1)).group);

        // the family "hunt" gets its papers without categories; each paper's come later, when
        // asked for it alone (npKey, ctListVer 0): that paper, with its categories
        String family = App.familyKey;
        App.familyKey = "hunt";
        try {
            papers = ResponseParser.parseSettings(answer("act=upgradeCheck&fKey=hunt&npKey=&npListVer=&ctListVer=&splashId=s1"), check());
            assertEquals(2, papers.size());
            assertEquals(0, ((FamilyMember) papers.elementAt(0)).categories.size());
            upg = check();
            papers = ResponseParser.parseSettings(answer("act=upgradeCheck&fKey=hunt&npKey=eng&npListVer=1&ctListVer=0&splashId=s1"), upg);
        } finally {
            App.familyKey = family;
        }
        assertTrue(upg.isNewsPaper);
        assertFalse(upg.isFamily);
        assertEquals(1, papers.size());
        assertEquals("eng", ((FamilyMember) papers.elementAt(0)).id);
        assertEquals(2, ((FamilyMember) papers.elementAt(0)).categories.size());

        // a paper the server no longer has
        upg = check();
        papers = ResponseParser.parseSettings(answer("act=upgradeCheck&fKey=demo&npKey=gone&npListVer=1&ctListVer=0&splashId=s1"), upg);
        assertEquals("paperDeleted", upg.status);
        assertEquals("This paper is no longer available.", upg.reason);
        assertEquals(0, papers.size());
    }

    @Test
    public void pagesGiveItemsAdsByPositionAndPaging() throws Exception {
        ScreenSpec page = ResponseParser.parsePage(answer("act=page&np=eng&ct=top&n=1"));
        assertEquals("ok", page.name);
        assertEquals("Top Stories", page.title);
        assertTrue(page.secure);
        assertEquals(600000, CategoriesScreen.refreshInterval);
        // three items and the next page entry; the mid ad goes in at 2, the top ad to the title bar
        assertEquals(5, page.items.size());
        ResponseRecord bridge = (ResponseRecord) page.items.elementAt(0);
        assertEquals("New bridge opens to traffic", bridge.title);
        assertEquals(101, bridge.count);
        assertEquals(1, bridge.kind);
        assertEquals(3, bridge.level); // action "edit": a normal article
        assertEquals("act=img&f=photo_bridge.png", bridge.body);
        assertEquals("act=img&f=th_city.png", bridge.host);
        assertEquals(40, bridge.width);
        assertEquals(30, bridge.height);
        assertEquals("act=article&np=eng&ct=top&id=bridge", bridge.url);
        assertTrue(new String(bridge.payload, "UTF-8").startsWith("The new river bridge opened"));
        assertFalse(bridge.compressed);
        assertEquals("act=more&np=eng&ct=top&id=bridge", bridge.entries.elementAt(0));
        assertEquals("Read more", bridge.extras.elementAt(0));
        ResponseRecord market = (ResponseRecord) page.items.elementAt(1);
        assertEquals(102, market.count);
        assertNull(market.title); // a headline with only its link: the article is fetched
        assertNull(market.payload);
        LayoutSpec tips = (LayoutSpec) page.items.elementAt(2);
        assertEquals(LayoutSpec.VALIGN_MIDDLE, tips.horizontalAlign);
        assertEquals(LayoutSpec.TYPE_TEXT, tips.layoutFlags);
        assertEquals("Send us your news tips", tips.text);
        assertEquals("News tips", tips.linkUrl);
        assertNotNull(tips.style); // its form
        ResponseRecord festival = (ResponseRecord) page.items.elementAt(3);
        assertEquals(7, festival.level); // action "imgLink": the image-first article
        ResponseRecord next = (ResponseRecord) page.items.elementAt(4);
        assertTrue(next.ready);
        assertEquals("act=page&np=eng&ct=top&n=2", next.url);
        assertEquals(Arrays.asList(1, 2, 3, 0), Arrays.asList(bridge.retries, market.retries, festival.retries, next.retries));
        LayoutSpec offer = page.parent;
        assertEquals(LayoutSpec.VALIGN_TOP, offer.horizontalAlign);
        assertEquals(LayoutSpec.TYPE_IMG_LINK, offer.layoutFlags);
        assertEquals("act=img&f=banner_top.png", offer.text);
        assertEquals(176, offer.offsetX);
        assertEquals(30, offer.offsetY);
        assertEquals("act=adlink&ad=offer&n=2&oadest=sms%3A56767%3Fbody%3DNEWS%20ON", offer.texts[1]);
        assertEquals("SMS NEWS to 56767", offer.images[1]);
        assertEquals(2, offer.verticalAlign); // not shown yet

        // page 2: the previous entry is not counted, the items count from 1 again; with three
        // entries the mid ad goes in the middle
        page = ResponseParser.parsePage(answer("act=page&np=eng&ct=top&n=2"));
        ResponseRecord previous = (ResponseRecord) page.items.elementAt(0);
        assertTrue(previous.ready);
        assertEquals("act=page&np=eng&ct=top&n=1", previous.url);
        assertTrue(page.items.elementAt(1) instanceof LayoutSpec);
        ResponseRecord rain = (ResponseRecord) page.items.elementAt(2);
        ResponseRecord council = (ResponseRecord) page.items.elementAt(3);
        assertEquals(104, rain.count);
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(previous.retries, rain.retries, council.retries));
    }

    @Test(timeout = 20000)
    public void cutOffAnswersEndTheParseInsteadOfLooping() throws Exception {
        byte[] page = answer("act=page&np=eng&ct=top&n=1");
        assertNull(ResponseParser.parsePage(Arrays.copyOf(page, page.length / 2)));
        byte[] settings = answer("act=upgradeCheck&fKey=demo&npKey=&npListVer=&ctListVer=&splashId=");
        UpgradeCheck upg = check();
        assertEquals(0, ResponseParser.parseSettings(Arrays.copyOf(settings, settings.length * 2 / 3), upg).size());
        assertEquals("Success", upg.status);
    }

    private static byte[] answer(String query) throws Exception {
        return Emulator.server(query).getBytes("UTF-8");
    }

    /** An UpgradeCheck for parseSettings to fill, without its constructor, which starts a whole check on a thread. */
    private static UpgradeCheck check() throws Exception {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        return (UpgradeCheck) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, UpgradeCheck.class);
    }
}
