/*
 * Starts the emulated MIDlet, waits up to 10 seconds for the splash and 15 for a terms screen with
 * a listener set, checks that its title begins with label 14, then expects the right soft key to
 * log notifyDestroyed.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: splash, then on first run the terms screen; Exit ends the MIDlet. */
public class StartupTest {

    @Test
    public void splashThenTermsAndExitEndsTheMidlet() throws Exception {
        Emulator.start();
        assertTrue("splash shown", Emulator.waitFor(() -> Emulator.screenIs(SplashScreen.class), 10000));
        assertTrue("terms shown", Emulator.waitFor(() -> Emulator.screenIs(ScrollScreen.class) && MainCanvas.currentScreen.listener != null, 15000));
        assertTrue(App.labels[14], MainCanvas.currentScreen.title.startsWith(App.labels[14]));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("MIDlet ended", Emulator.waitFor(() -> Emulator.logged("notifyDestroyed"), 5000));
    }
}
