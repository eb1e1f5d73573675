package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under jobs 8 and 10: the last destination of an ad link picks its action; options ordered by priority. */
public class LinkRulesTest {
    static File sms;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the MIDlet starts; each SMS sent appends "number\tbody\n" to this file.
        sms = File.createTempFile("sms", ".log");
        System.setProperty("sms.log", sms.getPath());
        Emulator.start();
        assertTrue("terms shown", Emulator.waitFor(() -> Emulator.screenIs(ScrollScreen.class), 20000));
    }

    /** What the list does on Fire on an ad with one link: the link opens directly. */
    static void open(String link) {
        // A text ad whose first text is the link and whose first image is the label.
        LayoutSpec ad = new LayoutSpec();
        ad.layoutFlags = LayoutSpec.TYPE_TEXT;
        ad.texts[0] = link;
        ad.images[0] = "label";
        App.handleEvent(ad);
    }

    @Test
    public void theTextAfterTheLastOadestPicksTheAction() throws Exception {
        // sms: number between ':' and '?', body after '=' decoded; an earlier oadest is ignored
        open("act=adlink&ad=r&n=3&oadest=http%3A%2F%2Fold&oadest=sms%3A5550001%3Fbody%3DHello%2C%20there");
        assertTrue(Emulator.waitFor(() -> DialogsTest.smsAsks("5550001"), 5000));
        // Accepting sends the SMS and pings the ad link with the destination decoded.
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("pinged", Emulator.waitFor(() -> AdLinksTest.hits().contains("ad=r n=3 dest=sms:5550001?body=Hello, there"), 5000));
        assertTrue(new String(Files.readAllBytes(sms.toPath()), "UTF-8").contains("5550001\tHello, there\n"));
    }

    /** An image ad with no image, shown as its linkUrl, opens its link. */
    @Test
    public void anImageLinkWithoutAnImageOpens() throws Exception {
        LayoutSpec ad = new LayoutSpec();
        ad.layoutFlags = LayoutSpec.TYPE_IMG_LINK;
        ad.linkUrl = "Sponsor";
        ad.texts[0] = "http://www.example.com/sponsor";
        App.handleEvent(ad);
        // MicroEmulator logs each platformRequest URL as "following URL: ...".
        assertTrue(Emulator.waitFor(() -> Emulator.logged("following URL: http://www.example.com/sponsor"), 5000));
    }

    @Test
    public void optionsAreOrderedByPriorityAndRunTheChosenOne() throws Exception {
        DialogScreen screen = new DialogScreen(null, "Options", 1);
        // Stop has priority 1 and Back priority 2, so Stop takes the right soft key.
        Element back = new Element("Back", null, null, 2, 2), stop = new Element("Stop", null, null, 6, 1);
        Element a = new Element("A", null, null, 4, 5), b = new Element("B", null, null, 4, 1), c = new Element("C", null, null, 4, 5);
        for (Element e : new Element[] {back, stop, a, b, c}) {
            screen.assignItem(e);
        }
        // the back-type command of lowest priority value takes the right soft key; the rest are
        // options by priority, ties in the order given
        assertSame(stop, screen.softKeyRight);
        assertEquals("Options", screen.softKeyLeft.name);
        // Ordered by priority: b (1), back (2), then a and c (both 5) in the order they were
        // given.
        assertEquals(new Vector(Arrays.asList(b, back, a, c)), screen.items);
        Vector chosen = new Vector();
        screen.listener = chosen::addElement;
        App.setScreen(screen);
        // Opens the options. DOWN moves from b to back, and FIRE chooses it.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(new Vector(Arrays.asList(back)), chosen);
    }
}
