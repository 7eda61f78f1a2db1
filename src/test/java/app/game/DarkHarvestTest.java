package app.game;

import static org.junit.Assert.*;

import app.mesh.AnimatedMesh;
import app.mesh.AnimationSet;
import app.mesh.TileMap;
import app.signin.GameData;
import app.signin.GoogleSignInHelper;
import app.signin.PendingRequest;
import app.util.AppUtil;
import game.assets.TextLayout;
import game.render.PiecewiseCurve;
import mojo.Datum;
import mojo.GameHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DarkHarvestTest {

    BattleScreen hub;
    Board level;

    /** A ground enemy record with 10 health at every level. */
    static ChaseState enemy(long id) {
        ChaseState e = new ChaseState();
        e.idKey = id;
        GameApp.objectCache.put(id, e);
        e.idleFrames = e.moveFrames = new short[] {5};
        e.speed = 65536;
        e.onHitSound = -1;
        e.keyframes = new EntityConfigDatum[] {new EntityConfigDatum(), new EntityConfigDatum()};
        e.keyframes[1].kind = 60;
        e.keyframes[0].extraB = e.keyframes[1].extraB = 10 << 16;
        return e;
    }

    static ChildHolder holder(ChildHolder h, int kind, int x) {
        h.kind = (byte) kind;
        h.child = new Animator();
        h.child.posX = x << 16;
        return h;
    }

    /**
     * The hub with one target at level 0 (two per level): a flat 8-column level with the hero's
     * start at x 100 and one ground spawn zone, lane 0, 300 wide at x 600, fed by table 700 and
     * a fixed spawn.
     */
    @Before
    public void world() {
        MenuFixture.resetSlots(64);
        GameHost.instance = MenuFixture.install();
        GameHost.frameCounter = 1;
        mojo.Platform.context = org.robolectric.RuntimeEnvironment.getApplication();
        AppUtil.logTag = "en";
        AppUtil.primaryHelper = null;
        app.menu.TextTable.load();
        for (int id : new int[] {1166, 1183, 1190}) Datum.table[id] = new SoundEffect();
        TextLayout.layouts = new TextLayout[13];
        java.util.Arrays.fill(TextLayout.layouts, UiTheme.smallFont);
        AnimatedMesh.instances = new AnimatedMesh[1500];
        for (int i = 0; i < 1500; i++) {
            AnimatedMesh.instances[i] = new AnimatedMesh();
            AnimatedMesh.instances[i].frameCount = 1;
        }
        AnimatedMesh.cellInfo = new int[7];
        MapData map = new MapData();
        MapData.current = map;
        map.width = 100;
        map.triggers = new Modifier[0];
        map.idleFrames = new SpriteFrame[] {new SpriteFrame()};
        map.tilesInterleaved = new byte[] {4, 7, 9};
        map.enemyTypes = new ChapterData[30];
        for (int i = 0; i < 30; i++) {
            map.enemyTypes[i] = new ChapterData();
            map.enemyTypes[i].index = 5;
            map.enemyTypes[i].entries = new Modifier[0];
            map.enemyTypes[i].unlockCost = i;
            map.enemyTypes[i].title = "PERK";
            map.enemyTypes[i].labels = new String[] {"+1"};
            map.enemyTypes[i].hints = new String[0];
        }
        Datum.table[765] = map;
        ItemTable.table = new ItemTable[800];
        for (int i = 0; i < 800; i++) {
            ItemTable.table[i] = new ItemTable();
            ItemTable.table[i].parts = new Modifier[0];
        }
        PiecewiseCurve growth = new PiecewiseCurve();
        growth.keys = new short[] {0};
        growth.values = new float[] {100};
        Datum.table[9] = growth;
        TiledBackground back = new TiledBackground();
        back.atlas = mojo.Actor.imageSet.frameCache[0];
        Datum.table[744] = back;
        back.tiles = new TileEntry[0];
        TiledBackground.wrapPeriod = 100 << 16;
        mojo.Actor[] images = mojo.Actor.imageSet.frameCache = java.util.Arrays.copyOf(mojo.Actor.imageSet.frameCache, 65);
        images[63].texture = new mojo.TextureTarget(1, 64, 64);
        images[64] = new mojo.Actor();
        images[64].width = 200;
        images[64].height = 150;

        AnimationSet tiles = TileMap.animations = new AnimationSet();
        tiles.frameIds = new short[2];
        tiles.frameSprites = new short[1];
        tiles.frameBounds = new short[4];
        tiles.sprites = new mojo.Actor[] {new mojo.Actor()};
        tiles.loadedMask = 1;
        MapLayer ground = new MapLayer();
        ground.mapWidth = 8;
        ground.mapHeight = 1;
        ground.tileData = new byte[8];
        ground.header = new DataRecord();
        ground.header.baseValue = 128;
        ground.header.extraValue = 32;
        ground.header.profile = new TileMap();
        ground.header.profile.tileData = new short[6];
        ChildHolder layer = new ChildHolder();
        layer.kind = 30;
        layer.child = ground;
        SpawnZone zone = (SpawnZone) holder(new SpawnZone(), 48, 600);
        zone.onGround = true;
        zone.width = 300;
        level = new Board();
        level.id = 0xDA4L;
        GameApp.objectCache.put(level.id, level);
        level.spriteData = new ItemList();
        level.spriteData.items = new ChildHolder[] {holder(new ChildHolder(), 29, 100), layer, zone};
        FrameTable table = new FrameTable();
        table.version = 1;
        table.maxTime = 60;
        KeyframeData small = new KeyframeData();
        small.track = enemy(97);
        small.endTime = 60;
        small.offsets = new short[] {64};
        small.weights = new short[] {1};
        KeyframeData big = new KeyframeData();
        big.track = enemy(98);
        big.endTime = 60;
        big.offsets = new short[] {512};
        big.weights = new short[] {1};
        table.keyframes = new KeyframeData[] {small, big};
        Datum.table[700] = table;
        level.blockData = new int[] {700 << 16, 0};
        // A fixed spawn: lane 0, row 1 and column 2, enemy record 300.
        level.blockTypes = new short[] {0, 0x0102, 300};
        Datum.table[300] = enemy(99);

        // One fight screen and one perk screen per run, as in the game.
        GameScreen2.screenWidth = 0;
        MenuScreen.instance = null;
        GameScreen2.instance = new GameScreen2();
        GameScreen2.instance.fallbackTables = new short[0];
        hub = new BattleScreen();
        hub.levelCounts = new byte[] {2};
        SpriteState target = new SpriteState();
        target.sprite = level;
        target.originY = 60;
        target.frameIds = new short[] {32};
        target.frameDelays = new short[] {256};
        target.width = 50;
        target.height = 3;
        hub.spawns = new SpriteState[] {target};
        hub.initUi();
        hub.pickTargets(hub.activeTargets, 0);
        GameHost.instance.activity = hub;
        hub.setActive(true);
        hub.onEnter();
    }

    /** Leaves no fight or sign-in behind for the next test class. */
    @After
    public void leave() {
        GameScreen2.instance = null;
        GameScreen2.screenWidth = 0;
        GoogleSignInHelper.instance = null;
    }

    /** Runs a running screen fade to its end, as the frames would. */
    static void settle() {
        while (GameHost.instance.activity == GameHost.transition) {
            GameHost.inputCounter += 3000;
            GameHost.transition.update();
        }
    }

    /** The queued enemies, bottom first, then the active ones: record id / cost @ position. */
    static String spawns(GameScreen2 fight) {
        StringBuilder b = new StringBuilder();
        app.util2.ObjectStack queue = GameScreen2.world.removalQueue;
        for (int i = 0; i < queue.size; i++) {
            b.append(spawn((Actor) queue.elements[i]));
        }
        b.append("| ");
        for (GameObject o = fight.sentinelTail.parent; o != fight.sentinelHead; o = o.parent) {
            if (o instanceof ChaseState) b.append(spawn((Actor) o));
        }
        return b.toString();
    }

    static String spawn(Actor e) {
        // Spread over the zone: 300 wide around x 600, on the ground.
        assertTrue(e.x >> 16 >= 450 && e.x >> 16 < 750 && e.y == 0);
        return e.idKey + "/" + e.extraFlags + "@" + (e.x >> 16) + " ";
    }

    @Test
    public void aTapStartsAFightWhoseSpawnsFitTheBudgetAndReplay() {
        MenuFixture.tap(hub, hub.infoPanel);
        GameScreen2 fight = GameScreen2.instance;
        assertSame(hub, fight.previous);
        assertSame(level, GameScreen2.world);
        // The target's table gives a budget of 256 at level 0; its width 50 holds half of it back.
        assertEquals(256, hub.result.total);
        assertEquals(128, level.limit);
        // Four grunts (record 97, cost 64) spend the budget, the brute (98, 512) never fits, and the
        // free fixed boss (99, row 1) sorts to the bottom of the queue. Two grunts fit the open
        // budget at once.
        String first = spawns(fight);
        assertTrue(first, first.matches("99/0@\\d+ 97/64@\\d+ 97/64@\\d+ \\| 97/64@\\d+ 97/64@\\d+ "));
        assertEquals(128, level.usedSize);
        assertEquals(5, level.totalCount);
        // Starting the same fight again replays the saved list.
        fight.startLevel(hub, level, hub.result);
        assertEquals(first, spawns(fight));
    }

    @Test
    public void aFallenEnemyLetsTheNextInAndCountsOnTheHud() {
        MenuFixture.tap(hub, hub.infoPanel);
        GameScreen2 fight = GameScreen2.instance;
        Datum.table[50] = new StatModifier();
        Actor victim = (Actor) fight.sentinelTail.parent.parent;
        Actor next = (Actor) level.removalQueue.elements[2];
        assertTrue(victim.advance(1, 0, 0, 50, 100 << 16) < 0);
        assertEquals(Integer.MAX_VALUE, victim.sortKey);
        // One of five counted enemies is down: the HUD shows 20%.
        assertEquals(1, level.removedCount);
        assertEquals("20%", GameHelpers.textureCache.toString());
        // The freed 64 let the next grunt in at once (state 4), the boss waits behind the last one.
        assertEquals(2, level.removalQueue.size);
        assertEquals(128, level.usedSize);
        assertEquals(4, next.behaviorState);
        assertEquals(0, next.sortKey);
    }

    @Test
    public void quittingFromThePauseDialogIsADefeatAtTheHub() {
        MenuFixture.tap(hub, hub.infoPanel);
        settle();
        GameScreen2 fight = GameScreen2.instance;
        assertSame(fight, GameHost.instance.activity);
        fight.keyPressed(0, 1);
        fight.keyReleased(0, 1);
        assertTrue(fight.paused && fight.showPauseOverlay);
        fight.keyPressed(0, 5);
        fight.keyReleased(0, 5);
        assertFalse(fight.paused);
        // The top-left corner asks whether to quit.
        fight.pointerDown(10, 10);
        fight.pointerUp(10, 10);
        settle();
        app.menu.ConfirmDialog2 dialog = fight.quitDialog;
        assertSame(dialog, GameHost.instance.activity);
        assertTrue(fight.paused);
        ui.widget.Widget[] items = ((ui.widget.Container) dialog.content).children;
        // CONTINUE goes back to the fight, still paused under its overlay; a tap plays on.
        MenuFixture.tap(dialog, items[0]);
        settle();
        assertSame(fight, GameHost.instance.activity);
        assertEquals(1, fight.state);
        assertTrue(fight.paused && fight.showPauseOverlay);
        fight.pointerDown(400, 300);
        fight.pointerUp(400, 300);
        assertFalse(fight.paused);
        // Key 2 asks again, and QUIT ends the fight as a defeat back at the hub.
        AppUtil.setSlotValue(GameScreen2.input.armorEffect, 40);
        fight.pointerDown(10, 10);
        assertTrue(GameScreen2.overlay.highlight > 0);
        fight.pointerUp(300, 10);
        assertEquals(-1, GameScreen2.overlay.highlight);
        assertEquals(1, fight.state);
        fight.keyPressed(0, 2);
        fight.keyReleased(0, 2);
        settle();
        MenuFixture.tap(dialog, items[2]);
        settle();
        assertSame(hub, GameHost.instance.activity);
        assertEquals(1, hub.state);
        assertFalse(hub.retry);
        assertEquals(1, hub.misses);
        assertEquals(1, hub.stats.misses);
        assertEquals(1040, AppUtil.getSlotValue(hub.stats.dataPos));
        assertEquals(2, hub.activeTargets.size);
        // DEFEAT! with the kills and the gold.
        assertSame(hub.stage, hub.menu.container);
        assertEquals(1365, hub.menu.textBuffer.clipIndex);
        assertEquals(2, hub.menu.lineCount);
    }

    /** The fight just started ends won, with the hero's score and gold. */
    void winFight(int score, int gold) {
        settle();
        GameScreen2 fight = GameScreen2.instance;
        AppUtil.setSlotValue(GameScreen2.input.weaponEffect, score);
        AppUtil.setSlotValue(GameScreen2.input.armorEffect, gold);
        // The last counted enemy falls: the frame clears the level.
        level.removedCount = level.totalCount - 1;
        Datum.table[50] = new StatModifier();
        ((Actor) fight.sentinelTail.parent.parent).advance(1, 0, 0, 50, 100 << 16);
        fight.update();
        assertEquals(2, fight.state);
        // The fade (GameScreen3Test) is run from its swap on.
        fight.fadeOverlay.fadeAlpha = fight.fadeOverlay.fadeDuration + 1;
        GameHost.touchCounter = 264;
        while (GameHost.instance.activity != hub) GameHost.instance.activity.update();
    }

    @Test
    public void winsBeatTheLevelThenTheShopAndThePerkChoiceFollow() {
        GoogleSignInHelper.instance = new GoogleSignInHelper();
        GoogleSignInHelper.instance.signedIn = true;
        GameHost.gameLoop = new mojo.GameLoop();
        GoogleSignInHelper.instance.flags = 1 << 2;
        GoogleSignInHelper.config = new GameData();
        PendingRequest board = new PendingRequest();
        board.kind = 1;
        GoogleSignInHelper.config.leaderboards = new PendingRequest[] {board};
        GameController.instance = new GameController();
        GameController.instance.tierHandle = AppUtil.allocateSlot();
        SelectionTable offers = new SelectionTable();
        offers.availableMask = 1;
        offers.weights = new short[] {1};
        WeightedEntry sword = new WeightedEntry();
        sword.itemId = 102;
        sword.rangeEnd = 60;
        sword.packedRange = 1 << 24;
        offers.entries = new WeightedEntry[] {sword};
        ItemTable.table[2].hitW = 1 << 2;
        Datum.table[701] = offers;
        hub.roundTypes = new short[] {701, 701};

        // The first of the level's two targets: the round's score counts at once and goes up
        // the leaderboard; the result panel says VICTORY! with kills, score and gold.
        MenuFixture.tap(hub, hub.infoPanel);
        winFight(100, 10);
        // Every counted enemy is down: full accuracy doubles the score (rating 6 for 3).
        assertEquals(600, AppUtil.getSlotValue(hub.stats.dataStart));
        assertEquals(600, board.timestamp);
        assertEquals(1, hub.activeTargets.size);
        assertEquals(0, hub.level);
        assertEquals(1384, hub.menu.textBuffer.clipIndex);
        assertEquals(3, hub.menu.lineCount);
        // Closing it opens the shop with its offers, as no perk point is due.
        MenuFixture.tap(hub, hub.menu);
        assertSame(ShopScreen.instance(), GameHost.instance.activity);
        assertEquals(102, hub.shopPage.stats[0]);
        // The shop hands back through the save (not built here); the next fight starts as the
        // tap does. Its target is the level's last: the level goes up with a perk point and a
        // bounty, and the perk choice comes before the shop.
        hub.handleAction(5);
        winFight(100, 10);
        assertEquals(1, hub.level);
        assertEquals(1, AppUtil.getSlotValue(hub.stats.counter));
        assertEquals(2, hub.activeTargets.size);
        // 600 + 600, then the level's 1200 again; 1000 + 10 + 10 gold + 2500 bounty.
        assertEquals(2400, AppUtil.getSlotValue(hub.stats.dataStart));
        assertEquals(3520, AppUtil.getSlotValue(hub.stats.dataPos));
        assertEquals(4, hub.menu.lineCount);
        MenuFixture.tap(hub, hub.menu);
        MenuScreen perks = MenuScreen.getInstance();
        assertSame(perks, GameHost.instance.activity);
        MenuFixture.tap(perks, perks.menuItems[1]);
        MenuFixture.tap(perks, perks.submitButton);
        // The picked perk goes up a step for the point, and the shop follows.
        assertEquals(1, hub.stats.getSlotValue(perks.menuItems[1].data.unlockCost));
        assertEquals(0, AppUtil.getSlotValue(hub.stats.counter));
        assertSame(ShopScreen.instance(), GameHost.instance.activity);
        // At level 60 a beaten level gives no further level nor point.
        hub.level = 60;
        hub.activeTargets.pop();
        hub.handleAction(5);
        winFight(100, 10);
        assertEquals(60, hub.level);
        assertEquals(0, AppUtil.getSlotValue(hub.stats.counter));
    }

    /** A square body at (x, y) that is kinds "is" and reacts to kinds "reacts"; it notes what touches it. */
    static final class Body extends GameObject {
        final String name;
        final java.util.ArrayList<String> touched = new java.util.ArrayList<>();

        Body(String name, int x, int y, int size, int is, int reacts) {
            this.name = name;
            left = (short) x;
            top = (short) y;
            right = (short) (x + size);
            bottom = (short) (y + size);
            active = true;
            setPosition(is, reacts);
        }

        @Override
        public void onTouch(GameObject other) {
            touched.add(((Body) other).name);
        }
    }

    /** What touched each body since the last look, sorted. */
    static String seen(Body... bodies) {
        StringBuilder s = new StringBuilder();
        for (Body o : bodies) {
            java.util.Collections.sort(o.touched);
            s.append(o.touched).append(' ');
            o.touched.clear();
        }
        return s.toString();
    }

    @Test
    public void theCollisionGridPairsEachOverlapOnceAndOneWay() {
        MenuFixture.tap(hub, hub.infoPanel);
        settle();
        GameScreen2 fight = GameScreen2.instance;
        // Levels 5 (a, f, d, e), 6 (c) and 8 (b), far from the hero and enemies; f spans two of
        // b's cells.
        Body a = new Body("a", 3000, 1000, 20, 1, 2);
        Body f = new Body("f", 3066, 1010, 10, 1, 2);
        Body d = new Body("d", 3500, 1000, 20, 2, 1);
        Body c = new Body("c", 3010, 990, 60, 2, 1);
        Body b = new Body("b", 2900, 900, 200, 2, 0);
        Body e = new Body("e", 3020, 1020, 20, 2, 1);
        for (Body o : new Body[] {a, f, d, c, b, e}) fight.addNode(o);
        fight.update();
        // A touch needs the other's kind among what one reacts to; edges that only meet (a, e)
        // do not touch, and d is too far.
        assertEquals("[b, c] [b, c] [a, f] [] [] [] ", seen(a, f, c, b, d, e));
        // Once a is gone (e takes its slot), the rest still meet and e is still found.
        fight.removeNode(a);
        fight.update();
        assertEquals("[] [b, c] [f] ", seen(a, f, c));
        // An area query gives each body of the kind once, however many cells it spans.
        app.util2.ObjectStack found = new app.util2.ObjectStack();
        fight.collectOverlaps(found, 2, 3000, 1000, 3040, 1040);
        assertEquals(3, found.size);
        assertTrue(found.contains(b) && found.contains(c) && found.contains(e));
    }

    @Test
    public void aChaserFleesATouchThenTakesAColumnAtStrikingRange() {
        MenuFixture.tap(hub, hub.infoPanel);
        settle();
        ChaseState e = (ChaseState) GameScreen2.instance.sentinelTail.parent.parent;
        Hero hero = GameScreen2.input;
        hero.x = 100 << 16;
        e.x = 300 << 16;
        e.minDistance = 40;
        e.maxDistance = 60;
        e.curveA = 4 << 16;
        e.hitRadius = 20;
        // A mob bumped on its right sends it off leftwards, once.
        AnimatedSprite mob = new AnimatedSprite();
        mob.x = 320 << 16;
        e.onTouched(mob);
        assertEquals(9, e.behaviorState);
        assertEquals(-4 << 16, e.pendingVelocity);
        mob.x = 200 << 16;
        e.onTouched(mob);
        assertEquals(-4 << 16, e.pendingVelocity);
        // Out of reach, it heads at twice its speed for the middle of its range on its own side.
        e.lastCollisionTime = GameScreen2.cycle - 2;
        e.update();
        assertEquals(7, e.behaviorState);
        assertEquals(150 << 16, e.targetPosition);
        assertEquals(-8 << 16, e.pendingVelocity);
        // A step on the way stops it half its hit radius short.
        level.setBlockRange(180, 200, 40);
        assertTrue(e.findPatrolPoint());
        assertEquals(218 << 16, e.targetPosition);
        // Hemmed in on its own side, it takes the hero's other side.
        hero.x = 280 << 16;
        e.x = 300 << 16;
        level.setBlockRange(305, 320, 40);
        assertTrue(e.findPatrolPoint());
        assertEquals(230 << 16, e.targetPosition);
        // It strikes only within 40..60 and, when asked, facing the hero.
        e.x = 330 << 16;
        e.direction = -1;
        assertTrue(e.isInMeleeRange(true));
        e.direction = 1;
        assertFalse(e.isInMeleeRange(true));
        assertTrue(e.isInMeleeRange(false));
        e.x = 345 << 16;
        assertFalse(e.isInMeleeRange(false));
    }

    @Test
    public void theSkillsGalleryShowsTheOwnedPerksInARowAndLeavesForTheShop() {
        hub.stats.slotValues[3] = hub.stats.seed ^ 2;
        hub.stats.slotValues[7] = hub.stats.seed ^ 1;
        GameScreen.instance = null;
        hub.onMenu();
        GameScreen gallery = GameScreen.instance;
        assertSame(gallery, GameHost.instance.activity);
        assertEquals(2, gallery.pageCount);
        assertSame(((MapData) Datum.table[765]).enemyTypes[7], gallery.pageItems[1].data);
        // Cells 200 wide, 50 apart, from x 100; keys push the row and the opposite key stops it.
        assertEquals(350, gallery.pageItems[1].bounds().x);
        gallery.keyPressed(0, 11);
        assertEquals(25 << 16, gallery.velocityX);
        gallery.keyPressed(0, 12);
        assertEquals(0, gallery.velocityX);
        gallery.onBack();
        assertSame(ShopScreen.instance(), GameHost.instance.activity);
    }

    @Test
    public void aTriggerPopupShowsItsHintPausedUntilATap() {
        MenuFixture.tap(hub, hub.infoPanel);
        settle();
        GameScreen2 fight = GameScreen2.instance;
        TriggerPlacement hint = new TriggerPlacement();
        Animator marker = new Animator();
        marker.playFrom(5, 0);
        hint.child = marker;
        hint.title = "TIP";
        hint.text = "Jump.";
        ItemList hints = new ItemList();
        hints.items = new ChildHolder[] {hint, new ChildHolder()};
        Datum.table[1240] = hints;
        // Counted from the end of the list: 2 is the first hint.
        fight.triggerEvent(2);
        assertTrue(fight.paused);
        assertFalse(fight.showPauseOverlay);
        assertEquals(2, fight.dialog.childCount);
        assertEquals(16, fight.dialog.y);
        fight.pointerDown(400, 300);
        fight.pointerUp(400, 300);
        assertFalse(fight.paused);
        assertNull(fight.dialog);
    }

    @Test
    public void aCloudSaveAgainstLocalProgressWaitsForTheChoiceThenReplacesIt() {
        hub.level = 3;
        hub.lastTime = 1000L;
        app.util2.ByteBuffer2 cloud = new app.util2.ByteBuffer2(1024);
        hub.saveState(cloud);
        cloud.limit = cloud.position;
        cloud.position = 0;
        hub.level = 0;
        hub.lastTime = 2000L;
        hub.receiveRemoteState(cloud, 2);
        assertTrue(hub.pendingLoad);
        assertEquals(1, hub.loadDialog.kind);
        // Offered once the info panel is up; "Use Cloud" replaces the local progress.
        hub.update();
        assertSame(hub.loadDialog, GameHost.instance.activity);
        hub.onFocus(true);
        assertFalse(hub.pendingLoad);
        assertEquals(3, hub.level);
        assertEquals(1000L, hub.lastTime);
    }
}
