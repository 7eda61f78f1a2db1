/*
 * Checks that repeated ScrollPanel.onDetach calls bring scrollOffset to the pending target and
 * then clear target to -1.
 */
package ui.widget;

import static org.junit.Assert.assertEquals;

import mojo.GameHost;
import org.junit.Test;

public class ScrollPanelTest {

    @Test
    public void scrollsToTheTargetAndForgetsIt() {
        ScrollPanel panel = new ScrollPanel();
        panel.contentHeight = 400;
        panel.height = 100;
        panel.target = 200;
        GameHost.touchCounter = 264;
        // There are at most 10 calls, so the test ends even if target never clears.
        for (int i = 0; i < 10 && panel.target != -1; i++)
            panel.onDetach();
        assertEquals(200, panel.scrollOffset);
        assertEquals(-1, panel.target);
    }
}
