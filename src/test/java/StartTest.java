/*
 * Drives the game from launch to its main menu and checks each step through values that Emulator
 * reads by name. Each key press is followed by a waitUntil poll on screenId or selectedIndex,
 * bounded by TIMEOUT, so a step that never arrives fails its assertion instead of hanging.
 * tearDown stops the emulator after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Start to main menu: the font /FL12 loaded, sound prompt, splash, loading, title, then the menu cursor moves. */
public class StartTest {

    /**
     * The upper bound passed to every waitUntil poll in this test.
     */
    static final long TIMEOUT = 20000;

    @After
    public void tearDown() {
        Emulator.stop();
    }

    @Test
    public void startToMainMenu() {
        Emulator.start();
        // This is checked before any waiting, so a font that fails to load is reported apart from
        // the screen flow.
        assertNotNull("/FL12 parsed into the CharFont", Emulator.get(Emulator.get("wideCharFont"), "codes"));

        assertTrue("sound prompt (screen 1), at " + Emulator.getInt("screenId"),
                Emulator.waitUntil(() -> Emulator.getInt("screenId") == 1, TIMEOUT));
        Emulator.press(Emulator.SOFT_LEFT); // sound on

        assertTrue("title (screen 4) after splash and loading, at " + Emulator.getInt("screenId"),
                Emulator.waitUntil(() -> Emulator.getInt("screenId") == 4, TIMEOUT));
        Emulator.press(Emulator.FIRE);

        assertTrue("main menu (screen 8), at " + Emulator.getInt("screenId"),
                Emulator.waitUntil(() -> Emulator.getInt("screenId") == 8, TIMEOUT));

        // The menu lists items 1, 2, 5, 8, ...; item 5 (the album) is passed over while it is empty.
        assertEquals(0, Emulator.getInt("selectedIndex"));
        Emulator.press(Emulator.DOWN);
        assertTrue("cursor on the second item",
                Emulator.waitUntil(() -> Emulator.getInt("selectedIndex") == 1, TIMEOUT));
        Emulator.press(Emulator.DOWN);
        // The second DOWN goes from index 1 to 3, not 2, because the cursor never rests on the
        // empty album.
        assertTrue("empty album skipped, at " + Emulator.getInt("selectedIndex"),
                Emulator.waitUntil(() -> Emulator.getInt("selectedIndex") == 3, TIMEOUT));
        // UP from 3 must also return to 1, so the skip holds in both directions.
        Emulator.press(Emulator.UP);
        assertTrue("cursor back up, at " + Emulator.getInt("selectedIndex"),
                Emulator.waitUntil(() -> Emulator.getInt("selectedIndex") == 1, TIMEOUT));
        // This confirms that the cursor moves never left the menu screen.
        assertEquals(8, Emulator.getInt("screenId"));
    }
}
