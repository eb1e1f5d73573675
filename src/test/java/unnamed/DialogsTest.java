/*
 * Opens the first paper and drives the dialog screens by key: the Options submenu with its About
 * box and exit confirmation, a long alert that pages with Down and Up, an alert that closes by
 * itself, and the exit confirmation from an article through the '0' key. Dialog text is read by
 * reflection from DialogScreen's private movingMsg field. smsAsks serves AdLinksTest and checks
 * both the dialog text and that a sender thread is blocked waiting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Job 10: the Options popup runs the chosen command; About, exit confirmation, long and self-closing alerts. */
public class DialogsTest {

    @Test
    public void optionsAboutExitAndAlerts() throws Exception {
        Emulator.start();
        MenuScreen categories = Reading.openFirstPaper();

        // Soft-left opens Options as a submenu over the screen's own items; the second of these
        // carries labels[12] and is picked below with Down and Fire.
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("options open", categories.inSubmenu);
        assertEquals(categories.items, categories.currentItems);
        assertEquals(App.labels[12], ((Element) categories.items.elementAt(1)).name);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // About
        // The version comes from the MIDlet-Version line that Emulator writes into the JAD.
        assertEquals("Version 1.0.0\nLatest news on your phone.\nClient ID: stub-1", text());
        Emulator.press(Emulator.SOFT_LEFT); // the about box's one command returns
        assertTrue(MainCanvas.currentScreen == categories);

        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.UP); // wraps to the last option, Exit
        Emulator.press(Emulator.FIRE);
        assertEquals("\n" + App.labels[9] + "\n", text());
        Emulator.press(Emulator.SOFT_RIGHT); // Cancel
        assertTrue(MainCanvas.currentScreen == categories);

        // Forty sentences of about 27 characters each give enough text to split into six pages on
        // the 240x320 screen; pageInfo shows the pages as current/total.
        StringBuffer longText = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            longText.append("Line ").append(i).append(" of a long message. ");
        }
        App.showAlert(null, longText.toString(), 1, App.helpCommand, null, App.categoriesScreen, null, false);
        TextLayout layout = (TextLayout) field("textLayout").get(MainCanvas.currentScreen);
        assertEquals("1/6", layout.pageInfo);
        Emulator.press(Emulator.DOWN);
        assertEquals("2/6", layout.pageInfo);
        Emulator.press(Emulator.UP);
        assertEquals("1/6", layout.pageInfo);
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(MainCanvas.currentScreen == categories);

        App.showAlert(null, "Closes by itself", 2, null, null, null, null, false);
        // Sleeping 1.5 s and then waiting at most 1.5 s more brackets the close: the alert is
        // still shown at 1.5 s and gone by about 3 s.
        Thread.sleep(1500);
        assertEquals("Closes by itself", text());
        assertTrue("closed after 2 s", Emulator.waitFor(() -> MainCanvas.currentScreen == categories, 1500));

        // an article (what the list does on Fire on a headline): '0' asks to exit; Cancel returns, OK ends the MIDlet
        App.handleEvent(App.categoriesScreen.pager.currentPage.items.elementAt(0)); // the first headline
        assertTrue("article", Emulator.waitFor(() -> Emulator.screenIs(ArticleScreen.class), 5000));
        MenuScreen article = MainCanvas.currentScreen;
        // The char '0' is passed as key code 48, a digit key, unlike the negative game-key codes.
        Emulator.press('0');
        assertEquals("\n" + App.labels[9] + "\n", text());
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(MainCanvas.currentScreen == article);
        Emulator.press('0');
        Emulator.press(Emulator.SOFT_LEFT);
        // MicroEmulator logs notifyDestroyed when the MIDlet ends itself, and Emulator's log
        // appender collects that message.
        assertTrue("MIDlet ended", Emulator.waitFor(() -> Emulator.logged("notifyDestroyed"), 5000));
    }

    /**
     * Opens one private DialogScreen field by name for reading.
     */
    static Field field(String name) throws ReflectiveOperationException {
        Field f = DialogScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The text of the alert on screen, or null. */
    /** The SMS confirmation for the number is shown and its sender thread waits for the answer. */
    static boolean smsAsks(String number) {
        if (!("Send SMS to " + number + " ?").equals(text())) {
            return false;
        }
        // Scans every live thread for one in WAITING state with an SmsSender frame on its stack,
        // which shows that the send is blocked on the user's answer rather than running ahead.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (thread.getKey().getState() == Thread.State.WAITING && frame.getClassName().equals(SmsSender.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    static String text() {
        try {
            // A reflection failure becomes an AssertionError, an Error that waitFor does not
            // catch, so a renamed field fails the test at once instead of timing out.
            return MainCanvas.currentScreen instanceof DialogScreen ? (String) field("movingMsg").get(MainCanvas.currentScreen) : null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
