package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** Jobs 2 and 3: Connect on the terms screen probes the server, then the first update check stores the family and shows the paper list. */
public class FirstRunTest {

    @Test
    public void connectRunsTheFirstUpdateCheckAndShowsThePaperList() throws Exception {
        Emulator.start();
        // The terms screen takes Connect only once its listener is set.
        assertTrue("terms shown", Emulator.waitFor(() -> Emulator.screenIs(ScrollScreen.class) && MainCanvas.currentScreen.listener != null, 20000));
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("paper list shown", Emulator.waitFor(() -> Emulator.screenIs(FamilyListScreen.class), 30000));
        // The stub data has two papers.
        Vector papers = RmsStore.loadMembers("IN_FAMILY_LIST");
        assertEquals(2, papers.size());
        // the family's papers come with their categories, and the server's client id is kept
        assertEquals(Arrays.asList("eng", "Daily Herald", 2, "stub-1"), Arrays.asList(((FamilyMember) papers.elementAt(0)).id,
                ((FamilyMember) papers.elementAt(0)).title, RmsStore.loadMember("guj").categories.size(), App.clientId));
        // The first update check reached the server.
        assertTrue(Emulator.server("act=log").contains("act=upgradeCheck"));
    }
}
