package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Job 7: each article opened is noted; the notes are stored in USAGE_REPORTS when an update
 * check starts and when the MIDlet exits, sent in the check's POST body, kept when the check
 * fails and cleared when the server answers Success.
 */
public class UsageReportTest {

    @Test
    public void readArticlesAreStoredSentAndClearedOnSuccess() throws Exception {
        Emulator.start();
        CategoriesScreen screen = Reading.openFirstPaper();
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(ArticleScreen.class), 5000));
        Emulator.press(Emulator.RIGHT);
        assertTrue(Emulator.waitFor(() -> Reading.items().contains("Markets close higher"), 5000));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(CategoriesScreen.class), 5000));
        // Two reports, one for each article seen: FIRE opened the first and RIGHT moved to the
        // second.
        assertEquals("<ctKey>top</ctKey><uid>101</uid><ctKey>top</ctKey><uid>102</uid>", App.usageBuffer.toString());
        // Nothing is in USAGE_REPORTS yet: the notes stay in the buffer until a check starts or
        // the MIDlet exits.
        assertNull(Reading.storedReports());

        // a check the server fails (its answer can't be packed): the reports stay stored
        File family = new File(Emulator.data, "family.properties");
        byte[] plain = Files.readAllBytes(family.toPath());
        // A later key wins, so this bad mask makes the server fail while building the answer. It
        // has already recorded the report by then.
        Files.write(family.toPath(), Arrays.asList("packMask=x"), StandardOpenOption.APPEND);
        String record = "<np><npKey>eng</npKey><ctKey>top</ctKey><uid>101</uid><ctKey>top</ctKey><uid>102</uid></np>";
        Reading.option(2); // Check for updates
        assertTrue("check failed", Emulator.waitFor(() -> Reading.log().contains("body=report="), 10000));
        // This gives the client time to finish handling the failure before the store is read.
        Thread.sleep(1000);
        assertEquals(Collections.singletonList(record), Reading.storedReports());
        // The check moved the buffer into the store when it started.
        assertEquals("", App.usageBuffer.toString());

        // the next check sends them again and, on Success, clears the store
        Files.write(family.toPath(), plain);
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(CategoriesScreen.class), 5000));
        Reading.option(2);
        assertTrue("store cleared", Emulator.waitFor(() -> {
            try {
                return Reading.storedReports() == null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 10000));
        String sent = "<clientId>stub-1</clientId><fKey>news</fKey><brand>generic</brand><appVer>1.0.0</appVer><report>" + record + "</report>";
        // The report is logged twice, once by the failed check and once by the one that succeeded.
        assertEquals(Arrays.asList(sent, sent), Arrays.asList(Emulator.server("act=reports").split("\n")));
        assertTrue(Reading.log().contains("POST /cr.action?client=j2me&res=240x320&clientId=stub-1&appVer=1.0.0&brand=generic&act=upgradeCheck"
                + "&fKey=news&npKey=eng&npListVer=1&ctListVer=1&splashId=s1 body=report=" + sent));

        // one more article, then Exit: stored on the way out
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(CategoriesScreen.class), 5000));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(ArticleScreen.class), 5000));
        // The uid is read from the screen, so the expected report does not depend on which article
        // comes first.
        int uid = ((ResponseRecord) screen.pager.itemAt(screen.pager.currentIndex)).uid;
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(CategoriesScreen.class), 5000));
        Reading.option(3); // Exit
        Emulator.press(Emulator.SOFT_LEFT); // Yes
        assertTrue("MIDlet ended", Emulator.waitFor(() -> Emulator.logged("notifyDestroyed"), 5000));
        // Only the article read after the cleared store is kept, and it was stored on the way out.
        assertEquals(Collections.singletonList("<np><npKey>eng</npKey><ctKey>top</ctKey><uid>" + uid + "</uid></np>"), Reading.storedReports());
    }
}
