package unnamed;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

/** Job 2, unreachable: when the connection probe gets no answer, the connection-help screen shows and its help link opens the support page. */
public class ConnectionHelpTest {

    @Test
    public void unreachableServerShowsConnectionHelp() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(ScrollScreen.class) && MainCanvas.currentScreen.listener != null, 20000));
        // The port is bound and then closed when the try ends, so connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            // the probe of http://api.portal.example/connect.jsp goes through a proxy that refuses
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("connection help", Emulator.waitFor(() -> Emulator.screenIs(ScrollScreen.class)
                && MainCanvas.currentScreen.title == null && MainCanvas.currentScreen.listener != null, 60000));
        // Once the probe failed, the update check must not be sent.
        assertTrue("no update check", !Emulator.server("act=log").contains("act=upgradeCheck"));
        Emulator.press(Emulator.FIRE);
        assertTrue("support page", Emulator.waitFor(() -> Emulator.logged("act=support&platform=-1"), 5000));
    }
}
