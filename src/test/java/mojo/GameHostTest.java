/*
 * Checks GameApp.requestReviewIfDue against days counted since the epoch. It counts prompts per
 * version, read from the upper 16 bits of Manifest.pacingLevel, and stops at four. lastReviewDay,
 * reviewCount and reviewVersion are the state it keeps between calls.
 */
package mojo;

import static org.junit.Assert.assertEquals;

import app.game.GameApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameHostTest {

    @Test
    public void reviewPromptComesAtMostFourTimesAVersionAfter0_7_14_14Days() {
        Platform.context = RuntimeEnvironment.getApplication();
        Platform.flags |= 1 << 15;
        Manifest.pacingLevel = 3 << 16;
        GameApp host = new GameApp();
        // Whole days since the epoch, the unit of lastReviewDay.
        int today = (int) (System.currentTimeMillis() / 86400000L);
        // Each row sets the last prompt that many days back. The first call shows the prompt at
        // once, the second needs 7 days and each later one 14, so 6 and 13 add nothing, and the
        // count stays at 4 even after 1000 days.
        int[] waited = {0, 6, 7, 13, 14, 14, 1000};
        int[] shown = {1, 1, 2, 2, 3, 4, 4};
        for (int i = 0; i < waited.length; i++) {
            host.lastReviewDay = today - waited[i];
            host.requestReviewIfDue();
            assertEquals("after " + waited[i] + " days", shown[i], host.reviewCount);
        }
        // A refused prompt leaves lastReviewDay as it was.
        assertEquals(today - 1000, host.lastReviewDay);
        // a new version counts afresh
        Manifest.pacingLevel = 4 << 16;
        host.requestReviewIfDue();
        assertEquals(1, host.reviewCount);
        assertEquals(today, host.lastReviewDay);
        assertEquals(4, host.reviewVersion);
    }
}
