import javax.microedition.lcdui.Graphics;

// One competitor in a match: position, boost and speed meters, the action state machine
// and the CPU decision logic. Values are 16.16 fixed point unless noted.
public final class RacePlayer implements Runnable {

    private static final int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 16); // 16位定点乘法
    }

    private static final int divFixed(final int n, final int d) {
        return (int) (((long) n << 16) / d);
    }

    private static final int dragSoft = divFixed(100 << 16, 100 << 16);
    private static final int dragMid = divFixed(75 << 16, 100 << 16);
    private static final int brakeHard = divFixed(50 << 16, 100 << 16);
    private static final int brakeSoft = divFixed(5 << 16, 100 << 16);
    private static final int accelSoft = divFixed(3 << 16, 100 << 16);
    private static final int accelLight = divFixed(1 << 16, 100 << 16);
    private static final int contactBrake = divFixed((20 << 16), (100 << 16));

    public int action, trackIndex;
    private boolean inZone;
    private int rotation;
    private long lastTapMs;
    private boolean shiftPending;
    // 标志位：0x01=提交动作, 0x02=前进, 0x04=后退, 0x08=升档, 0x10=降档, 0x20=特殊动作, 0x40=停止动作
    private int flags;
    public boolean ready;
    private int subAction;
    private int boost, boostMax, ceiling, floor;
    private int currentSpeed, topSpeed, targetSpeed, speedRatio, inverseSpeed;
    private int tempo, grip;
    public String label;
    private int tierA, tierB, tierC, tierD, tierE, tierF;
    private int delayTicks, tickAccum;
    private int weight;
    private int scale, scaleStep;
    private int[] baseStats;
    private long lastChangeMs;
    private int cooldown;
    public boolean boosting;
    private long boostTimer;
    private boolean resumeBoost;
    private int targetPos;
    public boolean shouldShift;
    public boolean upshift;
    public int shiftCount;
    private int prevSeq;
    private int lastRoute;
    public boolean eventPending;
    private BoxingCanvas host;
    public int[][] stats;
    public ScrollArrow driver;
    private ScrollArrow overlay;
    public RacePlayer rival;
    public Screen screen;
    public byte phase;
    private byte streak;
    public int position, step;
    public int minPos, maxPos;
    public int score;
    public long idleMs;
    // true = 玩家, false = 对手
    public boolean isPlayer;
    private int crashes;
    public boolean finished, timeUp;
    public int countdown, stage;
    private int bonus;

    public RacePlayer(final int minPos, final int maxPos, final BoxingCanvas host) {
        this.minPos = minPos;
        this.maxPos = maxPos;
        this.host = host;
        this.action = 99;
        this.upshift = false;
        this.trackIndex = 99;
        this.inZone = false;
        this.ready = true;
        this.subAction = 99;

        reset();
        this.lastTapMs = System.currentTimeMillis();
        this.idleMs = 0L;
        this.phase = 0;
        this.streak = 0;
        this.isPlayer = true;
        this.tierA = (this.tierB = (this.tierC = (this.tierD = (this.tierE = (this.tierF = 50)))));
        this.stats = new int[6][2];
        this.baseStats = new int[GameData.baseStatTable[0].length];
        for (int i = 0; i < this.stats.length; i++) {
            for (int j = 0; j < this.stats[0].length; j++) this.stats[i][j] = 0;
        }
        this.lastChangeMs = 0;
        this.crashes = 0;
        this.finished = false;
        this.resumeBoost = false;
        this.countdown = (this.flags = 0);
        this.cooldown = 0;
        this.boosting = false;
        this.shouldShift = false;
        this.shiftCount = 0;
        this.prevSeq = (this.lastRoute = 0);
        this.timeUp = false;

        this.eventPending = false;
    }

    public final void setScale(final int scale) {
        this.step = scale << 16;
    }

    public final void applyAction(final int actionId) {
        switch (actionId) {
            case 0:
                if (this.upshift) this.driver.queue(87, false, true);
                else this.driver.queue(88, false, true);
                break;
            case 1:
                playEffect(this.trackIndex);
                break;
            case 2:
                if (this.upshift) this.driver.queue(1, false, true);
                else this.driver.queue(2, false, true);
                break;
            case 3:
                if (this.upshift) this.driver.queue(113, false, true);
                else this.driver.queue(114, false, true);
                break;
            case 5:
                if (this.boost <= 0 && !this.boosting) {
                    this.eventPending = true;

                    final GameScreen gs = (GameScreen) this.screen;
                    gs.startShake(6, 100, 1);
                }
                boolean destroy = GameData.trackTable[this.rival.trackIndex][14] == 1;
                if (this.rival.isTrackRaceable() && destroy) {
                    this.driver.queue(122, true, false);
                } else if (!this.rival.isTrackRaceable() && destroy) {
                    this.driver.queue(123, true, false);
                } else if (this.rival.isTrackRaceable()) {
                    this.driver.queue(57, true, false);
                } else {
                    this.driver.queue(56, true, false);
                }
                break;
            case 8:
                this.eventPending = true;
                final GameScreen ggs = (GameScreen) this.screen;
                ggs.startShake(12, 50, 1);

                if (this.rival.isTrackRaceable()) this.driver.queue(95, true, false);
                else this.driver.queue(96, true, false);
                this.phase++;
                this.streak++;
                break;
            case 9:
                this.driver.queue(69, true, false);
                break;
            case 10:
                this.driver.queue(133, true, true);
                break;
            case 11:
                if (this.upshift) this.driver.queue(105, true, false);
                else this.driver.queue(107, true, false);
                break;
            case 12:
                if (this.isPlainTrack()) this.driver.queue(103, true, false);
                else this.driver.queue(104, true, false);
                break;
            case 13:
                if (this.upshift) this.driver.queue(106, true, false);
                else this.driver.queue(108, true, false);
                break;
            case 14:
                if (this.upshift) this.driver.queue(60, true, false);
                else this.driver.queue(61, true, false);
                break;
            case 15:
                this.overlay.queue(47, true, false);
                this.driver.queue(43, true, false);
                break;
            case 16:
                this.driver.queue(46, true, false);
                break;
            case 17:
                this.overlay.queue(51, true, false);
                this.driver.queue(50, true, false);
                break;
            case 18:
                this.lastChangeMs = System.currentTimeMillis();
                this.overlay.queue(49, true, true);
                this.driver.queue(48, true, true);
                break;
            case 19:
                this.driver.queue(42, true, true);
                break;
            case 20:
                this.driver.queue(41, true, false);
                break;
            case 21:
                this.overlay.queue(45, true, false);
                this.driver.queue(44, true, false);
                break;
            case 22:
                this.driver.queue(124, true, false);
                break;
            case 24:
                this.driver.queue(133, true, true);
                break;
            case 23:
                this.driver.queue(136, true, false);
                break;
            default:
                break;
        }
        this.action = actionId;
        this.idleMs = 0L;
    }

    public final void advance(final long delta) {
        this.idleMs += delta;
        if (this.eventPending) {
            final GameScreen gs = (GameScreen) this.screen;
            if (!gs.isPlayingEffect()) {
                return;
            }
            this.eventPending = false;
        }
        if (this.rival.eventPending) {
            return;
        }
        checkIdleTimeout();
        if (this.boosting) {
            this.boostTimer += delta;
            checkBoostExpiry();
        }
        tickState(delta);
        switch (this.action) {
            case 0:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 16:
                if (!this.driver.busy) this.applyAction(0);
                break;
            case 1:
                if (!this.driver.busy) {
                    if (!this.inZone) applyIdleDrag();
                    else if (isTrackOpenAhead())
                        if ((++this.crashes) >= 3) this.finished = true;
                    this.trackIndex = 99;
                    this.inZone = false;
                    moveBy(0, true);
                    this.applyAction(0);
                } else {
                    applyTrackDrag((int) delta);
                    if (!this.inZone) {
                        checkZoneEntry();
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
                if (!this.driver.busy) {
                    if (this.boost <= 0 && !this.boosting) {
                        this.boost = 0;
                        this.boostTimer = 0L;
                        this.boosting = true;
                        if (this.rival.boosting) {
                            this.rival.boosting = false;
                            this.rival.addBoost(12000L);
                        }
                        this.rival.cooldown = 5000;
                        this.rival.reset();
                    }
                    this.applyAction(0);
                } else if (this.driver.code == 122 || this.driver.code == 123) moveBy(-mulFixed(4000, (int) delta << 16), true);
                // same ending check as case 22
                if (!this.driver.busy) {
                    this.cooldown = 5000;
                    this.applyAction(0);
                }
                break;
            case 8:
                if (!this.driver.busy) {
                    if (this.driver.code == 95 || this.driver.code == 96)
                        this.driver.queue(134, true, false);
                    else this.applyAction(10);
                }
                break;
            case 10:
                if (!this.isPlayer) {
                    final int factor = mulFixed(computeShiftChance(), 668467200) >> 16;
                    if ((this.idleMs >= factor) && (factor < 10000)) this.shouldShift = true;
                }
                if (this.shouldShift) {
                    this.shouldShift = false;
                    this.addBoost(20000L);
                    this.upshift = true;
                    this.applyAction(9);
                }
                break;
            case 15:
                if (!this.driver.busy) {
                    if (isCloseToRival()) this.applyAction(17);
                    else this.applyAction(16);
                }
                break;
            case 17:
                followRival(delta);
                if (this.rival.action != 19) this.rival.applyAction(19);
                if (!this.driver.busy) {
                    if (this.boosting) {
                        this.boosting = false;
                        this.addBoost(12000L);
                        this.resumeBoost = true;
                    } else this.addBoost(15000L);
                    this.applyAction(18);
                }
                break;
            case 18:
                followRival(delta);
                final int elapsed = (int) (System.currentTimeMillis() - this.lastChangeMs);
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
                if (!this.driver.busy) {
                    if (this.resumeBoost) {
                        this.cooldown = 5000;
                        this.resumeBoost = false;
                    }
                    this.applyAction(0);
                } else {
                    if (this.driver.value >= 9) {
                        final int step = mulFixed(3000, (int) delta << 16);
                        moveBy(-step, true);
                    }
                }
                break;
            case 22:
                if (!this.driver.busy) {
                    this.cooldown = 5000;
                    this.applyAction(0);
                }
                break;
            default:
                break;
        }
        if (isDriving()) {
            addBoost(delta);
            addRevs(delta);
        }
        if (this.cooldown > 0) {
            this.currentSpeed = this.topSpeed;
            this.cooldown -= delta;
            if (this.cooldown < 0) this.cooldown = 0;
        }
        if (this.boosting && this.action == 1) {
            this.driver.tick((int) delta >> 1);
            this.overlay.tick((int) delta >> 1);
        } else {
            final int factor = mulFixed(this.getDriveForce(), ((int) delta >> 2) << 16);
            final int baseAdvance = (factor + 0x8000) >> 16;
            final int total = ((int) delta >> 2) * 3 + baseAdvance;
            this.driver.tick(total);
            this.overlay.tick(total);
        }
    }

    private void addBoost(final long amount) {
        this.boost += mulFixed(492, (int) amount << 16);
        if (this.boost > this.boostMax) this.boost = this.boostMax;
    }

    private void addRevs(final long amount) {
        this.currentSpeed += mulFixed(4915, (int) amount << 16);
        if (this.currentSpeed > this.topSpeed) this.currentSpeed = this.topSpeed;
    }

    private boolean isDriving() {
        if (this.boosting) return false;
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

    public final boolean shouldAutoShift() {
        if (!this.upshift) return true;
        return false;
    }

    private boolean isRivalClose(final int code) {
        final int threshold = computeThreshold(code);
        final int gap = distanceTo(this.rival);
        if (gap <= threshold) return true;
        return false;
    }

    public final boolean atBounds() {
        if (this.position <= this.minPos) return true;
        if (this.position >= this.maxPos) return true;
        return false;
    }

    public final boolean isSpecialState() {
        if ((this.action == 8) || (this.action == 10)) return true;
        return false;
    }

    // 位置变动；checkDistance 时不允许贴近对手两个单位以内
    private void moveBy(final int delta, final boolean checkDistance) {
        final int offset = mulFixed(delta, this.step);
        this.position += offset;
        int dist = 0;
        if (checkDistance) {
            dist = this.gapTo(this.rival);
            if (dist < (this.getUnitWidth() << 1)) this.position = this.rival.position - mulFixed(this.step, (this.getUnitWidth() << 1));
        }
        if (this.position < this.minPos) this.position = this.minPos;
        if (this.position > this.maxPos) this.position = this.maxPos;
    }

    public final int distanceTo(final RacePlayer rival) {
        if (rival == null) return 100 << 16;
        int dist = (this.position - rival.position) >> 16;
        if (dist >= 0) return dist;
        return -dist;
    }

    public final int gapTo(final RacePlayer other) {
        int dist = this.position - other.position;
        if (dist >= 0) return dist;
        return -dist;
    }

    public final int getCurrentSpeed() {
        return this.currentSpeed >> 16;
    }

    public final int getTopSpeed() {
        return this.topSpeed >> 16;
    }

    public final int getTargetSpeed() {
        return this.targetSpeed >> 16;
    }

    public final int getBoost() {
        return this.boost >> 16;
    }

    public final int getBoostMax() {
        return this.boostMax >> 16;
    }

    public final int getCeiling() {
        return this.ceiling >> 16;
    }

    public final int getUnitWidth() {
        return 32 << 16;
    }

    public final int getPosition() {
        return this.position >> 16;
    }

    public final int getStat(final int type, final int mode) {
        final int buildup = this.stats[type][1];
        final int current = this.stats[type][0];
        switch (mode) {
            case 0:
                return current;
            case 1:
                return buildup;
            case 3:
                return buildup - current;

            case 4:
                if (buildup == 0) return 0;
                return (current * 100) / buildup;
            case 5:
                if (buildup == 0) return 0;
                return ((buildup - current) * 100) / buildup;
        }
        return -1;
    }

    public final void copyStats(final int[][] dst) {
        for (int i = 0; i < this.stats.length; i++) {
            for (int j = 0; j < this.stats[0].length; j++) {
                dst[i][j] = this.stats[i][j];
            }
        }
    }

    public final void run() {
        if (this.isPlayer) {
            this.stage = this.host.leftChoice;
        } else {
            this.stage = this.host.rightChoice;
        }
        if (this.isPlayer) {
            this.screen.canvas.spriteSheet.flipped = false;
            if (this.host.isModeOne()) {
                this.loadBaseStats(this.host.attributeStats);
                final String name = this.host.boxerName;
                this.setLabel("", name);
            } else {
                this.loadBaseStats(GameData.baseStatTable[this.host.leftChoice]);
                final String t = GameData.levelRanges[this.host.leftChoice][0];
                final String n = GameData.levelRanges[this.host.leftChoice][1];
                this.setLabel(t, n);
            }
        } else {
            if (this.host.isModeOne() && (this.host.careerDivision == 2 || this.host.careerDivision == 3)) {
                // CPU 属性加成，在独立的副本上进行，不改动表格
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
            final String t = GameData.levelRanges[this.host.rightChoice][0];
            final String n = GameData.levelRanges[this.host.rightChoice][1];
            this.setLabel(t, n);
        }
        this.driver = this.screen.canvas.spriteSheet.createSprite();
        this.overlay = this.screen.canvas.spriteSheet.createSprite();
        this.screen.canvas.spriteSheet.flipped = false;
        if (!this.isPlayer) {
            this.driver.instant = true;
            this.overlay.instant = true;
        }
        this.speedRatio = divFixed(this.targetSpeed, 0x30000);
        this.floor = divFixed(this.ceiling, 0x30000);
        this.inverseSpeed = divFixed(1 << 16, this.targetSpeed);
        this.scale = mulFixed(mulFixed(this.ceiling, 3932), this.grip << 16);
        if (this.scale < 131072000) this.scale = 131072000;
        this.scaleStep = divFixed(this.scale, 163840);
        if (this.host.isModeOne() && this.isPlayer) {
            this.tierA = (this.tierB = (this.tierC = (this.tierD = (this.tierE = (this.tierF = 50)))));
        } else {
            this.tierA = GameData.tierTable[this.stage][0];
            this.tierB = GameData.tierTable[this.stage][1];
            this.tierC = GameData.tierTable[this.stage][2];
            this.tierD = GameData.tierTable[this.stage][3];
            this.tierE = GameData.tierTable[this.stage][4];
            this.tierF = GameData.tierTable[this.stage][5];
            this.loadWeight();
            this.delayTicks = 200;
            final int factor = 0x10000 - this.weight;
            final int delta = mulFixed(factor, 500 << 16) >> 16;
            this.delayTicks += delta;
        }
        this.tickAccum = 0;
        this.applyAction(0);
    }

    public final void draw(final Graphics g, final int x, final int y) {
        this.driver.draw(g, x, y);
    }

    public final void resetBoost() {
        final int m = this.baseStats[0] << 16;
        this.ceiling = m;
        this.boostMax = m;
        this.boost = m;
    }

    public final void resetSpeed() {
        final int s = this.baseStats[1] << 16;
        this.targetSpeed = s;
        this.topSpeed = s;
        this.currentSpeed = s;
    }

    public final void loadWeight() {
        this.tempo = this.baseStats[3];
        this.weight = divFixed(this.tempo << 16, 100 << 16);
    }

    public final void loadGrip() {
        this.grip = this.baseStats[4];
    }

    public final void setLabel(final String typeName, final String boxerName) {
        this.label = boxerName;
    }

    public final int getLaneIndex() {
        return this.driver.value;
    }

    public final void handleKeys(final int mask, final int enabled) {
        if (!this.isPlayer) return;
        if ((mask & 0x1020) != 0) {
            this.queueSubAction(0);
            this.host.clearInput(0x1020);
        }
        if ((mask & 0x2) != 0) {
            this.queueSubAction(4);
            this.host.clearInput(0x2);
        }
        if ((mask & 0x80) != 0) {
            this.queueSubAction(3);
            this.host.clearInput(0x80);
        }
        if ((mask & 0x8) != 0) {
            this.queueSubAction(2);
            this.host.clearInput(0x8);
        }
        if ((mask & 0x200) != 0) {
            this.queueSubAction(1);
            this.host.clearInput(0x200);
        }
        if ((mask & 0x400) != 0) {
            this.queueSubAction(5);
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

    private void queueSubAction(final int subAction) {
        this.flags |= 0x01;
        this.subAction = subAction;
    }

    public final void tickState(final long delta) {
        if (this.ready) return;
        if (this.action == 19) this.flags &= 0x20;
        if ((this.action != 1) && this.shiftPending) {
            this.shiftPending = false;
            this.flags |= 0x01;
            this.subAction = 0;
        }
        if ((this.flags & 0x08) != 0) {
            shiftUp();
            if (this.upshift) this.flags &= (~(0x08 | 0x10));
        } else if ((this.flags & 0x10) != 0) {
            shiftDown();
            if (!this.upshift) this.flags &= (~(0x08 | 0x10));
        }
        if ((this.flags & 0x01) != 0) {
            this.commitAction();
            this.flags &= (~(0x01 | 0x02 | 0x04));
        } else if ((this.flags & 0x20) != 0) {
            this.handleGoState();
            this.flags &= ~0x20;
        } else if ((this.flags & 0x40) != 0) {
            this.handleStopState();
            this.flags &= ~0x40;
        } else if ((this.flags & 0x04) != 0) {
            brake(delta);
        } else if ((this.flags & 0x02) != 0) {
            accelerate(delta);
        }
    }

    private void shiftUp() {
        if (this.isShiftable() && (!this.upshift)) {
            this.reset();
            this.upshift = true;
            this.applyAction(0);
        } else if (this.canShiftNow() && this.upshift) {
            applyAction(11);
        }
    }

    private void shiftDown() {
        if (this.isShiftable() && (this.upshift)) {
            this.reset();
            this.upshift = false;
            this.applyAction(0);
        } else if (this.canShiftNow() && (!this.upshift)) {
            applyAction(11);
        }
    }

    private void commitAction() {
        if (this.canCommitPick()) {
            this.shiftCount++;
            this.trackIndex = mapStageToTrack();
            if (this.subAction == 0) this.lastTapMs = System.currentTimeMillis();
            else this.reset();
            this.inZone = false;
            this.subAction = 99;
            this.applyAction(1);
            recordStat(this.trackIndex, 1);
        }
    }

    private int computeDrag() {
        final int scaled = mulFixed(weight, getDriveForce());
        return 0x7AE + mulFixed(0x8f6, scaled);
    }

    private void brake(final long delta) {
        final int force = computeDrag();
        if (this.canBrake()) {
            if (this.action != 3) applyAction(3);
            final int value = mulFixed(-force, ((int) delta) << 16);
            moveBy(value, true);
        }
    }

    private void accelerate(final long delta) {
        final int force = computeDrag();
        if (this.canAccelerate()) {
            if (this.action != 2) applyAction(2);
            moveBy(mulFixed(force, ((int) delta) << 16), true);
        }
    }

    private void playEffect(final int trackIdx) {
        int effect = 0;
        switch (trackIdx) {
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
        this.driver.queue(effect, true, false);
    }

    private boolean isShiftable() {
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

    private boolean canShiftNow() {
        return isShiftable();
    }

    private boolean canCommitPick() {
        switch (this.action) {
            case 0:
            case 2:
            case 3:
            case 13:
                return true;
            case 1:
                if ((this.subAction == 0) && isZoneLegal()) this.shiftPending = true;
            default:
                return false;
        }
    }

    private boolean canAccelerate() {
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

    private boolean canBrake() {
        return canAccelerate();
    }

    private void checkZoneEntry() {
        if (!this.rival.isInteractable()) return;
        final int radius = GameData.trackTable[this.trackIndex][4] << 16;
        final int low = GameData.trackTable[this.trackIndex][0];
        final int high = GameData.trackTable[this.trackIndex][1];
        final int delta = this.gapTo(this.rival) - (16 << 16);
        if (delta <= radius) {
            if ((this.driver.value >= low) && (this.driver.value <= high)) {
                this.inZone = true;
                this.chooseTransition();
            }
        }
    }

    private void chooseTransition() {
        if (this.rival.canTriggerRoute() && (!this.isTrackOpenAhead())) {
            this.rival.requestBoostEnd();
            this.requestBrakeStop();
        } else if (this.rival.shouldAutoShiftAlt() && (!this.isTrackOpenAhead())) {
            this.rival.requestPit();
            this.applyHardBrake();
        } else {
            this.rival.applyContact();
            enterPickState();
        }
    }

    private void enterPickState() {
        applyDecel(brakeHard, accelLight);
        recordStat(this.trackIndex, 0);
    }

    private void applyIdleDrag() {
        applyDecel(dragSoft, brakeSoft);
    }

    private void applyHardBrake() {
        applyDecel(dragMid, accelSoft);
    }

    private void applyDecel(final int currentMul, final int cooldownMul) {
        if (this.isCooldownActive()) return;
        final int base = GameData.trackTable[this.trackIndex][2] << 16;
        final int cur = mulFixed(base, currentMul);
        this.currentSpeed -= cur;
        if (this.currentSpeed < 0) this.currentSpeed = 0;
        final int cool = mulFixed(base, cooldownMul);
        this.topSpeed -= cool;
        if (this.topSpeed < this.speedRatio) this.topSpeed = this.speedRatio;
    }

    // Effect of the rival's hit on this competitor.
    private void applyContact() {
        final int halfBase = GameData.trackTable[this.rival.trackIndex][3] << 16;
        final int halfFactor = mulFixed(halfBase >> 1, this.rival.getDriveForce());
        final int half = (halfBase >> 1) + halfFactor;
        final int cost = mulFixed(half, (1 << 16));
        int actualDamage = cost;
        if ((this.action == 12) || (this.action == 22)) {
            actualDamage = mulFixed(cost, 163840);
        }
        if (!this.host.isModeTwo()) {
            this.score += actualDamage;
            this.bonus += actualDamage;
        }
        if (this.boosting) {
            boolean isbigexplose = !(rival.isTrackOpenAhead() && this.rival.crashes >= 2);
            scheduleDelay(actualDamage >> 16);
            if (this.rival.isTrackLapBonus() && isbigexplose) {
                this.boosting = false;
                this.applyAction(8);
                if (this.rival.isTrackOpenAhead()) {
                    this.rival.crashes++;
                }
            } else {
                this.applyAction(5);
            }
        } else {
            if (!this.host.isModeTwo()) {
                int decay = mulFixed(actualDamage, contactBrake);
                this.boostMax -= decay;
                if (this.boostMax < this.floor) this.boostMax = this.floor;
                this.boost -= actualDamage;
            }
            this.applyAction(5);
            if (this.rival.isTrackOpenAhead()) {
                this.cooldown = 5000;
            }
            scheduleDelay(actualDamage >> 16);
        }
    }

    private void requestPit() {
        this.applyAction(14);
    }

    private int mapStageToTrack() {
        switch (this.subAction) {
            case 0:
                return nextRotation();
            case 1:
                return 8;
            case 2:
                return 9;
            case 3:
                return 10;
            case 4:
                return 11;
            case 5:
                if (this.upshift) return 13;
                return 12;
        }
        return 99;
    }

    private int nextRotation() {
        int track = 99;
        if (this.upshift) {
            switch (this.rotation) {
                case 0:
                    track = 1;
                    break;
                case 1:
                    track = 3;
                    break;
                case 2:
                    track = 5;
                    break;
                case 3:
                    track = 7;
                    break;
            }
        } else {
            switch (this.rotation) {
                case 0:
                    track = 0;
                    break;
                case 1:
                    track = 2;
                    break;
                case 2:
                    track = 4;
                    break;
                case 3:
                    track = 6;
                    break;
            }
        }
        this.rotation++;
        if (this.rotation > 3) this.rotation = 0;
        return track;
    }

    public final void reset() {
        this.rotation = 0;
        this.shiftPending = false;
    }

    private boolean isZoneLegal() {
        boolean inner = false;
        if (this.upshift) inner = (this.trackIndex == 1) || (this.trackIndex == 3) || (this.trackIndex == 5);
        else inner = (this.trackIndex == 0) || (this.trackIndex == 2) || (this.trackIndex == 4);
        if ((this.action == 1) && inner) return true;
        return false;
    }

    private void checkIdleTimeout() {
        final long delta = System.currentTimeMillis() - this.lastTapMs;
        if (delta >= 1500) this.reset();
    }

    public final void resetAll() {
        this.resetBoost();
        this.resetSpeed();
        this.loadWeight();
        this.loadGrip();
        for (int i = 0; i < this.stats.length; i++) {
            for (int j = 0; j < this.stats[0].length; j++) {
                this.stats[i][j] = 0;
            }
        }
    }

    private void loadBaseStats(final int[] src) {
        System.arraycopy(src, 0, this.baseStats, 0, GameData.baseStatTable[0].length);
        this.resetAll();
    }

    private boolean isInteractable() {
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

    private void requestBrakeStop() {
        this.applyAction(12);
    }

    private void requestBoostEnd() {
        this.applyAction(13);
    }

    private boolean shouldAutoShiftAlt() {
        boolean canpinch = false;
        if (((this.upshift) && this.rival.isTrackRaceable()) || ((!this.upshift) && (this.rival.isTrackNotRaceable()))) {
            canpinch = true;
        }
        if ((canpinch) && ((this.action == 0) || (this.action == 0))) return true;
        return false;
    }

    private boolean canTriggerRoute() {
        boolean canpinch = false;
        if (((this.upshift) && this.rival.isTrackRaceable()) || ((!this.upshift) && (this.rival.isTrackNotRaceable()))) {
            canpinch = true;
        }
        if ((this.rival.trackIndex != 99) && (this.action == 11) && (canpinch)) {
            boolean flag = false;
            if (this.upshift) flag = (this.driver.value >= 1) && (this.driver.value <= 4);
            else flag = (this.driver.value >= 1) && (this.driver.value <= 3);
            return flag;
        }
        return false;
    }

    public final boolean isSpecialTrack() {
        if (this.trackIndex != 99) {
            if (GameData.trackTable[this.trackIndex][6] == 1) return true;
            return false;
        }
        return false;
    }

    public final boolean isPlainTrack() {
        if (this.trackIndex != 99) {
            if (GameData.trackTable[this.trackIndex][6] == 0) return true;
            return false;
        }
        return false;
    }

    public final boolean isTrackRaceable() {
        if (this.trackIndex != 99) {
            if (GameData.trackTable[this.trackIndex][5] == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean isTrackNotRaceable() {
        if (this.trackIndex != 99) {
            if (GameData.trackTable[this.trackIndex][5] == 0) return true;
            return false;
        }
        return false;
    }

    public final boolean isTrackOpenAhead() {
        if (this.trackIndex != 99) {
            if (GameData.trackTable[this.trackIndex][13] == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean isTrackLapBonus() {
        if (this.trackIndex != 99) {
            if (GameData.trackTable[this.trackIndex][15] == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final void updateTimers(final long delta) {
        this.flags = 0;
        if (this.distanceTo(this.rival) > 80) {
            this.flags |= 0x02;
        } else {
            this.flags &= ~0x02;
        }
        if (this.countdown > 0) {
            this.countdown -= delta;
            if (this.countdown <= 0) this.timeUp = true;
            return;
        }
        switch (((GameScreen) this.screen).selectedIndex) {
            case 0:
                this.countdown = 2000;
                return;
            case 1:
                if (this.upshift) this.flags |= 0x10;
                if ((this.rival.trackIndex == 1) && (this.action == 5)) {
                    this.countdown = 4000;
                    return;
                }
                break;
            case 2:
                if (!this.upshift) this.flags |= 0x08;
                if ((this.rival.trackIndex == 0) && (this.action == 5)) {
                    this.countdown = 4000;
                    return;
                }
                break;
            case 3:
                if (this.upshift) this.flags |= 0x10;
                if ((this.rival.trackIndex == 7) && (this.action == 5)) {
                    this.countdown = 4000;
                    return;
                }
                break;
            case 4:
                if (!this.upshift) this.flags |= 0x08;
                if ((this.rival.trackIndex == 6) && (this.action == 5)) {
                    this.countdown = 4000;
                    return;
                }
                break;
            case 5:
                if (this.upshift) this.flags |= 0x10;
                if ((this.rival.trackIndex == 9) && (this.action == 5)) {
                    this.countdown = 4000;
                    return;
                }
                break;
            case 6:
                if (!this.upshift) this.flags |= 0x08;
                if ((this.rival.trackIndex == 8) && (this.action == 5)) {
                    this.countdown = 4000;
                    return;
                }
                break;
            case 7:
                if (this.upshift) this.flags |= 0x10;
                if ((this.rival.trackIndex == 11) && (this.action == 5)) {
                    this.countdown = 4000;
                    return;
                }
                break;
            case 8:
                if (!this.upshift) this.flags |= 0x08;
                if ((this.rival.trackIndex == 10) && (this.action == 5)) {
                    this.countdown = 4000;
                    return;
                }
                break;
            case 9:
                if (!this.upshift) {
                    this.flags |= 0x08;
                }
                if (this.distanceTo(this.rival) <= 80) {
                    this.queueSubAction(0);
                }
                if ((this.rival.action == 14) && (this.rival.upshift)) {
                    this.countdown = 4000;
                }
                return;
            case 10:
                if (this.upshift) {
                    this.flags |= 0x10;
                }
                if (this.distanceTo(this.rival) <= 80) {
                    this.queueSubAction(0);
                }
                if ((this.rival.action == 14) && (this.rival.shouldAutoShift())) {
                    this.countdown = 4000;
                }
                return;
            case 11:
                if (!this.upshift) this.flags |= 0x08;
                if (this.distanceTo(this.rival) <= 80) this.queueSubAction(4);
                if ((this.action == 12) && (this.rival.upshift)) this.countdown = 4000;
                else break;
                return;
            case 12:
                if (this.upshift) this.flags |= 0x10;
                if (this.distanceTo(this.rival) <= 80) this.queueSubAction(3);
                if ((this.action == 12) && (this.rival.shouldAutoShift())) this.countdown = 4000;
                else break;
                return;
            case 13:
                if (this.action == 20) this.countdown = 4000;
                else break;
                return;
            case 14:
                if (((this.rival.trackIndex == 12) || (this.rival.trackIndex == 13)) && (this.action == 5)) this.countdown = 4000;
                else break;
                return;
            case 15:
                if (this.rival.action == 22) {
                    this.countdown = 0;
                    this.timeUp = true;
                }
                break;

            case 90:
                if (!this.upshift) {
                    this.flags |= 0x08;
                }
                if (this.distanceTo(this.rival) <= 80) {
                    this.queueSubAction(0);
                }
                return;
        }
    }

    private void recordStat(final int trackIndex, final int mode) {
        int index = -1;
        switch (trackIndex) {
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

    private void applyTrackDrag(final int delta) {
        final int moveLow = GameData.trackTable[this.trackIndex][8];
        final int moveHigh = GameData.trackTable[this.trackIndex][9];
        final int moveGain = GameData.trackTable[this.trackIndex][7];
        final int recovLow = GameData.trackTable[this.trackIndex][11];
        final int recovHigh = GameData.trackTable[this.trackIndex][12];
        final int recovGain = GameData.trackTable[this.trackIndex][10];
        boolean instason = this.isTrackOpenAhead();
        if ((moveGain > 0) && (this.driver.value >= moveLow) && (this.driver.value <= moveHigh)) {
            if (!this.inZone) {
                final int move = mulFixed(moveGain, (int) delta << 16);
                moveBy(move, instason);
            }
        } else if ((recovGain > 0) && (this.driver.value >= recovLow) && (this.driver.value <= recovHigh)) {
            final int recover = mulFixed(recovGain, (int) delta << 16);
            moveBy(-recover, instason);
        }
    }

    private boolean isCloseToRival() {
        final int gap = this.gapTo(this.rival);
        if (gap <= (80 << 16)) return true;
        return false;
    }

    public final void paintOverlay(final Graphics g, final int x, final int y) {
        if (this.isOverlayState()) this.overlay.draw(g, x, y);
    }

    public final boolean isOverlayState() {
        switch (this.action) {
            case 15:
            case 17:
            case 18:
            case 21:
                return true;
        }
        return false;
    }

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

    private void handleGoState() {
        if ((this.action == 19) && (this.idleMs > 500)) {
            this.applyAction(20);
            this.rival.applyAction(21);
        } else if (this.canCommitNow()) {
            this.applyAction(15);
        }
    }

    private void handleStopState() {
        if (this.canCommitPick()) this.applyAction(22);
    }

    public final boolean isCooldownActive() {
        if (this.cooldown > 0) return true;
        return false;
    }

    public final int getDriveForce() {
        return mulFixed(this.currentSpeed, this.inverseSpeed);
    }

    private void checkBoostExpiry() {
        if (this.boostTimer >= 8000) {
            this.addBoost(12000L);
            this.cooldown = 5000;
            this.boosting = false;
        }
    }

    public final void clearFlags() {
        this.reset();
        this.flags = (this.cooldown = 0);
        this.boosting = (this.eventPending = false);
    }

    public final void resetForRace() {
        this.score = 0;
        this.streak = 0;
        this.clearFlags();
        if (!this.upshift) this.shiftUp();
        this.applyAction(0);
        this.addBoost(25000L);
    }

    public final void resetScore() {
        this.score = (this.bonus = 0);
        this.phase = 0;
        this.crashes = 0;
        this.finished = false;
        this.clearFlags();
    }

    public final void endRun() {
        if ((this.action != 19) && (this.action != 18) && (this.action != 21) && (this.action != 20)) {
            if ((this.action == 0) && (this.upshift)) this.shiftDown();
        } else {
            this.applyAction(0);
        }
        this.clearFlags();
    }

    public final void setTargetPos(final int pos) {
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
        if (!this.driver.busy) {
            this.upshift = false;
            this.driver.queue(88, true, true);
        }
        if (this.position < this.targetPos) {
            this.position += mulFixed(1638, (int) delta << 16);
            if (this.position > this.targetPos) this.position = this.targetPos;
        } else if (this.position > this.targetPos) {
            this.position -= mulFixed(1638, (int) delta << 16);
            if (this.position < this.targetPos) this.position = this.targetPos;
        }
    }

    public final boolean isRaceFinish() {
        if (this.action == 10) return true;
        return false;
    }

    public final int computeShiftChance() {
        final int base = divFixed(this.bonus, this.scale);
        final int raw = mulFixed(this.scaleStep, this.streak << 16);
        final int alt = divFixed(raw, this.scale);
        if (alt > base) return alt;
        return base;
    }

    public final void tickDecision(final long delta) {
        this.tickAccum += delta;
        if (this.tickAccum < this.delayTicks) return;

        if (this.boosting) checkOvertakeWindow();
        if (handleRivalSwap()) return;

        if (isEarlyTrack() && (!passesChance(this.tierB)) && passesChance(this.tierA)) {
            if (this.lastRoute != this.trackIndex) {
                chooseBrake();
                this.lastRoute = this.trackIndex;
                return;
            }
        }

        if (this.rival.isBoostLaunch() && passesChance(this.tierC)) handleFarRival();

        adjustTiming();

        if ((!this.rival.boosting) && (!this.rival.isPitting())) {
            if (this.action == 19) {
                this.markBoostRoute();
                return;
            }
            this.decideAction(delta);
        } else {
            this.handleCloseRival();
        }
    }

    private void decideAction(final long delta) {
        this.updateRisk(11, 100);
        if ((this.distanceTo(this.rival) > 90) && (this.rival.action == 3) && (this.rival.idleMs > 1000) && passesChance(this.tierA)) {
            this.flags |= 0x40;
            return;
        }
        if (passesChance(this.tierA)) {
            if (passesChance(this.tierB)) {
                if (!this.isRivalClose(9)) {
                    this.flagRisk(9);
                    return;
                }
                this.chooseOvertake();
            } else {
                if (!this.isRivalClose(1)) {
                    this.flagRisk(1);
                    return;
                }
                this.chooseBrake();
            }
        }
    }

    private boolean passesChance(final int percent) {
        final int roll = BoxingCanvas.randomRange(1, 100);
        if (percent >= roll) return true;
        return false;
    }

    private boolean chooseOvertake() {
        if (!this.isRivalTrailing()) {
            if (passesChance(this.tierA) && isRivalClose(11)) this.queueSubAction(4);
            else if (isRivalClose(9)) this.queueSubAction(2);
            else return false;
        } else if (passesChance(this.tierA) && isRivalClose(10)) this.queueSubAction(3);
        else if (isRivalClose(8)) this.queueSubAction(1);
        else return false;
        return true;
    }

    private boolean isRivalTrailing() {
        if (this.passesChance(this.tierC)) return this.rival.upshift;
        return!this.rival.upshift;
    }

    private boolean chooseBrake() {
        if (!this.isRivalTrailing()) {
            if (!this.isRivalClose(1)) return false;
            if (!this.upshift) this.shiftUp();
            else this.queueSubAction(0);
        } else {
            if (!this.isRivalClose(0)) return false;
            if (this.upshift) this.shiftDown();
            else this.queueSubAction(0);
        }
        return true;
    }

    private void flagRisk(final int scheme) {
        if (passesChance(this.tierA) && (!this.isRivalClose(scheme))) this.flags |= 0x02;
        else if ((!this.passesChance(this.tierA)) && (this.getDistanceToEnd() > 12)) this.flags |= 0x04;
    }

    private void handleCloseRival() {
        this.updateRisk(9, 80);
        if (this.passesChance(this.tierA) && (!this.isRivalClose(9))) this.flags |= 0x02;
        else if (this.isRivalClose(9) && this.passesChance(this.tierC)) this.chooseOvertake();
    }

    private void handleFarRival() {
        this.updateRisk(9, 80);
        if (this.passesChance(this.tierA) && this.isRivalClose(1)) this.chooseBrake();
        else if (this.isCloseToRival()) this.flags |= 0x04;
    }

    private void clearIfSafe(final int index) {
        if (this.isRivalClose(index)) this.flags &= ~(0x02 | 0x04);
    }

    private int computeThreshold(final int index) {
        int threshold = GameData.trackTable[index][4];
        final int low = GameData.trackTable[index][8];
        final int high = GameData.trackTable[index][9];
        final int gain = GameData.trackTable[index][7];
        if (gain > 0) threshold += mulFixed(gain, (high - low) * 100 << 16) >> 16;
        return threshold;
    }

    private void updateRisk(final int scheme, final int limit) {
        if ((this.flags & 0x02) != 0) clearIfSafe(scheme);
        if ((this.distanceTo(this.rival) >= limit) || this.atBounds()) this.flags &= ~(0x02 | 0x04);
    }

    private void checkOvertakeWindow() {
        if (this.isRivalClose(11)) {
            if (this.passesChance(this.tierF)) this.flags |= 0x20;
        }
    }

    private boolean handleRivalSwap() {
        if (this.rival.action != 1) return false;
        if (this.passesChance(this.tierC) && (this.prevSeq == this.rival.shiftCount)) {
            int allowed = 0;
            if (this.rival.isMidTrack()) {
                allowed = GameData.trackTable[this.rival.trackIndex][0] - 2;
                if (allowed < 0) allowed = 0;
                if (this.rival.getLaneIndex() < allowed) return false;
            }
            this.handleTierDecision();
            this.prevSeq = this.rival.shiftCount;
            return true;
        }
        this.prevSeq = this.rival.shiftCount;
        return true;
    }

    private void handleTierDecision() {
        if (passesChance(this.tierA)) {
            if (this.passesChance(this.tierD)) {
                if (this.rival.isTrackRaceable()) this.shiftUp();
                else if (!this.rival.isTrackRaceable()) this.shiftDown();
            }
        } else if (this.passesChance(this.tierE)) {
            this.flags |= 0x04;
        }
    }

    public final boolean isPitting() {
        if (this.action == 12) return true;
        return false;
    }

    public final void markBoostRoute() {
        if (this.passesChance(this.tierA) && this.passesChance(this.tierC) && (this.idleMs > 500)) this.flags |= 0x20;
    }

    public final boolean isBoostLaunch() {
        if (this.action == 15) return true;
        return false;
    }

    public final boolean isEarlyTrack() {
        if ((this.action == 1) && (this.trackIndex >= 0) && (this.trackIndex <= 5)) return true;
        return false;
    }

    public final boolean isMidTrack() {
        if ((this.action == 1) && (this.trackIndex >= 8) && (this.trackIndex <= 11)) return true;
        return false;
    }

    private void adjustTiming() {
        final int scale = 0x10000 - this.weight;
        final int offset = BoxingCanvas.randomRange(0, 500) << 16; // adjustment range
        final int delta = mulFixed(scale, offset) >> 16;
        this.tickAccum -= this.delayTicks + delta;
    }

    public final int getDistanceToEnd() {
        if (this.isPlayer) return (this.position - this.minPos) >> 16;
        return (this.maxPos - this.position) >> 16;
    }

    public final int getSteerBias() {
        int bias = -100;
        switch (this.driver.code) {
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

    public final int getDamage() {
        switch (this.driver.code) {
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
    private void scheduleDelay(final int scale) {
        int ms = scale * 5;
        if (ms > 1000) ms = 1000;
        this.host.vibrate(ms);
        this.host.playMusic(1, 0);
    }

    public final void resetShift() {
        this.upshift = false;
        this.applyAction(0);
    }

    public final boolean isRivalLeading() {
        if (this.action == 9) return true;
        return false;
    }

    private boolean canCommitNow() {
        return this.canCommitPick();
    }
}
