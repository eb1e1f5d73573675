package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

/** What the reading jobs (5-7) look at: the paper's tabs and rows, the article's items, the stored reports. */
final class Reading {

    /** From the terms screen to the first paper's categories, its first page listed with the thumbnails in. */
    static CategoriesScreen openFirstPaper() throws Exception {
        // the terms screen takes keys once its listener is set, just after it is shown
        assertTrue("terms shown", Emulator.waitFor(() -> Emulator.screenIs(ScrollScreen.class) && MainCanvas.currentScreen.listener != null, 20000));
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("paper list shown", Emulator.waitFor(() -> Emulator.screenIs(FamilyListScreen.class), 30000));
        Emulator.press(Emulator.FIRE);
        assertTrue("categories shown", Emulator.waitFor(() -> Emulator.screenIs(CategoriesScreen.class), 10000));
        CategoriesScreen screen = (CategoriesScreen) MainCanvas.currentScreen;
        // Both conditions must hold: a listed row alone does not mean the pager has its current
        // page yet.
        assertTrue("first page listed", Emulator.waitFor(() -> tab(screen).itemCount > 0 && screen.pager.currentPage != null, 10000));
        return screen;
    }

    static BaseScreen tab(CategoriesScreen screen) {
        return (BaseScreen) screen.getSelectedItem();
    }

    static List<String> tabTitles(CategoriesScreen screen) throws Exception {
        // tabs is a private field of ScrollMenu, which CategoriesScreen extends. It is read as a
        // Vector of MenuScreen.
        java.lang.reflect.Field field = ScrollMenu.class.getDeclaredField("tabs");
        field.setAccessible(true);
        List<String> titles = new ArrayList<>();
        for (Object tab : (java.util.Vector) field.get(screen)) {
            titles.add(((MenuScreen) tab).title);
        }
        return titles;
    }

    static List<String> rows(CategoriesScreen screen) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tab(screen).itemCount; i++) {
            rows.add(tab(screen).itemAt(i).title);
        }
        return rows;
    }

    /** The article screen's items: text as is, an image as "image WxH" or "placeholder". */
    static List<String> items() {
        List<String> items = new ArrayList<>();
        for (Object item : ((ScrollScreen) MainCanvas.currentScreen).contents) {
            if (item instanceof FormText) {
                items.add(((FormText) item).getText());
            } else if (item instanceof ImageItem) {
                javax.microedition.lcdui.Image image = ((ImageItem) item).image;
                // The placeholder is recognised by identity with the shared "loadimg" image, not
                // by its size.
                items.add(image == MainCanvas.images.get("loadimg") ? "placeholder" : "image " + image.getWidth() + "x" + image.getHeight());
            }
        }
        return items;
    }

    /** Options, down to the entry, Select. */
    static void option(int downs) throws Exception {
        // SOFT_LEFT opens Options; each DOWN moves one entry, and FIRE selects.
        Emulator.press(Emulator.SOFT_LEFT);
        for (int i = 0; i < downs; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    /** The records of USAGE_REPORTS, or null when there is no such store. */
    static List<String> storedReports() throws Exception {
        javax.microedition.rms.RecordStore store;
        try {
            // With false, a missing store is not created. The exception then gives null, which
            // tells "no store" apart from an empty list.
            store = javax.microedition.rms.RecordStore.openRecordStore("USAGE_REPORTS", false);
        } catch (javax.microedition.rms.RecordStoreNotFoundException none) {
            return null;
        }
        List<String> records = new ArrayList<>();
        javax.microedition.rms.RecordEnumeration e = store.enumerateRecords(null, null, false);
        while (e.hasNextElement()) {
            records.add(new String(RmsStore.readRecord(store, e.nextRecordId())));
        }
        store.closeRecordStore();
        return records;
    }

    static String log() {
        try {
            return Emulator.server("act=log");
        } catch (Exception e) {
            // Wrapped unchecked so that wait conditions written as lambdas can call it.
            throw new RuntimeException(e);
        }
    }

    static int count(String text, String part) {
        int n = 0;
        // The search goes on from i + 1, so overlapping matches count: "aa" in "aaa" gives 2.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }
}
