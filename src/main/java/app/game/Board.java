package app.game;

import app.mesh.AnimatedMesh;
import app.util.AppUtil;
import app.util2.ObjectStack;
import app.util2.TextBuilder;
import game.assets.TextBlock;
import mojo.BitStreamReader;
import mojo.Datum;
import mojo.GameHost;

/**
 * Level data: fine and coarse grids, map entries and the queue of objects waiting to be activated.
 */
public final class Board extends GameObject {
    public static long lastTick;
    public static final int[] weights = new int[32];
    public static final int[] candidates = new int[64];
    public static final int[] pickedTables = new int[8];

    /** Objects waiting for free budget before they are activated. */
    public final ObjectStack removalQueue = new ObjectStack();
    public ItemList spriteData;
    public int flags;

    /** Fine grid — 8px per cell. */
    public int[] fineBlocks;

    /** Coarse grid — 128px per cell. */
    public int[] coarseBlocks;

    /** Block entries read from the map, three shorts each. */
    public short[] blockTypes;

    /** Data entries read from the map, two ints each. */
    public int[] blockData;

    public MapLayer cursor;

    public int cursorState;

    public SpawnZone[] spawnZones;
    /** Bit n set: the level has a spawn zone in lane n. */
    public int zoneMask;
    /** Pixel width of the tile layer. */
    public int levelWidth;

    /** Budget taken by active objects. */
    public int usedSize;

    /** Total budget for active objects. */
    public int limit;

    /** Denominator of the progress percentage. */
    public int totalCount;

    /** Number of fine-grid cells. */
    public int blockCount;

    /** Number of counted removals. */
    public int removedCount;

    public int direction;
    public long id;
    public int x;
    public int y;
    public int width;
    public ChildHolder world;


    /**
     * Activates queued objects while their cost fits the free budget.
     */
    public final void flushQueue(boolean force) {
        // Budget is tracked locally while usedSize is raised alongside it, so both stay in step.
        int budget = limit - usedSize;
        while (true) {
            ObjectStack queue = removalQueue;
            int size = queue.size;
            Object top;
            // Peeks at the top without popping; an empty stack gives null and ends the loop.
            if (size > 0) {
                Object[] items = queue.elements;
                size--;
                top = items[size];
            } else {
                top = null;
            }
            Actor obj = (Actor) top;
            // Stops at the first object that does not fit, even if objects below it would; queue
            // order is kept.
            if (obj == null || obj.extraFlags > budget) return;
            queue.pop();
            // Add to scene graph
            GameScreen2.instance.addNode(obj);
            if (force) {
                obj.behaviorState = 4;
                Animator animator = obj.movement;
                animator.setPosition(0, 0);
                // Invisible objects place the effect at y minus heightOffset.
                int effectY = obj.isVisible() ? obj.y : obj.y - obj.heightOffset;
                PopupEffect.spawn(348, obj.x, effectY, 0, Math.abs(obj.speed));
                GameScreen2.playEffect(animator, 1166);
            } else {
                int state = (obj.isVisible()) ? 1 << 5 : 0;
                obj.setPosition(2, state);
                obj.clearState();
            }
            usedSize = usedSize + obj.extraFlags;
            budget = budget - obj.extraFlags;
        }
    }

    /**
     * Sorts children by z-layer for depth rendering.
     */
    @Override
    public final int compare(Object a, Object b) {
        int layerA = ((Actor) a).layer;
        int layerB = ((Actor) b).layer;
        // Descending: higher layers sort first.
        return layerB - layerA;
    }

    /**
     * Configures player entity and adds it to the scene graph.
     */
    @Override
    public final void onActivate() {
        // world.child.posX is used as both spawn and current x; y comes from the fine grid
        // under it.
        int heroWidth = world.child.posX;
        int heroY = getLeftBound(heroWidth);
        Hero input1 = GameScreen2.input;
        MapData heroData = (MapData) Datum.table[765];
        input1.data = heroData;

        // Compute horizontal boundaries relative to viewport width
        float scaleFactor = GameHost.scale / 200f;
        float clampedScale = Math.max(scaleFactor, 1f);
        input1.lastStatTick = Math.round(clampedScale * (UiTheme.wideLayout ? 0x87 : 0x6e));
        input1.lastStatTick = Math.max(input1.lastStatTick, 0x99);
        input1.lastAction = input1.lastStatTick;
        // Adds round(200 * factor) to the margin, and is at least half the viewport width.
        input1.lastLevel = Math.round(clampedScale * 200) + input1.lastStatTick;
        input1.lastLevel = Math.max(input1.lastLevel, GameHost.viewportWidth / 2);

        // The factor is clamped to 0.6..1, giving 24 to 40; scale 100 gives 0.5, raised to 0.6,
        // giving 24.
        input1.armorLimit = Math.round(AppUtil.clampFloat(scaleFactor, 0.6f, 1f) * 40);
        input1.idleState = 417;
        input1.frameRows = new short[]{0x19c, 0x19c, 0x19c, 0x1a8};
        input1.frameCols = new short[]{0x195, 0x196, 0x197};
        input1.runState = 0x19f;
        input1.jumpState = 0x19d;
        input1.fallState = 0x198;
        input1.attackState = 0x1a5;
        input1.guardState = 0x1a7;
        input1.dashState = 0x20;
        input1.fixedSpeed = 0x280000;
        // 2^48 / 196608 = 1431655765; shifted right by 16 this is 21845 (0x5555), one third in
        // 16.16 fixed point.
        input1.stompState = (int) (281474976710656L / 196608 >> 16);

        input1.landingFriction = input1.data.bonusY;
        AnimatedMesh.instances[0x19c].loadBounds();
        // Subtraction binds tighter than the shift, so this is (startY - top) << 16; boundsA is
        // read right after loadBounds on mesh 0x19c.
        input1.heavyState = GameScreen2.startY - (int) AnimatedMesh.boundsA.top << 0x10;
        input1.spawnX = heroWidth;
        input1.spawnY = heroY;
        input1.x = heroWidth;
        input1.y = heroY;
        input1.actionType = 0;
        GameScreen2.instance.addNode(input1);
    }

    /** Reads the map header, the block entries and the data entries. */
    @Override
    public final void readDatum(BitStreamReader bitReader) {
        String mapName = bitReader.readAscii();
        // The name's hash is both cache key and id; another board whose name hashes the same is
        // put under the same key.
        long pairKey = AppUtil.hashString(mapName);
        GameApp.objectCache.put(pairKey, this);
        id = pairKey;
        spriteData = (ItemList) bitReader.readDatumRef();
        flags = bitReader.readInt();

        // Parse entry point coordinates
        int startTileX = bitReader.readShort();
        int startTileY = bitReader.readShort();
        // Entry coordinates come in hundredths and become 16.16 fixed point: 250 gives 163840,
        // i.e. 2.5.
        x = (startTileX << 16) / 100;
        y = (startTileY << 16) / 100;

        int blockCount = bitReader.readShort();
        blockTypes = new short[blockCount * 3];

        int index = 0;
        for (int i = 0; i < blockCount; i++) {
            int cellType = bitReader.readUnsignedByte();
            // Both bytes are optional and default to 0.
            int highBit = bitReader.readBit() ? bitReader.readByte() : 0;
            int lowBit = bitReader.readBit() ? bitReader.readByte() : 0;
            int valueWord = bitReader.readShort();
            // High 1 and low 2 give 258.
            int archetypeId = (highBit << 8) | (lowBit & 0xFF);
            // Entry i occupies blockTypes[3i..3i+2]: type, archetype, value.
            blockTypes[index] = (short) cellType;
            blockTypes[index + 1] = (short) archetypeId;
            blockTypes[index + 2] = (short) valueWord;
            index += 3;
        }

        // Parse data entries
        int spawnCount = bitReader.readShort();
        blockData = new int[spawnCount * 2];

        index = 0;
        for (int i = 0; i < spawnCount; i++) {
            int cellA = bitReader.readByte();
            int cellB = bitReader.readShort();
            // cellA fills the low half and cellB the high half: 3 and 2 give 0x20003. The second
            // int stays 0 when its bit is clear.
            blockData[index] = cellA | (cellB << 16);
            if (bitReader.readBit()) {
                blockData[index + 1] = bitReader.readSet();
            }
            index += 2;
        }
    }

    /**
     * Writes a value into both fine and coarse grids for the given span.
     *
     * @param left     left pixel X of the painted range
     * @param distance right pixel X of the painted range
     * @param length   tile value to write
     */
    public final void setBlockRange(int left, int distance, int length) {
        // Both ends are inclusive; fine cells are 8 pixels, coarse cells 128. Pixels 0..130 fill
        // fine cells 0..16 and coarse cells 0..1.
        int fineStart = left / 0x8;
        int fineEnd = distance / 0x8;
        while (fineStart <= fineEnd) {
            fineBlocks[fineStart] = length;
            fineStart++;
        }

        int coarseStart = left / 0x80;
        int coarseEnd = distance / 0x80;
        while (coarseStart <= coarseEnd) {
            coarseBlocks[coarseStart] = length;
            coarseStart++;
        }
    }

    /**
     * Returns how far {@code x} moves by {@code direction} once the result is clamped to the map width.
     */
    public final int distanceToLeft(int x, int direction) {
        // Width 100, x 95, direction 10 gives 4.
        int maxX = width - 0x1;
        int limit = x + direction;
        int targetX = AppUtil.clampInt(limit, 0, maxX);
        return Math.abs(x - targetX);
    }

    /**
     * Walks outward from {@code x} through same-value cells, up to {@code distance} pixels.
     *
     * @param x        starting pixel X
     * @param distance signed maximum scan range in pixels
     * @return unsigned distance in pixels
     */
    public final int distanceToBoundary(int x, int distance) {
        // distance is signed; the span is capped at x + distance and at the map edges.
        return Math.abs(findBoundary(x, distance + x) - x);
    }

    /**
     * Walks outward from {@code x} to {@code destX} through same-value cells.
     *
     * @param x     starting pixel
     * @param destX destination pixel
     * @return pixel where the same-value span ends
     */
    public final int findBoundary(int x, int destX) {
        // Both ends are clamped to the map before any lookup.
        x = AppUtil.clampInt(x, 0, width - 0x1);
        destX = AppUtil.clampInt(destX, 0, width - 0x1);

        int sign = AppUtil.clampInt(destX - x, -0x1, 0x1);

        int baseValue = fineBlocks[x / 0x8];
        int destCoarse = destX / 0x80;
        int startCoarse = x / 0x80;
        // A coarse cell holding the base value is taken as unchanged throughout, so no fine cells
        // are checked.
        if (startCoarse == destCoarse) {
            if (coarseBlocks[startCoarse] == baseValue) {
                return destX;
            }
            return scanBlocks(destX, x, sign, baseValue);
        }

        int coarse;
        if (coarseBlocks[startCoarse] != baseValue) {
            // Edge of the start coarse cell in the travel direction: start cell 2 gives 384 going
            // right, 256 going left.
            int boundary = (startCoarse + sign) * 0x80 + (sign >> 31 & 0x80);
            int result = scanBlocks(boundary, x, sign, baseValue);
            // A result equal to the edge means no change within the start cell, so the walk
            // continues cell by cell.
            if (result != boundary) {
                return result;
            }
        }

        int nextCoarse = startCoarse;
        // sign is nonzero here because start and destination lie in different coarse cells.
        do {
            nextCoarse = nextCoarse + sign;
            coarse = nextCoarse;
            if (coarseBlocks[coarse] != baseValue) {

                // The fine scan starts at the edge of the first differing coarse cell nearest the
                // start.
                int segStart = coarse * 0x80 + (sign >> 31 & 0x80);
                return scanBlocks(destX, segStart, sign, baseValue);
            }
        } while (coarse != destCoarse);

        return destX;
    }

    /**
     * Walks outward from {@code startPx} to {@code endPx} through same-value fine cells.
     *
     * @param endPx      ending pixel of the scan range
     * @param startPx    starting pixel of the scan range
     * @param sign       direction per step
     * @param baseHeight tile value the path must match
     * @return {@code endPx}, or the edge of the first cell whose value differs
     */
    public final int scanBlocks(int endPx, int startPx, int sign, int baseHeight) {
        int startCell = startPx / 0x8;
        int endCell = endPx / 0x8;

        int index = startCell;
        // The loop ends only on a differing value or at endCell.
        while (fineBlocks[index] == baseHeight) {
            if (index == endCell) {
                return endPx;
            }
            index = index + sign;
        }

        // Edge of the differing cell facing the start: cell 5 gives 40 going right and 48 going
        // left.
        return index * 0x8 + (sign >> 31 & 0x8);
    }

    /** Returns the fine-grid value at the given pixel X, clamped to the grid. */
    public final int getBlockValue(int pixelX) {
        // Out-of-range pixels read the nearest edge cell.
        int cellIndex = AppUtil.clampInt(pixelX / 0x8, 0, blockCount - 0x1);
        return fineBlocks[cellIndex];
    }

    /** Returns the negated fine-grid value at fixed-point {@code x}, as a fixed-point number. */
    public final int getLeftBound(int x) {
        int leftEdge = x >> 16;
        int cellIndex = AppUtil.clampInt(leftEdge / 0x8, 0, blockCount - 0x1);
        int blockHeight = fineBlocks[cellIndex];

        // Unary minus applies before the shift: value 3 gives -196608, i.e. -3.0.
        return -blockHeight << 0x10;
    }

    /** Releases the object's budget, activates queued objects and updates the progress label. */
    public final void onSpriteRemoved(Actor obj) {
        // Released before the flush so the freed budget can activate queued objects, which take
        // the force path.
        usedSize = usedSize - obj.extraFlags;

        flushQueue(true);

        // Update the progress percentage for counted objects
        if (obj.isNotPlayer()) {
            removedCount = removedCount + 1;
            ScoreHud hud = GameScreen2.overlay;
            // totalCount must be nonzero, as integer division by zero throws; 3 of 8 gives 37.
            int pct = removedCount * 100 / totalCount;
            TextBuilder tb = GameHelpers.textureCache;
            // The shared builder is cleared before reuse.
            tb.length = 0;
            tb.appendInt(pct);
            tb.pushChar('%');
            TextBlock block = hud.percentLabel;
            block.setText(tb.chars, tb.length, 0);
        }
    }
}
