package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.Test;

/**
 * Job 11: later starts over the same RMS restore the settings, the client id, the server URL and the
 * open paper and tab, and check that paper in the background; the server's answers to the check
 * (an upgrade, a new splash, the paper deleted) and a new MIDlet-Version change the next starts.
 */
public class RestartTest {

    /**
     * Each restart runs the named method in a new start over the same RMS, and the server data is
     * changed between starts, so the runs must stay in this order: each checks what the one before
     * it stored.
     */
    @Test
    public void laterStartsRestoreTheOpenPaperAndFollowTheUpdateCheck() throws Exception {
        Emulator.startServer();
        // the first check moves the client from its built-in URL (the server as the JVM's proxy) to this one
        serverData("family.properties", "baseUrl=http://127.0.0.1:" + Emulator.port + "/cr.action?client=j2me&");
        // A later key wins, so an empty subscription here leaves the sports tab without one.
        serverData("eng/sports/category.properties", "subscription=");
        Emulator.restart(RestartTest.class, "firstRun");
        // These keys are added only after the first run. The second run's check then sends
        // splashId=s1 and appVer=1.0.0, and both differ from the values here.
        serverData("family.properties", "splash.id=s2", "splash.image=photo_bridge.png",
                "appUpgrade.version=2.0", "appUpgrade.url=http://portal.example/app.jad", "appUpgrade.mandatory=Y");
        Emulator.restart(RestartTest.class, "secondRunRestoresAndChecksTheOpenPaper");
        // The later key wins: the upgrade is still offered, but now as optional.
        serverData("family.properties", "appUpgrade.mandatory=N");
        // With the eng folder gone, paper("eng") gives null, so the check of the open paper is
        // answered paperDeleted.
        new File(Emulator.data, "eng").renameTo(new File(Emulator.data, "eng-gone"));
        Emulator.restart(RestartTest.class, "thirdRunShowsTheNewSplashAndDropsTheDeletedPaper");
        // The server data is unchanged here; only the MIDlet-Version line given to this start
        // differs.
        Emulator.restart(RestartTest.class, "newVersionResetsTheSettingsButKeepsTheClientId");
    }

    public static void firstRun() throws Exception {
        start();
        assertTrue("terms shown", Emulator.waitFor(() -> Emulator.screenIs(ScrollScreen.class), 20000));
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("paper list shown", Emulator.waitFor(() -> Emulator.screenIs(FamilyListScreen.class), 30000));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(CategoriesScreen.class), 10000));
        // This moves to the second tab, and the next start must restore that tab.
        Emulator.press(Emulator.RIGHT);
        assertTrue(Emulator.waitFor(() -> "sports".equals(App.pageSubtitle), 5000));
        // Options, up to the last entry (Exit), then Yes
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("MIDlet ended", Emulator.waitFor(() -> Emulator.logged("notifyDestroyed"), 5000));
    }

    public static void secondRunRestoresAndChecksTheOpenPaper() throws Exception {
        start();
        // no terms: the check of the open paper asks for a mandatory upgrade and waits for the answer
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(DialogScreen.class), 20000));
        // The text is compared by label index, so it follows the label file rather than fixed
        // wording.
        assertEquals(App.labels[33], text(MainCanvas.currentScreen));
        // stub-1 is the first id this server handed out: clientIdPrefix plus a count starting at
        // 1.
        assertEquals(Arrays.asList("eng", "sports", "stub-1"), Arrays.asList(App.currentPage.id, App.pageSubtitle, App.clientId));
        // The prefix is the baseUrl the first check stored, now followed by the kept client id.
        String restored = "GET /cr.action?client=j2me&res=240x320&clientId=stub-1&appVer=1.0.0&brand=generic&";
        String log = Emulator.server("act=log");
        // npListVer, ctListVer and splashId=s1 show that the first run's lists and splash id were
        // restored before the check.
        assertTrue(log, log.contains(restored + "act=upgradeCheck&fKey=news&npKey=eng&npListVer=1&ctListVer=1&splashId=s1"));
        // The new splash is not fetched while the upgrade alert waits for an answer.
        assertFalse(log, log.contains("photo_bridge"));
        Emulator.press(Emulator.SOFT_RIGHT); // No: not now
        assertTrue("new splash stored", Emulator.waitFor(() -> RmsStore.loadSplash() != null, 10000));
        assertTrue(Emulator.server("act=log").contains(restored + "act=img&f=photo_bridge.png"));
    }

    public static void thirdRunShowsTheNewSplashAndDropsTheDeletedPaper() throws Exception {
        start();
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(SplashScreen.class), 10000));
        assertEquals(160, ((SplashScreen) MainCanvas.currentScreen).splashImage.getWidth()); // photo_bridge.png, not the built-in one
        // the server has deleted the open paper: it leaves the list, with the server's reason
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(DialogScreen.class), 20000));
        assertEquals("This paper is no longer available.", text(MainCanvas.currentScreen));
        // The dialog sits above the paper list, which is what is shown once it is dismissed.
        assertTrue(Emulator.screenIs(DialogScreen.class) && MainCanvas.previousScreen instanceof FamilyListScreen);
        assertNull(RmsStore.loadMember("eng"));
        assertEquals(1, RmsStore.loadMembers("IN_FAMILY_LIST").size());
    }

    public static void newVersionResetsTheSettingsButKeepsTheClientId() throws Exception {
        // A MIDlet-Version other than the stored 1.0.0 resets the settings.
        start("MIDlet-Version: 1.0.1");
        assertTrue("terms shown again", Emulator.waitFor(() -> Emulator.screenIs(ScrollScreen.class), 20000));
        assertEquals(0, RmsStore.loadMembers("IN_FAMILY_LIST").size());
        assertNull(RmsStore.loadSplash());
        Emulator.press(Emulator.SOFT_LEFT);
        // the first check goes out with the kept client id and server URL, and offers the optional upgrade
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(DialogScreen.class), 20000));
        assertEquals(App.labels[34], text(MainCanvas.currentScreen));
        // Empty npKey, npListVer, ctListVer and splashId show the reset. The trailing newline ends
        // the logged entry right after splashId=, so the check sent no body.
        assertTrue(Emulator.server("act=log").contains("GET /cr.action?client=j2me&res=240x320&clientId=stub-1&appVer=1.0.1&brand=generic&"
                + "act=upgradeCheck&fKey=news&npKey=&npListVer=&ctListVer=&splashId=\n"));
        Emulator.press(Emulator.SOFT_LEFT); // OK opens the link; the MIDlet closes
        assertTrue(Emulator.waitFor(() -> Emulator.logged("http://portal.example/app.jad") && Emulator.logged("notifyDestroyed"), 5000));
    }

    private static void start(String... jadLines) throws Exception {
        Emulator.jadBaseUrl = false;
        Emulator.startMidlet(jadLines);
    }

    /** Appends lines to a file of the server's data (a later key wins). */
    private static void serverData(String file, String... lines) throws Exception {
        // APPEND without CREATE fails when the file is missing, so only existing data files can be
        // changed. If a file does not end in a newline, the first added line joins its last line.
        Files.write(new File(Emulator.data, file).toPath(), Arrays.asList(lines), StandardOpenOption.APPEND);
    }

    private static String text(MenuScreen dialog) throws Exception {
        // The text is read by field name and fails on any screen other than a DialogScreen.
        Field text = DialogScreen.class.getDeclaredField("movingMsg");
        text.setAccessible(true);
        return (String) text.get(dialog);
    }
}
