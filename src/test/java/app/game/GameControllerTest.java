/*
 * Exercises the wilderness map controller on the state WildernessFixture builds, reading back its
 * locations, player progress, tile batch and message log. Most tests build script records with
 * record and list and pass them to runScript, or they drive travel, battles, menus and shops. They
 * then step the game loop with frames until the marker settles and check the results. Positions
 * are kept in 16.16 fixed point, so a marker at x 400 reads 400 << 16, and masked values are read
 * through AppUtil.getSlotValue. The last test round-trips a save through the map's own save and
 * load buffers.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.util.AppUtil;
import mojo.Datum;
import mojo.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameControllerTest extends WildernessFixture {
    /** Frames of the game loop, at least so many and until the marker has stopped. */
    void frames(int least) {
        // State 3 is travel in progress, so frames(0) steps only while the marker moves; the cap
        // of 200 ends a journey that never stops instead of hanging the test.
        for (int i = 0; i < 200 && (i < least || map.state == 3); i++) {
            loop.nextFrame(0);
        }
    }

    /**
     * The fixture's start script has already run before this test, so the town is revealed, its
     * tile is written into the batch, and home is the location in the idle state 2.
     */
    @Test
    public void theStartScriptRevealsATileThatTheFramesUpload() {
        assertEquals(3, map.locations.length);
        assertEquals(400, town.x);
        assertEquals(100, town.y);
        assertSame(home, map.location);
        assertEquals(2, map.state);
        assertEquals(100 << 16, map.markerX);
        assertTrue(town.visible);
        TileBatch tiles = map.tileBatch;
        assertEquals(1, tiles.directionIndex);
        // packedX holds x in the high 16 bits and y in the low 16, so 400 << 16 | 100 is the town
        // at (400, 100), found through the town's entry in slotIndices.
        assertEquals(400 << 16 | 100, tiles.packedX[tiles.slotIndices[town.tileIndex]]);
        assertTrue(tiles.dirty);
        // Two frames are enough to upload the pending tile and clear the dirty flag.
        frames(2);
        assertFalse(tiles.dirty);
    }

    @Test
    public void scriptsPayRevealHideSetBonusesAndBranch() {
        // The record type number picks the effect: 84 pays, 89 reveals a unit, 90 hides a sprite,
        // 93 sets an encounter bonus, 94 branches on conditions and 85 logs a line.
        ScoreDatum reward = record(84);
        // The scores are stored XORed with the salt, so the script decodes 50 gold and 30 XP from
        // these two fields.
        reward.salt = 0x1234;
        reward.scoreA = 50 ^ 0x1234;
        reward.scoreB = 30 ^ 0x1234;
        ItemDatum reveal = record(89);
        reveal.unit = cave;
        SpriteDatum hide = record(90);
        hide.target = town;
        SlotDatum bonus = record(93);
        bonus.item = cave;
        bonus.slot = 25;
        // The group that tests only levelAtLeast0 takes its primary branch and logs yes; the group
        // that also needs tier1 fails and runs its secondary list, logging no.
        ComparisonCondition levelAtLeast0 = new ComparisonCondition();
        levelAtLeast0.compareOp = 3;
        ComparisonCondition tier1 = new ComparisonCondition();
        tier1.valueSource = 1;
        tier1.compareValue = 1;
        LabelDatum yes = record(85);
        yes.text = "yes";
        LabelDatum no = record(85);
        no.text = "no";
        GroupRecord passes = record(94);
        passes.items = new Trigger[] {levelAtLeast0};
        passes.primary = list(yes);
        GroupRecord fails = record(94);
        fails.items = new Trigger[] {levelAtLeast0, tier1};
        fails.primary = list(yes);
        fails.secondary = list(no);
        map.runScript(new BaseRecord[] {reward, reveal, hide, bonus, passes, fails}, false);

        LevelProgress player = map.playerState;
        // The decoded 50 gold goes straight into dataPos, while the 30 XP waits in pendingXp.
        assertEquals(1050, AppUtil.getSlotValue(player.dataPos));
        assertEquals(30, AppUtil.getSlotValue(map.pendingXp));
        // gold, XP, yes, no
        assertEquals(4, map.messageLog.writeIndex);
        assertEquals(-79296, map.messageLog.entryColors[0]);
        assertEquals("no", map.messageLog.lastMessage);
        // the hidden town's slot 0 now holds the cave's tile
        TileBatch tiles = map.tileBatch;
        assertFalse(town.visible);
        assertEquals(1, tiles.directionIndex);
        // slotIndices marks the hidden town with -1 and points the cave at 0, and packedX[0] now
        // holds the cave's position (400, 300).
        assertEquals(-1, tiles.slotIndices[town.tileIndex]);
        assertEquals(0, tiles.slotIndices[cave.tileIndex]);
        assertEquals(cave.tileIndex, tiles.sortedIndices[0]);
        assertEquals(400 << 16 | 300, tiles.packedX[0]);
        assertEquals(25, cave.encounterBonus);
        // None of these records starts travel, so the map stays in state 2.
        assertEquals(2, map.state);
        // Over 30 frames the 30 pending XP drains into player.elapsed.
        frames(30);
        assertEquals(0, AppUtil.getSlotValue(map.pendingXp));
        assertEquals(30, AppUtil.getSlotValue(player.elapsed));
    }

    @Test
    public void aChoiceRecordRunsTheChoiceThatThePlayerTook() {
        LocalizedEntry ask = record(78);
        ask.title = ask.description = "";
        LabelDatum left = record(85);
        left.text = "left";
        LabelDatum right = record(85);
        right.text = "right";
        GroupDatum first = record(79);
        first.groupName = "Left";
        first.children = new BaseRecord[] {left};
        GroupDatum second = record(79);
        second.groupName = "Right";
        second.children = new BaseRecord[] {right};
        map.runScript(new BaseRecord[] {ask, first, second}, false);
        // The ask record (78) opens the dialog with one item for each group record (79) that
        // follows it.
        assertEquals(2, map.scriptDialog.itemCount);
        // Selecting index 1 picks the Right group, and record 81 then runs that group's children,
        // which log "right".
        map.scriptDialog.selectedIndex = 1;
        map.runScript(new BaseRecord[] {record(81)}, false);
        assertEquals("right", map.messageLog.lastMessage);
    }

    @Test
    public void aVerticalSwipePansTheMap() {
        // Dragging the pointer up by 100 pixels raises cameraY by 100 pixels, which is 100 << 16
        // in fixed point.
        int cameraY = map.cameraY;
        map.onPointerDown(640, 400);
        map.onPointerMove(640, 300);
        assertEquals(cameraY + (100 << 16), map.cameraY);
    }

    @Test
    public void xpThatReachesTheNextLevelRaisesItAndGivesASkillPoint() {
        LevelProgress player = map.playerState;
        int points = AppUtil.getSlotValue(player.counter);
        // Exactly thresholds[1] pending XP is enough: once the frames drain it, mode reaches 1 and
        // the skill point counter gains one.
        AppUtil.setSlotValue(map.pendingXp, LevelProgress.thresholds[1]);
        frames(199);
        assertEquals(0, AppUtil.getSlotValue(map.pendingXp));
        assertEquals(1, AppUtil.getSlotValue(player.mode));
        assertEquals(points + 1, AppUtil.getSlotValue(player.counter));
    }

    @Test
    public void travelReachesItsGoalUnlessAnEncounterStandsOnTheWay() {
        // travelTo only starts the journey (state 3); the frames carry the marker to the town and
        // return the map to state 2.
        map.travelTo(town);
        assertEquals(3, map.state);
        frames(0);
        assertEquals(2, map.state);
        assertSame(town, map.location);
        assertEquals(400 << 16, map.markerX);
        // totalDistance grows by the 300 covered on this trip.
        assertEquals(300, map.totalDistance);

        // straight down from the town, past an encounter with the town's x
        EntityDef spot = new EntityDef();
        // The encounter at (400, 200) lies between the town at (400, 100) and the cave at (400,
        // 300).
        spot.x = 400;
        spot.y = 200;
        NetworkEntity wolves = map.spawnEncounter(true, false, home, spot, event());
        map.travelTo(cave);
        frames(0);
        assertEquals(2, map.state);
        // Travel halts on the encounter, which becomes the location and keeps the cave as next and
        // the town as origin; its dialog is shown on the root.
        assertSame(wolves, map.location);
        assertSame(cave, wolves.next);
        assertSame(town, wolves.origin);
        // The marker stops short of the encounter's y of 200.
        assertTrue(map.markerY < 200 << 16);
        assertSame(map.root, map.encounterDialog.container);
    }

    @Test
    public void aBattleStartsOnTheEncountersField() throws ReflectiveOperationException {
        // shipped() loads the game's shipped data, so encounters[0] is a real encounter with its
        // own sheet.
        shipped();
        SpriteData ghouls = map.encounters[0];
        // startBattle makes the encounter's sheet the fight's world and queues a transition to the
        // fight screen.
        map.startBattle(map.spawnEncounter(true, false, map.location, map.location, ghouls));
        assertSame(ghouls.sheet, GameScreen2.world);
        assertSame(GameScreen2.instance, GameHost.transition.incoming);
        // what the held-back share leaves comes in at once, the rest as the first fall
        assertTrue(GameScreen2.world.usedSize > 0);
        assertTrue(GameScreen2.world.removalQueue.size < GameScreen2.world.totalCount);
    }

    @Test
    public void theTargetIconSelectsTheQuestsGoalAndTheBackIconLeavesTheMap() throws ReflectiveOperationException {
        shipped();
        // opened from the mode menu
        map.previous = MainMenuScreen.instance;
        frames(1);
        // the crossroads picked on the map, then the icon: the place of the quest the map tracks
        EntityDef crossroads = map.locations[2];
        // selectAt takes screen coordinates, so the camera's integer part, cameraX >> 16 and
        // cameraY >> 16, is taken off the crossroads' map position.
        map.selectAt(crossroads.x - (map.cameraX >> 16), crossroads.y - (map.cameraY >> 16));
        assertSame(crossroads, map.selected);
        // The cycle button points the first tracked mover at the selection, and the back button
        // then returns to whatever opened the map.
        MenuFixture.tap(map, map.cycleButton);
        assertSame(((UnitMover) map.movers.elements[0]).target, map.selected);
        MenuFixture.tap(map, map.backButton);
        assertSame(MainMenuScreen.instance, GameHost.transition.incoming);
    }

    @Test
    public void battleResultsPayAndMoveTheDifficulty() {
        // The hero's spawnCounter of 6 is what the win adds to totalKills.
        GameScreen2.input = new Hero();
        GameScreen2.input.spawnCounter = 6;
        LevelProgress player = map.playerState;
        map.location = map.spawnEncounter(true, false, home, home, event());
        int turn = map.turn;
        // A win in this layout call turns 100, 40 and 50 into dataStart 100, gold from 1000 to
        // 1040 and 50 pending XP, raises level and streak to 1, adds 11 turns and shows the result
        // screen in state 1.
        map.layout(100, 40, 50, true, true);
        assertEquals(1, map.state);
        assertEquals(1040, AppUtil.getSlotValue(player.dataPos));
        assertEquals(50, AppUtil.getSlotValue(map.pendingXp));
        assertEquals(100, AppUtil.getSlotValue(player.dataStart));
        assertEquals(1, player.level);
        assertEquals(1, player.streak);
        assertEquals(6, map.totalKills);
        assertEquals(turn + 11, map.turn);
        assertSame(map.root, map.resultScreen.container);
        // Command 13 dismisses the results, clears the encounter's monsters and puts the hero back
        // at home, where the encounter was spawned.
        map.onCommand(13);
        assertTrue(map.monsters.isEmpty());
        assertSame(home, map.location);

        // A loss pays no gold, leaves 10 pending XP and drops the level from 1 to 0; a second loss
        // in a row drops it by two more to -2, and misses counts both.
        map.layout(100, 40, 50, false, false);
        assertEquals(1040, AppUtil.getSlotValue(player.dataPos));
        assertEquals(10, AppUtil.getSlotValue(map.pendingXp));
        assertEquals(0, player.level);
        map.layout(100, 40, 50, false, false);
        assertEquals(-2, player.level);
        assertEquals(2, player.misses);
    }

    @Test
    public void questObjectivesClearAsTheHeroArrivesAndTrackedQuestsCoolDown() {
        LabelDatum done = record(85);
        done.text = "done";
        UnitMover quest = UnitMover.pool[0];
        quest.label = "Find the town and the cave";
        quest.steps = new EntryRecord[] {objective(town), objective(cave)};
        quest.onComplete = list(done);
        // Record 82 activates the quest: it moves to state 3 with its two objectives as bits 0 and
        // 1 and logs its label.
        BonusDatum activate = record(82);
        activate.mover = quest;
        UnitMover rumour = UnitMover.pool[1];
        rumour.priority = 2;
        rumour.counter = 2;
        ItemDatum track = record(89);
        // Record 89 with a mover in extra tracks that mover as well as revealing the unit; the
        // first run moves the rumour to state 1, the second to state 2 with the cave as target and
        // adds it to the movers.
        track.extra = rumour;
        track.unit = cave;
        map.runScript(new BaseRecord[] {activate, track}, false);
        assertEquals(3, quest.state);
        assertEquals(0b11, quest.objectiveMask);
        assertTrue(cave.visible);
        assertSame(quest, map.activeMovers.elements[0]);
        assertEquals(quest.label, map.messageLog.lastMessage);
        assertEquals(1, rumour.state);
        map.runScript(new BaseRecord[] {track}, false);
        assertEquals(2, rumour.state);
        assertSame(cave, rumour.target);
        assertTrue(map.movers.contains(rumour));

        map.moveTo(town, 7);
        frames(0);
        // Reaching the town clears bit 0 for the town's objective and leaves bit 1 for the cave.
        assertEquals(0b10, quest.objectiveMask);
        map.moveTo(cave, 7);
        frames(0);
        // The last objective completes the quest (state 4), drops it from the active list and runs
        // onComplete.
        assertEquals(4, quest.state);
        assertTrue(map.activeMovers.isEmpty());
        assertEquals("done", map.messageLog.lastMessage);
    }

    @Test
    public void shopsRestockEveryTwelveTurns() {
        StageRecord shop = map.shops[0];
        shop.stats[0] = 5;
        // On the first opening the stock is cleared and restockTurn is set 12 turns ahead, to 13.
        map.openShop(shop);
        assertEquals(13, shop.restockTurn);
        assertEquals(0, shop.stats[0]);
        map.onChildClosed(ShopScreen.instance());
        shop.stats[0] = 5;
        // At turn 13 the turn has not passed restockTurn, so the stock of 5 survives; at turn 14
        // it has, giving a restock and restockTurn 14 + 12 = 26.
        map.turn = 13;
        map.openShop(shop);
        assertEquals(5, shop.stats[0]);
        map.onChildClosed(ShopScreen.instance());
        map.turn = 14;
        map.openShop(shop);
        assertEquals(26, shop.restockTurn);
        assertEquals(0, shop.stats[0]);
    }

    @Test
    public void aSaveComesBackWithItsMapEncountersShopsAndQuests() {
        cave.encounterBonus = 3;
        town.pendingEvent = event();
        NetworkEntity wolves = map.spawnEncounter(true, false, home, cave, event());
        wolves.stamp = 40000;
        map.totalDistance = 41000;
        map.turn = 9;
        map.shops[0].restockTurn = 21;
        map.shops[0].stats[5] = 7;
        UnitMover quest = UnitMover.pool[3];
        // The quest is registered in objectCache under hashKey 99 and given state 1 and counter 2,
        // both of which the load must restore.
        GameApp.objectCache.put(quest.hashKey = 99, quest);
        quest.state = 1;
        quest.counter = 2;
        map.location = cave;
        map.save();
        // as GameApp.persistState writes it out
        byte[] saved = (byte[]) map.saveBuffer.data;
        int length = map.saveBuffer.position;
        // XORing with the stream from saveKey gives the bytes as stored; loadBuffer then holds
        // them with limit at their length and position at the start.
        AppUtil.xorWithRandomStream(map.saveKey, saved, 0, length);
        map.loadBuffer.clear();
        map.loadBuffer.writeBytes(saved, 0, length);
        map.loadBuffer.limit = length;
        map.loadBuffer.position = 0;

        // Regaining focus reads the map back from loadBuffer.
        map.onFocus(true);
        assertEquals(41000, map.totalDistance);
        assertEquals(9, map.turn);
        assertTrue(town.visible);
        // The town's pending event comes back with the timeout and sheet that event() gave it.
        assertEquals(50, town.pendingEvent.timeout);
        assertSame(arena, town.pendingEvent.sheet);
        assertFalse(cave.visible);
        assertEquals(3, cave.encounterBonus);
        assertEquals(1, map.monsters.size);
        NetworkEntity back = (NetworkEntity) map.monsters.elements[0];
        assertEquals(40000, back.stamp);
        assertSame(cave, back.source);
        // the hero stood on the encounter at the cave
        assertSame(back, map.location);
        assertEquals("Wolves", back.description);
        // The encounter's event indices survive the save as the shorts 100 and 300.
        assertArrayEquals(new short[] {100, 300}, back.getEvent().indices);
        assertEquals(21, map.shops[0].restockTurn);
        assertEquals(7, map.shops[0].stats[5]);
        assertEquals(1, quest.state);
        assertEquals(2, quest.counter);
        // The restored active mover is the Datum.table entry at 1064.
        assertSame(Datum.table[1064], map.activeMovers.elements[0]);
    }
}
