import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a match rests on, played by the game's own loop with the real Ball and Actor: the
 * score is set up near the end of a set, then a rally is ended by a ball put down in or out of
 * court, and the loop's landing and scoring code decides.
 */
public class MatchRulesTest {

    @BeforeClass
    public static void startMatch() {
        Emulator.startToMenu();
        Emulator.set("tutorialStep", 10); // a save past the tutorial, so the quick match starts at once
        Emulator.press(Emulator.FIRE);
        Emulator.await("team pick", 18);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.await("court map", 44);
        Emulator.press(Emulator.FIRE);
        Emulator.await("match", 11);
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    static int[] scores() {
        return (int[]) Emulator.get("setScores");
    }

    static int[] sets() {
        return (int[]) Emulator.get("setsWon");
    }

    /** Waits for a rally, serving for player 0 with the action key. */
    static void serve() {
        assertTrue("serve", Emulator.waitUntil(() -> {
            int state = Emulator.getInt("serveState");
            if (Emulator.getInt("subState") == 0 && ((int[]) Emulator.get("sideServers"))[Emulator.getInt("servingSide")] == 0
                    && (state == 2 || state == 3 || state == 4)) {
                Emulator.press(Emulator.FIRE);
            }
            return Emulator.getInt("subState") == 1;
        }, 30000));
    }

    /**
     * Waits for a rally (see serve), then puts the ball down at (x, z) as last played by unit
     * `hitter`, and waits until the point has been counted.
     */
    static void endRally(int x, int z, int hitter) {
        serve();
        int total = scores()[0] + scores()[1] + sets()[0] + sets()[1];
        Object ball = Emulator.get("ball");
        Emulator.set(ball, "frozen", true);
        Emulator.set("lastHitter", hitter);
        Emulator.set("lastShotKind", 1);
        int[] prevPos = (int[]) Emulator.get(ball, "prevPos");
        prevPos[0] = x;
        prevPos[1] = 600;
        prevPos[2] = z;
        Emulator.call(ball, "setVelocity", 0, -88, 0);
        Emulator.call(ball, "setPosition", x, 512, z);
        assertTrue("point counted", Emulator.waitUntil(
                () -> scores()[0] + scores()[1] + sets()[0] + sets()[1] != total, 10000));
        Emulator.set(ball, "frozen", false);
    }

    @Test
    public void landingDecidesTheRallyAndTheServe() {
        // Out of court, last played by player 0 (x < 0): the point goes to side 1, which serves.
        int[] before = scores().clone();
        endRally(22000, 6000, 0);
        assertArrayEquals(new int[] {before[0], before[1] + 1}, scores());
        assertEquals(1, Emulator.getInt("servingSide"));
        // In court on side 1's half: the point goes to side 0, which takes the serve back.
        endRally(9000, 6000, 0);
        assertArrayEquals(new int[] {before[0] + 1, before[1] + 1}, scores());
        assertEquals(0, Emulator.getInt("servingSide"));
    }

    @Test
    public void setsGoToSevenWithTwoClearOrToTheCap() {
        waitForServe();
        Emulator.set("setPointTarget", 7);
        scores()[0] = 6;
        scores()[1] = 5;
        int won0 = sets()[0];
        int won1 = sets()[1];
        endRally(9000, 6000, 0);
        assertEquals("7-5 wins the set", won0 + 1, sets()[0]);
        assertArrayEquals(new int[] {0, 0}, scores());
        waitForServe();
        scores()[0] = 6;
        scores()[1] = 5;
        endRally(-9000, 6000, 2);
        assertArrayEquals(new int[] {6, 6}, scores());
        assertEquals("6-6 moves the target to 8", 8, Emulator.getInt("setPointTarget"));
        endRally(9000, 6000, 0);
        assertArrayEquals("7-6 is no set", new int[] {7, 6}, scores());
        assertEquals(won0 + 1, sets()[0]);
        waitForServe();
        scores()[0] = 9;
        scores()[1] = 9;
        Emulator.set("setPointTarget", 10);
        endRally(-9000, 6000, 2);
        assertEquals("10-9 wins at the cap", won1 + 1, sets()[1]);
        assertArrayEquals(new int[] {0, 0}, scores());
    }

    @Test
    public void matchEndsAtTwoSetsWithRematchOffered() {
        waitForServe();
        sets()[0] = 1;
        sets()[1] = 1;
        scores()[0] = 0;
        scores()[1] = 6;
        Emulator.set("setPointTarget", 7);
        endRally(-9000, 6000, 2);
        assertEquals(2, sets()[1]);
        assertTrue("result screen", Emulator.waitUntil(() -> Emulator.getInt("subState") == 6, 20000));
        Emulator.press(Emulator.FIRE);
        assertTrue("rematch", Emulator.waitUntil(() -> sets()[0] == 0 && sets()[1] == 0
                && Emulator.getInt("subState") != 6, 10000));
    }

    /**
     * Serves for player 0 through the keys, aimed deep into side 1's half and past its middle
     * (x 16000, z 7600 or more), the meter taken on its way down from the top. False when
     * player 0 is not the one to serve.
     */
    static boolean aimedServe() {
        assertTrue("serve", Emulator.waitUntil(() -> Emulator.getInt("subState") == 0
                && Emulator.getInt("serveState") == 2, 20000));
        if (Emulator.getInt("servingSide") != 0 || ((int[]) Emulator.get("sideServers"))[0] != 0) {
            return false;
        }
        Emulator.press(Emulator.FIRE); // aim
        assertTrue("aimed", Emulator.waitUntil(() -> {
            boolean deep = Emulator.getInt("serveAimX") >= 16000;
            if (!deep || Emulator.getInt("serveAimZ") < 7600) {
                Emulator.press(deep ? Emulator.UP : Emulator.RIGHT);
                return false;
            }
            return true;
        }, 20000));
        Emulator.press(Emulator.FIRE); // meter
        Emulator.waitUntil(() -> Emulator.getInt("serveMeter") == 9 && !(Boolean) Emulator.get("serveMeterRising"), 5000);
        Emulator.press(Emulator.FIRE);
        assertTrue("rally", Emulator.waitUntil(() -> Emulator.getInt("subState") == 1, 10000));
        return true;
    }

    /**
     * Aimed serves land deep in side 1's court, where the player standing back is the closer
     * one though the landing is past the middle of the depth: one of side 1 goes (decision 2).
     */
    @Test
    public void computerSideGoesForAServeLandingInItsCourt() {
        int checked = 0;
        for (int n = 0; n < 8 && checked < 2; n++) {
            scores()[0] = 0;
            scores()[1] = 0;
            endRally(9000, 6000, 0); // side 0 takes the serve
            if (!aimedServe()) {
                continue;
            }
            Object[] units = (Object[]) Emulator.get("units");
            int[][] predictions = (int[][]) Emulator.get(Emulator.get("ball"), "predictions");
            int[] seen = new int[4]; // side 1's decisions, then the landing they were taken on
            Emulator.waitUntil(() -> {
                seen[0] = (Integer) Emulator.get(units[2], "aiDecision");
                seen[1] = (Integer) Emulator.get(units[3], "aiDecision");
                seen[2] = predictions[4][0];
                seen[3] = predictions[4][1];
                return seen[0] != 0 && seen[1] != 0;
            }, 5000);
            // Clearly inside side 1's court: no close call near a line for the skill roll to flip.
            if (seen[0] != 0 && seen[1] != 0 && seen[2] > 1059 && seen[2] < Ball.COURT_X - 1059
                    && seen[3] > Ball.COURT_NEAR_Z + 476 && seen[3] < Ball.COURT_FAR_Z - 476) {
                assertTrue("one of side 1 goes for a serve landing at " + seen[2] + "," + seen[3],
                        seen[0] == 2 || seen[1] == 2);
                checked++;
            }
        }
        assertEquals("serves landing inside side 1's court", 2, checked);
    }

    /** Waits until the next point is being served (the previous one fully counted). */
    static void waitForServe() {
        assertTrue(Emulator.waitUntil(() -> Emulator.getInt("subState") == 0, 20000));
    }
}
