import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameDataTest {

    private static SpriteSheet sheet() {
        SpriteSheet sheet = new SpriteSheet();
        TextTable table = new TextTable("/");
        // Frame counts come from entries 1088 and 1089 of the table, loaded as the primary and
        // then the secondary sheet data.
        sheet.load(table.getBytes(1088));
        sheet.loadSecondary(table.getBytes(1089));
        return sheet;
    }

    // each punch lands, steps in and steps back within the frames of its animation
    @Test
    public void punchWindowsLieWithinTheirAnimations() {
        SpriteSheet sheet = sheet();
        // animations[i] belongs to punchTable row i, so this array must keep punchTable's length
        // and order.
        int[] animations = {93, 91, 94, 92, 54, 52, 55, 53, 98, 76, 74, 135, 63, 62};
        for (int punch = 0; punch < GameData.punchTable.length; punch++) {
            int[] row = GameData.punchTable[punch];
            int frames = sheet.frameCount(animations[punch]);
            // Columns 0 and 1 bound a frame window. A 0 in column 7 or 10 turns off the window
            // that ends at column 9 or 12.
            assertTrue("punch " + punch, row[0] <= row[1] && row[1] < frames);
            assertTrue("punch " + punch, row[7] == 0 || row[9] < frames);
            assertTrue("punch " + punch, row[10] == 0 || row[12] < frames);
            assertTrue("punch " + punch, row[4] >= 48);
        }
        // parries hold frames 1..4 high and 1..3 low; the push off steps back from frame 9
        assertTrue(sheet.frameCount(105) > 4 && sheet.frameCount(107) > 3);
        assertTrue(sheet.frameCount(41) > 9 && sheet.frameCount(44) > 9);
    }

    // every animation the screens and the boxers play is there, and the count has ten frames
    @Test
    public void everyAnimationPlayedIsDefined() {
        SpriteSheet sheet = sheet();
        int[] played = {1, 2, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 56, 57, 60, 61, 69, 77, 78, 79, 80, 81, 87, 88,
                95, 96, 97, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 112, 113, 114, 121, 122, 123, 124, 126,
                133, 134, 136};
        for (int id : played) {
            assertTrue("animation " + id, sheet.frameCount(id) > 0);
        }
        // Frame index 9 is the tenth frame of the count.
        assertTrue(sheet.spriteWidth(125, 9) > 0);
    }

    // the boxers' stats keep to the bounds a saved career is read with, the champion first
    @Test
    public void boxersKeepToTheirBoundsStrongestFirst() {
        assertEquals(20, GameData.baseStatTable.length);
        int previous = Integer.MAX_VALUE;
        for (int[] stats : GameData.baseStatTable) {
            assertTrue(stats[0] <= 1000 && stats[1] <= 1000 && stats[2] <= 100 && stats[3] <= 100 && stats[4] <= 100);
            // Stats 0 and 1 go up to 1000 and the rest up to 100, so dividing the first two by ten
            // weighs all five alike. For example, {900, 800, 70, 60, 50} totals 350. Totals must
            // fall strictly, so no two boxers tie.
            int total = stats[0] / 10 + stats[1] / 10 + stats[2] + stats[3] + stats[4];
            assertTrue(total < previous);
            previous = total;
        }
    }
}
