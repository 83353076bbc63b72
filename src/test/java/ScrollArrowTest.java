/*
 * Loads two tables from a TextTable into a SpriteSheet, creates a ScrollArrow from it, and drives
 * the arrow with queue and tick, checking its code, frame value and busy flag after each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScrollArrowTest {

    // a looping animation runs on; one that does not ends on its last frame; queued
    // again without restart it runs on
    @Test
    public void loopingRunsOnOtherwiseEndsOnTheLastFrame() {
        SpriteSheet sheet = new SpriteSheet();
        TextTable table = new TextTable("/");
        sheet.load(table.getBytes(1088));
        sheet.loadSecondary(table.getBytes(1089));
        ScrollArrow arrow = sheet.createSprite();

        arrow.queue(87, true, true);
        arrow.tick(150);
        assertEquals(1, arrow.value);
        // The first 150 ticks reach frame 1, and 450 more bring it back to 0 while it stays busy,
        // so the sequence wrapped.
        arrow.tick(450);
        assertEquals(0, arrow.value);
        assertTrue(arrow.busy);
        // Queuing the same code again leaves the frame as it is, both at 0 and at 1.
        arrow.queue(87, false, true);
        assertEquals(0, arrow.value);
        arrow.tick(150);
        arrow.queue(87, false, true);
        assertEquals(1, arrow.value);

        arrow.queue(91, true, false);
        assertEquals(91, arrow.code);
        assertEquals(0, arrow.value);
        arrow.tick(250);
        assertEquals(2, arrow.value);
        // 10000 ticks outlast the sequence, so it stops on its last frame with busy cleared.
        arrow.tick(10000);
        assertFalse(arrow.busy);
        assertEquals(sheet.frameCount(91) - 1, arrow.value);
    }
}
