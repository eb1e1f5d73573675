package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Job 9: a page's form popup and a subscription show once when their tab opens, are filled and sent with their method, with the wait and confirm texts; the server gets the values. */
public class FormPopupTest {

    @Test
    public void pageFormAndSubscriptionAreShownOnceFilledAndSent() throws Exception {
        Emulator.start();
        assertTrue("terms shown", Emulator.waitFor(() -> Emulator.screenIs(ScrollScreen.class) && MainCanvas.currentScreen.listener != null, 20000));
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("paper list shown", Emulator.waitFor(() -> Emulator.screenIs(FamilyListScreen.class), 30000));
        // the Sports pages are fetched again after a second, so that showing them again asks for their popups again
        for (String paper : new String[] {"eng", "guj"}) {
            // Written to this run's copy in Emulator.data, never to stubs/data.
            Files.write(new File(Emulator.data, paper + "/sports/category.properties").toPath(), Arrays.asList("refreshTime=1"), StandardOpenOption.APPEND);
        }
        // the Gujarati paper's Sports page carries the survey; its News page the tips form, cancelled
        // first and still queued when the survey comes (no thumbnail answers in between)
        Files.write(new File(Emulator.data, "guj/news/category.properties").toPath(), Arrays.asList("popup=tips", "listLayout="), StandardOpenOption.APPEND);
        Files.write(new File(Emulator.data, "guj/sports/category.properties").toPath(), Arrays.asList("listLayout="), StandardOpenOption.APPEND);
        // The second paper in the list is the Gujarati one.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue("tips shown", Emulator.waitFor(() -> Emulator.screenIs(FormRequestScreen.class), 10000));
        assertEquals("News tips", MainCanvas.currentScreen.title);
        Emulator.press(Emulator.SOFT_RIGHT); // Cancel
        assertTrue("categories shown", Emulator.waitFor(() -> Emulator.screenIs(CategoriesScreen.class), 10000));
        // Kept to check that each popup returns to this same screen instance.
        MenuScreen categories = MainCanvas.currentScreen;
        // The Sports tab, whose page carries the survey.
        Emulator.press(Emulator.RIGHT);
        assertTrue("survey shown", Emulator.waitFor(() -> Emulator.screenIs(FormRequestScreen.class), 10000));
        assertEquals("Reader survey", MainCanvas.currentScreen.title);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // Football instead of Cricket
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE); // Sports besides News
        Emulator.press(Emulator.DOWN);
        edit("Asha");
        // While this lock is held the form request cannot go out, so the wait text stays up long
        // enough to be seen. The key goes in without press's wait for the event thread.
        synchronized (Network.queueLock) { // the request waits until the wait text is seen
            MainCanvas.display.callSerially(() -> MainCanvas.getInstance().keyPressed(Emulator.SOFT_LEFT));
            assertTrue("wait text", Emulator.waitFor(() -> "Please wait...".equals(DialogsTest.text()), 5000));
        }
        assertTrue("confirm text", Emulator.waitFor(() -> "Thank you for your answers.".equals(DialogsTest.text()), 5000));
        assertTrue("back to the categories", Emulator.waitFor(() -> MainCanvas.currentScreen == categories, 5000));
        // A GET form carries the JAD's baseUrl parameters, then act=form, the id and the fields in
        // the query, with an empty body. Football, both pages and the typed name all arrive.
        assertTrue(Emulator.server("act=forms").contains("id=survey clientId=stub-1 method=GET query=client=j2me"
                + "&res=240x320&clientId=stub-1&appVer=1.0.0&brand=generic&act=form&id=survey&sport=football&pages=news,sports&name=Asha body=\n"));
        shownOnce(categories, "np=guj&ct=sports");

        // Daily Herald opens on Sports, the category opened last, which offers the subscription
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(FamilyListScreen.class), 5000));
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertTrue("subscription shown", Emulator.waitFor(() -> Emulator.screenIs(FormRequestScreen.class), 10000));
        assertEquals("Sports club", MainCanvas.currentScreen.title);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // Yes
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("confirm text", Emulator.waitFor(() -> "Welcome to the sports club.".equals(DialogsTest.text()), 5000));
        // A POST form sends its fields in the body, here join=yes, and only the common parameters
        // in the query.
        assertTrue(Emulator.server("act=forms").contains("id=join clientId=stub-1 method=POST query=client=j2me"
                + "&res=240x320&clientId=stub-1&appVer=1.0.0&brand=generic&act=form&id=join body=join=yes\n"));
        assertTrue("back to the categories", Emulator.waitFor(() -> MainCanvas.currentScreen == categories, 5000));
        shownOnce(categories, "np=eng&ct=sports");
    }

    /** Left and Right again: the tab's page is fetched again and shows without its popup. */
    private static void shownOnce(MenuScreen categories, String page) throws Exception {
        // The fetch count is taken before anything is pressed. The first second lets refreshTime=1
        // expire, so LEFT and RIGHT fetch the page again. The second second gives a popup time to
        // appear if it were going to.
        int fetched = Reading.count(Reading.log(), page);
        Thread.sleep(1000);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.RIGHT);
        assertTrue("fetched again", Emulator.waitFor(() -> Reading.count(Reading.log(), page) > fetched, 5000));
        Thread.sleep(1000);
        assertTrue("not shown again", MainCanvas.currentScreen == categories);
    }

    /**
     * Fetches and parses page 1 of a paper's category straight through Network, without the
     * screens.
     */
    static ScreenSpec page(String paper, String category) throws Exception {
        return ResponseParser.parsePage(Network.getInstance().download(
                new NetMessage(2, "act=page&np=" + paper + "&ct=" + category + "&n=1", "GET", null, 1, null, false)));
    }

    /** Fire on the focused edit field opens the phone's editor; the text is typed and OK chosen. */
    static void edit(String text) throws Exception {
        FormRequestScreen form = (FormRequestScreen) MainCanvas.currentScreen;
        Emulator.press(Emulator.FIRE);
        // The phone's editor is a TextBox made current on the Display in place of the canvas.
        TextBox editor = (TextBox) MainCanvas.display.getCurrent();
        editor.setString(text);
        // the editor's command runs on the event thread, as on the phone; the keys go on once that
        // thread has also shown the canvas again (showNotify)
        CountDownLatch shown = new CountDownLatch(1);
        MainCanvas.display.callSerially(() -> {
            form.commandAction(new Command("OK", Command.OK, 1), editor);
            MainCanvas.display.callSerially(shown::countDown);
        });
        assertTrue("editor closed", shown.await(5, TimeUnit.SECONDS));
    }
}
