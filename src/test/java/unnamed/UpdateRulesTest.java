package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules jobs 11 and 13 rest on: the settings records, the update check's status, fetchSocket's reading of an answer. */
public class UpdateRulesTest {
    /** what the canned server answers, and the head (and body) of the last request it got */
    static volatile String answer;
    /**
     * These are written by the server thread and read by the test thread.
     */
    static volatile String request;
    static int port;

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.start();
        // Later tests use App.labels, so the wait also covers their loading.
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(ScrollScreen.class) && App.labels != null, 20000));
        // Port 0 takes any free port; the server listens on loopback only.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        port = server.getLocalPort();
        Thread t = new Thread(() -> {
            while (true) {
                // Connections are served one at a time, and answer is read when a request arrives,
                // so it must be set before the request is made.
                try (Socket s = server.accept()) {
                    request = readRequest(s.getInputStream());
                    s.getOutputStream().write(answer.getBytes("UTF-8"));
                    // Output ends first, then input is read until the client closes or 1 s passes.
                    // The timeout is an IOException and is swallowed.
                    s.shutdownOutput();
                    s.setSoTimeout(1000);
                    while (s.getInputStream().read() >= 0) {
                    }
                } catch (IOException e) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @Test
    public void settingsRecordsRoundTripAndAResetKeepsOnlyTheCredentials() throws Exception {
        App.firstRun = false;
        App.familyKey = "demo";
        App.splashId = "s2";
        App.appVersion = "1.2";
        App.notificationsEnabled = false;
        UpgradeCheck.nonFamilyListUrl = "nf";
        App.termsPending = true;
        App.lastSyncDone = true;
        App.saveSettings();
        App.clientId = "c7";
        App.serverPrefix = "http://h/p?";
        UpgradeCheck.friendSmsText = null; // no friendSMS received yet
        App.saveCredentials();
        // Every field is set away from its saved value, so the assertion below proves each one was
        // loaded.
        App.firstRun = App.notificationsEnabled = App.termsPending = App.lastSyncDone = true;
        App.familyKey = App.splashId = App.appVersion = UpgradeCheck.nonFamilyListUrl = App.clientId = App.serverUrl = null;
        App.loadSettings();
        // A null friendSMS comes back as "", and the stored serverPrefix comes back as
        // App.serverUrl.
        assertEquals(Arrays.asList(false, "demo", "s2", "1.2", false, "nf", true, true, "c7", "http://h/p?", ""),
                Arrays.asList(App.firstRun, App.familyKey, App.splashId, App.appVersion, App.notificationsEnabled, UpgradeCheck.nonFamilyListUrl,
                        App.termsPending, App.lastSyncDone, App.clientId, App.serverUrl, UpgradeCheck.friendSmsText));

        RmsStore.saveSplash(new byte[] {1});
        App.resetSettings();
        // The reset deletes every record store but APP_CREDENTIALS, the splash just saved
        // included.
        assertEquals(Arrays.asList("APP_CREDENTIALS"), Arrays.asList(RecordStore.listRecordStores()));
        assertEquals(Arrays.asList(true, "", "", false, true), Arrays.asList(App.firstRun, App.splashId, UpgradeCheck.nonFamilyListUrl,
                App.termsPending, App.notificationsEnabled));
        // The client id survives the reset because it lives in the credentials.
        App.clientId = null;
        App.loadSettings();
        assertEquals("c7", App.clientId);
    }

    @Test(timeout = 60000)
    public void onlySuccessAndPaperDeletedAreActedOnAndNoStatusFails() throws Exception {
        Network.useSocket = false;
        Network.baseUrl = "http://127.0.0.1:" + port + "/cr.action?";
        App.serverPrefix = Network.baseUrl;
        App.clientId = "c1";
        App.firstRun = false;
        // a Success stores the credentials and drops the usage reports it carried
        check("<response><status status=\"Success\"/><upgrade><settings><clientId>c2</clientId><friendSMS>hi</friendSMS></settings></upgrade></response>");
        // The report appended in start goes in the POST body with the open paper's key.
        assertTrue(request, request.startsWith("POST /cr.action?act=upgradeCheck&fKey=") && request.contains("<npKey>eng</npKey>"));
        assertEquals(0, reports());
        App.clientId = null;
        App.loadSettings();
        assertEquals(Arrays.asList("c2", "hi"), Arrays.asList(App.clientId, UpgradeCheck.friendSmsText));
        // another status: nothing is applied and the reports stay for the next check
        check("<response><status status=\"busy\"/><upgrade><settings><clientId>c3</clientId></settings></upgrade></response>");
        // One report: the one start added before this check.
        assertEquals(1, reports());
        assertEquals("c3", App.clientId); // the parser has set it, but it is not stored
        App.loadSettings();
        assertEquals("c2", App.clientId);
        // no status is a failure: on a first run the settings are reset and the user may restart the check or exit
        App.firstRun = true;
        check("<response><status/></response>");
        assertTrue(Emulator.screenIs(DialogScreen.class));
        assertEquals(Arrays.asList("APP_CREDENTIALS"), Arrays.asList(RecordStore.listRecordStores()));
        // so is any other status, such as a failure
        check("<response><status status=\"Failure\"/></response>");
        assertEquals(Arrays.asList("APP_CREDENTIALS"), Arrays.asList(RecordStore.listRecordStores()));
        // a family answer cut off in its papers ends the parse, and the check, instead of looping
        String family = Emulator.server("act=upgradeCheck&fKey=news&npKey=&npListVer=&ctListVer=&splashId=");
        // The first two thirds of a real family answer; the test's timeout fails a check that
        // loops.
        check(family.substring(0, family.length() * 2 / 3));
        // a check that ends on offering an optional upgrade leaves the next check free to run
        check(upgrade("N"));
        // If the optional-upgrade check had left anything held, this check would send no request
        // and the wait in check would fail.
        check("<response><status/></response>");
    }

    @Test(timeout = 60000)
    public void aMandatoryUpgradeGoesOnOnceConfirmedInItsOwnMode() throws Exception {
        Network.useSocket = false;
        Network.baseUrl = "http://127.0.0.1:" + port + "/cr.action?";
        App.serverPrefix = Network.baseUrl;
        App.firstRun = false;
        MenuScreen under = MainCanvas.previousScreen;
        // the user confirms before the check waits for it
        App.notificationsEnabled = true;
        UpgradeCheck quick = start(upgrade("Y"));
        // The confirmation runs while this thread holds quick's monitor, which puts it ahead of
        // the check's wait.
        synchronized (quick) {
            assertTrue(Emulator.waitFor(() -> MainCanvas.currentScreen.listener == quick, 5000));
            confirm(quick);
        }
        // This blocks until the check's run ends and releases the lock.
        synchronized (App.exitCommand) {
        }
        // an update asked for while the check waits is skipped, and leaves the check's mode alone
        App.notificationsEnabled = true;
        UpgradeCheck waiting = start(upgrade("Y"));
        assertTrue(Emulator.waitFor(() -> MainCanvas.currentScreen.listener == waiting, 5000));
        // Mode 1 asked for while the check waits is the update the comment above says is skipped.
        new UpgradeCheck((short) 1, true);
        confirm(waiting);
        synchronized (App.exitCommand) {
        }
        // After the confirmation, the screen that was under the alert is shown again.
        assertSame(under, MainCanvas.currentScreen);
    }

    @Test
    public void fetchSocketReadsTheStatusLineAndTheHeaders() throws Exception {
        Network.proxyHost = "socket://127.0.0.1:" + port;
        // The interim 100 Continue answer is skipped, and the Packing-Mask value is read trimmed.
        NetMessage msg = fetch("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.0 200 OK\r\nContent-Type: application/binary\r\nPacking-Mask:  2688 \r\n\r\nbody", "body");
        // Socket mode writes an absolute HTTP/1.0 request line and adds a Host header.
        assertTrue(request, request.startsWith("GET http://api.portal.example/cr.action?act=x HTTP/1.0\r\nHost: api.portal.example\r\n"));
        assertEquals(Arrays.asList(200, "application/binary", "2688", null), Arrays.asList(msg.statusCode, msg.contentType, msg.packingMask, msg.contentEncoding));
        // a redirect is an error, not followed
        msg = fetch("HTTP/1.1 302 Found\r\nLocation: http://elsewhere/\r\n\r\n", "Socket - Invalid Status");
        assertEquals(302, msg.statusCode);
        // a code it does not know reads on to the end for another status line, and then finds no headers
        msg = fetch("HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\n\r\nnot found", "Socket - Parse Error");
        assertEquals(410, msg.statusCode);
    }

    /** Runs a background check (mode 3) of paper eng with one usage report stored, against the canned answer. */
    private static void check(String xml) throws Exception {
        start(xml);
        // This waits until the check has reached the server, so the check already holds the lock
        // before the block below tries to take it.
        assertTrue(Emulator.waitFor(() -> request != null, 5000));
        // the check holds this lock for its whole run
        synchronized (App.exitCommand) {
        }
    }

    private static UpgradeCheck start(String xml) {
        // answer is set before request is cleared, so the server never answers a new request with
        // an old answer.
        answer = "HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\n\r\n" + xml;
        request = null;
        App.reportKey = "eng";
        // Each start adds one report, which reports() counts when a check keeps them.
        App.usageBuffer.append("<ctKey>top</ctKey><uid>1</uid>");
        return new UpgradeCheck((short) 3, false);
    }

    /** A Success that offers an app upgrade, mandatory ("Y") or not. */
    private static String upgrade(String mandatory) {
        return "<response><status status=\"Success\"/><upgrade><settings><appUpgradeUrl m=\"" + mandatory
                + "\">http://x/app.jad</appUpgradeUrl><friendSMS>hi</friendSMS></settings></upgrade></response>";
    }

    /** What the mandatory upgrade's alert does on its "not now" command. */
    private static void confirm(UpgradeCheck check) throws Exception {
        Field ok = UpgradeCheck.class.getDeclaredField("okCmd");
        ok.setAccessible(true);
        check.onResult((Element) ok.get(check));
    }

    private static int reports() throws Exception {
        try {
            // With false, openRecordStore throws when the store does not exist, and that counts as
            // 0.
            RecordStore rs = RecordStore.openRecordStore("USAGE_REPORTS", false);
            int n = rs.getNumRecords();
            rs.closeRecordStore();
            return n;
        } catch (Exception none) {
            return 0;
        }
    }

    /** fetchSocket through the canned proxy: gives the message when the answer's body is expected, else expects the error. */
    private static NetMessage fetch(String response, String expected) throws Exception {
        answer = response;
        NetMessage msg = new NetMessage(2, "act=x", "GET", null, 1, null, false);
        try {
            // A read body and an IOException's message are both compared to expected.
            assertEquals(expected, new String(Network.getInstance().fetchSocket("http://api.portal.example/cr.action?act=x", msg), "UTF-8"));
        } catch (IOException e) {
            assertEquals(expected, e.getMessage());
        }
        return msg;
    }

    /** Reads a request's head, and its body when it has a Content-Length. */
    private static String readRequest(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            head.write(in.read());
        }
        String text = head.toString("ISO-8859-1");
        int at = text.indexOf("Content-Length: ");
        if (at >= 0) {
            // 16 is the length of "Content-Length: ". The name must appear in exactly that case,
            // with one space after the colon.
            int n = Integer.parseInt(text.substring(at + 16, text.indexOf("\r\n", at)).trim());
            for (int i = 0; i < n; i++) {
                head.write(in.read());
            }
        }
        // The head is scanned as ISO-8859-1 and returned as UTF-8 together with the body.
        return head.toString("UTF-8");
    }
}
