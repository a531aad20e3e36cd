import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Quick match from the main menu: team and difficulty (screen 18, with its back key), court
 * (screen 44, a locked one refused, back to 18), the match (screen 11) with a served ball, and
 * the pause menu (45) and back.
 */
public class QuickMatchTest {

    @After
    public void tearDown() {
        Emulator.stop();
    }

    static boolean waitFor(java.util.function.BooleanSupplier c) {
        return Emulator.waitUntil(c, 20000);
    }

    /** The map marker is travelling to the chosen court; keys wait until it arrives. */
    static boolean mapMoving() {
        return ((Boolean) Emulator.get("mapMarkerMoving")).booleanValue();
    }

    @Test
    public void quickMatchFromMenuIntoPlay() {
        Emulator.startToMenu();
        Emulator.press(Emulator.FIRE); // item 0, quick match
        Emulator.await("team pick", 18);

        // Back steps: release pick 0, then leave to the menu.
        Emulator.press(Emulator.FIRE);
        assertTrue("pick 0 held", waitFor(() -> Emulator.getInt("cursorIndex") == 1));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back releases pick 0", waitFor(() -> Emulator.getInt("cursorIndex") == 0));
        assertEquals(18, Emulator.getInt("screenId"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await("menu after back", 8);
        Emulator.press(Emulator.FIRE);
        Emulator.await("team pick again", 18);

        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        int[] picks = (int[]) Emulator.get("unitCharacters");
        assertTrue("two opponents drawn", waitFor(() -> Emulator.getInt("cursorIndex") == 3));
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                assertNotEquals("players " + i + " and " + j + " differ", picks[i], picks[j]);
            }
        }
        int level = Emulator.getInt("quickMatchDifficulty");
        Emulator.press(Emulator.RIGHT);
        assertTrue("difficulty moves", waitFor(() -> Emulator.getInt("quickMatchDifficulty") == (level + 1) % 3));
        Emulator.press(Emulator.FIRE);
        Emulator.await("court map", 44);
        // Court 2 is locked on a fresh save: fire stays on the map. Back goes to 18.
        Emulator.press(Emulator.LEFT);
        assertTrue("court 2", waitFor(() -> Emulator.getInt("mapCourtIndex") == 2 && !mapMoving()));
        Emulator.press(Emulator.FIRE);
        Emulator.sleep(500);
        assertEquals("locked court not entered", 44, Emulator.getInt("screenId"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await("back to the team pick", 18);
        Emulator.press(Emulator.FIRE); // screen 18 starts over: pick the team again
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.await("court map again", 44);
        for (int i = 0; i < 3 && Emulator.getInt("mapCourtIndex") != 0; i++) {
            Emulator.press(Emulator.RIGHT);
            assertTrue("map marker arrives", waitFor(() -> !mapMoving()));
        }
        assertEquals("court 0", 0, Emulator.getInt("mapCourtIndex"));
        Emulator.press(Emulator.FIRE);
        Emulator.await("match", 11);

        // A fresh save opens the tutorial's menu first; its second row starts the match.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue("match in mode 0 at serve", waitFor(() -> Emulator.getInt("mode") == 0
                && Emulator.getInt("subState") == 0 && Emulator.getInt("serveState") == 2));
        assertEquals("player 0 serves", 0, ((int[]) Emulator.get("sideServers"))[0]);

        // Serve: aim, meter, timing, one press each; the ball is then in play.
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertTrue("rally under way", waitFor(() -> Emulator.getInt("subState") == 1));
        assertTrue("ball in play", (Boolean) Emulator.get(Emulator.get("ball"), "live"));

        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.await("pause menu", 45);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await("back in the match", 11);
    }
}
