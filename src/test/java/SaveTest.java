import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The career record "PBV": saved by the game's own calls and read back through its load path,
 * the album it feeds, and reset progress. The steps share one running game, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    @BeforeClass
    public static void start() {
        Emulator.startToMenu();
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    @Test
    public void a_careerMatchSavesAndNextStartResumes() throws Exception {
        byte[] first = record();
        assertEquals("first start writes the default record", 893, first.length);
        assertEquals("no career yet", -1, first[69]);

        // A created career (name, character, money, a bought shop item) wins its first match:
        // the career reward code advances it, adds an album entry and saves.
        Emulator.set("playerName", "ANNA");
        Emulator.set("partnerCharacter", 2);
        Emulator.set("money", 500);
        ((boolean[]) Emulator.get("gearOwned"))[1] = true;
        winCareerMatch(1); // reward bonusIds[1]: an album entry and money
        int money = Emulator.getInt("money");
        assertTrue("reward paid", money > 500);
        int[] entry = ((int[][]) Emulator.get("albumEntries"))[0].clone();
        winCareerMatch(3); // reward bonusIds[3]: character 4 unlocked, marked new in the album

        // The next start: defaults, then the game's load path.
        Emulator.call("resetAllState");
        Emulator.call("syncRecordStore", false);
        assertEquals("ANNA", Emulator.get("playerName"));
        assertEquals(2, Emulator.getInt("partnerCharacter"));
        assertEquals(money, Emulator.getInt("money"));
        assertTrue(((boolean[]) Emulator.get("gearOwned"))[1]);
        assertEquals(4, Emulator.getInt("careerMatchIndex"));
        assertEquals(1, Emulator.getInt("albumEntryCount"));
        assertArrayEquals(entry, ((int[][]) Emulator.get("albumEntries"))[0]);
        assertTrue(((boolean[]) Emulator.get("playerAvailable"))[4]);
        assertTrue("album notice", (Boolean) Emulator.get("albumNotice"));

        // Main-menu item 2 resumes the career in its room instead of starting a new one.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.await("career room", 22);
        assertEquals(money, Emulator.getInt("money"));

        // Pause, quit to the menu (row 6; row 5 is skipped in the room), confirmed.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.await("pause", 45);
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.await("main menu", 8);
    }

    @Test
    public void b_albumFromTheMenu() throws Exception {
        for (int slot : new int[] {6, 8, 10, 11, 12, 13}) {
            winCareerMatch(slot); // six more entries: seven, more than one page
        }
        Emulator.press(Emulator.DOWN);
        assertEquals("album no longer skipped", 2, Emulator.getInt("selectedIndex"));
        Emulator.press(Emulator.FIRE);
        Emulator.await("album", 36);
        assertEquals("choice page, on profiles", 1, Emulator.getInt("cursorIndex"));

        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals("entries", 2, Emulator.getInt("lastChoice"));
        for (int i = 0; i < 6; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        assertEquals("seventh entry: page scrolled", 1, Emulator.getInt("albumScroll"));
        assertEquals(5, Emulator.getInt("cursorIndex"));
        Emulator.press(Emulator.RIGHT);
        assertEquals("wraps to the first", 0, Emulator.getInt("albumScroll") + Emulator.getInt("cursorIndex"));

        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals("back to the choice", 0, Emulator.getInt("lastChoice"));
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        assertEquals("profiles", 1, Emulator.getInt("lastChoice"));
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        assertEquals("unlocked character 4", 4, Emulator.getInt("cursorIndex"));
        Emulator.press(Emulator.RIGHT);
        assertEquals("locked 5-7 passed over", 0, Emulator.getInt("cursorIndex"));

        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await("main menu", 8);
    }

    @Test
    public void c_resetProgressRestoresDefaults() throws Exception {
        Emulator.set("albumNewestRow", 80);
        winCareerMatch(1); // the album ring wraps after its last row
        assertEquals(0, Emulator.getInt("albumNewestRow"));

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.await("options", 28);
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.UP); // "yes"
        Emulator.press(Emulator.FIRE);
        assertTrue("reset done", (Boolean) Emulator.get("isConfirmPage"));

        Emulator.call("syncRecordStore", false);
        assertEquals("", Emulator.get("playerName"));
        assertEquals(0, Emulator.getInt("money"));
        assertEquals(-1, Emulator.getInt("careerMatchIndex"));
        assertEquals(0, Emulator.getInt("albumEntryCount"));
        assertTrue(!((boolean[]) Emulator.get("playerAvailable"))[4]);

        // Back in the menu the empty album is skipped and item 2 starts a new career.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await("main menu", 8);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(1, Emulator.getInt("selectedIndex"));
        Emulator.press(Emulator.FIRE);
        Emulator.await("difficulty of a new career", 15);
    }

    /** The career reward code of a won match (changeStage 5 in mode 1) at career slot slot. */
    static void winCareerMatch(int slot) throws Exception {
        Emulator.set("mode", 1);
        Emulator.set("careerMatchIndex", slot);
        Emulator.set("setsWon", new int[] {2, 0});
        Emulator.set("messageQueue", new int[] {-1, -1, -1});
        Emulator.call("changeStage", 5);
        Emulator.set("subState", 0);
    }

    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("PBV", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

}
