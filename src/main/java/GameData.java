// The tables the fights are played by.
public final class GameData {

    // per boxer, the champion first: health 0..1000, stamina 0..1000,
    // strength, speed, resistance 0..100
    public static final int[][] baseStatTable = {
            {950, 920, 92, 90, 90},
            {900, 880, 88, 84, 86},
            {860, 850, 86, 80, 82},
            {820, 800, 82, 78, 78},
            {780, 780, 78, 74, 74},
            {740, 740, 74, 72, 70},
            {700, 700, 70, 68, 66},
            {660, 660, 66, 64, 62},
            {620, 630, 62, 62, 58},
            {580, 600, 58, 58, 54},
            {540, 560, 54, 54, 50},
            {500, 520, 50, 50, 46},
            {470, 480, 46, 48, 42},
            {440, 450, 42, 44, 40},
            {360, 380, 36, 38, 34},
            {330, 340, 32, 34, 30},
            {300, 310, 30, 30, 28},
            {270, 280, 26, 28, 24},
            {240, 250, 22, 24, 22},
            {210, 220, 20, 20, 20}
    };

    // per boxer: first line and name
    public static final String[][] boxerNames = {
            {"The Reaper", "Castillo"},
            {"Iron", "Kowalski"},
            {"Thunder", "Okafor"},
            {"Bulldog", "McGrath"},
            {"Viper", "Moreau"},
            {"Hammer", "Lindqvist"},
            {"Cyclone", "Tanaka"},
            {"Rocky", "Delgado"},
            {"Ice", "Petrov"},
            {"The Kid", "Brennan"},
            {"Slick", "Harper"},
            {"Tank", "Novak"},
            {"Ace", "Romano"},
            {"Lucky", "Dubois"},
            {"Wildcat", "Moss"},
            {"Sugar", "Kane"},
            {"Rusty", "Flynn"},
            {"Dizzy", "Webb"},
            {"Sleepy", "Potts"},
            {"Glass Jaw", "Tubbs"}
    };

    // per boxer, the computer's chances in percent: A to act, B to go for a power
    // punch, C to read the other's guard and answer his moves, D to guard against a
    // punch on its way, E to step back from it, F to clinch when dazed
    public static final int[][] chanceTable = {
            {88, 55, 82, 88, 40, 75},
            {85, 54, 80, 85, 40, 72},
            {83, 53, 77, 82, 38, 70},
            {80, 52, 74, 79, 37, 67},
            {78, 51, 71, 76, 36, 65},
            {76, 50, 68, 73, 35, 62},
            {73, 49, 65, 70, 34, 60},
            {71, 48, 62, 67, 33, 57},
            {69, 47, 59, 64, 32, 55},
            {67, 46, 56, 61, 31, 52},
            {65, 45, 53, 58, 30, 50},
            {63, 44, 50, 55, 29, 47},
            {61, 43, 48, 52, 28, 45},
            {59, 42, 46, 49, 27, 42},
            {56, 40, 43, 45, 26, 40},
            {54, 38, 41, 42, 25, 38},
            {52, 36, 39, 39, 24, 36},
            {50, 34, 37, 36, 23, 34},
            {48, 32, 35, 33, 22, 32},
            {45, 30, 33, 30, 20, 30}
    };

    // per punch: hit window from, to (frames); stamina cost; damage; reach (px);
    // 1 to the head, 0 to the body; drawn in front; forward speed (16.16 px/ms)
    // from, to (frames); back speed from, to (frames); foul; heavy; knocks down
    public static final int[][] punchTable = {
            // 0..7 the combination keys: body jab, head jab, crosses, hooks
            {1, 2, 40, 30, 56, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, 2, 40, 30, 56, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {2, 3, 50, 45, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
            {2, 3, 50, 45, 60, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1},
            {2, 3, 60, 55, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
            {2, 3, 60, 55, 50, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1},
            {2, 3, 60, 55, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
            {2, 3, 60, 55, 50, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1},
            // 8, 9 keys 9 and 3: lunging hooks to the body and the head
            {4, 5, 100, 90, 52, 0, 0, 5000, 1, 3, 5000, 6, 8, 0, 1, 1},
            {4, 5, 100, 90, 52, 1, 1, 5000, 1, 3, 5000, 6, 8, 0, 1, 1},
            // 10, 11 keys 7 and 1: uppercuts to the body and the head
            {3, 4, 80, 75, 48, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1},
            {3, 4, 80, 75, 48, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1},
            // 12, 13 key #: low blow and headbutt, fouls
            {2, 3, 40, 50, 52, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0},
            {2, 3, 40, 50, 48, 1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0}
    };
}
