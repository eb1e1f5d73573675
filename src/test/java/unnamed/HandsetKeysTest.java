package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

/** Job 14: KeyCodes reads the platform from the host, and the keys of MicroEmulator's device drive the screens. */
public class HandsetKeysTest {

    @Test
    public void theDevicesKeysDriveTheScreensAndEachKnownPlatformGetsItsCodes() throws Exception {
        Emulator.start();
        assertTrue("terms shown", Emulator.waitFor(() -> Emulator.screenIs(ScrollScreen.class), 20000));
        // MicroEmulator names no vendor, has no vendor classes and no "SOFT" key names: the common negative codes
        assertEquals(-1, KeyCodes.platform);
        Hashtable device = new Hashtable();
        // Maps each MicroEmulator button name to the key code the device sends.
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            device.put(((J2SEButton) b).getName(), ((J2SEButton) b).getKeyCode());
        }
        List names = Arrays.asList("SOFT1", "SOFT2", "UP", "DOWN", "LEFT", "RIGHT", "SELECT");
        // The device sends the same codes KeyCodes expects, in the order soft left, soft right,
        // up, down, left, right, fire.
        assertEquals(keys(), Arrays.asList(names.stream().map(device::get).toArray()));

        press(device, "SOFT1"); // Connect
        assertTrue("paper list shown", Emulator.waitFor(() -> Emulator.screenIs(FamilyListScreen.class), 30000));
        press(device, "DOWN");
        press(device, "SELECT");
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(CategoriesScreen.class) && "news".equals(App.pageSubtitle), 10000));
        assertEquals("guj", App.currentPage.id);
        press(device, "RIGHT");
        assertEquals("sports", App.pageSubtitle);
        press(device, "LEFT");
        assertEquals("news", App.pageSubtitle);
        // Choosing Exit and then No must leave the categories screen in place.
        press(device, "SOFT1"); // the options
        press(device, "UP"); // to the last, Exit
        press(device, "SELECT");
        press(device, "SOFT2"); // No
        assertTrue(Emulator.screenIs(CategoriesScreen.class));

        // the platforms the class knows by the microedition.platform property
        Canvas canvas = MainCanvas.getInstance();
        // Read before the loop, from the canvas as it is now.
        List arrows = Arrays.asList(canvas.getKeyCode(Canvas.UP), canvas.getKeyCode(Canvas.DOWN), canvas.getKeyCode(Canvas.LEFT), canvas.getKeyCode(Canvas.RIGHT));
        String[] hosts = {"Nokia6300/05.00", "SonyEricssonK750i/R1AA", "RIM BlackBerry 8100", "MicroEmulator"};
        int[] platforms = {0, 1, 6, -1};
        for (int i = 0; i < hosts.length; i++) {
            // A new KeyCodes reads the property again and overwrites the static codes.
            // MicroEmulator comes last, so the codes end as they started for anything that runs
            // after.
            System.setProperty("microedition.platform", hosts[i]);
            new KeyCodes();
            assertEquals(hosts[i], platforms[i], KeyCodes.platform);
            if (platforms[i] == 6) {
                // BlackBerry: arrows as the canvas gives them, fire -8, Enter (10) as the action key; soft keys stay as they were
                assertEquals(arrows, keys().subList(2, 6));
                assertEquals(Arrays.asList(-8, 10), Arrays.asList(KeyCodes.keyFire, KeyCodes.keyAction));
            } else {
                // The common set, with -10 as back.
                assertEquals(Arrays.asList(-6, -7, -1, -2, -3, -4, -5, -10), Arrays.asList(KeyCodes.keySoftLeft, KeyCodes.keySoftRight,
                        KeyCodes.keyUp, KeyCodes.keyDown, KeyCodes.keyLeft, KeyCodes.keyRight, KeyCodes.keyFire, KeyCodes.keyBack));
            }
        }
    }

    private static List keys() {
        return Arrays.asList(KeyCodes.keySoftLeft, KeyCodes.keySoftRight, KeyCodes.keyUp, KeyCodes.keyDown, KeyCodes.keyLeft,
                KeyCodes.keyRight, KeyCodes.keyFire);
    }

    private static void press(Hashtable device, String button) throws InterruptedException {
        Emulator.press((Integer) device.get(button));
    }
}
