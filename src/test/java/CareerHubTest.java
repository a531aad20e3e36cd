import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A saved career resumed from the main menu into the hub (22): rest in the room (23), the shop
 * (26) before and after a career match's money, the travel to the next stage (25, 44), and the
 * final reward's credits (37) and "play again?" (19). Matches are ended through the match state
 * (a side given two sets) instead of being played. The methods run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerHubTest {

    @BeforeClass
    public static void resumeCareer() throws Exception {
        Emulator.startToMenu();
        // A career past the hub lesson, saved after its first match of stage 0.
        Emulator.set("tutorialStep", 29);
        Emulator.set("careerMatchIndex", 1);
        Emulator.set("moneyAwardCount", 2); // the next award is large enough for the cheapest gear
        Emulator.set("playerName", "ANNA"); // the names the look page needs to confirm
        Emulator.set("codeField", "BEN");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        hub();
    }

    @AfterClass
    public static void tearDown() {
        Emulator.stop();
    }

    /** The hub ignores its keys for a moment after it is loaded. */
    static void hub() {
        Emulator.await("hub", 22);
        until("hub input", () -> Emulator.getInt("cooldown") == 0);
    }

    static void until(String what, java.util.function.BooleanSupplier c) {
        assertTrue(what, Emulator.waitUntil(c, 20000));
    }

    /** Once the career match runs, gives the player's side two sets, which ends the match. */
    static void winMatch() throws Exception {
        Emulator.await("match", 11);
        until("match under way", () -> Emulator.getInt("subState") == 0);
        ((int[]) Emulator.get("setsWon"))[0] = 2;
        Emulator.call("changeStage", 5);
    }

    static void restInRoom() {
        Emulator.press(Emulator.FIRE); // room row: opens the submenu, or enters the page
        Emulator.await("room", 23);
        Emulator.await("hub", 22);
    }

    @Test
    public void a_restOncePerStage() {
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT); // page 3, rest
        assertEquals(3, Emulator.getInt("roomPage"));
        restInRoom();
        assertEquals(75, Emulator.getInt("careerEnergy"));
        restInRoom();
        assertEquals("no second rest in a stage", 75, Emulator.getInt("careerEnergy"));
        Emulator.press(Emulator.SOFT_RIGHT); // closes the submenu
    }

    /** Room page 2, the look: the second choice one step on, confirmed, back on the hub's room row. */
    static void changeLook() {
        Emulator.press(Emulator.FIRE); // opens the room submenu
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.await("look page", 23);
        Emulator.press(Emulator.DOWN);
        until("second choice", () -> Emulator.getInt("cursorIndex") == 3);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        hub();
        Emulator.press(Emulator.SOFT_RIGHT); // closes the submenu
    }

    @Test
    public void b_lookBonusOncePerStage() {
        int progress = Emulator.getInt("careerEnergy");
        changeLook();
        assertEquals(progress + 5, Emulator.getInt("careerEnergy"));
        changeLook();
        assertEquals("no second look bonus in a stage", progress + 5, Emulator.getInt("careerEnergy"));
    }

    static void openGearItem() {
        Emulator.press(Emulator.RIGHT); // shop row
        Emulator.press(Emulator.FIRE);
        Emulator.await("shop", 26);
        Emulator.press(Emulator.LEFT); // category 3, gear
        Emulator.press(Emulator.FIRE);
        until("first gear item", () -> Emulator.getInt("subState") == 1 && Emulator.getInt("shopCursor") == 0);
        Emulator.press(Emulator.FIRE);
        until("price checked", () -> Emulator.getInt("subState") == 2);
        Emulator.press(Emulator.FIRE);
        Emulator.sleep(300);
    }

    @Test
    public void b_purchaseRefusedWithoutMoney() {
        assertEquals(0, Emulator.getInt("money"));
        openGearItem();
        assertFalse(((boolean[]) Emulator.get("gearOwned"))[0]);
        assertEquals(2, Emulator.getInt("subState"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await("hub", 22);
    }

    @Test
    public void c_matchMoneyBuysGear() throws Exception {
        Emulator.press(Emulator.RIGHT); // next-match row
        Emulator.press(Emulator.FIRE);
        winMatch();
        Emulator.await("reward", 24);
        assertEquals("album entry and money", 0, Emulator.getInt("rewardType"));
        int money = Emulator.getInt("money");
        assertTrue("money " + money, money >= 50);
        Emulator.press(Emulator.FIRE);
        hub(); // on the room row again, the shop is next
        openGearItem();
        until("bought", () -> ((boolean[]) Emulator.get("gearOwned"))[0]);
        assertEquals(money - 50, Emulator.getInt("money"));
        assertEquals("worn on the head", 0, Emulator.getInt("wornHeadGear"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await("hub", 22);
    }

    @Test
    public void d_travelToNextStage() {
        Emulator.press(Emulator.SOFT_RIGHT); // stage target met: next-stage message
        Emulator.await("message", 25);
        Emulator.press(Emulator.FIRE);
        Emulator.await("map", 44);
        hub();
        assertEquals(1, Emulator.getInt("careerStage"));
        assertEquals(0, Emulator.getInt("stageMatchCount"));
        assertFalse("rest allowed again", (Boolean) Emulator.get("energyRestored"));
        int progress = Emulator.getInt("careerEnergy");
        changeLook();
        assertEquals("look bonus again in the new stage", progress + 5, Emulator.getInt("careerEnergy"));
    }

    @Test
    public void e_finalRewardCreditsThenPlayAgain() throws Exception {
        Emulator.set("careerMatchIndex", 51); // the next match gives the final reward
        Emulator.press(Emulator.LEFT); // next-match row
        Emulator.press(Emulator.FIRE);
        winMatch();
        Emulator.await("final reward", 24);
        assertEquals(7, Emulator.getInt("rewardType"));
        Emulator.press(Emulator.FIRE);
        Emulator.await("credits", 37);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await("play again?", 19);
        Emulator.press(Emulator.FIRE);
        Emulator.await("new career", 15);
    }
}
