package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.util.AppUtil;
import app.util2.ByteBuffer2;
import org.junit.Test;

public class LevelProgressTest {

    // The AppUtil slots as GameLoop.workStart sets them up, and a map of 30 perks capped at 5.
    private static LevelProgress fresh() {
        AppUtil.xorKey = 0x5a5a1234;
        MenuFixture.resetSlots(16);
        MapData map = new MapData();
        map.enemyTypes = new ChapterData[30];
        for (int i = 0; i < 30; i++) {
            map.enemyTypes[i] = new ChapterData();
            map.enemyTypes[i].index = 5;
        }
        LevelProgress progress = new LevelProgress();
        progress.initFrom(map);
        return progress;
    }

    // Masked values are saved plain: a new start masks them with its own seed.
    @Test
    public void progressComesBackFromTheSaveUnderAnotherSeed() {
        LevelProgress saved = fresh();
        assertTrue(saved.advanceTo(LevelProgress.thresholds[3] + 1));
        saved.addTime(250);
        saved.pushRecord(305);
        saved.setSlot(2, 305);
        saved.slotValues[0] = saved.seed ^ 3;
        // above the perk's cap of 5: loading brings it down to 5
        saved.slotValues[1] = saved.seed ^ 9;
        ByteBuffer2 buffer = new ByteBuffer2(512);
        saved.save(buffer);
        buffer.limit = buffer.position;
        buffer.position = 0;

        LevelProgress loaded = fresh();
        loaded.load(buffer);
        assertEquals(0, buffer.remaining());
        assertEquals(3, AppUtil.getSlotValue(loaded.mode));
        assertEquals(1250, AppUtil.getSlotValue(loaded.dataPos));
        assertTrue(loaded.hasRecord(305));
        assertEquals(305, loaded.getSlot(2));
        assertEquals(801, loaded.getSlot(7));
        assertEquals(3, loaded.getSlotValue(0));
        assertEquals(5, loaded.getSlotValue(1));
    }
}
