/*
 * Drives the app from the terms screen to the paper list, then opens the ads of one fetched page
 * through App.handleEvent, as the list does on Fire. The title-bar ad's link list is opened four
 * times, and one link is picked by key each time. Each run checks what reached the emulator log,
 * the stub server's hit record or the SMS log file, and that control comes back to the same list
 * screen. The page's mid-list ad then sends its form twice, and the server's form record is
 * checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Job 8: an ad's links open the browser, send an SMS after a confirm dialog, or dial after the wtai hit; several links show as a list; a form ad shows its form. */
public class AdLinksTest {

    @Test
    public void adLinksOpenTheBrowserSendAnSmsAndDial() throws Exception {
        // The SMS sender's output is checked in this temporary file; the final check expects
        // exactly one line of number, tab and text, so the declined send must write nothing.
        File sms = File.createTempFile("sms", ".log");
        System.setProperty("sms.log", sms.getPath());
        Emulator.start();
        assertTrue("terms shown", Emulator.waitFor(() -> Emulator.screenIs(ScrollScreen.class), 20000));
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("paper list shown", Emulator.waitFor(() -> Emulator.screenIs(FamilyListScreen.class), 30000));
        // Kept so that each link, its dialog and Cancel can be checked to return to this very
        // screen.
        MenuScreen list = MainCanvas.currentScreen;
        // the title-bar ad as text, so that opening it needs no banner image
        File offer = new File(Emulator.data, "ads/offer.properties");
        Files.write(offer.toPath(), new String(Files.readAllBytes(offer.toPath()), "UTF-8").replace("type=imgLink", "type=text").getBytes("UTF-8"));
        ScreenSpec page = FormPopupTest.page("eng", "top");
        LayoutSpec ad = page.parent;

        // what the list does on Fire: the ad's three links show as a list
        App.handleEvent(ad);
        // The link list comes up at once with the first link selected, so Fire follows link 1
        // (n=1), and the target URL reaches the server percent-encoded in oadest.
        assertTrue("link list", Emulator.screenIs(PagedListView.class));
        Emulator.press(Emulator.FIRE);
        assertTrue("browser", Emulator.waitFor(() -> Emulator.logged("following URL: http://127.0.0.1:" + Emulator.port
                + "/cr.action?act=adlink&ad=offer&n=1&oadest=http%3A%2F%2Fwww.example.com%2Foffer"), 5000));
        assertTrue(MainCanvas.currentScreen == list);

        App.handleEvent(ad);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue("confirm", Emulator.waitFor(() -> DialogsTest.smsAsks("56767"), 5000));
        Emulator.press(Emulator.SOFT_RIGHT); // No
        assertTrue("back to the list", Emulator.waitFor(() -> MainCanvas.currentScreen == list, 5000));
        App.handleEvent(ad);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue("confirm", Emulator.waitFor(() -> DialogsTest.smsAsks("56767"), 5000));
        Emulator.press(Emulator.SOFT_LEFT); // Yes
        assertTrue("sms link pinged", Emulator.waitFor(() -> hits().contains("adlink kind=sms ad=offer n=2"), 5000));
        assertEquals("56767\tNEWS ON\n", new String(Files.readAllBytes(sms.toPath()), "UTF-8"));

        App.handleEvent(ad);
        // Up from the first row wraps to the last link, the call, which is n=3.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertTrue("dialled", Emulator.waitFor(() -> Emulator.logged("following URL: tel:1800123456"), 5000));
        assertTrue(hits().contains("adlink kind=call ad=offer n=3"));
        assertTrue(Emulator.waitFor(() -> MainCanvas.currentScreen == list, 5000));

        App.handleEvent(ad);
        Emulator.press(Emulator.SOFT_RIGHT); // Cancel
        assertTrue(MainCanvas.currentScreen == list);

        // the mid-list ad carries a form: sent twice, both reach the server
        Object tips = null;
        // The loop keeps the last LayoutSpec among the items, which is the mid-list form ad; the
        // title-bar ad is held in page.parent, not in items.
        for (int i = 0; i < page.items.size(); i++) {
            tips = page.items.elementAt(i) instanceof LayoutSpec ? page.items.elementAt(i) : tips;
        }
        for (int i = 0; i < 2; i++) {
            App.handleEvent(tips);
            assertEquals("News tips", MainCanvas.currentScreen.title);
            Emulator.press(Emulator.DOWN);
            FormPopupTest.edit("Fire at market " + i);
            Emulator.press(Emulator.SOFT_LEFT);
            assertTrue("confirm text", Emulator.waitFor(() -> "Thank you for your tip.".equals(DialogsTest.text()), 5000));
            assertTrue(Emulator.waitFor(() -> MainCanvas.currentScreen == list, 5000));
        }
        // The body checked is the second send's, with index 1 and an empty place field.
        assertTrue(Emulator.server("act=forms").contains("method=POST query=client=j2me&res=240x320&clientId=stub-1&appVer=1.0.0"
                + "&brand=generic&act=form&id=tips body=tip=Fire at market 1&place=\n"));
    }

    /**
     * Wraps the checked exception so the method fits a BooleanSupplier; waitFor catches
     * RuntimeException and polls again until its time runs out.
     */
    static String hits() {
        try {
            return Emulator.server("act=hits");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
