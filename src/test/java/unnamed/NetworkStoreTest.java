package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Network.download against the stub server (plain, gzipped, packed answers) and RmsStore's paper records. */
public class NetworkStoreTest {

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.start();
        // the screen first: reading App before the MIDlet has set the device up would initialise App too early
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(ScrollScreen.class) && App.labels != null, 20000));
    }

    @Test
    public void downloadAddsTheBaseUrlAndUndoesGzipAndPacking() throws Exception {
        String name = "act=page&np=eng&ct=top&n=1";
        byte[] plain = Network.getInstance().download(new NetMessage(2, name, "GET", null, 1, null, false));
        assertEquals(Emulator.server(name), new String(plain, "UTF-8"));
        // the request went to baseUrl + name, so it carried the client's res, clientId, appVer and brand
        String path = Network.baseUrl.substring(Network.baseUrl.indexOf("/cr.action?"));
        assertTrue(path, path.contains("&res=") && path.contains("&clientId="));
        assertTrue(Emulator.server("act=log").contains(path + name));

        // the guj paper's pages are packed, and gzipped for a client that accepts gzip
        name = "act=page&np=guj&ct=news&n=1";
        NetMessage page = new NetMessage(2, name, "GET", null, 1, null, false);
        byte[] unzipped = Network.getInstance().download(page);
        assertEquals("gzip", page.contentEncoding);
        assertEquals("application/binary", page.contentType);
        // images (type 0) do not ask for gzip, so this answer comes packed only
        NetMessage image = new NetMessage(0, name, "GET", null, 1, null, false);
        byte[] unpacked = Network.getInstance().download(image);
        assertNull(image.contentEncoding);
        assertEquals("application/binary", image.contentType);
        // Undoing gzip and then the packing must give the same bytes as undoing the packing alone.
        assertArrayEquals(unzipped, unpacked);
        ScreenSpec spec = ResponseParser.parsePage(unzipped);
        assertEquals("મુખ્ય સમાચાર", spec.title);
        assertEquals("સમાચાર SMS થી મેળવો", ((LayoutSpec) spec.items.elementAt(0)).text); // listTop ad first
        ResponseRecord rain = (ResponseRecord) spec.items.elementAt(1);
        assertEquals("શહેરમાં ભારે વરસાદ", rain.title);
        assertTrue(new String(rain.payload, "UTF-8").startsWith("આજે શહેરમાં ભારે વરસાદ પડ્યો."));

        // any status but 200 is an error
        try {
            // download throws IOException for a non-200 status; it does not give the body back.
            Network.getInstance().download(new NetMessage(2, "act=page&np=none&ct=top&n=1", "GET", null, 1, null, false));
            fail("404 taken as an answer");
        } catch (IOException expected) {
        }
    }

    @Test
    public void paperRecordsKeepCategoriesCheckMarksAndTheirChecksum() throws Exception {
        FamilyMember paper = paper(2, category(0, "top", false), category(1, "sports", false));
        paper.photo = new byte[] {1, 2, 3};
        RmsStore.saveMember(paper, true, false);
        FamilyMember loaded = RmsStore.loadMember("tst");
        assertEquals(Arrays.asList("tst", "Test Paper", "ટેસ્ટ", "Gujarati", "3", "act=img&f=t.png", "gu"),
                Arrays.asList(loaded.id, loaded.title, loaded.detail, loaded.group, loaded.note, loaded.subtitle, loaded.extra));
        assertEquals(2, loaded.position);
        assertFalse(loaded.inFamily);
        assertTrue(loaded.hidden && loaded.flagged && !loaded.pinned && loaded.needsSync);
        assertArrayEquals(new byte[] {1, 2, 3}, loaded.photo);
        assertEquals(2, loaded.categories.size());
        CacheRecord sports = (CacheRecord) loaded.categories.elementAt(1);
        assertEquals(Arrays.asList("sports", "sports in English", "sports in script", "act=page&ct=sports", "act=page&ct=sports"),
                Arrays.asList(sports.title, sports.detail, sports.group, sports.subtitle, sports.label));

        // sports gets hidden (saveMember itself would take the stored mark back, so the list is
        // stored as it is); a later list from the server in another order keeps the stored marks
        // (sports not optional, top optional), a new tab keeps its own, and, when asked, the paper
        // keeps its place
        sports.checked = true;
        RmsStore.saveCategories("tst", loaded.categories);
        FamilyMember update = paper(7, category(0, "news", true), category(1, "sports", false), category(2, "top", true));
        RmsStore.saveMember(update, true, true);
        loaded = RmsStore.loadMember("tst");
        // The update asks for position 7, but the third argument to saveMember is true, so the
        // stored place 2 stays.
        assertEquals(2, loaded.position);
        boolean[] checked = new boolean[3];
        for (int i = 0; i < 3; i++) {
            checked[i] = ((CacheRecord) loaded.categories.elementAt(i)).checked;
        }
        assertEquals("news", ((CacheRecord) loaded.categories.elementAt(0)).title);
        // news is new and keeps its own true. sports and top take their stored marks (true and
        // false), not the update's false and true.
        assertArrayEquals(new boolean[] {true, true, false}, checked);

        // every record starts with the sum of its bytes; a record whose first byte is wrong is dropped
        // (MicroEmulator shares one handle per store, so RmsStore's close closes ours: close before it runs)
        RecordStore rs = RecordStore.openRecordStore("NON_FAMILY_LIST", false);
        // tamper gives back the id of the record it changed, so this record already carries the
        // extra 1. The sum starts at byte 1 because byte 0 holds the checksum itself.
        byte[] record = rs.getRecord(tamper(rs));
        int sum = 0;
        for (int i = 1; i < record.length; i++) {
            sum += record[i];
        }
        // The cast keeps only the low 8 bits, so the check holds however far the int sum runs
        // over: a sum of 300 with 1 added gives (byte) 301 = 45.
        assertEquals((byte) (sum + 1), record[0]); // the sum, plus the 1 just added
        rs.closeRecordStore();
        // A record that fails its checksum does more than load as null: it is removed from the
        // store, which is then empty.
        assertNull(RmsStore.loadMember("tst"));
        rs = RecordStore.openRecordStore("NON_FAMILY_LIST", false);
        assertEquals(0, rs.getNumRecords());
        rs.closeRecordStore();
        // one bad category record drops the paper's whole category list
        rs = RecordStore.openRecordStore("tst_categories", false);
        tamper(rs);
        rs.closeRecordStore();
        // A paper with a bad category record gets an empty list, not null.
        assertEquals(0, RmsStore.loadCategories("tst").size());
    }

    @Test
    public void aPaperChangingListsMovesThereAndABadRecordLeavesTheOthersListed() throws Exception {
        // saved outside the family, then in it: it is in the family's store only, and is deleted
        // from there whatever flag the caller's copy has
        FamilyMember moved = paper(0);
        // Its own id keeps it apart from the "tst" paper that the other test stores in the same
        // record stores.
        moved.id = "mv";
        RmsStore.saveMember(moved, false, false);
        moved.inFamily = true;
        RmsStore.saveMember(moved, false, false);
        assertTrue(RmsStore.loadMember("mv").inFamily);
        assertFalse(RmsStore.loadMembers("NON_FAMILY_LIST").contains(moved));
        moved.inFamily = false;
        RmsStore.deleteMember(moved);
        assertNull(RmsStore.loadMember("mv"));
        assertFalse(RmsStore.loadMembers("IN_FAMILY_LIST").contains(moved));
        // the index read at start-up skips a record that fails its checksum, not the ones after it
        for (String id : new String[] {"a", "b"}) {
            moved.id = id;
            moved.inFamily = true;
            RmsStore.saveMember(moved, false, false);
        }
        RecordStore rs = RecordStore.openRecordStore("IN_FAMILY_LIST", false);
        tamper(rs);
        rs.closeRecordStore();
        Hashtable index = new Hashtable();
        // loadIndex is private and static: it is reached through reflection and invoked with a
        // null target.
        Method load = RmsStore.class.getDeclaredMethod("loadIndex", String.class, Hashtable.class);
        load.setAccessible(true);
        load.invoke(null, "IN_FAMILY_LIST", index);
        // "a" and "b" were stored in the family list; one fails its checksum, and the other is
        // still indexed.
        assertEquals(1, index.size());
    }

    /** Adds 1 to the first byte of the store's first record; gives the record's id. */
    private static int tamper(RecordStore rs) throws Exception {
        // This is the first id the enumeration gives. With no comparator, MIDP sets no order, so
        // any one record may be picked.
        int id = rs.enumerateRecords(null, null, false).nextRecordId();
        byte[] record = rs.getRecord(id);
        record[0]++;
        rs.setRecord(id, record, 0, record.length);
        return id;
    }

    private static FamilyMember paper(int position, CacheRecord... categories) {
        FamilyMember m = new FamilyMember();
        m.id = "tst";
        m.title = "Test Paper";
        m.detail = "ટેસ્ટ";
        m.group = "Gujarati";
        m.note = "3";
        m.subtitle = "act=img&f=t.png";
        m.extra = "gu";
        m.hidden = true;
        m.flagged = true;
        m.needsSync = true;
        m.position = position;
        m.categories = new Vector(Arrays.asList(categories));
        return m;
    }

    private static CacheRecord category(int index, String key, boolean checked) {
        CacheRecord c = new CacheRecord();
        c.index = index;
        c.title = key;
        c.detail = key + " in English";
        c.group = key + " in script";
        // label is left unset here; after a save and load it equals this link.
        c.subtitle = "act=page&ct=" + key;
        c.checked = checked;
        return c;
    }
}
