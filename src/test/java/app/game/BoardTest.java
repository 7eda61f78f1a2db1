package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BoardTest {

    /** Three 128-pixel columns of flat ground at height 0, as GameScreen2.startLevel sizes them. */
    private static Board flatLevel() {
        Board board = new Board();
        board.coarseBlocks = new int[3];
        board.fineBlocks = new int[48];
        board.blockCount = 48;
        board.width = 384;
        return board;
    }

    @Test
    public void terrainQueriesStopAtAStepOnBothSides() {
        Board board = flatLevel();
        board.setBlockRange(200, 260, 40);

        assertEquals(40, board.getBlockValue(210));
        assertEquals(0, board.getBlockValue(-50));
        assertEquals(-40 << 16, board.getLeftBound(210 << 16));
        // Rightwards the flat coarse column 0 is skipped whole; the walk ends at the step's left edge.
        assertEquals(200, board.findBoundary(10, 383));
        assertEquals(190, board.distanceToBoundary(10, 373));
        // Leftwards from 300 the walk ends just past the step's last fine cell (256..263).
        assertEquals(264, board.findBoundary(300, 0));
        // A walk that meets no change reaches its end, clamped to the map.
        assertEquals(383, board.findBoundary(270, 1000));
    }
}
