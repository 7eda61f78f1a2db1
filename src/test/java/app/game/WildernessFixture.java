package app.game;

import app.mesh.AnimatedMesh;
import app.mesh.AnimationSet;
import app.mesh.TileMap;
import app.signin.GoogleSignInHelper;
import app.util.AppUtil;
import game.assets.TextLayout;
import java.util.Arrays;
import mojo.Datum;
import mojo.GameHost;
import mojo.GameLoop;
import mojo.GameRegistry;
import mojo.Motion;
import mojo.Platform;
import mojo.TextureTarget;
import mojo.audio.SoundSystem;
import net.hexage.reaper.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The world map as GameApp hands it over: read from its records, set up by initUi, run by frames. */
public abstract class WildernessFixture {
    GameApp app;
    GameController map;
    GameLoop loop;
    EntityDef home, town, cave;
    Board arena;

    /** A location (kind 28) of the world map; its view gives its place. */
    static EntityDef place(int x, int y) {
        EntityDef e = new EntityDef();
        e.kind = 28;
        Animator view = new Animator();
        view.posX = x << 16;
        view.posY = y << 16;
        view.clipIndex = 5;
        e.child = view;
        e.name = e.description = "";
        GameApp.objectCache.put(e.id = x << 16 | y, e);
        return e;
    }

    static EntryRecord objective(EntityDef place) {
        EntryRecord objective = new EntryRecord();
        objective.entry = place;
        return objective;
    }

    @SuppressWarnings("unchecked")
    <T extends BaseRecord> T record(int type) {
        return (T) app.createObject(type);
    }

    static SlotListData list(BaseRecord... actions) {
        SlotListData list = new SlotListData();
        list.items = actions;
        return list;
    }

    /** The loader's leftovers the map reads: fonts, meshes, the figure sheet, a shader. */
    @Before
    public void world() throws ReflectiveOperationException {
        MenuFixture.resetSlots(64);
        app = MenuFixture.install();
        GameHost.instance = app;
        TextLayout.layouts = new TextLayout[13];
        Arrays.fill(TextLayout.layouts, UiTheme.buttonFont = UiTheme.smallFont);
        AnimatedMesh.instances = new AnimatedMesh[1500];
        for (int i = 0; i < 1500; i++) {
            (AnimatedMesh.instances[i] = new AnimatedMesh()).frameCount = 1;
        }
        AnimatedMesh.cellInfo = new int[7];
        AnimationSet sheet = AnimatedMesh.figureSet = new AnimationSet();
        sheet.sprites = new mojo.Actor[] {new mojo.Actor()};
        sheet.sprites[0].update(0, 0, 64, 64, new TextureTarget(1, 64, 64));
        sheet.frameIds = new short[] {64, 64};
        sheet.frameSprites = new short[1];
        sheet.frameBounds = new short[] {0, 0, 16, 16};
        sheet.loadedMask = 1;
        mojo.Actor.imageSet.frameCache[63].update(0, 0, 32, 32, sheet.sprites[0].texture);
        mojo.RenderScene shader = new mojo.RenderScene();
        shader.program = new mojo.Motion();
        GameRegistry.defaultProgram = shader;
        mojo.Actor.quad = mojo.Sprites.clipState = GameRegistry.createBuffer(8, 8338);
        MapData table = new MapData();
        table.enemyTypes = new ChapterData[30];
        for (int i = 0; i < 30; i++) {
            (table.enemyTypes[i] = new ChapterData()).index = 5;
        }
        table.tilesPrimary = new byte[] {1, 10, 2, 20};
        table.tilesSecondary = new byte[] {-1, -10, -2, -20};
        Datum.table[765] = MapData.current = table;
        // a fight's strength grows from 120% at level 0
        game.render.PiecewiseCurve growth = new game.render.PiecewiseCurve();
        growth.keys = new short[] {0, 10};
        growth.values = new float[] {120, 200};
        growth.lastKey = 10;
        Datum.table[9] = growth;
        table.triggers = new Modifier[0];
        table.width = 100;
        ItemTable.table = new ItemTable[800];
        for (int i = 0; i < 800; i++) {
            (ItemTable.table[i] = new ItemTable()).parts = new Modifier[0];
        }
        for (int i = 1183; i < 1191; i++) {
            Datum.table[i] = new SoundEffect();
        }
        for (int i = 0; i < UnitMover.pool.length; i++) {
            (UnitMover.pool[i] = new UnitMover()).steps = new EntryRecord[0];
        }
        Datum.table[617] = home = place(100, 100);
        town = place(400, 100);
        cave = place(400, 300);
        // the first quest, which a save without one hands out, and the tutorial
        UnitMover.pool[252].steps = new EntryRecord[] {objective(town)};
        Datum.table[1064] = UnitMover.pool[252];
        Datum.table[1040] = UnitMover.pool[253];
        ItemDatum reveal = record(89);
        reveal.unit = town;
        Datum.table[1084] = list(reveal);
        arena = arena();
        GameApp.objectCache.put(arena.id = 77, arena);

        map = GameController.instance = new GameController();
        map.worldMap = new ItemList();
        map.worldMap.items = new ChildHolder[] {home, town, cave};
        map.encounters = new SpriteData[0];
        map.shops = new StageRecord[] {new StageRecord()};
        map.shops[0].config = new SelectionTable();
        map.shops[0].config.entries = new WeightedEntry[0];
        map.fortuneTellers = new UiTheme[0];
        map.encounterDistance = 100;
        map.initUi(null, 0);
        map.mapModel = sheet.sprites[0];
        open();
    }

    /** The map on screen, the game loop running app's screens. */
    void open() throws ReflectiveOperationException {
        loop = GameHost.gameLoop = new GameLoop();
        java.lang.reflect.Field host = GameLoop.class.getDeclaredField("application");
        host.setAccessible(true);
        host.set(loop, app);
        app.activity = map;
        GameHost.touchCounter = 264;
        GameHost.frameCounter = 1;
        map.onResume();
    }

    /**
     * The shipped data in place of the world above, read as the game thread reads it
     * (GameApp.advanceLoading) after Toolkit's start, then its map on screen.
     */
    void shipped() throws ReflectiveOperationException {
        // what Toolkit's start leaves: the context, the activity, an id, the image decoder (a
        // package-private class) and the sound system
        Platform.context = RuntimeEnvironment.getApplication();
        Platform.activity = Robolectric.buildActivity(MainActivity.class).get();
        Platform.deviceId = "test";
        java.lang.reflect.Field loader = Platform.class.getField("imageLoader");
        java.lang.reflect.Constructor<?> make = loader.getType().getDeclaredConstructor();
        make.setAccessible(true);
        loader.set(null, make.newInstance());
        SoundSystem.startup();
        // the game loop's seed, fixed so that each fight plays the same
        AppUtil.randomState = 1;
        // no Play Games account (BootTest's start leaves one signed in): the saves stay local
        GoogleSignInHelper.instance = null;
        // the figures' program stands linked; the loader's running totals start anew
        Motion figures = new Motion();
        figures.name = "figures";
        figures.handle = 1;
        Motion.motions = new Motion[] {figures};
        AnimatedMesh.bankIndex = AnimatedMesh.frameSpan = AnimatedMesh.depth = AnimatedMesh.height = AnimatedMesh.endIndex = 0;
        UnitMover.poolCount = SoundEffect.loadedCount = MusicPlayer.trackCursor = GameScreen2.screenWidth = 0;
        MenuFixture.resetSlots(4096);
        GameHost.instance = GameApp.instance2 = app = new GameApp();
        while (!app.advanceLoading()) {
        }
        map = GameController.instance;
        open();
    }

    /** The sound system the shipped data started stops with the test. */
    @After
    public void quiet() {
        if (app.loaded) {
            SoundSystem.shutdown();
        }
    }

    EntityRecord event() {
        EntityRecord event = record(87);
        event.sheet = arena;
        event.indices = new short[] {100, 300};
        event.width = 0;
        event.effect = 10;
        event.layer = 2;
        event.timeout = 50;
        event.label = "Wolves";
        return event;
    }

    /** A battlefield of four flat columns: its ground layer and the hero's start. */
    static Board arena() {
        Board board = new Board();
        MapLayer ground = new MapLayer();
        ground.header = new DataRecord();
        ground.header.baseValue = 128;
        ground.header.extraValue = 128;
        ground.header.data = new byte[1];
        ground.header.profile = new TileMap();
        ground.header.profile.tileData = new short[6];
        ground.mapWidth = 4;
        ground.mapHeight = 1;
        ground.tileData = new byte[4];
        ChildHolder layer = new ChildHolder();
        layer.kind = 30;
        layer.child = ground;
        ChildHolder start = new ChildHolder();
        start.kind = 29;
        start.child = new Animator();
        start.child.posX = 100 << 16;
        board.spriteData = new ItemList();
        board.spriteData.items = new ChildHolder[] {layer, start};
        board.blockData = new int[0];
        board.blockTypes = new short[0];
        TileMap.animations = AnimatedMesh.figureSet;
        GameScreen2.instance = new GameScreen2();
        GameScreen2.instance.fallbackTables = new short[0];
        GameScreen2.screenWidth = 0;
        return board;
    }
}
