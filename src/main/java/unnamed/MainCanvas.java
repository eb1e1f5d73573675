/*
 * A full-screen game canvas, kept as a single instance, that owns the menu screen stack, routes
 * key events to the current screen and loads the shared image set. The constructor loads every
 * image from a packed resource, moves the ones menus need into MenuScreen statics and fixes the
 * screen size, so those statics are filled only once getInstance has built the canvas. showScreen
 * and dispatchKey both lock on the interned string "Softworks", so a screen switch and a key never
 * run at once. getSharedGraphics locks on "Lumen", the same lock MarqueeText takes while painting.
 * showNotify and hideNotify keep the current screen's shown flag in step with the canvas's
 * visibility.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas
extends GameCanvas
implements FormLayout {
    public static Display display;
    private static MainCanvas instance;
    /**
     * Cached by getSharedGraphics, so every painter draws into one Graphics object.
     */
    private Graphics graphics;
    /**
     * The screen that receives keys and paints; it stays null until the first showScreen.
     */
    public static MenuScreen currentScreen;
    /**
     * The last non-dialog screen passed to switchScreen; it is painted as the backdrop when one
     * dialog replaces another.
     */
    public static MenuScreen previousScreen;
    /**
     * Images from images.dat keyed by name; entries the constructor takes are removed, and the
     * rest stay in the map for other code.
     */
    public static Hashtable images;
    /**
     * Set by showNotify and cleared by hideNotify; showScreen reads it to put the canvas on the
     * display when it is not showing.
     */
    public static boolean visible;

    private MainCanvas() {
        // Passing false to GameCanvas means key events still reach keyPressed, keyReleased and
        // keyRepeated.
        super(false);
        this.setFullScreenMode(true);
        MainCanvas.images = new Hashtable();
        this.loadImages();
        // Images moved into MenuScreen are removed from the map, and the grid and extra highlight
        // entries are removed and dropped.
        MenuScreen.gaugeImage = (Image)MainCanvas.images.remove("alertguage1");
        MenuScreen.gaugeSliderImage = (Image)MainCanvas.images.remove("alertguage2");
        MenuScreen.panelImage = (Image)MainCanvas.images.remove("back");
        MainCanvas.images.remove("gridselect");
        MainCanvas.images.remove("gridunselect");
        MenuScreen.cursorImage = (Image)MainCanvas.images.remove("listHlt11");
        MainCanvas.images.remove("listHlt12");
        MainCanvas.images.remove("listHlt21");
        MainCanvas.images.remove("listHlt22");
        MenuScreen.checkboxImage = (Image)MainCanvas.images.remove("checkbox");
        MenuScreen.radioImage = (Image)MainCanvas.images.remove("radio");
        // The screen size is fixed at 240×320 rather than read from the device.
        MenuScreen.screenWidth = 240;
        MenuScreen.screenHeight = 320;
        new Vector(1, 1);
    }

    /**
     * Lazily builds the one canvas; the null check and the creation are not locked.
     */
    public static MainCanvas getInstance() {
        if (MainCanvas.instance == null) {
            MainCanvas.instance = new MainCanvas();
            // KeyCodes is created only the first time the singleton is made.
            new KeyCodes();
        }
        return MainCanvas.instance;
    }

    /**
     * Returns one cached Graphics and resets its clip to the full 240×320 area on each call, so a
     * clip left by an earlier painter does not carry over.
     */
    public final Graphics getSharedGraphics() {
        if (this.graphics == null) {
            this.graphics = getGraphics();
        }
        synchronized ("Lumen") {
            this.graphics.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
        }
        return this.graphics;
    }

    /**
     * Every screen, the spinner and the ticker flush here. MicroEmulator's flushGraphics waits,
     * off its event thread, until that thread has painted; a thread that flushes while it holds a
     * lock that key handling then wants (a paint lock, a screen) would wait for ever, and so would
     * the keys. Off the event thread the repaint is only asked for.
     */
    public final void flushGraphics() {
        if ("event-thread".equals(Thread.currentThread().getName())) {
            super.flushGraphics();
        } else {
            repaint();
        }
    }

    /**
     * Reports the clip height of a Graphics obtained from getGraphics rather than a stored size.
     */
    public final int getScreenHeight() {
        return getGraphics().getClipHeight();
    }

    /**
     * If the canvas is not visible it is made current first; asking to show the current screen
     * while it is already shown only repaints it.
     */
    public final void showScreen(MenuScreen screen) {
        synchronized ("Softworks") {
            if (!MainCanvas.visible) {
                display.setCurrent(this);
            }
            if (currentScreen != null && currentScreen == screen && currentScreen.shown) {
                currentScreen.flushScreen();
                return;
            }
            // An active dialog stays on top of the newly shown screen
            DialogScreen pending = null;
            DialogScreen dialog;
            if (currentScreen instanceof DialogScreen && (dialog = (DialogScreen)currentScreen).active) {
                pending = dialog;
            }
            // Switching to the pending dialog after the new screen leaves the dialog current,
            // while a non-dialog new screen is recorded as previousScreen underneath it.
            MainCanvas.switchScreen(screen);
            if (pending != null) {
                MainCanvas.switchScreen(pending);
            }
        }
    }

    /**
     * Order matters: the old screen is hidden and notified before the new one is marked shown,
     * notified and flushed.
     */
    private static void switchScreen(MenuScreen screen) {
        // A dialog never replaces previousScreen, so it always holds the newest non-dialog screen.
        if (!(screen instanceof DialogScreen)) {
            previousScreen = screen;
        }
        if (currentScreen != null) {
            currentScreen.setShown(false);
            currentScreen.notifyHidden();
            // When one dialog replaces another, the underlying non-dialog screen is painted once,
            // so the new dialog draws over it instead of over the old dialog.
            if (currentScreen instanceof DialogScreen && screen instanceof DialogScreen) {
                previousScreen.setShown(true);
                previousScreen.flushScreen();
                previousScreen.setShown(false);
            }
        }
        currentScreen = screen;
        currentScreen.setShown(true);
        currentScreen.notifyShown();
        currentScreen.flushScreen();
    }

    /**
     * Hands the display to another Displayable and marks the current screen not shown until
     * showNotify marks it shown again.
     */
    public static void setCurrent(Displayable displayable) {
        if (currentScreen != null) {
            currentScreen.setShown(false);
        }
        display.setCurrent(displayable);
    }

    public static MenuScreen getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Re-applies full-screen mode on every show, then marks the current screen shown and repaints
     * it under the canvas's own lock.
     */
    public final void showNotify() {
        this.setFullScreenMode(true);
        synchronized (this) {
            visible = true;
            if (currentScreen != null) {
                currentScreen.setShown(true);
                currentScreen.notifyShown();
                try {
                    currentScreen.flushScreen();
                } catch (RuntimeException e) {
                    // MicroEmulator calls showNotify before the canvas is current, and its
                    // flushGraphics then throws; the screen is painted again once shown.
                }
            }
        }
    }

    public final void hideNotify() {
        synchronized (this) {
            visible = false;
            if (currentScreen != null) {
                currentScreen.setShown(false);
                currentScreen.notifyHidden();
            }
        }
    }

    /**
     * Type 0 is a press, 1 a release and 2 a repeat. Releases match no case and are dropped,
     * presses go to handleCommand and repeats go to dispatchCommand.
     */
    private static void dispatchKey(int key, int type) {
        synchronized ("Softworks") {
            if (currentScreen != null) {
                switch (type) {
                    case 0: {
                        // Key code 42 is the '*' key and toggles Network.active before the key is
                        // also passed to the screen.
                        if (key == Canvas.KEY_STAR) {
                            Network.active = !Network.active;
                        }
                        currentScreen.handleCommand(key);
                        break;
                    }
                    case 2: {
                        currentScreen.dispatchCommand(key);
                    }
                }
            }
        }
    }

    public final void keyPressed(int key) {
        MainCanvas.dispatchKey(key, 0);
    }

    public final void keyReleased(int key) {
        MainCanvas.dispatchKey(key, 1);
    }

    public final void keyRepeated(int key) {
        MainCanvas.dispatchKey(key, 2);
    }

    private void loadImages() {
        try {
            // both are read to the end: available() and one read may give less than the whole
            byte[] imageData = RmsStore.getInstance().readResource("/images/images.dat");
            byte[] infoData = RmsStore.getInstance().readResource("/images/IconsInfo.txt");
            String info = new String(infoData);
            // Each entry is "offset,length,name," locating one image inside images.dat
            for (int pos = 0; pos < info.length(); ++pos) {
                int firstComma = info.indexOf(",", pos);
                int secondComma = info.indexOf(",", firstComma + 1);
                int thirdComma = info.indexOf(",", secondComma + 1);
                int w = Integer.parseInt(info.substring(pos, firstComma));
                int h = Integer.parseInt(info.substring(firstComma + 1, secondComma));
                String key = info.substring(secondComma + 1, thirdComma);
                // pos lands on the third comma, and the loop's ++pos moves past it to the next
                // entry. For example, "0,512,back,512,300,radio," yields back from bytes 0–511 and
                // radio from bytes 512–811.
                pos = thirdComma;
                Image image = Image.createImage(imageData, w, h);
                MainCanvas.images.put(key, image);
            }
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Returns the block between the marker "$index" and the next "$" in a UTF-8 resource, split on
     * CRLF.
     */
    public final String[] readLines(String path, int index) {
        String result = null;
        try {
            String text = new String(RmsStore.getInstance().readResource(path), "UTF-8");
            // start skips the '$' and one following character. For example, "$1\r\nYes\r\nNo$"
            // with index 1 gives the block "\r\nYes\r\nNo".
            int start = text.indexOf(new StringBuffer().append("$").append(index).toString()) + 2;
            result = text.substring(start, text.indexOf("$", start));
        }
        catch (Exception exception) {
        }
        return StringUtil.split(result, "\r\n");
    }
}
