/*
 * Drives one running game from the main menu through career creation to the hub by pressing device
 * keys through Emulator and reading GameCanvas static fields by reflection. The class setup walks
 * the menus to screen 17, and each test then starts from the screen and sub-state the previous one
 * left. name() and until() are the only helpers: until turns a failed wait into a test failure,
 * and name() reads the typed name. The last test borrows CareerHubTest.winMatch to end the first
 * career match without playing it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Career start from the main menu: difficulty (15), intro (16) and character creation (17),
 * then the tutorial's skip into the first career match and, once it is over, the hub (22).
 * The methods run in name order on one running game, each going on from where the last stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerCreationTest {

    /**
     * Runs once before any test and leaves the game on screen 17. One DOWN from the first
     * difficulty row is expected to store careerDifficulty 1.
     */
    @BeforeClass
    public static void toCreation() {
        Emulator.startToMenu();
        Emulator.press(Emulator.DOWN); // item 2, the career
        Emulator.press(Emulator.FIRE);
        Emulator.await("difficulty", 15);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.await("intro", 16);
        // Read only after screen 16 is showing, so the FIRE on the difficulty has already been
        // handled.
        assertEquals("difficulty stored", 1, Emulator.getInt("careerDifficulty"));
        Emulator.press(Emulator.FIRE);
        Emulator.await("creation", 17);
    }

    @AfterClass
    public static void tearDown() {
        Emulator.stop();
    }

    /**
     * trim drops surrounding blanks, so a field holding only spaces compares equal to the empty
     * string.
     */
    static String name() {
        return ((String) Emulator.get("playerName")).trim();
    }

    /**
     * Polls every 20 ms for up to 20 s. A message such as "got " + name() is built before the wait
     * starts, so it reports the name as it was when until was called, not when the wait timed out.
     */
    static void until(String what, java.util.function.BooleanSupplier c) {
        assertTrue(what, Emulator.waitUntil(c, 20000));
    }

    @Test
    public void a_multiTapTypingAndDeleting() {
        Emulator.press('2');
        Emulator.press('2'); // the same key within 1500 ms cycles A -> B
        until("cycled to B, got " + name(), () -> name().equals("B"));
        Emulator.sleep(1600);
        Emulator.press('2'); // after the pause the same key starts a new letter
        Emulator.press('3');
        until("BAD, got " + name(), () -> name().equals("BAD"));
        // Three deletes for the three letters of BAD.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        until("all deleted, got " + name(), () -> name().isEmpty());
        Emulator.press(Emulator.SOFT_RIGHT); // on an empty field: "quit creation?"
        until("quit prompt", () -> Emulator.getInt("lastChoice") == 5);
        Emulator.press(Emulator.FIRE); // "no" is preselected
        until("back to typing", () -> Emulator.getInt("lastChoice") == 0);
        assertEquals(17, Emulator.getInt("screenId"));
        // Keys alternate, so each press starts a new letter: i 0 gives A, i 1 gives D, and so on.
        // Twelve presses would give twelve letters, but only ten are kept.
        for (int i = 0; i < 12; i++) {
            Emulator.press(i % 2 == 0 ? '2' : '3');
        }
        until("10 characters at most, got " + name(), () -> name().equals("ADADADADAD"));
    }

    @Test
    public void b_lockedLookAndStatPoints() {
        Emulator.press(Emulator.DOWN);
        Emulator.press('4');
        Emulator.press(Emulator.DOWN); // first appearance row
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT); // value 2 is locked at the start
        Emulator.press(Emulator.FIRE);
        Emulator.sleep(300);
        assertEquals("locked choice refused", 0, Emulator.getInt("subState"));
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        until("stats", () -> Emulator.getInt("subState") == 1);

        // Ten presses ask for more than the stat can take, so the assert shows the cap rather than
        // a count of presses.
        for (int i = 0; i < 10; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        until("first stat capped at 35", () -> Emulator.getInt("strengthStat") == 35);
        Emulator.press(Emulator.FIRE); // 35 of 50 spent: asks about the default spread
        until("default spread asked", () -> Emulator.getInt("subState") == 2);
        Emulator.press(Emulator.SOFT_RIGHT);
        until("back to the stats", () -> Emulator.getInt("subState") == 1);
        Emulator.press(Emulator.DOWN);
        // With 35 already spent, 15 of the 50 points remain, so this stat stops at 15 whatever
        // number of presses follows.
        for (int i = 0; i < 10; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        until("second stat stops at the 50 total", () -> Emulator.getInt("statPointsSpent") == 50);
        assertEquals(15, Emulator.getInt("timingStat"));
        Emulator.press(Emulator.FIRE);
        until("welcome", () -> Emulator.getInt("subState") == 3);
    }

    /**
     * Ends on the hub with one stage match counted.
     */
    @Test
    public void c_characterStartsCareerThroughTutorialToHub() throws Exception {
        Emulator.press(Emulator.FIRE);
        until("character choice", () -> Emulator.getInt("subState") == 4);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.await("first career match", 11);
        until("tutorial menu", () -> Emulator.getInt("mode") == 3 && Emulator.getInt("tutorialStep") == 0);
        assertEquals(1, Emulator.getInt("partnerCharacter"));
        assertEquals(50, Emulator.getInt("careerEnergy"));
        assertEquals(0, Emulator.getInt("money"));
        assertEquals("career saved", 0, Emulator.getInt("careerMatchIndex"));

        Emulator.press(Emulator.FIRE);
        until("part list", () -> Emulator.getInt("tutorialStep") == 1);
        Emulator.press(Emulator.FIRE);
        until("explanation of part 0", () -> Emulator.getInt("tutorialStep") == 2);
        Emulator.press(Emulator.FIRE);
        until("practice of part 0", () -> Emulator.getInt("tutorialStep") == 3);
        Emulator.press(Emulator.SOFT_RIGHT);
        until("back to the list", () -> Emulator.getInt("tutorialStep") == 1);
        // This second SOFT_RIGHT is pressed from the part list, not from a practice.
        Emulator.press(Emulator.SOFT_RIGHT); // skip: start the real game
        until("career match", () -> Emulator.getInt("mode") == 1 && Emulator.getInt("tutorialStep") == 10);

        Emulator.sleep(2000);
        // winMatch waits for screen 11 and subState 0, then sets setsWon[0] to 2 and calls
        // changeStage(5).
        CareerHubTest.winMatch();
        Emulator.await("hub", 22);
        assertEquals(1, Emulator.getInt("stageMatchCount"));
    }
}
