import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * Options, help, about, a digit code and exit, each opened from the main menu of one running game
 * and left back to it (the exit test runs last and ends the game).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {

    @BeforeClass
    public static void startGame() {
        Emulator.startToMenu();
    }

    @AfterClass
    public static void stopGame() {
        Emulator.stop();
    }

    /** Moves the menu cursor down to the item at this position and selects it. */
    static void open(int index, int screen) {
        for (int n = 0; n < 8 && Emulator.getInt("selectedIndex") != index; n++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.await("menu item " + index, screen);
    }

    static void back() {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await("main menu", 8);
    }

    static int savedByte(int i) throws Exception {
        RecordStore store = RecordStore.openRecordStore("PBV", false);
        try {
            return store.getRecord(1)[i];
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void a_optionsToggleVibrationAndSaveIt() throws Exception {
        open(4, 28);
        Emulator.press(Emulator.DOWN); // row 1, vibration, on by default
        Emulator.press(Emulator.FIRE);
        assertFalse("vibration off", (Boolean) Emulator.get("hasSave"));
        assertEquals("saved off (byte 0)", 0, savedByte(0));
        Emulator.press(Emulator.RIGHT);
        assertTrue("vibration on again", (Boolean) Emulator.get("hasSave"));
        assertEquals("saved on", 1, savedByte(0));
        back();
    }

    @Test
    public void b_helpTurnsPages() {
        open(5, 29);
        Emulator.press(Emulator.RIGHT);
        assertEquals("page 2", 1, Emulator.getInt("cursorIndex"));
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals("left from page 1 wraps to page 4", 3, Emulator.getInt("cursorIndex"));
        back();
    }

    @Test
    public void c_aboutShowsTheVersion() {
        open(6, 37);
        assertTrue("version in " + Emulator.get("messageText"),
                ((String) Emulator.get("messageText")).contains("1.0.0"));
        Emulator.press(Emulator.FIRE);
        assertEquals("second text", 1, Emulator.getInt("aboutScrollPos"));
        back();
    }

    @Test
    public void d_digitCodeOnTheMenuTogglesTheScript() {
        // The code 79001 is compared with the typed digits held one per hex nibble: 0x13499
        for (int key : new int[] {49, 51, 52, 57, 57}) {
            Emulator.press(key);
        }
        assertTrue((Boolean) Emulator.get("forcedScript"));
        assertEquals(8, Emulator.getInt("screenId"));
    }

    @Test
    public void e_exitEndsTheLoopAndDestroysTheApp() {
        open(7, 8); // the exit item stays on the menu with a yes/no box, "no" preselected
        assertEquals(42, Emulator.getInt("lastChoice"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.await("exit screen", 46);
        assertTrue((Boolean) Emulator.get("exitRequested"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("loop ended", Emulator.waitUntil(() -> !(Boolean) Emulator.get("running"), 5000));
        assertTrue("app destroyed",
                Emulator.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != GloftBEVO.instance, 5000));
    }
}
