package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 4: the paper list shows the stored papers with their logos (no "new" mark on a first run); choosing one
 * whose categories are not stored (the family key "hunt" leaves them out of the family answer)
 * fetches them with a mode-2 update check, then shows the categories screen.
 */
public class PaperListTest {

    @Test
    public void choosingAPaperFetchesItsCategoriesAndShowsThem() throws Exception {
        Emulator.start("fKey: hunt");
        // Keys are taken only once the terms screen's listener is set, so pressing earlier would
        // be lost.
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(ScrollScreen.class) && MainCanvas.currentScreen.listener != null, 20000));
        assertEquals("hunt", App.familyKey);
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("paper list", Emulator.waitFor(() -> Emulator.screenIs(FamilyListScreen.class), 30000));
        FamilyListScreen list = (FamilyListScreen) MainCanvas.currentScreen;
        assertEquals(2, list.itemCount);
        assertEquals("Daily Herald", list.itemAt(0).title);
        assertTrue("logo", list.itemAt(0).icon != null);
        // A paper shown for the first time has a null detail; a "new" mark would appear there.
        assertEquals("no \"new\" mark on the first run", null, list.itemAt(0).detail);
        FamilyMember paper = RmsStore.loadMember("eng");
        assertEquals("no categories stored", 0, paper.categories.size());
        Emulator.press(Emulator.FIRE);
        assertTrue("categories screen", Emulator.waitFor(() -> Emulator.screenIs(CategoriesScreen.class), 20000));
        // For a paper with no stored categories, the update check goes out with ctListVer=0.
        assertTrue(Emulator.server("act=log").contains("act=upgradeCheck&fKey=hunt&npKey=eng&npListVer=1&ctListVer=0"));
        assertEquals(2, RmsStore.loadMember("eng").categories.size());
        assertEquals(java.util.Arrays.asList("Top Stories", "Sports"), Reading.tabTitles(App.categoriesScreen));
        // Back and choose it again while its thumbnails and title bar are still painted from their threads
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.SOFT_RIGHT);
            // The short waits make a stuck or half-switched screen fail within a few seconds.
            assertTrue("paper list again", Emulator.waitFor(() -> Emulator.screenIs(FamilyListScreen.class), 5000));
            Emulator.press(Emulator.FIRE);
            assertTrue("categories again", Emulator.waitFor(() -> Emulator.screenIs(CategoriesScreen.class), 5000));
        }
        // Back from the second paper lands on its row
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue("second paper", Emulator.waitFor(() -> Emulator.screenIs(CategoriesScreen.class) && "guj".equals(App.currentPage.id), 20000));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(FamilyListScreen.class), 5000));
        // Index 1 is the second row, the one that was chosen before going Back.
        assertEquals(1, ((FamilyListScreen) MainCanvas.currentScreen).getSelectedIndex());
    }
}
