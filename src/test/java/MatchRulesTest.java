import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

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
        set("gameState", 10); // a save past the tutorial, so the quick match starts at once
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

    static void set(String name, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int[] scores() {
        return (int[]) Emulator.get("setScores");
    }

    static int[] sets() {
        return (int[]) Emulator.get("playerFlags");
    }

    /**
     * Waits for a rally (serving for player 0 with the action key), then puts the ball down at
     * (x, z) as last played by unit `hitter`, and waits until the point has been counted.
     */
    static void endRally(int x, int z, int hitter) {
        assertTrue("serve", Emulator.waitUntil(() -> {
            int state = Emulator.getInt("aiState");
            if (GameCanvas.subState == 0 && ((int[]) Emulator.get("ballOwner"))[GameCanvas.currentSide] == 0
                    && (state == 2 || state == 3 || state == 4)) {
                Emulator.press(Emulator.FIRE);
            }
            return GameCanvas.subState == 1;
        }, 30000));
        int total = scores()[0] + scores()[1] + sets()[0] + sets()[1];
        Ball ball = GameCanvas.ball;
        ball.frozen = true;
        set("lastSide", hitter);
        set("rank", 1);
        ball.prevPos[0] = x;
        ball.prevPos[1] = 600;
        ball.prevPos[2] = z;
        ball.setVelocity(0, -88, 0);
        ball.setPosition(x, 512, z);
        assertTrue("point counted", Emulator.waitUntil(
                () -> scores()[0] + scores()[1] + sets()[0] + sets()[1] != total, 10000));
        ball.frozen = false;
    }

    @Test
    public void landingDecidesTheRallyAndTheServe() {
        // Out of court, last played by player 0 (x < 0): the point goes to side 1, which serves.
        int[] before = scores().clone();
        endRally(22000, 6000, 0);
        assertArrayEquals(new int[] {before[0], before[1] + 1}, scores());
        assertEquals(1, GameCanvas.currentSide);
        // In court on side 1's half: the point goes to side 0, which takes the serve back.
        endRally(9000, 6000, 0);
        assertArrayEquals(new int[] {before[0] + 1, before[1] + 1}, scores());
        assertEquals(0, GameCanvas.currentSide);
    }

    @Test
    public void setsGoToSevenWithTwoClearOrToTheCap() {
        waitForServe();
        set("maxLaps", 7);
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
        assertEquals("6-6 moves the target to 8", 8, Emulator.getInt("maxLaps"));
        endRally(9000, 6000, 0);
        assertArrayEquals("7-6 is no set", new int[] {7, 6}, scores());
        assertEquals(won0 + 1, sets()[0]);
        waitForServe();
        scores()[0] = 9;
        scores()[1] = 9;
        set("maxLaps", 10);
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
        set("maxLaps", 7);
        endRally(-9000, 6000, 2);
        assertEquals(2, sets()[1]);
        assertTrue("result screen", Emulator.waitUntil(() -> GameCanvas.subState == 6, 20000));
        Emulator.press(Emulator.FIRE);
        assertTrue("rematch", Emulator.waitUntil(() -> sets()[0] == 0 && sets()[1] == 0
                && GameCanvas.subState != 6, 10000));
    }

    /** Waits until the next point is being served (the previous one fully counted). */
    static void waitForServe() {
        assertTrue(Emulator.waitUntil(() -> GameCanvas.subState == 0, 20000));
    }
}
