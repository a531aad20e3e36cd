import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Pause in a quick match: left soft pauses with the clock stopped, right soft resumes; leaving the
 * app and coming back shows the pause menu; quitting the match (mode 0) goes back to the map.
 */
public class PauseTest {

    @After
    public void tearDown() {
        Emulator.stop();
    }

    @Test
    public void pauseResumeLeaveComeBackAndQuit() {
        Emulator.startToMenu();
        Emulator.press(Emulator.FIRE); // quick match
        Emulator.await("team pick", 18);
        for (int n = 0; n < 6 && Emulator.getInt("screenId") == 18; n++) {
            Emulator.press(Emulator.FIRE); // two players, then the difficulty
        }
        Emulator.await("map", 44);
        Emulator.press(Emulator.FIRE);
        Emulator.await("match", 11);
        if (Emulator.waitUntil(() -> Emulator.getInt("mode") == 3, 1000)) {
            // With no career yet the tutorial comes first: its second entry starts the match
            Emulator.press(Emulator.DOWN);
            Emulator.press(Emulator.FIRE);
            assertTrue("match after the tutorial menu", Emulator.waitUntil(() -> Emulator.getInt("mode") == 0, 5000));
        }

        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.await("pause", 45);
        int clock = Emulator.getInt("frameCounter");
        Emulator.sleep(500);
        assertEquals("clock stopped while paused", clock, Emulator.getInt("frameCounter"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals("resumed", 11, Emulator.getInt("screenId"));
        assertTrue("clock runs again", Emulator.waitUntil(() -> Emulator.getInt("frameCounter") > clock, 2000));

        Object canvas = Emulator.current();
        Emulator.call(canvas, "hideNotify");
        int hiddenAt = Emulator.getInt("frameCounter");
        Emulator.sleep(300);
        assertEquals("loop waits while hidden", hiddenAt, Emulator.getInt("frameCounter"));
        Emulator.call(canvas, "showNotify");
        assertEquals("back on the pause menu", 45, Emulator.getInt("screenId"));

        for (int n = 0; n < 5; n++) {
            Emulator.press(Emulator.DOWN); // to row 5, quit the match
        }
        Emulator.press(Emulator.FIRE);
        assertEquals("confirm 50, on no", 50, Emulator.getInt("lastChoice"));
        Emulator.press(Emulator.FIRE);
        assertEquals("no keeps the pause menu", 45, Emulator.getInt("screenId"));
        assertEquals(0, Emulator.getInt("lastChoice"));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.await("map after quitting a quick match", 44);
        assertFalse((Boolean) Emulator.get("clockPaused"));
    }
}
