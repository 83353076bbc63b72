/*
 * Simulates one boxer, one step at a time. Intent bits in flags come from handleKeys, from the
 * decision logic in tickDecision or from the tutorial script in runTutorialStep. advance then runs
 * tickState to turn those bits into actions, steps the current action's state machine, regenerates
 * the meters and ticks the sprites. Each instance holds its rival and reads and writes the rival's
 * fields directly, so hits, clinches and knockdowns are settled by one side changing both. run
 * must execute before anything touches animation, because it loads stats, creates both sprites and
 * derives the meter floors and AI timing.
 */
import javax.microedition.lcdui.Graphics;

// One competitor in a match: position, health and stamina meters, the action state machine
// and the CPU decision logic. Values are 16.16 fixed point unless noted.
public final class RacePlayer implements Runnable {

    /**
     * Multiplies two 16.16 values through a long so the product can't overflow before the shift;
     * for example 0x18000 (1.5) times 0x20000 (2.0) gives 0x30000 (3.0).
     */
    private static final int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 16); // 16.16 fixed-point multiply
    }

    /**
     * Shifts the numerator left in a long before dividing, so the quotient keeps 16 fractional
     * bits; 1<<16 over 4<<16 gives 0x4000 (0.25).
     */
    private static final int divFixed(final int n, final int d) {
        return (int) (((long) n << 16) / d);
    }

    /**
     * Fractions of a punch's stamina price that spendStamina takes from current stamina: a miss
     * costs the full price (65536, 1.0), a blocked punch 0.75 and a landed one 0.5.
     */
    private static final int missCost = divFixed(100 << 16, 100 << 16);
    private static final int blockCost = divFixed(75 << 16, 100 << 16);
    private static final int landedCost = divFixed(50 << 16, 100 << 16);
    /**
     * Fractions of the same price taken from staminaLimit instead; 5 percent comes out as 3276 raw
     * because divFixed truncates 5 × 65536 / 100 = 3276.8, and the other two are 1966 and 655.
     */
    private static final int missLimitCost = divFixed(5 << 16, 100 << 16);
    private static final int blockLimitCost = divFixed(3 << 16, 100 << 16);
    private static final int landedLimitCost = divFixed(1 << 16, 100 << 16);
    /**
     * Share of each landed blow that also lowers healthLimit: 13107 raw, about 0.2, so 30 damage
     * costs about 6 points of the limit.
     */
    private static final int healthLimitLoss = divFixed((20 << 16), (100 << 16));

    /**
     * Both use 99 for none; action is the state key that applyAction sets and advance switches on,
     * and punch is the row of GameData.punchTable being thrown.
     */
    public int action, punch;
    /**
     * Set once the current punch makes contact, so checkContact runs at most once per punch and
     * the end of the punch can tell a miss, which costs stamina, from a hit.
     */
    private boolean connected;
    /**
     * Position 0 to 3 in the four-punch combo chain; nextComboPunch advances it and wraps, and
     * resetCombo returns it to 0.
     */
    private int comboStep;
    /**
     * Time of the last combo punch; checkComboTimeout restarts the chain when 1500 ms pass without
     * another.
     */
    private long lastPunchMs;
    /**
     * Buffers a combo press that arrived while a chainable punch was still playing; tickState
     * turns it into a queued move 0 once the punch ends.
     */
    private boolean comboPending;
    // flags: 0x01 throw the queued move, 0x02 step in, 0x04 step back, 0x08 guard high, 0x10 guard low, 0x20 clinch, 0x40 taunt
    private int flags;
    /**
     * While true, tickState returns at once, so keys and AI flags have no effect; it starts true
     * and is cleared from outside this class.
     */
    public boolean inputLocked;
    /**
     * Move index handed to pickPunch: 0 is a combo punch, 1 to 4 the power punches, 5 the
     * guard-dependent pair, and 99 means nothing is queued.
     */
    private int queuedMove;
    /**
     * health is capped by healthLimit, which drops with each hit but never below minHealthLimit, a
     * third of fullHealth.
     */
    private int health, healthLimit, fullHealth, minHealthLimit;
    /**
     * fullStaminaInverse holds 1/fullStamina in 16.16, so getStaminaRatio can multiply instead of
     * divide.
     */
    private int stamina, staminaLimit, fullStamina, minStaminaLimit, fullStaminaInverse;
    /**
     * speed and resistance are whole base-stat values (indexes 3 and 4), not 16.16.
     */
    private int speed, resistance;
    public String label;
    /**
     * Percent chances, each compared with a roll in passesChance, that steer the CPU: acting at
     * all, choosing power punches, reading the rival, guarding, stepping back and clinching.
     */
    private int actChance, powerPunchChance, readChance, guardChance, stepBackChance, clinchChance;
    /**
     * thinkDelay is the time in ms between CPU decisions, and thinkTime the time gathered towards
     * the next one; adjustTiming subtracts from thinkTime instead of zeroing it.
     */
    private int thinkDelay, thinkTime;
    private int speedFactor;
    /**
     * toughness scales the get-up delay; knockdownWeight is toughness divided by 2.5, so each
     * knockdown in a round counts 0.4 in computeGetUpDifficulty.
     */
    private int toughness, knockdownWeight;
    private int[] baseStats;
    /**
     * Start of the hold (action 18), taken from the wall clock rather than from actionTime.
     */
    private long clinchStartMs;
    /**
     * Remaining ms of stamina refill; while above zero, advance pins stamina to staminaLimit and
     * spendStamina charges nothing.
     */
    private int refillTime;
    public boolean dazed;
    /**
     * Time in ms spent dazed; checkDazeExpiry ends the daze at 8000.
     */
    private long dazedTime;
    /**
     * Records that a clinch cleared a daze, so the refill is paid when the clinch is released
     * rather than at once.
     */
    private boolean refillAfterClinch;
    private int targetPos;
    /**
     * Request from outside to rise from the floor; the CPU sets it for itself in advance once its
     * get-up delay has passed.
     */
    public boolean getUpRequested;
    public boolean guardHigh;
    /**
     * Counts thrown punches so the rival's AI can react once per punch by comparing this count
     * with its own seenPunchCount.
     */
    public int punchCount;
    private int seenPunchCount;
    /**
     * Last punch for which the CPU continued a combo, so the same punch isn't answered twice.
     */
    private int lastComboPunch;
    /**
     * Freezes both competitors in advance until the screen's effect is reported as playing.
     */
    public boolean impactPending;
    private BoxingCanvas host;
    /**
     * Rows are the punch groups filled by recordStat; column 0 counts landed punches and column 1
     * thrown ones.
     */
    public int[][] stats;
    /**
     * animation is the body sprite; overlay is a second sprite that is only queued and drawn in
     * clinch states.
     */
    public ScrollArrow animation;
    private ScrollArrow overlay;
    public RacePlayer rival;
    public Screen screen;
    /**
     * knockdowns counts the whole fight; roundKnockdowns counts only the current round and feeds
     * the get-up delay.
     */
    public byte knockdowns;
    private byte roundKnockdowns;
    /**
     * position is 16.16 and kept within minPos..maxPos; facing is a 16.16 sign set by setFacing
     * that turns forward into a screen direction in moveBy.
     */
    public int position, facing;
    public int minPos, maxPos;
    /**
     * damageTaken is per round, cleared in resetForRound, while totalDamage is per fight; neither
     * grows in tutorial mode.
     */
    public int damageTaken;
    public long actionTime;
    // true for the player, false for the opponent
    public boolean isPlayer;
    /**
     * Connected foul punches; the third one disqualifies.
     */
    private int fouls;
    public boolean disqualified, stepDone;
    /**
     * countdown is the tutorial pause in ms, after which stepDone is raised; boxerIndex is the
     * table row picked in run.
     */
    public int countdown, boxerIndex;
    private int totalDamage;

    /**
     * Starts with no action, no punch and input locked; animation and overlay stay null until run,
     * so applyAction and advance must not be called before it.
     */
    public RacePlayer(final int minPos, final int maxPos, final BoxingCanvas host) {
        this.minPos = minPos;
        this.maxPos = maxPos;
        this.host = host;
        this.action = 99;
        this.guardHigh = false;
        this.punch = 99;
        this.connected = false;
        this.inputLocked = true;
        this.queuedMove = 99;

        resetCombo();
        this.lastPunchMs = System.currentTimeMillis();
        this.actionTime = 0L;
        this.knockdowns = 0;
        this.roundKnockdowns = 0;
        this.isPlayer = true;
        // All six AI chances start at 50; run replaces them from GameData.chanceTable unless this
        // is a career-mode player.
        this.actChance = (this.powerPunchChance = (this.readChance = (this.guardChance = (this.stepBackChance = (this.clinchChance = 50)))));
        // Six punch groups, each with landed and thrown counts, matching the rows recordStat
        // writes.
        this.stats = new int[6][2];
        this.baseStats = new int[GameData.baseStatTable[0].length];
        for (int i = 0; i < this.stats.length; i++) {
            for (int j = 0; j < this.stats[0].length; j++) this.stats[i][j] = 0;
        }
        this.clinchStartMs = 0;
        this.fouls = 0;
        this.disqualified = false;
        this.refillAfterClinch = false;
        this.countdown = (this.flags = 0);
        this.refillTime = 0;
        this.dazed = false;
        this.getUpRequested = false;
        this.punchCount = 0;
        this.seenPunchCount = (this.lastComboPunch = 0);
        this.stepDone = false;

        this.impactPending = false;
    }

    /**
     * Stores the value in 16.16 so that moveBy can multiply by it: 1 keeps forward as rising
     * position and -1 reverses it.
     */
    public final void setFacing(final int facing) {
        this.facing = facing << 16;
    }

    /**
     * Queues the animation for an action, picked by guard height or by the rival's punch where
     * those matter. It then records the action and zeroes actionTime, so every state's timer
     * counts from its start.
     */
    public final void applyAction(final int actionId) {
        switch (actionId) {
            case 0:
                if (this.guardHigh) this.animation.queue(87, false, true);
                else this.animation.queue(88, false, true);
                break;
            case 1:
                playPunch(this.punch);
                break;
            case 2:
                if (this.guardHigh) this.animation.queue(1, false, true);
                else this.animation.queue(2, false, true);
                break;
            case 3:
                if (this.guardHigh) this.animation.queue(113, false, true);
                else this.animation.queue(114, false, true);
                break;
            case 5:
                // A hit that leaves a boxer who is not yet dazed at zero health or below shakes
                // the screen and sets impactPending, which pauses both boxers; the daze itself is
                // applied in advance when this reaction ends.
                if (this.health <= 0 && !this.dazed) {
                    this.impactPending = true;

                    final GameScreen game = (GameScreen) this.screen;
                    game.startShake(6, 100, 1);
                }
                // Column 14 of the attacker's punch selects the heavy reaction, whose codes 122
                // and 123 also slide this boxer back in advance.
                boolean destroy = GameData.punchTable[this.rival.punch][14] == 1;
                if (this.rival.isHighPunch() && destroy) {
                    this.animation.queue(122, true, false);
                } else if (!this.rival.isHighPunch() && destroy) {
                    this.animation.queue(123, true, false);
                } else if (this.rival.isHighPunch()) {
                    this.animation.queue(57, true, false);
                } else {
                    this.animation.queue(56, true, false);
                }
                break;
            // A knockdown gives a stronger shake than a hit, and both knockdown counters grow.
            case 8:
                this.impactPending = true;
                final GameScreen game = (GameScreen) this.screen;
                game.startShake(12, 50, 1);

                if (this.rival.isHighPunch()) this.animation.queue(95, true, false);
                else this.animation.queue(96, true, false);
                this.knockdowns++;
                this.roundKnockdowns++;
                break;
            case 9:
                this.animation.queue(69, true, false);
                break;
            case 10:
                this.animation.queue(133, true, true);
                break;
            case 11:
                if (this.guardHigh) this.animation.queue(105, true, false);
                else this.animation.queue(107, true, false);
                break;
            case 12:
                if (this.isDrawnBehind()) this.animation.queue(103, true, false);
                else this.animation.queue(104, true, false);
                break;
            case 13:
                if (this.guardHigh) this.animation.queue(106, true, false);
                else this.animation.queue(108, true, false);
                break;
            case 14:
                if (this.guardHigh) this.animation.queue(60, true, false);
                else this.animation.queue(61, true, false);
                break;
            case 15:
                this.overlay.queue(47, true, false);
                this.animation.queue(43, true, false);
                break;
            case 16:
                this.animation.queue(46, true, false);
                break;
            case 17:
                this.overlay.queue(51, true, false);
                this.animation.queue(50, true, false);
                break;
            case 18:
                // The hold is timed from this moment, and advance releases it after 2000 ms.
                this.clinchStartMs = System.currentTimeMillis();
                this.overlay.queue(49, true, true);
                this.animation.queue(48, true, true);
                break;
            case 19:
                this.animation.queue(42, true, true);
                break;
            case 20:
                this.animation.queue(41, true, false);
                break;
            case 21:
                this.overlay.queue(45, true, false);
                this.animation.queue(44, true, false);
                break;
            case 22:
                this.animation.queue(124, true, false);
                break;
            case 24:
                this.animation.queue(133, true, true);
                break;
            case 23:
                this.animation.queue(136, true, false);
                break;
            default:
                break;
        }
        // The id is recorded even when no case matched, as for 4, whose walking animation is
        // queued by moveToTarget instead.
        this.action = actionId;
        this.actionTime = 0L;
    }

    /**
     * One step of delta ms: wait out any pending impact, expire the combo, run the daze timer,
     * apply intent flags through tickState, then run the action's transitions, regeneration,
     * refill and sprite ticks. delta must stay below 32768, because several steps shift (int)
     * delta left by 16.
     */
    public final void advance(final long delta) {
        this.actionTime += delta;
        // While an impact is pending, the boxer waits until GameScreen reports the effect playing;
        // actionTime still grows during the wait.
        if (this.impactPending) {
            final GameScreen game = (GameScreen) this.screen;
            if (!game.isPlayingEffect()) {
                return;
            }
            this.impactPending = false;
        }
        // The rival's pending impact freezes this boxer too, so neither acts during the other's
        // big hit.
        if (this.rival.impactPending) {
            return;
        }
        checkComboTimeout();
        if (this.dazed) {
            this.dazedTime += delta;
            checkDazeExpiry();
        }
        tickState(delta);
        // States that end with their animation fall back to idle (0); the others below have their
        // own exit rules.
        switch (this.action) {
            case 0:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 16:
                if (!this.animation.busy) this.applyAction(0);
                break;
            case 1:
                // When the punch ends, a miss costs stamina and a connected foul counts towards
                // disqualification at three. The punch is then cleared and the boxer pushed out to
                // the minimum spacing before going idle.
                if (!this.animation.busy) {
                    if (!this.connected) spendOnMiss();
                    else if (isFoul())
                        if ((++this.fouls) >= 3) this.disqualified = true;
                    this.punch = 99;
                    this.connected = false;
                    moveBy(0, true);
                    this.applyAction(0);
                } else {
                    // While the punch plays, it moves by its table ranges and keeps checking for
                    // contact until it connects.
                    applyPunchMovement((int) delta);
                    if (!this.connected) {
                        checkContact();
                    }
                }
                break;
            case 2:
                if ((this.flags & 0x02) == 0) this.applyAction(0);
                break;
            case 3:
                if ((this.flags & 0x04) == 0) this.applyAction(0);
                break;
            case 4:
                if (!this.atTarget()) moveToTarget(delta);
                else this.applyAction(0);
                break;
            case 5:
                // When the hit reaction ends at zero health, the boxer becomes dazed. A rival who
                // was dazed recovers about 90 health (12000 ms of regeneration), and the rival
                // gets a 5 s stamina refill with its combo reset. While a heavy reaction plays,
                // the boxer slides back at 4000 raw per ms.
                if (!this.animation.busy) {
                    if (this.health <= 0 && !this.dazed) {
                        this.health = 0;
                        this.dazedTime = 0L;
                        this.dazed = true;
                        if (this.rival.dazed) {
                            this.rival.dazed = false;
                            this.rival.addHealth(12000L);
                        }
                        this.rival.refillTime = 5000;
                        this.rival.resetCombo();
                    }
                    this.applyAction(0);
                } else if (this.animation.code == 122 || this.animation.code == 123) moveBy(-mulFixed(4000, (int) delta << 16), true);
                // same ending check as case 22
                if (!this.animation.busy) {
                    this.refillTime = 5000;
                    this.applyAction(0);
                }
                break;
            case 8:
                // A knockdown animation with code 95 or 96 chains into 134 while the action stays
                // 8; when that animation ends, the boxer is on the floor (10).
                if (!this.animation.busy) {
                    if (this.animation.code == 95 || this.animation.code == 96)
                        this.animation.queue(134, true, false);
                    else this.applyAction(10);
                }
                break;
            case 10:
                if (!this.isPlayer) {
                    // The CPU rises after difficulty × 10200 ms, since 668467200 is 10200 in
                    // 16.16: two knockdowns this round give 0.8 and 8160 ms. A delay of 10000 ms
                    // or more means it never sets the request itself.
                    final int factor = mulFixed(computeGetUpDifficulty(), 668467200) >> 16;
                    if ((this.actionTime >= factor) && (factor < 10000)) this.getUpRequested = true;
                }
                // Rising adds about 150 health (20000 ms of regeneration) and comes up with a high
                // guard.
                if (this.getUpRequested) {
                    this.getUpRequested = false;
                    this.addHealth(20000L);
                    this.guardHigh = true;
                    this.applyAction(9);
                }
                break;
            case 15:
                // A clinch attempt grabs only if the rival is within 80 units when the reach
                // animation ends; otherwise the miss (16) plays.
                if (!this.animation.busy) {
                    if (isCloseToRival()) this.applyAction(17);
                    else this.applyAction(16);
                }
                break;
            case 17:
                // While grabbing, the rival is forced into the held state 19 and dragged along by
                // followRival.
                followRival(delta);
                if (this.rival.action != 19) this.rival.applyAction(19);
                // Completing the grab heals about 112 (15000 ms). A dazed grabber instead loses
                // the daze, heals about 90 and is owed a refill on release.
                if (!this.animation.busy) {
                    if (this.dazed) {
                        this.dazed = false;
                        this.addHealth(12000L);
                        this.refillAfterClinch = true;
                    } else this.addHealth(15000L);
                    this.applyAction(18);
                }
                break;
            case 18:
                followRival(delta);
                // Wall-clock time since action 18 began; at 2000 ms this boxer releases (21) and
                // the rival is pushed off (20).
                final int elapsed = (int) (System.currentTimeMillis() - this.clinchStartMs);
                if (elapsed >= 2000) {
                    this.applyAction(21);
                    this.rival.applyAction(20);
                }
                break;
            case 19:
                followRival(delta);
                break;
            case 20:
            case 21:
                // Both release states slide back at 3000 raw per ms from frame 9 on, then go idle,
                // paying out any refill owed from the clinch.
                if (!this.animation.busy) {
                    if (this.refillAfterClinch) {
                        this.refillTime = 5000;
                        this.refillAfterClinch = false;
                    }
                    this.applyAction(0);
                } else {
                    if (this.animation.value >= 9) {
                        final int step = mulFixed(3000, (int) delta << 16);
                        moveBy(-step, true);
                    }
                }
                break;
            case 22:
                // When the taunt ends, the boxer gets a 5 s stamina refill.
                if (!this.animation.busy) {
                    this.refillTime = 5000;
                    this.applyAction(0);
                }
                break;
            default:
                break;
        }
        // Regeneration is measured in ms of delta: 492 raw health and 4915 raw stamina per ms,
        // about 7.5 and 75 units per second, each capped by its limit.
        if (isRecovering()) {
            addHealth(delta);
            addStamina(delta);
        }
        if (this.refillTime > 0) {
            this.stamina = this.staminaLimit;
            this.refillTime -= delta;
            if (this.refillTime < 0) this.refillTime = 0;
        }
        // A dazed boxer's punch plays at half speed.
        if (this.dazed && this.action == 1) {
            this.animation.tick((int) delta >> 1);
            this.overlay.tick((int) delta >> 1);
        } else {
            // Otherwise the sprites advance by three quarters of delta, plus the stamina ratio
            // times the remaining quarter, rounded: with delta 40 at half stamina, 30 + 5 = 35.
            final int factor = mulFixed(this.getStaminaRatio(), ((int) delta >> 2) << 16);
            final int baseAdvance = (factor + 0x8000) >> 16;
            final int total = ((int) delta >> 2) * 3 + baseAdvance;
            this.animation.tick(total);
            this.overlay.tick(total);
        }
    }

    /**
     * Turns ms of regeneration into health at 492 raw per ms, so 12000 gives 5904000 raw, about 90
     * units; the amount must stay below 32768 for the shift to fit an int.
     */
    private void addHealth(final long amount) {
        this.health += mulFixed(492, (int) amount << 16);
        if (this.health > this.healthLimit) this.health = this.healthLimit;
    }

    /**
     * Same pattern for stamina at 4915 raw per ms, about 0.075 units per ms.
     */
    private void addStamina(final long amount) {
        this.stamina += mulFixed(4915, (int) amount << 16);
        if (this.stamina > this.staminaLimit) this.stamina = this.staminaLimit;
    }

    /**
     * No regeneration while dazed, moving to a target, being hit, knocked down, getting up,
     * floored or without an action.
     */
    private boolean isRecovering() {
        if (this.dazed) return false;
        switch (this.action) {
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 99:
                return false;
            default:
                return true;
        }
    }

    public final boolean isGuardLow() {
        if (!this.guardHigh) return true;
        return false;
    }

    /**
     * code is a punchTable row; the whole-unit gap is compared with that punch's reach from
     * reachOf.
     */
    private boolean isInReach(final int code) {
        final int threshold = reachOf(code);
        final int gap = distanceTo(this.rival);
        if (gap <= threshold) return true;
        return false;
    }

    public final boolean atBounds() {
        if (this.position <= this.minPos) return true;
        if (this.position >= this.maxPos) return true;
        return false;
    }

    public final boolean isDown() {
        // Both the knockdown fall and lying on the floor count as down.
        if ((this.action == 8) || (this.action == 10)) return true;
        return false;
    }

    // moves the boxer; with checkDistance, no closer to the opponent than two units
    private void moveBy(final int delta, final boolean checkDistance) {
        // delta is relative to forward; multiplying by facing turns it into a screen offset.
        final int offset = mulFixed(delta, this.facing);
        this.position += offset;
        int dist = 0;
        // The snap puts the boxer exactly 64 units (two widths of 32) from the rival on its own
        // side: with the rival at 200 and facing +1, a step to 150 is pulled back to 136. The
        // bounds are applied after the snap, so they win over spacing.
        if (checkDistance) {
            dist = this.gapTo(this.rival);
            if (dist < (this.getUnitWidth() << 1)) this.position = this.rival.position - mulFixed(this.facing, (this.getUnitWidth() << 1));
        }
        if (this.position < this.minPos) this.position = this.minPos;
        if (this.position > this.maxPos) this.position = this.maxPos;
    }

    public final int distanceTo(final RacePlayer rival) {
        // Distance in whole units for the AI; a null rival reads as 100 units away.
        if (rival == null) return 100 << 16;
        int dist = (this.position - rival.position) >> 16;
        if (dist >= 0) return dist;
        return -dist;
    }

    public final int gapTo(final RacePlayer other) {
        // The same distance in raw 16.16, for comparison with fixed-point widths and reaches.
        int dist = this.position - other.position;
        if (dist >= 0) return dist;
        return -dist;
    }

    public final int getStamina() {
        return this.stamina >> 16;
    }

    public final int getStaminaLimit() {
        return this.staminaLimit >> 16;
    }

    public final int getFullStamina() {
        return this.fullStamina >> 16;
    }

    public final int getHealth() {
        return this.health >> 16;
    }

    public final int getHealthLimit() {
        return this.healthLimit >> 16;
    }

    public final int getFullHealth() {
        return this.fullHealth >> 16;
    }

    public final int getUnitWidth() {
        // Width of 32 units in 16.16; it is the clinch spacing and, doubled, the minimum spacing
        // in moveBy.
        return 32 << 16;
    }

    public final int getPosition() {
        return this.position >> 16;
    }

    /**
     * type is a stats row. Modes are 0 landed, 1 thrown, 3 missed, 4 percent landed and 5 percent
     * missed; percentages are 0 when nothing was thrown and any other mode gives -1. With 7 of 20
     * landed, modes 4 and 5 give 35 and 65.
     */
    public final int getStat(final int type, final int mode) {
        final int thrown = this.stats[type][1];
        final int landed = this.stats[type][0];
        switch (mode) {
            case 0:
                return landed;
            case 1:
                return thrown;
            case 3:
                return thrown - landed;

            case 4:
                if (thrown == 0) return 0;
                return (landed * 100) / thrown;
            case 5:
                if (thrown == 0) return 0;
                return ((thrown - landed) * 100) / thrown;
        }
        return -1;
    }

    /**
     * dst must be at least 6 by 2.
     */
    public final void copyStats(final int[][] dst) {
        for (int i = 0; i < this.stats.length; i++) {
            for (int j = 0; j < this.stats[0].length; j++) {
                dst[i][j] = this.stats[i][j];
            }
        }
    }

    /**
     * Sets up one side: takes the boxer from the host's left or right choice, loads its base
     * stats, creates both sprites and derives the floors, toughness and AI settings. The derived
     * values read fullHealth and fullStamina, so they must come after loadBaseStats.
     */
    public final void run() {
        if (this.isPlayer) {
            this.boxerIndex = this.host.leftChoice;
        } else {
            this.boxerIndex = this.host.rightChoice;
        }
        if (this.isPlayer) {
            this.screen.canvas.spriteSheet.flipped = false;
            if (this.host.isCareerMode()) {
                this.loadBaseStats(this.host.attributeStats);
                final String name = this.host.boxerName;
                this.setLabel("", name);
            } else {
                this.loadBaseStats(GameData.baseStatTable[this.host.leftChoice]);
                final String t = GameData.boxerNames[this.host.leftChoice][0];
                final String n = GameData.boxerNames[this.host.leftChoice][1];
                this.setLabel(t, n);
            }
        } else {
            // In career divisions 2 and 3 the CPU gets +100 on its first two stats, capped at
            // 1000, and +10 on every other stat, capped at 100.
            if (this.host.isCareerMode() && (this.host.careerDivision == 2 || this.host.careerDivision == 3)) {
                // the computer's boxer is made stronger on a copy of his stats; the table stays as it is
                int[] baseStats = new int[GameData.baseStatTable[0].length];
                System.arraycopy(GameData.baseStatTable[this.host.rightChoice], 0, baseStats, 0, baseStats.length);
                for (int ai = baseStats.length - 1; ai >= 0; ai--) {
                    switch (ai) {
                        case 0:
                        case 1:
                            baseStats[ai] += 100;
                            if (baseStats[ai] > 1000) baseStats[ai] = 1000;
                            break;
                        default:
                            baseStats[ai] += 10;
                            if (baseStats[ai] > 100) baseStats[ai] = 100;
                            break;
                    }
                }
                this.loadBaseStats(baseStats);
            } else {
                this.loadBaseStats(GameData.baseStatTable[this.host.rightChoice]);
            }
            this.host.spriteSheet.flipped = true;
            final String t = GameData.boxerNames[this.host.rightChoice][0];
            final String n = GameData.boxerNames[this.host.rightChoice][1];
            this.setLabel(t, n);
        }
        this.animation = this.screen.canvas.spriteSheet.createSprite();
        this.overlay = this.screen.canvas.spriteSheet.createSprite();
        this.screen.canvas.spriteSheet.flipped = false;
        if (!this.isPlayer) {
            this.animation.instant = true;
            this.overlay.instant = true;
        }
        // The limits never shrink below a third of full: 1200 full health gives a floor of 400.
        this.minStaminaLimit = divFixed(this.fullStamina, 0x30000);
        this.minHealthLimit = divFixed(this.fullHealth, 0x30000);
        this.fullStaminaInverse = divFixed(1 << 16, this.fullStamina);
        // Toughness is fullHealth × 3932 (about 0.06) × resistance, with a floor of 2000 units
        // (131072000 raw); 1000 health and resistance 50 give about 3000, and knockdownWeight
        // about 1200.
        this.toughness = mulFixed(mulFixed(this.fullHealth, 3932), this.resistance << 16);
        if (this.toughness < 131072000) this.toughness = 131072000;
        this.knockdownWeight = divFixed(this.toughness, 163840);
        if (this.host.isCareerMode() && this.isPlayer) {
            this.actChance = (this.powerPunchChance = (this.readChance = (this.guardChance = (this.stepBackChance = (this.clinchChance = 50)))));
        } else {
            this.actChance = GameData.chanceTable[this.boxerIndex][0];
            this.powerPunchChance = GameData.chanceTable[this.boxerIndex][1];
            this.readChance = GameData.chanceTable[this.boxerIndex][2];
            this.guardChance = GameData.chanceTable[this.boxerIndex][3];
            this.stepBackChance = GameData.chanceTable[this.boxerIndex][4];
            this.clinchChance = GameData.chanceTable[this.boxerIndex][5];
            // CPU thinking time is 200 ms plus (1 - speed/100) × 500: speed 60 gives 200 + 200 =
            // 400 ms.
            this.loadSpeed();
            this.thinkDelay = 200;
            final int factor = 0x10000 - this.speedFactor;
            final int delta = mulFixed(factor, 500 << 16) >> 16;
            this.thinkDelay += delta;
        }
        this.thinkTime = 0;
        // Entering idle queues an animation, so this must come after the sprites are created
        // above.
        this.applyAction(0);
    }

    public final void draw(final Graphics g, final int x, final int y) {
        this.animation.draw(g, x, y);
    }

    public final void resetHealth() {
        // Fills all three health values from base stat 0, converted to 16.16.
        final int m = this.baseStats[0] << 16;
        this.fullHealth = m;
        this.healthLimit = m;
        this.health = m;
    }

    public final void resetStamina() {
        // Fills all three stamina values from base stat 1, converted to 16.16.
        final int s = this.baseStats[1] << 16;
        this.fullStamina = s;
        this.staminaLimit = s;
        this.stamina = s;
    }

    public final void loadSpeed() {
        this.speed = this.baseStats[3];
        // speedFactor is speed/100 in 16.16, so speed 60 becomes 39321, about 0.6.
        this.speedFactor = divFixed(this.speed << 16, 100 << 16);
    }

    public final void loadResistance() {
        this.resistance = this.baseStats[4];
    }

    public final void setLabel(final String typeName, final String boxerName) {
        this.label = boxerName;
    }

    public final int getFrame() {
        return this.animation.value;
    }

    public final void handleKeys(final int mask, final int enabled) {
        // Only the player reads keys. Tap bits queue a move and are consumed with clearInput so
        // each fires once; step bits follow the key state, set while held and cleared when
        // released. Guard, clinch and taunt bits stay set until tickState consumes them. If
        // several tap bits arrive together, the last queueMove wins, so 0x400 overrides the
        // others.
        if (!this.isPlayer) return;
        if ((mask & 0x1020) != 0) {
            this.queueMove(0);
            this.host.clearInput(0x1020);
        }
        if ((mask & 0x2) != 0) {
            this.queueMove(4);
            this.host.clearInput(0x2);
        }
        if ((mask & 0x80) != 0) {
            this.queueMove(3);
            this.host.clearInput(0x80);
        }
        if ((mask & 0x8) != 0) {
            this.queueMove(2);
            this.host.clearInput(0x8);
        }
        if ((mask & 0x200) != 0) {
            this.queueMove(1);
            this.host.clearInput(0x200);
        }
        if ((mask & 0x400) != 0) {
            this.queueMove(5);
            this.host.clearInput(0x400);
        }
        if ((mask & 0x8010) != 0) {
            this.flags |= 0x04;
        } else {
            this.flags &= ~0x04;
        }
        if ((mask & 0x10040) != 0) {
            this.flags |= 0x02;
        } else {
            this.flags &= ~0x02;
        }
        // The guard requests exclude each other: asking for high clears a pending low request and
        // the reverse.
        if ((mask & 0x2004) != 0) {
            this.flags |= 0x08;
            this.flags &= ~0x10;
            this.host.clearInput(0x2004);
        }

        if ((mask & 0x4100) != 0) {
            this.flags |= 0x10;
            this.flags &= ~0x08;
            this.host.clearInput(0x4100);
        }
        if ((mask & 0x1) != 0) {
            this.flags |= 0x20;
            this.host.clearInput(0x1);
        }
        if ((mask & 0x800) != 0) {
            this.flags |= 0x40;
            this.host.clearInput(0x800);
        }
    }

    private void queueMove(final int queuedMove) {
        // Marks a throw request, which tickState consumes on its next run.
        this.flags |= 0x01;
        this.queuedMove = queuedMove;
    }

    /**
     * Turns intent bits into actions once per advance. Guard requests come first and stay set
     * until the guard actually changes. Then only one of throw, clinch, taunt, step back or step
     * in runs, in that order. A throw request clears the step bits too, so stepping resumes only
     * when handleKeys or the AI sets them again.
     */
    public final void tickState(final long delta) {
        if (this.inputLocked) return;
        // While held in a clinch, only the clinch bit survives, so the held boxer can do nothing
        // but try to break free.
        if (this.action == 19) this.flags &= 0x20;
        // A buffered combo press becomes a fresh queued combo punch as soon as the current punch
        // ends.
        if ((this.action != 1) && this.comboPending) {
            this.comboPending = false;
            this.flags |= 0x01;
            this.queuedMove = 0;
        }
        if ((this.flags & 0x08) != 0) {
            raiseGuard();
            // A pending guard request is dropped once the guard matches; otherwise it is tried
            // again next tick.
            if (this.guardHigh) this.flags &= (~(0x08 | 0x10));
        } else if ((this.flags & 0x10) != 0) {
            lowerGuard();
            if (!this.guardHigh) this.flags &= (~(0x08 | 0x10));
        }
        if ((this.flags & 0x01) != 0) {
            this.throwPunch();
            this.flags &= (~(0x01 | 0x02 | 0x04));
        } else if ((this.flags & 0x20) != 0) {
            this.handleClinchKey();
            this.flags &= ~0x20;
        } else if ((this.flags & 0x40) != 0) {
            this.handleTauntKey();
            this.flags &= ~0x40;
        } else if ((this.flags & 0x04) != 0) {
            stepBack(delta);
        } else if ((this.flags & 0x02) != 0) {
            stepIn(delta);
        }
    }

    /**
     * From idle or stepping, a raise switches the guard and restarts the combo chain; asking for
     * high while already high in those states starts a parry (11) instead.
     */
    private void raiseGuard() {
        if (this.canChangeGuard() && (!this.guardHigh)) {
            this.resetCombo();
            this.guardHigh = true;
            this.applyAction(0);
        } else if (this.canParry() && this.guardHigh) {
            applyAction(11);
        }
    }

    private void lowerGuard() {
        if (this.canChangeGuard() && (this.guardHigh)) {
            this.resetCombo();
            this.guardHigh = false;
            this.applyAction(0);
        } else if (this.canParry() && (!this.guardHigh)) {
            applyAction(11);
        }
    }

    /**
     * A refused request still leaves queuedMove set, which is what lets canPunch buffer a combo
     * press made during a chainable punch.
     */
    private void throwPunch() {
        if (this.canPunch()) {
            this.punchCount++;
            this.punch = pickPunch();
            // Only combo punches refresh the 1500 ms chain timer; any other move restarts the
            // chain.
            if (this.queuedMove == 0) this.lastPunchMs = System.currentTimeMillis();
            else this.resetCombo();
            this.connected = false;
            this.queuedMove = 99;
            this.applyAction(1);
            // The thrown count is recorded at once; the landed count only in spendOnLanded.
            recordStat(this.punch, 1);
        }
    }

    /**
     * Step speed in raw units per ms: 1966 (0.03) plus 2294 (0.035) × speed factor × stamina
     * ratio. A factor of 0.6 at about full stamina gives 1966 + 1376 = 3342 raw, about 0.051 units
     * per ms.
     */
    private int computeStepSpeed() {
        final int scaled = mulFixed(speedFactor, getStaminaRatio());
        return 0x7AE + mulFixed(0x8f6, scaled);
    }

    private void stepBack(final long delta) {
        final int force = computeStepSpeed();
        if (this.canStepBack()) {
            if (this.action != 3) applyAction(3);
            // The negative force moves away from the rival through facing; spacing and bounds are
            // still enforced by moveBy.
            final int value = mulFixed(-force, ((int) delta) << 16);
            moveBy(value, true);
        }
    }

    private void stepIn(final long delta) {
        final int force = computeStepSpeed();
        if (this.canStep()) {
            if (this.action != 2) applyAction(2);
            moveBy(mulFixed(force, ((int) delta) << 16), true);
        }
    }

    /**
     * Maps punch rows 0 to 13 to their animations; any other value leaves the sprite as it is,
     * though applyAction still records action 1.
     */
    private void playPunch(final int punch) {
        int effect = 0;
        switch (punch) {
            case 0:
                effect = 93;
                break;
            case 1:
                effect = 91;
                break;
            case 2:
                effect = 94;
                break;
            case 3:
                effect = 92;
                break;
            case 4:
                effect = 54;
                break;
            case 5:
                effect = 52;
                break;
            case 6:
                effect = 55;
                break;
            case 7:
                effect = 53;
                break;
            case 8:
                effect = 98;
                break;
            case 9:
                effect = 76;
                break;
            case 10:
                effect = 74;
                break;
            case 11:
                effect = 135;
                break;
            case 12:
                effect = 63;
                break;
            case 13:
                effect = 62;
                break;
            default:
                return;
        }
        this.animation.queue(effect, true, false);
    }

    private boolean canChangeGuard() {
        switch (this.action) {
            case 0:
                return true;
            case 2:
                return true;
            case 3:
                return true;
        }
        return false;
    }

    private boolean canParry() {
        return canChangeGuard();
    }

    /**
     * Punches are allowed from idle, stepping and a successful parry (13). During a punch the
     * answer is still false, but as a side effect a combo press queued during a chainable punch is
     * buffered in comboPending.
     */
    private boolean canPunch() {
        switch (this.action) {
            case 0:
            case 2:
            case 3:
            case 13:
                return true;
            case 1:
                if ((this.queuedMove == 0) && canCombo()) this.comboPending = true;
            default:
                return false;
        }
    }

    private boolean canStep() {
        switch (this.action) {
            case 0:
                return true;
            case 2:
                return true;
            case 3:
                return true;
        }
        return false;
    }

    private boolean canStepBack() {
        return canStep();
    }

    /**
     * Contact needs the rival in a hittable state, the gap minus 16 units within the punch's reach
     * (column 4), and the sprite frame within columns 0 to 1. Reach 50 and a gap of 60 give 44,
     * which hits on an active frame.
     */
    private void checkContact() {
        if (!this.rival.canBeHit()) return;
        final int radius = GameData.punchTable[this.punch][4] << 16;
        final int low = GameData.punchTable[this.punch][0];
        final int high = GameData.punchTable[this.punch][1];
        final int delta = this.gapTo(this.rival) - (16 << 16);
        if (delta <= radius) {
            if ((this.animation.value >= low) && (this.animation.value <= high)) {
                this.connected = true;
                this.resolveContact();
            }
        }
    }

    /**
     * A parry beats a block, which beats a clean hit; foul punches skip both defences and land.
     */
    private void resolveContact() {
        if (this.rival.canParryNow() && (!this.isFoul())) {
            this.rival.parry();
            this.getParried();
        } else if (this.rival.canBlock() && (!this.isFoul())) {
            this.rival.block();
            this.spendOnBlock();
        } else {
            this.rival.applyContact();
            spendOnLanded();
        }
    }

    private void spendOnLanded() {
        spendStamina(landedCost, landedLimitCost);
        recordStat(this.punch, 0);
    }

    private void spendOnMiss() {
        spendStamina(missCost, missLimitCost);
    }

    private void spendOnBlock() {
        spendStamina(blockCost, blockLimitCost);
    }

    /**
     * Charges the punch's price (column 2) times the given fractions: a 20-point punch costs 20
     * stamina and about 1 point of staminaLimit on a miss, or 10 and about 0.2 when it lands.
     * Nothing is charged during a refill; stamina stops at 0 and the limit at a third of full.
     */
    private void spendStamina(final int staminaFactor, final int limitFactor) {
        if (this.isRefilling()) return;
        final int base = GameData.punchTable[this.punch][2] << 16;
        final int spent = mulFixed(base, staminaFactor);
        this.stamina -= spent;
        if (this.stamina < 0) this.stamina = 0;
        final int limitSpent = mulFixed(base, limitFactor);
        this.staminaLimit -= limitSpent;
        if (this.staminaLimit < this.minStaminaLimit) this.staminaLimit = this.minStaminaLimit;
    }

    // Effect of the rival's hit on this competitor.
    private void applyContact() {
        // Damage is half the punch's power (column 3) plus the other half scaled by the attacker's
        // stamina ratio, then 2.5 times more if this boxer is parried or taunting. Power 40 at
        // half stamina gives 20 + 10 = 30, or 75 with the multiplier.
        final int halfBase = GameData.punchTable[this.rival.punch][3] << 16;
        final int halfFactor = mulFixed(halfBase >> 1, this.rival.getStaminaRatio());
        final int half = (halfBase >> 1) + halfFactor;
        int actualDamage = mulFixed(half, (1 << 16));
        if ((this.action == 12) || (this.action == 22)) {
            actualDamage = mulFixed(actualDamage, 163840);
        }
        // Tutorial hits cost neither health nor recorded damage, but the reactions still play.
        if (!this.host.isTutorialMode()) {
            this.damageTaken += actualDamage;
            this.totalDamage += actualDamage;
        }
        // A dazed boxer loses no more health. A punch able to knock down floors him, unless it is
        // a foul by a rival already on two fouls, and a foul knockdown adds to the rival's fouls.
        // Any other hit replays the hit reaction.
        if (this.dazed) {
            boolean notThirdFoul = !(rival.isFoul() && this.rival.fouls >= 2);
            signalHit(actualDamage >> 16);
            if (this.rival.canKnockDown() && notThirdFoul) {
                this.dazed = false;
                this.applyAction(8);
                if (this.rival.isFoul()) {
                    this.rival.fouls++;
                }
            } else {
                this.applyAction(5);
            }
        } else {
            if (!this.host.isTutorialMode()) {
                // Each hit also lowers healthLimit by about a fifth of the damage, down to the
                // floor set in run.
                int decay = mulFixed(actualDamage, healthLimitLoss);
                this.healthLimit -= decay;
                if (this.healthLimit < this.minHealthLimit) this.healthLimit = this.minHealthLimit;
                this.health -= actualDamage;
            }
            this.applyAction(5);
            // Being fouled gives the victim a 5 s stamina refill.
            if (this.rival.isFoul()) {
                this.refillTime = 5000;
            }
            signalHit(actualDamage >> 16);
        }
    }

    private void block() {
        this.applyAction(14);
    }

    /**
     * Moves 1 to 4 map to power punches 8 to 11, and move 5 gives 13 with a high guard or 12
     * otherwise; any other move gives 99.
     */
    private int pickPunch() {
        switch (this.queuedMove) {
            case 0:
                return nextComboPunch();
            case 1:
                return 8;
            case 2:
                return 9;
            case 3:
                return 10;
            case 4:
                return 11;
            case 5:
                if (this.guardHigh) return 13;
                return 12;
        }
        return 99;
    }

    /**
     * The boxer's own guard selects the chain: 1, 3, 5, 7 with a high guard and 0, 2, 4, 6 with a
     * low one, wrapping after the fourth punch.
     */
    private int nextComboPunch() {
        int next = 99;
        if (this.guardHigh) {
            switch (this.comboStep) {
                case 0:
                    next = 1;
                    break;
                case 1:
                    next = 3;
                    break;
                case 2:
                    next = 5;
                    break;
                case 3:
                    next = 7;
                    break;
            }
        } else {
            switch (this.comboStep) {
                case 0:
                    next = 0;
                    break;
                case 1:
                    next = 2;
                    break;
                case 2:
                    next = 4;
                    break;
                case 3:
                    next = 6;
                    break;
            }
        }
        this.comboStep++;
        if (this.comboStep > 3) this.comboStep = 0;
        return next;
    }

    public final void resetCombo() {
        this.comboStep = 0;
        this.comboPending = false;
    }

    /**
     * Only the first three punches of the current chain accept a buffered press; the fourth ends
     * the chain.
     */
    private boolean canCombo() {
        boolean inner = false;
        if (this.guardHigh) inner = (this.punch == 1) || (this.punch == 3) || (this.punch == 5);
        else inner = (this.punch == 0) || (this.punch == 2) || (this.punch == 4);
        if ((this.action == 1) && inner) return true;
        return false;
    }

    private void checkComboTimeout() {
        final long delta = System.currentTimeMillis() - this.lastPunchMs;
        if (delta >= 1500) this.resetCombo();
    }

    /**
     * Refills both meters from the base stats, reloads speed and resistance, and clears the punch
     * statistics.
     */
    public final void resetAll() {
        this.resetHealth();
        this.resetStamina();
        this.loadSpeed();
        this.loadResistance();
        for (int i = 0; i < this.stats.length; i++) {
            for (int j = 0; j < this.stats[0].length; j++) {
                this.stats[i][j] = 0;
            }
        }
    }

    private void loadBaseStats(final int[] src) {
        // Copies as many values as a baseStatTable row holds, so src must be at least that long.
        System.arraycopy(src, 0, this.baseStats, 0, GameData.baseStatTable[0].length);
        this.resetAll();
    }

    /**
     * The states in which a punch can connect. Hit reactions (5), the knockdown states (8, 9, 10),
     * moving to a target (4) and the grab, hold and release states 17 to 21 are excluded, so a
     * boxer can't be hit again while his reaction plays.
     */
    private boolean canBeHit() {
        switch (this.action) {
            case 0:
                return true;
            case 1:
                return true;
            case 2:
                return true;
            case 3:
                return true;
            case 11:
                return true;
            case 12:
                return true;
            case 13:
                return true;
            case 14:
                return true;
            case 15:
                return true;
            case 16:
                return true;
            case 22:
                return true;
        }
        return false;
    }

    private void getParried() {
        this.applyAction(12);
    }

    private void parry() {
        this.applyAction(13);
    }

    /**
     * A block needs an idle boxer whose guard height matches the incoming punch.
     */
    private boolean canBlock() {
        boolean guardMatches = false;
        if (((this.guardHigh) && this.rival.isHighPunch()) || ((!this.guardHigh) && (this.rival.isLowPunch()))) {
            guardMatches = true;
        }
        if ((guardMatches) && ((this.action == 0) || (this.action == 0))) return true;
        return false;
    }

    /**
     * A parry needs the parry action (11) with a matching guard, and its sprite on frames 1 to 4
     * with a high guard or 1 to 3 with a low one.
     */
    private boolean canParryNow() {
        boolean guardMatches = false;
        if (((this.guardHigh) && this.rival.isHighPunch()) || ((!this.guardHigh) && (this.rival.isLowPunch()))) {
            guardMatches = true;
        }
        if ((this.rival.punch != 99) && (this.action == 11) && (guardMatches)) {
            boolean flag = false;
            if (this.guardHigh) flag = (this.animation.value >= 1) && (this.animation.value <= 4);
            else flag = (this.animation.value >= 1) && (this.animation.value <= 3);
            return flag;
        }
        return false;
    }

    /**
     * Column 6 of the punch decides draw order; with no punch, both checks report false.
     */
    public final boolean isDrawnInFront() {
        if (this.punch != 99) {
            if (GameData.punchTable[this.punch][6] == 1) return true;
            return false;
        }
        return false;
    }

    public final boolean isDrawnBehind() {
        if (this.punch != 99) {
            if (GameData.punchTable[this.punch][6] == 0) return true;
            return false;
        }
        return false;
    }

    /**
     * Column 5 marks a punch as high (1) or low (0); with no punch, both checks are false.
     */
    public final boolean isHighPunch() {
        if (this.punch != 99) {
            if (GameData.punchTable[this.punch][5] == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean isLowPunch() {
        if (this.punch != 99) {
            if (GameData.punchTable[this.punch][5] == 0) return true;
            return false;
        }
        return false;
    }

    /**
     * Column 13 marks fouls; column 15 marks punches able to knock down a dazed boxer.
     */
    public final boolean isFoul() {
        if (this.punch != 99) {
            if (GameData.punchTable[this.punch][13] == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean canKnockDown() {
        if (this.punch != 99) {
            if (GameData.punchTable[this.punch][15] == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Scripted tutorial behaviour. Every call rebuilds flags from scratch and closes in while more
     * than 80 units away. Once a step's goal is met, it waits out countdown and then raises
     * stepDone.
     */
    public final void runTutorialStep(final long delta) {
        this.flags = 0;
        if (this.distanceTo(this.rival) > 80) {
            this.flags |= 0x02;
        } else {
            this.flags &= ~0x02;
        }
        // While the countdown runs, the step's goal is not checked again; reaching zero raises
        // stepDone.
        if (this.countdown > 0) {
            this.countdown -= delta;
            if (this.countdown <= 0) this.stepDone = true;
            return;
        }
        // Steps 1 to 8 set the guard opposite to the one named for that step and wait for a given
        // rival punch to land on this boxer. Steps 9 to 12 attack and wait for the rival to block
        // or parry with the matching guard. Step 13 waits to be pushed out of a clinch, 14 to be
        // hit by punch 12 or 13, and 15 ends when the rival taunts. Step 90 is free sparring with
        // no end.
        switch (((GameScreen) this.screen).tutorialStep) {
            case 0:
                this.countdown = 2000;
                return;
            case 1:
                if (this.guardHigh) this.flags |= 0x10;
                if ((this.rival.punch == 1) && (this.action == 5)) {
                    this.countdown = 4000;
                    return;
                }
                break;
            case 2:
                if (!this.guardHigh) this.flags |= 0x08;
                if ((this.rival.punch == 0) && (this.action == 5)) {
                    this.countdown = 4000;
                    return;
                }
                break;
            case 3:
                if (this.guardHigh) this.flags |= 0x10;
                if ((this.rival.punch == 7) && (this.action == 5)) {
                    this.countdown = 4000;
                    return;
                }
                break;
            case 4:
                if (!this.guardHigh) this.flags |= 0x08;
                if ((this.rival.punch == 6) && (this.action == 5)) {
                    this.countdown = 4000;
                    return;
                }
                break;
            case 5:
                if (this.guardHigh) this.flags |= 0x10;
                if ((this.rival.punch == 9) && (this.action == 5)) {
                    this.countdown = 4000;
                    return;
                }
                break;
            case 6:
                if (!this.guardHigh) this.flags |= 0x08;
                if ((this.rival.punch == 8) && (this.action == 5)) {
                    this.countdown = 4000;
                    return;
                }
                break;
            case 7:
                if (this.guardHigh) this.flags |= 0x10;
                if ((this.rival.punch == 11) && (this.action == 5)) {
                    this.countdown = 4000;
                    return;
                }
                break;
            case 8:
                if (!this.guardHigh) this.flags |= 0x08;
                if ((this.rival.punch == 10) && (this.action == 5)) {
                    this.countdown = 4000;
                    return;
                }
                break;
            case 9:
                if (!this.guardHigh) {
                    this.flags |= 0x08;
                }
                if (this.distanceTo(this.rival) <= 80) {
                    this.queueMove(0);
                }
                if ((this.rival.action == 14) && (this.rival.guardHigh)) {
                    this.countdown = 4000;
                }
                return;
            case 10:
                if (this.guardHigh) {
                    this.flags |= 0x10;
                }
                if (this.distanceTo(this.rival) <= 80) {
                    this.queueMove(0);
                }
                if ((this.rival.action == 14) && (this.rival.isGuardLow())) {
                    this.countdown = 4000;
                }
                return;
            case 11:
                if (!this.guardHigh) this.flags |= 0x08;
                if (this.distanceTo(this.rival) <= 80) this.queueMove(4);
                if ((this.action == 12) && (this.rival.guardHigh)) this.countdown = 4000;
                else break;
                return;
            case 12:
                if (this.guardHigh) this.flags |= 0x10;
                if (this.distanceTo(this.rival) <= 80) this.queueMove(3);
                if ((this.action == 12) && (this.rival.isGuardLow())) this.countdown = 4000;
                else break;
                return;
            case 13:
                if (this.action == 20) this.countdown = 4000;
                else break;
                return;
            case 14:
                if (((this.rival.punch == 12) || (this.rival.punch == 13)) && (this.action == 5)) this.countdown = 4000;
                else break;
                return;
            case 15:
                if (this.rival.action == 22) {
                    this.countdown = 0;
                    this.stepDone = true;
                }
                break;

            case 90:
                if (!this.guardHigh) {
                    this.flags |= 0x08;
                }
                if (this.distanceTo(this.rival) <= 80) {
                    this.queueMove(0);
                }
                return;
        }
    }

    /**
     * Maps punch rows to the six stat groups: 1 and 3 to row 0; 5, 7 and 9 to row 1; 11 to row 2;
     * 0 and 2 to row 3; 4, 6 and 8 to row 4; 10 to row 5. Punches 12 and 13 are not counted.
     */
    private void recordStat(final int punch, final int mode) {
        int index = -1;
        switch (punch) {
            case 0:
            case 2:
                index = 3;
                break;
            case 1:
            case 3:
                index = 0;
                break;
            case 4:
            case 6:
            case 8:
                index = 4;
                break;
            case 5:
            case 7:
            case 9:
                index = 1;
                break;
            case 10:
                index = 5;
                break;
            case 11:
                index = 2;
                break;
        }
        if (index >= 0) {
            this.stats[index][mode]++;
        }
    }

    /**
     * Columns 7 to 9 give a forward speed and its frame range, and columns 10 to 12 a recovery
     * speed and its range. Forward movement stops once the punch connects, and only foul punches
     * keep the minimum spacing while moving.
     */
    private void applyPunchMovement(final int delta) {
        final int moveLow = GameData.punchTable[this.punch][8];
        final int moveHigh = GameData.punchTable[this.punch][9];
        final int moveGain = GameData.punchTable[this.punch][7];
        final int recovLow = GameData.punchTable[this.punch][11];
        final int recovHigh = GameData.punchTable[this.punch][12];
        final int recovGain = GameData.punchTable[this.punch][10];
        boolean foul = this.isFoul();
        if ((moveGain > 0) && (this.animation.value >= moveLow) && (this.animation.value <= moveHigh)) {
            if (!this.connected) {
                final int move = mulFixed(moveGain, (int) delta << 16);
                moveBy(move, foul);
            }
        } else if ((recovGain > 0) && (this.animation.value >= recovLow) && (this.animation.value <= recovHigh)) {
            final int recover = mulFixed(recovGain, (int) delta << 16);
            moveBy(-recover, foul);
        }
    }

    private boolean isCloseToRival() {
        final int gap = this.gapTo(this.rival);
        // 80 units, the same range the tutorial uses to start attacking.
        if (gap <= (80 << 16)) return true;
        return false;
    }

    public final void paintOverlay(final Graphics g, final int x, final int y) {
        // The overlay is drawn only in states 15, 17, 18 and 21, the ones that queue an overlay
        // animation.
        if (this.isClinching()) this.overlay.draw(g, x, y);
    }

    public final boolean isClinching() {
        switch (this.action) {
            case 15:
            case 17:
            case 18:
            case 21:
                return true;
        }
        return false;
    }

    /**
     * Keeps both boxers together in a clinch. While the gap exceeds a unit width plus this step's
     * catch-up (12000 raw per ms, about 9 units in 50 ms), it closes in without spacing checks.
     * The holder (18) pushes forward at 1638 raw per ms. Otherwise it snaps to exactly 32 units
     * from the rival, the player on the minPos side and the CPU on the maxPos side, moving the
     * rival if the wall blocks.
     */
    private void followRival(final long delta) {
        final int diff = Math.abs(this.position - this.rival.position);
        final int catchUp = mulFixed(40 * 300, (int) delta << 16);
        if ((diff - catchUp) > this.getUnitWidth()) {
            moveBy(catchUp, false);
            return;
        }
        if (this.action == 18) {
            moveBy(mulFixed(0x666, (int) delta << 16), false);
            return;
        }
        if (this.isPlayer) {
            this.position = this.rival.position - this.getUnitWidth();
            if (this.position < this.minPos) {
                this.position = this.minPos;
                this.rival.position = this.position + this.getUnitWidth();
            }
        } else {
            this.position = this.rival.position + this.getUnitWidth();
            if (this.position > this.maxPos) {
                this.position = this.maxPos;
                this.rival.position = this.position - this.getUnitWidth();
            }
        }
    }

    /**
     * Pressing clinch after being held for more than 500 ms breaks free: this boxer shoves (20)
     * and the holder releases (21). Otherwise it starts a clinch attempt if a punch would be
     * allowed.
     */
    private void handleClinchKey() {
        if ((this.action == 19) && (this.actionTime > 500)) {
            this.applyAction(20);
            this.rival.applyAction(21);
        } else if (this.canClinch()) {
            this.applyAction(15);
        }
    }

    private void handleTauntKey() {
        if (this.canPunch()) this.applyAction(22);
    }

    public final boolean isRefilling() {
        if (this.refillTime > 0) return true;
        return false;
    }

    public final int getStaminaRatio() {
        // Stamina over fullStamina in 16.16, about 65536 when full.
        return mulFixed(this.stamina, this.fullStaminaInverse);
    }

    private void checkDazeExpiry() {
        // Ends the daze after 8 s with about 90 health and a 5 s refill.
        if (this.dazedTime >= 8000) {
            this.addHealth(12000L);
            this.refillTime = 5000;
            this.dazed = false;
        }
    }

    public final void clearFlags() {
        // Clears intent bits, the refill timer, the daze, any pending impact and the combo; action
        // and guard are left as they are.
        this.resetCombo();
        this.flags = (this.refillTime = 0);
        this.dazed = (this.impactPending = false);
    }

    /**
     * Between rounds: clears the round counters and flags, raises the guard, goes idle and
     * restores about 187 health (25000 ms), still capped by healthLimit.
     */
    public final void resetForRound() {
        this.damageTaken = 0;
        this.roundKnockdowns = 0;
        this.clearFlags();
        if (!this.guardHigh) this.raiseGuard();
        this.applyAction(0);
        this.addHealth(25000L);
    }

    public final void resetForFight() {
        this.damageTaken = (this.totalDamage = 0);
        this.knockdowns = 0;
        this.fouls = 0;
        this.disqualified = false;
        this.clearFlags();
    }

    public final void endRound() {
        // A boxer caught in any clinch state is returned to idle; an idle boxer with a high guard
        // drops it.
        if ((this.action != 19) && (this.action != 18) && (this.action != 21) && (this.action != 20)) {
            if ((this.action == 0) && (this.guardHigh)) this.lowerGuard();
        } else {
            this.applyAction(0);
        }
        this.clearFlags();
    }

    public final void setTargetPos(final int pos) {
        // Clamps the target into the ring and switches to action 4, which advance runs through
        // moveToTarget until atTarget holds.
        this.targetPos = pos;
        if (this.targetPos < this.minPos) this.targetPos = this.minPos;
        else if (this.targetPos > this.maxPos) this.targetPos = this.maxPos;
        this.applyAction(4);
    }

    public final boolean atTarget() {
        if (this.position == this.targetPos) return true;
        return false;
    }

    private void moveToTarget(final long delta) {
        // Walks at 1638 raw per ms, about 0.025 units per ms, and clamps at the target, so the
        // exact equality in atTarget is reached instead of overshot.
        if (!this.animation.busy) {
            this.guardHigh = false;
            this.animation.queue(88, true, true);
        }
        if (this.position < this.targetPos) {
            this.position += mulFixed(1638, (int) delta << 16);
            if (this.position > this.targetPos) this.position = this.targetPos;
        } else if (this.position > this.targetPos) {
            this.position -= mulFixed(1638, (int) delta << 16);
            if (this.position < this.targetPos) this.position = this.targetPos;
        }
    }

    public final boolean isFloored() {
        if (this.action == 10) return true;
        return false;
    }

    /**
     * Returns the larger of fight damage over toughness and roundKnockdowns × 0.4: two knockdowns
     * give 0.8, and 3000 damage against toughness 3000 gives 1.0.
     */
    public final int computeGetUpDifficulty() {
        final int base = divFixed(this.totalDamage, this.toughness);
        final int raw = mulFixed(this.knockdownWeight, this.roundKnockdowns << 16);
        final int alt = divFixed(raw, this.toughness);
        if (alt > base) return alt;
        return base;
    }

    /**
     * CPU decisions, fed the step delta; nothing happens until thinkTime reaches thinkDelay. A
     * punch in progress from the rival comes first; then a combo is continued, a clinch attempt
     * answered, the next wait scheduled and an action chosen. Early returns skip adjustTiming, so
     * thinkTime stays above thinkDelay and the CPU decides again on the next call.
     */
    public final void tickDecision(final long delta) {
        this.thinkTime += delta;
        if (this.thinkTime < this.thinkDelay) return;

        // A dazed CPU within clinch range may clinch to recover.
        if (this.dazed) checkClinch();
        if (reactToPunch()) return;

        // While its own chainable punch plays, a CPU that fails the power roll but passes the act
        // roll continues the combo, once per punch.
        if (isEarlyComboPunch() && (!passesChance(this.powerPunchChance)) && passesChance(this.actChance)) {
            if (this.lastComboPunch != this.punch) {
                chooseComboPunch();
                this.lastComboPunch = this.punch;
                return;
            }
        }

        if (this.rival.isClinchAttempt() && passesChance(this.readChance)) answerClinch();

        adjustTiming();

        // Against a dazed or parried rival the CPU presses its advantage; otherwise it acts
        // normally or, if held, tries to break free.
        if ((!this.rival.dazed) && (!this.rival.isParried())) {
            if (this.action == 19) {
                this.tryBreakClinch();
                return;
            }
            this.decideAction(delta);
        } else {
            this.pressAdvantage();
        }
    }

    private void decideAction(final long delta) {
        // updateSteps(11, 100) stops stepping in once punch 11 reaches, and stops all stepping at
        // 100 units or at a bound. A CPU more than 90 units away from a rival who has been backing
        // off for over a second may taunt. Otherwise it picks a power punch or a combo and steps
        // when out of that punch's reach.
        this.updateSteps(11, 100);
        if ((this.distanceTo(this.rival) > 90) && (this.rival.action == 3) && (this.rival.actionTime > 1000) && passesChance(this.actChance)) {
            this.flags |= 0x40;
            return;
        }
        if (passesChance(this.actChance)) {
            if (passesChance(this.powerPunchChance)) {
                if (!this.isInReach(9)) {
                    this.chooseStep(9);
                    return;
                }
                this.choosePowerPunch();
            } else {
                if (!this.isInReach(1)) {
                    this.chooseStep(1);
                    return;
                }
                this.chooseComboPunch();
            }
        }
    }

    /**
     * True when percent is at least the roll from BoxingCanvas.randomRange(1, 100), so higher
     * values pass more often.
     */
    private boolean passesChance(final int percent) {
        final int roll = BoxingCanvas.randomRange(1, 100);
        if (percent >= roll) return true;
        return false;
    }

    private boolean choosePowerPunch() {
        // Picks the power punch for the guard it expects. Expecting a low guard, it tries move 4
        // (punch 11), else move 2 (punch 9); expecting a high one, move 3 (punch 10), else move 1
        // (punch 8). Returns false when nothing is in reach.
        if (!this.guessesHighGuard()) {
            if (passesChance(this.actChance) && isInReach(11)) this.queueMove(4);
            else if (isInReach(9)) this.queueMove(2);
            else return false;
        } else if (passesChance(this.actChance) && isInReach(10)) this.queueMove(3);
        else if (isInReach(8)) this.queueMove(1);
        else return false;
        return true;
    }

    private boolean guessesHighGuard() {
        // Reports the rival's real guard when the read roll passes and the opposite otherwise, so
        // readChance sets how often the guess is right.
        if (this.passesChance(this.readChance)) return this.rival.guardHigh;
        return!this.rival.guardHigh;
    }

    private boolean chooseComboPunch() {
        // The CPU's own guard decides its combo chain, so it first switches guard and queues the
        // punch on a later decision, once the guard already matches.
        if (!this.guessesHighGuard()) {
            if (!this.isInReach(1)) return false;
            if (!this.guardHigh) this.raiseGuard();
            else this.queueMove(0);
        } else {
            if (!this.isInReach(0)) return false;
            if (this.guardHigh) this.lowerGuard();
            else this.queueMove(0);
        }
        return true;
    }

    private void chooseStep(final int scheme) {
        // Steps in on an act roll when out of reach; otherwise, on a failed second roll, backs off
        // if more than 12 units of room remain.
        if (passesChance(this.actChance) && (!this.isInReach(scheme))) this.flags |= 0x02;
        else if ((!this.passesChance(this.actChance)) && (this.getRoomBehind() > 12)) this.flags |= 0x04;
    }

    private void pressAdvantage() {
        // Against a helpless rival it closes in until punch 9 reaches, then throws power punches
        // on a read roll.
        this.updateSteps(9, 80);
        if (this.passesChance(this.actChance) && (!this.isInReach(9))) this.flags |= 0x02;
        else if (this.isInReach(9) && this.passesChance(this.readChance)) this.choosePowerPunch();
    }

    private void answerClinch() {
        // Against a clinch attempt it punches if close enough, else backs away from within 80
        // units.
        this.updateSteps(9, 80);
        if (this.passesChance(this.actChance) && this.isInReach(1)) this.chooseComboPunch();
        else if (this.isCloseToRival()) this.flags |= 0x04;
    }

    private void stopIfInReach(final int index) {
        if (this.isInReach(index)) this.flags &= ~(0x02 | 0x04);
    }

    /**
     * Reach is column 4 plus the travel of the forward phase, gain × frame count × 100, in whole
     * units: gain 1638 over 3 frames adds 1638 × 300 >> 16 = 7.
     */
    private int reachOf(final int index) {
        int threshold = GameData.punchTable[index][4];
        final int low = GameData.punchTable[index][8];
        final int high = GameData.punchTable[index][9];
        final int gain = GameData.punchTable[index][7];
        if (gain > 0) threshold += mulFixed(gain, (high - low) * 100 << 16) >> 16;
        return threshold;
    }

    private void updateSteps(final int scheme, final int limit) {
        // Clears step-in once the scheme punch reaches, and both step bits at the limit distance
        // or at a bound.
        if ((this.flags & 0x02) != 0) stopIfInReach(scheme);
        if ((this.distanceTo(this.rival) >= limit) || this.atBounds()) this.flags &= ~(0x02 | 0x04);
    }

    private void checkClinch() {
        if (this.isInReach(11)) {
            if (this.passesChance(this.clinchChance)) this.flags |= 0x20;
        }
    }

    private boolean reactToPunch() {
        // Returns true for as long as the rival punches, which uses up the decision. Each punch is
        // read once: on a successful read roll the CPU defends, but against a power punch only
        // once its frame is within two of the first active frame. A failed roll still marks the
        // punch as seen, while an early power punch returns false unmarked and is rolled for
        // again.
        if (this.rival.action != 1) return false;
        if (this.passesChance(this.readChance) && (this.seenPunchCount == this.rival.punchCount)) {
            int allowed = 0;
            if (this.rival.isPowerPunch()) {
                allowed = GameData.punchTable[this.rival.punch][0] - 2;
                if (allowed < 0) allowed = 0;
                if (this.rival.getFrame() < allowed) return false;
            }
            this.chooseDefence();
            this.seenPunchCount = this.rival.punchCount;
            return true;
        }
        this.seenPunchCount = this.rival.punchCount;
        return true;
    }

    private void chooseDefence() {
        // On an act roll, a guard roll matches its guard to the punch height; otherwise a
        // step-back roll may make it back off.
        if (passesChance(this.actChance)) {
            if (this.passesChance(this.guardChance)) {
                if (this.rival.isHighPunch()) this.raiseGuard();
                else if (!this.rival.isHighPunch()) this.lowerGuard();
            }
        } else if (this.passesChance(this.stepBackChance)) {
            this.flags |= 0x04;
        }
    }

    public final boolean isParried() {
        if (this.action == 12) return true;
        return false;
    }

    public final void tryBreakClinch() {
        // Breaking free needs both rolls and more than 500 ms held, the same time handleClinchKey
        // requires.
        if (this.passesChance(this.actChance) && this.passesChance(this.readChance) && (this.actionTime > 500)) this.flags |= 0x20;
    }

    public final boolean isClinchAttempt() {
        if (this.action == 15) return true;
        return false;
    }

    public final boolean isEarlyComboPunch() {
        // Punches 0 to 5 are the first three links of either chain.
        if ((this.action == 1) && (this.punch >= 0) && (this.punch <= 5)) return true;
        return false;
    }

    public final boolean isPowerPunch() {
        // Punches 8 to 11 are the ones queued by moves 1 to 4.
        if ((this.action == 1) && (this.punch >= 8) && (this.punch <= 11)) return true;
        return false;
    }

    private void adjustTiming() {
        // Schedules the next decision: thinkTime drops by thinkDelay plus up to 500 ms scaled by
        // (1 - speed factor). With speed 60 and a roll of 250 that adds 100, so 410 ms gathered
        // against a 400 ms delay becomes -90.
        final int scale = 0x10000 - this.speedFactor;
        final int offset = BoxingCanvas.randomRange(0, 500) << 16; // adjustment range
        final int delta = mulFixed(scale, offset) >> 16;
        this.thinkTime -= this.thinkDelay + delta;
    }

    public final int getRoomBehind() {
        // Whole units between the boxer and the wall behind him: minPos for the player, maxPos for
        // the CPU.
        if (this.isPlayer) return (this.position - this.minPos) >> 16;
        return (this.maxPos - this.position) >> 16;
    }

    public final int getImpactOffsetX() {
        // Horizontal offset of the impact effect for the hit and knockdown reactions, mirrored for
        // the CPU; other animations give -100.
        int bias = -100;
        switch (this.animation.code) {
            case 56:
                bias = 5;
                break;
            case 57:
                bias = -2;
                break;
            case 95:
                bias = -10;
                break;
            case 96:
                bias = 4;
                break;
            case 122:
                bias = -2;
                break;
            case 123:
                bias = 1;
                break;
        }
        if (this.isPlayer) return bias;
        return -bias;
    }

    public final int getImpactOffsetY() {
        // Vertical offset for the same reactions, -100 for any other animation.
        switch (this.animation.code) {
            case 56:
                return -20;
            case 57:
                return -58;
            case 95:
                return -66;
            case 96:
                return -20;
            case 122:
                return -58;
            case 123:
                return -21;
        }
        return -100;
    }

    // vibration length grows with the hit, capped at 1000
    private void signalHit(final int scale) {
        // 5 ms of vibration per point of damage: 30 damage vibrates for 150 ms.
        int ms = scale * 5;
        if (ms > 1000) ms = 1000;
        this.host.vibrate(ms);
        this.host.playMusic(1, 0);
    }

    public final void resetGuard() {
        // Drops the guard and goes idle without the state checks lowerGuard makes.
        this.guardHigh = false;
        this.applyAction(0);
    }

    public final boolean isGettingUp() {
        if (this.action == 9) return true;
        return false;
    }

    private boolean canClinch() {
        // Same states as canPunch, including its side effect of buffering a combo press.
        return this.canPunch();
    }
}
