/*
 * Fights exhibitions and checks the rules of a fight: guards and stamina, being dazed, knocked
 * down and counted out, getting up by steering, rounds scored on damage, and pausing. Each test
 * starts a fresh phone and usually makes the computer's boxer passive. It then forces a situation
 * by setting private fields such as health, totalDamage, roundIndex or timeLeft with Phone.set,
 * and waits on states and actions with Phone.waitFor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class FightTest {

    // a punch lands on the other height than the guard, is blocked by the matching
    // one, and costs stamina even when it misses
    @Test
    public void guardsBlockOrLetThroughAndPunchesCostStamina() throws Exception {
        final Phone phone = Phone.english();
        // exhibition presses RIGHT 0 times for the first boxer and (9 + 9) % 10 = 8 times for the
        // second.
        phone.exhibition(0, 9);
        phone.passive();
        final RacePlayer me = phone.player();
        final RacePlayer him = phone.opponent();
        assertTrue(him.guardHigh);

        // Read before a jab thrown out of reach, so a lower limit afterwards shows that a miss
        // costs stamina.
        int stamina = me.getStaminaLimit();
        phone.press('5');
        phone.waitFor("the jab thrown", 3000, () -> me.action == 0);
        assertTrue(me.getStaminaLimit() < stamina);
        // Only the second column counts the missed jab; the first stays 0 until a punch lands, as
        // stat (3, 0) does below.
        assertEquals(1, me.getStat(0, 1));
        assertEquals(0, me.getStat(0, 0));

        phone.approach(64);
        phone.press('5');
        // Both guards are high here, so the jab is blocked and deals no damage.
        phone.waitFor("the block", 3000, () -> him.action == 14);
        phone.waitFor("the jab thrown", 3000, () -> me.action == 0);
        assertEquals(0, him.damageTaken);

        // '8' drops the player's guard low, so the next '5' goes in under the opponent's high
        // guard.
        phone.press('8');
        phone.waitFor("the low guard", 3000, () -> !me.guardHigh);
        phone.press('5');
        phone.waitFor("the hit", 3000, () -> him.action == 5);
        assertTrue(him.damageTaken > 0);
        assertEquals(1, me.getStat(3, 0));
        // currentTrack is static, so it is read through the class; after the landed hit it is 1.
        assertEquals(Byte.valueOf((byte) 1), Phone.get(BoxingCanvas.class, "currentTrack"));
    }

    // out of health a boxer is dazed, and a knockdown punch sends him down; he gets up
    // by chance, unless it is too small, and is counted out
    @Test
    public void dazedBoxerGoesDownGetsUpAndIsCountedOut() throws Exception {
        final Phone phone = Phone.english();
        final GameScreen game = phone.exhibition(0, 9);
        phone.passive();
        final RacePlayer him = phone.opponent();
        phone.approach(64);
        phone.press('8');
        knockDown(phone, him);
        assertEquals(1, him.knockdowns);
        phone.waitForScreen(GameScreen.class, 4);
        // Up to ten seconds, since getting up is left to chance.
        phone.waitFor("him up again", 10000, () -> game.state == 2);

        // A damage total this large makes his chance to get up too small, so the next knockdown
        // runs to the end of the count.
        Phone.set(him, "totalDamage", Integer.valueOf(Integer.MAX_VALUE / 2));
        phone.approach(64);
        knockDown(phone, him);
        phone.waitForScreen(GameScreen.class, 4);
        // Thirteen seconds cover the whole count before the fight ends at state 10.
        phone.waitFor("the count", 13000, () -> game.state == 10);
        assertSame(phone.player(), Phone.get(game, "winner"));
        assertSame(him, Phone.get(game, "downedBoxer"));
        phone.paint();
    }

    private static void knockDown(final Phone phone, final RacePlayer him) throws Exception {
        // 1 << 16 = 65536, low enough that the jab after it leaves him dazed.
        Phone.set(him, "health", Integer.valueOf(1 << 16));
        // Waits for the opponent's action to be 0 before punching, so the jab meets him in it.
        phone.waitFor("the boxers at hand", 3000, () -> him.action == 0);
        phone.press('5');
        phone.waitFor("him dazed", 3000, () -> him.dazed);
        // '7' throws the punch that takes the dazed boxer down, his action becoming 10.
        phone.press('7');
        phone.waitFor("him down", 3000, () -> him.action == 10);
    }

    // the player knocked down gets up by steering the cross to the target
    @Test
    public void knockedDownPlayerGetsUpByTheCross() throws Exception {
        final Phone phone = Phone.english();
        // The choices are reversed, so the player is boxer 9; the opponent's chances are raised to
        // 100 so that he attacks.
        final GameScreen game = phone.exhibition(9, 0);
        final RacePlayer me = phone.player();
        String[] chances = {"actChance", "powerPunchChance", "readChance"};
        for (String chance : chances) {
            Phone.set(phone.opponent(), chance, Integer.valueOf(100));
        }
        // Each pass zeroes the player's health and walks him into the opponent for 150 ms, up to
        // 200 times, until the fight leaves state 2.
        for (int i = 0; i < 200 && game.state == 2; i++) {
            Phone.set(me, "health", Integer.valueOf(0));
            phone.hold(Phone.RIGHT, 150);
        }
        phone.waitForScreen(GameScreen.class, 4);
        assertEquals(10, me.action);
        // steer presses the arrow for the larger offset from the target's centre; an offset of
        // (12, -3), for example, presses RIGHT.
        phone.steer(game);
        // State 5 may come between the steering and the fight, so either one is accepted before
        // waiting for state 2.
        phone.waitFor("the player up again", 3000, () -> game.state == 5 || game.state == 2);
        phone.waitFor("the fight again", 3000, () -> game.state == 2);
        assertFalse(me.action == 10);
    }

    // at the end of the last round the rounds won decide: the one who took less
    // damage wins a round
    @Test
    public void roundsScoredOnDamageTakenDecideTheFight() throws Exception {
        final Phone phone = Phone.english();
        final GameScreen game = phone.exhibition(0, 9);
        phone.passive();
        final RacePlayer him = phone.opponent();
        // Round index 5 with two rounds already won makes this the last round, so the decision
        // follows once the clock is set to zero.
        Phone.set(game, "roundIndex", Byte.valueOf((byte) 5));
        Phone.set(game, "winCount", Byte.valueOf((byte) 2));
        phone.approach(64);
        phone.press('8');
        phone.press('5');
        phone.waitFor("the hit", 3000, () -> him.damageTaken > 0);
        // A zero timeLeft ends the round without waiting for its time to run out.
        Phone.set(game, "timeLeft", Long.valueOf(0));
        phone.waitForScreen(GameScreen.class, 6);
        phone.waitForScreen(GameScreen.class, 10);
        // The passive opponent took the damage and the player none, so the player wins the round
        // and winCount goes from 2 to 3.
        assertEquals(3, ((Byte) Phone.get(game, "winCount")).intValue());
        assertSame(phone.player(), Phone.get(game, "winner"));
        assertNull(Phone.get(game, "downedBoxer"));
    }

    // Menu pauses the fight, Continue goes on; the phone pausing the application
    // opens the menu too
    @Test
    public void pauseMenuAndApplicationPause() throws Exception {
        final Phone phone = Phone.english();
        final GameScreen game = phone.exhibition(0, 9);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the menu", 3000, () -> phone.overlay() == 1);
        // Read while the menu is open; half a second later it must be unchanged, so the clock
        // stands still during the pause.
        long time = (Long) Phone.get(game, "timeLeft");
        Thread.sleep(500);
        assertEquals(time, Phone.get(game, "timeLeft"));
        phone.press(Phone.FIRE);
        phone.waitFor("the fight again", 3000, () -> phone.overlay() == 0);
        phone.waitFor("the clock running", 3000, () -> (Long) Phone.get(game, "timeLeft") < time);

        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Called as the phone would; it must stop the canvas and open the menu at once, since the
        // asserts follow without waiting for a frame.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue(phone.canvas.stopped);
        assertEquals(1, phone.overlay());
        Thread.sleep(300);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertFalse(phone.canvas.stopped);
        phone.waitFor("the menu", 3000, () -> phone.overlay() == 1);
        assertEquals(2, game.state);
        phone.press(Phone.FIRE);
        phone.waitFor("the fight again", 3000, () -> phone.overlay() == 0);
        // A new reference value is taken, because the clock ran between the first resume and this
        // one.
        final long paused = (Long) Phone.get(game, "timeLeft");
        phone.waitFor("the clock running again", 3000, () -> (Long) Phone.get(game, "timeLeft") < paused);
    }
}
