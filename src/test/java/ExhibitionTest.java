/*
 * Plays an exhibition from the choice of boxers to its end and checks the choices, the boxers'
 * labels, a loss by fouls, the screens after the fight and the rematch question. Both fights are
 * lost through foulOut on the GameScreen that exhibition returned. Yes starts the fight again
 * against the same opponent, and No leads to StatUpgradeScreen state 7, the state in which
 * exhibition picks the first boxer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ExhibitionTest {

    @Test
    public void chooseBoxersFightResultStatisticsAndPlayAgainOrNot() throws Exception {
        final Phone phone = Phone.english();
        // exhibition presses RIGHT once for the first boxer but only (3 + 9) % 10 = 2 times for
        // the second, yet rightChoice is 3, as the asserts below check.
        GameScreen game = phone.exhibition(1, 3);
        assertEquals(1, phone.canvas.leftChoice);
        assertEquals(3, phone.canvas.rightChoice);
        assertEquals(GameData.boxerNames[1][1], phone.player().label);
        assertEquals(GameData.boxerNames[3][1], phone.opponent().label);

        foulOut(phone, game);
        // assertSame checks identity, so the disqualified boxer must be the very RacePlayer the
        // screen holds as its player.
        assertSame(phone.player(), Phone.get(game, "disqualifiedBoxer"));
        // Draws into an off-screen image so that an exception thrown while drawing the result
        // fails the test.
        phone.paint();
        phone.press(Phone.FIRE);
        phone.waitForScreen(GameScreen.class, 11);
        phone.paint();
        phone.press(Phone.FIRE);
        phone.waitForScreen(GameScreen.class, 23);
        assertEquals("Yes", phone.leftLabel());
        assertEquals("No", phone.rightLabel());

        // Left soft answers Yes, and the fight starts again at state 2.
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(GameScreen.class, 2);
        assertEquals(GameData.boxerNames[3][1], phone.opponent().label);
        foulOut(phone, game);
        phone.press(Phone.FIRE);
        phone.waitForScreen(GameScreen.class, 11);
        phone.press(Phone.FIRE);
        phone.waitForScreen(GameScreen.class, 23);
        // Right soft answers No.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(StatUpgradeScreen.class, 7);
    }

    // three landed fouls: the player is disqualified
    static void foulOut(final Phone phone, final GameScreen game) throws Exception {
        phone.passive();
        // At most 60 tries, stopping early once the game reaches state 10; if it never does, the
        // waitForScreen below fails after its 15 seconds.
        for (int i = 0; i < 60 && game.state != 10; i++) {
            phone.approach(64);
            phone.press('#');
            // Each foul must end, with the player's action leaving 1, before the next approach and
            // press.
            phone.waitFor("the foul thrown", 3000, () -> phone.player().action != 1);
        }
        phone.waitForScreen(GameScreen.class, 10);
    }
}
