/*
 * Checks that a hub's progress survives BattleScreen.saveState followed by loadState on a second
 * hub. It covers the scalar fields, the stats slot at dataPos, and the active target list with its
 * board, origin, frame delays and size. Both hubs come from hub() with one map, so their stats
 * line up.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.util.AppUtil;
import app.util2.ByteBuffer2;
import org.junit.Before;
import org.junit.Test;

public class BattleScreenTest {

    /** The slot table GameLoop sets up before any progress is made. */
    @Before
    public void slots() {
        MenuFixture.resetSlots(16);
    }

    /**
     * The saver and the loader both come from here, so their stats are set up from the same map
     * before anything is written or read.
     */
    private static BattleScreen hub(MapData map) {
        BattleScreen hub = new BattleScreen();
        hub.stats.initFrom(map);
        hub.levelCounts = new byte[] {3};
        return hub;
    }

    @Test
    public void savedProgressAndTargetsComeBack() {
        MapData map = new MapData();
        map.enemyTypes = new ChapterData[30];
        for (int i = 0; i < 30; i++) {
            map.enemyTypes[i] = new ChapterData();
            map.enemyTypes[i].index = 5;
        }
        Board level = new Board();
        level.id = 0x5EEDL;
        // The board is stored in GameApp.objectCache under its id; the assertSame below expects
        // the loaded target to hold this very object.
        GameApp.objectCache.put(level.id, level);

        BattleScreen saved = hub(map);
        saved.lastTime = 123456789L;
        saved.level = 4;
        saved.roundScore = 1200;
        saved.misses = 1;
        saved.shotCount = 7;
        saved.stats.addTime(500);
        SpriteState target = new SpriteState();
        target.sprite = level;
        target.originX = 2;
        target.originY = 9;
        target.frameDelays = new short[] {100, 250};
        target.width = 50;
        // A negative height checks that signed values come back as written.
        target.height = -3;
        saved.activeTargets.push(target);

        ByteBuffer2 buf = new ByteBuffer2(1024);
        saved.saveState(buf);
        // Rewinds the buffer so loadState reads from the start up to where saveState stopped.
        buf.limit = buf.position;
        buf.position = 0;
        BattleScreen loaded = hub(map);
        loaded.loadState(buf, 2);

        assertEquals(123456789L, loaded.lastTime);
        assertEquals(4, loaded.level);
        assertEquals(1200, loaded.roundScore);
        assertEquals(1, loaded.misses);
        assertEquals(7, loaded.shotCount);
        assertEquals(1500, AppUtil.getSlotValue(loaded.stats.dataPos));
        assertEquals(1, loaded.activeTargets.size);
        SpriteState back = (SpriteState) loaded.activeTargets.elements[0];
        assertSame(level, back.sprite);
        assertEquals(2, back.originX);
        assertEquals(9, back.originY);
        assertArrayEquals(new short[] {100, 250}, back.frameDelays);
        assertEquals(50, back.width);
        assertEquals(-3, back.height);
    }
}
