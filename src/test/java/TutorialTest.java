/*
 * Plays the tutorial from the English start. It confirms the intro, performs the first move, and
 * checks that the praise and the next hint follow in order. It then jumps to the last guided step
 * through reflection and checks that the taunt leads to sparring and that the left soft key opens
 * the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TutorialTest {

    @Test
    public void hintsFollowInOrderThenSparringUntilTheMenu() throws Exception {
        final Phone phone = Phone.english();
        phone.press(Phone.FIRE);
        phone.waitFor("the tutorial intro", 3000, () -> phone.overlay() == 20);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(GameScreen.class, 21);
        final GameScreen game = (GameScreen) phone.screen();
        phone.waitFor("the first move", 8000, () -> hint() == 87);
        phone.approach(70);
        phone.press('5');
        phone.waitFor("the praise", 3000, () -> hint() == 106);
        phone.waitFor("the second move", 8000, () -> hint() == 89);
        assertEquals(2, game.tutorialStep);

        // on to the last guided move: the taunt, then sparring
        game.tutorialStep = 15;
        // Setting tutorialStep and hintPhase directly skips the guided moves in between; only then
        // does hint 102 come up.
        Phone.set(game, "hintPhase", Integer.valueOf(3));
        phone.waitFor("the taunt", 3000, () -> hint() == 102);
        phone.press('*');
        phone.waitFor("sparring", 3000, () -> hint() == 103);
        assertEquals(16, game.tutorialStep);
        phone.paint();
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the main menu", 3000, () -> phone.overlay() == 1);
    }

    /**
     * Reads currentHint through Phone.get with the GameScreen class rather than an instance.
     */
    private static int hint() throws Exception {
        return ((Integer) Phone.get(GameScreen.class, "currentHint")).intValue();
    }
}
