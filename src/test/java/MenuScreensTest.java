import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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
        assertFalse("vibration off", (Boolean) Emulator.get("vibrationOn"));
        assertEquals("saved off (byte 0)", 0, savedByte(0));
        Emulator.press(Emulator.RIGHT);
        assertTrue("vibration on again", (Boolean) Emulator.get("vibrationOn"));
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
        assertTrue((Boolean) Emulator.get("forceFinalReward"));
        assertEquals(8, Emulator.getInt("screenId"));
    }

    /**
     * The menu's font, with its glyphs set 2 px right of their cells: ten glyphs wrap in a box
     * narrower than they draw, and a colour code after a two-byte character picks the palette
     * it names (palette 4 colours the characters above 255 red). The title's 2x scaling of a
     * text line takes a screen-sized picture too.
     */
    @Test
    public void d_textWrapsColoursAndScalesAsDrawn() {
        Object font = Emulator.get("textRenderer");
        short[] offsets = (short[]) Emulator.get(font, "glyphOffsetX");
        short offset = offsets[0];
        Object palettes = Emulator.get(font, "paletteCount");
        Emulator.set("hidden", true); // the game thread stops painting with the shared font
        Emulator.sleep(200);
        try {
            offsets[0] = 2;
            short[] lines = (short[]) Emulator.call(font, "wrapText", "AAAAAAAAAA", 20, 0);
            assertTrue("ten glyphs 5 px apart in 20 px: " + lines[0] + " line(s)", lines[0] > 1);

            Emulator.set(font, "paletteCount", 8);
            Graphics g = Image.createImage(20, 20).getGraphics();
            Emulator.call(font, "drawText", g, "\u00e9\u0001\u0004\u4e2d", 0, 0, 0);
            assertEquals("palette 4 after the code", 0xff0000, g.getColor());
        } finally {
            offsets[0] = offset;
            Emulator.set(font, "paletteCount", palettes);
            Emulator.set("hidden", false);
        }

        int[] src = new int[240 * 320];
        int[] dst = new int[240 * 320];
        for (int i = 0; i < src.length; i++) {
            src[i] = i;
        }
        Emulator.call("scalePixels", 240, 320, src, 240, 320, dst);
        assertEquals("last pixel of a same-size copy", src.length - 1, dst[dst.length - 1]);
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
