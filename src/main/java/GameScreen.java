import javax.microedition.lcdui.Graphics;

/**
 * The fight screen - manages both boxers, the camera, input, and all the rules of the fight.
 */
public final class GameScreen extends Screen implements Runnable {

    private static byte roundCount;

    public static final int[] defaultSpriteTable = {
            1053, 4, 0, 1, 0, 1054, 4, 0, 1, 0, 1055, 4, 0, 1, 0, 1056, 4, 0, 1,
            0, 1072, 4, 0, 0, 0, 1073, 4, 0, 0, 0, 1000, 4, 3, 2, 0, 1001, 4, 3,
            2, 0, 1002, 4, 3, 2, 0, 1003, 4, 3, 2, 0, 1004, 4, 3, 2, 0, 1079, 4,
            3, 2, 0, 1080, 4, 3, 2, 0, 1081, 4, 3, 2, 0, 1057, 0, 0, 0, 0
    };

    public static final int[] lightSpriteTable = {
            1053, 4, 1, 1, 0, 1054, 4, 1, 1, 0, 1055, 4, 1, 1, 0, 1056, 4, 1, 1,
            0, 1072, 4, 5, 0, 0, 1073, 4, 5, 0, 0, 1000, 4, 9, 2, 0, 1001, 4, 9,
            2, 0, 1002, 4, 9, 2, 0, 1003, 4, 9, 2, 0, 1004, 4, 9, 2, 0, 1079, 4,
            9, 2, 0, 1080, 4, 9, 2, 0, 1081, 4, 9, 2, 0, 1057, 0, 0, 0, 0
    };

    public static final int[] mediumSpriteTable = {
            1053, 4, 2, 1, 0, 1054, 4, 2, 1, 0, 1055, 4, 2, 1, 0, 1056, 4, 2, 1,
            0, 1072, 4, 2, 0, 0, 1073, 4, 2, 0, 0, 1000, 4, 9, 2, 0, 1001, 4, 9,
            2, 0, 1002, 4, 9, 2, 0, 1003, 4, 9, 2, 0, 1004, 4, 9, 2, 0, 1079, 4,
            9, 2, 0, 1080, 4, 9, 2, 0, 1081, 4, 9, 2, 0, 1057, 0, 0, 0, 0
    };

    public static final int[] darkSpriteTable = {
            1053, 4, 5, 1, 0, 1054, 4, 5, 1, 0, 1055, 4, 5, 1, 0, 1056, 4, 5, 1,
            0, 1072, 4, 0, 0, 0, 1073, 4, 0, 0, 0, 1000, 4, 9, 2, 0, 1001, 4, 9,
            2, 0, 1002, 4, 9, 2, 0, 1003, 4, 9, 2, 0, 1004, 4, 9, 2, 0, 1079, 4,
            9, 2, 0, 1080, 4, 9, 2, 0, 1081, 4, 9, 2, 0, 1057, 0, 0, 0, 0
    };

    public static final int[] redSpriteTable = {
            1053, 4, 4, 1, 0, 1054, 4, 4, 1, 0, 1055, 4, 4, 1, 0, 1056, 4, 4, 1,
            0, 1072, 4, 4, 0, 0, 1073, 4, 4, 0, 0, 1000, 4, 8, 2, 0, 1001, 4, 8,
            2, 0, 1002, 4, 8, 2, 0, 1003, 4, 8, 2, 0, 1004, 4, 8, 2, 0, 1079, 4,
            8, 2, 0, 1080, 4, 8, 2, 0, 1081, 4, 8, 2, 0, 1057, 0, 0, 0, 0
    };

    public static final int[] blueSpriteTable = {
            1053, 4, 3, 1, 0, 1054, 4, 3, 1, 0, 1055, 4, 3, 1, 0, 1056, 4, 3, 1,
            0, 1072, 4, 0, 0, 0, 1073, 4, 0, 0, 0, 1000, 4, 9, 2, 0, 1001, 4, 9,
            2, 0, 1002, 4, 9, 2, 0, 1003, 4, 9, 2, 0, 1004, 4, 9, 2, 0, 1079, 4,
            9, 2, 0, 1080, 4, 9, 2, 0, 1081, 4, 9, 2, 0, 1057, 0, 0, 0, 0
    };

    public static final int[] greenSpriteTable = {
            1053, 4, 0, 1, 0, 1054, 4, 0, 1, 0, 1055, 4, 0, 1, 0, 1056, 4, 0, 1,
            0, 1072, 4, 6, 0, 0, 1073, 4, 6, 0, 0, 1000, 4, 2, 2, 0, 1001, 4, 2,
            2, 0, 1002, 4, 2, 2, 0, 1003, 4, 2, 2, 0, 1004, 4, 2, 2, 0, 1079, 4,
            2, 2, 0, 1080, 4, 2, 2, 0, 1081, 4, 2, 2, 0, 1057, 0, 0, 0, 0
    };

    public static final int[] yellowSpriteTable = {
            1053, 4, 3, 1, 0, 1054, 4, 3, 1, 0, 1055, 4, 3, 1, 0, 1056, 4, 3, 1,
            0, 1072, 4, 6, 0, 0, 1073, 4, 6, 0, 0, 1000, 4, 9, 2, 0, 1001, 4, 9,
            2, 0, 1002, 4, 9, 2, 0, 1003, 4, 9, 2, 0, 1004, 4, 9, 2, 0, 1079, 4,
            9, 2, 0, 1080, 4, 9, 2, 0, 1081, 4, 9, 2, 0, 1057, 0, 0, 0, 0
    };

    public static final int[] orangeSpriteTable = {
            1053, 4, 3, 1, 0, 1054, 4, 3, 1, 0, 1055, 4, 3, 1, 0, 1056, 4, 3, 1,
            0, 1072, 4, 4, 0, 0, 1073, 4, 4, 0, 0, 1000, 4, 9, 2, 0, 1001, 4, 9,
            2, 0, 1002, 4, 9, 2, 0, 1003, 4, 9, 2, 0, 1004, 4, 9, 2, 0, 1079, 4,
            9, 2, 0, 1080, 4, 9, 2, 0, 1081, 4, 9, 2, 0, 1057, 0, 0, 0, 0
    };

    public static final int[] purpleSpriteTable = {
            1053, 4, 5, 1, 0, 1054, 4, 5, 1, 0, 1055, 4, 5, 1, 0, 1056, 4, 5, 1,
            0, 1072, 4, 5, 0, 0, 1073, 4, 5, 0, 0, 1000, 4, 9, 2, 0, 1001, 4, 9,
            2, 0, 1002, 4, 9, 2, 0, 1003, 4, 9, 2, 0, 1004, 4, 9, 2, 0, 1079, 4,
            9, 2, 0, 1080, 4, 9, 2, 0, 1081, 4, 9, 2, 0, 1057, 0, 0, 0, 0
    };

    public static final int[] whiteSpriteTable = {
            1053, 4, 4, 1, 0, 1054, 4, 4, 1, 0, 1055, 4, 4, 1, 0, 1056, 4, 4, 1,
            0, 1072, 4, 3, 0, 0, 1073, 4, 3, 0, 0, 1000, 4, 6, 2, 0, 1001, 4, 6,
            2, 0, 1002, 4, 6, 2, 0, 1003, 4, 6, 2, 0, 1004, 4, 6, 2, 0, 1079, 4,
            6, 2, 0, 1080, 4, 6, 2, 0, 1081, 4, 6, 2, 0, 1057, 0, 0, 0, 0
    };

    public static final int[] greySpriteTable = {
            1053, 4, 5, 1, 0, 1054, 4, 5, 1, 0, 1055, 4, 5, 1, 0, 1056, 4, 5, 1,
            0, 1072, 4, 4, 0, 0, 1073, 4, 4, 0, 0, 1000, 4, 6, 2, 0, 1001, 4, 6,
            2, 0, 1002, 4, 6, 2, 0, 1003, 4, 6, 2, 0, 1004, 4, 6, 2, 0, 1079, 4,
            6, 2, 0, 1080, 4, 6, 2, 0, 1081, 4, 6, 2, 0, 1057, 0, 0, 0, 0
    };

    public static final int[] pinkSpriteTable = {
            1053, 4, 3, 1, 0, 1054, 4, 3, 1, 0, 1055, 4, 3, 1, 0, 1056, 4, 3, 1,
            0, 1072, 4, 5, 0, 0, 1073, 4, 5, 0, 0, 1000, 4, 1, 2, 0, 1001, 4, 1,
            2, 0, 1002, 4, 1, 2, 0, 1003, 4, 1, 2, 0, 1004, 4, 1, 2, 0, 1079, 4,
            1, 2, 0, 1080, 4, 1, 2, 0, 1081, 4, 1, 2, 0, 1057, 0, 0, 0, 0
    };

    public static final int[] brownSpriteTable = {
            1053, 4, 2, 1, 0, 1054, 4, 2, 1, 0, 1055, 4, 2, 1, 0, 1056, 4, 2, 1,
            0, 1072, 4, 0, 0, 0, 1073, 4, 0, 0, 0, 1000, 4, 8, 2, 0, 1001, 4, 8,
            2, 0, 1002, 4, 8, 2, 0, 1003, 4, 8, 2, 0, 1004, 4, 8, 2, 0, 1079, 4,
            8, 2, 0, 1080, 4, 8, 2, 0, 1081, 4, 8, 2, 0, 1057, 0, 0, 0, 0
    };

    public static final int[] cyanSpriteTable = {
            1053, 4, 4, 1, 0, 1054, 4, 4, 1, 0, 1055, 4, 4, 1, 0, 1056, 4, 4, 1,
            0, 1072, 4, 4, 0, 0, 1073, 4, 4, 0, 0, 1000, 4, 11, 2, 0, 1001, 4,
            11, 2, 0, 1002, 4, 11, 2, 0, 1003, 4, 11, 2, 0, 1004, 4, 11, 2, 0,
            1079, 4, 11, 2, 0, 1080, 4, 11, 2, 0, 1081, 4, 11, 2, 0, 1057, 0, 0,
            0, 0
    };

    public static final int[] oliveSpriteTable = {
            1053, 4, 2, 1, 0, 1054, 4, 2, 1, 0, 1055, 4, 2, 1, 0, 1056, 4, 2, 1,
            0, 1072, 4, 3, 0, 0, 1073, 4, 3, 0, 0, 1000, 4, 6, 2, 0, 1001, 4, 6,
            2, 0, 1002, 4, 6, 2, 0, 1003, 4, 6, 2, 0, 1004, 4, 6, 2, 0, 1079, 4,
            6, 2, 0, 1080, 4, 6, 2, 0, 1081, 4, 6, 2, 0, 1057, 0, 0, 0, 0
    };

    public static final int[] navySpriteTable = {
            1053, 4, 3, 1, 0, 1054, 4, 3, 1, 0, 1055, 4, 3, 1, 0, 1056, 4, 3, 1,
            0, 1072, 4, 2, 0, 0, 1073, 4, 2, 0, 0, 1000, 4, 6, 2, 0, 1001, 4, 6,
            2, 0, 1002, 4, 6, 2, 0, 1003, 4, 6, 2, 0, 1004, 4, 6, 2, 0, 1079, 4,
            6, 2, 0, 1080, 4, 6, 2, 0, 1081, 4, 6, 2, 0, 1057, 0, 0, 0, 0
    };

    public static final int[] tealSpriteTable = {
            1053, 4, 4, 1, 0, 1054, 4, 4, 1, 0, 1055, 4, 4, 1, 0, 1056, 4, 4, 1,
            0, 1072, 4, 6, 0, 0, 1073, 4, 6, 0, 0, 1000, 4, 1, 2, 0, 1001, 4, 1,
            2, 0, 1002, 4, 1, 2, 0, 1003, 4, 1, 2, 0, 1004, 4, 1, 2, 0, 1079, 4,
            1, 2, 0, 1080, 4, 1, 2, 0, 1081, 4, 1, 2, 0, 1057, 0, 0, 0, 0
    };

    public static final int[] maroonSpriteTable = {
            1053, 4, 1, 1, 0, 1054, 4, 1, 1, 0, 1055, 4, 1, 1, 0, 1056, 4, 1, 1,
            0, 1072, 4, 5, 0, 0, 1073, 4, 5, 0, 0, 1000, 4, 8, 2, 0, 1001, 4, 8,
            2, 0, 1002, 4, 8, 2, 0, 1003, 4, 8, 2, 0, 1004, 4, 8, 2, 0, 1079, 4,
            8, 2, 0, 1080, 4, 8, 2, 0, 1081, 4, 8, 2, 0, 1057, 0, 0, 0, 0
    };

    public static final int[] silverSpriteTable = {
            1053, 4, 5, 1, 0, 1054, 4, 5, 1, 0, 1055, 4, 5, 1, 0, 1056, 4, 5, 1,
            0, 1072, 4, 3, 0, 0, 1073, 4, 3, 0, 0, 1000, 4, 11, 2, 0, 1001, 4,
            11, 2, 0, 1002, 4, 11, 2, 0, 1003, 4, 11, 2, 0, 1004, 4, 11, 2, 0,
            1079, 4, 11, 2, 0, 1080, 4, 11, 2, 0, 1081, 4, 11, 2, 0, 1057, 0, 0,
            0, 0
    };

    /**
     * Player table used in career mode.
     */
    public static final int[] careerSpriteTable = {
            1053, 4, 2, 1, 0, 1054, 4, 2, 1, 0, 1055, 4, 2, 1, 0, 1056, 4, 2, 1,
            0, 1072, 4, 6, 0, 0, 1073, 4, 6, 0, 0, 1000, 4, 5, 2, 0, 1001, 4, 5,
            2, 0, 1002, 4, 5, 2, 0, 1003, 4, 5, 2, 0, 1004, 4, 5, 2, 0, 1079, 4,
            5, 2, 0, 1080, 4, 5, 2, 0, 1081, 4, 5, 2, 0, 1058, 0, 0, 0, 0
    };

    /**
     * Player table used in the tutorial.
     */
    public static final int[] tutorialSpriteTable = {
            1053, 4, 2, 1, 0, 1054, 4, 2, 1, 0, 1055, 4, 2, 1, 0, 1056, 4, 2, 1,
            0, 1072, 4, 6, 0, 0, 1073, 4, 6, 0, 0, 1000, 4, 5, 2, 0, 1001, 4, 5,
            2, 0, 1002, 4, 5, 2, 0, 1003, 4, 5, 2, 0, 1004, 4, 5, 2, 0, 1079, 4,
            5, 2, 0, 1080, 4, 5, 2, 0, 1081, 4, 5, 2, 0, 1042, 0, 0, 0, 0
    };

    /**
     * Opponent table used in the tutorial.
     */
    public static final int[] sparringSpriteTable = {
            1053, 4, 0, 1, 0, 1054, 4, 0, 1, 0, 1055, 4, 0, 1, 0, 1056, 4, 0, 1,
            0, 1072, 4, 2, 0, 0, 1073, 4, 2, 0, 0, 1000, 4, 5, 2, 0, 1001, 4, 5,
            2, 0, 1002, 4, 5, 2, 0, 1003, 4, 5, 2, 0, 1004, 4, 5, 2, 0, 1079, 4,
            5, 2, 0, 1080, 4, 5, 2, 0, 1081, 4, 5, 2, 0, 1042, 4, 1, 3, 0
    };

    /** States in which pause does not open the pause menu. */
    public static final int[] pausedStates = {
            14, 17, 18
    };
    private static int currentHint;
    public final short[] hintIds = {
            104, 87, 89, 88, 90, 94, 96, 95, 97, 91, 92, 98, 99, 100, 101, 102,
            103
    };
    private final short[] punchLabelIds = {
            66, 67, 68, 69, 70, 71
    };

    /**
     * Index of the current round.
     */
    private byte roundIndex;
    /**
     * Round countdown timer in milliseconds.
     * When it drops below zero the round is considered timed out.
     */
    private long timeLeft;
    /**
     * Number of rounds won by the player in this set.
     * Used to decide the match winner.
     */
    private byte winCount;
    private int pendingState;

    /**
     * True while setState is running; pause then restores the pending state.
     */
    private boolean stateChanging;
    public int tutorialStep;

    /**
     * Which HUD message updateTutorial showed last.
     */
    private int hintPhase;

    private SpriteSheet spriteHost;
    private RacePlayer player;
    private RacePlayer opponent;
    private RacePlayer downedBoxer;
    private RacePlayer winner;
    private RacePlayer disqualifiedBoxer;

    private ScrollArrow getUpSprite;
    private ScrollArrow trophySprite;
    private ScrollArrow dazedSprite;
    private ScrollArrow impactSprite;

    /**
     * Screen index passed on when leaving the results.
     */
    private int menuIndex;

    /**
     * Screen to switch to once the results are left, or -1.
     */
    private int nextState;

    /**
     * Camera X position (16.16 fixed point).
     * Tracks the scroll position for the ring background.
     */
    private int cameraX;

    /**
     * Target camera X position (16.16 fixed point).
     * Camera eases toward this position.
     */
    private int cameraTarget;

    /**
     * Camera scroll velocity for smooth following.
     */
    private int cameraVelocity;

    /**
     * Calculated camera offset for drawing (cameraX adjusted for screen
     * center).
     */
    public int cameraOffset;

    /**
     * Minimum camera position (left bound).
     */
    private int minCameraX;

    /**
     * Maximum camera position (right bound).
     */
    private int maxCameraX;
    private int sideFlag = 0;

    private int ringStart;
    private int ringEnd;

    private int playerStartX;
    private int opponentStartX;

    private int hudHeight;
    private int bottomY;
    private int topY;
    private int floorY;
    private int markerY;
    private int markerVelocity;
    private int markerMinY;
    private int markerMaxY;
    private long bellTime;
    private ScrollArrow markerSprite;
    private int boxLeft;
    private int boxRight;
    private int boxTop;
    private int boxBottom;
    private int centerX;
    private int centerY;
    private int radiusSq;
    private boolean needsClear;
    private boolean needsRedraw;

    private boolean needsFullRedraw;
    private int cursorX;
    private int cursorY;

    private int cursorDirectionX;

    private int cursorDirectionY;

    private int playerHealthScale;
    private int opponentHealthScale;
    private int playerStaminaScale;

    private int opponentStaminaScale;
    private long frameCounter;
    private int playerPaletteId;
    private int opponentPaletteId;

    /** 16.16 fixed-point multiply. */
    private static final int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    /** 16.16 fixed-point divide. */
    private static final int divFixed(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    public GameScreen(BoxingCanvas parent, SpriteSheet sheet) {
        super(parent);
        System.gc();
        spriteHost = sheet;

        menuIndex = -1;
        nextState = -1;
        stateChanging = false;

        if (parent.logoFont == null) {
            parent.getWidth();
        } else {
            parent.logoFont.stringWidth(parent.getString(32));
        }
        System.gc();
    }

    private void loadBoxerSprite(boolean flip, int[] map, int seq) {
        spriteHost.flipped = flip;
        spriteHost.colourMap = map;
        spriteHost.loadSpriteFrom(canvas.textTable, seq);
        spriteHost.flipped = false;
        spriteHost.rebuild();
        spriteHost.flush();
        loadStep = loadStep + 2;
        System.gc();
    }

    public final synchronized void load() {
        try {
            setUp();
            return;
        } catch (OutOfMemoryError oom) {
            release();
            try {
                Thread.sleep(50L);
            } catch (Exception ig) {
            }
            System.gc();
            try {
                setUp();
                return;
            } catch (OutOfMemoryError oom2) {
                if (canvas.stopped) {
                    return;
                }
                oom.printStackTrace();
                canvas.stopLoop();
            }
        }
    }

    public final void setUp() {
        System.gc();
        roundCount = canvas.getRoundCount();
        loadStep = 1;
        if (canvas.stopped) {
            return;
        }
        playerPaletteId = pickPalette(true);
        opponentPaletteId = pickPalette(false);
        spriteHost.flipped = false;
        loadStep = 5;
        if (canvas.stopped) {
            return;
        }
        spriteHost.setPalette(canvas.paletteBase, playerPaletteId, canvas.paletteSize);
        loadStep = 10;
        if (canvas.stopped) {
            return;
        }
        getUpSprite = spriteHost.createSprite();
        getUpSprite.queue(126, true, false);
        markerSprite = spriteHost.createSprite();
        markerSprite.busy = false;
        int screenHeight = canvas.getHeight();
        markerY = screenHeight << 16;
        markerVelocity = 0;
        markerMinY = screenHeight - 0x21 << 16;
        markerMaxY = screenHeight << 16;
        bellTime = 0L;
        loadStep = 15;
        int[] playerMap = pickColourMap(true);
        int[] opponentMap = pickColourMap(false);
        loadBoxerSprite(false, playerMap, 3);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(true, opponentMap, 3);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(false, playerMap, 4);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(true, opponentMap, 4);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(false, playerMap, 5);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(true, opponentMap, 5);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(false, playerMap, 0x76);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(true, opponentMap, 0x76);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(false, playerMap, 0x82);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(true, opponentMap, 0x82);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(false, playerMap, 0x77);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(true, opponentMap, 0x77);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(false, playerMap, 6);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(true, opponentMap, 6);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(false, playerMap, 0x83);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(true, opponentMap, 0x83);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(false, playerMap, 0x48);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(true, opponentMap, 0x48);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(false, playerMap, 0x81);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(true, opponentMap, 0x81);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(false, playerMap, 0x49);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(true, opponentMap, 0x49);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(false, playerMap, 0x46);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(true, opponentMap, 0x46);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(false, playerMap, 0x47);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(true, opponentMap, 0x47);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(false, playerMap, 7);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(true, opponentMap, 7);
        if (canvas.stopped) {
            return;
        }
        loadBoxerSprite(false, playerMap, 0);
        if (canvas.stopped) {
            return;
        }
        spriteHost.flipped = true;
        spriteHost.setPalette(canvas.paletteBase, opponentPaletteId, canvas.paletteSize);
        loadBoxerSprite(true, opponentMap, 0);
        if (canvas.stopped) {
            return;
        }
        spriteHost.flipped = false;
        spriteHost.rebuild();
        spriteHost.flush();
        if (canvas.stopped) {
            return;
        }
        spriteHost.loadSpriteFrom(canvas.textTable, 0x7d);
        spriteHost.loadSpriteFrom(canvas.textTable, 0x7e);
        spriteHost.loadSpriteFrom(canvas.textTable, 0x7f);
        spriteHost.loadSpriteFrom(canvas.textTable, 0x80);
        if (canvas.stopped) {
            return;
        }
        spriteHost.loadSpriteFrom(canvas.textTable, 0x56);
        loadStep = 74;
        spriteHost.loadSpriteFrom(canvas.textTable, 0x73);
        loadStep = 76;
        spriteHost.loadSpriteFrom(canvas.textTable, 0x74);
        loadStep = 78;
        if (canvas.stopped) {
            return;
        }
        spriteHost.loadSpriteFrom(canvas.textTable, 0x61);
        loadStep = 80;
        spriteHost.loadSpriteFrom(canvas.textTable, 0x78);
        loadStep = 82;
        loadStep = 84;
        loadStep = 86;
        if (canvas.stopped) {
            return;
        }
        spriteHost.loadSpriteFrom(canvas.textTable, 0x6d);
        loadStep = 88;
        spriteHost.loadSpriteFrom(canvas.textTable, 0x6f);
        loadStep = 90;
        spriteHost.loadSpriteFrom(canvas.textTable, 0x52);
        spriteHost.loadSpriteFrom(canvas.textTable, 0x53);
        spriteHost.loadSpriteFrom(canvas.textTable, 0x54);
        loadStep = 92;
        spriteHost.loadSpriteFrom(canvas.textTable, 0x55);
        spriteHost.loadSpriteFrom(canvas.textTable, 0x70);
        spriteHost.loadSpriteFrom(canvas.textTable, 0x42);
        if (canvas.stopped) {
            return;
        }
        ringStart = (spriteHost.spriteWidth(0x74, 0) + -0xf8) / 2 << 0x10;
        ringEnd = ringStart + 0xf80000;
        minCameraX = canvas.getWidth() / 2 << 0x10;
        maxCameraX = (spriteHost.spriteWidth(0x74, 0) << 0x10) - minCameraX;
        int ringSpan = ringEnd - ringStart;
        // one twentieth of the ring; the boxers start at 5/20 and 15/20
        int step = divFixed(ringSpan, 0x140000);
        playerStartX = ringStart + mulFixed(step, 0x50000);
        opponentStartX = ringStart + mulFixed(step, 0xf0000);

        player = new RacePlayer(ringStart, ringEnd, canvas);
        loadStep = 94;
        opponent = new RacePlayer(ringStart, ringEnd, canvas);
        player.rival = opponent;
        opponent.rival = player;
        loadStep = 96;
        if (canvas.stopped) {
            return;
        }
        player.screen = this;
        player.position = playerStartX;
        player.setFacing(1);
        player.isPlayer = true;
        opponent.screen = this;
        opponent.position = opponentStartX;
        opponent.setFacing(-1);
        opponent.isPlayer = false;
        hudHeight = spriteHost.spriteHeight(0x56, 0) + 0;
        topY = hudHeight + 86;
        bottomY = canvas.getHeight() - spriteHost.spriteHeight(0x73, 0)
                  - spriteHost.spriteHeight(0x78, 0);
        floorY = bottomY + 1;
        if (canvas.stopped) {
            return;
        }
        int halfCursor = spriteHost.spriteWidth(0x7f, 0) >> 1;
        boxLeft = halfCursor << 16;
        boxRight = canvas.getWidth() - halfCursor + -1 << 16;
        boxTop = hudHeight + halfCursor << 16;
        boxBottom = bottomY - halfCursor + -1 << 16;
        centerX = boxLeft + (boxRight - boxLeft >> 1);
        centerY = boxTop + (boxBottom - boxTop >> 1);
        radiusSq = mulFixed(centerX - boxLeft, centerX - boxLeft);
        radiusSq += mulFixed(centerY - boxTop, centerY - boxTop);
        if (canvas.stopped) {
            return;
        }
        player.run();
        if (canvas.stopped) {
            return;
        }
        opponent.run();
        loadStep = 97;
        canvas.setSoftKeys(64, -1);
        if (canvas.stopped) {
            return;
        }
        playerHealthScale = 0x10800000 / (player.getFullHealth() << 0xb);
        opponentHealthScale = 0x10800000 / (opponent.getFullHealth() << 0xb);
        playerStaminaScale = 0x10800000 / (player.getFullStamina() << 0xb);
        opponentStaminaScale = 0x10800000 / (opponent.getFullStamina() << 0xb);
        dazedSprite = spriteHost.createSprite();
        dazedSprite.queue(0x61, true, true);
        impactSprite = spriteHost.createSprite();
        loadStep = 100;
        resetGame();
        if (canvas.isTutorialMode()) {
            setState(0x16);
        } else {
            setState(1);
        }
        stopShake();
        loaded = true;
        System.gc();
    }

    private void resetGame() {
        timeLeft = 0L;
        roundIndex = 0;
        winCount = 0;
        cameraX = maxCameraX + minCameraX >> 1;
        player.position = playerStartX;
        player.clearFlags();
        player.resetAll();
        player.resetGuard();
        opponent.position = opponentStartX;
        opponent.clearFlags();
        opponent.resetAll();
        opponent.resetGuard();
        canvas.setSoftKeys(64, -1);
        needsClear = true;
        needsRedraw = true;
        needsFullRedraw = true;
        frameCounter = 0L;
        disqualifiedBoxer = null;
        downedBoxer = null;
        winner = null;
        stopShake();
        setState(1);
    }

    public final synchronized void pause() {
        if ((((state != 10 && state != 11) && state != 12) && state != 0x13)
            && state != 0x14) {
            if (((state != 0xe && state != 0x11) && state != 0x12)
                && stateChanging) {
                state = pendingState;
                elapsed = 0L;
            }
        }
        if (loaded) {
            boolean openMenu = true;
            for (int i = 0; openMenu && i < pausedStates.length; i++) {
                if (state == pausedStates[i]) {
                    openMenu = false;
                }
            }
            if (openMenu) {
                canvas.openPauseMenu();
            }
        }
    }

    public final synchronized void refresh() {
        needsRedraw = true;
        needsFullRedraw = true;
    }

    /**
     * Drops the sprites and both boxers, then triggers garbage collection.
     */
    public final synchronized void release() {
        System.gc();
        impactSprite = null;
        dazedSprite = null;

        markerSprite = null;
        getUpSprite = null;

        opponent = null;
        player = null;

        System.gc();
    }

    public final void paint(Graphics g) {
        if (needsClear) {
            g.setColor(0);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            needsClear = false;
        }
        if ((state != 5 && state != 4) || (downedBoxer != player)) {

            switch (state) {
                case 0xb:
                    paintResults(g);
                    break;
                case 0xc:
                case 0x13:
                case 0x14:
                    paintChampionship(g);
                    break;
                case 18:
                    break;
                default:

                    if (state == 2 && !needsRedraw) {
                        paintHud(g);
                    } else {
                        paintHud(g);
                        needsRedraw = false;
                    }

                    paintBoxers(g);
                    paintFloor(g);

                    if (canvas.isTutorialMode())
                        paintHint(g);
                    else
                        paintBackground(g);

                    paintMarker(g);
                    if (canvas.isSlidingIn() || canvas.isSlidingOut() || canvas.isSlideAtEnd()) {
                        canvas.drawLetterbox(g);

                        needsFullRedraw = true;
                        needsRedraw = true;
                    }
                    switch (state) {
                        case 0x17:
                            paintPlayAgain(g);
                            break;
                        case 10:
                            paintDialog(g);
                            break;
                        case 0xf:
                            if (elapsed > 1000L)
                                paintText(g, 126);
                            break;
                        case 6:
                            paintText(g, 127);
                            break;
                        case 4:
                        case 5:
                            if (downedBoxer != player)
                                paintCount(g);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        } else {
            this.paintGetUp(g);
        }
        frameCounter = (frameCounter + 1L);
    }

    private void paintBoxers(Graphics g) {
        g.setClip(0, 0, 176, 220);

        if (player != null && opponent != null) {
            if (player.isClinching()) {
                paintPlayerOverlay(g);
                paintOpponentOverlay(g);
                paintOpponent(g);
                paintPlayer(g);
            } else if (opponent.isClinching()) {
                paintOpponentOverlay(g);
                paintPlayerOverlay(g);

                paintPlayer(g);
                paintOpponent(g);
            } else if (player.isDrawnInFront()) {
                if (opponent.isDrawnBehind()) {
                    paintPlayer(g);
                    paintOpponent(g);
                } else {
                    paintOpponent(g);
                    paintPlayer(g);
                }
            } else if (player.isDrawnBehind()) {
                if (player.punch != 4) {
                    paintPlayer(g);
                    paintOpponent(g);
                } else {
                    paintOpponent(g);
                    paintPlayer(g);
                }
            } else {
                paintPlayer(g);
                paintOpponent(g);
            }
            if (player.impactPending)
                paintImpact(g, player);
            else if (opponent.impactPending)
                paintImpact(g, opponent);

        }
    }

    private void paintOpponent(Graphics g) {
        spriteHost.setPalette(canvas.paletteBase, opponentPaletteId, canvas.paletteSize);
        int screenPos;
        opponent.draw(g, screenPos = screenX(opponent), floorY);
        if (opponent.dazed)
            dazedSprite.draw(g, screenPos, floorY);
    }

    private void paintPlayer(Graphics g) {
        spriteHost.setPalette(canvas.paletteBase, playerPaletteId, canvas.paletteSize);
        int screenPos;
        player.draw(g, screenPos = screenX(player), floorY);
        if (player.dazed)
            dazedSprite.draw(g, screenPos, floorY);
    }

    private void paintOpponentOverlay(Graphics g) {
        opponent.paintOverlay(g, screenX(opponent), floorY);
    }

    private void paintPlayerOverlay(Graphics g) {
        player.paintOverlay(g, screenX(player), floorY);
    }

    private void paintMarker(Graphics g) {
        if (markerY < markerMaxY)
            markerSprite.draw(g, canvas.getWidth() >> 1, markerY >> 16);
    }

    private void paintHint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int width = canvas.getWidth();
        int h = spriteHost.spriteHeight(0x56, 0);

        g.setColor(0x9f0002);
        g.drawRect(0, 0, width + -1, h + -1);
        g.setColor(0xff1400);
        g.drawRect(1, 1, width + -3, h + -3);
        g.setColor(0x9f0002);
        g.drawRect(2, 2, width + -5, h + -5);

        Font font = canvas.smallFont;
        if (!(canvas.menuOpen)) {
            if (needsFullRedraw) {
                g.setColor(0);
                g.fillRect(3, 3, width + -6, h + -6);
                canvas.drawTextAt(g, currentHint, canvas.smallFont, canvas.getWidth() + -8, 10, 4, 4, Graphics.LEFT | Graphics.TOP);

                needsFullRedraw = false;
            }
        } else {
            g.setColor(0);
            g.fillRect(3, 3, width + -6, h + -6);
            canvas.drawTextLine(g, 0x78, font, width >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void paintBackground(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        if (needsFullRedraw) {
            g.setColor(0);
            g.fillRect(0, 0, canvas.getWidth(), spriteHost.spriteHeight(0x56, 0));
            spriteHost.drawSprite(g, 0x56, 0, 0, 0, false, false);
            paintNames(g);
            paintPlayerHealth(g);
            paintPlayerStamina(g);
            paintOpponentHealth(g);
            paintOpponentStamina(g);
            paintRoundNumber(g);
            needsFullRedraw = false;
        } else {
            switch ((int) (frameCounter & 0x3L)) {
                case 0:
                    paintPlayerHealth(g);
                    break;
                case 1:
                    paintOpponentHealth(g);
                    break;
                case 2:
                    paintPlayerStamina(g);
                    break;
                case 3:
                    paintOpponentStamina(g);
                    break;
            }
        }

        if (canvas.largeFont != null) {
            paintTimer(g);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void paintPlayAgain(Graphics g) {
        canvas.drawIconDialogAt(g, '\u0001', 0x60, -1, null, 0, 0x24);
    }

    private void paintTextFrame(Graphics g, int textWidth, int textHeight) {
        int rectW = textWidth + 0x16;
        int rectH = textHeight + 0x16;
        int rectX = canvas.getWidth() - rectW >> 1;
        int rectY = canvas.getHeight() - rectH >> 1;
        drawFrame(g, rectX, rectY, rectW, rectH);
    }

    /**
     * Draws a three-line rectangular frame with a black fill.
     * <p>
     * The frame consists of:
     * <ul>
     * <li>An outer rectangle drawn with color 0x9f0002</li>
     * <li>A middle rectangle drawn with color 0xff1400</li>
     * <li>An inner rectangle drawn with color 0x9f0002</li>
     * </ul>
     *
     * @param g
     *            the Graphics object used for drawing
     * @param x
     *            the x-coordinate of the top-left corner of the rectangle
     * @param y
     *            the y-coordinate of the top-left corner of the rectangle
     * @param width
     *            the total width of the rectangle
     * @param height
     *            the total height of the rectangle
     */
    private void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(0x9f0002);
        g.drawRect(x, y, width + -1, height + -1);
        g.setColor(0xff1400);
        g.drawRect(x + 1, y + 1, width + -3, height + -3);
        g.setColor(0x9f0002);
        g.drawRect(x + 2, y + 2, width + -5, height + -5);
        g.setColor(0);
        g.fillRect(x + 3, y + 3, width + -6, height + -6);
    }

    /**
     * Draws a framed text string in the centre of the screen.
     * <p>
     * The frame size is estimated from the string length and the width of 'x'.
     *
     * @param g
     *            the Graphics object to draw with
     * @param resourceId
     *            the resource ID of the text to render
     */
    private void paintText(Graphics g, int resourceId) {
        Font font = canvas.smallFont;

        paintTextFrame(g, canvas.getString(resourceId).length()
                     * (font.charWidth('x') + font.spacing) + -1, font.height);
        canvas.drawTextLine(g, resourceId, font, canvas.getWidth() >> 1,
                canvas.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws the fight results screen: the player's per-row statistics, the
     * round tallies and, in career mode, the career record.
     *
     * @param g
     *            the Graphics object used for drawing operations
     */
    private void paintResults(Graphics g) {

        Font font = canvas.smallFont;
        g.setColor(0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

        canvas.drawStatsPanel(g, 2, 46);
        spriteHost.drawSprite(g, 0x42, 0, 0, 0, false, false);
        canvas.drawTextLine(g, 0x75, canvas.logoFont, 131, 27, Graphics.HCENTER | Graphics.TOP);
        canvas.drawTextLine(g, 0x33, font, 106, 55, Graphics.HCENTER | Graphics.TOP);
        canvas.drawTextLine(g, 0x34, font, 129, 55, Graphics.HCENTER | Graphics.TOP);
        canvas.drawTextLine(g, 0x35, font, 167, 55, Graphics.RIGHT | Graphics.TOP);
        StringBuffer buffer = new StringBuffer();

        int y = 0;
        for (int i = 0; i < 6; i++) {
            y = 67 + i * 9;
            canvas.drawTextLine(g, punchLabelIds[i], font, 14, y, Graphics.LEFT | Graphics.TOP);
            buffer.setLength(0);
            buffer.append(player.getStat(i, 0));
            font.drawString(g, buffer.toString(), 106, y, Graphics.HCENTER | Graphics.TOP);
            buffer.setLength(0);
            buffer.append(player.getStat(i, 1));
            font.drawString(g, buffer.toString(), 129, y, Graphics.HCENTER | Graphics.TOP);
            buffer.setLength(0);
            buffer.append(player.getStat(i, 4));
            buffer.append(canvas.getString(0x36));
            font.drawString(g, buffer.toString(), 167, y, Graphics.RIGHT | Graphics.TOP);
        }

        g.setColor(0x7ca6a8);
        g.fillRect(9, 0x79, 0xa2, 2);
        g.fillRect(9, 0xa5, 0xa2, 2);
        canvas.drawTextLine(g, 0x3a, font, 0xe, 0x7f, Graphics.LEFT | Graphics.TOP);
        buffer.setLength(0);
        buffer.append(opponent.knockdowns);
        font.drawString(g, buffer.toString(), 0xa7, 0x7f, Graphics.RIGHT | Graphics.TOP);
        canvas.drawTextLine(g, 0x3b, font, 0xe, 0x88, Graphics.LEFT | Graphics.TOP);
        buffer.setLength(0);
        buffer.append(winCount);
        font.drawString(g, buffer.toString(), 0xa7, 0x88, Graphics.RIGHT | Graphics.TOP);
        canvas.drawTextLine(g, 0x3c, font, 0xe, 0x91, Graphics.LEFT | Graphics.TOP);
        buffer.setLength(0);
        buffer.append(roundIndex + 1 - winCount);
        font.drawString(g, buffer.toString(), 0xa7, 0x91, Graphics.RIGHT | Graphics.TOP);
        if (canvas.isCareerMode()) {
            buffer.setLength(0);
            buffer.append(canvas.getString(0x3d)).append(canvas.careerWins);
            canvas.logoFont.drawString(g, buffer.toString(), 0xe, 0xa9, Graphics.LEFT | Graphics.TOP);
            buffer.setLength(0);
            buffer.append(canvas.getString(0x3e)).append(canvas.careerLosses);
            canvas.logoFont.drawString(g, buffer.toString(), 0xa7, 0xa9, Graphics.RIGHT | Graphics.TOP);
        }
        buffer.setLength(0);
        needsClear = false;
        needsRedraw = false;
    }

    /**
     * Draws the play field with the aiming cursor and the target marker.
     *
     * @param g
     *            the Graphics object used for drawing operations
     */
    public final void paintGetUp(Graphics g) {
        needsRedraw = true;
        paintBackground(g);
        paintHud(g);
        paintBoxers(g);
        paintFloor(g);
        spriteHost.drawSprite(g, 0x7f, 0, cursorX >> 16, cursorY >> 16, false, false);
        spriteHost.drawSprite(g, 0x80, 0, centerX >> 16, centerY >> 16, false, false);
        if (state == 5)
            getUpSprite.draw(g, centerX >> 16, centerY >> 16);
        else
            paintCount(g);
    }

    /**
     * Draws the countdown frame at the target centre once a second has passed,
     * blinking near the end of each second.
     *
     * @param g
     *            the Graphics object used for drawing operations
     */
    public final void paintCount(Graphics g) {
        if (elapsed > 1000L
            && elapsed % 1000L < 940L) {
            spriteHost.drawSprite(g, 0x7d, (int) ((elapsed - 1000L) / 1000L),
                    centerX >> 16, centerY >> 16, false, false);
        }
    }

    /**
     * Moves the aiming cursor from the input direction, pulls it back in
     * proportion to how hard the downed boxer finds getting up, adds jitter and
     * clamps it to the box. Reaching the centre gets him up.
     *
     * @param delta
     *            the time elapsed since the last update in milliseconds
     */
    private void updateGetUpCursor(long delta) {
        int step = mulFixed(3000, (int) delta << 16);
        int moveX = mulFixed(step, cursorDirectionX);
        step = mulFixed(3000, (int) delta << 16);
        int moveY = mulFixed(step, cursorDirectionY);
        cursorX += moveX;
        cursorY += moveY;
        int deltaX = centerX - cursorX;
        int deltaY = centerY - cursorY;
        int dist = mulFixed(deltaX, deltaX)
                   + mulFixed(deltaY, deltaY);
        int closeness = divFixed(radiusSq - dist, radiusSq);
        int pull = mulFixed(downedBoxer.computeGetUpDifficulty(), closeness);
        cursorX += mulFixed(pull, -moveX);
        cursorY += mulFixed(pull, -moveY);
        cursorX += BoxingCanvas.randomRange(0, 2) - 1 << 16;
        cursorY += BoxingCanvas.randomRange(0, 2) - 1 << 16;
        int i;
        if ((i = cursorX) < boxLeft)
            cursorX = boxLeft;
        else if (i > boxRight)
            cursorX = boxRight;
        if ((i = cursorY) < boxTop)
            cursorY = boxTop;
        else if (i > boxBottom)
            cursorY = boxBottom;
        deltaX = centerX - cursorX;
        deltaY = centerY - cursorY;
        if ((dist = mulFixed(deltaX, deltaX) + mulFixed(
                deltaY, deltaY)) < 0x190000) {
            cursorX = centerX;
            cursorY = centerY;
            player.getUpRequested = true;
            setState(5);
        }
    }

    public final void paintChampionship(Graphics g) {
        int halfW = canvas.getWidth() >> 1;
        int height = canvas.getHeight();

        g.setColor(0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        switch (state) {
            case 0xc:
                canvas.drawTextLine(g, 0x85, canvas.logoFont, halfW, 0x11, Graphics.HCENTER | Graphics.TOP);
                canvas.logoFont.drawString(g, canvas.boxerName, halfW, 0x1f, Graphics.HCENTER | Graphics.TOP);
                spriteHost.drawSprite(g, 0xb, 0, 52, 0x36, false, false);
                drawBorder(g, 0x33, 0x35, 0x49, 0x67);
                break;
            case 0x13:
                int bannerHeight = spriteHost.spriteHeight(0x78, 0);
                spriteHost.drawSprite(g, 0x84, 0, halfW,
                        height - bannerHeight >> 1, false, false);
                drawBorder(g, 0x12, 0x31, 0x8c, 100);
                canvas.drawTextLine(g, 0x86, canvas.logoFont, halfW, 0x97, Graphics.HCENTER | Graphics.TOP);
                break;
            case 0x14:
                if (elapsed > 750L) {
                    canvas.drawTextLine(g, 0x87, canvas.logoFont, halfW, 8, Graphics.HCENTER | Graphics.TOP);
                }
                if (elapsed > 1500L) {
                    int winIcon = 0x88;
                    if (canvas.careerDivision == 1) {
                        winIcon = 0x89;
                    } else if (canvas.careerDivision == 2) {
                        winIcon = 0x8a;
                    }
                    canvas.drawTextLine(g, winIcon, canvas.logoFont, halfW, 0x16, Graphics.HCENTER | Graphics.TOP);
                }
                spriteHost.drawSprite(g, 0xb, 0, 0x34, 0x2f, false, false);
                trophySprite.draw(g, 0x33, 0x2f);
                drawBorder(g, 0x33, 0x2f, 0x49, 0x67);
                if (elapsed > 3000L) {
                    if (canvas.careerDivision == 2) {
                        canvas.drawTextLine(g, 0x8b, canvas.logoFont, halfW, 0xa2, Graphics.HCENTER | Graphics.TOP);
                    }
                    break;
                }
                break;
        }
    }

    /**
     * Draws a decorative border frame with inner and outer lines.
     * <p>
     * This method renders a two-layered border used in menus
     * and dialogs. The border consists of inner and outer
     * rectangles with different Colors.
     *
     * @param g
     *            Graphics object to draw with
     * @param x
     *            left edge coordinate of the border
     * @param y
     *            top edge coordinate of the border
     * @param width
     *            total width of the border including both layers
     * @param height
     *            total height of the border including both layers
     */
    public final void drawBorder(Graphics g, int x, int y, int width, int height) {
        g.setColor(0xf08e0e);
        g.drawRect(x + 1, y + 1, width + -3, height + -3);
        g.setColor(0xffcb1a);
        g.drawRect(x, y, width + -1, height + -1);
    }

    /**
     * Updates the game state for the next frame.
     * <p>
     * This method is called each frame to update all game objects, animations,
     * and state logic, then moves the camera.
     *
     * @param dt
     *            delta time in milliseconds since last update
     *
     * @see RacePlayer#advance(long) for player logic
     */
    public final void update(long dt) {
        if (player == null || opponent == null)
            return;

        if (dazedSprite != null)
            dazedSprite.tick((int) dt);

        if (impactSprite != null)
            impactSprite.tick((int) dt);

        if (impactSprite == null || !impactSprite.busy)
            stopShake();

        updateShake(dt);

        if (state == 2) {
            opponent.tickDecision(dt);
        }
        if (state == 21) {
            if (tutorialStep >= 0x10) {
                opponent.tickDecision(dt);
            } else {
                opponent.runTutorialStep(dt);
            }
        }

        player.advance(dt);
        opponent.advance(dt);

        if (state == 0x11) {
            return;
        }
        if (timeLeft - dt <= 7000L && 7000L <= timeLeft + (dt << 1)) {
            markerVelocity = -4325;
        }
        if (bellTime - 4000L - dt <= timeLeft && timeLeft <= bellTime - 4000L + (dt << 1)) {
            markerVelocity = 4325;
        }
        if (markerVelocity != 0) {
            markerY += (int) (markerVelocity * dt);
            if (markerY > markerMaxY) {
                markerY = markerMaxY;
                markerVelocity = 0;
            } else if (markerY < markerMinY) {
                markerY = markerMinY;
                markerVelocity = 0;
            }
        }
        markerSprite.tick((int) dt);
        elapsed = elapsed + dt;
        if (player != null && player.isDown()) {
            downedBoxer = player;
        } else if (opponent != null && opponent.isDown()) {
            downedBoxer = opponent;
        }
        switch (state) {
            case 1:
                updateFightIntro(dt);
                break;
            case 2:
                updateFight(dt);
                break;
            case 3:
                updateKnockdown(dt);
                break;
            case 4:
                if (state != 4) {
                    break;
                }
                updateCount(dt);
                break;
            case 5:
                updateGettingUp(dt);
                break;
            case 6:
                updateRoundEnd(dt);
                break;
            case 15:
                updateRoundIntro(dt);
                break;
            case 18:
                updateLeaving(dt);
                break;
            case 20:
                updateNewTitle(dt);
                break;
            case 21:
                updateTutorial(dt);
                break;
            case 22:
                updateTutorialIntro(dt);
                break;
            case 24:
                if (elapsed > 1500L)
                    setState(6);
                break;
            default:
                break;
        }
        updateCameraTarget();
        updateScroll(dt);
    }

    private void updateRoundIntro(long dt) {
        if (elapsed > 2000L && canvas.isSlideZero())
            setState(2);
    }

    private void updateTutorialIntro(long dt) {
        currentHint = hintIds[tutorialStep];
        canvas.layoutText(hintIds[tutorialStep], canvas.smallFont,
                canvas.getWidth() + -8);
        if (elapsed > 2000L && canvas.isSlideZero()) {
            setState(21);
        }
    }

    private void updateFight(long dt) {
        if (checkTimeout(dt))
            return;

        if (downedBoxer != null) {
            setState(3);
        } else if (player != null && player.disqualified) {
            disqualifiedBoxer = player;
            winner = opponent;
            setState(10);
        } else if (opponent != null && opponent.disqualified) {
            disqualifiedBoxer = opponent;
            winner = player;
            setState(10);
        }
    }

    private void updateTutorial(long dt) {

        if (opponent.stepDone) {
            opponent.stepDone = false;
            needsFullRedraw = false;
            tutorialStep++;
            hintPhase = 3;
        }

        if (opponent.countdown > 2000) {
            if (hintPhase == 1 || needsFullRedraw) {
                hintPhase = 2;
                currentHint = 0x6a;
                canvas.layoutText(0x6a, canvas.smallFont,
                        canvas.getWidth() + -8);

                needsFullRedraw = true;
                return;
            }
        } else if (opponent.countdown > 0) {
            if (hintPhase == 2 || needsFullRedraw) {
                hintPhase = 0;
                currentHint = 0x6b;
                canvas.layoutText(0x6b, canvas.smallFont,
                        canvas.getWidth() + -8);

                needsFullRedraw = true;
                return;
            }
        } else {
            if (hintPhase == 3 || needsFullRedraw) {
                hintPhase = 1;
                currentHint = hintIds[tutorialStep];
                canvas.layoutText(hintIds[tutorialStep],
                        canvas.smallFont, canvas.getWidth() + -8);
                needsFullRedraw = true;
                return;
            }
            return;
        }
    }

    private void updateKnockdown(long dt) {
        if (checkTimeout(dt))
            return;

        if (downedBoxer.isFloored()) {
            setState(4);
        }
    }

    /**
     * Updates the game state during the count.
     * <p>
     * Moves the aiming cursor, and after eleven seconds decides the round and
     * shows the round result.
     *
     * @param dt delta time in milliseconds since last update
     */
    private void updateCount(long dt) {
        if (checkTimeout(dt))
            return;

        if (downedBoxer == opponent && !downedBoxer.isDown()) {
            downedBoxer = null;
            setState(2);
            return;
        }

        if (elapsed > 11000L) {
            if (downedBoxer.isDown()) {
                winner = downedBoxer.rival;
                if (winner == player) {
                    switch (canvas.playMode) {
                        case 1:
                            canvas.wonByKnockout++;
                            break;
                        default:
                            break;
                    }
                    winCount++;
                }
                setState(10);
            }
            return;
        }
        if (player != null) {
            if (player.isDown()) {
                updateGetUpCursor(dt);
            }
        }
    }

    /**
     * Runs the countdown sprite and returns to play after 700 ms.
     *
     * @param dt delta time in milliseconds since last update
     */
    private void updateGettingUp(long dt) {
        if (checkTimeout(dt))
            return;
        if (elapsed >= 700L) {
            downedBoxer = null;
            setState(2);
            return;
        }
        getUpSprite.tick((int) dt);
    }

    private void updateRoundEnd(long dt) {
        if (elapsed > 750L && !(canvas.isSlideAtEnd())) {
            canvas.disableSlide();
            return;
        }
        if (elapsed > 2250L && canvas.isSlideAtEnd()) {
            if (roundIndex == roundCount + -1) {
                setState(10);
                return;
            }
            if (state == 6) {
                roundIndex++;
                setState(15);
            }
        }
    }

    private void updateNewTitle(long dt) {
        trophySprite.tick((int) dt);
        if (canvas.leftKeyMask == -1 && canvas.rightKeyMask == -1 && elapsed > 3500L) {
            canvas.setSoftKeys(-1, 2);
        }
    }

    private void updateLeaving(long dt) {
        canvas.repaint();
        if (elapsed > 200L) {
            setState(0xe);
        }
    }

    public final void onKey(int keyMask, int action) {

        if (action == 64) {
            canvas.menuCursor = 0;
            canvas.stopMusic();
            canvas.clearActionKeys();
            canvas.keyCount = 0;
            canvas.openPauseMenu();
            return;
        }

        switch (state) {
            case 0x17:
                handlePlayAgainKeys(keyMask, action);
                return;
            case 10:
            case 12:
            case 0x13:
            case 0x14:
                handleOk(keyMask, action);
                return;
            case 0xb:
                handleBack(keyMask, action);
                return;
            case 0x15:
                handleFightKeys(keyMask, action);
                return;
            case 0x4:
                handleGetUpKeys(keyMask, action);
                return;
            case 0x2:
                handleFightKeys(keyMask, action);
                return;
            case 0xf:
                handleConfirm(keyMask, action);
        }
    }

    private void handleConfirm(int keyMask, int action) {
        if (action == 64) {
            canvas.clearActionKeys();
            canvas.openPauseMenu();
        }
    }

    private void handleFightKeys(int keyMask, int action) {
        if (action == 64) {
            canvas.clearActionKeys();
            canvas.openPauseMenu();
        } else {
            player.handleKeys(keyMask, action);
        }
    }

    private void handlePlayAgainKeys(int keyMask, int action) {
        if (action == 16) {
            canvas.clearActionKeys();
            resetGame();
            return;
        }
        if (action == 32) {
            canvas.clearActionKeys();
            nextState = 7;
            setState(0x12);
        }
    }

    private void handleGetUpKeys(int keyMask, int action) {
        if ((keyMask & 0x8010) != 0) {
            cursorDirectionX = -65536;
        } else if ((keyMask & 0x10040) != 0) {
            cursorDirectionX = 65536;
        } else {
            cursorDirectionX = 0;
        }
        if ((keyMask & 0x2004) != 0) {
            cursorDirectionY = -65536;
        } else if ((keyMask & 0x4100) != 0) {
            cursorDirectionY = 65536;
        } else {
            cursorDirectionY = 0;
        }
    }

    /**
     * Determines if the player's rank is high enough for the title screens.
     *
     * @return true if the player has won a title, false otherwise
     */
    private boolean hasWonTitle() {
        if (canvas.careerDivision == 0 && canvas.careerRank <= 15) {
            return true;
        }
        if (canvas.careerDivision == 1 && canvas.careerRank <= 1) {
            return true;
        }
        return canvas.careerDivision == 2 && canvas.careerRank <= 1;
    }

    private void handleOk(int keyMask, int action) {
        if ((keyMask & 0x1020) == 0 && action != 2) {
            return;
        }
        canvas.saveCareer();
        if (state == 10 && canvas.isCareerMode() && winner == player && hasWonTitle()) {
            canvas.clearInput(4128);
            canvas.clearActionKeys();
            setState(12);

        } else if (state == 12) {
            canvas.clearInput(4128);
            canvas.clearActionKeys();
            setState(19);

        } else if (state == 19) {
            canvas.clearInput(4128);
            canvas.clearActionKeys();
            setState(20);
        } else if (state == 20) {
            canvas.clearInput(4128);
            canvas.clearActionKeys();
            if (elapsed > 3500L) {
                canvas.promoteDivision();
                nextState = 44;
                spriteHost.unloadSprite(0x84);
                canvas.setSoftKeys(-1, -1);
                menuIndex = 0;
                setState(0x12);
                System.gc();
            }
        } else {
            canvas.clearInput(4128);
            canvas.clearActionKeys();
            setState(11);
        }
    }

    private void handleBack(int keyMask, int action) {
        if ((keyMask & 0x1020) != 0 || action == 2) {
            canvas.clearInput(4128);
            canvas.clearActionKeys();
            menuIndex = 0;
            if (canvas.isCareerMode()) {
                if (winner == player) {
                    nextState = 44;
                } else {
                    nextState = 0xd;
                }
                setState(0x12);
            } else {
                setState(0x17);
            }
        }
    }

    public final void setState(int newState) {
        System.gc();
        if (newState != 2 && newState != 21) {
            player.inputLocked = true;
            opponent.inputLocked = true;
        } else {
            player.inputLocked = false;
            opponent.inputLocked = false;
        }
        pendingState = newState;
        stateChanging = true;
        switch (newState) {
            case 1:
                prepareFight();
                break;
            case 2:
                startFighting();
                break;
            case 3:
                sendToCorner();
                break;
            case 4:
                startCount();
                break;
            case 5:
                startGettingUp();
                break;
            case 6:
                endRound();
                break;
            case 10:
                finishFight();
                break;
            case 11:
                showResults();
                break;
            case 12:
                showChampion();
                break;
            case 14:
                leaveFight();
                return;
            case 15:
                prepareRound(newState);
                break;
            case 17:
                leaveScreen();
                break;
            case 18:
                startLeaving();
                break;
            case 19:
                showBelt();
                break;
            case 20:
                showNewTitle();
                break;
            case 21:
                startTutorialStep();
                break;
            case 22:
                prepareTutorial();
                break;
            case 23:
                showPlayAgain();
                break;
            case 24:
                stopShake();
                player.endRound();
                opponent.endRound();
                break;
        }
        elapsed = 0L;
        state = newState;
        stateChanging = false;
        System.gc();
    }

    private void leaveScreen() {
        canvas.loadingBarY = 120;
        if (nextState != -1) {
            canvas.switchScreen(menuIndex, nextState);
            nextState = -1;
            return;
        }
        canvas.openScreen(menuIndex);
    }

    private synchronized void prepareTutorial() {
        if (canvas.stopped) {
            pause();
            return;
        }
        tutorialStep = 0;
        resetPositions();
        snapCamera();
        canvas.holdSlide();
        canvas.enableSlide();
        player.resetForRound();
        opponent.resetForRound();
    }

    private void showPlayAgain() {
        canvas.layoutText(0x24, canvas.smallFont, 0x50);
        canvas.setSoftKeys(16, 32);

        needsFullRedraw = true;
    }

    private synchronized void prepareRound(int i) {
        if (canvas.stopped) {
            pause();
        } else {
            if (!(canvas.isTutorialMode())) {
                markerVelocity = -4325;
            }
            resetPositions();
            snapCamera();
            canvas.enableSlide();
            player.resetForRound();
            opponent.resetForRound();
        }
    }

    private synchronized void startFighting() {
        if (state == 15) {
            timeLeft = 180000L;
            ringBell();
        }
        needsRedraw = true;
        needsFullRedraw = true;
    }

    private synchronized void startTutorialStep() {
        needsRedraw = true;
        needsFullRedraw = true;
    }

    private void prepareFight() {
        player.resetForFight();
        opponent.resetForFight();
        canvas.holdSlide();
        canvas.enableSlide();
        markerY = markerMaxY;
        if (!(canvas.isTutorialMode())) {
            markerVelocity = -4325;
        }
    }

    private void updateFightIntro(long dt) {
        if (elapsed > 2000L) {
            setState(0xf);
        }
    }

    private void sendToCorner() {
        if (downedBoxer == null)
            return;

        if (downedBoxer == player) {
            opponent.setTargetPos(player.position + 7864320);
        } else {
            player.setTargetPos(opponent.position - 7864320);
        }
    }

    private void startCount() {
        canvas.setSoftKeys(64, -1);
        if (downedBoxer == null)
            return;
        if (downedBoxer == player) {
            if (BoxingCanvas.randomRange(0, 1) == 1) {
                cursorX = boxLeft;
            } else {
                cursorX = boxRight;
            }
            if (BoxingCanvas.randomRange(0, 1) == 1) {
                cursorY = boxTop;
            } else {
                cursorY = boxBottom;
            }
            cursorDirectionX = 0;
            cursorDirectionY = 0;
        }
    }

    private void startGettingUp() {
        getUpSprite.queue(0x7e, true, false);
    }

    private void endRound() {
        ringBell();
        stopShake();
        player.endRound();
        opponent.endRound();
        if (player.damageTaken <= opponent.damageTaken) {
            winCount++;
        }
        if (roundIndex < roundCount + -1) {
            player.setTargetPos(ringStart);
            opponent.setTargetPos(ringEnd);
        }
    }

    private synchronized void finishFight() {
        canvas.enableSlide();
        needsFullRedraw = true;
        canvas.setSoftKeys(-1, 2);
        if (winner == null) {
            if (winCount >= roundCount >> 1) {
                winner = player;
                canvas.wonByDecision++;
            } else {
                winner = opponent;
            }
            downedBoxer = null;
        }
        if (canvas.isCareerMode()) {
            if (winner == player) {
                canvas.careerWins++;
                canvas.lastBoutWon = true;
                if (canvas.careerRank > canvas.opponentRank) {
                    canvas.careerRank = canvas.opponentRank;
                }
                canvas.careerEarnings += canvas.prizeMoney;
                canvas.addMoney(canvas.prizeMoney);
                canvas.boutScheduled = false;
                canvas.trained = false;
                canvas.unlockAchievement(canvas.opponentRank - 1);
            } else {
                canvas.boutScheduled = false;
                canvas.lastBoutWon = false;
                if (canvas.careerDivision == 0 || canvas.careerDivision == 1) {
                    canvas.careerRank++;
                }
                if (canvas.careerDivision == 2) {
                    canvas.careerRank = 0xb;
                }
                canvas.careerLosses++;
            }
        }
        winner.applyAction(23);
        winner.rival.applyAction(24);
    }

    private void showResults() {
        needsClear = true;
        needsRedraw = true;
        markerVelocity = 0;
        markerY = markerMaxY;
        canvas.setSoftKeys(64, 2);
    }

    private void showChampion() {
        canvas.reloadSprites();
        System.gc();
        spriteHost.flipped = false;

        int[] colourMap = {
                0x3fb, 4, 2, 1, 0, 0x3fC, 4, 6, 0, 0, 0x3fd, 0, 0, 0, 0
        };
        spriteHost.colourMap = colourMap;
        spriteHost.loadSpriteFrom(canvas.textTable, 0xb);
        spriteHost.rebuild();
        spriteHost.flush();
    }

    private void showBelt() {
        spriteHost.loadSpriteFrom(canvas.textTable, 0x84);
    }

    private void showNewTitle() {
        spriteHost.unloadSprite(0x84);
        spriteHost.loadSpriteFrom(canvas.textTable, 0x79);
        trophySprite = spriteHost.createSprite();
        trophySprite.queue(0x79, true, true);
        canvas.setSoftKeys(-1, -1);
        System.gc();
    }

    private void startLeaving() {
        canvas.setSoftKeys(-1, -1);
    }

    private void leaveFight() {
        canvas.setSoftKeys(-1, -1);
        menuIndex = 0;
        if (canvas.isCareerMode() && canvas.careerStarted) {
            int[][] stats = new int[6][2];
            player.copyStats(stats);
            canvas.accumulateStats(stats);
        } else if (canvas.isCareerMode()) {
            nextState = 16;
        } else {
            nextState = 7;
        }
        canvas.saveCareer();
        setState(17);
    }

    private void resetPositions() {
        player.position = playerStartX;
        opponent.position = opponentStartX;
    }

    private String formatTime(long l) {
        if (l <= 0L) {
            return "0:00";
        }
        long minutes = 0L;
        long seconds;
        if ((seconds = l / 1000L) >= 60L) {
            minutes = seconds / 60L;
            seconds %= 60L;
        }
        StringBuffer buffer = new StringBuffer().append(minutes).append(":");
        if (seconds < 10L) {
            buffer.append(0);
        }
        buffer.append(seconds);
        return buffer.toString();
    }

    private void paintHud(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, hudHeight, 176, 220);
        paintRing(graphics);
    }

    private void paintRing(Graphics graphics) {
        spriteHost.drawSprite(graphics, 0x74, 0, -cameraOffset + shakeOffset, topY + 17, false, false);
    }

    private void paintFloor(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, bottomY, canvas.getWidth(), 15);
        int i = mulFixed(cameraX, 0x50000) + 32768 >> 16;
        int floorTileWidth = spriteHost.spriteWidth(0x73, 0);
        int startX = -(i % floorTileWidth);
        int x = startX;
        while (x < canvas.getWidth()) {
            spriteHost.drawSprite(graphics, 0x73, 0, x + shakeOffset, bottomY - 1, false, false);
            x += floorTileWidth;
        }
    }

    private void updateCameraTarget() {

        if (player != null && opponent != null) {
            if (player.distanceTo(opponent) <= canvas.getWidth() + -0x1f) {
                cameraTarget = player.position + opponent.position >> 1;
            } else if (sideFlag == 1) {
                cameraTarget = opponent.getPosition() - (canvas.getWidth() >> 1) + 0xf << 0x10;
            } else {
                cameraTarget = player.getPosition() + (canvas.getWidth() >> 1) - 0xf << 0x10;
            }
            if (cameraTarget < minCameraX) {
                cameraTarget = minCameraX;
                return;
            }
            if (cameraTarget >= maxCameraX) {
                cameraTarget = maxCameraX + -1;
            }
        }
    }

    private void updateScroll(long dt) {
        if (dt > 200L) {
            dt = 200L;
        }
        int distance = cameraTarget - cameraX;
        int speed = (int) dt << 16;
        // integrate in steps of at most 20 ms
        while (speed > 1310720) {
            int pullStep = mulFixed(mulFixed(426, 1310720), distance);
            cameraVelocity += pullStep;
            speed -= 1310720;
            cameraVelocity -= mulFixed(16384, cameraVelocity);
        }
        if (speed > 0) {
            int pullRest = mulFixed(mulFixed(426, speed), distance);
            cameraVelocity += pullRest;
            cameraVelocity -= mulFixed(0x4000, cameraVelocity);
        }
        int previousX = cameraX;
        cameraX = previousX + cameraVelocity;
        if (cameraX >= maxCameraX) {
            cameraX = maxCameraX + -1;
            if (cameraVelocity > 0) {
                cameraVelocity = 0;
            }
        } else if (cameraX < 0) {
            cameraX = 0;
            if (cameraVelocity < 0) {
                cameraVelocity = 0;
            }
        }
        cameraOffset = (cameraX + 0x8000 >> 16) - (canvas.getWidth() >> 1);
    }

    private int screenX(RacePlayer boxer) {
        return boxer.getPosition() - cameraOffset;
    }

    private void snapCamera() {
        updateCameraTarget();
        cameraX = cameraTarget;
    }

    private void paintNames(Graphics graphics) {
        int rightBoundary = canvas.getWidth() + -2;

        if (player != null) {
            canvas.smallFont.drawString(graphics, player.label, 2, 14, Graphics.LEFT | Graphics.TOP);
        }
        if (opponent != null) {
            canvas.smallFont.drawString(graphics, opponent.label, rightBoundary, 14, Graphics.RIGHT | Graphics.TOP);
        }
    }


    private void paintPlayerHealth(Graphics graphics) {
        int health = player.getHealth();
        int healthLimit = player.getHealthLimit();
        int startX = 0;
        if (health < 0) {
            health = 0;
        }

        int barWidth = (health << 11) * playerHealthScale >> 11;
        barWidth += 0x400;
        int healthX = barWidth >> 11;
        graphics.setColor(0x2a4dff);
        graphics.fillRect(startX, 7, healthX, 4);
        if (healthX < 66) {
            int healthLimitX = (healthLimit << 11) * playerHealthScale >> 22;
            graphics.setColor(0x162885);
            graphics.fillRect(startX + healthX, 7, healthLimitX - healthX, 4);
            if (healthLimitX < 66) {
                graphics.setColor(0);
                graphics.fillRect(startX + healthLimitX, 7, 66 - healthLimitX, 4);
            }
        }
        spriteHost.drawSprite(graphics, 0x52, 0, 0, 0, false, false);
    }

    /**
     * Draws the stamina meter for the player on the bottom left side of
     * the
     * screen.
     *
     *
     * @param g
     *            the Graphics context to paint the stamina meter on
     */
    private void paintPlayerStamina(Graphics g) {
        int stamina = player.getStamina();
        int staminaLimit = player.getStaminaLimit();
        int startX = 0;

        if (stamina < 0) {
            stamina = 0;
        }
        int staminaBarWidth = (stamina << 11) * playerStaminaScale >> 11;
        staminaBarWidth += 0x400;
        int staminaX = staminaBarWidth >> 11;
        if (player.isRefilling() && (System.currentTimeMillis() & 0xffL) > 128L) {
            g.setColor(0xffffaa);
        } else {
            g.setColor(0xf8ce25);
        }
        g.fillRect(startX, 0x17, staminaX, 4);
        if (staminaX < 66) {
            int staminaLimitX = (staminaLimit << 11) * playerStaminaScale >> 22;
            g.setColor(0x866e1c);
            g.fillRect(startX + staminaX, 0x17, staminaLimitX - staminaX, 4);
            if (staminaLimitX < 66) {
                g.setColor(0);
                g.fillRect(startX + staminaLimitX, 0x17, 66 - staminaLimitX, 4);
            }
        }
        spriteHost.drawSprite(g, 0x53, 0, 0, 0, false, false);
    }

    /**
     * Draws the health meter for the opponent on the top right side of
     * the screen.
     *
     *
     * @param g
     *            the Graphics context to paint the health meter on
     */
    private void paintOpponentHealth(Graphics g) {
        int health = opponent.getHealth();
        int healthLimit = opponent.getHealthLimit();

        if (health < 0) {
            health = 0;
        }

        int healthBarWidth = (health << 11) * opponentHealthScale >> 11;
        healthBarWidth += 0x400;
        int healthX = healthBarWidth >> 11;
        g.setColor(0xfe1400);
        g.fillRect(176 - healthX, 7, healthX, 4);
        if (healthX < 66) {
            int healthLimitX = (healthLimit << 11) * opponentHealthScale >> 22;
            g.setColor(0x8d170d);
            g.fillRect(176 - healthLimitX, 7, healthLimitX - healthX, 4);
            if (healthLimitX < 66) {
                g.setColor(0);
                g.fillRect(176 - 66, 7, 66 - healthLimitX, 4);
            }
        }
        spriteHost.drawSprite(g, 0x54, 0, 0, 0, false, false);
    }

    private void paintOpponentStamina(Graphics graphics) {
        int stamina = opponent.getStamina();
        int staminaLimit = opponent.getStaminaLimit();

        if (stamina < 0) {
            stamina = 0;
        }

        int staminaBarWidth = (stamina << 11) * opponentStaminaScale >> 11;
        staminaBarWidth += 0x400;
        int staminaX = staminaBarWidth >> 11;
        if (opponent.isRefilling() && (System.currentTimeMillis() & 0xffL) > 128L) {
            graphics.setColor(0xffffaa);
        } else {
            graphics.setColor(0xf8ce25);
        }
        graphics.fillRect(176 - staminaX, 0x17, staminaX, 4);
        if (staminaX < 66) {
            int staminaLimitX = (staminaLimit << 0xb) * opponentStaminaScale >> 0x16;
            graphics.setColor(0x866e1c);
            graphics.fillRect(176 - staminaLimitX, 0x17, staminaLimitX - staminaX, 4);
            if (staminaLimitX < 66) {
                graphics.setColor(0);
                graphics.fillRect(176 - 66, 0x17, 66 - staminaLimitX, 4);
            }
        }
        spriteHost.drawSprite(graphics, 85, 0, 0, 0, false, false);
    }

    /**
     * Draws the round clock.
     * <p>
     * Redraws the clipped HUD background and the remaining time text.
     *
     * @param graphics
     *            the Graphics context to paint on
     */
    private void paintTimer(Graphics graphics) {
        graphics.setClip(74, 19, canvas.largeFont.stringWidth("0:00"), canvas.largeFont.height);
        spriteHost.paintSpriteClipped(graphics, 0x56, 0, 0, 0, false, false, true);
        String timeText = formatTime(timeLeft);
        canvas.largeFont.drawString(graphics, timeText, 74, 19, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the current round number at (98, 18) in the small font.
     *
     * @param graphics
     *            the Graphics context to paint on
     */
    private void paintRoundNumber(Graphics graphics) {
        StringBuffer buffer = new StringBuffer().append(roundIndex + 1);
        canvas.smallFont.drawString(graphics, buffer.toString(), 98, 18, Graphics.HCENTER | Graphics.TOP);
        buffer.setLength(0);
    }

    /**
     * Selects the colour table for the player or the opponent.
     * <p>
     * The tutorial uses its own pair of tables, career mode uses a fixed
     * player table, otherwise the selected table indices are used.
     *
     * @param isPlayer
     *            true for the player character, false for the opponent
     * @return the colour table applied to the boxer's images
     */
    public final int[] pickColourMap(boolean isPlayer) {

        int[][] colourMaps = {
                lightSpriteTable, blueSpriteTable, greenSpriteTable, purpleSpriteTable, mediumSpriteTable, yellowSpriteTable, defaultSpriteTable, orangeSpriteTable,
                darkSpriteTable, redSpriteTable, whiteSpriteTable, greySpriteTable, pinkSpriteTable, brownSpriteTable, cyanSpriteTable, oliveSpriteTable,
                navySpriteTable, tealSpriteTable, maroonSpriteTable, silverSpriteTable
        };
        int[] result;

        if (canvas.isTutorialMode()) {
            if (isPlayer) {
                result = tutorialSpriteTable;
            } else {
                result = sparringSpriteTable;
            }
        } else if (isPlayer && canvas.isCareerMode()) {
            result = careerSpriteTable;
        } else if (isPlayer) {
            result = colourMaps[canvas.leftChoice];
        } else {
            result = colourMaps[canvas.rightChoice];
        }
        return result;
    }

    /**
     * Selects the palette for the player or the opponent.
     * <p>
     * The tutorial and career mode use fixed palettes, otherwise the
     * selected table indices are used.
     *
     * @param isPlayer
     *            true for the player character, false for the opponent
     * @return the index of the boxer's palette
     */
    public final int pickPalette(boolean isPlayer) {
        int[] palettes = {
                canvas.boxerPalette0, canvas.boxerPalette1, canvas.boxerPalette2, canvas.boxerPalette3, canvas.boxerPalette4, canvas.boxerPalette5, canvas.boxerPalette6, canvas.boxerPalette7,
                canvas.boxerPalette8, canvas.boxerPalette9, spriteHost.indexOf(0x3ef), spriteHost.indexOf(0x3f0), spriteHost.indexOf(0x3f1), spriteHost.indexOf(0x3f2),
                spriteHost.indexOf(0x3f3), spriteHost.indexOf(0x3ef), spriteHost.indexOf(0x3f0), spriteHost.indexOf(0x3f1),
                spriteHost.indexOf(0x3f2), spriteHost.indexOf(0x3f3)
        };

        int result;
        if (canvas.isTutorialMode()) {
            result = canvas.tutorialPalette;
        } else if (isPlayer) {
            if (canvas.isCareerMode()) {
                result = canvas.careerPalette;
            } else {
                result = palettes[canvas.leftChoice];
            }
        } else {
            result = palettes[canvas.rightChoice];
        }
        return result;
    }

    public final void requestRedraw() {
        needsRedraw = true;
        needsFullRedraw = true;
    }

    private boolean checkTimeout(long dt) {
        if (!player.impactPending && !opponent.impactPending) {
            timeLeft = (timeLeft - (dt * 3L));
        }
        if (timeLeft < 0L && state == 2) {
            if (player.isGettingUp() || opponent.isGettingUp()) {
                setState(24);
            } else {
                setState(6);
            }
            downedBoxer = null;
            timeLeft = 0L;
            return true;
        }
        return false;
    }

    private void paintImpact(Graphics g, RacePlayer boxer) {
        int entityX;
        int entityY;
        entityX = screenX(boxer) + boxer.getImpactOffsetX();
        entityY = floorY + boxer.getImpactOffsetY();
        impactSprite.draw(g, entityX, entityY);
    }

    /** Whether the screen shake is running. */
    private boolean shaking;

    /** Sign of the shake offset, flipped every update. */
    private int shakeDir;

    /** Current shake amplitude. */
    private int shakeAmp;

    /** Horizontal offset applied to the ring and floor while shaking. */
    private int shakeOffset;

    /** Milliseconds between amplitude decreases. */
    private int shakeDuration;

    /** Amount subtracted from the amplitude at each decrease. */
    private int shakeDecay;

    /** Milliseconds since the last amplitude decrease. */
    private int shakeTime;

    /**
     * Starts the screen shake and its effect animation.
     *
     * @param offsetX
     *            initial shake amplitude
     * @param duration
     *            milliseconds between amplitude decreases
     * @param decay
     *            amount the amplitude drops at each decrease
     */
    public final void startShake(int offsetX, int duration, int decay) {
        shaking = true;
        shakeAmp = offsetX;
        shakeDuration = duration;
        shakeDecay = decay;
        impactSprite.queue(0x70, true, false);
    }

    /**
     * Checks whether the effect animation has finished.
     *
     * @return true if the effect sprite is done
     */
    public final boolean isPlayingEffect() {
        return !impactSprite.busy;
    }

    /**
     * Updates screen shake animation state.
     * <p>
     * Handles screen shake timing and decay.
     *
     * @param dt
     *            time elapsed since last update in milliseconds
     */
    public final void updateShake(long dt) {
        if (shaking) {
            shakeOffset = shakeAmp * shakeDir;
            shakeDir = 0 - shakeDir;
            shakeTime = (int) (shakeTime + dt);
            if (shakeTime >= shakeDuration && shakeAmp > 0) {
                shakeAmp -= shakeDecay;
                shakeTime = 0;
            }
        }
    }

    private void stopShake() {
        shaking = false;
        shakeOffset = 0;
        shakeAmp = 0;
        shakeDir = -1;
        shakeTime = 0;
        shakeDecay = 0;
        shakeDuration = 0;
    }

    private void ringBell() {
        bellTime = timeLeft;
        canvas.playMusic(0, 0);
    }

    private void paintDialog(Graphics g) {

        Font font = canvas.smallFont;
        int startTop = canvas.getHeight() >> 2;
        int boxHeight = font.height + 8;
        String champLabel = player.label;
        String premLabel;
        String titleLabel;
        if (disqualifiedBoxer == player) {
            premLabel = canvas.getString(0x81);
            titleLabel = canvas.getString(0x84);
        } else {
            if (winner == player) {
                premLabel = canvas.getString(0x80);
            } else {
                premLabel = canvas.getString(0x81);
            }
            if (downedBoxer != null) {
                titleLabel = canvas.getString(0x83);
            } else {
                titleLabel = canvas.getString(disqualifiedBoxer == null ? 0x82 : 0x84);
            }
        }
        int maxWidth = font.stringWidth(champLabel);
        int width = font.stringWidth(premLabel);
        if (width > maxWidth)
            maxWidth = width;

        width = font.stringWidth(titleLabel);
        if (width > maxWidth)
            maxWidth = width;


        maxWidth = maxWidth + 0x20;
        if (maxWidth > canvas.getWidth())
            maxWidth = canvas.getWidth();

        drawFrame(g, canvas.getWidth() - maxWidth >> 1,
                startTop, maxWidth, boxHeight * 3 + 8);

        font.drawString(g, champLabel, canvas.getWidth() >> 1, startTop + 8, Graphics.HCENTER);
        font.drawString(g, premLabel, canvas.getWidth() >> 1,
                startTop + 8 + boxHeight, Graphics.HCENTER);
        font.drawString(g, titleLabel, canvas.getWidth() >> 1,
                startTop + 8 + boxHeight + boxHeight, Graphics.HCENTER);
    }
}
