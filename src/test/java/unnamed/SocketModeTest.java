package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * Job 13: with the JAD's operator property the connection check picks socket mode, and every request
 * then goes to the operator's proxy as an absolute request line; gzipped and packed answers are read;
 * '*' toggles the error details in failure alerts.
 */
public class SocketModeTest {

    @Test
    public void requestsGoThroughTheOperatorsProxy() throws Exception {
        Emulator.startServer();
        // the update check's answer comes gzipped and packed (Gujarati block)
        Files.write(new File(Emulator.data, "family.properties").toPath(), Arrays.asList("gzip=Y", "packMask=2688"), StandardOpenOption.APPEND);
        // with no JVM proxy, only socket mode reaches the built-in server name
        System.clearProperty("http.proxyHost");
        Emulator.jadBaseUrl = false;
        Emulator.startMidlet("operator: 127.0.0.1:" + Emulator.port);
        assertTrue("terms shown", Emulator.waitFor(() -> Emulator.screenIs(ScrollScreen.class), 20000));
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("paper list shown", Emulator.waitFor(() -> Emulator.screenIs(FamilyListScreen.class), 30000));
        assertTrue(Network.useSocket);
        assertEquals("socket://127.0.0.1:" + Emulator.port, Network.proxyHost);
        // socket mode keeps the POST that HTTP mode turns into a GET when no report is stored
        String log = Emulator.server("act=log");
        // The first request is the connection probe. Every target is absolute because each request
        // goes to the proxy, and clientId is still empty on this first run.
        assertTrue(log, log.startsWith("GET http://api.portal.example/connect.jsp\n")
                && log.contains("POST http://api.portal.example/cr.action?client=j2me&res=240x320&clientId=&appVer=1.0.0&brand=generic&act=upgradeCheck&"));
        Vector papers = RmsStore.loadMembers("IN_FAMILY_LIST");
        // The second paper's detail can only match if the gzipped, packed answer was unpacked
        // correctly.
        assertEquals("ગુજરાતી ખબર", ((FamilyMember) papers.elementAt(1)).detail);

        // the Gujarati paper's first tab fails (404): with '*' pressed the alert shows the error itself
        new File(Emulator.data, "guj/news").renameTo(new File(Emulator.data, "guj/news-gone"));
        // Pressed before the failure so the alert carries the error; it is pressed again below to
        // switch the details off.
        Emulator.press('*');
        assertTrue(Network.active);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(DialogScreen.class), 10000));
        Field text = DialogScreen.class.getDeclaredField("movingMsg");
        text.setAccessible(true);
        // The label text and the exception's string are joined with no separator between them.
        assertEquals("Connection with server failed. Please try again.java.io.IOException: Socket - Parse Error", text.get(MainCanvas.currentScreen));
        Emulator.press('*');
        assertFalse(Network.active);
    }
}
