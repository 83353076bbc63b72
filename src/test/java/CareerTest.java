/*
 * Plays a whole career through the phone's keys in one test: creating a boxer with 135 points,
 * choosing and winning a fight, training, the ranking, a restart that must keep everything, a
 * loss, a title fight that moves the boxer up a division, and retiring back to a fresh creation.
 * Each step is pinned by the screen class and state number it waits for. Private fields are read
 * and written by name through Phone.get and Phone.set, so renaming them breaks this test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {

    @Test
    public void createFightWinTrainRankRestartLoseMoveUpAndRetire() throws Exception {
        Phone phone = Phone.english();
        phone.menu();
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.FIRE);
        // Overlay 10 must show before the left soft key opens the creation screen in state 16.
        waitOverlay(phone, 10);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(StatUpgradeScreen.class, 16);
        StatUpgradeScreen career = (StatUpgradeScreen) phone.screen();

        // 135 points: three by hand on health, then all spread at once
        step(phone, Phone.RIGHT, 3);
        // Three RIGHT presses must leave 132 of the 135 points and the first ability at 30.
        assertEquals(132, Phone.get(career, "pointsLeft"));
        assertEquals(30, ((int[]) Phone.get(career, "statValues"))[0]);
        // The right soft key spreads every point left at once, after which the same key reads
        // Play.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.get(career, "pointsLeft"));
        assertEquals("Play", phone.rightLabel());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(StatUpgradeScreen.class, 17);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(StatUpgradeScreen.class, 13);
        // The finished boxer has health and stamina 270 and the other three abilities 27, and
        // starts at rank 21.
        assertArrayEquals(new int[] {270, 270, 27, 27, 27}, phone.canvas.attributeStats);
        assertEquals(21, phone.canvas.careerRank);

        // an opponent from the three above, the fight, the win
        phone.press(Phone.FIRE);
        phone.waitForScreen(StatUpgradeScreen.class, 23);
        // From rank 21 the choices are 19, 18 and 17; one RIGHT picks 18, whose name the fight
        // must then show.
        assertArrayEquals(new int[] {19, 18, 17}, (int[]) Phone.get(career, "opponentChoices"));
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.waitForScreen(StatUpgradeScreen.class, 13);
        assertEquals(110, ((int[]) Phone.get(career, "itemIds"))[0]);
        phone.press(Phone.FIRE);
        phone.waitForScreen(GameScreen.class, 2);
        assertEquals(GameData.boxerNames[18][1], phone.opponent().label);
        knockOut(phone);
        assertEquals(1, phone.canvas.careerWins);
        assertEquals(1, phone.canvas.wonByKnockout);
        // A knockout win must lift the rank from 21 to 19 and pay 1000.
        assertEquals(19, phone.canvas.careerRank);
        assertEquals(1000, phone.canvas.careerMoney);
        phone.press(Phone.FIRE);
        phone.waitForScreen(GameScreen.class, 11);
        phone.press(Phone.FIRE);

        // ten points to train
        phone.waitForScreen(StatUpgradeScreen.class, 44);
        career = (StatUpgradeScreen) phone.screen();
        // Ten steps spend the ten training points, taking health from 270 to 370.
        step(phone, Phone.RIGHT, 10);
        assertEquals(0, Phone.get(career, "pointsLeft"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(StatUpgradeScreen.class, 13);
        assertEquals(370, phone.canvas.attributeStats[0]);
        assertEquals(114, ((int[]) Phone.get(career, "itemIds"))[0]);

        // the ranking
        phone.press(Phone.DOWN, 4);
        phone.press(Phone.FIRE);
        phone.waitForScreen(StatUpgradeScreen.class, 45);
        phone.paint();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(StatUpgradeScreen.class, 13);

        // all kept after a restart
        phone.stop();
        // A new Phone after stop must find the saved career: wins, rank, money, trained health and
        // the default name.
        phone = Phone.english();
        phone.press(Phone.FIRE);
        phone.waitForScreen(StatUpgradeScreen.class, 13);
        assertEquals(1, phone.canvas.careerWins);
        assertEquals(19, phone.canvas.careerRank);
        assertEquals(1000, phone.canvas.careerMoney);
        assertEquals(370, phone.canvas.attributeStats[0]);
        assertEquals(Phone.get(phone.canvas, "defaultBoxerName"), phone.canvas.boxerName);

        // a loss costs a place
        phone.press(Phone.FIRE);
        phone.waitForScreen(StatUpgradeScreen.class, 23);
        phone.press(Phone.FIRE);
        phone.waitForScreen(StatUpgradeScreen.class, 13);
        phone.press(Phone.FIRE);
        phone.waitForScreen(GameScreen.class, 2);
        // Losing on fouls must count one loss and cost one place, rank 19 to 20.
        ExhibitionTest.foulOut(phone, (GameScreen) phone.screen());
        assertEquals(1, phone.canvas.careerLosses);
        assertEquals(20, phone.canvas.careerRank);
        phone.press(Phone.FIRE);
        phone.waitForScreen(GameScreen.class, 11);
        phone.press(Phone.FIRE);
        phone.waitForScreen(StatUpgradeScreen.class, 13);

        // the top of the division: the title fight, the championship, the next division
        phone.canvas.careerRank = 16;
        phone.press(Phone.FIRE);
        phone.waitForScreen(StatUpgradeScreen.class, 23);
        career = (StatUpgradeScreen) phone.screen();
        assertArrayEquals(new int[] {14}, (int[]) Phone.get(career, "opponentChoices"));
        phone.press(Phone.FIRE);
        phone.waitForScreen(StatUpgradeScreen.class, 13);
        phone.press(Phone.FIRE);
        phone.waitForScreen(GameScreen.class, 2);
        knockOut(phone);
        // After the knockout, each FIRE must bring states 12, 19 and 20 in turn, and each is
        // painted once.
        for (int state : new int[] {12, 19, 20}) {
            phone.press(Phone.FIRE);
            phone.waitForScreen(GameScreen.class, state);
            phone.paint();
        }
        // 3.6 s pass before FIRE leads to training; by then the boxer must be in division 1 at
        // rank 15.
        Thread.sleep(3600);
        phone.press(Phone.FIRE);
        phone.waitForScreen(StatUpgradeScreen.class, 44);
        assertEquals(1, phone.canvas.careerDivision);
        assertEquals(15, phone.canvas.careerRank);

        // retire, and start again
        phone.press(Phone.LEFT_SOFT);
        // Retiring passes overlay 1 and, on the right soft key, overlay 0; a rebuilt boxer's new
        // creation screen must offer 135 points again.
        waitOverlay(phone, 1);
        phone.press(Phone.RIGHT_SOFT);
        waitOverlay(phone, 0);
        step(phone, Phone.RIGHT, 10);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(StatUpgradeScreen.class, 13);
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.FIRE);
        phone.waitForScreen(StatUpgradeScreen.class, 20);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(StatUpgradeScreen.class, 16);
        assertEquals(135, Phone.get(phone.screen(), "pointsLeft"));
    }

    private static void waitOverlay(final Phone phone, final int overlay) throws Exception {
        // Waits up to three seconds for the canvas to show the given overlay.
        phone.waitFor("overlay " + overlay, 3000, () -> phone.overlay() == overlay);
    }

    // presses a key to change an ability, after the screen's pause between two changes
    private static void step(Phone phone, int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            phone.press(key);
            // The 120 ms wait lets the screen's pause run out, so each press counts.
            Thread.sleep(120);
        }
    }

    // the opponent, out of health and unable to get up, is counted out
    static void knockOut(final Phone phone) throws Exception {
        final GameScreen game = (GameScreen) phone.screen();
        final RacePlayer him = phone.opponent();
        phone.passive();
        // The damage taken is set to half of Integer.MAX_VALUE: huge, so he stays down, yet with
        // room to grow.
        Phone.set(him, "totalDamage", Integer.valueOf(Integer.MAX_VALUE / 2));
        phone.approach(64);
        phone.press('8');
        // After '8', health is cut to 1 << 16 before '5', which must leave him dazed; '7' then
        // must start the count, state 4.
        Phone.set(him, "health", Integer.valueOf(1 << 16));
        phone.press('5');
        phone.waitFor("him dazed", 3000, () -> him.dazed);
        phone.press('7');
        phone.waitFor("the count", 3000, () -> game.state == 4);
        // The count gets up to 13 seconds to reach state 10. The bout must then be a career one
        // with no bout scheduled.
        phone.waitFor("the knockout", 13000, () -> game.state == 10);
        assertTrue(phone.canvas.isCareerMode());
        assertFalse(phone.canvas.boutScheduled);
    }
}
